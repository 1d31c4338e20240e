import static org.junit.Assert.*;

import org.junit.Test;

/** Pause, resume and exit through the MIDlet's own methods and event queue. */
public class PauseTest {

    static int clock() {
        synchronized (GameEngine.lock) {
            return GameEngine.canvas.frameCount;
        }
    }

    @Test
    public void pauseStopsTheClockResumeGoesOnAndExitEndsTheLoop() throws Exception {
        simcitydeluxe app = Emulator.start();
        // The loop thread is a private field; it is read by reflection so the test can join it at
        // exit.
        java.lang.reflect.Field f = simcitydeluxe.class.getDeclaredField("gameThread");
        f.setAccessible(true);
        Thread loop = (Thread) f.get(app);
        int start = clock();
        // The clock must be moving before the pause, or a stopped clock would prove nothing.
        Emulator.waitFor(() -> GameEngine.canvas.frameCount > start, 5000);

        // resume when not paused: nothing is queued, nothing is stamped
        synchronized (GameEngine.lock) {   // the loop drains the queue only under the lock
            int queued = app.queueSize;
            // startApp without a pause must queue nothing, and pauseStartTime must stay at -1,
            // meaning no pause was stamped.
            app.startApp();
            assertEquals(queued, app.queueSize);
            assertEquals(-1, app.pauseStartTime);
        }

        // pause (kind 5): the clock stops; the scene, marked for painting, is not painted
        app.pauseApp();
        Emulator.waitFor(() -> app.paused && GameEngine.session.sceneNode.clockStopped, 2000);
        int stopped = clock();
        Thread.sleep(3000);
        assertEquals(stopped, clock());
        assertTrue(GameEngine.session.sceneNode.pending);

        // resume (startApp again, kind 6): the clock goes on from where it stopped, the screen is painted
        app.startApp();
        Emulator.waitFor(() -> !app.paused && GameEngine.canvas.frameCount > stopped
            && !GameEngine.session.sceneNode.pending, 3000);
        int resumed = clock();
        // The clock resumes from its stopped value and does not jump ahead by the paused time.
        assertTrue("clock went on from " + stopped + " to " + resumed, resumed - stopped < 1500);
        assertTrue(GameEngine.session.sceneNode.stamps[0] >= 3000);

        // exit: the loop ends and the view is released; a second destroyApp does nothing more
        app.destroyApp(true);
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertEquals(0, GameEngine.currentView.count);
        // A second destroyApp must not throw or start the loop again.
        app.destroyApp(true);
        assertFalse(loop.isAlive());
    }
}
