import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The screen manager (Actor kind 1) unloads the shown screen and loads the next. */
public class ScreenTest {

    static Actor manager;

    /** What the loop does each frame (under the lock): the root's clock, then the load queue. */
    static void frame() {
        GameEngine.session.sceneNode.animator.update(0, 10);
        Vector queue = GameEngine.session.loadQueue;
        while (!queue.isEmpty()) {
            TreeNode node = (TreeNode) queue.elementAt(0);
            GameEngine.runPhase(node);
            // A phase not yet done stays at the head of the queue, so the nodes behind it wait for
            // a later frame and keep their order.
            if (!GameEngine.isPhaseDone(node))
                break;
            queue.removeElement(node);
        }
    }

    /** Runs frames until {@code in} is shown; returns the stages seen, out's then in's. */
    static String[] run(GameScreen out, GameScreen in) {
        String seenOut = "" + out.loadStage;
        String seenIn = "" + in.loadStage;
        // At most 50 frames, so a load that never finishes fails the test rather than hanging it.
        for (int i = 0; i < 50 && !(manager.previous == in && in.loadStage == 5); i++) {
            frame();
            // A stage is recorded only when it changes, so the string lists distinct stages in
            // order; this reads single-digit stages.
            if (!seenOut.endsWith("" + out.loadStage))
                seenOut += " " + out.loadStage;
            if (!seenIn.endsWith("" + in.loadStage))
                seenIn += " " + in.loadStage;
        }
        return new String[] {seenOut, seenIn};
    }

    @Test
    public void shownScreenGoesAndNextComesThroughTheirStages() throws Exception {
        manager = Emulator.startToFirstScreen();
        synchronized (GameEngine.lock) {
            GameScreen first = manager.previous;
            Delegate firstMenu = first.menu;
            PopupMenu popup = new PopupMenu(15, 10);
            GameEngine.initLevel(popup, first, manager);
            String[] seen = run(first, popup);
            // 5 -> 6 -> 2 in one frame, then released; the next: asked, loaded (2) and made, attached, shown
            assertEquals("5 2 0", seen[0]);
            assertEquals("0 1 3 4 5", seen[1]);
            assertNull(first.screenA);
            assertFalse(GameEngine.isAttached(firstMenu));
            assertTrue(GameEngine.isAttached(popup.menu));
            assertSame(popup.menu, GameEngine.session.sceneNode.target);
            assertEquals(3, GameEngine.getModeData().mode);
            // its texts come from its archive: entry 9 in the Sprite of entry 6
            Sprite message = (Sprite) GameEngine.getChild(6, popup.screenB);
            assertSame(GameEngine.getChild(9, popup.screenB), message.frame);
            assertTrue(GameEngine.isAttached(message));

            // a screen asked for while the next one loads (pending) follows it: that one is shown, then goes
            GameplayScreen next = new GameplayScreen();
            PopupMenu last = new PopupMenu(15, 11);
            GameEngine.initLevel(next, popup, manager);
            // Frames run until nothing is being loaded, and only then is the last screen set
            // pending.
            while (manager.current != null)
                frame();
            manager.pending = last;
            seen = run(next, last);
            // A pending screen lets the next screen go through its whole load, show, and then
            // leave.
            assertEquals("1 3 4 5 2 0", seen[0]);
            assertEquals("0 1 3 4 5", seen[1]);
            assertTrue(GameEngine.isAttached(last.menu));
        }
    }
}
