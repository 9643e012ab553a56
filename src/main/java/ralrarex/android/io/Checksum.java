package ralrarex.android.io;

import java.util.zip.CRC32;

/**
 * 32-bit checksum of a byte array.
 */
public final class Checksum {
  /**
   * CRC-32 over every byte; the result is 0 to 2^32 - 1 and never negative.
   */
  public static long compute(final byte[] data) {
    CRC32 crc = new CRC32();
    crc.update(data, 0, data.length);
    return crc.getValue();
  }
}
