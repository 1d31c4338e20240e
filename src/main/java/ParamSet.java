public final class ParamSet {
	public ObjectStack mask;
	public int      width;
	public int      height;
	public int     depth;
	public boolean   visible;
	public byte    level;
	public boolean   enabled;
	// months elapsed: the board shows month count % 12
	public int       count;
	/**
	 * Level starts at 1. The other scalars keep their defaults.
	 */
	public ParamSet() {
		mask = new ObjectStack();
		level = 1;
		
	}
	
	
}
