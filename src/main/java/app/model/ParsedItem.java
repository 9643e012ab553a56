/*
 * Parses a three-column tab-separated row into name, count and cost, and flags stays 0, so hasFlag
 * is always false.
 */
package app.model;

import ralrarex.android.io.StringUtil;

public final class ParsedItem extends FlaggedRecord {

    // ── Static constants ──
    public static final int[][] slotPairs = {
        {0, 1}, {2, 3}, {4, 5}, {6, 7}
    };

    // ── Fields ──
    public String name;
    public int count;
    public int cost;

    // ── Public: constructor ──
    public ParsedItem(int type, String line) {
        kind = type;
        String[] fields = StringUtil.split(line, "\t");
        name = fields[0];
        count = Integer.parseInt(fields[1]);
        cost = Integer.parseInt(fields[2]);
    }

    // ── Public: slot offset ──
    public static int slotOffset(int slotIndex, int base) {
        // Indexes 0 to 3 add 0, 2, 4 or 6, which matches slotPairs[i][0] when base is 0, and any
        // other index adds 6. For example, (2, 10) gives 14.
        return slotIndex == 0 ? base +0
             : slotIndex == 1 ? base +2
             : slotIndex == 2 ? base +4
             :                  base +6;
    }
}
