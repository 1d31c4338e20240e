/**
 * Image tile that, in any nonzero mode, builds its image from a bitmap header and a separate byte
 * array read from a tree node. Mode 0 uses the superclass loader.
 */
public final class StreamedSprite extends ImageTile {
   private short mode;
   public Holder sprite;
   public ExtraData extra;

   public StreamedSprite(int kind) {
      this.mode = (short)kind;
      if (kind == 1) {
      }

   }

   public final void load(TreeNode node) {
      if (this.mode != 0) {
         Bitmap tmp = (Bitmap)Engine.readValue((byte)21, true, node);
         this.width = tmp.width;
         this.height = tmp.height;
         byte[] data = (byte[])Engine.readValue((byte)33, false, node);
         Engine.buildImage(tmp.data, data, this);
         // The inherited data field is cleared once buildImage has made the image.
         this.data = null;
      } else {
         super.load(node);
      }

   }
}
