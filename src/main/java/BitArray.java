/**
 * Stores bits packed 32 per int, rounding up: capacity 33 gives two ints.
 */
public final class BitArray {

  public int[] bits;

  public BitArray(int capacity) {
    bits = null;
    bits = new int[capacity + 32 - 1 >> 5];
  }
}
