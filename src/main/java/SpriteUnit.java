/**
 * Battle unit whose type is derived from its level.
 */
public class SpriteUnit extends BattleUnit {

    /**
     * {@inheritDoc}
     */
    public final void initBounds(SupplyNetwork network) {
        super.initBounds(network);
        // Snapping runs after the base bounds are set, so it uses the currentX they produce.
        GameEngine.snapToGrid(this.currentX, this);
    }

    public SpriteUnit() {
        super();
    }

    public SpriteUnit(int kind, byte unitLevel, int x, int y, int w, int h) {
        super(kind, unitLevel, x, y, w, h);
    }

    public final int getType() {
        // The type grows by 90 per level: level 0 gives 90 and level 2 gives 270.
        return (this.unitLevel + 1) * 90;
    }
}
