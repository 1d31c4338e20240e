/**
 * Draws a text frame through a StreamedSprite source, either line by line or as one run. When
 * active with more than one line, deltas holds each line's character range and positions its
 * horizontal placement. Lines above the canvas clip are skipped without drawing. Otherwise one run
 * of offset characters is drawn at positions[0]. onHide and onShow hand the sprite to the Engine
 * for marking dirty or re-laying out.
 */
public final class Sprite extends Entity {
	public byte     mode;
	public int[]    deltas;
	public CharString     frame;
	public int             offset;
	public short               count;
	public boolean             active;
	public short             index;
	public short               step;
	public short[]             positions;
	public StreamedSprite        target;
	// the lines must be laid out again (set with a new text, done when shown)
	public boolean             flag;
	
	public Sprite() {
		deltas = null;
		positions = null;
		mode = 0;
		frame = new CharString('\0');
		count = 1;
	}
	
	/**
	 * Marks the sprite dirty only while it is active and index differs from width.
	 */
	public final void onHide() {
		if (active && index != width)
			Engine.markDirty(this);
	}
	
	/**
	 * Draws nothing when the frame starts with a zero character or there is no source. drawText
	 * receives canvas-local y, not the offset screen y.
	 */
	public final void paint(RenderTarget canvas) {
		CharString frame = this.frame;
		StreamedSprite source = target;
		if (!(frame.chars[0] == 0) && source != null) {
			if (active && count > 1) {
				short[]        positions = this.positions;
				byte mode   = this.mode;
				short            step = this.step;
				short              h      = height;
				short              w      = width;
				short                y      = this.y;
				short                x      = this.x;
				short              count  = this.count;
				int[] deltas = this.deltas;
				if (source != null) {
					byte lineHeight = source.extra.values[1];
					// the first visible line may be shorter than the rest
					int     firstHeight  = lineHeight - source.extra.values[2];
					short            screenX      = (short) (x + canvas.offsetX);
					short       offsetY      = canvas.offsetY;
					short            screenY      = (short) (y + offsetY);
					// Only horizontal containment is tested here; the vertical test is made per
					// line in the loop.
					boolean enclosed = screenX >= canvas.clipX
							&& (short) (screenX + w - 1) <= (short) (canvas.clipX + canvas.clipWidth - 1);
					short                    clipTop    = canvas.clipY;
					short                    clipBottom   = (short) (canvas.clipY + canvas.clipHeight - 1);
					short                    bottom    = (short) (screenY + h - 1);
					int                      overflow   = clipTop - screenY;
					int line  = step;
					int startY  = screenY;
					// Skips lines hidden above the clip. For example, lineHeight 10 and values[2]
					// 4 give firstHeight 6; with step 0 and overflow 25, line becomes 0 + 1 + (25
					// - 6) / 10 = 2.
					if (overflow > 0) {
						startY  = screenY + overflow;
						if (overflow > firstHeight) {
							line = step + 1 + (overflow - firstHeight) / lineHeight;
							firstHeight  = lineHeight;
						}
					}
					// When the first visible line is past the last one, nothing is drawn.
					if (line <= count - 1) {
						short endY = bottom;
						if (bottom > clipBottom)
							endY = clipBottom;
						// The skipped height counts every skipped line at full lineHeight, so
						// drawY starts at y plus that amount.
						int     skipped   = (line - step) * lineHeight;
						short     drawY      = (short) (screenY - canvas.offsetY + skipped);
						int     startPos      = startY - offsetY;
						int             endPos      = endY - offsetY;
						int lineTop           = y + skipped;
						int lineBottom      = lineTop + firstHeight;
						do {
							// canvas.dirty is true only for a line lying wholly inside the clip on
							// both axes, and it is cleared after the loop.
							canvas.dirty = enclosed && lineTop >= startPos && lineBottom - 1 <= endPos;
							// each entry packs the last character index in the high half and the first in the low half
							int first = deltas[line] & 65535;
							// For example, an entry (12 << 16) | 5 gives first 5 and length 12 - 5
							// + 1 = 8.
							int length  = (deltas[line] >> 16) - first + 1;
							Engine.drawText(canvas, frame, (short) (x + Engine.interpolate(mode, w, positions[line])), drawY, first, length, source);
							drawY += lineHeight;
							line++;
							lineTop = lineBottom;
							lineBottom += lineHeight;
						} while (line < count && lineTop <= endPos);
						canvas.dirty = false;
						return;
					}
				}
			}else{
				// Single-run path: positions[0] places the run and offset gives its character
				// count.
				short first        = positions[0];
				int length       = offset;
				byte mode = this.mode;
				short            h    = height;
				short              w    = width;
				short                y    = this.y;
				short                x    = this.x;
				if (frame.chars[0] != 0) {
					short            screenX        = (short) (x + canvas.offsetX);
					short            screenY       = (short) (y + canvas.offsetY);
					short            clipX        = canvas.clipX;
					short            clipY        = canvas.clipY;
					short            clipWidth        = canvas.clipWidth;
					short            clipHeight        = canvas.clipHeight;
					boolean enclosed = false;
					boolean inRow      = false;
					if (screenX >= clipX && screenY >= clipY && (short) (screenX + w - 1) <= (short) (clipX + clipWidth - 1) && (short) (screenY + h - 1) <= (short) (clipY + clipHeight - 1))
						enclosed = true;
					// A sprite wholly inside the clip draws with dirty set, a partly overlapping
					// one draws with dirty false, and one with no overlap returns without drawing.
					if (enclosed) {
						canvas.dirty = true;
					}else{
						if (screenX + w > clipX && screenY + h > clipY && clipX + clipWidth > screenX && clipY + clipHeight > screenY)
							inRow = true;
						if (!inRow)
							return;
					}
					Engine.drawText(canvas, frame, (short) (x + Engine.interpolate(mode, w, first)), y, 0, length, source);
					canvas.dirty = false;
				}
			}
			return;
		}
	}
	
	/**
	 * Lines are laid out again only when flag is set and the sprite is active, before the
	 * superclass handles showing.
	 */
	public final void onShow() {
		if (flag && active)
			Engine.refreshSprite(this);
		super.onShow();
	}
	
}
