package app.game;

import app.model.Area;
import app.model.Crew;
import app.model.Event;
import app.model.Facility;
import app.model.Guest;
import app.model.Item;
import app.model.LogEntry;
import app.model.Plan;
import app.model.Shop;
import app.model.Slot;
import app.model.UnitDef;
import app.model.Vessel;

import app.screen.MainView;
import app.screen.MapView;
import app.screen.NetClient;

import game.unit.EntityRecord;
import game.unit.Marker;
import game.unit.SaveState;
import game.unit.TileMap;
import java.lang.reflect.Array;
import java.util.Random;
import java.util.Vector;

import ralrarex.android.io.ResourceTree;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Sprite;

public final class GameScreen {
    public static String[] stringTable;
    public static int loadVariant;
    public static boolean sharedFlag;
    private static GameScreen instance = null;
    private static Display display = null;
    public static String authParams = "uid=1&sid=PL91";
    public static String baseUrl = null;
    public static String baseUrl2 = null;
    public static String cachedSession = null;
    public static String dataUrl = null;
    public static String launchUrl = null;
    public static String hintText = null;
    /**
     * Each ranking endpoint is built by string concatenation when the class loads, so changing
     * authParams later does not update these URLs.
     */
    public static String[] rankingUrls = {"regist.php?" + GameScreen.authParams + "&pid=40&ver=114",
            "ranking.php?" + GameScreen.authParams + "&pid=40&ver=114",
            "regist_score.php?" + GameScreen.authParams + "&pid=40&ver=114",
            "get_score.php?" + GameScreen.authParams + "&pid=40&ver=114"};
    public static String[] dataKeys = {"data1", "data2", "data3", "data4", "data5", "data6"};
    public static int[] thresholds = {0, 1, 6, 7, 10, 14};
    public static final String[][] fileNames = {{"system", "save1", "save2", "auto1", "auto2"},
            {"xls", "com", "title", "event", "sound", "resident", "chip", "hull", "game", "map", "body", "head",
            "emblem", "vehicle", "chart", "gadget", "chip2"}};
    /**
     * A third column of -1 seems to mark a row that refers to no other row; otherwise it holds a
     * lower row index, for example 50 for rows 50 to 53.
     */
    public static final int[][] dataLayout = {{0, 1, 1, 0, 0}, {0, 1, 1, 2, -1}, {0, 1, 1, 2, -1}, {0, 1, 1, 2, -1},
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
    public static final int[] buttonNames = {0, 1, 2, 3, 4};
    public static final int[] numRegion = {5, 6, 7, 8, 9, 10, 11, 12, 13};
    public static final String[] labels = {"", "\u6c7a\u5b9a", "\u7d42\u4e86", "\u623b\u308b", "\u306f\u3044",
            "\u3044\u3044\u3048", "\u78ba\u8a8d", "\u30bb\u30fc\u30d6", "\u30e1\u30cb\u30e5\u30fc", "\u5b8c\u4e86",
            "\uff7b\uff72\uff84", "\u30d2\u30f3\u30c8", "\u9806\u756a", "\u89e3\u9664", "\u6539\u540d", "\u8a73\u7d30",
            "\u8f9e\u5178", "\u53cd\u8ee2", "\u4e2d\u6b62", "\u968e\u5c64", "\u8aac\u660e", "\u304a\u4efb\u305b"};
    public static final ResourceTree[] emptyItems = new ResourceTree[0];
    public static final int[] defaultSettings = {114, 0, 0, 5, 5, 0, -1, -1, -1, -1, 0, 0, -1, 0, 1};
    public static final long[] counters = {0L, 0L, 0L, 0L};
    public static final String[] labels2 = {"\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093",
            "\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093", "", "", "500000", "500000", "", "", "500000", "500000",
            ""};
    public static final byte[][] crewCells;
    public static final ResourceTree[] defaultItems;
    public static final int[] initialFlags;
    public static final long[] bitFlags;
    public static final String[] labels3;
    public static final byte[][] tileData;
    public static final int[][] indexPairs;
    public static int levelUpgradeCount;
    public static final int[][] directionOffsets;
    public static final int[][] turnOffsets;
    public static final int[][] axisOffsets;
    public static final int[] directionOrder;
    public static final int[][][] anchorOffsets;
    public static final String[] genderNames;
    public static final String[] costCategoryNames;
    public static final int[] costCategoryTypes;
    public static final int highlightColor;
    public static final int highlightShadowColor;
    public static final int accentColor;
    public static final int accentShadowColor;
    public static final int[][] rankThresholds;
    public static final String[] commentTexts;
    public static final int[] levelCosts;
    public static final int[][] turnTable;
    private static Random random;
    public static final int[][] balloonStyles;
    public static final String[] effectNames;
    private static final int[][] fadeSteps;
    public ResourceTree mainTree;
    public ResourceTree subTree;
    public Vector messages;
    public int[] stateCodes;
    public String[] nameList;
    public String[] textList;
    public int[] statusValues;
    public int[] extraValues;
    public int[] workValues;
    public String[] titles;
    public LogEntry[] logEntries;
    public String currentText;
    public boolean busy;
    public long[][][] history;
    public Event[] events;
    public int[] eventStates;
    public Vector queue;
    public Image[] images;
    public Canvas[] canvases;
    public Sprite baseSprite;
    public Sprite overlaySprite;
    public Sprite frameSprite;
    public String[] tagNames;
    public Area[] areas;
    public Crew[] crews;
    public Vessel[] vessels;
    public Item[] items;
    public Shop[] shops;
    public long[] timestamps;
    public Slot[] slots;
    public Plan[] plans;
    public Image mainImage;
    public Canvas mainCanvas;
    public Guest[] guests;
    public int[] guestStates;
    public Vector entities;
    public Guest[] visitingGuests;
    public String[] guestNames;
    public Facility[] facilities;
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
    private Image bufferImage;
    private Canvas bufferCanvas;
    private Canvas overlayCanvas;
    public MainView mainView;
    public MapView mapView;
    public NetClient netClient;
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
     * Seventeen counters, one for each name in the second row of fileNames.
     */
    public int[] slotCounts = new int[17];
    public Vector pending = new Vector<>();
    public UnitDef[] groups = new UnitDef[0];
    public TileMap[] tileMaps = new TileMap[2];
    public Vector visitors = new Vector<>();
    public Vector effects = new Vector<>();
    public Vector balloons = new Vector<>();
    public int selectedIndex = -1;
    public SaveState saveState = null;
    public int scrollOffset = 0;
    public int targetX = -1;
    public int targetY = -1;
    public int targetIndex = -1;
    private int[] cornerBuffer = new int[4];
    private int[][][] routeTable;
    public Vector removals;
    public int[] recentValues;
    public Marker[] markers;
    private int[] rectBuffer;
    private int[] startPoint;
    private int[] endPoint;
    private int[] lastPoint;
    private int[] nextPoint;
    private int[] deltaPoint;
    private int[][] pointPairs;
    private int[] minPoint;
    private int[] maxPoint;
    private int[] colorRgb;
    private int[] targetRgb;
    private int[] sortOrder;
    private int[] clipRect;
    private int[] sizePair;
    private int[] srcRect;
    private int[] dstRect;
    private short[] shortBuffer;

    static {
        // A second dimension of 0 gives 8 empty byte rows; each row must be replaced before any
        // byte can be stored in it.
        int[] dims = {8, 0};
        crewCells = (byte[][]) Array.newInstance(byte.class, dims);
        defaultItems = new ResourceTree[]{new ResourceTree()};
        initialFlags = new int[]{0, 3, 0, 0, 0, 0, 0, 0, -1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                -1, 3, 0, 0, 0, 0, 0, 0, 3, 0, 0, -1, 0, -1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, -1, 0, 0, 0, -1, -1,
                -1, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        bitFlags = new long[]{500000L};
        labels3 = new String[]{"", "", "", "", "\u8a72\u5f53 \u7121\u3057", "\u8a72\u5f53 \u7121\u3057"};
        // As with crewCells, this makes 19 zero-length rows that must be assigned before use.
        int[] tileDims = {19, 0};
        tileData = (byte[][]) Array.newInstance(byte.class, tileDims);
        indexPairs = new int[][]{{0, 21}, {1, 40}, {2, 42}, {3, 48}, {4, 49}};
        levelUpgradeCount = 0;
        // These offsets step up, right, down and left in that order, with y growing downward;
        // turnOffsets walks the same four steps starting from right.
        directionOffsets = new int[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        turnOffsets = new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        axisOffsets = new int[][]{{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
        // directionOrder lists indices into a four-entry direction table, so each value must stay
        // in 0 to 3.
        directionOrder = new int[]{2, 0, 1, 3};
        anchorOffsets = new int[][][]{{{0, 6}, {0, 2}, {0, -2}}, {{0, 4}, {0, 2}, {0, -2}}};
        genderNames = new String[]{"\u7537\u6027", "\u5973\u6027"};
        costCategoryNames = new String[]{"\u8cfc\u5165\u8cbb", "\u5229\u7528\u6599", "\u5efa\u7bc9\u8cbb",
                "\u7dad\u6301\u8cbb", "\u6295\u8cc7\u8cbb", "\u8cde\u91d1", "\u305d\u306e\u4ed6",
                "\u6765\u5ba2\u6570"};
        // costCategoryTypes lines up entry by entry with the eight costCategoryNames, so both
        // arrays must stay the same length and order.
        costCategoryTypes = new int[]{2, 1, 2, 2, 2, 1, 3, 3};
        highlightColor = Canvas.rgb(254, 255, 71);
        highlightShadowColor = Canvas.rgb(0, 0, 0);
        accentColor = Canvas.rgb(64, 255, 128);
        accentShadowColor = Canvas.rgb(0, 0, 0);
        // The third column rises steadily from 99 to 2000, so a lookup that scans for the first
        // threshold at or above a value depends on this ascending order.
        rankThresholds = new int[][]{{0, 0, 99}, {1, 0, 200}, {1, 1, 400}, {2, 0, 600}, {2, 1, 800}, {3, 0, 1000},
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
        // Eleven costs match the eleven commentTexts and the eleven rankThresholds rows; adding a
        // level means extending all three together.
        levelCosts = new int[]{10000, 60000, 70000, 80000, 90000, 100000, 120000, 140000, 160000, 180000, 200000};
        // In each row the diagonal entry is 1500, so staying on the same index always outweighs
        // any single change.
        turnTable = new int[][]{{1500, 400, 100, 0}, {300, 1500, 200, 0}, {300, 200, 1500, 0}, {200, 200, 100, 1500}};
        random = new Random();
        balloonStyles = new int[][]{{0, 0}, {1, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {4, 1}, {0, 0}, {0, 0}, {0, 0},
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
        fadeSteps = new int[][]{{0, 255, 255}, {4, 220, 255}, {7, 160, 200}, {27, 128, 220}, {47, 160, 200},
                {67, 128, 220}, {87, 160, 200}, {107, 128, 220}, {127, 160, 200}, {147, 128, 220}, {167, 160, 200},
                {187, 128, 220}, {207, 160, 200}, {227, 128, 220}, {247, 160, 200}};
    }

    /**
     * Allocates the per-instance scratch buffers once so drawing and path code can reuse them
     * without allocating each frame. The route table is 4 by 100 by 9 ints, 3600 in total.
     */
    public GameScreen() {
        // With these dimensions the route table holds 4 by 100 by 9 ints; Array.newInstance
        // zero-fills every entry.
        int[] routeDims = {4, 100, 9};
        routeTable = (int[][][]) Array.newInstance(int.class, routeDims);
        removals = new Vector<>();
        recentValues = new int[10];
        markers = new Marker[3];
        rectBuffer = new int[4];
        startPoint = new int[2];
        endPoint = new int[2];
        lastPoint = new int[2];
        nextPoint = new int[2];
        deltaPoint = new int[2];
        int[] pairDims = {2, 2};
        pointPairs = (int[][]) Array.newInstance(int.class, pairDims);
        minPoint = new int[2];
        maxPoint = new int[2];
        colorRgb = new int[3];
        targetRgb = new int[3];
        // sortOrder starts as null rather than an empty array, so code that reads it must allow
        // for null.
        sortOrder = null;
        clipRect = new int[4];
        sizePair = new int[2];
        srcRect = new int[4];
        dstRect = new int[4];
        shortBuffer = new short[4];
    }

    /**
     * Puts all per-run objects back to their starting values. Groups, crews and facilities are
     * checked for null slots, but items, shops, slots and vessels are dereferenced directly, so
     * every entry in those arrays must be non-null before this runs.
     */
    private void resetStates() {
        for (int index = 0; index < groups.length; index++) {
            if (groups[index] != null) {
                groups[index].reset();
            }
        }
        for (int index = 0; index < crews.length; index++) {
            if (crews[index] != null) {
                crews[index].reset();
            }
        }
        // Unlike the groups and crews loops, this loop has no null check, so a null item aborts
        // the reset part way with later arrays left untouched.
        for (int index = 0; index < items.length; index++) {
            items[index].reset();
        }
        // This facilities loop calls reset without a null check, yet the later loop that clears
        // marked does check for null; a null facility entry fails here first.
        for (int index = 0; index < facilities.length; index++) {
            facilities[index].reset();
        }
        for (int index = 0; index < shops.length; index++) {
            shops[index].reset();
        }
        // A slot always restarts inactive; its level drops to 0 unless it has flag 1, in which
        // case it starts at level 1.
        for (int index = 0; index < slots.length; index++) {
            Slot slot = slots[index];
            slot.active = false;
            slot.level = 0;
            if (slot.has(1)) {
                slot.level = 1;
            }
        }
        for (int index = 0; index < vessels.length; index++) {
            vessels[index].reset();
        }
        // The marked flags are cleared only after every reset call has run, so a reset that sets
        // marked is still overridden here.
        for (int index = 0; index < groups.length; index++) {
            if (groups[index] != null) {
                groups[index].marked = false;
            }
        }
        for (int index = 0; index < facilities.length; index++) {
            if (facilities[index] != null) {
                facilities[index].marked = false;
            }
        }
    }

    private void updateEventStates() {
        // Only events 44 through 49 inclusive are visited; the events array must hold at least 50
        // entries and each of those six must be non-null, since no null check is made.
        for (int index = 44; index <= 49; index++) {
            Event event = events[index];
            // Each event starts at state 1 on every pass, so an event whose conditions fail, or
            // whose target id is found among the entities, ends the pass at 1 regardless of its
            // earlier state.
            event.state = 1;
            if (checkConditions(event.conditions)) {
                // The target id comes from the event's params; it is compared by plain equality
                // against each EntityRecord id, so the first match is enough to stop the scan.
                int target = findTableIndex(event.params);
                // the event stays enabled while an entity with the target id exists
                boolean found = false;
                // Every element of entities is cast to EntityRecord; any other element type here
                // throws a ClassCastException.
                for (int entityIndex = 0; entityIndex < entities.size(); entityIndex++) {
                    if (((EntityRecord) entities.elementAt(entityIndex)).id == target) {
                        found = true;
                        break;
                    }
                }
                // The event is set to state 0 only when no entity carries the target id; for event
                // 44 the items entry named by params[1][1] must also have a count of zero, so a
                // nonzero count keeps it at 1 even with no matching entity.
                if (!found && (index != 44 || items[event.params[1][1]].count == 0)) {
                    event.state = 0;
                }
            }
        }
    }
}
