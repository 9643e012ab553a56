package app.screen;

import app.game.GameScreen;
import app.model.Facility;
import app.model.Trait;
import app.model.Item;
import app.model.UnitDef;
import game.unit.BattleUnit;
import game.unit.EntityRecord;
import game.unit.MapUnit;
import game.unit.Unit;
import java.io.IOException;
import java.util.Vector;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Label;

/**
 * Type-4 scene: every dialog, menu, message and list of the game. A panel is a caption, a text in
 * pages and a list of entries; the code says what fills them and what choosing an entry does.
 * Without entries the select key turns the page and closes the panel on the last one.
 */
public final class FacilityPanel extends BaseScene {

    // Rows of the list shown at once, and text lines per page.
    private static final int ROWS = 9;
    private static final int LINES = 8;
    // Main menu options: getValue/setValue key, lowest and highest value.
    private static final int[][] OPTIONS = { { 0x60000, 0, 1 }, { 0x70000, 0, 1 }, { 0x80000, 0, 5 }, { 0x90000, 0, 5 },
            { 0xA0000, 0, 1 }, { 0xB0000, -1, 0 }, { 0xC0000, 0, 1 }, { 0x50000, 0, 2 } };
    /**
     * These names are matched to OPTIONS by index, so both arrays must keep the same length and
     * order.
     */
    private static final String[] OPTION_NAMES = { "\u64cd\u4f5c", "\u500d\u901f", "BGM", "SE", "\u901a\u8ca8", "\u753b\u9762",
            "\u591c\u666f", "\u30d1\u30cd\u30eb" };

    public int code;
    public int subState;
    public int subStateAux;
    public int delay;
    public long startTime;
    // The chosen entry when the panel closed, -1 when it was left with the back key; 100 asks the
    // map for the store page, 11 (main menu) for the hint frames.
    public int result = -1;
    public BattleUnit unit;
    public app.model.Unit profile;
    public Unit tile;
    public Item selectedItem;
    public UnitDef building;
    public int count;
    public int columnCount;
    public int[] ids;
    public Facility investment;
    // The rest of the script that opened the panel; it runs on once the panel has closed.
    public EntityRecord restOfScript;

    private String caption = "";
    private String text = "";
    private String[] entries = new String[0];
    // Per entry: a panel code, an option key (0x10000 and up), an index, 11 for the hint frames or 100 for the store page.
    private int[] values;
    private boolean yesNo;
    private int cursor;
    private int top;
    private String[] lines;
    private int page;
    private int pages = 1;
    private final Label label = new Label();
    // Where the last draw put the list, in the 240-wide layout, for the pointer.
    private int rowTop = 240;
    private int rowLeft;
    private int rowRight;
    private int rowHeight = 1;
    private int textTop;

    public FacilityPanel() {
        this(0);
    }

    public FacilityPanel(int code) {
        // The code doubles as subState. A subStateAux of 0 means the panel is not a sub menu.
        this(code, code, 0);
    }

    public FacilityPanel(int code, int subState, int subStateAux) {
        super(4);
        this.code = code;
        this.subState = subState;
        this.subStateAux = subStateAux;
    }

    private static FacilityPanel text(String caption, String text) {
        FacilityPanel panel = new FacilityPanel(0);
        panel.caption = caption;
        panel.text = text;
        return panel;
    }

    /** A message; the record is its text. */
    public static FacilityPanel parseRecord(String record) {
        return text("", LocaleStrings.localize(record));
    }

    /** A message from a record with places <0>, <1>... filled from the tab-separated args. */
    public static FacilityPanel parseRecordWith(String record, String args) {
        return text("", localizeFormat(record, args));
    }

    public static FacilityPanel createMessage(String type, String arg) {
        return text("", localizeFormat(type, arg));
    }

    public static FacilityPanel message(String text) {
        return text("", LocaleStrings.localize(text));
    }

    public static FacilityPanel createTextPanel(int code, String text, String caption) {
        FacilityPanel panel = text(caption, LocaleStrings.localize(text));
        panel.code = code;
        return panel;
    }

    /** Page index of the manual. */
    public static FacilityPanel ofIndex(int index) {
        return text("", LocaleStrings.localize(GameScreen.getInstance().titles[index]));
    }

    /** Talk index of the string table, filled from the args. */
    public static FacilityPanel createFromTable(int index, String args) {
        return text("", localizeFormat(GameScreen.stringTable[index], args));
    }

    /** Article index of the news, its places filled with the name. */
    public static FacilityPanel createListing(int index, String name) {
        GameScreen gd = GameScreen.getInstance();
        return text(LocaleStrings.localize(gd.newsHeadlines[index]), localizeFormat(gd.newsTexts[index], name));
    }

    /** The character of the record says the text. */
    public static FacilityPanel fromRecords(String record, String text) {
        return text(StringUtil.split(record, "\t")[0], LocaleStrings.localize(text));
    }

    /** A plain list; result is the chosen row. */
    public static FacilityPanel list(String[] rows) {
        FacilityPanel panel = new FacilityPanel(0);
        panel.entries = rows;
        return panel;
    }

    /** Type-4 panels opened over another panel (subStateAux set) are dropped with it. */
    public final boolean isSubMenu() {
        return subStateAux != 0;
    }

    /**
     * Entry 0 is yes and entry 1 is no. update maps triggers 4 and 5 onto choose(0) and choose(1).
     */
    private void ask() {
        yesNo = true;
        entries = new String[] { GameScreen.labels[4], GameScreen.labels[5] };
    }

    /**
     * Clearing lines forces a rewrap on the next draw, and the page returns to the first.
     */
    private void setText(String s) {
        text = s;
        lines = null;
        page = 0;
    }

    @Override
    public final boolean init() throws IOException {
        super.init();
        GameScreen gd = gameData;
        Vector<String> rows = new Vector<String>();
        Vector<Integer> keys = new Vector<Integer>();
        switch (code) {
            case 1:
                // The build menu: the buildings on sale (those counted in stock while there is some),
                // then removal and relocation.
                caption = "\u5efa\u7bc9";
                for (int i = 0; i < gd.tileKinds.length; i++) {
                    // A building with flag 32 is listed only while its count in gd.flags is above
                    // 0.
                    if (gd.tileKinds[i].state == 1 && (!gd.tileKinds[i].hasFlag(32) || gd.flags[i] > 0)) {
                        rows.addElement(gd.tileKinds[i].name + " " + formatYen(gd.tileKinds[i].price));
                        keys.addElement(i);
                    }
                }
                ids = new int[keys.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = keys.elementAt(i);
                }
                // Only ids keep the buildings. The two rows added after them sit at index
                // ids.length (removal) and ids.length + 1 (relocation), as choose case 1 expects.
                keys.removeAllElements();
                rows.addElement("\u64a4\u53bb");
                rows.addElement("\u914d\u7f6e\u66ff\u3048");
                break;
            case 2:
                caption = GameScreen.labels[8];
                rows.addElement("\u5efa\u7bc9");
                // In case 2, keys run parallel to rows. A key below 0x10000 is either a panel code
                // to push or 100, 11 or 9, which are handed back to the map.
                keys.addElement(1);
                rows.addElement("\u6295\u8cc7");
                keys.addElement(43);
                rows.addElement("\u6e2f");
                keys.addElement(48);
                rows.addElement(GameScreen.labels[7]);
                keys.addElement(8);
                for (int i = 0; i < OPTIONS.length; i++) {
                    // Double speed is offered once the game has been played to its end.
                    if (OPTIONS[i][0] != 0x70000 || gd.state.ints[11] == 1) {
                        rows.addElement(OPTION_NAMES[i]);
                        keys.addElement(OPTIONS[i][0]);
                    }
                }
                rows.addElement(GameScreen.labels[11]);
                keys.addElement(11);
                rows.addElement("\u5730\u56f3");
                keys.addElement(9);
                rows.addElement(GameScreen.labels[10]);
                keys.addElement(100);
                break;
            case 8:
                caption = GameScreen.labels[7];
                // The stored gameRecord.ints[1] is shown plus one: 3 displays as 4.
                text = gd.gameRecord.strings[0] + "\n" + gd.gameRecord.ints[0] + "/" + (gd.gameRecord.ints[1] + 1) + "\n"
                        + formatYen(gd.gameRecord.longs[0]);
                ask();
                break;
            case 11:
                caption = GameScreen.labels[2];
                text = "\u6700\u9ad8\u30af\u30ea\u30a2\u30dd\u30a4\u30f3\u30c8\n" + formatAmountShort("P", gd.getTotalCostScaled())
                        + "\n15\u5e74\u307e\u3067\u306e\u6700\u9ad8\u8cc7\u91d1\n" + formatCurrencyWithUnit("\u5186", gd.gameRecord.longs[0]);
                break;
            case 16: {
                // Case 16 needs tile to be set before init.
                MapUnit room = tile.tile;
                if (room == null) {
                    // A floor or corridor (category 1) is no room: its kind and what it is.
                    caption = tile.getUnitType().name;
                    text = tile.getUnitType().description;
                    break;
                }
                caption = room.type.name;
                text = localizeFormat("<0> <1>  <co=3c64c8>\u54c1\u8cea</co> <2>", room.type.name + "\t" + room.label + "\t" + room.rating)
                        + "\n" + room.type.description;
                break;
            }
            case 17:
                caption = building.name;
                // With a count the stock was added to; otherwise the building was newly unlocked.
                text = localizeFormat(columnCount == 1 ? "\u300e<co=000080><0></co>\u300f\u3092<1>\u500b\u5165\u624b"
                        : "\u300e<co=000080><0></co>\u300f\u304c\u65b0\u767a\u58f2", building.name + "\t" + count) + "\n" + building.description;
                break;
            case 20:
                caption = profile.name;
                // Cases 20 needs profile and unit to be set. With no target, initialStrings[4] is
                // shown.
                text = "\u8239\u5ba4 " + (unit.target == null ? GameScreen.initialStrings[4] : unit.target.label) + "\n\u9023\u6cca " + unit.level;
                break;
            case 29:
                for (int i = 0; i < ids.length; i++) {
                    // Case 29 needs ids to be set. The newline after the last name is dropped by
                    // wrap.
                    text += gd.characters[ids[i]].name + "\n";
                }
                break;
            case 50:
                // The report of the inspector who left last month (GameScreen.judgeStay): the names
                // buildSceneText reads are those of the inspection.
                gd.phaseIndex = gd.phase;
                gd.reporterIndex = gd.coins;
                gd.roomCounts = gd.flagCounts;
                caption = gd.awards[gd.phase].name;
                text = gd.buildSceneText();
                // The count for this phase rises every time a code 50 panel is initialised.
                gd.costs[gd.phase]++;
                break;
            case 38:
            case 53:
                // The season's standing in each of the four awards; in 53 the award whose
                // inspector comes this season is chosen.
                for (int i = 0; i < gd.awardRanks.length; i++) {
                    text += "<co=3c64c8>" + gd.awards[i].name + "</co>\n " + LocaleStrings.localize(GameScreen.commentTexts[gd.awardRanks[i]]) + "\n";
                    if (code == 53) {
                        // Row i is award i. choose case 53 relies on this and picks character
                        // baseIndex + i.
                        rows.addElement(gd.awards[i].name);
                    }
                }
                break;
            case 41: {
                // columnCount is the index of the port just opened, the last one.
                Trait port = gd.ports[columnCount];
                caption = port.name;
                text = port.description;
                break;
            }
            case 43:
                if (investment == null) {
                    // The investments on offer.
                    caption = "\u6295\u8cc7";
                    for (int i = 0; i < gd.investments.length; i++) {
                        if (gd.investments[i].state == 1) {
                            rows.addElement(gd.investments[i].name + " " + formatYen(gd.investments[i].value));
                            keys.addElement(i);
                        }
                    }
                } else {
                    caption = investment.name;
                    text = investment.description + "\n" + GameScreen.costCategoryNames[4] + " " + formatYen(investment.value);
                    ask();
                }
                break;
            case 48:
                // The ports offered (mode 1) to be opened, or those open already.
                caption = "\u6e2f";
                // ids set by the caller are kept. Otherwise ports in state 1 or 2 are collected,
                // and keys are cleared so values stays null.
                if (ids == null) {
                    for (int i = 0; i < gd.ports.length; i++) {
                        if (gd.ports[i].state == 1 || gd.ports[i].state == 2) {
                            keys.addElement(i);
                        }
                    }
                    ids = new int[keys.size()];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = keys.elementAt(i);
                    }
                    keys.removeAllElements();
                }
                for (int i = 0; i < ids.length; i++) {
                    rows.addElement(gd.ports[ids[i]].name);
                }
                break;
            case 52:
                caption = selectedItem.name;
                text = localizeFormat("\u300e<co=000080><0></co>\u300f\u304c\u65b0\u767a\u58f2", selectedItem.name) + "\n" + formatYen(selectedItem.cost);
                break;
            default:
                break;
        }
        // When no rows were added, entries set earlier by list or ask are kept.
        if (rows.size() > 0) {
            entries = rows.toArray(new String[rows.size()]);
        }
        if (keys.size() > 0) {
            values = new int[keys.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = keys.elementAt(i);
            }
        }
        // The detail is shown for cursor 0, so entries and ids must be in place first.
        showDetail();
        if (entries.length == 0) {
            setLabels(GameScreen.labels[0], GameScreen.labels[1]);
        } else if (yesNo) {
            setLabels(GameScreen.labels[4], GameScreen.labels[5]);
        } else {
            setLabels(GameScreen.labels[1], GameScreen.labels[3]);
        }
        return true;
    }

    // The ports list shows the port under the cursor.
    private void showDetail() {
        // An empty port list leaves the text as it is.
        if (code == 48 && ids.length > 0) {
            setText(gameData.ports[ids[cursor]].description);
        }
    }

    @Override
    public final boolean update() throws IOException, InterruptedException {
        super.update();
        // While delay counts down, input is ignored one frame at a time, and draw shows nothing of
        // the panel.
        if (delay > 0) {
            delay--;
            return true;
        }
        int n = entries.length;
        if (n > 0 && (uiManager.isPressed(0x20000) || uiManager.isPressed(0x80000))) {
            // Moving up adds n - 1 to wrap backwards: with 5 entries, cursor 0 goes to 4.
            cursor = (cursor + (uiManager.isPressed(0x20000) ? n - 1 : 1)) % n;
            showDetail();
        }
        int dx = uiManager.isPressed(0x10000) ? -1 : uiManager.isPressed(0x40000) ? 1 : 0;
        if (dx != 0) {
            // Left and right step an option on the main menu. Anywhere else they turn the page,
            // held between the first and last page.
            if (code == 2 && values[cursor] >= 0x10000) {
                change(values[cursor], dx);
            } else {
                page = Math.max(0, Math.min(pages - 1, page + dx));
            }
        }
        // Yes and no are checked before the select key, so they answer without moving the cursor.
        if (yesNo && gameData.isTriggered(4)) {
            return choose(0);
        }
        if (yesNo && gameData.isTriggered(5)) {
            return choose(1);
        }
        if (uiManager.isTriggered(0x100000) || gameData.isTriggered(1)) {
            if (n > 0) {
                return choose(cursor);
            }
            // Without entries, the select key turns to the next page; on the last page it closes
            // with result 0.
            if (page < pages - 1) {
                page++;
                return true;
            }
            result = 0;
            return false;
        }
        if (gameData.isTriggered(3)) {
            result = -1;
            return false;
        }
        return true;
    }

    // Steps an option of the main menu, round from its highest value to its lowest.
    private void change(int key, int d) {
        for (int i = 0; i < OPTIONS.length; i++) {
            if (OPTIONS[i][0] == key) {
                int v = getValue(key, 0) + d;
                // The value wraps around: with a range of 0 to 5, stepping up from 5 gives 0 and
                // stepping down from 0 gives 5.
                setValue(key, v > OPTIONS[i][2] ? OPTIONS[i][1] : v < OPTIONS[i][1] ? OPTIONS[i][2] : v);
            }
        }
    }

    /** Does what the entry stands for; false closes the panel. */
    private boolean choose(int i) throws IOException {
        // result is set before the switch; case 2 may overwrite it with the entry's key.
        result = i;
        GameScreen gd = gameData;
        switch (code) {
            case 2: {
                int v = values[i];
                if (v >= 0x10000) {
                    change(v, 1);
                    return true;
                }
                // ｻｲﾄ, ヒント and 地図 (the floor overview, mode 9) are done by the map once the menu has closed.
                if (v == 100 || v == 11 || v == 9) {
                    result = v;
                    return false;
                }
                frameLoop.push(new FacilityPanel(v));
                return true;
            }
            case 1:
                if (i < ids.length) {
                    gd.mapView.beginBuild(ids[i], true);
                } else if (i == ids.length) {
                    gd.mapView.beginDemolish();
                } else {
                    gd.mapView.beginMove(null);
                }
                // The menus close with it: the map goes on in the chosen mode.
                while (frameLoop.getCurrentScene() != gd.mapView) {
                    frameLoop.remove(frameLoop.getCurrentScene());
                }
                return true;
            case 8:
                if (i == 0) {
                    gd.save(false);
                    // After saving, the panel becomes a plain message: with no entries, the select
                    // key pages through it and then closes it.
                    entries = new String[0];
                    yesNo = false;
                    setText(GameScreen.labels[9]);
                    setLabels(GameScreen.labels[0], GameScreen.labels[1]);
                    return true;
                }
                return false;
            case 43:
                if (investment == null) {
                    FacilityPanel panel = new FacilityPanel(43);
                    panel.investment = gd.investments[values[i]];
                    frameLoop.push(panel);
                } else if (i == 0) {
                    // When gameRecord.longs[0] is below the investment's value, only a message is
                    // pushed.
                    if (gd.gameRecord.longs[0] < investment.value) {
                        frameLoop.push(message("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                    } else if (investment.level == 1) {
                        // A guest needs a room first: the map asks for one and then books it.
                        gd.mapView.addRecord(new int[] { 0, investment.kind });
                    } else {
                        gd.scheduleActor(investment);
                    }
                }
                // Every branch closes this panel, including the one that pushed the detail panel.
                return false;
            case 53:
                // The inspector of the chosen award (pickMatchingUnit dressed all four) is brought
                // to the quay.
                gd.startDialog(gd.characters[GameScreen.baseIndex + i]);
                return false;
            case 48: {
                Trait port = gd.ports[ids[i]];
                if (port.state == 1) {
                    // An offered port is opened and takes the first free place of the route.
                    port.setPhase(2, false);
                    for (int s = 0; s < gd.activeSlots.length; s++) {
                        // -1 marks a free slot of the route. With no free slot, the port is opened
                        // but placed in none.
                        if (gd.activeSlots[s] == -1) {
                            gd.activeSlots[s] = ids[i];
                            break;
                        }
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public final boolean release() {
        super.release();
        // restOfScript is cleared after it is queued, so a second release cannot queue it again.
        if (restOfScript != null) {
            GameScreen.getInstance().activeLinks.addElement(restOfScript);
            restOfScript = null;
        }
        return true;
    }

    /** Breaks the text into lines no wider than width; a colour run cut by a break goes on after it. */
    private static String[] wrap(String text, Font font, int width) {
        Vector<String> out = new Vector<String>();
        String[] paragraphs = StringUtil.split(StringUtil.replace(text, "<br>", "\n"), "\n");
        for (int p = 0; p < paragraphs.length; p++) {
            String s = paragraphs[p];
            String line = "";
            String open = "";
            int w = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // A '<' with no later '>' is counted as an ordinary character.
                int end = c == '<' ? s.indexOf('>', i) : -1;
                if (end > 0) {
                    String tag = s.substring(i, end + 1);
                    // Tags take no width. A colour tag is remembered as open; any other tag, such
                    // as </co>, closes the run.
                    open = tag.startsWith("<co=") ? tag : "";
                    line += tag;
                    i = end;
                    continue;
                }
                int cw = font.stringWidth(String.valueOf(c));
                // The w > 0 test lets a character wider than the limit still sit alone on a line
                // instead of looping.
                if (w + cw > width && w > 0) {
                    // The open colour run is closed at the break and reopened at the start of the
                    // next line.
                    out.addElement(open.length() > 0 ? line + "</co>" : line);
                    line = open;
                    w = 0;
                }
                line += c;
                w += cw;
            }
            // An empty paragraph yields an empty line, which keeps blank lines between paragraphs.
            out.addElement(line);
        }
        // A text ending in a line break leaves no empty last line.
        if (out.size() > 1 && out.lastElement().length() == 0) {
            out.removeElementAt(out.size() - 1);
        }
        return out.toArray(new String[out.size()]);
    }

    @Override
    public final void draw(Canvas g) {
        super.draw(g);
        if (delay > 0) {
            return;
        }
        // The origin centres the 240 by 240 layout. The finally block resets it even on the early
        // return.
        g.setOrigin((frameLoop.getWidth() - 240) / 2, (frameLoop.getHeight() - 240) / 2);
        try {
            Font font = g.getFont();
            int lineHeight = font.getHeight();
            boolean icon = building != null || tile != null || unit != null;
            if (lines == null) {
                // With an icon on the right, the text wraps at 144 instead of 184.
                lines = text.length() == 0 ? new String[0] : wrap(text, font, icon ? 144 : 184);
                // For example, 17 lines make 3 pages, while no text still counts as 1 page.
                pages = Math.max(1, (lines.length + LINES - 1) / LINES);
                label.setColor(Canvas.rgb(0, 0, 0x3C));
                label.setText("");
            }
            int first = page * LINES;
            // On the last page fewer lines may show: with 17 lines, page 2 shows 1.
            int shown = Math.min(LINES, lines.length - first);
            String pageText = "";
            for (int i = 0; i < shown; i++) {
                pageText += (i > 0 ? "\n" : "") + lines[first + i];
            }
            // The label is laid out again only when the page's text changes.
            if (!pageText.equals(label.getText())) {
                label.setText(pageText);
                label.layout();
            }
            int rows = Math.min(ROWS, entries.length);
            // Height is 28 for the frame, plus the text lines (at least 3 with an icon), plus the
            // rows, plus 4 when both text and rows show. For example, 8 lines and 2 rows at 12
            // each give 152.
            int h = 16 + 12 + Math.max(shown, icon ? 3 : 0) * lineHeight + rows * lineHeight + (shown > 0 && rows > 0 ? 4 : 0);
            // The box opens over 150 ms when it comes up from the map.
            long t = System.currentTimeMillis() - startTime;
            // With startTime left at 0, t is far past 150, so the opening is skipped.
            if (t >= 0 && t < 150) {
                gameData.drawCaption(g, 208, Math.max(18, (int) (h * t / 150)), 0, "");
                return;
            }
            int[] r = drawPagedDialog(g, 208, h, caption, 6, 4, 4, 80, 4, page, pages > 1 ? pages : -1);
            textTop = r[6];
            label.draw(g, r[9] + 4, r[6] + 2);
            if (icon) {
                if (unit != null) {
                    gameData.drawUnit(g, r[7] - 24, r[6] + 40, 0, 0, unit);
                } else {
                    gameData.drawItem(g, building != null ? building : tile.getUnitType(), r[7] - 40, r[6] + 8, false, 0, false);
                }
            }
            // This must follow the same terms as h above, or pointer rows will not line up with
            // the drawn rows.
            rowTop = r[6] + 2 + Math.max(shown, icon ? 3 : 0) * lineHeight + (shown > 0 && rows > 0 ? 4 : 0);
            rowLeft = r[9];
            rowRight = r[7];
            rowHeight = lineHeight;
            // top scrolls just far enough to keep the cursor among the visible rows.
            if (cursor < top) {
                top = cursor;
            } else if (cursor >= top + ROWS) {
                top = cursor - ROWS + 1;
            }
            for (int i = 0; i < rows; i++) {
                int row = top + i;
                int y = rowTop + i * lineHeight;
                if (row == cursor) {
                    g.setColor(GameScreen.highlightColor);
                    g.fillRect(r[9] + 1, y, r[7] - r[9] - 1, lineHeight);
                }
                g.setColor(Canvas.rgb(0, 0, 0x3C));
                g.drawString(LocaleStrings.localize(entries[row]), r[9] + 6, y);
                int v = values == null ? 0 : values[row];
                if (code == 2 && v >= 0x10000) {
                    int value = getValue(v, 0);
                    String s = v == 0xA0000 ? (value == 1 ? "$" : "\u5186")
                            : v == 0x80000 || v == 0x90000 || v == 0x50000 ? String.valueOf(value) : value == (v == 0xB0000 ? 0 : 1) ? "ON" : "OFF";
                    g.drawString(s, r[7] - 6, y, 4);
                }
            }
        } finally {
            g.setOrigin(0, 0);
        }
    }

    /** A row holds the select key; above the list the pointer turns pages or goes on. */
    @Override
    public final int onPointerDown(int x, int y) {
        // The pointer is moved into the same centred 240-wide layout that draw uses.
        x -= (frameLoop.getWidth() - 240) / 2;
        y -= (frameLoop.getHeight() - 240) / 2;
        if (y < textTop && pages > 1) {
            // Above the text, with several pages, the left half turns back and the right half
            // turns forward.
            return x < 120 ? 0x10000 : 0x40000;
        }
        if (entries.length == 0) {
            return 0x100000;
        }
        int row = y < rowTop ? -1 : top + (y - rowTop) / rowHeight;
        // Taps below the shown rows, beyond the entries or outside the row's sides give 0.
        if (row < 0 || row >= entries.length || row >= top + ROWS || x < rowLeft || x > rowRight) {
            return 0;
        }
        // Tapping a row moves the cursor to it and then acts as the select key.
        cursor = row;
        showDetail();
        return 0x100000;
    }

    @Override
    public final String toString() {
        return "FacilityPanel:" + code;
    }
}
