/**
 * An input handler over two arrays of SwitchItem slots, rows on the left and a stack on the right,
 * shown through a PlayScreen view. slotState carries the panel through its life: open() requests
 * the archive, onTick fills the view once it is ready and setActive moves to 2, and handleKey then
 * moves between 2, 4 and 6 as rows and stack slots are picked. swap closes the panel and reset
 * also drops the archive and the slots. Subclasses give the row offset and the search bounds for
 * both arrays.
 */
public abstract class SlotContainer extends InputHandler
{
    public Job host;
    public PlayScreen view;
    public SwitchItem leftSlots[];
    public SwitchItem rightSlots[];
    /**
     * Row picked in leftSlots, -1 when none; pendingIndex is the picked index in rightSlots, also
     * -1 when none.
     */
    public int activeIndex;
    public int pendingIndex;
    /**
     * -1 while closed, 2 once active, 4 while a row is picked; 6 is also tested by handleKey and
     * acceptKey.
     */
    public byte slotState;
    public SwitchItem hoverSlot;
    /**
     * Array lengths kept from the constructor, so reset clears every element and not only the
     * searched ones.
     */
    private int slotCount;
    private int rightCount;
    public LayoutTable layout;
    public GameScreen manager;

    public SlotContainer(GameScreen screen, int i, int j)
    {
        leftSlots = null;
        rightSlots = null;
        manager = screen;
        slotState = -1;
        leftSlots = new SwitchItem[i];
        rightSlots = new SwitchItem[j];
        slotCount = i;
        rightCount = j;
        activeIndex = -1;
        pendingIndex = -1;
    }

    public final boolean handleKey(Entity entity, int i, int j)
    {
        EntityFactory firstCursor = null;
        EntityFactory scrollbar = null;
        boolean primaryKey = false;
        boolean secondaryKey = false;
        boolean ownedByFirst = false;
        boolean ownedBySecond = false;
        boolean onFirstCursor = false;
        boolean onHover = false;
        boolean noModifier = false;
        boolean isItem = false;
        boolean handled = false;
        // Input code -117 always counts; code -125 counts only when its value j is 0.
        primaryKey = i == -117;
        secondaryKey = i == -125;
        noModifier = j == 0;
        if(primaryKey || secondaryKey && noModifier)
        {
            SwitchItem item = null;
            isItem = entity instanceof SwitchItem;
            if(isItem)
                item = (SwitchItem)entity;
            if(view != null)
            {
                firstCursor = view.sheets[0];
                scrollbar = view.sheets[1];
            }
            // Tells apart a press on the first sheet itself, on the hover slot, or on an item
            // owned by the first or the second sheet; the hover slot is excluded from both
            // ownership tests.
            onFirstCursor = !isItem && firstCursor != null && firstCursor == entity;
            onHover = isItem && item == hoverSlot;
            ownedByFirst = !onHover && isItem && firstCursor != null && item.owner == firstCursor;
            ownedBySecond = !onHover && isItem && scrollbar != null && item.owner == scrollbar;
            // The else branch runs only in state 6, for a primary press on the first sheet or a
            // secondary press on the hover slot or a first-sheet item; that press goes back to
            // state 4.
            if(slotState != 6 || (!onFirstCursor || !primaryKey) && (!secondaryKey || !onHover && !ownedByFirst))
            {
                if(ownedByFirst && secondaryKey)
                {
                    int k = -1;
                    // k stays -1 when the item is not found within rightCountOf(), which must not
                    // exceed the length of leftSlots.
                    for(int i1 = 0; i1 < rightCountOf(); i1++)
                        if(leftSlots[i1] == item)
                        {
                            k = i1;
                            break;
                        }

                    // Picking the row that is already active does nothing, but the press still
                    // counts as handled.
                    if(k != activeIndex)
                    {
                        boolean fromIdle = slotState == 2;
                        boolean picking = slotState == 4;
                        if(fromIdle || picking)
                        {
                            activeIndex = k;
                            pendingIndex = -1;
                            GameEngine.refreshScreen(view);
                            // l is the row's index into layout.states, for example k 3 with a left
                            // offset of 0 gives l 3; a slot is only selected when that row's state
                            // is 1.
                            int l = k + leftCount();
                            if(fromIdle)
                            {
                                // The first pick from the idle state moves to 4 and highlights the
                                // second sheet; later picks in state 4 only select the slot.
                                slotState = 4;
                                PlayScreen screen = view;
                                Entity second;
                                GameEngine.setHighlighted(true, second = screen.sheets[1]);
                                GameEngine.applyFrame(second.x, (short)259, second);
                                EntityFactory first;
                                GameEngine.applyFrame((first = screen.sheets[0]).x, (short)102, first);
                                if(l >= 0 && layout.states[l] == 1)
                                    GameEngine.selectSlot(GameEngine.slotAt(l, this), this);
                            } else
                            if(l >= 0 && layout.states[l] == 1)
                                GameEngine.selectSlot(GameEngine.slotAt(l, this), this);
                        }
                    }
                    handled = true;
                } else
                if(secondaryKey && ownedBySecond)
                {
                    int j1 = -1;
                    SwitchItem target = (SwitchItem)entity;
                    // j1 stays -1 when the item is not among the first stackCount() slots, and
                    // selectSlot is then still called with -1 unless nothing is pending.
                    for(int i2 = 0; i2 < stackCount(); i2++)
                        if(rightSlots[i2] == target)
                        {
                            j1 = i2;
                            break;
                        }

                    if(j1 != pendingIndex)
                        GameEngine.selectSlot(j1, this);
                    handled = true;
                }
            } else
            {
                // Clears the pending stack slot and puts all three sheets back to their frames.
                slotState = 4;
                pendingIndex = -1;
                GameEngine.refreshScreen(view);
                GameEngine.applyFrame(view.sheets[1].x, (short)259, view.sheets[1]);
                GameEngine.applyFrame(view.sheets[0].x, (short)102, view.sheets[0]);
                GameEngine.applyFrame(view.sheets[2].x, (short)416, view.sheets[2]);
                handled = true;
            }
        }
        // Input not handled above is passed to the base handler, and the result is true when
        // either of them took it.
        if(!handled && !super.handleKey(entity, i, j))
            return false;
        else
            return true;
    }

    /**
     * Clears the view's focus, releases the archive job and nulls it so the next open() asks
     * again, then empties both slot arrays; slotState and both indexes are left as they are.
     */
    public void reset()
    {
        if(view != null)
        {
            view.setFocus(null);
            view.clear();
        }
        if(host != null)
        {
            GameEngine.release(host);
            host = null;
        }
        for(int i = 0; i < slotCount; i++)
            leftSlots[i] = null;

        for(int j = 0; j < rightCount; j++)
            rightSlots[j] = null;

        layout = null;
        hoverSlot = null;
    }

    /**
     * Opens the panel: its archive (host, archive 22 of the library) is asked for and given to
     * its view, and the view gets the clock; onTick fills and shows the view once it is loaded.
     */
    public void open()
    {
        ScreenData lib = GameEngine.getLoadData();
        // Only asks for the archive while host is null, so opening again reuses the job already
        // requested.
        if(host == null)
            view.setModel(host = GameEngine.lookupPending(22, lib.timer, 0, lib));
        GameEngine.resetState(view, GameEngine.session.sceneNode.root);
    }

    /** A clock step of the view: an opening panel is filled (once), laid out and shown when its archive is in. */
    public void onTick(int i, int j)
    {
        // Runs only while the panel is closed and its archive is ready; setActive moves slotState
        // to 2, so this runs once per opening.
        if(slotState == -1 && host != null && view.isReady())
        {
            // A view with no container has not loaded its children yet; after the first load they
            // are not loaded or laid out again.
            if(view.container == null)
            {
                view.loadChildren();
                view.layout();
                if(GameEngine.getGame().menu == null) // the game's menu (Command 8): its frame is the panel archive's 237
                    (GameEngine.getGame().menu = new MenuLayer()).handleEvent(host.reader, 237);
            }
            setActive(true);
        }
    }

    public void setActive(boolean enabled)
    {
        slotState = 2;
        GameEngine.refreshScreen(view);
        view.activate(enabled);
    }

    public int getActiveIndex()
    {
        return activeIndex;
    }

    public abstract byte kind();

    /**
     * Closes the panel: no row or slot is chosen any more and the view goes off.
     */
    public void swap()
    {
        // Unlike reset, this keeps the archive job and the slots, so a later open() can reuse
        // them.
        slotState = -1;
        activeIndex = -1;
        pendingIndex = -1;
        hoverSlot = null;
        view.activate(false);
    }

    public void refreshSlots()
    {
        GameEngine.refreshScreen(view);
    }

    public abstract int leftCount();

    public abstract int rightCountOf();

    public abstract int stackCount();

    /**
     * Gives false in one case only: state 2, 4 or 6 with i equal to 6. Every other combination
     * returns true.
     */
    public boolean acceptKey(boolean held, int i)
    {
        boolean result = false;
        if(held || i != 5)
            if(slotState == 2 || slotState == 4 || slotState == 6)
            {
                if(i != 6)
                    result = true;
            } else
            {
                result = true;
            }
        else
        if(slotState == 6)
        {
            // In state 6, an unheld 5 sends the pending stack slot's code to the manager when the
            // active row's current column is not at state 1; pendingIndex must then be a valid
            // index.
            boolean rejected = GameEngine.stateOf(getActiveIndex(), GameEngine.currentColumn(this), this) != 1;
            if(rejected)
                manager.chooseItem(rightSlots[pendingIndex].code);
            result = true;
        } else
        {
            result = true;
        }
        return result;
    }
}
