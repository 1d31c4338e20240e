/**
 * Walks every building of the zones in a zone table (see WorldState.entities).
 */
public final class BuildingIterator {
    public NodeList list = new NodeList();
    public NodeCursor chain;

    /**
     * Gathers the buildings of every zone into one list. Null slots of the zone table are skipped.
     */
    public BuildingIterator(BattleUnit[] zones) {
        for (int i = 0; i < zones.length; i++) {
            BattleUnit zone = zones[i];
            if (zone != null) {
                NodeCursor it = new NodeCursor(zone.terrain.range);
                while (Engine.hasNext(it)) {
                    Engine.addLast(Engine.next(it), list);
                }
            }
        }
        // The walk starts at the first building gathered.
        chain = new NodeCursor(list);
    }
}
