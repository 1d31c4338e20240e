import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tools (Command family) and the build panels, in a loaded city of the running MIDlet. */
public class ToolTest {

    static GameScreen screen;

    @BeforeClass
    public static void loadCity() throws Exception {
        Emulator.startCity(0);
        screen = GameEngine.hub().scene5.actor.previous;        // the city screen
    }

    /** The middle of {@code e} on the screen. */
    static int[] middle(Entity e) {
        synchronized (GameEngine.lock) {
            return new int[] {GameEngine.screenX(e) + e.width / 2, GameEngine.screenY(e) + e.height / 2};
        }
    }

    /** A real tap on the screen at the middle of {@code e}. */
    static void tap(Entity e) {
        int[] p = middle(e);
        tap(p[0], p[1]);
    }

    static void tap(int x, int y) {
        // Press and release at one point with no drag, so the widget there gets a click.
        GameEngine.canvas.pointerPressed(x, y);
        GameEngine.canvas.pointerReleased(x, y);
    }

    static void fire() {
        key(-5);
    }

    static void key(int code) {
        GameEngine.canvas.keyPressed(code);
        GameEngine.canvas.keyReleased(code);
    }

    /** The menu key opens the build panel; waits until it is loaded, shown and its slots laid out. */
    static PositionPanel openBuildPanel() throws Exception {
        // Key -6 is the menu key. The wait ends only when the panel is shown, row 0 has 5 columns,
        // and slot (0, 1) is available (3).
        key(-6);
        Emulator.waitFor(() -> screen.panels != null && screen.panels.positionPanel.slotState == 2
                && screen.panels.positionPanel.layout.cells[0].length == 5
                && GameEngine.stateOf(0, 1, screen.panels.positionPanel) == 3, 5000);
        return screen.panels.positionPanel;
    }

    static String text(Sprite s) {
        StringBuilder b = new StringBuilder();
        // A text ends at its first zero char; a text with no zero would run past the array.
        for (int i = 0; s.frame.chars[i] != 0; i++)
            b.append((char) s.frame.chars[i]);
        return b.toString();
    }

    @Test
    public void commandRulesByCode() throws Exception {
        final PositionPanel tools;                      // a build panel loaded: its archive makes the game's menu
        synchronized (GameEngine.lock) {
            (tools = new Actor(screen, 3).positionPanel).open();
        }
        Emulator.waitFor(() -> tools.slotState == 2, 5000);
        synchronized (GameEngine.lock) {
            Cell picked = new Cell(0);                  // the cell picked on the map (no line picks one yet)
            picked.state = 2;
            picked.ownerId = 1;
            // A picked cell in state 2 with owner 1 gives the Commands below a cell to act on.
            GameEngine.currentSelection().cell = picked;
            GameConfig handler = GameEngine.getBoard().selection;

            assertEquals(17, new Command(13).baseIcon());
            assertEquals(0, new Command(13).icon());
            assertEquals(9, new Command(10).icon());
            assertEquals(-1, new Command(17).cursor());
            assertEquals(14, new Command(8).cursor());  // a sent order of another owner
            assertEquals(-2145157078 + (1 << 16), new Command(10).label());   // the owner's name
            assertEquals(46, new Command(3).label());
            assertEquals(2, new Command(9).labelIcon());
            assertEquals(250, new Command(9).hintIcon());
            assertEquals(-2145353687, new Command(12).hint());

            new Command(4).apply();
            assertEquals(10, handler.action.iconId);
            new Command(8).apply();
            assertEquals(14, handler.action.iconId);
            assertEquals(4, GameEngine.statusBar().indicator.style);
            new Command(13).apply();
            assertEquals(0, handler.action.iconId);
            assertEquals(5, picked.state);
            // Command 13 moved the cell to state 5, so command 8 no longer shows the sent-order
            // cursor.
            assertEquals(0, new Command(8).cursor());   // no longer a sent order

            new StateHandler().activate();              // on the story cell's sibling, the level's state
            assertEquals(3, GameEngine.getGame().level.state.mode);

            new Command(8).perform();                   // the menu panel shown, in mode 5
            PopupPanel menu = GameEngine.getGame().menu.panel;
            assertTrue(menu.mode == 5 && GameEngine.isAttached(menu));
            // Closes and releases the panel, so later tests open their own.
            tools.swap();
            tools.reset();
        }
    }

    @Test
    public void positionPanelSlotsThroughHandleKey() throws Exception {
        tap(160, 40);                                   // the screen takes the focus
        // the menu key: loaded, shown, and on the clock: the rows laid out, every slot of a random city available
        PositionPanel panel = openBuildPanel();
        OptionsScreen view = (OptionsScreen) panel.view;
        tap(panel.leftSlots[0]);                        // row 0 (5 slots): its slots show, nothing pending
        Emulator.waitFor(() -> panel.slotState == 4, 2000);
        synchronized (GameEngine.lock) {
            assertEquals(0, panel.activeIndex);
            assertEquals(102, view.sheets[0].y);
            assertEquals(259, view.sheets[1].y);
            assertTrue(panel.rightSlots[1].visible);
            assertFalse(panel.rightSlots[5].visible);   // row 1
        }
        int[] p = middle(panel.rightSlots[2]);          // slot 2 gets the focus by a press, let go off it:
        GameEngine.canvas.pointerPressed(p[0], p[1]);  // no click
        // Dragged off the slot before the release, so the press gives the focus but no click.
        GameEngine.canvas.pointerDragged(300, 20);
        GameEngine.canvas.pointerReleased(300, 20);
        Emulator.waitFor(() -> GameEngine.app.queueSize == 0, 2000);
        synchronized (GameEngine.lock) {
            assertSame(panel.rightSlots[2], GameEngine.session.sceneNode.target);
            assertEquals(4, panel.slotState);
        }
        fire();                                         // fire on the focused slot picks it
        Emulator.waitFor(() -> panel.slotState == 6 && panel.pendingIndex == 2, 2000);
        tap(panel.rightSlots[1]);                       // slot 1 of row 0: pending, its sheet shows it
        Emulator.waitFor(() -> panel.pendingIndex == 1, 2000);
        synchronized (GameEngine.lock) {
            EntityFactory info = view.sheets[2];
            assertEquals("Zone 2", text(info.position));
            assertEquals("Mark land for building commercial.", text(info.movement));
            assertEquals("$20", text(info.priceLabel));
            assertTrue(info.priceLabel.visible);

            // State 1 locks slot (0, 1); refreshSlots is needed for the sheet to show the locked
            // text.
            GameEngine.setState(0, 1, (byte) 1, panel); // locked: its locked hint, no price, fire refused
            panel.refreshSlots();
            assertEquals("This zone is locked for now.", text(info.movement));
            assertFalse(info.priceLabel.visible);
            screen.chosen = -1;
            // The key is taken by the panel, but no tool is chosen for a locked slot.
            assertTrue(panel.acceptKey(false, 5));
            assertEquals(-1, screen.chosen);
            // Made available again so the fire below chooses it.
            GameEngine.setState(0, 1, (byte) 3, panel);
        }
        // The focus leaves the slot switches, so fire goes to the panel's pending slot.
        tap(300, 20);                                   // the focus to the panel's ground (no switch there)
        fire();                                         // fire on the available slot: its item is chosen
        Emulator.waitFor(() -> screen.chosen == panel.rightSlots[1].code, 2000);
    }

    @Test
    public void dragOverTheOpenPanelKeepsTheGameRunning() throws Exception {
        tap(160, 40);                                   // the screen takes the focus
        PositionPanel panel = openBuildPanel();
        tap(panel.leftSlots[0]);                        // the residential row, its first slot pending
        Emulator.waitFor(() -> panel.slotState == 4, 2000);
        tap(panel.rightSlots[0]);
        Emulator.waitFor(() -> panel.slotState == 6 && panel.pendingIndex == 0, 2000);
        GameEngine.canvas.pointerPressed(200, 300);    // slid down and let go on a control of the slot sheet
        // The host queue holds 8 events, so each drag waits for an empty queue; ten steps go from
        // (200, 300) to (224, 432), and step 5 is (212, 366).
        for (int i = 1; i <= 10; i++) {                 // at the host's pace (its queue holds 8 events)
            Emulator.waitFor(() -> GameEngine.app.queueSize == 0, 2000);
            GameEngine.canvas.pointerDragged(200 + 24 * i / 10, 300 + 132 * i / 10);
        }
        GameEngine.canvas.pointerReleased(224, 432);
        Emulator.waitFor(() -> GameEngine.app.queueSize == 0, 2000);
        synchronized (GameEngine.lock) {                // no slot pending any more: back to the row's slots
            assertEquals(4, panel.slotState);
            assertEquals(-1, panel.pendingIndex);
        }
        tap(panel.rightSlots[1]);                       // the game still answers: another slot is picked
        Emulator.waitFor(() -> panel.slotState == 6 && panel.pendingIndex == 1, 2000);
        tap(panel.view.secondControl);                  // the row sheet's control: no slot pending,
        Emulator.waitFor(() -> panel.slotState == 4 && panel.pendingIndex == -1, 2000);
        tap(panel.view.secondControl);                  // then no row
        Emulator.waitFor(() -> GameEngine.app.queueSize == 0, 2000);
        synchronized (GameEngine.lock) {
            assertEquals(-1, panel.activeIndex);
        }
        tap(panel.leftSlots[8]);                        // a row of one slot: picked at once
        Emulator.waitFor(() -> panel.slotState == 6 && panel.pendingIndex == 25, 2000);
        key(-7);
        Emulator.waitFor(() -> panel.slotState == -1, 2000);
    }

    @Test
    public void shopBudgetPopup() throws Exception {
        ShopPanel panel;
        ExperienceCounter budget;
        tap(160, 40);                                   // the screen takes the focus
        key(-7);                                        // the right soft key: the screen opens its shop
        Emulator.waitFor(() -> screen.shop != null, 2000);
        synchronized (GameEngine.lock) {
            panel = screen.shop.shopPanel;
            budget = GameEngine.getStats().budget;
            // Set before the popup is shown, so its texts read 7% and 12,345.
            budget.taxRate = 7;
            budget.funds = 12345;
        }
        Emulator.waitFor(() -> panel.slotState == 2, 5000);
        key(-7);                                        // the back key, let through by the open panel, closes it
        Emulator.waitFor(() -> panel.slotState == -1 && GameEngine.session.sceneNode.target == GameEngine.getGame().map.boardState, 2000);
        key(-7);
        Emulator.waitFor(() -> panel.slotState == 2, 5000);
        tap(panel.leftSlots[1]);                        // the budget row has one slot: it is picked at once
        Emulator.waitFor(() -> panel.slotState == 6 && panel.pendingIndex == 1, 2000);
        synchronized (GameEngine.lock) {
            SettingsScreen view = (SettingsScreen) panel.view;
            assertEquals("Budget", text(view.sheets[2].position));  // its title: text 292 + slot
            Widget content = view.sheets[2].content;
            assertTrue(GameEngine.isAttached(content)); // in the budget popup
            assertEquals("7%", text((Sprite) GameEngine.findChild(1, content)));
            // The popup shows ten times the computed income.
            assertEquals(GameEngine.numberText(GameEngine.computeIncome(budget) * 10, true),
                text((Sprite) GameEngine.findChild(2, content)));
            assertEquals("12,345", text((Sprite) GameEngine.findChild(3, content)));

        }
        PopupPanel popup = (PopupPanel) ((SettingsScreen) panel.view).sheets[2].content.owner;
        tap(popup);                                     // the popup has the focus; the back key closes the shop
        key(-7);
        Emulator.waitFor(() -> panel.slotState == -1, 2000);
        synchronized (GameEngine.lock) {
            assertEquals(11, screen.chosen);            // the shop's tool told to the screen
            assertFalse(GameEngine.isAttached(panel.view));
            assertFalse(GameEngine.isAttached(popup));
            assertSame(GameEngine.getGame().map.boardState, GameEngine.session.sceneNode.target);
        }
        PositionPanel build = openBuildPanel();         // the build panel, with nothing over it
        synchronized (GameEngine.lock) {
            assertTrue(GameEngine.isAttached(build.view) && build.view.visible);
            assertSame(build.view, GameEngine.session.sceneNode.target);
        }
        key(-7);
        Emulator.waitFor(() -> build.slotState == -1, 2000);
        key(-7);                                        // the shop opens again as at first: no stale details
        Emulator.waitFor(() -> panel.slotState == 2, 2000);
        synchronized (GameEngine.lock) {
            assertFalse(panel.view.sheets[2].visible);
            panel.swap();
            // reset lets go of the shop's archive, leaving the view with no model.
            panel.reset();                              // the shop let go: its archive released
            assertNull(panel.view.model);
        }
    }

    /** Slot {@code slot} of shop row {@code row} picked by taps (a pending slot let go first); returns its framed content. */
    static Widget pickShopSlot(ShopPanel panel, int row, int slot) throws Exception {
        // A pending slot is let go first, otherwise a tap on another row's label would not show
        // that row's slots.
        if (panel.slotState == 6) {                     // the slot sheet's control: no slot pending, the row's slots shown
            tap(panel.view.thirdControl);
            Emulator.waitFor(() -> panel.slotState == 4, 2000);
        }
        if (panel.activeIndex != row)
            tap(panel.leftSlots[row]);
        Emulator.waitFor(() -> panel.slotState >= 4 && panel.activeIndex == row, 2000);
        // slotAt gives the row's first index among all slots; slot is added to it, and the content
        // is child 110 plus that index.
        int index = GameEngine.slotAt(row, panel) + slot;
        // In state 6 the row's only slot was picked at once by the row tap, so no slot tap is
        // needed.
        if (panel.slotState == 4)
            tap(panel.rightSlots[index]);
        Widget content = (Widget) GameEngine.getChild(110 + index, panel.view.model.reader);
        Emulator.waitFor(() -> panel.slotState == 6 && panel.view.sheets[2].content == content, 2000);
        return content;
    }

    @Test
    public void shopSlotsShowTheirTexts() throws Exception {
        tap(160, 40);
        key(-7);
        Emulator.waitFor(() -> screen.shop != null && screen.shop.shopPanel.slotState == 2, 5000);
        ShopPanel panel = screen.shop.shopPanel;
        Widget content = pickShopSlot(panel, 0, 0);     // City overview: its texts one under the other
        synchronized (GameEngine.lock) {
            java.util.Set<Short> lines = new java.util.HashSet<>();
            for (int i = 0; i < content.count; i++)
                if (content.children[i] instanceof SceneNode)
                    for (int j = 0; j < ((SceneNode) content.children[i]).count; j++) {
                        Sprite s = (Sprite) ((SceneNode) content.children[i]).children[j];
                        assertTrue(GameEngine.isAttached(s) && !text(s).isEmpty());
                        lines.add(GameEngine.screenY(s));
                    }
            // Eight distinct screen rows mean no two of the overview's texts share a line.
            assertEquals(8, lines.size());
        }
        TreeNode data = panel.view.model.reader;
        content = pickShopSlot(panel, 2, 0);            // Disasters: its text and the info box, status.enabled marked
        synchronized (GameEngine.lock) {
            Sprite info = (Sprite) GameEngine.getChild(82, data);
            SceneNode box = (SceneNode) GameEngine.getChild(152, data);
            assertTrue(info.owner == content && GameEngine.isAttached(info) && GameEngine.isAttached(box));
            assertSame(GameEngine.getChild(156, data), info.frame);
            assertTrue(box.children[0].visible && box.children[1].visible);
            // Selection 0 marks events as enabled, 1 as not.
            assertEquals(GameEngine.getStats().events.enabled ? 0 : 1, box.selected);
        }
        int[][] texts = {{2, 1, 138}, {3, 0, 141}, {3, 2, 143}, {4, 0, 130}, {4, 1, 124}};  // row, slot, text sprite
        for (int[] t : texts) {
            content = pickShopSlot(panel, t[0], t[1]);
            synchronized (GameEngine.lock) {
                Sprite s = (Sprite) GameEngine.getChild(t[2], data);
                assertTrue(s.owner == content && GameEngine.isAttached(s) && !text(s).isEmpty());
            }
        }
        key(-7);
        Emulator.waitFor(() -> panel.slotState == -1, 2000);
    }

    /** The screen point of the middle of tile (x, y) of the map, the map moved to show it in the middle. */
    static int[] tilePoint(int x, int y) {
        synchronized (GameEngine.lock) {
            Config cam = GameEngine.getGame().map.camera;
            // Tile (x, y) lies at screen (8(x - y), 4(x + y)) on the map; the camera, in 16.16
            // fixed point, is set half the 320 x 480 screen before it. Shifts bind after minus, so
            // the expression reads ((x - y) * 8 - 160) << 16.
            GameEngine.setPosition((x - y << 3) - 160 << 16, (x + y << 2) - 240 << 16, cam);
            // Reads the camera back, so the point stays right whatever position setPosition keeps;
            // 8 and 4 reach the tile's middle. Tile (80, 50) with the camera at (80, 280) gives
            // (168, 244).
            return new int[] {(x - y << 3) + 8 - (cam.posX >> 16), (x + y << 2) + 4 - (cam.posY >> 16)};
        }
    }

    @Test
    public void zonePlacedOnTheTappedTileAndPaid() throws Exception {
        tap(160, 40);                                   // the screen takes the focus
        choose(0, 1);                                   // row 0, slot 1: Zone 2, commercial, $20
        Game game = GameEngine.getGame();
        ExperienceCounter budget = game.snapshot.budget;
        int[] at = freeLand(2);
        int tx = at[0], ty = at[1], funds;
        synchronized (GameEngine.lock) {
            funds = budget.funds;
        }
        place(tx, ty);
        synchronized (GameEngine.lock) {
            WorldState world = GameEngine.getWorld();   // a commercial zone, with its first building
            assertTrue(world.entities[world.grid[(ty - 28) * 56 + tx - 56]] instanceof ShieldSprite);
            assertTrue(GameEngine.unitAt(tx, ty, game.turns.grid) instanceof Unit);
            assertEquals(funds - 20, budget.funds);
            assertEquals(tx, GameEngine.getCurrentSelection().listener.tileX);   // the cursor's tile
            assertEquals(ty, GameEngine.getCurrentSelection().listener.tileY);
            // 19 is less than the $20 price, so the tap below must only move the cursor.
            budget.funds = 19;                      // too little for the next one
        }
        int[] p = tilePoint(tx, ty + 1);
        tap(p[0], p[1]);
        Emulator.waitFor(() -> GameEngine.getCurrentSelection().listener.tileY == ty + 1, 2000);
        synchronized (GameEngine.lock) {
            // No zone is placed and no money is taken when funds fall short.
            assertNull(GameEngine.unitAt(tx, ty + 1, game.turns.grid));
            assertEquals(19, budget.funds);
        }
    }

    /** Slot {@code slot} of row {@code row} of the build panel chosen: the panel closes for the map. */
    static void choose(int row, int slot) throws Exception {
        PositionPanel panel = openBuildPanel();
        tap(panel.leftSlots[row]);
        Emulator.waitFor(() -> panel.slotState == 4, 2000);
        tap(panel.rightSlots[GameEngine.slotAt(row, panel) + slot]);
        Emulator.waitFor(() -> panel.slotState == 6, 2000);
        // The focus goes to the panel's ground so fire chooses the pending slot and closes the
        // panel.
        tap(300, 20);
        fire();
        Emulator.waitFor(() -> panel.slotState == -1, 2000);
    }

    /** The first tile (x, y) of the build area's middle where (x, y) .. (x, y + n - 1) are free land with no unit. */
    static int[] freeLand(int n) {
        Game game = GameEngine.getGame();
        synchronized (GameEngine.lock) {
            // Only the middle of the build area is searched; y < 80 - n keeps the last tile of the
            // column at y 79 or less.
            for (int x = 60; x < 108; x++)
                for (int y = 32; y < 80 - n; y++) {
                    int k = 0;
                    while (k < n && GameEngine.isFree(x, y + k, game.board) && GameEngine.unitAt(x, y + k, game.turns.grid) == null)
                        k++;
                    if (k == n)
                        return new int[] {x, y};
                }
        }
        // No free column in the area fails the test.
        throw new AssertionError("no free land");
    }

    static void place(int x, int y) throws Exception {
        int[] p = tilePoint(x, y);
        tap(p[0], p[1]);
        // A tile counts as built once a unit stands on it.
        Emulator.waitFor(() -> GameEngine.unitAt(x, y, GameEngine.getGame().turns.grid) != null, 2000);
    }

    @Test
    public void zoneBesideThePanelsPowerPlantAndWaterTowerGrows() throws Exception {
        Game game = GameEngine.getGame();
        // Seven tiles: the four items go at y, y + 2, y + 4 and y + 6.
        int[] at = freeLand(7);
        int x = at[0], y = at[1];
        synchronized (GameEngine.lock) {
            // Enough for all four: 1750 + 2000 + 10 + 40 = 3800 spent, 16200 left.
            game.snapshot.budget.funds = 20000;
        }
        choose(4, 0);                                   // the Power row's Power Plant, $1750
        place(x, y);
        choose(5, 0);                                   // the Water row's Water Tower, $2000
        place(x, y + 2);
        choose(0, 0);                                   // a residential zone, $10
        place(x, y + 4);
        choose(0, 2);                                   // an industrial zone (jobs), $40
        place(x, y + 6);
        simcitydeluxe app = GameEngine.app;
        app.pauseApp();                                 // the test is the clock
        Emulator.waitFor(() -> app.paused, 2000);
        try {
          synchronized (GameEngine.lock) {
            assertEquals(20000 - 1750 - 2000 - 10 - 40, game.snapshot.budget.funds);
            WorldState w = game.turns.units;
            // The residential zone placed at y + 4.
            BattleUnit zone = w.entities[w.grid[(y + 4 - 28) * 56 + x - 56]];
            for (int t = 0; t < 3; t++)
                GameEngine.passTime(GameEngine.TURN_TIME, game);
            assertArrayEquals(new int[] {100, 100}, zone.damageWeights);   // both supplies reach it
            assertTrue(zone.currentX > 0);
            assertTrue(GameEngine.getStat((byte) 0, game.turns.state.board) > 0);   // people live there
          }
        } finally {
            app.startApp();
        }
    }
}
