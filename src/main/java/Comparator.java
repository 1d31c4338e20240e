/**
 * Abstract comparison of two objects; subclasses decide what the int means.
 */
public abstract class Comparator {
    public abstract int compare(Object a, Object b);
}
