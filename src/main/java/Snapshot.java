/**
 * Pairs a copied label with an array of readers; the two-argument constructor starts state at 3,
 * and the empty constructor leaves every field at its default.
 */
public final class Snapshot
{
    public CharString label;
    public int state;
    public int index;
    public DataReader readers[];
    public SwitchItem item;

    public Snapshot(CharString source, DataReader readers[])
    {
        this.readers = null;
        label = new CharString(source);
        state = 3;
        this.readers = readers;
    }

    public Snapshot()
    {
    }
}
