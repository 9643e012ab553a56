package net.pelratra.android.cruise_en;

import static net.pelratra.android.cruise_en.TitleSteps.cursorTo;
import static net.pelratra.android.cruise_en.TitleSteps.menu;
import static net.pelratra.android.cruise_en.TitleSteps.newGame;
import static net.pelratra.android.cruise_en.TitleSteps.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameScreen;
import app.screen.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Behind the licence check, on a new game's map: the options of the main menu (left/right steps
 * the value under the cursor through BaseScene.setValue) and double speed once it is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {

    @After
    public void stopTheGame() throws Exception {
        TitleSteps.stopCurrent();
    }

    @Test
    @Config(qualifiers = "w320dp-h800dp")
    public void optionsSetVolumesCurrencyDisplayModeAndSidePanel() throws Exception {
        Play play = newGame("options", 0);
        GameScreen gs = GameScreen.getInstance();
        // The currency setting is read first, because it toggles between 0 and 1 and the expected
        // value is 1 minus it.
        int currency = gs.state.ints[13];
        menu(play);
        cursorTo(play, "BGM");
        // Each LEFT steps a volume down by one: two presses leave BGM at 3, one leaves SE at 4.
        play.play("key LEFT\nkey LEFT");
        cursorTo(play, "SE");
        play.play("key LEFT\nwait 200");
        assertEquals(3, gs.state.ints[3]);
        assertEquals(4, gs.state.ints[4]);
        cursorTo(play, "\u901a\u8ca8");
        play.play("key RIGHT");
        cursorTo(play, "\u753b\u9762");
        play.play("key LEFT\nwait 200\nshot options");
        assertEquals(1 - currency, gs.state.ints[13]);
        assertEquals(0, gs.state.ints[12]);

        // The side panel whole (0) and hidden (2): the layout takes the mode while the screen has room.
        cursorTo(play, "\u30d1\u30cd\u30eb");
        // LEFT from 0 wraps to 2, so two presses go whole (0) and then hidden (2).
        play.play("key LEFT\nwait 300\nshot panel-whole");
        assertEquals(0, gs.state.ints[14]);
        // sidePanel is that of app.game2.GameScreen, not of app.game.GameScreen.
        assertEquals(0, app.game2.GameScreen.sidePanel.getMode());
        play.play("key LEFT\nwait 300\nshot panel-hidden");
        assertEquals(2, gs.state.ints[14]);
        assertEquals(2, app.game2.GameScreen.sidePanel.getMode());
        stop(play);
    }

    // Game seconds per map frame over a second of play.
    private static int pace(Play play, MapView map) throws Exception {
        int frames = map.frameCounter;
        int time = GameScreen.getInstance().getClockSeconds();
        play.idle(1000);
        // Math.max keeps a second with no map frame from dividing by zero. The division is
        // integer, so the pace is rounded down.
        return (GameScreen.getInstance().getClockSeconds() - time) / Math.max(1, map.frameCounter - frames);
    }

    @Test
    public void doubleSpeedOnceUnlocked() throws Exception {
        Play play = newGame("speed", 0);
        GameScreen gs = GameScreen.getInstance();
        // Key 2 (bit 4) does nothing before the game has been played to its end.
        play.play("key 2\nwait 200");
        assertEquals(0, gs.gameRecord.ints[11]);

        // state.ints[11] = 1 is the flag the end of the game sets (see EndTest);
        // gameRecord.ints[11] is the speed itself.
        gs.state.ints[11] = 1;
        int normal = pace(play, gs.mapView);
        play.play("key 2\nwait 200");
        assertEquals(1, gs.gameRecord.ints[11]);
        int fast = pace(play, gs.mapView);
        // At least 1.5 times the normal pace in integer arithmetic: with a normal pace of 4, fast
        // must be 6 or more.
        assertTrue(normal + " then " + fast, fast >= normal * 3 / 2);

        // 倍速 in the menu switches it back.
        menu(play);
        cursorTo(play, "\u500d\u901f");
        play.play("key RIGHT\nwait 200\nshot menu\nkey BACK");
        assertEquals(0, gs.gameRecord.ints[11]);
        stop(play);
    }
}
