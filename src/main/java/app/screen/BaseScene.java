/*
 * Base for the game's scenes. init caches the shared singletons, and every other member relies on
 * them. Static helpers format money and counts according to the locale and the dollar setting in
 * state.ints[13]. drawPagedDialog lays out a centred dialog on a 240-pixel screen and returns its
 * rectangles in one reused array. getValue and setValue map selector keys to setting fields in
 * state and gameRecord, and setValue also applies side effects such as volume, display mode and
 * redraws.
 */
package app.screen;

import app.game.GameScreen;
import app.game2.ButtonDrawer;
import app.game2.EffectManager;
import app.game2.SidePanel;
import java.io.IOException;
import ralrarex.android.event.Event;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.StringUtil;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.Sprite;

public class BaseScene extends Scene {

    protected IApplication application;
    protected InputManager uiManager;
    protected GameLoop frameLoop;
    protected GameScreen gameData;
    protected ButtonDrawer mainPanel;
    protected SidePanel sidePanel;
    private int[] dialogRect;
    protected FacilityPanel currentAction;
    protected int selectedIndex;
    protected int tickCount;
    protected int redrawCount;
    protected int dialogAnimFrame;

    protected BaseScene(int type) {
        super(type);
    }

    /**
     * Walks the digits from right to left and puts a comma before every third one. 1234567 gives
     * "1,234,567" and -1234 gives "-1,234".
     */
    protected static String withCommas(long num) {
        String r = "";
        int i = 0;
        boolean isNegative = num < 0;
        String numStr = String.valueOf(Math.abs(num));
        for (int j = numStr.length() - 1; j >= 0; j--) {
            if (i > 0 && i % 3 == 0) {
                r = "," + r;
            }
            r = numStr.charAt(j) + r;
            i++;
        }
        if (isNegative) {
            r = "-" + r;
        }
        return r;
    }

    /**
     * hasError is not used, and the amount comes out without commas.
     */
    public static String formatCurrency(long amount, String unit, boolean hasError) {
        return formatCurrencyUnit(unit, amount, false);
    }

    public static String formatCount(String textKey, int value) {
        return StringUtil.format(LocaleStrings.localize(textKey), String.valueOf(value));
    }

    public static String formatCurrencyWithUnit(String unit, long amount) {
        return formatCurrencyUnit(unit, amount, true);
    }

    /**
     * state.ints[13] == 1 selects dollar output. Amounts in the larger unit are shown in thousands of
     * dollars with one decimal, e.g. 1234 gives "$123.4k". In non-Japanese locales they become yen
     * thousands, so 1234 gives "¥12340k". Plain yen is divided by 100 for dollars.
     */
    private static String formatCurrencyUnit(String unit, long amount, boolean addCommas) {
        boolean currencyUsd = GameScreen.getInstance().state.ints[13] == 1;
        // In the Japanese locale without dollars, both the larger unit and plain yen fall through
        // to the last return, giving the number followed by the unit.
        if (unit.equals("\u4e07\u5186")
                || unit.equals("\u4e07")) {
            if (currencyUsd) {
                // The sign goes before the whole figure, so -5 gives "$-0.5k".
                return "$" + (amount < 0 ? "-" : "") + (addCommas ? withCommas(Math.abs(amount) / 10) : "" + (Math.abs(amount) / 10)) + "." + Math.abs(amount % 10) + "k";
            } else if (!LocaleStrings.isJapanese()) {
                return "\u00a5" + (addCommas ? withCommas(amount * 10) : "" + (amount * 10)) + "k";
            }
        } else if (unit.equals("\u5186")) {
            if (currencyUsd) {
                return "$" + (addCommas ? withCommas(amount / 100) : "" + (amount / 100));
            } else if (!LocaleStrings.isJapanese()) {
                return "\u00a5" + (addCommas ? withCommas(amount) : "" + amount);
            }
        } else if (unit.equals("\\")) {
            if (currencyUsd) {
                return "$" + (addCommas ? withCommas(amount / 100) : "" + (amount / 100));
            } else if (!LocaleStrings.isJapanese()) {
                return "\u00a5" + (addCommas ? withCommas(amount) : "" + amount);
            } else {
                return "\\" + (addCommas ? withCommas(amount) : "" + amount);
            }
        }
        // Any other unit is appended after the number. In dollar mode the amount is divided by 100
        // first, so 150000 with "pt" gives "1,500pt".
        return currencyUsd ? (addCommas ? withCommas(amount / 100) : "" + (amount / 100)) + unit
                : (addCommas ? withCommas(amount) : "" + amount) + unit;
    }

    public static String formatYen(long amount) {
        return formatCurrencyUnit("\u5186", amount, true);
    }

    public static String localize(String aid) {
        return LocaleStrings.localize(aid);
    }

    public static String formatAmountShort(String unit, long amount) {
        if (LocaleStrings.isJapanese()) {
            return withCommas(amount) + unit;
        } else if (unit.contains("\u4e07")) {
            return withCommas(amount * 10) + "k";
        } else {
            return withCommas(amount);
        }
    }

    public static String localizeFormat(String textKey, String value) {
        return StringUtil.format(LocaleStrings.localize(textKey), value);
    }

    public static Sprite loadSprite(String resName) {
        return Sprite.load(resName);
    }

    /**
     * lowBits is cut to its low 16 bits and ORed into highBits. For example, 0x50000 with 3 gives
     * 0x50003, which matches the selector split done in getValue and setValue.
     */
    public static int combineBits(int highBits, int lowBits) {
        return (highBits | (0xFFFF & (short) lowBits));
    }

    protected static boolean isYenLocale() {
        return LocaleStrings.isJapanese();
    }

    @Override
    public void draw(Canvas g) {
        // The modulo wraps the counter to 0 before it can overflow. The counter drives the arrow
        // bounce in drawPagedDialog when labelShift is -1.
        redrawCount = (redrawCount + 1) % Integer.MAX_VALUE;
    }

    @Override
    public boolean init() throws IOException {
        // Every other member reads these fields, so init must run before anything else in the
        // scene. A selectedIndex of -1 means nothing is selected.
        application = IApplication.getInstance();
        gameData = GameScreen.getInstance();
        uiManager = InputManager.getInstance();
        frameLoop = GameLoop.getInstance();
        mainPanel = app.game2.GameScreen.mainPanel;
        sidePanel = app.game2.GameScreen.sidePanel;

        selectedIndex = -1;

        uiManager.reset();

        EffectManager effectManager = EffectManager.getInstance();
        effectManager.attach(mainPanel);

        return true;
    }

    protected final boolean performAction(String record) {
        return checkAction(FacilityPanel.parseRecord(record));
    }

    protected final boolean performActionWithArg(String type, String arg) {
        currentAction = FacilityPanel.createMessage(type, arg);
        return checkAction(currentAction);
    }

    /**
     * The action must also be a Scene, or the cast throws ClassCastException.
     */
    public boolean checkAction(Event action) {
        // The panel goes on top of the scene; the scene goes on when it closes.
        frameLoop.push((Scene) action);
        return true;
    }

    /**
     * labelShift is ignored and 80 is used instead; the dialog is drawn without a page count.
     */
    protected final int[] drawDialog(Canvas g, int boxWidth, int boxHeight, String title, int sidePad, int topPad, int bottomPad, int labelShift, int arrowFlags) {
        return drawPagedDialog(g, boxWidth, boxHeight, title, sidePad, topPad, bottomPad, 80, arrowFlags, 0, -1);
    }

    /**
     * Indices 0 to 3 of the returned array are top, right, bottom and left. Indices 4 and 5 are
     * width and height. Indices 6 to 9 are the inner top, right, bottom and left, and 10 and 11
     * are the inner width and height. For example, a 200 by 160 box with padding 10, 8 and 8 gives
     * 56, 220, 200, 20, 201, 145, 64, 210, 192, 30, 181, 129. The same array is returned on every
     * call.
     */
    protected final int[] drawPagedDialog(Canvas g, int boxWidth, int boxHeight, String title, int sidePad, int topPad, int bottomPad, int labelShift, int arrowFlags, int pageNum, int totalPages) {
        if (this.dialogRect == null) {
            this.dialogRect = new int[12];
        }
        String pageLabel = title;
        if (totalPages > 0) {
            pageLabel = pageLabel + " " + (pageNum + 1) + "/" + totalPages;
            if (!LocaleStrings.isJapanese()) {
                labelShift += 10;
            }
        }
        // With more than one page, arrow bits 1 and 2 are forced on so both arrows show.
        if (totalPages > 1) {
            arrowFlags |= 3;
        }
        gameData.drawCaption(g, boxWidth, boxHeight, 0, pageLabel);
        int arrowLx = (240 / 2) - labelShift - 6;
        int arrowRx = (240 / 2) + labelShift + 3;
        // The arrows are drawn and animated only while this scene is current. The offset (frame %
        // 20) / 5 steps through 0 to 3 and then jumps back.
        if (GameScreen.isCurrentScene(this)) {
            this.dialogAnimFrame = (this.dialogAnimFrame + 1) % Integer.MAX_VALUE;
            arrowLx -= (this.dialogAnimFrame % 20) / 5;
            arrowRx += (this.dialogAnimFrame % 20) / 5;
            // labelShift -1 puts the arrows 15 pixels inside the box edges and uses redrawCount
            // for the bounce.
            if (labelShift == -1) {
                arrowLx = ((240 / 2) - (boxWidth / 2)) + 15 + ((-(this.redrawCount % 20)) / 5);
                arrowRx = ((240 / 2) + (boxWidth / 2)) - 15 + ((this.redrawCount % 20) / 5) - 5;
            }
            if (BitOps.testBits(arrowFlags, 1)) {
                ButtonDrawer.draw(g, 1, arrowLx, (240 - boxHeight) / 2 + 7, gameData.commonSprites.sprites[9], 3, 16);
            }
            if (BitOps.testBits(arrowFlags, 2)) {
                ButtonDrawer.draw(g, 1, arrowRx, (240 - boxHeight) / 2 + 7, gameData.commonSprites.sprites[9], 1, 18);
            }
        }
        this.dialogRect[0] = (240 / 2) - (boxHeight / 2) + 16;
        this.dialogRect[3] = (240 / 2) - (boxWidth / 2);
        this.dialogRect[1] = this.dialogRect[3] + boxWidth;
        this.dialogRect[2] = (this.dialogRect[0] + boxHeight) - 16;
        this.dialogRect[4] = (this.dialogRect[1] - this.dialogRect[3]) + 1;
        this.dialogRect[5] = (this.dialogRect[2] - this.dialogRect[0]) + 1;
        this.dialogRect[9] = this.dialogRect[3] + sidePad;
        this.dialogRect[7] = this.dialogRect[1] - sidePad;
        this.dialogRect[6] = this.dialogRect[0] + topPad;
        this.dialogRect[8] = this.dialogRect[2] - bottomPad;
        this.dialogRect[10] = (this.dialogRect[7] - this.dialogRect[9]) + 1;
        this.dialogRect[11] = (this.dialogRect[8] - this.dialogRect[6]) + 1;
        // Bit 4 draws a frame around the inner padded area.
        if (BitOps.testBits(arrowFlags, 4)) {
            gameData.drawFrame(g, this.dialogRect[9], this.dialogRect[6], this.dialogRect[7], this.dialogRect[8]);
        }
        return this.dialogRect;
    }

    @Override
    public int getValue(int key, int arg) {
        // Only the upper 16 bits of the key select the setting; the low bits and arg are ignored.
        // Unknown selectors return 0.
        switch (key & ~0xFFFF) {
            case 0x50000:
                return gameData.state.ints[14];
            case 0x60000:
                return gameData.gameRecord.ints[83];
            case 0x70000:
                return gameData.gameRecord.ints[11];
            case 0x80000:
                return gameData.state.ints[3];
            case 0x90000:
                return gameData.state.ints[4];
            case 0xA0000:
                return gameData.state.ints[13];
            case 0xB0000:
                return gameData.state.ints[12];
            case 0xC0000:
                return gameData.gameRecord.ints[68];
            case 0xD0000:
                return gameData.state.ints[37];
            default:
                return 0;
        }
    }

    @Override
    public boolean update() throws IOException, InterruptedException {
        this.tickCount = (this.tickCount + 1) % Integer.MAX_VALUE;
        return true;
    }

    @Override
    public void setValue(int key, int value) {
        ScreenManager sm;
        sm = ScreenManager.getInstance();
        // The decimal cases are the same selectors getValue uses: 393216 is 0x60000 and 851968 is
        // 0xD0000. 65536 (0x10000) sets the key mask and has no getter.
        switch (key & (~0xFFFF)) {
            case 65536:
                this.uiManager.setKeyMask(1 << value);
                return;
            case 0x50000:
                // The side panel: 0 whole, 1 shrunk, 2 hidden, where the screen leaves room for it
                // (app.game2.GameScreen.layout).
                gameData.state.ints[14] = value;
                this.frameLoop.invalidate();
                return;
            case 393216:
                gameData.gameRecord.ints[83] = value;
                if (value == 1) {
                    this.uiManager.setAltMode(true);
                } else {
                    this.uiManager.setAltMode(false);
                }
                gameData.mapView.resetCache();
                this.frameLoop.invalidate();
                return;
            case 458752:
                gameData.gameRecord.ints[11] = value;
                return;
            case 524288:
                if (gameData.state.ints[3] != value) {
                    gameData.state.ints[3] = value;
                    // The setting is scaled by 51, so 5 gives a level of 255. Zero also mutes the
                    // channel. Nothing is applied when the value has not changed.
                    sm.setLevel(0, gameData.state.ints[3] * 51);
                    sm.setMuted(0, gameData.state.ints[3] == 0);
                    sm.apply();
                    return;
                }
                return;
            case 589824:
                if (gameData.state.ints[4] != value) {
                    gameData.state.ints[4] = value;
                    sm.setLevel(1, gameData.state.ints[4] * 51);
                    sm.setMuted(1, gameData.state.ints[4] == 0);
                    sm.apply();
                    // On a real change, channel 1 also plays the sound at buildingIds[7].
                    sm.play(GameScreen.buildingIds[7]);
                    return;
                }
                return;
            case 655360:
                gameData.state.ints[13] = value;
                // After the currency switch, the map view's cached date, money and season values
                // are cleared to -1.
                gameData.mapView.drawnYear = -1;
                gameData.mapView.drawnMonth = -1;
                gameData.mapView.drawnHour = -1;
                gameData.mapView.drawnMoney = -1;
                gameData.mapView.drawnSeason = -1;
                this.frameLoop.invalidate();
                return;
            case 720896:
                gameData.state.ints[12] = value;
                // -1 requests display mode -1; any other value returns to the application's
                // default display mode.
                if (value == -1) {
                    this.application.setDisplayMode(-1);
                } else {
                    this.application.setDisplayMode(this.application.getDefaultDisplayMode());
                }
                gameData.mapView.resetCache();
                this.frameLoop.invalidate();
                if (this.uiManager.getEventQueue() != null) {
                    this.uiManager.getEventQueue().setActive(true);
                    return;
                }
                return;
            case 786432:
                gameData.gameRecord.ints[68] = value;
                gameData.mapView.resetCache();
                this.frameLoop.invalidate();
                return;
            case 851968:
                // The scroll position is moved by 30 pixels for each row added or removed. The old
                // count is read from gameRecord.ints[37], although getValue reports
                // state.ints[37].
                int diff = gameData.gameRecord.ints[37] - value;
                gameData.mapView.setCurrentFloor(value);
                if (gameData.mapView.menuAction != 0) {
                    gameData.mapView.setCursor(gameData.gameRecord.ints[4], gameData.gameRecord.ints[5] - (diff * 30));
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean restore() {
        EffectManager effectManager = EffectManager.getInstance();
        effectManager.attach(mainPanel);
        return true;
    }

    protected final boolean isActive() {
        // True only when this scene is on top of the loop and the application is in the
        // foreground.
        return this == GameLoop.getInstance().getCurrentScene() && this.application.isForeground();
    }
}
