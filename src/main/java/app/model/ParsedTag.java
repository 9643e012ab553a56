package app.model;

import ralrarex.android.io.StringUtil;

public final class ParsedTag extends FlaggedRecord {

    // ── Fields ──
    public String name;
    public int code;

    // ── Public: constructor ──
    public ParsedTag(int type, String title) {
        kind = type;
        // Three columns: name, code, flags; the kind comes from the caller.
        String[] fields = StringUtil.split(title, "\t");
        name = fields[0];
        code = Integer.parseInt(fields[1]);
        flags = Integer.parseInt(fields[2]);
    }
}
