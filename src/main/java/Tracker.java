/**
 * Tracks the objects of the map: the iterator the map view walks them with.
 */
public final class Tracker {
    public NodeIterator iterator = new NodeIterator();
}
