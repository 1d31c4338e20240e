/**
 * Pairs a new empty NodeList with a cursor created over that list.
 */
public final class Selection {
    public NodeList range;
    public NodeCursor holder;

    public Selection() {
        this.range = new NodeList();
        this.holder = new NodeCursor(this.range);
    }
}
