package ralrarex.android.event;

/**
 * One pointer event in scene coordinates. action: 0 down, 1 up, 5 tap, 8 move (dx, dy since the
 * last move), 12 wheel (wheel steps).
 */
public final class InputEvent extends Event {
   public int action;
   public int x;
   public int y;
   public int dx;
   public int dy;
   public int wheel;
   /**
    * Read by EventQueue.process whenever the scene's handleEvent returns true.
    */
   public EventDetail detail;

   public InputEvent(int action, int x, int y, int dx, int dy, int wheel, EventDetail detail) {
      this.action = action;
      this.x = x;
      this.y = y;
      this.dx = dx;
      this.dy = dy;
      this.wheel = wheel;
      this.detail = detail;
   }
}
