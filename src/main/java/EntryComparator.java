/**
 * Orders BattleUnit objects by ascending priority, subtracting one priority from the other.
 */
public final class EntryComparator extends Comparator
{
    public final int compare(Object first, Object second)
    {
        return ((BattleUnit)first).priority - ((BattleUnit)second).priority;
    }
}
