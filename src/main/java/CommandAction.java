/**
 * Input listener for a controller that ignores key presses. On show, it binds the controller's
 * board to the background config mask and then activates the controller. On hide, it places the
 * board's back-grid sprite on one of its cells.
 */
public final class CommandAction extends InputListener {

  private Controller controller;

  public CommandAction(Controller controller) {
    this.controller = controller;
  }

  public final void onKeyPressed(int i) {}

  public final void onShow() {
    BoardState boardState = controller.context;
    GameEngine.bindBoard(GameEngine.session.sceneNode.controller.layout.background
        .config.mask, boardState);
    GameEngine.activateController(controller);
  }

  public final void onHide() {
    BoardState boardState = controller.context;
    Sprite sprite = boardState.backGrid;
    // The cell index is config.count modulo 12, so a count of 14 picks cell 2.
    GameEngine.setCellSprite(boardState.cells[GameEngine.session.sceneNode.controller
        .layout.background.config.count % 12], sprite);
  }
}
