/**
 * Cell whose constructor sets its fields by id: id 2 makes a ten-entry zeroed ids table with mode
 * -1, id 1 sets mode 2 and value -1, and any other id gets value -1, ready true, three bytes,
 * three flags and a child Cell(2).
 */
public final class Cell {
    public Cell(int id) {
        this.kind = (short) id;

        switch (id) {
            case 2:
                this.ids = new int[10];
                this.mode = -1;
                int i = 0;

                while (i < 10) {
                    this.ids[i] = 0;

                    ++i;
                }

                return;
            // The default label sits before case 1 but only catches ids that have no case, so id 1
            // still reaches case 1; the Cell(2) child ends the recursion because case 2 builds no
            // cell.
            default:
                this.bytes = null;
                this.flags = null;
                this.value = -1;
                this.ready = true;
                this.bytes = new byte[3];
                this.flags = new boolean[3];
                this.child = new Cell(2);

                return;
            case 1:
                this.mode = 2;
                this.value = -1;
        }

    }

    public short kind;
    public int count;
    public Cell sibling;
    public Cell child;
    public boolean ready;
    public int value;
    public byte[] bytes;
    public boolean[] flags;
    public int[] ids;
    public byte mode;
    public Job job;
    public TreeNode reader;
    /** Story progress: the story level selected and its index. */
    public Cell selected;
    public int index;
    public Archive archive;
    public boolean started;
    public boolean locked;
    public int score;
    public int[] scores = new int[10];
    /** Order state (0 none, 1 started, 2 sent...) and the id of its owner. */
    public int state;
    public int ownerId;
}
