package ralrarex.android.widget;

/**
 * The title of a dialog.
 */
public final class Marker extends DialogElement {
   /**
    * UpdateTask shows this text as the dialog's title when the marker is set.
    */
   public String text;

   public Marker(String text) {
      this.text = text;
   }
}
