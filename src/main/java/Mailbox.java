/**
 * Messages posted for the player (packed as kind << 16 | argument).
 */
public final class Mailbox extends InputListener {
    public int[] messages = new int[8];
    public int count;
}
