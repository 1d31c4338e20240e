/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host inside the test's JVM, as the
 * README's headless command does, with the game's 320x480 screen and an in-memory record store.
 */
final class Emulator {

    interface Condition {
        boolean holds();
    }

    static simcitydeluxe start() throws Exception {
        // The MIDlet runs in this JVM with the system class loader, so tests read its static state
        // through GameEngine.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
            "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "320", "480",
            "simcitydeluxe"});
        // A shown canvas means input can be sent.
        waitFor(() -> GameEngine.canvas != null && GameEngine.canvas.isShown(), 10000);
        return GameEngine.app;
    }

    /** Starts the MIDlet and waits until the screen manager shows its first screen (loadStage 5); returns the manager. */
    static Actor startToFirstScreen() throws Exception {
        start();
        Actor manager = GameEngine.hub().scene5.actor;
        waitFor(() -> manager.previous != null && manager.previous.loadStage == 5, 5000);
        return manager;
    }

    /**
     * Starts the MIDlet and a city as a user does: a tap on the start screen's choice (0 "New city",
     * 1 "Story city"), then fire; waits until the city screen is shown and the city loaded.
     */
    static Game startCity(int choice) throws Exception {
        Actor manager = startToFirstScreen();
        GameScreen start = manager.previous;
        Entity entry = ((SceneNode) GameEngine.getNodeAt(6, start.screenB)).children[choice];
        GameEngine.canvas.pointerPressed(GameEngine.screenX(entry) + 20, GameEngine.screenY(entry) + 20);
        GameEngine.canvas.pointerReleased(GameEngine.screenX(entry) + 20, GameEngine.screenY(entry) + 20);
        GameEngine.canvas.keyPressed(-5);
        GameEngine.canvas.keyReleased(-5);
        waitFor(() -> manager.previous != null && manager.previous != start && manager.previous.loadStage == 5
                && GameEngine.getGame().stage == 5, 10000);
        return GameEngine.getGame();
    }

    /** Waits until the condition holds, checked under the game's lock; fails after the time-out. */
    static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The check holds the game's lock, so state changed by the game thread under that lock
            // is not read midway.
            synchronized (GameEngine.lock) {
                if (condition.holds())
                    return;
            }
            // The time is checked after a try, so a condition met just at the deadline still
            // passes.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in " + millis + " ms");
            // The lock is free while sleeping so the game can advance.
            Thread.sleep(20);
        }
    }
}
