/**
 * Walks every building of the zones in a zone table (see WorldState.entities).
 */
public final class Actor3Iter {
    public Span2 list = new Span2();
    public StateHolder2 chain;

    public Actor3Iter(BattleUnit[] zones) {
        for (int i = 0; i < zones.length; i++) {
            BattleUnit zone = zones[i];
            if (zone != null) {
                StateHolder2 it = new StateHolder2(zone.terrain.range);
                while (Engine.hasNext(it)) {
                    Engine.addLast(Engine.next(it), list);
                }
            }
        }
        chain = new StateHolder2(list);
    }
}
