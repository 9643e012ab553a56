package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Drawing into an Image, J2ME style, over android.graphics.Canvas and Paint. Coordinates are moved
 * by the origin (setOrigin); rectangles are x, y, width, height; outlines cover width + 1 by
 * height + 1 pixels. Text is placed by its top-left corner unless an anchor says otherwise (2
 * centre, 4 right, 0x20 middle, 0x40 bottom). Blending: out = source * src / 255 + screen * dst /
 * 255, done as plain alpha src, or as addition when src + dst passes 255.
 */
public class Canvas {
   private final Image image;
   private final android.graphics.Canvas c;
   private final Paint paint = new Paint();
   private int base;
   private int color = rgb(0, 0, 0);
   private Font font = Font.DEFAULT;
   private int blendMode;
   private int alpha = 255;
   private int originX;
   private int originY;
   private int mode;

   Canvas(Image image) {
      this.image = image;
      this.c = new android.graphics.Canvas(image.bitmap);
      // base is the save count of the bare canvas; resetClip goes back to it.
      this.base = c.save();
   }

   public static int rgb(int r, int g, int b) {
      // Each part is cut to 8 bits: rgb(255, 128, 0) is 0xFFFF8000, rgb(256, 0, 0) is 0xFF000000.
      return 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
   }

   /** Top-left corner of a w by h box anchored at (x, y) (anchor bits as for drawString). */
   public static float[] layoutText(float x, float y, float w, float h, int anchor) {
      // Centre wins over right, middle over bottom. For example, anchor 2 | 0x40 with a 40 by 12
      // box at (100, 50) gives (80, 38).
      return new float[] {
            (anchor & 2) != 0 ? x - w / 2 : (anchor & 4) != 0 ? x - w : x,
            (anchor & 0x20) != 0 ? y - h / 2 : (anchor & 0x40) != 0 ? y - h : y };
   }

   public final void setColor(int color) {
      // The colour is always opaque; transparency comes only from setBlend.
      this.color = 0xFF000000 | color;
   }

   public final void setRgb(int r, int g, int b) {
      setColor(rgb(r, g, b));
   }

   public final int getColor() {
      return color;
   }

   private Paint fill(Paint.Style style) {
      paint.setStyle(style);
      paint.setStrokeWidth(0);
      paint.setColor(color);
      // setColor also sets the alpha from the colour, so setAlpha must come after it.
      paint.setAlpha(alpha);
      return paint;
   }

   public final void fillRect(float x, float y, float w, float h) {
      c.drawRect(x + originX, y + originY, x + originX + w, y + originY + h, fill(Paint.Style.FILL));
   }

   public final void drawRect(float x, float y, float w, float h) {
      // The half pixel puts the zero-width stroke on pixel centres: drawRect(0, 0, 10, 10) covers
      // pixels 0 to 10, 11 by 11.
      float left = x + originX + 0.5f;
      float top = y + originY + 0.5f;
      c.drawRect(left, top, left + w, top + h, fill(Paint.Style.STROKE));
   }

   /** Sets the pixels of the rectangle to the colour, replacing what was there. */
   public final void clearRect(float x, float y, float w, float h) {
      Paint p = fill(Paint.Style.FILL);
      p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
      c.drawRect(x + originX, y + originY, x + originX + w, y + originY + h, p);
      // The paint is shared, so the blend mode is put back, or later fills would keep replacing
      // pixels.
      p.setXfermode(blendXfermode());
   }

   public final void drawLine(float x1, float y1, float x2, float y2) {
      c.drawLine(x1 + originX + 0.5f, y1 + originY + 0.5f, x2 + originX + 0.5f, y2 + originY + 0.5f, fill(Paint.Style.STROKE));
   }

   /** Angles in degrees, counter-clockwise from three o'clock. */
   public final void fillArc(float x, float y, float w, float h, float start, float sweep) {
      // Android measures angles clockwise, so both angles are negated.
      c.drawArc(new RectF(x + originX, y + originY, x + originX + w, y + originY + h), -start, -sweep, true, fill(Paint.Style.FILL));
   }

   public final void fillRoundRect(float x, float y, float w, float h, float r) {
      c.drawRoundRect(new RectF(x + originX, y + originY, x + originX + w, y + originY + h), r, r, fill(Paint.Style.FILL));
   }

   public final Font getFont() {
      return font;
   }

   public final void drawString(String text, float x, float y) {
      Paint p = font.paint;
      p.setColor(color);
      p.setAlpha(alpha);
      p.setXfermode(blendXfermode());
      // A font's paint is shared by every canvas that uses the font, so it is set afresh on each
      // draw.
      p.setAntiAlias(paint.isAntiAlias());
      // ascent is negative, so the baseline lies that far below the top. With ascent -11 and
      // offset 0, text at y 0 has its baseline at 11.
      c.drawText(text, x + originX, y + originY + font.offset - p.getFontMetrics().ascent, p);
   }

   public final void drawString(String text, float x, float y, int anchor) {
      float[] at = layoutText(x, y, font.stringWidth(text), font.getHeight(), anchor);
      drawString(text, at[0], at[1]);
   }

   public final void drawText(Font font, String text, float x, float y) {
      Font saved = this.font;
      this.font = font;
      try {
         drawString(text, x, y);
      } finally {
         // The canvas's font comes back even if drawing throws.
         this.font = saved;
      }
   }

   /** The text in the current colour, ringed width pixels wide in the outline colour. */
   public final void drawOutlinedString(Font font, String text, float x, float y, int outline, int width) {
      Paint p = font.paint;
      int saved = color;
      setColor(outline);
      p.setStyle(Paint.Style.STROKE);
      // The stroke is centred on the glyph edge, so twice the width leaves width pixels outside.
      // The fill pass below covers the inner half.
      p.setStrokeWidth(width * 2);
      drawText(font, text, x, y);
      p.setStyle(Paint.Style.FILL);
      p.setStrokeWidth(0);
      // saved is already opaque, so it is assigned without setColor.
      color = saved;
      drawText(font, text, x, y);
   }

   /** Draws the w by h region of the image at (sx, sy) with its top-left corner at (x, y). */
   public final void drawRegion(Image img, float x, float y, int sx, int sy, int w, int h) {
      drawImage(img, x, y, w, h, sx, sy, w, h);
   }

   /** Draws the region (sx, sy, sw, sh) of the image stretched over (x, y, w, h). */
   public final void drawImage(Image img, float x, float y, float w, float h, int sx, int sy, int sw, int sh) {
      RectF to = new RectF(x + originX, y + originY, x + originX + w, y + originY + h);
      // Sets the paint's alpha and blend, which the bitmap is drawn with. The colour does not tint
      // it.
      fill(Paint.Style.FILL);
      if (mode == 1) {
         c.save();
         // Mirrors about the target's centre, so the image stays in its place.
         c.scale(-1, 1, to.centerX(), 0);
      }
      c.drawBitmap(img.bitmap, new Rect(sx, sy, sx + sw, sy + sh), to, paint);
      if (mode == 1) {
         c.restore();
      }
   }

   /** Moves the region (x, y, w, h) by (dx, dy). */
   public final void copyArea(int x, int y, int w, int h, int dx, int dy) {
      // Copies out first because the source and target may overlap. SRC replaces the pixels, alpha
      // included.
      Bitmap part = Bitmap.createBitmap(image.bitmap, x + originX, y + originY, w, h);
      Paint p = new Paint();
      p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
      c.drawBitmap(part, x + originX + dx, y + originY + dy, p);
      part.recycle();
   }

   public final void setClip(float x, float y, float w, float h) {
      resetClip();
      clipRect(x, y, w, h);
   }

   /** Narrows the clip to its overlap with the rectangle. */
   public final void clipRect(float x, float y, float w, float h) {
      c.clipRect(x + originX, y + originY, x + originX + w, y + originY + h);
   }

   public final void resetClip() {
      Matrix matrix = c.getMatrix();
      // Drops every clip and pushClip save. The matrix is kept and set again, because restoring
      // would undo it.
      c.restoreToCount(base);
      base = c.save();
      c.setMatrix(matrix);
   }

   /** Narrows the clip until the matching popClip. */
   public final void pushClip(float x, float y, float w, float h) {
      c.save();
      clipRect(x, y, w, h);
   }

   public final void popClip() {
      Matrix matrix = c.getMatrix();
      c.restore();
      // Keeps any matrix set since pushClip.
      c.setMatrix(matrix);
   }

   /** Mode 0 draws normally with the source weighted src / 255; mode 1 blends (see above). */
   public final void setBlend(int mode, int src, int dst) {
      this.blendMode = mode;
      // src is held to 0 to 255: 300 becomes 255.
      this.alpha = src < 0 ? 0 : src > 255 ? 255 : src;
      // setBlend(1, 128) gives 255 in all and draws as plain alpha; setBlend(1, 200, 200) gives
      // 400 and adds.
      paint.setXfermode(mode == 1 && src + dst > 255 ? new PorterDuffXfermode(PorterDuff.Mode.ADD) : null);
   }

   public final void setBlend(int mode, int src) {
      setBlend(mode, src, 255 - src);
   }

   /** Back to plain drawing: setBlend(0, 255, 0). */
   public final void restore() {
      setBlend(0, 255, 0);
   }

   private PorterDuffXfermode blendXfermode() {
      return (PorterDuffXfermode) paint.getXfermode();
   }

   public final int getBlendMode() {
      return blendMode;
   }

   public final int getAlpha() {
      return alpha;
   }

   public final Matrix getMatrix() {
      return c.getMatrix();
   }

   public final void setMatrix(Matrix matrix) {
      c.setMatrix(matrix);
   }

   public final boolean isAntiAlias() {
      return paint.isAntiAlias();
   }

   public final void setAntiAlias(boolean antiAlias) {
      paint.setAntiAlias(antiAlias);
      paint.setFilterBitmap(antiAlias);
   }

   /** Mode 1 draws images mirrored left to right inside their place; 0 draws them as they are. */
   public final void setMode(int mode) {
      this.mode = mode;
   }

   /** Sets where (0, 0) lies. */
   public final void setOrigin(int x, int y) {
      originX = x;
      originY = y;
   }

   public final int getOffsetX() {
      return originX;
   }

   public final int getOffsetY() {
      return originY;
   }

   /** Drawing goes straight into the picture, so nothing waits to be written. */
   public final void flush() {
   }

   public final void dispose() {
      resetClip();
      // Leaves the canvas with no clip and plain blending.
      restore();
   }
}
