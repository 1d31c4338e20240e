/**
 * Table of seven parallel slots, each pairing a used flag, an int key and an int value. It starts
 * with no slot marked used, while count begins at 1.
 */
public final class SlotTable {

  public boolean[] usedFlags;
  public int[] keys;
  public int[] values;
  public byte maxSlots;
  public byte loadFactor;
  public int count;

  private SlotTable(byte marker) {}

  public SlotTable() {
    this((byte) 0);
    usedFlags = null;
    keys = null;
    values = null;
    usedFlags = new boolean[7];
    keys = new int[7];
    values = new int[7];
    maxSlots = (byte) 8;
    loadFactor = (byte) 8;
    count = 1;
  }
}
