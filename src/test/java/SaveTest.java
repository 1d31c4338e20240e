import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issues 9, 16: the city left at the game's end is written and continued at the next start; with no save a new city is made. */
public class SaveTest {

    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        game = GameEngine.getGame();
        restart();
    }

    static void restart() throws Exception {
        synchronized (GameEngine.lock) {
            GameEngine.startCity(game);
        }
        Emulator.waitFor(() -> game.stage == 5, 10000);
    }

    /** Level, team, zones (type, level, place, size), items and funds of the city in play. */
    static String city() {
        String s = game.board.levelNumber + " team " + game.snapshot.team.id;
        for (Span2 zones : game.turns.units.lists)
            for (ListNode n = zones.first; n != null; n = n.next) {
                BattleUnit z = (BattleUnit) n.value;
                s += " zone " + z.unitKind + z.unitLevel + " " + z.gridX + "," + z.gridY + " " + z.width + "x" + z.height;
            }
        for (ListNode n = game.turns.state.selection.range.first; n != null; n = n.next)
            if (GameEngine.isStatic((Unit) n.value))
                s += " item " + ((Unit) n.value).side + " " + ((Unit) n.value).tileX + "," + ((Unit) n.value).tileY;
        return s + " funds " + GameEngine.getStat((byte) 1, game.turns.state.board) + " budget " + game.snapshot.cache.threshold
                + " tax " + game.snapshot.cache.stats + " story " + (game.cell.selected == null ? -1 : game.cell.selected.index);
    }

    static byte free(byte tile) {
        return tile == GameBoard.OBSTACLE ? GameBoard.EMPTY : tile;
    }

    @Test
    public void cityLeftAtExitIsContinuedAtTheNextStart() throws Exception {
        synchronized (GameEngine.lock) {        // a zone, an item and funds in the city in play
            GameEngine.spawnUnit((byte) 1, (byte) 0, 80, 50, 2, 2, game.turns.grid);
            GameEngine.placeItem((byte) 40, 70, 45, game);
            GameEngine.setStat((byte) 1, 2000, game.turns.state.board);
            game.snapshot.cache.threshold = 23230;
            game.snapshot.cache.stats = 9;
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
        RecordStore.deleteRecordStore("a1");
        synchronized (GameEngine.lock) {
            assertTrue(game.loaded);
            assertEquals(left, city());
            assertTrue(left.contains(" zone 01 80,50 2x2") && left.contains(" item 40 70,45") && left.contains(" tax 9 story -1"));
            for (int i = 0; i < tiles.length; i++)  // obstacles are saved as free land, scattered anew
                assertEquals(free(tiles[i]), free(game.board.tiles[i]));
            GameEngine.passTime(GameEngine.TURN_TIME, game);  // and its turns go on
        }
    }

    @Test
    public void withNoSaveANewCityIsMade() throws Exception {
        synchronized (GameEngine.lock) {        // a game that ends before its city is loaded writes nothing
            GameEngine.startCity(game);
            GameEngine.releaseView(GameEngine.currentView);
        }
        DataReader empty = GameEngine.openSave(GameEngine.saveSlot());
        assertEquals(0, GameEngine.readInt(empty));
        assertTrue(empty.size == 0 && empty.eof);
        restart();
        synchronized (GameEngine.lock) {
            assertFalse(game.loaded);
            assertTrue(game.turns.obstacles.tiles.size() > 0);
        }
    }
}
