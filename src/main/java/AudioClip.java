/*
 * Audio clip node whose constructor picks its shape by kind: kind 3 gets a kind-1 parent, kind 2 a
 * kind-0 left clip, kind 1 volume 255, and any other kind an empty name and a CityUtil(0) info.
 */
import javax.microedition.media.Player;

public final class AudioClip {
    public AudioClip(int kind) {
        this.type = (short) kind;

        // Nesting stops after one level, because kinds 1 and 0 create no further clips.
        switch (kind) {
            case 3:
                this.parent = new AudioClip(1);
                return;
            case 2:
                this.left = new AudioClip(0);
                return;
            case 1:
                this.volume = 255;
                return;
            default:
                this.name = new String();
                this.info = new CityUtil(0);
        }

    }

    public short type;
    public AudioClip left;
    public AudioClip next;
    public String name;
    public boolean paused;
    public short volume;
    public boolean looping;
    public Player player;
    public AudioClip parent;
    public CityUtil info;
}
