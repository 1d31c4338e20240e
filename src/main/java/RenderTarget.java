public abstract class RenderTarget {

  public short clipX;
  public short clipY;
  public short clipWidth;
  public short clipHeight;
  // the drawing under way lies wholly inside the clip rectangle: no clipping
  // needed (read as 'unclipped' in places: use dirty)
  public boolean dirty;
  // translation added to entity coordinates (read as 'translateX/Y' in
  // places: use offsetX/offsetY)
  public short offsetX;
  public short offsetY;
  public int shakeTimer;
  public short[] clipBounds;

  public abstract void clipRegion(short x, short y,
      short width, short height, int clipx, int clipy, int clipw);

  /**
   * renderPixels reads clipBounds as x, y, width and height in that order.
   */
  public abstract void renderPixels(short[] argb);

  public abstract void drawRegion(Bitmap bitmap, int x,
      int y, int srcX, int srcY, int srcWidth, int srcHeight, int flipIndex);

  public RenderTarget(int[] buffer) {
    int[] dims = new int[3];
    dims[0] = buffer[0];
    dims[1] = buffer[1];
    dims[2] = buffer[2];
    // buffer needs at least three entries; buffer[0] and buffer[1] become the width and height,
    // cut to short.
    clipBounds = GameEngine.createBounds((short) 0, (short) 0,
        (short) buffer[0], (short) buffer[1]);
  }

  /**
   * Does nothing by default.
   */
  public void reset() {}
}
