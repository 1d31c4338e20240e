/**
 * Layout of a slot panel: the number of slots in each row (category) and
 * the state of each slot (0 new, 1 locked, 2 just unlocked, 3 available).
 */
public class LayoutTable {
    public int[] states;
    public byte[][] cells;

    public LayoutTable(int rows) {
        states = new int[rows];
        cells = new byte[rows][];
    }
}
