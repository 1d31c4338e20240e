/**
 * Cursor over a NodeList; the list constructor starts it at the list's first node, with previous
 * unset.
 */
public final class NodeCursor {
    public NodeList span;
    public ListNode previous;
    public ListNode current;

    public NodeCursor() {
    }

    public NodeCursor(NodeList s) {
        this.span = s;
        this.current = this.span.first;
    }
}
