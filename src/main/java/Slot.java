/**
 * Links a target job, a source holder and an owning widget; the constructor leaves all three null.
 */
public final class Slot
{
    public Job target;
    public Holder source;
    public Widget owner;

    public Slot()
    {
    }
}
