import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data library src/main/resources/gamelib.0 (and the blank sounds, if any).
 * Run from the repository root: {@code java tools/Gamelib.java} (or {@code ... Gamelib.java DIR}
 * to write DIR/gamelib.0).
 *
 * <p>The format is the one the game's readers read (GameEngine: DataReader type 3, initTable,
 * runPhase, readEntry, readValue; the onPaint/load readers of the entry classes). Big-endian:
 * <pre>
 *   int32 partSize (0: one file), int32 totalSize (header included); data offset 0 = byte 8
 *   directory: int32 count (46), count x int32 data offset of archive n (-1: not shipped)
 *   archive:   int32 entryCount, entries: uint8 classId + that class's payload (0: null)
 * </pre>
 * A reference inside a payload is the int16 index of an EARLIER entry of the same archive
 * (-1: null): the readers decode the entries in order and look the index up in what they have.
 * A widget's child may also be a later entry: the reader gives it once the archive is decoded.
 *
 * <p>To add an archive: write one method {@code static Archive archiveName()} that builds it
 * with the encoders of {@link Archive}, and add one line {@code lib[n] = archiveName();} in
 * {@link #main}. {@code a.at(i)} moves to entry index i (the skipped entries are null).
 */
public class Gamelib {

    public static void main(String[] args) throws IOException {
        // The array is indexed by archive number; slots left null are written with offset -1.
        Archive[] lib = new Archive[ARCHIVES];
        // the start: the screen manager's archives (Actor kind 1) and the first screen
        lib[1] = empty();            // screen manager item 2 (32769): no entry is read
        lib[2] = empty();            // screen manager item 0 (65538): no entry is read
        lib[5] = empty();            // screen manager item 3, pendingItem (163845): no entry is read
        lib[39] = fonts();           // screen frame 0 (-2145746905): entry 0 the font of the texts
        lib[40] = empty();           // screen item 1 (-2145550296): no entry is read
        lib[45] = empty();           // screen frame 1 (-2144567251): no entry is read
        lib[21] = gameplayScreen();  // GameplayScreen (688149)
        lib[24] = popupMenu();       // PopupMenu (786456)
        lib[26] = empty();           // ViewState scrollbar parts (851994): no entry is read
        lib[35] = touchTexts();      // ViewState(4) frame, SettingsScreen's touch pipeline (1146915)
        lib[36] = empty();           // ViewState(5) frame (1179684): no entry is read
        lib[41] = strings();         // localized strings (-2145353687)
        lib[42] = names();           // localized names (-2145157078)
        lib[8] = levelTables();      // level tables (262152)
        lib[11] = rules();           // rules (360459)
        // Story maps 0-7 are archives 13-20, just below GameplayScreen at 21.
        for (int i = 0; i < STORY_MAPS; i++) {
            lib[13 + i] = storyMap(i);   // story map i (425997 + i)
        }
        lib[PANEL_SCREEN] = buildPanels(); // the build panels' screen archive (see buildPanels)
        lib[CITY_SCREEN] = cityMap();      // the city screen's map (MapView.showCity)

        // With an argument the library goes to that directory; without one it goes to
        // src/main/resources, relative to the working directory.
        File out = new File(args.length > 0 ? args[0] : "src/main/resources", "gamelib.0");
        out.getParentFile().mkdirs();
        byte[] bytes = library(lib);
        try (FileOutputStream f = new FileOutputStream(out)) {
            f.write(bytes);
        }
        System.out.println("wrote " + out + " (" + bytes.length + " bytes)");
        // The sound goes next to the library file.
        blankSound(new File(out.getParentFile(), "sound0.mid"));
    }

    /** Number of archives of the library (ScreenData(2).frames = new Job[46]). */
    static final int ARCHIVES = 46;
    /** Story maps shipped: archives 13 .. 13 + STORY_MAPS - 1 (archive 21 is GameplayScreen). */
    static final int STORY_MAPS = 8;
    /**
     * Archive of the build panels' screen (PlayScreen.model: SettingsScreen, OptionsScreen,
     * ItemView). No line of the game names its resource id yet (PlayScreen.setModel and
     * SlotContainer.host have no caller): 22 is a free archive number.
     */
    static final int PANEL_SCREEN = 22;
    /** Archive of the city screen (GameEngine.startCity: GameScreen(4, 3, ...)): a free archive number. */
    static final int CITY_SCREEN = 3;

    // ------------------------------------------------------------------
    // The start
    // ------------------------------------------------------------------

    /** An archive with no entries: it loads, nothing is read from it. */
    static Archive empty() {
        return new Archive();
    }

    /**
     * Archive 39 (screen frame 0, -2145746905: the screen manager asks for it before every
     * screen): entry 0 the font of the texts (GameEngine.getFont). Glyphs of the character codes
     * 32-255 (128-255 are the Windows-1252 characters of GameEngine.shortTable), 16 a row in a
     * 1-bit sheet, dark on transparent, drawn with the JDK's sans-serif font.
     */
    static Archive fonts() {
        // The 224 glyphs are codes 32-255. At 16 a row that makes 14 rows, a sheet of 192 x 196.
        int cellW = 12, cellH = 14, cols = 16, count = 224;
        // Index 0 is transparent (the last argument of IndexColorModel); index 1 is the dark grey
        // the glyphs are drawn in.
        byte[] pal = {0, 0x20};
        IndexColorModel cm = new IndexColorModel(1, 2, pal, pal, pal, 0);
        BufferedImage sheet = new BufferedImage(cols * cellW, count / cols * cellH,
                BufferedImage.TYPE_BYTE_BINARY, cm);
        java.awt.Graphics2D g = sheet.createGraphics();
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 11));
        g.setColor(new java.awt.Color(0x202020));
        java.awt.FontMetrics fm = g.getFontMetrics();
        byte[] high = new byte[128];
        for (int i = 0; i < 128; i++) {
            high[i] = (byte) (128 + i);
        }
        String upper = new String(high, java.nio.charset.Charset.forName("windows-1252"));
        short[] codes = new short[count * 8];
        for (int i = 0; i < count; i++) {
            // Codes 32-127 are their own characters; 128-255 come from decoding those bytes as
            // Windows-1252.
            char c = i < 96 ? (char) (32 + i) : upper.charAt(i - 96);
            int x = i % cols * cellW, y = i / cols * cellH;
            // The advance is clamped so a wide glyph never claims more than its 12-pixel cell. The
            // frame below uses it as both width and advance.
            int advance = Math.min(fm.charWidth(c), cellW);
            g.drawString(String.valueOf(c), x, y + fm.getAscent());
            short[] frame = {(short) x, (short) y, (short) advance, (short) cellH, 0, 0, (short) advance, (short) cellH};
            System.arraycopy(frame, 0, codes, i * 8, 8);
        }
        g.dispose();
        Archive a = new Archive();
        // Per font(): a missing character advances 6, lines are 14 high, and leading is 2 pixels.
        a.font(pngBytes(sheet), codes, new byte[] {6, (byte) cellH, 2});
        return a;
    }

    /**
     * The blank sound (GameEngine.playSound: sound n is the resource /sound<n>.mid; the game has
     * one, sound 0): a MIDI file of one track that is silent for one beat. The host's Player
     * (MicroEmulator) takes audio/midi even where the JVM has no audio line, a WAV it does not.
     */
    static void blankSound(File out) throws IOException {
        // This is a standard MIDI file: format 0, one track, 96 ticks a quarter note. The track
        // holds a delta of 96 ticks and the end-of-track meta event (FF 2F 00).
        byte[] mid = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
        try (FileOutputStream f = new FileOutputStream(out)) {
            f.write(mid);
        }
        System.out.println("wrote " + out + " (" + mid.length + " bytes)");
    }

    /**
     * GameplayScreen (archive 21), the first screen: 0 and 5 the two choices, 4 the info panel
     * (playerTwo, attached to the screen by updateScreen: its Sprite 1 shows the text of the
     * chosen item, its back / forward buttons 2 / 3 step it), 6 the list of choices (playerOne:
     * laid out in a column at 12,119), 7 + i the text of choice i, then the faces and labels.
     * An entity's x / y are relative to its owner: the items of the lists are placed in them.
     * A widget can only hold earlier entries: the entities that no widget holds (playerTwo,
     * playerOne, the faces, the labels) are the screen's content (GameScreen.initContent).
     */
    static Archive gameplayScreen() {
        Archive a = new Archive();
        int choice0 = a.switchItem(box(0, 0, 296, 40), true, 0, -1);    // 0 choice 0 (in the list)
        int info = a.sprite(box(4, 10, 288, 120), -1);             // 1 text of the info panel (in it)
        int back = a.switchItem(box(0, 140, 60, 40), true, 0, -1);   // 2 back button (in the panel)
        int forward = a.switchItem(box(236, 140, 60, 40), true, 1, -1); // 3 forward button (in the panel)
        // back and forward are both children of the panel and its prev / next links. A child given
        // to a second widget makes widgetPayload throw.
        a.sceneNode(box(12, 290, 296, 180), false, back, forward, -1, -1, 0,
                info, back, forward);                               // 4 playerTwo
        int choice1 = a.switchItem(box(0, 40, 296, 40), true, 1, -1);   // 5 choice 1 (in the list)
        a.sceneNode(box(12, 119, 296, 80), false, -1, -1, -1, -1, 0, choice0, choice1); // 6 playerOne
        a.text("Build a new city and watch it grow.");               // 7 text of choice 0
        a.text("Play a story city and reach its goals.");             // 8 text of choice 1
        gameplayScreenFaces(a);
        return a;
    }

    /**
     * The faces of the first screen (GameplayScreen, archive 21), from entry 9 on: blank
     * placeholder images shown by Sprite2s (title bar, the two choices, the info panel, its
     * buttons) and the labels over them. No widget holds them, so GameScreen.initContent puts
     * them on the screen over the widgets (updateScreen then puts playerTwo, with the info text,
     * on top); the pointer passes through a ImageSprite and a Sprite.
     */
    static void gameplayScreenFaces(Archive a) {
        // The image argument is evaluated before sprite2 writes its own entry. So the image takes
        // the lower index (9), and the sprite (10) refers back to it, as ref requires.
        a.sprite2(box(0, 0, 320, 100), a.image(320, 100, 0x2E6B30), 0);       // 9, 10 title bar
        int choice = a.image(290, 34, 0x3060A0);                               // 11 choice face
        a.sprite2(box(15, 122, 290, 34), choice, 0);                           // 12 choice 0
        a.sprite2(box(15, 162, 290, 34), choice, 0);                           // 13 choice 1
        a.sprite2(box(12, 290, 296, 130), a.image(296, 130, 0xE8E0C0), 0);   // 14, 15 info panel
        int button = a.image(60, 40, 0x707070);                                // 16 button face
        a.sprite2(box(12, 430, 60, 40), button, 0);                            // 17 back
        // Flag 1 flips the shared button image on x.
        a.sprite2(box(248, 430, 60, 40), button, 1);                           // 18 forward (mirrored)
        // Same order here: the text is entry 19 and the Sprite holding it is 20.
        a.sprite(box(20, 40, 280, 20), a.text("SimCity Deluxe"));              // 19, 20 title
        a.sprite(box(24, 132, 272, 20), a.text("New city"));                   // 21, 22 label of choice 0
        a.sprite(box(24, 172, 272, 20), a.text("Story city"));                 // 23, 24 label of choice 1
        a.sprite(box(30, 443, 40, 20), a.text("<"));                           // 25, 26 back
        a.sprite(box(270, 443, 30, 20), a.text(">"));                          // 27, 28 forward
        // 29, 30 the lists' highlight (GameplayScreen.painter): hidden as content, SceneNode.paint
        // draws it behind the selected item (as large as the largest), a frame round the choice faces
        a.sprite2(hidden(box(0, 0, 296, 120)), a.image(296, 120, 0xF0C020), 0);
    }

    // ------------------------------------------------------------------
    // Screens and texts
    // ------------------------------------------------------------------

    /**
     * PopupMenu (archive 24): entry 6 the Sprite of its message, texts at its indexes: 9 the
     * message, 16 the effect, 19 the hint; the title is entry {@code count} (the constructor's
     * second argument: no line makes a PopupMenu yet, titles are shipped at 10-15).
     */
    static Archive popupMenu() {
        Archive a = new Archive();
        a.widget(box(20, 140, 280, 200), true);                     // 0 content: the popup's area
        // at(6) pads entries 1-5 with nulls; at(9) below pads 7 and 8.
        a.at(6).sprite(box(30, 180, 260, 60), -1);                 // 6 message
        a.at(9).text("Are you sure?");                              // 9 message
        a.text("Confirm");                                          // 10.. titles
        a.text("Demolish");
        a.text("Build");
        a.text("Save city");
        a.text("Load city");
        a.text("Quit");
        // at() throws if entry 16 is already written, so exactly six titles fit at 10-15. A
        // seventh title makes this call fail.
        a.at(16).text("This cannot be undone.");                    // 16 effect
        a.at(19).text("Tap OK to go on, Back to cancel.");          // 19 hint
        return a;
    }

    /** Archive 35: the texts of the shop's touch pipeline (attachPipeline: entries 0-7). */
    static Archive touchTexts() {
        Archive a = new Archive();
        String[] t = {"Budget", "Income", "Expenses", "Population", "Jobs", "Happiness", "Power", "Water"};
        // The texts become entries 0-7 in this order.
        for (String s : t) {
            a.text(s);
        }
        return a;
    }

    /**
     * Localized strings (archive 41): 32 the tools' label (Command.label), 197/198 the titles of
     * the position and shop panels, 199-207 / 208-214 their captions, 215-247 the panel rows
     * (title, description, locked description each: 215 parks, 218 roads, 221 + 3 x slot the
     * rest), 292 + slot the shop sheet's title of a slot (SettingsScreen.onResize), 336 + 3 x t
     * the texts of tile type t (lookupTitle: title, description, locked description).
     */
    static Archive strings() {
        Archive a = new Archive();
        a.at(32).text("Select");
        a.at(197).text("Zones");
        a.at(198).text("Shop");
        String[] zoneCaptions = {"Residential", "Commercial", "Industrial", "Roads", "Power",
            "Water", "Services", "Parks", "Special"};
        for (String s : zoneCaptions) {
            a.text(s);                                              // 199-207
        }
        String[] shopCaptions = {"Budget", "Graphs", "Map", "Disasters", "Taxes", "Options", "Info"};
        for (String s : shopCaptions) {
            a.text(s);                                              // 208-214
        }
        // 197, 198 and the 9 + 7 captions end at 214, so the Park texts start at 215 with no at().
        a.text("Park");                                             // 215 type 8
        a.text("A small green park makes neighbours happy.");
        a.text("Parks are not available yet.");
        a.text("Road");                                             // 218 type 2
        a.text("Roads connect the zones of your city.");
        a.text("Roads are not available yet.");
        // Nine slots of three texts fill 221-247. slot % 3 cycles the zone names Residential,
        // Commercial, Industrial.
        for (int slot = 0; slot < 9; slot++) {                      // 221 + 3 x slot
            a.text("Zone " + (slot + 1));
            a.text("Mark land for building " + ZONE_NAMES[slot % 3].toLowerCase() + ".");
            a.text("This zone is locked for now.");
        }
        String[] shopTitles = {"City overview", "Budget", "Disasters", "About disasters",
            "Residential tax", "Commercial tax", "Industrial tax", "Sound", "Difficulty", "Graphs",
            "City map", "Help"};
        // This pads 248-291 with nulls, and the twelve titles fill 292-303.
        a.at(292);
        for (String s : shopTitles) {
            a.text(s);                                              // 292-303 shop sheet titles
        }
        a.at(336);
        // 55 types of three texts fill 336-500.
        for (int t = 0; t < TILE_TYPES; t++) {                      // 336 + 3 x t
            a.text(tileName(t));
            a.text(tileDescription(t));
            a.text("Reach a bigger population to unlock it.");
        }
        return a;
    }

    /** Localized names (archive 42): 35 + i the name of owner i (Command.label, StateHandler). */
    static Archive names() {
        Archive a = new Archive();
        // The 55 names fill 35-89.
        a.at(35);
        for (int t = 0; t < TILE_TYPES; t++) {
            a.text(tileName(t));
        }
        return a;
    }

    // ------------------------------------------------------------------
    // The city: level tables, rules, story maps
    // ------------------------------------------------------------------

    /** Zone types (Zone.type, team 0-2). */
    static final String[] ZONE_NAMES = {"Residential", "Commercial", "Industrial"};
    static final String[] TIER_NAMES = {"Low density", "Medium density", "High density"};
    /** Special buildings: tile types 36-54 (story items 36 + k, placed from map tiles 6 + k). */
    static final String[] SPECIAL_NAMES = {"Police Station", "Fire Station", "Hospital", "School",
        "Park", "Power Plant", "Water Tower", "Stadium", "Airport", "Seaport", "City Hall",
        "Library", "Museum", "Zoo", "Marina", "Landfill", "Prison", "College", "Statue"};
    /** Tile types of the level table (Level.tiles: level entries 10-64). */
    static final int TILE_TYPES = 55;
    /** Zone tile types come first: 0-35 (type, tier, footprint size, edge). */
    static final int ZONE_TILES = 36;

    /** The zone tile types, each {type, tier, size, edge}: sizes 1..tier+1, edge and inside. */
    static int[][] zoneTiles() {
        List<int[]> l = new ArrayList<>();
        for (int type = 0; type < 3; type++) {
            for (int tier = 0; tier < 3; tier++) {
                // Each zone type gets 1 + 2 + 3 sizes over its tiers, times two edges: 12 tile
                // types, 36 in all (ZONE_TILES). Types 0-11 are residential, 12-23 commercial and
                // 24-35 industrial.
                for (int size = 1; size <= tier + 1; size++) {
                    for (int edge = 0; edge < 2; edge++) {
                        l.add(new int[] {type, tier, size, edge});
                    }
                }
            }
        }
        return l.toArray(new int[0][]);
    }

    static String tileName(int t) {
        if (t < ZONE_TILES) {
            int[] z = zoneTiles()[t];
            return ZONE_NAMES[z[0]] + " " + z[2] + "x" + z[2];
        }
        return SPECIAL_NAMES[t - ZONE_TILES];
    }

    static String tileDescription(int t) {
        if (t < ZONE_TILES) {
            int[] z = zoneTiles()[t];
            return TIER_NAMES[z[1]] + " " + ZONE_NAMES[z[0]].toLowerCase() + " building"
                    + (z[3] != 0 ? " on the edge of its zone." : " inside its zone.");
        }
        return "A " + SPECIAL_NAMES[t - ZONE_TILES].toLowerCase() + " for your city.";
    }

    /**
     * Values of tile type t (Level.tiles[t].data, getValueAt/pickTile/findBestOption):
     * 0 zone type (-1 none), 1 tier, 2 price, 3 size value, 4 footprint size, 5 worth,
     * 6 edge tile (1/0), 7-11 unused, 12 and 13 the two supplies (power, water: negative is
     * consumed, positive produced).
     */
    static int[] tileValues(int t) {
        // Example: tile 22 is commercial, tier 2, 3x3, inside. Its price is 2700, its worth 270,
        // and it consumes 27 each of power and water.
        int[] v = new int[14];
        if (t < ZONE_TILES) {
            int[] z = zoneTiles()[t];
            int area = z[2] * z[2];
            v[0] = z[0];
            v[1] = z[1];
            v[2] = 100 * (z[1] + 1) * area;
            v[3] = z[2];
            v[4] = z[2];
            v[5] = 10 * (z[1] + 1) * area;
            v[6] = z[3];
            v[12] = -(z[1] + 1) * area;
            v[13] = -(z[1] + 1) * area;
        } else {
            int k = t - ZONE_TILES;
            v[0] = -1;
            v[1] = 0;
            // Example: the Power Plant (k = 5) costs 1750, has size 3 and worth 100. Every special
            // but the Water Tower consumes 2 water.
            v[2] = 500 + 250 * (k % 8);
            v[3] = 1 + k % 3;
            v[4] = 1 + k % 3;
            v[5] = 50 + 10 * k;
            v[6] = 0;
            v[12] = SPECIAL_NAMES[k].equals("Power Plant") ? 100 : 0;
            v[13] = SPECIAL_NAMES[k].equals("Water Tower") ? 100 : -2;
        }
        return v;
    }

    /**
     * Level tables (archive 8): 0-9 the build menus (menu c: the tile types of its slots),
     * 10 + t the values of tile type t (t = 0..54), 65 the level's start values (budget,
     * population, year, month).
     */
    static Archive levelTables() {
        Archive a = new Archive();
        for (int c = 0; c < 10; c++) {                              // 0-9 menus
            int[] slots = new int[12];
            for (int s = 0; s < slots.length; s++) {
                // Menus 0-2 list the 12 zone tile types of zone type c. From menu 3 on, the slots
                // run through the 19 special types from k = c - 1 and wrap: menu 9 ends on k = 0,
                // the Police Station.
                slots[s] = c < 3 ? c * 12 + s : ZONE_TILES + (c - 1 + s) % (TILE_TYPES - ZONE_TILES); // menu 6 (the Power row) from the Power Plant, 7 (Water) from the Water Tower
            }
            a.intBuffer(slots);
        }
        // Entry 10 + t holds only because the menus fill exactly entries 0-9. The start values
        // land at 10 + 55 = 65.
        for (int t = 0; t < TILE_TYPES; t++) {                      // 10-64 tile types
            a.intBuffer(tileValues(t));
        }
        // These are budget 20000, population 0, year 1900 and month 1.
        a.intBuffer(20000, 0, 1900, 1);                             // 65 start values
        return a;
    }

    /** Rules (archive 11): entry 0 the rules table (GameData.texture): one value per tile code. */
    static Archive rules() {
        Archive a = new Archive();
        int[] r = new int[64];
        a.intBuffer(r);
        return a;
    }

    /**
     * Story map i (archive 13 + i): entry 0 unused (null), 2 its slot requirements, 1 the 32x32 map (Game stage 3,
     * placed at column 68, row 40): 0 ground, 2 wall, 3-5 / 46-48 / 49-51 zones of team 2 / 0 /
     * 1 (tier = tile - first), 6 + k story item 36 + k (k < 19: the level has 55 tile types).
     */
    static Archive storyMap(int i) {
        Archive a = new Archive();
        byte[] m = new byte[32 * 32];
        // Tile k of row r is m[r * 32 + k]. These four stores set row 0, row 31, column 0 and
        // column 31.
        for (int k = 0; k < 32; k++) {                              // a wall round the map
            m[k] = 2;
            m[31 * 32 + k] = 2;
            m[k * 32] = 2;
            m[k * 32 + 31] = 2;
        }
        // The map is placed at column 68, row 40, so row 8, column 8 becomes (76, 48): team 0. The
        // zone at row 20 is team 1 at (76, 60); the one at column 20 is team 2 at (88, 48).
        m[8 * 32 + 8] = 46;                                         // zones of the three teams
        m[8 * 32 + 20] = 3;
        m[20 * 32 + 8] = 49;
        // i is below STORY_MAPS (8), so the byte is 16 + i and the item is tile type 46 + i. The
        // byte must stay below 25 (6 + 19 special types).
        m[16 * 32 + 16] = (byte) (6 + 10 + i % 9);                  // a story item (City Hall, ...)
        // The Power Plant is at (82, 54) and the Water Tower below it at (82, 56). They produce
        // the power and water the zones consume.
        m[14 * 32 + 14] = 6 + 5;                                    // the supplies: Power Plant (item 41)
        m[16 * 32 + 14] = 6 + 6;                                    // and Water Tower (item 42)
        // at(1) leaves entry 0 null, and the requirements follow as entry 2.
        a.at(1).mapData(m);
        // These are 26 values, laid out like positionRows in buildPanels (rows of 5, 3, 3, 3, 3,
        // 3, 3, 2, 1).
        a.intBuffer(0, 0, 0, 0, 0,                                  // 2 the build panel's slots' requirements
                20, 40, 60,                                         // (GameEngine.meetsRequirement), row by
                0, 40, 60,                                          // row: 0 open, n a population of n, -t a
                80, 100, 120,                                       // building of tile type t (43 the Stadium,
                0, 100, 200,                                        // 44 the Airport)
                0, 200, -43,
                200, -43, -44,
                -43, -44,
                10);
        return a;
    }

    // ------------------------------------------------------------------
    // The build panels
    // ------------------------------------------------------------------

    /**
     * The build panels' screen archive (PlayScreen.model; see PANEL_SCREEN). Position panel
     * (OptionsScreen, PositionPanel: 9 rows, 26 extras): 14 its container, 17-25 its row
     * buttons, 26-51 its extras (SwitchItem kind = their row, sorted by row), 52/53 hints,
     * 77-79 its controls. Shop (SettingsScreen, ShopPanel: 7 rows, 12 extras on a touch
     * screen): 80 its container, 83-89 row buttons and 90-101 extras (touch; with keys 84 on,
     * up to 104), 110 + slot (touch) / 112 + slot (keys) the framed content of the pending slot
     * (children 1-3: texts), 82, 124, 130, 138, 141-143 text sprites and 127-129, 134/135,
     * 137, 139, 144-147, 155/156 their texts, 148-150 its controls, 152 the info box (a list
     * of two switches, 158/160 their texts). Both: 74-76 glyph tables, 204-209 the ItemView sprites
     * (track, knob), 237 the popup frame sheet (9 tiles of 8x8). A framed content holds the text sprite
     * that onResize fills for its slot (SLOT_TEXTS) and four lines taken from the free entries below 110.
     */
    static Archive buildPanels() {
        Archive a = new Archive();
        // free entries below 110 hold the texts of the framed contents 110-123
        List<Integer> pool = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            // pooled() reads the pool size before the entry is added, so the n-th pooled sprite
            // sits on line n % 4 (y 4, 26, 48, 70).
            a.at(i).sprite(pooled(pool), -1);
            pool.add(i);
        }
        a.at(14).widget(box(0, 0, 320, 480), true);                 // 14 position container
        for (int i = 15; i < 17; i++) {
            a.at(i).sprite(pooled(pool), -1);
            pool.add(i);
        }
        for (int i = 0; i < 9; i++) {                               // 17-25 row buttons
            a.at(17 + i).switchItem(box(0, 0, 48, 48), true, i, -1);
        }
        int[] positionRows = {5, 3, 3, 3, 3, 3, 3, 2, 1};           // 26 extras by row
        extras(a, 26, positionRows);
        a.at(52).text("Tap the map to place it.");                  // 52, 53 hints
        a.text("Tap the map to build it.");
        for (int i = 54; i < 74; i++) {
            a.at(i).sprite(pooled(pool), -1);
            pool.add(i);
        }
        a.at(74).intBuffer(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);           // 74-76 glyph tables
        a.intBuffer(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        a.intBuffer(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        for (int i = 0; i < 3; i++) {                               // 77-79 position controls (in their sheet:
            a.switchItem(box(100 * i, 171, 80, 40), true, 100 + i, -1); // at 23,430 when it is at 23,259)
        }
        a.at(80).widget(box(0, 0, 320, 480), true);                 // 80 shop container
        a.sprite(pooled(pool), -1);
        // This index is added by number, so the sprite written right after the shop container must
        // land on entry 81.
        pool.add(81);
        a.at(82).sprite(box(10, 0, 146, 20), -1);                   // 82 info text (in a popup)
        for (int i = 0; i < 7; i++) {                               // 83-89 row buttons
            a.switchItem(box(0, 0, 48, 48), true, i, -1);
        }
        int[] shopRows = {1, 1, 2, 3, 2, 1, 2};                     // 90-101 extras by row
        extras(a, 90, shopRows);
        for (int i = 0; i < 3; i++) {                               // 102-104 (keys: 84-104)
            a.switchItem(box(0, 0, 48, 48), true, 200 + i, -1);
        }
        for (int i = 105; i < 110; i++) {
            a.at(i).sprite(pooled(pool), -1);
            pool.add(i);
        }
        for (int i = 0; i < 14; i++) {                              // 110-123 framed contents
            int[] children = new int[0];
            if (pool.size() >= 4) {
                children = new int[4];
                for (int c = 0; c < 4; c++) {
                    children[c] = pool.remove(0);
                }
            }
            // SLOT_TEXTS has nine entries, so only contents 110-118 can get a fifth child, and -1
            // marks a slot without one. Each text sprite may be held by one content only, or
            // widgetPayload throws.
            if (i < SLOT_TEXTS.length && SLOT_TEXTS[i] != -1) {
                children = java.util.Arrays.copyOf(children, children.length + 1);
                children[children.length - 1] = SLOT_TEXTS[i];
            }
            a.at(110 + i).widget(box(0, 0, 274, 100), true, children);
        }
        a.at(124).sprite(box(10, 26, 146, 20), -1);                 // 124 scenario text (in a popup)
        // Child 158 is a later entry (the sprite of "On", written below). widgetPayload records
        // it, and library checks that it is an entity once the archive is complete.
        int infoFirst = a.switchItem(box(8, 0, 70, 30), true, 0, 158);  // 125, 126 the info box's items (in it)
        int infoSecond = a.switchItem(box(86, 0, 70, 30), true, 1, 160);
        a.text("Easy: a large budget.");                            // 127-129 by scenario
        a.text("Normal: a fair budget.");
        a.text("Hard: more disasters.");
        a.sprite(box(10, 26, 146, 20), -1);                         // 130 sound text (in a popup)
        int track = a.image(100, 8, 0x808080);                     // 131 slider track image
        int knob = a.image(16, 16, 0xE0E0E0);                      // 132 slider knob image
        int sheet = a.image(24, 24, 0xC0C0C0);                     // 133 popup frame image
        a.text("Sound is on.");                                     // 134, 135
        a.text("Sound is off.");
        int infoTitle = a.sprite(box(0, 40, 270, 20), -1);          // 136 info box title
        a.text("An event is under way: wait until it ends.");       // 137
        a.sprite(box(8, 0, 258, 20), -1);                           // 138 (in a sheet, centred by onResize)
        a.text("Disasters strike your city from time to time.");    // 139
        int infoFrame = a.sprite(box(0, 100, 270, 4), -1);          // 140 info box rule
        a.sprite(box(8, 26, 258, 20), -1);                          // 141-143 tax texts (in a sheet)
        a.sprite(box(8, 26, 258, 20), -1);
        a.sprite(box(8, 26, 258, 20), -1);
        a.text("Residential tax: what your citizens pay.");         // 144-146
        a.text("Commercial tax: what your shops pay.");
        a.text("Industrial tax: what your factories pay.");
        a.text("Taxes cannot change during an event.");             // 147
        a.switchItem(box(0, 171, 80, 40), true, 110, -1);           // 148-150 shop controls (as 77-79)
        a.switchItem(box(100, 171, 80, 40), true, 111, -1);
        a.switchItem(box(200, 171, 80, 40), true, 112, -1);
        a.at(152).sceneNode(box(0, 60, 164, 30), false, -1, -1, infoTitle, infoFrame, 0,
                infoFirst, infoSecond);                             // 152 info box
        a.at(155).text("Your city's story is over.");               // 155, 156
        a.text("Random disasters:");
        a.sprite(box(22, 8, 40, 16), a.text("On"));                 // 157-160 the info box items' texts
        a.sprite(box(22, 8, 40, 16), a.text("Off"));
        // This pads 161-203 with nulls. An entry written above without at() just takes the next
        // index, so adding or dropping one there shifts every later unmarked entry. at() only
        // throws once an index has been passed.
        for (int i = 0; i < 3; i++) {                               // 204-206 tracks, 207-209 knobs
            a.at(204 + i).sprite2(box(110, 200 + 40 * i, 100, 8), track, 0);
        }
        for (int i = 0; i < 3; i++) {
            a.sprite2(box(110, 196 + 40 * i, 16, 16), knob, 0);
        }
        // Frame f is cut from cell order[f] of the 24 x 24 sheet (3 x 3 cells of 8). Frame 3
        // (left) comes from cell 3 at (0, 8), frame 4 (right) from cell 5 at (16, 8), and frame 8
        // from the centre cell 4 at (8, 8). Offsets 4 and 5 stay 0.
        int[] codes = new int[9 * 8];                               // 237 nine 8x8 tiles
        for (int f = 0; f < 9; f++) {
            int[] order = {0, 1, 2, 3, 5, 6, 7, 8, 4};              // TL T TR L R BL B BR centre
            codes[f * 8] = order[f] % 3 * 8;                        // source x, y in the 3x3 grid
            codes[f * 8 + 1] = order[f] / 3 * 8;
            codes[f * 8 + 2] = 8;
            codes[f * 8 + 3] = 8;
            codes[f * 8 + 6] = 8;
            codes[f * 8 + 7] = 8;
        }
        a.at(237).holder(sheet, codes);
        return a;
    }

    /**
     * The text sprite of each slot's framed content (110 + slot), as SettingsScreen.onResize fills it
     * (-1: none): 82 Disasters, 138 About disasters, 141-143 the taxes, 130 Sound, 124 Difficulty.
     */
    static final int[] SLOT_TEXTS = {-1, -1, 82, 138, 141, 142, 143, 130, 124};

    /** The place of the next text of the pool: child (pool size % 4) of its framed content, one line of 22 each. */
    static int[] pooled(List<Integer> pool) {
        return box(8, 4 + 22 * (pool.size() % 4), 250, 20);
    }

    /** The extras of a panel from entry {@code first}: counts[r] SwitchItems of kind r, by row. */
    static void extras(Archive a, int first, int[] counts) {
        a.at(first);
        for (int r = 0; r < counts.length; r++) {
            for (int k = 0; k < counts[r]; k++) {
                // Code k is the extra's place in its row, with no children, no link and not
                // pressed.
                a.switchItem(box(0, 0, 48, 48), new int[0], -1, true, r, k, false);
            }
        }
    }

    // ------------------------------------------------------------------
    // The writer
    // ------------------------------------------------------------------

    /** Entry class ids (GameEngine.readEntry). */
    static final int NULL = 0, INT_BUFFER = 1, MAP_DATA = 2, CHAR_STRING = 3, IMAGE_TILE = 4,
            STREAMED_SPRITE = 5, HOLDER = 6, SPRITE2 = 7, FRAME_SPRITE = 8, SWITCH_ITEM = 9,
            WIDGET = 10, SCENE_NODE = 11, SPRITE = 12, CHANNEL_GROUP = 13, INTERPOLATOR = 14;

    /** Base types a reference is read as (readValue's type argument) and the classes they take. */
    static final int T_EVENT_ADAPTER = 0, T_CHAR_STRING = 3, T_BITMAP = 21, T_HOLDER = 37, T_ENTITY = 67;

    static boolean fits(int type, int classId) {
        switch (type) {
            case T_EVENT_ADAPTER:
                return classId >= SPRITE2 && classId <= INTERPOLATOR;
            case T_CHAR_STRING:
                return classId == CHAR_STRING;
            case T_BITMAP:
                return classId == IMAGE_TILE || classId == STREAMED_SPRITE;
            case T_HOLDER:
                return classId == HOLDER;
            case T_ENTITY:
                return classId >= SPRITE2 && classId <= SPRITE;
            default:
                return false;
        }
    }

    /** Entity bounds as the encoders take them: x, y, width, height, visible. */
    static int[] box(int x, int y, int w, int h) {
        return new int[] {x, y, w, h, 1};
    }

    /** The same bounds, not visible. */
    static int[] hidden(int[] box) {
        return new int[] {box[0], box[1], box[2], box[3], 0};
    }

    /** One archive: its entries in order, each a class id and its payload. */
    static final class Archive {
        final List<Integer> classes = new ArrayList<>();
        final List<byte[]> payloads = new ArrayList<>();
        /** Entities already given an owner (Widget.onPaint moves a child to its widget). */
        final List<Integer> owned = new ArrayList<>();
        /** Later entries held as children (checked by library once all entries are written). */
        final List<Integer> later = new ArrayList<>();

        int size() {
            return classes.size();
        }

        /** Moves to entry {@code index}: the entries skipped are null (class 0). */
        Archive at(int index) {
            // Entries are written in index order only; going back throws. A padding entry is class
            // 0 with an empty payload, so it costs one byte in the library.
            if (index < size()) {
                throw new IllegalStateException("entry " + index + " is already written (next is " + size() + ")");
            }
            while (size() < index) {
                classes.add(NULL);
                payloads.add(new byte[0]);
            }
            return this;
        }

        private int add(int classId, Out payload) {
            classes.add(classId);
            payloads.add(payload.bytes());
            return size() - 1;
        }

        /** A reference to an earlier entry of base type {@code type} (-1: null). */
        private void ref(Out o, int type, int index) {
            // -1 is null and passes unchecked. Any other index must name an entry already written,
            // of a class the base type accepts.
            if (index != -1) {
                if (index < 0 || index >= size()) {
                    throw new IllegalStateException("entry " + size() + " refers to " + index
                            + ": a reference must name an earlier entry");
                }
                if (!fits(type, classes.get(index))) {
                    throw new IllegalStateException("entry " + size() + " refers to " + index + " (class "
                            + classes.get(index) + ") as type " + type);
                }
            }
            o.i16(index);
        }

        /** Entity state (readEntityState): int16 x, y, width, height, int8 visible. */
        private void entity(Out o, int[] box) {
            o.i16(box[0]);
            o.i16(box[1]);
            o.i16(box[2]);
            o.i16(box[3]);
            o.i8(box[4]);
        }

        /** Widget payload: entity state, int8 enabled (0: the pointer picks it), children. */
        private void widgetPayload(Out o, int[] box, boolean pickable, int[] children) {
            entity(o, box);
            // The byte is inverted: pickable is written as 0.
            o.i8(pickable ? 0 : 1);
            o.i16(children.length);
            for (int c : children) {
                // -1 children may repeat; any other entry may belong to one widget only.
                if (c != -1 && owned.contains(c)) {
                    throw new IllegalStateException("entry " + c + " is a child of two widgets");
                }
                // A child at or past the next index is a later entry. It is written raw, without
                // the type check, and library checks it once the archive is complete.
                if (c >= size()) {
                    o.i16(c);
                    later.add(c);
                } else {
                    ref(o, T_ENTITY, c);
                }
                owned.add(c);
            }
        }

        /** 1 IntBuffer: int32 n, n x int32. */
        int intBuffer(int... values) {
            Out o = new Out();
            o.i32(values.length);
            for (int v : values) {
                o.i32(v);
            }
            return add(INT_BUFFER, o);
        }

        /** 2 MapData: int32 n, n x int8 tiles. */
        int mapData(byte[] tiles) {
            Out o = new Out();
            o.i32(tiles.length);
            o.bytes(tiles);
            return add(MAP_DATA, o);
        }

        /** 3 CharString: int16 n, n x uint16 chars. */
        int text(String s) {
            Out o = new Out();
            // The length and the chars are UTF-16 code units, two bytes each.
            o.i16(s.length());
            for (int i = 0; i < s.length(); i++) {
                o.i16(s.charAt(i));
            }
            return add(CHAR_STRING, o);
        }

        /** 4 ImageTile: a blank placeholder PNG of w x h in colour rgb (kept bytes: 1). */
        int image(int w, int h, int rgb) {
            Out o = new Out();
            pngEntry(o, blankPng(w, h, rgb), true);
            return add(IMAGE_TILE, o);
        }

        /** 4 ImageTile: the PNG {@code png} (kept bytes: 1). */
        int png(byte[] png) {
            Out o = new Out();
            pngEntry(o, png, true);
            return add(IMAGE_TILE, o);
        }

        /** 5 StreamedSprite(1): the image {@code bitmap} (an image entry) with another palette. */
        int recolored(int bitmap, int rgb) {
            Out o = new Out();
            ref(o, T_BITMAP, bitmap);
            o.block(palette(rgb));
            return add(STREAMED_SPRITE, o);
        }

        /** 6 Holder: ref bitmap, int16 n, n x int16 codes (8 a frame). */
        int holder(int bitmap, int... codes) {
            Out o = new Out();
            ref(o, T_BITMAP, bitmap);
            o.i16(codes.length);
            for (int c : codes) {
                o.i16(c);
            }
            return add(HOLDER, o);
        }

        /** 7 ImageSprite: entity state, ref bitmap, uint8 flags (1 flipX, 2 flipY). */
        int sprite2(int[] box, int bitmap, int flags) {
            Out o = new Out();
            entity(o, box);
            ref(o, T_BITMAP, bitmap);
            o.i8(flags);
            return add(SPRITE2, o);
        }

        /** 8 FrameSprite: as ImageSprite (no bitmap), ref Holder, int32 frame index. */
        int frameSprite(int[] box, int holder, int frame) {
            Out o = new Out();
            entity(o, box);
            // The ImageSprite fields come first, with a null bitmap and no flags, so the layout
            // matches class 7 up to the Holder reference.
            ref(o, T_BITMAP, -1);
            o.i8(0);
            ref(o, T_HOLDER, holder);
            o.i32(frame);
            return add(FRAME_SPRITE, o);
        }

        /** 9 SwitchItem: Widget payload, ref link, int8 active, int8 kind, int16 code, int8 pressed. */
        int switchItem(int[] box, int[] children, int link, boolean active, int kind, int code, boolean pressed) {
            Out o = new Out();
            widgetPayload(o, box, true, children);
            ref(o, T_ENTITY, link);
            o.i8(active ? 1 : 0);
            o.i8(kind);
            o.i16(code);
            o.i8(pressed ? 1 : 0);
            return add(SWITCH_ITEM, o);
        }

        /** A plain button: active, kind 0, no link, no auto-repeat, one child or none (-1). */
        int switchItem(int[] box, boolean active, int code, int child) {
            return switchItem(box, child == -1 ? new int[0] : new int[] {child}, -1, active, 0, code, false);
        }

        /** 10 Widget: entity state, int8 enabled (0: the pointer picks it), int16 n, n x ref child. */
        int widget(int[] box, boolean pickable, int... children) {
            Out o = new Out();
            widgetPayload(o, box, pickable, children);
            return add(WIDGET, o);
        }

        /** 11 SceneNode (a list): Widget payload, ref prev, next2, firstChild, secondChild, int8 mode. */
        int sceneNode(int[] box, boolean pickable, int prev, int next, int first, int second, int mode, int... children) {
            Out o = new Out();
            widgetPayload(o, box, pickable, children);
            ref(o, T_ENTITY, prev);
            ref(o, T_ENTITY, next);
            ref(o, T_ENTITY, first);
            ref(o, T_ENTITY, second);
            o.i8(mode);
            return add(SCENE_NODE, o);
        }

        /** 12 Sprite (a text): entity state, ref CharString. */
        int sprite(int[] box, int text) {
            Out o = new Out();
            entity(o, box);
            ref(o, T_CHAR_STRING, text);
            return add(SPRITE, o);
        }

        /** 13 ChannelGroup: int32 position, uint8 looping, int32 rate (16.16), int32 n, n x ref. */
        int channelGroup(int position, boolean looping, int rate, int... listeners) {
            Out o = new Out();
            o.i32(position);
            o.i8(looping ? 1 : 0);
            o.i32(rate);
            o.i32(listeners.length);
            for (int l : listeners) {
                ref(o, T_EVENT_ADAPTER, l);
            }
            return add(CHANNEL_GROUP, o);
        }

        /** 14 Interpolator: int8 property, int8 relative, int16 n + n x int16 keys, ref target. */
        int interpolator(int property, boolean relative, short[] keys, int target) {
            Out o = new Out();
            o.i8(property);
            o.i8(relative ? 1 : 0);
            o.i16(keys.length);
            for (short k : keys) {
                o.i16(k);
            }
            ref(o, T_EVENT_ADAPTER, target);
            return add(INTERPOLATOR, o);
        }

        /**
         * 15 font (StreamedSprite with glyphs, readEntry case 15): the glyph sheet as an image
         * entry (not kept), int16 n + n x int16 glyph frames (8 a glyph: source x, y, width,
         * height, offset x, y, advance, height), then the metrics as a byte block ([0] advance
         * of a missing character, [1] line height, [2] leading below the glyphs).
         */
        int font(byte[] png, short[] codes, byte[] metrics) {
            Out o = new Out();
            pngEntry(o, png, false);
            o.i16(codes.length);
            for (short c : codes) {
                o.i16(c);
            }
            o.block(metrics);
            // Class 15 is in no case of fits, so no reference can name a font entry.
            return add(15, o);
        }
    }

    /** Big-endian output of one payload. */
    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(buf);

        void i8(int v) {
            try {
                d.writeByte(v);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        void i16(int v) {
            try {
                d.writeShort(v);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        void i32(int v) {
            try {
                d.writeInt(v);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        void bytes(byte[] b) {
            try {
                d.write(b);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /** A byte block (readValue(33, false)): int32 length (-1: null) and the bytes. */
        void block(byte[] b) {
            if (b == null) {
                i32(-1);
                return;
            }
            i32(b.length);
            bytes(b);
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }

    // ------------------------------------------------------------------
    // The city map
    // ------------------------------------------------------------------

    /**
     * The city screen's archive (CITY_SCREEN; GameScreen(4, 3, ...), read by MapView.showCity):
     * 0 the ground heights (one per tile type, 0 flat: every building stands up), 1/2 the ground
     * sheet (frames: empty land, wall, ground of an obstacle), 3 and 4-7 the sheets of the tile
     * types (tile t: sheet 1 + t / 16, frame t % 16), 8/9 the cursors (0 the selected unit, 1
     * the pointed tile), 10/11 the props of the obstacles (kinds 0-3), 12/13 the icons (no
     * power, no water), 14 + t the image of a building of tile type t. A tile is a 16 x 8
     * diamond drawn at its corner (8 (col - row), 4 (col + row)) minus the camera; props and
     * buildings are drawn from (x - 56, y - 207): they stand on their tile at the bottom of a
     * 112 x 215 frame.
     */
    static Archive cityMap() {
        Archive a = new Archive();
        int[] heights = new int[TILE_TYPES];
        java.util.Arrays.fill(heights, 1);
        a.intBuffer(heights);                                                       // 0
        int ground = a.png(diamonds(false, 0x7BA05B, 0x8C8C8C, 0x8A6A3A));           // 1
        // Frame f starts at x = 16 f: empty land, wall, obstacle ground.
        a.holder(ground, frames(3, 16, 8, 0, 0, 16, 8));                             // 2
        int[] tile = new int[16];
        java.util.Arrays.fill(tile, 0xB0B0A0);
        int tiles = a.png(diamonds(false, tile));                                    // 3
        for (int s = 0; s < 4; s++) {
            // The four sheets share image 3 and its 16 frames; a tile type picks frame t % 16.
            a.holder(tiles, frames(16, 16, 8, 0, 0, 16, 8));                         // 4-7
        }
        // The cursors are rims only: yellow for the selected unit, red for the pointed tile.
        a.holder(a.png(diamonds(true, 0xFFFF00, 0xFF3030)), frames(2, 16, 8, 0, 0, 16, 8)); // 8, 9
        int[] props = {0x1E6B1E, 0x2E7D32, 0x6D4C41, 0x7F7F7F};
        int[] px = new int[48 * 16];
        for (int k = 0; k < 4; k++) {
            box(px, 48, 12 * k, 0, 12, 16, props[k]);
        }
        // Props are 12 x 16 frames placed at (58, 197) of a 112 x 215 frame, so their bottom row
        // is 212, as for buildings.
        a.holder(a.png(argbPng(48, 16, px)), frames(4, 12, 16, 58, 197, 112, 215)); // 10, 11
        int[] icons = new int[16 * 8];
        box(icons, 16, 0, 0, 8, 8, 0xE02020);
        box(icons, 16, 8, 0, 8, 8, 0x2060E0);
        a.holder(a.png(argbPng(16, 8, icons)), frames(2, 8, 8, 56, 175, 112, 215)); // 12, 13
        int[] zoneColours = {0x2E9E2E, 0x3060C0, 0xD0A020};
        for (int t = 0; t < TILE_TYPES; t++) {                                      // 14 + t
            int[] v = tileValues(t);
            // Width grows with the footprint size, height with the tier.
            int w = 4 + 4 * v[4], h = 8 + 6 * v[1];
            int[] img = new int[112 * 215];
            // The box sits at the bottom centre of the 112 x 215 frame. Example: a 3x3 tier-2
            // building is 16 x 20 at x 56, y 193, with its last row at 212. Specials (zone type
            // -1) are purple.
            box(img, 112, 64 - w / 2, 213 - h, w, h, v[0] < 0 ? 0xA050C0 : zoneColours[v[0]]);
            a.png(argbPng(112, 215, img));
        }
        return a;
    }

    /** Sheet codes of n frames of fw x fh side by side, drawn at (offX, offY) of a w x h frame. */
    static int[] frames(int n, int fw, int fh, int offX, int offY, int w, int h) {
        int[] c = new int[8 * n];
        for (int f = 0; f < n; f++) {
            System.arraycopy(new int[] {f * fw, 0, fw, fh, offX, offY, w, h}, 0, c, 8 * f, 8);
        }
        return c;
    }

    /** A PNG of 16 x 8 diamonds side by side, one a colour: filled with a darker rim, or only a rim. */
    static byte[] diamonds(boolean rimOnly, int... colours) {
        int[] px = new int[16 * colours.length * 8];
        for (int f = 0; f < colours.length; f++) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 16; x++) {
                    // d is 1 on the edge of a diamond 16 wide and 8 high, centred in the cell.
                    // Pixels under 1.1 are drawn, and those over 0.8 form the rim.
                    double d = Math.abs(x - 7.5) / 8 + Math.abs(y - 3.5) / 4;
                    boolean rim = d > 0.8;
                    if (d < 1.1 && (rim || !rimOnly)) {
                        // >> 1 & 0x7F7F7F halves each channel, for example 0x7BA05B becomes
                        // 0x3D502D. Pixels left at 0 have alpha 0 and come out transparent.
                        px[y * 16 * colours.length + 16 * f + x] = 0xFF000000 | (rim && !rimOnly ? colours[f] >> 1 & 0x7F7F7F : colours[f]);
                    }
                }
            }
        }
        return argbPng(16 * colours.length, 8, px);
    }

    /** Paints a w x h box of colour rgb with a darker rim at (x0, y0) of a picture pw wide. */
    static void box(int[] px, int pw, int x0, int y0, int w, int h, int rgb) {
        // The box must lie inside the picture, whose height is px.length / pw; nothing here clips
        // it.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean rim = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                px[(y0 + y) * pw + x0 + x] = 0xFF000000 | (rim ? rgb >> 1 & 0x7F7F7F : rgb);
            }
        }
    }

    /** An indexed PNG of w x h from ARGB pixels (alpha 0: transparent, index 0; else opaque). */
    static byte[] argbPng(int w, int h, int[] argb) {
        List<Integer> colours = new ArrayList<>();
        // Index 0 is kept for transparent pixels, so opaque colours start at 1. An 8-bit palette
        // leaves room for 255 of them.
        colours.add(0);
        for (int p : argb) {
            if (p >>> 24 != 0 && !colours.contains(p)) {
                colours.add(p);
            }
        }
        int n = colours.size();
        byte[] r = new byte[n], g = new byte[n], b = new byte[n], al = new byte[n];
        for (int i = 0; i < n; i++) {
            int c = colours.get(i);
            r[i] = (byte) (c >> 16);
            g[i] = (byte) (c >> 8);
            b[i] = (byte) c;
            al[i] = (byte) (c >>> 24);
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, n, r, g, b, al));
        for (int i = 0; i < w * h; i++) {
            // A pixel's alpha chooses between transparent (index 0) and its colour's index.
            img.getRaster().setSample(i % w, i / w, 0, argb[i] >>> 24 == 0 ? 0 : colours.indexOf(argb[i]));
        }
        return pngBytes(img);
    }

    /** The whole library: header, directory, archives. */
    static byte[] library(Archive[] lib) {
        Out data = new Out();
        // The directory is 4 bytes of count plus 4 per offset: 188 bytes for 46 archives. Offsets
        // count from the end of the 8-byte header, so the first archive written starts at 188.
        int dirSize = 4 + 4 * lib.length;
        int[] offsets = new int[lib.length];
        Out body = new Out();
        for (int n = 0; n < lib.length; n++) {
            // A null archive is written as offset -1 and takes no bytes.
            if (lib[n] == null) {
                offsets[n] = -1;
                continue;
            }
            // Archive n starts where the body written so far ends.
            offsets[n] = dirSize + body.bytes().length;
            Archive a = lib[n];
            for (int c : a.later) {
                // Later children could not be checked when their widget was written; here every
                // entry of the archive exists.
                if (c >= a.size() || !fits(T_ENTITY, a.classes.get(c))) {
                    throw new IllegalStateException("archive " + n + ": entry " + c + " is held as a child but is no entity");
                }
            }
            body.i32(a.size());
            for (int i = 0; i < a.size(); i++) {
                body.i8(a.classes.get(i));
                body.bytes(a.payloads.get(i));
            }
        }
        data.i32(lib.length);
        for (int off : offsets) {
            data.i32(off);
        }
        data.bytes(body.bytes());
        byte[] d = data.bytes();
        Out all = new Out();
        all.i32(0);                 // part size: 0 = one file holds everything
        all.i32(8 + d.length);      // total size, header included
        all.bytes(d);
        return all.bytes();
    }

    // ------------------------------------------------------------------
    // Images: blank placeholder PNGs, cut as ImageTile.load rebuilds them
    // ------------------------------------------------------------------

    /** A palette of 2 entries: the colour and a darker border colour (3 bytes an entry). */
    static byte[] palette(int rgb) {
        // Example: 0x3060A0 gives 30 60 A0, then the border 18 30 50.
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        return new byte[] {(byte) r, (byte) g, (byte) b, (byte) (r / 2), (byte) (g / 2), (byte) (b / 2)};
    }

    /** A w x h indexed PNG filled with {@code rgb}, with a 1-pixel darker border. */
    static byte[] blankPng(int w, int h, int rgb) {
        byte[] p = palette(rgb);
        IndexColorModel cm = new IndexColorModel(1, 2, new byte[] {p[0], p[3]}, new byte[] {p[1], p[4]},
                new byte[] {p[2], p[5]});
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                // Index 1 (the darker colour) goes on the outermost pixels, index 0 inside.
                img.getRaster().setSample(x, y, 0, border ? 1 : 0);
            }
        }
        return pngBytes(img);
    }

    /**
     * Writes a PNG as ImageTile.load reads it: int32 n (IDAT data length + 25, + tRNS length
     * + 4 when present), int16 palette entries, int16 tRNS length, uint8 keep bytes, IHDR data
     * and CRC (17), [tRNS data and CRC], IDAT length (4), IDAT data and CRC, then the palette
     * as a byte block (PLTE data, -1 when none). ImageTile.load writes back the signature, the
     * chunk lengths and names and IEND; setPixels the PLTE chunk with its CRC.
     */
    static void pngEntry(Out o, byte[] png, boolean keep) {
        byte[] ihdr = null, plte = null, trns = null;
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(png));
            // This skips the 8-byte PNG signature. The loop then reads the length, type, data and
            // CRC of each chunk until IEND.
            in.skipBytes(8);
            while (true) {
                int len = in.readInt();
                byte[] type = new byte[4];
                in.readFully(type);
                byte[] data = new byte[len];
                in.readFully(data);
                in.readInt();       // CRC
                String t = new String(type, "ISO-8859-1");
                if (t.equals("IHDR")) {
                    ihdr = data;
                } else if (t.equals("PLTE")) {
                    plte = data;
                } else if (t.equals("tRNS")) {
                    trns = data;
                } else if (t.equals("IDAT")) {
                    // ImageIO may split the image data over several IDAT chunks. They are joined
                    // here into the one IDAT the reader expects, so its CRC is computed again
                    // below rather than copied.
                    idat.write(data);
                } else if (t.equals("IEND")) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        byte[] id = idat.toByteArray();
        // 25 is the IHDR data (13 bytes) plus the fields that follow it: IHDR CRC 4, IDAT length
        // 4, IDAT CRC 4. A tRNS chunk adds its data and its 4-byte CRC. For example, 300 bytes of
        // IDAT and no tRNS give n = 325.
        int n = id.length + 25 + (trns != null ? trns.length + 4 : 0);
        o.i32(n);
        // A palette entry is 3 bytes.
        o.i16(plte != null ? plte.length / 3 : 0);
        o.i16(trns != null ? trns.length : 0);
        o.i8(keep ? 1 : 0);
        o.bytes(ihdr);
        o.i32(crc("IHDR", ihdr));
        if (trns != null) {
            o.bytes(trns);
            o.i32(crc("tRNS", trns));
        }
        o.i32(id.length);
        o.bytes(id);
        o.i32(crc("IDAT", id));
        // An image without a PLTE chunk is written with the block length -1.
        o.block(plte);
    }

    static int crc(String type, byte[] data) {
        java.util.zip.CRC32 c = new java.util.zip.CRC32();
        c.update(type.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        c.update(data);
        // The PNG CRC covers the chunk type and data, not the length. The cast keeps the 32 bits
        // of the value.
        return (int) c.getValue();
    }

    /** The image as PNG bytes. */
    static byte[] pngBytes(BufferedImage img) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return png.toByteArray();
    }
}
