/**
 * Holds a board's widgets, sprites and jobs and passes its drop and scroll input on to its target;
 * the constructor only makes twelve empty cell slots.
 */
public final class BoardState extends Delegate
{
    public Widget focus;
    public CharString cells[] = null;
    public Sprite grid;
    public Sprite backGrid;
    public FrameSprite buffer;
    public Entity input;
    public Job origin;
    public FrameSprite output;
    public Widget anchor;

    public BoardState()
    {
        cells = new CharString[12];
    }
}
