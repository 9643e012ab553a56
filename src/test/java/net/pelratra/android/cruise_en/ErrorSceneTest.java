package net.pelratra.android.cruise_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.screen.GameLoop;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.scene.Scene;
import screen.ErrorScene;

/** A crash in a scene's update, with # held while its message is closed, brings up ErrorScene. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ErrorSceneTest {
    @Test
    public void crashWithPoundHeldShowsTheErrorScene() throws Exception {
        // The loop runs for 3 s first, so the scene pushed next becomes the current scene of a
        // running game.
        Play play = Play.runBehindTheCheck("wait 3000", new File("target/shots/error"));
        GameLoop.getInstance().push(new Scene(0) {
            @Override
            public boolean update() {
                throw new IllegalStateException("crash");
            }
        });
        // # is pressed and held through the crash dialog, and only the held key turns closing it
        // into ErrorScene.
        play.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
        play.play("wait 500\ndialog\nwait 500\nshot error");

        assertTrue(GameLoop.getInstance().getCurrentScene() instanceof ErrorScene);
        // ErrorScene fills the middle of the screen with opaque white.
        assertEquals(0xFFFFFFFF, play.screen().getPixel(300, 300));

        // # is released before OK, otherwise OK would be read with # still held.
        play.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POUND));
        play.play("key OK\nwait 300");
        // OK on ErrorScene empties the loop, so no scene is left to update.
        assertEquals(0, GameLoop.getInstance().size());
    }
}
