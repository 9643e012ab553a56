package ralrarex.android.ui;

/**
 * Reads a font spec "size,shift,bold" such as "10,,+1" (empty fields keep the default: 12 px, no
 * shift, not bold).
 */
public final class TextFormatter {
   public static Font parse(String spec) {
      // Adding ",," gives at least three fields, so "10" alone works. Extra fields are ignored,
      // and parseInt accepts "+1".
      String[] fields = (spec + ",,").split(",", -1);
      return new Font(fields[0].length() == 0 ? 12 : Integer.parseInt(fields[0]),
            fields[1].length() == 0 ? 0 : Integer.parseInt(fields[1]),
            fields[2].length() == 0 ? 0 : Integer.parseInt(fields[2]));
   }
}
