public final class ParamSet {
	public ObjectStack mask;
	public int      width;
	public int      height;
	public int     depth;
	public boolean   visible;
	public byte    level;
	public boolean   enabled;
	public ParamSet() {
		mask = new ObjectStack();
		level = 1;
		
	}
	
	
}
