public final class GameConfig {

    public byte difficulty;
    public Unit listener;
    public GameBoard owner;
    public int timeLimit;
    public int tileSize;
    public byte maxLevel;
    public int halfTileSize;

    public GameConfig(GameBoard gameboard) {
        owner = gameboard;
        tileSize = 56;
        halfTileSize = 28;
        maxLevel = 5;
        timeLimit = 500;
        difficulty = 1;
    }
}
