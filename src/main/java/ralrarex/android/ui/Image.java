package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A picture over an Android Bitmap; getCanvas gives the one Canvas that draws into it.
 */
public class Image {
   final Bitmap bitmap;
   private Canvas canvas;

   Image(Bitmap bitmap) {
      this.bitmap = bitmap;
   }

   public static Image create(int width, int height) {
      return create(width, height, true);
   }

   public static Image create(int width, int height, boolean alpha) {
      return createWithConfig(width, height, alpha, Bitmap.Config.ARGB_8888);
   }

   /** alpha false makes an opaque picture. */
   public static Image createWithConfig(int width, int height, boolean alpha, Bitmap.Config config) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, config);
      // false lets the picture be drawn as opaque, ignoring its alpha.
      bitmap.setHasAlpha(alpha);
      return new Image(bitmap);
   }

   public final Canvas getCanvas() {
      // Made once per image, so clip, blend, origin and font carry over between calls.
      if (canvas == null) {
         canvas = new Canvas(this);
      }
      return canvas;
   }

   public final Bitmap getBitmap() {
      return bitmap;
   }

   public final int getWidth() {
      return bitmap.getWidth();
   }

   public final int getHeight() {
      return bitmap.getHeight();
   }

   /** Fills the whole picture with one colour, alpha included. */
   public final void clear(int a, int r, int g, int b) {
      bitmap.eraseColor(Color.argb(a, r, g, b));
   }

   public final void recycle() {
      bitmap.recycle();
      // Drops the canvas that drew into the recycled bitmap.
      canvas = null;
   }
}
