package ralrarex.android.ui;

/**
 * Something that runs for a while and reports how far it is: 0 or 3 mean it is not (or no longer)
 * running.
 */
public interface Stateful {
   /**
    * Sound gives 2 while playing; 0 and 3 mean not running.
    */
   int getState();
}
