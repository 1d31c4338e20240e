/**
 * Entity that draws one Bitmap frame, optionally mirrored, and reads its frame and flip bits from
 * a TreeNode in onPaint. paint hands mirrored frames to GameEngine.drawScaled over the whole
 * image. It draws unmirrored frames itself with drawRegion, cut to the target's clip rectangle.
 */
public class ImageSprite extends Entity {
    public Bitmap frame;
    public boolean flipX;
    public boolean flipY;

    public void paint(RenderTarget g) {
        int flags;
        Bitmap img = this.frame;

        if (img == null) {
            return;
        }

        flags = 0;

        if (this.flipX) {
            flags = 0x80000;
        }

        if (this.flipY) {
            flags |= 0x100000;
        }

        // The low byte 0xff is set in every case, on top of any flip bits.
        flags |= 0xff;

        if (this.flipX || this.flipY) {
            GameEngine.drawScaled(img, img.width, img.height, (short) 0, (short) 0, (short) 0, (short) 0, img.width, img.height, this.x, this.y, this.width, this.height, flags, g);

            return;
        }

        short ix = this.x;
        short fw = this.width;
        short fh = this.height;
        short originX = (short) (ix + g.offsetX);
        short originY = (short) (g.offsetY + this.y);
        short drawX = originX;
        short drawY = originY;
        short clipW = fw;
        short clipH = fh;

        // intersect the sprite rectangle with the target's clip rectangle
        if (!g.dirty) {
            short clipX = g.clipX;
            short clipY = g.clipY;
            int r = clipX + g.clipWidth;
            int right = originX + clipW;
            int b = clipY + g.clipHeight;
            int bottom = originY + clipH;

            if (clipX > originX) {
                drawX = clipX;
            }

            if (clipY > originY) {
                drawY = clipY;
            }

            if (r < right) {
                right = r;
            }

            if (b < bottom) {
                bottom = b;
            }

            // Worked case: origin x 5 and width 20, with a clip at x 10 that is 100 wide, give
            // drawX 10, width 15 and a source offset of 5. When dirty is set, no cut is made.
            clipW = (short) (right - drawX);
            clipH = (short) (bottom - drawY);
        }

        // A sprite wholly outside the clip gets zero or negative size and draws nothing.
        if (clipW > 0 && clipH > 0) {
            g.drawRegion(img, drawX, drawY, 0 + (drawX - originX), 0 + (drawY - originY), clipW, clipH, flags);
        }

    }

    public void onPaint(TreeNode n) {
        boolean flip;
        GameEngine.readEntityState(n, this);
        this.frame = (Bitmap) GameEngine.readValue((byte) 21, true, n);

        // Bit 0 of this byte sets flipX and bit 1 sets flipY.
        byte flags = GameEngine.readVarShort(n.parent);

        if ((flags & 0x1) != 0) {
            flip = true;
        } else {
            flip = false;
        }

        this.flipX = flip;

        if ((flags & 0x2) != 0) {
            flip = true;
        } else {
            flip = false;
        }

        this.flipY = flip;

    }
}
