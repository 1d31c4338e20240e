/**
 * World state: model holders, unit slots and a tile grid.
 */
public final class WorldState {
    /**
     * Allocates the holders, clears the unit slots and fills the grid with -1.
     */
    public WorldState() {
        this.lists = new NodeList[3];
        for (int k = 0; k < 3; ++k) {
            this.lists[k] = new NodeList();
        }
        this.models = new NodeCursor[3];
        for (int i = 0; i < 3; ++i) {
            this.models[i] = new NodeCursor();
        }
        this.entities = new BattleUnit[200];
        this.grid = new short[3136];
        for (int j = 0; j < 3; ++j) {
            NodeCursor cursor = this.models[j];
            NodeList list = this.lists[j];
            cursor.span = list;
            cursor.current = list.first;
            this.models[j].previous = null;
        }
        for (int idx = 0; idx < this.entities.length; ++idx) {
            this.entities[idx] = null;
        }
        for (int idx = 0; idx < this.grid.length; ++idx) {
            this.grid[idx] = -1;
        }
    }

    public SupplyNetwork scene;

    public NodeList[] lists;

    public NodeCursor[] models;

    public BattleUnit[] entities;

    public short[] grid;
    public GameBoard tileMap;

    /** Unlocked slots of the build panel: one bit per slot (26) for each of the 9 rows. */
    public int[] unlocks = new int[9];

    public int size;

    /** The level (building tables) of the game in play. */
    public Level level;
}
