/**
 * Base for scene elements that hang under a Widget owner and carry a position, a size, a visible
 * flag and an enabled flag. setOwner moves an entity between owners and calls detach whenever the
 * entity leaves or joins while attached. detach(false) calls the scene root's bringToFront when
 * this entity is the root's target. bringToFront makes this entity the root's target and passes
 * the depth difference between the new and old targets to GameEngine.moveBetween. onKeyEvent reads
 * or writes position, size, bounds and visibility through an Interpolator's weights, and
 * subclasses supply paint.
 */
public abstract class Entity extends EventAdapter {
    public Entity() {
        this.visible = true;
        this.enabled = true;

    }

    /**
     * On leaving the old owner, an attached entity is marked dirty and told detach(false) before
     * it is unlinked. On joining a new owner, it is linked first and, if then attached, marked
     * dirty and told detach(true). Passing null only removes it.
     */
    public void setOwner(Widget newOwner) {
        Widget old = this.owner;

        if (old != null) {
            if (GameEngine.isAttached(this)) {
                GameEngine.markDirty(this);
                this.detach(false);
            }

            GameEngine.detachFrom(this, old);

        }

        this.owner = newOwner;

        if (newOwner != null) {
            GameEngine.attachTo(this, newOwner);

            if (GameEngine.isAttached(this)) {
                GameEngine.markDirty(this);
                this.detach(true);
            }

        }

    }

    /**
     * root.target must already be set, because its owner chain is walked. Depth counts the entity
     * itself: a target with two owners above it has depth 3, so replacing a depth-1 target gives
     * moveBetween a difference of 2.
     */
    public void bringToFront() {
        SceneNode root = GameEngine.session.sceneNode;

        Entity e1 = this.asEntity();
        Entity e2 = root.target;
        int z1 = 0;
        int z2 = 0;

        root.target = e1;
        Entity p;

        p = e1;

        do {
            ++z1;
        } while ((p = p.owner) != null);

        p = e2;

        do {
            ++z2;
        } while ((p = p.owner) != null);

        GameEngine.moveBetween(e2, e1, z1 - z2);

    }

    public Entity asEntity() {
        return this;
    }

    public boolean acceptDrop(Entity source, int px, int py) {
        return false;
    }

    public boolean offerDrop(Entity source, int px, int py) {
        return false;
    }

    /**
     * Only the leaving call acts here: if this entity is the root's target, the root's
     * bringToFront is called.
     */
    public void detach(boolean attached) {
        if (!attached) {
            SceneNode root = GameEngine.session.sceneNode;

            if (root.target == this) {
                root.bringToFront();
            }

        }

    }

    public abstract void paint(RenderTarget target);

    public void onShow() {
    }

    public void onHide() {
    }

    public Entity pick(short px, short py) {
        int flag;

        if (this.enabled) {
            flag = 1;
        } else {
            flag = 0;
        }

        if (flag == 0 && this.visible && GameEngine.isInRect(px, py, this)) {
            return this;
        }

        return null;
    }

    /**
     * With apply set, keys 1 to 3 read a size or a point from weights[0] and weights[1], adding
     * weights[4] and weights[5] when modeA is nonzero. With apply clear, keys 1, 2, 3 and 5 write
     * the current point, size or visibility into weights[4] and weights[5], and key 4 stores the
     * full bounds. Keys other than 1 to 5 go to the superclass.
     */
    public void onKeyEvent(int key, boolean apply, Interpolator state) {
        if (apply) {
            int[] weights;
            short x = 0;
            short y = 0;

            if (key == 1 || key == 2 || key == 3) {
                short ta = (short) (weights = state.weights)[0];

                if (state.modeA != 0) {
                    ta += weights[4];
                }

                x = ta;
                int ib = (weights = state.weights)[1];

                if (state.modeA != 0) {
                    ib += weights[5];
                }

                y = (short) ib;
            }

            switch (key) {
                case 5:
                    weights = state.weights;

                    int ib = weights[0];

                    if (state.modeA != 0) {
                        ib += weights[4];
                    }

                    boolean flag;

                    // Only the lowest bit counts, so a value of 2 hides the entity and 3 shows it.
                    if ((ib & 0x1) != 0) {
                        flag = true;
                    } else {
                        flag = false;
                    }

                    GameEngine.setVisible(flag, this);

                    return;
                case 3:
                    // Resizes about the centre: x 10, width 20 and a new width of 8 give a new
                    // left edge of 10 + 10 - 4 = 16.
                    GameEngine.drawSprite((short) (this.x + (this.width >> 1) - (x >> 1)), (short) (this.y + (this.height >> 1) - (y >> 1)), x, y, this);

                    return;
                case 4:
                    short[] rc = GameEngine.searchSegment(state);

                    GameEngine.drawSprite(rc[0], rc[1], rc[2], rc[3], this);

                    return;
                case 2:
                    GameEngine.centerOn(x, y, this);

                    return;
                case 1:
                    GameEngine.setPosition(x, y, this);

                    return;
                default:
            }

        } else {
            switch (key) {
                case 3:
                case 2:
                    state.weights[4] = this.width;
                    state.weights[5] = this.height;

                    return;
                case 1:
                    state.weights[4] = this.x;
                    state.weights[5] = this.y;

                    return;
                case 4:
                    GameEngine.storeBounds(this.x, this.y, this.width, this.height, state);

                    return;
                case 5:
                    boolean flag = this.visible;

                    state.weights[4] = flag ? 1 : 0;

                    return;
                default:
            }

        }

        super.onKeyEvent(key, apply, state);
    }

    public short x;
    public short y;
    public short width;
    public short height;
    public Widget owner;

    public boolean visible;
    public boolean enabled;

    public Entity next;
}
