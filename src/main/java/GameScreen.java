/**
 * A screen run by the screen manager (Actor kind 1): its archive is asked
 * for (loadAssets), waited for, its content made (initContent) and attached
 * under its menu delegate, laid out (updateScreen) and shown (showScreen);
 * then released (releaseAssets). Input reaches it through its menu delegate
 * (handleKey, acceptKey).
 */
public class GameScreen extends InputHandler {

    /** The screen's kind (the manager waits for what each kind needs). */
    public int state;
    /** Resource id of the screen's archive. */
    public int resourceId;
    /** Flags of the screen: 4 and 1 choose the display mode it is shown in. */
    public int mask;
    /** 34: the screen is entered with a transition (the manager's screen items are not loaded). */
    public int lastKey;
    /** Load stage: 0 new, 1 asked, 2 loaded, 3 made, 4 attached, 5 shown; 6 leaving. */
    public int lives;

    /** The job of the screen's archive. */
    public Job screenA;
    /** The loaded archive (entries by index). */
    public TreeNode screenB;
    /** The widget under which the screen's content is attached; its target is this screen. */
    public Delegate menu;

    /** The screen's sound archive (screens with sound). */
    public Job soundTrack;
    /** The screen's looping scene (music), with its archive in layout.mode. */
    public Scene layout;
    /** The city screen's extra archive. */
    public Job attachment;
    /** The city screen's side parts (assets in primary / secondary). */
    public Component leftPart;
    public Component rightPart;
    /** The part whose owner's asset the city screen waits for. */
    public Component group;
    /** The screen's own asset. */
    public AssetEntry asset;
    /** The item last chosen on the screen (chooseItem). */
    public short chosen;

    public GameScreen(int state, int resourceId, int mask, byte lastKey) {
        this.state = state;
        this.resourceId = resourceId;
        this.mask = mask;
        this.lastKey = lastKey;
        this.lives = 0;
        this.chosen = -1;
    }

    /** Asks for the screen's archive. */
    public void loadAssets() {
        ScreenData loader = GameEngine.getLoadData();
        this.screenA = GameEngine.resolveNode(this.resourceId, loader.timer, 0, loader);
    }

    /** Lets the screen's archive go. */
    public void releaseAssets() {
        if (this.screenA != null) {
            GameEngine.releaseJob(this.screenA);
        }
        this.screenA = null;
        this.screenB = null;
    }

    /**
     * Makes the content: the entities of the archive that no other entity
     * holds (entry 0 first, so it lies at the bottom) go under the menu.
     */
    public void initContent() {
        this.screenB = this.screenA.reader;
        Object[] entries = this.screenB.values;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] instanceof Entity && ((Entity) entries[i]).owner == null) {
                ((Entity) entries[i]).setOwner(this.menu);
            }
        }
    }

    /** Lays the content out again: it is painted again. */
    public void updateScreen() {
        GameEngine.markDirty(this.menu);
    }

    /** The screen is shown: it takes the focus. */
    public void showScreen() {
        this.menu.bringToFront();
    }

    /** Key events (-120 press, -119 repeat, -121 release; value = key) go to acceptKey. */
    public boolean handleKey(Entity entity, int code, int value) {
        if (code >= -121 && code <= -119) {
            return acceptKey(code != -121, value);
        }
        return false;
    }

    /** Item {@code code} was chosen on the screen: it is laid out again for it. */
    public void chooseItem(short code) {
        this.chosen = code;
        updateScreen();
    }

    /** The screen's build panel (Actor of kind 3: the PositionPanel), made the first time it opens. */
    public Actor panels;

    /** The menu key (7) opens the build panel over the loaded city. */
    public boolean acceptKey(boolean down, int key) {
        if (!down || key != 7 || !GameEngine.isFinished(GameEngine.getGame())) {
            return false;
        }
        if (this.panels == null) {
            this.panels = new Actor(this, 3);
        }
        this.panels.positionPanel.open();
        return true;
    }
}
