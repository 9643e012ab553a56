package ralrarex.android.widget;

import android.graphics.Matrix;

import ralrarex.android.io.ByteList;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;

/**
 * The screen's layout: a list of panels (components). The first panel shows the scenes of the
 * application's loop; every visible panel is drawn placed at its position and scaled by its scale.
 * As in an AWT container the first component lies on top: the panels are drawn from the last to
 * the first, so a panel that covers the whole screen stays behind the scenes.
 */
public abstract class Screen {
   public final ByteList components = new ByteList();

   /** Places and sizes the panels for the current screen size. */
   public abstract void layout();

   public void draw(Canvas g) {
      // Drawing runs backwards, so panel 0 is drawn last and lies on top.
      for (int i = components.size - 1; i >= 0; i--) {
         Panel panel = (Panel) components.items[i];
         if (!panel.visible) {
            continue;
         }
         Matrix saved = g.getMatrix();
         // The matrix is copied because preTranslate and preScale change it in place. The saved
         // one is restored in finally even if drawing throws.
         Matrix placed = new Matrix(saved);
         placed.preTranslate(panel.getX(), panel.getY());
         // The scale applies inside the translation: a point (10, 0) at scale 200 lands 20 pixels
         // right of the panel's x.
         placed.preScale(panel.getScale() / 100f, panel.getScale() / 100f);
         g.setMatrix(placed);
         try {
            if (i == 0) {
               // The scenes are drawn under panel 0's own content, with the same placement and
               // scale.
               IApplication.getInstance().getGameLoop().draw(g);
            }
            panel.draw(g);
         } finally {
            g.setMatrix(saved);
         }
      }
   }

   /** Ends the frame for the panels: from here on they count as unchanged. */
   public void drawOverlay(Canvas g) {
      // Every panel is cleared, hidden ones included.
      for (int i = 0; i < components.size; i++) {
         ((Panel) components.items[i]).changed = false;
      }
   }
}
