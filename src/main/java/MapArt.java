/**
 * Holds a panel, a region, a view and a fifteen-slot sprite array.
 */
public final class MapArt

{
   public Job panel;
   
   public Holder[] sprites;
   
   public Widget region;
   
   public GameBoard view;

   public MapArt()
   {
      sprites = null;
      sprites = new Holder[15];
   }
}
