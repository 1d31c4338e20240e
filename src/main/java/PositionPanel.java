/**
 * A slot panel with 9 rows and 26 stack slots, shown through an OptionsScreen. While the game
 * state is loaded, every tick counts attackable bodies in the current selection by side, applies
 * the relation between sides 1 and 2 both ways, counts revealed tiles in a fixed map area, and
 * then moves each row's slots between states. The tick ends in the base onTick, which fills and
 * shows the view once its archive is in.
 */
public final class PositionPanel extends SlotContainer
{
    /**
     * One counter per side 36..50, so side 40 lands in counts[4]; onTick only adds to counts and
     * changed, and reset leaves both as they are.
     */
    public int counts[] = null;
    public int changed;

    public PositionPanel(GameScreen screen)
    {
        super(screen, 9, 26);
        counts = new int[15];
        view = new OptionsScreen(this);
        GameEngine.refreshPanel(this);
    }

    public final void reset()
    {
        super.reset();
    }

    public final void onTick(int i, int j)
    {
        if(GameEngine.isLoaded(GameEngine.gameState()))
        {
            GameEngine.refreshPanel(this);
            ModelHolder holder = new ModelHolder(GameEngine.currentScene().selection);
            while(GameEngine.hasNext(holder.model))
            {
                Body body;
                byte side;
                if((body = (Body)GameEngine.next(holder.model)).isAttackable() && (side = ((Unit)body).side) >= 36 && side <= 50)
                    counts[side - 36]++;
            }

            WorldState world;
            GameEngine.applyRelation((byte)1, (byte)2, world = GameEngine.getWorld());
            GameEngine.applyRelation((byte)2, (byte)1, world);
            GameBoard board = GameEngine.board();
            // Both bounds are inclusive, so each loaded tick scans 57 by 57 = 3249 tiles and adds
            // each revealed one to changed.
            for(int k = 56; k <= 112; k++)
            {
                for(int l = 28; l <= 84; l++)
                    if(GameEngine.isRevealed(GameEngine.tileAt(k, l, board)))
                        changed++;

            }

            for(int i1 = 0; i1 < 9; i1++)
            {
                byte row = (byte)i1;
                int count = layout.states[row];
                for(int i2 = 0; i2 < count; i2++)
                {
                    byte state;
                    // States 2 and 3 are left alone. An unlockable slot goes to 1; otherwise a
                    // slot at 1 goes to 2 and is announced with 9, and a slot at 0 goes to 3.
                    if((state = GameEngine.stateOf(row, i2, this)) != 2 && state != 3)
                    {
                        boolean unlock = false;
                        // Unlocking is only checked when the game state is not restricted and
                        // allows unlocks; in every other case unlock stays false.
                        if(!GameEngine.gameState().restricted && GameEngine.allowsUnlock(GameEngine.gameState()))
                            unlock = GameEngine.meetsRequirement((byte)0, row, i2, GameEngine.currentSelection());
                        if(unlock)
                            GameEngine.setState(row, i2, (byte)1, this);
                        else
                        if(state == 1)
                        {
                            GameEngine.setState(row, i2, (byte)2, this);
                            GameEngine.announce((byte)9, manager);
                        } else
                        if(state == 0)
                            GameEngine.setState(row, i2, (byte)3, this);
                    }
                }

            }

        }
        super.onTick(i, j);
    }

    public final byte kind() {return 0;}

    /**
     * Before the base refresh, the slot at the active row and current column moves from state 2 to
     * 3.
     */
    public final void refreshSlots()
    {
        int index = getActiveIndex();
        int column = GameEngine.currentColumn(this);
        if(GameEngine.stateOf(index, column, this) == 2)
            GameEngine.setState(index, column, (byte)3, this);
        super.refreshSlots();
    }

    /**
     * Zero offset: in handleKey a row index k maps straight to layout.states[k].
     */
    public final int leftCount() {return 0;}

    /**
     * Matches the 9 rows given to the base constructor; handleKey searches leftSlots only up to
     * this count.
     */
    public final int rightCountOf() {return 9;}

    /**
     * Matches the 26 stack slots given to the base constructor; handleKey searches rightSlots only
     * up to this count.
     */
    public final int stackCount() {return 26;}
}
