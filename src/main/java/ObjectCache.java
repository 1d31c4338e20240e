/**
 * Holds a TileGrid source, a linked list head and tail with a count, and 3136 bucket slots that
 * are set to null on construction.
 */
public final class ObjectCache {

    public ObjectCache(TileGrid source) {
        this.buckets = new ListNode[3136];
        this.source = source;
        int i = 0;

        while (i < this.buckets.length) {
            this.buckets[i] = null;

            ++i;
        }

    }

    public TileGrid source;
    public ListNode head;
    public ListNode tail;
    public int count;
    public ListNode[] buckets;
}
