/**
 * An object standing on a tile of the city map (obstacle, building).
 */
public class Body {
    public short tileX;
    public short tileY;
    /** Share in percent (0-100) that the turn's stats give this object. */
    public int percent;

    public Body(int tx, int ty) {
        this.tileX = (short) tx;
        this.tileY = (short) ty;
    }

    public boolean isSolid() {
        return false;
    }

    public boolean isAttackable() {
        return false;
    }

    /** True when the map draws this object's selection cursor in depth order with it. */
    public boolean hasMarker() {
        return true;
    }
}
