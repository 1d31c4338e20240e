public final class Slot2

{
   public short kind = -1;
   
   public int x;
   
   public int y;

   public boolean dirty;
}
