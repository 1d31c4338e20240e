/**
 * Tile set definition data.
 */
public final class TileSetData {

    /**
     * Creates an empty tile set.
     */
    public TileSetData() {
    }

    public int count;
    /**
     * The empty constructor allocates none of these arrays, so each stays null until assigned.
     */
    public byte[] data = null;
    public CharString[] sounds = null;

    public ImageTile[] tiles = null;

    public short[] widths = null;
    public short[] heights = null;
    public int[] ids = null;

    public ImageTile[][] tileGrid = null;
    public CharString[][] frames = null;
    public CharString[][] animations = null;
}
