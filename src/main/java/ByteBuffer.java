/**
 * Holds a byte array and a position, with a capacity that starts at 32.
 */
public final class ByteBuffer {
    public ByteBuffer() {

        this.data = null;
        this.capacity = 32;
    }

    public int position;
    public byte[] data;
    public int capacity;
}
