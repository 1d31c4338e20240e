/**
 * Screen for choosing a city: playerOne holds the selectable entries and playerTwo shows the label
 * of the selected one. Code -127 on an item of playerOne either confirms the choice, when the
 * shown label already matches the selection, or switches the label. Code -125 on playerTwo's prev
 * or next2 processes a payment. updateScreen and handleKey use the nodes that initContent fetches.
 */
public final class GameplayScreen extends GameScreen {

  private SceneNode playerOne;
  private SceneNode playerTwo;

  public GameplayScreen() {
    super(15, 688149, 8, (byte) 0);
  }

  public final void initContent() {
    super.initContent();
    // Nodes are looked up by fixed indices 6, 4 and 30 of screenB.
    playerOne = (SceneNode) GameEngine.getNodeAt(6, screenB);
    playerTwo = (SceneNode) GameEngine.getNodeAt(4, screenB);
    painter = (Entity) GameEngine.getNodeAt(30, screenB);
  }

  public final void updateScreen() {
    super.updateScreen();
    playerTwo.setPainter(painter);
    playerOne.setPainter(painter);
    GameEngine.layoutColumn(playerOne, 0);
    GameEngine.setPosIJ((short) 12, (short) 119, playerOne);
    CharString label = (CharString) GameEngine.getNodeAt(7, screenB);
    GameEngine.scaleTo(playerTwo, label);
    GameEngine.attachToScreen(playerTwo, this);
  }

  public final boolean handleKey(Entity entity, int code, int value) {
    boolean handled = false;
    if (code != -127) {
      if (code == -125 && value == 1) {
        if (entity == playerTwo.prev) {
          GameEngine.processPayment(playerTwo, false);
        } else if (entity == playerTwo.next2) {
          GameEngine.processPayment(playerTwo, true);
        }
      }
    } else {
      SwitchItem switchItem = (SwitchItem) entity;
      int selected = playerOne.selected;
      if (GameEngine.containsNode(switchItem, playerOne)) {
        if (value == 1) {
          // Entry n owns label node n + 7, so entry 2 compares against node 9.
          if (((Sprite) playerTwo.children[0]).frame == GameEngine.getNodeAt(selected + 7, screenB)) {
            return GameEngine.chooseCity(selected, this); // its text was shown: the choice is confirmed
          }
          if (levelData != null) {
            GameEngine.appendItem(levelData, GameEngine.session.sceneNode.effectClock);
          }
          CharString label = (CharString) GameEngine.getNodeAt(selected + 7, screenB);
          GameEngine.scaleTo(this.playerTwo, label);
          handled = true;
        }
      }
    }
    // Input not handled above goes next to playerTwo.offerDrop, skipped for code -125 or a null
    // playerTwo, and then to the superclass. The method returns false only when all of them
    // decline.
    if (!handled && (code == -125 || this.playerTwo == null
        || !this.playerTwo.offerDrop(entity, code, value))
        && !super.handleKey(entity, code, value)) {
      return false;
    }
    return true;
  }

  public final void showScreen() {
    super.showScreen();
    playerOne.bringToFront();
    GameEngine.getDisplayState().sibling = true;
  }

  /** Fire (5) confirms the selected choice. */
  public final boolean acceptKey(boolean down, int key) {
    // Only a key-down of 5 confirms here; releases and all other keys go to the superclass.
    return down && key == 5 ? GameEngine.chooseCity(playerOne.selected, this) : super.acceptKey(down, key);
  }

  /** Paints the highlight behind the selected player. */
  public Entity painter;
  /** The effect that runs while a player is shown; stopped when another is chosen. */
  public EventAdapter levelData;
}
