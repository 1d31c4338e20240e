import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The story city's build panel opens its basic slots and unlocks the others as the city meets their requirement. */
public class StoryTest {

    static Game game;

    @BeforeClass
    public static void loadStoryCity() throws Exception {
        game = Emulator.startCity(1);
        // Sets the screen ToolTest's helpers act on, so they can be used on this city.
        ToolTest.screen = GameEngine.hub().scene5.actor.previous;
        // Keys reach the screen's panels only once it has the focus.
        ToolTest.tap(160, 40);                          // the screen takes the focus
    }

    @Test
    public void residentialZoneChosenPlacedAndPaid() throws Exception {
        ToolTest.choose(0, 0);                          // Zone 1, residential, $10
        int[] at = ToolTest.freeLand(1);
        int funds;
        synchronized (GameEngine.lock) {
            funds = game.snapshot.budget.funds;
        }
        ToolTest.place(at[0], at[1]);
        synchronized (GameEngine.lock) {
            assertEquals(funds - 10, game.snapshot.budget.funds);
        }
    }

    @Test
    public void parkUnlocksWithPopulation() throws Exception {
        PositionPanel panel = ToolTest.openBuildPanel();
        synchronized (GameEngine.lock) {                // the basic slots open, the rest locked
            assertEquals(3, GameEngine.stateOf(2, 0, panel));   // the road
            assertEquals(3, GameEngine.stateOf(4, 0, panel));   // the Power Plant
            assertEquals(3, GameEngine.stateOf(5, 0, panel));   // the Water Tower
            // State 1 is locked, 3 available; 2, awaited below, is just unlocked.
            assertEquals(1, GameEngine.stateOf(4, 2, panel));   // the Stadium: a population of 200
            assertEquals(1, GameEngine.stateOf(8, 0, panel));   // the park: a population of 10
        }
        simcitydeluxe app = GameEngine.app;
        // The loop is paused so that turns come only from passTime here, called up to 200 times
        // under the lock.
        app.pauseApp();                                 // the test is the clock until the city has 10 people
        Emulator.waitFor(() -> app.paused, 2000);
        try {
            synchronized (GameEngine.lock) {
                for (int t = 0; t < 200 && GameEngine.getStat((byte) 0, game.turns.state.board) < 10; t++)
                    GameEngine.passTime(GameEngine.TURN_TIME, game);
                assertTrue(GameEngine.getStat((byte) 0, game.turns.state.board) >= 10);
            }
        } finally {
            // Resumes in finally so later tests have a running loop even if an assertion fails.
            app.startApp();
        }
        Emulator.waitFor(() -> GameEngine.stateOf(8, 0, panel) == 2, 2000);   // just unlocked
        ToolTest.tap(panel.leftSlots[8]);               // its row of one slot: picked at once, now available
        Emulator.waitFor(() -> panel.slotState == 6 && GameEngine.stateOf(8, 0, panel) == 3, 2000);
        synchronized (GameEngine.lock) {
            assertEquals(1, GameEngine.stateOf(4, 2, panel));
            // The park being unlocked must not unlock the Stadium, which needs more people.
            assertTrue(panel.view.sheets[2].priceLabel.visible);
        }
        // Key -7 closes the panel; a slotState of -1 means it is closed.
        ToolTest.key(-7);
        Emulator.waitFor(() -> panel.slotState == -1, 2000);
    }

    @Test
    public void airportUnlocksWhenAStadiumStands() throws Exception {
        PositionPanel panel = ToolTest.openBuildPanel();
        // Three tiles of free land in a column, for the item placed below.
        int[] at = ToolTest.freeLand(3);
        synchronized (GameEngine.lock) {
            assertEquals(1, GameEngine.stateOf(5, 2, panel));   // the Water row's Airport: a Stadium first
            GameEngine.placeItem((byte) 43, at[0], at[1], game);
        }
        Emulator.waitFor(() -> GameEngine.stateOf(5, 2, panel) == 2, 2000);
        ToolTest.key(-7);
        Emulator.waitFor(() -> panel.slotState == -1, 2000);
    }
}
