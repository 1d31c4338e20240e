/**
 * A widget that carries one popup panel in its map field.
 */
public final class PanelWidget

   extends Widget
{
   public PanelWidget()
   {
   }

   public PopupPanel map;
}
