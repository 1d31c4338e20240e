/**
 * Pair of byte buffers of 26 and 12 bytes.
 */
public final class StateBuffers {

    /** Allocates both buffers and hands them to the engine. */
    public StateBuffers() {
        this.keyTable = new byte[26];
        this.nonceBuffer = new byte[12];
        GameEngine.clearBuffers(this);
    }

    public byte[] keyTable = null;
    public byte[] nonceBuffer = null;
}
