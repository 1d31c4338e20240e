/**
 * Command of kind 14 and level 6 whose apply sets the handler target's kind to 6. Its activate
 * step rebuilds the layout's cell state from the background config and then refreshes and applies
 * that config's params.
 */
public final class StateHandler extends Command {

  public StateHandler() {
    super(0);
  }

  public final byte getKind() {
    return (byte) 14;
  }

  public final byte getLevel() {
    return (byte) 6;
  }

  public final void apply() {
    handler.target.kind = (byte) 6;
  }

  public final int getSeed() {
    // The seed comes from advanceSeed, fed with a fixed constant and the current entry's sibling
    // value.
    return GameEngine.advanceSeed(-2145157078, GameEngine.getCurrentEntry().sibling.value);
  }

  public final int getCount() {
    return 3;
  }

  public final int getLimit() {
    return -2145353687;
  }

  public final int getMask() {
    return 0xf9;
  }

  public final void activate() {
    Cell root;
    Cell sibling = (root = GameEngine.session.sceneNode.controller.layout.cellRoot)
        .sibling;
    Cell supply = root.child;
    sibling.mode = (byte) 3;
    root.count = GameEngine.session.sceneNode.controller.layout.background.config.count;
    // The supply child is reset before the flags are applied and closed only after root is marked
    // ready; its statistics are updated once it is closed.
    GameEngine.resetChild(supply);
    sibling.count = 0;
    GameEngine.applyFlags(root.child, sibling);
    root.ready = true;
    GameEngine.closeChild(supply);
    GameEngine.updateStatistics(supply);
    GameEngine.setVisible(true, GameEngine.getDnD());
    ParamSet params = GameEngine.session.sceneNode.controller.layout.background.config;
    // Params are refreshed before they are applied.
    GameEngine.refreshParams(params);
    GameEngine.applyParams(params);
  }
}
