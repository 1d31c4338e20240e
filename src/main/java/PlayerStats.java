/**
 * The player's standing: modifier is the penalty in percent taken from the
 * city's approval (0 when none).
 */
public class PlayerStats {
    public int modifier;
}
