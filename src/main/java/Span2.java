public final class Span2 {
    public ListNode first;
    public ListNode last;
    public int count;
}
