/**
 * Receives the input and the clock steps that a Delegate widget forwards to
 * it (Delegate.acceptDrop -> handleKey, Delegate.onScroll -> onTick).
 */
public class InputHandler {

    /** A clock step: {@code time} is the clock position, {@code delta} the ms since the last step. */
    public void onTick(int time, int delta) {
    }

    /**
     * An event (code, value) from {@code entity} reached this handler's
     * widget; returns whether it was taken. Key events (-120 press, -119
     * repeat, -121 release; value = the key) go to acceptKey.
     */
    public boolean handleKey(Entity entity, int code, int value) {
        // Only codes -121..-119 reach acceptKey, with a release passing false. Any other code is
        // not taken.
        return code >= -121 && code <= -119 && acceptKey(code != -121, value);
    }

    /**
     * A key reached this handler: {@code down} for its press (and repeats),
     * false for its release; returns whether it was taken.
     */
    public boolean acceptKey(boolean down, int code) {
        // Takes no key by default.
        return false;
    }
}
