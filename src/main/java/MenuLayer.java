/**
 * A menu: the popup panel it shows, made from the menu's node.
 */
public class MenuLayer extends EventHandler {
    public PopupPanel panel;

    public void handleEvent(TreeNode node, int offset) {
        this.panel = new PopupPanel((Holder) GameEngine.getChild(offset, node));
    }

    public void onTimer(int interval) {
    }

    public void onEnter() {
    }

    /** Closes the panel. */
    public void onExit() {
        if (this.panel != null) {
            this.panel.setOwner(null);
        }
    }
}
