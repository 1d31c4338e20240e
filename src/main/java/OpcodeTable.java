/**
 * Builds fifteen cells indexed by id with all weights at zero, then seeds ids 0 to 12 from
 * Engine.mapKeyCode.
 */
public final class OpcodeTable {
	public DualCounter[] cells = null;
	public int[]         weights;

	public OpcodeTable() {
		weights = new int[15];
		cells = new DualCounter[15];
		// filled from the top so that the group at 9 can reference cells 13 and 14
		for (int slot = 15 - 1; slot >= 0; slot--) {
			byte id = (byte) slot;
			weights[slot] = 0;
			if (Engine.isTypeTenToTwelve(id)) {
				cells[slot] = new SpecialCell(id, (byte) (id - 10));
			} else{
				boolean isGroup = id == 9;
				if (isGroup)
					cells[slot] = new CompositeCondition(id, new DualCounter[] { cells[13], cells[14] });
				else
					cells[slot] = new DualCounter(id);
			}
		}
		// Only ids below 13 are seeded. Cell 7 adds its mapped code to current directly, the
		// composite at 9 is skipped, and the rest go through Engine.refreshSlot.
		for (int i = 0; i < 13; i++) {
			byte b = (byte) i;
			if (b == 7) {
				DualCounter cell = cells[i];
				cell.current += Engine.mapKeyCode(b);
			} else{
				if (b != 9)
					Engine.refreshSlot(b, Engine.mapKeyCode(b), this);
			}
		}
	}
}
