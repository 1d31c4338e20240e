/**
 * Base listener whose key, show and hide hooks do nothing until a subclass overrides them.
 */
public class InputListener {
    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public void onShow() {
    }

    public void onHide() {
    }
}
