/**
 * A zone of the story map: a rectangle of width x height tiles whose
 * bottom-right tile is (maxX, maxY), of a zone type (team 0-2) and tier (0-2).
 */
public final class Zone {
    public int type;
    public int tier;
    public int maxX;
    public int maxY;
    public int width;
    public int height;

    public Zone(int type, int tier, int maxX, int maxY, int width, int height) {
        this.type = type;
        this.tier = tier;
        this.maxX = maxX;
        this.maxY = maxY;
        this.width = width;
        this.height = height;
    }
}
