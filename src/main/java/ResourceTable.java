/**
 * Plain data table of labels, codes, texts, images and grids. Every array starts null except
 * widths and images, which have 11 slots each, and the counters start at 0.
 */
public final class ResourceTable {
    public int count = 0;
    public int limit = 0;
    public String[] labels = null;
    public short[] codes = null;
    public short[] offsets = null;
    public short[] sizes = null;
    public short[] widths = new short[11];
    public PackedString[] images = new PackedString[11];
    public int[] lengths = null;
    public String[] texts = null;
    public String[] keys = null;
    public int cursor = 0;
    public String title = null;
    public String subtitle = null;
    /**
     * Both indices start at -1, which lies outside any array position.
     */
    public short defaultIndex = -1;
    public short selected = -1;
    public PackedString header = null;
    public PackedString footer = null;
    public PackedString overlay = null;
    public int version = 0;
    public short[][] grid = null;
    public short[][] mask = null;
    public short[] flags = null;
    public short[][] tiles = null;
    public String[][] rows = null;
    public PackedString[] frames = null;
    public PackedString icon = null;
    public int level = 0;
    public String[] hints = null;
    public String[] tips = null;

}
