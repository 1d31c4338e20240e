import java.util.Vector;

public final class ObjectList
{
    public Vector items;

    public ObjectList()
    {
        items = new Vector(0, 32);
    }

    public ObjectList(byte kind)
    {
        this();
    }
}
