package effect;

import java.util.Vector;

import ralrarex.android.fx.RenderMode;
import ralrarex.android.scene.SceneLoop;
import ralrarex.android.ui.Canvas;

/**
 * The touch areas of the main panel. While a frame is drawn the scenes mark where their buttons,
 * arrows and the map lie, each area with a kind and the key it stands for; when the frame is done
 * (endFrame) those areas are the ones the pointer meets, the last one marked on top. Positions are
 * in the units the scenes draw in; g's origin moves them. Only the scene on top marks areas. A
 * pointer event comes from the area it went down in (ButtonDrawer.onPointer): kind 17 is the map,
 * which the scene takes itself; another kind's key is a key bit number (16 left ... 22 right soft
 * key), held while the pointer is down, or a setting (0x10000 and up: setValue(key, key & 0xFFFF)
 * on a tap); see EventQueue.process.
 */
public final class LayerPainter {
	private static final Vector<int[]> marking = new Vector<int[]>();
	private static volatile int[][] areas = new int[0][];

	/** Marks (x, y, w, h) as a touch area of the kind for the key: {kind, x, y, w, h, key}. */
	public static void paint(Canvas g, int kind, int x, int y, int w, int h, int key) {
		if (SceneLoop.drawingBelow) {
			return;
		}
		marking.addElement(new int[] { kind, x + g.getOffsetX(), y + g.getOffsetY(), w, h, key });
	}

	/** As paint; mode tells how the area shows while it is held, which is not drawn here. */
	public static void paintWithMode(Canvas g, int kind, int x, int y, int w, int h, int key, RenderMode mode) {
		paint(g, kind, x, y, w, h, key);
	}

	/** The areas marked since the last call become the ones the pointer meets. */
	public static void endFrame() {
		areas = marking.toArray(new int[marking.size()][]);
		marking.removeAllElements();
	}

	/** The topmost area at (x, y), {kind, x, y, w, h, key}; null where there is none. */
	public static int[] areaAt(int x, int y) {
		int[][] all = areas;
		for (int i = all.length - 1; i >= 0; i--) {
			int[] a = all[i];
			if (x >= a[1] && y >= a[2] && x < a[1] + a[3] && y < a[2] + a[4]) {
				return a;
			}
		}
		return null;
	}
}
