/**
 * Draws one frame of a sprite sheet that onPaint reads from a tree node, and handles key 7 itself
 * while passing every other key to the superclass. Pressing key 7 picks a frame from an
 * interpolator's weights, and releasing it writes the current frame index back into that
 * interpolator. paint draws nothing until onPaint has stored a sheet.
 */
public final class FrameSprite extends ImageSprite {
   public Holder frame2;
   public int frameIndex;
   private int[] scratch = new int[1];

   public final void paint(RenderTarget target) {
      // frame2 stays null until onPaint fills it, so nothing is drawn before then.
      if (this.frame2 != null) {
         Engine.drawSprite(this.frameIndex, target, this.x, this.y, this.width, this.height, this.flipX, this.flipY, this.frame2);
      }
   }

   public final void onKeyEvent(int key, boolean pressed, Interpolator interp) {
      if (key == 7) {
         if (pressed) {
            int[] buf = this.scratch;

            // This loop over the one-slot scratch buffer runs once. The frame is weights[0], plus
            // weights[4] when modeA is nonzero; for example, 3 + 2 gives frame 5.
            for(int idx = 0; idx <= 0; ++idx) {
               buf[idx] = interp.weights[0];
               if (interp.modeA != 0) {
                  buf[idx] += interp.weights[4];
               }
            }

            Engine.applyFrame(buf[0], this);
         } else {
            int[] fresh;
            (fresh = new int[1])[0] = this.frameIndex;

            for(int idx = 0; idx <= 0; ++idx) {
               // On release, the current frame index goes into weights[4], the slot that a press
               // adds when modeA is set.
               interp.weights[4] = fresh[idx];
            }
         }

      } else {
         super.onKeyEvent(key, pressed, interp);
      }
   }

   public final void onPaint(TreeNode node) {
      // The inherited frame is cleared before the superclass reads the node.
      this.frame = null;
      super.onPaint(node);
      this.frame2 = (Holder)Engine.readValue((byte)37, true, node);
      // The frame index is read from the node's parent, not from the node itself.
      this.frameIndex = Engine.readInt(node.parent);
      Engine.applyFrame(this.frameIndex, this);
   }
}
