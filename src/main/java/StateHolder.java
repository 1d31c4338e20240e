/**
 * Pairs the selection current at construction with the holder that owns it.
 */
public final class StateHolder {

  public GameConfig cache;
  public Holder owner;

  public StateHolder(Holder holder) {
    cache = GameEngine.getCurrentSelection();
    owner = holder;
  }
}
