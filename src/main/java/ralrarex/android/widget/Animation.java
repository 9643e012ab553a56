package ralrarex.android.widget;

/**
 * A timed visual; delay is the time in milliseconds before it shows.
 */
public class Animation {
   /**
    * Milliseconds before showing; set by subclasses, read through getDelay.
    */
   protected long delay;

   public long getDelay() {
      return delay;
   }
}
