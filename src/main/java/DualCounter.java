/**
 * Stores two integers, a current and a previous value,
 * so that changes between them can be detected.
 */
public class DualCounter
{
    public byte kind;
    public int[] counts;
    public int current;

    public DualCounter(byte kind)
    {
        // counts[0] is the first value and counts[1] the second.
        counts = new int[2];
        this.kind = kind;
    }

    public boolean isFirstGreater()
    {
        return counts[0] > counts[1];
    }

    public boolean isFirstLess()
    {
        return counts[0] < counts[1];
    }

    public void setFirst(int value)
    {
        counts[0] = value;
    }

    public int getFirst()
    {
        return counts[0];
    }

    /**
     * After this both compare methods return false until the first value changes.
     */
    public void copyFirstToSecond()
    {
        counts[1] = counts[0];
    }
}
