/*
 * Drives the scene framework step by step through a PumpingLoop, which setUp installs before
 * building the activity. RecordingScene counts its lifecycle calls, records every event it
 * handles, and notes whether the left press bit was ever set. Input reaches scenes by being
 * dispatched to the activity or its content view and then processed at the next step. Pixels are
 * checked by redrawing that view into a bitmap. Further tests load a SpriteBank from a PackWriter
 * pack and answer MessageBox input dialogs from the main thread while a worker thread waits for
 * the answers.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import net.pelratra.android.cruise_en.Play;

import ralrarex.android.event.InputEvent;
import ralrarex.android.io.PackWriter;
import ralrarex.android.scene.Scene;
import ralrarex.android.scene.SceneLoop;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameworkTest {
  /** Pumps the event queue before each frame, as the game's loop does. */
  static class PumpingLoop extends SceneLoop {
    @Override
    protected void tick() {
      // Events dispatched between steps are processed before this step's scene update, which the
      // key-and-touch test relies on.
      InputManager.getInstance().getEventQueue().process();
      super.tick();
    }
  }

  static class RecordingScene extends Scene {
    int inits, updates, draws, releases;
    /**
     * update returns false once updates reaches lifetime. With lifetime 2 the first update returns
     * true (1 < 2) and the second returns false, after which the loop releases the scene.
     */
    int lifetime = Integer.MAX_VALUE;
    boolean leftPressed;
    final List<InputEvent> events = new ArrayList<InputEvent>();

    RecordingScene() {
      super(1);
    }

    @Override public boolean init() { inits++; return true; }

    @Override public boolean update() {
      updates++;
      // The bit is ORed in so that a press seen in any update stays recorded after the key is
      // released.
      leftPressed |= InputManager.getInstance().isPressed(0x10000);
      return updates < lifetime;
    }

    @Override public void draw(Canvas g) {
      draws++;
      g.setColor(Canvas.rgb(255, 0, 0));
      // This fills a red 10x10 square at the origin, so (5, 5) reads red and (15, 5) stays black.
      g.fillRect(0, 0, 10, 10);
    }

    @Override public boolean release() { releases++; return true; }

    @Override public boolean handleEvent(InputEvent event) { events.add(event); return true; }
  }

  private TestApplication app;
  private SceneLoop loop;

  @Before
  public void setUp() {
    // The loop is set before the activity is built, and InputManager is reset afterwards, so each
    // test starts with no screen set and no keys left pressed.
    loop = TestApplication.loop = new PumpingLoop();
    app = Robolectric.buildActivity(TestApplication.class).setup().get();
    InputManager.getInstance().setScreen(null);
    InputManager.getInstance().reset();
  }

  private View screenView() {
    // The game's view is the first child of the content frame.
    return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
  }

  private int screenPixel(int x, int y) {
    // Reads a pixel by drawing the screen view into a new bitmap the size of the application.
    Bitmap shot = Bitmap.createBitmap(app.getWidth(), app.getHeight(), Bitmap.Config.ARGB_8888);
    screenView().draw(new android.graphics.Canvas(shot));
    return shot.getPixel(x, y);
  }

  @Test
  public void pushedSceneIsInitedUpdatedDrawnAndLeavesWhenItEnds() throws Exception {
    RecordingScene scene = new RecordingScene();
    scene.lifetime = 2;
    loop.push(scene);
    // One step inits, updates and draws the new scene once each.
    loop.step();
    assertEquals(1, scene.inits);
    assertEquals(1, scene.updates);
    assertEquals(1, scene.draws);
    assertEquals(Color.RED, screenPixel(5, 5));
    assertEquals(Color.BLACK, screenPixel(15, 5));
    // The second update returns false, so this step removes the scene and releases it once.
    loop.step();
    assertEquals(0, loop.size());
    assertEquals(1, scene.releases);
  }

  @Test
  public void keyPressAndTouchReachTheTopScene() throws Exception {
    RecordingScene bottom = new RecordingScene();
    RecordingScene top = new RecordingScene();
    loop.push(bottom);
    loop.push(top);
    loop.step();
    app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
    long now = SystemClock.uptimeMillis();
    screenView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 40, 0));
    screenView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 30, 40, 0));
    // The key and touch events queued above are processed at the start of this step.
    loop.step();
    assertTrue(top.leftPressed);
    // Only the top scene is updated; the scene beneath it gets none.
    assertEquals(0, bottom.updates);
    // All three recorded events carry the touch point, so the key reaches the scene only through
    // isPressed; the touch gives actions 0, 1 and 5 in that order.
    assertEquals(3, top.events.size());
    int[] actions = { 0, 1, 5 };
    for (int i = 0; i < actions.length; i++) {
      InputEvent event = top.events.get(i);
      assertEquals(actions[i], event.action);
      assertEquals(30, event.x);
      assertEquals(40, event.y);
      assertEquals(17, event.detail.kind);
    }
    loop.step();
    // After the next step the released left key no longer reads as pressed.
    assertFalse(InputManager.getInstance().isPressed(0x10000));
  }

  @Test
  public void spriteBankFromBytesDrawsTheRightFrameAtTheRightPlace() throws Exception {
    // A 4x2 picture: the left two columns are red and the right two blue.
    Bitmap picture = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.RED);
    picture.setPixel(2, 0, Color.BLUE);
    picture.setPixel(3, 0, Color.BLUE);
    picture.setPixel(2, 1, Color.BLUE);
    picture.setPixel(3, 1, Color.BLUE);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    picture.compress(Bitmap.CompressFormat.PNG, 100, png);
    SpriteBank bank = new SpriteBank();
    bank.load(PackWriter.pack(new String[] { "img.inf", "seb.inf", "a.png" }, new byte[][] {
        "a.png\n".getBytes(),
        "0,0,0,0,0,0,2,2,0,0\n0,1,0,0,2,0,2,2,5,6\n".getBytes(),
        png.toByteArray() }));

    Image target = Image.create(40, 40);
    bank.draw(target.getCanvas(), 10, 20, 0, 1);
    Bitmap drawn = target.getBitmap();
    // The blue 2x2 block lands at (15, 26) to (16, 27), offset (5, 6) from the draw point, with
    // transparent pixels around it.
    assertEquals(Color.BLUE, drawn.getPixel(15, 26));
    assertEquals(Color.BLUE, drawn.getPixel(16, 27));
    assertEquals(0, drawn.getPixel(14, 26));
    assertEquals(0, drawn.getPixel(17, 27));
    assertEquals(0, drawn.getPixel(10, 20));
  }

  /** A dialog on screen other than the one before (the UI thread runs meanwhile). */
  private static AlertDialog nextDialog(Dialog before) throws InterruptedException {
    // Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each time so
    // the worker thread's dialog can show.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      // The latest dialog stays the previous one until a new one opens, so the dialog passed in is
      // skipped.
      if (dialog != null && dialog != before && dialog.isShowing()) {
        return (AlertDialog) dialog;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no dialog");
  }

  @Test
  public void inputFieldTakesTwentyHalfWidthsAndBackCancels() throws Exception {
    String[] answers = new String[2];
    // input is called off the main thread, which keeps idling the looper and answering the
    // dialogs; answers are read only after join.
    Thread asker = new Thread(() -> {
      answers[0] = new MessageBox(1, "t").input("abc");
      answers[1] = new MessageBox(1, "t").input("");
    });
    asker.start();
    AlertDialog first = nextDialog(null);
    assertEquals("abc", Play.field(first.getWindow().getDecorView()).getText().toString());
    // BACK on the first dialog makes its input return null, as the final asserts check.
    first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

    // Half-width letters and kana count 1, others 2: "abｻｸﾗ" and seven full-width make 19, "c" 20.
    AlertDialog second = nextDialog(first);
    EditText field = Play.field(second.getWindow().getDecorView());
    field.setText("ab\uff7b\uff78\uff97\u3055\u304f\u3089\u3055\u304f\u3089\u3055cd");
    // Neither d nor the appended e survives: the answer stops at c, the twentieth unit.
    field.append("e");
    second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling runs the click handling so the answer reaches the waiting thread.
    shadowOf(Looper.getMainLooper()).idle();
    asker.join(5000);
    assertNull(answers[0]);
    assertEquals("ab\uff7b\uff78\uff97\u3055\u304f\u3089\u3055\u304f\u3089\u3055c", answers[1]);
  }
}
