/**
 * String held as a short array, whose constructors fill chars through GameEngine helpers: copying
 * another string or a zero-terminated array up to its first zero, copying a range, or appending a
 * byte or an int; equals matches only other CharStrings, through GameEngine.equalsBuffer.
 */
public final class CharString {
    public CharString(char marker) {
        short[] empty = new short[1];
        empty[0] = 0;
        GameEngine.copyShortsInto(empty, 0, 0, this);

    }

    public CharString(CharString buf) {
        GameEngine.copyShortsInto(buf.chars, 0, GameEngine.lengthUntilZero(buf.chars), this);
    }

    public CharString(CharString buf, int from, int len) {
        GameEngine.copyShortsInto(buf.chars, from, len, this);
    }

    public CharString(short[] src) {
        GameEngine.copyShortsInto(src, 0, GameEngine.lengthUntilZero(src), this);
    }

    public CharString(byte value) {
        GameEngine.appendByte(value, this);
    }

    public CharString() {
        GameEngine.appendInt(7, this);
    }

    public CharString(int value) {
        GameEngine.appendInt(value, this);
    }

    public final boolean equals(Object other) {
        if (other instanceof CharString)
            return GameEngine.equalsBuffer((CharString) other, this);
        return false;
    }

    public short[] chars;
}
