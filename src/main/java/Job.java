public final class Job {

    /**
     * A new job has a total of 46, no reader and no holders.
     */
    public Job() {
        this.total = 46;
    }

    public TreeNode reader;
    public int index;

    public boolean done;
    public int total;
    public Archive archive;
    /** Resource id the job was asked for by. */
    public int id;
    /** How many holders ask for the job: at 0 it is let go. */
    public int refs;
}
