/**
 * Walks a Span2: cursor is the next node to return, previous the node returned last.
 */
public final class Chain {
    public Span2 list = new Span2();
    public ListNode cursor;
    public ListNode previous;
}
