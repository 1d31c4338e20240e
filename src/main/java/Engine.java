/**
 * Extends GameEngine without adding or overriding anything, so all behaviour is inherited.
 */
public class Engine extends GameEngine {
}
