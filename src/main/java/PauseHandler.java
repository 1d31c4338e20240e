/**
 * Listener that applies a layer when shown and when hidden.
 */
public final class PauseHandler extends InputListener {

    /**
     * Creates a handler for {@code layer}.
     */
    public PauseHandler(Layer layer) {
        this.target = layer;
    }

    /**
     * {@inheritDoc}
     */
    public final void onShow() {
        GameEngine.applyLayer(this.target);
    }

    /**
     * {@inheritDoc}
     */
    public final void onHide() {
        GameEngine.applyLayer(this.target);
    }

    private Layer target;
}
