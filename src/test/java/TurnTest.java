import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** City time passes: the clock (GameEngine.passTime) calls the simulation's listeners. */
public class TurnTest {

    /**
     * These are shared by all tests: one emulator and one city loop for the whole class.
     */
    static simcitydeluxe app;
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.startCity(0);
        app = GameEngine.app;
        // the loop's time reaches the loaded city: its first turn starts (TurnProcessor.onShow)
        Emulator.waitFor(() -> game.stage == 5 && game.stateChanged, GameEngine.TURN_TIME + 5000);
    }

    /** Starts a city (story map {@code story}, -1 random), then pauses the loop: the test is the clock. */
    static void city(int story) throws Exception {
        // city() ends paused, so a later call must let the loop run again before it can start the
        // next city.
        if (app.paused) {
            app.startApp();
            Emulator.waitFor(() -> !app.paused, 2000);
        }
        synchronized (GameEngine.lock) {
            // Cleared first so a random city does not keep the story cell of an earlier test.
            game.cell.selected = null;
            if (story >= 0) {
                game.cell.selected = GameEngine.createCell();
                game.cell.selected.index = story;
            }
            GameEngine.startCity(game);
        }
        Emulator.waitFor(() -> game.stage == 5, 10000);
        // From here on, only turn() and passTime move the city's time.
        app.pauseApp();
        Emulator.waitFor(() -> app.paused, 2000);
    }

    static void turn() {
        GameEngine.passTime(GameEngine.TURN_TIME, game);
    }

    static int stat(int kind) {
        return GameEngine.getStat((byte) kind, game.turns.state.board);
    }

    static BattleUnit zone(int x, int y) {
        WorldState w = game.turns.units;
        // The unit grid is 56 columns wide from column 56 and starts at row 28, so (76, 48) is
        // index 20 * 56 + 20 = 1140. A tile with no unit holds -1 there.
        return w.entities[w.grid[(y - 28) * 56 + x - 56]];
    }

    static boolean contains(NodeList list, Object o) {
        // This compares by identity, not equals.
        for (ListNode n = list.first; n != null; n = n.next)
            if (n.value == o) return true;
        return false;
    }

    @Test
    public void fiveTurnsOfACityWithZonesOnBothSides() throws Exception {
        city(2); // zones R (76,48), C (76,60), I (88,48) with a building each, power plant and water tower
        synchronized (GameEngine.lock) {
            UnitGrid grid = game.turns.grid;
            GameEngine.spawnUnit((byte) 0, (byte) 0, 72, 46, 3, 3, grid); // R2, empty
            GameEngine.spawnUnit((byte) 2, (byte) 1, 72, 56, 3, 3, grid); // C2
            GameEngine.spawnUnit((byte) 2, (byte) 2, 92, 56, 3, 3, grid); // I2
            BattleUnit r = zone(76, 48), c = zone(76, 60), i = zone(88, 48);
            BattleUnit r2 = zone(72, 46), c2 = zone(72, 56), i2 = zone(92, 56);
            GameEngine.setTile(72, 56, (byte) 22, false, c2); // 3x3 buildings worth 270
            GameEngine.setTile(92, 56, (byte) 34, false, i2);
            // Funds are taken before the turns, for the tax check after the second turn.
            int funds = game.snapshot.budget.funds;

            turn(); // both supplies reach every building: weights 100/100; nobody loadStage there yet
            assertEquals(0, stat(0));
            assertArrayEquals(new int[] {100, 100}, c2.damageWeights);
            assertEquals(149, stat(1)); // (127 127 126 127 0 255 218 218) / 8

            turn(); // by hand: jobs 100% x worth: 10 + 270 + 10 + 270 = 560
            assertEquals(18, r.currentX);  // + 10% of min(560, room 180)
            // min(560 - 9, 1620) = 551, so + 55.
            assertEquals(55, r2.currentX); // + 10% of min(560 - 18/2, room 1620)
            assertEquals(73, stat(0));
            assertEquals(173, stat(2)); // combine(73, (100 + 149*100/255) * 73/100 = 115)
            assertEquals(254, stat(3)); // no workers, 14 wanted
            assertEquals(254, stat(4)); // no workers, 36 - 14 wanted
            // 73 * 7 / 100 is 511 / 100, which is 5 in integer division.
            assertEquals(funds + 73 * 7 / 100, game.snapshot.budget.funds);
            // workers (half of them, 40% of those to trade) go to the nearest job zones
            assertEquals(3, c.currentX);   // R: 9 * 40%
            assertEquals(10, c2.currentX); // R2: 27 * 40%
            assertEquals(6 + 17, i.currentX);
            assertEquals(0, i2.currentX);

            i.cellCount = 0; // I has no cell left
            turn();
            WorldState w = game.turns.units;
            assertFalse(contains(w.lists[2], i));
            assertFalse(java.util.Arrays.asList(w.entities).contains(i));
            // (88, 48) is index 20 * 56 + 32 = 1152.
            assertEquals(-1, w.grid[(48 - 28) * 56 + 88 - 56]);

            assertTrue(r2.currentX >= 100);
            assertEquals(0, r2.terrain.range.count);
            turn(); // R2's value rose by 100 or more: it builds on a free cell of its own
            assertEquals(1, r2.terrain.range.count);
            Unit home = (Unit) r2.terrain.range.first.value;
            assertEquals(0, GameEngine.getValueAt(home.side, 0, game.level));
            // R2, spawned at (72, 46) as 3 x 3, covers columns 70-72 and rows 44-46; the new
            // building lies in that footprint.
            assertTrue(home.tileX > 69 && home.tileX <= 72 && home.tileY > 43 && home.tileY <= 46);
            assertSame(home, grid.cells[home.tileY * GameBoard.COLUMNS + home.tileX]);
            assertNotEquals(GameBoard.OBSTACLE, GameEngine.tileAt(home.tileX, home.tileY, game.board));
            // There is no assertion: the turn with the new building only has to run through.
            turn();
        }
    }

    @Test
    public void randomEventRemovesTheUnitsTheFivePercentRulePicks() throws Exception {
        city(-1);
        synchronized (GameEngine.lock) {
            GameEngine.spawnUnit((byte) 0, (byte) 0, 72, 46, 3, 3, game.turns.grid);
            BattleUnit r = zone(72, 46);
            // All nine tiles of R's footprint become units of R: the nine the event draws from.
            for (int x = 70; x <= 72; x++)
                for (int y = 44; y <= 46; y++)
                    GameEngine.setTile(x, y, (byte) 0, false, r);
            RandomEvent events = game.snapshot.events;
            for (int t = 0; t < 7; t++)
                turn();
            assertEquals(1, events.cooldown);
            GameEngine.rng.setSeed(18); // the roll at the 8th turn's end: 1 <= 3%
            turn();
            assertNotNull(events.partner);
            assertFalse(events.enabled);
            assertEquals(8, events.cooldown);

            // This replays the event's draw with the same seed and roll. 1 + a non-negative int %
            // 100 lies in 1..100, so 5 or less is 5%. The replay matches only while the event
            // rolls once per building, in the iterator's order.
            java.util.Random rule = new java.util.Random(6);
            BuildingIterator all = new BuildingIterator(game.turns.units.entities);
            java.util.Vector picked = new java.util.Vector();
            java.util.Vector units = new java.util.Vector();
            while (GameEngine.hasNext(all.chain)) {
                Object u = GameEngine.next(all.chain);
                units.addElement(u);
                if (1 + (rule.nextInt() >>> 1) % 100 <= 5)
                    picked.addElement(u);
            }
            assertEquals(2, picked.size()); // of 9
            // This is the same seed as the replay, set right before the event.
            GameEngine.rng.setSeed(6);
            GameEngine.passTime(GameEngine.EVENT_TIME, game); // the event strikes
            for (int k = 0; k < units.size(); k++) {
                Unit u = (Unit) units.elementAt(k);
                assertEquals(picked.contains(u), !contains(r.terrain.range, u));
                assertEquals(picked.contains(u), u.isHidden());
            }
            assertNull(events.partner); // over: its countdown runs one turn
            turn();
            assertTrue(events.enabled);
            for (int k = 0; k < game.turns.state.listeners.size(); k++)
                assertFalse(game.turns.state.listeners.elementAt(k) instanceof CountdownListener);
        }
    }

    @Test
    public void turnWithNoZones() throws Exception {
        city(-1);
        synchronized (GameEngine.lock) {
            turn();
            assertEquals(0, stat(0));
            for (int k = 2; k <= 4; k++)
                assertEquals(127, stat(k));
            assertEquals(127, game.turns.state.score.cells[11].getFirst()); // no zone sampled
            assertEquals(111, stat(1)); // (127 127 126 127 0 127 127 127) / 8
        }
    }

    @Test
    public void ordersBudgetAndCountdownsAtTheTurnsEnds() throws Exception {
        city(-1);
        synchronized (GameEngine.lock) {
            CityState snap = game.snapshot;
            snap.header.pendingCommand = 5; // the handler runs its pending tool at the turn's end
            snap.budget.history[0] = 100;    // the turn's expenses
            snap.budget.history[3] = 200;
            int funds = snap.budget.funds;
            CountdownListener twoTurns = new CountdownListener(), next = new CountdownListener();
            twoTurns.remaining = 2;
            GameEngine.attachCountdown(twoTurns, snap.session.listeners);
            GameEngine.attachCountdown(next, snap.session.listeners);
            // 10 is far less than a turn, so only the countdown at 0 stops.
            GameEngine.passTime(10, game); // a tick: a countdown at 0 stops
            assertFalse(snap.session.listeners.contains(next));
            // The turns' end enables it again; this is checked after the second turn.
            snap.events.enabled = false;
            turn();
            assertEquals(-1, snap.header.pendingCommand);
            assertEquals(5, snap.header.context.code);
            // The 100 and 200 of the history are paid at the turn's end.
            assertEquals(funds - 300, snap.budget.funds);
            assertEquals(0, snap.budget.lastValue);
            assertEquals(1, twoTurns.remaining);
            turn();
            assertFalse(snap.session.listeners.contains(twoTurns));
            assertTrue(snap.events.enabled);
        }
    }
}
