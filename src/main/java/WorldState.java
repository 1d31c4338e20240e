/**
 * World state: model holders, unit slots and a tile grid.
 */
public final class WorldState {
    /**
     * Allocates the holders, clears the unit slots and fills the grid with -1.
     */
    public WorldState() {
        this.sets = new Span2[3];
        for (int k = 0; k < 3; ++k) {
            this.sets[k] = new Span2();
        }
        this.models = new StateHolder2[3];
        for (int i = 0; i < 3; ++i) {
            this.models[i] = new StateHolder2();
        }
        this.entities = new BattleUnit[200];
        this.grid = new short[3136];
        for (int j = 0; j < 3; ++j) {
            StateHolder2 m = this.models[j];
            StateHolder2 modelHolder2 = this.models[j];
            Span2 abstractState2 = this.sets[j];
            modelHolder2.state = abstractState2;
            m.current = abstractState2.first;
            this.models[j].first = null;
        }
        for (int idx = 0; idx < this.entities.length; ++idx) {
            this.entities[idx] = null;
        }
        for (int idx = 0; idx < this.grid.length; ++idx) {
            this.grid[idx] = -1;
        }
    }

    public Scene2 palette;

    public Span2[] sets;

    public StateHolder2[] models;

    public BattleUnit[] entities;

    public short[] grid;
    public GameBoard tileMap;

    public int size;
}
