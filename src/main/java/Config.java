/**
 * The camera of the map view: position (16.16 fixed point, in map pixels),
 * a target it moves to (mode 1), and a shake.
 */
public final class Config {
    public int mode;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public boolean shaking;
    public int shakeTime;
    public int shakeDuration;
    public int shakeRange;
    /** The on-screen rectangle the camera shows. */
    public Entity viewport;

    public Config(GameScreen screen) {
    }
}
