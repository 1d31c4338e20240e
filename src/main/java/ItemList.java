/**
 * Holds two short values, a one-slot entity array cleared to null, a dirty flag, an enabled flag
 * that starts true, and a cache list.
 */
public final class ItemList {
    public ItemList() {
        this.values = new short[2];
        this.items = new Entity[1];

        for (int i = 0; i <= 0; i++) {
            this.items[i] = null;
        }

    }

    public short[] values;
    public Entity[] items;
    public boolean dirty;
    public boolean enabled = true;
    public ObjectList cache = new ObjectList((byte) 0);
}
