/**
 * Holds three colour strings, each built from the character '\0', two switches, and a level that
 * starts at zero.
 */
public final class Options
{
    public boolean enabled;
    public CharString colorA;
    public boolean flag;
    public CharString colorB;
    public CharString colorC;
    public int level;

    public Options()
    {
        level = 0;
        colorA = new CharString('\0');
        colorB = new CharString('\0');
        colorC = new CharString('\0');
    }
}
