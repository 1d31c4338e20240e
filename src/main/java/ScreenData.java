/**
 * Screen state whose constructor fills only the fields a given id uses: button slots, a mode, a
 * step sequence, job tables, scores or a named owner scene. Ids 3 and 7 set only kind.
 */
public final class ScreenData {
    public ScreenData(int id) {
        this.kind = (short) id;
        ScreenData b;
        switch (id) {
            case 1:
                this.buttons = new ImageSprite[2];
                return;
            case 3:
                return;
            case 4:
                this.mode = 2;
                return;
            case 7:
                return;
            case 5:
                this.sequence = null;
                // Id 5 starts with timer 12 and index 2 and copies the six steps 10, 12, 13, 15,
                // 20 and 30 into sequence.
                this.timer = 12;
                this.index = 2;
                short[] a = new short[6];
                a[0] = 10;
                a[1] = 12;
                a[2] = 13;
                a[3] = 15;
                a[4] = 20;
                a[5] = 30;
                this.sequence = new short[6];

                for (int i = 0; i < 6; i++) {
                    this.sequence[i] = a[i];
                }

                return;
            case 6:
                this.frames = null;
                this.items = null;
                this.frames = new Job[8];
                this.items = new Job[4];

                return;
            case 2:
                this.frames = null;
                this.scores = new int[10];
                this.timer = (short) 12;

                CharString zero = new CharString((char) 0);
                b = this;
                // Id 2 owns a Scene built from the text gamelib, which that Scene's constructor
                // passes to GameEngine.initTable, and holds 46 job slots.
                b.owner = new Scene(GameEngine.cloneWith(GameEngine.toShortString("gamelib"), zero));
                b.frames = new Job[46];

                return;
            default:
                b = this;
                b.scores = null;
                b.mode = -1;
                b.scores = new int[10];
                // Any other id gets mode -1, ten scores, and six values pushed in the order 9, 8,
                // 7, 5, 4, 2.
                GameEngine.pushValue(9, b);
                GameEngine.pushValue(8, b);
                GameEngine.pushValue(7, b);
                GameEngine.pushValue(5, b);
                GameEngine.pushValue(4, b);
                GameEngine.pushValue(2, b);
        }

    }

    public short kind;
    public ImageSprite[] buttons;
    public MapRenderer menu;
    public short[] sequence;
    public int[] scores;
    public short timer;
    public int mode;
    public Job target;
    public Job focus;
    public Scene owner;
    public Job[] frames;
    public boolean active;
    public short index;
    public Job[] items;
    /** Another screen is shown beside the current one. */
    public boolean sibling;
}
