/*
 * Holds one unit definition parsed from a tab-separated record, plus per-game state that reset
 * rebuilds and readState and writeState persist. The constructor parses 48 fields, adjusts several
 * of them, and builds effects and frameLayers from the effectTable entry whose header row matches
 * kind. reset reads the GameScreen singleton's items, sprite sheets and facilityBonuses to rebuild
 * the index arrays, gauges, slot masks and layers. The stat getters combine parsed base values
 * with the bonuses that reset and readState set, and readState must read in the order writeState
 * writes.
 */
package app.model;

import app.game.GameScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.io.DataStreams;
import ralrarex.android.ui.Sprite;

public final class UnitDef extends FlaggedRecord {
	public int hpBonus;
	public int attackBonus;
	public int defenseBonus;
	public int idleTime;
	public int busyTime;
	public byte[] unitFlags;
	public int builtCount;
	public int min;
	public boolean stateChanged;
	public int state;
	public short[] gauges;
	public boolean[] enabledSlots;
	public boolean[] unlockedSlots;
	public int[][][] layers;
	public boolean flagged;
	public int[] matchIndexes;
	public int[] usableIndexes;
	public int[] assignedCards;
	public int[] hpSteps;
	public int atkCount;
	public int id;
	public String name;
	public String subtitle;
	public int price;
	public int costPerTurn;
	public int spriteId;
	public int buildTime;
	public int baseTime;
	public int rebuildTime;
	public String tag;
	public int tier;
	public String iconName;
	public int width;
	public int height;
	public int[][] patternParts;
	public int[][][] patterns;
	public int sightRange;
	public int[] requiredTypes;
	public int range;
	public int fieldA;
	public int fieldB;
	public int lockCount;
	public String portraitName;
	public int maxLevel; // stored +1
	public int maxCount; // stored +1, multiplied by width * height
	public int upgradeCount;
	public int upgradeCost;
	public int fallbackId;
	public int cycleLength;
	private int baseHp;
	public int unitCount;
	private int maxHits;
	private int baseAttack;
	private int attackerDefense;
	private int defenderDefense;
	private int attackerSpeed;
	private int defenderSpeed;
	public int category;
	public int[] cityCosts;
	public String description;
	public int[] partIndices;
	private int[] unlockedSlotIds;
	private int[] enabledSlotIds;
	public int[] gridIndex;
	public int variant;
	public int variantGroup;
	public int[][] requireTable;
	public int[][] effects; // rows of effectTable, each prefixed with its row index
	public int[][][] frameLayers; // effects grouped by column 1
	public int firstGroupSize; // effect count in group 0
	/**
	 * Each entry begins with a one-value row naming the kind it serves; the remaining rows are
	 * copied into effects, and their first value picks the frameLayers group.
	 */
	private static final int[][][] effectTable = {
			{ /* kind 0x10 */{ 0x10 }, { 0, 0x29, -7, 2, 0, -4, 0, 11, -1, 1, 2 },
					{ 0, 11, 8, 0, 0, -4, 0, 9, -1, 0, 0 } },
			{ /* kind 0x02 */{ 0x02 }, { 0, 0x15, 12, 1, 0, -5, 1, 10, -1 }, { 1, 0x14, 0xA, 2, 0, -4, 1, 0x42, -1 },
					{ 2, 0x14, 0xA, 2, 0, -4, 1, 0xB, -1 } },
			{ /* kind 0x1C */{ 0x1C }, { 0, 0x12, 9, 1, 0, -4, 0, 0xA, -1 }, { 1, 0x29, -1, 2, 0, -4, 0, 0x42, -1 },
					{ 2, 0x29, -1, 2, 0, -4, 0, 0xB, -1 } },
			{ /* kind 0x2E */{ 0x2E }, { 0, 0x32, 1, 2, 0, -4, 0, 0xB, -1 }, { 1, 0x14, -0xC, 2, 0, -4, 0, 0x42, -1 },
					{ 2, 0x14, -0xC, 2, 0, -4, 0, 0xB, -1 } },
			{ /* kind 0x85 */{ 0x85 }, { 0, 6, 6, 0, 0, 0, 0, 1, -1 }, { 0, 0x26, 6, 3, 0, 0, 0, 4, -1 } },
			{ /* kind 0x88 */{ 0x88 }, { 0, 0x17, 14, 3, 0, -4, -1, 0xC, -1 } },
			{ /* kind 0x8A */{ 0x8A }, { 0, -0x17, -8, 0, 0, -2, 0, 9, -1, 1, 1 },
					{ 0, -5, 1, 0, 0, -2, 0, 9, -1, 0, 3, 2, 1 }, { 0, 0xD, 10, 0, 0, -2, 0, 9, -1, 1, 3 } },
			{ /* kind 0x03 */{ 0x03 }, { 0, 0, -1, 3, 0, -2, 1, 0x22, -1 } },
			{ /* kind 0x4D */{ 0x4D }, { 0, 0x1F, -8, 3, 0, -4, 0, 0xC, -1, 1, 2 },
					{ 0, 0x12, -2, 3, 0, -4, 0, 0xC, -1, 0, 0 } },
			{ /* kind 0x83 */{ 0x83 }, { 0, 0x1A, -1, 2, 0, 0, 0, 0x34, -1, 1, 2 },
					{ 0, 0xE, 7, 2, 0, 0, 0, 0x34, -1, 0, 0 } },
			{ /* kind 0x86 */{ 0x86 }, { 0, 0x12, 0xC, 2, 0, -2, 0, 0x19, -1 } },
			{ /* kind 0x84 */{ 0x84 }, { 0, 0x12, 0xB, 0, 0, 0, 0, 0x11, -1 },
					{ 0, 4, 0, 0, 0, 0, 0, 0x11, -1 } },
			{ /* kind 0x4C */{ 0x4C }, { 0, 0x16, 0xB, 3, 0, 0, 0, 4, -1 } },
			{ /* kind 0x8F */{ 0x8F }, { 0, 0x19, 1, 0, 0, -2, 0, 9, -1 }, { 0, 0x23, 6, 0, 0, -2, 0, 9, -1 },
					{ 0, 0xC, 8, 0, 0, -2, 0, 9, -1 }, { 0, 0x16, 0xD, 0, 0, -2, 0, 9, -1 },
					{ 1, 0x37, -2, 2, 0, 0, 0, 3, -1 } },
			{ /* kind 0x04 */{ 0x04 }, { 0, 3, -3, 3, 0, 0, 0, 4, -1 }, { 0, 0x2B, -4, 0, 0, 0, 0, 1, -1 },
					{ 0, 0x18, 9, 0, 0, 0, 0, 1, -1 }, { 1, 0x20, -0xA, 3, 0, 0, 0, 4, 1 } },
			{ /* kind 0x1E */{ 0x1E }, { 0, 0x14, -3, 1, 0, -2, 0, 0xA, -1, 1, 2 },
					{ 0, 8, 3, 1, 0, -2, 0, 0xA, -1, 0, 0 } },
			{ /* kind 0x81 */{ 0x81 }, { 0, 0x16, 0xB, 2, 0, 0, 0, 3, -1 } },
			{ /* kind 0x37 */{ 0x37 }, { 0, 0x2B, 2, 3, 0, -1, 0, 4, -1, 1, 2 },
					{ 0, 0x18, 0xB, 3, 0, -1, 0, 4, -1, 0, 0 } },
			{ /* kind 0x36 */{ 0x36 }, { 0, 5, 2, 0, 0, -4, 100, 0x38, -1, 1, 1 },
					{ 0, 0x13, 9, 0, 0, -4, 100, 0x38, -1, 0, 3 } },
			{ /* kind 0x3A */{ 0x3A }, { 0, 0x17, 0xC, 0, 0, -4, 0, 9, -1 } },
			{ /* kind 0x3B */{ 0x3B }, { 0, -4, 5, 0, 0, -4, 0, 9, -1, 1, 1 },
					{ 0, 8, 0xB, 0, 0, -4, 0, 9, -1, 0, 3 } },
			{ /* kind 0x3C */{ 0x3C }, { 0, 0x2E, -2, 3, 0, -4, 0, 0xC, -1, 1, 2 },
					{ 0, 0x22, 4, 3, 0, -4, 0, 0xC, -1, 0, 0 } },
			{ /* kind 0x35 */{ 0x35 }, { 0, 0, -6, 1, 0, 0, 0, 2, -1, 1, 1 },
					{ 0, 0x16, 5, 1, 0, 0, 0, 2, -1, 0, 0 } },
			{ /* kind 0x41 */{ 0x41 }, { 0, 0x1F, 8, 2, 0, -4, 0, 0x42, -1 } },
			{ /* kind 0x1F */{ 0x1F }, { 0, 0x25, 1, 3, 0, 0, 0, 4, -1 }, { 0, -0x14, -0xD, 1, 0, 0, 0, 2, -1 } },
			{ /* kind 0x38 */{ 0x38 }, { 0, -7, 3, 0, 0, -4, 0, 9, -1, 1, 1 },
					{ 0, 7, 0xA, 0, 0, -4, 0, 9, -1, 0, 3 } },
			{ /* kind 0x42 */{ 0x42 }, { 0, 0x1A, 0xB, 3, 0, 0, 0, 4, -1 } }, };
	public static final int[][][] layoutTable = {
			{ { 5 }, { 0, 0, 0 }, { 0x16, 0xB, 0 }, { 0x2C, 0x16, 0 } },
			{ { 5 }, { 0, 0, 1 }, { 0x16, 0xB, 1 }, { 0x2C, 0x16, 1 } },
			{ { 5 },
					{ -6, -3, 3 }, { 0xB, 6, 2 }, { 0x1C, 0xF, 3 }, { 0x2D, 0x18, 2 } },
			{ { 5 }, { 0, 0, 4 }, { 0x16, 0xB, 6 }, { 0x2C, 0x16, 5 } },
			{ { 5 }, { 0, 0, 7 }, { 0x16, 0xB, 8 }, { 0x2C, 0x16, 9 } },
			{ { 5 }, { 0, 0, 10 }, { 0x16, 0xB, 10 }, { 0x2C, 0x16, 10 } },
			{ { 5 },
					{ 10, -5, 11 }, { 0x20, 6, 0xE }, { 0x36, 0x11, 0xF }, { 7, 8, 0xC }, { 0x1D, 0x13, 0xD } } };

	public static final int[][][] offsetTable = { { { 7, -7 } },
			{ { 0x1C, -0x12 } },
			{ { 3, -0x1B } },
	};

	/**
	 * Reads positions a[0] through a[47] in fixed order, so a record with fewer fields throws;
	 * lists and tables go through the GameScreen and Requirement parsers.
	 */
	public UnitDef(int id, String line) {
		this.id = id;
		String[] a = ralrarex.android.io.StringUtil.split(line, "\t");
		kind = Integer.parseInt(a[0]);
		name = a[1];
		subtitle = a[2];
		price = Integer.parseInt(a[3]);
		costPerTurn = Integer.parseInt(a[4]);
		spriteId = Integer.parseInt(a[5]);
		buildTime = Integer.parseInt(a[6]);
		baseTime = Integer.parseInt(a[7]);
		rebuildTime = Integer.parseInt(a[8]);
		tag = a[9];
		tier = Integer.parseInt(a[10]);
		iconName = a[11];
		width = Integer.parseInt(a[12]);
		height = Integer.parseInt(a[13]);
		patternParts = GameScreen.parseIntTable(a[14]);
		String patternText = a[15];
		if (patternText.length() == 0) {
			patterns = new int[0][][];
		} else {
			// Each '@'-separated piece becomes one pattern table, so patterns[i] pairs with row i
			// of patternParts in reset.
			String[] rows = ralrarex.android.io.StringUtil.split(patternText, "@");
			patterns = new int[rows.length][][];
			for (int i = 0; i < patterns.length; i++) {
				patterns[i] = GameScreen.parseIntTable(rows[i]);
			}
		}
		// kind 116 always uses this fixed first pattern
		if (kind == 116) {
			// An empty pattern field leaves patterns with length 0, so a kind-116 record needs at
			// least one pattern or this assignment throws.
			patterns[0] = new int[][] { { 0, 0, 0, 0, 0 }, { 0, 2, 2, 2, 0 }, { 0, 2, 2, 2, 0 },
					{ 1, 1, 1, 1, 1 }, { 0, 1, 1, 1, 0 } };
		}
		sightRange = Integer.parseInt(a[16]);
		requiredTypes = GameScreen.parseIntList(a[17]);
		range = Integer.parseInt(a[18]);
		fieldA = Integer.parseInt(a[19]);
		fieldB = Integer.parseInt(a[20]);
		lockCount = Integer.parseInt(a[21]);
		portraitName = a[22];
		maxLevel = Integer.parseInt(a[23]) + 1;
		maxCount = Integer.parseInt(a[24]) + 1;
		upgradeCount = Integer.parseInt(a[25]);
		upgradeCost = Integer.parseInt(a[26]);
		fallbackId = Integer.parseInt(a[27]);
		cycleLength = Integer.parseInt(a[28]);
		baseHp = Integer.parseInt(a[29]);
		unitCount = Integer.parseInt(a[30]);
		maxHits = Integer.parseInt(a[31]);
		baseAttack = Integer.parseInt(a[32]);
		attackerDefense = Integer.parseInt(a[33]);
		defenderDefense = Integer.parseInt(a[34]);
		attackerSpeed = Integer.parseInt(a[35]);
		defenderSpeed = Integer.parseInt(a[36]);
		category = Integer.parseInt(a[37]);
		cityCosts = GameScreen.parseIntList(a[38]);
		description = a[39];
		partIndices = GameScreen.parseIntList(a[40]);
		unlockedSlotIds = GameScreen.parseIntList(a[41]);
		enabledSlotIds = GameScreen.parseIntList(a[42]);
		gridIndex = GameScreen.parseIntList(a[43]);
		variant = Integer.parseInt(a[44]);
		variantGroup = Integer.parseInt(a[45]);
		requireTable = Requirement.parseTable(a[46]);
		flags = Integer.parseInt(a[47]);
		// Example: a[24] = 2 with a 2 by 3 footprint gives (2 + 1) * 2 * 3 = 18.
		maxCount = maxCount * width * height;
		if (fieldA > 1 && fieldB > 0) {
			// fieldA 8 with fieldB 3 becomes 8 + 8 % 3 - 1 = 9, while fieldA 7 stays 7 because 7 %
			// 3 is 1. This runs before fieldB is clamped, so a non-positive fieldB leaves fieldA
			// untouched.
			fieldA += fieldA % fieldB - 1;
		}
		if (fieldB <= 0) {
			fieldB = 1;
		}
		if (buildTime < 0) {
			buildTime = 0;
		}
		// copy the rows for this kind, each prefixed with its row index
		int i = 0;
		// Linear search for the first entry whose header equals kind; break stops after copying
		// it, and a kind missing from the table leaves effects null for the default below.
		while (i < effectTable.length) {
			if (kind != effectTable[i][0][0]) {
				i++;
				continue;
			}
			effects = new int[effectTable[i].length - 1][];
			for (int e = 0; e < effects.length; e++) {
				int[] row = effectTable[i][e + 1];
				effects[e] = new int[row.length + 1];
				// The prefix shifts every table value one column right, so the table's first
				// value, the group, lands at effects[e][1].
				effects[e][0] = e;
				System.arraycopy(row, 0, effects[e], 1, row.length);
			}
			break;
		}
		// Kinds with no table entry get one default row of ten ints in group 0, so frameLayers
		// always has at least group 0.
		if (effects == null) {
			effects = new int[1][];
			effects[0] = new int[10];
			effects[0][0] = 0;
			effects[0][2] = 22;
			effects[0][3] = 11;
			effects[0][4] = 2;
		}
		// Groups run from 0 to the largest group value, and a number no row uses still gets an
		// empty group. For kind 0x8F, four rows in group 0 and one in group 1 give frameLayers
		// sizes 4 and 1 and firstGroupSize 4.
		int maxGroup = 0;
		for (int k = 0; k < effects.length; k++) {
			if (maxGroup < effects[k][1]) {
				maxGroup = effects[k][1];
			}
		}
		Vector[] groups = new Vector[maxGroup + 1];
		for (int k = 0; k < groups.length; k++) {
			groups[k] = new Vector();
		}
		for (int k = 0; k < effects.length; k++) {
			groups[effects[k][1]].addElement(effects[k]);
		}
		frameLayers = new int[groups.length][][];
		for (int k = 0; k < frameLayers.length; k++) {
			frameLayers[k] = new int[groups[k].size()][];
			for (int m = 0; m < frameLayers[k].length; m++) {
				frameLayers[k][m] = (int[]) groups[k].elementAt(m);
			}
		}
		firstGroupSize = frameLayers[0].length;
	}

	/**
	 * Picks the attacker or defender defense parsed from a[33] or a[34] and adds defenseBonus,
	 * which reset zeroes and readState restores.
	 */
	public int getTerrainBonus(boolean attacker) {
		return (attacker ? attackerDefense : defenderDefense) + defenseBonus;
	}

	/**
	 * Rebuilds all per-game derived state; hpBonus starts at maxHits, so getMaxHp returns baseHp +
	 * maxHits until readState loads another value.
	 */
	public void reset() {
		int i, j;
		Vector w, wh;
		Item item;
		Sprite sp;
		hpBonus = maxHits;
		attackBonus = defenseBonus = idleTime = builtCount = min = 0;
		stateChanged = false;
		state = 0;
		if (hasFlag(0x00000001) || lockCount > 0)
			state = 1;
		GameScreen g = GameScreen.getInstance();
		unitFlags = new byte[g.items.length];
		w = new Vector(); // items of this kind
		for (i = 0; i < g.items.length; ++i) {
			if (g.items[i].facilityKind == kind)
				w.addElement(new Integer(i));
		}
		matchIndexes = GameScreen.toIntArray(w);
		// items with a non-zero reward entry for this kind
		w = new Vector();
		for (i = 0; i < g.items.length; ++i) {
			item = g.items[i];
			// An item counts only when it lists this kind and the matching rewardIds entry is
			// non-zero; -1 from indexOfId means not listed.
			int rewardIdx = item.indexOfId(kind);
			if (rewardIdx != -1 && item.rewardIds[rewardIdx] != 0) {
				w.addElement(new Integer(i));
			}
		}
		usableIndexes = GameScreen.toIntArray(w);
		gauges = new short[cityCosts.length];
		for (i = 0; i < gauges.length; ++i) {
			// The first eight gauges are scaled by 5 and later ones copied as is; a negative
			// result, including one wrapped by the short cast, becomes 100. For example
			// cityCosts[2] = -1 gives -5 and then 100, while cityCosts[9] = 40 stays 40.
			if (i >= 8)
				gauges[i] = (short) cityCosts[i];
			else
				gauges[i] = (short) (cityCosts[i] * 5);
			if (gauges[i] < 0)
				gauges[i] = 100;
		}
		if (spriteId < 1000)
			sp = g.chipSprites.sprites[spriteId];
		else
			sp = g.hullSprites.sprites[spriteId % 1000];
		// With no sprite, enabledSlots, unlockedSlots, layers and flagged keep their previous
		// values, which are null or false before the first reset.
		if (sp != null) {
			enabledSlots = new boolean[sp.getFrameCount()];
			for (i = 0; i < enabledSlotIds.length; ++i)
				enabledSlots[enabledSlotIds[i]] = true;
			unlockedSlots = new boolean[sp.getFrameCount()];
			for (i = 0; i < unlockedSlotIds.length; ++i)
				unlockedSlots[unlockedSlotIds[i]] = true;
			layers = new int[sp.getFrameCount()][][];
			// every part defaults to the last pattern
			for (i = 0; i < layers.length; ++i)
				layers[i] = patterns[patterns.length - 1];
			// patternParts[i] lists the frame indices that use patterns[i]; a frame named in
			// several rows takes the last one. The default above needs patterns to hold at least
			// one table.
			for (i = 0; i < patternParts.length; ++i) {
				for (j = 0; j < patternParts[i].length; ++j)
					layers[patternParts[i][j]] = patterns[i];
			}
			flagged = sp.getOffset()[1] < 0;
		}
		// cards of category 0 that list this kind
		wh = new Vector();
		for (i = 0; i < g.facilityBonuses.length; ++i) {
			Card c = g.facilityBonuses[i];
			if (c.cardKind == 0) {
				if (GameScreen.indexOf(c.costs, kind) != -1) {
					wh.addElement(new Integer(i));
				}
			}
		}
		assignedCards = GameScreen.toIntArray(wh);
		hpSteps = new int[assignedCards.length];
		// ungrouped cards add up; grouped cards add only the largest per group
		atkCount = 0;
		int a, m;
		a = -1;
		// Example: a rarity -1 card with step 5, rarity 0 cards with steps 3 and 7 and a rarity 2
		// card with step 4 give 5 + 7 + 0 + 4 = 16, the empty rarity 1 adding 0. Rarities below -1
		// add nothing.
		for (j = 0; j < assignedCards.length; ++j) {
			Card c = g.facilityBonuses[assignedCards[j]];
			hpSteps[j] = c.extras[2];
			if (c.rarity == -1)
				atkCount += hpSteps[j];
			else if (a < c.rarity)
				a = c.rarity;
		}
		for (j = 0; j <= a; ++j) {
			m = 0;
			for (i = 0; i < assignedCards.length; ++i) {
				if (g.facilityBonuses[assignedCards[i]].rarity == j) {
					if (m < hpSteps[i])
						m = hpSteps[i];
				}
			}
			atkCount += m;
		}
	}

	/**
	 * The block under flag 0x4000 exists only when that flag is set, so the flag must match
	 * between saving and loading. The gauge count comes from cityCosts.length, the same length
	 * reset gives gauges before writeState saves it.
	 */
	public void readState(InputStream in) {
		idleTime = DataStreams.readInt(in);
		busyTime = DataStreams.readInt(in);
		state = DataStreams.readInt(in);
		stateChanged = DataStreams.readBoolean(in);
		if (hasFlag(0x00004000)) {
			builtCount = DataStreams.readInt(in);
			min = DataStreams.readInt(in);
			hpBonus = DataStreams.readInt(in);
			// For kind 0x8F a saved hpBonus below maxHits is raised to maxHits, so that kind never
			// loads below its reset value.
			if (kind == 0x8F && hpBonus < maxHits)
				hpBonus = maxHits;
			attackBonus = DataStreams.readInt(in);
			defenseBonus = DataStreams.readInt(in);
			gauges = new short[cityCosts.length];
			for (int i = 0; i < gauges.length; ++i)
				gauges[i] = DataStreams.readShort(in);
			unitFlags = new byte[GameScreen.getInstance().items.length];
			int x = DataStreams.readByte(in) & 0xFF;
			// The saved count is read as an unsigned byte, as writeState writes it; extra saved
			// bytes beyond unitFlags.length are left unread.
			for (int i = 0; i < x && i < unitFlags.length; ++i) {
				unitFlags[i] = DataStreams.readByte(in);
			}
		}
	}

	public void writeState(OutputStream out) throws IOException {
		DataStreams.writeInt(out, idleTime);
		DataStreams.writeInt(out, busyTime);
		DataStreams.writeInt(out, state);
		DataStreams.writeBoolean(out, stateChanged);
		if (hasFlag(0x00004000)) {
			DataStreams.writeInt(out, builtCount);
			DataStreams.writeInt(out, min);
			DataStreams.writeInt(out, hpBonus);
			DataStreams.writeInt(out, attackBonus);
			DataStreams.writeInt(out, defenseBonus);
			for (int i = 0; i < gauges.length; ++i)
				DataStreams.writeShort(out, gauges[i]);
			// Lengths from 0 to 255 fit the single count byte that readState reads back with &
			// 0xFF.
			DataStreams.writeByte(out, (byte) unitFlags.length);
			for (int i = 0; i < unitFlags.length; ++i) {
				DataStreams.writeByte(out, unitFlags[i]);
			}
		}
	}

	public int getWidth() {
		return width;
	}

	public int scoreFor(boolean attacker) {
		return attacker ? attackerSpeed : defenderSpeed;
	}

	/**
	 * The argument is ignored; any call moves to state 1, and stateChanged is set only when the
	 * state was different, staying set until reset or readState.
	 */
	public void setState(int a) {
		if (state != 1)
			stateChanged = true;
		state = 1;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Precondition: reset has built unlockedSlots from a sprite and slot is below that sprite's
	 * frame count.
	 */
	public boolean isSlotUnlocked(int slot) {
		return unlockedSlots[slot];
	}

	public boolean isPlayerUnit() {
		return kind == 0;
	}

	/**
	 * Returns false for a null mask, a negative slot or one at or past the frame count, so it can
	 * be called before reset.
	 */
	public boolean hasEnabledSlot(int slot) {
		return enabledSlots == null ? false
				: slot >= 0 && enabledSlots.length > slot ? enabledSlots[slot] : false;
	}

	public Sprite getShape() {
		GameScreen g = GameScreen.getInstance();
		return (spriteId < 1000 ? g.chipSprites : g.hullSprites).sprites[spriteId
				% 1000];
	}

	public int getMaxHp() {
		return baseHp + hpBonus;
	}

	public int getBaseHp() {
		return baseHp;
	}

	public int getAttack() {
		return baseAttack + attackBonus;
	}

	public int getBaseAttack() {
		return baseAttack;
	}
}
