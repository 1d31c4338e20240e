/**
 * Holds the play screen's sprites, widgets, cursors, event log and selection. The constructor
 * sizes every array: three slots each for spawn points, walls, enemies, banners and reserve units,
 * eight for graves and eleven for towers. Only towers is filled.
 */
public final class GameState {

    public int turnCount = -1;
    public boolean running;
    public Sprite cursor;
    public Sprite targetCursor;
    public EventLog eventLog;
    
    public FrameSprite[] spawnPoints = null;
    public Widget[] walls = null;
    public FrameSprite[] enemies = null;
    public EventHandler[] towers = null;
    public MapRenderer[] banners = null;
    public FrameSprite[] graves = null;
    public Widget lastChild;
    public FrameSprite[] reserveUnits = null;
    public int selectedIndex = -1;
    public FrameSprite hoveredUnit;
    public FrameSprite focusedUnit;
    public PanelWidget camera;

    
    public GameState() {
        running = true;
        final int spawnLen = 3;
        spawnPoints = new FrameSprite[spawnLen];
        walls = new Widget[spawnLen];
        enemies = new FrameSprite[3];
        towers = new EventHandler[11];
        banners = new MapRenderer[3];
        graves = new FrameSprite[8];
        reserveUnits = new FrameSprite[3];
        // Slots 0 to 2 get kind 0 and an ItemView; slots 3 to 10 get kind 1 and a MenuLayer.
        for( int i = 0; i < 11; i++ ) {
            int kind = -1;
            switch( i ) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
                kind = 0;
                break;

            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
                kind = 1;
                break;

            default:
                break;
            }
            // Any kind other than 0 gets a MenuLayer, including the -1 start value.
            if( kind == 0) {
                towers[i] = new ItemView();
            } else {
                towers[i] = new MenuLayer();
            }
        }
    }
}
