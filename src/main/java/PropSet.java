/**
 * The sprite sheet of the obstacle props and its frame count.
 */
public final class PropSet {
    public Holder sprite;
    public int frames;
}
