package net.pelratra.android.cruise_en;

import android.graphics.Bitmap;

import app.game.GameScreen;
import app.game2.ButtonDrawer;
import app.screen.FacilityPanel;
import app.screen.GameLoop;
import app.screen.MapView;
import app.screen.NetClient;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Label;

/**
 * Steps the game tests share, each waiting for the scene it leads to rather than for a fixed time
 * (the game runs slower while other builds share the machine). A start's shots go to
 * target/shots/ in the folder its caller names.
 */
final class TitleSteps {
    private TitleSteps() {
    }

    /** The start a test is playing; ended after the test whether it passed or not. */
    static Play current;

    /** Lets the game run until the condition holds (and a little more); fails after ms. */
    static void until(Play play, String what, BooleanSupplier condition, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The failure names the scene on top, which shows where the game stopped.
                throw new AssertionError("waited for " + what + "; top: " + top());
            }
            play.idle(50);
        }
        // The scene that came up takes its first frame (which drops the keys held before it).
        play.idle(300);
    }

    /** Sets the clock to a time of the day (seconds after midnight). */
    static void clock(GameScreen gs, int seconds) {
        // A slot is 6 hours (21600 s) and ticks are 4 a second. For example, 8:00 = 28800 s gives
        // slot 1 and 7200 * 4 = 28800 ticks.
        gs.gameRecord.ints[2] = seconds / 21600;
        gs.gameRecord.ints[3] = seconds % 21600 * 4;
    }

    /** Lets the game run until the condition holds, reading the messages that come up meanwhile. */
    static void playUntil(Play play, String what, BooleanSupplier condition, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what + "; top: " + top());
            }
            play.idle(200);
            // The condition is checked again before pressing OK, so no key goes into the scene the
            // wait was for.
            if (top() instanceof FacilityPanel && !condition.getAsBoolean()) {
                play.play("key OK\nwait 200");
            }
        }
        play.idle(300);
    }

    static Scene top() {
        return GameLoop.getInstance().getCurrentScene();
    }

    /** The title's menu or slot list (a list over NetClient), other than the list shown before. */
    static boolean titleList(Scene before) {
        GameLoop gl = GameLoop.getInstance();
        // Comparing with before tells a newly shown list from the one that is still up.
        return gl.size() == 2 && gl.getScene(0) instanceof NetClient && top() != before;
    }

    /** The panel with the code is on top. */
    static boolean panel(int code) {
        return top() instanceof FacilityPanel && ((FacilityPanel) top()).code == code;
    }

    static boolean onMap() {
        return top() == GameScreen.getInstance().mapView;
    }

    /** Behind the licence check, the title; returns with its menu up. */
    static Play title(String shots) throws Exception {
        // current is set before the wait so that stopCurrent still ends this start if the wait
        // fails.
        Play play = current = Play.runBehindTheCheck("", new File("target/shots/" + shots));
        until(play, "the title", () -> titleList(null), 30000);
        return play;
    }

    /** A start without the test's fresh system record (the saves of the last start are there); returns on the title. */
    static Play restart(String shots) throws Exception {
        Play play = current = Play.run("", new File("target/shots/" + shots));
        until(play, "the title", () -> titleList(null), 30000);
        return play;
    }

    /** The name a new game gives the ship: さくら. */
    static final String SHIP = "\u3055\u304f\u3089";

    /**
     * From the title: entry (0 つづきから, 1 はじめから, naming the ship SHIP) then slot (0 or 1);
     * returns on the map with the slot list's entries.
     */
    static String[] fromTitle(Play play, int entry, int slot) throws Exception {
        until(play, "the title", () -> titleList(null), 30000);
        Scene menu = top();
        // The menu's cursor starts on entry 0, so one DOWN reaches entry 1.
        play.play(entry == 1 ? "key DOWN\nkey OK" : "key OK");
        until(play, "the slot list", () -> titleList(menu), 10000);
        // The entries are read now, while the slot list is still on top.
        String[] slots = (String[]) field(FacilityPanel.class, top(), "entries");
        play.play(slot == 1 ? "key DOWN\nkey OK" : "key OK");
        if (entry == 1) {
            until(play, "the ship's name", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
            // "text" types the name into the dialog and "dialog" answers it.
            play.play("text " + SHIP + "\nshot name\ndialog");
        }
        // The wait checks the bottom scene (index 0), because a message may already be over the
        // map.
        until(play, "the map", () -> GameLoop.getInstance().getScene(0) == GameScreen.getInstance().mapView, 20000);
        return slots;
    }

    /** Behind the licence check, a new game in the slot; returns on the map with the opening message read. */
    static Play newGame(String shots, int slot) throws Exception {
        Play play = title(shots);
        fromTitle(play, 1, slot);
        // Waiting for the opening message keeps readMessages from returning before that message
        // has come up.
        until(play, "the opening message", () -> !onMap(), 10000);
        readMessages(play);
        return play;
    }

    /** OK until the messages over the map are read. */
    static void readMessages(Play play) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!onMap()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("messages still open: " + top());
            }
            play.play("key OK\nwait 200");
        }
        play.idle(300);
    }

    /** メニュー (BACK on the map): the main menu, panel 2. */
    static void menu(Play play) throws Exception {
        play.play("key BACK");
        until(play, "the menu", () -> panel(2), 5000);
    }

    /** Moves the cursor of the panel on top to its entry with the label (down, round from the last). */
    static void cursorTo(Play play, String label) throws Exception {
        Scene panel = top();
        String[] entries = (String[]) field(FacilityPanel.class, panel, "entries");
        int to = java.util.Arrays.asList(entries).indexOf(label);
        if (to < 0) {
            throw new AssertionError("no entry " + label);
        }
        // Adding entries.length keeps the difference non-negative before %. For example, cursor 4
        // of 5 to entry 1 gives (1 - 4 + 5) % 5 = 2 downs, round from the last.
        int steps = (to - (int) field(FacilityPanel.class, panel, "cursor") + entries.length) % entries.length;
        for (int i = 0; i < steps; i++) {
            play.play("key DOWN");
        }
        // The keys are taken by the game thread, so the cursor is polled until it has followed
        // them.
        until(play, "the cursor on " + label, () -> (int) field(FacilityPanel.class, panel, "cursor") == to, 3000);
    }

    /** メニュー → 投資 → the offer in the row → はい; returns on the map. */
    static void invest(Play play, int row) throws Exception {
        menu(play);
        cursorTo(play, "\u6295\u8cc7");
        play.play("key OK");
        until(play, "the investments", () -> panel(43), 5000);
        for (int i = 0; i < row; i++) {
            play.play("key DOWN");
        }
        play.play("key OK");
        // The panel stays 43; a non-null investment shows that its question is up.
        until(play, "the investment's question", () -> panel(43) && ((FacilityPanel) top()).investment != null, 5000);
        // MENU answers the question, after which the main menu (panel 2) is on top and its BACK
        // leads to the map.
        play.play("key MENU");
        until(play, "the menu", () -> panel(2), 5000);
        play.play("key BACK");
        until(play, "the map", TitleSteps::onMap, 5000);
    }

    /** A private field of the type, read from the object (null: a static field). */
    static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A point of the main panel (scene units) on the screen. */
    static int[] screen(float x, float y) {
        ButtonDrawer panel = ButtonDrawer.getInstance();
        // getScale is a percentage: with scale 150, x 100 lands at 150 + getX().
        return new int[] { (int) (x * panel.getScale() / 100) + panel.getX(), (int) (y * panel.getScale() / 100) + panel.getY() };
    }

    /** A point of the ship's map on the screen, as the map shows it now. */
    static int[] screenOfMap(float x, float y) {
        MapView map = GameScreen.getInstance().mapView;
        // Map points are shifted by the scroll and scaled by map.scale percent, then placed 24
        // below the panel's top.
        return screen((x - map.scrollX) * map.scale / 100, (y - map.scrollY) * map.scale / 100 + 24);
    }

    /** Taps the middle of a cell (a room's or a facility's anchor) of the ship's map. */
    static void tapCell(Play play, game.unit.Unit cell) throws Exception {
        int[] p = screenOfMap(cell.pixelX + 22, cell.pixelY + 11);
        play.play("tap " + p[0] + " " + p[1] + "\nwait 300");
    }

    /** The text the map shows while it asks for a room (window 100). */
    static String roomPrompt() {
        return ((Label) GameScreen.getInstance().findTimedEffect(100)[0]).getText();
    }

    /** How many pixels of the rectangle differ between two pictures of the screen. */
    static int changed(Bitmap a, Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // getPixel returns ARGB, so a change in alpha alone also counts.
                n += a.getPixel(x, y) != b.getPixel(x, y) ? 1 : 0;
            }
        }
        return n;
    }

    /** After each test: the start it left running is stopped. */
    static void stopCurrent() throws Exception {
        if (current != null) {
            stop(current);
        }
    }

    /**
     * Ends the activity; Play.stop waits for the game thread to take its scenes off and end. A game
     * thread that crashed waits in its error message for the button: it is interrupted.
     */
    static void stop(Play play) throws Exception {
        // current is cleared first so that stopCurrent after the test does not stop this start a
        // second time.
        current = null;
        play.stop();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("mainLoop") && t.isAlive()) {
                t.interrupt();
                // The join is bounded so that a thread that ignores the interrupt cannot hang the
                // run.
                t.join(2000);
            }
        }
    }
}
