package ralrarex.android.ui;

/**
 * A step of the loop was cut short because the loop was stopped or its thread interrupted.
 */
public class GameLoopException extends Exception {
   public GameLoopException() {
      // Carries no message or cause; only the end of the step matters.
      super();
   }
}
