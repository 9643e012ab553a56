package ralrarex.android.ui;

/**
 * Made once by BootForm among the classes it creates ahead so that they are loaded early; it
 * holds nothing.
 */
public class Widget {
}
