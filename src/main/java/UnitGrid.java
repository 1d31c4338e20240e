/**
 * What stands on each tile of the board (zones, placed items), and the zones
 * of each of the three zone types.
 */
public final class UnitGrid {
    public Chain[] zones;
    public Object[] cells;

    public UnitGrid() {
        this.zones = new Chain[3];
        for (int i = 0; i < 3; i++) {
            this.zones[i] = new Chain();
        }
        this.cells = new Object[GameBoard.COLUMNS * GameBoard.ROWS];
    }
}
