import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet starts in the host, its loop runs and its first screen shows. */
public class StartTest {

    @Test
    public void firstScreenIsShownAndPainted() throws Exception {
        Emulator.start();
        // The host screen is 320 x 480; the fixed tap points in the other tests depend on this
        // size.
        assertEquals(320, GameEngine.canvas.getWidth());
        assertEquals(480, GameEngine.canvas.getHeight());
        Actor manager = GameEngine.hub().scene5.actor;
        // the manager shows the first screen (loadStage 5), then the root is painted (pending cleared)
        Emulator.waitFor(() -> manager.previous != null && manager.previous.loadStage == 5
                && !GameEngine.session.sceneNode.pending, 5000);
        GameScreen first = manager.previous;
        assertTrue(first instanceof GameplayScreen);
        assertNotNull(((GraphicsRenderer) GameEngine.renderer).graphics);
        assertTrue(GameEngine.isAttached(first.menu));
        // the loop goes on
        int time = GameEngine.canvas.frameCount;
        Emulator.waitFor(() -> GameEngine.canvas.frameCount > time, 5000);
    }
}
