package ralrarex.android.ui;

/**
 * The rectangle that MapView is drawing its map layers into at the moment (set), in the units the
 * scenes draw in; none between clear and the next set.
 */
public final class ClipRegion {
   public static boolean active;
   public static int x;
   public static int y;
   public static int width;
   public static int height;

   public static void set(int x, int y, int width, int height) {
      ClipRegion.x = x;
      ClipRegion.y = y;
      ClipRegion.width = width;
      ClipRegion.height = height;
      // The rectangle keeps its values after clear; active alone says whether it counts.
      active = true;
   }

   public static void clear() {
      active = false;
   }
}
