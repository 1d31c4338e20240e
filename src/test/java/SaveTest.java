import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The city left at the game's end is written and continued at the next start; with no save a new city is made. */
public class SaveTest {

    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        game = GameEngine.getGame();
        restart();
    }

    /**
     * The city is started under the lock, but the wait is outside it, because the loop needs the
     * lock to reach stage 5.
     */
    static void restart() throws Exception {
        synchronized (GameEngine.lock) {
            GameEngine.startCity(game);
        }
        Emulator.waitFor(() -> game.stage == 5, 10000);
    }

    /** Level, team, zones (type, level, place, size), items and funds of the city in play. */
    static String city() {
        // A text fingerprint of the city, compared as one string before the save and after the
        // load.
        String s = game.board.levelNumber + " team " + game.snapshot.team.id;
        for (NodeList zones : game.turns.units.lists)
            for (ListNode n = zones.first; n != null; n = n.next) {
                BattleUnit z = (BattleUnit) n.value;
                s += " zone " + z.unitKind + z.unitLevel + " " + z.gridX + "," + z.gridY + " " + z.width + "x" + z.height;
            }
        for (ListNode n = game.turns.state.selection.range.first; n != null; n = n.next)
            if (GameEngine.isStatic((Unit) n.value))
                s += " item " + ((Unit) n.value).side + " " + ((Unit) n.value).tileX + "," + ((Unit) n.value).tileY;
        return s + " funds " + GameEngine.getStat((byte) 1, game.turns.state.board) + " budget " + game.snapshot.budget.funds
                + " tax " + game.snapshot.budget.taxRate + " story " + (game.cell.selected == null ? -1 : game.cell.selected.index);
    }

    static byte free(byte tile) {
        // Obstacles are scattered anew on load, so an obstacle and empty land count as the same
        // tile when comparing.
        return tile == GameBoard.OBSTACLE ? GameBoard.EMPTY : tile;
    }

    @Test
    public void cityLeftAtExitIsContinuedAtTheNextStart() throws Exception {
        synchronized (GameEngine.lock) {        // a zone, an item and funds in the city in play
            GameEngine.spawnUnit((byte) 1, (byte) 0, 80, 50, 2, 2, game.turns.grid);
            GameEngine.placeItem((byte) 40, 70, 45, game);
            GameEngine.setStat((byte) 1, 2000, game.turns.state.board);
            game.snapshot.budget.funds = 23230;
            game.snapshot.budget.taxRate = 9;
        }
        String left;
        byte[] tiles;
        synchronized (GameEngine.lock) {
            GameEngine.passTime(GameEngine.TURN_TIME, game);  // a turn passes
            left = city();
            tiles = game.board.tiles.clone();
            GameEngine.releaseView(GameEngine.currentView);  // the end of the game (destroyApp)
            game.cell.selected = GameEngine.createCell();    // "Story city" confirmed: the saved new city all the same
        }
        restart();
        // Deleting the save makes each test start with no save, whatever another test wrote.
        RecordStore.deleteRecordStore("a1");
        synchronized (GameEngine.lock) {
            assertTrue(game.loaded);
            assertEquals(left, city());
            // Checks that the fingerprint holds the zone and item placed above, so two equal
            // strings cannot both be missing them.
            assertTrue(left.contains(" zone 01 80,50 2x2") && left.contains(" item 40 70,45") && left.contains(" tax 9 story -1"));
            for (int i = 0; i < tiles.length; i++)  // obstacles are saved as free land, scattered anew
                assertEquals(free(tiles[i]), free(game.board.tiles[i]));
            GameEngine.passTime(GameEngine.TURN_TIME, game);  // and its turns go on
        }
    }

    static int stat(int kind) {
        return GameEngine.getStat((byte) kind, game.turns.state.board);
    }

    static BattleUnit zone(int x, int y) {
        WorldState w = game.turns.units;
        // Zone grid index: rows start at tile y 28 and columns at tile x 56, 56 per row; tile (72,
        // 46) gives 18 * 56 + 16 = 1024.
        return w.entities[w.grid[(y - 28) * 56 + x - 56]];
    }

    /** Each zone's people and its buildings (which stand on their tiles). */
    static String zones() {
        String s = "";
        for (NodeList list : game.turns.units.lists)
            for (ListNode n = list.first; n != null; n = n.next) {
                s += " " + ((BattleUnit) n.value).currentX;
                for (ListNode m = ((BattleUnit) n.value).terrain.range.first; m != null; m = m.next) {
                    Unit b = (Unit) m.value;
                    // A building must be the unit standing on its own tile of the grid, both
                    // before the save and after the load.
                    assertSame(b, game.turns.grid.cells[b.tileY * GameBoard.COLUMNS + b.tileX]);
                    s += " " + b.side + "@" + b.tileX + "," + b.tileY;
                }
            }
        return s;
    }

    /** A city that has grown is continued with its zones' people and buildings, and grows on. */
    @Test
    public void grownCityGrowsOnWhenContinued() throws Exception {
        synchronized (GameEngine.lock) {
            game.cell.selected = GameEngine.createCell();
            game.cell.selected.index = 2; // zones with a building each, a Power Plant, a Water Tower
        }
        try {
            restart();
            String zones, stats;
            int income, built;
            synchronized (GameEngine.lock) {  // an empty residential zone and job zones with 3x3 buildings (as TurnTest)
                GameEngine.spawnUnit((byte) 0, (byte) 0, 72, 46, 3, 3, game.turns.grid);
                GameEngine.spawnUnit((byte) 2, (byte) 1, 72, 56, 3, 3, game.turns.grid);
                GameEngine.spawnUnit((byte) 2, (byte) 2, 92, 56, 3, 3, game.turns.grid);
                GameEngine.setTile(72, 56, (byte) 22, false, zone(72, 56));
                GameEngine.setTile(92, 56, (byte) 34, false, zone(92, 56));
                // Five turns give the city time to grow before it is saved.
                for (int t = 0; t < 5; t++)
                    GameEngine.passTime(GameEngine.TURN_TIME, game);
                zones = zones();
                built = zone(72, 46).terrain.range.count;
                assertTrue(stat(0) > 100 && built > 0);  // it has grown and the residential zone has built
                stats = stat(0) + " " + stat(1) + " " + stat(2);
                income = GameEngine.computeIncome(game.snapshot.budget);
                GameEngine.releaseView(GameEngine.currentView);
            }
            restart();
            RecordStore.deleteRecordStore("a1");
            synchronized (GameEngine.lock) {
                assertEquals(zones, zones());  // people and buildings in their zones
                GameEngine.passTime(GameEngine.TURN_TIME, game);
                // Population, approval and demand after one turn of the loaded city must match
                // what was read before the save.
                assertEquals(stats, stat(0) + " " + stat(1) + " " + stat(2));  // population, approval, demand
                assertTrue(income > 0);
                assertEquals(income, GameEngine.computeIncome(game.snapshot.budget));
                for (int t = 0; t < 3; t++)
                    GameEngine.passTime(GameEngine.TURN_TIME, game);
                assertTrue(zone(72, 46).terrain.range.count > built);  // the zone builds on
                assertTrue(stat(0) > Integer.parseInt(stats.split(" ")[0]));
            }
        } finally {
            synchronized (GameEngine.lock) {
                game.cell.selected = null;
            }
            restart(); // a new city for the other tests
        }
    }

    /** The device's record stores in memory, full while {@code full} is set. */
    static class Storage extends org.microemu.util.MemoryRecordStoreManager {
        boolean full;

        public int getSizeAvailable(org.microemu.util.RecordStoreImpl store) {
            // Reporting no free space makes the save refused.
            return full ? 0 : super.getSizeAvailable(store);
        }
    }

    /** A save that the full storage refuses leaves the city saved before it. */
    @Test
    public void citySavedBeforeIsKeptWhenStorageIsFull() throws Exception {
        Storage storage = new Storage();
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).setRecordStoreManager(storage);
        String saved;
        synchronized (GameEngine.lock) {
            game.snapshot.budget.funds = 4321;
            saved = city();
            GameEngine.releaseView(GameEngine.currentView);
        }
        restart();
        synchronized (GameEngine.lock) {
            game.snapshot.budget.funds = 5;
            // Only the save made by this releaseView sees full storage; it is cleared before the
            // restart, so the load can read.
            storage.full = true;
            GameEngine.releaseView(GameEngine.currentView);
            storage.full = false;
        }
        restart();
        RecordStore.deleteRecordStore("a1");
        synchronized (GameEngine.lock) {
            assertTrue(game.loaded);
            assertEquals(saved, city());
        }
    }

    @Test
    public void withNoSaveANewCityIsMade() throws Exception {
        synchronized (GameEngine.lock) {        // a game that ends before its city is loaded writes nothing
            GameEngine.startCity(game);
            GameEngine.releaseView(GameEngine.currentView);
        }
        DataReader empty = GameEngine.openSave(GameEngine.saveSlot());
        // An empty slot reads 0 and is already at its end with size 0.
        assertEquals(0, GameEngine.readInt(empty));
        assertTrue(empty.size == 0 && empty.eof);
        restart();
        synchronized (GameEngine.lock) {
            assertFalse(game.loaded);
            assertTrue(game.turns.obstacles.tiles.size() > 0);
        }
    }
}
