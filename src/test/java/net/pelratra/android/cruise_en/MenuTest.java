package net.pelratra.android.cruise_en;

import static net.pelratra.android.cruise_en.TitleSteps.cursorTo;
import static net.pelratra.android.cruise_en.TitleSteps.menu;
import static net.pelratra.android.cruise_en.TitleSteps.newGame;
import static net.pelratra.android.cruise_en.TitleSteps.onMap;
import static net.pelratra.android.cruise_en.TitleSteps.panel;
import static net.pelratra.android.cruise_en.TitleSteps.readMessages;
import static net.pelratra.android.cruise_en.TitleSteps.stop;
import static net.pelratra.android.cruise_en.TitleSteps.top;
import static net.pelratra.android.cruise_en.TitleSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import app.game.GameScreen;
import app.screen.FacilityPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Behind the licence check, on a new game's map: the main menu (メニュー, the right soft key in
 * mode 0) and what it opens, and the panels the game opens by itself when their time comes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

    @After
    public void stopTheGame() throws Exception {
        TitleSteps.stopCurrent();
    }

    private static FacilityPanel topPanel() {
        // Returns null whenever the top is not a FacilityPanel, so callers test it rather than
        // casting.
        return top() instanceof FacilityPanel ? (FacilityPanel) top() : null;
    }

    // Pixels of the cursor row's colour in the middle of the screen.
    private static int highlighted(Bitmap screen) {
        int n = 0;
        for (int x = 40; x < 280; x++) {
            for (int y = 60; y < 400; y++) {
                // Alpha is forced opaque on both sides so that only the RGB has to match the
                // highlight colour.
                n += (screen.getPixel(x, y) | 0xFF000000) == (GameScreen.highlightColor | 0xFF000000) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void menuKeyOpensTheMainMenuAndBackClosesIt() throws Exception {
        Play play = newGame("menu", 0);
        menu(play);
        play.play("wait 300\nshot menu");
        // The region is 240 × 340 = 81600 pixels, and more than 1000 of them in the cursor colour
        // means a highlighted row is drawn.
        assertTrue(highlighted(play.screen()) > 1000);

        FacilityPanel menu = topPanel();
        play.play("key BACK");
        until(play, "the map", TitleSteps::onMap, 3000);
        // A result of -1 means the menu was closed with nothing chosen.
        assertEquals(-1, menu.result);
        stop(play);
    }

    @Test
    public void investmentIsBoughtFromTheMenu() throws Exception {
        Play play = newGame("menu-invest", 0);
        GameScreen gs = GameScreen.getInstance();
        // The starting money is taken before the purchase to check the exact deduction.
        long money = gs.gameRecord.longs[0];
        // 投資 lists the investments on offer; the first opens its panel, はい buys it.
        menu(play);
        cursorTo(play, "\u6295\u8cc7");
        play.play("key OK");
        until(play, "the list", () -> panel(43), 3000);
        play.play("wait 300\nshot list\nkey OK");
        until(play, "the investment", () -> panel(43) && topPanel().investment != null, 3000);
        assertSame(gs.investments[0], topPanel().investment);
        play.play("wait 300\nshot ask\nkey MENU");
        until(play, "the menu again", () -> panel(2), 3000);
        // State 2 marks the investment as bought, and the money falls by exactly its value.
        assertEquals(2, gs.investments[0].state);
        assertEquals(money - gs.investments[0].value, gs.gameRecord.longs[0]);
        stop(play);
    }

    @Test
    public void portOfferedInJuneIsOpened() throws Exception {
        Play play = newGame("ports", 0);
        GameScreen gs = GameScreen.getInstance();
        // June: event 99 offers ports (panel 48); the May recruits are marked done.
        gs.eventCounts[101] = 1;
        gs.gameRecord.ints[1] = 5;
        until(play, "the ports offered", () -> panel(48), 5000);
        play.play("wait 300\nshot offer");
        // The first port on offer is read from the panel. Its state goes from 1 (offered) to 2
        // (opened) once OK is pressed.
        int port = topPanel().ids[0];
        assertEquals(1, gs.ports[port].state);
        play.play("key OK");
        until(play, "the map", TitleSteps::onMap, 3000);
        assertEquals(2, gs.ports[port].state);
        stop(play);
    }

    // Marks the events of the months before as done, moves the date to the month and waits for the panel.
    private static FacilityPanel inMonth(Play play, int month, int code, int... done) throws Exception {
        GameScreen gs = GameScreen.getInstance();
        for (int event : done) {
            // Each month's event runs only while its count is 0, so the earlier months' panels are
            // kept from showing first.
            gs.eventCounts[event] = 1;
        }
        gs.gameRecord.ints[1] = month;
        until(play, "panel " + code, () -> panel(code), 5000);
        return topPanel();
    }

    @Test
    public void newRouteInJulyIsShown() throws Exception {
        Play play = newGame("route", 0);
        GameScreen gs = GameScreen.getInstance();
        // July: event 98 opens the last port (panel 41).
        FacilityPanel panel = inMonth(play, 6, 41, 99, 101);
        play.play("shot route");
        // Every port but the last is listed, one column each.
        assertEquals(gs.ports.length - 1, panel.columnCount);
        assertEquals(2, gs.ports[gs.ports.length - 1].state);
        play.play("key OK");
        until(play, "the map", TitleSteps::onMap, 3000);
        stop(play);
    }

    @Test
    public void newItemInAugustIsShown() throws Exception {
        Play play = newGame("item", 0);
        GameScreen gs = GameScreen.getInstance();
        // August: event 97 brings item 2, which announces itself (panel 52).
        FacilityPanel panel = inMonth(play, 7, 52, 98, 99, 101);
        play.play("shot item");
        assertSame(gs.items[2], panel.selectedItem);
        assertEquals(1, gs.items[2].fatigue);
        play.play("key OK");
        until(play, "the map", TitleSteps::onMap, 3000);
        stop(play);
    }

    @Test
    public void seasonalStandingIsShown() throws Exception {
        Play play = newGame("season", 0);
        GameScreen gs = GameScreen.getInstance();
        // The standing of the month named in gameRecord.ints[72] comes at 18600 s of that day (panel 50).
        gs.gameRecord.ints[72] = gs.gameRecord.ints[1];
        gs.gameRecord.ints[2] = 0;
        // 4 × 18000 = 72000 is written into gameRecord.ints[3].
        gs.gameRecord.ints[3] = 4 * 18000;
        long end = System.currentTimeMillis() + 10000;
        while (!panel(50)) {
            // The loop is bounded at 10 s, and the top panel is named in the failure message.
            assertTrue("no panel 50; top: " + topPanel(), System.currentTimeMillis() < end);
            // The story message that comes with it is read on the way.
            play.play(topPanel() != null ? "wait 300\nkey OK" : "wait 100");
        }
        play.play("wait 300\nshot season");
        // -1 means the standing has been shown and will not come again.
        assertEquals(-1, gs.gameRecord.ints[72]);
        // OK through its pages closes it.
        readMessages(play);
        stop(play);
    }

    @Test
    public void hintFramesAreSwitchedFromTheMenu() throws Exception {
        Play play = newGame("hint", 0);
        GameScreen gs = GameScreen.getInstance();
        menu(play);
        cursorTo(play, GameScreen.labels[11]);
        play.play("key OK");
        // gameRecord.ints[12] is the hint switch: 1 is on, 0 is off.
        until(play, "the hint", () -> gs.gameRecord.ints[12] == 1, 3000);
        play.play("wait 300\nshot on");
        assertTrue(onMap());
        assertEquals(1, windows(gs));

        // The menu opens again on the entry chosen last.
        menu(play);
        // No cursorTo here: the menu keeps the hint entry under the cursor, so OK alone switches
        // it off.
        play.play("key OK");
        until(play, "no hint", () -> gs.gameRecord.ints[12] == 0, 3000);
        play.play("wait 300\nshot off");
        assertEquals(0, windows(gs));
        stop(play);
    }

    // The hint's message windows (value 100) on the map.
    private static int windows(GameScreen gs) {
        int n = 0;
        for (int i = 0; i < gs.activeTexts.size(); i++) {
            // Each active text is an Object[] whose second element is an int[], and [3] = 100
            // marks a hint window; any other shape makes the casts throw.
            n += ((int[]) ((Object[]) gs.activeTexts.elementAt(i))[1])[3] == 100 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void siteOpensTheStorePageOnce() throws Exception {
        Play play = newGame("site", 0);
        GameScreen gs = GameScreen.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        menu(play);
        cursorTo(play, GameScreen.labels[10]);
        play.play("key OK");
        until(play, "the map", TitleSteps::onMap, 3000);
        play.idle(300);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String id = app.getPackageName();
        // The store link carries the package name less its last character.
        assertEquals("market://details?id=" + id.substring(0, id.length() - 1), intent.getDataString());

        int time = gs.getClockSeconds();
        play.idle(1000);
        // getNextStartedActivity consumes what it returns, so a second null proves the page was
        // opened only once.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(onMap());
        // The clock still advances after coming back, so the game is not left paused.
        assertTrue(gs.getClockSeconds() > time);
        stop(play);
    }
}
