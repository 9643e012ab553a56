/*
 * Builds a facility definition from one tab-separated row and keeps its live state next to the
 * static columns. reset puts the runtime fields back to their starting values. setState tracks
 * activation, and on each move to state 1 it recomputes value from how many active investments in
 * GameScreen share this facility's type. The tiered bonus and the rounding are applied there.
 */
package app.model;

import app.game.GameScreen;
import ralrarex.android.io.StringUtil;

public final class Facility extends FlaggedRecord {

    public String name;
    public int baseValue;
    public int level;
    public int rank;
    private int startValue;
    public int type;
    public int lifespan;
    public int capacity;
    public int capacityBonus;
    public int upkeep;
    public int minLevel;
    public int[][] requirementIds;
    public int[][] resourceCost;
    public int[][] outputRates;
    public int[][] inputRates;
    public int unlockLevel;
    public int[][] unlockCosts;
    public int[][] bonusIds;
    public int priority;
    public String description;
    public String messageOne;
    public String messageTwo;
    public String messageThree;
    public String messageFour;
    public String messageFive;
    public int spawnCount;
    public int value;
    public int timer;
    public int phase;
    public int counter;
    public int extraCount;
    public boolean justActivated;
    public int state;

    public Facility(int dataKind, String data) {
        kind = dataKind;

        // The row needs at least 31 columns: twenty fixed ones, ten for the messages and the flags
        // last. A short row throws ArrayIndexOutOfBoundsException, and a non-numeric field throws
        // NumberFormatException.
        String[] x = StringUtil.split(data, "\t");
        int xc = 0;
        name = x[xc++];
        baseValue = Integer.parseInt(x[xc++]);
        level = Integer.parseInt(x[xc++]);
        rank = Integer.parseInt(x[xc++]);
        startValue = Integer.parseInt(x[xc++]);
        type = Integer.parseInt(x[xc++]);
        // The column is in days and is stored in seconds, so 2 becomes 172800.
        lifespan = Integer.parseInt(x[xc++]) * 24 * 60 * 60;
        capacity = Integer.parseInt(x[xc++]);
        capacityBonus = Integer.parseInt(x[xc++]);
        upkeep = Integer.parseInt(x[xc++]);
        minLevel = Integer.parseInt(x[xc++]);
        requirementIds = Requirement.parseTable(x[xc++]);
        resourceCost = Requirement.parseTable(x[xc++]);
        outputRates = Requirement.parseTable(x[xc++]);
        inputRates = Requirement.parseTable(x[xc++]);
        unlockLevel = Integer.parseInt(x[xc++]);
        unlockCosts = Requirement.parseTable(x[xc++]);
        bonusIds = Requirement.parseTable(x[xc++]);
        priority = Integer.parseInt(x[xc++]);
        description = x[xc++];
        String[] messages = new String[5];
        for (int i = 0; i < messages.length; i++) {
            // Each of the five messages takes two columns, a number and a "|"-separated list, so
            // this loop consumes ten columns before flags.
            int number = Integer.parseInt(x[xc++]);
            String[] lines = StringUtil.split(x[xc++], "|");
            if (lines.length > 0) {
                // The stored message is "number<TAB>-1<TAB>line..."; if the split yields no pieces
                // the slot stays null.
                messages[i] = number + "\t" + -1;
                for (int j = 0; j < lines.length; j++) {
                    messages[i] += "\t" + lines[j];
                }
            }
        }
        messageOne = messages[0];
        messageTwo = messages[1];
        messageThree = messages[2];
        messageFour = messages[3];
        messageFive = messages[4];
        flags = Integer.parseInt(x[xc++]);
        spawnCount = 0;
    }

    /**
     * Restores all runtime fields. The timer starts at the full lifespan in seconds and value goes
     * back to the parsed start value.
     */
    public final void reset() {
        state = 0;
        justActivated = false;
        timer = lifespan;
        spawnCount = 0;
        phase = 0;
        counter = 0;
        extraCount = 0;
        value = startValue;
    }

    public final int getValue() {
        return value;
    }

    public final void setState(int n) {
        // justActivated is set only on a real change into state 1 while counter is still zero.
        // Repeated calls with 1 leave it alone.
        if (state != 1 && n == 1) {
            //起動状態となる
            if (counter == 0) {
                justActivated = true;
            }
        }
        if (n == 1) {
            //起動状態となる
            GameScreen gd = GameScreen.getInstance();
            value = startValue;
            int c = 0;
            // This facility's own state is assigned only after the loop. If it is in investments,
            // it is counted only when its previous state was already non-zero. Type -1 skips
            // counting, and c stays 0.
            if (type != -1) {
                for (int i = 0; i < gd.investments.length; i++) {
                    Facility m = gd.investments[i];
                    if (m.state != 0 && m.type == type) {
                        c++;
                    }
                }
            }
            // Each same-type facility adds a fixed amount, and every full group of four adds a
            // further bonus. For type 0 with c = 5 and a start value of 30050: 60000 + 6000 +
            // 30050 = 96050. Types outside 0 to 4 keep the start value.
            if (type == 0) {
                value = (c * 12000) + ((c / 4) * 6000) + value;
            } else if (type == 1) {
                value = (c * 14000) + ((c / 4) * 10000) + value;
            } else if (type == 2) {
                value = (c * 7000) + ((c / 4) * 2000) + value;
            } else if (type == 3) {
                value = (c * 28000) + ((c / 4) * 10000) + value;
            } else if (type == 4) {
                value = (c * 23000) + ((c / 4) * 4000) + value;
            }
            // Integer division truncates, so 96050 becomes 96000, and a negative value rounds
            // toward zero.
            value = (value / 100) * 100;
        }
        state = n;
    }
}
