/**
 * Default leaves data null with capacity 32; the other allocates only for nonzero length.
 */
public final class IntBuffer {
	public int     size;
	public int[]   data;
	public int     capacity;
	
	public IntBuffer() {
		data = null;
		capacity = 32;
	}
	
	public IntBuffer(int length, int capacity) {
		this.capacity = capacity;
		if (length != 0)
			data = new int[length];
	}
	
}
