package app.game2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ralrarex.android.io.PackedResources;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Sprite;
import ralrarex.android.widget.Panel;

/**
 * The main panel: the scenes are drawn in it (design size 240 by 240, scaled), and it draws the
 * touch buttons and arrows of the scenes. The margin is the room left of and right of the 240
 * wide design area.
 */
public final class ButtonDrawer extends Panel {

	private static ButtonDrawer instance;
	private static Image skin;
	public int mouseX;
	public int mouseY;
	private int pressed;

	/** Takes the button picture "button.png" of system.dat. */
	public static void load(PackedResources res) {
		byte[] png = res.getBytes("button.png");
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		skin = Image.create(bitmap.getWidth(), bitmap.getHeight());
		new android.graphics.Canvas(skin.getBitmap()).drawBitmap(bitmap, 0, 0, null);
	}

	public static ButtonDrawer create() {
		return instance = new ButtonDrawer();
	}

	public static ButtonDrawer getInstance() {
		return instance;
	}

	/** Draws frame frame of the sprite at (x, y) for the touch key key. */
	public static void draw(Canvas g, int style, int x, int y, Sprite sprite, int frame, int key) {
		sprite.draw(g, x, y, sprite.getBank().images, frame);
	}

	/** A button w by h with its top-left corner at (x, y) for the touch key key. */
	public static void drawButton(Canvas g, int style, int x, int y, int w, int h, int key) {
		if (skin != null) {
			g.drawImage(skin, x, y, w, h, 0, 0, skin.getWidth(), skin.getHeight());
		}
	}

	public final int getMargin() {
		return Math.max((getWidth() * 100 / getScale() - 240) / 2, 0);
	}

	/** Whether the pointer of the given kind (17) is down on the panel. */
	public final boolean isPressed(int kind) {
		return pressed == kind;
	}

	public final Effect spawn(int type, int x, int y, int animation, Object data) {
		return EffectManager.getInstance().spawn(this, type, x, y, null, data);
	}
}
