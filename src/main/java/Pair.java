/**
 * Pair of shorts; the constructor takes column then row, and the default is x -1, y 0.
 */
public final class Pair {
	public short         y;
	public short         x;
	
	public Pair(short col, short row) {
		x = col;
		y = row;
	}
	
	public Pair() {
		x = -1;
		y = 0;
	}
	
}
