package ralrarex.android.ui;

import ralrarex.android.base64.Lookup;

/**
 * An animation of a SpriteBank: frames of parts, each part a row of the bank's frame table ([1]
 * image, [2..5] source rectangle, [6..7] offset; see SpriteBank).
 */
public final class Sprite {
   private final SpriteBank bank;
   private final int[][][] frames;
   int current;

   Sprite(SpriteBank bank, int[][][] frames) {
      this.bank = bank;
      this.frames = frames;
   }

   /** The first sprite of the bank file with that asset name. */
   public static Sprite load(String name) {
      SpriteBank bank = new SpriteBank();
      bank.load(Lookup.loadBytes(3, false, name));
      // This throws if the file has no frame table, because sprites is then empty.
      return bank.sprites[0];
   }

   public final SpriteBank getBank() {
      return bank;
   }

   public final int getFrameCount() {
      return frames.length;
   }

   /** Number of parts of the first frame. */
   public final int getPartCount() {
      // A sprite with no frames has 0 parts.
      return frames.length == 0 ? 0 : frames[0].length;
   }

   public final int[][] getParts(int frame) {
      return frames[frame];
   }

   public final int[] getFrameData(int frame, int part) {
      return frames[frame][part];
   }

   /** Offset of the first part of the first frame: {x, y}. */
   public final int[] getOffset() {
      // This throws if there is no frame or the first frame has no part.
      return new int[] { frames[0][0][6], frames[0][0][7] };
   }

   /** The rectangle that the frame's parts cover: {x, y, width, height} relative to the sprite. */
   public final short[] getBounds(int frame) {
      int[][] parts = frames[frame];
      int left = Integer.MAX_VALUE;
      int top = Integer.MAX_VALUE;
      int right = Integer.MIN_VALUE;
      int bottom = Integer.MIN_VALUE;
      for (int i = 0; i < parts.length; i++) {
         left = Math.min(left, parts[i][6]);
         top = Math.min(top, parts[i][7]);
         right = Math.max(right, parts[i][6] + parts[i][4]);
         bottom = Math.max(bottom, parts[i][7] + parts[i][5]);
      }
      // An empty frame gives {0, 0, 0, 0}. Parts at (2, 3) 10x5 and (-4, 0) 6x6 give {-4, 0, 16,
      // 8}. The values are cut to short.
      return parts.length == 0 ? new short[4] : new short[] { (short) left, (short) top, (short) (right - left), (short) (bottom - top) };
   }

   /** Moves the current frame on by one, round to the first. */
   public final void update() {
      // With 3 frames the order is 0, 1, 2, 0.
      current = frames.length == 0 ? 0 : (current + 1) % frames.length;
   }

   public final void draw(Canvas g, float x, float y, Image[] images, int frame) {
      for (int i = 0; i < frames[frame].length; i++) {
         drawPart(g, x, y, images, frame, i);
      }
   }

   /** Part -1 draws every part of the frame. */
   public final void drawPart(Canvas g, float x, float y, Image[] images, int frame, int part) {
      if (part == -1) {
         // draw calls drawPart with real part indexes only, so this recursion goes one level deep.
         draw(g, x, y, images, frame);
         return;
      }
      int[] p = frames[frame][part];
      // p[1] is already a bank-wide image index, shifted by SpriteBank.load.
      g.drawRegion(images[p[1]], x + p[6], y + p[7], p[2], p[3], p[4], p[5]);
   }
}
