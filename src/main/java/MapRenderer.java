/**
 * Widget that draws a framed border from the tiles of a {@link Holder}.
 */
public final class MapRenderer extends Widget {

    /**
     * Creates a renderer for {@code map}; a null map leaves it unattached.
     */
    public MapRenderer(Holder map) {
        // The map is stored and registered with the engine only when one is given; with a null map
        // the field keeps its null default.
        if (map != null) {
            this.map = map;
            GameEngine.attachMap(this);
        }
    }
    /**
     * {@inheritDoc}
     */
    public final void paint(RenderTarget gBuf) {
        short x = this.x;
        short y = this.y;
        short width = this.width;
        short height = this.height;
        short ptx = (short)0;
        short pty = (short)0;
        short cx = gBuf.clipX;
        short cy = gBuf.clipY;
        short clipWidth = gBuf.clipWidth;
        short clipHeight = gBuf.clipHeight;
        short vx = GameEngine.getViewX(this);
        short vy = GameEngine.getViewY(this);
        int maxx = cx + clipWidth;
        int vmaxx = vx + width;
        int maxy = cy + clipHeight;
        int vmaxy = vy + height;
        // These four checks intersect the clip rectangle with the widget's view rectangle. For
        // example, clip x 0 and width 100 with view x 20 and width 200 gives vx 20, vmaxx min(100,
        // 220) = 100, and a visible width of 80.
        if (cx > vx) {
            vx = cx;
        }
        if (cy > vy) {
            vy = cy;
        }
        if (maxx < vmaxx) {
            vmaxx = maxx;
        }
        if (maxy < vmaxy) {
            vmaxy = maxy;
        }
        short visibleW = (short)(vmaxx - vx);
        short visibleH = (short)(vmaxy - vy);
        // When nothing overlaps, the method returns before touching the clip bounds, so gBuf keeps
        // its clip and children are not painted.
        if (visibleW <= 0 || visibleH <= 0) {
            return;
        }
        // The clip is narrowed to the visible area for the border drawing. It is restored at the
        // end so that super.paint runs with the caller's clip.
        GameEngine.setBounds(vx, vy, visibleW, visibleH, gBuf);
        // There is one frame for every eight entries of codes. Three frames or fewer give only the
        // top row, with the bottom height left at 0.
        int frameCount = this.map.codes.length >> 3;
        Holder sheet = this.map;
        short bottomHeight = 0;
        short topHeight = GameEngine.getShortAt(1, 7, sheet.codes);
        short leftWidth = GameEngine.getShortAt(0, 6, sheet.codes);
        short rightWidth = GameEngine.getShortAt(2, 6, sheet.codes);
        if (frameCount > 3) {
            bottomHeight = GameEngine.getShortAt(6, 7, sheet.codes);
        }
        // The inner span is the widget size minus the two edges. For width 100 with edges of 8 and
        // 8, sw is 84, lx is x + 8 and rx is x + 92.
        short sw = (short)(width - leftWidth - rightWidth);
        short lx = (short)(x + leftWidth);
        short rx = (short)(lx + sw);
        short sh = (short)(height - topHeight - bottomHeight);
        short ty = (short)(y + topHeight);
        short ly = (short)(ty + sh);
        if (frameCount > 3) {
            // This test amounts to more than 8 frames, so the centre fill (frame 8) needs at least
            // nine frames.
            if (frameCount >= 8 && frameCount != 8) {
                GameEngine.drawSprite(8, gBuf, lx, ty, sw, sh, true, true, this.map);
            }
            // Each strip is sized along the axis it is stretched on: the sides get sh, and the
            // bottom and top strips get sw. The corners get zero width and height, with both flags
            // false.
            GameEngine.drawSprite(3, gBuf, x, ty, leftWidth, sh, false, true, this.map);
            GameEngine.drawSprite(4, gBuf, rx, ty, rightWidth, sh, false, true, this.map);
            GameEngine.drawSprite(6, gBuf, lx, ly, sw, bottomHeight, true, false, this.map);
            GameEngine.drawSprite(5, gBuf, x, ly, ptx, pty, false, false, this.map);
            GameEngine.drawSprite(7, gBuf, rx, ly, ptx, pty, false, false, this.map);
        }
        // The top row is drawn in every case, after the middle and bottom rows.
        GameEngine.drawSprite(1, gBuf, lx, y, sw, topHeight, true, false, this.map);
        GameEngine.drawSprite(0, gBuf, x, y, ptx, pty, false, false, this.map);
        GameEngine.drawSprite(2, gBuf, rx, y, ptx, pty, false, false, this.map);
        GameEngine.setBounds(cx, cy, clipWidth, clipHeight, gBuf);
        super.paint(gBuf);
    }

    /**
     * {@inheritDoc}
     */
    public final void onKeyEvent(int key, boolean apply, Interpolator state) {
        super.onKeyEvent(key, apply, state);
    }

    public Holder map = null;
}
