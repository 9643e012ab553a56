/*
 * Holds label text, passed once through StringUtil.replace with backspace and an empty string,
 * plus a caller-given integer weight.
 */
package ralrarex.android.widget;

import ralrarex.android.io.StringUtil;

/**
 * テキストデータを保持します。
 */
public final class LabelEntry extends DialogElement
{
    public String text;
    public int weight;


    public LabelEntry(String text, int weight)
    {
        this.text = StringUtil.replace(text, "\b", "");
        this.weight = weight;
    }
}
