package ralrarex.android.io;

/**
 * Keeps the key it is given; encode and decode work in place and change no byte (the data this
 * project ships is plain).
 */
public final class Codec {
  private static byte[] key;

  public static void setKey(final byte[] bytes) {
    key = bytes;
  }

  /**
   * The body is empty, so data is left as it is, even when it is empty or null.
   */
  public static void encode(final byte[] data) {
  }

  public static void decode(final byte[] data) {
  }
}
