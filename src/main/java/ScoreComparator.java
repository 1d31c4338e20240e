/**
 * Compares two {@link BattleUnit} values by their distance from a reference point.
 */
public final class ScoreComparator extends Comparator {
    public int primaryKey = -1;

    public int secondaryKey = -1;
    public final int compare(Object a, Object b) {
        BattleUnit unitA = (BattleUnit)a;
        int cx = unitA.gridX;
        int cy = unitA.gridY;
        BattleUnit unitB = (BattleUnit)b;
        return GameEngine.manhattanDistance(primaryKey, secondaryKey, cx, cy) - GameEngine.manhattanDistance(primaryKey, secondaryKey, unitB.gridX, unitB.gridY);
    }
}
