/**
 * The view of a board: the board shown and the tiles it shows, columns x
 * rows from tile (x, y).
 */
public final class BoardView {
    public GameBoard board;
    public int x;
    public int y;
    public int columns;
    public int rows;

    public BoardView(GameBoard board) {
        this.board = board;
    }
}
