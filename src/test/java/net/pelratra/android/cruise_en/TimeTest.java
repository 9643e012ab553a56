package net.pelratra.android.cruise_en;

import static net.pelratra.android.cruise_en.TitleSteps.changed;
import static net.pelratra.android.cruise_en.TitleSteps.clock;
import static net.pelratra.android.cruise_en.TitleSteps.invest;
import static net.pelratra.android.cruise_en.TitleSteps.newGame;
import static net.pelratra.android.cruise_en.TitleSteps.readMessages;
import static net.pelratra.android.cruise_en.TitleSteps.stop;
import static net.pelratra.android.cruise_en.TitleSteps.top;
import static net.pelratra.android.cruise_en.TitleSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.game.GameScreen;
import app.screen.FacilityPanel;
import app.screen.GameLoop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.ui.Label;

/**
 * Time on the ship's map: the clock runs through the day slots into months and
 * years, the month's end takes the upkeep, money short brings the emergency income, and the story
 * events of events.txt fire in their month with their panels. The date is set through the game's
 * own members to reach the month's end; the game's code then runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeTest {
    /** Sets the clock to the last ticks of the month's fourth day slot. */
    static void endOfMonth(GameScreen gs, int month) {
        // ints[3] counts ticks into the day slot, 4 a second, so a slot ends at 21600 * 4 = 86400.
        // 86000 is 100 seconds short of that.
        gs.gameRecord.ints[3] = 86000;
        // Slot 3 is the last of the day's four six-hour slots.
        gs.gameRecord.ints[2] = 3;
        // Months count from 0 (3 is April), so the slot's end moves ints[1] to month + 1.
        gs.gameRecord.ints[1] = month;
    }

    /** Whether one of the map's timed messages starts with the text. */
    static boolean message(GameScreen gs, String start) {
        for (int i = gs.activeTexts.size() - 1; i >= 0; i--) {
            // Each entry is an Object[] whose first element is the message's Label.
            Object[] entry = (Object[]) gs.activeTexts.elementAt(i);
            if (((Label) entry[0]).getText().startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void clockRunsThroughTheDaysIntoTheNextMonthAndTheHeaderShowsIt() throws Exception {
        Play play = newGame("clock", 0);
        GameScreen gs = GameScreen.getInstance();
        // A new game starts in year 0, April (month 3).
        assertEquals(0, gs.gameRecord.ints[0]);
        assertEquals(3, gs.gameRecord.ints[1]);
        int time = gs.getClockSeconds();
        play.idle(1000);
        // A second of running must move the clock, which shows it is not paused.
        assertTrue(gs.getClockSeconds() > time);

        Bitmap april = play.screen();
        play.shot("april");
        endOfMonth(gs, 3);
        play.idle(1500);
        play.shot("may");
        assertEquals(4, gs.gameRecord.ints[1]);
        assertEquals(0, gs.gameRecord.ints[2]);
        // The year does not change here; only the end of month 11 turns it.
        assertEquals(0, gs.gameRecord.ints[0]);
        // The header's month: a digit of the bar font (its height tells the digit), at x 98-108 of the screen.
        assertNotEquals(0, changed(april, play.screen(), 96, 4, 112, 26));
        stop(play);
    }

    @Test
    public void monthsEndTakesTheUpkeepAndMoneyShortBringsTheEmergencyIncome() throws Exception {
        Play play = newGame("money", 0);
        GameScreen gs = GameScreen.getInstance();
        long money = gs.gameRecord.longs[0];
        // The starting ship: a cabin (3000 a month) and a shop (1500).
        assertEquals(4500, gs.countPassengers());
        Bitmap before = play.screen();
        endOfMonth(gs, 3);
        play.idle(1000);
        play.shot("upkeep");
        assertEquals(money - 4500, gs.gameRecord.longs[0]);
        // The header's money.
        assertNotEquals(0, changed(before, play.screen(), 240, 4, 316, 28));
        // The upkeep just taken is kept in this counter as well.
        assertEquals(4500, gs.cellCounters[1][1][3]);
        assertTrue(message(gs, "\u7dad\u6301\u8cbb\u304c"));

        // Event 113: a hundred frames below 50000 pay 150000 once.
        readMessages(play);
        // 40000 is below the 50000 that event 113 watches for.
        gs.gameRecord.longs[0] = 40000;
        play.idle(300);
        before = play.screen();
        until(play, "the emergency income", () -> gs.gameRecord.longs[0] != 40000, 20000);
        play.idle(1500);
        play.shot("income");
        assertNotEquals(0, changed(before, play.screen(), 240, 4, 316, 28));
        // 40000 + 150000 = 190000, since nothing else touches the money in between.
        assertEquals(190000, gs.gameRecord.longs[0]);
        assertTrue(gs.hasEventRun(113));
        assertTrue(message(gs, "\u81e8\u6642\u53ce\u5165"));
        stop(play);
    }

    @Test
    public void storyEventOfMayFiresInMayWithItsPanel() throws Exception {
        Play play = newGame("event", 0);
        GameScreen gs = GameScreen.getInstance();
        play.idle(500);
        assertFalse(gs.hasEventRun(101));
        // Before the event only the map is on the loop.
        assertEquals(1, GameLoop.getInstance().size());

        endOfMonth(gs, 3);
        play.idle(1500);
        play.shot("recruits");
        assertTrue(gs.hasEventRun(101));
        FacilityPanel panel = (FacilityPanel) top();
        assertEquals(29, panel.code);
        // The recruits of the event's script: the two new crew members (charas.txt 18 and 19).
        assertEquals(18, panel.ids[0]);
        assertEquals(19, panel.ids[1]);
        // Each OK gets time to land before the next one; together they close the event's panel.
        play.play("key OK\nwait 500\nkey OK\nwait 500");
        assertEquals(gs.mapView, top());
        stop(play);
    }

    @Test
    public void twelfthMonthOfKind138PassesFourPmWithNoItemToMark() throws Exception {
        Play play = newGame("counter", 0);
        GameScreen gs = GameScreen.getInstance();
        // gameRecord.ints[82] counts the months kind 138 has been open; in the twelfth, 16:00 marks the
        // category-8 item whose pictures[0][0] is 1, and this data has none: the clock goes on.
        gs.gameRecord.ints[82] = 12;
        // 57590 s is 15:59:50, ten seconds before 16:00 (57600 s).
        clock(gs, 57590);
        until(play, "16:00 passed", () -> gs.getClockSeconds() > 57600, 10000);
        int time = gs.getClockSeconds();
        play.idle(1000);
        // The clock still advances after 16:00, so finding no item to mark did not stop the game.
        assertTrue(gs.getClockSeconds() > time);
        stop(play);
    }

    @Test
    public void investmentPaysItsIncomeWhenItsDaysAreUp() throws Exception {
        Play play = newGame("invest-income", 0);
        GameScreen gs = GameScreen.getInstance();
        // 宣伝広告 (invests.txt 0): 50000 now, 200000 when its two days are up; bought through the
        // main menu's 投資 (panel 43) and はい.
        app.model.Facility ad = gs.investments[0];
        long money = gs.gameRecord.longs[0];
        invest(play, 0);
        assertEquals(money - 50000, gs.gameRecord.longs[0]);
        // State 2 is the state an investment has once it is bought and running.
        assertEquals(2, ad.state);
        play.idle(500);
        // Nothing is paid back before its days are up.
        assertEquals(money - 50000, gs.gameRecord.longs[0]);
        // Its days (ticks of the clock) nearly gone.
        ad.spawnCount = ad.timer - 300;
        play.idle(1500);
        // money - 50000 + 200000 = money + 150000.
        assertEquals(money + 150000, gs.gameRecord.longs[0]);
        assertTrue(message(gs, "\u300e<co=008000>\u5ba3\u4f1d\u5e83\u544a"));
        stop(play);
    }

    @Test
    public void newYearBeginsAfterDecember() throws Exception {
        Play play = newGame("year", 0);
        GameScreen gs = GameScreen.getInstance();
        // December: the story events of the months before come first, with their panels.
        gs.gameRecord.ints[1] = 11;
        // Six seconds of running, each followed by reading the messages, clears the earlier
        // months' events before December ends.
        for (int i = 0; i < 6; i++) {
            play.idle(1000);
            readMessages(play);
        }
        endOfMonth(gs, 11);
        play.idle(1000);
        // After month 11 comes year 1, month 0, slot 0.
        assertEquals(1, gs.gameRecord.ints[0]);
        assertEquals(0, gs.gameRecord.ints[1]);
        assertEquals(0, gs.gameRecord.ints[2]);
        stop(play);
    }
}
