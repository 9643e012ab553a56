package net.pelratra.android.cruise_en;

import static net.pelratra.android.cruise_en.TitleSteps.newGame;
import static net.pelratra.android.cruise_en.TitleSteps.panel;
import static net.pelratra.android.cruise_en.TitleSteps.readMessages;
import static net.pelratra.android.cruise_en.TitleSteps.restart;
import static net.pelratra.android.cruise_en.TitleSteps.stop;
import static net.pelratra.android.cruise_en.TitleSteps.top;
import static net.pelratra.android.cruise_en.TitleSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.GameScreen;
import app.screen.GameLoop;
import app.screen.RankForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The end: the last day of March in year 15 ends the game with panel 11, keeps
 * its clear points as the record, and the game goes on; the record is in the high scores when the
 * game is started again. The date and the awards' standings are set through the game's own members.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndTest {
    @Test
    public void gameEndsInYear15WithPanel11AndItsRecordReachesTheHighScores() throws Exception {
        Play play = newGame("end", 0);
        GameScreen gs = GameScreen.getInstance();
        // Every award at standing 3 (rankRewards[3][0] = 2 points): 8 points, 80000 clear points.
        for (int i = 0; i < gs.awardRanks.length; i++) {
            gs.awardRanks[i] = 3;
        }
        gs.gameRecord.ints[0] = 15;
        // Day and month are set after the year so that the end of March is reached with year 15
        // already in place.
        TimeTest.endOfMonth(gs, 2);
        // Panel 11 is the end panel, and it comes by itself once the clock passes the month's end;
        // 10 s is allowed for it.
        until(play, "panel 11", () -> panel(11), 10000);
        play.idle(500);
        play.shot("end");
        // gameRecord.ints[13] = 1 marks this game as ended. state.ints[11] = 1 is the
        // played-to-the-end flag that OptionsTest relies on to unlock double speed.
        assertEquals(1, gs.gameRecord.ints[13]);
        assertEquals(1, gs.state.ints[11]);
        assertEquals(80000L, gs.getBestClearPoints());
        // The record's name string is copied into the shared state along with the points.
        assertEquals(gs.gameRecord.strings[0], gs.state.strings[0]);
        assertTrue(gs.hasEventRun(102));

        // The game goes on into April of year 15 and does not end again.
        readMessages(play);
        play.idle(1500);
        // Months are counted from 0 (a new game's April is 3), so 15 and 3 mean April of the same
        // year 15.
        assertEquals(15, gs.gameRecord.ints[0]);
        assertEquals(3, gs.gameRecord.ints[1]);
        assertEquals(gs.mapView, top());
        stop(play);

        // Restarting with the same name brings up the title again with the state saved above.
        play = restart("end");
        // The high scores are the third entry of the title menu: two DOWN presses from the first,
        // then OK.
        play.play("key DOWN\nkey DOWN\nkey OK");
        until(play, "the high scores", () -> top() instanceof RankForm, 10000);
        play.idle(500);
        play.shot("record");
        // The instance is fetched again because the restart may have replaced the singleton.
        gs = GameScreen.getInstance();
        assertEquals(80000L, gs.getBestClearPoints());
        // The record's value, right-aligned in the orange of the high scores: "80,000" is wider than "0".
        assertTrue(RankTest.orange(play) > 3 * RankTest.ORANGE_OF_ZERO);
        stop(play);
    }

    @Test
    public void marchOfYear14EndsInAprilNotInTheEnd() throws Exception {
        Play play = newGame("end14", 0);
        GameScreen gs = GameScreen.getInstance();
        // Year 14 is one short of the end, so the same end of March must roll over into April.
        gs.gameRecord.ints[0] = 14;
        TimeTest.endOfMonth(gs, 2);
        play.idle(1500);
        assertEquals(14, gs.gameRecord.ints[0]);
        assertEquals(3, gs.gameRecord.ints[1]);
        assertEquals(0, gs.gameRecord.ints[13]);
        assertFalse(gs.hasEventRun(102));
        // Only the map is left on the loop, so no end panel was pushed.
        assertEquals(1, GameLoop.getInstance().size());
        stop(play);
    }
}
