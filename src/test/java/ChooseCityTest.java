import static org.junit.Assert.*;

import org.junit.Test;

/** The start screen's choice starts its city and the city screen takes the start screen's place. */
public class ChooseCityTest {

    @Test
    public void storyCityChosenOnTheStartScreenIsLoadedOnTheCityScreen() throws Exception {
        Actor manager = Emulator.startToFirstScreen();
        GameScreen start = manager.previous;
        SceneNode choices = (SceneNode) GameEngine.getNodeAt(6, start.screenB);
        // Checks run under the game's lock, as the game thread changes screens.
        synchronized (GameEngine.lock) {
            assertSame(GameEngine.getNodeAt(30, start.screenB), choices.painter);   // the selection is drawn
            assertEquals(0, choices.selected);
        }
        // a first tap on "Story city" only selects it and shows its text; no city starts
        Entity story = choices.children[1];
        // The tap goes 20 px inside the item's top-left corner so it lands on the item.
        int px = GameEngine.screenX(story) + 20, py = GameEngine.screenY(story) + 20;
        GameEngine.canvas.pointerPressed(px, py);
        GameEngine.canvas.pointerReleased(px, py);
        // An empty queue means the tap's events were handled before the checks that nothing
        // started.
        Emulator.waitFor(() -> GameEngine.app.queueSize == 0 && choices.selected == 1, 2000);
        synchronized (GameEngine.lock) {
            assertSame(start, manager.previous);
            assertNull(GameEngine.getGame().level);
        }
        // fire confirms it: the story city loads, the start screen goes, the city screen is shown
        GameEngine.canvas.keyPressed(-5);
        GameEngine.canvas.keyReleased(-5);
        Emulator.waitFor(() -> manager.previous != null && manager.previous != start && manager.previous.loadStage == 5, 10000);
        synchronized (GameEngine.lock) {
            Game game = GameEngine.getGame();
            GameScreen city = manager.previous;
            assertEquals(4, city.state);
            assertEquals(0, start.loadStage);
            assertNull(start.screenA);
            SceneNode root = GameEngine.session.sceneNode;
            assertTrue(root.count == 1 && root.children[0] == city.menu);
            assertSame(city.menu, game.map.owner);
            assertTrue(game.map.width == 320 && game.map.height == 480 && GameEngine.isReady(game.map.art.panel));
            assertEquals(5, game.stage);

            // the story map (story 0, level 22) is placed at column 68, row 40
            assertEquals(0, game.cell.selected.index);
            byte[] map = ((MapData) GameEngine.getEntry(1, game.cell.selected.archive)).tiles;
            assertEquals(22, game.board.levelNumber);
            WorldState world = game.turns.units;
            int zones = 0;
            for (int i = 0; i < 1024; i++) {
                // Tile i of the 32x32 map is at column 68 + i % 32, row 40 + i / 32; for example,
                // i = 33 is at (69, 41).
                int x = 68 + i % 32, y = 40 + i / 32, tile = map[i];
                Object on = game.turns.grid.cells[y * GameBoard.COLUMNS + x];
                if (tile == 2) {
                    assertEquals(GameBoard.WALL, GameEngine.tileAt(x, y, game.board));
                } else if (tile >= 6 && tile <= 45) {
                    assertEquals(tile - 6 + 36, ((Unit) on).side);
                } else if (tile >= 3 && tile <= 5 || tile >= 46 && tile <= 51) {
                    // The world grid starts at column 56, row 28 and is 56 wide, so (68, 40) is
                    // index 12 * 56 + 12 = 684.
                    BattleUnit zone = world.entities[world.grid[(y - 28) * 56 + x - 56]];
                    // Tiles 3-5 are type 2 at levels 0-2; tiles 46-51 give type (t - 46) / 3 and
                    // level (t - 46) % 3, so 50 is type 1, level 1.
                    int type = tile <= 5 ? 2 : (tile - 46) / 3;
                    assertEquals(type, zone.unitKind);
                    assertEquals(tile <= 5 ? tile - 3 : (tile - 46) % 3, zone.unitLevel);
                    assertSame(on, zone.terrain.range.first.value);   // filled with a building
                    zones++;
                } else {
                    assertNull(on);
                }
            }
            assertTrue(zones > 0);
            assertEquals(9, game.snapshot.team.id);
        }
    }
}
