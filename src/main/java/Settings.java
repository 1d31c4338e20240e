/**
 * Holds a size and a start position; scale starts at 1, both start coordinates at
 * GameEngine.defaultStart, and the size at zero.
 */
public final class Settings
{
    public int width;
    public int height;
    public int scale;
    public int startX;
    public int startY;
    public int extra;

    public Settings()
    {
        width = 0;
        height = 0;
        scale = 1;
        startX = GameEngine.defaultStart;
        startY = GameEngine.defaultStart;
    }
}
