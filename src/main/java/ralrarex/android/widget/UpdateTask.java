package ralrarex.android.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import ralrarex.android.ui.IApplication;

/**
 * Runs on the UI thread: shows the editor's parts as an Android dialog. A button press hands the
 * button and its id back to the editor as its pending element; an editable one's back key counts
 * as its second button.
 */
final class UpdateTask implements Runnable, DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
      InputFilter {
   final EditorBase owner;

   UpdateTask(EditorBase owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      AlertDialog.Builder builder = new AlertDialog.Builder(IApplication.getInstance());
      // Only an editable dialog can be closed with the back key. Others end only through a button.
      builder.setCancelable(owner.editable);
      builder.setOnCancelListener(this);
      if (owner.marker != null) {
         builder.setTitle(owner.marker.text);
      }
      if (owner.editable) {
         owner.inputField = new EditText(IApplication.getInstance());
         owner.inputField.setSingleLine();
         owner.inputField.setFilters(new InputFilter[] { this });
         // An editable dialog needs a label: its text fills the field, and its weight is the limit
         // used in filter.
         owner.inputField.setText(owner.label.text);
         builder.setView(owner.inputField);
      } else if (owner.label != null) {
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
      // Any button other than the positive one is given as the secondary button. which is passed
      // on as the value, and the owner gets both through flush.
      owner.pendingArgs = new Object[] {
            which == DialogInterface.BUTTON_POSITIVE ? owner.primaryButton : owner.secondaryButton,
            Integer.valueOf(which) };
      owner.flush();
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // The back key counts as the negative button, so MessageBox.input returns null for it.
      onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
   }

   /** What is typed into the field is cut where its textLength would pass the label's weight. */
   @Override
   public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      // kept is the field's text without the span being replaced.
      String kept = dest.subSequence(0, dstart) + "" + dest.subSequence(dend, dest.length());
      int fit = start;
      // Characters are added one at a time while the whole text still fits, so part of a paste can
      // be kept.
      while (fit < end && owner.textLength(kept + source.subSequence(start, fit + 1)) <= owner.label.weight) {
         fit++;
      }
      // null accepts all of source. Otherwise only the prefix that fits is kept, which may be
      // empty.
      return fit == end ? null : source.subSequence(start, fit);
   }
}
