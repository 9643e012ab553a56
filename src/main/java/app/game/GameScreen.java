package app.game;

import app.game2.ButtonDrawer;
import app.model.Card;
import app.model.Facility;
import app.model.FlaggedRecord;
import app.model.LogEntry;
import app.model.ParsedEffect;
import app.model.ParsedItem;
import app.model.ParsedTag;
import app.model.Plan;
import app.model.Requirement;
import app.model.Stage;
import app.model.Trait;
import app.model.Trigger;
import app.model.Unit;
import app.model.Item;
import app.model.UnitDef;

import app.screen.BaseScene;
import app.screen.BootForm;
import app.screen.FacilityPanel;
import app.screen.GameLoop;
import app.screen.MapView;
import app.screen.NetClient;

import game.unit.BattleUnit;
import game.unit.EntityRecord;
import game.unit.MapUnit;
import game.unit.Marker;
import game.unit.PathNode;
import game.unit.SaveState;
import game.unit.StageGrid;
import game.unit.TileMap;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import net.pelratra.android.cruise_en.Main;

import ralrarex.android.base64.AssetLoader;
import ralrarex.android.base64.HttpClient;
import ralrarex.android.base64.Lookup;
import ralrarex.android.base64.RecordStore;
import ralrarex.android.input.Touch;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.Codec;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.PackedResources;
import ralrarex.android.io.PathUtil;
import ralrarex.android.io.ResourceTree;
import ralrarex.android.io.StringUtil;
import ralrarex.android.math.Interpolation;
import ralrarex.android.math2.FloatMath;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.Label;
import ralrarex.android.ui.Layer;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteBank;

public final class GameScreen {
    public static String[] stringTable;
    /**
     * Save variant in use. loadStage and save add it to the record slot number (1 or 3 plus the
     * variant) and to the summary indexes in state, and it is also copied into state.ints[10].
     */
    public static int loadVariant;
    public static boolean sharedFlag;
    /**
     * Created lazily by getInstance; openPanel reads it without a check, so getInstance must have
     * run before any panel opens.
     */
    private static GameScreen instance = null;
    private static ButtonDrawer buttonDrawer = null;
    /**
     * Concatenated into each rankingUrls entry when the class is initialized, and into launchUrl
     * by getInstance. Changing it afterwards leaves the rankingUrls strings already built
     * unchanged.
     */
    public static String authParams = "uid=1&sid=PL91";
    /**
     * Set by getInstance to the application URL cut just after its last slash; dataUrl and
     * baseUrl2 are derived from it.
     */
    public static String baseUrl = null;
    /**
     * Directory two levels above baseUrl plus cgi/; requestUrl puts rankingUrls[0] after it.
     */
    public static String baseUrl2 = null;
    /**
     * Scheme and host of baseUrl with a trailing slash, filled by getInstance and used as the
     * start of launchUrl.
     */
    public static String cachedSession = null;
    public static String dataUrl = null;
    public static String launchUrl = null;
    public static String hintText = null;
    /**
     * Four request paths, each followed by the authentication query and fixed pid and ver
     * parameters. requestUrl reads entry 0 and appends its optional cm and r parameters.
     */
    public static String[] rankingUrls = {"regist.php?" + GameScreen.authParams + "&pid=40&ver=114",
            "ranking.php?" + GameScreen.authParams + "&pid=40&ver=114",
            "regist_score.php?" + GameScreen.authParams + "&pid=40&ver=114",
            "get_score.php?" + GameScreen.authParams + "&pid=40&ver=114"};
    public static String[] dataKeys = {"data1", "data2", "data3", "data4", "data5", "data6"};
    public static int[] thresholds = {0, 1, 6, 7, 10, 14};
    /**
     * Row 1 lists the seventeen record file names that getInstance hands to
     * RecordStore.setFileNames, one for each slotCounts counter.
     */
    public static final String[][] menuNames = {{"system", "save1", "save2", "auto1", "auto2"},
            {"xls", "com", "title", "event", "sound", "resident", "chip", "hull", "game", "map", "body", "head",
            "emblem", "vehicle", "chart", "gadget", "chip2"}};
    /**
     * Indexed by body sprite number in drawSpriteLayer. Column 0 at 0 lets part images 10 and up
     * take skill frames; column 2 is the base sprite for head variants (-1 for none); column 3
     * chooses where the effect sprite goes (0 from the head part, 1 at frame base 3); column 4
     * names the skill slot, with -1 falling back to skills[0] or skills[1].
     */
    public static final int[][] menuLayout = {{0, 1, 1, 0, 0}, {0, 1, 1, 2, -1}, {0, 1, 1, 2, -1}, {0, 1, 1, 2, -1},
            {0, 1, 1, 2, -1}, {0, 1, 5, 2, -1}, {0, 1, 5, 2, -1}, {0, 1, 5, 2, -1}, {0, 1, 5, 2, -1}, {0, 1, 9, 1, 0},
            {0, 1, 9, 1, 0}, {0, 1, 9, 1, 0}, {0, 1, 9, 1, 0}, {0, 1, 13, 1, 0}, {0, 1, 13, 1, 0}, {0, 1, 13, 1, 0},
            {0, 1, 13, 1, 0}, {0, 3, 17, 0, 5}, {0, 3, 17, 0, 5}, {0, 3, 17, 0, 5}, {0, 3, 17, 0, 5}, {0, 4, 21, 2, 0},
            {0, 4, 21, 2, 0}, {0, 4, 21, 2, 0}, {0, 4, 21, 2, 0}, {0, 1, -1, 0, 1}, {0, 1, 26, 2, 0}, {0, 1, 26, 2, 0},
            {0, 1, 26, 2, 0}, {0, 1, 26, 2, 0}, {0, 1, 30, 2, 0}, {0, 1, 30, 2, 0}, {0, 1, 30, 2, 0}, {0, 1, 30, 2, 0},
            {0, 1, -1, 1, 0}, {0, 1, 35, 1, 0}, {0, 1, 35, 1, 0}, {0, 1, 35, 1, 0}, {0, 1, 35, 1, 0}, {0, 4, -1, 1, 0},
            {0, 1, -1, 2, 0}, {0, 1, 41, 2, 0}, {0, 1, 41, 2, 0}, {0, 1, 41, 2, 0}, {0, 1, 41, 2, 0}, {0, 1, -1, 1, 0},
            {0, 2, -1, 2, 2}, {0, 2, -1, 2, 2}, {1, 1, -1, 1, 0}, {1, 1, -1, 1, 0}, {1, 3, 50, 0, -1},
            {1, 3, 50, 0, -1}, {1, 3, 50, 0, -1}, {1, 3, 50, 0, -1}, {0, 1, -1, 2, -1}, {0, 2, -1, 2, 3},
            {0, 2, -1, 1, -1}, {0, 4, -1, 2, 4}, {0, 3, -1, 1, 0}, {0, 3, -1, 1, 0}, {0, 1, -1, 0, 0}, {0, 1, 61, 1, 0},
            {0, 1, 61, 1, 0}, {0, 1, 61, 1, 0}, {0, 1, 61, 1, 0}, {0, 1, -1, 0, 0}, {1, 1, -1, 0, -1}, {0, 4, -1, 1, 0},
            {0, 4, -1, 1, 0}, {0, 4, -1, 1, 0}, {0, 4, -1, 2, 0}, {1, 1, -1, 2, 0}, {1, 1, -1, 1, 0}, {1, 1, -1, 2, 0},
            {1, 1, -1, 2, 0}, {1, 1, -1, 1, 0}, {0, 4, -1, 0, 1}};
    /**
     * Sound slots that playSound stops, when they are in state 2, before it pushes a different
     * sound.
     */
    public static final int[] firstIndexes = {0, 1, 2, 3, 4};
    public static final int[] buildingIds = {5, 6, 7, 8, 9, 10, 11, 12, 13};
    /**
     * checkFlags compares the input manager's primary and secondary ids with labels[index], so the
     * meaning of isTriggered(index) follows this order.
     */
    public static final String[] labels = {"", "\u6c7a\u5b9a", "\u7d42\u4e86", "\u623b\u308b", "\u306f\u3044",
            "\u3044\u3044\u3048", "\u78ba\u8a8d", "\u30bb\u30fc\u30d6", "\u30e1\u30cb\u30e5\u30fc", "\u5b8c\u4e86",
            "\uff7b\uff72\uff84", "\u30d2\u30f3\u30c8", "\u9806\u756a", "\u89e3\u9664", "\u6539\u540d", "\u8a73\u7d30",
            "\u8f9e\u5178", "\u53cd\u8ee2", "\u4e2d\u6b62", "\u968e\u5c64", "\u8aac\u660e", "\u304a\u4efb\u305b"};
    /**
     * Child list for the state tree built by initGameData.
     */
    public static final ResourceTree[] emptyItems = new ResourceTree[0];
    /**
     * Starting ints of the state tree. state.ints[10] receives the save variant; state.ints[13]
     * becomes 1 outside the Japanese locale, which changes the number sprite banks and divides
     * shown money by 100; save stores packed progress at index 6 or 8 plus the variant.
     */
    public static final int[] configTable = {114, 0, 0, 5, 5, 0, -1, -1, -1, -1, 0, 0, -1, 0, 1};
    /**
     * Starting longs of the state tree: index 0 is read by getLastTime, 1 by getBestClearPoints, 2
     * by getBestCash and 3 by getCounter3.
     */
    public static final long[] counters = {0L, 0L, 0L, 0L};
    /**
     * Starting strings of the state tree. save writes the stage name to index 2 plus the variant
     * (plus 4 for the retry record) and the cash as text at 4 plus the same offset; indexes 0 and
     * 1 hold the stage names behind the best clear points and the best cash.
     */
    public static final String[] systemStrings = {"\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093",
            "\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093", "", "", "500000", "500000", "", "", "500000", "500000",
            ""};
    /**
     * Eight empty state blobs. saveGame can fill 1, 6 and 7, and a new run reads 0, 2, 4 and 5
     * only when they hold bytes.
     */
    public static final byte[][] systemBlobs;
    /**
     * One child tree for gameRecord; save points its ints at eventCounts, and loadStage copies
     * them back.
     */
    public static final ResourceTree[] defaultItems;
    /**
     * Starting gameRecord ints. Entry 67 (2) sizes activeSlots in a new run, entry 42 (-1) means
     * no port is loaded, and assignActions compares entries 0 and 1 with the live record to tell
     * whether the run has moved on from its start.
     */
    public static final int[] initialInts;
    /**
     * gameRecord.longs[0] starts at this balance; addCash and spend change it.
     */
    public static final long[] initialLongs;
    /**
     * gameRecord.strings[0] receives the stage name in loadStage and is the default script name;
     * strings[1] is the comma list that commands 27 and 28 append to.
     */
    public static final String[] initialStrings;
    public static final byte[][] initialBlobs;
    public static final int[][] portCoords;
    public static int levelUpgradeCount;
    /**
     * Unit steps {dx, dy} for directions 0 to 3. Direction 0 lowers the row, 1 raises the column,
     * 2 raises the row and 3 lowers the column. Movement score arrays and getMarkerPosition index
     * this table by direction, so the order must match theirs.
     */
    public static final int[][] directionOffsets;
    /**
     * The same four steps as directionOffsets, moved one place: entry i equals directionOffsets[(i
     * + 1) % 4].
     */
    public static final int[][] turnOffsets;
    public static final int[][] axisOffsets;
    public static final int[] directionOrder;
    /**
     * Indexed first by a tile type's tier, then by queue position capped at the last row.
     * getMarkerPosition turns the chosen {x, y} pair to the attack direction before converting it
     * to screen offsets.
     */
    public static final int[][][] anchorOffsets;
    public static final String[] genderNames;
    public static final String[] costCategoryNames;
    /**
     * Parallel to costCategoryNames, with eight entries each; eight is also the last dimension of
     * cellCounters, which addHistory fills.
     */
    public static final int[] costCategoryTypes;
    public static final int highlightColor;
    public static final int highlightShadowColor;
    public static final int accentColor;
    public static final int accentShadowColor;
    /**
     * Rows of {first value, second value, points bound}. judgeStay picks the first row whose bound
     * is not below the points, so 450 points pass 99, 200 and 400 and stop at row 3 (bound 600);
     * getTotalCost sums column 0 of the rows chosen.
     */
    public static final int[][] rankRewards;
    public static final String[] commentTexts;
    public static final int[] levelCosts;
    /**
     * One row per phase; startDialog copies the current phase's row into awardCaps, so phase must
     * be 0 to 3.
     */
    public static final int[][] turnTable;
    /**
     * Shared by every randomInt call; created unseeded in the static block.
     */
    private static Random random;
    /**
     * Indexed by terrain or icon type. adjustForTerrain reads column 0 as the bob style: 1 bobs
     * only for the first 16 ticks, 4 bobs all the time, and 2 and 3 follow an interpolated curve
     * down or up.
     */
    public static final int[][] cellOffsets;
    /**
     * Its length is the bound that adjustForTerrain and drawUnitIcon check before they index
     * cellOffsets, so the two tables must keep the same length.
     */
    public static final String[] effectNames;
    /**
     * Rows of {level, red, green} in rising level order; drawLayer finds the two rows around a
     * level and blends between them.
     */
    private static final int[][] blendStops;
    /**
     * Tree kept across runs (settings, best records, save summaries). saveGame stores it in record
     * 0 and loadGame reads it back.
     */
    public ResourceTree state;
    /**
     * Tree for the current run. Its blobs hold the serialized sections only between save and the
     * end of loadStage.
     */
    public ResourceTree gameRecord;
    public int[] newsNumbers;
    public String[] nameList;
    public String[] textList;
    public int[] statusValues;
    public int[] extraValues;
    public int[] workValues;
    public String[] titles;
    public LogEntry[] logEntries;
    public String currentText;
    public boolean busy;
    /**
     * Two identical [2][8] tables; addHistory adds the same amount to both, and callers use row 0
     * for amounts gained and row 1 for amounts spent.
     */
    public long[][][] cellCounters;
    public int[] eventStates;
    public Vector queue;
    public Image[] layerImages;
    public Canvas[] layerCanvases;
    public Sprite baseSprite;
    public Sprite overlaySprite;
    public Sprite frameSprite;
    public String[] tagNames;
    public ParsedEffect[] areas;
    public Stage[] awards;
    public Trigger[] excursions;
    public Item[] items;
    public Trait[] ports;
    public long[] timestamps;
    public Requirement[] events;
    public Plan[] plans;
    public Image headerImage;
    public Canvas mainCanvas;
    public Unit[] characters;
    public int[] guestStates;
    /**
     * EntityRecord continuations added by runScript command 5; updateEventStates scans them by
     * type and save stores them in blob 0.
     */
    public Vector activeLinks;
    public Unit[] visitingGuests;
    public String[] guestNames;
    public Facility[] investments;
    public Vector reservations;
    public int[] rankValues;
    public Image backImage;
    public Canvas backCanvas;
    public Image workImage;
    public Canvas workCanvas;
    public int[] scores;
    public int[] bonuses;
    public int[] totals;
    public int[][] grid;
    public int gridWidth;
    public int[] columnOffsets;
    public int[] rowOffsets;
    public int total;
    public int[] levels;
    public int mode;
    public String playerName;
    public Image bufferImage;
    public Canvas bufferCanvas;
    private Canvas overlayCanvas;
    public BootForm bootForm;
    public MapView mapView;
    public NetClient model;
    public Sprite iconSprite;
    public Sprite cursorSprite;
    public int[] layout;
    public Sprite panelSprite;
    public Sprite buttonSprite;
    public Sprite numberSprite;
    public Sprite textSprite;
    public Sprite effectSprite;
    public Sprite backSprite;
    public Sprite markSprite;
    /**
     * Seventeen counters, one for each name in the second row of menuNames.
     */
    public int[] slotCounts = new int[17];
    public Vector pending = new Vector<>();
    /**
     * Tile kind definitions indexed by kind; entries may be null, which is why loops over this
     * array check each entry.
     */
    public UnitDef[] tileKinds = new UnitDef[0];
    /**
     * maps[0] is the ship map and maps[1] the current port map. maps[1] stays null until
     * enterStage loads one, or after loading a save whose gameRecord.ints[42] is -1.
     */
    public TileMap[] maps = new TileMap[2];
    public Vector visitors = new Vector<>();
    public Vector effects = new Vector<>();
    public Vector balloons = new Vector<>();
    public int selectedIndex = -1;
    public SaveState saveState = null;
    public int scrollOffset = 0;
    public int targetX = -1;
    public int targetY = -1;
    public int targetIndex = -1;
    /**
     * Rows used this frame in each of the four draw buffers; prepareFrame zeroes them and
     * addDrawEntry advances them.
     */
    private int[] bufferCounts = new int[4];
    /**
     * For each layer, rows of nine ints written by addDrawEntry: the render type, then eight
     * parameters. Rows are kept and reused from frame to frame.
     */
    private int[][][] drawBuffers;
    public Vector removals;
    public int[] recentValues;
    public Marker[] markers;
    /**
     * This array and the ones after it are scratch results. Each is returned by its matching
     * helper and overwritten by that helper's next call.
     */
    private int[] textBounds;
    private int[] centerPoint;
    private int[] cellRange;
    private int[] slotPosition;
    private int[] originPoint;
    private int[] computedPosition;
    private int[][] offsetPairs;
    private int[] costModes;
    private int[] maxPoint;
    private int[] markerPosition;
    private int[] itemOffset;
    private int[] sortOrder;
    private int[] clipRect;
    private int[] sizePair;
    private int[] frameBounds;
    private int[] dstRect;
    private short[] shortBuffer;

    static {
        systemBlobs = new byte[8][0];
        defaultItems = new ResourceTree[]{new ResourceTree()};
        initialInts = new int[]{0, 3, 0, 0, 0, 0, 0, 0, -1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                -1, 3, 0, 0, 0, 0, 0, 0, 3, 0, 0, -1, 0, -1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, -1, 0, 0, 0, -1, -1,
                -1, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        initialLongs = new long[]{500000L};
        initialStrings = new String[]{"", "", "", "", "\u8a72\u5f53 \u7121\u3057", "\u8a72\u5f53 \u7121\u3057"};
        // As with systemBlobs, this makes 19 zero-length rows that must be assigned before use.
        initialBlobs = new byte[19][0];
        portCoords = new int[][]{{0, 21}, {1, 40}, {2, 42}, {3, 48}, {4, 49}};
        levelUpgradeCount = 0;
        directionOffsets = new int[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        turnOffsets = new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        axisOffsets = new int[][]{{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
        directionOrder = new int[]{2, 0, 1, 3};
        anchorOffsets = new int[][][]{{{0, 6}, {0, 2}, {0, -2}}, {{0, 4}, {0, 2}, {0, -2}}};
        genderNames = new String[]{"\u7537\u6027", "\u5973\u6027"};
        costCategoryNames = new String[]{"\u8cfc\u5165\u8cbb", "\u5229\u7528\u6599", "\u5efa\u7bc9\u8cbb",
                "\u7dad\u6301\u8cbb", "\u6295\u8cc7\u8cbb", "\u8cde\u91d1", "\u305d\u306e\u4ed6",
                "\u6765\u5ba2\u6570"};
        costCategoryTypes = new int[]{2, 1, 2, 2, 2, 1, 3, 3};
        highlightColor = Canvas.rgb(254, 255, 71);
        highlightShadowColor = Canvas.rgb(0, 0, 0);
        accentColor = Canvas.rgb(64, 255, 128);
        accentShadowColor = Canvas.rgb(0, 0, 0);
        // colorWhite is declared further down; a static initializer may assign a blank final field
        // before its declaration as long as it does not read it.
        colorWhite = Canvas.rgb(255, 255, 255);
        rankRewards = new int[][]{{0, 0, 99}, {1, 0, 200}, {1, 1, 400}, {2, 0, 600}, {2, 1, 800}, {3, 0, 1000},
                {3, 1, 1200}, {4, 0, 1400}, {4, 1, 1700}, {5, 0, 1999}, {5, 1, 2000}};
        commentTexts = new String[]{"\u306a\u3093\u3058\u3083\u3053\u308a\u3083",
                "\u5927\u3044\u306b\u6539\u5584\u306e\u4f59\u5730\u3042\u308a",
                "\u54c1\u8cea\u3092\u9ad8\u3081\u307e\u3057\u3087\u3046",
                "\u5c06\u6765\u306b\u671f\u5f85\u51fa\u6765\u308b", "\u305d\u308c\u306a\u308a\u306e\u6e80\u8db3\u611f",
                "\u5b89\u5fc3\u3057\u3066\u4e57\u8239\u51fa\u6765\u308b",
                "\u6163\u308c\u305f\u4eba\u3067\u3082\u6e80\u8db3\u53ef\u80fd",
                "\u5e38\u306b\u9ad8\u54c1\u8cea\u306e\uff7b\uff70\uff8b\uff9e\uff7d",
                "\u5916\u56fd\u304b\u3089\u6765\u308b\u4fa1\u5024\u6709\u308a",
                "\u6975\u4e0a\u306e\u4f53\u9a13\u304c\u51fa\u6765\u308b",
                "\u4e16\u754c\u6700\u9ad8\u5cf0\u306e\u8c6a\u83ef\u5ba2\u8239!!"};
        // Eleven costs match the eleven commentTexts and the eleven rankRewards rows; adding a
        // level means extending all three together.
        levelCosts = new int[]{10000, 60000, 70000, 80000, 90000, 100000, 120000, 140000, 160000, 180000, 200000};
        turnTable = new int[][]{{1500, 400, 100, 0}, {300, 1500, 200, 0}, {300, 200, 1500, 0}, {200, 200, 100, 1500}};
        random = new Random();
        cellOffsets = new int[][]{{0, 0}, {1, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {4, 1}, {0, 0}, {0, 0}, {0, 0},
                {2, 0}, {3, 0}, {2, 0}, {3, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
                {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {1, 0}, {1, 0}, {1, 0}, {4, 1},
                {0, 0}, {0, 0}, {4, 1}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {4, 1}, {0, 0}, {0, 0}, {0, 0},
                {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        effectNames = new String[]{"\u3088\u308d\u3057\u304f", "\u5b8c\u4e86", "\u3046\u307e\u3044!!",
                "\u697d\u3057\u3044", "\u826f\u3044\u90e8\u5c4b\u3060", "\u307e\u305f\u6765\u3088\u3046",
                "\u9053\u304c\u306a\u3044\u2026", "\u3053\u308c\u306b\u3057\u3088\u3046", "\u3084\u3063\u305f\u30fc",
                "\uff84\uff9e\uff77\uff84\uff9e\uff77", "\u9b45\u529b   ", "\u9b45\u529b    ", "\u76f8\u6027   ",
                "\u76f8\u6027    ", "\u4e57\u8239\u53d7\u4ed8\u4e2d", "\u6e80\u5ba4\u3067\u3059",
                "\u5165\u6e2f\u5b8c\u4e86!!", "\u8239\u304c\u6765\u305f!!", "\u4e57\u305b\u3066\u30fc",
                "\u51fa\u767a\u3057\u307e\u3059", "\u8ab0\u3082\u3044\u306a\u3044\u2026",
                "\u697d\u3057\u304b\u3063\u305f", "\u3042\u308d\u306f\u301c", "\u306d\u3048\u306d\u3048",
                "\u3075\u30fc\u3093", "\u30de\u30b8\u3067!?", "\u3055\u3088\u306a\u3089", "\u3070\u3044\u3070\u3044",
                "\u307e\u305f\u306d\u30fc", "\u304f\u3089\u3048", "\u3042\u308a\u304c\u3068\u3046", "\u7121\u5ff5",
                "\u7acb\u5730  ", "\u7acb\u5730  ", "\u7acb\u5730  ", "\u90e8\u5c4b\u304c\u306a\u3044\u2026",
                "\u3048\u3044", "\u4f55\u4e8b!?", "\u9593\u306b\u5408\u308f\u306a\u3044", "\u3075\u3080\u3075\u3080",
                "\u306a\u308b\u307b\u3069", "\uff92\uff93\u3057\u3088\u3046", "\u8981\uff81\uff6a\uff6f\uff78\u3060",
                "\u3046\u30fc\u3080\u2026", "\u826f\u3044\u65c5\u3060\u3063\u305f",
                "\u304a\u91d1\u304c\u306a\u3044\u2026", "\u3075\u30fc", "\u306e\u3093\u3073\u308a", "\u304d\u305f!!",
                "\u6c17\u6301\u3061\u826f\u3044", "\u304a\u304a!!", "\u826f\u3044\u611f\u3058",
                "\uff85\uff72\uff7d\uff7c\uff6e\uff6f!", "\u8208\u5473\u6df1\u3044"};
        blendStops = new int[][]{{0, 255, 255}, {4, 220, 255}, {7, 160, 200}, {27, 128, 220}, {47, 160, 200},
                {67, 128, 220}, {87, 160, 200}, {107, 128, 220}, {127, 160, 200}, {147, 128, 220}, {167, 160, 200},
                {187, 128, 220}, {207, 160, 200}, {227, 128, 220}, {247, 160, 200}};
    }

    /**
     * The constructor fills no game tables. characters, items and the other definition arrays must
     * be set before any reset or load runs.
     */
    public GameScreen() {
        // With these dimensions the route table holds 4 by 100 by 9 ints; every entry
        // starts at zero.
        drawBuffers = new int[4][100][9];
        removals = new Vector<>();
        recentValues = new int[10];
        markers = new Marker[3];
        // One per review category, like costs, awardCaps and bonusValues beside it in save blob 11.
        dialogs = new SaveState[4];
        textBounds = new int[4];
        centerPoint = new int[2];
        cellRange = new int[2];
        slotPosition = new int[2];
        originPoint = new int[2];
        computedPosition = new int[2];
        offsetPairs = new int[2][2];
        costModes = new int[2];
        maxPoint = new int[2];
        markerPosition = new int[3];
        itemOffset = new int[3];
        sortOrder = null;
        clipRect = new int[4];
        sizePair = new int[2];
        frameBounds = new int[4];
        dstRect = new int[4];
        shortBuffer = new short[4];
    }

    /**
     * Puts all per-run objects back to their starting values. Tile kinds and characters are
     * checked for null entries, but items, investments, ports, events and excursions are dereferenced directly, so
     * every entry in those arrays must be non-null before this runs.
     */
    private void resetStates() {
        for (int index = 0; index < tileKinds.length; index++) {
            if (tileKinds[index] != null) {
                tileKinds[index].reset();
            }
        }
        // characters is rebuilt by copyArray, which leaves null gaps where no kind exists.
        for (int index = 0; index < characters.length; index++) {
            if (characters[index] != null) {
                characters[index].reset();
            }
        }
        // Unlike the tile kind and character loops, this loop has no null check, so a null item aborts
        // the reset part way with later arrays left untouched.
        for (int index = 0; index < items.length; index++) {
            items[index].reset();
        }
        for (int index = 0; index < investments.length; index++) {
            investments[index].reset();
        }
        for (int index = 0; index < ports.length; index++) {
            ports[index].reset();
        }
        // An event always restarts inactive; its state drops to 0 unless it has flag 1, in which
        // case it starts in state 1.
        for (int index = 0; index < events.length; index++) {
            Requirement event = events[index];
            event.active = false;
            event.state = 0;
            if (event.hasFlag(1)) {
                event.state = 1;
            }
        }
        for (int index = 0; index < excursions.length; index++) {
            excursions[index].reset();
        }
        // These change flags are cleared only after every reset above has run, so each run starts
        // with them false whatever the resets set.
        for (int index = 0; index < tileKinds.length; index++) {
            if (tileKinds[index] != null) {
                tileKinds[index].stateChanged = false;
            }
        }
        for (int index = 0; index < investments.length; index++) {
            if (investments[index] != null) {
                investments[index].justActivated = false;
            }
        }
    }

    private void updateEventStates() {
        // Events 44 to 49 are the six ids getMenuId returns for types 6 and 1 to 5; events must
        // hold at least 50 entries.
        for (int index = 44; index <= 49; index++) {
            Requirement event = events[index];
            // State 1 is the default. It drops to 0 only when the conditions hold and no matching
            // link is found.
            event.state = 1;
            if (checkConditions(event.needs)) {
                // The target id comes from the event's extras; it is compared by plain equality
                // against each EntityRecord id, so the first match is enough to stop the scan.
                int target = findTableIndex(event.script);
                // the event stays enabled while an entity with the target id exists
                boolean found = false;
                // Every element of activeLinks is cast to EntityRecord; any other element type here
                // throws a ClassCastException.
                for (int entityIndex = 0; entityIndex < activeLinks.size(); entityIndex++) {
                    if (((EntityRecord) activeLinks.elementAt(entityIndex)).type == target) {
                        found = true;
                        break;
                    }
                }
                // The event is set to state 0 only when no entity carries the target id; for event
                // 44 the items entry named by extras[1][1] must also have a count of zero, so a
                // nonzero count keeps it at 1 even with no matching entity.
                if (!found && (index != 44 || items[event.script[1][1]].stock == 0)) {
                    event.state = 0;
                }
            }
        }
    }

	public static String labelText = null;
	public static String extraText = null;
	public Vector entries;
	public int[] flags;
	public int[] activeSlots;
	public int[] statValues;
	public String[] characterNames;
	public int[] attackSlots;
	public String logText;
	public int[] stats;
	public Layer mainLayer;
	public Layer subLayer;

	/**
	 * Resets every rank and hands out actions by raising the ranks of side-1 units. Returns the
	 * sum of all ranks. Which formula applies depends on whether ports[gameRecord.ints[42]] is the party
	 * in activeSlots[0], and on whether gameRecord.ints[0..1] still equal initialInts.
	 */
	private int assignActions() {
		int actions = 0;
		// The port whose map is loaded. Its memberIds list the characters that can arrive, and its
		// kind is passed to countUnits as a ports index.
		Trait party = this.ports[this.gameRecord.ints[42]];
		for (int i = 0; i < this.characters.length; i++) {
			// Every rank restarts at zero, so the sum returned counts only what this call assigns.
			this.characters[i].rank = 0;
		}
		TileMap army = this.maps[0];
		int[] unitCount = new int[Unit.levelThresholds.length];
		for (int idx = 0; idx < unitCount.length; idx++) {
			unitCount[idx] = army.spritesByType[Unit.levelThresholds[idx]]
					.size();
		}

		// Three formulas apply: a port other than the first active slot, a run that has moved past
		// its start values, and the very start of a run.
		if (this.activeSlots[0] != this.gameRecord.ints[42]) {
			// Another party is active: actions grow with this party's unit count
			int enemyCount = this.countUnits(party.kind) * 100;
			int actionsFromEnemies = (enemyCount > 0) ? 2 : 1;
			// Each countUnits point is worth 100. Every full 400 adds an action above the base of
			// 2, and the remainder becomes a percent chance of one more. Example: 9 points give
			// 900, and the loop leaves 4 actions and 100, a 25 percent chance of a fifth. With no
			// points the base is 1 and the chance 0.
			int chance;
			while (true) {
				if (enemyCount <= 0) {
					chance = 0;
					break;
				}
				if (enemyCount < 400) {
					chance = (enemyCount * 100) / 400;
					break;
				}
				enemyCount -= 400;
				actionsFromEnemies++;
			}
			if (randomInt(100) < chance) {
				actionsFromEnemies++;
			}
			// Collect party members on side 1 without flag 4096
			Vector eligible = new Vector();
			// Only side-1 members without flag 4096 are weighted here; flagged members get their
			// own roll below.
			for (int idx = 0; idx < party.memberIds.length; idx++) {
				Unit unit = this.characters[party.memberIds[idx]];
				if ((unit.side == 1) && !unit.hasFlag(4096)) {
					eligible.addElement(new Integer(unit.kind));
				}
			}
			// Weight each candidate by its level
			int[] eligibleIds = toIntArray(eligible);
			int[] weights = new int[eligibleIds.length];
			int totalWeight = 0;
			for (int idx = 0; idx < eligibleIds.length; idx++) {
				weights[idx] = 1 + this.characters[eligibleIds[idx]].currentDef;
				totalWeight += weights[idx];
			}
			// Returning here leaves every rank at zero and skips the flagged-member roll.
			if (eligibleIds.length == 0) {
				return 0;
			}
			for (int idx = 0; idx < actionsFromEnemies; idx++) {
				// Each pick halves the winner's weight, down to no less than 1, and lowers the
				// total by the same difference. A weight of 9 drops to 4 and the total falls by 5,
				// which makes repeat picks less likely.
				int chosen = pickWeightedIndex(weights, totalWeight);
				this.characters[eligibleIds[chosen]].rank++;
				int tmp = weights[chosen];
				weights[chosen] = maxOf(weights[chosen] / 2, 1);
				totalWeight -= tmp - weights[chosen];
			}
			// Flagged members of this party may get one action
			for (int idx = 0; idx < this.characters.length; idx++) {
				Unit unit = this.characters[idx];
				// A flagged member qualifies only when its home port is this port and it has no
				// effect yet on layer 1 of maps[0]. Its rank is set to 1, not added to.
				if (((unit.side == 1) && unit.hasFlag(4096))
						&& unit.hasFlag(1)
						&& (unit.homePort == party.kind)
						&& (findEntry(unit.kind,
								army.effectsByLayer[1]) == null)) {
					// The chance rises with currentDef: 20 percent below 10, 30 below 40, 40
					// otherwise.
					int threshold = 20;
					if (unit.currentDef < 10) {
						threshold = 20;
					} else if (unit.currentDef < 40) {
						threshold = 30;
					} else {
						threshold = 40;
					}
					if (randomInt(100) < threshold) {
						unit.rank = 1;
					}
				}
			}
		} else if ((this.gameRecord.ints[0] != initialInts[0])
				|| (this.gameRecord.ints[1] != initialInts[1])) {
			// Progress differs from the defaults: actions grow with level-ups
			// and party strength
			countLevelUps();
			// The pool is 100 per level-up. Each full step adds one to a base of 3 actions, and
			// the step grows by 70. Example: 10 level-ups give 1000, which passes 400 and 470 and
			// leaves 130 of a 540 step, so 5 actions with a 24 percent chance of a sixth.
			int pointPool = countLevelUps() * 100;
			int chance = 0;
			int listSize = 3;
			int step = 400;
			while (pointPool > 0) {
				if (pointPool < step) {
					chance = (pointPool * 100) / step;
					break;
				}
				pointPool -= step;
				step += 70;
				listSize++;
			}
			int newLevelsPossible = (randomInt(100) < chance) ? listSize + 1
					: listSize;
			int bonusPoints = 0;
			int activePartyMembers = 0;
			// Slot 0 is skipped. Each other filled slot adds its port's strength above 10. A value
			// of -1 marks an empty slot.
			for (int idx = 1; idx < this.activeSlots.length; idx++) {
				if (this.activeSlots[idx] != -1) {
					bonusPoints += maxOf(this.ports[this.activeSlots[idx]].basePower
							- 10, 0);
					activePartyMembers++;
				}
			}
			if (activePartyMembers >= 2) {
				// With two or more other filled slots the bonus is cut to three quarters.
				bonusPoints = ((bonusPoints * 150) / 200);
			}
			// Every 10 bonus points add an action, and the remainder is a 10 percent chance per
			// point of one more: 27 points give 2 more plus a 70 percent chance of a third.
			newLevelsPossible += bonusPoints / 10;
			if ((bonusPoints > 0) && (randomInt(10) < (bonusPoints % 10))) {
				newLevelsPossible++;
			}

			Vector eligible = new Vector();
			for (int idx = 0; idx < party.memberIds.length; idx++) {
				Unit unit = this.characters[party.memberIds[idx]];
				if ((unit.side == 1) && !unit.hasFlag(4096)) {
					eligible.addElement(new Integer(unit.kind));
				}
			}
			int[] eligibleIds = toIntArray(eligible);
			int[] weights = new int[eligibleIds.length];
			int totalWeight = 0;
			for (int idx = 0; idx < eligibleIds.length; idx++) {
				weights[idx] = 1 + this.characters[eligibleIds[idx]].currentDef;
				totalWeight += weights[idx];
			}
			if (eligibleIds.length == 0) {
				return 0;
			}
			for (int idx = 0; idx < newLevelsPossible; idx++) {
				int chosen = pickWeightedIndex(weights, totalWeight);
				this.characters[eligibleIds[chosen]].rank++;
				int tmp = weights[chosen];
				weights[chosen] = maxOf(weights[chosen] / 2, 1);
				// Flag 16 drops the weight to 0 after the first pick, so such a unit gets at most
				// one action here.
				if (this.characters[eligibleIds[chosen]].hasFlag(16)) {
					weights[chosen] = 0;
				}
				totalWeight -= tmp - weights[chosen];
			}
			// Move surplus actions to candidates that got none
			for (int idx = eligible.size() - 1; idx >= 0; idx--) {
				Unit unit = this.characters[((Integer) eligible.elementAt(idx))
						.intValue()];
				if ((unit.rank > 0) || unit.hasFlag(16)) {
					eligible.removeElementAt(idx);
				}
			}
			// Each pass moves one action from a random unit holding more than one to a random unit
			// holding none, until either group runs out.
			while (eligible.size() > 0) {
				Vector highRank = new Vector();
				for (int idx = 0; idx < eligibleIds.length; idx++) {
					if (this.characters[eligibleIds[idx]].rank > 1) {
						highRank.addElement(this.characters[eligibleIds[idx]]);
					}
				}
				if (highRank.size() == 0) {
					break;
				}
				((Unit) highRank.elementAt(randomInt(highRank.size()))).rank--;
				int pick = randomInt(eligible.size());
				this.characters[((Integer) eligible.elementAt(pick)).intValue()].rank++;
				eligible.removeElementAt(pick);
			}
			// Flagged members of this party may get one action
			for (int idx = 0; idx < this.characters.length; idx++) {
				Unit unit = this.characters[idx];
				if (((unit.side == 1) && unit.hasFlag(4096))
						&& unit.hasFlag(1)
						&& (unit.homePort == party.kind)
						&& (findEntry(unit.kind,
								army.effectsByLayer[1]) == null)) {
					// Same roll as in the first branch, with higher chances: 30, 60 and 90
					// percent.
					int threshold = 30;
					if (unit.currentDef < 10) {
						threshold = 30;
					} else if (unit.currentDef < 40) {
						threshold = 60;
					} else {
						threshold = 90;
					}
					if (randomInt(100) < threshold) {
						unit.rank = 1;
					}
				}
			}
		} else {
			// Starting state: up to two actions for flagged party members
			int remaining = 2;
			// At the start, the first two side-1 members with flag 1, in memberIds order, get
			// exactly one action each.
			for (int idx = 0; idx < party.memberIds.length; idx++) {
				Unit unit = this.characters[party.memberIds[idx]];
				if (unit.hasFlag(1) && (unit.side == 1)) {
					unit.rank = min(1, remaining);
					remaining -= unit.rank;
					if (remaining <= 0) {
						break;
					}
				}
			}
		}

		// Sum all assigned ranks
		for (int idx = 0; idx < this.characters.length; idx++) {
			// The total also includes flagged members that were set to 1 above.
			actions += this.characters[idx].rank;
		}
		return actions;
	}

	public static float minFloat(float a, float b) {
		return (a > b) ? b : a;
	}

	// The lower bound is fixed at -1 whatever lo is
	public static float clamp(float value, float lo, float hi) {
		float limited = !(value > hi) ? value : hi;
		return !(limited < -1.0f) ? limited : -1.0f;
	}

	/**
	 * Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
	 */
	public static int roundFloat(float f) {
		int sign = (f >= 0) ? 1 : (-1);
		return ((int) ((FloatMath.abs(f) + 0.5f))) * sign;
	}

	/**
	 * When lo is above hi the result is lo: clampInt(5, 10, 3) first limits the value to 3, then
	 * raises it to 10.
	 */
	public static int clampInt(int value, int lo, int hi) {
		int limited = (value <= hi) ? value : hi;
		return (limited >= lo) ? limited : lo;
	}

	/**
	 * Returns the highest queuePlace plus follower count among effects of the requester on the
	 * given layer and on the requester's tile layer. Returns -1 when none match.
	 */
	public static int findMaxPriority(MapUnit requester, int layer,
			BattleUnit exclude) {
		int maxPriority = -1;
		Vector all = requester.board.effects;
		for (int i = 0; i < all.size(); i++) {
			BattleUnit unit = (BattleUnit) all.elementAt(i);
			if ((unit.accessory == requester) && (unit.queueSlot == layer)
					&& (unit.floor == requester.tile.layer) && (unit != exclude)) {
				int priority = unit.queuePlace;
				// A queued effect with followers uses one more place per follower, so the value is
				// the last place its group takes.
				if (unit.followers != null) {
					priority += unit.followers.size();
				}
				if (maxPriority < priority) {
					maxPriority = priority;
				}
			}
		}
		return maxPriority;
	}

	/**
	 * Returns the highest queuePlace among effects on this floor with actionX set and actionRef2
	 * of -1. An effect matches if the unit on its cell is the unit at (gridX, gridY), or if its
	 * cell is that cell. A layer of -1 searches all effects. Returns -1 when none match.
	 */
	public static int findLatestOrder(TileMap map, int floor, int gridX,
			int gridY, int layer, BattleUnit exclude) {
		game.unit.Unit[][] rows = map.getLayerTiles(floor);
		MapUnit target = rows[gridY][gridX].getTile();
		Vector effects = map.effects;
		if (layer != -1) {
			effects = map.effectsByLayer[layer];
		}
		int maxOrder = -1;
		for (int i = 0; i < effects.size(); i++) {
			BattleUnit effect = (BattleUnit) effects.elementAt(i);
			if ((effect.actionX != -1) && (effect.actionRef2 == -1)
					&& (effect.floor == floor) && (effect != exclude)) {
				// Every effect considered must have a tile in its action cell, since getTile is
				// called on it directly.
				MapUnit attacker = rows[effect.actionY][effect.actionX].getTile();
				if ((target != null) && (target == attacker)) {
					if (maxOrder < effect.queuePlace) {
						maxOrder = effect.queuePlace;
					}
				} else if ((gridX == effect.actionX) && (gridY == effect.actionY)
						&& (maxOrder < effect.queuePlace)) {
					maxOrder = effect.queuePlace;
				}
			}
		}
		return maxOrder;
	}

	/**
	 * Scales are in thousandths and clamped to 0..1000; a zero scale draws nothing and returns x.
	 * A forceWidth other than -1 replaces every part's width before scaling, so forceWidth 40 at
	 * scale 500 draws 20 pixels wide. The return value is the rightmost edge drawn.
	 */
	public static int drawFrames(Canvas canvas, int x, int y, Sprite sprite,
			Image[] banks, int frameIndex, int scaleX, int scaleY,
			int forceWidth, int option) {
		scaleX = clampInt(scaleX, 0, 1000);
		scaleY = clampInt(scaleY, 0, 1000);
		if ((scaleX <= 0) || (scaleY <= 0)) {
			return x;
		}
		int[][] frames = sprite.getParts(frameIndex);
		int maxX = x;
		for (int idx = 0; idx < frames.length; idx++) {
			int[] frame = frames[idx];
			int w = (forceWidth == -1) ? frame[4] : forceWidth;
			int h = frame[5];
			canvas.drawRegion(banks[frame[1]], frame[6] + x, frame[7] + y,
					frame[2], frame[3], (w * scaleX) / 1000, (h * scaleY) / 1000);
			int rightEdge = frame[6] + x + ((w * scaleX) / 1000);
			maxX = (maxX >= rightEdge) ? maxX : rightEdge;
		}
		return maxX;
	}

	/**
	 * A null array gives -1, the same as a value that is not found.
	 */
	public static int indexOf(int[] array, int value) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (array[i] == value) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	public static long minLong(long a, long b) {
		return (a <= b) ? a : b;
	}

	private static long clampLong(long value, long lo, long hi) {
		return (value <= Long.MAX_VALUE) ? (value >= Long.MIN_VALUE) ? value
				: Long.MIN_VALUE : Long.MAX_VALUE;
	}

	public static UnitDef orNull(UnitDef def) {
		return (def == null) ? null : def;
	}

	/**
	 * Keeps every port already in state 1, then fills up to two entries. Candidates come from
	 * state-0 ports, taken in order of rising affinity from 1 to 9, and each one picked is set to
	 * state 1.
	 */
	private FacilityPanel buildFormation(Trait party) {
		Vector chosen = new Vector();
		for (int i = 0; i < this.ports.length; i++) {
			// Ports already in state 1 count against the limit, so when two exist nothing new is
			// picked.
			if (this.ports[i].state == 1) {
				chosen.addElement(new Integer(i));
			}
		}
		// Fill up to two entries, lowest affinity value first
		for (int level = 1; (level < 10) && (chosen.size() < 2); level++) {
			Vector candidates = new Vector();
			// slotIds is indexed by port number here and holds this port's affinity to that port.
			// Values 1 to 9 are tried in rising order; 0 and 10 or more are never picked.
			for (int i = 0; i < party.slotIds.length; i++) {
				if ((party.slotIds[i] == level) && (this.ports[i].state == 0)) {
					candidates.addElement(new Integer(i));
				}
			}
			while ((candidates.size() > 0) && (chosen.size() < 2)) {
				int pick = randomInt(candidates.size());
				int index = (Integer) candidates.elementAt(pick);
				this.ports[index].setState(1);
				chosen.addElement(new Integer(index));
				candidates.removeElementAt(pick);
			}
		}
		// Panel type 48 receives the chosen port numbers.
		FacilityPanel panel = new FacilityPanel(48);
		panel.ids = toIntArray(chosen);
		this.openPanel(panel);
		return panel;
	}

	/**
	 * Runs one script command: cmd[0] is the opcode and the rest are arguments. targeted enables
	 * pop-up announcements, flag is the script name used to fill text, table holds the values that
	 * reference arguments read, and args is the whole script the command came from. Returns the
	 * panel it opened, or null.
	 */
	private FacilityPanel executeCommand(int[] cmd, boolean targeted,
			String flag, int[] table, int[][] args) {
		Vector<Unit> targets = null;
		FacilityPanel result = null;

		if ((cmd == null) || (cmd.length == 0)) {
			return null;
		}

		int opcode = cmd[0];

		// Resolve references into the table
		int[] resolved = new int[cmd.length];
		System.arraycopy(cmd, 0, resolved, 0, resolved.length);
		for (int i = 1; i < resolved.length; i++) {
			// Arguments from Integer.MIN_VALUE up to MIN_VALUE + 99 are references, so MIN_VALUE +
			// 2 is replaced by table[2]. table must be non-null whenever such an argument appears.
			if (resolved[i] <= -2147483549) {
				int tableIndex = resolved[i] - Integer.MIN_VALUE;
				resolved[i] = table[tableIndex];
			}
		}

		switch (opcode) {
		// --- 0: Cash ---------------------------------------------------
		case 0:
			// Cash moves are recorded in history column 6, spending in row 1 and gains in row 0,
			// before the balance changes.
			if (resolved[1] < 0) {
				this.addHistory(1, 6, (-resolved[1]));
			} else {
				this.addHistory(0, 6, resolved[1]);
			}
			if (resolved[1] < 0) {
				spend((-resolved[1]));
			} else {
				addCash(resolved[1]);
			}
			break;

		// --- 1: Story event --------------------------------------------
		case 1:
			// The script name becomes the event's name text, and the current table is handed on as
			// the event script's table.
			result = this.startStoryEvent(resolved[1], flag, table);
			break;

		// --- 2: List panel ---------------------------------------------
		case 2: {
			String text = "";
			// Arguments after the panel id name Requirement.names entries. Each is formatted with
			// the script name and they are joined by tabs; with no such arguments the script name
			// itself is the text.
			if (resolved.length > 2) {
				for (int i = 2; i < resolved.length; i++) {
					if (i != 2) {
						text += "\t";
					}
					text += StringUtil.format(Requirement.names[resolved[i]],
							flag);
				}
			} else {
				text = flag;
			}
			result = FacilityPanel.createFromTable(resolved[1], text);
			this.openPanel(result);
		}
			break;

		// --- 3: Listing / new issue notice -----------------------------
		case 3: {
			// A fixed localized notice opens first, then the listing panel for resolved[1].
			FacilityPanel notice = FacilityPanel.parseRecord(LocaleStrings
					.localize("\uff78\uff99\uff70\uff7d\uff9e\uff74\uff78\uff7d\uff8c\uff9f\uff9a\uff7d\u6700\u65b0\u53f7\n\u304c\u767a\u884c\u3055\u308c\u307e\u3057\u305f"));
			this.openPanel(notice);
			result = FacilityPanel.createListing(resolved[1], flag);
			this.openPanel(result);
		}
			break;

		// --- 4: Record panel -------------------------------------------
		case 4: {
			String text = "";
			if (resolved.length > 2) {
				for (int i = 2; i < resolved.length; i++) {
					if (i != 2) {
						text += "\t";
					}
					text += StringUtil.format(Requirement.names[resolved[i]],
							flag);
				}
			} else {
				text = flag;
			}
			result = FacilityPanel.fromRecords(characterNames[resolved[1]], text);
			this.openPanel(result);
		}
			break;

		// --- 6: Obtain item --------------------------------------------
		case 6: {
			// The amount defaults to 1 when no second argument is given. Kind2 2 adds the amount
			// to the flag named by the first item slot. A facilityKind of 138 only activates the unit
			// and ends the command without adding anything.
			int amount = 1;
			if (2 < resolved.length) {
				amount = resolved[2];
			}
			if (this.items[resolved[1]].category == 2) {
				int[][] slots = this.items[resolved[1]].itemSlots;
				this.flags[slots[0][1]] += amount;
			} else {
				if (this.items[resolved[1]].facilityKind == 138) {
					if (this.items[resolved[1]].fatigue == 0) {
						this.items[resolved[1]].activate(1);
					}
					break;
				}
				this.items[resolved[1]].actionPoints += amount;
				if (this.items[resolved[1]].fatigue == 0) {
					this.items[resolved[1]].activate(1);
				}
			}
			// A fourth argument of 1 announces through story event 179 with the name and amount;
			// otherwise a targeted command shows a stage line. The facilityKind 138 path has
			// already left the switch and announces nothing.
			if ((3 < resolved.length) && (resolved[3] == 1)) {
				this.startStoryEvent(
						179,
						this.items[resolved[1]].name + "\t"
								+ String.valueOf(amount), null);
			} else if (targeted) {
				this.startStage(2, BaseScene.localizeFormat(
						"『<co=000080><0></co>』を<1>個入手",
						this.items[resolved[1]].name + "\t" + amount));
			}
		}
			break;

		// --- 8: Group Panel --------------------------------------------
		case 8: {
			// The tile kind's flag count rises by the fourth argument, or by 1 without one.
			if (3 < resolved.length) {
				this.flags[resolved[1]] += resolved[3];
			} else {
				this.flags[resolved[1]]++;
			}
			// Mode 2 always opens panel 17 with the count. Mode 1, or no mode, opens it only while
			// the tile kind is still state 0, which is before the setState(1) that follows.
			if ((2 < resolved.length) && (resolved[2] == 2)) {
				UnitDef def = this.tileKinds[resolved[1]];
				result = new FacilityPanel(17);
				result.building = def;
				result.columnCount = 1;
				result.count = 3 < resolved.length ? resolved[3] : 1;
				this.openPanel(result);
			} else if (((resolved.length <= 2) || (resolved[2] == 1))
					&& (this.tileKinds[resolved[1]].state == 0)) {
				UnitDef def = this.tileKinds[resolved[1]];
				result = new FacilityPanel(17);
				result.building = def;
				this.openPanel(result);
			}
			this.tileKinds[resolved[1]].setState(1);
			// Story event 190 runs once, for the first kind-1 tile kind obtained.
			if (!this.hasEventRun(190)
					&& (this.tileKinds[resolved[1]].kind == 1)) {
				this.startStoryEvent(190,
						this.tileKinds[resolved[1]].name, null);
			}
		}
			break;

		// --- 9: Facility Panel ------------------------------------------
		case 9: {
			result = FacilityPanel.ofIndex(resolved[1]);
			this.openPanel(result);
		}
			break;

		// --- 10: Set flag bits -------------------------------------------
		case 10:
			// Bits of gameRecord.ints[6] read elsewhere in this class: 2 enables restock
			// announcements, 4 marks the first city unlock, and 16 is set by command 38.
			this.gameRecord.ints[6] |= resolved[1];
			break;

		// --- 11: Clear flag bits -----------------------------------------
		case 11:
			this.gameRecord.ints[6] = BitOps.andNotInt(this.gameRecord.ints[6],
					resolved[1]);
			break;

		// --- 12: Recruit characters ----------------------------------
		case 12: {
			Vector<Integer> recruits = new Vector<Integer>();
			boolean wasRecruited = false;
			for (int i = 1; i < resolved.length; i++) {
				wasRecruited = this.characters[resolved[i]].hasFlag(4096);
				// Only units still on side 0 are recruited; units on any other side are skipped.
				if (this.characters[resolved[i]].side == 0) {
					recruits.addElement(new Integer(resolved[i]));
				}
			}
			// Recruit all eligible units
			for (int i = 0; i < recruits.size(); i++) {
				int idx = recruits.elementAt(i).intValue();
				this.characters[idx].setSide(1);
			}
			// Show the dialog unless the last unit has flag 4096
			if ((recruits.size() > 0) && !wasRecruited) {
				result = new FacilityPanel(29);
				result.ids = new int[recruits.size()];
				for (int i = 0; i < result.ids.length; i++) {
					result.ids[i] = recruits.elementAt(i)
							.intValue();
				}
				// The panel uses one column when the script running this command is the
				// unlockCosts table of a level-1 investment, compared by reference.
				boolean isLevel1 = false;
				if (args != null) {
					for (int i = 0; (i < this.investments.length) && !isLevel1; i++) {
						if ((this.investments[i].level == 1)
								&& (this.investments[i].unlockCosts == args)) {
							isLevel1 = true;
						}
					}
				}
				if (isLevel1) {
					result.columnCount = 1;
				}
				this.openPanel(result);
			}
		}
			break;

		// --- 15: Restock item ----------------------------------------
		case 15:
			// The stock rises only when an amount is given and the stock is not -1.
			if ((2 < resolved.length) && (this.items[resolved[1]].stock != -1)) {
				this.items[resolved[1]].stock += resolved[2];
			}
			// An item with fatigue 0 is restocked through restockItem, which also runs its script.
			if (this.items[resolved[1]].fatigue == 0) {
				this.restockItem(resolved[1], targeted);
			} else if (targeted && BitOps.testBits(this.gameRecord.ints[6], 2)) {
			}
			break;

		// --- 18: Unlock city ---------------------------------------------
		case 18:
			// The unlock is announced unless the second argument is 1.
			this.unlockCity(resolved[1],
					targeted && ((2 >= resolved.length) || (resolved[2] != 1)));
			break;

		// --- 23: Raise level of matching units ---------------------------
		case 23:
			// Fall through to 24
		case 24: {
			targets = new Vector<Unit>();
			for (int i = 0; i < this.characters.length; i++) {
				Unit unit = this.characters[i];
				// Only units that can act and are not on side 0 match. The first argument selects
				// the test: below 1000 the kind, 1000 to 3999 the home port, 4000 to 4999 the
				// class, each compared with the value modulo 1000. So 2003 matches home port 3.
				if (unit.canAct() && (unit.side != 0)) {
					if (resolved[1] < 1000) {
						// Match by id
						if (unit.kind == (resolved[1] % 1000)) {
							targets.addElement(unit);
						}
					} else if (resolved[1] < 4000) {
						// Match by type
						if (unit.homePort == (resolved[1] % 1000)) {
							targets.addElement(unit);
						}
					} else if (resolved[1] < 5000) {
						// Match by category
						if (unit.classId == (resolved[1] % 1000)) {
							targets.addElement(unit);
						}
					}
				}
			}
			for (int i = 0; i < targets.size(); i++) {
				Unit unit = targets.elementAt(i);
				if (opcode == 23) {
					// Opcode 23 raises currentDef by the second argument, capped at 100.
					unit.currentDef = min(unit.currentDef + resolved[2], 100);
				}
			}
		}
			break;

		// --- 25: Accumulate counter A ------------------------------------
		case 25:
			this.gameRecord.ints[23] += resolved[1];
			break;

		// --- 26: Accumulate counter B and reset the next counter -----
		case 26:
			this.gameRecord.ints[24] += resolved[1];
			this.gameRecord.ints[25] = 0;
			break;

		// --- 27/28: Append entries to the record list -------------------
		case 27:
			// Fall through to 28
		case 28:
			// Each argument becomes an entry 0&id (opcode 27) or 1&id (opcode 28), separated by
			// commas: 27 with 5 and 6 on an empty list gives 0&5,0&6.
			for (int i = 1; i < resolved.length; i++) {
				if (this.gameRecord.strings[1].length() > 0) {
					this.gameRecord.strings[1] += ",";
				}
				if (opcode == 27) {
					this.gameRecord.strings[1] += "0&" + resolved[i];
				} else {
					this.gameRecord.strings[1] += "1&" + resolved[i];
				}
			}
			break;

		// --- 29: Adjust group values -------------------------------------
		case 29: {
			UnitDef def = this.tileKinds[resolved[1]];
			// Sub-field 0 changes hpBonus and 1 changes attackBonus; neither goes below 0.
			if (resolved[2] == 0) {
				def.hpBonus = maxOf((def.hpBonus + resolved[3]), 0);
			} else if (resolved[2] == 1) {
				def.attackBonus = maxOf((def.attackBonus + resolved[3]), 0);
			} else if (resolved[2] < 1000) {
			}
		}
			break;

		// --- 30: Add to counter ------------------------------------------
		case 30:
			this.gameRecord.ints[34] += resolved[1];
			break;

		// --- 31: Add to counter ------------------------------------------
		case 31:
			this.gameRecord.ints[35] += resolved[1];
			break;

		// --- 32: Set mode values -----------------------------------------
		case 32:
			// ints[55] gets the first argument and ints[74] the second, or 0 when there is none.
			this.gameRecord.ints[55] = resolved[1];
			this.gameRecord.ints[74] = 0;
			if (2 < resolved.length) {
				this.gameRecord.ints[74] = resolved[2];
			}
			break;

		// --- 33: Expand party roster (frame slots) -----------------------
		case 33: {
			// The roster grows by one slot and new slots start at -1. gameRecord.ints[67] must be at
			// least the current slot count after the increment, or the copy throws.
			this.gameRecord.ints[67]++;
			int[] newSlots = new int[this.gameRecord.ints[67]];
			for (int i = 0; i < newSlots.length; i++) {
				newSlots[i] = -1;
			}
			System.arraycopy(this.activeSlots, 0, newSlots, 0,
					this.activeSlots.length);
			this.activeSlots = newSlots;
		}
			break;

		// --- 34: Log a payment of 10000 --------------------------------
		case 34:
			// Appends a tab-separated amount to logText and replaces the table with {10000}, so
			// later references to entry 0 in the same script read 10000.
			if (this.logText.length() > 0) {
				this.logText += "\t";
			}
			this.logText += BaseScene.formatYen(10000L);
			this.attackSlots = new int[] { (2500 * 4) };
			break;

		// --- 35: Build formation -----------------------------------------
		case 35:
			result = this.buildFormation(this.ports[resolved[1]]);
			break;

		// --- 36: Facility panel ----------------------------------------
		case 36: {
			Facility entry = this.investments[resolved[1]];
			result = new FacilityPanel(43);
			result.investment = entry;
			this.openPanel(result);
		}
			break;

		// --- 37: Panel from a table record -------------------------------
		case 37: {
			String text = "";
			if (resolved.length > 1) {
				for (int i = 1; i < resolved.length; i++) {
					if (i != 1) {
						text += "\t";
					}
					text += StringUtil.format(Requirement.names[resolved[i]],
							flag);
				}
			} else {
				text = flag;
			}
			// The code of the running script's table chooses which message source is used; the
			// text built from the arguments fills it.
			int tableIndex = findTableIndex(args);
			// The thousands part of the index chooses the field and the last three digits choose
			// the entry. For example, 4012 reads effectTwo of investments[12]. If no range matches,
			// entry stays null and no panel opens.
			int slot = tableIndex % 1000;
			String entry = null;
			if ((3000 <= tableIndex) && (tableIndex < 4000)) {
				entry = this.investments[slot].messageOne;
			}
			if ((4000 <= tableIndex) && (tableIndex < 5000)) {
				entry = this.investments[slot].messageTwo;
			}
			if ((5000 <= tableIndex) && (tableIndex < 6000)) {
				entry = this.investments[slot].messageThree;
			}
			if ((6000 <= tableIndex) && (tableIndex < 7000)) {
				entry = this.investments[slot].messageFour;
			}
			if ((7000 <= tableIndex) && (tableIndex < 8000)) {
				entry = this.investments[slot].messageFive;
			}
			if ((7000 <= tableIndex) && (tableIndex < 8000)) {
				entry = this.investments[slot].messageFive;
			}
			if ((9000 <= tableIndex) && (tableIndex < 10000)) {
				entry = this.excursions[slot].message;
			}
			if (entry != null) {
				result = FacilityPanel.parseRecordWith(entry, text);
				this.openPanel(result);
			} else {
				result = null;
			}
		}
			break;

		// --- 38: Special actions chosen by the first argument -----------
		case 38:
			if (resolved[1] == 0) {
				// Count ports not in state 2 with low affinity to the
				// current unit's port
				Unit unit = this.characters[this.gameRecord.ints[8]];
				int qualified = 0;
				for (int i = 0; i < this.ports.length; i++) {
					// A port qualifies when it is not in state 2 and the unit's home port has an
					// affinity below 10 to it.
					if ((this.ports[i].state != 2)
							&& (this.ports[(unit.homePort)].slotIds[i] < 10)) {
						qualified++;
					}
				}
				if (qualified > 0) {
					this.buildFormation(this.ports[(unit.homePort)]);
					this.startStoryEvent(217, null, null);
				} else if (!this.hasEventRun(218)) {
					this.startStoryEvent(218, null, null);
				} else if (!this.hasEventRun(219)) {
					this.startStoryEvent(219, null, null);
				} else if (!this.hasEventRun(220)) {
					this.startStoryEvent(220, null, null);
				}
			} else if (resolved[1] == 1) {
				result = new FacilityPanel(41);
				// The last port is set to state 2. The panel is given the count of the ports
				// before it.
				this.ports[(this.ports.length - 1)]
						.setState(2);
				result.columnCount = this.ports.length - 1;
				result.count = 1;
				this.openPanel(result);
			} else if (resolved[1] == 2) {
				this.gameRecord.ints[6] |= 16;
			} else if (resolved[1] == 3) {
				this.gameRecord.ints[80]++;
			}
			break;

		default:
			break;
		}
		return result;
	}

	public SpriteBank commonSprites;
	public SpriteBank bodySprites;
	public SpriteBank headSprites;
	public SpriteBank residentSprites;
	public SpriteBank gameSprites;
	public SpriteBank gadgetSprites;
	public SpriteBank emblemSprites;
	public SpriteBank chipSprites;
	public int[] awardRanks;
	public int[] awardCaps;
    public Canvas[] routeShips;
    public Image[] routeSlots;
    /**
     * Input manager taken in getInstance; renderTiles, checkFlags, beginOffscreen and loadStage
     * use it.
     */
    private static InputManager hudPanel = null;

	/**
	 * A null vector is written as count -1, which readEntries reads back as null.
	 */
	private static void writeItems(OutputStream out, Vector items) throws IOException {
		if (items == null) {
			DataStreams.writeInt(out, -1);
		} else {
			DataStreams.writeInt(out, items.size());
			for (int i = 0; i < items.size(); i++)
				((BattleUnit) items.elementAt(i)).writeTo(out);
		}
	}

	/**
	 * rgb selects a column of frames. The source x moves right by rgb frame widths when that
	 * column lies inside the image, otherwise column 0 is used; with frame width 44 and rgb 2 the
	 * image must be wider than the frame's x plus 132.
	 */
	private static void drawTile(Canvas g, int x, int y, Sprite set, Image[] images, int idx, int vsw, int rgb) {
		int[] data = set.getFrameData(idx, vsw);
		Image image = images[data[1]];
		if (data[2] + data[4] * rgb + data[4] < image.getWidth()) {
			g.drawRegion(image, data[6] + x, data[7] + y, data[2] + data[4] * rgb, data[3], data[4], data[5]);
		} else {
			g.drawRegion(image, data[6] + x, data[7] + y, data[2], data[3], data[4], data[5]);
		}
	}

	public static boolean canShowCursor(Scene scene) {
		GameLoop gameLoop = GameLoop.getInstance();
		return gameLoop.containsScene(gameLoop.getState(), scene);
	}

	/**
	 * Layout is the length, then each value, as readIntArray expects.
	 */
	private static byte[] serializeInts(int[] values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataStreams.writeInt(bytes, values.length);
		for (int i = 0; i < values.length; i++)
			DataStreams.writeInt(bytes, values[i]);
		byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}

	/**
	 * Vectorの要素をユニット配列に変換
	 */
	public static MapUnit[] toUnitArray(Vector units) {
		MapUnit[] mapUnits = new MapUnit[units.size()];
		for (int i = 0; i < mapUnits.length; i++)
			mapUnits[i] = (MapUnit) units.elementAt(i);
		return mapUnits;
	}

	/**
	 * フォーマット文字列からintの二次元配列を生成する。
	 */
	public static int[][] parseIntTable(String src) {
		String[] parts = StringUtil.split(src, "&");
		int[][] table = new int[parts.length][];
		for (int i = 0; i < table.length; i++)
			table[i] = parseIntList(parts[i]);
		return table;
	}

	/**
	 * 2つの値の最小値を計算
	 */
	public static int min(int a, int b) {
		return a <= b ? a : b;
	}

	public static int scaleDelta(int a, int b, int military) {
		return a * 6 - b * 6;
	}

	private void setBestCash(long cash) {
		state.longs[2] = cash;
	}

	/**
	 * フォーマット文字列からintの三次元配列を生成する。
	 */
	public static int[][][] parseNestedTable(String src) {
		String[] parts = StringUtil.split(src, "@");
		int[][][] table = new int[parts.length][][];
		for (int i = 0; i < table.length; i++)
			table[i] = parseIntTable(parts[i]);
		return table;
	}

	/**
	 * Isometric x: each column moves 22 pixels right and each row 22 pixels left. With
	 * cellScreenY, cell (3, 1) lands at (44, 44).
	 */
	public static int cellScreenX(int a, int b) {
		return a * 22 - b * 22;
	}

	/**
	 * 施設の解放処理
	 */
	private void unlockCity(int cityIndex, boolean showMessage) {
		if (this.investments[cityIndex].state == 0) {
			if (this.investments[cityIndex].resourceCost.length > 0) {
				this.gameRecord.ints[8] = this.investments[cityIndex].unlockLevel != -1
						? this.investments[cityIndex].unlockLevel
						: this.investments[cityIndex].priority;
				runScript(this.investments[cityIndex].resourceCost, true, null, null, 0);
			}
			if (showMessage)
				startStage(0,
						BaseScene.localizeFormat("投資『<co=008000><0></co>』が追加", this.investments[cityIndex].name));
		}
		this.investments[cityIndex].setState(1);
		// Cities 0 and 1 never trigger story event 177; the first other city does, and bit 4 keeps
		// it from repeating.
		if (!BitOps.testBits(this.gameRecord.ints[6], 4) && cityIndex != 0 && cityIndex != 1) {
			startStoryEvent(177, null, null);
			this.gameRecord.ints[6] |= 4;
		}
		// Once bit 4 is set, unlocking a city also recruits its unlockLevel character if that
		// character is still on side 0.
		if (BitOps.testBits(this.gameRecord.ints[6], 4)) {
			int i = this.investments[cityIndex].unlockLevel;
			if (i != -1 && this.characters[i].side == 0)
				this.characters[i].setSide(1);
		}
	}

	/**
	 * Every part with an image index of 0 or more is drawn from gadgetSprites.images[order], not
	 * from the image the part names.
	 */
	private void drawDecor(Canvas g, int x, int y, int order, int set, int idx) {
		int[][] data = gadgetSprites.sprites[set].getParts(idx);
		for (int i = 0; i < data.length; i++) {
			int[] d = data[i];
			if (d[1] >= 0) {
				int drawX = x + d[6];
				g.drawRegion(gadgetSprites.images[order], drawX, d[7] + y, d[2], d[3], d[4], d[5]);
			}
		}
	}

	/**
	 * 2つの値のオフセット計算
	 */
	public static int cellScreenY(int a, int b) {
		return b * 11 + a * 11;
	}

	/**
	 * 種類ごとの揺れ方に応じて値を補正
	 */
	public static int adjustForTerrain(int value, int terrainType, int tick) {
		if (terrainType < effectNames.length) {
			int arg = cellOffsets[terrainType][0];
			if (arg == 1) {
				if (tick < 16)
					value -= tick / 4 % 2;
			} else if (arg == 4) {
				value -= tick / 4 % 2;
			} else if (arg == 2) {
				value -= Interpolation.interpolate(0, 3, 3, tick, 0);
			} else if (arg == 3) {
				value += Interpolation.interpolate(0, 3, 3, tick, 0);
			}
		}
		return value;
	}

	/**
	 * 季節を計算
	 */
	public static int monthToSeason(int value) {
		int currentMonth = value + 1;
		int returnSeason = 3;
		if (3 <= currentMonth && currentMonth <= 5)
			returnSeason = 0;
		else if (6 <= currentMonth && currentMonth <= 8)
			returnSeason = 1;
		else if (9 <= currentMonth && currentMonth <= 11)
			returnSeason = 2;
		return returnSeason;
	}

	/**
	 * 中心座標の取得
	 */
	public static int centerOffset(int width, int x) {
		return x - width / 2;
	}

	/**
	 * 通信状態メッセージの取得
	 */
	public static String getNetworkMessage() {
		return HttpClient.getErrorMessage() != null ? HttpClient.getErrorMessage() : "通信を許可し電波状況\nを確認して下さい";
	}

	/**
	 * 6時間単位の値と刻みから秒数を求める
	 */
	public static int toClockSeconds(int quarter, int ticks) {
		return quarter % 4 * 21600 + 0 + ticks / 4;
	}

	/**
	 * sinに倍率を掛けて四捨五入
	 */
	public static int roundScaled(int a, int max) {
		float adjustAngle = FloatMath.sinDegrees(a) * max;
		return adjustAngle == 0.0F ? 0 : (adjustAngle >= 0.0F ? 1 : -1) * (int) (FloatMath.abs(adjustAngle) + 0.5F);
	}

	/**
	 * 種別4のシーンのうち不要になったものを取り除く
	 */
	public static boolean clearPendingEvents() {
		GameLoop gameLoop = GameLoop.getInstance();
		for (int i = gameLoop.size() - 1; i >= 0; i--) {
			Scene scene = gameLoop.getScene(i);
			if (scene.getType() == 4) {
				FacilityPanel panel = (FacilityPanel) scene;
				if (panel.isSubMenu())
					gameLoop.remove(panel);
			}
		}
		return true;
	}

	/**
	 * 夜間（5時前または21時以降）か判定
	 */
	public static boolean isNightTime(int seconds) {
		int hours = seconds / 3600;
		return hours < 5 || 21 <= hours;
	}

	/**
	 * Groups category values: 0 to 3 and 22 give 3; 8, 9, 23 and 24 give 0; 4 to 7 give 1; 10 and
	 * 11 give 2; any other value gives -1.
	 */
	public static int getLevelCategory(int categoryValue) {
		return categoryValue == 0
				|| categoryValue == 1
				|| categoryValue == 2
				|| categoryValue == 3
				|| categoryValue == 22 ? 3
						: categoryValue == 8
								|| categoryValue == 9
								|| categoryValue == 23
								|| categoryValue == 24 ? 0
										: categoryValue == 4
												|| categoryValue == 5
												|| categoryValue == 6
												|| categoryValue == 7 ? 1
														: categoryValue == 10 || categoryValue == 11 ? 2 : -1;
	}

	/**
	 * Types 1 to 5 map to ids 45 to 49 and type 6 to 44, the same ids updateEventStates checks;
	 * other types give -1.
	 */
	public static int getMenuId(int type) {
		return type == 1 ? 45
				: type == 2 ? 46
						: type == 3 ? 47 : type == 4 ? 48 : type == 5 ? 49 : type == 6 ? 44 : -1;
	}

	/**
	 * コードの分類
	 */
	private static int classifyCode(int code) {
		return code != -1 ? (code != 11 & code != 10 ? 0 : 1) | (code != 1 ? 0 : 2)
				| (code != 12 & code != 13 ? 0 : 3)
				| (32 > code || code > 34 ? 0 : 4) : -1;
	}

	public static int getMapWidth() {
		return 880;
	}

	/**
	 * 編成内の行動可能なユニットの値から段階数を数える
	 */
	private int countUnits(int index) {
		Trait deck = ports[index];
		int count = 0;
		for (int i = 0; i < deck.memberIds.length; i++) {
			Unit unit = characters[deck.memberIds[i]];
			if (!unit.canAct() || unit.side == 0)
				continue;
			int hitpoints = unit.currentDef;
			int step = 0;
			while (step < hitpoints) {
				hitpoints -= step;
				step += 3;
				count++;
			}
		}
		return count;
	}

	public static int getMapHeight() {
		return 770;
	}

	/**
	 * 進行度の計算（千分率）
	 */
	public final int getDayProgress() {
		// The window runs from the start time to the next 05:00. A start before 05:00 (18000)
		// is pushed forward a day first, so the span stays positive. Example: a start of
		// 64800 (18:00) gives 86400 - 64800 + 18000 = 39600 seconds.
		int startClockSeconds = this.gameRecord.ints[52];
		if (startClockSeconds < 18000)
			startClockSeconds += 86400;
		int windowSeconds = 86400
				- startClockSeconds
				+ 18000;

		int currentClockSeconds = getClockSeconds();
		if (currentClockSeconds < this.gameRecord.ints[52])
			currentClockSeconds += 86400;
		return (currentClockSeconds - this.gameRecord.ints[52]) * 1000 / windowSeconds;
	}

	/**
	 * 種別2の編成数を数える
	 */
	public final int countSpecialUnits() {
		int count = 0;
		int i = 0;
		while (i < ports.length) {
			if (ports[i].kind == 2)
				count++;
			i++;
		}
		return count;
	}

	public final BattleUnit findCommandEntry() {
		Vector effects = maps[1].effectsByLayer[2];
		for (int i = 0; i < effects.size(); i++) {
			BattleUnit obj = (BattleUnit) effects.elementAt(i);
			if (obj.state == 11)
				return obj;
		}
		return null;
	}

	public final int getCurrentPort() {
		return this.activeSlots[0];
	}

	/**
	 * 選択中の値が現在の値と一致するか
	 */
	public final boolean isCruise() {
		return this.activeSlots[0] == this.gameRecord.ints[42];
	}

	public final boolean isNightMode() {
		return this.gameRecord.ints[68] == 1;
	}

	public final void initInfoPanel() {
		if (this.routeSlots == null) {
			this.routeSlots = new Image[3];
			this.routeShips = new Canvas[3];
		}
		int i = 0;
		while (true) {
			if (i >= this.routeSlots.length)
				break;
			this.routeSlots[i] = Image.create(176, 154, false);
			this.routeShips[i] = this.routeSlots[i].getCanvas();

			i++;
		}
		renderTiles();
	}

	/**
	 * 背景タイルを各バッファに描画
	 */
	public final void renderTiles() {
		if (this.routeSlots == null || this.routeSlots[0] == null)
			return;

		int vsw = this.gameRecord.ints[68] == 1 && isNightTime(getClockSeconds()) ? 1 : 0;
		boolean hookableFlag = hudPanel.isEnabled();
		hudPanel.setEnabled(false);
		try {
			for (int cycle = 0; cycle < this.routeSlots.length; cycle++) {
				Image image = this.routeSlots[cycle];
				Canvas g = this.routeShips[cycle];
				g.setColor(Canvas.rgb(255, 0, 255));
				g.setClip(0.0F, 0.0F, image.getWidth(), image.getHeight());
				int colX = 0;
				for (int y = -10; y < image.getHeight(); y += 11) {
					for (int x = colX; x < image.getWidth(); x += 44) {
						Sprite set = this.chipSprites.sprites[this.tileKinds[5].spriteId];
						Image[] images = this.chipSprites.images;
						int[][] data = set.getParts(vsw);
						for (int i = 0; i < data.length; i++) {
							int[] d = data[i];
							Image frame = images[d[1]];
							frame.getWidth();
							g.drawRegion(frame, d[6] + x, d[7] + y, d[2] + d[4] * cycle, d[3], d[4], d[5]);
						}
					}
					colX = colX == 0 ? -22 : 0;
				}
			}
		} finally {
			hudPanel.setEnabled(hookableFlag);
		}
	}

	public final int getBackgroundColor() {
		return isNightTime(getClockSeconds()) && isNightMode() ? Canvas.rgb(14, 57, 80) : Canvas.rgb(59, 210, 253);
	}

	public final int getTotalCost() {
		int expSave = 0;
		for (int ai = 0; ai < this.awardRanks.length; ai++) {
			// Each awardRanks entry indexes a row of rankRewards, and this sums the first column
			// of those rows.
			expSave += rankRewards[this.awardRanks[ai]][0];
		}
		return expSave;
	}

	public final int getTotalCostScaled() {
		return getTotalCost() * 10000;
	}

    public int[] costs;
    public int phaseIndex;
    public int reporterIndex;
    public int[] roomCounts;
    public SaveState[] dialogs;

    public final String buildSceneText() {
        int engaged = 0;
        SaveState sc = dialogs[1];
        Unit reporter = characters[reporterIndex];
        String intro = LocaleStrings.localize("\u3000\u4eca\u56de\u306f");
        String text;
        // gameRecord.ints[0] picks the opening phrase: 0 or below gives the fixed first-time phrase, 1
        // picks from two, 2 or more picks from eight. randomInt(n) is used as an index, so it must
        // return a value in 0..n-1.
        if (gameRecord.ints[0] <= 0) {
            text = intro + LocaleStrings.localize("\u65b0\u3057\u304f\u5c31\u822a\u3092\u59cb\u3081\u305f");
        } else if (gameRecord.ints[0] < 2) {
            String[] opt = {LocaleStrings.localize("\u65b0\u9032\u6c17\u92ed\u306e"),
                    LocaleStrings.localize("\u5c06\u6765\u6709\u671b\u306a")};
            text = intro + opt[randomInt(opt.length)];
        } else {
            String[] opt = {LocaleStrings.localize("\u6700\u8fd1\u6ce8\u76ee\u3092\u96c6\u3081\u3066\u3044\u308b"),
                    LocaleStrings.localize("\u3059\u3063\u304b\u308a\u304a\u99b4\u67d3\u307f\u3068\u306a\u3063\u305f"),
                    LocaleStrings.localize("\u8a71\u984c\u306b\u4e8b\u6b20\u304b\u306a\u3044"),
                    LocaleStrings.localize("\u7740\u5b9f\u306b\u30d5\u30a1\u30f3\u3092\u5897\u3084\u3057\u3066\u3044\u308b"),
                    LocaleStrings.localize("\u6700\u8fd1\u8a71\u984c\u306e"),
                    LocaleStrings.localize("\u8272\u3005\u3068\u5642\u304c\u7d76\u3048\u306a\u3044"),
                    LocaleStrings.localize("\u696d\u754c\u6ce8\u76ee\u306e"),
                    LocaleStrings.localize("\u7686\u69d8\u3054\u5b58\u3058\u306e")};
            text = intro + opt[randomInt(opt.length)];
        }

        // journey
        String visit = (costs[phaseIndex] == 0
                ? text
                + BaseScene.localizeFormat("<co=3c64c8><0></co>\u3078\u3001<1>\u306e\u5be9\u67fb\u3068\u3057\u3066\u521d\u3081\u3066\u8a2a\u308c\u307e\u3057\u305f\u3002",
                gameRecord.strings[0] + "\t" + awards[phaseIndex].name)
                : costs[phaseIndex] < 5
                ? text
                + BaseScene.localizeFormat("<co=3c64c8><0></co>\u3078\u3001<1>\u306e\u5be9\u67fb\u306b\u884c\u3063\u3066\u304d\u307e\u3057\u305f\u3002",
                gameRecord.strings[0] + "\t" + awards[phaseIndex].name)
                : text
                + BaseScene.localizeFormat("<co=3c64c8><0></co>\u3078\u3001<1>\u306e\u5be9\u67fb\u306b\u307e\u305f\u307e\u305f\u884c\u3063\u3066\u304d\u307e\u3057\u305f",
                gameRecord.strings[0] + "\t" + awards[phaseIndex].name)) + "\n";

        // stay
        int rooms = 0;
        for (int i = 0; i < roomCounts.length; i++) {
            rooms += roomCounts[i];
        }
        String body;
        if (rooms == 0) {
            body = visit + LocaleStrings.localize("\u3000\u3057\u304b\u3057\u3001\u6b8b\u5ff5\u306a\u4e8b\u306b\u90e8\u5c4b\u3092\u8ffd\u3044\u51fa\u3055\u308c\u3066\u3057\u307e\u3044\u307e\u3057\u305f\u3002\n\u3000\u90e8\u5c4b\u3092\u7528\u610f\u3057\u3066\u304f\u308c\u308b\u306e\u3092\u671f\u5f85\u3057\u3001\u3057\u3070\u3089\u304f\u3046\u308d\u3046\u308d\u3057\u3066\u3044\u305f\u306e\u3067\u3059\u304c\u3001\u3064\u3044\u306b\u305d\u306e\u6a5f\u4f1a\u306f\u8a2a\u308c\u307e\u305b\u3093\u3067\u3057\u305f\u3002\n\u3000\u79c1\u306f\u975e\u5e38\u306b\u6b8b\u5ff5\u306a\u6c17\u6301\u3061\u3067\u3044\u3063\u3071\u3044\u3067\u3059\u3002\n\u3000\u3088\u3063\u3066\u3001\u3053\u306e\u70b9\u6570\u3092\u4ed8\u3051\u307e\u3057\u305f\u3002\n\u3000\u95a2\u4fc2\u8005\u306b\u306f\u53cd\u7701\u3057\u3066\u9802\u304d\u305f\u3044\u3068\u601d\u3044\u307e\u3059\u3002\n");
        } else if (sc.cursor <= 0) {
            body = (phaseIndex == 3
                    ? visit
                    + LocaleStrings.localize("\u3000\u3057\u304b\u3057\u3001\u30c4\u30a2\u30fc\u306b\u53c2\u52a0\u3059\u308b\u4e8b\u304c\u51fa\u6765\u305a\u3001\u305d\u306e\u307e\u307e\u5e30\u3063\u3066\u6765\u307e\u3057\u305f\u3002\n\n")
                    : visit
                    + LocaleStrings.localize("\u3000\u3057\u304b\u3057\u3001\u5be9\u67fb\u5bfe\u8c61\u306e\u65bd\u8a2d\u304c\u898b\u3064\u304b\u3089\u305a\u3001\u305d\u306e\u307e\u307e\u5e30\u3063\u3066\u6765\u307e\u3057\u305f\u3002\n\n"))
                    + LocaleStrings.localize("\u3000\u5be9\u67fb\u54e1\u9577\u306b\u3053\u3063\u3066\u308a\u7d5e\u3089\u308c\u305f\u4e8b\u306f\u8a00\u3046\u307e\u3067\u3082\u3042\u308a\u307e\u305b\u3093\u3002\n");
        } else if (phaseIndex == 3) {
            // Phase 3 reads sc.counters[0] as an index into ports, so counters must be non-empty
            // here; score.variant must be in 0..11 to index the twelve impression sentences.
            Trait score = ports[sc.counters[0]];
            String guide = visit
                    + BaseScene.localizeFormat("\u3000\u30ac\u30a4\u30c9\u3055\u3093\u306b\u3064\u3044\u3066<co=3c64c8><0></co>\u3092\u89b3\u5149\u3057\u306b\u884c\u304d\u307e\u3057\u305f\u304c\u3001",
                    score.name);
            String impression = guide
                    + (new String[]{LocaleStrings.localize("\u5b9f\u306b\uff89\uff7d\uff80\uff99\uff7c\uff9e\uff6f\uff78\u3067\u7652\u3055\u308c\u307e\u3057\u305f\u3002"),
                    LocaleStrings.localize("\u3053\u3053\u3067\u306e\u98df\u4e8b\u306f\u975e\u5e38\u306b\u7f8e\u5473\u3067\u3057\u305f\u3002"),
                    LocaleStrings.localize("\u3053\u308c\u304c\u4f1d\u7d71\u304b\u3068\u3001\u6253\u3061\u306e\u3081\u3055\u308c\u307e\u3057\u305f\u3002"),
                    LocaleStrings.localize("\u30d3\u30eb\u304c\u51c4\u3044\u4e8b\u306b\u306a\u3063\u3066\u307e\u3057\u305f\u3002"),
                    LocaleStrings.localize("\u53f3\u3082\u5de6\u3082\u7d33\u58eb\u3060\u3089\u3051\u3067\u3057\u305f\u3002"),
                    LocaleStrings.localize("\u82b8\u8853\u7684\u306a\u90fd\u306a\u3060\u3051\u3042\u308a\u3001\u30d9\u30ec\u30fc\u5e3d\u304c\u5927\u4eba\u6c17\u3067\u3057\u305f\u3002"),
                    LocaleStrings.localize("\u5175\u58eb\u306b\u5b88\u3089\u308c\u305f\u5bae\u6bbf\u304c\u58ee\u5927\u3067\u3057\u305f\u3002"),
                    LocaleStrings.localize("\u30d0\u30b9\u304c\u30b9\u30ea\u30c3\u30d7\u3057\u3066\u6a2a\u8ee2\u3057\u305f\u6642\u306f\u9a5a\u304d\u307e\u3057\u305f\u3002"),
                    LocaleStrings.localize("\u4ed5\u4e8b\u3067\u6765\u305f\u306e\u306b\u30d0\u30ab\u30f3\u30b9\u3092\u697d\u3057\u3093\u3067\u3057\u307e\u3044\u307e\u3057\u305f\u3002"),
                    LocaleStrings.localize("\u4e09\u89d2\u9310\u306e\u5efa\u7bc9\u7269\u304c\u5999\u306b\u5370\u8c61\u306b\u6b8b\u308a\u307e\u3057\u305f"),
                    LocaleStrings.localize("\u967d\u6c17\u3067\u697d\u3057\u3044\u56fd\u3067\u3057\u305f\u3002"),
                    LocaleStrings.localize("\u306a\u3093\u3068\u3044\u3046\u304b\u2026\u4e0d\u601d\u8b70\u306a\u6240\u3067\u3057\u305f\u3002")})[score.duration]
                    + "\n";
            body = impression + BaseScene.formatCount("\u3000\u30ac\u30a4\u30c9\u3055\u3093\u306e\u6848\u5185\u3082\u4e0a\u624b\u3067\u3057\u305f\u306e\u3067\u3001\u4eca\u56de\u306f\u30c4\u30a2\u30fc\u306b<co=3c64c8><0></co>\u70b9\u3092\u4ed8\u3051\u3055\u305b\u3066\u9802\u304d\u307e\u3057\u305f\u3002\n\u3000\u6b21\u56de\u306e\u30c4\u30a2\u30fc\u3082\u697d\u3057\u307f\u3067\u3059\u3002\n",
                    sc.cursor);
        } else if (phaseIndex == 0) {
            String cabin = visit + BaseScene.localizeFormat("\u3000\u6848\u5185\u3055\u308c\u305f<co=3c64c8><0> <1></co>\u306f",
                    tileKinds[sc.typeId].name + "\t" + sc.name);
            int size = tileKinds[sc.typeId].gridIndex[0];
            if (size == 0) {
                cabin = cabin + LocaleStrings.localize("\u5c11\u3057\u72ed\u304b\u3063\u305f\u3067\u3059\u304c\u3001\u5feb\u9069\u306b\u904e\u3054\u305b\u307e\u3057\u305f\u3002");
            } else if (size == 1) {
                cabin = cabin + LocaleStrings.localize("\u3068\u3066\u3082\u5e83\u3005\u3068\u3057\u305f\u90e8\u5c4b\u3067\u3001\u5feb\u9069\u306b\u904e\u3054\u305b\u307e\u3057\u305f\u3002");
            } else if (size == 2) {
                cabin = cabin + LocaleStrings.localize("\u307e\u3055\u306b\uff9b\uff72\uff94\uff99\uff7d\uff72\uff70\uff84\u3068\u547c\u3076\u3079\u304d\u3082\u306e\u3067\u3001\u611f\u52d5\u7684\u3067\u3057\u305f\u3002");
            }
            String cabinLine = cabin + "\n";
            body = (sc.counters != null && sc.counters.length > 0 && sc.counters[0] == 0
                    ? cabinLine
                    + LocaleStrings.localize("\u3000\u30d0\u30eb\u30b3\u30cb\u30fc\u4ed8\u304d\u306a\u306e\u3082\u30dd\u30a4\u30f3\u30c8\u9ad8\u3044\u3067\u3059\u3002\n")
                    : cabinLine)
                    + BaseScene.formatCount("\u3000\u3088\u3063\u3066\u3001\u3053\u306e\u8239\u5ba4\u306b\u306f<co=3c64c8><0></co>\u70b9\u306e\u4fa1\u5024\u304c\u3042\u308b\u3068\u601d\u3044\u307e\u3059\u3002\n\u3000\u7686\u69d8\u3082\u4e57\u8239\u306e\u969b\u306b\u306f\u3001\u305c\u3072\u5229\u7528\u3057\u3066\u307f\u3066\u304f\u3060\u3055\u3044\u3002\n",
                    sc.cursor);
        } else {
            UnitDef g = tileKinds[sc.typeId];
            String scoreText;
            if (sc.turn > 0) {
                scoreText = visit + BaseScene.localizeFormat("\u3000\u8272\u3005\u3068\u898b\u3066\u56de\u3063\u305f\u306e\u3067\u3059\u304c\u3001\u76db\u308a\u4e0a\u304c\u3063\u3066\u3044\u308b\u6642\u306b\u884c\u3063\u305f<co=3c64c8><0> <1></co>\u306f\u7279\u306b\u7d20\u6674\u3089\u3057\u304f\u3001\u3053\u308c\u3060\u3051\u3067<co=3c64c8><2></co>\u70b9\u3092\u4ed8\u3051\u3066\u3057\u307e\u3044\u307e\u3057\u305f\u3002\n",
                        g.name + "\t" + sc.name + "\t" + sc.cursor);
            } else {
                scoreText = visit + BaseScene.localizeFormat("\u3000\u8272\u3005\u3068\u898b\u3066\u56de\u3063\u305f\u306e\u3067\u3059\u304c\u3001<co=3c64c8><0> <1></co>\u306f\u7279\u306b\u7d20\u6674\u3089\u3057\u304f\u3001\u3053\u308c\u3060\u3051\u3067<co=3c64c8><2></co>\u70b9\u3092\u4ed8\u3051\u3066\u3057\u307e\u3044\u307e\u3057\u305f\u3002\n",
                        g.name + "\t" + sc.name + "\t" + sc.cursor);
            }
            String detail;
            // A choice of -1 means no partner; any other value must be a valid index into characters.
            if (sc.choice != -1) {
                Unit c = characters[sc.choice];
                String along = scoreText + LocaleStrings.localize("\u3000\u7279\u306b\u3001");
                String partnerText;
                if (g.kind == 31) {
                    partnerText = along + BaseScene.localizeFormat("\u4e00\u7dd2\u306b\u30c6\u30cb\u30b9\u3092\u3057\u305f<co=3c64c8><0></co>\u3055\u3093\u3068\u306f\u3001",
                            c.name);
                } else if (g.kind == 133) {
                    partnerText = along + BaseScene.localizeFormat("\u4e00\u7dd2\u306b\u30db\u30fc\u30eb\u3067\u8e0a\u3063\u305f<co=3c64c8><0></co>\u3055\u3093\u3068\u306f\u3001",
                            c.name);
                } else if (g.kind == 77) {
                    partnerText = along + BaseScene.localizeFormat("\u4e00\u7dd2\u306b\u304a\u9152\u3092\u98f2\u307f\u306a\u304c\u3089\u5922\u3092\u8a9e\u308a\u5408\u3063\u305f<co=3c64c8><0></co>\u3055\u3093\u3068\u306f\u3001",
                            c.name);
                } else if (g.kind == 55) {
                    partnerText = along + BaseScene.localizeFormat("\u4e00\u7dd2\u306b\u6c57\u3092\u6d41\u3057\u305f<co=3c64c8><0></co>\u3055\u3093\u3068\u306f\u3001",
                            c.name);
                } else {
                    partnerText = along + BaseScene.localizeFormat("\u540c\u3058\u5e2d\u3067\u76db\u308a\u4e0a\u304c\u3063\u305f<co=3c64c8><0></co>\u3055\u3093\u3068\u306f\u3001",
                            c.name);
                }
                if (reporter.kind != c.kind && reporter.level == c.level && !c.hasFlag(4096) && !reporter.hasFlag(4096) && randomInt(4) == 0) {
                    partnerText = partnerText + LocaleStrings.localize("\u7d50\u5a5a\u3092\u524d\u63d0\u306b\u3057\u305f\u304a\u4ed8\u304d\u5408\u3044\u3092\u3055\u305b\u3066\u9802\u3044\u3066\u307e\u3059\u3002");
                    engaged = 1;
                }
                if (engaged == 0) {
                    if (Math.abs(reporter.level - c.level) == 2) {
                        partnerText = partnerText + LocaleStrings.localize("\u5e74\u306f\u96e2\u308c\u3066\u3044\u307e\u3059\u304c\u3001");
                    }
                    int roll = randomInt(3);
                    if (roll == 0) {
                        partnerText = partnerText + LocaleStrings.localize("\u305d\u306e\u5f8c\u53cb\u4eba\u3068\u3057\u3066\u4ed8\u304d\u5408\u3063\u3066\u3044\u307e\u3059\u3002");
                    } else if (roll == 1) {
                        partnerText = partnerText + LocaleStrings.localize("\u304a\u5bb6\u306b\u304a\u90aa\u9b54\u3059\u308b\u307b\u3069\u89aa\u3057\u304f\u306a\u308a\u307e\u3057\u305f\u3002");
                    } else if (roll == 2) {
                        partnerText = partnerText + LocaleStrings.localize("\u307e\u305f\u4e00\u7dd2\u306b\u4e57\u308b\u7d04\u675f\u3092\u3057\u3066\u5225\u308c\u307e\u3057\u305f\u3002");
                    }
                }
                String partnerLine = partnerText + "\n";
                detail = partnerLine + LocaleStrings.localize("\u3000\u4eca\u56de\u306e\u65c5\u306f\u5927\u5909\u601d\u3044\u51fa\u6df1\u3044\u3082\u306e\u3068\u306a\u308a\u307e\u3057\u305f\u3002\n");
            } else {
                String extra;
                if (sc.counters != null && sc.counters.length > 0) {
                    // One counter is picked at random and used as an index into items; category
                    // values 4 to 8 append a sentence and any other value leaves extra as the same
                    // object as scoreText.
                    Item c2 = items[sc.counters[randomInt(sc.counters.length)]];
                    if (c2.category == 6) {
                        extra = scoreText + BaseScene.localizeFormat("\u3000\u7279\u306b\u3001\u305f\u307e\u305f\u307e\u8aad\u3093\u3060<co=3c64c8><0></co>\u304c\u975e\u5e38\u306b\u8208\u5473\u6df1\u304b\u3063\u305f\u3067\u3059\u3002",
                                c2.name);
                    } else if (c2.category == 5) {
                        extra = scoreText + BaseScene.localizeFormat("\u3000\u7279\u306b\u3001<co=3c64c8><0></co>\u304c\u975e\u5e38\u306b\u7f8e\u5473\u3057\u304b\u3063\u305f\u3067\u3059\u3002",
                                c2.name);
                    } else if (c2.category == 4) {
                        extra = scoreText + BaseScene.localizeFormat("\u3000\u7279\u306b\u3001<co=3c64c8><0></co>\u304c\u975e\u5e38\u306b\u7f8e\u5473\u3057\u304b\u3063\u305f\u3067\u3059\u3002",
                                c2.name);
                    } else if (c2.category == 7) {
                        extra = scoreText + BaseScene.localizeFormat("\u3000\u7279\u306b\u3001<co=3c64c8><0></co>\u304c\u3084\u3081\u3089\u308c\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
                                c2.name);
                    } else if (c2.category == 8) {
                        extra = scoreText + BaseScene.localizeFormat("\u3000\u7279\u306b\u3001\u4e01\u5ea6\u3084\u3063\u3066\u3044\u305f<co=3c64c8><0></co>\u306b\u611f\u52d5\u3057\u307e\u3057\u305f\u3002",
                                c2.name);
                    } else {
                        extra = scoreText;
                    }
                } else {
                    extra = scoreText;
                }
                // reference check: differs only when a sentence was appended above
                if (scoreText != extra && (g.kind == 58 || g.kind == 59 || g.kind == 60)) {
                    extra = new StringBuilder().append(extra)
                            .append(randomInt(2) == 0
                            ? LocaleStrings.localize("\u4eca\u56de\u306f\u6b8b\u5ff5\u306a\u304c\u3089\u8ca0\u3051\u3066\u3057\u307e\u3044\u307e\u3057\u305f\u304c\u3002")
                            : LocaleStrings.localize("\u4eca\u56de\u306f\u904b\u826f\u304f\u5927\u52dd\u51fa\u6765\u307e\u3057\u305f\u3002"))
                            .toString();
                }
                detail = scoreText != extra ? extra + "\n" : extra;
            }
            body = detail + LocaleStrings.localize("\u3000\u4eca\u5ea6\u306f\u666e\u901a\u306e\u304a\u5ba2\u3068\u3057\u3066\u884c\u3063\u3066\u307f\u305f\u3044\u3068\u601d\u3044\u307e\u3059\u3002\n");
        }
        return body + "<co=3c64c8>" + StringUtil.truncate(characters[reporterIndex].name, 28) + "</co>";
    }

    public final BattleUnit[] collectEntries() {
        int i = 0;
        Vector v = new Vector<>();
        for (int j = 0; j < maps[0].effectsByLayer[1].size(); j++) {
            BattleUnit e = (BattleUnit) maps[0].effectsByLayer[1].elementAt(j);
            // From map 0 an entry is kept when hasFlag(4) is false or it has a target.
            if (!e.hasFlag(4) || e.target != null) {
                v.addElement(e);
            }
        }
        // Map 1 is read only when it exists and gameRecord.ints[45] is 3 or 4. Its entries are kept
        // when they have a target, or when hasFlag(4) is false and level is positive, which is
        // stricter than the rule for map 0.
        if (maps[1] != null && (gameRecord.ints[45] == 3 || gameRecord.ints[45] == 4)) {
            for (int j = 0; j < maps[1].effectsByLayer[1].size(); j++) {
                BattleUnit e = (BattleUnit) maps[1].effectsByLayer[1].elementAt(j);
                if (e.target != null) {
                    v.addElement(e);
                } else if (!e.hasFlag(4) && e.level > 0) {
                    v.addElement(e);
                }
            }
        }
        BattleUnit[] array = new BattleUnit[v.size()];
        for (; i < array.length; i++) {
            array[i] = (BattleUnit) v.elementAt(i);
        }
        return array;
    }

    public final int countEntries() {
        int i = 0;
        int n = 0;
        for (int j = 0; j < maps[0].effectsByLayer[1].size(); j++) {
            BattleUnit e = (BattleUnit) maps[0].effectsByLayer[1].elementAt(j);
            if (!e.hasFlag(4) || e.target != null) {
                n++;
            }
        }
        if (maps[1] != null && (gameRecord.ints[45] == 3 || gameRecord.ints[45] == 4)) {
            for (; i < maps[1].effectsByLayer[1].size(); i++) {
                BattleUnit e = (BattleUnit) maps[1].effectsByLayer[1].elementAt(i);
                if (e.target != null) {
                    n++;
                } else if (!e.hasFlag(4) && e.level > 0) {
                    n++;
                }
            }
        }
        return n;
    }

	public int[] cachedParams;
	public String deviceModel;
	public long[] timers;
	public int[] eventCounts;
	public Vector cargoList;
	public int[] itemCounts;
	public int[][] matrix;
	public int phase;
	public int[] bonusValues;
	public int[] flagCounts;
	public String scriptName;
	public Vector messages = new Vector<>();
	public Vector mapActors = new Vector<>();
	public Vector drawOps = new Vector<>();
	public Vector listF = new Vector<>();
	public Vector extraArrays;

	public final int countMatchingEntities(TileMap map, int mapIndex, int cellX, int cellY, int kind)
	{
		game.unit.Unit[][] tiles = map.getLayerTiles( mapIndex );
		MapUnit target;
		if ( tiles[cellY][cellX] != null )
		{
			target = tiles[cellY][cellX].getTile();
		}
		else
		{
			target = null;
		}
		Vector v = map.effects;
		if ( kind != -1 )
		{
			v = map.effectsByLayer[kind];
		}
		int num = 0;
		if ( v != null )
		{
			for ( int i = 0; i < v.size(); i++ )
			{
				BattleUnit gt = (BattleUnit) v.elementAt( i );
				if ( gt.actionX == -1 || gt == null )
				{
					continue;
				}
				if ( gt.floor == mapIndex )
				{
					int lap = 1;
					if ( gt.followers != null )
					{
						lap = gt.followers.size() + 1;
					}
					MapUnit other = null;
					if ( tiles[gt.actionY][gt.actionX] != null )
					{
						other = tiles[gt.actionY][gt.actionX].getTile();
					}
					if ( target != null && target == other
							|| cellX == gt.actionX && cellY == gt.actionY )
					{
						num += lap;
					}
				}
			}
		}
		return num;
	}

	public final int getCellScore(game.unit.Unit tile, Sprite sprite, int animation, int frame)
	{
		int res = 0;
		if ( tile != null )
		{
			res = tile.depthAt( cellScreenY( tile.column, tile.row ) + sprite.getFrameData( animation, frame )[7] );
		}
		return res;
	}

	public final int getCellScoreWithOffset(game.unit.Unit tile, Sprite sprite, int animation, int frame, int offset)
	{
		int res = 0;
		if ( tile != null )
		{
			int dpro = cellScreenY( tile.column, tile.row );
			int[] info = sprite.getFrameData( 0, 0 );
			res = tile.depthAt( info[7] + dpro + offset );
		}
		return res;
	}

	public final int drawGauge(Canvas g1, int left, int top, Sprite sprite, Image[] images, int paletteOffset, int framesPerColumn, int frameHeight)
	{
		return drawFrames( g1, left, top, sprite, images, paletteOffset, framesPerColumn, frameHeight, -1, -1 );
	}

	public final int drawStringCentered(Canvas g1, int id, String s1, int x, int y)
	{
		int num = drawNumberString( g1, 29, s1, x, 12, 0, 17 );
		return num;
	}

	public final int drawStringSpaced(Canvas g1, int id, String s1, int x, int y, int spacing)
	{
		int num = drawNumberString( g1, 74, s1, x, y, 0, 17 );
		return num;
	}

	// Draws a string of digits (and spaces) using the frames of one sprite, one frame per digit
	public final int drawNumberString(Canvas g1, int id, String s1, int x, int y, int wrapWidth, int align)
	{
		Sprite num = commonSprites.sprites[id];
		int[] info = num.getFrameData( 0, 0 );
		int w = info[4];
		int h = info[5];
		int width = s1.length() * ( w + wrapWidth ) - wrapWidth;

		if ( ( align & 0x02 ) != 0 )
		{
			x -= width / 2;
		}
		else if ( ( align & 0x04 ) != 0 )
		{
			x -= width;
		}
		if ( ( align & 0x20 ) != 0 )
		{
			y -= h / 2;
		}
		else if ( ( align & 0x40 ) != 0 )
		{
			y -= h;
		}
		for ( int i = 0; i < s1.length(); i++ )
		{
			char c = s1.charAt( i );
			if ( c != ' ' )
			{
				commonSprites.sprites[id].draw( g1, x, y, commonSprites.images, c - '0' );
			}
			x += w + wrapWidth;
		}
		return width;
	}

	public final int activateSpritesByPriority(boolean b1, boolean b2, int kind)
	{
		int count = 0;
		Vector v = new Vector<>();
		for ( int i = 0; i < investments.length; i++ )
		{
			Facility facility = investments[i];
			if ( facility.state == 0 && facility.capacityBonus != 0 )
			{
				if ( kind == -1 || kind == facility.capacityBonus )
				{
					if ( checkConditions( investments[i].requirementIds ) )
					{
						v.addElement( investments[i] );
					}
				}
			}
		}
		for ( int i = 0; i < v.size() - 1; i++ )
		{
			for ( int j = v.size() - 1; j > i; j-- )
			{
				if ( ( (Facility) v.elementAt( j - 1 ) ).value >= ( (Facility) v.elementAt( j ) ).value )
				{
					Object o = v.elementAt( j );
					v.setElementAt( v.elementAt( j - 1 ), j );
					v.setElementAt( o, j - 1 );
				}
			}
		}
		for ( int i = 0; i < v.size(); i++ )
		{
			unlockCity( ( (Facility) v.elementAt( i ) ).kind, b1 );
			count++;
			if ( b2 == true )
			{
				break;
			}
		}
		return count;
	}

	public final int randomWeightedIndex(int[] weights)
	{
		int result = -1;
		if ( weights != null && weights.length != 0 )
		{
			int total = 0;
			for ( int i = 0; i < weights.length; i++ )
			{
				total += weights[i];
			}
			result = pickWeightedIndex( weights, total );
		}
		return result;
	}

	public final FacilityPanel startStoryEvent(int idx, String spriteset, int[] position)
	{
		FacilityPanel panel = null;
		if ( idx >= 0 && events.length > idx )
		{
			if ( spriteset == null && gameRecord != null )
			{
				spriteset = gameRecord.strings[0];
			}
			Requirement requirement = events[idx];
			if ( eventCounts != null )
			{
				eventCounts[idx] = min( eventCounts[idx] + 1, Integer.MAX_VALUE );
			}
			panel = runScript( requirement.script, true, spriteset, position, 0 );
		}
		return panel;
	}

	public final FacilityPanel startScript(int[] coords, boolean isEvent, String spriteset, int[] position)
	{
		return executeCommand( coords, isEvent, null, null, null );
	}

	public final FacilityPanel runScript(int[][] entries, boolean isEvent, String spriteset, int[] position, int idx)
	{
		if ( entries != null )
		{
			// A null spriteset falls back to the stage name, so gameRecord must already exist before
			// any script runs.
			scriptName = spriteset == null ? gameRecord.strings[0] : spriteset;
			this.attackSlots = position;
			FacilityPanel panel = null;
			while ( idx < entries.length )
			{
				int[] coords = entries[idx];
				int op = coords[0];
				switch ( op )
				{
					case 5:
					{
						EntityRecord record = new EntityRecord( findTableIndex( entries ), idx + 1, coords[1], -1, gameRecord.ints[8], scriptName, this.attackSlots );
						if ( 2 < coords.length )
						{
							record.state = coords[2];
						}
						activeLinks.addElement( record );
						return panel;
					}
					default:
						// While messages are pending, these commands are queued instead of run
						if ( messages.size() > 0 && ( op == 15
								|| op == 6 && items[coords[1]].category != 8 && ( coords.length <= 3 || coords[3] == 0 )
								|| op == 18 && ( coords.length <= 2 || coords[2] == 1 ) || op == 13 ) )
						{
							addRecord( coords, -1, null );
						}
						else
						{
							panel = executeCommand( coords, isEvent, scriptName, this.attackSlots, entries );
							if ( panel != null && idx + 1 < entries.length )
							{
								panel.restOfScript = new EntityRecord( findTableIndex( entries ), idx + 1, 0, -1, gameRecord.ints[8], scriptName, this.attackSlots );
								return panel;
							}
						}
						idx++;
						continue;
				}
			}
			return panel;
		}
		return null;
	}

	public final BattleUnit addEntity(TileMap map, int layer, int unitId)
	{
		BattleUnit entity = new BattleUnit( map, layer, unitId );
		mapActors.addElement( entity );
		map.effects.addElement( entity );
		map.effectsByLayer[layer].addElement( entity );
		return entity;
	}

	// A kind of -1 searches cost mode 0 first, then cost mode 1
	public final PathNode findNearestUnit(TileMap map, PathNode[][] grid, int layer, int cellY, int cellX, int kind)
	{
		int len = 1;
		costModes[0] = kind;
		if ( kind == -1 )
		{
			len = 2;
			costModes[0] = 0;
			costModes[1] = 1;
		}

		for ( int k = 0; k < len; k++ )
		{
			int bestCost = Integer.MAX_VALUE;
			PathNode best = null;
			int mode = costModes[k];
			game.unit.Unit tile = map.layers[layer].tiles[cellX][cellY];
			if ( tile != null )
			{
				for ( int i = 0; i < tile.moveScores[mode].length; i++ )
				{
					if ( tile.moveScores[mode][i] >= 0 )
					{
						int newx = cellY + directionOffsets[i][0];
						int newy = cellX + directionOffsets[i][1];
						PathNode node = grid[newy][newx];
						if ( ( node.flags & 0x01 ) != 0 )
						{
							int cost = (int) minFloat( (long) tile.moveScores[mode][i] + node.cost, 2147483647L );
							if ( cost < bestCost )
							{
								bestCost = cost;
								best = node;
							}
						}
					}
				}
				if ( best != null )
				{
					return best;
				}
			}
		}
		return null;
	}

	public final void queueEffect(int p1, int p2, int p3, int p4, int p5, int p6, int p7)
	{
		drawOps.addElement( new int[]{0, p1, p2, p3, p4, p5, p6, 0, p7} );
	}

	public final void queueSprite(int bufIdx, int op, int p1, int p2, int p3, int p4, int i1, int i2)
	{
		addDrawEntry( 0, op, p1, p2, p3, p4, i1, i2, 0, -1 );
	}

	public final void addDrawEntry(int bufIdx, int op, int p1, int p2, int p3, int p4, int i1, int i2, int i3)
	{
		addDrawEntry( bufIdx, op, p1, p2, p3, p4, i1, i2, i3, -1 );
	}

	public final void addDrawEntry(int bufIdx, int op, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8)
	{
		int[][] buf = drawBuffers[bufIdx];
		int i = bufferCounts[bufIdx];
		int[][] grown;
		if ( buf.length <= i )
		{
			grown = new int[( buf.length + 100 )][];
			for ( int j = 0; j < buf.length; j++ )
			{
				grown[j] = buf[j];
			}
			for ( int j = buf.length; j < grown.length; j++ )
			{
				grown[j] = new int[9];
			}
			drawBuffers[bufIdx] = grown;
		}
		else
		{
			grown = buf;
		}
		int[] sub = grown[i];
		sub[0] = op;
		sub[1] = p1;
		sub[2] = p2;
		sub[3] = p3;
		sub[4] = p4;
		sub[5] = p5;
		sub[6] = p6;
		sub[7] = p7;
		sub[8] = p8;
		bufferCounts[bufIdx]++;
	}

	public final void startStage(int idx, String name)
	{
		addMenuItemFull( idx, name, -1, -1, 44, 0, true, -1, null );
	}

	public final void loadStage(int stage, String name, int startCity)
	{
		try
		{
			System.currentTimeMillis();
			loadVariant = stage;
			state.ints[10] = stage;
			saveGame();
			gameRecord = new ResourceTree( defaultItems, initialInts, initialLongs, initialStrings, initialBlobs );
			gameRecord.strings[0] = name;
			gameRecord.ints[79] = startCity;
			gameRecord.ints[2] = 2;
			gameRecord.ints[3] = 27000;
			resetStates();
			eventCounts = new int[events.length];
			messages.removeAllElements();
			activeLinks = new Vector<>();
			cargoList = new Vector<>();
			flags = new int[tileKinds.length];
			for ( int i = 0; i < tileKinds.length; i++ )
			{
				if ( tileKinds[i] != null && tileKinds[i].lockCount > 0 )
				{
					flags[i] = tileKinds[i].lockCount;
				}
			}
			activeTexts = new Vector<>();
			cellCounters = new long[2][2][8];
			if ( state.blobs[2].length > 0 )
			{
				for ( int i = 0; i < characters.length; i++ )
				{
					Unit unit = characters[i];
					if ( unit.canAct() )
					{
						unit.buffTurns = maxOf( state.blobs[2][i] * 20 / 100, unit.buffTurns );
					}
				}
			}
			if ( state.blobs[0].length > 0 )
			{
				for ( int i = 0; i < characters.length; i++ )
				{
					Unit unit = characters[i];
					if ( unit.weaponId == 11 && state.blobs[0][i] != 0 )
					{
						unit.setSide( 1 );
					}
				}
			}
			if ( state.blobs[4].length > 0 )
			{
				for ( int i = 0; i < state.blobs[4].length; i++ )
				{
					if ( state.blobs[4][i] > 0 )
					{
						UnitDef def = tileKinds[i];
						def.setState( 1 );
						flags[def.kind] = state.blobs[4][i];
					}
				}
			}
			if ( state.blobs[5].length > 0 )
			{
				for ( int i = 0; i < state.blobs[5].length; i++ )
				{
					if ( state.blobs[5][i] > 0 )
					{
						items[i].activate( 1 );
						items[i].moveRange = 1;
					}
				}
			}
			// Pick the start city plus up to two others, nearest first
			Vector picked = new Vector<>();
			picked.addElement( new Integer( startCity ) );
			Trait home = ports[startCity];
			for ( int i = 0; i < 10 && picked.size() < 3; i++ )
			{
				Vector candidates = new Vector<>();
				for ( int j = 0; j < ports.length; j++ )
				{
					if ( j != startCity && home.slotIds[j] == i )
					{
						candidates.addElement( new Integer( j ) );
					}
				}
				while ( candidates.size() > 0 && picked.size() < 3 )
				{
					int pick = randomInt( candidates.size() );
					int index = (Integer) candidates.elementAt( pick );
					picked.addElement( new Integer( index ) );
					candidates.removeElementAt( pick );
				}
			}
			for ( int i = 0; i < picked.size(); i++ )
			{
				int index = (Integer) picked.elementAt( i );
				ports[index].setPhase( 2, true );
			}
			for ( int i = 0; i < picked.size(); i++ )
			{
				int index = (Integer) picked.elementAt( i );
				ports[index].resetFlagged();
			}
			ports[startCity].marked = true;
			activeSlots = new int[gameRecord.ints[67]];
			activeSlots[0] = startCity;
			activeSlots[1] = (Integer) picked.elementAt( 1 );
			if ( startCity == 0 )
			{
				for ( int i = 1; i < picked.size(); i++ )
				{
					int index = (Integer) picked.elementAt( i );
					if ( index == 1 )
					{
						activeSlots[1] = index;
					}
				}
			}
			gameRecord.ints[41] = ports[startCity].baseCost;
			Vector eligible = new Vector<>();
			Trait first = ports[activeSlots[0]];
			for ( int i = 0; i < first.memberIds.length; i++ )
			{
				Unit unit = characters[first.memberIds[i]];
				if ( unit.classId == 1 && unit.hasFlag( 64 ) )
				{
					unit.buffTurns = randomInt( 3 ) + 3;
					eligible.addElement( new Integer( first.memberIds[i] ) );
				}
			}
			// At least one eligible unit must exist, or randomInt gets 0 and elementAt fails. The
			// stored value is the unit's id from first.memberIds, so it indexes characters directly.
			int chosen = (Integer) eligible.elementAt( randomInt( eligible.size() ) );
			Unit chosenUnit = characters[chosen];
			chosenUnit.currentHp = chosenUnit.hpRate / 2;
			itemCounts = new int[4];
			awardRanks = new int[4];
			phase = 1;
			bonusValues = new int[4];
			awardCaps = new int[4];
			costs = new int[4];
			flagCounts = new int[tileKinds.length];
			matrix = new int[4][4];
			for ( int i = 0; i < dialogs.length; i++ )
			{
				dialogs[i] = new SaveState();
			}
			extraArrays = new Vector<>();
			mapActors = new Vector<>();
			RecordStore store = null;
			PackedResources pack = null;
			try
			{
				store = RecordStore.forSlot( 1 );
				pack = new PackedResources( store.read( 9 ) );
				maps[0] = new TileMap( 0 );
				maps[0].loadFromBytes( pack.getBytes( "ship00.mab" ) );
				gameRecord.ints[4] = 65;
				gameRecord.ints[5] = 170;
			}
			finally
			{
				if ( pack != null )
				{
					pack.release();
				}
				if ( store != null )
				{
					RecordStore.touch();
				}
			}
			maps[1] = null;
			triggerItems( -1, false, false );
			activateSpritesByPriority( false, false, -1 );
			messages.removeAllElements();
			listF.removeAllElements();
			if ( gameRecord.longs[0] > getBestCash() )
			{
				state.strings[1] = gameRecord.strings[0];
				setBestCash( gameRecord.longs[0] );
			}
			for ( int i = 0; i < tileKinds.length; i++ )
			{
				if ( tileKinds[i] != null )
				{
					tileKinds[i].stateChanged = false;
				}
			}
			for ( int i = 0; i < characters.length; i++ )
			{
				if ( characters[i] != null )
				{
					characters[i].revived = false;
				}
			}
			for ( int i = 0; i < items.length; i++ )
			{
				if ( items[i].category == 8 && items[i].script[0][0] == 6 && items[i].fatigue == 1 )
				{
					gameRecord.ints[78] = 1;
				}
			}
			if ( deviceModel.indexOf( "903" ) != -1 || deviceModel.indexOf( "703" ) != -1 )
			{
				gameRecord.ints[10] = 0;
			}
			gameRecord.ints[83] = 0;
			IApplication application = IApplication.getInstance();
			if ( application.getWidth() <= 480 || application.getHeight() <= 480 )
			{
				gameRecord.ints[83] = 1;
			}
			hudPanel.setAltMode( gameRecord.ints[83] == 1 );
			enterStage( activeSlots[0], false );
			gameRecord.ints[43] = 0;
			gameRecord.ints[44] = 0;
			gameRecord.ints[45] = 2;
			ports[activeSlots[0]].triggered++;
			ports[activeSlots[0]].remaining = true;
			for ( int i = 0; i < maps[1].effectsByLayer[1].size(); i++ )
			{
				BattleUnit entity = (BattleUnit) maps[1].effectsByLayer[1].elementAt( i );
				int[] action = entity.getNextWaypoint();
				if ( action != null && action[0] == 7 )
				{
					entity.actions.removeElementAt( 0 );
				}
			}
			for ( int i = 0; i < maps.length; i++ )
			{
				if ( maps[i] != null )
				{
					maps[i].clearAllTiles();
				}
			}
			for ( int i = 0; i < maps.length; i++ )
			{
				TileMap map = maps[i];
				if ( map != null )
				{
					map.locked = false;
					for ( int j = 0; j < map.regionData.length; j++ )
					{
						int[] region = map.regionData[j];
						region[0] = 0;
						game.unit.Unit tile = map.layers[region[1]].tiles[region[3]][region[2]];
						if ( tile == null )
						{
							tile = map.placeTileWithMode( region[4], region[1], region[2], region[3], true, region[5] );
						}
						else
						{
							int tileKind = tile.getTypeId();
							int tileState = tile.getStance();
							if ( tileKind == region[4] )
							{
								tile.setStance( region[5] );
							}
							else
							{
								map.refreshTile( tile );
								tile = map.placeTileWithMode( region[4], tile.layer, tile.column, tile.row, true, region[5] );
								tile.addOrder( tileKind, tileState, 0 );
							}
						}
						MapUnit mapUnit = tile.getTile();
						if ( tile.getUnitType().kind == 4 )
						{
							mapUnit.extraRange = region[region.length - 1];
						}
					}
					map.locked = true;
					maps[i].clearAllTiles();
					maps[i].clearSpriteFlags();
					maps[i].dirty = true;
				}
			}
			gameRecord.ints[45] = 3;
			// Move the ship from the loading map onto the stage map, next to its dock
			BattleUnit ship = maps[0].getEntity( 0 );
			ship.map.effects.removeElement( ship );
			ship.map.effectsByLayer[ship.listLayer].removeElement( ship );
			ship.map = maps[1];
			ship.map.effects.addElement( ship );
			ship.map.effectsByLayer[ship.listLayer].addElement( ship );
			game.unit.Unit dock = ship.map.findTileBySprite( 137, 1 );
			int[] position = ship.map.layers[dock.layer].tiles[dock.row][dock.column + 1].getCenter();
			ship.floor = dock.layer;
			ship.flags = BitOps.andNotInt( ship.flags, 8192 );
			ship.stopMoving();
			ship.setPosition( (float) position[0], (float) position[1], 0 );
			ship.setState( 6 );
			messages.removeAllElements();
			updateEventStates();
		}
		catch ( Throwable thrown )
		{
			throw rethrow( thrown );
		}
	}

	public final void showDialog(int type, String text, int x, int y, int id, int cost)
	{
		addMenuItemFull( 0, text, 100, 10, id, 0, true, -1, null );
	}

    public static int baseIndex;
    public int[] berthIds;
    public Vector extraTexts;
    public ParsedEffect[] seaAreas;
    public int coins;
    public int[] costs2;
    public SpriteBank vehicleSprites;
    public Vector activeTexts = new Vector();

    // Loads the saved slot for the given variant and rebuilds the stage state from its record blocks.
    public final void loadStage(int variant, boolean extended) throws IOException {
        loadVariant = variant;
        this.state.ints[10] = variant;
        saveGame();
        ByteArrayInputStream stream = null;
        RecordStore store = null;

        try {
            store = RecordStore.forSlot(0);
            int mode = extended ? 3 : 1;
            byte[] data = RecordStore.load(0, mode + loadVariant);
            this.gameRecord = new ResourceTree(defaultItems, initialInts, initialLongs, initialStrings, initialBlobs);
            this.gameRecord.deserialize(data);
            this.gameRecord.ints[10] = 1;

            resetStates();
            store = null;
            PackedResources packed = null;
            try {
                store = RecordStore.forSlot(1);
                packed = new PackedResources(store.read(9));

                this.maps[0] = new TileMap(0);
                // The second map exists only when gameRecord.ints[42] is not -1. Later steps that
                // reach maps[1] must allow for null.
                this.maps[1] = null;
                if (this.gameRecord.ints[42] != -1) {
                    this.maps[1] = new TileMap(1);
                }
            } finally {
                if (packed != null) {
                    packed.release();
                }
                if (store != null) {
                    RecordStore.touch();
                }
                store = null;
            }

            this.extraTexts = new Vector();
            if (this.gameRecord.blobs[14].length > 0) {
                stream = new ByteArrayInputStream(this.gameRecord.blobs[14]);
                int size = DataStreams.readInt(stream);
                for (int index = 0; index < size; ++index) {
                    this.extraTexts.addElement(DataStreams.readString(stream));
                }
                stream.close();
            }

            stream = null;
            stream = new ByteArrayInputStream(this.gameRecord.blobs[12]);
            this.messages = new Vector();
            int count = DataStreams.readInt(stream);
            for (int index = 0; index < count; ++index) {
                int[] candidates = new int[DataStreams.readByte(stream)];
                for (int j = 0; j < candidates.length; ++j) {
                    candidates[j] = DataStreams.readInt(stream);
                }
                int id = DataStreams.readInt(stream);
                String text = DataStreams.readString(stream);
                this.messages.addElement(new Object[]{candidates, new Integer(id), text});
            }
            stream.close();

            this.characters = new Unit[this.characterNames.length];
            for (int index = 0; index < this.characterNames.length; ++index) {
                this.characters[index] = new Unit(index, this.characterNames[index]);
            }
            // The characters array is replaced by the result of copyArray. The state reads
            // below apply to the returned array, not to the one built above.
            this.characters = (Unit[]) copyArray(this.characters, 1);
            stream = new ByteArrayInputStream(this.gameRecord.blobs[4]);
            // Stage states are read one after another from a single stream, so the order of characters
            // must match the order in which they were written.
            for (int index = 0; index < this.characters.length; ++index) {
                this.characters[index].readState(stream);
            }
            stream.close();

            stream = new ByteArrayInputStream(this.gameRecord.blobs[7]);
            int cargoCount = DataStreams.readInt(stream);
            this.cargoList = new Vector();
            for (int index = 0; index < cargoCount; ++index) {
                int[] values = new int[5];
                for (int j = 0; j < values.length; ++j) {
                    values[j] = DataStreams.readInt(stream);
                }
                this.cargoList.addElement(values);
            }
            stream.close();

            stream = new ByteArrayInputStream(this.gameRecord.blobs[2]);
            for (int index = 0; index < this.maps.length; ++index) {
                if (DataStreams.readByte(stream) == 1) {
                    this.maps[index].load(stream);
                }
            }
            stream.close();

            stream = new ByteArrayInputStream(this.gameRecord.blobs[3]);
            this.mapActors = readEntries(stream);
            stream.close();
            for (int index = 0; index < this.mapActors.size(); ++index) {
                BattleUnit battle = (BattleUnit) this.mapActors.elementAt(index);
                // A restored battle unit is registered twice on its map: once in the flat effects
                // list and once in the per-layer list indexed by its listLayer.
                battle.map.effects.addElement(battle);
                battle.map.effectsByLayer[battle.listLayer].addElement(battle);
            }

            this.eventCounts = new int[this.events.length];
            // eventCounts is sized by events, but the copy length comes from the saved ints. A saved
            // array longer than events makes arraycopy throw.
            System.arraycopy(this.gameRecord.children[0].ints, 0, this.eventCounts, 0, this.gameRecord.children[0].ints.length);
            for (int index = 0; index < this.items.length; ++index) {
                // Every item is reset first, so items beyond the saved count keep their reset
                // state.
                this.items[index].reset();
            }

            stream = new ByteArrayInputStream(this.gameRecord.blobs[5]);
            int unitCount = DataStreams.readInt(stream);
            // The count is capped by both the saved number and the array length. Records beyond
            // items.length are left unread; nothing else reads this stream, so this is harmless.
            for (int index = 0; index < unitCount && index < this.items.length; ++index) {
                this.items[index].load(stream);
            }
            stream.close();

            stream = new ByteArrayInputStream(this.gameRecord.blobs[10]);
            int actorCount = DataStreams.readInt(stream);
            for (int index = 0; index < actorCount && index < this.investments.length; ++index) {
                Facility actor = this.investments[index];
                actor.value = DataStreams.readInt(stream);
                actor.state = DataStreams.readByte(stream);
                actor.justActivated = DataStreams.readBoolean(stream);
                actor.timer = DataStreams.readInt(stream);
                actor.spawnCount = DataStreams.readInt(stream);
                actor.phase = DataStreams.readInt(stream);
                actor.counter = DataStreams.readInt(stream);
                actor.extraCount = DataStreams.readInt(stream);
            }
            stream.close();

            this.activeLinks = new Vector();
            stream = new ByteArrayInputStream(this.gameRecord.blobs[0]);
            int linkCount = DataStreams.readInt(stream);
            for (int index = 0; index < linkCount; ++index) {
                EntityRecord record = new EntityRecord();
                record.read(stream);
                this.activeLinks.addElement(record);
            }
            stream.close();

            // flags is sized to tileKinds.length, so later lookups such as flags[143] rely on that
            // length.
            this.flags = readIntArray(this.gameRecord.blobs[1], this.tileKinds.length);
            stream = new ByteArrayInputStream(this.gameRecord.blobs[6]);
            try {
                this.cellCounters = new long[2][2][8];
                for (int index = 0; index < this.cellCounters.length; ++index) {
                    for (int j = 0; j < this.cellCounters[index].length; ++j) {
                        for (int k = 0; k < this.cellCounters[index][j].length; ++k) {
                            this.cellCounters[index][j][k] = DataStreams.readLong(stream);
                        }
                    }
                }
            } catch (Exception ex) {
            }
            stream.close();

            stream = new ByteArrayInputStream(this.gameRecord.blobs[9]);
            // Null tile kinds consume no bytes. The stream therefore lines up only if the null
            // positions match those present when the data was written.
            for (int index = 0; index < this.tileKinds.length; ++index) {
                if (this.tileKinds[index] != null) this.tileKinds[index].readState(stream);
            }
            stream.close();

            stream = new ByteArrayInputStream(this.gameRecord.blobs[15]);
            // Each non-null port reads 4 ints, a byte, 2 booleans, 3 ints and 2 booleans, in that
            // order.
            for (int index = 0; index < this.ports.length; ++index) {
                if (this.ports[index] != null) {
                    Trait deck = this.ports[index];
                    deck.level = DataStreams.readInt(stream);
                    deck.curBonus = DataStreams.readInt(stream);
                    deck.curBonusType = DataStreams.readInt(stream);
                    deck.triggered = DataStreams.readInt(stream);
                    deck.state = DataStreams.readByte(stream);
                    deck.active = DataStreams.readBoolean(stream);
                    deck.remaining = DataStreams.readBoolean(stream);
                    deck.triggerIndex = DataStreams.readInt(stream);
                    deck.curTicks = DataStreams.readInt(stream);
                    deck.timeLimit = DataStreams.readInt(stream);
                    deck.marked = DataStreams.readBoolean(stream);
                    deck.rewarded = DataStreams.readBoolean(stream);
                }
            }
            stream.close();

            stream = new ByteArrayInputStream(this.gameRecord.blobs[16]);
            for (int index = 0; index < this.seaAreas.length; ++index) {
                if (this.seaAreas[index] != null) {
                    ParsedEffect effect = this.seaAreas[index];
                    effect.index = DataStreams.readByte(stream);
                    effect.enabled = DataStreams.readBoolean(stream);
                }
            }
            stream.close();

            this.extraArrays = new Vector();
            if (this.gameRecord.blobs[13].length > 0) {
                stream = new ByteArrayInputStream(this.gameRecord.blobs[13]);
                int extraCount = DataStreams.readByte(stream);
                for (int index = 0; index < extraCount; ++index) {
                    int[] values = new int[4];
                    for (int j = 0; j < values.length; ++j) {
                        values[j] = DataStreams.readInt(stream);
                    }
                    this.extraArrays.addElement(values);
                }
                stream.close();
            }

            stream = new ByteArrayInputStream(this.gameRecord.blobs[17]);
            this.activeSlots = new int[DataStreams.readByte(stream)];
            for (int index = 0; index < this.activeSlots.length; ++index) {
                this.activeSlots[index] = DataStreams.readByte(stream);
            }
            stream.close();

            stream = new ByteArrayInputStream(this.gameRecord.blobs[18]);
            int controlCount = DataStreams.readByte(stream);
            // The controller count is one byte and is capped by excursions.length.
            for (int index = 0; index < controlCount && index < this.excursions.length; ++index) {
                this.excursions[index].readState(stream);
            }
            stream.close();

            this.awardRanks = new int[4];
            this.itemCounts = new int[4];
            // Blob 11 is laid out in this order: 4 port counts, 4 item counts, phase, coins, 4
            // bonus values, 4 awardCaps values, 4 costs, one SaveState per dialog slot, a
            // short-length flag array, then a 4 x 4 int matrix.
            stream = new ByteArrayInputStream(this.gameRecord.blobs[11]);

            for (int index = 0; index < this.awardRanks.length; ++index) {
                this.awardRanks[index] = DataStreams.readInt(stream);
            }
            for (int index = 0; index < this.itemCounts.length; ++index) {
                this.itemCounts[index] = DataStreams.readInt(stream);
            }
            this.bonusValues = new int[4];
            this.awardCaps = new int[4];
            this.costs = new int[4];
            this.phase = DataStreams.readInt(stream);
            this.coins = DataStreams.readInt(stream);
            for (int index = 0; index < this.bonusValues.length; ++index) {
                this.bonusValues[index] = DataStreams.readInt(stream);
            }
            for (int index = 0; index < this.awardCaps.length; ++index) {
                this.awardCaps[index] = DataStreams.readInt(stream);
            }
            for (int index = 0; index < this.costs.length; ++index) {
                this.costs[index] = DataStreams.readInt(stream);
            }
            for (int index = 0; index < this.dialogs.length; ++index) {
                this.dialogs[index] = new SaveState();
                this.dialogs[index].read(stream);
            }
            this.flagCounts = new int[DataStreams.readShort(stream)];
            for (int index = 0; index < this.flagCounts.length; ++index) {
                this.flagCounts[index] = DataStreams.readInt(stream);
            }
            this.matrix = new int[4][4];
            for (int index = 0; index < this.matrix.length; ++index) {
                for (int j = 0; j < this.matrix[index].length; ++j) {
                    this.matrix[index][j] = DataStreams.readInt(stream);
                }
            }
            stream.close();

            this.updateEventStates();
            for (int index = 0; index < this.maps.length; ++index) {
                if (this.maps[index] != null) {
                    this.maps[index].flushPending();
                }
            }
            for (int index = 0; index < this.mapActors.size(); ++index) {
                ((BattleUnit) this.mapActors.elementAt(index)).restoreLinks();
            }

            if (this.tileKinds[143].state == 1 && this.flags[143] == 0 && this.maps[0].spritesByType[143].size() == 0) {
                this.flags[143] = 1;
            }

            int layerIndex = this.maps[0].getDefaultLayer();
            game.unit.Unit[][] map = this.maps[0].layers[this.maps[0].getDefaultLayer()].tiles;
            for (int y = 2; y < map.length - 10; ++y) {
                for (int x = 2; x < map[y].length - 2; ++x) {
                    game.unit.Unit tile = map[y][x];
                    if (tile != null && tile.isOffLand() && tile.isIdle()) {
                        this.maps[0].placeTile(26, tile.layer, tile.column, tile.row, true);
                    }
                }
            }

            MapUnit[] units2 = this.maps[0].getGroupSprites(16);
            for (int mapIndex = layerIndex; mapIndex < this.maps[0].layers.length; ++mapIndex) {
                StageGrid page = this.maps[0].layers[mapIndex];
                game.unit.Unit[][] grid = page.tiles;
                for (int y = 2; y < grid.length - 10; ++y) {
                    for (int x = 2; x < grid[y].length - 2; ++x) {
                        game.unit.Unit tile = grid[y][x];
                        if (tile != null && tile.isIdle() && (mapIndex == this.maps[0].layers.length - 1 ? page.startRow >= y : !tile.isOffLand())) {
                            boolean place = true;
                            if (layerIndex < mapIndex) {
                                // Skip tiles covered by a group sprite standing on the layer below
                                for (int j = 0; j < units2.length; ++j) {
                                    if (units2[j].tile.layer == mapIndex - 1) {
                                        UnitDef def = units2[j].type;
                                        int left = units2[j].tile.column - (def.width - 1);
                                        int top = units2[j].tile.row - (def.height - 1) - 1;
                                        int right = left + 3;
                                        int bottom = top + 5;
                                        if (left <= tile.column && tile.column < right && top <= tile.row && tile.row < bottom) {
                                            place = false;
                                        }
                                    }
                                }
                            }
                            if (place) {
                                this.maps[0].placeTile(26, tile.layer, tile.column, tile.row, true);
                            }
                        }
                    }
                }
            }

            MapUnit[] minis = this.maps[0].getSpritesOfType(65536);
            for (int index = 0; index < minis.length; ++index) {
                MapUnit mini = minis[index];
                UnitDef def = mini.type;
                if (def != null && def.width * def.height == 1 && def.hasEnabledSlot(mini.direction) && mini.tile.getOrderCount() == 0) {
                    mini.tile.appendOrder(26, 0);
                }
            }

            for (int mapIndex = layerIndex; mapIndex < this.maps[0].layers.length; ++mapIndex) {
                game.unit.Unit[][] layer = this.maps[0].layers[mapIndex].tiles;
                for (int y = 0; y < layer.length; ++y) {
                    for (int x = 0; x < layer[y].length; ++x) {
                        if (layer[y][x] != null) {
                            game.unit.Unit tile = layer[y][x];
                            if (tile.getTypeId() == 108) {
                                if (tile.getStance() == 36 && (layer[y][x + 1].getTypeId() != 142
                                        || layer[y][x + 1].getStance() != 0)) {
                                    if (tile.getOrderCount() == 0) {
                                        tile.setStance(7);
                                    } else {
                                        this.maps[0].refreshTile(tile);
                                    }
                                }
                                for (int j = 0; j < tile.getOrderCount(); ++j) {
                                    short[] order = tile.getOrder(j);
                                    if (order[0] == 108 && order[1] == 36 && (layer[y][x + 1].getTypeId() != 142
                                            || layer[y][x + 1].getStance() != 0)) {
                                        order[1] = 7;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            for (int mapIndex = layerIndex; mapIndex < this.maps[0].layers.length - 1; ++mapIndex) {
                StageGrid page = this.maps[0].layers[mapIndex];
                game.unit.Unit[][] layer = this.maps[0].layers[mapIndex].tiles;
                for (int y = page.contentTop; y <= page.contentBottom; ++y) {
                    game.unit.Unit leftTile = layer[y][page.contentLeft - 1];
                    if (leftTile != null && leftTile.getTypeId() != 108) {
                        this.maps[0].placeTileWithMode(108, leftTile.layer, leftTile.column, leftTile.row, true, 7);
                    }
                    if (mapIndex == layerIndex && y == page.contentBottom && leftTile != null && leftTile.getOrderCount() == 0) {
                        leftTile.appendOrder(11, 0);
                    }
                    game.unit.Unit rightTile = layer[y][page.contentRight + 1];
                    if (rightTile != null && rightTile.getTypeId() != 108) {
                        this.maps[0].placeTileWithMode(108, rightTile.layer, rightTile.column, rightTile.row, true, 2);
                    }
                    if (mapIndex == layerIndex && y == page.contentBottom && rightTile != null && rightTile.getOrderCount() == 0) {
                        rightTile.appendOrder(11, 0);
                    }
                }
            }
        } catch (Throwable failure) {
            if (stream != null) {
                stream.close();
            }
            if (store != null) {
                RecordStore.touch();
            }
            throw failure;
        }

        stream.close();
        this.listF.removeAllElements();
        // All blobs are emptied after loading, so gameRecord keeps only scalar data. A second
        // loadStage must read the record again.
        for (int index = 0; index < this.gameRecord.blobs.length; ++index) {
            this.gameRecord.blobs[index] = new byte[0];
        }
    }

    // Resets the per-run tables and sends the given character toward the goal on the second map.
    public final void startDialog(Unit def) {
        int slotIndex = def.kind - baseIndex;
        this.coins = def.kind;
        this.phase = slotIndex;
        for (int index = 0; index < this.bonusValues.length; ++index) {
            this.bonusValues[index] = 0;
            // The loop is bounded by bonusValues, so awardCaps and each turnTable row must have at
            // least that many entries (4 after loading).
            this.awardCaps[index] = turnTable[this.phase][index];
        }
        for (int index = 0; index < this.flagCounts.length; ++index) {
            this.flagCounts[index] = 0;
        }
        for (int index = 0; index < this.dialogs.length; ++index) {
            this.dialogs[index] = new SaveState();
        }

        TileMap map = this.maps[1];
        BattleUnit master = addEntity(map, 2, 8);
        MapUnit startPoint = (MapUnit) map.spritesByType[144].firstElement();
        MapUnit endPoint = (MapUnit) map.spritesByType[146].firstElement();
        int[] startPos = getScreenPosition(startPoint.tile.column, startPoint.tile.row);
        master.floor = startPoint.tile.layer;
        master.setPosition((float) startPos[0], (float) startPos[1], 2);
        master.setState(0);

        int[] endPos = getScreenPosition(endPoint.tile.column, endPoint.tile.row + 5);
        master.queueOrder(endPos[0], endPos[1], 0);
        master.queueState(10);

        BattleUnit follower = addEntity(map, 1, def.kind);
        // The follower is no transit guest, is bound to the master and its floor, and is given flag
        // bit 256.
        follower.visitorType = 0;
        follower.leader = master;
        follower.floor = master.floor;
        follower.flags |= 256;
        follower.setState(10);
        master.followers = new Vector();
        master.followers.addElement(follower);

        startStage(0, BaseScene.localizeFormat("<co=000080><0></co>さんが向かっています", def.name));
    }

    /**
     * The inspector startDialog brought leaves his cabin for the shore. His nights in it count
     * for its kind (flagCounts, whose sum buildSceneText reads as roomCounts: none means he was put
     * out of it); its quality gives the cabin award's part of his points, up to what awardCaps allows
     * it in his award, and is his record (dialogs[1]) when he judges cabins. His points (each
     * row of turnTable adds up to 2000, the last rank) rank his award: awardRanks[phase] is the
     * first rank whose bound in rankRewards they do not pass, and its prize (levelCosts) is paid
     * as 賞金. His report (buildSceneText) comes with the next month (gameRecord.ints[72], panel 50).
     */
    public final void judgeStay(BattleUnit inspector) {
        MapUnit room = inspector.target;
        if (room != null) {
            flagCounts[room.type.kind] += inspector.level;
            bonusValues[0] = min(room.rating * awardCaps[0] / 100, awardCaps[0]);
            if (phase == 0) {
                dialogs[1].initFrom(room, inspector, 0, null, -1);
                dialogs[1].cursor = bonusValues[0];
            }
        }
        int points = 0;
        for (int i = 0; i < bonusValues.length; i++) {
            points += bonusValues[i];
        }
        int rank = 0;
        while (rankRewards[rank][2] < points) {
            rank++;
        }
        awardRanks[phase] = rank;
        addCash(levelCosts[rank]);
        addHistory(0, 5, levelCosts[rank]);
        gameRecord.ints[72] = (gameRecord.ints[1] + 1) % 12;
    }

    // Charges the facility's cost and schedules its next run by time of day.
    public final void scheduleActor(Facility actor) {
        if (actor.value > 0) {
            spend(actor.value);
            addHistory(1, 4, actor.value);
        }
        actor.spawnCount = 0;
        actor.setState(2);
        if (actor.level == 1) {
            actor.timer = (86400 - getClockSeconds() + 17400) * 4;
        } else if (actor.capacity != -1) {
            int phase = (getClockSeconds() + actor.lifespan / 4) % 86400;
            if (phase < actor.capacity) {
                actor.timer = actor.lifespan + (actor.capacity - phase) * 4;
            } else {
                actor.timer = (86400 - phase + actor.capacity) * 4 + actor.lifespan;
            }
        }
        ++actor.extraCount;

        String iconLabel = null;
        if (actor.level == 3) {
            Trait card = getFacilityTrait(actor);
            iconLabel = card.name;
        }

        this.gameRecord.ints[8] = actor.unlockLevel != -1 ? actor.unlockLevel : actor.priority;
        runScript(actor.outputRates, true, iconLabel, null, 0);
    }

    public void assignTargets(MapUnit source) {
        UnitDef skill = source.type;
        Vector attackers = maps[0].effectsByLayer[1];
        int maxHp = source.getMaxHealth();
        BattleUnit protect = null;
        Vector candidates = new Vector();
        for (int i = 0; i < attackers.size(); i++) {
            BattleUnit attacker = (BattleUnit) attackers.elementAt(i);
            Unit def = attacker.getCharacter();
            if (def.hasFlag(256) && phase == 3) {
                // The last such unit is always given the source.
                protect = attacker;
                continue;
            }
            if (attacker.visitorType != 0 || attacker.owner != -1 || def.hasFlag(32 | 256 | 512)) {
                continue;
            }
            if (attacker.counter < skill.rebuildTime || attacker.target == null || attacker.carried != null || attacker.hasFlag(260)) {
                continue;
            }
            MapUnit c = attacker.target;
            int dx = c.tile.column - source.tile.column;
            int dy = c.tile.row - source.tile.row;
            int dz = Math.abs(source.tile.layer - c.tile.layer);
            // Each level of height difference counts as 12 tiles.
            int dist = (dx * dx + dy * dy) + dz * 12 * 12;
            int life = clampInt(attacker.counter * 100 / maxHp, 0, 200);
            dist = (300 - life) * dist / 100;
            if (dist <= 0)
                dist = 1;
            candidates.addElement(new int[]{i, dist});
        }
        // Sort candidates by ascending weight.
        for (int i = 0; i < candidates.size() - 1; i++) {
            for (int j = candidates.size() - 1; j > i; j--) {
                int[] a = (int[]) candidates.elementAt(j - 1);
                int[] b2 = (int[]) candidates.elementAt(j);
                if (a[1] > b2[1]) {
                    candidates.setElementAt(b2, j - 1);
                    candidates.setElementAt(a, j);
                }
            }
        }
        // Any candidates beyond the front 10 are ignored.
        while (candidates.size() > 10) {
            candidates.removeElementAt(candidates.size() - 1);
        }
        int count = skill.maxCount;
        if (protect != null) {
            protect.carried = source;
            count--;
        }
        for (int i = 0; i < count && candidates.size() > 0; i++) {
            int total = 0;
            for (int j = 0; j < candidates.size(); j++) {
                total += ((int[]) candidates.elementAt(j))[1];
            }
            // Choose a target from the candidates with weighted random choice.
            int r = randomInt(total);
            int j = 0;
            int sum = 0;
            while (j < candidates.size()) {
                sum += ((int[]) candidates.elementAt(j))[1];
                if (r < sum)
                    break;
                j++;
            }
            if (j >= candidates.size()) {
                j = r;
            }
            ((BattleUnit) attackers.elementAt(((int[]) candidates.elementAt(j))[0])).carried = source;
            candidates.removeElementAt(j);
        }
    }

    public void addMarker(BattleUnit source) {
        drawOps.addElement(new int[]{4, source.serialId, 0});
    }

    public void drawMarkers(Canvas g) {
        for (int i = 0; i < drawOps.size(); i++) {
            int[] op = (int[]) drawOps.elementAt(i);
            if (op[0] == 7 && op[2] >= 0) {
                int y = 236 - Interpolation.interpolate(0, 6, 4, op[2], 100) - 2;
                drawNumberString(g, 11, String.valueOf(op[1]), 234, y, 0, 68);
            }
        }
    }

    public void drawEvents(Canvas g, int offset) {
        drawList(g, offset, false);
    }

    /** Draws the queued effects; op[0] selects the kind of each entry. */
    public void drawEventEffects(Canvas g, int ox, int oy) {
        for (int i = 0; i < drawOps.size(); i++) {
            int[] op = (int[]) drawOps.elementAt(i);
            int kind = op[0];
            if (kind == 4) {
                BattleUnit eu = findEntryById(maps[0], op[1]);
                if (eu == null || !eu.isDrawn()) {
                    continue;
                }
                if ((eu.map.tileAt(eu.floor, eu.posX, eu.posY).flags & 0x400) == 0) {
                    continue;
                }
                int x = eu.feetX - ox;
                int y = eu.feetY - TileMap.toPixels(eu.floor) - oy - 4;
                commonSprites.draw(g, x, y, 91, op[2]);
                continue;
            }
            if (kind == 5) {
                BattleUnit eu = findEntryById(maps[0], op[1]);
                if (eu == null || !eu.isDrawn()) {
                    continue;
                }
                if ((eu.map.tileAt(eu.floor, eu.posX, eu.posY).flags & 0x400) == 0) {
                    continue;
                }
                int x = eu.feetX - ox - 5;
                int y = eu.feetY - TileMap.toPixels(eu.floor) - Interpolation.interpolate(2, 10, 4, op[2], 100) - 18 - oy - 5;
                commonSprites.draw(g, x, y, 92, 1);
                continue;
            }
            if (kind == 6) {
                BattleUnit eu = findEntryById(maps[0], op[1]);
                if (eu == null || !eu.isDrawn()) {
                    continue;
                }
                if ((eu.map.tileAt(eu.floor, eu.posX, eu.posY).flags & 0x400) == 0) {
                    continue;
                }
                int x = eu.feetX - ox + 2;
                int y = eu.feetY - 22 - TileMap.toPixels(eu.floor) +
                        ((op[2] - 10) * (op[2] - 10) - 100) / 10 - 10 - oy;
                commonSprites.draw(g, x, y, 47, 0);
                continue;
            }
            if (kind != 7) {
                TileMap map = maps[op[1]];
                game.unit.Unit eu = map == null ? null : map.layers[op[2]].tiles[op[4]][op[3]];
                if (eu == null || ((eu.isOccupiedByOther() ? eu.getTile().tile :
                        eu).flags & 0x400) == 0) {
                    continue;
                }
                if ((kind == 0)) {
                    int val = op[8];
                    if (state.ints[13] == 1) {
                        val /= 100;
                    }
                    // Count trailing zero groups that are replaced by a unit sprite.
                    int dec = -1;
                    int check = 100;
                    if (val > 0) {
                        for (int j = 0; j < 7; j++) {
                            if (val % check == 0) {
                                check *= 10;
                                dec++;
                            } else {
                                break;
                            }
                        }
                    }
                    int chop = 0;
                    if (dec != -1) {
                        chop = 2 + dec + (2 + dec) / 3;
                    }
                    int dispW = 8 * String.valueOf(val).length() + 9;
                    int x = op[5] - dispW / 2 - ox;
                    int y = op[6] - Interpolation.interpolate(2, 10, 4, op[7], 100)
                            - 2 - oy;
                    String str = formatNumber(val);
                    str = str.substring(0, str.length() - chop);
                    if (state.ints[13] == 0) {
                        commonSprites.sprites[59].draw(g, x, y, commonSprites.images, 11);
                    } else {
                        commonSprites.sprites[59].draw(g, x, y, commonSprites.images, 12);
                    }
                    x += 9;
                    boolean afterComma = false;
                    for (int j = 0; j < str.length(); j++) {
                        char c = str.charAt(j);
                        if (c == ',') {
                            afterComma = true;
                            continue;
                        }
                        commonSprites.sprites[59].draw(g, x, y, commonSprites.images, c - '0');
                        if (afterComma) {
                            commonSprites.sprites[59].draw(g, x - 2, y, commonSprites.images, 10);
                            afterComma = false;
                        }
                        x += 8;
                    }
                    if (dec != -1) {
                        commonSprites.sprites[60].draw(g, x, y, commonSprites.images, dec);
                    }
                } else if (kind == 1) {
                    int x = op[5] - ox;
                    int y = op[6] - Interpolation.interpolate(2, 10, 4, op[7], 100)
                            - 2 - oy;
                    commonSprites.draw(g, x - 4 - 1, y + 6, 30, 0);
                    drawNumberFormatted(g, 11, "", op[8], "", x + 2, y, 0, 1);
                } else if (kind == 2) {
                    int x = op[5] / 1000 - ox;
                    int y = op[6] / 1000 - oy;
                    gameSprites.draw(g, x, y, 78, op[8]);
                } else if (kind == 3) {
                    int x = op[5] - ox;
                    int y = op[6] - oy;
                    gameSprites.draw(g, x, y, 81, op[7] / 2);
                }
            }
        }
    }

    // #region Draw helpers
    public void drawNumberIcon(Canvas g, int x, int y, int k) {
        if (k < 100) {
            commonSprites.draw(g, x, y, (state.ints[13] == 0) ? 15 : 129, k);
        } else {
            int k2 = k % 100;
            commonSprites.draw(g, x, y, (state.ints[13] == 0) ? 15 : 129, 27);
            g.setClip(x + 2, y + 2, 12.0F, 12.0F);
            drawDecor(g, x + 9, y + 12, k2, 0, 0);
            g.resetClip();
        }
    }

    public void drawFrame(Canvas g, int left, int top, int w, int h) {
        drawPanel(g, left, top, w, h, 0);
    }

    public void drawPanel(Canvas g, int left, int top, int w, int h, int type) {
        w -= left;
        h -= top;
        g.setColor(Canvas.rgb(0xFF, 0xFF, 0xFF));
        g.fillRect(left, top, w, h);
        g.setColor(Canvas.rgb(0x9A, 0xDC, 0xFC));
        g.drawRect(left, top, w - 1, h - 1);
        g.setColor(Canvas.rgb(0x85, 0xCF, 0xF2));
        g.drawRect(left + 1, top + 1, w - 2 - 1, h - 2 - 1);
        commonSprites.sprites[3].draw(g, left, top, commonSprites.images, 0 + type);
        commonSprites.sprites[3].draw(g, left + w, top, commonSprites.images, 1 + type);
        commonSprites.sprites[3].draw(g, left + w, top + h, commonSprites.images, 2 + type);
        commonSprites.sprites[3].draw(g, left, top + h, commonSprites.images, 3 + type);
    }

    public void drawTile(Canvas g, int x, int y, int dir, int keyframe, int frame, Unit map) {
        drawSpriteLayer(g, x, y, dir, keyframe, frame, map, 0, -1, -1, 0);
    }

    public void drawTileScaled(Canvas g, int x, int y, int dir, int keyframe, int frame, Unit map, int zoom) {
        drawSpriteLayer(g, x, y, dir, keyframe, frame, map, 0, -1, -1, 0);
    }

    public void drawUnit(Canvas g, int x, int y, int dir, int mirror, BattleUnit u) {
        int flags = 0;
        if (BitOps.testBits(u.flags, 1)) {
            flags |= 4;
        }
        drawSpriteLayer(g, x, y, dir, mirror, u.direction, u.getCharacter(), flags, u.attackOffset, u.command, u.baseAttack);
    }

    public void drawCaption(Canvas g, int w, int h, int oy, String msg) {
        msg = LocaleStrings.localize(msg);
        // Reformat the text before the last space
        int pSpace = msg.lastIndexOf(' ');
        if (pSpace != -1) {
            String msg1 = msg.substring(0, pSpace);
            String msg2 = LocaleStrings.localize(msg1);
            // This is a reference comparison. The text is rebuilt only when localize returns a
            // different object.
            if (msg1 != msg2) {
                msg = msg2 + msg.substring(pSpace);
            }
        }
        Font oldFont = g.getFont();
        int left = 120 - w / 2;
        int top = 120 - h / 2 + oy;
        // Shadow
        g.setColor(Canvas.rgb(0, 12, 95));
        g.drawRect(left - 1, top - 2, w + 1, h + 2);
        // Fill
        g.setColor(Canvas.rgb(184, 232, 254));
        g.fillRect(left, top - 1, w, h);
        // Top shadow
        g.setColor(Canvas.rgb(153, 204, 255));
        g.drawRect(left, top - 1, w - 1, 17.0F);
        // Header strip
        drawFrames(g, left + 1, top, commonSprites.sprites[10], commonSprites.images, 0, 1000, 1000, w - 2, -1);
        // Fill
        g.setColor(Canvas.rgb(204, 237, 253));
        g.drawRect(left, top - 1 + 18, w - 1, h - 18);
        // Bottom shadow
        g.setColor(Canvas.rgb(151, 213, 243));
        g.fillRect(left, top - 1 + h, w, 1.0F);
        g.fillRect(left + w - 1, top - 1 + 18, 1.0F, h - 18);
        // Message text
        g.setColor(Canvas.rgb(245, 255, 241));
        g.drawString(msg, 120.0F - oldFont.stringWidth(msg) / 2.0F, 120 - h / 2 - 1 + oy + 3);
    }

    public void drawLevelBadge(Canvas g, int x, int y, boolean selected, int cur, boolean clear, int flip, int timer) {
        drawUnit(g, tileKinds[138], x, y, cur, true, false);

        if (flip != -1) {
            // Sprites listed in the unit's size entry
            Item ig = items[flip];
            int[][] szi = UnitDef.layoutTable[ig.pictures[0][0]];
            for (int i = 1; i < szi.length; i++) {
                int mi = 42 - 2;
                int ai = (x + 22 - 4);
                int aj = (y + 11 - mi);
                drawDecor(g, ai + szi[i][0] - 24, aj + szi[i][1] + 8, szi[i][2], 73,
                        (timer / szi[0][0]) % gameSprites.sprites[73].getFrameCount());
            }
            // Blend level cycles every 40 frames
            int val = timer;
            int[][] cs = new int[][]{new int[]{0, 128, 220}, new int[]{20, 160, 200}, new int[]{40, 128, 220}};
            int ci = (val % 40 < 20) ? 0 : 1;
            int ai = Interpolation.interpolate(100, 0, cs[ci + 1][0] - cs[ci + 0][0], (val % 40) - cs[ci + 0][0], 0);
            int[] rgb = new int[2];
            rgb[0] = clampInt((cs[ci + 0][1] * ai + cs[ci + 1][1] * (100 - ai)) / 100, 0, 255);
            rgb[1] = clampInt((cs[ci + 0][2] * ai + cs[ci + 1][2] * (100 - ai)) / 100, 0, 255);
            g.setBlend(1, rgb[0], rgb[1]);

            gameSprites.draw(g, x, y, 76, 1);
            g.setBlend(0, 0xFF, 0);
        } else {
            gameSprites.draw(g, x, y, 76, 0);
            gameSprites.draw(g, x, y, 75, 0);
            gameSprites.draw(g, x, y, 75, 1);
        }
    }

    public void drawNumber(Canvas g, int bank, long n, int x, int y, int ofs, int mode) {
        drawNumberFormatted(g, bank, "", n, "", x, y, ofs, mode);
    }

    public void drawNumber(Canvas g, int bank, String a, long n, String b, int x, int y) {
        drawNumberFormatted(g, bank, a, n, b, x, y, 0, 1);
    }

    public void drawNumberFormatted(Canvas g, int bank, String a, long n, String b, int x, int y,
                                    int ofs, int align) {
        int[] xywh = commonSprites.sprites[bank].getFrameData(0, 0);
        int dchar = xywh[4];

        long digit = 1;
        long ddigit = 1;

        long c = n;
        while (c / 10 > 0) {
            ddigit++;
            digit *= 10;
            c /= 10;
        }

        long len = a.length() + ddigit + b.length();
        len = len * (dchar + ofs) - ofs;

        if (BitOps.testBits(align, 2)) {
            x -= len / 2;
        } else if (BitOps.testBits(align, 4)) {
            x -= len;
        }

        for (int i = 0; i < a.length(); i++) {
            char c2 = a.charAt(i);
            if (c2 != ' ') {
                commonSprites.sprites[bank].draw(g, x, y, commonSprites.images, c2 - '0');
            }
            x += dchar + ofs;
        }

        for (int i = 0; i < ddigit; i++) {
            commonSprites.sprites[bank].draw(g, x, y, commonSprites.images, (int) (n / digit));
            n %= digit;
            digit /= 10;
            x += dchar + ofs;
        }

        for (int i = 0; i < b.length(); i++) {
            char c2 = b.charAt(i);
            if (c2 != ' ') {
                commonSprites.sprites[bank].draw(g, x, y, commonSprites.images, c2 - '0');
            }
            x += dchar + ofs;
        }
    }

    public void drawList(Canvas g, int lo, boolean draw) {
        ButtonDrawer bd = ButtonDrawer.getInstance();
        int[] r = new int[activeTexts.size()];
        int w = lo;
        // Row heights shrink while an entry slides in or out.
        for (int i = 0; i < activeTexts.size(); i++) {
            int[] event = (int[]) ((Object[]) activeTexts.elementAt(i))[1];
            if (event[4] <= 0) {
                int val = event[0];
                int len = 16 + event[2];
                r[i] = ((i != 0) ? 19 : 21);
                if (event[5] == 1) {
                    if (val <= 8) {
                        r[i] = r[i] * val / (8 - 0);
                    } else if (val >= len - (8 - 0) + 1) {
                        r[i] = r[i] * (len - val + 1) / (8 - 0);
                    }
                }

                if (r[i] > 0) {
                    w -= r[i];
                }
            }
        }
        int w2 = maxOf(bd.getWidth(), bd.getMargin() * 2 + 240);
        int offset = lo - w + 20;
        Canvas subG = beginOffscreen(g);
        int l = (app.game2.GameScreen.sidePanel.getMode() == 2) ? bd.getMargin() : 0;
        int r2 = w2 - bd.getMargin();
        double scale = (w2 - 2 * bd.getMargin()) / 240.0;
        LocaleStrings.isJapanese();
        for (int i = activeTexts.size() - 1; i >= 0; i--) {
            Object[] obj = (Object[]) activeTexts.elementAt(i);
            int[] event = (int[]) obj[1];
            if (event[4] <= 0) {
                int val = event[1];
                Label str = (Label) obj[0];
                if (r[i] > 0) {
                    if (!draw) {
                        drawTileSet(subG, l, w, 10, -1, commonSprites.sprites[20], val, 0, -1, 10, -1);
                        drawTileSet(subG, r2 - 10 * 4, w, 10 * 4, -1, commonSprites.sprites[20], val, 10 * 20, -1, 10 *
                                4, -1);
                        drawTileSet(subG, l + 10, w, r2 - l - 5 * 10, -1, commonSprites.sprites[20], val, 10, -1, 19 * 10, -1);
                        if (val == 3) {
                            Unit info = characters[event[6]];
                            subG.getFont();
                            subG.setClip(l, w + 2, w2, 18.0F);
                            drawTile(subG, l + (int) (scale * 228), w + 20, 0, 0, 1, info);
                            subG.resetClip();
                            int[] sc = (int[]) obj[2];
                            int ofsX = 8;
                            int ofs2 = 3;
                            String s2 = info.name;

                            subG.setColor(Canvas.rgb(30, 30, 30));
                            subG.drawString(s2, l + ofsX + 42, w + 6, 2);
                            subG.setColor(Canvas.rgb(60, 100, 200));
                            subG.drawString("\uff8c\uff67\uff9d\u6570",
                                    (int) (10 * 10 * scale) + l + ofsX, w + 6);
                            drawNumberFormatted(subG, 44, ";", sc[0], "",
                                    (int) (10 * 10 * scale) + l + ofsX + 30 + ofs2, w + 7, 0, 1);
                            subG.setColor(Canvas.rgb(60, 100, 200));
                            subG.drawString("\u5408\u8a08",
                                    (int) (15 * 10 * scale) + l + ofsX, w + 6);
                            subG.setColor(Canvas.rgb(30, 30, 30));
                            subG.drawString(String.valueOf(info.currentDef),
                                    l + ofsX + (int) (15 * 10 * scale) + 42,
                                    w + 6, 4);
                        } else if (val == 4) {
                            Unit info = characters[event[6]];
                            subG.setClip(l, w + 2, w2, 18.0F);
                            drawTile(subG, r2 - (int) (12 * scale), w + 20, 0, 0, 1, info);
                            subG.resetClip();
                            str.draw(subG, l + 6, w + 6);
                        } else {
                            str.draw(subG, l + 6, w + 6);
                        }
                    } else {
                        if (val == 3) {
                            int val2 = event[0];
                            boolean blink = true;
                            if (event[5] == 1) {
                                int len = 16 + event[2];
                                if (val2 > 8) {
                                    len -= (8 - 0);
                                    if (val2 >= len + 1) {
                                        blink = false;
                                    }
                                } else {
                                    blink = false;
                                }
                            }

                            if (blink) {
                                commonSprites.draw(subG, r2 - (int) (16 * scale),
                                        w + 20 - 15 - ((val2 - 8) / 14) % 2, 72);
                            }
                        }
                    }
                    w += r[i];
                }
            }
        }

        endOffscreen(subG, offset);
    }

    // #endregion
    public void drawItem(Canvas g, UnitDef item, int x, int y, boolean selected, int id, boolean shop) {
        drawUnit(g, item, x, y, id, shop, true);
    }

    public void drawItemSimple(Canvas g, UnitDef item, int x, int y, boolean selected, boolean shop) {
        drawItem(g, item, x, y, false, maxOf(item.variant, 0), shop);
    }

    public int menuIndex;
    public int[] sizes;
    public game.unit.Unit current = null;
    public int counterH = 0;
    public int counterI = -1;
    public int counterJ = -1;

    /**
     * Serializes every part of the game state into numbered blobs of gameRecord, then writes it to
     * a record slot and updates the summary in state. menuIndex is stepped through fixed
     * values so that after an exception it shows which stage was reached. Each blob's byte order
     * must match what the loader reads back; adding or reordering fields breaks older saves.
     */
    public final void save(boolean withRetry) throws IOException {
        RecordStore store = null;
        ByteArrayOutputStream out = null;

        // menuIndex marks how far the save has progressed
        gameRecord.ints[36] = 0;

        menuIndex = 0;
        // The live eventCounts array is attached directly, not copied, so later changes to eventCounts
        // show up in gameRecord too.
        gameRecord.children[0].ints = eventCounts;

        menuIndex = 1;

        extraTexts = new Vector();

        try {
            out = new ByteArrayOutputStream();
            DataStreams.writeInt(out, messages.size());
            menuIndex = 2;
            for (int i = 0; i < messages.size(); i++) {
                menuIndex = 3;

                Object[] msg = (Object[]) messages.elementAt(i);
                menuIndex = 4;
                int[] argsArr = (int[]) msg[0];
                int type = ((Integer) msg[1]).intValue();
                String body = (String) msg[2];

                menuIndex = 5;
                DataStreams.writeByte(out, (byte) argsArr.length);

                for (int j = 0; j < argsArr.length; j++) {
                    DataStreams.writeInt(out, argsArr[j]);
                }

                menuIndex = 6;
                DataStreams.writeInt(out, type);
                DataStreams.writeString(out, body);
                menuIndex = 7;
            }
            menuIndex = 8;

            gameRecord.blobs[12] = out.toByteArray();
            menuIndex = 9;
            out.close();

            menuIndex = 10;
            out = new ByteArrayOutputStream();
            menuIndex = 11;
            // Loops over characterNames.length but indexes characters, so characters must be at least as long as
            // characterNames.
            for (int i = 0; i < characterNames.length; i++) {
                menuIndex = 12;
                characters[i].writeState(out);
                menuIndex = 13;
            }
            menuIndex = 14;

            gameRecord.blobs[4] = out.toByteArray();

            out.close();
            menuIndex = 15;
            out = new ByteArrayOutputStream();

            int[] arr;
            DataStreams.writeInt(out, cargoList.size());
            for (int i = 0; i < cargoList.size(); i++) {
                arr = (int[]) cargoList.elementAt(i);
                for (int j = 0; j < arr.length; j++) {
                    DataStreams.writeInt(out, arr[j]);
                }
            }

            menuIndex = 17;
            gameRecord.blobs[7] = out.toByteArray();

            out.close();
            menuIndex = 18;

            out = new ByteArrayOutputStream();

            for (int i = 0; i < maps.length; i++) {
                if (maps[i] == null) {
                    DataStreams.writeByte(out, (byte) 0);
                } else {
                    DataStreams.writeByte(out, (byte) 1);
                    maps[i].save(out);
                }
            }
            gameRecord.blobs[2] = out.toByteArray();

            out.close();
            out = new ByteArrayOutputStream();

            writeItems(out, mapActors);
            gameRecord.blobs[3] = out.toByteArray();

            out.close();
            menuIndex = 19;
            out = new ByteArrayOutputStream();

            // Every entry of items is saved without a null check, unlike triggerItems, which skips
            // null items.
            DataStreams.writeInt(out, items.length);
            for (int i = 0; i < items.length; i++) {
                items[i].save(out);
            }

            gameRecord.blobs[5] = out.toByteArray();
            out.close();
            menuIndex = 21;

            out = new ByteArrayOutputStream();

            DataStreams.writeInt(out, investments.length);
            for (int i = 0; i < investments.length; i++) {
                Facility facility = investments[i];
                DataStreams.writeInt(out, facility.value);
                DataStreams.writeByte(out, (byte) facility.state);

                DataStreams.writeBoolean(out, facility.justActivated);

                DataStreams.writeInt(out, facility.timer);
                DataStreams.writeInt(out, facility.spawnCount);
                DataStreams.writeInt(out, facility.phase);
                DataStreams.writeInt(out, facility.counter);
                DataStreams.writeInt(out, facility.extraCount);

            }
            gameRecord.blobs[10] = out.toByteArray();

            out.close();
            menuIndex = 22;

            gameRecord.blobs[1] = serializeInts(flags);

            menuIndex = 23;

            out = new ByteArrayOutputStream();

            DataStreams.writeInt(out, activeLinks.size());
            for (int i = 0; i < activeLinks.size(); i++) {
                ((EntityRecord) activeLinks.elementAt(i)).write(out);
            }

            gameRecord.blobs[0] = out.toByteArray();

            out.close();
            menuIndex = 24;

            out = new ByteArrayOutputStream();

            for (int i = 0; i < cellCounters.length; i++) {
                for (int j = 0; j < cellCounters[i].length; j++) {
                    for (int k = 0; k < cellCounters[i][j].length; k++) {
                        DataStreams.writeLong(out, cellCounters[i][j][k]);
                    }
                }
            }

            gameRecord.blobs[6] = out.toByteArray();
            out.close();

            menuIndex = 25;

            out = new ByteArrayOutputStream();
            int i = 0;
            // Null tile kinds are skipped with no marker, so the reader must know which entries exist
            // from elsewhere.
            for (; i < tileKinds.length; i++) {
                if (tileKinds[i] != null) {
                    tileKinds[i].writeState(out);
                }
            }

            gameRecord.blobs[9] = out.toByteArray();
            out.close();

            menuIndex = 26;
            out = new ByteArrayOutputStream();
            // Null ports are skipped without a marker, same as tile kinds; only the non-null entries
            // appear, in index order.
            for (i = 0; i < ports.length; i++) {
                if (ports[i] != null) {
                    Trait deck = ports[i];
                    DataStreams.writeInt(out, deck.level);
                    DataStreams.writeInt(out, deck.curBonus);
                    DataStreams.writeInt(out, deck.curBonusType);
                    DataStreams.writeInt(out, deck.triggered);
                    DataStreams.writeByte(out, (byte) deck.state);
                    DataStreams.writeBoolean(out, deck.active);
                    DataStreams.writeBoolean(out, deck.remaining);
                    DataStreams.writeInt(out, deck.triggerIndex);
                    DataStreams.writeInt(out, deck.curTicks);
                    DataStreams.writeInt(out, deck.timeLimit);
                    DataStreams.writeBoolean(out, deck.marked);
                    DataStreams.writeBoolean(out, deck.rewarded);
                }
            }
            gameRecord.blobs[15] = out.toByteArray();
            out.close();

            out = new ByteArrayOutputStream();
            for (i = 0; i < seaAreas.length; i++) {
                if (seaAreas[i] != null) {
                    ParsedEffect element = seaAreas[i];
                    DataStreams.writeByte(out, (byte) element.index);
                    DataStreams.writeBoolean(out, element.enabled);
                }
            }
            gameRecord.blobs[16] = out.toByteArray();
            out.close();
            out = new ByteArrayOutputStream();
            DataStreams.writeByte(out, (byte) extraArrays.size());
            for (i = 0; i < extraArrays.size(); i++) {
                arr = (int[]) extraArrays.elementAt(i);
                for (int j = 0; j < arr.length; j++) {
                    DataStreams.writeInt(out, arr[j]);
                }
            }

            gameRecord.blobs[13] = out.toByteArray();

            out.close();
            menuIndex = 30;

            out = new ByteArrayOutputStream();
            DataStreams.writeByte(out, (byte) activeSlots.length);
            for (i = 0; i < activeSlots.length; i++) {
                DataStreams.writeByte(out, (byte) activeSlots[i]);
            }
            gameRecord.blobs[17] = out.toByteArray();
            out.close();
            out = new ByteArrayOutputStream();
            DataStreams.writeByte(out, (byte) excursions.length);
            for (i = 0; i < excursions.length; i++) {
                DataStreams.writeInt(out, excursions[i].progress);
            }
            gameRecord.blobs[18] = out.toByteArray();
            out.close();
            out = new ByteArrayOutputStream();
            for (i = 0; i < awardRanks.length; i++) {
                DataStreams.writeInt(out, awardRanks[i]);
            }
            for (i = 0; i < itemCounts.length; i++) {
                DataStreams.writeInt(out, itemCounts[i]);
            }
            DataStreams.writeInt(out, phase);
            DataStreams.writeInt(out, coins);
            for (i = 0; i < bonusValues.length; i++) {
                DataStreams.writeInt(out, bonusValues[i]);
            }
            for (i = 0; i < awardCaps.length; i++) {
                DataStreams.writeInt(out, awardCaps[i]);
            }
            for (i = 0; i < costs.length; i++) {
                DataStreams.writeInt(out, costs[i]);
            }
            for (i = 0; i < dialogs.length; i++) {
                SaveState dialog = dialogs[i];
                dialog.write(out);
            }
            DataStreams.writeShort(out, (short) flagCounts.length);
            for (i = 0; i < flagCounts.length; i++) {
                DataStreams.writeInt(out, flagCounts[i]);
            }
            for (i = 0; i < matrix.length; i++) {
                for (int j = 0; j < matrix[i].length; j++) {
                    DataStreams.writeInt(out, matrix[i][j]);
                }
            }
            gameRecord.blobs[11] = out.toByteArray();
            out.close();
            out = new ByteArrayOutputStream();
            DataStreams.writeInt(out, extraTexts.size());
            for (i = 0; i < extraTexts.size(); i++) {
                DataStreams.writeString(out, (String) extraTexts.elementAt(i));
            }
            gameRecord.blobs[14] = out.toByteArray();
            out.close();

            store = RecordStore.forSlot(0);
            int slot = (withRetry ? 3 : 1) + loadVariant;
            store.write(slot, gameRecord.serialize());
            menuIndex = 31;

            int power = (withRetry ? 8 : 6) + loadVariant;
            state.ints[power] =
                    gameRecord.ints[0] * 100 * 100
                    + gameRecord.ints[1] * 100
                    + gameRecord.ints[2];
            state.strings[2 + loadVariant + (withRetry ? 4 : 0)] = gameRecord.strings[0];

            state.strings[4 + loadVariant + (withRetry ? 4 : 0)] = String.valueOf(gameRecord.longs[0]);

            menuIndex = 32;
            saveGame();

            menuIndex = 33;
            menuIndex = 34;

        } finally {
            if (out != null) {
                out.close();
            }
            if (store != null) {
                RecordStore.touch();
            }
        }
    }

    public final void addRecord(int[] ints, int event, String text) {
        int[] arr = ints == null ? new int[0] : ints;
        String msg = text == null ? "" : text;
        messages.addElement(new Object[] {
            arr, new Integer(event), msg
        });
    }

    public final boolean isTriggered(int index) {
        return checkFlags(index, 0);
    }

    /**
     * Restocks every unit with a set restockGroup, zero fatigue and its conditions flag set. modeA
     * of -1 matches any restockGroup; singleOnly stops after the first match. Returns whether any
     * unit was restocked.
     */
    public final boolean triggerItems(int modeA, boolean modeB, boolean singleOnly) {
        boolean any = false;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                continue;
            }
            Item item = items[i];
            if (item.restockGroup != -1 && item.fatigue == 0 && (modeA == -1 || modeA == item.restockGroup) && checkConditions(items[i].conditions)) {
                restockItem(i, modeB);
                any = true;
                if (singleOnly) {
                    break;
                }
            }
        }

        return any;
    }

    // Each row is {negate, kind, args...}; the optional lower and upper bounds
    // for the value follow the kind's own arguments.
    public final boolean checkConditions(int[][] conditions) {
        boolean met = true;
        for (int condIndex = 0; condIndex < conditions.length; condIndex++) {
            int[] cond = conditions[condIndex];

            long value = 0;

            int kind = cond[1];
            boolean valid = true;
            int idIndex = 2;

            switch (kind) {
                case 1:
                    valid = true;
                    value = gameRecord.longs[0];
                    break;
                case 0:
                    valid = false;
                    break;
                case 2:
                    idIndex = 3;
                    valid = hasEventRun(cond[2]);
                    break;
                case 3:
                    valid = true;
                    value = gameRecord.ints[0] + 1;
                    break;
                case 4:
                    valid = true;
                    value = gameRecord.ints[1] + 1;
                    break;
                case 5:
                    valid = true;
                    value = gameRecord.ints[2] + 1;
                    break;
                case 6:
                    valid = true;
                    value = gameRecord.ints[3] / 3600 + 1;
                    break;
                case 16:
                    valid = true;
                    break;
                case 32:
                    if (counterI == -1) {
                        // an unset value fails the whole check, negation included
                        return false;
                    } else {
                        value = counterI;
                    }
                    break;
                case 33:
                    if (counterJ == -1) {
                        return false;
                    } else {
                        value = counterJ;
                    }
                    break;
                case 35:
                    if (randomInt(100) < 0L) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    break;
                case 36:
                    valid = true;
                    value = counterH;
                    break;
                case 9:
                    valid = true;
                    value = 12;
                    break;
                case 10:
                    valid = true;
                    break;
                case 12: {
                    for (int i = 0; i < characters.length; i++) {
                        value += characters[i].currentDef;
                    }
                    valid = true;

                    break;
                }
                case 25:
                    valid = true;
                    break;
                case 26:
                    valid = true;
                    break;
                case 27:
                    idIndex = 3;
                    game.unit.Unit actor = current;
                    value = actor.getUnitType().gauges[cond[2]];
                    valid = true;
                    break;
                case 31: {
                    value = countLevelUps();
                    valid = true;
                    break;
                }
                case 40: {
                    idIndex = 3;
                    ParsedEffect effect = seaAreas[cond[2]];
                    for (int i = 0; i < ports.length; i++) {
                        Trait deck = ports[i];
                        if (deck.range == effect.kind && deck.state == 2) {
                            for (int zi = 0; zi < deck.memberIds.length; zi++) {
                                Unit unit = characters[deck.memberIds[zi]];
                                if (unit.side == 1) {
                                    value += unit.currentDef;
                                }
                            }
                        }
                    }
                    valid = true;
                    break;
                }
                case 30: {
                    idIndex = 3;
                    int code = cond[2];
                    if (code >= 1000) {
                        int typeId = code % 1000;
                        for (int i = 0; i < characters.length; i++) {
                            Unit unit = characters[i];
                            if (unit.canAct() && unit.side != 0 && code < 4000) {
                                if (unit.homePort == typeId) {
                                    value += unit.currentDef;
                                }
                            }
                        }
                    } else {
                        Unit unit = characters[code];
                        if (unit.side == 1) {
                            value = unit.currentDef;
                        } else {
                            value = 0;
                        }
                    }
                    valid = true;
                    break;
                }
                case 34:
                    idIndex = 3;
                    value = maps[0].spritesByType[cond[2]].size();
                    valid = true;
                    break;
                case 37:
                    valid = true;
                    value = gameRecord.ints[54];
                    break;
                case 38:
                    idIndex = 3;
                    if (ports[cond[2]].state == 2) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    break;
                case 39:
                    idIndex = 3;
                    value = ports[cond[2]].sumDefense();
                    valid = true;
                    break;
                case 41:
                    for (int i = 0; i < characters.length; i++) {
                        Unit unit = characters[i];
                        if (unit.side == 1) {
                            value += unit.currentDef;
                        }
                    }
                    valid = true;
                    break;
                case 42:
                    for (int i = 0; i < ports.length; i++) {
                        if (ports[i].state == 2) {
                            value++;
                        }
                    }
                    valid = true;
                    break;
                case 43:
                    if (cond[2] == 0) {
                        valid = true;
                        for (int i = 0; i < awardRanks.length; i++) {
                            if (awardRanks[i] < rankRewards.length - 1) {
                                valid = false;
                            }
                        }
                    }
                    break;
                case 7:
                    idIndex = 3;
                    if (items[cond[2]].fatigue == 1) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    break;
                case 8:
                    idIndex = 3;
                    if (tileKinds[cond[2]].state == 1) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    break;
                case 11:
                    idIndex = 3;
                    if (investments[cond[2]].state == 3) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    break;
                case 13:
                    idIndex = 3;
                    value += characters[cond[2]].currentDef;
                    valid = true;
                    break;
                case 14:
                    idIndex = 3;
                    value += characters[cond[2]].currentDef;
                    valid = true;
                    break;
                case 15:
                    valid = true;
                    break;
                case 19:
                    idIndex = 3;
                    value = tileKinds[cond[2]].builtCount;
                    valid = true;
                    break;
                case 18:
                    idIndex = 3;
                    value = characters[cond[2]].stunTurns;
                    valid = true;
                    break;
                case 22: {
                    idIndex = 3;
                    Item unit = items[cond[2]];
                    if (3 < cond.length) {
                        value = unit.attack;
                        valid = true;
                    } else {
                        if (unit.attack > 0) {
                            valid = true;
                        } else {
                            valid = false;
                        }
                    }
                    break;
                }
                case 23:
                    idIndex = 3;
                    if (characters[cond[2]].side == 1) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    break;
            }

            if (valid) {
                if (idIndex < cond.length) {
                    if (cond[idIndex] <= value) {
                        if (cond.length <= idIndex + 1 || value <= cond[idIndex + 1]) {
                            valid = true;
                        } else {
                            valid = false;
                        }
                    } else {
                        valid = false;
                    }
                }
            }
            if (cond[0] == 1) {
                if (!valid) {
                    valid = true;
                } else {
                    valid = false;
                }
            }

            if (!valid) {
                met = false;
                break;
            }
            met = true;

        }

        return met;
    }

    public final byte[] requestUrl(String cmd, String result) throws IOException {
        String cmdPart = joinIfNotNull("&cm=", cmd);
        String rPart = joinIfNotNull("&r=", result);
        String base = baseUrl2 + rankingUrls[0];
        return HttpClient.request(base + cmdPart + rPart, null, true);
    }

    /**
     * Fills and returns the shared centerPoint, so callers must copy the values before the next call.
     */
    public final int[] cellCenter(int column, int row, int p3, int p4) {
        centerPoint[0] = cellScreenX(column, row) + 22 + (p3 - p4) * 2;
        centerPoint[1] = cellScreenY(column, row) + 11 + (p3 + p4) * 1;
        return centerPoint;
    }

    /**
     * Splits the range start..end into count equal cells with gap gap and returns the start and end of
     * cell index. For 0, 100, 4, 1, 3: span is (100 - 8) / 3 = 30, giving 34 and 64. count must not be
     * zero, and the shared cellRange is overwritten on each call.
     */
    public final int[] splitRange(int start, int end, int gap, int index, int count) {
        int span = (end - start - (gap * (count - 1))) / count;
        cellRange[0] = (span + gap) * index + start;
        cellRange[1] = span + ((span + gap) * index + start);
        return cellRange;
    }

	/** Fill colour behind text boxes and labels. */
	public static final int colorWhite;
	public Card[] facilityBonuses;
	private Image offscreenBuffer;
	private Canvas offscreenGraphics;
	private Canvas savedGraphics;

	/**
	 * Returns the shared slotPosition array, so the next call overwrites it; copy the values if they
	 * must outlive that call.
	 */
	public final int[] computeSlotPosition(int attackDmg, int defenseCode, int prevAttackDmg, int prevDefenseCode, boolean attackerIsEnemy) {
		int tempA0 = defenseCode * 2 + attackDmg;
		int tempB0 = defenseCode - (attackDmg / 2);
		int tempA = prevDefenseCode * 2 + prevAttackDmg;
		int tempB = prevDefenseCode - (prevAttackDmg / 2);

		if (attackerIsEnemy) {
			slotPosition[0] = (tempA / 2)         -  tempB0;
			slotPosition[1] = (tempB0 + (tempA / 2)) / 2;
		} else {
			slotPosition[0] = (tempA0 / 2)        - tempB;
			slotPosition[1] = (tempA0 / 2 + tempB) / 2;
		}
		return slotPosition;
	}

	/** Offset of a unit's item, shifted by the number of other effects queued before it. */
	public final int[] getItemOffset(MapUnit unit, int col, int layer, BattleUnit flyUnit) {
		int offY = 0;
		int moveSum = 0;

		Vector bulletList = unit.board.effectsByLayer[1];
		if (layer > 0) {

			int minDelay = 0x7fffffff;

			for (int b = 0; b < bulletList.size(); b++) {
				BattleUnit bu = (BattleUnit)bulletList.elementAt(b);
				if (bu == flyUnit) continue;
				if (bu.accessory == unit            &&
						  bu.queueSlot ==  col                  &&
						  bu.queuePlace != -1                    &&
						  bu.floor == unit.tile.layer)    {
					if (bu.queuePlace < minDelay) minDelay = bu.queuePlace;

					int followers = 1;
					if (flyUnit.followers != null) {
						followers += flyUnit.followers.size();
					}

					if (bu.queuePlace < layer || bu.queuePlace == 0) {
						moveSum += followers;
					}
				}
			}
			if (moveSum == 0 && layer != 0) {
				moveSum = 1;
			}
		} else {
			moveSum = layer;
		}

		UnitDef def = unit.type;
		int[] itemPos = unit.getOffsetFor(col);

		int idx = def.effects[col][9];

		int itr = 0;
		int cyc = -1;
		if (idx == 0) {
			itr = 0;
		} else if (idx == 1) {
			itr = 1; cyc = 0;
		} else if (idx == 2) {
			itr = 0; cyc = 1;
		} else {
			itr = -1; cyc = 0;
		}
		moveSum *= 5;
		int x = itemPos[0] + (moveSum *  2 * itr) - (moveSum *  2 * cyc);
		int y = itemPos[1] + (moveSum *  1 * itr) + (moveSum *  1 * cyc);

		itemOffset[0] = x;
		itemOffset[1] = y;
		itemOffset[2] = offY;
		return itemOffset;
	}

	/** Draw position of a marker on a tile; the third value is a depth hint or -1. */
	public final int[]  getMarkerPosition(TileMap map, int floor, int col, int row, int attacker, int layer, BattleUnit flyUnit) {
		game.unit.Unit[][] stc = map.getLayerTiles(floor);
		game.unit.Unit mc = stc[row][col];
		if (mc == null) {
			return markerPosition;
		}
		if (flyUnit.actionType == 5) {
			int[] pos = stc[row][col].getCenter();
			layer++;

			// four markers per line, every second line runs backwards
			int line = layer / 4;
			int slot = layer % 4;
			if (line % 2 == 1) {
				slot = 3 - slot;
			}

			markerPosition[0] = pos[0] - 6  +  slot * (7*2) + line * (7*2);
			markerPosition[1] = pos[1] + 3  +  slot * (7)   - line * (7);
			markerPosition[2] = -1;

			if (layer > 0) {
				if (line % 2 == 0) {
					markerPosition[2] = 3;
					if (slot == 0) markerPosition[2] = 2;
				} else {
					markerPosition[2] = 1;
					if (slot == 3) markerPosition[2] = 2;
				}
			}

			return markerPosition;
		} else {
			int pos = 0;
			int carry = 0;

			if (layer > 0) {

				int minDelay = 0x7fffffff;
				int firstStep = 0;
				Vector bulletList = map.effectsByLayer[1];
				for (int b = 0; b < bulletList.size(); b++) {
					BattleUnit bu = (BattleUnit)bulletList.elementAt(b);
					if (bu == flyUnit) continue;
					if (bu.actionX   != -1 &&
							  bu.actionX == col        &&
							  bu.actionY == row        &&
							  bu.queuePlace != -1        &&
							  bu.actionRef2 == -1        &&
							  bu.floor == floor)    {
						if (bu.queuePlace < minDelay) {
							minDelay = bu.queuePlace;
							firstStep = bu.queueSide;
						}

						int followers = 1;
						if (flyUnit.followers != null) {
							followers += flyUnit.followers.size();
						}

						if (bu.queueSide == attacker && bu.queuePlace < layer   ||
								bu.queuePlace == 0) {
							carry += followers;
						}
					}
				}
				if (carry == 0 && minDelay <= 1 && firstStep != attacker) {
					carry = 1;
				}
				if (carry == 0 && layer != 0) {
					carry = 1;
				}
			} else {
				carry = layer;
			}
			pos = carry + 1;

			UnitDef modelEntry = mc.getUnitType();
			int step = modelEntry != null ? modelEntry.tier : 0;

			int[][] originBase = anchorOffsets[step];
			int[] xy = stc[row + directionOffsets[attacker][1]][col + directionOffsets[attacker][0]].getCenter();

			int circleIndex = min(pos, originBase.length - 1);

			// rotate the offset to the given direction
			int offsetX = originBase[circleIndex][0];
			int offsetY = originBase[circleIndex][1];
			if (attacker == 0) {
			} else if (attacker == 1) {
				int cyc = -offsetY;
				int itr = offsetX;
				offsetX = cyc;
				offsetY = itr;
			} else if (attacker == 2) {
				int cyc = -offsetX;
				int itr = -offsetY;
				offsetX = cyc;
				offsetY = itr;
			} else {
				int cyc = offsetY;
				int itr = -offsetX;
				offsetX = cyc;
				offsetY = itr;
			}

			markerPosition[0] = xy[0] + ((2 * offsetX * 2) - (offsetY * 2 * 2));
			markerPosition[1] = xy[1] + ((2 * offsetX) + (offsetY * 2));
			markerPosition[2] = -1;
		}
		return markerPosition;
	}

	/** Draws text inside a box with an optional background and touch marker; returns the box bounds. */
	public final int[] drawTextBox(
		Canvas displayBuffer,
		String text,
		float x,
		float y,
		float w,
		int   align,
		boolean eraseBg,
		boolean hilight,
		Touch touchGo,
		int frameTimer
	) {

		int heightAll = displayBuffer.getFont().getHeight();

		// text anchor moved by the alignment flags; the box itself stays at x, y
		float textX = (align & 2) != 0 ? w / 2.0f + x : (align & 4) != 0 ? x + w : x;
		float textY = (align & 0x20) != 0 ? heightAll / 2 + y : (align & 0x40) != 0 ? heightAll + y : y;

		int borderColor = displayBuffer.getColor();

		if (eraseBg == true) {
			displayBuffer.setColor(colorWhite);
			displayBuffer.fillRect(x, y - 1 - 1 , w,              heightAll + 2 + 2);
		}

		displayBuffer.setColor(borderColor);

		displayBuffer.drawString(text, textX, textY, align);

		if (hilight && this.isTouched(touchGo) == true) {
			commonSprites.draw(displayBuffer, 7.0f + (x + w), y + 6.0f, 0,
					frameTimer % commonSprites.sprites[0].getFrameCount());
		}

		// Returns the shared textBounds array. The height adds 2 to the font height, which is less
		// than the filled area.
		textBounds[0] = (int)x;
		textBounds[1] = (int)(y - 1);
		textBounds[2] = (int)(w);
		textBounds[3] = heightAll + 2;
		return textBounds;
	}

	/** Draws a single label laid out by the alignment flags; returns its bounds. */
	public final int[] drawLabel(Canvas displayBuffer, String text, float ax, float ay, int align, boolean cls, int fence, boolean ready, Touch touch, int steps) {
		Font font = displayBuffer.getFont();
		float w = font.stringWidth(text);
		float h = font.getHeight();

		float xy[] = Canvas.layoutText(ax, ay, w, h, align);

		int borderColor = displayBuffer.getColor();

		if (cls == true) {
			displayBuffer.setColor(colorWhite);
			displayBuffer.fillRect(xy[0] - fence - 4 , xy[1] - 1 - 1 , w + (fence * 2) + 8, h + 2 + 2);
		}

		displayBuffer.setColor(borderColor);

		displayBuffer.drawString(text, xy[0], xy[1]);

		if (ready && this.isTouched(touch)) {
			commonSprites.draw(displayBuffer, 7.0f + (xy[0] + w + fence), 6.0f + xy[1], 0,
					steps % commonSprites.sprites[0].getFrameCount());
		}

		textBounds[0] = (int)(xy[0] - fence);
		textBounds[1] = (int)(xy[1] - 1);
		textBounds[2] = (int)w + (fence * 2);
		textBounds[3] = (int)h + 2;
		return textBounds;
	}

	/**
	 * Returns the shared frameBounds array; only x and y are offset.
	 */
	public final int[] getFrameBounds(Sprite frames, int x, int y, int frameIdx) {
		short[] bound = frames.getBounds(frameIdx);
		frameBounds[0] = bound[0] + x;
		frameBounds[1] = bound[1] + y;
		frameBounds[2] = bound[2];
		frameBounds[3] = bound[3];
		return frameBounds;
	}

	/** Smallest rectangle holding both; a null rectangle yields the other one. */
	public final short[] unionRect(short[] bnd1, short[] bnd2) {
		if (bnd1 == null) return bnd2;
		if (bnd2 == null) return bnd1;

		short x1 = bnd1[0];
		short y1 = bnd1[1];
		short w1 = bnd1[2];
		short h1 = bnd1[3];
		short x2 = bnd2[0];
		short y2 = bnd2[1];
		short w2 = bnd2[2];
		short h2 = bnd2[3];

		int xb1 = x1 + w1;
		int yb1 = y1 + h1;
		int xb2 = x2 + w2;
		int yb2 = y2 + h2;

		if ((x2 < x1))  x1 = x2;
		if ((y2 < y1))  y1 = y2;
		if ((xb1 < xb2)) xb1 = xb2;
		if ((yb1 < yb2)) yb1 = yb2;

		shortBuffer[0] = x1;
		shortBuffer[1] = y1;
		shortBuffer[2] = (short)(xb1 - x1);
		shortBuffer[3] = (short)(yb1 - y1);

		return shortBuffer;
	}

	public final int getSlotValue(TileMap map, int demon, int x, int y, int vector) {
		return findLatestOrder(map, demon, x, y, vector, null);
	}

	/** Returns a code for the table that owns the given array, or -1 when none does. */
	public final int findTableIndex(int[][] TABLE) {
		for (int i = 0; i < events.length; i++) {
			if (events[i] != null && TABLE == events[i].script) {
				return i;
			}
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				if (TABLE == items[i].script) {
					return 1000 + i;
				}
				if (TABLE == items[i].itemSlots) {
					return 2000 + i;
				}
			}
		}
		for (int i = 0; i < investments.length; i++) {
			if (investments[i] != null) {
				if (TABLE == investments[i].resourceCost) {
					return 3000 + i;
				}
				if (TABLE == investments[i].outputRates) {
					return 4000 + i;
				}
				if (TABLE == investments[i].inputRates) {
					return 5000 + i;
				}
				if (TABLE == investments[i].unlockCosts) {
					return 6000 + i;
				}
				if (TABLE == investments[i].bonusIds) {
					return 7000 + i;
				}
			}
		}
		for (int i = 0; i < characters.length; i++) {
			if (TABLE == characters[i].script) {
				return 8000 + i;
			}
		}
		for (int i = 0; i < excursions.length; i++) {
			if (TABLE == excursions[i].actions) {
				return 9000 + i;
			}
		}
		for (int i = 0; i < ports.length; i++) {
			if (TABLE == ports[i].script) {
				return 10000 + i;
			}
		}
		for (int i = 0; i < awards.length; i++) {
			if (TABLE == awards[i].script) {
				return 11000 + i;
			}
		}
		for (int i = 0; i < facilityBonuses.length; i++) {
			if (TABLE == facilityBonuses[i].script) {
				return 12000 + i;
			}
		}
		return -1;
	}

	public final Trait getFacilityTrait(Facility weapon) {
		Trait vnd = null;
		if (weapon.kind == 0) {
			vnd = ports[gameRecord.ints[59]];
		} else if (weapon.kind == 1) {
			vnd = ports[gameRecord.ints[60]];
		}
		return vnd;
	}

	/** Redirects drawing into an offscreen surface when the screen is narrower than the needed area. */
	public final Canvas beginOffscreen(Canvas finalG) {
		savedGraphics = null;
		ButtonDrawer layout = ButtonDrawer.getInstance();
		int buttonSize = layout.getMargin();
		//スクリーンが大きい場合これは要らない
		if (layout.getWidth() < buttonSize * 2 + 240) {
			savedGraphics = finalG;
			int w = buttonSize * 2 + 240;
			int h = layout.getHeight();

			if (offscreenBuffer == null    ||
				offscreenBuffer.getWidth()  < w ||
				offscreenBuffer.getHeight() < h) {
				int imgP = 0;
				int gmW = 0;
				if (offscreenBuffer != null) {
					gmW = offscreenBuffer.getWidth();
					imgP = offscreenBuffer.getHeight();
					offscreenBuffer.recycle();
					offscreenGraphics.dispose();
				}
				offscreenBuffer = Image.createWithConfig(w > gmW ? w : gmW, h > imgP ? h : imgP, true, Bitmap.Config.ARGB_8888);
				offscreenGraphics = offscreenBuffer.getCanvas();
			}
			offscreenBuffer.getBitmap().eraseColor(Color.argb(0, 0, 0, 0));

			hudPanel.setRenderTarget(offscreenGraphics);

			offscreenGraphics.setColor(finalG.getColor());
			offscreenGraphics.setOrigin(finalG.getOffsetX(), finalG.getOffsetY());
			finalG = offscreenGraphics;
		}
		return finalG;
	}

	/** Copies the offscreen surface back to the saved graphics started by beginOffscreen. */
	public final Canvas endOffscreen(Canvas finalG, int h) {
		if (savedGraphics != null) {
			ButtonDrawer layout = ButtonDrawer.getInstance();
			int buttonSize = layout.getMargin();
			int srcX = buttonSize - savedGraphics.getOffsetX();
			savedGraphics.drawImage(offscreenBuffer,
					srcX,
					layout.getHeight() - h,
					layout.getWidth() - buttonSize * 2,
					h,
					srcX + finalG.getOffsetX(),
					layout.getHeight() - h + finalG.getOffsetY(),
					buttonSize * 2 + 240 - buttonSize * 2,
					h);

			finalG = savedGraphics;
			savedGraphics = null;
		}
		return finalG;
	}

	public final void restockItem(int itemNo, boolean q) {
		Item it = items[itemNo];
		if (it.fatigue == 1) {
			return;
		}
		it.activate(1);
		runScript(it.script, true, null, null, 0);
		// The announcement needs q, positive hp, unlock 1 and flag bit 2 in gameRecord.ints[6]. A
		// restock is announced when stock exists, otherwise a new release.
		if (q && it.stock > 0 && it.isUnlocked(1) && BitOps.testBits(gameRecord.ints[6], 2)) {
			if (it.isUnlocked(1)) {
				startStage(2, BaseScene.localizeFormat("『<co=000080><0></co>』を入荷", it.name));
			} else {
				startStage(2, BaseScene.localizeFormat("『<co=000080><0></co>』が新発売", it.name));
			}
		}
	}

	public final void setLastTime(long now) {
		state.longs[0] = now;
	}

	public final void queueEvent(BattleUnit bu) {
		drawOps.addElement(new int[] {5, bu.serialId, 0});
	}

	public final void initGameData() {
		state = new ResourceTree(emptyItems, configTable, counters, systemStrings, systemBlobs);

		if (!LocaleStrings.isJapanese()) {
			state.ints[13] = 1;
		}
	}

	public SpriteBank hullSprites;

	/**
	 * 按层绘制缓存的渲染项，只绘制类型位于掩码中的项。
	 * @param g 绘图上下文
	 * @param level 当前绘制的层级索引
	 * @param mask 渲染类型的位掩码
	 */
	public final void drawLayer(Canvas g, int level, int mask) {
		boolean skipSharedLayer = g.getBlendMode() != 0 || g.getAlpha() != 255;
		boolean shadowMode = gameRecord.ints[10] == 1;

		mapView.updateView();
		int mapScreenHeight = mapView.getViewHeight();

		int bufferLength = bufferCounts[level];
		int[][] buffer = drawBuffers[level];

		for (int entryIndex = 0; entryIndex < bufferLength; entryIndex++) {
			int[] entry = buffer[entryIndex];
			// entry[0] is the render type, entry[5] and entry[6] the draw position, bit 0 of entry[7] dims the entry
			int renderType = entry[0];
			if (BitOps.testBits(mask, 1 << renderType)) {
				boolean isMirrored = BitOps.testBits(entry[7], 1);
				if (!isMirrored || !skipSharedLayer) {
					if (isMirrored) {
						g.setBlend(0, 96, 0);
					}

					switch (renderType) {
						case 0:
							drawUnitIcon(g, entry[5], entry[6], entry[4], entry[8]);
							break;
						case 3:
						case 11: {
							SpriteBank banks = chipSprites;
							if (entry[1] == -1) {
								if (entry[3] >= 1000) {
									banks = hullSprites;
								}
								if (entry[8] == -1) {
									banks.sprites[entry[3] % 1000].draw(g, entry[5], entry[6], banks.images, entry[4]);
								} else {
									banks.sprites[entry[3] % 1000].drawPart(g, entry[5], entry[6], banks.images, entry[4], entry[8]);
								}
							} else {
								// entry[1] packs the group index in its ten-thousands and above;
								// sprite ids of 1000 or more select hullSprites and the remainder
								// is the sprite index.
								int mapIndex = entry[1] / 10000;
								if (entry[3] >= 1000) {
									banks = hullSprites;
								}
								UnitDef mapInfo = tileKinds[mapIndex];
								Sprite sprites = banks.sprites[entry[3] % 1000];
								int tintLevel = 0;
								if (mapInfo.hasFlag(524288)) {
									// Tint cycles 0,1,2 then folds back, e.g. gameRecord.ints[38] = 300
									// gives 1, 400 gives 0; it is forced to 0 when gameRecord.ints[10]
									// is 0.
									tintLevel = gameRecord.ints[38] / 100;
									if (tintLevel >= 3) {
										tintLevel = 4 - tintLevel;
									}
									if (gameRecord.ints[10] == 0) {
										tintLevel = 0;
									}
								}
								if (entry[8] == -1) {
									if (level != 2 && level != 3 && !shadowMode) {
										if (mapInfo.partIndices.length == 0) {
											if (mapInfo.hasFlag(524288)) {
												drawTile(g, entry[5], entry[6], sprites, banks.images, entry[4], 0,
														tintLevel);
												if (sprites.getPartCount() > 1) {
													sprites.drawPart(g, entry[5], entry[6], banks.images, entry[4],
															sprites.getPartCount() - 1);
												}
											} else {
												sprites.draw(g, entry[5], entry[6], banks.images, entry[4]);
											}
										} else {
											for (int tileIdx = 0; tileIdx < mapInfo.partIndices.length; tileIdx++) {
												if (mapInfo.hasFlag(524288)) {
													drawTile(g, entry[5], entry[6], sprites, banks.images, entry[4],
															mapInfo.partIndices[tileIdx], tintLevel);
												} else {
													sprites.drawPart(g, entry[5], entry[6], banks.images, entry[4],
															mapInfo.partIndices[tileIdx]);
												}
											}
										}
									} else {
										if (mapInfo.hasFlag(524288)) {
											drawTile(g, entry[5], entry[6], sprites, banks.images, entry[4], 0,
													tintLevel);
											for (int overlayIdx = 1; overlayIdx < sprites.getPartCount(); overlayIdx++) {
												sprites.drawPart(g, entry[5], entry[6], banks.images, entry[4], overlayIdx);
											}
										} else {
											sprites.draw(g, entry[5], entry[6], banks.images, entry[4]);
										}
									}
								} else {
									if (mapInfo.hasFlag(524288)) {
										drawTile(g, entry[5], entry[6], sprites, banks.images, entry[4], 0, tintLevel);
										if (entry[8] == 0) {
											break;
										}
									}
									sprites.drawPart(g, entry[5], entry[6], banks.images, entry[4], entry[8]);
								}
							}
							break;
						}
						case 13:
							drawDecor(g, entry[5], entry[6], entry[1], entry[3], entry[4]);
							break;
						case 14:
							g.setClip(entry[1] - 11 + 3 - 22, 0.0F, 64.0F, mapScreenHeight);
							gameSprites.sprites[entry[3]].drawPart(g, entry[5], entry[6], gameSprites.images, entry[4], entry[8]);
							g.resetClip();
							break;
						case 10: {
							SpriteBank banks = chipSprites;
							if (entry[3] >= 1000) {
								banks = hullSprites;
							}
							banks.sprites[entry[3] % 1000].draw(g, entry[5], entry[6], banks.images, entry[4]);
							break;
						}
						case 5:
							commonSprites.sprites[entry[3]].drawPart(g, entry[5], entry[6], commonSprites.images, entry[4], entry[8]);
							break;
						case 12:
							emblemSprites.sprites[entry[3]].drawPart(g, entry[5], entry[6], emblemSprites.images, entry[4], entry[8]);
							break;
						case 4:
							if (entry[3] == 76 && entry[4] > 0) {
								int mergedCode = entry[1];
								int mapIdx = mergedCode / 100000;
								int sectionIdx = mergedCode % 100000 / 10000;
								MapUnit targetUnit = maps[mapIdx].layers[sectionIdx].tiles[mergedCode % 10000 / 100][mergedCode
										% 100]
										.getTile();
								if (targetUnit.getPendingCount() > 0) {
									int[] tierBlend = (int[]) targetUnit.commands.firstElement();
									int mappedLevel = tierBlend[0] - 20;
									int colorIdx = 0;
									while (colorIdx < blendStops.length
											&& mappedLevel >= blendStops[colorIdx][0]) {
										colorIdx++;
									}
									if (blendStops.length <= colorIdx) {
										colorIdx = blendStops.length - 1;
									}
									int[] lowerColor = blendStops[colorIdx - 1];
									int[] upperColor = blendStops[colorIdx];
									int lowerWeight = Interpolation.interpolate(100, 0,
											upperColor[0] - lowerColor[0], mappedLevel - lowerColor[0], 0);
									int redBlend = clampInt((lowerColor[1] * lowerWeight
											+ upperColor[1] * (100 - lowerWeight)) / 100, 0, 255);
									int greenBlend = clampInt((upperColor[2] * (100 - lowerWeight)
											+ lowerColor[2] * lowerWeight) / 100, 0, 255);
									g.setBlend(1, redBlend, greenBlend);
									gameSprites.sprites[entry[3]].drawPart(g, entry[5], entry[6], gameSprites.images, entry[4],
											entry[8]);
									g.setBlend(0, 255, 0);
								}
								break;
							}

							gameSprites.sprites[entry[3]].drawPart(g, entry[5], entry[6], gameSprites.images, entry[4], entry[8]);
							break;
						case 2:
						case 1: {
							BattleUnit battleUnit;
							if (renderType == 1) {
								battleUnit = (BattleUnit) maps[0].effects.elementAt(entry[1]);
							} else {
								battleUnit = (BattleUnit) maps[1].effects.elementAt(entry[1]);
							}
							if (battleUnit.hasFlag(8192)) {
								StageGrid gridCellState = maps[0].layers[maps[0].getDefaultLayer()];
								int clipX = cellScreenX(13, 1) + (0 - mapView.scrollX);
								// The clip edge shifts 6 pixels while the default layer's stage is
								// below gameRecord.ints[37], 4 pixels otherwise.
								if (gridCellState.stageIndex < gameRecord.ints[37]) {
									clipX += 6;
								} else {
									clipX += 4;
								}

								if (clipX < 240 && 240 - clipX > 0) {
									g.setClip(clipX, 0.0F, 240 - clipX, 240.0F);
									drawUnit(g, entry[5], entry[6], entry[3], entry[4], battleUnit);
									g.resetClip();
								}
							} else {
								drawUnit(g, entry[5], entry[6], entry[3], entry[4], battleUnit);
							}
							break;
						}
						case 7:
							if (entry[1] != -1) {
								int drawX = entry[5];
								int drawY = entry[6];
								int dId = entry[3];
								int dId2 = entry[4];
								boolean needShadow = gameRecord.ints[10] == 1;

								SpriteBank panels = chipSprites;
								if (dId >= 1000) {
									panels = hullSprites;
								}

								// The dot appears only once gameRecord.ints[16] reaches 17; in shadow
								// mode its strength steps through 0..3, e.g. 18 gives 85.
								if (17 <= this.gameRecord.ints[16]) {
									int[] rects = panels.sprites[dId % 1000].getFrameData(dId2, 0);
									if (rects[1] == -1 && rects[4] != 0) {
										int gridX = drawX + rects[6];
										int gridY = drawY + rects[7];
										if (needShadow) {
											int alpha = this.gameRecord.ints[16] - 17;
											alpha = clampInt(alpha, 0, 3);
											int alphaAve = clampInt(alpha * 255 / 3, 0, 255);
											g.setBlend(1, alphaAve, 255);

											g.setColor(Canvas.rgb(48, 48, 32));
											g.fillArc(gridX - 3, gridY - 3, 6.0F, 6.0F, 0.0F, 360.0F);
											g.setColor(Canvas.rgb(32, 32, 24));
											g.fillArc(gridX - 4, gridY - 4, 8.0F, 8.0F, 0.0F, 360.0F);
											g.setColor(Canvas.rgb(24, 24, 18));
											g.fillArc(gridX - 6, gridY - 6, 12.0F, 12.0F, 0.0F, 360.0F);
											g.setColor(Canvas.rgb(24, 24, 18));
											g.fillArc(gridX - 10, gridY - 10, 20.0F, 20.0F, 0.0F, 360.0F);
											g.setColor(Canvas.rgb(12, 12, 8));
											g.fillArc(gridX - 12, gridY - 12, 24.0F, 24.0F, 0.0F, 360.0F);
											g.setBlend(0, 255, 0);
										} else {
											this.gameSprites.draw(g, gridX, gridY, 45, 0);
										}
									}
								}
							}
							break;
						case 6: {
							BattleUnit attachedEffect;
							if (entry[1] < 1000) {
								attachedEffect = (BattleUnit) maps[0].effects.elementAt(entry[1]);
							} else {
								attachedEffect = (BattleUnit) maps[1].effects.elementAt(entry[1] % 1000);
							}

							Unit boardInfo = attachedEffect.getCharacter();
							int drawX = entry[5];
							int drawY = entry[6] - 12 + 6;
							if (boardInfo.hasFlag(16)) {
								commonSprites.draw(g, drawX, entry[6] - 1, 64,
										attachedEffect.age >= boardInfo.range ? 2 : 1);
								drawGauge(g, drawX - 11 - 1, entry[6] - 3 - 1, commonSprites.sprites[65], commonSprites.images, 0,
										min(attachedEffect.age * 1000 / boardInfo.range, 1000),
										1000);
								if (attachedEffect.age >= boardInfo.range) {
									commonSprites.draw(g, drawX + 3, entry[6] - 10 - 1, 84);
								}
							} else {
								int XOffset = 0;
								commonSprites.draw(g, drawX, entry[6], 94, XOffset);
								int barFillLength;
								if (boardInfo.currentDef == 100) {
									barFillLength = 1000;
								} else {
									barFillLength = min(
											attachedEffect.animStart * 1000
													/ (attachedEffect.ammo - 1),
											1000);
								}
								drawGauge(g, drawX, entry[6], commonSprites.sprites[94], commonSprites.images, 1,
										barFillLength, 1000);
								if (boardInfo.currentDef == 100) {
									commonSprites.draw(g, drawX - 12 - 1, entry[6] - 1 - 3, 126);
								}
								drawY = entry[6] - 12 + 6;
							}

							if (attachedEffect.gaugeValue > 0) {
								drawNumber(g, 44, ";",
										attachedEffect.gaugeValue, "", drawX + 15, drawY);
							}
							if (attachedEffect.gaugeValue < 0) {
								drawNumber(g, 46, ";",
										-attachedEffect.gaugeValue, "", drawX + 15, drawY);
							}
							break;
						}
						case 15:
							drawDecor(g, entry[5], entry[6], entry[1], entry[3], entry[4]);
							break;
						case 16:
							if (entry[1] == 0) {
								if (!skipSharedLayer && entry[8] < 255) {
									g.setBlend(1, entry[8], 255 - entry[8]);
								}
								vehicleSprites.draw(g, entry[5], entry[6], entry[3], entry[4]);
								if (!skipSharedLayer && entry[8] < 255) {
									g.setBlend(0, 255, 0);
								}
							}
							break;
						default:
							break;
					}
					if (isMirrored) {
						g.setBlend(0, 255, 0);
					}
				}
			}
		}
	}

	public final void drawUnitIcon(Canvas g, int screenX, int screenY, int facingDir, int spriteFrame) {
		if (facingDir < GameScreen.effectNames.length) {
			int[][] bounds = GameScreen.cellOffsets;
			// Only directions below effectNames.length are drawn; direction 12 adds a rising
			// marker for frames below 10 and a bar from frame 11, with frame 10 showing neither.
			int iconY = adjustForTerrain(screenY, facingDir, spriteFrame);
			gameSprites.draw(g, screenX, iconY, 4, facingDir);
			if (facingDir == 12) {
				if (spriteFrame < 10) {
					int offsetY = Interpolation.interpolate(0, 20, 8, spriteFrame, 100);
					commonSprites.draw(g, screenX + 7, screenY - 17 - offsetY, 76, 6);
				} else if (spriteFrame >= 11) {
					int barIdx = min(spriteFrame - 11, commonSprites.sprites[85].getFrameCount() - 1);
					commonSprites.draw(g, screenX + 7 + 6, screenY - 17 - 20 + 6, 85, barIdx);
				}
			}
		}
	}

	public final void drawShape(Canvas g, int screenX, int screenY, int shapeId, int shapeFrame, int colorMode) {
		int[][] shapeLayers = residentSprites.sprites[shapeId].getParts(shapeFrame);
		for (int layerIdx = 0; layerIdx < shapeLayers.length; layerIdx++) {
			int[] layer = shapeLayers[layerIdx];
			int renderColor = layer[1];
			if (renderColor != -1) {
				if (renderColor == 0) {
					renderColor = colorMode;
				}
				g.drawRegion(residentSprites.images[renderColor], screenX + layer[6], screenY + layer[7], layer[2], layer[3],
						layer[4], layer[5]);
			}
		}
	}

	/**
	 * Clamps a rectangle to x 0..zoomStep and y 24..24+tileScale, returning width and height; the
	 * shared clipRect array is overwritten on each call.
	 */
	public final int[] computeClip(int centerX, int centerY, int zoomStep, int tileScale, int left, int top, int right,
			int bottom) {
		right = left + right > 0 + zoomStep ? 0 + zoomStep : left + right;
		bottom = top + bottom > 24 + tileScale ? 24 + tileScale : top + bottom;
		left = left < 0 ? 0 : left;
		top = top < 24 ? 24 : top;
		right -= left;
		bottom -= top;
		right = right < 0 ? 0 : right;
		bottom = bottom < 0 ? 0 : bottom;
		this.clipRect[0] = left;
		this.clipRect[1] = top;
		this.clipRect[2] = right;
		this.clipRect[3] = bottom;
		return this.clipRect;
	}

	/**
	 * Returns the shared offsetPairs array, overwritten on each call.
	 */
	public final int[][] computeOffsets(int w, int h, int x, int y) {
		int xMax = x * 2 + w;
		int x2 = x - w / 2;
		int yMax = y * 2 + h;
		int y2 = y - h / 2;
		this.offsetPairs[0][0] = yMax / 2 - x2;
		this.offsetPairs[0][1] = (x2 + yMax / 2) / 2;
		this.offsetPairs[1][0] = xMax / 2 - y2;
		this.offsetPairs[1][1] = (y2 + xMax / 2) / 2;
		return this.offsetPairs;
	}

	public final void resetLayers(boolean hasDoors) {
		int maxZ = 0;
        int i, j;

		for (i = 0; i < maps.length; i++) {
			for (j = 0; j < maps[i].regionData.length; j++) {
				maps[i].regionData[j][0] = maps[i].regionData[j][maps[i].regionData[j].length - 1];
				maxZ = maxZ < maps[i].regionData[j][6] ? maps[i].regionData[j][6] : maxZ;
			}
		}
		for (i = 0; i < maps.length; i++) {
			for (j = 0; j < maps[i].regionData.length; j++) {
				maps[i].regionData[j][0] = maxZ - maps[i].regionData[j][6];
			}
		}
		MapUnit[] units = maps[0].getGroupSprites(0);
		for (i =0; i < units.length; i++) {
			units[i].flagged = false;
		}
		gameRecord.ints[46] = 0;
		gameRecord.ints[45] = 4;
        if (hasDoors) {
		    gameRecord.ints[46] = 80;
        } else {
            showExitMessage();
		    game.unit.Unit gridCellState = maps[1].findTileBySprite(137, 1);
		    if (gridCellState != null) {
			    BattleUnit battleUnit = maps[1].findIdleEffect(0);
			    if (battleUnit != null) {
				    battleUnit.accessory = null;
	     			battleUnit.setState(0);
		    		battleUnit.walkTo(gridCellState.map, gridCellState.layer, gridCellState.column,
		     				gridCellState.row, 0);
			    }
            }
        }
		for (i =0; i < this.maps[0].effects.size(); i++) {
			BattleUnit battleUnit = (BattleUnit) this.maps[0].effects.elementAt(i);
			if (battleUnit.listLayer == 0 && battleUnit.groupSize == 1 && battleUnit.followers != null
					&& battleUnit.followers.size() > 0) {
				battleUnit.clearFollowers();
				battleUnit.clearTarget();
				battleUnit.stopMoving();
				battleUnit.clearTimer();
				battleUnit.setBalloon(38, 20, true);
			}
			if (battleUnit.listLayer == 1) {
				if (battleUnit.carried != null) {
					battleUnit.carried = null;
				}
				if (battleUnit.accessory != null && battleUnit.accessory.type.kind == 143) {
					battleUnit.hold();
				} else if (battleUnit.gatherState != -1 && battleUnit.gatherTarget != null
						&& battleUnit.gatherTarget.kind == 143) {
					battleUnit.hold();
				} else if (battleUnit.actionType != -1 && battleUnit.actionPriority == 143) {
					battleUnit.hold();
				}
			}
		}

		this.mapView.resetCache();
    }

    public final void closeWindow(int type) {
		for (int e = this.activeTexts.size() -1;e >= 0;e--) {
			Object[] textDef = (Object[]) activeTexts.elementAt(e);
			int[] parm = (int[])textDef[1];
			if(parm[3] == 100) this.activeTexts.removeElementAt(e);
		}
    }

    public SpriteBank soundBank;

    public final void enterStage(int mode, boolean instantSwitch) {
        System.currentTimeMillis();
        if (mode == -1) {
            this.gameRecord.ints[42] = mode;
        } else {
            Trait trait = this.ports[mode];
            int previousMode = this.gameRecord.ints[42];
            this.gameRecord.ints[42] = mode;

            for (int i = 0; i < this.maps[0].spritesByType[64].size(); ++i) {
                ((MapUnit) this.maps[0].spritesByType[64].elementAt(i)).updateDirection();
            }

            // Reentering the port already in gameRecord.ints[42] keeps maps[1] loaded. Units on effect
            // layer 1 are copied into an array first, because removeObject takes them out of that
            // same Vector, and iterating over the live Vector would skip elements.
            if (previousMode == mode) {
                // Same port: keep the loaded map and only clear the units on layer 1
                BattleUnit[] leftovers = new BattleUnit[this.maps[1].effectsByLayer[1].size()];

                for (int i = 0; i < this.maps[1].effectsByLayer[1].size(); ++i) {
                    leftovers[i] = (BattleUnit) this.maps[1].effectsByLayer[1].elementAt(i);
                }

                for (int i = 0; i < leftovers.length; ++i) {
                    this.removeObject(leftovers[i]);
                }
            } else {
                ports[mode].triggered++;
                RecordStore store = null;
                PackedResources res = null;

                // The port map is rebuilt from packed resource 9 of record slot 1. The file name
                // pads the port id to two digits, so port id 7 reads "port07.mab". The finally
                // block releases the resource and touches the store even if loading throws.
                try {
                    store = RecordStore.forSlot(1);
                    res = new PackedResources(store.read(9));
                    this.maps[1] = new TileMap(1);
                    this.maps[1].loadFromBytes(res.getBytes("port" + StringUtil.padWithChar(String.valueOf(trait.rarity), 2, '0') + ".mab"));
                } finally {
                    if (res != null) {
                        res.release();
                    }

                    if (store != null) {
                        RecordStore.touch();
                    }
                }
                // These gameRecord values are reset only when the port changes. Reentering the same
                // port keeps them.
                this.gameRecord.ints[43] = 880;
                this.gameRecord.ints[44] = 44;
                this.gameRecord.ints[45] = 1;
                this.gameRecord.ints[46] = 0;
                this.gameRecord.ints[65] = 0;
            }

            TileMap port = this.maps[1];
            int[] entry = port.spawnTable[0];
            game.unit.Unit entryTile = port.layers[entry[0]].tiles[entry[2]][entry[1]];
            game.unit.Unit dockTile = ((MapUnit) this.maps[0].spritesByType[15].firstElement()).tile;
            this.maps[0].revision = port.revision = dockTile.layer - entryTile.layer;
            int levelDiff = this.maps[0].revision;

            Vector routes = new Vector<>();
            for (int i = 0; i < this.maps[0].spawnTable.length; ++i) {
                if (!instantSwitch || i == 0) {
                    int[] spawn = this.maps[0].spawnTable[i];
                    routes.addElement(new int[] { 0, spawn[0], spawn[1], spawn[2], 123, 0, 0, i });
                }
            }

            this.maps[0].regionData = new int[routes.size()][];

            for (int i = 0; i < this.maps[0].regionData.length; ++i) {
                this.maps[0].regionData[i] = (int[]) routes.elementAt(i);
            }

            // Route from the dock down through every level to the port entrance
            Vector portRoutes = new Vector<>();

            for (int i = 0; i < this.maps[0].spawnTable.length; ++i) {
                if (!instantSwitch || i == 0) {
                    byte column = entryTile.column;
                    int row = entryTile.row + levelDiff * 2 + 1 - (this.maps[0].spawnTable[0][2] - this.maps[0].spawnTable[i][2]);
                    portRoutes.addElement(new int[] { 0, dockTile.layer, column, row, 123, 0, 0, i });
                    portRoutes.addElement(new int[] { 0, dockTile.layer, column, row + 1, 125, 0, 0 });
                    portRoutes.addElement(new int[] { 0, dockTile.layer, column + 1, row, 125, 1, 0 });
                    int stepRow = row - 1;
                    int step = 8;

                    for (int layer = dockTile.layer; layer >= entryTile.layer + 1; --layer) {
                        portRoutes.addElement(new int[] { step, layer, column + 0, stepRow, 124, 0, step });
                        portRoutes.addElement(new int[] { step, layer, column + 1, stepRow, 125, 2, step });
                        stepRow -= 2;
                        ++step;
                    }

                    portRoutes.addElement(new int[] { step, entryTile.layer, column, stepRow, 137, 1, step, i });
                    if (i == 0 && entryTile.getTypeId() == 137) {
                        entryTile.getTile().extraRange = i;
                    } else {
                        port.placeTileWithMode(137, entryTile.layer, column, stepRow, true, 0).getTile().extraRange = i;
                    }
                }
            }

            port.regionData = new int[portRoutes.size()][];

            for (int i = 0; i < port.regionData.length; ++i) {
                port.regionData[i] = (int[]) portRoutes.elementAt(i);
            }

            this.cargoList = new Vector<>();
            if (!instantSwitch) {
                int side;
                if (this.activeSlots[0] != mode) {
                    side = 1;
                } else {
                    side = 0;
                }
                Vector pending = new Vector<>();
                int cargoTotal = this.assignActions();

                for (int i = 0; i < this.characters.length; ++i) {
                    if (this.characters[i].rank > 0) {
                        pending.addElement(this.characters[i]);
                    }
                }

                if (pending.size() > 0) {
                    MapUnit gate = port.findSpriteById(137, 1);
                    if (gate != null) {
                        game.unit.Unit gateTile = gate.tile;
                        // The base place count is a random 40 to 59 percent of cargoTotal. On the
                        // first visit (gameRecord.ints[58] == 0) or a same-port reentry, it is a third
                        // of cargoTotal instead. It is then raised to at least 5, but never above
                        // cargoTotal, so a cargoTotal of 12 gives 4 and then 5.
                        int placeCount = (randomInt(20) + 40) * cargoTotal / 100;
                        if (this.gameRecord.ints[58] == 0 || previousMode == mode) {
                            placeCount = cargoTotal / 3;
                        }

                        if (placeCount < 5) {
                            placeCount = min(5, cargoTotal);
                        }

                        if (placeCount > 0) {
                            int initialOwner = port.fixedTable[0];
                            int unitPower = port.fixedTable[1];
                            int topRow = port.fixedTable[3];

                            for (int i = 0; i < port.spritesByType[137].size(); ++i) {
                                MapUnit gateUnit = (MapUnit) port.spritesByType[137].elementAt(i);
                                if (gateUnit.tiles[0][0].row < topRow) {
                                    topRow = gateUnit.tiles[0][0].row;
                                }
                            }

                            int lastRow = topRow - 1;
                            boolean[][] occupied;
                            // A fresh arrival with gameRecord.ints[58] != 0 uses a grid spanning
                            // fixedTable[1]..lastRow by fixedTable[0]..fixedTable[2]. Otherwise
                            // the grid starts 10 rows above the gate and 2 columns right of
                            // fixedTable[0]. Grid indexes are offset from those origins when
                            // mapping back to tiles.
                            if (previousMode != mode && this.gameRecord.ints[58] != 0) {
                                occupied = new boolean[lastRow - unitPower + 1][port.fixedTable[2] - initialOwner + 1];
                            } else {
                                int left = port.fixedTable[0] + 2;
                                int top = gateTile.row - 10;
                                occupied = new boolean[port.fixedTable[3] - top + 1][port.fixedTable[2] - left + 1];
                            }

                            StageGrid layer = port.layers[port.getDefaultLayer()];

                            // Cells whose tile is type 135, 159 or 101 are marked occupied and
                            // never chosen. The lookup offsets from the same origin as the grid.
                            for (int row = 0; row < occupied.length; ++row) {
                                for (int col = 0; col < occupied[row].length; ++col) {
                                    int tileX = port.fixedTable[0] + (previousMode != mode && this.gameRecord.ints[58] != 0 ? 0 : 2) + col;
                                    int tileY = (previousMode != mode && this.gameRecord.ints[58] != 0 ? port.fixedTable[1] : gateTile.row - 10) + row;
                                    game.unit.Unit tile = layer.tiles[tileY][tileX];
                                    if (tile.getTypeId() == 135 || tile.getTypeId() == 159 || tile.getTypeId() == 101) {
                                        occupied[row][col] = true;
                                    }
                                }
                            }

                            int freeCells = 0;

                            for (int row = 0; row < occupied.length; ++row) {
                                for (int col = 0; col < occupied[row].length; ++col) {
                                    if (!occupied[row][col]) {
                                        ++freeCells;
                                    }
                                }
                            }

                            int remaining = min(placeCount, freeCells);

                            while (remaining > 0) {
                                int pick = randomInt(pending.size());
                                Unit unit = (Unit) pending.elementAt(pick);
                                game.unit.Unit cell = null;
                                search: {
                                    if (previousMode != mode && this.gameRecord.ints[58] != 0) {
                                        int tries = 0;
                                        int cellX;
                                        int cellY;
                                        int col;
                                        int row;
                                        do {
                                            if (tries >= 100) {
                                                break search;
                                            }
                                            tries++;
                                            cellX = clampInt(randomInt(4) + initialOwner - 2, port.fixedTable[0], port.fixedTable[2]);
                                            cellY = clampInt(randomInt(3) + unitPower - 1, port.fixedTable[1], lastRow);
                                            col = cellX - port.fixedTable[0];
                                            row = cellY - port.fixedTable[1];
                                        } while (occupied[row][col]);
                                        cell = port.layers[gateTile.layer].tiles[cellY][cellX];
                                        occupied[row][col] = true;
                                    } else {
                                        int left = port.fixedTable[0] + 2;
                                        int top = gateTile.row - 10;
                                        int col;
                                        int row;
                                        do {
                                            col = randomInt(occupied[0].length);
                                            row = randomInt(occupied.length);
                                        } while (occupied[row][col]);
                                        cell = port.layers[gateTile.layer].tiles[top + row][left + col];
                                        occupied[row][col] = true;
                                    }
                                }

                                if (cell == null) {
                                    break;
                                }

                                BattleUnit placed = this.addEntity(port, 1, unit.kind);
                                placed.visitorType = side;
                                placed.setPosition((float) cell.getCenter()[0], (float) cell.getCenter()[1], 2);
                                placed.floor = cell.layer;
                                placed.flags |= 0x100;
                                if (this.gameRecord.ints[58] != 0 && previousMode != mode) {
                                    placed.facing = 3;
                                    placed.setState(13);
                                    if (previousMode != mode) {
                                        ++unitPower;
                                        if (unitPower > lastRow) {
                                            ++initialOwner;
                                            unitPower = port.fixedTable[1];
                                        }
                                    }
                                } else {
                                    placed.setState(0);
                                    placed.moveTo(5, gateTile.column + 1, gateTile.row - 1);
                                }

                                --remaining;
                                --unit.rank;
                                if (unit.rank <= 0) {
                                    pending.removeElementAt(pick);
                                }
                            }
                        }
                    }
                }

                int order = 0;

                while (pending.size() > 0) {
                    int pick = randomInt(pending.size());
                    Unit unit = (Unit) pending.elementAt(pick);
                    this.cargoList.addElement(new int[] { unit.kind, side, order * 10 + 0, 0, 0 });
                    --unit.rank;
                    if (unit.rank <= 0) {
                        pending.removeElementAt(pick);
                    }

                    ++order;
                }

                for (int i = 0; i < this.cargoList.size() - 1; ++i) {
                    for (int j = this.cargoList.size() - 1; j > i; --j) {
                        int[] before = (int[]) this.cargoList.elementAt(j - 1);
                        int[] after = (int[]) this.cargoList.elementAt(j);
                        if (before[2] > after[2]) {
                            this.cargoList.setElementAt(before, j);
                            this.cargoList.setElementAt(after, j - 1);
                        }
                    }
                }

                BattleUnit ship = this.addEntity(this.maps[0], 0, 1);
                ship.groupSize = 0;
                TileMap overview = this.maps[0];
                if (previousMode == mode) {
                    int[] spawn = overview.spawnTable[1];
                    int[] pos = this.cellOrigin(spawn[1] - 1, spawn[2]);
                    ship.setPosition((float) (pos[0] + 22), (float) (pos[1] + 11), 1);
                    ship.floor = overview.getDefaultLayer();
                    ship.setState(0);
                } else {
                    int[] pos = this.cellOrigin(12, 1);
                    ship.floor = overview.getDefaultLayer();
                    ship.flags |= 0x2000;
                    ship.setPosition((float) (pos[0] + 22), (float) (pos[1] + 11), 1);
                    ship.setState(0);
                    int[] target = this.cellOrigin(13, 1);
                    ship.queueOrder(target[0] + 22, target[1] + 11, 0);
                    ship.queueClearFlags(8192);
                }
            }

            if (previousMode != mode) {
                int[] kinds;
                if (this.ports[mode].kind == 3) {
                    kinds = new int[] { 4, 5, 6, 7, 10 };
                } else {
                    kinds = new int[] { 4, 5, 6, 7 };
                }

                Vector gates = port.spritesByType[24];

                for (int i = 0; i < gates.size(); ++i) {
                    if (randomInt(2) != 0) {
                        Unit unit = this.characters[kinds[randomInt(kinds.length)]];
                        BattleUnit visitor = this.addEntity(port, 2, unit.kind);
                        game.unit.Unit tile = ((MapUnit) gates.elementAt(i)).tile;
                        int[] pos = tile.getCenter();
                        if (unit.kind == 4 || unit.kind == 5) {
                            pos[0] += 6;
                            pos[1] -= 3;
                        }

                        if (unit.kind == 6 || unit.kind == 7) {
                            pos[0] += 6;
                            pos[1] -= 3;
                        }

                        visitor.setPosition((float) pos[0], (float) pos[1], 2);
                        visitor.floor = tile.layer;
                        visitor.setState(0);
                    }
                }

                if (this.activeSlots[0] == mode) {
                    MapUnit[] group = this.maps[0].getGroupSprites(0);

                    for (int i = 0; i < group.length; ++i) {
                        if (group[i].attachedIndex != -1) {
                            group[i].locked = true;
                        }
                    }
                }
            }

            port.updateScrollOffset();
            // gameRecord.ints[58] counts port changes and stays 0 until the first one. The placement
            // branches above read it before this increment.
            if (previousMode != mode) {
                ++this.gameRecord.ints[58];
                this.gameRecord.ints[69] = 0;
            }
        }
    }

    public final void addHitEffect(BattleUnit unit) {
        this.drawOps.addElement(new int[]{6, unit.serialId, 0});
    }

    public final void drawAnimationFrame(Canvas g, int x, int y, int tx, int ty, int frameId) {
        int ox = tx / 8 * 120;
        int oy = tx % 8 * 29;
        int[][] frames = this.gameSprites.sprites[ty].getParts(frameId);

        for (int q = 0; q < frames.length; ++q) {
            int[] p = frames[q];
            if (p[1] >= 0) {
                g.drawRegion(this.gameSprites.images[p[1]], x + p[6], p[7] + y, ox + p[2], oy + p[3], p[4], p[5]);
            }
        }
    }

    public final boolean loadGame() throws IOException {
        boolean loaded = false;
        RecordStore store = null;

        try {
            store = RecordStore.forSlot(0);
            if (store.findNextIndex() == 0) {
                return loaded;
            }

            byte[] data = RecordStore.load(0, 0);
            this.initGameData();
            this.state.deserialize(data);
        } finally {
            if (store != null) {
                RecordStore.touch();
            }

        }

        return true;
    }

    public final void saveGame() {
        try {
            RecordStore store = null;
            try {
                // Copy array data into the state blobs before serializing
                if (facilityBonuses != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    DataStreams.writeByte(out, (byte) facilityBonuses.length);

                    for (int i = 0; i < facilityBonuses.length; ++i) {
                        Card card = facilityBonuses[i];
                        DataStreams.writeByte(out, (byte) card.position);
                        DataStreams.writeBoolean(out, card.selected);
                    }

                    this.state.blobs[1] = out.toByteArray();
                    out.close();
                }

                if (this.items != null) {
                    // An empty blob 7 is sized one byte per unit. A byte, once set to 1 for a
                    // category 8 unit with fatigue 1, is never cleared here.
                    if (this.state.blobs[7].length == 0) {
                        this.state.blobs[7] = new byte[this.items.length];
                    }

                    for (int i = 0; i < this.items.length; ++i) {
                        if (this.items[i].category == 8 && this.items[i].fatigue == 1 && this.state.blobs[7][i] == 0) {
                            this.state.blobs[7][i] = 1;
                        }
                    }
                }

                if (this.timers != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    for (int i = 0; i < this.timers.length; ++i) {
                        DataStreams.writeLong(out, this.timers[i]);
                    }

                    this.state.blobs[6] = out.toByteArray();
                    out.close();
                }

                store = RecordStore.forSlot(0);
                store.write(0, this.state.serialize());
            } finally {
                if (store != null) {
                    RecordStore.touch();
                }

            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }

    }

    public final void addHistory(int row, int col, int amount) {
        for (int i = 0; i < this.cellCounters.length; ++i) {
            this.cellCounters[i][row][col] += (long) amount;
        }

    }

    public final void levelUpMonster(BattleUnit unit) {
        Unit defId = unit.getCharacter();
        if (defId.actionCount >= 4 && defId.actionCount >= 8) {
            int count = defId.actionCount;
        }

        int gain = min(randomInt(3) + 4, 100 - defId.currentDef);
        this.gameRecord.ints[71] += gain;
        defId.currentDef += gain;
        ++defId.actionCount;
        this.addMenuItemFull(3, "", -1, -1, 88, 0, true, defId.kind, new int[]{gain});
        this.gameRecord.ints[8] = defId.kind;
        if (!this.hasEventRun(155)) {
            this.startStoryEvent(155, defId.name, null);
        }
    }

    public final Object[] findTimedEffect(int kind) {
        for (int i = this.activeTexts.size() - 1; i >= 0; --i) {
            Object[] effect = (Object[]) this.activeTexts.elementAt(i);
            if (((int[]) effect[1])[3] == kind) {
                return effect;
            }
        }

        return null;
    }

    public final BattleUnit showSelectionCursor(BattleUnit cursor) {
        MapUnit start = (MapUnit) this.maps[1].spritesByType[144].firstElement();
        this.maps[1].spritesByType[145].firstElement();
        MapUnit end = (MapUnit) this.maps[1].spritesByType[146].firstElement();
        boolean reused = cursor != null;

        int[] pos = this.getScreenPosition(start.tile.column, start.tile.row);
        if (cursor == null) {
            cursor = this.addEntity(this.maps[1], 2, 3);
        }

        cursor.floor = start.tile.layer;
        cursor.setPosition((float) (pos[0] + 0), (float) (pos[1] + 0), 2);
        cursor.setState(0);
        int[] target = this.getScreenPosition(end.tile.column, end.tile.row);
        cursor.queueOrder(target[0] + 0, target[1] + 0, 0);
        if (reused) {
            cursor.queueState(10);
        } else {
            cursor.queueState(9);
        }

        return cursor;
    }

    public final void reloadState() throws IOException {
        this.loadState(false);
    }

    public final boolean hasEventRun(int id) {
        // Ids outside the events range count as not run rather than throwing.
        return id >= 0 && this.events.length > id && this.eventCounts[id] > 0;
    }

    public final void updateTimedEffects() {
        for (int i = this.activeTexts.size() - 1; i >= 0; --i) {
            int[] timing = (int[]) ((Object[]) this.activeTexts.elementAt(i))[1];
            if (--timing[4] <= 0 && ++timing[0] > timing[2] + 16) {
                this.activeTexts.removeElementAt(i);
            }
        }
    }

    public final void addLogEntry(int kind, int target, int value) {
        // The entry holds getClockSeconds() divided by 60, and kind and target are not stored. The
        // newest entry goes first, and the list is trimmed to at most 59 entries.
        int[] entry = new int[]{this.getClockSeconds() / 60, -1, 3, value};
        this.extraArrays.insertElementAt(entry, 0);
        if (this.extraArrays.size() >= 60) {
            this.extraArrays.removeElementAt(this.extraArrays.size() - 1);
        }

    }

    public final void removeObject(BattleUnit unit) {
        if (unit != null) {
            try {
                if (unit.owner != -1) {
                    try {
                        unit.releaseOwner();
                    } catch (Exception e) {
                        unit.owner = -1;
                    }
                }

                if (this.mapView.selectedUnit == unit) {
                    this.mapView.selectedUnit = null;
                    this.mapView.hasTarget = false;
                }

                if (this.mapView.focusUnit == unit) {
                    this.mapView.focusUnit = null;
                    this.mapView.setState(0);
                }

                if (unit.leader != null) {
                    try {
                        unit.release();
                    } catch (Exception e) {
                        unit.leader = null;
                    }
                }

                if (unit.followers != null && unit.followers.size() > 0) {
                    for (int idx = 0; idx < unit.followers.size(); ++idx) {
                        try {
                            this.removeObject((BattleUnit) unit.followers.elementAt(idx));
                        } catch (Exception e) {
                        }
                    }

                    unit.followers.removeAllElements();
                }

                if (unit.target != null && unit.target.linked != null) {
                    unit.target.linked.removeElement(unit);
                }

                if (unit.attackSlot != null && unit.attackSlot.linked != null) {
                    unit.attackSlot.linked.removeElement(unit);
                }

                this.mapActors.removeElement(unit);
                if (unit.map != null) {
                    unit.map.effects.removeElement(unit);
                    // effectsByLayer is indexed by unit.listLayer.
                    unit.map.effectsByLayer[unit.listLayer].removeElement(unit);
                }

                unit.dispose();
            } catch (Exception e) {
            }

        }
    }

    public final int[] cellOrigin(int column, int row) {
        this.originPoint[0] = cellScreenX(column, row);
        this.originPoint[1] = cellScreenY(column, row);
        return this.originPoint;
    }

    public final int[][] getFrameTable(int id) {
        // The thousands digit selects the table and id % 1000 selects the entry. For example, 4012
        // gives investments[12].outputRates. Ids of 13000 and above give null.
        int index = id % 1000;
        return id < 1000 ? this.events[index].script
                : id < 2000 ? this.items[index].script
                : id < 3000 ? this.items[index].itemSlots
                : id < 4000 ? this.investments[index].resourceCost
                : id < 5000 ? this.investments[index].outputRates
                : id < 6000 ? this.investments[index].inputRates
                : id < 7000 ? this.investments[index].unlockCosts
                : id < 8000 ? this.investments[index].bonusIds
                : id < 9000 ? this.characters[index].script
                : id < 10000 ? this.excursions[index].actions
                : id < 11000 ? this.ports[index].script
                : id < 12000 ? this.awards[index].script
                : id < 13000 ? this.facilityBonuses[index].script : null;
    }

    public final void updateEffectQueue() {
        for (int i = this.drawOps.size() - 1; i >= 0; --i) {
            int[] op = (int[]) this.drawOps.elementAt(i);
            int type = op[0];
            if (type == 4) {
                ++op[2];
                if (op[2] >= this.commonSprites.sprites[91].getFrameCount()) {
                    this.drawOps.removeElementAt(i);
                }
            } else if (type == 5) {
                ++op[2];
                if (op[2] >= 20) {
                    this.drawOps.removeElementAt(i);
                }
            } else if (type == 6) {
                ++op[2];
                if (op[2] >= 20) {
                    this.drawOps.removeElementAt(i);
                }
            } else if (type == 7) {
                ++op[2];
                if (op[2] >= 20) {
                    this.drawOps.removeElementAt(i);
                }
            } else {
                ++op[7];
                if (op[0] == 2) {
                    op[5] += op[9];
                    op[6] += op[10];
                    op[10] += 200;
                    if (op[6] > op[11] + 20) {
                        this.drawOps.removeElementAt(i);
                    }
                } else if (op[0] == 3) {
                    if (op[7] / 2 >= this.gameSprites.sprites[81].getFrameCount()) {
                        this.drawOps.removeElementAt(i);
                    }
                } else if (op[7] > 20) {
                    this.drawOps.removeElementAt(i);
                }
            }
        }

    }

    public final void queueBurst(int unitId) {
        this.drawOps.addElement(new int[]{7, unitId, 0});
    }

    public final int[] getScreenPosition(int column, int row) {
        return this.cellCenter(column, row, 0, 0);
    }

    public final long getLastTime() {
        return this.state.longs[0];
    }

    public final void playSound(int slot) {
        if (this.soundBank.sounds[slot].getState() != 2) {
            for (int i = 0; i < firstIndexes.length; ++i) {
                if (this.soundBank.sounds[firstIndexes[i]].getState() == 2) {
                    this.soundBank.sounds[firstIndexes[i]].stop();
                }
            }

            ScreenManager.getInstance().push(this.soundBank.sounds[slot]);
        }

    }

    public String[] newsHeadlines;

	 public final int[] computePosition(int x, int y) {
        // Fills and returns the shared computedPosition array, so every call overwrites what the last
        // caller got back.
        computedPosition[0] = y * 2 + x;
        computedPosition[1] = y - x / 2;
        return computedPosition;
    }

    public final long getBestClearPoints() {
        return state.longs[1];
    }

    public final void showShipInfo(int n) {
        ScreenManager.getInstance().push(soundBank.sounds[n]);
    }

    public final long getBestCash() {
        return state.longs[2];
    }

    public final void dispatchShip(int n) {
        Main.setScene(soundBank.sounds[n]);
        showShipInfo(n);
    }

	public final boolean isFasterThan(int a, int b) {
        return classifyCode(a) >= classifyCode(b);
    }

	public final long getCounter3() {
        return state.longs[3];
    }

	public final long addCash(int delta) {
		gameRecord.longs[0] = clampLong(gameRecord.longs[0] + delta, Long.MIN_VALUE, Long.MAX_VALUE);

		// Above the stored maximum: copy the stamp and store the new value.
		if (gameRecord.ints[13] == 0 && gameRecord.longs[0] > getBestCash())
		{
			state.strings[1] = gameRecord.strings[0];
			setBestCash(gameRecord.longs[0]);
		}

		return gameRecord.longs[0];
	}

	public final long spend(int delta) {
        gameRecord.longs[0] = clampLong(gameRecord.longs[0] - delta, Long.MIN_VALUE, Long.MAX_VALUE);
		return gameRecord.longs[0];
	}

    public final int countPassengers() {
        int passengers = 0;
        for (int i = 0; i < maps[0].sprites.size(); i++)
            passengers += ((MapUnit) maps[0].sprites.elementAt(i)).type.costPerTurn;
        return passengers;
    }

	public final int countActiveShips() {
        int k = 0;
        for (int i = 0; i < ports.length; i++)
            if (ports[i].state == 2)
                k++;

        // Turns the count of ports with status 2 into a tier: 0 to 3 gives 2, 4 to 10 gives 3, 11
        // or more gives 4.
        if (k >= 11)
            k = 4;
        else if (k >= 4)
            k = 3;
        else
            k = 2;

        return k;
    }

	public final void sortPending(int o)
    {
        if (bufferCounts[o] > 0)
            quickSortRows(drawBuffers[o], 0, bufferCounts[o] - 1);
    }

	public final int getClockSeconds() {
        return GameScreen.toClockSeconds(gameRecord.ints[2],
                gameRecord.ints[3]);
    }

	public final int getPortId(int slot)
    {
        if (slot >= 0 && berthIds.length > slot)
            return berthIds[slot];
        return -1;
    }

	public final boolean isCurrentValid() {
        return isNightTime(this.getClockSeconds());
    }

	public final int findPortIndex(int i) {
        int ret = -1;
        for (int portAnim = 0; portAnim < items.length; portAnim++)
        {
            if (items[portAnim].facilityKind == 138
					&& items[portAnim].pictures[0][0] == 0)
            {
                ret = portAnim;
                break;
            }
        }
        return ret;
    }

	public final void prepareFrame() {
        for (int o = 0; o < 4; o++)
            bufferCounts[o] = 0;
    }

	public final int countLevelUps() {
        int ret = 0;
        for (int i = 0; i < characters.length; i++)
        {
            if (characters[i] == null)
                continue;
            if (characters[i].canAct() == false)
                continue;
            if (characters[i].side == 0)
                continue;
            int leftExp = characters[i].currentDef;
            int needExp = 4;
            while (needExp < leftExp)
            {
                leftExp -= needExp;
                needExp += 10;
                ret++;
            }
        }

        return ret;
    }

	public final void pickMatchingUnit(int s) {
        Unit u = characters[baseIndex + s];

        for (int i = 0; i < characters.length; i++)
        {
            Unit t = characters[i];
            t.hasFlag(1024);
            t.hasFlag(2048);
        }

        // Retry with new random values until both candidate lists are non-empty.
        while (true)
        {
            u.classId = randomInt(2);
            u.level = randomInt(3);

            Vector v1 = new Vector();
            for (int i = 0; i < characters.length; i++)
            {
                Unit t = characters[i];
                if (t.level != u.level)
                    continue;
                if (t.classId != u.classId)
                    continue;
				if (t.hasFlag(1024) == false)
                    continue;

                boolean f = true;
                for (int j = 0; j < v1.size(); j++)
                {
                    if (!f)
                        break;
                    int u_id = ((Integer)v1.elementAt(j)).intValue();
                    if (t.weaponId == characters[u_id].weaponId)
                        f = false;
                }
                if (f)
                    v1.addElement(new Integer(i));
            }

            Vector v2 = new Vector();
            for (int i = 0; i < characters.length; i++)
            {
                Unit t = characters[i];
                if (t.classId != u.classId)
                    continue;
                if (t.hasFlag(2048) == false)
                    continue;
                if (t.homePort == -1)
                    continue;
                if (ports[t.homePort].state != 2)
                    continue;
                if (s == 3 && t.homePort == activeSlots[1])
                    continue;

                boolean f = true;
                for (int j = 0; j < v2.size(); j++)
                {
                    if (!f)
                        break;
                    int t_id = ((Integer)v2.elementAt(j)).intValue();
                    if (t.skills[0] == characters[t_id].skills[0])
                        f = false;
                }
                if (f)
                    v2.addElement(new Integer(i));
            }

            if (v1.size() == 0 || v2.size() == 0)
                continue;

            int u_id = ((Integer)v1.elementAt(randomInt(v1.size()))).intValue();
            u.weaponId = characters[u_id].weaponId;
            u.exp = characters[u_id].exp;

            u_id = ((Integer)v2.elementAt(randomInt(v2.size()))).intValue();
            for (int k = 0; k < u.skills.length; k++)
            {
                u.skills[k] = characters[u_id].skills[k];
            }
            u.homePort = characters[u_id].homePort;
            // The home port index is never -1 in v2, but any other negative value is raised to 0.
            if (u.homePort < 0)
                u.homePort = 0;

            break;
        }
    }

	public final void refreshView()
    {
        resetLayers(false);
    }

	public final void showExitMessage()
    {
        // Only show message once
        if (gameRecord.ints[65] != 1)
        {
            int index = getNextPort();
            startStage(0,
                    BaseScene.localizeFormat("<co=000080><0></co>へ向けて出港します", ports[index].name));
            gameRecord.ints[65] = 1;
        }
    }

	public final BattleUnit getRootView() {
        return showSelectionCursor(null);
    }

	public final void updateRoute()
	{
        int rangeActions[] = activeSlots;
        int rangeLength = rangeActions.length * 2;

        while (true)
		{
            gameRecord.ints[48]++;
            gameRecord.ints[48] %= rangeLength;

            if ((gameRecord.ints[48] % 2) == 0 &&
                    rangeActions[gameRecord.ints[48] / 2] == -1)
            {
                // Skip the empty entry together with the slot after it.
                gameRecord.ints[48] = (gameRecord.ints[48] + 1) % rangeLength;
                continue;
            }
            break;
        }

		int mapIndex = 0;

        for (int i = 0; i < maps[mapIndex].spritesByType[64].size(); i++)
            ((MapUnit) maps[mapIndex].spritesByType[64].
                    elementAt(i)).updateDirection();

        gameRecord.ints[53] = 0;
    }

	public final int getNextPort()
    {
        int nextDat = gameRecord.ints[48] / 2 + 1;
        if (nextDat >= activeSlots.length)
            nextDat = 0;

        while (activeSlots[nextDat] == -1)
        {
            nextDat++;
            nextDat %= activeSlots.length;
        }

        return activeSlots[nextDat];
    }

    public static boolean sessionActive;
    public boolean dirty;

    /**
     * Returns the first unit in the list whose characterId matches, or null when none does.
     */
    private BattleUnit findEntry(int characterId, Vector units) {
        int idx = -1;
        int i = 0;
        while (i < units.size() && idx == -1) {
            if (((BattleUnit) units.elementAt(i)).characterId == characterId) {
                idx = i;
            }
            i++;
        }
        return idx != -1 ? (BattleUnit) units.elementAt(idx) : null;
    }

    public static BattleUnit findMatchingEntry(MapUnit owner, int kind) {
        Vector v = owner.board.effects;
        for (int i = 0; i < v.size(); i++) {
            BattleUnit be = (BattleUnit) v.elementAt(i);
            if (be.actionX != -1 && be.actionRef2 != -1 && be.floor == owner.tile.layer
                    && be.accessory == owner && be.queueSlot == kind && be.queuePlace == 0) {
                return be;
            }
        }
        return null;
    }

    /**
     * Returns the first effect whose serialId equals id, or null.
     */
    public static BattleUnit findEntryById(TileMap map, int id) {
        for (int i = 0; i < map.effects.size(); i++) {
            BattleUnit be = (BattleUnit) map.effects.elementAt(i);
            if (be.serialId == id) {
                return be;
            }
        }
        return null;
    }

    public static game.unit.Unit findBestTile(TileMap map, PathNode[][] nodes, int layer, int col, int row) {
        game.unit.Unit u = map.layers[layer].tiles[row][col];
        if (u != null) {
            game.unit.Unit base = u.getBaseUnit();
            byte baseCol = base.column;
            byte baseRow = base.row;
            int width = 1;
            int height = 1;
            if (base != null) {
                UnitDef def = base.getUnitType();
                width = def.width;
                height = def.height;
            }
            int startCol = baseCol - (width - 1);
            int startRow = baseRow - (height - 1);
            int[] passIndices = {0, 1};
            for (int pi = 0; pi < passIndices.length; pi++) {
                int pass = passIndices[pi];
                int best = Integer.MAX_VALUE;
                game.unit.Unit found = null;
                for (int ty = 0; ty < height; ty++) {
                    for (int tx = 0; tx < width; tx++) {
                        game.unit.Unit cell = map.layers[layer].tiles[startRow + ty][startCol + tx];
                        if (cell != null) {
                            for (int dir = 0; dir < cell.moveScores[pass].length; dir++) {
                                if (cell.moveScores[pass][dir] >= 0) {
                                    int targetCol = cell.column + directionOffsets[dir][0];
                                    int targetRow = cell.row + directionOffsets[dir][1];
                                    PathNode path = nodes[targetRow][targetCol];
                                    if ((path.flags & 1) != 0) {
                                        int score = (int) minLong((long) cell.moveScores[pass][dir] + path.cost, 2147483647L);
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

    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
            hudPanel = InputManager.getInstance();
            instance.deviceModel = IApplication.getProperty("microedition.platform");
            PathUtil.setJarUrl(IApplication.getProperty("MIDlet-Jar-URL"));
            IApplication.initialize();
            baseUrl = IApplication.getAppUrl();
            baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1);
            // Searching from just past the "//" after the scheme (http or https), this keeps
            // scheme and host only and adds a trailing slash.
            cachedSession = baseUrl.substring(0, baseUrl.indexOf("/", baseUrl.indexOf("//") + 2)) + "/";
            baseUrl2 = baseUrl + "../../cgi/";
            dataUrl = baseUrl + "903/";
            launchUrl = cachedSession + "?" + authParams + "&from=gm40";
            try {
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
                keyBytes[i] = (byte) (nums[i / 4] >> (i % 4) * 8 & 0xFF);
            }
            Codec.setKey(keyBytes);
            long[] checksums = {3372801891L, 1043471011L, 3274566503L, 2063055881L, 1904971996L, 2581011499L,
                    1790552546L, 1500186940L, 2609894215L, 992670160L, 3130407361L, 1012296262L,
                    1499289351L, 1993354172L, 4056920678L, 1283502724L, 1405649169L, 3045568704L,
                    872767077L, 696481023L, 3744832180L, 509968006L, 339677137L, 2302671082L,
                    1774885465L, 3660844953L, 3903281934L, 1237235348L, 3796716976L, 4289190345L,
                    2234136591L, 2185307066L, 382077838L, 2372235183L, 2802991166L, 4112946402L};
            AssetLoader.setChecksums(checksums, true);
            app.game2.GameScreen.initialize();
            instance.dirty = true;
            instance.bootForm = new BootForm();
            instance.model = new NetClient();
            instance.mapView = new MapView();

            if (instance.deviceModel.startsWith("P904") || instance.deviceModel.startsWith("N904")) {
                sessionActive = true;
            }
        }
        return instance;
    }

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

    private void addMenuItemFull(int type, String text, int value, int x, int y, int time, boolean flag, int color, int[] extra) {
        Label label = new Label();
        label.setColor(Canvas.rgb(30, 30, 30));
        if (!LocaleStrings.isJapanese()) {
            label.setMargin(10);
        }
        label.setText(text);
        label.layout();
        this.activeTexts.addElement(new Object[]{label, new int[]{x, type, y, value, time, 1, color}, extra});
    }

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

    private void drawSpriteLayer(Canvas canvas, int x, int y, int index, int sub, int mode, Unit person, int flags, int unitSlot, int variant, int effect) {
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
                int[][] parts = this.bodySprites.sprites[index].getParts(sub);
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
            effectFrame += this.mapView.frameCounter / 3 % 3;
            this.gameSprites.draw(canvas, effectX, effectY, 39, effectFrame);
        }
        if (mode == 2) {
            this.vehicleSprites.draw(canvas, x, y, index, sub);
        } else {
            if (BitOps.testBits(flags, 2)) {
                canvas.setMode(1);
            }
            SpriteBank bank = this.bodySprites;
            int[][] parts = bank.sprites[index].getParts(sub);
            for (int i = 0; i < parts.length; i++) {
                int[] part = parts[i];
                Image[] frames = bank.images;
                int srcX = part[2];
                int srcY = part[3];
                int offsetX = part[6];
                int offsetY = part[7];
                int frameIndex = part[1];
                if (frameIndex >= 0) {
                    boolean highIndex = frameIndex >= 10;
                    if (frameIndex == 0) {
                        frameIndex = person.weaponId;
                        frames = this.headSprites.images;
                        offsetY -= person.luck;
                        if (variant != -1) {
                            int variantBase = menuLayout[index][2];
                            if (variantBase != -1) {
                                int[][] variantParts = bank.sprites[variantBase + variant].getParts(sub);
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
                        if (frameIndex < 100) {
                            frameIndex += 10;
                        }
                    } else if (frameIndex == 3 || frameIndex == 4) {
                        if (unitSlot == -1 || items[unitSlot].pictures.length <= 0) {
                            continue;
                        }
                        frameIndex = items[unitSlot].pictures[0][0];
                        frames = this.gadgetSprites.images;
                        if (frameIndex == 38 && !LocaleStrings.isJapanese()) {
                            srcX += 32;
                        }
                    }
                    if (BitOps.testBits(flags, 2)) {
                        canvas.drawRegion(frames[frameIndex], x - offsetX - part[4], y + offsetY, srcX, srcY, part[4], part[5]);
                    } else {
                        int drawMode = part[8] * 1 + part[9] * 2;
                        if (drawMode != 0) {
                            canvas.setMode(drawMode);
                        }
                        canvas.drawRegion(frames[frameIndex], x + offsetX, y + offsetY, srcX, srcY, part[4], part[5]);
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
                canvas.drawImage(bank.images[part[1]], part[6] + x, part[7] + y, cellW, cellH, srcX, srcY, dstW, dstH);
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
                canvas.drawImage(bank.images[part[1]], part[6] + x, part[7] + y, w, h, part[2], part[3], part[4], part[5]);
            }
        }
    }

    private void drawUnit(Canvas canvas, UnitDef unitDef, int x, int y, int variant, boolean isSelected, boolean active) {
        int frame = unitDef.variant;
        SpriteBank bank = this.mapView.spriteFor(unitDef);
        short[] frameData = bank.sprites[unitDef.spriteId % 1000].getBounds(frame);
        short top = frameData[1];
        int bottom = frameData[3] + top;
        if (isSelected) {
            y += 21 - bottom;
        }
        if (isSelected && unitDef.kind == 142) {
            UnitDef standDef = this.tileKinds[108];
            SpriteBank standBank = this.mapView.spriteFor(standDef);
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
        int drawFrame = unitDef.kind == 142 ? variant : frame;
        bank.draw(canvas, x, y, unitDef.spriteId % 1000, drawFrame);
        if (unitDef.kind == 116) {
            this.gameSprites.draw(canvas, x, y, 48, 0);
        }
        if (unitDef.kind == 117) {
            this.gameSprites.draw(canvas, x, y, 123, 1);
            this.gameSprites.draw(canvas, x, y, 124, 1);
            this.gameSprites.draw(canvas, x, y, 123, 0);
            this.gameSprites.draw(canvas, x, y, 124, 0);
        }
        if (unitDef.kind == 110) {
            this.gameSprites.draw(canvas, x, y, 50, 0);
        }
        if (unitDef.kind == 77) {
            this.gameSprites.draw(canvas, x, y, 29, 0);
            this.gameSprites.draw(canvas, x, y, 54, 0);
            this.gameSprites.draw(canvas, x, y, 90, 0);
        }
        if (unitDef.kind == 56) {
            this.gameSprites.draw(canvas, x, y, 117, 0);
            this.gameSprites.draw(canvas, x, y, 116, 0);
        }
        if (unitDef.kind == 133) {
            this.gameSprites.draw(canvas, x, y, 52, 0);
        }
        if (unitDef.kind == 16) {
            this.gameSprites.draw(canvas, x + 12, y - 8, 88, 0);
            for (int i = 0; i < unitDef.gridIndex.length; i++) {
                Item member = this.items[unitDef.gridIndex[i]];
                if (member.category == 4 && member.fatigue != 0) {
                    drawDecor(canvas, x + 12 - 9 + 1, y - 8 - 9, member.pictures[0][0], 0, 0);
                    break;
                }
            }
            this.gameSprites.draw(canvas, x, y, 53, 0);
        }
        if (unitDef.kind == 136) {
            this.gameSprites.draw(canvas, x, y, 63, 0);
        }
        if (unitDef.category == 0) {
            int[][] offsets = UnitDef.offsetTable[unitDef.gridIndex[0]];
            int overlay = unitDef.gridIndex[0] + 59;
            for (int i = 0; i < offsets.length; i++) {
                this.gameSprites.draw(canvas, offsets[i][0] + x, offsets[i][1] + y, overlay, 0, 1);
            }
            this.gameSprites.draw(canvas, x, y, unitDef.gridIndex[0] + 55, 0);
        }
        if (unitDef.kind == 143) {
            int[] position = unitDef.effects[unitDef.frameLayers[1][0][0]];
            drawTile(canvas, x + position[2], y + position[3], 3, 0, 0, this.characters[2]);
            this.gameSprites.draw(canvas, x, y, 64, 0);
        }
        if (unitDef.kind == 138) {
            this.gameSprites.draw(canvas, x, y, 74, 0);
            if (active) {
                this.gameSprites.draw(canvas, x, y, 76, 0);
                this.gameSprites.draw(canvas, x, y, 75, 0);
                this.gameSprites.draw(canvas, x, y, 75, 1);
            }
        }
        if (unitDef.kind == 30) {
            this.gameSprites.draw(canvas, x, y, 94, 0);
        }
        if (unitDef.kind == 4) {
            this.gameSprites.draw(canvas, x + 17, y - 16, 83, 0);
            this.gameSprites.draw(canvas, x, y, 82, 0);
        }
        if (unitDef.kind == 3) {
            this.gameSprites.draw(canvas, x, y, 79, 0);
            this.gameSprites.draw(canvas, x + 20, y + 10, 80, 0);
        }
        if (unitDef.kind == 65) {
            this.gameSprites.draw(canvas, x + 48, y + 0, 21, 0);
            this.gameSprites.draw(canvas, x, y, 20, 0);
        }
        if (unitDef.kind == 58) {
            this.gameSprites.draw(canvas, x, y, 108, 0);
            this.gameSprites.draw(canvas, x, y, 109, 0);
        }
        if (unitDef.kind == 59) {
            this.gameSprites.draw(canvas, x, y, 112, 0);
            this.gameSprites.draw(canvas, x, y, 111, 0);
        }
        if (unitDef.kind == 60) {
            this.gameSprites.draw(canvas, x, y, 114, 0);
            this.gameSprites.draw(canvas, x, y, 113, 0);
        }
        if (unitDef.kind == 54) {
            this.gameSprites.draw(canvas, x, y, 18, 0);
        }
    }

    // Sorts rows by column 2; the pivot is the larger of the first two distinct keys.
    private void quickSortRows(int[][] rows, int left, int right) {
        int lo;
        while (left != right) {
            int pivotRow;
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
        return primaryId.equals(labels[index]) && (hudPanel.isTriggered(2097152) || hudPanel.isTriggered(flag))
                || secondaryId.equals(labels[index]) && (hudPanel.isTriggered(4194304) || hudPanel.isTriggered(flag));
    }

    public static boolean isCurrentScene(Scene token) {
        return token == GameLoop.getInstance().getCurrentScene();
    }

    public static int[] parseIntList(String text) {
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
            out[i] = ((Integer) vector.elementAt(i)).intValue();
        }
        return out;
    }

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

    public static FlaggedRecord[] copyArray(FlaggedRecord[] arr, int typeSelector) {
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
            result = new Unit[size];
        }
        if (typeSelector == 2) {
            result = new UnitDef[size];
        }
        if (typeSelector == 3) {
            result = new Requirement[size];
        }
        if (typeSelector == 4) {
            result = new Item[size];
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

    private static String joinIfNotNull(String prefix, String optional) {
        return optional == null ? "" : prefix + optional;
    }

    private static Vector readEntries(InputStream stream) {
        Vector vector;
        int count;
        if ((count = DataStreams.readInt(stream)) == -1) {
            vector = null;
        } else {
            vector = new Vector();
            for (int i = 0; i < count; i++) {
                vector.addElement(new BattleUnit(null));
            }
            for (count = 0; count < vector.size(); count++) {
                ((BattleUnit) vector.elementAt(count)).readFrom(stream);
            }
        }
        return vector;
    }

    public ParsedTag[] itemCategories;
    public ParsedItem[] guestTypes;
    public Requirement[] watchedEvents;
    public int[] berthFlags;
    public String[] newsTexts;
    public String[] cargoLabels;
    public SpriteBank chartSprites;
    public int[] timings = new int[3];

    public static void openPanel(FacilityPanel panel) {
        instance.mapView.checkAction(panel);
    }

    // Rethrows a failure unchecked: errors and runtime exceptions as they are, others wrapped.
    private static RuntimeException rethrow(Throwable thrown) {
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new RuntimeException(thrown);
    }

    public final void loadState(boolean extended) throws IOException {
        loadStage(loadVariant, extended);
    }

    private boolean isTouched(Touch touch) {
        return touch != null;
    }

    public final boolean needsRefresh() {
        return this.routeSlots == null;
    }

    // One image and canvas for each of the four draw layers.
    public final void createLayers() {
        InputManager input = InputManager.getInstance();
        this.layerImages = new Image[this.bufferCounts.length];
        this.layerCanvases = new Canvas[this.layerImages.length];
        for (int i = 0; i < this.layerImages.length; i++) {
            this.layerImages[i] = Image.create(input.getWidth(), input.getHeight());
            this.layerCanvases[i] = this.layerImages[i].getCanvas();
        }
    }

    // Keeps the clear points of this run when they beat the best ones, then stores the record.
    public final void endGame() {
        if (getTotalCostScaled() > getBestClearPoints()) {
            state.longs[1] = getTotalCostScaled();
            state.strings[0] = gameRecord.strings[0];
        }
        saveGame();
    }
}
