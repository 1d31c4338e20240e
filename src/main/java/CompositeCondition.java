/**
 * DualCounter that combines exactly two child counters: a comparison test is true if either
 * child's test is true, getFirst is the integer average of the children, and both setters do
 * nothing.
 */
public final class CompositeCondition extends DualCounter {
    private DualCounter[] children;

    public CompositeCondition(byte b, DualCounter[] args) {
        super(b);
        this.children = new DualCounter[2];
        this.count = 2;

        // args must hold at least two counters; only the first two are kept.
        for (int i = 0; i < 2; i++) {
            this.children[i] = args[i];
        }

    }

    public final boolean isFirstGreater() {
        boolean any = false;

        for (int i = 0; i < this.count; i++) {
            any |= this.children[i].isFirstGreater();
        }

        return any;
    }

    public final boolean isFirstLess() {
        boolean any = false;

        for (int i = 0; i < this.count; i++) {
            any |= this.children[i].isFirstLess();
        }

        return any;
    }

    public final void setFirst(int value) {
    }

    public final int getFirst() {
        int sum = 0;

        for (int i = 0; i < this.count; i++) {
            sum += this.children[i].getFirst();
        }

        // Integer division truncates, so children reporting 3 and 4 give 3.
        return sum / this.count;
    }

    public final void copyFirstToSecond() {
    }

    private int count;
}
