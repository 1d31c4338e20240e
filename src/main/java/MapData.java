/**
 * A stored story map: 32 x 32 tile codes, row by row.
 */
public final class MapData {
    public byte[] tiles;
}
