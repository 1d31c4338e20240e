/**
 * SpriteUnit built with first argument 2, passing level, position and size through.
 */
public final class SpecialItem extends SpriteUnit {
    public SpecialItem(byte unitLevel, int x, int y, int w, int h) {
        super(2, unitLevel, x, y, w, h);
    }
}
