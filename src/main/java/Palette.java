/**
 * Holds a 1568-byte buffer, zero-filled at construction.
 */
public final class Palette {
	public byte[] buffer;
	public Palette() {
		buffer = new byte[1568];
		for (int j = 0; j < buffer.length; j++) {
			buffer[j] = 0;
		}
	}
}
