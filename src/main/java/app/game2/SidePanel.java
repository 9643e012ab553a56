package app.game2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ralrarex.android.io.PackedResources;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.widget.Panel;

/**
 * The side panel (design width 320): the layout gives it the whole screen behind the main panel,
 * so its picture shows in the room the main panel leaves (the strip under it and the margins).
 * Mode 0 shows it whole, 1 shrunk and 2 hides it.
 */
public final class SidePanel extends Panel {

	private static Image back;

	/** Takes the panel picture "side.png" of system.dat. */
	public static void load(PackedResources res) {
		byte[] png = res.getBytes("side.png");
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		back = Image.create(bitmap.getWidth(), bitmap.getHeight());
		new android.graphics.Canvas(back.getBitmap()).drawBitmap(bitmap, 0, 0, null);
	}

	public static SidePanel create() {
		return new SidePanel();
	}

	@Override
	public final void setMode(int mode) {
		super.setMode(mode);
		// Only mode 2 hides the panel; every other mode leaves it visible.
		visible = mode != 2;
	}

	@Override
	public final void draw(Canvas g) {
		if (back != null) {
			// The picture is stretched to the panel's full size.
			g.drawImage(back, 0, 0, getWidth(), getHeight(), 0, 0, back.getWidth(), back.getHeight());
		}
	}
}
