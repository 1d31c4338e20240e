/*
 * Render target that draws through an LCDUI Graphics object, which the canvas assigns before each
 * paint. Images are drawn after clipping to the destination rectangle. clipRegion shifts a
 * rectangle by the current offset, intersects it with the clip and fills the result.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsRenderer extends RenderTarget {

  public Graphics graphics;

  public GraphicsRenderer(int[] buffer) {
    super(buffer);
  }

  public final void renderPixels(short[] offset) {
    short x = GameEngine.renderer.clipBounds[0];
    short y = GameEngine.renderer.clipBounds[1];
    short w = GameEngine.renderer.clipBounds[2];
    short h = GameEngine.renderer.clipBounds[3];
    int color = graphics.getColor();
    GameEngine.setClip(x, y, w, h, this);
    GameEngine.setOffset(offset[0], offset[1], offset[2], this);
    graphics.fillRect(x, y, w, h);
    // Restores the color read before the fill, keeping its low 24 bits.
    graphics.setColor(color & 0xffffff);
  }

  public final void reset() {
    GameEngine.setClip(clipX, clipY, clipWidth, clipHeight, this);
  }

  public final void drawRegion(Bitmap bitmap, int px,
      int py, int ix, int iy, int imgWidth, int imgHeight, int flipIndex) {
    GameEngine.setClip(px, py, imgWidth, imgHeight, this);
    Image image = GameEngine.getImage((ImageTile) bitmap);
    // Bits 16 to 18 of flipIndex give the LCDUI transform: 0x30000 gives 3. Anchor 20 is TOP plus
    // LEFT.
    int transformIndex = (flipIndex & 0x70000) >>> 16;
    graphics.drawRegion(image, ix, iy, imgWidth,
        imgHeight, transformIndex, px, py, 20);
  }

  public final void clipRegion(short x, short y, short width, short height,
      int tx, int ty, int tw) {
    short left = (short) (x + offsetX);
    short top = (short) (y + offsetY);
    GameEngine.setClip(tx, ty, tw, this);
    // Intersects the shifted rectangle with the clip. A rectangle at x 5 and width 20, with a clip
    // starting at 10 and 100 wide, becomes left 10 and right 25, so it fills 15 pixels.
    int clipRight = clipX + clipWidth;
    int right = left + width;
    int clipBottom = clipY + clipHeight;
    int bottom = top + height;
    if (clipX > left) {
      left = clipX;
    }
    if (clipY > top) {
      top = clipY;
    }
    if (clipRight < right) {
      right = clipRight;
    }
    if (clipBottom < bottom) {
      bottom = clipBottom;
    }
    short visibleWidth = (short) (right - left);
    short visibleHeight = (short) (bottom - top);
    GameEngine.setClip(left, top, visibleWidth, visibleHeight, this);
    graphics.fillRect(left, top, visibleWidth, visibleHeight);
  }
}
