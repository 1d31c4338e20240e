import java.util.Vector;

public final class ObjectList
{
    public Vector items;
    /** Head node of the circular list: head.next is the first element, head.prev the last. */
    public ListNode head = new ListNode();

    public ObjectList()
    {
        // Starts with no capacity and grows 32 elements at a time.
        items = new Vector(0, 32);
    }

    public ObjectList(byte kind)
    {
        // The kind is not stored.
        this();
    }

    // an empty list: the head node links to itself both ways
    {
        head.next = head;
        head.prev = head;
    }
}
