public final class SpecialItem extends SpriteUnit {
    public SpecialItem(byte type, int hp, int maxHp, int tx, int ty) {
        super(2, type, hp, maxHp, tx, ty);
    }
}
