/**
 * Scene whose id constructor sets up one kind of content: audio tracks, a timer list, a slot
 * table, two snapshots, screen data with music, or a sound set. Id 5 and any id without a case set
 * only kind. The CharString constructor makes a kind-6 scene with a copy of the name and lets
 * GameEngine.initTable fill it.
 */
public class Scene {

    public Scene(int id) {
        this.kind = (short) id;

        switch (id) {
            case 4:
                // Id 4 sets nothing on this scene; it calls setItem on the session's scene node
                // with the pairs (7, 5), (13, 5), (9, 6), (10, 6) and (14, 6).
                GameEngine.setItem(7, 5, GameEngine.session.sceneNode);
                GameEngine.setItem(13, 5, GameEngine.session.sceneNode);
                GameEngine.setItem(9, 6, GameEngine.session.sceneNode);
                GameEngine.setItem(10, 6, GameEngine.session.sceneNode);
                GameEngine.setItem(14, 6, GameEngine.session.sceneNode);

                return;
            case 7:
                this.data = new ScreenData(7);
                this.music = GameEngine.getSoundScene().sounds[0];
                this.flag = true;

                return;
            case 5:
                return;
            case 8:
                // Both arrays are sized from GameEngine.lastValue at construction, so a later
                // change to it does not resize them.
                this.tracks = new AudioClip[GameEngine.lastValue];
                this.values = new int[GameEngine.lastValue];

                return;
            case 9:
                this.timer = new NodeList();

                return;
            case 10:
                this.score = 0;
                this.sprite = new SlotTable();

                return;
            case 2:
                this.buttons = new Snapshot[2];
                CharString empty = new CharString((char) 0);
                // Button names are built from this prefix and the numbers 1 and 2.
                CharString prefix = new CharString(GameEngine.cloneWith(GameEngine.toShortString("a"), empty));
                this.buttons[0] = new Snapshot(GameEngine.cloneWith(new CharString(1), prefix), GameEngine.getSnapshotContext());
                this.buttons[1] = new Snapshot(GameEngine.cloneWith(new CharString(2), prefix), GameEngine.getSnapshotContext());

                return;
            case 11:
                this.sounds = null;
                // Id 11 builds a kind-8 parent, sets index and state to 255, and registers itself
                // as the session's current scene before its sounds exist; it then gets one
                // AudioClip(3).
                this.index = 255;
                this.parent = new Scene(8);
                this.state = this.index;
                GameEngine.session.currentScene = this;
                AudioClip[] clips = new AudioClip[1];

                for (int i = 0; i <= 0; i++) {
                    clips[i] = new AudioClip(3);
                }

                this.sounds = clips;

                return;
        }

    }

    public Scene(CharString source) {
        this.kind = 6;
        this.values = null;
        this.name = new CharString(source);
        GameEngine.initTable(this);
    }

    public short kind;
    public Snapshot[] buttons;
    public DataReader stream;
    public AudioClip music;
    public short state;
    public SlotTable sprite;
    public short index;
    public Actor graphics;
    public int[] values;
    public int score;
    public Scene parent;
    public Scene next;
    public ScreenData data;
    public NodeList timer;
    public AudioClip[] sounds;
    public AudioClip[] tracks;
    public boolean flag;
    public CharString name;
    public Actor actor;
    public Scene child;
    /** The archive of the scene's sounds. */
    public Job mode;
}
