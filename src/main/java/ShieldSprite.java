/**
 * Sprite unit of kind 1.
 */
public final class ShieldSprite extends SpriteUnit {

    public ShieldSprite(byte unitLevel, int x, int y, int w, int h) {
        super(1, unitLevel, x, y, w, h);
    }
}
