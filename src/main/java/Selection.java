public final class Selection {
    public Span2 range;
    public StateHolder2 holder;

    public Selection() {
        this.range = new Span2();
        this.holder = new StateHolder2(this.range);
    }
}
