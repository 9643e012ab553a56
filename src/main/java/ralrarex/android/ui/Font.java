/*
 * Wraps an Android Paint set to the given pixel size, with fake bold when bold is positive; widths
 * and the line height are rounded up to whole pixels.
 */
package ralrarex.android.ui;

import android.graphics.Paint;

/**
 * A text style: pixel size, a vertical shift and a boldness (see TextFormatter).
 */
public final class Font {
   static final Font DEFAULT = new Font(12, 0, 0);
   final Paint paint = new Paint();
   final int offset;
   final int bold;

   Font(int size, int offset, int bold) {
      paint.setTextSize(size);
      paint.setFakeBoldText(bold > 0);
      this.offset = offset;
      this.bold = bold;
   }

   public final int stringWidth(String text) {
      return (int) Math.ceil(paint.measureText(text));
   }

   public final int getHeight() {
      Paint.FontMetrics metrics = paint.getFontMetrics();
      // Ascent is negative, so descent minus ascent is the full line height.
      return (int) Math.ceil(metrics.descent - metrics.ascent);
   }
}
