/**
 * An entity that holds child entities: it paints them in order (the last on
 * top) and picks the top one under a point. An entity's x / y are relative
 * to its owner: the children of a widget lie in its space, whose origin is
 * the widget's x / y in its owner's space.
 */
public class Widget extends Entity {

    /** The children, in paint order; count of them are used. */
    public Entity[] children;
    public int count;
    /** Whether the widget may take the focus (bringToFront). */
    public boolean focusable;
    /** Takes the events that reach this widget before its owners do. */
    public Delegate listener;

    public Widget() {
        this.children = new Entity[4];
        this.count = 0;
        this.focusable = true;
    }

    /** Paints the children, the renderer translated by the widget's x / y (then restored). */
    public void paint(RenderTarget target) {
        short ox = target.offsetX;
        short oy = target.offsetY;
        target.offsetX = (short) (ox + this.x);
        target.offsetY = (short) (oy + this.y);
        Entity[] list = this.children;
        int n = this.count;
        for (int i = 0; i < n; i++) {
            Entity child = list[i];
            if (child.visible) {
                child.paint(target);
            }
        }
        target.offsetX = ox;
        target.offsetY = oy;
    }

    /** The top child under point (px, py) of the owner's space (taken into the widget's space), else the widget itself. */
    public Entity pick(short px, short py) {
        if (!this.visible) {
            return null;
        }
        short cx = (short) (px - this.x);
        short cy = (short) (py - this.y);
        for (int i = this.count - 1; i >= 0; i--) {
            Entity hit = this.children[i].pick(cx, cy);
            if (hit != null) {
                return hit;
            }
        }
        return super.pick(px, py);
    }

    public boolean acceptDrop(Entity source, int code, int value) {
        return this.listener != null && this.listener.acceptDrop(source, code, value);
    }

    /** The widget was attached to the shown tree (true) or taken off it: so were its children. */
    public void detach(boolean attached) {
        super.detach(attached);
        for (int i = 0; i < this.count; i++) {
            this.children[i].detach(attached);
        }
    }

    public void onShow() {
        for (int i = 0; i < this.count; i++) {
            Entity child = this.children[i];
            if (child.visible) {
                child.onShow();
            }
        }
    }

    public void onHide() {
        for (int i = 0; i < this.count; i++) {
            Entity child = this.children[i];
            if (child.visible) {
                child.onHide();
            }
        }
    }

    /**
     * Reads the widget from an archive entry: its entity state, int8
     * enabled (0: the pointer picks it), then its children (int16 n, n x ref
     * Entity, an earlier entry or a later one).
     */
    public void onPaint(TreeNode node) {
        super.onPaint(node);
        GameEngine.readEntityState(node, this);
        this.enabled = GameEngine.readByte(node.parent) != 0;
        int n = GameEngine.readShort(node);
        for (int i = 0; i < n; i++) {
            GameEngine.holdChild(GameEngine.readShort(node), this, node);
        }
    }
}
