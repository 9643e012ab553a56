package ralrarex.android.base64;

import android.util.Base64;

/**
 * Base64 text for bytes (the standard alphabet, no line breaks), and the group coders that
 * Base64OutputStream works with.
 */
public final class Base64Codec {
   /**
    * A character's index in this array is its 6-bit value; getDecodabet builds the reverse table
    * from it.
    */
   private static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

   public static String encode(byte[] data) {
      return Base64.encodeToString(data, Base64.NO_WRAP);
   }

   public static byte[] decode(String text) {
      return Base64.decode(text, Base64.DEFAULT);
   }

   /** Value of each ASCII character: 0 to 63 for the alphabet, -1 for '=', -5 for white space, -9 otherwise. */
   static byte[] getDecodabet(int options) {
      byte[] decodabet = new byte[128];
      java.util.Arrays.fill(decodabet, (byte) -9);
      for (int i = 0; i < ALPHABET.length; i++) {
         decodabet[ALPHABET[i]] = (byte) i;
      }
      decodabet['='] = -1;
      // White space gets its own marker (-5), apart from '=' (-1) and other characters (-9).
      decodabet[' '] = decodabet['\t'] = decodabet['\n'] = decodabet['\r'] = decodabet['\f'] = -5;
      return decodabet;
   }

   /** Encodes the first count (1 to 3) bytes of three into the four characters of out. */
   static byte[] encode3to4(byte[] out, byte[] three, int count, int options) {
      // Missing bytes count as zero. Example: "Ma" (0x4D, 0x61), count 2, gives bits 0x4D6100,
      // which encodes as "TWE=".
      int bits = (three[0] & 0xFF) << 16 | (count > 1 ? (three[1] & 0xFF) << 8 : 0) | (count > 2 ? three[2] & 0xFF : 0);
      out[0] = ALPHABET[bits >>> 18];
      out[1] = ALPHABET[bits >>> 12 & 0x3F];
      out[2] = count > 1 ? ALPHABET[bits >>> 6 & 0x3F] : (byte) '=';
      out[3] = count > 2 ? ALPHABET[bits & 0x3F] : (byte) '=';
      return out;
   }

   /** Decodes four characters of source from offset into dest at destOffset; returns the byte count. */
   static int decode4to3(byte[] source, int offset, byte[] dest, int destOffset, int options) {
      byte[] decodabet = getDecodabet(options);
      int bits = 0;
      int count = 3;
      for (int i = 0; i < 4; i++) {
         // '=' adds zero bits; & 0x7F keeps the table index within 0 to 127.
         byte value = source[offset + i] == '=' ? 0 : decodabet[source[offset + i] & 0x7F];
         if (source[offset + i] == '=') {
            // An '=' at position i leaves i - 1 whole bytes: "TWE=" gives 2 and "TQ==" gives 1.
            count = Math.min(count, i - 1);
         }
         bits = bits << 6 | value;
      }
      for (int i = 0; i < count; i++) {
         // Byte i is taken from bit 16 - 8i of the 24-bit group; the cast keeps only the low 8
         // bits.
         dest[destOffset + i] = (byte) (bits >>> (16 - 8 * i));
      }
      return count;
   }
}
