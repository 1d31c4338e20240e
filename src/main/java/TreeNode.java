public final class TreeNode
{
    public short tag;
    public int weight;
    public TreeNode[] children;
    public int depth;
    public byte flags = 0;
    public Object[] keys;
    public Object[] values;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public NodeSource sourceRef;
    public DataReader parent;

    /**
     * Only count starts at a value other than the default: -1 until the header is read. held
     * alternates widget and entry index.
     */
    public TreeNode()
    {
    }

    /** The job this archive node is loaded for. */
    public Job job;
    /** Data offset in the library of the next entry to decode. */
    public int position;
    /** Number of entries in the archive (-1: its header is not read yet). */
    public int count = -1;
    /** Number of entries decoded so far. */
    public int decoded;
    /** Widgets waiting for a later entry as their child, each followed by that entry's index (GameEngine.holdChild). */
    public java.util.Vector held;
}
