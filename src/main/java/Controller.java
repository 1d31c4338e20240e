/**
 * Input handler that registers itself as the target of its board.
 */
public final class Controller extends InputHandler
{
    public int index;
    public EventQueue events;
    public BoardState context;

    public Controller(BoardState c)
    {
        // -1 until an index is given.
        index = -1;
        events = new EventQueue(this);
        context = c;
        // Registering as the target makes the board's drops reach handleKey.
        context.target = this;
    }

    /** The point of the last press or drag (x in the high half); whether the pointer moved since the press. */
    public int point;
    public boolean dragged;

    /**
     * The board's input: a drag (-115) moves the map's camera with the pointer, the arrow
     * keys (1 up, 2 left, 3 right, 4 down) by 16 pixels; a release (-114) where the press
     * (-116) was picks the tile under the point.
     */
    public boolean handleKey(Entity entity, int code, int value)
    {
        Config cam = GameEngine.getGame().map.camera;
        int x = value >> 16;
        // The cast sign-extends the low half, so y can be negative.
        int y = (short) value;
        if (code == -116 || code == -115) {
            if (code == -115)
                GameEngine.setPosition(cam.posX - (x - (point >> 16) << 16), cam.posY - (y - (short) point << 16), cam);
            dragged = code == -115;
            point = value;
        } else if (code == -114 && !dragged) {
            // The point is turned into map pixels by subtracting the board's screen origin and
            // adding the camera's whole-pixel offset.
            GameEngine.pickTile(x - GameEngine.screenX(context) + (cam.posX >> 16), y - GameEngine.screenY(context) + (cam.posY >> 16));
        } else if ((code == -120 || code == -119) && value >= 1 && value <= 4) {
            GameEngine.setPosition(cam.posX + ((value == 2 ? -16 : value == 3 ? 16 : 0) << 16),
                cam.posY + ((value == 1 ? -16 : value == 4 ? 16 : 0) << 16), cam);
        } else {
            // A release that ends a drag is still reported as handled, so it does not pick a tile.
            return code == -114;
        }
        return true;
    }
}
