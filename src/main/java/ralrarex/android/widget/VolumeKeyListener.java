/*
 * Dialog key listener that forwards each volume up or down key release to the ScreenManager
 * singleton's onVolumeKey and reports it consumed.
 */
package ralrarex.android.widget;

import android.content.DialogInterface;
import android.view.KeyEvent;

import ralrarex.android.ui.ScreenManager;

final class VolumeKeyListener implements DialogInterface.OnKeyListener
{
    final UpdateTask owner;


    VolumeKeyListener(UpdateTask owner)
    {
        this.owner = owner;
    }


    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean consumed = true;

        // Only the release counts, so the key-down of the same press and all other keys return
        // false to the dialog.
        if (KeyEvent.ACTION_UP == event.getAction() &&
                (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP))
        {
            ScreenManager.getInstance().onVolumeKey();
        }
        else consumed = false;

        return consumed;
    }
}
