/*
 * Parses a three-column tab-separated row into name, code and flags, with kind taken from the
 * caller; a short row throws ArrayIndexOutOfBoundsException.
 */
package app.model;

import ralrarex.android.io.StringUtil;

public final class ParsedTag extends FlaggedRecord {

    // ── Fields ──
    public String name;
    public int code;

    // ── Public: constructor ──
    public ParsedTag(int type, String line) {
        kind = type;
        String[] fields = StringUtil.split(line, "\t");
        name = fields[0];
        code = Integer.parseInt(fields[1]);
        flags = Integer.parseInt(fields[2]);
    }
}
