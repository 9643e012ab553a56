/*
 * Runs src/test/play/boot.txt through Play.run, with the screenshots going to target/shots/start.
 * The test checks a pixel of the boot screenshot, the refusal dialog and its message, and the
 * scene on top. It then dismisses the dialog and checks that the scene stack empties and the
 * activity finishes.
 */
package net.pelratra.android.cruise_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.screen.GameLoop;
import app.screen.NetClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The start: the README's script on a first start, where the licence server refuses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void firstStartShowsTheBootScreenAndEndsOnTheRefusal() throws Exception {
        File shots = new File("target/shots/start");
        // The script is decoded as UTF-8, so any Japanese text in it arrives intact.
        String script = new String(Files.readAllBytes(new File("src/test/play/boot.txt").toPath()), StandardCharsets.UTF_8);
        Play play = Play.run(script, shots);

        // BootForm's plate (load.dat sprite 0: 200 x 50 at 20,95 of the 240 design) in the scaled scene area.
        byte[] png = Files.readAllBytes(new File(shots, "boot.png").toPath());
        Bitmap boot = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The plate pixel must be exactly one of two opaque colours; its hex value is the failure
        // message otherwise.
        int plate = boot.getPixel(200, 200);
        assertTrue(Integer.toHexString(plate), plate == 0xFFCCE8F4 || plate == 0xFFB8DCF0);

        // The cast throws ClassCastException if the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("認証に失敗しました。"));
        assertEquals("BootForm:3", GameLoop.getInstance().getCurrentScene().toString());

        // The "dialog" step dismisses the refusal, and the wait gives the game thread time to take
        // its scenes off.
        play.play("dialog\nwait 500");
        assertEquals(0, GameLoop.getInstance().size());
        assertFalse(GameLoop.getInstance().getCurrentScene() instanceof NetClient);
        assertTrue(play.controller.get().isFinishing());
    }
}
