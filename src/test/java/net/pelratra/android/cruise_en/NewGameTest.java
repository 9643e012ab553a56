package net.pelratra.android.cruise_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.game.GameScreen;
import app.screen.FacilityPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Behind the licence check: from the title (はじめから, the second slot, the ship named さくら), past the opening message, to the ship's map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest {
    @Test
    public void newGameStartsOnTheShipWithTheStartingMoney() throws Exception {
        Play play = TitleSteps.title("newgame");
        // Arguments (1, 1) pick the second title entry and the second slot.
        TitleSteps.fromTitle(play, 1, 1);
        TitleSteps.until(play, "the opening message", () -> !TitleSteps.onMap(), 10000);
        String opening = (String) TitleSteps.field(FacilityPanel.class, TitleSteps.top(), "text");
        assertTrue(opening, opening.startsWith("\u5ba2\u8239" + TitleSteps.SHIP + "\u306e\u8239\u9577\u306b\u5c31\u4efb\u3057\u307e\u3057\u305f\u3002"));
        TitleSteps.readMessages(play);
        play.shot("map");
        GameScreen gs = GameScreen.getInstance();
        assertSame(gs.mapView, TitleSteps.top());
        // A new game starts with 500000 in gameRecord.longs[0].
        assertEquals(500000L, gs.gameRecord.longs[0]);

        // The header's money: light text on the right of the dark top bar (com.dat header.png).
        Bitmap screen = play.screen();
        int light = 0;
        for (int x = 240; x < 315; x++) {
            for (int y = 4; y < 28; y++) {
                // Only red above 128 is counted, which the dark bar's own colour never reaches.
                light += Color.red(screen.getPixel(x, y)) > 128 ? 1 : 0;
            }
        }
        assertTrue("money text pixels: " + light, light > 20);
        // (200, 28) is on the bar's bottom edge, and it must be exactly this opaque dark blue.
        assertEquals(0xFF0A1A4A, screen.getPixel(200, 28));

        int time = gs.getClockSeconds();
        play.idle(1000);
        assertTrue(gs.getClockSeconds() > time);
        TitleSteps.stop(play);
    }
}
