/**
 * Slot-grid panel.
 */
public final class ShopPanel extends SlotContainer {

    public ShopPanel(GameScreen gameScreen) {
        super(gameScreen, 7, 12);
        this.view = new SettingsScreen(this);
    }

    /**
     * {@inheritDoc}
     */
    public final void onTick(int time, int delta) {
        // The grid is repainted on a tick only when the scene layout's children flag is set. The
        // inherited tick handling runs either way.
        if (GameEngine.session.sceneNode.controller.layout.children) {
            GameEngine.paintGrid(this);
        }
        super.onTick(time, delta);
    }

    /**
     * {@inheritDoc}
     */
    public final void setActive(boolean active) {
        // The grid is repainted before the base class applies the new active state.
        GameEngine.paintGrid(this);
        super.setActive(active);
    }

    /**
     * {@inheritDoc}
     */
    public final void swap() {
        // Tool 11 is set on the manager before the inherited swap runs.
        GameEngine.setTool((byte)11, this.manager);
        super.swap();
    }

    /**
     * The shop's style: its type (1).
     */
    public final byte kind() {
        // This returns the value of getType, so it is always 1.
        return getType();
    }

    /**
     * {@inheritDoc}
     */
    public final byte getType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    public final int getActiveIndex() {
        return GameEngine.getAdjustedFrame(this);
    }

    /**
     * {@inheritDoc}
     */
    public final int leftCount() {
        // The compact layout uses 0 left, 7 right and 12 stacked; otherwise it uses 1, 6 and 10.
        return GameEngine.isCompact() ? 0 : 1;
    }

    /**
     * {@inheritDoc}
     */
    public final int rightCountOf() {
        return GameEngine.isCompact() ? 7 : 6;
    }

    /**
     * {@inheritDoc}
     */
    public final int stackCount() {
        return GameEngine.isCompact() ? 12 : 10;
    }

    /**
     * {@inheritDoc}
     */
    public final boolean acceptKey(boolean down, int code) {
        // Key code 5 is consumed, returning true, when the panel cannot move, and it never reaches
        // the base handler.
        if (code == 5 && !GameEngine.canMove(this)) {
            return true;
        }
        byte frame = GameEngine.getAdjustedFrame(this);
        int remaining = GameEngine.getRemaining(this);
        // A value of -1 from either lookup rejects the key without calling the base handler.
        if (frame == -1 || remaining == -1) {
            return false;
        }
        return super.acceptKey(down, code);
    }

    public boolean active;

}
