package net.pelratra.android.cruise_en;

import app.game.GameScreen;
import app.screen.GameLoop;
import app.screen.NetClient;

import java.io.File;
import java.util.function.BooleanSupplier;

import ralrarex.android.scene.Scene;

/**
 * Steps from the title that several tests take, each waiting for the scene it leads to rather than
 * for a fixed time (the game runs slower while other builds share the machine).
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
                throw new AssertionError("waited for " + what + "; top: " + GameLoop.getInstance().getCurrentScene());
            }
            play.idle(50);
        }
        // The scene that came up takes its first frame (which drops the keys held before it).
        play.idle(300);
    }

    static Scene top() {
        return GameLoop.getInstance().getCurrentScene();
    }

    // The title's menu or slot list: a list over NetClient.
    private static boolean titleList(Scene before) {
        GameLoop gl = GameLoop.getInstance();
        return gl.size() == 2 && gl.getScene(0) instanceof NetClient && top() != before;
    }

    /** From the title: entry (0 つづきから, 1 はじめから) then slot (0 or 1); returns on the map. */
    static void fromTitle(Play play, int entry, int slot) throws Exception {
        until(play, "the title", () -> titleList(null), 30000);
        Scene menu = top();
        play.play(entry == 1 ? "key DOWN\nkey OK" : "key OK");
        until(play, "the slot list", () -> titleList(menu), 10000);
        play.play(slot == 1 ? "key DOWN\nkey OK" : "key OK");
        GameScreen gs = GameScreen.getInstance();
        until(play, "the map", () -> GameLoop.getInstance().getScene(0) == gs.dataStore, 20000);
    }

    /** Behind the licence check, a new game in the slot; returns on the map with the opening message read. */
    static Play newGame(String shots, int slot) throws Exception {
        forgetCaches();
        Play play = current = Play.runBehindTheCheck("", new File("target/shots/j3-" + shots));
        fromTitle(play, 1, slot);
        GameScreen gs = GameScreen.getInstance();
        until(play, "the opening message", () -> top() != gs.dataStore, 10000);
        readMessages(play);
        return play;
    }

    /** OK until the messages over the map are read. */
    static void readMessages(Play play) throws Exception {
        GameScreen gs = GameScreen.getInstance();
        long end = System.currentTimeMillis() + 20000;
        while (top() != gs.dataStore) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("messages still open: " + top());
            }
            play.play("key OK\nwait 200");
        }
    }

    /**
     * The model classes keep the game singleton of the first start in statics of their own (set
     * once, when null); a later start in the same JVM begins without them, as Play.forget does
     * for the singletons.
     */
    static void forgetCaches() throws Exception {
        Object[][] caches = { { app.model.Stage.class, "gameData" }, { app.model.Unit2.class, "gameData" },
                { app.model.Trigger.class, "s" }, { app.model.Unit.class, "data" }, { game.unit.MapUnit.class, "game" },
                { game.unit.StageGrid.class, "game" }, { game.unit.BattleUnit.class, "game" }, { game.unit.Unit.class, "game" } };
        for (Object[] cache : caches) {
            java.lang.reflect.Field field = ((Class<?>) cache[0]).getDeclaredField((String) cache[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Moves the cursor of the panel on top to its entry with the label (down, round from the last). */
    static void cursorTo(Play play, String label) throws Exception {
        app.screen.FacilityPanel panel = (app.screen.FacilityPanel) top();
        java.lang.reflect.Field entries = app.screen.FacilityPanel.class.getDeclaredField("entries");
        java.lang.reflect.Field cursor = app.screen.FacilityPanel.class.getDeclaredField("cursor");
        entries.setAccessible(true);
        cursor.setAccessible(true);
        int to = java.util.Arrays.asList((String[]) entries.get(panel)).indexOf(label);
        if (to < 0) {
            throw new AssertionError("no entry " + label);
        }
        int n = ((String[]) entries.get(panel)).length;
        int steps = (to - cursor.getInt(panel) + n) % n;
        for (int i = 0; i < steps; i++) {
            play.play("key DOWN");
        }
        until(play, "the cursor on " + label, () -> {
            try {
                return cursor.getInt(panel) == to;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, 3000);
    }

    /** A start without the test's fresh system record: the saves of the last start are there. */
    static Play restart(String shots) throws Exception {
        forgetCaches();
        return current = Play.run("", new File("target/shots/j3-" + shots));
    }

    /** After each test: the start it left running is stopped. */
    static void stopCurrent() throws Exception {
        if (current != null) {
            Play play = current;
            current = null;
            stop(play);
        }
    }

    /**
     * Stops the loop from the game thread itself (its scenes are released where they draw), waits
     * for the thread to end, then ends the activity; the next start begins alone.
     */
    static void stop(Play play) throws Exception {
        current = null;
        GameLoop.getInstance().push(new Scene(0) {
            @Override
            public boolean update() {
                GameLoop.getInstance().stop();
                return true;
            }
        });
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("mainLoop")) {
                long end = System.currentTimeMillis() + 5000;
                while (t.isAlive() && System.currentTimeMillis() < end) {
                    play.idle(50);
                }
                if (t.isAlive()) {
                    // A crash message waits for its button.
                    t.interrupt();
                    t.join(2000);
                }
            }
        }
        play.stop();
    }
}
