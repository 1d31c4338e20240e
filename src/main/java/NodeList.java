/**
 * List header holding the first and last nodes and a count.
 */
public final class NodeList {
    public ListNode first;
    public ListNode last;
    public int count;
}
