/**
 * An entry of the event log: its type and its argument.
 */
public class EventLog {
    public int type;
    public int param;
}
