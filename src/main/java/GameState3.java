public final class GameState3

{
   public Job panel;
   
   public Holder[] sprites;
   
   public Widget region;
   
   public GameBoard view;

   public GameState3()
   {
      sprites = null;
      sprites = new Holder[15];
   }
}
