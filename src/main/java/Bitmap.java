/**
 * Abstract image with a byte array and a size; load does nothing by default.
 */
public abstract class Bitmap {
    public Bitmap() {
        this.data = null;
    }

    public void load(TreeNode rec) {
    }

    public byte[] data;
    public short width;
    public short height;
}
