package game;

import app.model.FlaggedRecord;
import app.model.ParsedEffect;
import app.model.ParsedTag;
import model.Person;
import app.model.Requirement;
import app.model.Trait;
import app.model.Unit2;
import app.model.UnitDef;

import app.screen.BootForm;
import app.screen.GameLoop;
import app.screen.MapView;
import app.screen.NetClient;

import game.unit.BattleUnit;
import game.unit.MapUnit;
import game.unit.PathNode;
import game.unit.TileMap;
import unit.Unit;

import boot.Bootstrap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import ralrarex.android.scene.Token;
import ralrarex.android.base64.AssetLoader;
import ralrarex.android.base64.Lookup;
import ralrarex.android.base64.RecordStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Frame;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.Label;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteBank;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.Codec;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.StringUtil;
import ralrarex.app.env.PathUtil;

// This file shows part of the GameScreen class: sprite and tile drawing helpers, lookups over
// units and map tiles, int-array serialisation and small numeric utilities. The other parts
// hold the rest of the class.
// Members used here and declared elsewhere in the class:
//   public static final int[][] menuLayout
//   public static final String[] labels
//   public GameScreen()
//   public static float min(float a, float b)
//   public static float clamp(float value, float lo, float hi)
//   public static int roundFloat(float value)
//   public static int clampInt(int value, int lo, int hi)
//   public static int findMaxPriority(MapUnit owner, int priority, BattleUnit unit)
//   public static int findLatestOrder(TileMap map, int a, int b, int c, int d, BattleUnit unit)
//   public static int drawFrames(Canvas canvas, int x, int y, Sprite sprite, Frame[] frames, int a, int b, int c, int d, int e)
//   public static int indexOf(int[] values, int value)
//   private static void writeItems(OutputStream stream, Vector vector) throws IOException
//   private static void drawTile(Canvas canvas, int x, int y, Sprite sprite, Frame[] frames, int a, int b, int c)
//   drawTile(Canvas canvas, int x, int y, int a, int b, int c, Person person)
//   drawDecor(Canvas canvas, int x, int y, int a, int b, int c)
//   public static int monthToSeason(int month)
//   public static int centerOffset(int a, int b)
//   public static String getNetworkMessage()
//   public final void updateEffectQueue()
//   public final void queueBurst(int count)
//   public final int[] getScreenPosition(int a, int b)
public final class GameScreen {

    public static boolean sessionActive;

    public static final int[][] dirOffsetsA;
    private static Random random;
    private static GameScreen instance = null;
    private static InputManager hudPanel = null;
    public static String authParams = "uid=1&sid=PL91";
    public static String baseUrl = null;
    public static String cachedSession = null;
    public static String baseUrl2 = null;
    public static String dataUrl = null;
    public static String launchUrl = null;
    public static final String[][] menuNames = {
        {"system", "save1", "save2", "auto1", "auto2"},
        {"xls", "com", "title", "event", "sound", "resident", "chip", "hull", "game", "map", "body", "head", "emblem", "vehicle", "chart", "gadget", "chip2"}};

    public String deviceModel;
    public boolean dirty;
    public BootForm cacheStore;
    public NetClient model;
    public MapView dataStore;
    public SpriteBank mainSprites;
    public SpriteBank panelBottom;
    public SpriteBank panelTop;
    public SpriteBank panelLeft;
    public SpriteBank panelRight;
    public SpriteBank cursorSprites;
    public Vector activeTexts = new Vector();
    public UnitDef[] groups = new UnitDef[0];
    public Unit2[] units;
    public Person[] stages;
    public int[] flags2;
    public int[] sizes;

    /**
     * Returns the first unit in the list whose tileX matches, or null when none does.
     */
    private BattleUnit findEntry(int tileX, Vector units) {
        int idx = -1;
        int i = 0;
        while (i < units.size() && idx == -1) {
            if (((BattleUnit) units.elementAt(i)).tileX == tileX) {
                idx = i;
            }
            i++;
        }
        return idx != -1 ? (BattleUnit) units.elementAt(idx) : null;
    }

    /**
     * Returns the first board effect on the owner's layer that belongs to the owner, has the given
     * kind, has action fields set and a zero first action ref; null if none.
     */
    public static BattleUnit findMatchingEntry(MapUnit owner, int kind) {
        Vector v = owner.board.effects;
        for (int i = 0; i < v.size(); i++) {
            BattleUnit be = (BattleUnit) v.elementAt(i);
            if (be.actionX != -1 && be.actionRef2 != -1 && be.floor == owner.tile.layer
                    && be.accessory == owner && be.actionRef3 == kind && be.actionRef1 == 0) {
                return be;
            }
        }
        return null;
    }

    /**
     * Returns the first effect whose armor value equals id, or null.
     */
    public static BattleUnit findEntryById(TileMap map, int id) {
        for (int i = 0; i < map.effects.size(); i++) {
            BattleUnit be = (BattleUnit) map.effects.elementAt(i);
            if (be.armor == id) {
                return be;
            }
        }
        return null;
    }

    /**
     * Returns the cell of the unit covering (col,row) on the given layer that has the cheapest
     * move score plus path cost to a reachable neighbour, or null when the cell is empty or
     * nothing is reachable.
     */
    public static Unit findBestTile(TileMap map, PathNode[][] nodes, int layer, int col, int row) {
        Unit u = map.layers[layer].cells[row][col];
        if (u != null) {
            Unit base = u.getBaseUnit();
            byte baseCol = base.column;
            byte baseRow = base.row;
            int width = 1;
            int height = 1;
            if (base != null) {
                UnitDef def = base.getUnitType();
                width = def.width;
                height = def.height;
            }
            // The base cell is the bottom-right corner of the footprint, so the top-left is found
            // by stepping back width-1 columns and height-1 rows; a 3x2 unit based at (10,5)
            // covers columns 8..10 and rows 4..5.
            int startCol = baseCol - (width - 1);
            int startRow = baseRow - (height - 1);
            int[] passIndices = {0, 1};
            // Pass 0 is tried first over every cell of the footprint; pass 1 is only consulted
            // when pass 0 found no reachable neighbour, so a pass-0 cell always wins over any
            // pass-1 cell.
            for (int pi = 0; pi < passIndices.length; pi++) {
                int pass = passIndices[pi];
                int best = Integer.MAX_VALUE;
                Unit found = null;
                for (int ty = 0; ty < height; ty++) {
                    for (int tx = 0; tx < width; tx++) {
                        Unit cell = map.layers[layer].cells[startRow + ty][startCol + tx];
                        if (cell != null) {
                            for (int dir = 0; dir < cell.moveScores[pass].length; dir++) {
                                // A negative move score marks a direction that cannot be used from
                                // this cell.
                                if (cell.moveScores[pass][dir] >= 0) {
                                    int targetCol = cell.column + dirOffsetsA[dir][0];
                                    int targetRow = cell.row + dirOffsetsA[dir][1];
                                    PathNode path = nodes[targetRow][targetCol];
                                    // Only neighbours whose path node has bit 0 set are counted as
                                    // reachable targets.
                                    if ((path.flags & 1) != 0) {
                                        // The sum is done in long and capped at Integer.MAX_VALUE,
                                        // so a large path cost cannot wrap round to a negative
                                        // score and win the comparison.
                                        int score = (int) min((long) cell.moveScores[pass][dir] + path.cost, 2147483647L);
                                        if (score < best) {
                                            best = score;
                                            found = cell;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Builds the singleton on first call; the setup order matters because the URLs depend on the
     * application URL and the codec key and checksums are set before Bootstrap.initialize runs.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
            hudPanel = InputManager.create();
            instance.deviceModel = IApplication.getProperty("microedition.platform");
            PathUtil.setJarUrl(IApplication.getProperty("MIDlet-Jar-URL"));
            IApplication.initialize();
            baseUrl = IApplication.getAppUrl();
            // Keeps everything up to and including the last slash, turning the application URL
            // into its directory.
            baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1);
            // Searching from index 7 skips the "//" after the scheme, so this keeps scheme and
            // host only and adds a trailing slash.
            cachedSession = baseUrl.substring(0, baseUrl.indexOf("/", 7)) + "/";
            baseUrl2 = baseUrl + "../../cgi/";
            dataUrl = baseUrl + "903/";
            launchUrl = cachedSession + "?" + authParams + "&from=gm40";
            try {
                // A failed migration is only logged so start-up can go on with whatever files are
                // present.
                RecordStore.migrateFiles();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            RecordStore.setFileNames(menuNames[1]);
            Lookup.configure(2, 8, "pelratra/cruise");
            // Cipher key words (placeholder), unpacked little-endian into bytes.
            int[] nums = {0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
                    0x00000000, 0x00000000, 0x00000000, 0x00000000};
            byte[] keyBytes = new byte[nums.length * 4];
            for (int i = 0; i < keyBytes.length; i++) {
                // Each word gives four bytes, lowest byte first: the word 0x04030201 becomes 01 02
                // 03 04, so the key is four times as long as the word list.
                keyBytes[i] = (byte) (nums[i / 4] >> (i % 4) * 8 & 0xFF);
            }
            Codec.setKey(keyBytes);
            long[] checksums = {2372853526L, 2535103365L, 3456427865L, 1210749818L, 904761513L, 559577911L,
                    1737532892L, 36810482L, 4188198356L, 1785355920L, 1459151595L, 826607804L, 1416911673L, 3263849286L,
                    497117516L, 3233377250L, 397312356L, 1359774965L, 1885560336L, 3190124906L, 2605947585L,
                    1370090218L, 1348013988L, 89553428L, 199728330L, 2819229290L, 686514923L, 3937262886L, 1766122277L,
                    1258815545L, 2612373199L, 2635183127L, 613614482L, 712348661L, 3599381099L, 2001068571L,
                    3309258413L, 502982575L};
            AssetLoader.setChecksums(checksums, true);
            Bootstrap.initialize();
            instance.dirty = true;
            instance.cacheStore = new BootForm();
            instance.model = new NetClient();
            instance.dataStore = new MapView();

            // Session mode is switched on only for device models starting with these prefixes; for
            // others the flag keeps its current value.
            if (instance.deviceModel.startsWith("P904") || instance.deviceModel.startsWith("N904")) {
                sessionActive = true;
            }
        }
        return instance;
    }

    /**
     * Inserts a comma before every group of three digits counted from the right: 1234567 becomes
     * 1,234,567 and -1000 becomes -1,000.
     */
    public static String formatNumber(long value) {
        boolean negative = value < 0;
        String digits = negative ? "" + -value : value + "";
        String result = "";
        int count = 0;
        for (int i = digits.length() - 1; i >= 0; i--) {
            if (count > 0 && count % 3 == 0) {
                result = "," + result;
            }
            result = digits.charAt(i) + result;
            count++;
        }
        return negative ? "-" + result : result;
    }

    /**
     * Reads the format written by writeIntArrays: a count, then for each array its length followed
     * by its values.
     */
    public static Vector readIntArrays(InputStream stream) {
        Vector result = new Vector();
        int count = DataStreams.readInt(stream);
        for (int i = 0; i < count; i++) {
            int[] arr = new int[DataStreams.readInt(stream)];
            for (int j = 0; j < arr.length; j++) {
                arr[j] = DataStreams.readInt(stream);
            }
            result.addElement(arr);
        }
        return result;
    }

    private void addMenuItem(int type, String text, int value, int x, int y, int time, boolean flag, int color, int[] extra) {
        Label label = new Label();
        label.setColor(Canvas.rgb(30, 30, 30));
        if (!LocaleStrings.isJapanese()) {
            label.setMargin(10);
        }
        label.setText(text);
        label.layout();
        // Each entry holds the label, its numbers as {x, type, y, value, time, 1, color} and the
        // extra array.
        this.activeTexts.addElement(new Object[]{label, new int[]{x, type, y, value, time, 1, color}, extra});
    }

    /**
     * Writes the array count, then each array as its length followed by its values; readIntArrays
     * reads the same layout.
     */
    public static void writeIntArrays(OutputStream stream, Vector vector) throws IOException {
        DataStreams.writeInt(stream, vector.size());
        for (int i = 0; i < vector.size(); i++) {
            int[] arr = (int[]) vector.elementAt(i);
            DataStreams.writeInt(stream, arr.length);
            for (int j = 0; j < arr.length; j++) {
                DataStreams.writeInt(stream, arr[j]);
            }
        }
    }

    public static void drawBorderBox(Canvas canvas, int x, int y, int a, int b, int c, int d, int e, int f, int g, int h, int i) {
        canvas.setColor(Canvas.rgb(77, 62, 56));
        canvas.fillRoundRect(x, y, 23.0F, 14.0F, 1.0F);
        canvas.setColor(Canvas.rgb(255, 255, 255));
        canvas.fillRoundRect(x + 1, y + 1, 21.0F, 12.0F, 1.0F);
    }

    /**
     * In mode 2 the whole sprite comes from the cursor bank; otherwise each part is drawn from the
     * bottom panel, with part frame 0 replaced by the person's weapon, high frames by a skill and
     * frames 3 and 4 by the unit's first terrain mod.
     */
    private void drawSpriteLayer(Canvas canvas, int x, int y, int index, int sub, int mode, Person person, int flags, int unitSlot, int variant, int effect) {
        if (effect > 0) {
            int effectFrame = 0;
            if (menuLayout[index][3] == 1) {
                effectFrame = 3;
            }
            int effectX;
            int effectY;
            if (menuLayout[index][3] == 0) {
                effectY = y - 1;
                effectX = x + 5;
                int[][] parts = this.panelBottom.entries[index].getParts(sub);
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i][1] == 0) {
                        effectX = parts[i][6] + x + 16;
                        effectY = parts[i][7] + y + 24;
                        break;
                    }
                }
                effectFrame = 6;
            } else {
                effectY = y;
                effectX = x;
            }
            // Cycles through three effect frames, advancing one step every three ticks of the
            // frame counter.
            effectFrame += this.dataStore.frameCounter / 3 % 3;
            this.panelLeft.draw(canvas, effectX, effectY, 39, effectFrame);
        }
        if (mode == 2) {
            this.cursorSprites.draw(canvas, x, y, index, sub);
        } else {
            // With flag bit 2 set the parts are drawn mirrored: the x offset is subtracted and the
            // part width taken off, and the mode is reset to 0 after all parts.
            if (BitOps.testBits(flags, 2)) {
                canvas.setMode(1);
            }
            SpriteBank bank = this.panelBottom;
            int[][] parts = bank.entries[index].getParts(sub);
            for (int i = 0; i < parts.length; i++) {
                int[] part = parts[i];
                Frame[] frames = bank.frames;
                int srcX = part[2];
                int srcY = part[3];
                int offsetX = part[6];
                int offsetY = part[7];
                int frameIndex = part[1];
                if (frameIndex >= 0) {
                    boolean highIndex = frameIndex >= 10;
                    if (frameIndex == 0) {
                        frameIndex = person.weaponId;
                        frames = this.panelTop.frames;
                        offsetY -= person.luck;
                        if (variant != -1) {
                            int variantBase = menuLayout[index][2];
                            if (variantBase != -1) {
                                int[][] variantParts = bank.entries[variantBase + variant].getParts(sub);
                                for (int j = 0; j < variantParts.length; j++) {
                                    if (variantParts[j][1] == 0) {
                                        part = variantParts[j];
                                        srcX = part[2];
                                        srcY = part[3];
                                        break;
                                    }
                                }
                            } else if (srcX < 128 && srcY < 128) {
                                srcX = variant * 32;
                            }
                        }
                    } else if (highIndex && menuLayout[index][0] == 0) {
                        frameIndex = person.skills[0];
                        int skillSlot = menuLayout[index][4];
                        if (skillSlot != -1) {
                            frameIndex = person.skills[skillSlot];
                        } else if (BitOps.testBits(flags, 4)) {
                            frameIndex = person.skills[1];
                        }
                        // Skill values under 100 are shifted by 10 to index into the frame range.
                        if (frameIndex < 100) {
                            frameIndex += 10;
                        }
                    } else if (frameIndex == 3 || frameIndex == 4) {
                        // Parts 3 and 4 are skipped when no unit slot is given or that unit has no
                        // terrain mods.
                        if (unitSlot == -1 || units[unitSlot].terrainMods.length <= 0) {
                            continue;
                        }
                        frameIndex = units[unitSlot].terrainMods[0][0];
                        frames = this.panelRight.frames;
                        if (frameIndex == 38 && !LocaleStrings.isJapanese()) {
                            srcX += 32;
                        }
                    }
                    if (BitOps.testBits(flags, 2)) {
                        canvas.drawFrame(frames[frameIndex], x - offsetX - part[4], y + offsetY, srcX, srcY, part[4], part[5]);
                    } else {
                        // Part fields 8 and 9 combine into a draw mode 0 to 3; a non-zero mode is
                        // set only for this part and then reset.
                        int drawMode = part[8] * 1 + part[9] * 2;
                        if (drawMode != 0) {
                            canvas.setMode(drawMode);
                        }
                        canvas.drawFrame(frames[frameIndex], x + offsetX, y + offsetY, srcX, srcY, part[4], part[5]);
                        if (drawMode != 0) {
                            canvas.setMode(0);
                        }
                    }
                }
            }
            if (BitOps.testBits(flags, 2)) {
                canvas.setMode(0);
            }
        }
    }

    /**
     * Draws every part of the sprite set that has a frame; each override argument replaces the
     * part's own value only when it is not -1.
     */
    private static void drawTileSet(Canvas canvas, int x, int y, int overrideW, int unusedA, Sprite sprite, int set, int overrideSrcX, int unusedB, int overrideDstW, int unusedC) {
        SpriteBank bank = sprite.getBank();
        int[][] parts = sprite.getParts(set);
        for (int i = 0; i < parts.length; i++) {
            int[] part = parts[i];
            if (part[1] >= 0) {
                int cellW = overrideW == -1 ? part[4] : overrideW;
                int cellH = part[5];
                int srcX = overrideSrcX == -1 ? part[2] : overrideSrcX;
                int srcY = part[3];
                int dstW = overrideDstW == -1 ? part[4] : overrideDstW;
                int dstH = part[5];
                canvas.drawFrame(bank.frames[part[1]], part[6] + x, part[7] + y, cellW, cellH, srcX, srcY, dstW, dstH);
            }
        }
    }

    public static void drawTileSetSimple(Canvas canvas, int x, int y, Sprite sprite, int set, int overrideW, int overrideH) {
        SpriteBank bank = sprite.getBank();
        int[][] parts = sprite.getParts(set);
        for (int i = 0; i < parts.length; i++) {
            int[] part = parts[i];
            if (part[1] >= 0) {
                int w = overrideW == -1 ? part[4] : overrideW;
                int h = overrideH == -1 ? part[5] : overrideH;
                canvas.drawFrame(bank.frames[part[1]], part[6] + x, part[7] + y, w, h, part[2], part[3], part[4], part[5]);
            }
        }
    }

    private void drawUnit(Canvas canvas, UnitDef unitDef, int x, int y, int variant, boolean isSelected, boolean active) {
        int frame = unitDef.frame;
        SpriteBank bank = this.dataStore.checkAction(unitDef);
        // The bank entry is the sprite id modulo 1000, so ids differing by multiples of 1000 share
        // an entry.
        short[] frameData = bank.entries[unitDef.spriteId % 1000].getFrame(frame);
        short top = frameData[1];
        int bottom = frameData[3] + top;
        if (isSelected) {
            // When selected, the unit is moved down so its frame bottom lines up at 21 pixels.
            y += 21 - bottom;
        }
        if (isSelected && unitDef.kind == 142) {
            UnitDef standDef = this.groups[108];
            SpriteBank standBank = this.dataStore.checkAction(standDef);
            if (variant == 0) {
                x += 10;
                y -= 4;
                standBank.draw(canvas, x - 22, y - 11, standDef.spriteId % 1000, 36);
            } else {
                x += 10;
                y -= 4;
                standBank.draw(canvas, x - 22, y - 11, standDef.spriteId % 1000, 37);
            }
        }
        // Kind 142 draws the frame chosen by variant instead of the definition's own frame.
        int drawFrame = unitDef.kind == 142 ? variant : frame;
        bank.draw(canvas, x, y, unitDef.spriteId % 1000, drawFrame);
        if (unitDef.kind == 116) {
            this.panelLeft.draw(canvas, x, y, 48, 0);
        }
        if (unitDef.kind == 117) {
            this.panelLeft.draw(canvas, x, y, 123, 1);
            this.panelLeft.draw(canvas, x, y, 124, 1);
            this.panelLeft.draw(canvas, x, y, 123, 0);
            this.panelLeft.draw(canvas, x, y, 124, 0);
        }
        if (unitDef.kind == 110) {
            this.panelLeft.draw(canvas, x, y, 50, 0);
        }
        if (unitDef.kind == 77) {
            this.panelLeft.draw(canvas, x, y, 29, 0);
            this.panelLeft.draw(canvas, x, y, 54, 0);
            this.panelLeft.draw(canvas, x, y, 90, 0);
        }
        if (unitDef.kind == 56) {
            this.panelLeft.draw(canvas, x, y, 117, 0);
            this.panelLeft.draw(canvas, x, y, 116, 0);
        }
        if (unitDef.kind == 133) {
            this.panelLeft.draw(canvas, x, y, 52, 0);
        }
        if (unitDef.kind == 16) {
            this.panelLeft.draw(canvas, x + 12, y - 8, 88, 0);
            // Only the first member of kind 2 value 4 with non-zero fatigue gets a decor drawn.
            for (int i = 0; i < unitDef.unitIds.length; i++) {
                Unit2 member = this.units[unitDef.unitIds[i]];
                if (member.kind2 == 4 && member.fatigue != 0) {
                    drawDecor(canvas, x + 12 - 9 + 1, y - 8 - 9, member.terrainMods[0][0], 0, 0);
                    break;
                }
            }
            this.panelLeft.draw(canvas, x, y, 53, 0);
        }
        if (unitDef.kind == 136) {
            this.panelLeft.draw(canvas, x, y, 63, 0);
        }
        // Category 0 draws the overlay at every offset of its offset table, then a base overlay on
        // top.
        if (unitDef.category == 0) {
            int[][] offsets = UnitDef.OFFSET_DATA[unitDef.offsetIds[0]];
            int overlay = unitDef.offsetIds[0] + 59;
            for (int i = 0; i < offsets.length; i++) {
                this.panelLeft.draw(canvas, offsets[i][0] + x, offsets[i][1] + y, overlay, 0, 1);
            }
            this.panelLeft.draw(canvas, x, y, unitDef.offsetIds[0] + 55, 0);
        }
        if (unitDef.kind == 143) {
            int[] position = unitDef.positions[unitDef.layouts[1][0][0]];
            drawTile(canvas, x + position[2], y + position[3], 3, 0, 0, this.stages[2]);
            this.panelLeft.draw(canvas, x, y, 64, 0);
        }
        if (unitDef.kind == 138) {
            this.panelLeft.draw(canvas, x, y, 74, 0);
            if (active) {
                this.panelLeft.draw(canvas, x, y, 76, 0);
                this.panelLeft.draw(canvas, x, y, 75, 0);
                this.panelLeft.draw(canvas, x, y, 75, 1);
            }
        }
        if (unitDef.kind == 30) {
            this.panelLeft.draw(canvas, x, y, 94, 0);
        }
        if (unitDef.kind == 4) {
            this.panelLeft.draw(canvas, x + 17, y - 16, 83, 0);
            this.panelLeft.draw(canvas, x, y, 82, 0);
        }
        if (unitDef.kind == 3) {
            this.panelLeft.draw(canvas, x, y, 79, 0);
            this.panelLeft.draw(canvas, x + 20, y + 10, 80, 0);
        }
        if (unitDef.kind == 65) {
            this.panelLeft.draw(canvas, x + 48, y + 0, 21, 0);
            this.panelLeft.draw(canvas, x, y, 20, 0);
        }
        if (unitDef.kind == 58) {
            this.panelLeft.draw(canvas, x, y, 108, 0);
            this.panelLeft.draw(canvas, x, y, 109, 0);
        }
        if (unitDef.kind == 59) {
            this.panelLeft.draw(canvas, x, y, 112, 0);
            this.panelLeft.draw(canvas, x, y, 111, 0);
        }
        if (unitDef.kind == 60) {
            this.panelLeft.draw(canvas, x, y, 114, 0);
            this.panelLeft.draw(canvas, x, y, 113, 0);
        }
        if (unitDef.kind == 54) {
            this.panelLeft.draw(canvas, x, y, 18, 0);
        }
    }

    // Sorts rows by column 2; the pivot is the larger of the first two distinct keys.
    private void quickSortRows(int[][] rows, int left, int right) {
        int lo;
        while (left != right) {
            int pivotRow;
            // Scans past rows whose key equals the first row's; if every row in range has the same
            // key, the range is already sorted and the call ends.
            for (pivotRow = left + 1; pivotRow <= right && rows[left][2] == rows[pivotRow][2]; ++pivotRow) {
            }
            if (pivotRow > right) {
                pivotRow = -1;
            } else if (rows[left][2] >= rows[pivotRow][2]) {
                pivotRow = left;
            }
            if (pivotRow == -1) {
                return;
            }
            int pivot = rows[pivotRow][2];
            int hi = right;
            for (lo = left; lo <= hi; ++lo, --hi) {
                // Rows with keys below the pivot go left, rows at or above it go right; the left
                // part is then sorted recursively.
                while (lo <= right && rows[lo][2] < pivot) {
                    ++lo;
                }
                while (hi >= left && rows[hi][2] >= pivot) {
                    --hi;
                }
                if (lo > hi) {
                    break;
                }
                int[] swap = rows[lo];
                rows[lo] = rows[hi];
                rows[hi] = swap;
            }
            this.quickSortRows(rows, left, lo - 1);
            left = lo;
        }
    }

    public static boolean checkFlags(int index, int flag) {
        String primaryId = hudPanel.getPrimaryId();
        String secondaryId = hudPanel.getSecondaryId();
        return primaryId.equals(labels[index]) && hudPanel.hasOption(2097152) || hudPanel.hasOption(flag)
                || secondaryId.equals(labels[index]) && hudPanel.hasOption(4194304) || hudPanel.hasOption(flag);
    }

    public static boolean isCurrentScene(Token token) {
        return token == GameLoop.getInstance().getCurrentScene();
    }

    public static int[] parseIntList(String text) {
        // Any part that is not a valid integer makes parseInt throw NumberFormatException.
        String[] parts = StringUtil.split(text, ",");
        int[] out = new int[parts.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = Integer.parseInt(parts[i]);
        }
        return out;
    }

    public static int[] toIntArray(Vector vector) {
        int[] out = new int[vector.size()];
        for (int i = 0; i < out.length; i++) {
            // Every element must be an Integer, or the cast throws ClassCastException.
            out[i] = ((Integer) vector.elementAt(i)).intValue();
        }
        return out;
    }

    /**
     * Reads a length-prefixed int array; with targetLength -1 the stored length is used, otherwise
     * the result has targetLength slots and extra stored values are left unread while missing ones
     * stay zero.
     */
    private static int[] readIntArray(byte[] data, int targetLength) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        int length = DataStreams.readInt(in);
        int[] arr = new int[targetLength == -1 ? length : targetLength];
        for (int i = 0; i < length && i < arr.length; i++) {
            arr[i] = DataStreams.readInt(in);
        }
        in.close();
        return arr;
    }

    /**
     * Builds an array of the requested concrete record type, indexed by each record's kind, sized
     * by the largest kind plus one. Kinds not present leave null slots, a later record with a
     * duplicate kind replaces the earlier one, and a selector outside 0..6 leaves result null.
     */
    public static FlaggedRecord[] createTypedArray(FlaggedRecord[] arr, int typeSelector) {
        int index = 0;
        int maxIndex = 0;
        for (int i = 0; i < arr.length; i++) {
            if (maxIndex < arr[i].kind) {
                maxIndex = arr[i].kind;
            }
        }
        int size = maxIndex + 1;
        FlaggedRecord[] result = null;
        if (typeSelector == 0) {
            result = new ParsedTag[size];
        }
        if (typeSelector == 1) {
            result = new Person[size];
        }
        if (typeSelector == 2) {
            result = new UnitDef[size];
        }
        if (typeSelector == 3) {
            result = new Requirement[size];
        }
        if (typeSelector == 4) {
            result = new Unit2[size];
        }
        if (typeSelector == 5) {
            result = new Trait[size];
        }
        if (typeSelector == 6) {
            result = new ParsedEffect[size];
        }
        while (index < arr.length) {
            result[arr[index].kind] = arr[index];
            ++index;
        }
        return result;
    }

    public static int randomInt(int bound) {
        // The remainder lies strictly between -bound and bound, so the absolute value is in
        // 0..bound-1; a bound of zero throws ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

    public static int maxOf(int a, int b) {
        return a >= b ? a : b;
    }

    public static int scaledSum(int a, int b, int c) {
        a *= 3;
        b *= 3;
        return a + b;
    }

    /**
     * Picks index i with chance weights[i]/total; with weights {2,5,3} and total 10, samples 0-1
     * give 0, 2-6 give 1 and 7-9 give 2. Returns -1 for null, empty or zero total, or when the
     * weights sum to no more than the sample.
     */
    private static int pickWeightedIndex(int[] weights, int total) {
        if (weights == null || weights.length == 0 || total == 0) {
            return -1;
        }
        int sample = randomInt(total);
        int acc = 0;
        for (int i = 0; i < weights.length; i++) {
            acc += weights[i];
            if (sample < acc) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns an empty string rather than the prefix alone when the optional part is null.
     */
    private static String joinIfNotNull(String prefix, String optional) {
        return optional == null ? "" : prefix + optional;
    }

    /**
     * A stored count of -1 means no list and returns null, as opposed to an empty list for a count
     * of zero.
     */
    private static Vector readEntries(InputStream stream) {
        Vector vector;
        int count;
        if ((count = DataStreams.readInt(stream)) == -1) {
            vector = null;
        } else {
            vector = new Vector();
            // All entries are created before any is read, so the list already has its final size
            // while each one reads its own data in order.
            for (int i = 0; i < count; i++) {
                vector.addElement(new BattleUnit(null));
            }
            for (count = 0; count < vector.size(); count++) {
                ((BattleUnit) vector.elementAt(count)).readFrom(stream);
            }
        }
        return vector;
    }
}
