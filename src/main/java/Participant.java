/**
 * One side of an order between two participants (the player's city and its
 * counterpart, reached as sibling).
 * mode: 0 idle, 1 done, 2 asking, 3 cancelling, 4 closed.
 */
public class Participant {
    /** The counterpart of this participant. */
    public Participant sibling;
    public byte mode;
    /** 1: acts alone (its counterpart waits for it to be done). */
    public byte kind;
    /** State of each order slot (2: settled). */
    public byte[] bytes = new byte[4];
    /** The slot this participant works on, -1 for none. */
    public byte slot = -1;
    /** May still send its request this turn. */
    public boolean ready;
    public PlayerStats stats = new PlayerStats();
    /** The request it sends: kind and argument. */
    public EventLog request = new EventLog();
}
