/*
 * Lays out a pack as three big-endian ints (a zero, the payload's size and the entry count). Then
 * come each name as a length and its bytes, every entry's payload offset, every data length and
 * one zero byte per entry. Last comes the payload, where each entry's data follows a four-byte
 * length.
 */
package ralrarex.android.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/** Builds packs in the PackedResources format for tests (the same layout as src/main/data/pack.py). */
public final class PackWriter {
  private PackWriter() {
  }

  /** A pack holding the given entries. */
  public static byte[] pack(String[] names, byte[][] data) throws Exception {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    int[] offsets = new int[names.length];
    DataOutputStream payloadOut = new DataOutputStream(payload);
    for (int i = 0; i < names.length; i++) {
      // Offsets count from the payload's start and point at the length prefix: 0, then 4 plus the
      // first entry's length.
      offsets[i] = payload.size();
      payloadOut.writeInt(data[i].length);
      payloadOut.write(data[i]);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(0);
    out.writeInt(payload.size());
    out.writeInt(names.length);
    for (String name : names) {
      out.writeInt(name.length());
      out.write(name.getBytes());
    }
    for (int offset : offsets) out.writeInt(offset);
    for (byte[] d : data) out.writeInt(d.length);
    out.write(new byte[names.length]);
    out.write(payload.toByteArray());
    return bytes.toByteArray();
  }
}
