/*
 * Draws through the running MIDlet's GraphicsRenderer onto offscreen 320x480 images and reads the
 * pixels back, checking wrapped and clipped text and an image cut to the clip, and decodes packed
 * strings. It also drives an Interpolator through a ChannelGroup and a SlideEffect by hand,
 * checking the positions they set at given times. paint swaps the renderer's Graphics for an
 * image's and back, so it is called inside synchronized (GameEngine.lock) like the rest of the
 * engine's state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Texts, images and animations of the running MIDlet, painted through GraphicsRenderer. */
public class DrawTest {

    /**
     * The first screen's menu widget, searched by the image and slide tests.
     */
    static Widget content;

    @BeforeClass
    public static void start() throws Exception {
        Actor manager = Emulator.startToFirstScreen();
        content = manager.previous.menu;
    }

    /** Paints {@code e} on a blank 320x480 image, the renderer clipped to (cx, cy, cw, ch). */
    static int[] paint(Entity e, int cx, int cy, int cw, int ch) {
        // A new mutable MIDP image starts all white, which is why 0xFFFFFFFF counts as blank.
        Image img = Image.createImage(320, 480);
        GraphicsRenderer r = (GraphicsRenderer) GameEngine.renderer;
        javax.microedition.lcdui.Graphics shown = r.graphics;
        r.graphics = img.getGraphics();
        GameEngine.setBounds((short) cx, (short) cy, (short) cw, (short) ch, r);
        e.paint(r);
        r.graphics = shown;
        int[] px = new int[320 * 480];
        // Row-major: pixel (x, y) is at y * 320 + x.
        img.getRGB(px, 0, 320, 0, 0, 320, 480);
        return px;
    }

    static boolean ink(int[] px, int y) {
        // A pixel counts as ink when its low (blue) byte is below 0x80, so dark text shows and the
        // white background does not.
        for (int x = 0; x < 320; x++)
            if ((px[y * 320 + x] & 0xFF) < 0x80)
                return true;
        return false;
    }

    @Test
    public void textLinesAndClipping() {
        synchronized (GameEngine.lock) {
            Sprite s = new Sprite();
            s.x = s.y = 10;
            s.width = 120;
            s.height = 100;
            s.active = true;
            GameEngine.setText(GameEngine.toShortString("Build a new city on an empty map"), s);
            // Used as the line height: line k's middle row is 10 + k * lh + lh / 2.
            int lh = s.target.extra.values[1];      // the library's font
            assertTrue(s.count >= 2);
            int[] px = paint(s, 0, 0, 320, 480);
            for (int line = 0; line < s.count; line++)
                assertTrue("line " + line, ink(px, 10 + line * lh + lh / 2));
            // Every row below the last line must be blank.
            for (int y = 10 + s.count * lh; y < 480; y++)
                assertFalse("row " + y, ink(px, y));
            px = paint(s, 0, 0, 320, 10 + lh + 4);  // the clip cuts the second line
            assertTrue(ink(px, 10 + lh / 2));
            for (int y = 10 + lh + 4; y < 480; y++)
                assertFalse("clipped row " + y, ink(px, y));
        }
    }

    @Test
    public void packedStringsOfTwoBytesAndOfOneByte() {
        PackedString p = new PackedString();
        // Two bytes per character, high first: from offset 1 the pairs (0, 'H') and (0x20, 0xAC)
        // give 'H' and U+20AC.
        p.bytes = new byte[] {9, 0, 'H', 0x20, (byte) 0xAC};
        p.offset = 1;
        p.length = 2;
        assertEquals("H\u20AC", p.toString());
        p.bytes = new byte[] {'H', (byte) 0x80, (byte) 0xE9, 'x'};
        p.offset = 0;
        p.length = 3;
        // Flags 1 switches to one byte per character: 0x80 maps to U+20AC, 0xE9 to U+00E9, and
        // length 3 leaves 'x' out.
        p.flags = 1;
        assertEquals("H\u20AC\u00E9", p.toString());
    }

    @Test
    public void imageIsCutToTheClip() {
        synchronized (GameEngine.lock) {
            Entity b = null;    // the first screen's choice button image
            for (int i = 0; i < content.count; i++)
                if (content.children[i] instanceof ImageSprite && content.children[i].y == 122)
                    b = content.children[i];
            // A 30x10 clip starting 50 pixels right and 5 down inside the image.
            int cx = b.x + 50, cy = b.y + 5;
            int[] px = paint(b, cx, cy, 30, 10);
            // Its middle pixel must be drawn, not white.
            int inside = px[(cy + 5) * 320 + cx + 15];
            assertNotEquals(0xFFFFFFFF, inside);
            // Scanned two pixels past each edge: the test expects every pixel in the clip to equal
            // the sampled one and every other pixel white.
            for (int y = b.y - 2; y < b.y + b.height + 2; y++)
                for (int x = b.x - 2; x < b.x + b.width + 2; x++) {
                    boolean in = x >= cx && x < cx + 30 && y >= cy && y < cy + 10;
                    assertEquals(x + "," + y, in ? inside : 0xFFFFFFFF, px[y * 320 + x]);
                }
        }
    }

    /** An archive node whose earlier entries are {@code values}, reading {@code payload}. */
    static TreeNode node(Object[] values, int... payload) {
        // The payload bytes fill the reader's buffer; values are the earlier entries that refs
        // resolve to.
        TreeNode n = new TreeNode();
        n.parent = new DataReader(payload.length);
        for (int i = 0; i < payload.length; i++)
            n.parent.buffer[i] = (byte) payload[i];
        n.values = values;
        return n;
    }

    @Test
    public void interpolatorBlendsAndWrapsInAChannelGroupAtItsRate() {
        Widget w = new Widget();
        // 3 keys at 0, 100, 200 ms, 2 channels, linear, cycle 300 ms: (0,0) (100,50) (40,20)
        short[] keys = {3, 2, 0, 0, 0, 1, 300, 0, 0, 100, 200, 0, 0, 100, 50, 40, 20};
        // Four header bytes, two per key, then two zero bytes.
        int[] p = new int[4 + 2 * keys.length + 2];
        p[0] = 1;               // property 1: position, absolute; the table; drives entry 0
        p[3] = keys.length;
        for (int i = 0; i < keys.length; i++) {
            // Each key is split big-endian; the (byte) cast keeps the low byte, so 300 becomes 1,
            // 44.
            p[4 + 2 * i] = keys[i] >> 8;
            p[5 + 2 * i] = keys[i];
        }
        Interpolator it = new Interpolator();
        it.onPaint(node(new Object[] {w}, p));
        ChannelGroup group = new ChannelGroup();    // at 0, rate 1.5 (16.16), listener: entry 0
        group.onPaint(node(new Object[] {it}, 0, 0, 0, 0, 0, 0, 1, 0x80, 0, 0, 0, 0, 1, 0, 0));
        // Each step is delta ms, expected position, x, y. At rate 1.5, 100 ms advances 150 and 67
        // ms advances 100.5, so the position reads 250, then 351 as the halves add up. At 150,
        // halfway between (100,50) and (40,20) gives (70,35); at 250, halfway from the last key
        // back to the first gives (20,10); the keys are read at 351 - 300 = 51, giving (51,26).
        int[][] steps = {{100, 150, 70, 35}, {67, 250, 20, 10}, {67, 351, 51, 26}};
        for (int[] s : steps) {     // 150: halfway keys 1-2; 250: last key to first; 351 wraps to 51
            group.update(0, s[0]);
            assertEquals(s[1], group.position);
            assertEquals(s[2], w.x);
            assertEquals(s[3], w.y);
        }
    }

    @Test
    public void slideOfAListEasesOutAndEndsAtItsTargetIn600ms() {
        synchronized (GameEngine.lock) {
            SceneNode list = null;      // the first screen's list of choices (buttons)
            for (int i = 0; i < content.count; i++)
                if (content.children[i] instanceof SceneNode
                        && ((SceneNode) content.children[i]).children[0] instanceof SwitchItem)
                    list = (SceneNode) content.children[i];
            GameEngine.adjustAndRefresh(list, (short) 61);      // pulled 61 px down
            // Creating the slide registers it on the root's logic clock, as the next line checks.
            SlideEffect slide = new SlideEffect(list, 0);
            ChannelGroup clock = GameEngine.session.sceneNode.root;
            assertTrue(clock.listeners.contains(slide));
            slide.onScroll(0, 0);                               // it starts where the list is
            assertEquals(61, GameEngine.getSecondaryLimit(list));
            slide.onScroll(0, 300);                             // half the time: 1/8 of the way left
            // 61 / 8 is 7.6, reported as 8.
            assertEquals(8, GameEngine.getSecondaryLimit(list));
            slide.onScroll(0, 300);
            assertEquals(0, GameEngine.getSecondaryLimit(list));
            // Once it ends, the slide has taken itself off the clock.
            assertFalse(clock.listeners.contains(slide));
        }
    }
}
