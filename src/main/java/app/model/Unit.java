/*
 * Turns a 26-column tab-separated row into fixed stats, then keeps runtime state that reset
 * restores and setSide adjusts. setSide and getAttack read the GameScreen singleton, which the
 * static data field caches on the first construction, so every unit shares it. writeState and
 * readState save and load the mutable fields in one fixed order and add the row stats only when
 * flag 256 is set. Since flags itself is never serialized, both ends rely on the flags parsed from
 * the same row.
 */
package app.model;

import app.game.GameScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;

public final class Unit extends FlaggedRecord {

    // ── Static ──
    private static GameScreen data;
    public static final String[] effectNames = {
        "宣伝効果",
        "ｱｲﾃﾑ発見効果",
        "連泊効果",
        "所持金の増額効果",
        "施設の強化効果",
        "ｶﾞｲﾄﾞへ多めに投票"
    };
    public static final int[] levelThresholds = {2, 28, 46};

    // ── Fields ──
    public String name;
    public int homePort;
    public int level;
    public int classId;
    /**
     * It can only be read through getAttack, which scales it by the home port's bonus.
     */
    private int power;
    public int attackPower;
    public int defense;
    public int weaponId;
    public int[] skills;
    public int cost;
    public int exp;
    public int speed;
    public int luck;
    public int hpRate;
    public int atkRate;
    public int[] growth;
    public int range;
    public int[][] equipSlots;
    public int[][] script;
    public String portraitName;
    public int side;
    public int stunTurns;
    public int baseAtk;
    public int currentHp;
    public int currentAtk;
    public int currentDef;
    public int cooldown;
    public int burnTime;
    public int poisonTime;
    public int buffTurns;
    public int rank;
    public boolean hasTargets;
    public boolean revived;
    public int actionCount;

    // ── Public: constructor ──
    public Unit(int type, String line) {
        this.kind = type;
        if (data == null) {
            data = GameScreen.getInstance();
        }

        String[] fields = StringUtil.split(line, "\t");
        this.name = fields[0];
        this.homePort = Integer.parseInt(fields[1]);
        this.level = Integer.parseInt(fields[2]);
        this.classId = Integer.parseInt(fields[3]);
        this.power = Integer.parseInt(fields[4]);
        this.attackPower = Integer.parseInt(fields[5]);
        this.defense = Integer.parseInt(fields[6]);
        this.weaponId = Integer.parseInt(fields[7]);
        this.skills = new int[6];
        int column = 8;

        // six skill columns follow the fixed ones; column ends on the next field
        for(int i = 0; i < this.skills.length; ++column) {
            this.skills[i] = Integer.parseInt(fields[column]);
            ++i;
        }

        // After the loop column is 14, so cost through flags sit at columns 14 to 25.
        this.cost =  Integer.parseInt(fields[column]);
        ++column;

        this.exp = Integer.parseInt(fields[column]);
        ++column;

        this.speed = Integer.parseInt(fields[column]);
        ++column;

        this.luck = Integer.parseInt(fields[column]);
        ++column;

        this.hpRate = Integer.parseInt(fields[column]);
        ++column;

        this.atkRate = Integer.parseInt(fields[column]);
        ++column;

        this.growth = GameScreen.parseIntList(fields[column]);
        ++column;

        this.range = Integer.parseInt(fields[column]);
        ++column;

        this.equipSlots = Requirement.parseTable(fields[column]);
        ++column;

        this.script = Requirement.parseTable(fields[column]);
        ++column;

        this.portraitName = fields[column];
        ++column;

        this.flags = Integer.parseInt(fields[column]);

        // A unit with no first skill (-1) takes its weapon id there, and isDarkType and
        // isLightType then test that value.
        if (this.skills[0] == -1 && this.weaponId != -1) {
            this.skills[0] = this.weaponId;
        }

        // Flag 2 guarantees positive defense: zero or negative becomes 10.
        if (this.hasFlag(2) && this.defense <= 0) {
            this.defense = 10;
        }

        // actionCount starts at 1 when defense is positive, though reset later sets it back to 0.
        if (this.defense > 0) {
            ++this.actionCount;
        }
    }

    // ── Public: reset ──
    public final void reset() {
        // Copies the parsed base values into the current ones. currentHp is set before setSide, so
        // any booster bonus that setSide adds lands on top of hpRate.
        currentAtk = attackPower;
        currentDef = defense;
        actionCount = 0;
        cooldown = 0;
        revived = false;
        burnTime = 0;
        poisonTime = 0;
        stunTurns = 0;
        buffTurns = 0;
        rank = 0;
        hasTargets = false;
        currentHp = hpRate;
        if (script.length > 0) hasTargets = true;
        // setSide(0) always runs, so flag-4 units recompute currentAtk. Flag-2 units then move to
        // side 1, which also marks them revived when flag 1 is set and writes their kind into the
        // state blob.
        setSide(0);
        if (hasFlag(2)) setSide(1);
    }

    // ── Public: readState ──
    public final void readState(InputStream in) {
        // Must mirror writeState field for field: three shorts, eight ints, two booleans, then the
        // flag-256 block. Any change on one side shifts every later value when loading.
        side = DataStreams.readShort(in);
        stunTurns = DataStreams.readShort(in);
        baseAtk = DataStreams.readShort(in);
        currentHp = DataStreams.readInt(in);
        currentAtk = DataStreams.readInt(in);
        currentDef = DataStreams.readInt(in);
        cooldown = DataStreams.readInt(in);
        burnTime = DataStreams.readInt(in);
        poisonTime = DataStreams.readInt(in);
        buffTurns = DataStreams.readInt(in);
        rank = DataStreams.readInt(in);
        hasTargets = DataStreams.readBoolean(in);
        revived = DataStreams.readBoolean(in);
        if (hasFlag(256)) {
            homePort = DataStreams.readInt(in);
            level = DataStreams.readInt(in);
            classId = DataStreams.readInt(in);
            power = DataStreams.readInt(in);
            weaponId = DataStreams.readInt(in);
            for (int i = 0; i < skills.length; i++)
                skills[i] = DataStreams.readInt(in);
            cost = DataStreams.readInt(in);
            exp = DataStreams.readInt(in);
            speed = DataStreams.readInt(in);
            luck = DataStreams.readInt(in);
        }
    }

    // ── Public: writeState ──
    public final void writeState(OutputStream out) throws IOException {
        // side, stunTurns and baseAtk are cast to short, so values outside -32768 to 32767 wrap;
        // for example, 40000 reads back as -25536.
        DataStreams.writeShort(out, (short) side);
        DataStreams.writeShort(out, (short) stunTurns);
        DataStreams.writeShort(out, (short) baseAtk);
        DataStreams.writeInt(out, currentHp);
        DataStreams.writeInt(out, currentAtk);
        DataStreams.writeInt(out, currentDef);
        DataStreams.writeInt(out, cooldown);
        DataStreams.writeInt(out, burnTime);
        DataStreams.writeInt(out, poisonTime);
        DataStreams.writeInt(out, buffTurns);
        DataStreams.writeInt(out, rank);
        DataStreams.writeBoolean(out, hasTargets);
        DataStreams.writeBoolean(out, revived);
        // With flag 256 the row stats and all six skills are saved too; without it, loading keeps
        // the values parsed from the row.
        if (hasFlag(256)) {
            DataStreams.writeInt(out, homePort);
            DataStreams.writeInt(out, level);
            DataStreams.writeInt(out, classId);
            DataStreams.writeInt(out, power);
            DataStreams.writeInt(out, weaponId);
            for (int i = 0; i < skills.length; i++)
                DataStreams.writeInt(out, skills[i]);
            DataStreams.writeInt(out, cost);
            DataStreams.writeInt(out, exp);
            DataStreams.writeInt(out, speed);
            DataStreams.writeInt(out, luck);
        }
    }

    // ── Public: getHp ──
    public final int getHp() { return currentHp; }

    // ── Public: setSide ──
    public final void setSide(int side) {
        // Only flag-4 units recompute attack. They count side-1 units that hold flags 1 and 4,
        // before this unit's own side changes, and restart currentAtk from attackPower.
        if (hasFlag(4)) {
            int partners = 0;
            for (int i = 0; i < data.characters.length; i++) {
               Unit u = data.characters[i];
               if (u.side == 1 && u.hasFlag(1) && u.hasFlag(4)) partners++;
            }
            currentAtk = attackPower;
            // Flag 512 adds 5 hp per side-1 unit with flag 512 on every call, and a smaller share
            // of partners to attack. For example, 9 partners give +1 here but +2 without flag 512.
            if (hasFlag(512)) {
                int boosters = 0;
                for (int i = 0; i < data.characters.length; i++) {
                    Unit u = data.characters[i];
                    if (u.side == 1 && u.hasFlag(512)) boosters++;
                }
                currentHp += boosters * 5;
                currentAtk += partners / 7;
            } else currentAtk += partners / 4;
        }
        this.side = side;
        if (this.side == 1 && hasFlag(1)) this.revived = true;
        // Side 1 writes 1 into data.state.blobs[0][kind], so kind must be a valid index there.
        if (this.side == 1) data.state.blobs[0][kind] = 1;
    }

    // ── Public: getHealCost ──
    public final int getHealCost() {
        // Only defense above 10 costs extra, growing with the square and using integer division.
        // currentDef 30 gives diff 20 and 30 + 4000/100 = 70, while 10 or less costs 30.
        // 10*diff*diff overflows int once diff passes 14654.
        int diff = GameScreen.maxOf(currentDef - 10, 0);
        return 30 + (10 * diff * diff) / 100;
    }

    // ── Public: canAct ──
    public final boolean canAct() {
        // True only when flag 1 is set and neither flag 16 nor flag 32 is.
        return hasFlag(1) && !hasFlag(16) && !hasFlag(32);
    }

    // ── Public: getAttack ──
    public final int getAttack() {
        // Powers of 1000 or more, or a homePort of -1, are used as is; otherwise scaled by the deck
        // rate percent, e.g. rate 150 and power 40 give 60.
        return (power < 1000 && homePort != -1)
               ? (data.ports[homePort].bonus * power) / 100
               : power;
    }

    // ── Public: isDarkType ──
    public final boolean isDarkType() { return skills[0] == 34; }

    // ── Public: isLightType ──
    public final boolean isLightType() { return skills[0] == 33; }
}
