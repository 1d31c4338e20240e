public final class PackedString {
	public byte[]           bytes;
	public int                offset;
	public short              length;
	public byte            flags;

	/**
	 * Length counts characters, not bytes. In two-byte mode it reads 2 * length bytes from offset.
	 */
	public final String toString() {
		StringBuffer b     = new StringBuffer();
		for (int i = 0; i < length; i++) {
			short code;
			// flags of 0 mean two bytes per character, otherwise one byte with a lookup table above 127
			if ((flags & 127) == 0) {
				int pos = offset + (i << 1);
				// Big-endian: bytes 0x01 and 0x41 give code 321.
				code = (short) ((bytes[pos] & 255) << 8 | bytes[pos + 1] & 255);
			} else
				code = (short) (bytes[offset + i] & 255);
			char c;
			// In one-byte mode, code 200 reads shortTable[72]. Two-byte codes never use the table.
			if (code > 127 && (flags & 127) != 0)
				c = (char) Engine.shortTable[code - 128];
			else
				c = (char) code;
			b.append(c);
		}
		return b.toString();
	}
	
}
