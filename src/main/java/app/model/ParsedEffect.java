/*
 * Parses one five-column tab-separated row. Unlike the other row types, it takes kind from column
 * 0 rather than from a constructor argument, and flags from column 4.
 */
package app.model;

import ralrarex.android.io.StringUtil;

public final class ParsedEffect extends FlaggedRecord {

    // ── Fields ──
    public String text;
    public int amount;
    public String label;
    public int index;
    public boolean enabled;

    // ── Public: constructor ──
    public ParsedEffect(String line) {
        String[] fields = StringUtil.split(line, "\t");
        kind = Integer.parseInt(fields[0]);
        text = fields[1];
        amount = Integer.parseInt(fields[2]);
        label = fields[3];
        flags = Integer.parseInt(fields[4]);
    }
}
