import java.util.Vector;

/**
 * The game's global static class: the shared state and the operations that
 * the other classes call as GameEngine.x(...) or, under its second name,
 * Engine.x(...) (Engine extends GameEngine, so both reach the same members).
 */
public class GameEngine {

    public static simcitydeluxe app;
    public static simcitydeluxe game;
    public static Game session;
    public static RenderTarget renderer;
    public static SceneNode currentView;
    public static GameScreen2 mapView;
    public static boolean dirty;
    public static final Object lock = new Object();

    // ---- GameEngine.G1.part

    // ---- GameEngine.G2.part

    // ---- GameEngine.G3.part

    // ---- GameEngine.G4.part

    // ---- GameEngine.G5.part

    // ---- GameEngine.G6.part
}
