package ralrarex.android.widget;

/**
 * A button of a dialog; the first one attached is the positive button.
 */
public final class DialogButton extends DialogElement {
   /**
    * Caption; UpdateTask shows it as the positive or negative button.
    */
   public String text;

   public DialogButton(String text) {
      this.text = text;
   }
}
