/**
 * Base class with no-op event hooks.
 */
public class EventAdapter {
    public void onPaint(TreeNode g) {
    }

    public void onScroll(int width, int height) {
    }

    public void onKeyEvent(int c, boolean isPress, Interpolator el) {
    }
}
