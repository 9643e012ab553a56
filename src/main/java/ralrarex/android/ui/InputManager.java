package ralrarex.android.ui;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import ralrarex.android.event.EventDetail;
import ralrarex.android.event.EventQueue;
import ralrarex.android.event.InputEvent;
import ralrarex.android.scene.Scene;
import ralrarex.android.widget.Panel;
import ralrarex.android.widget.Screen;

/**
 * The device side of the game: the screen picture that the loop draws each frame (lock/unlock)
 * and the View that shows it (two pictures: the View shows the last whole frame while the next
 * one is drawn), the keys as bits, and the pointer as InputEvents on the event queue.
 *
 * <p>Key bits: 1 << n for the digit n, 0x400 *, 0x800 #, 0x10000 left, 0x20000 up, 0x40000
 * right, 0x80000 down, 0x100000 select (centre, enter), 0x200000 left soft key (menu), 0x400000
 * right soft key (back). Once per frame (update) the keys pressed since the last frame become
 * "just pressed"; "pressed" adds the repeats of a held key (after the repeat delay, every repeat
 * rate frames); "triggered" adds the bits given to trigger.
 *
 * <p>Pointer positions are handed on in scene units: relative to the screen's first panel and
 * divided by its scale; that panel sees each event first (Panel.onPointer).
 */
public final class InputManager {
   private static InputManager instance;
   private IApplication application;
   private View view;
   private Image screen;
   private Image shown;
   private Screen layout;
   private Canvas renderTarget;
   private int background = Canvas.rgb(0, 0, 0);
   private final EventQueue queue = new EventQueue();
   /**
    * Keys down now. A key going up clears its bit.
    */
   private int held;
   /**
    * Keys that went down since the last frame, kept even if released before it, so a short tap is
    * still seen.
    */
   private int latched;
   /**
    * Trigger bits waiting for the next frame.
    */
   private int pending;
   private int justPressed;
   private int pressed;
   private int triggered;
   private int lastHeld;
   private int holdFrames;
   private int repeatDelay = 10;
   private int repeatRate = 4;
   private int keyMask;
   private int pointerKeys;
   private final String[] shownLabels = { "", "" };
   private boolean altMode;
   private boolean enabled = true;
   private boolean barHidden;
   private int barHeight = -1;
   private int downX;
   private int downY;
   private int lastX;
   private int lastY;
   private boolean moved;

   public static InputManager getInstance() {
      if (instance == null) {
         instance = new InputManager();
      }
      return instance;
   }

   /** Shows the screen in a View of the application; the application's own window takes it. */
   public final void setApplication(IApplication application) {
      // The same application again keeps its View.
      if (this.application == application) {
         return;
      }
      this.application = application;
      view = new View(application) {
         @Override
         protected void onDraw(android.graphics.Canvas canvas) {
            // Holds the same lock as unlock's swap, so the picture is not swapped while it is
            // shown.
            synchronized (InputManager.this) {
               if (shown != null) {
                  canvas.drawBitmap(shown.bitmap, 0, 0, null);
               }
            }
         }

         @Override
         public boolean onTouchEvent(MotionEvent event) {
            touch(event);
            return true;
         }

         @Override
         public boolean onGenericMotionEvent(MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_SCROLL) {
               return false;
            }
            // Action 12 carries the scroll axis times 10: an axis value of -1.0 gives -10.
            InputManager.this.post(12, (int) event.getX(), (int) event.getY(), 0, 0, (int) (event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 10));
            return true;
         }
      };
      view.setBackgroundColor(background);
      application.setContentView(view);
   }

   public final void setBackgroundColor(int color) {
      background = color;
   }

   public final void setScreen(Screen screen) {
      layout = screen;
   }

   public final Screen getScreen() {
      return layout;
   }

   public final EventQueue getEventQueue() {
      return queue;
   }

   // ---- screen ----

   public static int getScreenWidth() {
      return IApplication.getInstance().getWidth();
   }

   public final int getScreenHeight() {
      // The status bar is taken off unless it is hidden.
      return IApplication.getInstance().getHeight() - (barHidden ? 0 : getBarHeight());
   }

   public final int getWidth() {
      return getScreenWidth();
   }

   public final int getHeight() {
      return getScreenHeight();
   }

   public final boolean hasBarHeight() {
      return barHeight >= 0;
   }

   /** Height of the system status bar in pixels. */
   public final int getBarHeight() {
      // -1 means not read yet. With no such resource the height is 0.
      if (barHeight < 0) {
         int id = IApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
         barHeight = id == 0 ? 0 : IApplication.getInstance().getResources().getDimensionPixelSize(id);
      }
      return barHeight;
   }

   public final boolean isBarHidden() {
      return barHidden;
   }

   public final void setBarHidden(final boolean hidden) {
      // Set at once, so the next frame is sized without the bar. lock then remakes the pictures at
      // the new size.
      barHidden = hidden;
      final IApplication app = IApplication.getInstance();
      app.runOnUiThread(new Runnable() {
         public void run() {
            if (hidden) {
               app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
               app.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
         }
      });
   }

   public final boolean isPrepared() {
      // A rotation or a change of bar makes lock remake both pictures.
      return screen != null && screen.getWidth() == getWidth() && screen.getHeight() == getHeight();
   }

   /** Makes the screen pictures the size of the screen. */
   public final synchronized void prepare() {
      screen = Image.create(getWidth(), getHeight(), false);
      shown = Image.create(getWidth(), getHeight(), false);
      // The View shows the background until the first frame comes.
      shown.bitmap.eraseColor(background);
   }

   /**
    * lock(null) gives the canvas of the screen for a new frame: cleared to the background colour,
    * with no clip, blend, origin, mirroring or transform left over. Any other canvas is handed
    * back as it is.
    */
   public final Canvas lock(Canvas g) {
      if (g != null) {
         return g;
      }
      if (!isPrepared()) {
         prepare();
      }
      // Every frame starts from the background colour; nothing from the last frame is left.
      screen.bitmap.eraseColor(background);
      Canvas canvas = screen.getCanvas();
      canvas.setMatrix(new Matrix());
      canvas.resetClip();
      // Plain blending (Canvas.restore), not a canvas state restore.
      canvas.restore();
      canvas.setOrigin(0, 0);
      canvas.setMode(0);
      return canvas;
   }

   /** Unlocking the screen's canvas shows the picture, unless showing is switched off. */
   public final void unlock(Canvas g) {
      // Only the screen's own canvas is shown. A render target, or any frame drawn while showing
      // is off, stays unseen.
      if (screen != null && g == screen.getCanvas() && enabled && view != null) {
         synchronized (this) {
            // The pictures change roles, each keeping its own Canvas; the next lock draws into the
            // one shown until now.
            Image drawn = screen;
            screen = shown;
            shown = drawn;
         }
         // Called from the game thread, so the redraw is posted.
         view.postInvalidate();
      }
   }

   public final boolean isEnabled() {
      return enabled;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /** The canvas that stands in for the screen while the caller draws part of it offscreen. */
   public final void setRenderTarget(Canvas g) {
      renderTarget = g;
   }

   public static void openUrl(final String url) {
      final IApplication app = IApplication.getInstance();
      app.runOnUiThread(new Runnable() {
         public void run() {
            app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
         }
      });
   }

   // ---- soft keys ----

   /** The labels the soft keys showed when this frame's input was taken (update). */
   public final String getPrimaryId() {
      return shownLabels[0];
   }

   public final String getSecondaryId() {
      return shownLabels[1];
   }

   private static String softLabel(int index) {
      Scene scene = IApplication.getInstance().getGameLoop().getCurrentScene();
      // A missing label reads as "".
      return scene == null || scene.softLabels[index] == null ? "" : scene.softLabels[index];
   }

   // ---- keys ----

   static int keyBit(int keyCode) {
      if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
         // Digit n gives 1 << n: 5 gives 0x20.
         return 1 << (keyCode - KeyEvent.KEYCODE_0);
      }
      switch (keyCode) {
      case KeyEvent.KEYCODE_STAR:
         return 0x400;
      case KeyEvent.KEYCODE_POUND:
         return 0x800;
      case KeyEvent.KEYCODE_DPAD_LEFT:
         return 0x10000;
      case KeyEvent.KEYCODE_DPAD_UP:
         return 0x20000;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
         return 0x40000;
      case KeyEvent.KEYCODE_DPAD_DOWN:
         return 0x80000;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
         return 0x100000;
      case KeyEvent.KEYCODE_MENU:
         return 0x200000;
      case KeyEvent.KEYCODE_BACK:
         return 0x400000;
      default:
         return 0;
      }
   }

   /** A key went down (true) or up; returns whether the key is one of the game's. */
   final synchronized boolean key(int keyCode, boolean down) {
      int bit = keyBit(keyCode);
      if (down) {
         held |= bit;
         latched |= bit;
      } else {
         held &= ~bit;
      }
      return bit != 0;
   }

   /** Keys that the pointer holds down until it is lifted (0 lifts them). */
   public final synchronized void holdPointerKeys(int bits) {
      // Replaces the pointer's keys: with 0x20000 held and bits 0x40000, up is let go and right is
      // held. Other held keys stay.
      held = held & ~pointerKeys | bits;
      latched |= bits;
      pointerKeys = bits;
   }

   /** Takes this frame's input: called once per step of the loop. */
   public final synchronized void update() {
      justPressed = latched;
      latched = 0;
      int repeat = 0;
      // Any change in the held keys restarts the count. With delay 10 and rate 4, repeats come 10,
      // 14, 18 ... frames after the change.
      if (held != 0 && held == lastHeld) {
         holdFrames++;
         if (holdFrames >= repeatDelay && (holdFrames - repeatDelay) % repeatRate == 0) {
            repeat = held;
         }
      } else {
         holdFrames = 0;
      }
      lastHeld = held;
      pressed = justPressed | repeat;
      // Triggers count for one frame only.
      triggered = justPressed | pending;
      pending = 0;
      // A scene that changes its labels on a key press does not see the same press again under the new label.
      shownLabels[0] = softLabel(0);
      shownLabels[1] = softLabel(1);
   }

   /** Forgets the presses and triggers not yet taken by a frame. */
   public static void flush() {
      InputManager input = getInstance();
      synchronized (input) {
         input.latched = 0;
         input.pending = 0;
         // Held keys stay down, but the repeat delay starts over.
         input.holdFrames = 0;
      }
   }

   /** Forgets all key state, held keys included. */
   public final synchronized void reset() {
      held = latched = pending = justPressed = pressed = triggered = lastHeld = pointerKeys = 0;
      holdFrames = 0;
   }

   public final synchronized boolean isPressed(int bits) {
      return (pressed & bits) != 0;
   }

   public final synchronized boolean isJustPressed(int bits) {
      return (justPressed & bits) != 0;
   }

   public final synchronized boolean isTriggered(int bits) {
      return (triggered & bits) != 0;
   }

   public final synchronized boolean isKeyDown(int bits) {
      return (held & bits) != 0;
   }

   public final synchronized int getKeyState() {
      // Includes presses already let go that no frame has taken yet.
      return held | latched;
   }

   /** The bits count as triggered in the next frame. */
   public final synchronized void trigger(int bits) {
      pending |= bits;
   }

   public final void setRepeatDelay(int frames) {
      repeatDelay = frames;
   }

   public final void setRepeatRate(int frames) {
      repeatRate = frames;
   }

   /** The game's key option, as a bit. */
   public final void setKeyMask(int mask) {
      keyMask = mask;
   }

   /** The compact input mode of small screens. */
   public final void setAltMode(boolean altMode) {
      this.altMode = altMode;
   }

   // ---- pointer ----

   private void touch(MotionEvent event) {
      int x = (int) event.getX();
      int y = (int) event.getY();
      switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
         downX = lastX = x;
         downY = lastY = y;
         moved = false;
         post(0, x, y, 0, 0, 0);
         break;
      case MotionEvent.ACTION_MOVE:
         if (x != lastX || y != lastY) {
            post(8, x, y, x - lastX, y - lastY, 0);
            // Moving 8 pixels or more from the down point, on either axis, marks the gesture moved
            // for good, so the lift posts no 5.
            moved |= Math.abs(x - downX) >= 8 || Math.abs(y - downY) >= 8;
            lastX = x;
            lastY = y;
         }
         break;
      case MotionEvent.ACTION_UP:
         post(1, x, y, 0, 0, 0);
         if (!moved) {
            post(5, x, y, 0, 0, 0);
         }
         break;
      default:
         break;
      }
   }

   private void post(int action, int x, int y, int dx, int dy, int wheel) {
      int px = 0;
      int py = 0;
      int scale = 100;
      Panel main = null;
      // Without a panel, positions are screen pixels. With a panel at x 40 and scale 200, a touch
      // at x 240 gives (240 - 40) * 100 / 200 = 100. Deltas are scaled but not shifted.
      if (layout != null && layout.components.size > 0) {
         main = (Panel) layout.components.items[0];
         px = main.getX();
         py = main.getY();
         scale = main.getScale();
      }
      InputEvent event = new InputEvent(action, (x - px) * 100 / scale, (y - py) * 100 / scale, dx * 100 / scale,
            dy * 100 / scale, wheel, new EventDetail(17, 0));
      if (main != null) {
         // The panel sees the event before it is queued.
         main.onPointer(event);
      }
      queue.post(event);
   }
}
