public final class StateHolder2 {
    public Span2 state;
    public ListNode2 first;
    public ListNode2 current;

    public StateHolder2() {
    }

    public StateHolder2(Span2 s) {
        this.state = s;
        this.current = this.state.first;
    }
}
