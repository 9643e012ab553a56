package ralrarex.android.ui;

import android.graphics.BitmapFactory;

import java.util.Vector;

import ralrarex.android.base64.Lookup;
import ralrarex.android.io.PackedResources;
import ralrarex.android.io.StringUtil;

/**
 * A bank of images, sprites and sounds, loaded from one file.
 *
 * <p>File format: a pack in the format of PackedResources (the ".dat" pack) holding
 * <ul>
 * <li>"img.inf": text, one entry name per line; each names a PNG entry of the pack. Line i is
 * images[i].
 * <li>"seb.inf": text, the frame table, one part per line: {@code sprite,frame,c0,...,c7} (commas;
 * blank lines are skipped). The eight values c0..c7 are the row the callers read: c1 the image
 * index, c2..c5 the source rectangle (x, y, width, height), c6..c7 where its top-left corner goes,
 * relative to the point the sprite is drawn at; c0 is left to the data. The lines of one frame
 * are its parts, drawn in their order. Sprites and frames are numbered from 0.
 * <li>"snd.inf": text, one entry name per line; each names a WAV entry (16-bit PCM, 44-byte header).
 * Line i is sounds[i].
 * </ul>
 * A table that a bank does not hold is simply absent. The names of the three tables can be given
 * to the constructor (null: none). Loading a second file into the same bank adds its images,
 * sprites and sounds after the ones there; its image indexes count from its own first image.
 */
public class SpriteBank {
   public Image[] images = new Image[0];
   public Sprite[] sprites = new Sprite[0];
   public Sound[] sounds = new Sound[0];
   private final String[] tables;

   public SpriteBank() {
      this("img.inf", "seb.inf", "snd.inf");
   }

   /** The names of the image list, the frame table and the sound list in the file. */
   public SpriteBank(String... tables) {
      this.tables = tables;
   }

   /** Loads the asset name + ".dat". */
   public final void load(String name) {
      load(Lookup.loadBytes(3, false, name + ".dat"));
   }

   public final void load(byte[] data) {
      PackedResources pack = new PackedResources(data);
      try {
         // The old image count is taken before growing. The frame rows of this file are shifted by
         // it.
         int firstImage = images.length;
         String[] names = lines(pack, 0);
         Image[] moreImages = new Image[firstImage + names.length];
         System.arraycopy(images, 0, moreImages, 0, firstImage);
         for (int i = 0; i < names.length; i++) {
            byte[] png = pack.getBytes(names[i]);
            moreImages[firstImage + i] = new Image(BitmapFactory.decodeByteArray(png, 0, png.length));
         }
         images = moreImages;

         Vector<Vector<Vector<int[]>>> table = new Vector<Vector<Vector<int[]>>>();
         String[] rows = lines(pack, 1);
         for (int i = 0; i < rows.length; i++) {
            String[] cells = StringUtil.split(rows[i], ",", true, false, false);
            int id = Integer.parseInt(cells[0]);
            int frame = Integer.parseInt(cells[1]);
            // A row needs at least four cells (sprite, frame, c0, c1), or row[1] throws.
            int[] row = new int[cells.length - 2];
            for (int j = 0; j < row.length; j++) {
               row[j] = Integer.parseInt(cells[j + 2]);
            }
            // Example: if the bank already has 5 images, a row naming image 2 of this file points
            // to images[7].
            row[1] += firstImage;
            // The table grows to the highest sprite id and frame met. Ids or frames that are
            // skipped become entries with no parts. Parts of a frame keep the order of their
            // lines.
            while (table.size() <= id) {
               table.addElement(new Vector<Vector<int[]>>());
            }
            Vector<Vector<int[]>> frames = table.elementAt(id);
            while (frames.size() <= frame) {
               frames.addElement(new Vector<int[]>());
            }
            frames.elementAt(frame).addElement(row);
         }
         // New sprites go after the old ones, so sprite id n of this file becomes sprites[old
         // count + n].
         Sprite[] moreSprites = new Sprite[sprites.length + table.size()];
         System.arraycopy(sprites, 0, moreSprites, 0, sprites.length);
         for (int id = 0; id < table.size(); id++) {
            Vector<Vector<int[]>> frames = table.elementAt(id);
            int[][][] parts = new int[frames.size()][][];
            for (int f = 0; f < parts.length; f++) {
               parts[f] = frames.elementAt(f).toArray(new int[0][]);
            }
            moreSprites[sprites.length + id] = new Sprite(this, parts);
         }
         sprites = moreSprites;

         names = lines(pack, 2);
         // sounds.length is read before sounds is replaced, so new sounds go after the old ones.
         Sound[] moreSounds = new Sound[sounds.length + names.length];
         System.arraycopy(sounds, 0, moreSounds, 0, sounds.length);
         for (int i = 0; i < names.length; i++) {
            moreSounds[sounds.length + i] = new Sound(pack.getBytes(names[i]));
         }
         sounds = moreSounds;
         if (names.length > 0) {
            // ScreenManager gets the whole array, so play(id) counts over all files loaded into
            // this bank with sounds. A file without sounds leaves its list as it was.
            ScreenManager.getInstance().sounds = sounds;
         }
      } finally {
         // The pack is released even if parsing throws. Tables finished before the throw stay in
         // the bank.
         pack.release();
      }
   }

   private String[] lines(PackedResources pack, int table) {
      // A missing name, or a null from getBytes, counts as an empty table.
      byte[] text = tables.length > table && tables[table] != null ? pack.getBytes(tables[table]) : null;
      return text == null ? new String[0] : StringUtil.split(new String(text), "\n", true, true, false);
   }

   public final void release() {
      for (int i = 0; i < images.length; i++) {
         images[i].recycle();
      }
      for (int i = 0; i < sounds.length; i++) {
         sounds[i].stop();
      }
      images = new Image[0];
      sprites = new Sprite[0];
      sounds = new Sound[0];
   }

   /** Draws the sprite's current frame (see Sprite.update). */
   public final void draw(Canvas g, float x, float y, int id) {
      sprites[id].draw(g, x, y, images, sprites[id].current);
   }

   public final void draw(Canvas g, float x, float y, int id, int frame) {
      sprites[id].draw(g, x, y, images, frame);
   }

   public final void draw(Canvas g, float x, float y, int id, int frame, int part) {
      sprites[id].drawPart(g, x, y, images, frame, part);
   }
}
