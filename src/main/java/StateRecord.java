/**
 * Record pairing two indices with a world state and a table.
 */
public final class StateRecord {

    public int rowIndex;

    public int colIndex;
    public WorldState world;
    public OpcodeTable chunk;
    /** Recorded values; values[0] is the index of the cell the menu panel acts on. */
    public int[] values = new int[1];
    /** Average of the table's levels 5..12 (0..255), set each turn. */
    public int average;
    /** Bonus added to the average for the board's stat 1. */
    public int bonus;
}
