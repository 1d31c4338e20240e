public final class ActionMarker

{
   /**
    * Starts at -1 until a kind is given.
    */
   public short kind = -1;
   
   public int x;
   
   public int y;

   public boolean dirty;

   // the icon shown for the action (Command.apply / cursor())
   public byte iconId;

   // status of an order (set by the AI turn handler)
   public byte status;

   // style of an indicator (Command.apply: 4)
   public byte style;
}
