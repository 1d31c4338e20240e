/**
 * Walks a circular node list: list is its head node, cursor the next node to
 * return, current the node returned last.
 */
public final class NodeIterator {
    public ListNode list;
    public ListNode cursor;
    public ListNode current;
}
