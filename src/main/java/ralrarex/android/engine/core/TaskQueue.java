package ralrarex.android.engine.core;

/**
 * The type of a MapView field that is made and never used; it holds nothing.
 */
public class TaskQueue {
}
