public final class SpecialCell extends DualCounter {
	public    int                           score;
	public    int                           frames;
	public    byte                          param;
	public SpecialCell(byte type, byte param) {
		super(type);
		this.param = param;
	}
	
}
