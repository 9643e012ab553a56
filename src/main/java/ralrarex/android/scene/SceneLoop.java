package ralrarex.android.scene;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.core.BaseGameLoop;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameLoopException;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.InputManager;
import ralrarex.android.widget.Panel;
import ralrarex.android.widget.Screen;

/**
 * The stack of scenes; the last one pushed is the current scene. One step paces the frame (tick),
 * runs the current scene and draws the stack onto the screen, which is then shown.
 */
public class SceneLoop extends BaseGameLoop {
   private final Vector<Scene> scenes = new Vector<Scene>();
   private Scene current;
   private boolean stopped;
   private boolean invalid = true;

   public final void push(Scene scene) {
      scenes.addElement(scene);
   }

   public final int size() {
      return scenes.size();
   }

   public final Scene getScene(int index) {
      return scenes.elementAt(index);
   }

   @Override
   public final Scene getCurrentScene() {
      // Vector locks on itself, so holding its lock keeps the isEmpty check and lastElement
      // together against changes from other threads.
      synchronized (scenes) {
         return scenes.isEmpty() ? null : scenes.lastElement();
      }
   }

   /** Index of the current scene in the stack, -1 when the stack is empty. */
   public final int getState() {
      return scenes.size() - 1;
   }

   /** Whether the scene stands in the stack at index from or above. */
   public final boolean containsScene(int from, Scene scene) {
      synchronized (scenes) {
         for (int i = Math.max(from, 0); i < scenes.size(); i++) {
            if (scenes.elementAt(i) == scene) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Takes the scene's topmost place off the stack (a scene may stand in it more than once, as the
    * map does while it asks for a room); it is released once it stands in the stack no more.
    */
   public final void remove(Scene scene) {
      synchronized (scenes) {
         int i = scenes.lastIndexOf(scene);
         if (i < 0) {
            return;
         }
         scenes.removeElementAt(i);
         // A scene that still stands lower in the stack stays started and is not released; it is
         // restored when it comes back to the top.
         if (scenes.contains(scene)) {
            return;
         }
      }
      // Release runs outside the stack's lock, so a scene may change the stack from its release.
      scene.release();
   }

   public final void clear() {
      // Removes from the top down, so each scene is released once, when its last place goes.
      while (!scenes.isEmpty()) {
         remove(scenes.lastElement());
      }
   }

   /** Replaces the whole stack with the scene. */
   public final void start(Scene scene) {
      clear();
      push(scene);
   }

   /** Starts first (if given) and puts next on top of it. */
   public final boolean startWith(Scene first, Scene next) {
      if (first != null) {
         start(first);
      }
      push(next);
      return true;
   }

   @Override
   public void start() {
      stopped = false;
   }

   /** Stops the loop: the game thread takes the scenes off at its next step. */
   public final void stop() {
      stopped = true;
   }

   public final boolean isFinished() {
      return stopped;
   }

   /** The screen is laid out again before the next frame is drawn. */
   public final void invalidate() {
      invalid = true;
   }

   public final boolean isFullScreen() {
      return IApplication.getInstance().isLandscape();
   }

   /** Width of the area the scenes draw in, in scene units. */
   public final int getWidth() {
      Panel panel = mainPanel();
      return panel == null ? InputManager.getInstance().getWidth() : panel.getWidth();
   }

   public final int getHeight() {
      Panel panel = mainPanel();
      return panel == null ? InputManager.getInstance().getHeight() : panel.getHeight();
   }

   private static Panel mainPanel() {
      Screen screen = InputManager.getInstance().getScreen();
      return screen == null || screen.components.size == 0 ? null : (Panel) screen.components.items[0];
   }

   /** Called when another scene has come to the top; one that had been there before is restored. */
   protected void changeScene() {
      // A scene that was pushed but has not started gets init in step instead of restore.
      if (current.started) {
         current.restore();
      }
   }

   /** Paces the frame; the base takes this frame's input. */
   protected void tick() {
      InputManager.getInstance().update();
   }

   public final void step() throws IOException, GameLoopException {
      tick();
      Scene scene = getCurrentScene();
      if (scene != current) {
         current = scene;
         if (scene != null) {
            changeScene();
         }
      }
      if (scene != null) {
         try {
            boolean alive = true;
            // started is set before init, so init runs at most once even if it throws. A false
            // init skips update and removes the scene in the same step.
            if (!scene.started) {
               scene.started = true;
               alive = scene.init();
            }
            if (alive) {
               alive = scene.update();
            }
            if (!alive) {
               remove(scene);
            }
         } catch (InterruptedException e) {
            throw new GameLoopException();
         }
      }
      // Stop is checked after the scene's step: every scene is released, and the exception ends
      // the loop before another frame is drawn.
      if (stopped) {
         clear();
         throw new GameLoopException();
      }
      InputManager input = InputManager.getInstance();
      // the View shows the screen under the same lock, so it never draws while a frame is drawn
      synchronized (input) {
         Canvas g = input.lock(null);
         Screen screen = input.getScreen();
         if (screen != null) {
            // invalid starts true, so the first frame is always laid out.
            if (invalid) {
               invalid = false;
               screen.layout();
            }
            screen.draw(g);
            screen.drawOverlay(g);
         } else {
            // With no Screen, the scenes draw straight onto the whole picture.
            draw(g);
         }
         input.unlock(g);
      }
   }

   /** Whether draw is drawing a scene under the top one: only the top one takes the pointer. */
   public static boolean drawingBelow;

   /** Draws every scene that has started, from the bottom of the stack up, each at its topmost place. */
   @Override
   public final void draw(Canvas g) {
      // Works on a copy, so scenes may change the stack while they draw.
      Object[] all = scenes.toArray();
      for (int i = 0; i < all.length; i++) {
         Scene scene = (Scene) all[i];
         boolean above = false;
         // Stack [map, room, map]: map is skipped at 0 and drawn at 2, above room.
         for (int j = i + 1; j < all.length; j++) {
            above |= all[j] == scene;
         }
         if (scene.started && !above) {
            // True for every place but the last, so only the top place draws as top.
            drawingBelow = i < all.length - 1;
            scene.draw(g);
         }
      }
      drawingBelow = false;
   }
}
