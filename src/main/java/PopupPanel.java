/**
 * A popup panel: a frame drawn from the tiles of a {@link Holder}, with
 * one content widget inside it.
 */
public class PopupPanel extends Widget {
    public MapRenderer frame;
    public Widget content;
    public byte mode;
    public short anchorX;
    public short anchorY;

    public PopupPanel(Holder tiles) {
        frame = new MapRenderer(tiles);
        frame.setOwner(this);
    }

    /**
     * Puts {@code widget} inside the panel, taking the previous content out.
     */
    public void setContent(Widget widget) {
        // Setting the same widget again keeps its owner; only a different previous content is
        // detached.
        if (content != null && content != widget)
            content.setOwner(null);
        content = widget;
        if (widget != null)
            widget.setOwner(this);
    }
}
