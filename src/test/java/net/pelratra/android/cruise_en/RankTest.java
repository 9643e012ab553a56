/*
 * Drives the title to the high scores with DOWN, DOWN and OK, then turns the pages with RIGHT and
 * LEFT and leaves with BACK. Each step is checked three ways: the page index, read by reflection
 * from RankForm's private _page field; pixel changes between screenshots; and an orange-pixel
 * count over the value row. The check at the end is that the title list is back and no RankForm is
 * left anywhere in the GameLoop's scene stack.
 */
package net.pelratra.android.cruise_en;

import static net.pelratra.android.cruise_en.TitleSteps.changed;
import static net.pelratra.android.cruise_en.TitleSteps.stop;
import static net.pelratra.android.cruise_en.TitleSteps.title;
import static net.pelratra.android.cruise_en.TitleSteps.titleList;
import static net.pelratra.android.cruise_en.TitleSteps.top;
import static net.pelratra.android.cruise_en.TitleSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.screen.GameLoop;
import app.screen.RankForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The high scores from the title: two pages turned with ← →, left with 戻る. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankTest {
    /** Orange pixels of the value "0" with no record (the high scores' value colour). */
    static final int ORANGE_OF_ZERO = 25;

    /** Pixels in the orange of the value, in the row where the high scores draw it. */
    static int orange(Play play) {
        // Scans the 160 x 40 rectangle from x 160 to 319 and y 270 to 309. It counts each pixel
        // whose red, green and blue channels all lie within 39 of the target colour; alpha is
        // ignored.
        Bitmap screen = play.screen();
        int n = 0;
        for (int y = 270; y < 310; y++) {
            for (int x = 160; x < 320; x++) {
                int c = screen.getPixel(x, y);
                // Channels come from shifting the ARGB int and masking with 255. For example,
                // 0xFFC8643C counts, but a pixel whose red is 0x9F (41 away from 0xC8) does not.
                if (Math.abs(((c >> 16) & 255) - 0xC8) < 40 && Math.abs(((c >> 8) & 255) - 0x64) < 40 && Math.abs((c & 255) - 0x3C) < 40) {
                    n++;
                }
            }
        }
        return n;
    }

    static int page(RankForm form) {
        // Unboxes the reflected Integer. A missing field makes TitleSteps.field throw
        // AssertionError rather than return null.
        return (int) TitleSteps.field(RankForm.class, form, "_page");
    }

    @Test
    public void highScoresTurnTheirPagesBothWaysAndGoBackToTheTitle() throws Exception {
        Play play = title("rank");
        play.play("key DOWN\nkey DOWN\nkey OK");
        until(play, "the high scores", () -> top() instanceof RankForm, 10000);
        // Gives the form time to draw its first frames before the shot and the page and colour
        // checks.
        play.idle(500);
        RankForm form = (RankForm) top();
        play.shot("page1");
        Bitmap first = play.screen();
        assertEquals(0, page(form));
        // With no record stored, the value row may show no more orange than a drawn "0".
        assertTrue(orange(play) <= ORANGE_OF_ZERO);

        play.play("key RIGHT\nwait 300");
        play.shot("page2");
        assertEquals(1, page(form));
        // The caption "ハイスコア 1/2" / "2/2" and the title of the page.
        assertNotEquals(0, changed(first, play.screen(), 40, 110, 280, 180));
        // With two pages, RIGHT from page 1 wraps to 0 and LEFT from page 0 wraps to 1, so both
        // directions go round.
        play.play("key RIGHT\nwait 300");
        assertEquals(0, page(form));
        play.play("key LEFT\nwait 300");
        assertEquals(1, page(form));
        play.play("key LEFT\nwait 300");
        assertEquals(0, page(form));

        play.play("key BACK\nwait 500");
        play.shot("back");
        // True only with exactly two scenes on the stack and a NetClient at the bottom.
        assertTrue(titleList(null));
        for (int i = 0; i < GameLoop.getInstance().size(); i++) {
            assertFalse(GameLoop.getInstance().getScene(i) instanceof RankForm);
        }
        // Clears TitleSteps.current and interrupts any live "mainLoop" thread so the next test
        // starts without this game running.
        stop(play);
    }
}
