/**
 * Base class with no-op event hooks.
 */
public class EventAdapter {
    public void onPaint(TreeNode node) {
    }

    public void onScroll(int time, int delta) {
    }

    public void onKeyEvent(int index, boolean apply, Interpolator it) {
    }
    /**
     * Advances this adapter on the clock: {@code time} is the clock position,
     * {@code delta} the milliseconds since the last step. Adapters that keep
     * a tick hook override onScroll; samplers (Interpolator) override this.
     */
    public void update(int time, int delta) {
        onScroll(time, delta);
    }

    /**
     * A sampled value for property {@code index} from an interpolator: read
     * the current value into it ({@code apply} false) or take the sampled one.
     */
    public void onSample(int index, boolean apply, Interpolator it) {
        onKeyEvent(index, apply, it);
    }
}
