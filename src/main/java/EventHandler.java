/**
 * Abstract handler for node events and timer ticks.
 */
public abstract class EventHandler extends Delegate {
    public abstract void handleEvent(TreeNode node, int timestamp);

    public abstract void onTimer(int interval);

    public abstract void onEnter();

    public abstract void onExit();

    /** The link that forwards to this handler. */
    public ViewLink linked;
}
