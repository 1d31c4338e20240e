/**
 * A Delegate whose mode fixes both its set-up and where dropped input goes. Modes 2 and 3 offer a
 * drop to the pane first and mode 6 to the overlay; whichever is missing or refuses it hands the
 * drop to the base target, and every other mode goes straight to the target. Scroll input is
 * swallowed, and the constructors choose a scrollbar, a frame or a hidden timer by mode.
 */
public final class ViewState extends Delegate {
    public short mode;
    public Job primary;
    public Widget primaryLink;
    public int timer;
    public short flags;
    public Builder slot;
    public Widget link;
    public Job first;
    public Job second;
    public int offsetX;
    public int offsetY;
    public int lastTick;
    public SceneNode pane;
    public Pipeline renderer;
    public SceneNode overlay;
    public EntityFactory leftCursor;
    public EntityFactory rightCursor;

    private boolean handleBase(Entity entity, int i, int j) {
        boolean result = false;

        if(super.acceptDrop(entity, i, j))
            result = true;

        return result;
    }

    public final boolean acceptDrop(Entity entity, int i, int j) {
        boolean overlayHandled = false;
        boolean paneHandled = false;
        switch(mode) {
            default:
                return handleBase(entity, i, j);

            case 2: // '\002'
            case 3: // '\003'
                // The pane is offered the drop first, and the target gets it only when the pane is
                // null or refuses it; for example mode 3 with no pane goes straight to the target.
                paneHandled = (pane != null && pane.offerDrop(entity, i, j)) || handleBase(entity, i, j);
                return paneHandled;

            case 6: // '\006'
                overlayHandled = (overlay != null && overlay.offerDrop(entity, i, j)) || handleBase(entity, i, j);
                break;
        }
        return overlayHandled;
    }

    /**
     * Overrides Delegate's forwarding, so scroll input never reaches the target.
     */
    public final void onScroll(int i, int j) {
    }

    public final void bringToFront() {
        GameEngine.ownerOf(this).bringToFront();
    }

    /**
     * Always builds a mode-2 view with a scrollbar from the given four values.
     */
    public ViewState(int i, int j, int k, int l) {
        mode = 2;
        GameEngine.initScrollbar(i, j, k, l, this);
    }

    public ViewState(int i) {
        mode = (short)i;
        // Mode 6 starts hidden with its timer set and has no scrollbar, mode 4 gets a frame and a
        // Pipeline of mode 1, mode 5 only a frame, and every other mode a scrollbar with fixed
        // values.
        switch(i) {
            default:
                GameEngine.initScrollbar(851994, 0, 851994, 0, this);
                return;

            case 6: // '\006'
                timer = 851994;
                visible = false;
                return;

            case 4: // '\004'
                GameEngine.initFrame(1146915, this);
                renderer = new Pipeline((byte)1);
                return;

            case 5: // '\005'
                GameEngine.initFrame(1179684, this);
                return;
        }
    }
}
