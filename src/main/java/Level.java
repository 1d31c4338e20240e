/**
 * Level data: 55 tile buffer slots, a cache of 10, a 16-byte data array and a state cell made by
 * GameEngine.createCell.
 */
public final class Level {

    public Level() {
        this.data = null;
        this.state = GameEngine.createCell();
        this.tiles = new IntBuffer[55];
        this.data = new byte[16];

    }

    public IntBuffer[] tiles = null;
    public IntBuffer current;
    public Cell state;
    public byte[] data;
    public int size;
    public Job owner;
    public IntBuffer[] cache = new IntBuffer[10];
}
