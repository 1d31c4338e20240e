/**
 * Drives a fling scroll. Each onScroll tick lowers the velocity, adds the movement to a
 * fixed-point residual and moves the node by the whole steps collected, keeping the fraction for
 * later ticks. Once velocity falls to 2.0, or the node is at its end or blocked at threshold, the
 * body is handed to appendItem with the effect clock and the slide effect is updated.
 */
public final class PhysicsBody extends EventAdapter {

  private SlideEffect effect;
  private SceneNode node;
  private int threshold;
  public int accelerationX;
  public int velocityX;
  public int positionX;
  private int residual;

  public PhysicsBody(SlideEffect slideEffect,
      SceneNode slideItem, int threshold) {
    effect = slideEffect;
    node = slideItem;
    this.threshold = threshold;
    // the fling moves the list in its effect's direction (steps * -positionX)
    positionX = slideEffect.direction;
    residual = GameEngine.identityInt(0);
    velocityX = GameEngine.identityInt(0);
    // 67108864 is 1024.0 in 16.16.
    accelerationX = GameEngine.identityInt(67108864);
  }

  // values are 16.16 fixed point
  public final void onScroll(int key, int delta) {
    // amount is delta/1024 in 16.16, and accelerationX of 1024.0 cancels that factor. Velocity
    // therefore drops by delta units per tick: delta 16 lowers it by 16.0.
    int amount = GameEngine.identityInt(delta << 16) >> 10;
    long valueA = (long) amount * accelerationX;
    int scaled = (int) (valueA >> 16);
    velocityX = GameEngine.identityIntAlt(velocityX - scaled);
    long valueB = (long) amount * velocityX;
    scaled = (int) (valueB >> 16);
    residual = GameEngine.identityIntAlt(scaled + residual);
    boolean shouldEnd;
    shouldEnd = velocityX <= GameEngine.identityInt(131072);
    if (shouldEnd || GameEngine.isScrollAtEnd(node)
        || GameEngine.isBlockedAt(node, threshold)) {
      GameEngine.appendItem(this, GameEngine.session.sceneNode.effectClock);
      GameEngine.updateScroll(effect);
      return;
    }
    boolean needStep;
    // A step is taken only when residual is above 1.0, so exactly 1.0 waits for the next tick.
    needStep = residual > GameEngine.identityInt(65536);
    if (needStep) {
      // Moves by the integer part and keeps the fraction: a residual of 2.5 moves 2 steps and
      // leaves 0.5.
      int steps = residual >> 16;
      int remainder = steps << 16;
      residual = GameEngine.identityIntAlt(residual
          - GameEngine.identityInt(remainder));
      GameEngine.adjustAndRefresh(node, (short) (steps * -positionX));
    }
  }

  /**
   * Leaves effect and node null, so onScroll cannot run on a body built this way.
   */
  public PhysicsBody() {
    residual = 0;
    velocityX = 0;
    accelerationX = 0;
  }
}
