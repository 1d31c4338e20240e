public final class StateHolder2 {
    public Span2 span;
    public ListNode previous;
    public ListNode current;

    public StateHolder2() {
    }

    public StateHolder2(Span2 s) {
        this.span = s;
        this.current = this.span.first;
    }
}
