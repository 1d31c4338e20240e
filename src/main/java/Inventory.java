/**
 * Holds a five-slot Component array and a size counter.
 */
public final class Inventory {
    public Inventory() {
        this.entries = new Component[5];

    }

    public int size;
    public Component[] entries;
}
