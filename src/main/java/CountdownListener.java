/**
 * Starts its timer once remaining reaches zero. Each show counts down by one, and a key press
 * starts the timer only when the count is already zero.
 */
public final class CountdownListener extends InputListener {

  public int remaining;

  public final void onKeyPressed(int i) {
    if (remaining == 0) {
      GameEngine.startTimer(this);
    }
  }

  public final void onShow() {
    if (remaining > 0) {
      remaining--;
      if (remaining == 0) {
        GameEngine.startTimer(this);
      }
    }
  }
}
