/**
 * Record pairing two indices with a world state and a table.
 */
public final class StateRecord {

    public int rowIndex;

    public int colIndex;
    public WorldState world;
    public OpcodeTable chunk;
}
