/**
 * A node of the scene: a list of child entities with a selection (kind 0 read
 * from an archive, kind 5 made by code) or, as kind 1, the root of the whole
 * scene (Game.sceneNode, also Engine.currentView).
 *
 * The root holds the game's hub ({@code controller}, {@code state}: the full
 * GameHub with the full Game(1)), the clocks that step the animations, the focus ({@code target}),
 * the key held down with its auto-repeat, and the pause stamps.
 */
public class SceneNode extends Widget {

    public int kind;

    // ---- the root (kind 1)
    /** The game's hub: the full game (Game(1)) and the parts of the game in play. */
    public GameHub controller;
    /** The game's hub as read by the game logic: the same hub. */
    public GameHub state;
    /** The clock the main loop steps every frame (svi.animator.update(time, delta)). */
    public ChannelGroup animator;
    /** The clock of the game's logic (the loading game's delegate, slides). */
    public ChannelGroup root;
    /** The clock of the widgets' effects (switch repeats, flings, slides). */
    public ChannelGroup effectClock;
    /** The clock of the screen manager's delegate. */
    public ChannelGroup viewport;
    /** The focused entity: keys and their repeats go to it. */
    public Entity target;
    /** The key held down (0 none): it repeats while held. */
    public int layout;
    /** Repeat timer of the held key (Integer.MAX_VALUE: just pressed); for a list, the selected child. */
    public int selected;
    /** Repeat code of each key (0: the key's own code). */
    public int[] repeatCodes;
    /** The scene is shown (false while the MIDlet is paused or hidden). */
    public boolean shown;
    /** The game clock is stopped (paused since stamps[1]). */
    public boolean clockStopped;
    /** stamps[0]: ms the game clock was stopped in all; stamps[1]: when the current stop began. */
    public long[] stamps;
    /** The root: 1 when the sound is on; a list: its display mode (setMode). */
    public int mode;
    /** The scene must be painted again. */
    public boolean pending;

    // ---- a list
    /** Paints the highlight behind the selected child (none: a plain one is painted). */
    public Entity painter;
    /** The buttons that move the selection back and forward. */
    public Entity prev;
    public Entity next2;
    /** Decorations of the list (title, frame). */
    public Entity firstChild;
    public Entity secondChild;

    public SceneNode(int kind) {
        this.kind = kind;
        // -1 means no selection; a list read from an archive sets 0 once it has children.
        this.selected = -1;
        if (kind == 1) {
            // The root registers in the session before the hub is created and started.
            GameEngine.session.sceneNode = this;
            short[] bounds = GameEngine.renderer.clipBounds;
            this.x = bounds[0];
            this.y = bounds[1];
            this.width = bounds[2];
            this.height = bounds[3];
            this.target = this;
            this.shown = true;
            this.stamps = new long[2];
            this.repeatCodes = new int[32];
            this.selected = Integer.MAX_VALUE;
            this.animator = new ChannelGroup();
            // All four clocks are one group here, so stepping animator steps them all.
            this.root = this.animator;
            this.effectClock = this.animator;
            this.viewport = this.animator;
            new Scene(11);
            this.controller = new GameHub();
            this.state = this.controller;
            this.controller.start();
        }
    }

    public SceneNode() {
        this(0);
    }

    /** Puts this node into {@code widget}. */
    public void attachTo(Widget widget) {
        setOwner(widget);
    }

    /** Sets the highlight painted behind the selected child. */
    public void setPainter(Entity painter) {
        this.painter = painter;
        GameEngine.markDirty(this);
    }

    public void paint(RenderTarget target) {
        if (this.kind == 1) {
            // the root clears the screen: what no entity paints shows no earlier frame
            GameEngine.paintSprite(this.x, this.y, this.width, this.height, 255, 255, 255, target);
        }
        Entity p = this.painter;
        int i = this.selected;
        // Only lists paint a selection, and only for an index inside the children; -1 or an index
        // past count paints none.
        if (this.kind != 1 && i >= 0 && i < this.count) {
            Entity item = this.children[i];
            if (p == null) {
                // a list with no highlight of its own marks its selected item with a plain one
                if (item.visible)
                    GameEngine.paintSprite((short) (this.x + item.x), (short) (this.y + item.y), item.width, item.height, 240, 192, 32, target);
            } else {
                // The painter takes the selected item's bounds on every paint, so it follows
                // selection changes.
                p.x = item.x;
                p.y = item.y;
                p.width = item.width;
                p.height = item.height;
                // in the list's space, as its items
                short ox = target.offsetX;
                short oy = target.offsetY;
                target.offsetX = (short) (ox + this.x);
                target.offsetY = (short) (oy + this.y);
                p.paint(target);
                // The offsets are restored so this shift does not carry over into the children
                // that super.paint draws.
                target.offsetX = ox;
                target.offsetY = oy;
            }
        }
        // Children are painted last, so the highlight lies behind them.
        super.paint(target);
    }

    /**
     * A click (-125) on one of the list's items selects that item and tells
     * the owners (-127) with the click's phase (0, then 1); a click of its
     * back / forward button and the other events go to the listener.
     */
    public boolean acceptDrop(Entity source, int code, int value) {
        // The root, the back and forward buttons, and codes other than a click all fall through to
        // the superclass.
        if (this.kind != 1 && code == -125 && source != this.prev && source != this.next2) {
            int index = GameEngine.indexOfItem(source, this);
            if (index != -1) {
                // A repaint is requested only when the selection changes, but the owner is told
                // even on a repeat click.
                if (this.selected != index) {
                    this.selected = index;
                    GameEngine.markDirty(this);
                }
                Widget up = this.owner;
                if (up != null) {
                    // The click's value is passed on unchanged to the owner.
                    GameEngine.postEvent(source, -127, value, up);
                }
                return true;
            }
        }
        return super.acceptDrop(source, code, value);
    }

    /** Reads a list: the widget, then refs to prev, next2, firstChild and secondChild, and int8 mode. */
    public void onPaint(TreeNode node) {
        super.onPaint(node);
        // The read order must match the archive: four entity refs, then one byte.
        this.prev = (Entity) GameEngine.readValue((byte) 67, true, node);
        this.next2 = (Entity) GameEngine.readValue((byte) 67, true, node);
        this.firstChild = (Entity) GameEngine.readValue((byte) 67, true, node);
        this.secondChild = (Entity) GameEngine.readValue((byte) 67, true, node);
        this.mode = GameEngine.readByte(node.parent);
        // An empty list keeps -1 because there is nothing to select.
        if (this.count > 0) {
            this.selected = 0;
        }
    }
}
