import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 9: a saved city is read back from its record store; with no save a new city is made. */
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

    @Test
    public void savedCityIsRestoredFromTheRecordStore() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(42);                       // level number, team
        out.writeByte(3);
        byte[] tiles = new byte[GameBoard.COLUMNS * GameBoard.ROWS];
        java.util.Arrays.fill(tiles, GameBoard.EMPTY);
        java.util.Arrays.fill(tiles, 30 * 168 + 60, 30 * 168 + 110, GameBoard.WALL);
        out.write(tiles);
        out.writeInt(2);                        // zones: type, tier, x, y, width, height
        out.write(new byte[] {0, 1, 80, 50, 2, 2, 2, 0, 90, 60, 1, 1});
        out.writeInt(1);                        // items: item, x, y
        out.write(new byte[] {40, 70, 45});
        out.writeInt(2);                        // stats
        out.writeInt(100);
        out.writeInt(2000);
        byte[] city = bytes.toByteArray();
        assertEquals("a1", new String(GameEngine.getBytes(GameEngine.saveSlot().label)));
        RecordStore store = RecordStore.openRecordStore("a1", true);
        store.addRecord(city, 0, 1000);         // records are read in id order, as one
        store.addRecord(city, 1000, city.length - 1000);
        store.closeRecordStore();

        restart();
        RecordStore.deleteRecordStore("a1");
        synchronized (GameEngine.lock) {
            assertTrue(game.loaded);
            assertEquals(42, game.board.levelNumber);
            assertEquals(3, game.snapshot.team.id);
            for (int i = 0; i < tiles.length; i++)  // obstacles are scattered on free tiles after
                if (game.board.tiles[i] != GameBoard.OBSTACLE || tiles[i] != GameBoard.EMPTY)
                    assertEquals(tiles[i], game.board.tiles[i]);
            BattleUnit home = (BattleUnit) game.turns.units.lists[0].first.value;
            assertTrue(home instanceof CombatResolver && home.unitLevel == 1 && home.height == 2);
            assertSame(home, GameEngine.unitAt(79, 49, game.turns.grid));
            assertTrue(game.turns.units.lists[2].first.value instanceof SpecialItem);
            assertEquals(40, ((Unit) GameEngine.unitAt(70, 45, game.turns.grid)).side);
            assertEquals(2000, GameEngine.getStat((byte) 1, game.turns.state.board));
        }
    }

    @Test
    public void withNoSaveANewCityIsMade() throws Exception {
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
