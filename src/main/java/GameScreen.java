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
    public int loadStage;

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

    /**
     * chosen starts at -1: no item chosen yet.
     */
    public GameScreen(int state, int resourceId, int mask, byte lastKey) {
        this.state = state;
        this.resourceId = resourceId;
        this.mask = mask;
        this.lastKey = lastKey;
        this.loadStage = 0;
        this.chosen = -1;
    }

    /** Asks for the screen's archive. */
    public void loadAssets() {
        ScreenData loader = GameEngine.getLoadData();
        this.screenA = GameEngine.resolveNode(this.resourceId, loader.timer, 0, loader);
    }

    /** Lets the screen's archive go. */
    public void releaseAssets() {
        // Can run when nothing was asked for. Afterwards both are null, so initContent needs a new
        // loadAssets first.
        if (this.screenA != null) {
            GameEngine.releaseJob(this.screenA);
        }
        this.screenA = null;
        this.screenB = null;
    }

    /**
     * Makes the content: the city screen's map, then the entities of the
     * archive that no other entity holds (entry 0 first), go under the menu,
     * each over the one before.
     */
    public void initContent() {
        // screenA must be set by loadAssets and its job read, or this fails on null.
        this.screenB = this.screenA.reader;
        Object[] entries = this.screenB.values;
        if (this.state == 4) {
            // Attached before the entries, so every entry lands over the map.
            GameEngine.getGame().map.setOwner(this.menu); // the city screen: its map under it all
        }
        for (int i = 0; i < entries.length; i++) {
            // Entries that already have an owner are attached through it, and entries that are not
            // entities are skipped.
            if (entries[i] instanceof Entity && ((Entity) entries[i]).owner == null) {
                ((Entity) entries[i]).setOwner(this.menu);
            }
        }
    }

    /** Lays the content out again: it is painted again. */
    public void updateScreen() {
        GameEngine.markDirty(this.menu);
    }

    /** The screen is shown: it takes the focus (the city screen: its map's board, which hands on what it does not take). */
    public void showScreen() {
        this.menu.bringToFront();
        if (this.state == 4) {
            // The board's target must be a Controller, or the cast fails.
            GameEngine.activateController((Controller) GameEngine.getGame().map.boardState.target);
        }
    }

    /** Key events (-120 press, -119 repeat, -121 release; value = key) go to acceptKey. */
    public boolean handleKey(Entity entity, int code, int value) {
        if (code >= -121 && code <= -119) {
            return acceptKey(code != -121, value);
        }
        return false;
    }

    /** The build panel row of the chosen item and the price the panel showed for it; row -1: chosen is a tool. */
    public int row = -1;
    public int price;

    /**
     * Item {@code code} was chosen on the screen: it is laid out again for it. Chosen in the
     * build panel, the item keeps its row and price and the panel closes: a tap on the map places it.
     */
    public void chooseItem(short code) {
        // row is reset first, so an item chosen anywhere but the open build panel is treated as a
        // tool.
        this.chosen = code;
        this.row = -1;
        PositionPanel build = this.panels == null ? null : this.panels.positionPanel;
        // Only while the build panel is in state 6 are its row and the price of its view taken,
        // before swap closes it and the screen takes the focus back.
        if (build != null && build.slotState == 6) {
            this.row = build.activeIndex;
            this.price = ((OptionsScreen) build.view).price;
            build.swap();
            showScreen();
        }
        updateScreen();
    }

    /**
     * Tile (x, y) was picked on the map. The chosen item is built there when the tile is free
     * land of the build area and the funds cover its price, which the budget pays: a zone
     * (row 0: slot % 3 its type, slot / 3 its level) as Game stage 3 spawns it with a first building, a road
     * (row 2, slot 0) as its walls, a park (row 8) as a tree, else the building of the row's
     * menu table. A chosen tool goes to the turn handler, which runs it at the turn's end.
     */
    public void place(int x, int y) {
        Game game = GameEngine.getGame();
        ExperienceCounter budget = game.snapshot.budget;
        // A tool is stored as the pending command. The cast keeps only the low 8 bits of chosen,
        // and no tile bounds apply.
        if (this.row < 0) {
            game.snapshot.header.pendingCommand = (byte) this.chosen;
        } else if (x >= 56 && x < 112 && y >= 28 && y < 84 && GameEngine.isFree(x, y, game.board)
                && GameEngine.unitAt(x, y, game.turns.grid) == null && this.price <= budget.funds) {
            // Reached only for a tile with x 56..111 and y 28..83 (56 each way) that is free and
            // holds no unit, and only when price is at most funds.
            if (this.row == 0) {
                // Level first, type second: chosen 7 gives level 2 (7 / 3) and type 1 (7 % 3).
                GameEngine.spawnUnit((byte) (this.chosen / 3), (byte) (this.chosen % 3), x, y, 1, 1, game.turns.grid);
                // Read back right after the spawn. The unit at the tile must be a BattleUnit.
                BattleUnit zone = (BattleUnit) GameEngine.unitAt(x, y, game.turns.grid); // its first building, as stage 3 gives
                GameEngine.prepareZone(GameEngine.zoneSeed(zone), zone);
                GameEngine.setTile(x, y, GameEngine.pickTile((byte) zone.unitKind, zone.unitLevel, 1, GameEngine.rng, GameEngine.isEdge(x, y, zone), game.level), false, zone);
            } else if (this.row == 2 && this.chosen == 0) {
                GameEngine.setWall(x, y, false, game.turns.rules);
            } else if (this.row == 8) {
                GameEngine.addObstacle(new SolidTile((byte) 0, x, y), game.turns.obstacles);
            } else {
                // Row 2 slot 0 is the road, so the other row 2 slots index the table one lower.
                // The table used is row + 2.
                GameEngine.placeItem(GameEngine.getValueAt(this.row + 2, this.row == 2 ? this.chosen - 1 : this.chosen, game.level), x, y, game);
            }
            // Paid only after placing. Funds 500 and price 120 leave 380.
            GameEngine.clampValue(budget.funds - this.price, budget);
        }
    }

    /** The screen's build panel (Actor of kind 3: the PositionPanel), made the first time it opens. */
    public Actor panels;

    /** The screen's shop panel (Actor of kind 4: the ShopPanel), made the first time it opens. */
    public Actor shop;

    /**
     * The menu key (7) opens the build panel over the loaded city, the right soft key (6) the shop
     * panel, or closes the panel that is open.
     */
    public boolean acceptKey(boolean down, int key) {
        // Releases, other keys and a game not yet loaded are refused, and the key passes on.
        if (!down || key != 7 && key != 6 || !GameEngine.isLoaded(GameEngine.getGame())) {
            return false;
        }
        if (key == 6) {
            if (this.shop == null) {
                // Made on first use and kept for later presses.
                this.shop = new Actor(this, 4);
            }
            // an open panel lets the back key through (SlotContainer.acceptKey): it closes that panel
            SlotContainer open = this.panels != null && this.panels.positionPanel.slotState != -1
                    ? (SlotContainer) this.panels.positionPanel : this.shop.shopPanel;
            // An open build panel is closed by key 6 rather than the shop being opened; otherwise
            // key 6 toggles the shop. -1 means closed.
            if (open.slotState != -1) {
                open.swap();
                showScreen();
            } else {
                open.open();
            }
            return true;
        }
        if (this.panels == null) {
            this.panels = new Actor(this, 3);
        }
        // Key 7 always calls open, even on an open panel, and is always taken.
        this.panels.positionPanel.open();
        return true;
    }
}
