/**
 * Listener that moves a tracked value toward a running total when shown and hidden.
 */
public final class ExperienceCounter extends InputListener {

    /** Creates the object. */
    public ExperienceCounter() {
        this.history = new int[5];
        this.maxLevel = 9;
        for (int i = 0; i < 5; ++i) {
            this.history[i] = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void onShow() {
        GameEngine.clampValue(GameEngine.computeIncome(this) + this.funds, this);
        // Step a fraction of the gap, smaller fractions at lower levels.
        int diff = (GameEngine.sumFive(this) - this.lastValue) / (10 - GameEngine.getProfile().options.level);
        this.lastValue += diff;
        GameEngine.clampValue(-diff + this.funds, this);
    }

    /**
     * {@inheritDoc}
     */
    public final void onHide() {
        GameEngine.clampValue(-(GameEngine.sumFive(this) - this.lastValue) + this.funds, this);
        this.lastValue = 0;
    }

    public int funds = 25000;

    public int count;

    public int pending;
    public int[] history = null;

    public int lastValue;
    public int maxLevel;

    /** Tax rate in percent. */
    public int taxRate = 7;
}
