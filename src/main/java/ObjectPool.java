/**
 * Holds 100 Body slots, all null, with limits 75 and 100 and used at 0.
 */
public final class ObjectPool {
	public int      cap;
	public int      lowLimit;
	public int      used;
	public int      highLimit;
	public Body[] entries;
	
	public ObjectPool() {
		lowLimit = 75;
		highLimit = 100;
		cap = 100;
		entries = new Body[100];
		for (int j = 0; j < entries.length; j++) {
			entries[j] = null;
		}
	}
}
