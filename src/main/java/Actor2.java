/**
 * Actor record of kind, health, ticks, id and history; each new one starts at kind 1 with health
 * 25.
 */
public final class Actor2 {
    public Actor2() {
        this.kind = 1;
        this.history = null;
        this.health = 25;

    }

    public boolean active;
    public short kind;
    public int[] history;
    public int ticks;
    public int health;

    public int id;
}
