public final class Level {

    public Level() {
        this.data = null;
        this.state = GameEngine.createCell();
        this.tiles = new Layer[55];
        this.data = new byte[16];

    }

    public Layer[] tiles = null;
    public Layer current;
    public Cell state;
    public byte[] data;
    public int size;
    public Job owner;
    public Layer[] cache = new Layer[10];
}
