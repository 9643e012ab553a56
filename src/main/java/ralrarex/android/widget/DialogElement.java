package ralrarex.android.widget;

/**
 * A part of a dialog that an EditorBase collects with attach.
 */
public abstract class DialogElement {
}
