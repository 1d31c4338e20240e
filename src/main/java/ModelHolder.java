/**
 * Holder for a single state model.
 */
public final class ModelHolder {

    /**
     * Creates the holder with an empty model.
     */
    public ModelHolder() {
        this.model = new NodeCursor();
    }

    /**
     * Creates the holder with a model built from {@code selection}.
     */
    public ModelHolder(Selection selection) {
        this.model = new NodeCursor(selection.range);
    }

    public NodeCursor model;
}
