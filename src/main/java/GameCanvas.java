/*
 * Full-screen canvas that turns platform callbacks into events queued on the game, and paints the
 * current scene while holding the shared engine lock. Pointer and key input each map to their own
 * event code. Hiding the canvas pauses the game; showing it resumes the game and queues event 7.
 * Each paint sets the clip and graphics on the renderer before the scene draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

  public int frameCount;
  private short startX;
  private short startY;
  private short endX;
  private short endY;
  private boolean needsReload = false;
  private GraphicsRenderer renderer;

  public GameCanvas() {
    setFullScreenMode(true);
    renderer = (GraphicsRenderer) GameEngine.renderer;
  }

  public final void hideNotify() {
    GameEngine.pauseGame(GameEngine.game);
    GameEngine.game.paused = true;
  }

  public final void showNotify() {
    GameEngine.game.resumeGame();
    GameEngine.enqueueEvent((short) 7, (short) 0, (short) 0, GameEngine.game);
  }

  public final void sizeChanged(int w, int h) {}

  public final void pointerDragged(int x, int y) {
    GameEngine.enqueueEvent((short) 10, (short) x, (short) y, GameEngine.game);
  }

  public final void pointerPressed(int x, int y) {
    GameEngine.enqueueEvent((short) 9, (short) x, (short) y, GameEngine.game);
  }

  public final void pointerReleased(int x, int y) {
    GameEngine.enqueueEvent((short) 11, (short) x, (short) y, GameEngine.game);
  }

  public final void keyPressed(int i) {
    // The key code is split into its high and low 16 bits, so 0x00010005 is sent as 1 and 5.
    GameEngine.enqueueEvent((short) 1, (short) (i >> 16), (short) i, GameEngine.game);
  }

  public final void keyReleased(int i) {
    GameEngine.enqueueEvent(
        (short) 2, (short) (i >> 16), (short) i, GameEngine.game);
  }

  public final void paint(Graphics g2d) {
    synchronized (GameEngine.lock) {
      // The clip bounds are copied only on the first paint; later changes to renderer.clipBounds
      // are not picked up here.
      if (!needsReload) {
        short[] bounds = GameEngine.renderer.clipBounds;
        startX = bounds[0];
        startY = bounds[1];
        endX = bounds[2];
        endY = bounds[3];
        needsReload = true;
      }
      GameEngine.setBounds(startX, startY, endX, endY, renderer);
      renderer.graphics = g2d;
      RenderTarget target = GameEngine.renderer;
      // While shakeTimer is positive, each paint counts it down by one and calls renderPixels with
      // a zeroed three-element offset.
      if (target.shakeTimer > 0) {
        target.shakeTimer--;
        short[] offset = new short[3];
        target.renderPixels(offset);
      }
      GameEngine.session.sceneNode.paint(target);
      GameEngine.session.sceneNode.pending = false;
    }
    // Cleared outside the lock. A repaint requested by this point sets the flag again and re-marks
    // the scene, so the next frame draws.
    GameEngine.dirty = false;
    if (GameEngine.game.repaintRequested) {
      GameEngine.dirty = true;
      GameEngine.markDirty(GameEngine.session.sceneNode);
      GameEngine.game.repaintRequested = false;
    }
  }
}
