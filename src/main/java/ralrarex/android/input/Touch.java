package ralrarex.android.input;

/**
 * The type of the touch marker parameter of GameScreen's text boxes; no caller hands one over, so
 * it holds nothing.
 */
public class Touch {
}
