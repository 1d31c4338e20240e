/**
 * What stands on each tile of the board: the buildings of the zones and the
 * placed items (the zones themselves are in the city's WorldState).
 */
public final class UnitGrid {
    public Object[] cells;

    public UnitGrid() {
        this.cells = new Object[GameBoard.COLUMNS * GameBoard.ROWS];
    }
}
