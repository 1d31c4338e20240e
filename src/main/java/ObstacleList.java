import java.util.Vector;

/**
 * The obstacle tiles (SolidTile) scattered over the board.
 */
public final class ObstacleList {
    public Vector tiles = new Vector(0, 32);
}
