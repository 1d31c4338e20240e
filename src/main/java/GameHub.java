/**
 * The game's hub, held by the root scene node (SceneNode(1): its
 * {@code controller} and its {@code state}): the full game (Game(1)) and the
 * parts of the game in play that the screens, tools and turns read through
 * the root.
 */
public final class GameHub {

    /** The city's layout: the snapshot of the game in play, the grid flag, the root cell. */
    public static final class Layout {
        /** The snapshot of the game in play. */
        public CityState background;
        /** The slot grid is shown over the map. */
        public boolean children;
        /** The first cell of the city's story. */
        public Cell cellRoot;
    }

    /** The cell picked on the map. */
    public static final class Pick {
        public Cell cell;
    }

    /** The scenario played: its number. */
    public static final class Scenario {
        public int index;
    }

    /** The screen manager's overlay: its items. */
    public static final class Overlay {
        public Items app = new Items();
    }

    /** The items of the screen manager's overlay. */
    public static final class Items {
        /** The overlay's item archive (screen manager item 3). */
        public Job pendingItem;
    }

    /** The full game: scenes, screen data, actor table, options. */
    public Game full;
    /** The game in play: the full game's play game (loading stages, turns, snapshot). */
    public Game game;
    /**
     * This and the fields below stay null until start() runs; levelData can stay null after it.
     */
    public Layout layout;
    public WorldState worldState;
    public Pick selection;
    public Scenario scenario;
    public Options options;
    public ControlPanel panel;
    public Overlay overlay;
    public Display display;
    /** The game's settings (the search area of the units): the full game's settings. */
    public Settings settings;
    /** The clip the game plays when it is paused while its sound is on. */
    public AudioClip levelData;

    public GameHub() {
    }

    /** Makes the full game, takes its parts into the hub and hands the first screen to the screen manager. */
    public final void start() {
        this.full = new Game(1);
        // Read only after the full game is made; the hub and the full game then refer to the same
        // play game object.
        this.game = this.full.playGame;
        this.options = this.full.options;
        this.settings = this.full.settings;
        this.layout = new Layout();
        this.layout.cellRoot = this.full.cell;
        this.worldState = new WorldState();
        this.selection = new Pick();
        this.scenario = new Scenario();
        this.panel = new ControlPanel();
        this.overlay = new Overlay();
        this.display = new Display();
        // the screen manager (Actor kind 1 of the full game) shows the first screen
        GameEngine.initLevel(new GameplayScreen(), null, this.full.scene5.actor);
        Scene sounds = GameEngine.getSoundScene();
        // levelData stays null when there is no sound scene, no sounds array or an empty one; only
        // the first clip is taken.
        if (sounds != null && sounds.sounds != null && sounds.sounds.length > 0) {
            this.levelData = sounds.sounds[0];
        }
    }
}
