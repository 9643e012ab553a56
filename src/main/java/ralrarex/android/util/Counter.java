package ralrarex.android.util;

/**
 * The type of a MapView field that is made and never used; it holds nothing.
 */
public class Counter {
}
