import java.util.Vector;

/**
 * The game's global static class: the shared state and the operations that
 * the other classes call as GameEngine.x(...) or, under its second name,
 * Engine.x(...) (Engine extends GameEngine, so both reach the same members).
 */
public class GameEngine {

    public static simcitydeluxe app;
    public static simcitydeluxe game;
    public static Game session;
    public static RenderTarget renderer;
    public static SceneNode currentView;
    public static GameCanvas canvas;
    public static boolean dirty;
    /**
     * Held by paint and by releaseView, so a scene is never taken down while it is being painted.
     */
    public static final Object lock = new Object();

    // ------------------------------------------------------------------
    // the MIDlet loop's input queue, keys and pointer
    // ------------------------------------------------------------------

    /**
     * Queues an external event for the game thread: kind in the top 16 bits,
     * then a and b (for keys a:b is the key code, for the pointer x and y).
     * A full queue (8) drops the event.
     */
    public static void enqueueEvent(short kind, short a, short b, simcitydeluxe g) {
        // a and b are masked, so a negative short cannot spread its sign bits over the kind. For
        // example, kind 1, a 1, b -2 pack to 0x00010001FFFE0000. The low 16 bits stay 0.
        long packed = ((long) kind << 48) | (((long) a & 0xFFFFL) << 32) | (((long) b & 0xFFFFL) << 16);
        // The queue is shared with the game thread, so its size and its slot change under its
        // lock.
        synchronized (g.eventQueue) {
            // A full queue drops the new event. No older event is replaced.
            if (g.queueSize < g.eventQueue.length) {
                g.eventQueue[g.queueSize++] = packed;
            }
        }
    }

    /**
     * The game key of a device key code: 1 up, 2 left, 3 right, 4 down,
     * 5 fire, 6 back (right soft key), 7 menu (left soft key); 0 for a key
     * the game does not use.
     */
    public static int mapKey(int keyCode) {
        // Each move has a negative device code and a digit key (2 up, 4 left, 6 right, 8 down, 5
        // fire). The soft keys have no digit.
        switch (keyCode) {
            case -1:
            case javax.microedition.lcdui.Canvas.KEY_NUM2:
                return 1;
            case -3:
            case javax.microedition.lcdui.Canvas.KEY_NUM4:
                return 2;
            case -4:
            case javax.microedition.lcdui.Canvas.KEY_NUM6:
                return 3;
            case -2:
            case javax.microedition.lcdui.Canvas.KEY_NUM8:
                return 4;
            case -5:
            case javax.microedition.lcdui.Canvas.KEY_NUM5:
                return 5;
            case -7:
                return 6;
            case -6:
                return 7;
            default:
                return 0;
        }
    }

    /** A game key goes down: it becomes the held key (it repeats while held) and its press goes to the focus. */
    public static void pressKey(int code) {
        // 0 is a key the game does not use. It neither becomes the held key nor reaches the focus.
        if (code == 0) {
            return;
        }
        SceneNode root = session.sceneNode;
        // layout is the held key. selected is set to Integer.MAX_VALUE at each press, as
        // handleKeyAction does before a screen loads.
        root.layout = code;
        root.selected = Integer.MAX_VALUE;
        handleKey(code, false, root);
    }

    /**
     * A game key event for the focus of {@code root}: its press (-120) or,
     * with {@code released}, its release: a click of an armed switch (-118)
     * and the release itself (-121). The event goes to the focused entity,
     * then up its owners to the screen.
     */
    public static void handleKey(int code, boolean released, SceneNode root) {
        // An unused key (0) is dropped here too, so no release reaches the focus for it.
        if (code == 0) {
            return;
        }
        Entity focus = root.target;
        if (released) {
            // Only the release of the held key clears it. Releasing another key leaves the held
            // one in place.
            if (root.layout == code) {
                root.layout = 0;
            }
            // The click goes before the release. Both go to the focus even when the key was not
            // the held one.
            deliver(focus, -118, code);
            deliver(focus, -121, code);
        } else {
            deliver(focus, -120, code);
        }
    }

    /** Gives event (code, value) to {@code target}, then to it and up its owners until one takes it. */
    public static boolean deliver(Entity target, int code, int value) {
        if (target == null) {
            return false;
        }
        // The target is first offered the event as a drop on itself. Only when it declines does
        // the event climb its owners.
        if (target.offerDrop(target, code, value)) {
            return true;
        }
        return postEvent(target, code, value, target);
    }

    /** The pointer's state. */
    public static PointerState pointer;

    public static PointerState getPointer() {
        // Made on first use and kept for the rest of the run.
        if (pointer == null) {
            pointer = new PointerState();
        }
        return pointer;
    }

    /** Forgets the pointer: no entity under it, no point, not in use. */
    public static void resetPointer(PointerState p) {
        // Values -1 mean no point.
        p.items[0] = null;
        p.values[0] = -1;
        p.values[1] = -1;
        p.inUse = false;
    }

    /** x and y in one int: x in the high 16 bits. */
    public static int packPair(short x, short y) {
        // y is masked so that a negative y cannot overwrite x. For example, packPair(3, -1) is
        // 0x0003FFFF.
        return (x << 16) | (y & 0xFFFF);
    }

    /**
     * A pointer event for {@code target} (nothing when null): press (0x8C),
     * drag (0x8D), leave (0x8E, phase 2) or release (0x8B). A press gives the
     * target the focus. The target gets the drop code of the event (press
     * -116, drag -115, leave -117, release -114) with the packed point, then
     * its owners up to the screen.
     */
    public static void dispatchPointer(Entity target, byte kind, int packed, byte phase, PointerState p) {
        if (target == null) {
            return;
        }
        int code;
        // As bytes, 0x8B is -117 and 0x8E is -114: the leave and release codes swapped. So a leave
        // (phase 2) is given -117 and a release -114 explicitly. A press and a drag pass their
        // kind, since (byte) 0x8C is -116 and (byte) 0x8D is -115.
        if (phase == 2) {
            code = -117;
        } else if (kind == (byte) 0x8B) {
            code = -114;
        } else {
            code = kind;
        }
        // Only a press moves the focus. A drag or a release reaches the target without taking it.
        if (kind == (byte) 0x8C) {
            target.bringToFront();
        }
        deliver(target, code, packed);
    }

    // ------------------------------------------------------------------
    // pause, resume, exit
    // ------------------------------------------------------------------

    /** The MIDlet is paused: the game clock stops now and the loop pauses (kind 5). */
    public static void startTimer(simcitydeluxe g) {
        // -1 means no pause is being timed. Repeated pauses keep the first start time.
        if (g.pauseStartTime == -1) {
            g.pauseStartTime = System.currentTimeMillis();
        }
        enqueueEvent((short) 5, (short) 0, (short) 0, g);
    }

    /** The game's screen is hidden: the game pauses as when the MIDlet is. */
    public static void pauseGame(simcitydeluxe g) {
        startTimer(g);
    }

    /** The whole scene is painted again, and once more after that. */
    public static void revalidate() {
        // repaintRequested makes GameCanvas.paint mark the scene again after it paints, so the
        // scene is painted twice.
        game.repaintRequested = true;
        dirty = true;
        // self, not markDirty: the root is marked even when it is not visible.
        self(session.sceneNode);
    }

    /** The game ends: the city in play is saved, the scene lets its content go and its clock stops. */
    public static void releaseView(SceneNode root) {
        // Under the paint lock, so no paint sees a scene half taken down.
        synchronized (lock) {
            Game city = getGame();
            // Only a fully loaded city (stage 5) with a board is written. A city still loading
            // leaves the earlier save as it was.
            if (city.stage == 5 && city.board != null) {
                saveGame(city); // a city that has loaded is written for the next start
            }
            // Walked from the last child, so the indices still to visit stay valid if a child
            // leaves root.children as its owner is cleared.
            for (int i = root.count - 1; i >= 0; i--) {
                root.children[i].setOwner(null);
            }
            root.animator.listeners.removeAllElements();
            // The root takes the focus back, so no released entity keeps it.
            root.target = root;
        }
    }

    /** The scene is shown again ({@code shown}) or hidden: its entities are told. */
    public static void refreshView(SceneNode root) {
        if (root.shown) {
            root.onShow();
        } else {
            root.onHide();
        }
    }

    // ------------------------------------------------------------------
    // the scene graph
    // ------------------------------------------------------------------

    /** Whether {@code e} is in the shown tree (the root is among its owners). */
    public static boolean isAttached(Entity e) {
        SceneNode root = session.sceneNode;
        // An entity whose owner chain ends without meeting the root is not attached, even when its
        // owners are linked among themselves.
        for (Entity p = e; p != null; p = p.owner) {
            if (p == root) {
                return true;
            }
        }
        return false;
    }

    /** {@code e} must be painted again (when it is shown). */
    public static void markDirty(Entity e) {
        // Any entity only sets the root's pending flag. GameCanvas.paint then paints the whole
        // scene, not just e.
        if (e != null && e.visible && isAttached(e)) {
            session.sceneNode.pending = true;
        }
    }

    /** {@code e} must be painted again, shown or not (the root after a pause). */
    public static void self(Entity e) {
        // Unlike markDirty, visibility is not checked.
        if (isAttached(e)) {
            session.sceneNode.pending = true;
        }
    }

    /** Adds {@code e} on top of the children of {@code w}; it is told when it is now shown. */
    public static void attachTo(Entity e, Widget w) {
        // Grows to count * 2 + 1, so an array of length 0 also gets room: 0, 1, 3, 7.
        if (w.count == w.children.length) {
            Entity[] grown = new Entity[w.count * 2 + 1];
            System.arraycopy(w.children, 0, grown, 0, w.count);
            w.children = grown;
        }
        w.children[w.count++] = e;
        // onShow only when the new child is visible and w is in the shown tree.
        if (e.visible && isAttached(w)) {
            e.onShow();
        }
    }

    /** Takes {@code e} out of the children of {@code w}; it is told when it was shown. */
    public static void detachFrom(Entity e, Widget w) {
        for (int i = 0; i < w.count; i++) {
            if (w.children[i] == e) {
                // onHide runs before the removal, while e is still attached through w.
                if (e.visible && isAttached(w)) {
                    e.onHide();
                }
                // Later children shift down one place, keeping the paint order. The freed last
                // slot is nulled.
                System.arraycopy(w.children, i + 1, w.children, i, w.count - i - 1);
                w.children[--w.count] = null;
                // Only the first occurrence is removed.
                return;
            }
        }
    }

    /**
     * The focus moved from {@code from} to {@code to}, {@code depth} levels
     * deeper: both are painted again, and the owners of {@code from} that do
     * not hold {@code to} lose it (onHide), those of {@code to} gain it
     * (onShow).
     */
    public static void moveBetween(Entity from, Entity to, int depth) {
        // No change of focus: nothing is marked or told.
        if (from == to) {
            return;
        }
        markDirty(from);
        markDirty(to);
        Entity a = from;
        Entity b = to;
        // depth < 0: from lies deeper. Its extra levels lose the focus first, so both walks then
        // stand at the same depth.
        while (depth < 0 && a != null) {
            a.onHide();
            a = a.owner;
            depth++;
        }
        // depth > 0: to lies deeper, and its extra levels gain the focus. For example, with depth
        // 2, to and its owner get onShow here.
        while (depth > 0 && b != null) {
            b.onShow();
            b = b.owner;
            depth--;
        }
        // Both then climb together until they meet at the common owner. That owner keeps the focus
        // and is told nothing.
        while (a != b && a != null && b != null) {
            a.onHide();
            b.onShow();
            a = a.owner;
            b = b.owner;
        }
    }

    /** Whether point (px, py), in the space of the owner of {@code e}, lies in the bounds of {@code e}. */
    public static boolean isInRect(short px, short py, Entity e) {
        // The bounds are half-open. For example, x 10 and width 5 hold points 10 to 14, and 15
        // lies outside.
        return px >= e.x && py >= e.y && px < e.x + e.width && py < e.y + e.height;
    }

    /** Shows or hides {@code e}; a shown entity is told and painted. */
    public static void setVisible(boolean visible, Entity e) {
        if (e.visible == visible) {
            return;
        }
        // When showing, visible is set before markDirty so that the mark is not skipped.
        if (visible) {
            e.visible = true;
            markDirty(e);
            if (isAttached(e)) {
                e.onShow();
            }
        } else {
            // When hiding, the mark and onHide run while e is still visible, and visible is
            // cleared last.
            markDirty(e);
            if (isAttached(e)) {
                e.onHide();
            }
            e.visible = false;
        }
    }

    /** Moves {@code e} by (dx, dy) in its owner's space (what it holds moves with it: it lies in its space). */
    public static void moveBy(int dx, int dy, Entity e) {
        // No repaint here. Callers that need one mark around the move (setPosition).
        e.x += dx;
        e.y += dy;
    }

    /** Moves {@code e} to (x, y) in its owner's space. */
    public static void setPosition(short x, short y, Entity e) {
        // An unchanged position asks for no repaint.
        if (e.x == x && e.y == y) {
            return;
        }
        // Marked both before and after the move.
        markDirty(e);
        moveBy(x - e.x, y - e.y, e);
        markDirty(e);
    }

    /** Moves a sheet to its place (x, y) in a slot panel. */
    public static void applyFrame(short x, short y, Entity e) {
        setPosition(x, y, e);
    }

    /** Gives {@code e} the bounds (x, y, width, height). */
    public static void drawSprite(short x, short y, short width, short height, Entity e) {
        markDirty(e);
        setPosition(x, y, e);
        e.width = width;
        e.height = height;
        markDirty(e);
    }

    /** Gives {@code e} the size (width, height). */
    public static void centerOn(short width, short height, Entity e) {
        // An unchanged size asks for no repaint.
        if (e.width == width && e.height == height) {
            return;
        }
        markDirty(e);
        e.width = width;
        e.height = height;
        markDirty(e);
    }

    /**
     * Brings a sheet of a slot panel into play ({@code on}) or takes it out:
     * it is shown or hidden with it (PlayScreen.layout does the same by hand).
     */
    public static void setHighlighted(boolean on, Entity e) {
        // Only an EntityFactory has the highlight flag. Any other entity is just shown or hidden.
        if (e instanceof EntityFactory) {
            ((EntityFactory) e).highlighted = on;
        }
        setVisible(on, e);
    }

    /** Gives the delegate the bounds (x, y, width, height) in which it takes input. */
    public static void initScrollbar(short x, short y, short width, short height, Delegate d) {
        drawSprite(x, y, width, height, d);
    }

    /** Child {@code index} of the list {@code node}. */
    public static Widget getChildAt(int index, SceneNode node) {
        // Throws ClassCastException when that child is not a Widget.
        return (Widget) node.children[index];
    }

    /** Child {@code index} of {@code w}. */
    public static Entity findChild(int index, Widget w) {
        return w.children[index];
    }

    /** The index of the child of {@code list} that is or holds {@code e}; -1 when none. */
    public static int indexOfItem(Entity e, SceneNode list) {
        // Climbs from e to the ancestor that list owns directly, then finds that ancestor among
        // list's children. e itself may be that child.
        for (Entity p = e; p != null; p = p.owner) {
            if (p.owner == list) {
                for (int i = 0; i < list.count; i++) {
                    if (list.children[i] == p) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /** Whether {@code item} is one of the items of {@code list}. */
    public static boolean containsNode(SwitchItem item, SceneNode list) {
        return indexOfItem(item, list) != -1;
    }

    /** Lays the items of {@code list} out in a column from its top left (in its space), from item {@code first} on. */
    public static void layoutColumn(SceneNode list, int first) {
        // Items before first keep their place but still advance y, so item first lands just under
        // item first - 1.
        int y = 0;
        for (int i = 0; i < list.count; i++) {
            Entity item = list.children[i];
            if (i >= first) {
                setPosition((short) 0, (short) y, item);
            }
            // For example, item 0 at y 5 with height 10 puts item 1 at y 15.
            y = item.y + item.height;
        }
        markDirty(list);
    }

    /** Moves the list {@code list} (its items with it) to (x, y). */
    public static void setPosIJ(short x, short y, SceneNode list) {
        setPosition(x, y, list);
    }

    /** Moves the selection of {@code list} one item forward or back, and shows the item. */
    public static void processPayment(SceneNode list, boolean forward) {
        if (list.count == 0) {
            return;
        }
        // Clamped at both ends. Moving forward on the last item, or back on the first, changes
        // nothing.
        int i = list.selected + (forward ? 1 : -1);
        if (i < 0) {
            i = 0;
        }
        if (i >= list.count) {
            i = list.count - 1;
        }
        if (i == list.selected) {
            return;
        }
        list.selected = i;
        Entity item = list.children[i];
        // An item above the top scrolls the list down by its y. One below the bottom scrolls it up
        // by the overflow. For example, list height 100 and item y 90, height 20 scroll by -10.
        if (item.y < 0) {
            adjustAndRefresh(list, (short) -item.y);
        } else if (item.y + item.height > list.height) {
            adjustAndRefresh(list, (short) (list.height - item.y - item.height));
        }
        markDirty(list);
    }

    /** How far the items of {@code list} are pulled down from their start (negative: scrolled up). */
    public static int getSecondaryLimit(SceneNode list) {
        if (list.count == 0) {
            return 0;
        }
        // The first item's y stands for the scroll offset, so the items must be laid out from y 0
        // (layoutColumn).
        return list.children[0].y;
    }

    /** Whether the last item of {@code list} is in view: it cannot scroll further up. */
    public static boolean isScrollAtEnd(SceneNode list) {
        if (list.count == 0) {
            return true;
        }
        Entity last = list.children[list.count - 1];
        // With no items, the list counts as at its end.
        return last.y + last.height <= list.height;
    }

    /** Sets the display mode of {@code list}: its item {@code mode} is the selected one. */
    public static void setMode(int mode, boolean animate, SceneNode list) {
        list.mode = mode;
        setSelection(list, mode);
    }

    /** Puts {@code node} among the content of {@code screen}. */
    public static void attachToScreen(SceneNode node, GameplayScreen screen) {
        node.setOwner(screen.menu);
    }

    /** Stops {@code item} getting steps from {@code clock}. */
    public static void appendItem(EventAdapter item, ChannelGroup clock) {
        clock.remove(item);
    }

    /** Makes sure {@code d} gets steps from {@code clock}. */
    public static void resetState(Delegate d, ChannelGroup clock) {
        // d is added only when absent, so calling this again never gives d two steps a tick.
        if (clock.listeners.indexOf(d) == -1) {
            clock.add(d);
        }
    }

    /** Makes {@code d} get steps from {@code clock} (once). */
    public static void addChild(Delegate d, ChannelGroup clock) {
        resetState(d, clock);
    }

    // ------------------------------------------------------------------
    // the hub and its screen data
    // ------------------------------------------------------------------

    /** The full game (Game(1)) that the root's hub holds. */
    public static Game hub() {
        // The hub must exist: there is no null check here.
        return session.sceneNode.controller.full;
    }

    /** The library loader: archive jobs by number, the language variant in timer. */
    public static ScreenData getLoadData() {
        return hub().screenData2;
    }

    /** The system settings: the language variant in timer. */
    public static ScreenData getSystemData() {
        return hub().screenData5;
    }

    /** The display mode (setMode). */
    public static ScreenData getModeData() {
        return hub().screenData4;
    }

    /** Whether the game plays (setPlaying) while no screen is loading. */
    public static ScreenData getActiveData() {
        return hub().screenData3;
    }

    /** The display state (a screen shown beside the current one). */
    public static ScreenData getDisplayState() {
        return hub().screenData0;
    }

    public static void setMode(int mode, ScreenData d) {
        d.mode = mode;
    }

    public static void setPlaying(boolean playing, ScreenData d) {
        d.active = playing;
    }

    /** Puts {@code value} first in the score list of {@code d}, the others move one down. */
    public static void pushValue(int value, ScreenData d) {
        int[] s = d.scores;
        // arraycopy copes with the overlapping ranges, and the last score drops out. For example,
        // {5, 6, 7} with 9 gives {9, 5, 6}.
        System.arraycopy(s, 0, s, 1, s.length - 1);
        s[0] = value;
    }

    /** The table of slots (Scene 10) when the full game has one. */
    public static SlotTable getSlotTable() {
        // Any link may still be missing while the game starts. A null at any step gives null
        // instead of throwing.
        GameHub h = session.sceneNode == null ? null : session.sceneNode.controller;
        Game full = h == null ? null : h.full;
        return full == null || full.scene10 == null ? null : full.scene10.sprite;
    }

    /** Whether {@code t} holds any slot. */
    public static boolean isNotEmpty(SlotTable t) {
        return t != null && t.count > 0;
    }

    /** The sound scene (Scene 11). */
    public static Scene getSoundScene() {
        return session.currentScene;
    }

    /** The readers shared by the save slots. */
    public static DataReader[] saveReaders;

    public static DataReader[] getSnapshotContext() {
        // Made on first use and shared by every save slot.
        if (saveReaders == null) {
            saveReaders = new DataReader[2];
        }
        return saveReaders;
    }

    /** A text holding {@code s}. */
    public static CharString toShortString(String s) {
        // The text starts empty and takes the characters of s.
        CharString text = new CharString((char) 0);
        appendText(s, text);
        return text;
    }

    /** The pair (x, y). */
    public static short[] newPair(short x, short y) {
        short[] p = new short[2];
        p[0] = x;
        p[1] = y;
        return p;
    }

    /** A copy of the values of pair {@code p}. */
    public static short[] pairValues(short[] p) {
        short[] v = new short[2];
        v[0] = p[0];
        v[1] = p[1];
        return v;
    }

    /** Gives {@code a} id {@code id} and its frames. */
    public static void defineActor2(int id, int[] frames, Actor2 a) {
        a.id = id;
        // The frames are copied, so later changes to the caller's array do not reach the actor.
        a.history = new int[frames.length];
        System.arraycopy(frames, 0, a.history, 0, frames.length);
        a.active = true;
    }

    /** Marks slot {@code slot} of the root's key repeat table with code {@code code}. */
    public static void setItem(int slot, int code, SceneNode root) {
        root.repeatCodes[slot] = code;
    }

    // ------------------------------------------------------------------
    // the screen manager (Actor kind 1)
    // ------------------------------------------------------------------

    /** Whether the manager has no screen to load or unload. */
    public static boolean isCompleted(Actor a) {
        // All three screen references must be null before the manager counts as idle.
        return a.active == null && a.current == null && a.pending == null;
    }

    /**
     * Asks the manager for screen {@code next}; {@code shown} (when not null)
     * is unloaded first.
     */
    public static void initLevel(GameScreen next, GameScreen shown, Actor a) {
        // current is the screen to unload and active the one to load.
        a.current = shown;
        a.active = next;
        // A screen that is unloaded is no longer kept as the previous one.
        if (a.previous == shown) {
            a.previous = null;
        }
        // The manager's state gets steps from the viewport clock. resetState adds it only once.
        resetState(a.state, session.sceneNode.viewport);
    }

    /** Whether the screen has a sound of its own. */
    public static boolean isActionable(GameScreen s) {
        return s.soundTrack != null;
    }

    /** Whether the screen has flag {@code bit}. */
    public static boolean hasMask(int bit, GameScreen s) {
        return (s.mask & bit) != 0;
    }

    /** Makes {@code code} the key held on the root (0: none), before a screen loads. */
    public static void handleKeyAction(int code, GameScreen s) {
        SceneNode root = session.sceneNode;
        // As pressKey, but no press is delivered to the focus.
        root.layout = code;
        root.selected = Integer.MAX_VALUE;
    }

    /**
     * A screen comes in (0) or goes out (1): the pointer is let go, and a
     * screen going out gives up the focus it holds.
     */
    public static void updateDirection(int direction, GameScreen s) {
        SceneNode root = session.sceneNode;
        PointerState p = getPointer();
        // The pointer is forgotten, but its inUse flag is kept across the reset.
        boolean used = p.inUse;
        resetPointer(p);
        p.inUse = used;
        // Only a screen going out, and only when the focus lies inside its content: the root then
        // takes the focus.
        if (direction == 1 && s.menu != null) {
            for (Entity e = root.target; e != null; e = e.owner) {
                if (e == s.menu) {
                    root.bringToFront();
                    break;
                }
            }
        }
    }

    /** Whether a made screen can be shown: its content is in the scene and the scene is shown. */
    public static boolean canTraverse(GameScreen s) {
        return s.menu != null && isAttached(s.menu) && session.sceneNode.shown;
    }

    /** Lets the jobs of the manager's screen items go. */
    public static void resetView(ScreenData d) {
        resizeArray(d.items, d.items.length);
    }

    /** Lets the first {@code n} jobs of {@code jobs} go. */
    public static void resizeArray(Job[] jobs, int n) {
        // Stops at the shorter of n and the array. Released slots are set to null, so they are
        // never released twice.
        for (int i = 0; i < n && i < jobs.length; i++) {
            if (jobs[i] != null) {
                releaseJob(jobs[i]);
                jobs[i] = null;
            }
        }
    }

    /** Starts or stops the looping of a scene. */
    public static void setLoop(boolean loop, Scene s) {
        s.flag = loop;
        // The scene's music, if any, follows the same looping flag.
        if (s.music != null) {
            s.music.looping = loop;
        }
    }

    // ------------------------------------------------------------------
    // archives and their jobs (format: tools/Gamelib.java)
    // ------------------------------------------------------------------

    /** Reads the directory of the library {@code lib}: the data offset of each archive. */
    public static void initTable(Scene lib) {
        // A missing library gives an empty offset table. Every archive of it then resolves to
        // position -1 and loads empty (runPhase).
        lib.stream = new DataReader(lib.name);
        DataReader r = lib.stream;
        if (r.stream == null) {
            lib.values = new int[0];
            return;
        }
        seekTo(0, r);
        // Layout: an int32 count, then one int32 data offset per archive.
        int n = readInt(r);
        lib.values = new int[n];
        for (int i = 0; i < n; i++) {
            lib.values[i] = readInt(r);
        }
    }

    /**
     * The job of archive {@code id & 0x7FFF} of the library {@code lib}: made
     * and queued for loading when it is not there yet; the caller holds it.
     */
    public static Job resolveNode(int id, short variant, int flags, ScreenData lib) {
        // Bit 15 of id and the bits above it are not part of the archive number. For example,
        // 0x8005 and 5 name the same slot.
        int n = id & 0x7FFF;
        // A library with no directory, or too few slots for n, falls back to the load library.
        if (lib.owner == null || lib.owner.values == null || lib.frames == null || n >= lib.frames.length) {
            lib = getLoadData();
        }
        // One job per archive: a second request returns the same job with one more reference.
        Job j = lib.frames[n];
        if (j == null) {
            j = new Job();
            j.id = id;
            j.index = n;
            lib.frames[n] = j;
            TreeNode node = new TreeNode();
            node.job = j;
            node.tag = (short) n;
            node.parent = lib.owner.stream;
            int[] offsets = lib.owner.values;
            // A negative or missing offset marks the archive as absent. It then loads with no
            // entries.
            if (n < offsets.length && offsets[n] >= 0) {
                node.position = offsets[n];
            } else {
                node.position = -1;
            }
            j.reader = node;
            j.archive = new Archive(node);
            // Queued for the loop's loader. loadJob takes it off again when it loads it at once.
            session.loadQueue.addElement(node);
        }
        // Every call holds one reference, and each must be matched by a releaseJob.
        j.refs++;
        return j;
    }

    /** The job of an archive, asked for now; its loading goes on in the loop. */
    public static Job lookupPending(int id, short variant, int flags, ScreenData lib) {
        return resolveNode(id, variant, flags, lib);
    }

    /** The job of an archive, loaded at once. */
    public static Job loadJob(int id, short variant, int flags, ScreenData lib) {
        Job j = resolveNode(id, variant, flags, lib);
        TreeNode node = j.reader;
        // Runs phases of 32 entries here until all are decoded. The caller waits for the whole
        // archive.
        while (!isPhaseDone(node)) {
            runPhase(node);
        }
        session.loadQueue.removeElement(node);
        return j;
    }

    /** Lets a held job go: when no one holds it, its archive is dropped. */
    public static void releaseJob(Job j) {
        // The archive is kept while other holders remain.
        if (--j.refs > 0) {
            return;
        }
        // refs is clamped, so an extra release cannot push it below 0.
        j.refs = 0;
        session.loadQueue.removeElement(j.reader);
        ScreenData lib = getLoadData();
        // The slot is cleared only if it still holds this job, so a newer job for the same archive
        // keeps its slot.
        if (j.index >= 0 && j.index < lib.frames.length && lib.frames[j.index] == j) {
            lib.frames[j.index] = null;
        }
        j.done = false;
        j.reader = null;
        j.archive = null;
    }

    public static void release(Job j) {
        releaseJob(j);
    }

    /** Whether the archive of {@code j} is loaded. */
    public static boolean isReadyToUse(Job j) {
        return j != null && j.done && j.reader != null;
    }

    public static boolean isReady(Job j) {
        return isReadyToUse(j);
    }

    public static boolean isJobReady(Job j) {
        return isReadyToUse(j);
    }

    /** Whether the loading of {@code j} has ended. */
    public static boolean isJobFinished(Job j) {
        return j.done;
    }

    /** Whether the job's archive is loaded and its view made. */
    public static boolean isPrepared(Job j) {
        return isReadyToUse(j) && j.archive != null;
    }

    /** Whether an archive node has decoded all its entries. */
    public static boolean isPhaseDone(TreeNode node) {
        return (node.flags & 1) != 0;
    }

    /**
     * Decodes up to 32 more entries of the archive node {@code node}; at the
     * end its job is done. A missing archive ends empty.
     */
    public static void runPhase(TreeNode node) {
        if (isPhaseDone(node)) {
            return;
        }
        DataReader r = node.parent;
        // Absent archive: no offset, no reader, or a library (type 3) reader with no part open. It
        // ends with no entries.
        if (node.position < 0 || r == null || r.stream == null && r.type == 3) {
            node.count = 0;
            node.values = new Object[0];
        } else {
            // Each phase seeks back to where the last one stopped, since other archives may have
            // moved the shared reader in between.
            seekTo(node.position, r);
            // A negative count means the entry count has not been read yet. It is read once, on
            // the first phase.
            if (node.count < 0) {
                node.count = readInt(r);
                node.values = new Object[node.count];
                node.decoded = 0;
            }
            // At most 32 entries a call, so loading can be spread over many loop steps.
            for (int k = 0; k < 32 && node.decoded < node.count; k++) {
                node.values[node.decoded] = readEntry(node);
                node.decoded++;
            }
            // Keeps the byte position reached, less the 8-byte header that seekTo adds back. For
            // example, bytesRead 108 keeps position 100.
            node.position = r.bytesRead - 8;
        }
        // Widgets promised entries that were not decoded yet (holdChild) get them now that all are
        // there.
        if (node.decoded >= node.count) {
            // held alternates widget and index, so it steps by 2.
            for (int k = 0; node.held != null && k < node.held.size(); k += 2) {
                holdChild(((Integer) node.held.elementAt(k + 1)).intValue(), (Widget) node.held.elementAt(k), node);
            }
            node.held = null;
            node.flags |= 1;
            Job j = node.job;
            if (j != null) {
                j.done = true;
                j.archive = new Archive(node);
            }
        }
    }

    /** Decodes the next entry of {@code node}: a class id and that class's payload. */
    public static Object readEntry(TreeNode node) {
        DataReader r = node.parent;
        // The class id is read unsigned. An unknown id yields null, with no payload read.
        int classId = readByte(r) & 0xFF;
        switch (classId) {
            case 1: {
                int n = readInt(r);
                IntBuffer b = new IntBuffer(n, n);
                for (int i = 0; i < n; i++) {
                    b.data[i] = readInt(r);
                }
                b.size = n;
                return b;
            }
            case 2: {
                MapData m = new MapData();
                int n = readInt(r);
                m.tiles = new byte[n];
                for (int i = 0; i < n; i++) {
                    m.tiles[i] = readByte(r);
                }
                return m;
            }
            case 3:
                return readText(node);
            case 4: {
                ImageTile t = new ImageTile();
                t.load(node);
                return t;
            }
            case 5: {
                StreamedSprite s = new StreamedSprite(1);
                s.load(node);
                return s;
            }
            case 6: {
                Holder h = new Holder();
                // Shared: the bitmap is an earlier entry of the same archive, so it must come
                // before the sheet.
                h.target = (Bitmap) readValue((byte) 21, true, node);
                h.codes = readShortArray(node);
                return h;
            }
            case 7: {
                ImageSprite s = new ImageSprite();
                s.onPaint(node);
                return s;
            }
            case 8: {
                FrameSprite s = new FrameSprite();
                s.onPaint(node);
                return s;
            }
            case 9: {
                SwitchItem s = new SwitchItem();
                s.onPaint(node);
                return s;
            }
            case 10: {
                Widget w = new Widget();
                w.onPaint(node);
                return w;
            }
            case 11: {
                SceneNode s = new SceneNode(0);
                s.onPaint(node);
                return s;
            }
            case 12: {
                Sprite s = new Sprite();
                readEntityState(node, s);
                // Shared as well: the text must be an earlier entry of the archive.
                CharString text = (CharString) readValue((byte) 3, true, node);
                if (text != null) {
                    setText(text, s);
                }
                return s;
            }
            case 13: {
                ChannelGroup g = new ChannelGroup();
                g.onPaint(node);
                return g;
            }
            case 14: {
                Interpolator it = new Interpolator();
                it.onPaint(node);
                return it;
            }
            case 15: {
                // a font: its glyph sheet, the glyph frames (8 shorts a glyph), its metrics
                StreamedSprite f = new StreamedSprite(0);
                f.load(node);
                f.sprite = new Holder();
                f.sprite.target = f;
                f.sprite.codes = readShortArray(node);
                f.extra = new ExtraData();
                // Inline block rather than shared: an int32 length, then the metric bytes.
                f.extra.values = (byte[]) readValue((byte) 33, false, node);
                return f;
            }
            default:
                return null;
        }
    }

    /**
     * Gives {@code w} the entity of entry {@code index} of the archive (-1: none) as its child: at once
     * when that entry is decoded, else (a later entry) once all of the archive is.
     */
    public static void holdChild(int index, Widget w, TreeNode node) {
        // A later entry is not decoded yet. The pair (w, index) waits in held until runPhase has
        // decoded every entry.
        if (index >= node.decoded && index < node.count) {
            if (node.held == null) {
                node.held = new java.util.Vector();
            }
            node.held.addElement(w);
            node.held.addElement(new Integer(index));
        } else if (index >= 0 && index < node.count && node.values[index] != null) {
            ((Entity) node.values[index]).setOwner(w);
        }
    }

    /** Reads a text: int16 n, then n chars (uint16). */
    public static CharString readText(TreeNode node) {
        // One extra slot holds the terminating 0 that the text functions stop at.
        int n = readShort(node);
        short[] chars = new short[n + 1];
        for (int i = 0; i < n; i++) {
            chars[i] = readShort(node);
        }
        chars[n] = 0;
        return new CharString(chars);
    }

    /** Entry {@code index} of a loaded archive node. */
    public static Object getChild(int index, TreeNode node) {
        return node.values[index];
    }

    /** Entry {@code index} of a screen's loaded archive. */
    public static Object getNodeAt(int index, TreeNode node) {
        return getChild(index, node);
    }

    /**
     * Reads a value of type {@code type} (0 EventAdapter, 21 Bitmap, 33
     * byte[], 37 Holder, 67 Entity...): with {@code shared}, an int16 index of
     * an earlier entry of the archive (-1: null); otherwise an inline block,
     * int32 length (-1: null) and the bytes.
     */
    public static Object readValue(byte type, boolean shared, TreeNode node) {
        if (shared) {
            // An index outside the decoded table, -1 among them, gives null.
            int index = readShort(node);
            if (index < 0 || node.values == null || index >= node.values.length) {
                return null;
            }
            return node.values[index];
        }
        int length = readInt(node.parent);
        // A negative length is null. A length of 0 gives an empty array.
        if (length < 0) {
            return null;
        }
        byte[] block = new byte[length];
        writeBlock(block, 0, length, node);
        return block;
    }

    /** Reads an int16 of the node's data. */
    public static short readShort(TreeNode node) {
        DataReader r = node.parent;
        // Big-endian. For example, bytes 0x12, 0x34 give 0x1234, and 0xFF, 0xFE give -2 after the
        // cast.
        int hi = readByte(r) & 0xFF;
        int lo = readByte(r) & 0xFF;
        return (short) ((hi << 8) | lo);
    }

    /** Reads an int16 field (a count or a length) of the node's data. */
    public static short readVarShort(TreeNode node) {
        return readShort(node);
    }

    /** Reads {@code length} bytes of the node's data into {@code dst} from {@code offset}. */
    public static void writeBlock(byte[] dst, int offset, int length, TreeNode node) {
        DataReader r = node.parent;
        for (int i = 0; i < length; i++) {
            dst[offset + i] = readByte(r);
        }
    }

    /** Whether a job's archive is there to read. */
    public static boolean isValid(Job j) {
        return isReadyToUse(j);
    }

    /** The turn session of the game being played. */
    public static Session getCurrentSession() {
        return getSession();
    }

    /** Gives {@code s} the text {@code text}. */
    public static void assignText(Sprite s, CharString text) {
        setText(text, s);
    }

    /**
     * Places the text {@code s} at x = {@code offset} (PopupMenu: 0 and -75); it is painted
     * again. Sprite.offset is the number of characters of a one-line text, set by setText.
     */
    public static void setOffset(int offset, Sprite s) {
        // An unchanged x asks for no repaint.
        if (s.x != offset) {
            s.x = (short) offset;
            markDirty(s);
        }
    }

    /** A controller becomes the active one: its board takes the focus when it is shown. */
    public static void activateController(Controller c) {
        c.index = 0;
        // A controller whose board is not in the shown tree becomes active without taking the
        // focus.
        if (isAttached(c.context)) {
            c.context.bringToFront();
        }
    }

    /** Message {@code message} for screen {@code s} (9: a build panel slot unlocked): it is laid out again, its choice kept. */
    public static void announce(byte message, GameScreen s) {
        s.updateScreen();
    }

    /** Tool {@code tool} is picked on screen {@code s}: it is laid out again for it. */
    public static void setTool(byte tool, GameScreen s) {
        s.chooseItem(tool);
    }

    /** Applies a layer: its screen is laid out again (once it has content). */
    public static void applyLayer(Layer l) {
        GameScreen s = l.screen;
        // A layer whose screen has no content yet changes nothing.
        if (s != null && s.menu != null) {
            s.updateScreen();
        }
    }

    /** Opens a packet of changes of the session. */
    public static void beginPacket(Session s) {
        s.packetDepth++;
    }

    /** Closes a packet of changes of the session: a closed outer packet counts as sent. */
    public static void endPacket(Session s) {
        // Only closing the outermost packet counts, and an end without a begin does nothing. For
        // example, begin, begin, end, end adds 1.
        if (s.packetDepth > 0 && --s.packetDepth == 0) {
            s.packets++;
        }
    }

    /**
     * Whether tile (col, row) is flat ground, drawn before the rest: empty
     * land, or a tile that the tile table (entry 0 of {@code tiles}, one
     * height per tile code; 0 flat) gives no height.
     */
    public static boolean isGroundTile(int col, int row, Job tiles) {
        byte tile = tileAt(col, row, getBoard());
        // Negative codes are the special tiles. Of them, only empty land counts as ground.
        if (tile < 0) {
            return tile == GameBoard.EMPTY;
        }
        // Before the tile table loads, every building tile counts as ground.
        if (!isReadyToUse(tiles)) {
            return true;
        }
        Object table = getChild(0, tiles.reader);
        if (!(table instanceof IntBuffer)) {
            return true;
        }
        IntBuffer heights = (IntBuffer) table;
        // A tile type past the end of the table has no height entry and counts as flat.
        return tile >= heights.size || heights.data[tile] == 0;
    }

    /** Clears the search state of {@code scene}; {@code dirty} tells whether a search was blocked. */
    public static void resetScene(boolean dirty, SupplyNetwork scene) {
        scene.dirty = dirty;
        // Both search caches are emptied the same way: no chain, no count, every bucket null.
        ObjectCache[] caches = { scene.cursorA, scene.cursorB };
        for (int c = 0; c < 2; c++) {
            ObjectCache cache = caches[c];
            cache.head = null;
            cache.tail = null;
            cache.count = 0;
            for (int i = 0; i < cache.buckets.length; i++) {
                cache.buckets[i] = null;
            }
        }
    }

    /**
     * How much of {@code amount} can go from the area at (fromX, fromY) to
     * the one at (toX, toY) of the 56 x 56 unit grid of {@code scene}: all of
     * it when a way of free cells (4 directions, scene.offsets) joins them,
     * -1 when none does.
     */
    public static int computeStep(byte mode, int fromX, int fromY, int toX, int toY, int amount, SupplyNetwork scene) {
        fromX -= 56; fromY -= 28; toX -= 56; toY -= 28; // callers pass board tiles; the grid's top left is tile (56, 28)
        // grid holds a zone index for each cell, with -1 for a free cell the search may cross.
        short[] grid = scene.model.grid;
        int size = 56;
        if (fromX < 0 || fromY < 0 || fromX >= size || fromY >= size
                || toX < 0 || toY < 0 || toX >= size || toY >= size) {
            return -1;
        }
        // Row-major over the grid. For example, board tile (60, 30) is grid cell (4, 2), index 2 *
        // 56 + 4 = 116.
        int start = fromY * size + fromX;
        int goal = toY * size + toX;
        // The same cell: all of it passes, with no search.
        if (start == goal) {
            return amount;
        }
        // Breadth-first over the 56 * 56 = 3136 cells. Each cell is queued at most once, so the
        // queue never overflows.
        boolean[] seen = new boolean[size * size];
        int[] queue = new int[size * size];
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        seen[start] = true;
        // offsets holds 4 (dx, dy) pairs, that is 8 ints.
        int[] d = scene.offsets;
        while (head < tail) {
            int at = queue[head++];
            int x = at % size;
            int y = at / size;
            for (int k = 0; k < 4; k++) {
                int nx = x + d[k * 2];
                int ny = y + d[k * 2 + 1];
                if (nx < 0 || ny < 0 || nx >= size || ny >= size) {
                    continue;
                }
                int next = ny * size + nx;
                if (next == goal || grid[next] != -1 && grid[next] == grid[goal]) { // any cell of the goal's zone
                    return amount;
                }
                if (!seen[next] && (grid[next] == -1 || grid[next] == grid[start])) { // and out of the start's zone
                    seen[next] = true;
                    queue[tail++] = next;
                }
            }
        }
        // The queue ran out with no way between the two zones.
        return -1;
    }

    // ---- node lists: a NodeList links ListNodes (prev/next) from first to last;
    // walkers (NodeCursor, Chain) keep the node to return next and the
    // node returned last, so that the caller can remove the latter.

    /** Links a new node holding {@code value} at the end of {@code span}. */
    public static void addLast(Object value, NodeList span) {
        ListNode node = new ListNode();
        node.value = value;
        node.prev = span.last;
        // An empty list gets the node as its first node as well.
        if (span.last == null) {
            span.first = node;
        } else {
            span.last.next = node;
        }
        span.last = node;
        span.count++;
    }

    /** Unlinks {@code node} from {@code span}. */
    public static void removeNode(ListNode node, NodeList span) {
        // node must be in span, and count drops without a check.
        if (node.prev == null) {
            span.first = node.next;
        } else {
            node.prev.next = node.next;
        }
        if (node.next == null) {
            span.last = node.prev;
        } else {
            node.next.prev = node.prev;
        }
        // The removed node keeps no links into the list.
        node.prev = null;
        node.next = null;
        span.count--;
    }

    /**
     * Sorts the nodes of {@code span} by {@code order} (stable insertion
     * sort), so that a walk from its first node meets the values in order.
     */
    public static void appendNode(ScoreComparator order, NodeList span) {
        ListNode node = span.first;
        span.first = null;
        span.last = null;
        while (node != null) {
            ListNode following = node.next;
            ListNode after = span.last;
            // Scans back from the last node placed past every larger value. Equal values stay
            // after the ones already placed, which keeps the sort stable.
            while (after != null && order.compare(after.value, node.value) > 0) {
                after = after.prev;
            }
            node.prev = after;
            if (after == null) {
                node.next = span.first;
                span.first = node;
            } else {
                node.next = after.next;
                after.next = node;
            }
            if (node.next == null) {
                span.last = node;
            } else {
                node.next.prev = node;
            }
            node = following;
        }
    }

    public static boolean hasNext(NodeCursor walk) {
        // The walk ends when no node is left to return.
        return walk.current != null;
    }

    /** The next value of the walk; its node becomes {@code walk.previous}. */
    public static Object next(NodeCursor walk) {
        // The caller must check hasNext: at the end current is null and this throws.
        walk.previous = walk.current;
        walk.current = walk.current.next;
        return walk.previous.value;
    }

    /** The next value of the walk, leaving {@code walk.previous} as it is. */
    public static Object popNode(NodeCursor walk) {
        // previous is left as it was, so a removal still targets the node that next returned last.
        ListNode node = walk.current;
        walk.current = node.next;
        return node.value;
    }

    /** Walks a circular list: {@code walk.list} is its head node, which holds no value. */
    public static boolean hasNext(NodeIterator walk) {
        // The head node ends the walk, so a list that holds only its head is empty at once.
        return walk.cursor != walk.list;
    }

    public static Object next(NodeIterator walk) {
        walk.current = walk.cursor;
        walk.cursor = walk.cursor.next;
        return walk.current.value;
    }

    // ---- the city being played and its loading

    /**
     * Starts loading a city in {@code game}: the saved city of the save slot
     * when there is one ({@code loaded}), else a new one; its stages run from
     * 0 on the game's logic clock. The first city also makes the city
     * screen's map (Game.map), which Game stage 4 feeds and shows.
     */
    public static void startCity(Game game) {
        DataReader save = openSave(saveSlot());
        // A missing or empty save (size 0) starts a new city.
        game.loaded = save.size > 0;
        if (game.loaded) { // a saved city is continued as the kind it was saved as: its story city's index, or -1
            int story = readInt(save);
            game.cell.selected = story < 0 ? null : createCell();
            if (story >= 0)
                game.cell.selected.index = story;
        }
        // Stages restart at 0 even for a loaded city.
        game.stage = 0;
        // The game's delegate gets steps from the root's clock. It is added once, even when a city
        // starts again.
        addChild(game.delegate, session.sceneNode.root);
        // The map is made for the first city only and kept for the later ones.
        if (game.map == null) {
            // the city screen (4) with its map, which its content takes (GameScreen.initContent)
            // when the screen manager shows it; the screen's archive (3) is asked for
            // before the city's own archives, so the load queue has read it by stage 1
            GameScreen city = new GameScreen(4, 3, 0, (byte) 0);
            city.loadAssets();
            MapView map = new MapView(city);
            SceneNode root = session.sceneNode;
            initScrollbar((short) 0, (short) 0, root.width, root.height, map);
            map.region = map.art.region = map;
            game.map = map;
            // the map's board lies over it with its bounds and takes its input (Controller)
            initScrollbar((short) 0, (short) 0, root.width, root.height, map.boardState);
            map.boardState.enabled = false;
            new Controller(map.boardState);
        }
    }

    /**
     * The start screen's choice {@code choice} (0 a new city, 1 the story city the progress is at)
     * is confirmed on {@code shown}: that city starts and the screen manager puts the city
     * screen in the place of {@code shown}.
     */
    public static boolean chooseCity(int choice, GameScreen shown) {
        // Acts only once the start screen has loaded (stage 5). Before that the choice is dropped,
        // but it is still reported as taken.
        if (shown.loadStage == 5) {
            Game game = getGame();
            game.cell.selected = choice == 1 ? createCell() : null;
            if (choice == 1) {
                // The story city started is the one the progress is at.
                game.cell.selected.index = game.cell.index;
            }
            startCity(game);
            initLevel((GameScreen) game.map.target, shown, hub().scene5.actor);
        }
        return true;
    }

    /**
     * The city screen's parts, from what the city loaded (Game stage 4): its extra archive is the
     * level's, its side parts hold the rules and the level, the part group its own archive; the
     * control panel takes the screen's archive and the map, at phase 5. The screen manager waits
     * for them before it makes the city screen (Actor kind 1, state 4).
     */
    public static void fillCityScreen(GameScreen city, Game game) {
        city.leftPart = new Component(city, 2, (byte) 0);
        (city.leftPart.primary = new AssetEntry()).job = game.turns.rules.job;
        city.rightPart = new Component(city, 3, (byte) 0);
        (city.rightPart.secondary = new AssetEntry()).job = game.level.owner;
        // The part group is the left part itself, not a third part.
        city.group = city.leftPart;
        (city.asset = new AssetEntry()).job = city.screenA;
        ControlPanel panel = session.sceneNode.controller.panel;
        panel.source = city.screenA;
        panel.start = panel.end = game.map;
        panel.phase = 5;
        city.attachment = game.level.owner;
    }

    /** Random numbers of the board generation (tile picks of the zones). */
    public static java.util.Random rng = new java.util.Random();

    /** A random int from lo up to hi - 1 (lo when the range is empty). */
    public static int randomInt(int lo, int hi) {
        // An empty range returns lo rather than letting nextInt throw on a bound of 0 or less. For
        // example, randomInt(3, 6) gives 3, 4 or 5.
        if (hi <= lo) {
            return lo;
        }
        return lo + rng.nextInt(hi - lo);
    }

    /** A random int from lo to hi, both included. */
    public static int randomBetween(int lo, int hi) {
        // hi must be at least lo, or nextInt throws. For example, randomBetween(3, 6) gives 3, 4,
        // 5 or 6.
        return lo + rng.nextInt(hi - lo + 1);
    }

    /** A random short from lo to hi, both included, drawn from {@code random}. */
    public static short randomShort(short lo, short hi, java.util.Random random) {
        // hi must be at least lo, as with randomBetween.
        return (short) (lo + random.nextInt(hi - lo + 1));
    }

    /** Straight-line distance between two tiles, rounded down. */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // For example, (0, 0) to (3, 4) gives 5, and (0, 0) to (1, 1) gives 1.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    public static Level getLevel() {
        return getGame().level;
    }

    public static GameBoard getBoard() {
        return getGame().board;
    }

    public static CityState getSnapshot() {
        return getGame().snapshot;
    }

    /** The resource id of archive {@code index} of the archives numbered from {@code base}. */
    public static int resourceId(int base, int index) {
        return base + index;
    }

    /** True once the archive of the level has been read. */
    public static boolean isLevelReady(Level level) {
        // A level whose job is not made yet counts as not ready.
        return level.owner != null && isJobFinished(level.owner);
    }

    /** Story mode: a story level is selected in the game's progress. */
    public static boolean isStoryMode(Game game) {
        return game.cell.selected != null;
    }

    public static boolean isModeOne(Game game) {
        return game.mode == 1;
    }

    /** True once all loading stages of the game are done. */
    public static boolean isLoaded(Game game) {
        return game.stage == 5;
    }

    /** True once the order of the city's team is over (state 4, as RandomEvent ends a story city's order). */
    public static boolean isFinished(Game game) {
        return game.snapshot.team.state == 4;
    }

    /** True once the archive of the selected story level has been read. */
    public static boolean isCellReady(Cell progress) {
        Cell selected = progress.selected;
        // The progress must have a selected level: with none this throws.
        return selected.job != null && isJobFinished(selected.job);
    }

    /** Drops the level of {@code game} before a new one is loaded. */
    public static void resetLevel(Game game) {
        game.level = null;
    }

    /** Drops the board of {@code game} before a new one is made. */
    public static void resetBoard(Game game) {
        game.board = null;
    }

    /** Drops the turn processor of {@code game} before a new one is made. */
    public static void resetTurns(Game game) {
        game.turns = null;
    }

    /** Zeroes both buffers. */
    public static void clearBuffers(StateBuffers buffers) {
        for (int i = 0; i < buffers.keyTable.length; i++) {
            buffers.keyTable[i] = 0;
        }
        for (int i = 0; i < buffers.nonceBuffer.length; i++) {
            buffers.nonceBuffer[i] = 0;
        }
    }

    /**
     * Starts board {@code levelNumber}: its random numbers are seeded with
     * the number and all its tiles are emptied (a story map is then placed
     * on it by the caller).
     */
    public static void generateBoard(int levelNumber, boolean storyMap, GameBoard board) {
        // Seeding with the level number makes the same level draw the same random numbers each
        // time.
        board.random.setSeed(levelNumber);
        for (int i = 0; i < board.tiles.length; i++) {
            board.tiles[i] = GameBoard.EMPTY;
        }
        // The board is redrawn.
        board.dirty = true;
    }

    public static byte tileAt(int x, int y, GameBoard board) {
        // Row-major with no bounds check: (x, y) is index y * columns + x.
        return board.tiles[y * board.columns + x];
    }

    /** True when tile (x, y) of the board is empty ground. */
    public static boolean isFree(int x, int y, GameBoard board) {
        return tileAt(x, y, board) == GameBoard.EMPTY;
    }

    /** True when tile (x, y) of the current board is a wall. */
    public static boolean isBlocked(int x, int y) {
        return tileAt(x, y, getBoard()) == GameBoard.WALL;
    }

    /** Makes tile (x, y) a wall, or empty ground again when {@code open}. */
    public static void setWall(int x, int y, boolean open, GameData rules) {
        // Always changes the current board.
        GameBoard board = getBoard();
        board.tiles[y * board.columns + x] = open ? GameBoard.EMPTY : GameBoard.WALL;
        board.dirty = true;
    }

    /**
     * What stands on tile (x, y): a building or an item of the board's cells,
     * else the zone of the city's world that covers the tile, or null.
     */
    public static Object unitAt(int x, int y, UnitGrid grid) {
        Object o = grid.cells[y * GameBoard.COLUMNS + x];
        // Only tiles of the 56 x 56 build area (x 56 to 111, y 28 to 83) fall back to a zone. For
        // example, tile (60, 30) reads world.grid[2 * 56 + 4], that is grid[116].
        if (o == null && x >= 56 && x < 112 && y >= 28 && y < 84) {
            WorldState world = getWorld();
            short index = world.grid[(y - 28) * 56 + x - 56];
            if (index >= 0) {
                o = world.entities[index];
            }
        }
        return o;
    }

    /**
     * Puts story item {@code item} (36 and up) on tile (x, y): on the tile's
     * cell, in the city's buildings and in the map's objects.
     */
    public static void placeItem(byte item, int x, int y, Game game) {
        Unit unit = new Unit(game.level, item, x, y);
        // The item takes one cell. It is listed among the buildings, so saveGame writes it
        // (isStatic).
        game.turns.grid.cells[y * GameBoard.COLUMNS + x] = unit;
        addLast(unit, game.turns.state.selection.range);
        addObject(unit, game.turns.state.objects);
    }

    /**
     * Makes a zone of type {@code type} (0 CombatResolver, 1 ShieldSprite, 2
     * SpecialItem) and level {@code tier} covering w x h tiles up to (x, y),
     * and puts it in the city's world: in the zones of its type, in a free
     * slot of the zone table and on the tiles of the build area it covers.
     * Its buildings will stand in {@code grid}.
     */
    public static void spawnUnit(byte tier, byte type, int x, int y, int w, int h, UnitGrid grid) {
        BattleUnit zone;
        if (type == 0) {
            zone = new CombatResolver(tier, x, y, w, h);
        } else if (type == 1) {
            zone = new ShieldSprite(tier, x, y, w, h);
        } else {
            zone = new SpecialItem(tier, x, y, w, h);
        }
        WorldState world = getWorld();
        addLast(zone, world.lists[type]);
        short index = 0;
        // The first free slot of the zone table is taken. The table must hold one, since there is
        // no bound.
        while (world.entities[index] != null) {
            index++;
        }
        world.entities[index] = zone;
        // (x, y) is the zone's bottom right, so the zone covers x - w + 1 to x and y - h + 1 to y.
        // For example, x 60 with w 3 covers columns 58, 59 and 60.
        for (int zx = x; zx > x - w; zx--) {
            for (int zy = y; zy > y - h; zy--) {
                // The whole zone must lie in the build area, or the index falls outside the grid.
                world.grid[(zy - 28) * 56 + zx - 56] = index;
            }
        }
    }

    /** The seed of the building picks of {@code zone}: its place on the board. */
    public static int zoneSeed(BattleUnit zone) {
        // The same zone position always seeds the same building picks.
        return zone.gridY * GameBoard.COLUMNS + zone.gridX;
    }

    /** Seeds the building picks of the zone with {@code seed}. */
    public static void prepareZone(int seed, BattleUnit zone) {
        rng.setSeed(seed);
    }

    /** True when a size x size building fits with its bottom right on (x, y) of the zone. */
    public static boolean fits(int x, int y, int size, BattleUnit zone) {
        return canPlace(x, y, size, zone);
    }

    /** True when tile (x, y) is on the border of the zone. */
    public static boolean isEdge(int x, int y, BattleUnit zone) {
        // Border tiles lie on the zone's first or last column or row. For example, gridX 60 with
        // width 3 has border columns 58 and 60.
        return x == zone.gridX || y == zone.gridY
                || x == zone.gridX - zone.width + 1 || y == zone.gridY - zone.height + 1;
    }

    /**
     * Puts a building of tile type {@code tile} with its bottom right on (x, y)
     * in the zone (as the zone's growth does); {@code refresh} redraws it.
     */
    public static void setTile(int x, int y, byte tile, boolean refresh, BattleUnit zone) {
        createSample(x, (short) y, tile, refresh, zone);
    }

    /** Adds an obstacle to the list, to its tile of the board and to the map's objects. */
    public static void addObstacle(SolidTile tile, ObstacleList obstacles) {
        obstacles.tiles.addElement(tile);
        GameBoard board = getBoard();
        // The obstacle's tile becomes OBSTACLE on the board. saveGame writes it as empty land.
        board.tiles[tile.tileY * board.columns + tile.tileX] = GameBoard.OBSTACLE;
        addObject(tile, getSession().objects);
    }

    // ---- the level's tile table: entry 10 + t of the level archive
    // (Level.tiles[t]) holds the values of tile type t: 0 zone type, 1 tier,
    // 2 price, 3 size value, 4 footprint size, 5 worth, 6 edge tile (1/0),
    // 12 and 13 the needs of the two supplies (negative: consumed).

    /** Entry {@code field} of the level's menu table {@code type} (Level.cache, entries 0-9): a tile type. */
    public static byte getValueAt(int type, int field, Level level) {
        // Entries of the menu tables are tile types and are cut to a byte.
        return (byte) level.cache[type].data[field];
    }

    /** Value {@code field} of tile type {@code type}, as an int (all callers read it unscaled). */
    public static int getScaledValue(byte type, int field, boolean scaled, Level level) {
        return level.tiles[type].data[field];
    }

    /** Value {@code field} (2 price, 3 size value) of tile type {@code type}. */
    public static int countBuildings(byte type, int field, boolean scaled, Level level) {
        return getScaledValue(type, field, scaled, level);
    }

    /** Footprint size (tiles on a side) of tile type {@code type}. */
    public static int getRadiusFor(byte type, Level level) {
        return level.tiles[type].data[4];
    }

    /** Footprint size of the building type {@code type}. */
    public static int costOf(byte type, Level level) {
        return getRadiusFor(type, level);
    }

    /** The worth of the building on a tile. */
    public static int getUnitValue(Unit unit) {
        return getScaledValue(unit.side, 5, false, unit.owner);
    }

    /**
     * A random tile type of zone type {@code type} and tier {@code tier} with
     * a size x size footprint, made for the zone's edge or inside; -1 when none.
     */
    public static byte pickTile(byte type, byte tier, int size, java.util.Random random, boolean edge, Level level) {
        int found = 0;
        byte[] candidates = new byte[level.tiles.length];
        for (int t = 0; t < level.tiles.length; t++) {
            int[] v = level.tiles[t].data;
            // v[6] != 0 turns the edge field into a boolean that must equal edge.
            if (v[0] == type && v[1] == tier && v[4] == size && (v[6] != 0) == edge) {
                candidates[found++] = (byte) t;
            }
        }
        // No type matches all four fields.
        if (found == 0) {
            return -1;
        }
        // One candidate is drawn evenly among all those found.
        return candidates[random.nextInt(found)];
    }

    /**
     * The worthiest tile type of zone type {@code type}, of tier up to
     * {@code tier}, with a size x size footprint and a price within
     * {@code budget}, made for the edge or inside; -1 when none.
     */
    public static byte findBestOption(byte type, byte tier, int size, int budget, boolean edge, Level level) {
        byte best = -1;
        for (int t = 0; t < level.tiles.length; t++) {
            int[] v = level.tiles[t].data;
            // The tier may be below the zone's, and the price must fit the budget. On equal worth
            // the first type found stays, since only a larger worth replaces it.
            if (v[0] == type && v[1] <= tier && v[4] == size && v[2] <= budget && (v[6] != 0) == edge
                    && (best == -1 || v[5] > level.tiles[best].data[5])) {
                best = (byte) t;
            }
        }
        return best;
    }

    // ---- story progress and orders (Cell)

    /** A new level state cell. */
    public static Cell createCell() {
        return new Cell(1);
    }

    /** Clears a cell's order: no state, no count, flags and bytes cleared. */
    public static void resetCell(Cell cell) {
        cell.state = 0;
        cell.count = 0;
        // value is cleared to -1, not 0.
        cell.value = -1;
        if (cell.flags != null) {
            for (int i = 0; i < cell.flags.length; i++) {
                cell.flags[i] = false;
            }
        }
        if (cell.bytes != null) {
            for (int i = 0; i < cell.bytes.length; i++) {
                cell.bytes[i] = 0;
            }
        }
    }

    /** Makes {@code into} the working copy of story level {@code from} (index, archive, job). */
    public static void copyCell(Cell into, Cell from) {
        // The working copy shares the level's archive and job. They are not copied.
        into.index = from.index;
        into.archive = from.archive;
        into.job = from.job;
    }

    public static void startCell(Cell cell) {
        cell.state = 1;
    }

    public static void setCellFlag(boolean locked, Cell cell) {
        cell.locked = locked;
    }

    public static boolean isCellLocked(Cell cell) {
        return cell.locked;
    }

    /** Marks a started cell as sent to the session (state 2). */
    public static void sendCell(Cell cell) {
        cell.state = 2;
    }

    /** True once the story progress has started its level. */
    public static boolean isCellActive(Cell progress) {
        return progress.started && progress.selected != null; // a random city after a story one: none
    }

    /** True when the cell holds no order. */
    public static boolean isEmpty(Cell cell) {
        return cell.state == 0;
    }

    /** True when the cell's order is not running. */
    public static boolean isUsable(Cell cell) {
        return cell.ready;
    }

    /** Clears the child of a cell tree for a new order. */
    public static void resetChild(Cell child) {
        resetCell(child);
        // ready is set, so the child can take a new order (isUsable).
        child.ready = true;
    }

    /** Gives {@code into} the lock flag of {@code from}. */
    public static void applyFlags(Cell from, Cell into) {
        into.locked = from.locked;
    }

    /** Ends the order of a child cell. */
    public static void closeChild(Cell child) {
        child.ready = true;
        child.state = 4;
    }

    /** Counts a closed order in the cell's statistics. */
    public static void updateStatistics(Cell cell) {
        cell.count++;
    }

    /** A mailbox message of kind {@code kind} about story level {@code cell}. */
    public static int cellMessage(int kind, Cell cell) {
        // Kind in the high 16 bits, index in the low 16. For example, kind 3 with index 5 gives
        // 0x00030005.
        return kind << 16 | cell.index & 0xffff;
    }

    public static void post(int message, Mailbox box) {
        // The array doubles when full. For example, 4 slots grow to 8.
        if (box.count == box.messages.length) {
            int[] grown = new int[box.count * 2];
            System.arraycopy(box.messages, 0, grown, 0, box.count);
            box.messages = grown;
        }
        box.messages[box.count++] = message;
    }

    // ---- the city's listeners and team

    public static void attachHandler(AiTurnHandler handler, java.util.Vector listeners) {
        listeners.addElement(handler);
    }

    public static void attachMailbox(Mailbox box, java.util.Vector listeners) {
        listeners.addElement(box);
    }

    public static void attachTeam(Team team, java.util.Vector listeners) {
        listeners.addElement(team);
    }

    /** Gives the team its id and clears its order. */
    public static void setTeam(byte id, Team team) {
        team.id = id;
        // Both action and state go back to 0, so the team holds no order.
        team.action = 0;
        team.state = 0;
    }

    /** Turns the status line on or off. */
    public static void setEnabled(boolean enabled, Display line) {
        line.enabled = enabled;
        // Sets the global dirty flag rather than marking an entity.
        dirty = true;
    }

    /** Slides the control panel up by {@code -dy} pixels (down when dy > 0). */
    public static void scroll(int dy, ControlPanel panel) {
        // A negative dy slides the panel up.
        setPosition(panel.x, (short) (panel.y + dy), panel);
    }

    /** Sets the size in tiles the view shows. */
    public static void resize(int columns, int rows, BoardView view) {
        view.columns = columns;
        view.rows = rows;
    }

    // ---- the map view: tiles project to the screen as
    // x = (col - row) * 8, y = (col + row) * 4, minus the camera position

    /** The board column under map point (x, y). */
    public static int tileColumn(int x, int y) {
        // Inverse of x = (col - row) * 8 and y = (col + row) * 4. For example, col 3, row 1
        // projects to (16, 16), and (16 + 32) >> 4 gives 3 back. + binds before >>.
        return x + 2 * y >> 4;
    }

    /** The board row under map point (x, y). */
    public static int tileRow(int x, int y) {
        // (32 - 16) >> 4 gives row 1 back. The arithmetic shift rounds down, so a point just left
        // of a tile's corner gives -1, not 0.
        return 2 * y - x >> 4;
    }

    /** The selection of the current board: its selected unit is {@code listener}. */
    public static GameConfig getCurrentSelection() {
        return getBoard().selection;
    }

    /**
     * A tap at point (x, y) of the map: the tile under it (a tile is a 16 x 8 diamond drawn
     * from its corner) becomes the selection the map draws its cursor on, and the screen
     * shown places its chosen item there.
     */
    public static void pickTile(int x, int y) {
        Unit picked = new Unit();
        // The tap is moved 8 px left first, since a 16 px wide tile is drawn from its corner.
        picked.tileX = (short) tileColumn(x - 8, y);
        picked.tileY = (short) tileRow(x - 8, y);
        getCurrentSelection().listener = picked;
        // The board is redrawn so the cursor shows on the new tile.
        getBoard().dirty = true;
        // The placement goes to the screen manager's previous screen.
        hub().scene5.actor.previous.place(picked.tileX, picked.tileY);
    }

    public static SceneNode currentView() {
        return currentView;
    }

    /** True when the map has a city to show. */
    public static boolean hasDataSet(Context world) {
        return world.source != null;
    }

    /** Moves the camera to (x, y) (16.16 fixed point) and has the board redrawn. */
    public static void setPosition(int x, int y, Config camera) {
        // 16.16 fixed point. For example, 0x00018000 is 1.5.
        camera.posX = x;
        camera.posY = y;
        getBoard().dirty = true;
    }

    /** Ends a move of the camera to its target. */
    public static void finishMove(Config camera) {
        camera.mode = 0;
    }

    /** The x of an entity on the screen: its x plus the x of each of its owners. */
    public static short screenX(Entity e) {
        int x = 0;
        for (Entity p = e; p != null; p = p.owner) {
            // Sums each owner's offset up to the root. The sum is cut to a short, so totals past
            // 32767 wrap.
            x += p.x;
        }
        return (short) x;
    }

    /** The y of an entity on the screen: its y plus the y of each of its owners. */
    public static short screenY(Entity e) {
        int y = 0;
        for (Entity p = e; p != null; p = p.owner) {
            y += p.y;
        }
        return (short) y;
    }

    /**
     * Draws cursor {@code kind} (frame of the holder's sheet) on the tile of
     * the selected unit, seen from camera (camX, camY); nothing while no unit
     * is selected.
     */
    public static void drawCursor(RenderTarget target, int camX, int camY, byte kind, StateHolder holder) {
        Unit unit = holder.cache.listener;
        if (unit == null) {
            return;
        }
        // The same projection as drawTile. For example, tile (3, 1) with the camera at (0, 0)
        // draws at (16, 16).
        int x = (unit.tileX << 3) - (unit.tileY << 3) - camX;
        int y = (unit.tileX << 2) + (unit.tileY << 2) - camY;
        drawSprite(kind, target, (short) x, (short) y, (short) 0, (short) 0, false, false, holder.owner);
    }

    /** Draws icon {@code icon} of the unit sprites at (x, y). */
    public static void drawIcon(byte icon, RenderTarget target, int x, int y, UnitSprites sprites) {
        drawSprite(icon, target, (short) x, (short) y, (short) 0, (short) 0, false, false, sprites.icons);
    }

    /** Draws a unit image with its top left at (x, y). */
    public static void drawUnit(RenderTarget target, ImageTile image, int x, int y, UnitSprites sprites) {
        target.drawRegion(image, x, y, 0, 0, image.width, image.height, 0);
    }

    /**
     * The first row of {@code image}, from row {@code from} in steps of
     * {@code step}, that holds a visible pixel (the image height when none):
     * the empty space above what the image shows.
     */
    public static int extent(int from, int step, javax.microedition.lcdui.Image image) {
        int width = image.getWidth();
        int[] row = new int[width];
        // Rows are sampled every step rows. With step 1 every row is tested.
        for (int y = from; y < image.getHeight(); y += step) {
            image.getRGB(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                // Only the alpha byte is tested: a pixel counts as visible when its alpha is not
                // 0.
                if (row[x] >>> 24 != 0) {
                    return y;
                }
            }
        }
        return image.getHeight();
    }

    /**
     * True when {@code frame} is one of the {@code frames} frames of the sheet
     * and drawn at (x, y) it reaches into the renderer's clip.
     */
    public static boolean isOnScreen(Holder sheet, byte frame, int frames, int x, int y) {
        // frames keeps the frame inside codes. Fields 6 and 7 are the frame's width and height.
        if (frame < 0 || frame >= frames) {
            return false;
        }
        int base = frame << 3;
        int w = sheet.codes[base + 6];
        int h = sheet.codes[base + 7];
        RenderTarget clip = renderer;
        // An overlap test against the clip. A frame that only touches the clip's right edge (x ==
        // clipX + clipWidth) is off screen.
        return x + w > clip.clipX && x < clip.clipX + clip.clipWidth
                && y + h > clip.clipY && y < clip.clipY + clip.clipHeight;
    }

    // ---- the zone units of the world (WorldState): lists by zone type, the
    // entity table, and the entity index on each tile of the 56 x 56 build
    // area whose top left is tile (56, 28)

    /** The people in the zones of type {@code kind}: residents (0) or workers (1, 2). */
    public static int countUnits(byte kind, WorldState world) {
        int people = 0;
        for (ListNode node = world.lists[kind].first; node != null; node = node.next) {
            people += ((BattleUnit) node.value).currentX;
        }
        return people;
    }

    /** Frees the build area tiles that name {@code unit}. */
    public static void releaseCells(BattleUnit unit, WorldState world) {
        int index = -1;
        // Takes the last slot holding unit. Run this before unregisterUnit, which clears that
        // slot.
        for (int i = 0; i < world.entities.length; i++) {
            if (world.entities[i] == unit) {
                index = i;
            }
        }
        // With unit not in the table, index stays -1 and only tiles already free match, so nothing
        // changes.
        for (int x = unit.gridX; x > unit.gridX - unit.width; x--) {
            for (int y = unit.gridY; y > unit.gridY - unit.height; y--) {
                int cell = (y - 28) * 56 + x - 56;
                if (world.grid[cell] == index) {
                    world.grid[cell] = -1;
                }
            }
        }
    }

    /** Takes {@code unit} out of the entity table. */
    public static void unregisterUnit(BattleUnit unit, WorldState world) {
        for (int i = 0; i < world.entities.length; i++) {
            if (world.entities[i] == unit) {
                world.entities[i] = null;
            }
        }
    }

    /**
     * Records in each zone unit of type {@code from} the supply it dealt to
     * side {@code to} this turn (moveCounts[to - 1] sums it up).
     */
    public static void applyRelation(byte from, byte to, WorldState world) {
        NodeCursor walk = world.models[from];
        // The shared cursor is rewound to the start of the list on each call.
        walk.previous = null;
        walk.current = walk.span.first;
        while (hasNext(walk)) {
            BattleUnit unit = (BattleUnit) next(walk);
            // to is 1-based: side 1 uses slot 0.
            unit.moveCounts[to - 1] += unit.damageDealt[to - 1];
        }
    }

    /** True once the world has its influence scene. */
    public static boolean isUsable(WorldState world) {
        return world.scene != null;
    }

    // ---- saved cities

    /** The save slot in use: Snapshot "a1" or "a2" of the save scene. */
    public static Snapshot saveSlot() {
        Scene saves = hub().scene2;
        // The slot index of the save scene picks the slot used.
        return saves.buttons[saves.index];
    }

    /** A reader over the record store of the save slot (empty when there is no save). */
    public static DataReader openSave(Snapshot slot) {
        return new DataReader(slot.label, (byte) 0, 0);
    }

    /**
     * Reads a saved city into {@code game}: the story city's index or -1 (int,
     * read by startCity), level number (int), team id
     * (byte), the board's tiles (one byte each, row by row; a zone's building
     * is its tile type on the tile of its bottom right), the zones (int
     * count, then type, tier, maxX, maxY, width, height: a byte each, and its
     * people: an int), the items (int count, then item, x, y: a byte each),
     * the stats (int count, then an int each), the funds and the tax rate (an
     * int each). A zone gets its buildings back as Game stage 3 gives a story
     * zone its own.
     */
    public static void loadGame(DataReader reader, Game game) {
        // The story index is skipped here, since startCity reads it.
        readInt(reader);
        GameBoard board = game.board;
        board.levelNumber = readInt(reader);
        // The board is reseeded and emptied before its tiles are read, so its random numbers
        // follow the level number.
        generateBoard(board.levelNumber, false, board);
        initTurns(game.turns); // as a new city's turns (stage 3)
        game.snapshot.team.id = readByte(reader);
        // One byte a tile, in board order.
        for (int i = 0; i < board.tiles.length; i++) {
            board.tiles[i] = readByte(reader);
        }
        UnitGrid grid = game.turns.grid;
        for (int n = readInt(reader); n > 0; n--) {
            byte type = readByte(reader);
            byte tier = readByte(reader);
            // Coordinates and sizes are read unsigned. For example, byte 0x90 is 144, not -112.
            int x = readByte(reader) & 0xff;
            int y = readByte(reader) & 0xff;
            int w = readByte(reader) & 0xff;
            int h = readByte(reader) & 0xff;
            spawnUnit(tier, type, x, y, w, h, grid);
            // spawnUnit appends the zone last in the list of its type, so it is read back from
            // there.
            BattleUnit zone = (BattleUnit) game.turns.units.lists[type].last.value;
            for (int zx = x; zx > x - w; zx--) {
                for (int zy = y; zy > y - h; zy--) {
                    byte tile = board.tiles[zy * board.columns + zx];
                    // A non-negative tile in the zone is a building type on its bottom-right tile,
                    // where saveGame writes it. It is set back to empty before setTile lays the
                    // building.
                    if (tile >= 0) {
                        board.tiles[zy * board.columns + zx] = GameBoard.EMPTY;
                        setTile(zx, zy, tile, false, zone);
                    }
                }
            }
            // The zone's people follow its six bytes.
            zone.restore(readInt(reader));
        }
        for (int n = readInt(reader); n > 0; n--) {
            byte item = readByte(reader);
            int x = readByte(reader) & 0xff;
            int y = readByte(reader) & 0xff;
            placeItem(item, x, y, game);
        }
        ObjectStack stats = game.turns.state.board;
        int count = readInt(reader);
        // Stat i goes to slot i.
        for (int i = 0; i < count; i++) {
            setStat((byte) i, readInt(reader), stats);
        }
        game.snapshot.budget.funds = readInt(reader);
        game.snapshot.budget.taxRate = readInt(reader);
    }

    /**
     * Writes the city of {@code game} to the record store of the save slot,
     * in place of the earlier save, in the format that loadGame reads.
     */
    public static void saveGame(Game game) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // A failure of the stream or the store ends the save with nothing reported, and no record
        // is changed.
        try {
            // The order must match loadGame: story index, level, team, tiles, zones, items, stats,
            // funds, tax rate.
            out.writeInt(game.cell.selected == null ? -1 : game.cell.selected.index);
            out.writeInt(game.board.levelNumber);
            out.writeByte(game.snapshot.team.id);
            byte[] tiles = new byte[game.board.tiles.length];
            for (int i = 0; i < tiles.length; i++) { // the obstacles are scattered anew at the load
                tiles[i] = game.board.tiles[i] == GameBoard.OBSTACLE ? GameBoard.EMPTY : game.board.tiles[i];
            }
            NodeList[] zones = game.turns.units.lists;
            // Each building's type overwrites the copy at its bottom-right tile, the tile loadGame
            // reads it from.
            for (int type = 0; type < 3; type++) {
                for (ListNode n = zones[type].first; n != null; n = n.next) {
                    for (ListNode b = ((BattleUnit) n.value).terrain.range.first; b != null; b = b.next) {
                        Unit building = (Unit) b.value;
                        tiles[building.tileY * GameBoard.COLUMNS + building.tileX] = building.side;
                    }
                }
            }
            out.write(tiles);
            // The total of all three types goes before any zone.
            out.writeInt(zones[0].count + zones[1].count + zones[2].count);
            for (int type = 0; type < 3; type++) {
                for (ListNode n = zones[type].first; n != null; n = n.next) {
                    BattleUnit zone = (BattleUnit) n.value;
                    // Cut to bytes, which loadGame reads unsigned, so only values 0 to 255
                    // survive.
                    out.write(new byte[] {(byte) type, zone.unitLevel, (byte) zone.gridX, (byte) zone.gridY,
                            (byte) zone.width, (byte) zone.height});
                    out.writeInt(zone.currentX);
                }
            }
            NodeList units = game.turns.state.selection.range;
            int count = 0;
            for (ListNode n = units.first; n != null; n = n.next) {
                // Counted first, because the count goes before the items. Only items (type 36 and
                // up) are saved. Buildings come back through their zone's tiles.
                count += isStatic((Unit) n.value) ? 1 : 0;
            }
            out.writeInt(count);
            for (ListNode n = units.first; n != null; n = n.next) {
                Unit item = (Unit) n.value;
                if (isStatic(item)) {
                    out.write(new byte[] {item.side, (byte) item.tileX, (byte) item.tileY});
                }
            }
            ObjectStack stats = game.turns.state.board;
            out.writeInt(stats.count);
            for (int i = 0; i < stats.count; i++) {
                out.writeInt(getStat((byte) i, stats));
            }
            out.writeInt(game.snapshot.budget.funds);
            out.writeInt(game.snapshot.budget.taxRate);
            String name = new String(getBytes(saveSlot().label));
            // the save's one record is replaced: a write that fails keeps the city saved before
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            try {
                // Record ids start at 1, so the first save adds record 1 and later saves overwrite
                // it.
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes.toByteArray(), 0, bytes.size());
                } else {
                    store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
                }
            } finally {
                // The store is closed even when the write throws.
                store.closeRecordStore();
            }
        } catch (java.io.IOException | javax.microedition.rms.RecordStoreException e) {
        }
    }

    /** True while the current view is shown and not paused. */
    public static boolean isActive(SceneNode view) {
        return !view.clockStopped;
    }
    // ---- the city being played

    /** The city game in play (mode 2), held by the hub of the root node. */
    public static Game getGame() {
        return session.sceneNode.controller.game;
    }

    /** The state of the city's turns: its budgets, units and stats table. */
    public static Session getSession() {
        return getGame().turns.state;
    }

    /** The player's profile: the hub, with the game's options (difficulty level). */
    public static GameHub getProfile() {
        return session.sceneNode.controller;
    }

    /** The zones of the city: WorldState.entities is its zone table. */
    public static WorldState getWorld() {
        return getGame().turns.units;
    }

    /** The story progress of the city. */
    public static Cell getCell() {
        return getGame().cell;
    }

    /** The city's menu. */
    public static MenuLayer getMenu() {
        return getGame().menu;
    }

    /** True while the menu's panel is on screen. */
    public static boolean isMenuOpen(MenuLayer menu) {
        // Open means the panel exists and has an owner.
        return menu != null && menu.panel != null && menu.panel.owner != null;
    }

    /** The tutorial hint of the city: its step and its flags. */
    public static Team getHint() {
        return getSnapshot().team;
    }

    /** True when flag {@code flag} (a bit number) of the hint is set. */
    public static boolean hasFlag(byte flag, Team hint) {
        // flag is a bit number. For example, flag 3 tests the mask 0x8. << binds before &.
        return (hint.flags & 1 << flag) != 0;
    }

    /** A random number; non-negative when {@code positive}. */
    public static int nextRandom(boolean positive) {
        int r = rng.nextInt();
        // >>> 1 clears the sign bit, giving 0 to 2^31 - 1.
        return positive ? r >>> 1 : r;
    }

    public static int manhattanDistance(int x1, int y1, int x2, int y2) {
        // Used as the supply reach (spreadInfluence).
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    // ---- the stats table (OpcodeTable): 15 levels 0..255 of the city

    /** Stats 10-12 are averaged over the zones (SpecialCell). */
    public static boolean isTypeTenToTwelve(byte kind) {
        return kind >= 10 && kind <= 12;
    }

    public static boolean isSpecialStat(byte kind) {
        return isTypeTenToTwelve(kind);
    }

    /**
     * Stats whose level is worked out each turn from their value: 7 (scaled
     * to 5000) and 13, 14 (the parts of stat 9, scaled to the population);
     * the others keep the level they are set to.
     */
    public static boolean isTrackedStat(byte kind) {
        return kind == 7 || kind == 13 || kind == 14;
    }

    /**
     * The starting value of a stat: the middle level 127; stat 7 starts at the
     * value that gives level 127 on its scale of 5000.
     */
    public static int mapKeyCode(byte kind) {
        if (kind == 7) {
            // 127 * 5000 / 255 is 2490 with integer division.
            return 127 * 5000 / 255;
        }
        return 127;
    }

    /** Sets the level of stat {@code kind} with no change shown since the last turn. */
    public static void refreshSlot(byte kind, int level, OpcodeTable table) {
        DualCounter cell = table.cells[kind];
        // Both halves of the counter and the published level get the same value.
        cell.setFirst(level);
        cell.copyFirstToSecond();
        table.weights[kind] = level;
    }

    /** Copies the level of stat {@code kind} to the published levels of the table. */
    public static void publishStat(byte kind, OpcodeTable table) {
        table.weights[kind] = table.cells[kind].getFirst();
    }

    /** Level of record stat {@code kind} (5..12) of the stats table. */
    public static int getRecordStat(byte kind, OpcodeTable table) {
        return table.cells[kind].getFirst();
    }

    /** The city-wide stats of the board: 0 the population, 1 the approval. */
    public static ObjectStack getGlobalStats() {
        return getSession().board;
    }

    public static int getGlobalStat(byte kind, ObjectStack stats) {
        return getStat(kind, stats);
    }

    /** Adds the zone's level for special stat {@code sample} (10 employment, 11-12 the two supplies). */
    public static void accumulate(BattleUnit zone, SpecialCell sample) {
        int level;
        if (sample.param == 0) {
            // A percentage scaled to 0 to 255. For example, 50 gives 127, and values over 100 are
            // capped at 255.
            level = ((CombatResolver) zone).percentDone * 255 / 100;
        } else {
            // param 1 and 2 read damageWeights[0] and [1].
            level = zone.damageWeights[sample.param - 1] * 255 / 100;
        }
        if (level > 255) {
            level = 255;
        }
        sample.total += level;
        // samples counts the zones added, for the average over them.
        sample.samples++;
    }

    /**
     * Picks the supply whose buildings the special stat samples too: side 1
     * and 2 for the two supplies (stats 11 and 12), 0 for none.
     */
    public static void evaluate(WorldState units, SpecialCell sample) {
        // Stat 10 (param 0) gets side 0, that is no supply.
        sample.side = sample.param;
    }

    /**
     * Demand level 0..255 (127 balanced) for a kind of zone: how far the wanted
     * amount is above (or below) what the zones of that kind hold.
     */
    public static int combine(int have, int want) {
        // Scaled by the larger of the two. A scale of at least 1 avoids a division by 0 when both
        // are 0, which gives 127.
        int scale = have > want ? have : want;
        if (scale < 1) {
            scale = 1;
        }
        // For example, have 50, want 100 gives 127 + 50 * 127 / 100 = 190. Have 100, want 50 gives
        // 127 - 63 = 64.
        int level = 127 + (want - have) * 127 / scale;
        if (level < 0) {
            level = 0;
        }
        if (level > 255) {
            level = 255;
        }
        return level;
    }

    /** The part of a population that works in the commercial zones (the rest of the half that works, in industry). */
    public static int computeCost(int population) {
        // Integer steps. For example, 1000 people give 1000 * 50 / 100 = 500, then 500 * 40 / 100
        // = 200. population * 50 stays within int range below about 42 million.
        return population * 50 / 100 * 40 / 100;
    }

    public static int derive(int population) {
        return computeCost(population);
    }

    // ---- zones (BattleUnit) and their buildings (Unit)

    /** What a zone holds at most: its cells times its level's room per cell. */
    public static int capacityOf(BattleUnit zone) {
        return zone.cellCount * zone.getType();
    }

    /** Room left in the zone (residents or workers). */
    public static int countFreeCells(BattleUnit zone) {
        int free = capacityOf(zone) - zone.currentX;
        // Never negative, even when the zone holds more than its capacity.
        return free > 0 ? free : 0;
    }

    public static int countFreeCells(CombatResolver zone) {
        return countFreeCells((BattleUnit) zone);
    }

    /** Adds {@code amount} to the zone's value, up to its capacity. */
    public static void clampIncrease(int amount, BattleUnit zone) {
        int value = zone.currentX + amount;
        int max = capacityOf(zone);
        // Capped at the capacity. A negative amount is not floored at 0.
        zone.currentX = value > max ? max : value;
    }

    public static void clampIncrease(int amount, CombatResolver zone) {
        clampIncrease(amount, (BattleUnit) zone);
    }

    /** Takes {@code amount} from the zone's population (not below 0). */
    public static void applyDamage(int amount, CombatResolver zone) {
        int value = zone.currentX - amount;
        // Floored at 0.
        zone.currentX = value > 0 ? value : 0;
    }

    /** Both supplies reached the zone last turn. */
    public static boolean bothCountsPositive(BattleUnit zone) {
        // Both supply fields must be positive. A zone that got only one does not count.
        return zone.damageWeights[0] > 0 && zone.damageWeights[1] > 0;
    }

    /** The workers of last turn go home: the job zone is shared out anew. */
    public static void snapToGrid(int workers, SpriteUnit zone) {
        zone.currentX -= workers;
    }

    /** A zone none of whose cells is left. */
    public static boolean isDestroyed(BattleUnit zone) {
        return zone.cellCount <= 0;
    }

    /** What the zone's buildings need of supply {@code side} in all. */
    public static int getStrength(byte side, BattleUnit zone) {
        int need = 0;
        NodeCursor walk = new NodeCursor(zone.terrain.range);
        while (hasNext(walk)) {
            int v = ((Unit) next(walk)).maxRange[side];
            // Only negative entries are needs, and supplies given are skipped. For example, -3 and
            // 2 give a need of 3.
            if (v < 0) {
                need -= v;
            }
        }
        return need;
    }

    /** The worth of the zone's buildings: the jobs a job zone offers. */
    public static int getPowerPercent(BattleUnit zone) {
        int total = 0;
        NodeCursor walk = new NodeCursor(zone.terrain.range);
        while (hasNext(walk)) {
            total += getUnitValue((Unit) next(walk));
        }
        return total;
    }

    /** True when (x, y) is a cell of the zone that can be built on (no wall, no obstacle). */
    public static boolean canEnterCell(int x, int y, BattleUnit zone) {
        // The zone spans gridX - width + 1 to gridX. For example, gridX 60 with width 3 allows x
        // 58 to 60.
        if (x <= zone.gridX - zone.width || x > zone.gridX || y <= zone.gridY - zone.height || y > zone.gridY) {
            return false;
        }
        byte tile = tileAt(x, y, getBoard());
        return tile != GameBoard.WALL && tile != GameBoard.OBSTACLE;
    }

    /** Index of cell (x, y) of the zone in its bit grids. */
    public static int cellIndex(int x, int y, BattleUnit zone) {
        // Row-major from the zone's top left. For example, with bottom right (60, 40), width 3 and
        // height 2, cell (59, 40) is (59 - 58) + (40 - 39) * 3 = 4.
        return (x - (zone.gridX - zone.width + 1)) + (y - (zone.gridY - zone.height + 1)) * zone.width;
    }

    /** The building on cell (x, y), or null. */
    public static Unit findCell(int x, int y, BattleUnit zone) {
        // Reads the city's grid, so a building of another zone on the cell is returned too.
        Object o = getGame().turns.grid.cells[y * GameBoard.COLUMNS + x];
        return o instanceof Unit ? (Unit) o : null;
    }

    public static Unit findCell(int x, short y, BattleUnit zone) {
        return findCell(x, (int) y, zone);
    }

    /** True when the size x size square up to (x, y) lies in the zone on cells free of buildings. */
    public static boolean canPlace(int x, int y, int size, BattleUnit zone) {
        // Walks the square up and left from its bottom right (x, y).
        for (int cx = x; cx > x - size; cx--) {
            for (int cy = y; cy > y - size; cy--) {
                if (!canEnterCell(cx, cy, zone) || findCell(cx, cy, zone) != null) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean canPlace(int x, short y, int size, BattleUnit zone) {
        return canPlace(x, (int) y, size, zone);
    }

    /** Worth that a new building on (x, y) must pass: that of the building there now. */
    public static int getRequiredCost(int x, short y, BattleUnit zone) {
        Unit there = findCell(x, y, zone);
        return there == null ? 0 : getUnitValue(there);
    }

    /**
     * The building type a zone puts on a size x size square with {@code budget}
     * to spend: the worthiest one of its type and level that is worth more than
     * {@code required}; -1 when none.
     */
    public static byte selectBestOption(byte type, byte level, int size, int budget, int required, Level lvl) {
        // Only types made for the inside of a zone (edge false) are picked.
        byte option = findBestOption(type, level, size, budget, false, lvl);
        // The best must beat required strictly: a type only as worthy as the building there now
        // gives -1.
        if (option != -1 && getScaledValue(option, 5, false, lvl) <= required) {
            return -1;
        }
        return option;
    }

    /** Sets or clears bit {@code index}. */
    public static void setBit(int index, boolean on, BitArray bits) {
        if (on) {
            // index >> 5 picks the int and index & 31 the bit. For example, index 37 is bit 5 of
            // word 1.
            bits.bits[index >> 5] |= 1 << (index & 31);
        } else {
            bits.bits[index >> 5] &= ~(1 << (index & 31));
        }
    }

    /**
     * Puts a building of type {@code option} with its bottom-right on (x, y)
     * in the zone: on the cells of its footprint, in the zone's buildings and
     * in the city's buildings. {@code refresh} redraws its area.
     */
    public static void createSample(int x, short y, byte option, boolean refresh, BattleUnit zone) {
        Unit unit = new Unit(getLevel(), option, x, y);
        int size = unit.getCost();
        UnitGrid grid = getGame().turns.grid;
        // The footprint is size x size, up and left from (x, y), and every cell of it names the
        // same unit.
        for (int cx = x; cx > x - size; cx--) {
            for (int cy = y; cy > y - size; cy--) {
                grid.cells[cy * GameBoard.COLUMNS + cx] = unit;
                // Cells outside the zone, or on a wall or obstacle, are claimed in the city grid
                // but not in the zone's bit grid.
                if (canEnterCell(cx, cy, zone)) {
                    setBit(cellIndex(cx, cy, zone), true, zone.visitedGrid);
                }
            }
        }
        addLast(unit, zone.terrain.range);
        addLast(unit, getSession().selection.range);
        addObject(unit, getSession().objects);
        if (refresh) {
            getBoard().dirty = true;
        }
    }

    /** Removes {@code value} from the list, if it is there. */
    public static void removeValue(Object value, NodeList span) {
        for (ListNode node = span.first; node != null; node = node.next) {
            // Only the first node holding value is unlinked.
            if (node.value == value) {
                removeNode(node, span);
                return;
            }
        }
    }

    /**
     * Takes a building off the city: off the cells of its footprint, out of
     * the bit grid and the buildings of the zone {@code zone} (null for none)
     * and out of the city's buildings.
     */
    public static void removeBuilding(Unit unit, BattleUnit zone, UnitGrid grid) {
        int size = unit.getCost();
        for (int cx = unit.tileX; cx > unit.tileX - size; cx--) {
            for (int cy = unit.tileY; cy > unit.tileY - size; cy--) {
                int i = cy * GameBoard.COLUMNS + cx;
                // A cell is cleared only while it still names this unit, so a building laid over
                // part of the footprint keeps its cells.
                if (grid.cells[i] == unit) {
                    grid.cells[i] = null;
                }
                if (zone != null && canEnterCell(cx, cy, zone)) {
                    setBit(cellIndex(cx, cy, zone), false, zone.visitedGrid);
                }
            }
        }
        // With no zone, the zone's bits and list are left as they were.
        if (zone != null) {
            removeValue(unit, zone.terrain.range);
        }
        removeValue(unit, getSession().selection.range);
        removeObject(unit, getSession().objects);
        // The board is always redrawn.
        getBoard().dirty = true;
    }

    /**
     * Puts a body in the map's objects (a circular list after its head node)
     * in drawing order: by tileX + tileY, then tileX.
     */
    public static void addObject(Body body, ObjectList objects) {
        ListNode head = objects.head;
        int depth = body.tileX + body.tileY;
        ListNode after = head;
        // The body goes before the first body further back: a larger tileX + tileY, or the same
        // sum with a larger tileX. Equal keys stay in insertion order. For example, (1, 3) is
        // drawn before (3, 1).
        while (after.next != head) {
            Body b = (Body) after.next.value;
            int d = b.tileX + b.tileY;
            if (d > depth || d == depth && b.tileX > body.tileX) {
                break;
            }
            after = after.next;
        }
        ListNode node = new ListNode();
        node.value = body;
        node.prev = after;
        node.next = after.next;
        after.next.prev = node;
        after.next = node;
    }

    /** Takes a body out of the map's objects. */
    public static void removeObject(Body body, ObjectList objects) {
        ListNode head = objects.head;
        // Only the first match is unlinked.
        for (ListNode node = head.next; node != head; node = node.next) {
            if (node.value == body) {
                node.prev.next = node.next;
                node.next.prev = node.prev;
                return;
            }
        }
    }

    /** The zone whose buildings hold {@code unit}, or null. */
    public static BattleUnit zoneOf(Unit unit, WorldState units) {
        // Walks the buildings of every zone of all three types. An item (no zone) gives null.
        for (int i = 0; i < 3; i++) {
            NodeCursor walk = new NodeCursor(units.lists[i]);
            while (hasNext(walk)) {
                BattleUnit zone = (BattleUnit) next(walk);
                for (ListNode node = zone.terrain.range.first; node != null; node = node.next) {
                    if (node.value == unit) {
                        return zone;
                    }
                }
            }
        }
        return null;
    }

    /** Clears cell (x, y) of the zone when {@code clear}: the building on it is taken away. */
    public static void updateTileAt(int x, int y, boolean clear, BattleUnit zone) {
        Unit unit = findCell(x, y, zone);
        // Nothing happens without clear, or on an empty cell.
        if (clear && unit != null) {
            removeBuilding(unit, zone, getGame().turns.grid);
        }
    }

    /** True when {@code id} is one of the first {@code count} entries of {@code list}. */
    public static boolean hasStatus(int count, byte id, byte[] list) {
        for (int i = 0; i < count; i++) {
            if (list[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Adds effect {@code id} to the building. */
    public static void addStatus(byte id, Unit unit) {
        // status is the number of effects held.
        if (unit.status == unit.effects.length) {
            byte[] grown = new byte[unit.status * 2];
            System.arraycopy(unit.effects, 0, grown, 0, unit.status);
            unit.effects = grown;
        }
        unit.effects[unit.status++] = id;
    }

    /** An item placed on the map by itself (types 36 and up), not a building of a zone. */
    public static boolean isStatic(Unit unit) {
        // The same line separates items from buildings in saveGame.
        return unit.side >= 36;
    }

    /**
     * Removes a building of a zone: it gets effect 4 (removed); it is taken
     * off the city and its zone; {@code demolish} shows it being demolished
     * (mode 3) first.
     */
    public static void killUnit(Unit unit, boolean refund, boolean demolish, TurnProcessor turns) {
        // Effect 4 is set before the building is taken off.
        addStatus((byte) 4, unit);
        if (demolish) {
            // Mode 3 and a first advance(0) start the demolition before the building is removed.
            unit.mode = 3;
            unit.advance(0);
        }
        removeBuilding(unit, zoneOf(unit, turns.units), turns.grid);
    }

    /** Removes the item on cell (x, y). */
    public static void removeUnitAt(int x, int y, boolean refund, boolean demolish, UnitGrid grid) {
        Object o = grid.cells[y * GameBoard.COLUMNS + x];
        // Only the building itself is removed. With no zone given, its zone's bits and list keep
        // it.
        if (o instanceof Unit) {
            Unit unit = (Unit) o;
            addStatus((byte) 4, unit);
            removeBuilding(unit, null, grid);
        }
    }

    /** True when the building stands in the part of the map on screen. */
    public static boolean isOnScreen(Unit unit) {
        BoardView view = getBoard().view;
        // The view is half-open: tiles x to x + columns - 1.
        return unit.tileX >= view.x && unit.tileX < view.x + view.columns
                && unit.tileY >= view.y && unit.tileY < view.y + view.rows;
    }

    public static boolean isHidden(Unit unit) {
        return unit.isHidden();
    }

    /** Removed buildings take no part in the supplies. */
    public static boolean isExcluded(Unit unit) {
        return unit.isHidden();
    }

    /** What the building still needs of supply {@code side} (negative), or gives (positive). */
    public static int getDefense(byte side, Unit unit) {
        // maxRange holds a need (negative) or a supply given, and minRange what was received or
        // given out. For example, a need of -5 with 3 received gives -2.
        return unit.maxRange[side] + unit.minRange[side];
    }

    /** Level 0..255 of how much of its need of supply {@code side} the building got. */
    public static int getInfluence(byte side, Unit unit) {
        // No need (a giver, or a building without this supply) counts as fully served.
        int need = -unit.maxRange[side];
        if (need <= 0) {
            return 255;
        }
        // For example, a need of 4 with 2 received gives 2 * 255 / 4 = 127. Capped at 255 when
        // more than the need arrived.
        int level = unit.minRange[side] * 255 / need;
        return level > 255 ? 255 : level;
    }

    /** Whether the building lacks supply {@code side}: the map then draws that need's icon. */
    public static boolean hasIcon(byte side, Unit unit) {
        return unit.maxRange[side] < 0 && getDefense(side, unit) < 0;
    }

    /** The building gets -{@code amount} of supply {@code side}. */
    public static void applyDamage(byte side, int amount, Unit unit) {
        // A negative amount adds supply. The icons are worked out again for both supplies after
        // every change.
        unit.minRange[side] -= amount;
        unit.showIcons = hasIcon((byte) 0, unit) || hasIcon((byte) 1, unit);
    }

    // ---- supplies spread from the buildings that give them (SupplyNetwork)

    /**
     * Readies supply layer {@code layer} (1, 2) for sharing out: with a list
     * of buildings, its givers are gathered anew; their gifts restart at 0.
     * Layer 0 (the ways to the zones' cells) is worked out anew for every zone.
     */
    public static void refreshInfluence(byte layer, boolean gather, Selection buildings, SupplyNetwork scene) {
        // Layer 0 rebuilds the reachable cells of every zone and returns, since it has no givers.
        if (layer == 0) {
            for (int i = 0; i < 3; i++) {
                NodeCursor walk = new NodeCursor(scene.model.lists[i]);
                while (hasNext(walk)) {
                    markReachable((BattleUnit) next(walk));
                }
            }
            return;
        }
        // Layers 1 and 2 are supplies 0 and 1.
        int side = layer - 1;
        ObjectStack givers = scene.tiles[side];
        if (gather && buildings != null) {
            givers.count = 0;
            NodeCursor walk = new NodeCursor(buildings.range);
            while (hasNext(walk)) {
                Object o = next(walk);
                // A giver has a positive value for the supply and is not hidden.
                if (o instanceof Unit && ((Unit) o).maxRange[side] > 0 && !((Unit) o).isHidden()) {
                    if (givers.count == givers.items.length) {
                        // Grows by the stack's increment, not by doubling.
                        Object[] grown = newArray(givers.count + givers.increment);
                        System.arraycopy(givers.items, 0, grown, 0, givers.count);
                        givers.items = grown;
                        givers.capacity = grown.length;
                    }
                    givers.items[givers.count++] = o;
                }
            }
        }
        // Runs even without gathering, so each share-out starts from nothing given.
        for (int i = 0; i < givers.count; i++) {
            ((Unit) givers.items[i]).minRange[side] = 0;
        }
    }

    /** How far (in tiles, along the map) a giver's supply reaches. */
    public static final int SUPPLY_REACH = 24;

    /**
     * Takes up to {@code amount} of supply {@code layer} for the place (x, y)
     * from the givers in reach, nearest first; returns what it got.
     */
    public static int spreadInfluence(byte layer, int x, int y, int amount, SupplyNetwork scene) {
        int side = layer - 1;
        ObjectStack givers = scene.tiles[side];
        int got = 0;
        boolean[] used = new boolean[givers.count];
        // Greedy: each round takes the nearest unused giver that has supply left, until the amount
        // is met or no giver in reach remains. For example, with 10 wanted, a giver with 6 left
        // and then one with 8 give 6 and 4.
        while (got < amount) {
            Unit best = null;
            int bestIndex = -1;
            // The reach includes its limit: distance 24 counts, 25 does not.
            int bestDistance = SUPPLY_REACH + 1;
            for (int i = 0; i < givers.count; i++) {
                Unit giver = (Unit) givers.items[i];
                int d = manhattanDistance(x, y, giver.tileX, giver.tileY);
                // Strict <, so among givers at the same distance the first listed wins.
                if (!used[i] && d < bestDistance && giver.maxRange[side] > giver.minRange[side]) {
                    best = giver;
                    bestIndex = i;
                    bestDistance = d;
                }
            }
            if (best == null) {
                break;
            }
            // A giver is used once a call, even when it had more than was taken.
            used[bestIndex] = true;
            int take = best.maxRange[side] - best.minRange[side];
            if (take > amount - got) {
                take = amount - got;
            }
            best.minRange[side] += take;
            got += take;
        }
        return got;
    }

    /** Marks the zone's cells that can be reached from its first cell over cells that can be built on. */
    public static void markReachable(BattleUnit zone) {
        BitArray reach = zone.reachableGrid;
        for (int i = 0; i < reach.bits.length; i++) {
            reach.bits[i] = 0;
        }
        int left = zone.gridX - zone.width + 1;
        int top = zone.gridY - zone.height + 1;
        // If the top-left cell cannot be built on, nothing is reachable.
        if (!canEnterCell(left, top, zone)) {
            return;
        }
        // Each cell is pushed at most once, since its bit is set as it is pushed, so width *
        // height entries suffice.
        int[] stack = new int[zone.width * zone.height];
        int n = 0;
        stack[n++] = 0;
        setBit(0, true, reach);
        while (n > 0) {
            int index = stack[--n];
            int cx = left + index % zone.width;
            int cy = top + index / zone.width;
            for (int d = 0; d < 4; d++) {
                int nx = cx + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int ny = cy + (d == 2 ? 1 : d == 3 ? -1 : 0);
                // canEnterCell also rejects cells outside the zone, which bounds the search.
                if (canEnterCell(nx, ny, zone)) {
                    int ni = cellIndex(nx, ny, zone);
                    if (!isBitSet(ni, reach)) {
                        setBit(ni, true, reach);
                        stack[n++] = ni;
                    }
                }
            }
        }
    }

    // ---- turns

    /**
     * Links the turn state of a new city: the stats record reads the stats
     * table, and its world walks the city's buildings (model 0); the zones
     * get their supply map; the player and its counterpart in orders.
     */
    public static void initTurns(TurnProcessor turns) {
        WorldState buildings = new WorldState();
        // The city's building list is shared, not copied: model 0 walks the same nodes the city
        // adds to.
        buildings.lists[0] = turns.state.selection.range;
        buildings.models[0].span = buildings.lists[0];
        turns.stats.world = buildings;
        turns.stats.chunk = turns.state.score;
        turns.units.scene = new SupplyNetwork(turns.units, turns.state.display);
        Participant player = new Participant();
        Participant counterpart = new Participant();
        // Each participant points at the other.
        player.sibling = counterpart;
        counterpart.sibling = player;
        player.ready = true;
        // Only the player is stored, and the counterpart is reached through sibling.
        getGame().participant = player;
    }

    // ---- the city's clock

    /** Milliseconds of play in a turn of the city. */
    public static final int TURN_TIME = 5000;

    /**
     * Steps the city by {@code elapsed} ms of the game loop's time: the event
     * source and the session's listeners get the tick (onKeyPressed, then
     * onKeyReleased); each time a turn's time is full, the turn starts
     * (onShow) and ends (onHide) for the turns, the events, the budget and the
     * session's listeners.
     */
    public static void passTime(int elapsed, Game game) {
        TurnProcessor turns = game.turns;
        CityState snap = game.snapshot;
        java.util.Vector attached = turns.state.listeners;
        // The three fixed listeners come first, then the session's in their order at this call. A
        // listener added during the call waits for the next one.
        Object[] listeners = new Object[attached.size() + 3];
        listeners[0] = turns;
        listeners[1] = snap.events;
        listeners[2] = snap.budget;
        for (int i = 0; i < attached.size(); i++) {
            listeners[i + 3] = attached.elementAt(i);
        }
        // Each listener gets both calls before the next listener gets any.
        for (int i = 0; i < listeners.length; i++) {
            ((InputListener) listeners[i]).onKeyPressed(elapsed);
            ((InputListener) listeners[i]).onKeyReleased(elapsed);
        }
        turns.time += elapsed;
        // At most one turn a call. For example, 12000 ms at once from 0 leaves 7000 for the next
        // call.
        if (turns.time >= TURN_TIME) {
            turns.time -= TURN_TIME;
            // Every listener sees the turn start before any sees it end.
            for (int i = 0; i < listeners.length; i++) {
                ((InputListener) listeners[i]).onShow();
            }
            for (int i = 0; i < listeners.length; i++) {
                ((InputListener) listeners[i]).onHide();
            }
        }
    }

    // ---- random events (RandomEvent)

    /** How long (ms) an event runs before it strikes. */
    public static final int EVENT_TIME = 5000;

    public static boolean isExpired(RandomEvent event) {
        return event.elapsed >= EVENT_TIME;
    }

    /**
     * Starts an event of the city's event source: random events stay
     * {@code enabled} or are stopped until the event is over; the next one
     * comes after 8 turns at the soonest.
     */
    public static void setActive(boolean enabled, RandomEvent events) {
        events.enabled = enabled;
        // A partner is made on every call, so isLocked reads true from now on.
        events.partner = new RandomEvent(enabled);
        events.cooldown = 8;
    }

    public static void attachCountdown(CountdownListener countdown, java.util.Vector listeners) {
        listeners.addElement(countdown);
    }

    /** The countdown after an event ran out: it stops and random events start again. */
    public static void startTimer(CountdownListener countdown) {
        // -1 marks the countdown as stopped. Off the session's listeners, passTime no longer calls
        // it.
        countdown.remaining = -1;
        getSession().listeners.removeElement(countdown);
        getSnapshot().events.enabled = true;
    }

    // ---- orders between participants (AiTurnHandler)

    public static Participant getCurrentParticipant() {
        return getGame().participant;
    }

    public static Participant getPlayer() {
        return getGame().participant;
    }

    public static int getKind(Participant p) {
        return p.kind;
    }

    public static boolean isCompleted(Participant p) {
        return p.mode == 1;
    }

    /** Works on an order slot. */
    public static boolean isBusy(Participant p) {
        return p.slot != -1;
    }

    /** May not send its request this turn. */
    public static boolean isBlocked(Participant p) {
        return !p.ready;
    }

    /** Takes part in an order (any mode but idle). */
    public static boolean isActive(Participant p) {
        return p.mode != 0;
    }

    /** The player has no penalty. */
    public static boolean isReady(PlayerStats stats) {
        return stats.modifier <= 0;
    }

    public static boolean hasPendingCommand(AiTurnHandler handler) {
        return handler.pendingCommand != -1;
    }

    /** Makes tool {@code code} the handler's command and performs it. */
    public static void runCommand(byte code, AiTurnHandler handler) {
        // Each call makes a new command, which replaces the handler's context.
        Command command = new Command(code);
        handler.context = command;
        command.perform();
    }

    /** The order is still being changed by the player. */
    public static boolean isPending(ActionMarker order) {
        return order.dirty;
    }

    public static void showMessage(int message, Display display) {
        display.message = message;
        dirty = true;
    }

    // ---- the budget (ExperienceCounter)

    /** Sets the funds, not below 0. */
    public static void clampValue(int funds, ExperienceCounter budget) {
        // Floored at 0.
        budget.funds = funds > 0 ? funds : 0;
    }

    /** Taxes of a turn: the population times the tax rate. */
    public static int computeIncome(ExperienceCounter budget) {
        // For example, a population of 2000 at a rate of 7 gives 2000 * 7 / 100 = 140.
        return getGlobalStat((byte) 0, getGlobalStats()) * budget.taxRate / 100;
    }

    /** The turn's five expenses in all. */
    public static int sumFive(ExperienceCounter budget) {
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            sum += budget.history[i];
        }
        return sum;
    }

    // ---- the map's tiles (MapArt: the art job, the tile sheets, the view and its board)

    /** The map can be drawn: its tile art is loaded and it has a board. */
    public static boolean isReady(MapArt state) {
        return state.panel != null && isJobFinished(state.panel) && state.view != null;
    }

    /**
     * Draws tile (col, row) of the board, seen from (scrollX, scrollY):
     * empty ground and walls from sheet 0 (frames 0 and 1), the ground of an
     * obstacle from sheet 0 frame 2, tile type t from sheet 1 + t / 16 frame
     * t % 16; a tile covered by a larger tile draws nothing.
     */
    public static void drawTile(RenderTarget target, int col, int row, int scrollX, int scrollY, MapArt state) {
        byte tile = tileAt(col, row, state.view);
        int sheet;
        int frame;
        // For example, tile type 37 draws from sheet 1 + 37 / 16 = 3, frame 37 % 16 = 5.
        if (tile >= 0) {
            sheet = 1 + tile / 16;
            frame = tile % 16;
        } else if (tile == GameBoard.COVERED) {
            return;
        } else {
            sheet = 0;
            frame = tile == GameBoard.WALL ? 1 : tile == GameBoard.OBSTACLE ? 2 : 0;
        }
        // For example, tile (2, 5) with scroll (0, 0) draws at (-24, 28).
        int x = (col << 3) - (row << 3) - scrollX;
        int y = (col << 2) + (row << 2) - scrollY;
        drawSprite(frame, target, (short) x, (short) y, (short) 0, (short) 0, false, false, state.sprites[sheet]);
    }

    /**
     * A building on screen changed (being built or demolished): its part of
     * the map is drawn again; a demolition that finishes frees its cells.
     */
    public static void updateArea(int x, int y, boolean now, boolean finishing, Object[] cells) {
        if (finishing) {
            // Every cell naming the same unit is freed, so the whole footprint goes. x and y only
            // pick the unit.
            Object unit = cells[y * GameBoard.COLUMNS + x];
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] == unit) {
                    cells[i] = null;
                }
            }
        }
        // The board is redrawn even when nothing finishes.
        getBoard().dirty = true;
    }

    /** A building off screen changed: a demolition that finishes frees its cells. */
    public static void updateCell(Unit unit, boolean finishing, boolean quiet, UnitGrid grid) {
        if (finishing) {
            // Scans the whole grid for the unit's cells.
            for (int i = 0; i < grid.cells.length; i++) {
                if (grid.cells[i] == unit) {
                    grid.cells[i] = null;
                }
            }
        }
    }
    /** Start coordinate of a search that has not started yet (no grid cell has it). */
    public static final int defaultStart = Integer.MIN_VALUE;

    // ---- build panels: rows (categories) and slots of a SlotContainer

    /** Index, among the container's right slots, of the first slot of row {@code row}. */
    public static int slotAt(int row, SlotContainer c) {
        int index = 0;
        // Rows below leftCount() hold no right slots. For example, with leftCount() 1 and
        // states[1..3] of 3, 4, 2, row 3 starts at right slot 3 + 4 = 7.
        for (int r = c.leftCount(); r < row; r++)
            index += c.layout.states[r];
        return index;
    }

    /** Column (index inside its row) of the container's pending slot; -1 when none is pending. */
    public static int currentColumn(SlotContainer c) {
        if (c.pendingIndex < 0)
            return -1;
        // For example, pending slot 8 in a row that starts at 7 is column 1.
        return c.pendingIndex - slotAt(c.getActiveIndex(), c);
    }

    /** Number of slots of the active row after the pending one; -1 when no slot is pending. */
    public static int getRemaining(SlotContainer c) {
        if (c.pendingIndex < 0)
            return -1;
        // For example, row size 2 with column 1 leaves 2 - 1 - 1 = 0 slots after it.
        return c.layout.states[c.getActiveIndex()] - currentColumn(c) - 1;
    }

    /** State of a slot: 0 new, 1 locked, 2 just unlocked, 3 available. */
    public static byte stateOf(int row, int column, SlotContainer c) {
        return c.layout.cells[row][column];
    }

    /** Sets the state of a slot and marks its switch dirty. */
    public static void setState(int row, int column, byte state, SlotContainer c) {
        c.layout.cells[row][column] = state;
        // Only rows from leftCount() on have right switches. The state of a hidden row changes
        // with no repaint.
        if (row >= c.leftCount()) {
            SwitchItem slot = c.rightSlots[slotAt(row, c) + column];
            if (slot != null)
                markDirty(slot);
        }
    }

    /** The state of slot {@code slot} of row {@code type}, as stateOf: 1 when it is locked. */
    public static int canPlaceIndex(int type, int slot, SlotContainer c) {
        return stateOf(type, slot, c);
    }

    /**
     * Builds the container's layout again from its view: the right switches
     * carry their row in {@code kind}; a row hidden by leftCount() holds the
     * switches the view leaves out. Slot states are kept where a row keeps its size.
     */
    public static void buildLayout(SlotContainer c) {
        int rows = c.leftCount() + c.rightCountOf();
        LayoutTable t = c.layout;
        // Made once. Later calls reuse the table and keep the states of rows whose size is
        // unchanged.
        if (t == null)
            c.layout = t = new LayoutTable(rows);
        int[] counts = new int[rows];
        SwitchItem[] extras = c.view.extras;
        if (c.leftCount() > 0)
            counts[0] = extras.length - c.stackCount();
        for (int j = 0; j < c.stackCount(); j++) {
            SwitchItem s = extras[j];
            // A switch whose row is out of range counts in no row.
            if (s != null && s.kind >= 0 && s.kind < rows)
                counts[s.kind]++;
        }
        for (int r = 0; r < rows; r++) {
            byte[] old = t.cells[r];
            // A row that changes size keeps the states of its first slots, and new slots start at
            // 0 (new).
            if (old == null || old.length != counts[r]) {
                byte[] cells = new byte[counts[r]];
                if (old != null)
                    System.arraycopy(old, 0, cells, 0, old.length < cells.length ? old.length : cells.length);
                t.cells[r] = cells;
            }
            t.states[r] = counts[r];
        }
    }

    /**
     * Makes slot {@code slot} (index among the right slots) the pending one and shows its details; -1 (a switch
     * of the slot sheet that is no slot, one of its controls) leaves none pending and shows the row's slots again.
     */
    public static void selectSlot(int slot, SlotContainer c) {
        c.pendingIndex = slot;
        EntityFactory info = c.view.sheets[2];
        // -1 hides the details and refreshes the whole panel. slotState is 4 here and 6 while a
        // slot is pending.
        if (slot < 0) {
            c.slotState = 4;
            setVisible(false, info);
            refreshScreen(c.view);
            return;
        }
        c.slotState = 6;
        setVisible(true, info);
        // The details sheet keeps its x and moves to y 259.
        applyFrame(info.x, (short) 259, info);
        c.refreshSlots();
    }

    /**
     * Shows the container's state in its view: the left switches (the active
     * one switched on), the right switches of the active row laid out in rows
     * of 52 px cells on the second sheet, and the pending slot's details.
     */
    public static void refreshScreen(PlayScreen view) {
        SlotContainer c = view.config;
        // The layout is made on the first refresh.
        if (c.layout == null)
            buildLayout(c);
        for (int i = 0; i < c.rightCountOf(); i++) {
            SwitchItem s = view.items[i];
            c.leftSlots[i] = s;
            if (s != null)
                setSwitched(i == c.activeIndex, s);
        }
        int row = c.getActiveIndex();
        int first = 0;
        int count = 0;
        if (row >= 0) {
            first = slotAt(row, c);
            count = c.layout.states[row];
        }
        short x = 7;
        short y = 43;
        for (int j = 0; j < c.stackCount(); j++) {
            SwitchItem s = view.extras[j];
            c.rightSlots[j] = s;
            if (s == null)
                continue;
            // Only the active row's switches are shown. The others are hidden and keep their
            // place.
            boolean shown = j >= first && j < first + count;
            setVisible(shown, s);
            if (shown) {
                // A row wraps once x passes 215. Cells at x 7, 59, 111, 163 and 215 fill a row,
                // five a row, each row 52 px below the last.
                if (x > 215) {
                    y += 52;
                    x = 7;
                }
                // Reparented only when needed.
                if (s.owner != view.sheets[1])
                    s.setOwner(view.sheets[1]);
                setPosition(x, y, s);
                x += 52;
            }
        }
        if (row >= 0 && c.pendingIndex >= 0)
            view.onResize(row, c.pendingIndex - first);
        markDirty(view);
    }

    /** The shop's active row, counting the rows it hides; -1 when none is active. */
    public static byte getAdjustedFrame(ShopPanel p) {
        if (p.activeIndex < 0)
            return -1;
        // For example, with one hidden row, active row 2 is row 3.
        return (byte) (p.activeIndex + p.leftCount());
    }

    /** Whether the device has a touch screen (pointer events on the game canvas). */
    public static boolean isTouchMode() {
        // Before the canvas exists, this reads as no touch screen.
        return canvas != null && canvas.hasPointerEvents();
    }

    /** Whether the shop shows all its rows: on a touch screen, where the first row is usable. */
    public static boolean isCompact() {
        return isTouchMode();
    }

    // ---- build panels: popups, frames and labels

    /** Sets the popup's anchor: its width and the height of its strip above the content. */
    public static void setAnchor(short x, short y, PopupPanel pp) {
        pp.anchorX = x;
        pp.anchorY = y;
        markDirty(pp);
    }

    /**
     * Shows the popup on the scene, in front: sized to its anchor width and
     * its content below the anchor strip, the frame drawn around all of it.
     */
    public static void showPanel(PopupPanel pp) {
        // A popup with no owner is put on the root. One that has an owner stays where it is.
        if (pp.owner == null)
            pp.setOwner(session.sceneNode);
        // The height is the anchor strip plus the content. For example, anchorY 20 and content 80
        // give 100.
        short height = pp.anchorY;
        Widget content = pp.content;
        if (content != null) {
            setPosition((short) 0, pp.anchorY, content);
            setVisible(true, content);
            height += content.height;
        }
        pp.width = pp.anchorX;
        pp.height = height;
        MapRenderer frame = pp.frame;
        // The frame covers the whole popup in its own space, from (0, 0).
        frame.x = 0;
        frame.y = 0;
        frame.width = pp.width;
        frame.height = pp.height;
        setVisible(true, pp);
        pp.bringToFront();
        markDirty(pp);
    }

    /** Puts {@code w} in the frame box {@code box} in place of its previous content. */
    public static void setFrameContent(Widget w, EntityFactory box) {
        Widget old = box.content;
        // The old content is detached only while it still belongs to this box. The same widget set
        // again stays attached.
        if (old != null && old != w && old.owner == box)
            old.setOwner((Widget) null);
        box.content = w;
        if (w != null)
            w.setOwner(box);
        markDirty(box);
    }

    /** Lays out the label's text again (from its first line) and repaints it. */
    public static void refreshLabel(Sprite s) {
        if (s.width > 0)
            refreshSprite(s);
        markDirty(s);
    }

    /** Resizes a label and lays its text out again in the new width. */
    public static void resizeTo(short width, short height, Sprite s) {
        s.width = width;
        s.height = height;
        if (s.active && s.width > 0)
            refreshSprite(s);
        markDirty(s);
    }

    /** Digits of a number, with a comma between groups of three when {@code grouped}. */
    public static String numberText(int value, boolean grouped) {
        // The digits of the absolute value, with the sign put in front. For example, -1234567
        // grouped gives -1,234,567.
        String digits = Integer.toString(value < 0 ? -value : value);
        StringBuffer text = new StringBuffer();
        if (value < 0)
            text.append('-');
        for (int i = 0; i < digits.length(); i++) {
            // A comma goes before a digit that has a multiple of three digits from it to the end.
            if (grouped && i > 0 && (digits.length() - i) % 3 == 0)
                text.append(',');
            text.append(digits.charAt(i));
        }
        return text.toString();
    }

    /** Text of a number, with a comma between groups of three digits when {@code grouped}. */
    public static CharString formatNumber(int value, boolean grouped) {
        CharString out = new CharString('\0');
        appendText(numberText(value, grouped), out);
        return out;
    }

    /** Price label text of {@code price}: the money sign and the number, grouped when {@code grouped}. */
    public static CharString computeCost(int price, boolean grouped) {
        CharString out = new CharString('\0');
        appendText("$" + numberText(price, grouped), out);
        return out;
    }

    /** Index of an order cell (the cell the menu panel acts on). */
    public static int cellIndex(Cell cell) {
        return cell.index;
    }

    /** The city's budget rate: the taxes of a turn. */
    public static int getRate(ExperienceCounter budget) {
        return computeIncome(budget);
    }

    /** The city's funds. */
    public static int getTotal(ExperienceCounter budget) {
        return budget.funds;
    }

    /** Whether the city's event settings are locked: an event is under way. */
    public static boolean isLocked(RandomEvent events) {
        return events.partner != null;
    }

    /** The city's stats shown in the shop: its budget and its events. */
    public static CityState getStats() {
        return getSnapshot();
    }

    /**
     * Text {@code field} (0 title, 1 description, 2 locked description) of
     * building {@code index} in the text archive {@code job}: three texts a
     * building, after the last text the code names there (335: 249-253 and
     * 288-291, 334/335 the tools' texts, 292-303 the shop sheet's titles).
     */
    public static CharString lookupTitle(Job job, byte index, int field) {
        // For example, building 2, field 1 reads entry 336 + 6 + 1 = 343.
        return (CharString) getChild(336 + index * 3 + field, job.reader);
    }

    // ---- the shop's info pipeline (touch screens)

    /** One text sprite for each of the pipeline's texts. */
    public static int poolCountOf(Pipeline p) {
        return p.tables.length;
    }

    /** Reads the pipeline's texts from its archive and makes a text sprite for each. */
    public static void attachPipeline(Pipeline p) {
        TreeNode node = p.origin.reader;
        for (int i = 0; i < p.tables.length; i++)
            p.tables[i] = (CharString) getChild(i, node);
        // The line height is font metric [1], so the font must have loaded.
        int line = getFont().extra.values[1];
        for (int i = 0; i < p.pools.length; i++) {
            p.pools[i] = new Sprite();
            // Sprites 0 to 2 go on bufferA, 3 to 5 on bufferB, and the rest on bufferC.
            p.pools[i].setOwner(i < 3 ? p.bufferA : i < 6 ? p.bufferB : p.bufferC);
            // one under the other, below the title of the sheet that shows them
            drawSprite((short) 8, (short) (24 + line * i), (short) 258, (short) line, p.pools[i]);
        }
    }

    /** Empties the pipeline's text sprites and takes its nodes off the widget they showed in. */
    public static void resetPipeline(Pipeline p) {
        CharString empty = new CharString('\0');
        for (int i = 0; i < p.pools.length; i++)
            if (p.pools[i] != null)
                setText(empty, p.pools[i]);
        p.bufferA.setOwner((Widget) null);
        p.bufferB.setOwner((Widget) null);
        p.bufferC.setOwner((Widget) null);
        p.cursor = null;
    }

    /** Shows the pipeline's three nodes in widget {@code w}. */
    public static void bindPipeline(Widget w, Pipeline p) {
        p.cursor = w;
        p.bufferA.setOwner(w);
        p.bufferB.setOwner(w);
        p.bufferC.setOwner(w);
    }

    /** Puts the pipeline's texts in its text sprites and repaints the widget it shows in. */
    public static void flushPipeline(Pipeline p) {
        for (int i = 0; i < p.pools.length; i++)
            if (p.pools[i] != null && p.tables[i] != null)
                setText(p.tables[i], p.pools[i]);
        if (p.cursor != null)
            markDirty(p.cursor);
    }

    /** Takes the pipeline down: its nodes off, its sprites and texts dropped, its archive released. */
    public static void detachPipeline(Pipeline p) {
        resetPipeline(p);
        for (int i = 0; i < p.pools.length; i++) {
            if (p.pools[i] != null)
                p.pools[i].setOwner((Widget) null);
            p.pools[i] = null;
        }
        for (int i = 0; i < p.tables.length; i++)
            p.tables[i] = null;
        if (p.origin != null) {
            // The archive is released once and its reference dropped, so a second call does not
            // release it again.
            releaseJob(p.origin);
            p.origin = null;
        }
    }

    // ---- build panels: the two containers

    /**
     * Builds the position panel's layout again and restarts the counts it
     * takes at the end of a turn: units of sides 36-50 and revealed tiles.
     */
    public static void refreshPanel(PositionPanel p) {
        buildLayout(p);
        for (int i = 0; i < p.counts.length; i++)
            p.counts[i] = 0;
        p.changed = 0;
    }

    /**
     * Builds the shop's grid again: its layout from its view, every slot
     * available, and the shop usable while the city's options are not locked.
     */
    public static void paintGrid(ShopPanel p) {
        buildLayout(p);
        LayoutTable t = p.layout;
        // Every slot is set to 3 (available), whatever state it kept.
        for (int r = 0; r < t.states.length; r++)
            for (int i = 0; i < t.states[r]; i++)
                t.cells[r][i] = 3;
        // The shop is usable only while no event locks the city's options.
        p.active = !isLocked(getStats().events);
    }

    /** Whether the shop can act on its chosen slot now. */
    public static boolean canMove(ShopPanel p) {
        return p.active;
    }

    /** Whether a board tile has been revealed (is not covered). */
    public static boolean isRevealed(byte tile) {
        return tile != GameBoard.COVERED;
    }

    /** Whether slot {@code slot} of row {@code row} of panel kind {@code kind} (0: the position panel) is unlocked. */
    public static boolean isUnlocked(byte kind, byte row, int slot, int[] unlocks) {
        // Nine rows a kind, one int a row, one bit a slot. For example, kind 0, row 2, slot 5
        // tests bit 5 of unlocks[2].
        return (unlocks[kind * 9 + row] >> slot & 1) != 0;
    }

    /** The current board. */
    public static GameBoard board() {
        return getBoard();
    }

    /** The cell picked on the map. */
    public static GameHub.Pick currentSelection() {
        return session.sceneNode.controller.selection;
    }

    /** Text id of entry {@code index} after the entry that text id {@code base} names (entry in bits 16-30). */
    public static int labelFor(int base, int index) {
        // For example, labelFor(b, 3) is b + 0x30000.
        return base + (index << 16);
    }

    /** Text id {@code value} entries after {@code base}: the text a StateHandler shows for its value. */
    public static int advanceSeed(int base, int value) {
        return labelFor(base, value);
    }

    /** The game in play, as the position panel reads it at the end of its loading. */
    public static Game gameState() {
        return getGame();
    }

    /** The turn session of the game in play: its units picked for the turn's work. */
    public static Session currentScene() {
        return getSession();
    }

    /** Whether the build panel's slots lock and unlock in the game in play: in a story level. */
    public static boolean allowsUnlock(Game game) {
        return isStoryMode(game);
    }

    /**
     * Whether slot {@code slot} of row {@code row} of the build panel (kind 0) stays locked in the story city:
     * entry 2 of the story map's archive gives each slot's requirement: 0 none (open from the start), n > 0
     * a population of n, -t a special building of tile type t standing in the city (the panel's counts).
     */
    public static boolean meetsRequirement(byte kind, byte row, int slot, GameHub.Pick pick) {
        Game game = getGame();
        PositionPanel panel = ((GameScreen) game.map.target).panels.positionPanel;
        // Indexed by the slot's place among the right slots, so entry 2 lists every slot of every
        // row in order.
        int need = ((IntBuffer) getEntry(2, game.cell.selected.archive)).data[slotAt(row, panel) + slot];
        // For example, -40 is tile type 40, counted in panel.counts[40 - 36], that is counts[4].
        // true means the slot stays locked.
        return need > 0 ? getStat((byte) 0, game.turns.state.board) < need : need < 0 && panel.counts[-need - 36] == 0;
    }

    /** The library the localized texts of the panels are loaded from. */
    public static ScreenData getDnC() {
        return getLoadData();
    }

    /** The library the position panel's texts are asked for from. */
    public static ScreenData getScreenData() {
        return getLoadData();
    }

    /** The widget of the game in play (its input delegate). */
    public static Delegate getDnD() {
        return getGame().delegate;
    }

    /** The first cell of the city's story. */
    public static Cell getCurrentEntry() {
        return session.sceneNode.controller.layout.cellRoot;
    }

    /** The status line of the city screen. */
    public static Display statusBar() {
        return session.sceneNode.controller.display;
    }

    /** Selects child {@code index} of the list {@code node}. */
    public static void setSelection(SceneNode node, int index) {
        if (node.selected != index) {
            node.selected = index;
            markDirty(node);
        }
    }

    /** Whether the control panel waits for a link too. */
    public static boolean hasLink(ControlPanel panel) {
        return panel.linked;
    }

    // ---- the city's parameters (CityState.config) and the board dialog

    /** Brings the set up to date with its stamps: their number, shown when there are any. */
    public static void refreshParams(ParamSet p) {
        p.depth = p.mask.count;
        // Shown only while it holds at least one stamp.
        p.visible = p.depth > 0;
    }

    /** Applies the set: it is enabled and the board is drawn again with it. */
    public static void applyParams(ParamSet p) {
        p.enabled = true;
        getBoard().dirty = true;
    }

    /** Shows the number of the stamps in the board dialog's grid text. */
    public static void bindBoard(ObjectStack stamps, BoardState board) {
        setText(formatNumber(stamps.count, false), board.grid);
    }

    // ---- the sheets of a slot panel (its three sliding panels)

    /** Readies a sheet for its view's content: its title and price empty, its marker hidden. */
    public static void loadSheet(EntityFactory sheet) {
        CharString empty = new CharString('\0');
        setText(empty, sheet);
        setText(empty, sheet.priceLabel);
        setVisible(false, sheet.marker);
    }

    /** Takes the sheet back to rest: no framed content, its title from its first line. */
    public static void resetSheet(EntityFactory sheet) {
        setFrameContent((Widget) null, sheet);
        sheet.position.step = 0;
        markDirty(sheet);
    }

    /** Gives the sheet its width (274: the screen less a margin of 23 each side). */
    public static void setHeight(short width, EntityFactory sheet) {
        // An unchanged width asks for no repaint.
        if (sheet.width == width)
            return;
        markDirty(sheet);
        sheet.width = width;
        markDirty(sheet);
    }

    /** Lets the sheet's content go: its framed content off, its texts empty. */
    public static void disposeSheet(EntityFactory sheet) {
        resetSheet(sheet);
        loadSheet(sheet);
    }

    /** Gives the panel view its size. */
    public static void setSize(short width, short height, PlayScreen view) {
        markDirty(view);
        view.width = width;
        view.height = height;
        markDirty(view);
    }
    // Data readers (DataReader): type 0 reads a record store, type 1 a memory
    // buffer, type 3 the resource stream of an archive library split into part
    // files name + "0", name + "1", ....
    // Types 0 and 1 read buffer[pos] up to size. Type 3 reads the current part
    // file: offset is the part size, limit the current part's number, bytesRead
    // the position in the whole (concatenated) library, length the position
    // where the next part starts and pos the library's total size.

    /**
     * Opens the record store {@code name} for {@code r} and reads all its
     * records, in record id order, into the reader's buffer. Mode 0 only opens
     * an existing store; any other mode creates it when missing. The buffer
     * holds at least {@code size} bytes; a missing or empty store gives an
     * empty reader (size 0, at its end).
     */
    public static void openStore(CharString name, byte mode, int size, DataReader r) {
        r.name = new CharString(name);
        r.flags = mode;
        r.limit = size;
        r.pos = 0;
        r.size = 0;
        // At least size bytes, grown when the records need more.
        byte[] data = new byte[size];
        // A store that cannot be opened leaves the reader empty.
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(
                    new String(getBytes(name)), mode != 0);
            try {
                int next = store.getNextRecordID();
                // Record ids run from 1 to getNextRecordID - 1. A deleted id throws
                // InvalidRecordIDException and is skipped.
                for (int id = 1; id < next; id++) {
                    byte[] record;
                    try {
                        record = store.getRecord(id);
                    } catch (javax.microedition.rms.InvalidRecordIDException e) {
                        continue;
                    }
                    if (record == null) {
                        continue;
                    }
                    // Grows to exactly the bytes needed so far.
                    if (r.size + record.length > data.length) {
                        byte[] grown = new byte[r.size + record.length];
                        System.arraycopy(data, 0, grown, 0, r.size);
                        data = grown;
                    }
                    System.arraycopy(record, 0, data, r.size, record.length);
                    r.size += record.length;
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
        }
        r.buffer = data;
        r.raw = data;
        // An empty store is at its end from the start.
        r.eof = r.size == 0;
    }

    /**
     * Opens part {@code part} of the library read by {@code r} (the resource
     * named r.name followed by the part number) as its current stream, closing
     * the previous one. The reader's position moves to the part's first byte;
     * a missing part leaves no stream and marks the reader at its end.
     */
    public static void openResource(int part, DataReader r) {
        if (r.stream != null) {
            try {
                r.stream.close();
            } catch (java.io.IOException e) {
            }
            r.stream = null;
        }
        // Part n is the resource named r.name followed by n. For example, part 2 of "lib" is
        // "lib2".
        String path = new String(getBytes(r.name)) + part;
        r.stream = r.getClass().getResourceAsStream(path);
        r.limit = part;
        // offset is the part size. For example, with parts of 1000 bytes, part 2 covers library
        // bytes 2000 to 2999.
        r.bytesRead = part * r.offset;
        r.length = r.bytesRead + r.offset;
        if (r.stream == null) {
            r.eof = true;
        }
    }

    /**
     * Moves {@code r} to byte {@code target} of its data: for a library (type 3)
     * the data starts after the 8-byte header of part 0, so the part holding it
     * is opened (again, when moving backwards) and skipped to it.
     */
    public static void seekTo(int target, DataReader r) {
        if (r.type != 3) {
            r.pos = target;
            r.eof = target >= r.size;
            return;
        }
        // The library's first 8 bytes are a header in part 0, so data byte 0 is library byte 8.
        // For example, with parts of 1000, target 1995 is byte 2003, in part 2.
        int at = target + 8;
        int part = at / r.offset;
        // Reopened when the part differs or the target lies behind what was read, because the
        // stream only moves forward.
        if (r.stream == null || part != r.limit || at < r.bytesRead) {
            openResource(part, r);
        }
        // pos is the library's total size: a target at or past it is at the end.
        r.eof = r.stream == null || at >= r.pos;
        try {
            while (r.stream != null && r.bytesRead < at) {
                long skipped = r.stream.skip(at - r.bytesRead);
                // skip may return 0 without being at the end, and one read tells whether the
                // stream is done.
                if (skipped <= 0) {
                    if (r.stream.read() < 0) {
                        r.eof = true;
                        return;
                    }
                    skipped = 1;
                }
                r.bytesRead += (int) skipped;
            }
        } catch (java.io.IOException e) {
            r.eof = true;
        }
    }

    /**
     * Reads the next byte of {@code r} (0..255); at its end it gives 0 and sets
     * eof. A library reader goes on into its next part file at a part's end.
     */
    public static int nextByte(DataReader r) {
        if (r.type != 3) {
            if (r.pos >= r.size) {
                r.eof = true;
                return 0;
            }
            return r.buffer[r.pos++] & 0xFF;
        }
        // The end of the whole library.
        if (r.bytesRead >= r.pos) {
            r.eof = true;
            return 0;
        }
        // Crossing a part boundary opens the next part file.
        if (r.bytesRead >= r.length) {
            openResource(r.limit + 1, r);
        }
        int b = -1;
        if (r.stream != null) {
            try {
                b = r.stream.read();
            } catch (java.io.IOException e) {
                b = -1;
            }
        }
        if (b < 0) {
            r.eof = true;
            return 0;
        }
        r.bytesRead++;
        return b;
    }

    /** Reads a signed byte from {@code r} (0 past its end). */
    public static byte readByte(DataReader r) {
        return (byte) nextByte(r);
    }

    /** Reads a one-byte flag field (bit set or 0/1 value) from {@code r}. */
    public static byte readVarShort(DataReader r) {
        return (byte) nextByte(r);
    }

    /** Reads a 4-byte big-endian int from {@code r}. */
    public static int readInt(DataReader r) {
        // Big-endian. Bytes past the end read as 0, so a cut-off int gives a partial value and
        // sets eof rather than throwing. For example, 00 00 01 00 is 256.
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | nextByte(r);
        }
        return value;
    }

    /**
     * Reads an int field of a serialized object (position, rate, count, size):
     * 4 bytes big-endian, as {@link #readInt(DataReader)}.
     */
    public static int readObject(DataReader r) {
        return readInt(r);
    }

    /** A one-character string holding character {@code c}. */
    public static CharString fromChar(short c) {
        short[] chars = new short[2];
        chars[0] = c;
        chars[1] = 0;
        return new CharString(chars);
    }

    // ---- object arrays, stats and bits

    /** A new, empty object array of {@code size} slots. */
    public static Object[] newArray(int size) {
        return new Object[size];
    }

    /** Stat {@code kind} kept in slot {@code kind} of {@code stats} (0 while never set). */
    public static int getStat(byte kind, ObjectStack stats) {
        // A slot that was never set, or lies beyond count, reads 0.
        if (kind >= stats.count || stats.items[kind] == null) {
            return 0;
        }
        return ((Integer) stats.items[kind]).intValue();
    }

    /** Stores {@code value} as stat {@code kind} in slot {@code kind} of {@code stats}. */
    public static void setStat(byte kind, int value, ObjectStack stats) {
        // items must already have room for kind. count grows to kind + 1, leaving lower unset
        // slots null.
        stats.items[kind] = new Integer(value);
        if (kind >= stats.count) {
            stats.count = kind + 1;
        }
    }

    /** Whether bit {@code index} of {@code bits} is set. */
    public static boolean isBitSet(int index, BitArray bits) {
        // Same layout as setBit: word index >> 5, bit index & 31.
        return (bits.bits[index >> 5] & (1 << (index & 31))) != 0;
    }

    // ---- archive entries

    /** Whether the archive that holds {@code asset} has finished loading. */
    public static boolean isAssetLoaded(AssetEntry asset) {
        return asset.job != null && asset.job.done;
    }

    // ---- sprite sheets (Holder): 8 shorts per frame in codes: source x, y,
    // width, height in the sheet bitmap, draw offset x, y, frame width, height

    /**
     * Draws frame {@code frame} of {@code sheet} with its top left at (x, y).
     * With {@code repeatX} the frame is repeated across {@code w} pixels, with
     * {@code repeatY} down {@code h} pixels; otherwise it is drawn once at its
     * frame size. The drawing is clipped to the target's clip rectangle.
     */
    public static void drawSprite(int frame, RenderTarget target, short x, short y, short w, short h,
            boolean repeatX, boolean repeatY, Holder sheet) {
        short[] c = sheet.codes;
        // Frame f's fields start at codes[f * 8].
        int base = frame << 3;
        int srcX = c[base];
        int srcY = c[base + 1];
        int srcW = c[base + 2];
        int srcH = c[base + 3];
        int offX = c[base + 4];
        int offY = c[base + 5];
        int stepX = c[base + 6];
        int stepY = c[base + 7];
        // Without repeat the area is one frame step, and with it w or h.
        int areaW = repeatX ? w : stepX;
        int areaH = repeatY ? h : stepY;
        int left = x + target.offsetX;
        int top = y + target.offsetY;
        int clipL = left;
        int clipT = top;
        int clipR = left + areaW;
        int clipB = top + areaH;
        // A dirty target draws without being cut to its clip rectangle.
        if (!target.dirty) {
            if (target.clipX > clipL) {
                clipL = target.clipX;
            }
            if (target.clipY > clipT) {
                clipT = target.clipY;
            }
            if (target.clipX + target.clipWidth < clipR) {
                clipR = target.clipX + target.clipWidth;
            }
            if (target.clipY + target.clipHeight < clipB) {
                clipB = target.clipY + target.clipHeight;
            }
        }
        // The frame is tiled in steps of its advance (fields 6, 7), and each copy is cut to the
        // clip before drawing.
        for (int ty = 0; ty < areaH; ty += stepY) {
            for (int tx = 0; tx < areaW; tx += stepX) {
                int dx = left + tx + offX;
                int dy = top + ty + offY;
                int x0 = dx > clipL ? dx : clipL;
                int y0 = dy > clipT ? dy : clipT;
                int x1 = dx + srcW < clipR ? dx + srcW : clipR;
                int y1 = dy + srcH < clipB ? dy + srcH : clipB;
                if (x1 > x0 && y1 > y0) {
                    // The source moves by what was cut from the left and top.
                    target.drawRegion(sheet.target, x0, y0, srcX + (x0 - dx), srcY + (y0 - dy), x1 - x0, y1 - y0, 0);
                }
            }
        }
    }

    /** Entry {@code index} of the loaded archive {@code archive}. */
    public static Object getEntry(int index, Archive archive) {
        return getChild(index, archive.node);
    }
    // ------------------------------------------------------------------
    // Text: CharString holds zero-terminated UTF-16 code units in a short[]
    // ------------------------------------------------------------------

    /** Number of characters before the terminating zero. */
    public static int lengthUntilZero(short[] chars) {
        int n = 0;
        // Also stops at the array's end, so an array with no zero counts all of it.
        while (n < chars.length && chars[n] != 0) {
            n++;
        }
        return n;
    }

    /** Sets {@code dst} to {@code len} characters of {@code src} from {@code from}, zero-terminated. */
    public static void copyShortsInto(short[] src, int from, int len, CharString dst) {
        short[] chars = new short[len + 1];
        System.arraycopy(src, from, chars, 0, len);
        chars[len] = 0;
        dst.chars = chars;
    }

    /** Appends the characters of {@code text} to {@code dst}. */
    public static void appendText(String text, CharString dst) {
        // A null buffer counts as empty. Each append copies the whole text into a new array.
        int len = dst.chars == null ? 0 : lengthUntilZero(dst.chars);
        int add = text.length();
        short[] chars = new short[len + add + 1];
        if (len > 0) {
            System.arraycopy(dst.chars, 0, chars, 0, len);
        }
        for (int i = 0; i < add; i++) {
            chars[len + i] = (short) text.charAt(i);
        }
        chars[len + add] = 0;
        dst.chars = chars;
    }

    /** Appends {@code value} in decimal to {@code dst}. */
    public static void appendInt(int value, CharString dst) {
        appendText(Integer.toString(value), dst);
    }

    /** Appends {@code value} in decimal to {@code dst}. */
    public static void appendByte(byte value, CharString dst) {
        appendInt(value, dst);
    }

    /** Whether both strings hold the same characters. */
    public static boolean equalsBuffer(CharString other, CharString self) {
        short[] a = other.chars;
        short[] b = self.chars;
        int len = lengthUntilZero(a);
        if (len != lengthUntilZero(b)) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /** Makes {@code dst} a copy of {@code src}. */
    public static void fillCopy(CharString src, CharString dst) {
        copyShortsInto(src.chars, 0, lengthUntilZero(src.chars), dst);
    }

    /** A new string: {@code base} followed by {@code suffix}. */
    public static CharString cloneWith(CharString suffix, CharString base) {
        int a = lengthUntilZero(base.chars);
        int b = lengthUntilZero(suffix.chars);
        // No slot is kept for a terminating zero. lengthUntilZero then stops at the array's end.
        short[] chars = new short[a + b];
        System.arraycopy(base.chars, 0, chars, 0, a);
        System.arraycopy(suffix.chars, 0, chars, a, b);
        return new CharString(chars);
    }

    /** The characters of {@code s} as bytes (low byte of each character). */
    public static byte[] getBytes(CharString s) {
        int len = lengthUntilZero(s.chars);
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            // Keeps only the low 8 bits, so a character above 255 loses its high byte.
            out[i] = (byte) s.chars[i];
        }
        return out;
    }

    /**
     * Characters 128..255 of one-byte packed strings (PackedString): the
     * upper half of Windows-1252.
     */
    public static short[] shortTable = {
        0x20AC, 0x0081, 0x201A, 0x0192, 0x201E, 0x2026, 0x2020, 0x2021,
        0x02C6, 0x2030, 0x0160, 0x2039, 0x0152, 0x008D, 0x017D, 0x008F,
        0x0090, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2013, 0x2014,
        0x02DC, 0x2122, 0x0161, 0x203A, 0x0153, 0x009D, 0x017E, 0x0178,
        0x00A0, 0x00A1, 0x00A2, 0x00A3, 0x00A4, 0x00A5, 0x00A6, 0x00A7,
        0x00A8, 0x00A9, 0x00AA, 0x00AB, 0x00AC, 0x00AD, 0x00AE, 0x00AF,
        0x00B0, 0x00B1, 0x00B2, 0x00B3, 0x00B4, 0x00B5, 0x00B6, 0x00B7,
        0x00B8, 0x00B9, 0x00BA, 0x00BB, 0x00BC, 0x00BD, 0x00BE, 0x00BF,
        0x00C0, 0x00C1, 0x00C2, 0x00C3, 0x00C4, 0x00C5, 0x00C6, 0x00C7,
        0x00C8, 0x00C9, 0x00CA, 0x00CB, 0x00CC, 0x00CD, 0x00CE, 0x00CF,
        0x00D0, 0x00D1, 0x00D2, 0x00D3, 0x00D4, 0x00D5, 0x00D6, 0x00D7,
        0x00D8, 0x00D9, 0x00DA, 0x00DB, 0x00DC, 0x00DD, 0x00DE, 0x00DF,
        0x00E0, 0x00E1, 0x00E2, 0x00E3, 0x00E4, 0x00E5, 0x00E6, 0x00E7,
        0x00E8, 0x00E9, 0x00EA, 0x00EB, 0x00EC, 0x00ED, 0x00EE, 0x00EF,
        0x00F0, 0x00F1, 0x00F2, 0x00F3, 0x00F4, 0x00F5, 0x00F6, 0x00F7,
        0x00F8, 0x00F9, 0x00FA, 0x00FB, 0x00FC, 0x00FD, 0x00FE, 0x00FF
    };

    // ------------------------------------------------------------------
    // Text drawing. A font is a StreamedSprite: its image holds the glyphs
    // and font.sprite.codes their frames, 8 shorts a frame as in every sprite
    // sheet (Holder): source x, y, width, height, draw offset x, y, advance,
    // height. Frame i is the glyph of character code 32 + i, where codes
    // 128..255 are the characters of shortTable. font.extra.values holds the
    // metrics: [0] advance of a character the font lacks, [1] line height,
    // [2] leading (the part of the line height below the glyphs).
    // ------------------------------------------------------------------

    /** Frame of character {@code c} in a font of {@code frames} glyphs, or -1. */
    public static int glyphIndex(int c, int frames) {
        int code = -1;
        // Codes below 128 stand for themselves. Others are looked up in shortTable and take 128
        // plus their place.
        if (c < 128) {
            code = c;
        } else {
            for (int i = 0; i < 128; i++) {
                if ((shortTable[i] & 0xffff) == c) {
                    code = 128 + i;
                    break;
                }
            }
        }
        // The frame is code - 32. For example, 'A' (65) is frame 33.
        int g = code - 32;
        // A code below 32 gives a negative frame, which callers also treat as missing.
        if (code < 0 || g >= frames) {
            return -1;
        }
        return g;
    }

    /** Advance of character {@code c} in {@code font}. */
    public static int charAdvance(int c, StreamedSprite font) {
        short[] codes = font.sprite.codes;
        int g = glyphIndex(c & 0xffff, codes.length >> 3);
        if (g < 0) {
            // A missing character advances by metric [0].
            return font.extra.values[0];
        }
        return codes[(g << 3) + 6];
    }

    /** Width of {@code length} characters of {@code chars} from {@code first}. */
    public static int measureText(short[] chars, int first, int length, StreamedSprite font) {
        int w = 0;
        for (int i = first; i < first + length; i++) {
            w += charAdvance(chars[i], font);
        }
        return w;
    }

    /**
     * Draws {@code length} characters of {@code text} from {@code first} with
     * {@code font}, the first one at (x, y) relative to the target's offset.
     * Glyphs are clipped to the target's clip rectangle unless the target says
     * the text lies wholly inside it ({@code dirty}).
     */
    public static void drawText(RenderTarget canvas, CharString text, short x, short y, int first, int length, StreamedSprite font) {
        short[] codes = font.sprite.codes;
        int frames = codes.length >> 3;
        short[] chars = text.chars;
        boolean whole = canvas.dirty;
        int clipLeft = canvas.clipX;
        int clipTop = canvas.clipY;
        int clipRight = clipLeft + canvas.clipWidth;
        int clipBottom = clipTop + canvas.clipHeight;
        int penX = x + canvas.offsetX;
        int penY = y + canvas.offsetY;
        for (int i = first; i < first + length; i++) {
            int g = glyphIndex(chars[i] & 0xffff, frames);
            if (g < 0) {
                penX += font.extra.values[0];
                continue;
            }
            int e = g << 3;
            int sx = codes[e];
            int sy = codes[e + 1];
            int gw = codes[e + 2];
            int gh = codes[e + 3];
            int gx = penX + codes[e + 4];
            int gy = penY + codes[e + 5];
            // Clipping moves the source corner by what is cut from the left or top. Width or
            // height may drop to 0 or below, and then nothing is drawn.
            if (!whole) {
                if (gx < clipLeft) {
                    sx += clipLeft - gx;
                    gw -= clipLeft - gx;
                    gx = clipLeft;
                }
                if (gy < clipTop) {
                    sy += clipTop - gy;
                    gh -= clipTop - gy;
                    gy = clipTop;
                }
                if (gx + gw > clipRight) {
                    gw = clipRight - gx;
                }
                if (gy + gh > clipBottom) {
                    gh = clipBottom - gy;
                }
            }
            if (gw > 0 && gh > 0) {
                canvas.drawRegion(font, gx, gy, sx, sy, gw, gh, 0xff);
            }
            // The pen moves by the glyph's advance, not its drawn width.
            penX += codes[e + 6];
        }
    }

    /**
     * The font of the texts: entry 0 of the archive the screen manager asks
     * for first before every screen (screen frame 0, -2145746905, localized),
     * once it is loaded; null before.
     */
    public static StreamedSprite getFont() {
        // Only the low 15 bits pick the slot, as in resolveNode. The font is null until that job
        // has loaded.
        Job j = getLoadData().frames[-2145746905 & 0x7FFF];
        return isReadyToUse(j) ? (StreamedSprite) getChild(0, j.reader) : null;
    }

    /** X offset of a line {@code position} wide in a box {@code width} wide: 0 left, 1 centre, 2 right. */
    public static int interpolate(byte mode, short width, short position) {
        switch (mode) {
            case 1:
                return (width - position) >> 1;
            case 2:
                return width - position;
            default:
                return 0;
        }
    }

    /**
     * Sets the text of {@code s}: one line measured with its font, or, for a
     * multi-line sprite, broken into lines at its width (now, or when it is
     * shown if it has no width yet).
     */
    public static void setText(CharString text, Sprite s) {
        if (s.target == null) {
            s.target = getFont();
        }
        s.frame = text;
        // offset is the character count. One line of the measured width holds until refreshSprite
        // breaks it.
        s.offset = lengthUntilZero(text.chars);
        s.step = 0;
        s.count = 1;
        // Without a font yet, the width stays 0.
        short[] positions = new short[1];
        if (s.target != null) {
            positions[0] = (short) measureText(text.chars, 0, s.offset, s.target);
        }
        s.positions = positions;
        // An active sprite is flagged for a new layout. It is broken into lines now only when it
        // has a width.
        if (s.active) {
            s.flag = true;
            if (s.width > 0) {
                refreshSprite(s);
            }
        }
        markDirty(s);
    }

    /** Sets the text shown by {@code s} (the board's date cell). */
    public static void setCellSprite(CharString text, Sprite s) {
        setText(text, s);
    }

    /**
     * Breaks the text of a multi-line sprite into lines that fit its width,
     * at spaces where it can and at line feeds: fills deltas (last index in
     * the high half, first in the low half), positions (line widths) and count.
     */
    public static void refreshSprite(Sprite s) {
        StreamedSprite font = s.target;
        short[] chars = s.frame.chars;
        int len = lengthUntilZero(chars);
        int max = s.width;
        // Every line takes at least one character except for an empty text, so len + 1 entries
        // suffice.
        int[] deltas = new int[len + 1];
        short[] widths = new short[len + 1];
        int lines = 0;
        int pos = 0;
        // do-while: an empty text still yields one line, with last -1 and first 0.
        do {
            int first = pos;
            int w = 0;
            int breakAt = -1;
            int breakWidth = 0;
            int last = len - 1;
            int next = len;
            for (int i = first; i < len; i++) {
                int c = chars[i];
                if (c == '\n') {
                    last = i - 1;
                    next = i + 1;
                    break;
                }
                int cw = font == null ? 0 : charAdvance(c, font);
                // A character that does not fit ends the line, except the first of a line, which
                // is always taken. So a glyph wider than the box still moves the text on.
                if (w + cw > max && i > first) {
                    // Breaks at the last space seen. The space is dropped (next skips it), and the
                    // width is the width before it.
                    if (breakAt >= 0) {
                        last = breakAt - 1;
                        next = breakAt + 1;
                        w = breakWidth;
                    } else {
                        // With no space, the word is cut before the character that does not fit.
                        last = i - 1;
                        next = i;
                    }
                    break;
                }
                if (c == ' ') {
                    breakAt = i;
                    breakWidth = w;
                }
                w += cw;
            }
            // last goes in the high 16 bits and first in the low. For example, a line from 12 to
            // 30 is 30 << 16 | 12.
            deltas[lines] = last << 16 | first;
            widths[lines] = (short) w;
            lines++;
            pos = next;
        } while (pos < len);
        s.deltas = deltas;
        s.positions = widths;
        s.count = (short) lines;
        // index keeps the width the lines were broken for.
        s.index = s.width;
        s.flag = false;
        markDirty(s);
    }

    // ------------------------------------------------------------------
    // Render target
    // ------------------------------------------------------------------

    /** A bounds array {x, y, width, height}. */
    public static short[] createBounds(short x, short y, short width, short height) {
        short[] b = new short[4];
        b[0] = x;
        b[1] = y;
        b[2] = width;
        b[3] = height;
        return b;
    }

    /** Sets the clip rectangle that drawing on {@code t} keeps to. */
    public static void setBounds(short x, short y, short width, short height, RenderTarget t) {
        t.clipX = x;
        t.clipY = y;
        t.clipWidth = width;
        t.clipHeight = height;
    }

    /** Clips the device graphics of {@code r}. */
    public static void setClip(int x, int y, int width, int height, GraphicsRenderer r) {
        r.graphics.setClip(x, y, width, height);
    }

    /** Sets the drawing colour of {@code r}. */
    public static void setClip(int red, int green, int blue, GraphicsRenderer r) {
        r.graphics.setColor(red, green, blue);
    }

    /** Sets the drawing colour of {@code r} from a colour triple. */
    public static void setOffset(short red, short green, short blue, GraphicsRenderer r) {
        r.graphics.setColor(red, green, blue);
    }

    /** The device image of a bitmap. */
    public static javax.microedition.lcdui.Image getImage(ImageTile tile) {
        return tile.image;
    }

    /** Fills the box (x, y, width, height) with the colour (red, green, blue). */
    public static void paintSprite(short x, short y, short width, short height, int red, int green, int blue, RenderTarget t) {
        t.clipRegion(x, y, width, height, red, green, blue);
    }

    /**
     * Draws the region (srcX, srcY, regionWidth, regionHeight) of a bitmap
     * imageWidth x imageHeight, flipped as {@code flags} say (0x80000
     * horizontally, 0x100000 vertically), at (x + dx, y + dy) relative to the
     * target's offset, cut to the box (x, y, width, height) and to the
     * target's clip.
     */
    public static void drawScaled(Bitmap bitmap, short imageWidth, short imageHeight, short srcX, short srcY, short dx, short dy, short regionWidth, short regionHeight, short x, short y, short width, short height, int flags, RenderTarget t) {
        boolean flipX = (flags & 0x80000) != 0;
        boolean flipY = (flags & 0x100000) != 0;
        int transform;
        if (flipX && flipY) {
            transform = 3; // Sprite.TRANS_ROT180
        } else if (flipX) {
            transform = 2; // Sprite.TRANS_MIRROR
        } else if (flipY) {
            transform = 1; // Sprite.TRANS_MIRROR_ROT180
        } else {
            transform = 0;
        }
        int boxLeft = x + t.offsetX;
        int boxTop = y + t.offsetY;
        int left = boxLeft + dx;
        int top = boxTop + dy;
        int right = left + regionWidth;
        int bottom = top + regionHeight;
        // The drawn rectangle is the region cut to the box, then to the clip unless the target is
        // dirty.
        int drawLeft = left > boxLeft ? left : boxLeft;
        int drawTop = top > boxTop ? top : boxTop;
        int drawRight = right < boxLeft + width ? right : boxLeft + width;
        int drawBottom = bottom < boxTop + height ? bottom : boxTop + height;
        if (!t.dirty) {
            if (drawLeft < t.clipX) {
                drawLeft = t.clipX;
            }
            if (drawTop < t.clipY) {
                drawTop = t.clipY;
            }
            if (drawRight > t.clipX + t.clipWidth) {
                drawRight = t.clipX + t.clipWidth;
            }
            if (drawBottom > t.clipY + t.clipHeight) {
                drawBottom = t.clipY + t.clipHeight;
            }
        }
        int w = drawRight - drawLeft;
        int h = drawBottom - drawTop;
        if (w <= 0 || h <= 0) {
            return;
        }
        // the part of the (untransformed) source that lands on the visible rectangle
        int sx = flipX ? srcX + (right - drawRight) : srcX + (drawLeft - left);
        int sy = flipY ? srcY + (bottom - drawBottom) : srcY + (drawTop - top);
        // Cut again so the source never reads past the bitmap's edge.
        if (sx + w > imageWidth) {
            w = imageWidth - sx;
        }
        if (sy + h > imageHeight) {
            h = imageHeight - sy;
        }
        if (w > 0 && h > 0) {
            // Bits 16 to 18 of flags are replaced by the transform, and the other bits pass
            // through.
            t.drawRegion(bitmap, drawLeft, drawTop, sx, sy, w, h, (flags & ~0x70000) | transform << 16);
        }
    }

    // ------------------------------------------------------------------
    // Images
    // ------------------------------------------------------------------

    /** Writes the characters of {@code s} as bytes into {@code buf} at {@code off}; returns the offset after them. */
    public static int writeStringUtf16(String s, byte[] buf, int off) {
        int n = s.length();
        for (int i = 0; i < n; i++) {
            // One byte a character, its low 8 bits. For example, "PLTE" takes 4 bytes.
            buf[off + i] = (byte) s.charAt(i);
        }
        return off + n;
    }

    /** CRC-32 of PNG chunks. */
    public static int[] crcTable;

    /** CRC-32 (as PNG computes it) of {@code len} bytes of {@code buf} from {@code off}. */
    public static int pngCrc(byte[] buf, int off, int len) {
        int[] table = crcTable;
        // The table is built once, on first use, from the polynomial 0xEDB88320, as PNG's CRC-32
        // uses.
        if (table == null) {
            table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
            crcTable = table;
        }
        // Starts at all ones and is inverted at the end, as the CRC-32 standard does.
        int c = 0xffffffff;
        for (int i = off; i < off + len; i++) {
            // buf[i] is sign-extended, but only its low 8 bits reach the index after & 0xff.
            c = table[(c ^ buf[i]) & 0xff] ^ (c >>> 8);
        }
        return c ^ 0xffffffff;
    }

    /**
     * Makes the image of {@code tile} from the PNG in {@code png}; a palette
     * (3 bytes an entry) is written as its PLTE chunk just after the IHDR chunk.
     */
    public static void setPixels(byte[] png, byte[] palette, ImageTile tile) {
        if (palette != null) {
            // Offset 33 is the 8-byte signature plus the 25-byte IHDR chunk (4 length, 4 type, 13
            // data, 4 CRC).
            int at = 33;
            // The bytes are overwritten, not inserted, so the PNG must already hold room for the
            // chunk there.
            int len = palette.length;
            png[at] = (byte) (len >>> 24);
            png[at + 1] = (byte) (len >>> 16);
            png[at + 2] = (byte) (len >>> 8);
            png[at + 3] = (byte) len;
            writeStringUtf16("PLTE", png, at + 4);
            System.arraycopy(palette, 0, png, at + 8, len);
            // The CRC covers the type and the data, not the length.
            int crc = pngCrc(png, at + 4, len + 4);
            png[at + 8 + len] = (byte) (crc >>> 24);
            png[at + 9 + len] = (byte) (crc >>> 16);
            png[at + 10 + len] = (byte) (crc >>> 8);
            png[at + 11 + len] = (byte) crc;
        }
        tile.image = javax.microedition.lcdui.Image.createImage(png, 0, png.length);
        // The sizes come from the decoded image.
        tile.width = (short) tile.image.getWidth();
        tile.height = (short) tile.image.getHeight();
    }

    /** Makes the image of {@code sprite} from another image's PNG with a new palette. */
    public static void buildImage(byte[] png, byte[] palette, StreamedSprite sprite) {
        // Copied, so the shared PNG bytes are not changed by the new palette.
        byte[] copy = new byte[png.length];
        System.arraycopy(png, 0, copy, 0, png.length);
        setPixels(copy, palette, sprite);
    }

    /** Shows frame {@code index} of the sprite's Holder, sized as that frame. */
    public static void applyFrame(int index, FrameSprite sprite) {
        sprite.frameIndex = index;
        Holder holder = sprite.frame2;
        // Without a sheet, the sprite keeps its size.
        if (holder != null) {
            sprite.width = holder.codes[(index << 3) + 6];
            sprite.height = holder.codes[(index << 3) + 7];
        }
        markDirty(sprite);
    }

    /** Field {@code field} of frame {@code frame} (8 shorts a frame). */
    public static short getShortAt(int frame, int field, short[] codes) {
        return codes[(frame << 3) + field];
    }

    /** Screen x of a widget while it paints. */
    public static short getViewX(MapRenderer m) {
        return (short) (m.x + renderer.offsetX);
    }

    /** Screen y of a widget while it paints. */
    public static short getViewY(MapRenderer m) {
        return (short) (m.y + renderer.offsetY);
    }

    /** A frame is at least as large as its corner tiles: sizes the renderer to them. */
    public static void attachMap(MapRenderer m) {
        short[] codes = m.map.codes;
        // The width is frames 0 and 2 side by side. The height is frame 0, plus frame 5 when the
        // sheet has at least 6 frames.
        int w = getShortAt(0, 6, codes) + getShortAt(2, 6, codes);
        int h = getShortAt(0, 7, codes);
        if (codes.length >> 3 > 5) {
            h += getShortAt(5, 7, codes);
        }
        m.width = (short) w;
        m.height = (short) h;
    }

    // ------------------------------------------------------------------
    // Entities read from archives, animated properties
    // ------------------------------------------------------------------

    /** Reads the entity part of a node: position, size and visibility. */
    public static void readEntityState(TreeNode node, Entity e) {
        e.x = readShort(node);
        e.y = readShort(node);
        e.width = readShort(node);
        e.height = readShort(node);
        // Any non-zero byte shows the entity.
        e.visible = readByte(node.parent) != 0;
    }

    /** The bounds {x, y, width, height} sampled by an interpolator (added to its base when relative). */
    public static short[] searchSegment(Interpolator state) {
        int[] w = state.weights;
        short[] rect = new short[4];
        for (int i = 0; i < 4; i++) {
            int v = w[i];
            // Relative (modeA != 0): weights[4..7] are the base added to the sampled value.
            if (state.modeA != 0) {
                v += w[i + 4];
            }
            rect[i] = (short) v;
        }
        return rect;
    }

    /** Stores bounds as the base values of a relative interpolator. */
    public static void storeBounds(short x, short y, short width, short height, Interpolator state) {
        int[] w = state.weights;
        w[4] = x;
        w[5] = y;
        w[6] = width;
        w[7] = height;
    }

    // ------------------------------------------------------------------
    // Keyframe tables of Interpolator (short[]):
    //   [0] key count, [1] channels (1..4), [2], [3] unused,
    //   [4] time shift (times are stored >> shift), [5] 1 = linear blend,
    //   0 = hold, [6] cycle length (0: no wrap), [7] unused,
    //   [8 .. 8+count) key times, then count * channels key values.
    // ------------------------------------------------------------------

    /** Values of two keys (4 channels each) while an interpolator samples. */
    public static int[] scratch = new int[8];

    /** The key a segment starts at: wraps in a cycle, else stops at the last key. */
    public static int keyIndex(int segment, short[] keys) {
        int count = keys[0];
        if (keys[6] != 0) {
            // In a cycle the segment wraps both ways. For example, with 4 keys, -1 is key 3 and 5
            // is key 1.
            segment %= count;
            if (segment < 0) {
                segment += count;
            }
        } else if (segment >= count) {
            // Without a cycle, a segment past the end stays at the last key.
            segment = count - 1;
        }
        return segment;
    }

    /** The last key at or before {@code time} (in a cycle, before the first key: the last key). */
    public static int searchSegment(int time, short[] keys) {
        int count = keys[0];
        int shift = keys[4];
        int lo = 0;
        int hi = count - 1;
        int found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            // Key times are stored shifted right by keys[4] and are shifted back before the
            // compare. For example, a stored 10 with shift 4 is time 160.
            if (keys[8 + mid] << shift <= time) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        if (found < 0) {
            // Before the first key: the last key in a cycle, else key 0.
            found = keys[6] != 0 ? count - 1 : 0;
        }
        return found;
    }

    /** Copies the channel values of the key of {@code segment} into {@code buffer} at {@code at}. */
    public static void copyShortsInto(int segment, int[] buffer, int at, short[] keys) {
        int count = keys[0];
        int channels = keys[1];
        // Values start after the 8-entry header and the count times. Key k, channel c is at 8 +
        // count + k * channels + c.
        int base = 8 + count + keyIndex(segment, keys) * channels;
        for (int c = 0; c < channels; c++) {
            buffer[at + c] = keys[base + c];
        }
    }

    /** Reads a short array: its length, then the values. */
    public static short[] readShortArray(TreeNode node) {
        // A negative length throws NegativeArraySizeException.
        int n = readShort(node);
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = readShort(node);
        }
        return a;
    }

    /**
     * Reads a sampling interpolator: the property it drives, whether it is
     * relative to the property's value, its keyframe table and the adapter
     * it drives.
     */
    public static void paintActive(TreeNode node, Interpolator it) {
        it.index = readByte(node.parent);
        it.modeA = readByte(node.parent);
        it.table = readShortArray(node);
        it.next = (EventAdapter) readValue((byte) 0, true, node);
        it.phase = 0;
        // The first sample starts from phase 0.
        it.dirty = 0;
    }

    /** Reads an interpolator that does not sample: the property and the adapter only. */
    public static void paintIdle(TreeNode node, Interpolator it) {
        it.index = readByte(node.parent);
        it.next = (EventAdapter) readValue((byte) 0, true, node);
        it.table = null;
        it.phase = 0;
        it.dirty = 0;
    }

    // ------------------------------------------------------------------
    // Controls
    // ------------------------------------------------------------------

    /**
     * Delivers the event (code, value) from {@code source} to {@code target} and up its owners until one takes it.
     * For a click (-125) value is a mask of phases, each delivered so: bit 0 as value 0 (the click), then bit 1
     * as value 1 (the step, alone on an auto-repeat).
     */
    public static boolean postEvent(Entity source, int code, int value, Entity target) {
        boolean taken = false;
        for (int phase = 0; phase < 2; phase++) {
            // For a click, bit 0 of value sends phase 0 and bit 1 sends phase 1. For example,
            // value 3 sends both, and value 2 only the step. Any other code runs once with its
            // value.
            if (code == -125 ? (value >> phase & 1) != 0 : phase == 0) {
                Entity e = target;
                // Climbs the owners until one accepts. taken is true when any phase was taken.
                while (e != null && !e.acceptDrop(source, code, code == -125 ? phase : value)) {
                    e = e.owner;
                }
                taken |= e != null;
            }
        }
        return taken;
    }

    /** Shows the switch down (armed: a release clicks it) or up (disarmed, no more repeats). */
    public static void setSwitched(boolean on, SwitchItem s) {
        s.armed = on;
        // Repainted only when the shown state changes, while armed is set on every call.
        if (s.flag != on) {
            s.flag = on;
            markDirty(s);
        }
        // Switching up stops any auto-repeat.
        if (!on) {
            updateLoop(false, false, false, s);
        }
    }

    /** Presses or releases the switch. */
    public static void setPressed(boolean down, SwitchItem s) {
        setSwitched(down, s);
    }

    /**
     * Starts ({@code run}) or stops the auto-repeat of a switch that repeats
     * while held ({@code pressed}): it then gets clock steps (onScroll) and
     * posts a repeat every 150 ms; {@code reset} restarts the count, after a
     * first wait of 500 ms when {@code delay}.
     */
    public static void updateLoop(boolean run, boolean reset, boolean delay, SwitchItem s) {
        ChannelGroup clock = session.sceneNode.effectClock;
        // Always removed first, so a switch is never on the clock twice.
        clock.remove(s);
        if (run && s.pressed) {
            if (reset) {
                // -350 then counts up. With repeats every 150 ms, the first repeat comes at 500
                // ms.
                s.counter = delay ? -350 : 0;
            }
            clock.add(s);
        }
    }

    /** The widget a view state belongs to. */
    public static Widget ownerOf(ViewState v) {
        return v.owner;
    }

    // ------------------------------------------------------------------
    // Slides of lists
    // ------------------------------------------------------------------

    /** Scrolls the content of a list by {@code delta} pixels and repaints it. */
    public static void adjustAndRefresh(SceneNode host, short delta) {
        if (delta == 0) {
            return;
        }
        markDirty(host);
        for (int i = 0; i < host.count; i++) {
            // Only the items move and the list stays put, so getSecondaryLimit reads the new
            // offset from item 0.
            moveBy(0, delta, host.children[i]);
        }
        markDirty(host);
    }

    /** Whether a list is pulled past {@code limit} pixels beyond its start. */
    public static boolean isBlockedAt(SceneNode host, int limit) {
        return getSecondaryLimit(host) > limit;
    }

    /**
     * Starts easing the list from where it is to the effect's target, or
     * stops the effect. The ease (SlideEffect.onScroll) weighs the distance
     * end - startValue by the cube of the time left: the slide starts where
     * the list is.
     */
    public static void attach(boolean start, SlideEffect e) {
        ChannelGroup clock = session.sceneNode.effectClock;
        // Removed before any add, so a restarted effect is never on the clock twice.
        clock.remove(e);
        if (start) {
            e.elapsed = 0;
            // The ease starts from where the list is now, so a slide started mid-way does not
            // jump.
            e.startValue = (short) getSecondaryLimit(e.host);
            clock.add(e);
        }
    }

    /** Ends an effect: it gets no more clock steps. */
    public static void endEffect(SlideEffect e, ChannelGroup clock) {
        clock.remove(e);
    }

    /** A fling has stopped: a list pulled past its start slides back to it. */
    public static void updateScroll(SlideEffect e) {
        int position = getSecondaryLimit(e.host);
        // Only a list pulled down past its start (a positive offset) slides back. One scrolled up
        // stays where it is.
        if (position > 0) {
            e.currentValue = 0;
            attach(true, e);
        }
    }

    /** Fixed-point values pass through unchanged. */
    public static int identityInt(int value) {
        return value;
    }

    /** Fixed-point values pass through unchanged. */
    public static int identityIntAlt(int value) {
        return value;
    }

    /** Loads the view's frame from resource {@code resource}. */
    public static void initFrame(int resource, ViewState v) {
        // loadJob loads the archive at once and holds a reference to it.
        v.primary = loadJob(resource, getDnC().index, 0, getDnC());
    }

    /** Loads the view's two parts from resources {@code first} and {@code second}. */
    public static void initScrollbar(int first, int firstFlags, int second, int secondFlags, ViewState v) {
        v.first = loadJob(first, getDnC().index, firstFlags, getDnC());
        v.second = loadJob(second, getDnC().index, secondFlags, getDnC());
    }

    /** Puts {@code text} in the text of a panel, from its first line. */
    public static void scaleTo(SceneNode panel, CharString text) {
        for (int i = 0; i < panel.count; i++) {
            // Only the first Sprite child takes the text.
            if (panel.children[i] instanceof Sprite) {
                setText(text, (Sprite) panel.children[i]);
                return;
            }
        }
    }

    // ------------------------------------------------------------------
    // Info panels (EntityFactory)
    // ------------------------------------------------------------------

    /** Sets up a panel read from archive entry {@code entry}: its title, price and marker. */
    public static void initEntity(int entry, EntityFactory ef) {
        ef.flags = entry;
        ef.position = new Sprite();
        ef.priceLabel = new Sprite();
        ef.marker = new FrameSprite();
        // The title, price and marker belong to the panel and move with it.
        ef.position.setOwner(ef);
        ef.priceLabel.setOwner(ef);
        ef.marker.setOwner(ef);
        // a sheet of 150 rows: its title at the top, its price under the title and description
        ef.height = 150;
        drawSprite((short) 8, (short) 6, (short) 258, (short) 16, ef.position);
        drawSprite((short) 8, (short) 42, (short) 258, (short) 16, ef.priceLabel);
    }

    /** Sets the title of a panel. */
    public static void setText(CharString text, EntityFactory ef) {
        setText(text, ef.position);
    }

    /** Sets the description of a panel. */
    public static void setDescription(CharString text, EntityFactory ef) {
        setText(text, ef.movement);
    }

    /** Shows {@code value} on the panel's marker (its frame). */
    public static void setValue(int value, EntityFactory ef) {
        applyFrame(value, ef.marker);
        setVisible(true, ef.marker);
    }

    /** Shows a level's count for building {@code kind} ({@code stat}) in the panel's three digit frames. */
    public static void updateTileMap(Level level, byte kind, byte stat, EntityFactory ef) {
        int value = countBuildings(kind, stat, false, level);
        // Three digits from the right. For example, 407 shows 4, 0, 7. A value of 1000 or more
        // keeps only its last three digits.
        for (int i = 2; i >= 0; i--) {
            applyFrame(value % 10, ef.frames[i]);
            value /= 10;
        }
    }

    /** Whether the panel's item can be used now (no price to pay): shows its tick. */
    public static boolean isUsableEntity(EntityFactory ef) {
        // A visible price means the item is not usable now.
        boolean usable = !ef.priceLabel.visible;
        setVisible(usable, ef.lastFrame);
        return usable;
    }

    /** Lays out again the texts of a panel that wait for it and repaints it. */
    public static void refreshEntity(EntityFactory ef) {
        Sprite[] texts = new Sprite[3];
        texts[0] = ef.position;
        texts[1] = ef.movement;
        texts[2] = ef.priceLabel;
        for (int i = 0; i < 3; i++) {
            Sprite s = texts[i];
            // Only texts that setText flagged, and that now have a width, are broken again.
            if (s != null && s.flag && s.active && s.width > 0) {
                refreshSprite(s);
            }
        }
        markDirty(ef);
    }

    // ------------------------------------------------------------------
    // Sound. The sound scene (Scene 11, session.currentScene)
    // plays on its channels (sounds: AudioClip kind 3); its table (parent,
    // Scene 8) holds one track (AudioClip kind 2) a sound number, made when
    // first asked for: its file clip (left, kind 0) names the resource
    // /sound<n>.mid. A channel's player is made from that file when a sound
    // starts on it, and let go when it stops.
    // ------------------------------------------------------------------

    /**
     * Number of the game's sounds: the slots of the sound scene's track table
     * (Scene 8), made before the library is read. One blank sound ships:
     * sound 0, src/main/resources/sound0.mid.
     */
    public static int lastValue = 1;

    /** The track of sound {@code id} (its number: id & 0x7FFF), or null when the table has no such sound. */
    public static AudioClip getTrack(int id) {
        Scene table = getSoundScene().parent;
        // The low 15 bits of id are the sound number, as with archives.
        int n = id & 0x7FFF;
        // A number past the table gives null, and callers then play nothing.
        if (n >= table.tracks.length) {
            return null;
        }
        AudioClip track = table.tracks[n];
        // Made on first request and kept in the table.
        if (track == null) {
            track = new AudioClip(2);
            track.left.name = "/sound" + n + ".mid";
            table.tracks[n] = track;
        }
        return track;
    }

    /**
     * Plays sound {@code id} from its start on channel {@code clip}: the
     * channel's player is made from the sound's file (a sound with no file
     * plays nothing). A channel that does not loop is stopped by the sound
     * actor (Actor kind 0) 3000 ms later.
     */
    public static void playSound(int id, AudioClip clip) {
        AudioClip track = getTrack(id);
        if (clip == null || track == null) {
            return;
        }
        java.io.InputStream in = GameEngine.class.getResourceAsStream(track.left.name);
        // A missing resource plays nothing and leaves the channel's current sound playing.
        if (in == null) {
            return;
        }
        // The channel's earlier player is closed before the new one is made.
        closePlayer(clip);
        try {
            clip.player = javax.microedition.media.Manager.createPlayer(in, "audio/midi");
            clip.left = track;
            // A loop count of -1 plays forever, and 1 plays once.
            clip.player.setLoopCount(clip.looping ? -1 : 1);
            clip.player.start();
        } catch (java.io.IOException e) {
        } catch (javax.microedition.media.MediaException e) {
        }
        if (clip.player == null) { // no player took the stream
            try {
                in.close();
            } catch (java.io.IOException e) {
            }
        }
        // Each non-looping sound restarts the sound actor's count. The actor is added to the
        // viewport clock once.
        if (!clip.looping) {
            Actor a = hub().frameActor;
            a.elapsed = 0;
            resetState(a.state, session.sceneNode.viewport);
        }
    }

    /** Stops the player of channel {@code clip} and lets it go. */
    public static void closePlayer(AudioClip clip) {
        if (clip.player != null) {
            try {
                // stop may throw, and close runs anyway.
                clip.player.stop();
            } catch (javax.microedition.media.MediaException e) {
            }
            clip.player.close();
            clip.player = null;
        }
        // left is cleared even without a player, so releaseState no longer finds the channel.
        clip.left = null;
    }

    /** A screen with sound is shown: its sound plays on the first channel, looping while the screen is. */
    public static void releaseSound(Job track) {
        AudioClip music = getSoundScene().sounds[0];
        // Channel 0 loops, so stopSound never stops it.
        music.looping = true;
        playSound(track.id, music);
    }

    /** A screen with sound goes: the channel that plays its sound stops and lets its player go. */
    public static void releaseState(Job track) {
        AudioClip t = getTrack(track.id);
        AudioClip[] channels = getSoundScene().sounds;
        for (int i = 0; i < channels.length; i++) {
            // Every channel playing that track stops, not only channel 0.
            if (t != null && channels[i].left == t) {
                closePlayer(channels[i]);
            }
        }
    }

    /** The sound actor (kind 0) has played its 3000 ms: the channels that do not loop stop, and it gets no more steps. */
    public static void stopSound(Actor a) {
        a.elapsed = 0;
        // Taken off the viewport clock, so it counts again only after the next non-looping sound.
        appendItem(a.state, session.sceneNode.viewport);
        AudioClip[] channels = getSoundScene().sounds;
        for (int i = 0; i < channels.length; i++) {
            if (!channels[i].looping) {
                closePlayer(channels[i]);
            }
        }
    }
}
