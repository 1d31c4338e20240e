/**
 * The pointer (touch) state: whether the pointer is used ({@code inUse}),
 * the last point (values[0], values[1]) and the entity under it (items[0]).
 */
public class PointerState {
    /** The pointer is in use: its events are handled. */
    public boolean inUse;
    /** values[0], values[1]: x, y of the last pointer event. */
    public short[] values;
    /** items[0]: the entity the pointer is on (null: none). */
    public Entity[] items;

    public PointerState() {
        this.values = new short[2];
        this.items = new Entity[1];
        // A new pointer state is in use at once; values start at 0,0 and items[0] at null.
        this.inUse = true;
    }
}
