/**
 * The images of the units, one per unit type, and the sprite of their icons.
 */
public final class UnitSprites {
    public ImageTile[] frames;
    public Holder icons;
}
