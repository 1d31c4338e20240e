/**
 * Screen part tied to an owning GameScreen that starts at index 0 with 3 frames, whatever its
 * kind. Only kind 4 differs in the kind constructor: it takes GameEngine's slot table as data when
 * that table is not empty. The id constructor always makes a kind-1 component that carries an id.
 */
public final class Component extends InputHandler {
    public Component(GameScreen screen, int kind, byte dummy) {
        this.kind = (short) kind;

        switch (kind) {
            case 3:
                this.owner = screen;
                this.index = 0;
                this.frames = 3;

                return;
            case 6:
                this.owner = screen;
                this.index = 0;
                this.frames = 3;

                return;
            case 2:
                this.owner = screen;
                this.index = 0;
                this.frames = 3;

                return;
            case 4:
                this.owner = screen;
                this.index = 0;
                this.frames = 3;

                // getSlotTable is called twice, once for the emptiness test and once for the value
                // that is stored; when the table is empty, data stays null.
                if (GameEngine.isNotEmpty(GameEngine.getSlotTable())) {
                    this.data = GameEngine.getSlotTable();

                }

                return;
            case 5:
                this.owner = screen;
                this.index = 0;
                this.frames = 3;

                return;
            default:
                this.owner = screen;
                this.index = 0;
                this.frames = 3;

        }

    }

    public Component(GameScreen screen, int id) {
        this.kind = 1;
        this.owner = screen;
        this.index = 0;
        this.frames = 3;
        this.id = id;

    }

    public SlotTable data;
    public short kind;
    public int index;
    public boolean visible;
    public int frames;
    public GameScreen owner;
    public int id;
    public ViewState left;
    public ViewState right;
    /** The assets of a side part of a screen. */
    public AssetEntry primary;
    public AssetEntry secondary;
}
