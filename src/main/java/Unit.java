public final class Unit extends Body
{
    public Level owner;
    public byte side;
    public byte rank;
    public int moveCount;
    public int actionCount;
    public int minRange[];
    public int maxRange[];
    public byte mode;
    public boolean ready;
    public boolean selected;

    public final boolean isAttackable()
    {
        return true;
    }

    public final boolean isMovable()
    {
        boolean movable = false;
        // Only modes 1 and 3 can move.
        if(mode != 1 && mode != 3)
            movable = false;
        else
            movable = true;
        return movable;
    }

    public final boolean canAct()
    {
        return isMovable();
    }

    public final int getCost()
    {
        return GameEngine.costOf(side, owner);
    }

    /**
     * moveCount grows in every mode, but only modes 2 and 3 redraw.
     */
    public final void advance(int i)
    {
        moveCount += i;
        byte current;
        // Mode 3 passes finishing = true. A unit on screen updates the area at its tile, and one
        // off screen updates its own cell in the grid.
        boolean finishing = (current = mode) == 3;
        if(current == 2 || finishing)
        {
            if(GameEngine.isOnScreen(this))
                GameEngine.updateArea(tileX, tileY, false, finishing, GameEngine.session.sceneNode.controller.game.turns.grid.cells);
            else
                GameEngine.updateCell(this, finishing, true, GameEngine.session.sceneNode.controller.game.turns.grid);
        }
    }

    public final void addActions(int i)
    {
        actionCount += i;
    }

    public final void incrementRank()
    {
        rank++;
    }

    public final void finish()
    {
    }

    public Unit()
    {
        // Position 0, 0 and mode 0, so isActive() is true.
        super(0, 0);
        minRange = new int[2];
        maxRange = new int[2];
    }

    public Unit(Level level, byte side, int i, int j)
    {
        super(i, j);
        minRange = new int[2];
        maxRange = new int[2];
        owner = level;
        this.side = side;
        // The map frame starts as the side value.
        type = side;
        mode = 0;
        for(int k = 0; k < minRange.length; k++)
            minRange[k] = 0;

        // side and owner must be set first, because values 12 and 13 for this side become
        // maxRange[0] and maxRange[1].
        for(int l = 0; l <= 1; l++)
            maxRange[l] = GameEngine.getScaledValue(this.side, l + 12, false, owner);

    }

    /** Sprite frame the map draws for this building: its building type. */
    public byte type;
    /** True while a need of the building is unmet: the map draws its need icons. */
    public boolean showIcons;
    /** Number of entries in effects. */
    public int status;
    /** Ids of the effects on the building (4: removed). */
    public byte[] effects = new byte[4];

    /** A removed building is no longer drawn. */
    public final boolean isHidden()
    {
        return GameEngine.hasStatus(status, (byte)4, effects);
    }

    /** Standing and in service. */
    public final boolean isActive()
    {
        return mode == 0;
    }

    /** Being demolished. */
    public final boolean isDying()
    {
        return mode == 3;
    }
}
