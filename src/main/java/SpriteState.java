/**
 * Entity painted as a solid rectangle in lastColor. Event 8 moves the three color components
 * between lastColor and an interpolator; other events go to the superclass.
 */
public final class SpriteState extends Entity {

  public short[] lastColor = new short[3];

  public final void paint(RenderTarget renderTarget) {
    GameEngine.paintSprite(x, y, width, height, lastColor[0], lastColor[1],
        lastColor[2], renderTarget);
  }

  public final void onKeyEvent(int event, boolean set, Interpolator interp) {
    boolean flag;
    switch (event) {
      case 8:
        if (set) {
          int[] weights = interp.weights;
          short[] desired = new short[3];
          // With modeA set, each component is base plus offset, wrapped to 0-255 by the byte cast:
          // 200 + 100 becomes 44.
          desired[0] = (short) ((interp.modeA != 0 ? (byte) (weights[0]
              + weights[4]) : (byte) weights[0]) & 0xff);
          desired[1] = (short) ((interp.modeA != 0 ? (byte) (weights[1]
              + weights[5]) : (byte) weights[1]) & 0xff);
          desired[2] = (short) ((interp.modeA != 0 ? (byte) (weights[2]
              + weights[6]) : (byte) weights[2]) & 0xff);
          flag = lastColor[0] == desired[0] && lastColor[1] == desired[1]
              && lastColor[2] == desired[2];
          // A repaint is requested only when some component changed.
          if (!flag) {
            lastColor[0] = desired[0];
            lastColor[1] = desired[1];
            lastColor[2] = desired[2];
            GameEngine.markDirty(this);
          }
        } else {
          int[] weights = interp.weights;
          // Writes the current color into slots 4-6, the same slots that are added to the base
          // when modeA is set.
          weights[4] = lastColor[0];
          weights[5] = lastColor[1];
          weights[6] = lastColor[2];
        }
        break;

      default:
        super.onKeyEvent(event, set, interp);
        break;
    }
  }
}
