/**
 * A widget that forwards drop and scroll input to its target InputHandler.
 */
public class Delegate extends Widget
{
    /**
     * Must be set before the first drop or scroll arrives.
     */
    public InputHandler target;

    public boolean acceptDrop(Entity entity, int i, int j)
    {
        // The drop arguments are passed on as a key code and value.
        return target.handleKey(entity, i, j);
    }

    public void onScroll(int i, int j)
    {
        target.onTick(i, j);
    }

    /** Puts this widget into {@code node}. */
    public void attach(SceneNode node)
    {
        setOwner(node);
    }
}
