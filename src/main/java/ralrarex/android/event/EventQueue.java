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
   /**
    * Vector's methods are synchronized, because post runs on the UI thread and process on the game
    * thread.
    */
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
         // Events queued before a pause are dropped, so none of them reach a scene later.
         events.removeAllElements();
      }
   }

   /**
    * A scene whose handleEvent returns true leaves the event to the default handling: a down asks
    * the scene which keys the pointer holds (onPointerDown), an up releases them (onPointerUp).
    * The key of a touch area other than the map's (kind 17) goes first: a key bit number is held
    * from the down, a setting (0x10000 and up) is set on the tap (setValue(key, key & 0xFFFF)).
    */
   public final void process() {
      while (events.size() > 0) {
         // Oldest first, so events are handled in the order they were posted.
         InputEvent event = events.remove(0);
         Scene scene = IApplication.getInstance().getGameLoop().getCurrentScene();
         if (scene == null) {
            continue;
         }
         if (scene.handleEvent(event)) {
            int key = event.detail.kind == 17 ? 0 : event.detail.value;
            if (event.action == 0) {
               // Keys 1 to 31 become one bit of the mask (key 3 gives 8); otherwise the scene
               // chooses the keys.
               InputManager.getInstance().holdPointerKeys(key > 0 && key < 32 ? 1 << key : scene.onPointerDown(event.x, event.y));
            } else if (event.action == 1) {
               // All held keys are released before the scene sees the up.
               InputManager.getInstance().holdPointerKeys(0);
               scene.onPointerUp(event.x, event.y);
            } else if (event.action == 5 && key >= 0x10000) {
               // Example: key 0x10005 gives setValue(0x10005, 5).
               scene.setValue(key, key & 0xFFFF);
            }
         }
      }
   }
}
