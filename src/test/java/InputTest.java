import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Touch and keys from the host reach the widgets of the first screen and its handleKey. */
public class InputTest {

    static GameplayScreen screen;
    /** The info panel (entry 4, playerTwo), paged by its back / forward buttons. */
    static SceneNode panel;
    static SwitchItem back;
    static SwitchItem forward;
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Actor manager = Emulator.startToFirstScreen();
        screen = (GameplayScreen) manager.previous;
        panel = (SceneNode) GameEngine.getNodeAt(4, screen.screenB);
        back = (SwitchItem) panel.prev;
        forward = (SwitchItem) panel.next2;
        canvas = GameEngine.canvas;
    }

    static void press(Entity e) {
        canvas.pointerPressed(GameEngine.screenX(e) + e.width / 2, GameEngine.screenY(e) + e.height / 2);
    }

    static void release(Entity e) {
        canvas.pointerReleased(GameEngine.screenX(e) + e.width / 2, GameEngine.screenY(e) + e.height / 2);
    }

    /** Waits until the loop has taken all queued events. */
    static void handled() throws InterruptedException {
        // The loop takes events off the host queue, so a size of 0 means every press, drag or key
        // sent so far was taken; 2000 ms is the timeout.
        Emulator.waitFor(() -> GameEngine.app.queueSize == 0, 2000);
    }

    static void select(int item) {
        // Changed under the lock, so a frame of the loop never runs in the middle of the change.
        synchronized (GameEngine.lock) {
            panel.selected = item;
        }
    }

    @Test
    public void touchReachesTheScreen() throws Exception {
        // Each test starts from the first item, whatever order the tests run in.
        select(0);
        // tap choice 1: the list selects it, GameplayScreen.handleKey shows its text (entry 8) in the panel
        SceneNode choices = (SceneNode) GameEngine.getNodeAt(6, screen.screenB);
        press(choices.children[1]);
        release(choices.children[1]);
        Emulator.waitFor(() -> choices.selected == 1
                && ((Sprite) panel.children[0]).frame == GameEngine.getNodeAt(8, screen.screenB), 2000);
        // tap forward: the switch shows pressed, its click reaches handleKey (processPayment)
        press(forward);
        // The pressed state is awaited before the release, which would clear it.
        Emulator.waitFor(() -> forward.flag, 2000);
        release(forward);
        Emulator.waitFor(() -> !forward.flag && panel.selected == 1, 2000);

        // drag from forward onto back: forward gets the leave, back the move; the release clicks back
        press(forward);
        canvas.pointerDragged(GameEngine.screenX(back) + 5, GameEngine.screenY(back) + 5);
        // The drag is queued; the assertions hold only once the loop has taken it.
        handled();
        synchronized (GameEngine.lock) {
            assertFalse(forward.flag);
            assertTrue(back.flag);
        }
        release(back);
        Emulator.waitFor(() -> !back.flag && panel.selected == 0, 2000);

        // a tap on empty space reaches no widget of the content (only the screen's menu) and changes nothing
        synchronized (GameEngine.lock) {
            // This first proves that (160, 40) hits only the screen's menu, so the tap below lands
            // on empty space.
            assertSame(screen.menu, GameEngine.session.sceneNode.pick((short) 160, (short) 40));
        }
        canvas.pointerPressed(160, 40);
        canvas.pointerReleased(160, 40);
        handled();
        synchronized (GameEngine.lock) {
            assertEquals(0, panel.selected);
            assertFalse(back.flag || forward.flag);
            assertSame(screen, GameEngine.hub().scene5.actor.previous);
            assertEquals(5, screen.loadStage);
        }
    }

    @Test
    public void keysReachTheFocusedWidget() throws Exception {
        select(0);
        // a press gives the back button the focus (its click pages to the first item: no change)
        press(back);
        release(back);
        Emulator.waitFor(() -> GameEngine.session.sceneNode.target == back && !back.flag, 2000);

        // an unmapped key changes nothing; fire (-5) goes down on the focused switch, its release
        // clicks it: the screen pages back
        select(2);
        // KEY_NUM0 is the unmapped key here; a layout of 0 means no key is down.
        canvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM0);
        canvas.keyReleased(javax.microedition.lcdui.Canvas.KEY_NUM0);
        handled();
        synchronized (GameEngine.lock) {
            assertEquals(2, panel.selected);
            assertEquals(0, GameEngine.session.sceneNode.layout);
        }
        canvas.keyPressed(-5);
        // Layout 5 is seen only while fire is held.
        Emulator.waitFor(() -> back.flag && GameEngine.session.sceneNode.layout == 5, 2000);
        canvas.keyReleased(-5);
        Emulator.waitFor(() -> !back.flag && panel.selected == 1
                && GameEngine.session.sceneNode.layout == 0, 2000);
    }
}
