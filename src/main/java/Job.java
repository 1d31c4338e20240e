public final class Job {

    public Job() {
        this.total = 46;
    }

    public TreeNode reader;
    public int index;

    public boolean done;
    public int total;
}
