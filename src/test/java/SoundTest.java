/*
 * Tests channel 0 of the sound scene in a MIDlet already showing its first screen; the manager and
 * the channel are shared by all three tests. One test checks that a screen carrying a soundtrack
 * gets a looping player once shown and loses it when unloaded. Another checks that a sound that
 * does not loop is dropped once the root clock has run 3000 ms. The last checks that a sound id
 * with no track makes no player.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sound scene's players (host Player from /sound0.mid), the sound actor, missing sounds. */
public class SoundTest {

    static Actor manager;
    static AudioClip channel;

    @BeforeClass
    public static void start() throws Exception {
        manager = Emulator.startToFirstScreen();
        channel = GameEngine.getSoundScene().sounds[0];
    }

    @Test
    public void screenWithSoundMakesStartsAndReleasesItsPlayer() throws Exception {
        GameScreen screen = new GameScreen(3, 688149, 8, (byte) 0);
        synchronized (GameEngine.lock) {
            ScreenData lib = GameEngine.getLoadData();
            // The soundtrack is entry 0 of the library's timer node.
            screen.soundTrack = GameEngine.resolveNode(0, lib.timer, 0, lib);
            screen.layout = GameEngine.hub().projectile;    // Scene(7): the music on channel 0
            screen.layout.mode = screen.soundTrack;
            // The manager unloads the shown screen and loads this one; stage 5 means shown.
            GameEngine.initLevel(screen, manager.previous, manager);
        }
        Emulator.waitFor(() -> screen.loadStage == 5, 5000);
        synchronized (GameEngine.lock) {
            assertNotNull(channel.player);
            assertSame(GameEngine.getTrack(0), channel.left);
            assertTrue(channel.looping);
            // Asking for the next screen at once starts this one's unload.
            GameEngine.initLevel(new GameplayScreen(), screen, manager);
        }
        // unloaded (5 -> 6 -> 2 -> released): the player is let go, the music no longer loops
        Emulator.waitFor(() -> screen.loadStage == 0 && manager.current == null, 5000);
        synchronized (GameEngine.lock) {
            assertNull(channel.player);
            assertFalse(channel.looping);
            assertFalse(GameEngine.hub().projectile.flag);
        }
    }

    @Test
    public void soundActorStopsASoundThatDoesNotLoopAfter3000ms() throws Exception {
        ChannelGroup clock = GameEngine.session.sceneNode.viewport;
        int[] start = new int[1];
        synchronized (GameEngine.lock) {
            GameEngine.setLoop(false, GameEngine.hub().projectile);
            GameEngine.playSound(0, channel);
            assertNotNull(channel.player);
            // Clock time when playing began, kept in an array so the lambda below can read it.
            start[0] = clock.position;
        }
        Emulator.waitFor(() -> {
            // Checked on every poll: under 3000 ms of clock time the player must exist, from 3000
            // ms on it must be gone; polling ends at 3000.
            int played = clock.position - start[0];
            assertEquals("played " + played + " ms", played < 3000, channel.player != null);
            return played >= 3000;
        }, 6000);
        synchronized (GameEngine.lock) {
            // Once stopped, the frame actor's state no longer listens to the clock.
            assertEquals(-1, clock.listeners.indexOf(GameEngine.hub().frameActor.state));
        }
    }

    @Test
    public void soundWithNoFilePlaysNothing() throws Exception {
        synchronized (GameEngine.lock) {
            AudioClip pauseClip = GameEngine.session.sceneNode.controller.levelData;
            GameEngine.playSound(0xFFFFFFB1, pauseClip);    // the pause's sound: no such file
            assertNull(pauseClip.player);
            // Neither a player nor a track exists for this id.
            assertNull(GameEngine.getTrack(0xFFFFFFB1));
        }
    }
}
