package ralrarex.android.core;

import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Canvas;

/**
 * The loop an application runs (IApplication.getGameLoop): the framework starts it, sends input to
 * its current scene and draws it into the main panel of the screen.
 */
public abstract class BaseGameLoop {
   public abstract void start();

   /**
    * May be null; EventQueue.process then drops the event without handling it.
    */
   public abstract Scene getCurrentScene();

   public abstract void draw(Canvas g);
}
