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

    public TreeNode()
    {
    }
}
