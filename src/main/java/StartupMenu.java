/**
 * Command that resets the target's mode to 0.
 */
public final class StartupMenu extends Command {

    public StartupMenu() {
        super(0);
    }

    /**
     * {@inheritDoc}
     */
    public final byte getFlagsA() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public final byte getLimit() {
        return 20;
    }

    /**
     * {@inheritDoc}
     */
    public final byte getFlagsB() {
        return 0;
    }
    /**
     * {@inheritDoc}
     */
    public final void execute() {
        // This only writes mode 0 on the handler's target; the handler and its target must already
        // be set.
        this.handler.target.mode = 0;
    }

    /**
     * {@inheritDoc}
     */
    public final int getMaskA() {
        // Masks A and B share the same value. The two halves differ only in their codes, 289
        // against 288.
        return -2145353687;
    }

    /**
     * {@inheritDoc}
     */
    public final int getCodeA() {
        return 289;
    }

    /**
     * {@inheritDoc}
     */
    public final int getMaskB() {
        return -2145353687;
    }

    /**
     * {@inheritDoc}
     */
    public final int getCodeB() {
        return 288;
    }
}
