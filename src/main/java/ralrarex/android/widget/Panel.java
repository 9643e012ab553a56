package ralrarex.android.widget;

import ralrarex.android.event.InputEvent;
import ralrarex.android.ui.Canvas;

/**
 * A rectangle of the screen in pixels, with a scale in percent for what is drawn inside it. Any
 * change of place, size, scale or mode marks it changed until the screen's overlay is drawn.
 * Position and area are set in pixels; getWidth and getHeight give the size in the units drawn
 * inside (a panel 360 pixels wide at scale 150 is 240 wide).
 */
public class Panel {
   public boolean visible = true;
   protected int x;
   protected int y;
   protected int width;
   protected int height;
   protected int scale = 100;
   protected int mode;
   /**
    * This starts true, so a new panel counts as changed until the first drawOverlay.
    */
   protected boolean changed = true;

   public int getX() {
      return x;
   }

   public int getY() {
      return y;
   }

   public void setPosition(int x, int y) {
      // The |= keeps the flag set until drawOverlay clears it. Setting the same value does not
      // mark the panel.
      changed |= this.x != x || this.y != y;
      this.x = x;
      this.y = y;
   }

   /** Width in the units drawn inside the panel: its pixels * 100 / its scale. */
   public int getWidth() {
      // The division truncates: 361 pixels at scale 150 give 240. A scale of 0 throws
      // ArithmeticException.
      return width * 100 / scale;
   }

   public int getHeight() {
      return height * 100 / scale;
   }

   /** Width on the screen, in pixels (setArea). */
   public int getPixelWidth() {
      return width;
   }

   public int getPixelHeight() {
      return height;
   }

   public void setArea(int width, int height) {
      changed |= this.width != width || this.height != height;
      this.width = width;
      this.height = height;
   }

   public void setHeight(int height) {
      // This keeps the width, and marks the panel changed as setArea does.
      setArea(width, height);
   }

   public int getScale() {
      return scale;
   }

   public void setScale(int scale) {
      changed |= this.scale != scale;
      this.scale = scale;
   }

   public int getMode() {
      return mode;
   }

   public void setMode(int mode) {
      changed |= this.mode != mode;
      this.mode = mode;
   }

   public boolean isChanged() {
      return changed;
   }

   /** Takes a pointer event of the screen (the first panel gets them, in the units drawn inside it). */
   public void onPointer(InputEvent event) {
   }

   /** Draws the panel's own content; g is placed and scaled to the panel. */
   public void draw(Canvas g) {
   }
}
