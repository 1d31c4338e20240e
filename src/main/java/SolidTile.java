/**
 * Body at a tile position that always reports solid and size 1, tagged with a kind byte.
 */
public final class SolidTile extends Body {
    public SolidTile(byte flag, int tx, int ty) {
        super(tx, ty);
        this.kind = flag;
    }

    public final boolean isSolid() {
        return true;
    }

    public final int getSize() {
        return 1;
    }

    public byte kind;
}
