package screen;

import app.screen.GameLoop;
import java.util.Vector;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.InputManager;

/**
 * Shown after a crash when key 0x800 was held at the error message: the error and where it
 * happened, until a key is pressed or the screen is touched.
 */
public final class ErrorScene extends Scene {

    /**
     * Never null here: draw calls toString and getStackTrace on it without a check.
     */
    private final Throwable error;
    private String[] lines;

    public ErrorScene(Throwable error) {
        super(0);
        this.error = error;
    }

    @Override
    public final boolean init() {
        // The key held to come here does not count as the key that ends the scene.
        InputManager.getInstance().reset();
        return true;
    }

    @Override
    public final boolean update() {
        // False ends the scene. Because init cleared the input, only a key pressed after the scene
        // began can end it.
        return !InputManager.getInstance().isJustPressed(-1);
    }

    @Override
    public final void draw(Canvas g) {
        GameLoop loop = GameLoop.getInstance();
        int width = loop.getWidth();
        Font font = g.getFont();
        // The wrapped lines are built once, on the first draw, with that frame's font and width.
        // Later draws reuse them, so a later width change does not rewrap them.
        if (lines == null) {
            Vector<String> out = new Vector<String>();
            String text = error.toString();
            StackTraceElement[] trace = error.getStackTrace();
            for (int i = 0; i < trace.length; i++) {
                text += "\n " + trace[i];
            }
            String[] parts = text.split("\n");
            for (int i = 0; i < parts.length; i++) {
                String line = parts[i];
                // Long lines are cut to the width of the screen.
                while (line.length() > 1 && font.stringWidth(line) > width - 8) {
                    // Characters are dropped from the end until the head fits width - 8: a 4-pixel
                    // margin on each side, matching x = 4 in the drawing loop.
                    int n = line.length() - 1;
                    while (n > 1 && font.stringWidth(line.substring(0, n)) > width - 8) {
                        n--;
                    }
                    out.addElement(line.substring(0, n));
                    line = line.substring(n);
                }
                out.addElement(line);
            }
            lines = out.toArray(new String[out.size()]);
        }
        g.setColor(Canvas.rgb(255, 255, 255));
        g.fillRect(0, 0, width, loop.getHeight());
        g.setColor(Canvas.rgb(0, 0, 0));
        for (int i = 0; i < lines.length; i++) {
            // There is no scrolling: rows past the bottom of the screen are never seen.
            g.drawString(lines[i], 4, 4 + i * font.getHeight());
        }
    }

    /** A touch counts as a key. */
    @Override
    public final int onPointerDown(int x, int y) {
        return 0x100000;
    }

    @Override
    public final String toString() {
        return "ErrorScene";
    }
}
