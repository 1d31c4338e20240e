/**
 * Plain pair of a Bitmap target and short codes.
 */
public final class Holder {
	public Bitmap  target;
	public short[] codes;
}
