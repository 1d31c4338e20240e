/**
 * The player's team in a city: its id (0 random city, 9 story city), the
 * action and state of its current order, and its tutorial hint (step, flag bits).
 */
public final class Team extends InputListener {
    public byte id;
    public int action;
    public int state;
    public int step;
    public int flags;
}
