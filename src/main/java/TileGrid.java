/**
 * Builds a 14 by 14 grid of list nodes stored row by row. Each node is tagged with its row in
 * start and its column in end, starts with priority 0 and is unlinked.
 */
public final class TileGrid {

  public ListNode[] cells;
  public int columns;
  public int cellWidth;
  public int cellHeight;
  public int rows;
  public int cellSize;

  public TileGrid() {
    cells = new ListNode[14 * 14];
    for (int i = 0; i < 14 * 14; i++) {
      cells[i] = new ListNode();
    }
    columns = 4;
    cellWidth = 56;
    cellHeight = 28;
    rows = 14;
    cellSize = 14;
    int offset = 0;
    int rows = 0 + this.rows;
    int cols = 0 + this.cellSize;
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < cols; j++) {
        // offset equals i * 14 + j, so row 2, column 3 sits at index 31.
        ListNode tile = cells[offset];
        tile.prev = null;
        tile.start = i;
        tile.end = j;
        tile.priority = 0;
        offset++;
      }
    }
  }
}
