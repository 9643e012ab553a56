/*
 * Collects a dialog's marker, label and up to two buttons through attach, and keeps a pending
 * element and value pair that flush hands to the subclass's applyPending or, when none is stored,
 * answers by posting one UpdateTask to the application handler.
 */
package ralrarex.android.widget;

import android.widget.EditText;

import ralrarex.android.ui.IApplication;

public abstract class EditorBase
{
    protected EditText inputField;
    /**
     * 入力欄を出すかどうか。出すときは label の文字列が入力欄の初めの文字列、label の weight が
     * textLength で数えた幅の上限です。
     */
    protected boolean editable;
    /**
     * Stays true after flush posts an UpdateTask, so repeated flush calls post nothing more until
     * a flush finds pendingArgs set and clears it.
     */
    private boolean pending;
    Object[] pendingArgs;
    DialogButton primaryButton;
    DialogButton secondaryButton;
    Marker marker;
    LabelEntry label;


    /** 半角文字を1、それ以外を2として文字列の幅を数えます。 */
    protected final int textLength(String s)
    {
        int result = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Printable ASCII 0x20 to 0x7E and halfwidth katakana 0xFF61 to 0xFF9F count 1; for
            // example "aあ" gives 1 + 2 = 3, and an empty string gives 0.
            boolean isSingle = (c < 0x7f && c >= 0x20)
                    || (c > 0xff60 && c <= 0xff9f);
            result += isSingle ? 1 : 2;
        }
        return result;
    }


    public abstract void applyPending(DialogElement element, int value);


    /** 保留中の要素があれば処理します。なければ更新処理を一度だけ投稿します。 */
    public final void flush()
    {
        if (pendingArgs != null)
        {
            applyPending((DialogElement) pendingArgs[0], ((Integer) pendingArgs[1]).intValue());
            pendingArgs = null;
            pending = false;
        }
        else if (!pending)
        {
            pending = true;
            IApplication.getInstance().getHandler().post(new UpdateTask(this));
        }
    }


    public final void attach(DialogElement component)
    {
        if (component instanceof Marker)
            marker = (Marker) component;

        if (component instanceof LabelEntry) {
            label = (LabelEntry) component;
        }

        if (component instanceof DialogButton) {
            // The first button fills primaryButton; every later one overwrites secondaryButton.
            if (primaryButton == null) primaryButton = (DialogButton) component;
            else secondaryButton = (DialogButton) component;
        }
    }
}
