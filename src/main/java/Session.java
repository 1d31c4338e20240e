public final class Session {
    public GameBoard display;
    public Level world;
    public Selection camera;
    public ObjectPool input;
    public OpcodeTable score;
    public ObjectStack board;
    public ObjectStack[] sprites;
    public short[] history;

    /**
     * Must be built once the scene node's world state exists, because world is read from it.
     */
    public Session(GameBoard g) {
        this.sprites = new ObjectStack[2];
        this.display = g;
        this.world = GameEngine.session.sceneNode.controller.worldState.level;
        this.camera = new Selection();
        this.input = new ObjectPool();
        this.score = new OpcodeTable();
        // The board stack is 50 by 10, and each of the two sprite stacks is 5 by 5.
        this.board = new ObjectStack(50, 10);
        // History starts as the pair (-1, -1).
        this.history = GameEngine.pairValues(GameEngine.newPair((short) -1, (short) -1));

        for (int i = 0; i < 2; i++) {
            this.sprites[i] = new ObjectStack(5, 5);
        }

    }

    /** Listeners of the city's turns: handler, mailbox, team, countdowns. */
    public java.util.Vector listeners = new java.util.Vector(0, 8);

    /** The tile the view follows (-1, -1: none). */
    public short[] focusPoint = new short[] { -1, -1 };
    /** The units picked for the turn's work. */
    public Selection selection = new Selection();
    /** The objects placed on the map, in drawing order. */
    public ObjectList objects = new ObjectList();
    /** Packets of changes: how deep the open ones go, and how many were sent. */
    public int packetDepth;
    public int packets;
}
