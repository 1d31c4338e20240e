public final class GameConfig {

    public byte difficulty;
    public Unit listener;
    public GameBoard owner;
    public int timeLimit;
    public int tileSize;
    public byte maxLevel;
    public int halfTileSize;
    // the action marker of the chosen tool: its icon (Command.apply)
    public ActionMarker action;
    // the cell the tool acts on
    public Cell target;
    // the order an order command carries, with its status
    public ActionMarker order;

    public GameConfig(GameBoard gameboard) {
        owner = gameboard;
        // Keep halfTileSize equal to half of tileSize when changing either.
        tileSize = 56;
        halfTileSize = 28;
        maxLevel = 5;
        timeLimit = 500;
        difficulty = 1;
        action = new ActionMarker();
        order = new ActionMarker();
    }
}
