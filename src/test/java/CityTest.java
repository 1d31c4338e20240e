/*
 * Loads a city once through the emulator, then restarts it in place to check a random city's
 * obstacles and board, that MapView covers its clip with ground and puts props where their tiles
 * say, and that the camera moves to a target and shakes. Game state is read and changed only
 * inside synchronized (GameEngine.lock), since the MIDlet runs its own threads; restart picks the
 * map, calls startCity and waits for stage 5.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** A city loads through the stages of Game (mode 2) and MapView draws it. */
public class CityTest {

    /**
     * Set up once for the class and reused; mapViewMovesToItsTargetAndShakes uses whatever city
     * the earlier tests left loaded.
     */
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.startCity(0);
    }

    /** Starts a city again (story map {@code story}, -1: random) and waits for stage 5. */
    static void restart(int story) throws Exception {
        synchronized (GameEngine.lock) {
            // A null selection gives a random city; otherwise a fresh cell points at story map
            // story.
            game.cell.selected = story < 0 ? null : GameEngine.createCell();
            if (story >= 0)
                game.cell.selected.index = story;
            GameEngine.startCity(game);
        }
        // Waited on outside the synchronized block, because waitFor takes the lock itself and
        // leaves it between checks.
        Emulator.waitFor(() -> game.stage == 5, 10000);
    }

    @Test
    public void randomCitiesHaveObstacleClustersInsideTheBoard() throws Exception {
        byte[] first = null;
        int number = -1;
        // Two runs, so the second board can be compared with the first.
        for (int run = 0; run < 2; run++) {
            restart(-1);
            synchronized (GameEngine.lock) {
                Vector tiles = game.turns.obstacles.tiles;
                assertTrue(tiles.size() > 0);
                for (int i = 0; i < tiles.size(); i++) {
                    SolidTile t = (SolidTile) tiles.elementAt(i);
                    // clusters start in 56..106 x 28..78 and are cut at column 112, row 84
                    assertTrue(t.tileX >= 56 && t.tileX < 112 && t.tileY >= 28 && t.tileY < 84 && t.kind <= 3);
                    assertEquals(GameBoard.OBSTACLE, GameEngine.tileAt(t.tileX, t.tileY, game.board));
                }
                // a random city is made from its number (0-99): another number, another board
                if (first != null)
                    assertEquals(number == game.board.levelNumber, java.util.Arrays.equals(first, game.board.tiles));
                // Copied so the comparison uses this run's tiles even if the next restart writes
                // into the same array.
                first = game.board.tiles.clone();
                number = game.board.levelNumber;
                assertSame(game.snapshot, GameEngine.getProfile().layout.background);
            }
        }
    }

    /** Records the ground drawn (pixels covered in the clip 10,20 300x400) and the props. */
    static class Recorder extends RenderTarget {
        Bitmap ground, props;
        boolean[] covered = new boolean[300 * 400];
        java.util.Hashtable obstacles = new java.util.Hashtable();
        Recorder(MapView map) {
            super(new int[] {320, 480, 24});
            ground = map.art.sprites[0].target;
            props = map.world.props.sprite.target;
            // The clip matches what drawRegion checks and covered indexes: x 10 to 309, y 20 to
            // 419.
            clipX = 10; clipY = 20; clipWidth = 300; clipHeight = 400;
        }
        /**
         * Fills and pixel blits are ignored; only drawRegion calls are recorded.
         */
        public void clipRegion(short x, short y, short w, short h, int r, int g, int b) { }
        public void renderPixels(short[] argb) { }
        public void drawRegion(Bitmap b, int x, int y, int sx, int sy, int w, int h, int flip) {
            // Every blit must lie wholly inside the clip, so the map view must cut its regions
            // itself.
            assertTrue(x >= 10 && y >= 20 && x + w <= 310 && y + h <= 420);
            // For a ground blit each of the w*h pixels is marked, i / w being its row and i % w
            // its column, shifted by the clip origin; x 10, y 20, w 2, h 1 marks covered[0] and
            // covered[1].
            for (int i = 0; i < w * h && b == ground; i++)
                covered[(y + i / w - 20) * 300 + x + i % w - 10] = true;
            if (b == props)
                obstacles.put(x + "," + y, new Integer(sx));
        }
    }

    @Test
    public void mapViewDrawsTheVisibleRange() throws Exception {
        restart(-1);
        synchronized (GameEngine.lock) {
            MapView map = game.map;   // made at the city's start under the city screen, shown at stage 4
            assertSame(GameEngine.hub().scene5.actor.previous.menu, map.owner);
            assertSame(game.board, map.art.view);
            Recorder r = new Recorder(map);
            // The real renderer is swapped out and put back in finally, so a failing paint does
            // not leave the recorder installed.
            RenderTarget shown = GameEngine.renderer;
            GameEngine.renderer = r;
            try {
                map.paint(r);
            } finally {
                GameEngine.renderer = shown;
            }
            for (int i = 0; i < r.covered.length; i++)
                assertTrue("hole at " + (10 + i % 300) + "," + (20 + i / 300), r.covered[i]);
            // Camera positions are 16.16 fixed point; >> 16 keeps whole pixels, so 0x00280000
            // gives 40.
            int camX = map.camera.posX >> 16, camY = map.camera.posY >> 16, seen = 0;
            short[] c = map.world.props.sprite.codes;
            Vector tiles = game.turns.obstacles.tiles;
            for (int i = 0; i < tiles.size(); i++) {
                SolidTile t = (SolidTile) tiles.elementAt(i);
                // f = 8 * kind indexes the prop codes: c[f] is compared with the recorded source
                // x, c[f+2] and c[f+3] serve as width and height, c[f+4] and c[f+5] as draw
                // offsets; the tile goes to (tileX - tileY) * 8 and (tileX + tileY) * 4, less the
                // camera and the fixed shifts 56 and 207.
                int f = 8 * t.kind, x = (t.tileX - t.tileY) * 8 - camX - 56 + c[f + 4], y = (t.tileX + t.tileY) * 4 - camY - 207 + c[f + 5];
                // Only props wholly inside the clip are checked.
                if (x >= 10 && y >= 20 && x + c[f + 2] <= 310 && y + c[f + 3] <= 420) {
                    assertEquals(new Integer(c[f]), r.obstacles.get(x + "," + y));   // its frame: its kind
                    seen++;
                }
            }
            // At least one prop must be checked, or the loop proves nothing.
            assertTrue(seen > 0);
        }
    }

    @Test
    public void mapViewMovesToItsTargetAndShakes() throws Exception {
        Config cam = game.map.camera;
        synchronized (GameEngine.lock) {
            // Targets are 16.16 fixed point: 40 << 16 is 40 pixels right, the y target 24 pixels
            // up; mode 1 starts the move and the test expects mode back at 0 on arrival.
            cam.targetX = cam.posX + (40 << 16);
            cam.targetY = cam.posY - (24 << 16);
            cam.mode = 1;
        }
        Emulator.waitFor(() -> cam.mode == 0, 2000);
        assertTrue(cam.posX == cam.targetX && cam.posY == cam.targetY);
        // A one-element array, so the lambda can set it.
        boolean[] moved = {false};
        synchronized (GameEngine.lock) {
            cam.shakeRange = 3;
            cam.shakeDuration = 300;
            cam.shaking = true;
        }
        // The |= keeps any check where the camera was off its target, so this holds only once the
        // shake has moved it and shaking has ended.
        Emulator.waitFor(() -> (moved[0] |= cam.posX != cam.targetX || cam.posY != cam.targetY) && !cam.shaking, 3000);
        // The shake's clock must have run past its 300 ms duration.
        assertTrue(cam.shakeTime > 300);
    }
}
