public final class Session {
    public GameBoard display;
    public Level world;
    public Selection camera;
    public ObjectPool input;
    public OpcodeTable score;
    public ObjectStack board;
    public ObjectStack[] sprites;
    public short[] history;

    public Session(GameBoard g) {
        this.sprites = new ObjectStack[2];
        this.display = g;
        this.world = ((SceneNode) GameEngine.session.sceneNode).controller.worldState.level;
        this.camera = new Selection();
        this.input = new ObjectPool();
        this.score = new OpcodeTable();
        this.board = new ObjectStack(50, 10);
        this.history = GameEngine.pairValues(GameEngine.newPair((short) -1, (short) -1));

        for (int i = 0; i < 2; i++) {
            this.sprites[i] = new ObjectStack(5, 5);
        }

    }
}
