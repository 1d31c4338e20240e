/**
 * Handler that takes a track sprite, a knob sprite and a map from a tree node, moves the knob
 * along the track in onTimer, and detaches the map on exit.
 */
public final class ItemView extends EventHandler {
    public final void handleEvent(TreeNode hdr, int offset) {
        this.track = (ImageSprite) GameEngine.getChild(offset + 204, hdr);
        this.knob = (ImageSprite) GameEngine.getChild(offset + 207, hdr);
        this.map = new MapRenderer((Holder) GameEngine.getChild(237, hdr));

    }

    public final void onEnter() {
    }

    public final void onExit() {
        MapRenderer current = this.map;

        if (current != null) {
            current.setOwner(null);
            this.map = null;
        }

    }

    public final void onTimer(int value) {
        // Value 0 centres the knob on the track's top and 255 moves it 79 lower; 128 gives
        // 128*79/255 = 39.
        GameEngine.setPosition(this.track.x, (short) (this.track.y - this.knob.height / 2 + value * 79 / 255), this.knob);
    }

    public MapRenderer map;
    private ImageSprite track;
    private ImageSprite knob;
}
