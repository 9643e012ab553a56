package net.pelratra.android.cruise_en;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.game.GameScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ralrarex.android.base64.RecordStore;

/**
 * The device's part: starts Main as Android does, lets the game run on its own thread and plays
 * an input script to it. Script lines: "wait MS", "key NAME [MS]" (LEFT UP RIGHT DOWN OK MENU BACK
 * STAR POUND 0..9, held MS, default 150), "tap X Y", "drag X1 Y1 X2 Y2" (screen pixels), "dialog"
 * (presses the button of the dialog on screen), "text WORDS" (types WORDS into the dialog's field,
 * in place of its text), "shot NAME" (saves the screen as NAME.png).
 *
 * <pre>mvn -q test -Dtest=Play -Dscript=src/test/play/boot.txt</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    /**
     * Built by run or runBehindTheCheck and already set up, so get() returns a created, started
     * and resumed Main.
     */
    public ActivityController<Main> controller;
    public File shots;

    /** Starts Main (onCreate runs its game thread) and plays the script; returns the player. */
    public static Play run(String script, File shots) throws Exception {
        // Without this, Main would pick up the singletons and model links of the previous start in
        // the same sandbox.
        forget();
        Play play = new Play();
        play.controller = Robolectric.buildActivity(Main.class).setup();
        play.shots = shots;
        play.play(script);
        return play;
    }

    /**
     * For tests only: starts Main as run does, but first stores the system record as a licence
     * check that passed on the last boot leaves it (the boot counter at 30, BootForm.run), so
     * this boot counts down and loads at once instead of checking.
     */
    public static Play runBehindTheCheck(String script, File shots) throws Exception {
        forget();
        Play play = new Play();
        play.controller = Robolectric.buildActivity(Main.class);
        GameScreen gs = GameScreen.getInstance();
        // The records of slot 0 must exist before saveGame writes into them.
        RecordStore slot = RecordStore.forSlot(0);
        for (int i = 0; i < 5; i++) {
            slot.allocateSlot();
        }
        gs.initGameData();
        gs.state.ints[0] = 114;
        // ints[5] is the boot counter, set to 30 as a passed check leaves it.
        gs.state.ints[5] = 30;
        gs.saveGame();
        // Setup comes only after the record is saved, so onCreate already finds it.
        play.controller.setup();
        play.shots = shots;
        play.play(script);
        return play;
    }

    /** The game's singletons outlive a test in Robolectric's sandbox: each start begins without them. */
    public static void forget() throws Exception {
        Class<?>[] owners = { GameScreen.class, app.game2.GameScreen.class, app.game2.ButtonDrawer.class,
                app.game2.EffectManager.class, app.screen.GameLoop.class, ralrarex.android.ui.InputManager.class,
                ralrarex.android.ui.ScreenManager.class };
        for (Class<?> owner : owners) {
            // Every owner must declare a static field named exactly "instance". A renamed field
            // throws NoSuchFieldException here and stops the test before the game starts.
            Field field = owner.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The model classes keep the game they first met.
        Object[][] games = { { app.model.Stage.class, "gameData" }, { app.model.Item.class, "gameData" }, { app.model.Trigger.class, "gameData" },
                { app.model.Unit.class, "data" }, { game.unit.MapUnit.class, "game" }, { game.unit.StageGrid.class, "game" },
                { game.unit.BattleUnit.class, "game" }, { game.unit.Unit.class, "game" } };
        for (Object[] game : games) {
            Field field = ((Class<?>) game[0]).getDeclaredField((String) game[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void play() throws Exception {
        File script = new File(System.getProperty("script", "src/test/play/boot.txt"));
        // For example, src/test/play/boot.txt saves its shots under target/shots/boot.
        File shots = new File("target/shots/" + script.getName().replaceFirst("\\.txt$", ""));
        run(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8), shots).stop();
        System.out.println("screenshots: " + shots.getAbsolutePath());
    }

    public void play(String script) throws Exception {
        for (String line : script.split("\n")) {
            // A blank line gives the single word "", which the next check skips.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            } else if (words[0].equals("wait")) {
                idle(Integer.parseInt(words[1]));
            } else if (words[0].equals("key")) {
                int code = keyCode(words[1]);
                controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                // The key is held for MS, 150 by default. The 100 ms after release lets the game
                // see the release before the next command.
                idle(words.length > 2 ? Integer.parseInt(words[2]) : 150);
                controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                idle(100);
            } else if (words[0].equals("tap")) {
                touch(MotionEvent.ACTION_DOWN, words[1], words[2]);
                idle(100);
                touch(MotionEvent.ACTION_UP, words[1], words[2]);
                idle(100);
            } else if (words[0].equals("drag")) {
                float x1 = Float.parseFloat(words[1]), y1 = Float.parseFloat(words[2]);
                float x2 = Float.parseFloat(words[3]), y2 = Float.parseFloat(words[4]);
                touch(MotionEvent.ACTION_DOWN, x1, y1);
                // Eight MOVE steps, 50 ms apart. For example, drag 0 0 80 160 moves 10, 20 per
                // step and ends on the last step at 80, 160.
                for (int i = 1; i <= 8; i++) {
                    idle(50);
                    touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
                }
                idle(50);
                touch(MotionEvent.ACTION_UP, x2, y2);
                idle(100);
            } else if (words[0].equals("dialog")) {
                // A dialog must be on screen. With none, or with one that is not an AlertDialog,
                // the script ends in an exception.
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle(100);
            } else if (words[0].equals("text")) {
                // Cuts "text" off the trimmed line instead of joining words, so inner spaces stay:
                // "text  my  ship" types "my  ship". A dialog without a field gives null here and
                // an exception.
                field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(line.trim().substring(4).trim());
                idle(100);
            } else if (words[0].equals("shot")) {
                shot(words[1]);
            } else {
                // An unknown command stops the whole run and names the line.
                throw new IllegalArgumentException("script: " + line);
            }
        }
    }

    /** The text field in the view or under it. */
    public static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Searches depth first, so the first EditText found wins. Returns null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = field(((ViewGroup) view).getChildAt(i));
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    /** Lets the game run for ms while the main thread handles what is posted to it. */
    public void idle(int ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Runs at least once, even for 0. Each round moves Robolectric's main-looper clock 10 ms
        // and also sleeps 10 ms of real time, so the game thread and the main thread advance
        // together.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** The screen as the device shows it, with the dialog that is open on it. */
    public Bitmap screen() {
        // Draws under the InputManager's monitor, so drawing does not interleave with game code
        // that synchronizes on that object.
        synchronized (ralrarex.android.ui.InputManager.getInstance()) {
            return drawScreen();
        }
    }

    /** The game's View, as the activity shows it. */
    public View view() {
        return ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private Bitmap drawScreen() {
        View view = view();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        // The dialog has its own window, outside the activity's views, so it is measured, laid out
        // and drawn by hand. It gets 90% of the width and is centred: on a 480×800 view it is 432
        // wide and shifted 24 to the right.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View decor = dialog.getWindow().getDecorView();
            int width = view.getWidth() * 9 / 10;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
            canvas.translate((view.getWidth() - width) / 2, (view.getHeight() - decor.getMeasuredHeight()) / 2);
            decor.draw(canvas);
        }
        return bitmap;
    }

    public File shot(String name) throws Exception {
        shots.mkdirs();
        File file = new File(shots, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Ends the activity, which stops the game. */
    public void stop() throws InterruptedException {
        // Runs the lifecycle in Android's order: pause, then stop, then destroy.
        controller.pause().stop().destroy();
        // the game thread ends after its step; nothing of it may draw once the next game starts
        long end = System.currentTimeMillis() + 5000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            while (thread.getName().equals("mainLoop") && thread.isAlive() && System.currentTimeMillis() < end) {
                idle(50);
            }
        }
    }

    /**
     * Takes both script words and floats, and parses both through toString.
     */
    private void touch(int action, Object x, Object y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(x.toString()), Float.parseFloat(y.toString()), 0);
        view().dispatchTouchEvent(event);
        // The event goes back to the pool once dispatch returns, so a view must not keep it.
        event.recycle();
    }

    private static int keyCode(String name) {
        switch (name) {
        case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
        case "UP": return KeyEvent.KEYCODE_DPAD_UP;
        case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
        case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
        case "OK": return KeyEvent.KEYCODE_DPAD_CENTER;
        case "MENU": return KeyEvent.KEYCODE_MENU;
        case "BACK": return KeyEvent.KEYCODE_BACK;
        case "STAR": return KeyEvent.KEYCODE_STAR;
        case "POUND": return KeyEvent.KEYCODE_POUND;
        // "7" gives KEYCODE_7. Any name that is not a number throws NumberFormatException.
        default: return KeyEvent.KEYCODE_0 + Integer.parseInt(name);
        }
    }
}
