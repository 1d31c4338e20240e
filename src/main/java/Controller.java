/**
 * Input handler that registers itself as the target of its board.
 */
public final class Controller extends InputHandler
{
    public int index;
    public EventQueue events;
    public BoardState context;

    public Controller(BoardState c)
    {
        index = -1;
        events = new EventQueue(this);
        context = c;
        context.target = this;
    }
}
