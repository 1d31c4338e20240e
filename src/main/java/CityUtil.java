/**
 * Playback settings of a sound clip (AudioClip kind 0).
 */
public class CityUtil {
    public CityUtil(int kind) {
        this.kind = (short) kind;
    }

    public short kind;
}
