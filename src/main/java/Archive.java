/**
 * An archive of the library read by entry index (getEntry): the view of the
 * archive node that a job loads, so entry i is the node's entry i.
 */
public class Archive {
    public Archive(TreeNode node) {
        this.node = node;
    }

    public TreeNode node;
}
