package ralrarex.android.ui;

import android.content.DialogInterface;

import ralrarex.android.widget.DialogButton;
import ralrarex.android.widget.DialogElement;
import ralrarex.android.widget.EditorBase;
import ralrarex.android.widget.LabelEntry;
import ralrarex.android.widget.Marker;

/**
 * A message in an Android dialog with a title and an OK button; show waits until the user has
 * closed it. input asks for a text in the same way.
 */
public final class MessageBox extends EditorBase {
   private boolean closed;
   private int pressed;

   /** type 0: a message with one OK button (show); type 1: a field for a text (input). */
   public MessageBox(int type, String title) {
      attach(new Marker(title));
   }

   public final void setMessage(String message) {
      attach(new LabelEntry(message, 20));
   }

   public final void show() {
      attach(new DialogButton("OK"));
      open();
   }

   /**
    * A field that starts with text, with OK and ｷｬﾝｾﾙ; waits as show does. Returns what the field
    * holds at OK, or null at ｷｬﾝｾﾙ or the back key.
    */
   public final String input(String text) {
      editable = true;
      setMessage(text);
      attach(new DialogButton("OK"));
      attach(new DialogButton("\uff77\uff6c\uff9d\uff7e\uff99"));
      open();
      // Only the positive button yields the text. The back key arrives as the negative button, so
      // it gives null.
      return pressed == DialogInterface.BUTTON_POSITIVE ? inputField.getText().toString() : null;
   }

   private void open() {
      synchronized (this) {
         // closed is cleared before flush, so a press that comes back right after flush still ends
         // the wait below.
         closed = false;
      }
      flush();
      synchronized (this) {
         while (!closed) {
            try {
               wait();
            } catch (InterruptedException e) {
               // On interrupt the wait ends with the dialog still open, and pressed keeps its
               // earlier value.
               return;
            }
         }
      }
   }

   /**
    * This runs on the dialog's thread; notifyAll wakes the thread waiting in open.
    */
   @Override
   public final void applyPending(DialogElement element, int value) {
      synchronized (this) {
         pressed = value;
         closed = true;
         notifyAll();
      }
   }
}
