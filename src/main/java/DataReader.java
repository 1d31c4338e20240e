/*
 * Reader whose constructor picks its source: a store opened by GameEngine.openStore (type 0), an
 * in-memory buffer of a given size (type 1), or a named resource (type 3). The resource form opens
 * a stream and, when that succeeds, reads two header ints that set length, pos and offset, then
 * seeks back to 0.
 */
import java.io.InputStream;

public final class DataReader {
    public short type;

    public DataReader(CharString src, byte mode, int size) {
        this.type = 0;
        GameEngine.openStore(src, mode, size, this);
    }

    public DataReader(int size) {
        this.type = 1;
        this.buffer = null;
        this.size = size;
        this.pos = 0;
        this.buffer = new byte[size];

    }

    public DataReader(CharString src) {
        this.type = 3;
        byte[] header = new byte[4];
        this.buffer = header;
        this.name = new CharString((char) 0);
        CharString name = this.name;
        CharString fullName = GameEngine.cloneWith(src, GameEngine.fromChar((short) 47));
        CharString resourceName = GameEngine.cloneWith(GameEngine.fromChar((short) 46), fullName);
        GameEngine.fillCopy(resourceName, name);
        GameEngine.openResource(0, this);
        boolean opened = this.stream != null;

        if (opened) {
            this.pos = 4096;
            this.length = this.pos;
            int offset = GameEngine.readInt(this);
            int size = GameEngine.readInt(this);
            // Counts the eight header bytes taken by the two readInt calls.
            this.bytesRead += 8;
            // A zero offset, or one beyond size, falls back to size: offset 0 with size 100 gives
            // 100, and offset 200 with size 100 also gives 100.
            if (offset == 0 || size < offset) {
                offset = size;
            }
            this.length = offset;
            this.pos = size;
            this.offset = offset;
            GameEngine.seekTo(0, this);
        }

    }

    public int offset;
    public CharString name;
    public byte[] raw;
    public boolean eof;
    public int size;
    public InputStream stream;
    public boolean compressed;
    public byte[] buffer;
    public int bytesRead;
    public int length;
    public byte flags;
    public int limit;
    public int pos;
}
