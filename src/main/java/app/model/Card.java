/*
 * Turns one tab-separated row into typed fields, then builds localized text from the cost list,
 * the kind and flag 1, and tracks the card's position through setPosition.
 */
package app.model;

import app.game.GameScreen;
import app.screen.BaseScene;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.StringUtil;

public final class Card extends FlaggedRecord {

    // ── Fields ──
    public String title;
    public int cardKind;
    public int[] costs;
    public int rarity;
    public int[] powers;
    public int[] tags;
    public int[][] slots;
    public int[] extras;
    public int[] bonuses;
    public int[][] spells;
    public int[][] script;
    public String note;
    public boolean selected;
    public int position;

    // ── Public: constructor ──
    public Card(int type, String line) {
        kind = type;
        // Needs at least thirteen columns: a missing column throws ArrayIndexOutOfBoundsException
        // and a non-numeric integer column throws NumberFormatException, so the card is never
        // built.
        String[] fields = StringUtil.split(line, "\t");
        this.title = fields[0];
        cardKind = Integer.parseInt(fields[1]);
        costs = GameScreen.parseIntList(fields[2]);
        rarity = Integer.parseInt(fields[3]);
        powers = GameScreen.parseIntList(fields[4]);
        tags = GameScreen.parseIntList(fields[5]);
        slots = GameScreen.parseIntTable(fields[6]);
        extras = GameScreen.parseIntList(fields[7]);
        bonuses = GameScreen.parseIntList(fields[8]);
        spells = Requirement.parseTable(fields[9]);
        script = Requirement.parseTable(fields[10]);
        note = fields[11];
        flags = Integer.parseInt(fields[12]);
    }

    // ── Public: getLabel ──
    public final String getLabel() {
        // A single cost gives that tile kind's name from the GameScreen singleton. Any other
        // count, zero included, falls back to one of three localized strings, chosen by kind 21,
        // kind 22 or anything else.
        return costs.length == 1 ? GameScreen.getInstance().tileKinds[costs[0]].name
               : (kind == 21 ? LocaleStrings.localize("ｸﾞﾙｰﾌﾟA")
                 : kind == 22 ? LocaleStrings.localize("ｸﾞﾙｰﾌﾟB")
                 : LocaleStrings.localize("船室"));
    }

    // ── Public: getDescription ──
    public final String getDescription() {
        if (!hasFlag(1)) {
            // Only a kind-1 card whose one cost equals the first entry of its one slot gets the
            // shared string. For example, costs {3} with slots {{4}} puts getLabel's text into the
            // format pattern instead.
            return cardKind != 1 || costs.length != 1 || slots.length != 1 || costs[0] != slots[0][0]
                   ? BaseScene.localizeFormat("<0>側の", getLabel())
                   : LocaleStrings.localize("お互いに");
        }
        return LocaleStrings.localize("お互いに");
    }

    // ── Public: setPosition ──
    public final void setPosition(int pos) {
        position = pos;
        // Placing a kind-2 card at position 1 runs its script immediately.
        if (cardKind == 2 && pos == 1)
            GameScreen.getInstance().runScript(script, true, null, null, 0);
    }
}
