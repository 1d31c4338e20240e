public final class Span2 {
    public ListNode2 first;
    public ListNode2 last;
    public int count;
}
