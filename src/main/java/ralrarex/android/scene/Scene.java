package ralrarex.android.scene;

import java.io.IOException;

import ralrarex.android.event.Event;
import ralrarex.android.event.InputEvent;
import ralrarex.android.ui.Canvas;

/**
 * One screen of the game on the SceneLoop's stack. The loop calls init once when the scene first
 * comes to the top, then update once per step while it is on top (false ends it), draw every step
 * while it is on the stack, restore when it is on top again after the scene above it left, and
 * release when it leaves the stack.
 */
public abstract class Scene extends Event {
   private final int type;
   /**
    * Set by SceneLoop.step just before init is called, so a scene whose init fails or throws is
    * never initialised again. Draw skips scenes that have not started.
    */
   boolean started;
   /** Soft-key labels, left and right (setLabels). */
   public final String[] softLabels = new String[2];

   protected Scene(int type) {
      this.type = type;
   }

   public final int getType() {
      return type;
   }

   public boolean init() throws IOException {
      return true;
   }

   public boolean update() throws IOException, InterruptedException {
      return true;
   }

   public void draw(Canvas g) {
   }

   public boolean restore() {
      return true;
   }

   public boolean release() {
      return true;
   }

   public int getValue(int key, int arg) {
      return 0;
   }

   public void setValue(int key, int value) {
   }

   /** Returns true to leave the event to the default handling (see EventQueue.process). */
   public boolean handleEvent(InputEvent event) {
      // The default leaves every event to the default handling.
      return true;
   }

   /** The key bits the pointer holds down from here until it is lifted; 0 holds none. */
   public int onPointerDown(int x, int y) {
      return 0;
   }

   public void onPointerUp(int x, int y) {
   }

   public final void setLabels(String left, String right) {
      softLabels[0] = left;
      softLabels[1] = right;
   }
}
