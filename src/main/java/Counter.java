/**
 * Holds a mutable int starting at 0; the public constructor delegates.
 */
public final class Counter {
	public int value = 0;

	private Counter(byte unused) {
	}

	public Counter() {
		this((byte) 0);
	}
}
