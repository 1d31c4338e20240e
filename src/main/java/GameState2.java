/**
 * Holds a job, a scene widget, a cursor, an icon and 55 sprite holder slots that start empty.
 */
public final class GameState2 {
    public GameState2() {
        this.sprites = null;
        this.sprites = new Holder[55];

    }

    public Job state;
    public Holder[] sprites;
    public Widget scene;
    public Holder cursor;
    public Holder icon;
}
