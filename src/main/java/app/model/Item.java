package app.model;

import app.game.GameScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;
import app.screen.FacilityPanel;

/**
 * An item parsed from one tab-separated row, with runtime stats that are reset, saved
 * and loaded.
 */
public final class Item extends FlaggedRecord {

    public String name;
    public int category;
    public int cost;
    public int maxHp;
    public int side;
    public int restockGroup;
    public int[] skillIds;
    public int[] statBase;
    public int[][] itemSlots;
    public int[] equipIds;
    public int[] rewardIds;
    public int[][][] animFrames;
    public int facilityKind;
    public int rangeMax;
    public int power;
    public int speed;
    public int luck;
    public int rarity;
    public int[][] pictures;
    public int[][] conditions;
    public int[][] script;
    public String portrait;
    public int stock;
    public int attack;
    public int defense;
    public int fatigue;
    public boolean isLeader;
    public int moveRange;
    private int growth;
    public int actionPoints;
    public static GameScreen gameData;

    public Item(int dataKind, String data) {
        // The shared GameScreen reference is cached once by the first constructed item and used by
        // every other instance.
        if (gameData == null) {
            gameData = GameScreen.getInstance();
        }
        // kind is the row's index in its data kind. reset and activate use it to index unitFlags
        // and blobs[7].
        kind = dataKind;

        // Columns are consumed in fixed order through xc; a missing or non-numeric cell throws
        // during construction.
        String[] x = StringUtil.split(data, "\t");
        int xc = 0;
        name = x[xc++];
        category = Integer.parseInt(x[xc++]);
        cost = Integer.parseInt(x[xc++]);
        maxHp = Integer.parseInt(x[xc++]);
        side = Integer.parseInt(x[xc++]);
        restockGroup = Integer.parseInt(x[xc++]);
        skillIds = GameScreen.parseIntList(x[xc++]);
        statBase = GameScreen.parseIntList(x[xc++]);
        itemSlots = Requirement.parseTable(x[xc++]);
        equipIds = GameScreen.parseIntList(x[xc++]);
        rewardIds = GameScreen.parseIntList(x[xc++]);
        animFrames = GameScreen.parseNestedTable(x[xc++]);
        facilityKind = Integer.parseInt(x[xc++]);
        rangeMax = Integer.parseInt(x[xc++]);
        power = Integer.parseInt(x[xc++]);
        speed = Integer.parseInt(x[xc++]);
        luck = Integer.parseInt(x[xc++]);
        rarity = Integer.parseInt(x[xc++]);
        pictures = GameScreen.parseIntTable(x[xc++]);
        conditions = Requirement.parseTable(x[xc++]);
        script = Requirement.parseTable(x[xc++]);
        portrait = x[xc++];
        flags = Integer.parseInt(x[xc++]);
        // For category 4 to 7 the cost column is replaced by the first pictures entry plus 100, so
        // pictures must have at least one row with one value.
        if (category == 4 || category == 5 || category == 7 || category == 6) {
            // For example, a first pictures value of 5 gives a cost of 105.
            cost = pictures[0][0] + 100;
        }
    }

    /**
     * stock comes from statBase[1] and growth from statBase[0], so statBase needs at least two
     * entries.
     */
    public final void reset() {
        stock = statBase[1];
        attack = 0;
        defense = 0;
        fatigue = 0;
        isLeader = false;
        moveRange = 0;
        growth = statBase[0];
        // actionPoints is refilled to maxHp on every reset.
        actionPoints = maxHp;
        // equipIds is indexed by rewardIds' positions, so it must be at least as long as
        // rewardIds; a reward code of 2 marks this item's kind in the linked group.
        for (int i = 0; i < rewardIds.length; i++) {
            // rewardIds[i] is paired with equipIds[i], which is used as an index into tileKinds.
            UnitDef e = gameData.tileKinds[equipIds[i]];
            int n = rewardIds[i];
            if (n == 2) {
                e.unitFlags[kind] = 1;
            }
        }
    }

    /**
     * Fields are read in the exact order and widths save() writes them; changing one side alone
     * corrupts every field after it.
     */
    public final void load(InputStream is) {
        stock = DataStreams.readInt(is);
        attack = DataStreams.readInt(is);
        defense = DataStreams.readInt(is);
        // fatigue is stored as one byte, so only values in the byte range survive a save and load.
        fatigue = DataStreams.readByte(is);
        isLeader = DataStreams.readBoolean(is);
        moveRange = DataStreams.readInt(is);
        growth = DataStreams.readInt(is);
        actionPoints = DataStreams.readInt(is);
        // Restores the flag-table mark for a category 8 item that was already activated before
        // saving.
        if (category == 8 && gameData.state.blobs[7][kind] == 0 && fatigue == 1) {
            gameData.state.blobs[7][kind] = 1;
        }
    }

    public final void save(OutputStream os) throws IOException {
        DataStreams.writeInt(os, stock);
        DataStreams.writeInt(os, attack);
        DataStreams.writeInt(os, defense);
        // Only the low byte is written, so a fatigue of 300 reads back as 44.
        DataStreams.writeByte(os, (byte) fatigue);
        DataStreams.writeBoolean(os, isLeader);
        DataStreams.writeInt(os, moveRange);
        DataStreams.writeInt(os, growth);
        DataStreams.writeInt(os, actionPoints);
    }

    /**
     * Growth reads as 0 until isUnlocked(1) holds.
     */
    public final int getGrowth() {
        if (!isUnlocked(1)) {
            return 0;
        }
        return growth;
    }

    public final boolean isUnlocked(int type) {
        // The type argument is ignored; availability depends only on the route for category.
        return gameData.itemCategories[category].hasFlag(1);
    }

    public final int indexOfId(int id) {
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] == id) {
                return i;
            }
        }
        // The first matching position is returned when ids repeat; -1 means the id is absent.
        return -1;
    }

    public final void applyUpgrades() {
        for (int i = 0; i < gameData.items.length; i++) {
            if (gameData.items[i].speed > 0) {
                int s = gameData.items[i].speed;
            }
        }
        // Flag 128 scales the gain down in steps of 10% for each band of five attack points, from
        // 90% at attack 5 or below to 20% above 35; e.g. 1000 at attack 12 adds 700.
        if (statBase[2] > 0) {
            int n = statBase[2];
            if (hasFlag(128)) {
                if (attack <= 5) {
                    // Integer division truncates, so a gain of 15 at 90% adds 13, not 13.5.
                    n = n * 90 / 100;
                } else if (attack <= 10) {
                    n = n * 80 / 100;
                } else if (attack <= 15) {
                    n = n * 70 / 100;
                } else if (attack <= 20) {
                    n = n * 60 / 100;
                } else if (attack <= 25) {
                    n = n * 50 / 100;
                } else if (attack <= 30) {
                    n = n * 40 / 100;
                } else if (attack <= 35) {
                    n = n * 30 / 100;
                } else {
                    n = n * 20 / 100;
                }
            }
            // Growth is capped at 10000000 and then truncated to a multiple of 100.
            growth = GameScreen.min(n + growth, 10000000);
            growth = (growth / 100) * 100;
        }
    }

    /**
     * Only the first activation, while fatigue is 0, grants leader status, opens the panel and
     * sets the flag; any later call just keeps fatigue at 1.
     */
    public final void activate(int nestLevel) {
        if (fatigue == 0) {
            if (isUnlocked(1) || category == 8) {
                isLeader = true;
            }
            // For facilityKind 138 with a non-zero first picture, a panel of type 52 is queued
            // with this item selected.
            if (facilityKind == 138) {
                if (pictures[0][0] != 0) {
                    FacilityPanel panel = new FacilityPanel(52);
                    panel.selectedItem = this;
                    GameScreen.openPanel(panel);
                }
            }
            if (category == 8 && gameData.state.blobs[7][kind] == 0) {
                gameData.state.blobs[7][kind] = 1;
            }
        }
        // fatigue is set to 1 even when nothing above ran. load relies on this value for category
        // 8 items.
        fatigue = 1;
    }
}
