package ralrarex.android.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ralrarex.android.ui.IApplication;

/**
 * Runs on the UI thread: shows the editor's parts as an Android dialog. A button press hands the
 * button and its id back to the editor as its pending element.
 */
final class UpdateTask implements Runnable, DialogInterface.OnClickListener {
   final EditorBase owner;

   UpdateTask(EditorBase owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      AlertDialog.Builder builder = new AlertDialog.Builder(IApplication.getInstance());
      builder.setCancelable(false);
      if (owner.marker != null) {
         builder.setTitle(owner.marker.text);
      }
      if (owner.label != null) {
         builder.setMessage(owner.label.text);
      }
      if (owner.primaryButton != null) {
         builder.setPositiveButton(owner.primaryButton.text, this);
      }
      if (owner.secondaryButton != null) {
         builder.setNegativeButton(owner.secondaryButton.text, this);
      }
      AlertDialog dialog = builder.create();
      dialog.setOnKeyListener(new VolumeKeyListener(this));
      dialog.show();
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      owner.pendingArgs = new Object[] {
            which == DialogInterface.BUTTON_POSITIVE ? owner.primaryButton : owner.secondaryButton,
            Integer.valueOf(which) };
      owner.flush();
   }
}
