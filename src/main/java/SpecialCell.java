public final class SpecialCell extends DualCounter {
	public    int                           score;
	public    int                           frames;
	public    byte                          param;
	public SpecialCell(byte type, byte param) {
		super(type);
		this.param = param;
	}
	

	/** Sum of the levels sampled this turn. */
	public int total;
	/** Number of levels sampled this turn. */
	public int samples;
	/** Supply (1, 2) whose buildings are sampled too; 0 for none. */
	public byte side;

	/** The level: the average of this turn's samples (127 with none). */
	public int getFirst() {
		// Integer division: a total of 250 over 3 samples gives 83.
		return samples > 0 ? total / samples : 127;
	}

	/**
	 * These compare the averaged level with counts[1], the value stored by copyFirstToSecond.
	 */
	public boolean isFirstGreater() {
		return getFirst() > counts[1];
	}

	public boolean isFirstLess() {
		return getFirst() < counts[1];
	}

	public void copyFirstToSecond() {
		counts[1] = getFirst();
	}
}
