/**
 * Holds two matching sets, each of two interpolators and two slide effects; the public constructor
 * calls the private one, which allocates all four arrays with empty elements.
 */
public final class Builder
{
    public Job source;
    public Widget head;
    public Interpolator slotsA[] = null;
    public SlideEffect stepsA[];
    public Widget tail;
    public Interpolator slotsB[];
    public SlideEffect stepsB[];

    private Builder(byte marker)
    {
        stepsA = null;
        slotsB = null;
        stepsB = null;
        slotsA = new Interpolator[2];
        stepsA = new SlideEffect[2];
        slotsB = new Interpolator[2];
        stepsB = new SlideEffect[2];
    }

    public Builder()
    {
        this((byte)0);
    }
}
