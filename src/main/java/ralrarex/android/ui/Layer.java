package ralrarex.android.ui;

/**
 * The type of two fields of GameScreen (mainLayer, subLayer) that are never set; it holds nothing.
 */
public class Layer {
}
