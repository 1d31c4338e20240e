/**
 * Base for named items; each instance gets its own new CharString name.
 */
public abstract class NamedItem {
    public NamedItem() {
        this.name = new CharString((char) 0);
    }

    public CharString name;
}
