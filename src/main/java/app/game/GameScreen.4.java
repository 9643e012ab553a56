package app.game;

import java.util.Vector;

import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.ResourceTree;
import ralrarex.android.io.StringUtil;
import app.model.Stage;
import app.model.Trait;
import model.Unit;
import app.model.Unit2;
import app.model.UnitDef;
import app.screen.BaseScene;
import game.unit.BattleUnit;
import game.unit.SaveState;
import game.unit.TileMap;

public final class GameScreen {
    public static final long[] bitFlags;
    public static final String[] stringTable;
    public static final byte[][] byteTable;
    public ResourceTree state2;
    public Unit2[] units;
    public Trait[] decks;
    public Stage[] crews;
    public Unit[] stages;
    public int[] costs;
    public int phaseIndex;
    public int reporterIndex;
    public int[] roomCounts;
    public UnitDef[] groups = new UnitDef[0];
    public TileMap[] maps = new TileMap[2];
    public SaveState[] dialogs;

    public final String buildSceneText() {
        int engaged = 0;
        SaveState sc = dialogs[1];
        Unit reporter = stages[reporterIndex];
        String intro = LocaleStrings.localize("\u3000\u4eca\u56de\u306f");
        String text;
        // state2.ints[0] picks the opening phrase: 0 or below gives the fixed first-time phrase, 1
        // picks from two, 2 or more picks from eight. randomInt(n) is used as an index, so it must
        // return a value in 0..n-1.
        if (state2.ints[0] <= 0) {
            text = intro + LocaleStrings.localize("\u65b0\u3057\u304f\u5c31\u822a\u3092\u59cb\u3081\u305f");
        } else if (state2.ints[0] < 2) {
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
                state2.strings[0] + "\t" + crews[phaseIndex].name)
                : costs[phaseIndex] < 5
                ? text
                + BaseScene.localizeFormat("<co=3c64c8><0></co>\u3078\u3001<1>\u306e\u5be9\u67fb\u306b\u884c\u3063\u3066\u304d\u307e\u3057\u305f\u3002",
                state2.strings[0] + "\t" + crews[phaseIndex].name)
                : text
                + BaseScene.localizeFormat("<co=3c64c8><0></co>\u3078\u3001<1>\u306e\u5be9\u67fb\u306b\u307e\u305f\u307e\u305f\u884c\u3063\u3066\u304d\u307e\u3057\u305f",
                state2.strings[0] + "\t" + crews[phaseIndex].name)) + "\n";

        // stay
        int rooms = 0;
        // Rooms are summed across all entries; a total of 0 takes the eviction text ahead of every
        // other case, even when sc has a score.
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
            // Phase 3 reads sc.counters[0] as an index into decks, so counters must be non-empty
            // here; score.variant must be in 0..11 to index the twelve impression sentences.
            Trait score = decks[sc.counters[0]];
            String guide = visit
                    + BaseScene.localizeFormat("\u3000\u30ac\u30a4\u30c9\u3055\u3093\u306b\u3064\u3044\u3066<co=3c64c8><0></co>\u3092\u89b3\u5149\u3057\u306b\u884c\u304d\u307e\u3057\u305f\u304c\u3001",
                    score.title);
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
                    LocaleStrings.localize("\u306a\u3093\u3068\u3044\u3046\u304b\u2026\u4e0d\u601d\u8b70\u306a\u6240\u3067\u3057\u305f\u3002")})[score.variant]
                    + "\n";
            body = impression + BaseScene.localizeFormatNumber("\u3000\u30ac\u30a4\u30c9\u3055\u3093\u306e\u6848\u5185\u3082\u4e0a\u624b\u3067\u3057\u305f\u306e\u3067\u3001\u4eca\u56de\u306f\u30c4\u30a2\u30fc\u306b<co=3c64c8><0></co>\u70b9\u3092\u4ed8\u3051\u3055\u305b\u3066\u9802\u304d\u307e\u3057\u305f\u3002\n\u3000\u6b21\u56de\u306e\u30c4\u30a2\u30fc\u3082\u697d\u3057\u307f\u3067\u3059\u3002\n",
                    sc.cursor);
        } else if (phaseIndex == 0) {
            String cabin = visit + BaseScene.localizeFormat("\u3000\u6848\u5185\u3055\u308c\u305f<co=3c64c8><0> <1></co>\u306f",
                    groups[sc.groupIndex].name + "\t" + sc.name);
            // tags[0] of the group selects a size sentence for 0, 1 or 2; any other value appends
            // nothing and the line ends right after the group name.
            int size = groups[sc.groupIndex].tags[0];
            if (size == 0) {
                cabin = cabin + LocaleStrings.localize("\u5c11\u3057\u72ed\u304b\u3063\u305f\u3067\u3059\u304c\u3001\u5feb\u9069\u306b\u904e\u3054\u305b\u307e\u3057\u305f\u3002");
            } else if (size == 1) {
                cabin = cabin + LocaleStrings.localize("\u3068\u3066\u3082\u5e83\u3005\u3068\u3057\u305f\u90e8\u5c4b\u3067\u3001\u5feb\u9069\u306b\u904e\u3054\u305b\u307e\u3057\u305f\u3002");
            } else if (size == 2) {
                cabin = cabin + LocaleStrings.localize("\u307e\u3055\u306b\uff9b\uff72\uff94\uff99\uff7d\uff72\uff70\uff84\u3068\u547c\u3076\u3079\u304d\u3082\u306e\u3067\u3001\u611f\u52d5\u7684\u3067\u3057\u305f\u3002");
            }
            String cabinLine = cabin + "\n";
            // The extra sentence needs counters to be non-null, non-empty and have a first entry
            // of 0; the checks are ordered so a missing or empty array never gets indexed.
            body = (sc.counters != null && sc.counters.length > 0 && sc.counters[0] == 0
                    ? cabinLine
                    + LocaleStrings.localize("\u3000\u30d0\u30eb\u30b3\u30cb\u30fc\u4ed8\u304d\u306a\u306e\u3082\u30dd\u30a4\u30f3\u30c8\u9ad8\u3044\u3067\u3059\u3002\n")
                    : cabinLine)
                    + BaseScene.localizeFormatNumber("\u3000\u3088\u3063\u3066\u3001\u3053\u306e\u8239\u5ba4\u306b\u306f<co=3c64c8><0></co>\u70b9\u306e\u4fa1\u5024\u304c\u3042\u308b\u3068\u601d\u3044\u307e\u3059\u3002\n\u3000\u7686\u69d8\u3082\u4e57\u8239\u306e\u969b\u306b\u306f\u3001\u305c\u3072\u5229\u7528\u3057\u3066\u307f\u3066\u304f\u3060\u3055\u3044\u3002\n",
                    sc.cursor);
        } else {
            UnitDef g = groups[sc.groupIndex];
            String scoreText;
            // A positive turn picks the variant that mentions a busy time; both variants take
            // name, sc.name and cursor as tab-joined arguments <0>, <1> and <2>.
            if (sc.turn > 0) {
                scoreText = visit + BaseScene.localizeFormat("\u3000\u8272\u3005\u3068\u898b\u3066\u56de\u3063\u305f\u306e\u3067\u3059\u304c\u3001\u76db\u308a\u4e0a\u304c\u3063\u3066\u3044\u308b\u6642\u306b\u884c\u3063\u305f<co=3c64c8><0> <1></co>\u306f\u7279\u306b\u7d20\u6674\u3089\u3057\u304f\u3001\u3053\u308c\u3060\u3051\u3067<co=3c64c8><2></co>\u70b9\u3092\u4ed8\u3051\u3066\u3057\u307e\u3044\u307e\u3057\u305f\u3002\n",
                        g.name + "\t" + sc.name + "\t" + sc.cursor);
            } else {
                scoreText = visit + BaseScene.localizeFormat("\u3000\u8272\u3005\u3068\u898b\u3066\u56de\u3063\u305f\u306e\u3067\u3059\u304c\u3001<co=3c64c8><0> <1></co>\u306f\u7279\u306b\u7d20\u6674\u3089\u3057\u304f\u3001\u3053\u308c\u3060\u3051\u3067<co=3c64c8><2></co>\u70b9\u3092\u4ed8\u3051\u3066\u3057\u307e\u3044\u307e\u3057\u305f\u3002\n",
                        g.name + "\t" + sc.name + "\t" + sc.cursor);
            }
            String detail;
            // A choice of -1 means no partner; any other value must be a valid index into stages.
            if (sc.choice != -1) {
                Unit c = stages[sc.choice];
                String along = scoreText + LocaleStrings.localize("\u3000\u7279\u306b\u3001");
                String partnerText;
                // Group kinds 31, 133, 77 and 55 each have their own activity sentence; every
                // other kind falls back to the generic shared-table sentence.
                if (g.kind == 31) {
                    partnerText = along + BaseScene.localizeFormat("\u4e00\u7dd2\u306b\u30c6\u30cb\u30b9\u3092\u3057\u305f<co=3c64c8><0></co>\u3055\u3093\u3068\u306f\u3001",
                            c.title);
                } else if (g.kind == 133) {
                    partnerText = along + BaseScene.localizeFormat("\u4e00\u7dd2\u306b\u30db\u30fc\u30eb\u3067\u8e0a\u3063\u305f<co=3c64c8><0></co>\u3055\u3093\u3068\u306f\u3001",
                            c.title);
                } else if (g.kind == 77) {
                    partnerText = along + BaseScene.localizeFormat("\u4e00\u7dd2\u306b\u304a\u9152\u3092\u98f2\u307f\u306a\u304c\u3089\u5922\u3092\u8a9e\u308a\u5408\u3063\u305f<co=3c64c8><0></co>\u3055\u3093\u3068\u306f\u3001",
                            c.title);
                } else if (g.kind == 55) {
                    partnerText = along + BaseScene.localizeFormat("\u4e00\u7dd2\u306b\u6c57\u3092\u6d41\u3057\u305f<co=3c64c8><0></co>\u3055\u3093\u3068\u306f\u3001",
                            c.title);
                } else {
                    partnerText = along + BaseScene.localizeFormat("\u540c\u3058\u5e2d\u3067\u76db\u308a\u4e0a\u304c\u3063\u305f<co=3c64c8><0></co>\u3055\u3093\u3068\u306f\u3001",
                            c.title);
                }
                // The engagement line needs a different kind, equal rarity, bit 4096 clear on both
                // units, and a one-in-four roll. The roll comes last, so the random source is
                // consumed only when the other tests pass; reordering changes the random sequence
                // seen by later calls.
                if (reporter.kind != c.kind && reporter.rarity == c.rarity && !c.hasFlag(4096) && !reporter.hasFlag(4096) && randomInt(4) == 0) {
                    partnerText = partnerText + LocaleStrings.localize("\u7d50\u5a5a\u3092\u524d\u63d0\u306b\u3057\u305f\u304a\u4ed8\u304d\u5408\u3044\u3092\u3055\u305b\u3066\u9802\u3044\u3066\u307e\u3059\u3002");
                    engaged = 1;
                }
                // engaged stays 0 unless the line above fired, so a partner gets either the
                // engagement sentence or the age note plus one of three relationship sentences,
                // never both.
                if (engaged == 0) {
                    // An age note is added only when the rarities differ by exactly 2, for example
                    // 1 and 3; a gap of 1 or 3 adds nothing.
                    if (Math.abs(reporter.rarity - c.rarity) == 2) {
                        partnerText = partnerText + LocaleStrings.localize("\u5e74\u306f\u96e2\u308c\u3066\u3044\u307e\u3059\u304c\u3001");
                    }
                    // randomInt(3) is expected to return 0, 1 or 2, so one of the three branches
                    // always appends a sentence.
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
                    // One counter is picked at random and used as an index into units; kind2
                    // values 4 to 8 append a sentence and any other value leaves extra as the same
                    // object as scoreText.
                    Unit2 c2 = units[sc.counters[randomInt(sc.counters.length)]];
                    if (c2.kind2 == 6) {
                        extra = scoreText + BaseScene.localizeFormat("\u3000\u7279\u306b\u3001\u305f\u307e\u305f\u307e\u8aad\u3093\u3060<co=3c64c8><0></co>\u304c\u975e\u5e38\u306b\u8208\u5473\u6df1\u304b\u3063\u305f\u3067\u3059\u3002",
                                c2.name);
                    } else if (c2.kind2 == 5) {
                        extra = scoreText + BaseScene.localizeFormat("\u3000\u7279\u306b\u3001<co=3c64c8><0></co>\u304c\u975e\u5e38\u306b\u7f8e\u5473\u3057\u304b\u3063\u305f\u3067\u3059\u3002",
                                c2.name);
                    } else if (c2.kind2 == 4) {
                        extra = scoreText + BaseScene.localizeFormat("\u3000\u7279\u306b\u3001<co=3c64c8><0></co>\u304c\u975e\u5e38\u306b\u7f8e\u5473\u3057\u304b\u3063\u305f\u3067\u3059\u3002",
                                c2.name);
                    } else if (c2.kind2 == 7) {
                        extra = scoreText + BaseScene.localizeFormat("\u3000\u7279\u306b\u3001<co=3c64c8><0></co>\u304c\u3084\u3081\u3089\u308c\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
                                c2.name);
                    } else if (c2.kind2 == 8) {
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
                // Same reference test as above: a newline is added only when a sentence was
                // appended, because scoreText already ends in "\n" and a second one would leave a
                // blank line.
                detail = scoreText != extra ? extra + "\n" : extra;
            }
            body = detail + LocaleStrings.localize("\u3000\u4eca\u5ea6\u306f\u666e\u901a\u306e\u304a\u5ba2\u3068\u3057\u3066\u884c\u3063\u3066\u307f\u305f\u3044\u3068\u601d\u3044\u307e\u3059\u3002\n");
        }
        // The reporter's title is shortened to 28 by StringUtil.truncate before it is appended as
        // the signature.
        return body + "<co=3c64c8>" + StringUtil.truncate(stages[reporterIndex].title, 28) + "</co>";
    }

    /**
     * Collects the entries that countEntries counts, using the same filters in the same order, so
     * the array length equals countEntries() for unchanged state; keep both methods in step.
     */
    public final BattleUnit[] collectEntries() {
        int i = 0;
        Vector v = new Vector<>();
        for (int j = 0; j < maps[0].effectsByLayer[1].size(); j++) {
            BattleUnit e = (BattleUnit) maps[0].effectsByLayer[1].elementAt(j);
            // From map 0 an entry is kept when canAct(4) is false or it has a target.
            if (!e.canAct(4) || e.target != null) {
                v.addElement(e);
            }
        }
        // Map 1 is read only when it exists and state2.ints[45] is 3 or 4. Its entries are kept
        // when they have a target, or when canAct(4) is false and level is positive, which is
        // stricter than the rule for map 0.
        if (maps[1] != null && (state2.ints[45] == 3 || state2.ints[45] == 4)) {
            for (int j = 0; j < maps[1].effectsByLayer[1].size(); j++) {
                BattleUnit e = (BattleUnit) maps[1].effectsByLayer[1].elementAt(j);
                if (e.target != null) {
                    v.addElement(e);
                } else if (!e.canAct(4) && e.level > 0) {
                    v.addElement(e);
                }
            }
        }
        // The Vector is copied into a typed array in insertion order: map 0 entries first, then
        // map 1.
        BattleUnit[] array = new BattleUnit[v.size()];
        for (; i < array.length; i++) {
            array[i] = (BattleUnit) v.elementAt(i);
        }
        return array;
    }

    /**
     * Returns the count of what collectEntries would return, without building an array; the
     * conditions must match that method exactly.
     */
    public final int countEntries() {
        int i = 0;
        int n = 0;
        for (int j = 0; j < maps[0].effectsByLayer[1].size(); j++) {
            BattleUnit e = (BattleUnit) maps[0].effectsByLayer[1].elementAt(j);
            if (!e.canAct(4) || e.target != null) {
                n++;
            }
        }
        if (maps[1] != null && (state2.ints[45] == 3 || state2.ints[45] == 4)) {
            for (; i < maps[1].effectsByLayer[1].size(); i++) {
                BattleUnit e = (BattleUnit) maps[1].effectsByLayer[1].elementAt(i);
                if (e.target != null) {
                    n++;
                } else if (!e.canAct(4) && e.level > 0) {
                    n++;
                }
            }
        }
        return n;
    }
}
