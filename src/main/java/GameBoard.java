import java.util.Random;

/**
 * The city board: one tile byte for each of its 168 x 112 tiles.
 */
public final class GameBoard {
    public static final int COLUMNS = 168;
    public static final int ROWS = 112;
    /** Tile values other than a tile type (0 and up). */
    public static final byte EMPTY = -1;
    public static final byte WALL = -2;
    public static final byte OBSTACLE = -3;
    public static final byte COVERED = -4;

    public int columns;
    public int rows;
    public byte[] tiles;
    public int levelNumber;
    public Random random;
    public BoardView view;
    public GameConfig selection;
    public boolean dirty;

    public GameBoard() {
        this.columns = COLUMNS;
        this.rows = ROWS;
        this.tiles = new byte[COLUMNS * ROWS];
        this.random = new Random();
        this.view = new BoardView(this);
        this.selection = new GameConfig(this);
    }
}
