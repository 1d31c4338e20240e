/**
 * Linked list node holding a value with start, end and priority integers.
 */
public final class ListNode {
    public ListNode prev;
    public ListNode next;
    public int start;
    public int end;
    public int priority;
    public Object value;
}
