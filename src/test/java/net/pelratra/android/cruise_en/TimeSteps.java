package net.pelratra.android.cruise_en;

import app.game.GameScreen;
import app.screen.GameLoop;
import app.screen.NetClient;

import java.io.File;
import java.util.function.BooleanSupplier;

import ralrarex.android.scene.Scene;

/**
 * Steps of the time, voyage, end and high-score tests: each waits for the scene it leads to rather
 * than for a fixed time, and every start begins without what an earlier start of the same JVM left.
 */
final class TimeSteps {
    private TimeSteps() {
    }

    /** Lets the game run until the condition holds; fails after ms. */
    static void until(Play play, String what, BooleanSupplier condition, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what + "; top: " + top());
            }
            play.idle(50);
        }
    }

    static Scene top() {
        return GameLoop.getInstance().getCurrentScene();
    }

    /** The title with its menu (a list over NetClient), other than the list shown before. */
    static boolean titleList(Scene before) {
        GameLoop gl = GameLoop.getInstance();
        return gl != null && gl.size() == 2 && gl.getScene(0) instanceof NetClient && top() != before;
    }

    /** Behind the licence check, the title; returns with its menu up. */
    static Play title(String shots) throws Exception {
        forgetCaches();
        Play play = Play.runBehindTheCheck("", new File("target/shots/" + shots));
        until(play, "the title", () -> titleList(null), 30000);
        play.idle(1000);
        return play;
    }

    /** From the title: はじめから, the first slot, the opening message read; returns on the ship's map. */
    static Play newGame(String shots) throws Exception {
        Play play = title(shots);
        Scene menu = top();
        play.play("key DOWN\nkey OK");
        until(play, "the slot list", () -> titleList(menu), 10000);
        play.idle(1000);
        play.play("key OK");
        GameScreen gs = GameScreen.getInstance();
        until(play, "the map", () -> GameLoop.getInstance().getScene(0) == gs.dataStore, 20000);
        until(play, "the opening message", () -> top() != gs.dataStore, 10000);
        readMessages(play);
        return play;
    }

    /** OK until the panels over the map are read. */
    static void readMessages(Play play) throws Exception {
        GameScreen gs = GameScreen.getInstance();
        long end = System.currentTimeMillis() + 20000;
        while (top() != gs.dataStore) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("panels still open: " + top());
            }
            play.idle(300);
            play.play("key OK");
        }
        play.idle(300);
    }

    /**
     * The model classes keep the game singleton of the first start in statics of their own; a later
     * start in the same JVM begins without them, as Play.forget does for the singletons.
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

    /** A start without a fresh system record: what the last start saved is there. */
    static Play restart(String shots) throws Exception {
        forgetCaches();
        Play play = Play.run("", new File("target/shots/" + shots));
        until(play, "the title", () -> titleList(null), 30000);
        play.idle(300);
        return play;
    }

    /** Ends the game loop from its own thread, waits for the thread, then ends the activity. */
    static void stop(Play play) throws Exception {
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
                    t.interrupt();
                    t.join(2000);
                }
            }
        }
        play.stop();
    }
}
