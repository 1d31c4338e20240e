/**
 * Widget that draws a framed border from the tiles of a {@link Holder}.
 */
public final class MapRenderer extends Widget {

    /**
     * Creates a renderer for {@code map}; a null map leaves it unattached.
     */
    public MapRenderer(Holder map) {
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
        short width2 = (short)(vmaxx - vx);
        short height2 = (short)(vmaxy - vy);
        if (width2 <= 0 || height2 <= 0) {
            return;
        }
        GameEngine.setBounds(vx, vy, width2, height2, gBuf);
        int slice = this.map.codes.length >> 3;
        Holder sheet = this.map;
        short tc = (short)0;
        short tl = GameEngine.getShortAt(1, 7, sheet.codes);
        short ll = GameEngine.getShortAt(0, 6, sheet.codes);
        short rr = GameEngine.getShortAt(2, 6, sheet.codes);
        if (slice > 3) {
            tc = GameEngine.getShortAt(6, 7, sheet.codes);
        }
        short sw = (short)(width - ll - rr);
        short lx = (short)(x + ll);
        short rx = (short)(lx + sw);
        short sh = (short)(height - tl - tc);
        short ty = (short)(y + tl);
        short ly = (short)(ty + sh);
        if (slice > 3) {
            if (slice >= 8 && slice != 8) {
                GameEngine.drawSprite(8, gBuf, lx, ty, sw, sh, true, true, this.map);
            }
            GameEngine.drawSprite(3, gBuf, x, ty, ll, sh, false, true, this.map);
            GameEngine.drawSprite(4, gBuf, rx, ty, rr, sh, false, true, this.map);
            GameEngine.drawSprite(6, gBuf, lx, ly, sw, tc, true, false, this.map);
            GameEngine.drawSprite(5, gBuf, x, ly, ptx, pty, false, false, this.map);
            GameEngine.drawSprite(7, gBuf, rx, ly, ptx, pty, false, false, this.map);
        }
        GameEngine.drawSprite(1, gBuf, lx, y, sw, tl, true, false, this.map);
        GameEngine.drawSprite(0, gBuf, x, y, ptx, pty, false, false, this.map);
        GameEngine.drawSprite(2, gBuf, rx, y, ptx, pty, false, false, this.map);
        GameEngine.setBounds(cx, cy, clipWidth, clipHeight, gBuf);
        super.paint(gBuf);
    }

    /**
     * {@inheritDoc}
     */
    public final void onKeyEvent(int type, boolean isDown, Interpolator el) {
        super.onKeyEvent(type, isDown, el);
    }

    public Holder map = null;
}
