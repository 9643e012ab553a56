package ralrarex.android.event;

import java.util.Vector;

import ralrarex.android.scene.Scene;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.InputManager;

/**
 * Input events wait here from the UI thread until the game thread processes them; process hands
 * each one to the current scene. While the queue is inactive (the application is paused) new
 * events are dropped.
 */
public final class EventQueue {
   private final Vector<InputEvent> events = new Vector<InputEvent>();
   private boolean active = true;

   public final void post(InputEvent event) {
      if (active) {
         events.addElement(event);
      }
   }

   public final void setActive(boolean active) {
      this.active = active;
      if (!active) {
         events.removeAllElements();
      }
   }

   /**
    * A scene whose handleEvent returns true leaves the event to the default handling: a down asks
    * the scene which keys the pointer holds (onPointerDown), an up releases them (onPointerUp).
    */
   public final void process() {
      while (events.size() > 0) {
         InputEvent event = events.remove(0);
         Scene scene = IApplication.getInstance().getGameLoop().getCurrentScene();
         if (scene == null) {
            continue;
         }
         if (scene.handleEvent(event)) {
            if (event.action == 0) {
               InputManager.getInstance().holdPointerKeys(scene.onPointerDown(event.x, event.y));
            } else if (event.action == 1) {
               InputManager.getInstance().holdPointerKeys(0);
               scene.onPointerUp(event.x, event.y);
            }
         }
      }
   }
}
