package app.game2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import effect.LayerPainter;
import ralrarex.android.event.InputEvent;
import ralrarex.android.io.PackedResources;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Sprite;
import ralrarex.android.widget.Panel;

/**
 * The main panel: the scenes are drawn in it (design size 240 by 240, scaled), and it draws the
 * touch buttons and arrows of the scenes (their touch areas: LayerPainter) and follows the
 * pointer. The margin is the room left of and right of the 240 wide design area. All positions
 * are in the units the scenes draw in.
 */
public final class ButtonDrawer extends Panel {

	private static ButtonDrawer instance;
	private static Image skin;
	/** Where the pointer is, or was last (set from the UI thread). */
	public volatile int mouseX;
	public volatile int mouseY;
	/** Kind of the touch area the pointer went down in while it is down, else 0. */
	private volatile int pressed;
	/** The touch area the pointer went down in last (the wheel: the one it turned over). */
	private int[] area;
	/** A tap waits for the next frame to show its touch mark. */
	private volatile boolean tapped;

	/** Takes the button picture "button.png" of system.dat. */
	public static void load(PackedResources res) {
		byte[] png = res.getBytes("button.png");
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The decoded picture is copied into an Image of the same size. If the bytes cannot be
		// decoded, decodeByteArray returns null and the next call throws.
		skin = Image.create(bitmap.getWidth(), bitmap.getHeight());
		new android.graphics.Canvas(skin.getBitmap()).drawBitmap(bitmap, 0, 0, null);
	}

	public static ButtonDrawer create() {
		// Each call replaces the shared instance, so getInstance returns the panel created last.
		return instance = new ButtonDrawer();
	}

	public static ButtonDrawer getInstance() {
		return instance;
	}

	/** Draws frame frame of the sprite at (x, y) and marks what it covers as a touch area of the kind for the key. */
	public static void draw(Canvas g, int style, int x, int y, Sprite sprite, int frame, int key) {
		sprite.draw(g, x, y, sprite.getBank().images, frame);
		short[] r = sprite.getBounds(frame);
		LayerPainter.paint(g, style, x + r[0], y + r[1], r[2], r[3], key);
	}

	/** A button w by h with its top-left corner at (x, y), a touch area of the kind for the key. */
	public static void drawButton(Canvas g, int style, int x, int y, int w, int h, int key) {
		if (skin != null) {
			// The whole skin picture is stretched to w by h, whatever its own size.
			g.drawImage(skin, x, y, w, h, 0, 0, skin.getWidth(), skin.getHeight());
		}
		LayerPainter.paint(g, style, x, y, w, h, key);
	}

	public final int getMargin() {
		// The 240-wide design area is centred, so the margin is half the spare width: a width of
		// 320 gives 40. A panel narrower than 240 gives 0, never a negative margin.
		return Math.max((getWidth() - 240) / 2, 0);
	}

	/** Whether the pointer went down in a touch area of the kind (17: the map) and is still down. */
	public final boolean isPressed(int kind) {
		return pressed == kind;
	}

	/** The pointer: a down takes the last area marked under it, an up ends it; each event comes from that area. */
	@Override
	public final void onPointer(InputEvent e) {
		// Only actions 0 and 8 move the stored pointer position; other events leave the last
		// position in place.
		if (e.action == 0 || e.action == 8) {
			mouseX = e.x;
			mouseY = e.y;
		}
		// The area is looked up only on actions 0 and 12. Every other event reuses that area, so a
		// drag keeps reporting the area it started in.
		if (e.action == 0 || e.action == 12) {
			area = LayerPainter.areaAt(e.x, e.y);
		}
		// With no touch area under the pointer, kind and value are both 0.
		e.detail.kind = area == null ? 0 : area[0];
		e.detail.value = area == null ? 0 : area[5];
		if (e.action == 0) {
			pressed = e.detail.kind;
		} else if (e.action == 1) {
			pressed = 0;
		} else if (e.action == 5) {
			tapped = true;
		}
	}

	/** Ends the frame (the scenes have drawn in the panel): its touch areas count from now on. */
	@Override
	public final void draw(Canvas g) {
		// The frame's touch areas are closed before the tap mark is spawned. Clearing tapped first
		// makes one tap give exactly one mark, and only while the effect manager is attached to
		// this panel.
		LayerPainter.endFrame();
		if (tapped) {
			tapped = false;
			if (EffectManager.getInstance().attached == this) {
				EffectManager.getInstance().spawn(this, 1, mouseX, mouseY, null, null);
			}
		}
	}

	public final Effect spawn(int type, int x, int y, int animation, Object data) {
		return EffectManager.getInstance().spawn(this, type, x, y, null, data);
	}
}
