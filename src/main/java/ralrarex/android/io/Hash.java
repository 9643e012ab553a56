/*
 * Byte 0 holds the highest eight bits; bytesToLong masks each byte with 0xFF so a negative byte
 * adds no sign bits.
 */
package ralrarex.android.io;

/**
 * A long as 8 big-endian bytes and back.
 */
public final class Hash {
  public static byte[] longToBytes(final long value, final byte[] out) {
    for (int i = 0; i < 8; i++) {
      out[i] = (byte) (value >>> (56 - 8 * i));
    }
    return out;
  }

  public static long bytesToLong(final byte[] data) {
    long value = 0;
    for (int i = 0; i < 8; i++) {
      value = (value << 8) | (data[i] & 0xFF);
    }
    return value;
  }
}
