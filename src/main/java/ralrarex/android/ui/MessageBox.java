package ralrarex.android.ui;

import ralrarex.android.widget.DialogButton;
import ralrarex.android.widget.DialogElement;
import ralrarex.android.widget.EditorBase;
import ralrarex.android.widget.LabelEntry;
import ralrarex.android.widget.Marker;

/**
 * A message in an Android dialog with a title and an OK button; show waits until the user has
 * closed it.
 */
public final class MessageBox extends EditorBase {
   private boolean closed;

   /** type 0: a message with one OK button. */
   public MessageBox(int type, String title) {
      attach(new Marker(title));
   }

   public final void setMessage(String message) {
      attach(new LabelEntry(message, 0));
   }

   public final void show() {
      attach(new DialogButton("OK"));
      synchronized (this) {
         closed = false;
      }
      flush();
      synchronized (this) {
         while (!closed) {
            try {
               wait();
            } catch (InterruptedException e) {
               return;
            }
         }
      }
   }

   @Override
   public final void applyPending(DialogElement element, int value) {
      synchronized (this) {
         closed = true;
         notifyAll();
      }
   }
}
