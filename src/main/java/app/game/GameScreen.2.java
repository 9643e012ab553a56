package app.game;

import data.Controller;
import app.model.Facility;
import data.Item;
import data.Move;
import app.model.Trait;
import data.Unit;
import app.model.UnitDef;
import java.util.Vector;

import ralrarex.android.io.BitOps;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.ResourceTree;
import ralrarex.android.io.StringUtil;
import ralrarex.android.math2.FloatMath;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Layer;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteBank;
import game.unit.BattleUnit;
import map.Cell;
import game.unit.MapUnit;
import game.unit.TileMap;
import app.screen.BaseScene;
import app.screen.FacilityPanel;

public final class GameScreen {
	public static String labelText = null;
	public static String extraText = null;
	public static final int[] defaults;
	public ResourceTree tree;
	public Vector entries;
	public int[] flags;
	public int[] activeSlots;
	public Item[] units;
	public Controller[] controllers;
	public Facility[] actors;
	public Trait[] decks;
	public int[] statValues;
	public String[] names;
	public Unit[] stages;
	public int[] attackSlots;
	public String logText;
	public int[] stats;
	public Layer mainLayer;
	public Layer subLayer;
	public int[] counters = new int[17];
	public UnitDef[] groups = new UnitDef[0];
	public TileMap[] maps = new TileMap[2];

	/**
	 * Resets every rank and hands out actions by raising the ranks of side-1 units. Returns the
	 * sum of all ranks. Which formula applies depends on whether decks[tree.ints[42]] is the party
	 * in activeSlots[0], and on whether tree.ints[0..1] still equal defaults.
	 */
	private int assignActions() {
		int actions = 0;
		Trait party = this.decks[this.tree.ints[42]];
		for (int i = 0; i < this.stages.length; i++) {
			this.stages[i].rank = 0;
		}
		TileMap army = this.maps[0];
		int[] unitCount = new int[Unit.levelThresholds.length];
		for (int idx = 0; idx < unitCount.length; idx++) {
			unitCount[idx] = army.spritesByType[Unit.levelThresholds[idx]]
					.size();
		}

		if (this.activeSlots[0] != this.tree.ints[42]) {
			// Another party is active: actions grow with this party's unit count
			int enemyCount = this.countUnits(party.id) * 100;
			int actionsFromEnemies = (enemyCount > 0) ? 2 : 1;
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
			for (int idx = 0; idx < party.memberIds.length; idx++) {
				Unit unit = this.stages[party.memberIds[idx]];
				if ((unit.side == 1) && !unit.hasFlag(4096)) {
					eligible.addElement(new Integer(unit.id));
				}
			}
			// Weight each candidate by its level
			int[] eligibleIds = toIntArray(eligible);
			int[] weights = new int[eligibleIds.length];
			int totalWeight = 0;
			for (int idx = 0; idx < eligibleIds.length; idx++) {
				weights[idx] = 1 + this.stages[eligibleIds[idx]].currentDef;
				totalWeight += weights[idx];
			}
			// Ranks were already reset to 0 above, so an empty candidate list returns 0. It also
			// skips the flagged-member pass.
			if (eligibleIds.length == 0) {
				return 0;
			}
			// Each pick halves the chosen weight, with a floor of 1, so repeats grow less likely.
			// totalWeight stays equal to the sum of the weights: a weight of 9 drops to 4 and the
			// total falls by 5.
			for (int idx = 0; idx < actionsFromEnemies; idx++) {
				int chosen = pickWeightedIndex(weights, totalWeight);
				this.stages[eligibleIds[chosen]].rank++;
				int tmp = weights[chosen];
				weights[chosen] = maxOf(weights[chosen] / 2, 1);
				totalWeight -= tmp - weights[chosen];
			}
			// Flagged members of this party may get one action
			for (int idx = 0; idx < this.stages.length; idx++) {
				Unit unit = this.stages[idx];
				if (((unit.side == 1) && unit.hasFlag(4096))
						&& unit.hasFlag(1)
						&& (unit.homeId == party.id)
						&& (findEntry(unit.id,
								army.effectsByLayer[1]) == null)) {
					// The odds rise with currentDef: under 10 gives 20%, under 40 gives 30%,
					// otherwise 40%.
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
		} else if ((this.tree.ints[0] != defaults[0])
				|| (this.tree.ints[1] != defaults[1])) {
			// Progress differs from the defaults: actions grow with level-ups
			// and party strength
			countLevelUps();
			// Each level-up counts 100 points. The cost of the next extra action rises by 70 each
			// time. For 10 level-ups: 1000 - 400 = 600 (4 actions), then 600 - 470 = 130 (5
			// actions), and the chance of a sixth is 130 * 100 / 540 = 24%.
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
			// Slot 0 is skipped. Each other filled slot adds its deck's strength above 10. A value
			// of -1 marks an empty slot.
			for (int idx = 1; idx < this.activeSlots.length; idx++) {
				if (this.activeSlots[idx] != -1) {
					bonusPoints += maxOf(this.decks[this.activeSlots[idx]].strength
							- 10, 0);
					activePartyMembers++;
				}
			}
			if (activePartyMembers >= 2) {
				// With two or more members the bonus is scaled to three quarters. For example, 40
				// becomes 30.
				bonusPoints = ((bonusPoints * 150) / 200);
			}
			// Each full 10 bonus points adds one action. The units digit gives a chance out of 10
			// of one more: 23 gives 2 actions plus a 30% chance of a third.
			newLevelsPossible += bonusPoints / 10;
			if ((bonusPoints > 0) && (randomInt(10) < (bonusPoints % 10))) {
				newLevelsPossible++;
			}

			Vector eligible = new Vector();
			for (int idx = 0; idx < party.memberIds.length; idx++) {
				Unit unit = this.stages[party.memberIds[idx]];
				if ((unit.side == 1) && !unit.hasFlag(4096)) {
					eligible.addElement(new Integer(unit.id));
				}
			}
			int[] eligibleIds = toIntArray(eligible);
			int[] weights = new int[eligibleIds.length];
			int totalWeight = 0;
			for (int idx = 0; idx < eligibleIds.length; idx++) {
				weights[idx] = 1 + this.stages[eligibleIds[idx]].currentDef;
				totalWeight += weights[idx];
			}
			if (eligibleIds.length == 0) {
				return 0;
			}
			for (int idx = 0; idx < newLevelsPossible; idx++) {
				int chosen = pickWeightedIndex(weights, totalWeight);
				this.stages[eligibleIds[chosen]].rank++;
				int tmp = weights[chosen];
				weights[chosen] = maxOf(weights[chosen] / 2, 1);
				// A flag-16 unit's weight drops to 0, taking it out of totalWeight after its first
				// pick.
				if (this.stages[eligibleIds[chosen]].hasFlag(16)) {
					weights[chosen] = 0;
				}
				totalWeight -= tmp - weights[chosen];
			}
			// Move surplus actions to candidates that got none
			for (int idx = eligible.size() - 1; idx >= 0; idx--) {
				Unit unit = this.stages[((Integer) eligible.elementAt(idx))
						.intValue()];
				if ((unit.rank > 0) || unit.hasFlag(16)) {
					eligible.removeElementAt(idx);
				}
			}
			// Each round moves one rank from a random unit above rank 1 to a random candidate with
			// rank 0. The total number of actions stays the same. The loop stops when no zero-rank
			// candidates or no donors are left.
			while (eligible.size() > 0) {
				Vector highRank = new Vector();
				for (int idx = 0; idx < eligibleIds.length; idx++) {
					if (this.stages[eligibleIds[idx]].rank > 1) {
						highRank.addElement(this.stages[eligibleIds[idx]]);
					}
				}
				if (highRank.size() == 0) {
					break;
				}
				((Unit) highRank.elementAt(randomInt(highRank.size()))).rank--;
				int pick = randomInt(eligible.size());
				this.stages[((Integer) eligible.elementAt(pick)).intValue()].rank++;
				eligible.removeElementAt(pick);
			}
			// Flagged members of this party may get one action
			for (int idx = 0; idx < this.stages.length; idx++) {
				Unit unit = this.stages[idx];
				if (((unit.side == 1) && unit.hasFlag(4096))
						&& unit.hasFlag(1)
						&& (unit.homeId == party.id)
						&& (findEntry(unit.id,
								army.effectsByLayer[1]) == null)) {
					// The odds here are higher than in the other branch: 30%, 60% or 90% by
					// currentDef.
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
			for (int idx = 0; idx < party.memberIds.length; idx++) {
				Unit unit = this.stages[party.memberIds[idx]];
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
		for (int idx = 0; idx < this.stages.length; idx++) {
			actions += this.stages[idx].rank;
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

	public static int roundFloat(float f) {
		int sign = (f >= 0) ? 1 : (-1);
		// Rounds half away from zero, so 2.5 gives 3 and -2.5 gives -3.
		return ((int) ((FloatMath.abs(f) + 0.5f))) * sign;
	}

	public static int clampInt(int value, int lo, int hi) {
		int limited = (value <= hi) ? value : hi;
		return (limited >= lo) ? limited : lo;
	}

	/**
	 * Returns the highest actionRef1 plus follower count among effects of the requester on the
	 * given layer and on the requester's tile layer. Returns -1 when none match.
	 */
	public static int findMaxPriority(MapUnit requester, int layer,
			BattleUnit exclude) {
		int maxPriority = -1;
		Vector all = requester.board.effects;
		for (int i = 0; i < all.size(); i++) {
			BattleUnit unit = (BattleUnit) all.elementAt(i);
			if ((unit.accessory == requester) && (unit.actionRef3 == layer)
					&& (unit.floor == requester.tile.layer) && (unit != exclude)) {
				int priority = unit.actionRef1;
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
	 * Returns the highest actionRef1 among effects on this floor with actionX set and actionRef2
	 * of -1. An effect matches if the unit on its cell is the unit at (gridX, gridY), or if its
	 * cell is that cell. A layer of -1 searches all effects. Returns -1 when none match.
	 */
	public static int findLatestOrder(TileMap map, int floor, int gridX,
			int gridY, int layer, BattleUnit exclude) {
		Cell[][] rows = map.getLayerTiles(floor);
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
				MapUnit attacker = rows[effect.actionY][effect.actionX].getTile();
				if ((target != null) && (target == attacker)) {
					if (maxOrder < effect.actionRef1) {
						maxOrder = effect.actionRef1;
					}
				} else if ((gridX == effect.actionX) && (gridY == effect.actionY)
						&& (maxOrder < effect.actionRef1)) {
					maxOrder = effect.actionRef1;
				}
			}
		}
		return maxOrder;
	}

	/**
	 * Scales are per mille and limited to 0..1000, so 1000 draws full size and 500 draws half.
	 * Frame fields used: [1] bank, [2..3] source position, [4..5] size, [6..7] offset. Returns the
	 * rightmost drawn edge, or x when nothing is drawn. A width of 64 at scale 500 draws 32 pixels
	 * wide.
	 */
	public static int drawFrames(Canvas canvas, int x, int y, Sprite sprite,
			SpriteBank[] banks, int frameIndex, int scaleX, int scaleY,
			int forceWidth, int option) {
		scaleX = clampInt(scaleX, 0, 1000);
		scaleY = clampInt(scaleY, 0, 1000);
		if ((scaleX <= 0) || (scaleY <= 0)) {
			return x;
		}
		int[][] frames = sprite.getFrames(frameIndex);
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
	 * Keeps every deck already in state 1, then fills up to two entries. Candidates come from
	 * state-0 decks, taken in order of rising affinity from 1 to 9, and each one picked is set to
	 * state 1.
	 */
	private FacilityPanel buildFormation(Trait party) {
		Vector chosen = new Vector();
		for (int i = 0; i < this.decks.length; i++) {
			if (this.decks[i].state == 1) {
				chosen.addElement(new Integer(i));
			}
		}
		// Fill up to two entries, lowest affinity value first
		for (int level = 1; (level < 10) && (chosen.size() < 2); level++) {
			Vector candidates = new Vector();
			for (int i = 0; i < party.affinity.length; i++) {
				if ((party.affinity[i] == level) && (this.decks[i].state == 0)) {
					candidates.addElement(new Integer(i));
				}
			}
			while ((candidates.size() > 0) && (chosen.size() < 2)) {
				int pick = randomInt(candidates.size());
				int index = (Integer) candidates.elementAt(pick);
				this.decks[index].setState(1);
				chosen.addElement(new Integer(index));
				candidates.removeElementAt(pick);
			}
		}
		FacilityPanel panel = new FacilityPanel(48);
		panel.ids = toIntArray(chosen);
		this.openPanel(panel);
		return panel;
	}

	/**
	 * Runs one command. cmd[0] is the opcode and the remaining elements are arguments. Returns the
	 * panel it opened, if any. Null or empty commands return null, and unknown opcodes do nothing.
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
			// Arguments at or below Integer.MIN_VALUE + 99 are references into the table, not
			// literals: MIN_VALUE + 5 becomes table[5]. Element 0 is the opcode and is never
			// resolved.
			if (resolved[i] <= -2147483549) {
				int tableIndex = resolved[i] - Integer.MIN_VALUE;
				resolved[i] = table[tableIndex];
			}
		}

		switch (opcode) {
		// --- 0: Cash ---------------------------------------------------
		case 0:
			// Negative amounts are shown and handled as a subtraction of their absolute value.
			if (resolved[1] < 0) {
				this.showChange(1, 6, (-resolved[1]));
			} else {
				this.showChange(0, 6, resolved[1]);
			}
			if (resolved[1] < 0) {
				subtractCash((-resolved[1]));
			} else {
				addCash(resolved[1]);
			}
			break;

		// --- 1: Story event --------------------------------------------
		case 1:
			result = this.startStoryEvent(resolved[1], flag, table);
			break;

		// --- 2: List panel ---------------------------------------------
		case 2: {
			String text = "";
			if (resolved.length > 2) {
				for (int i = 2; i < resolved.length; i++) {
					if (i != 2) {
						text += "\t";
					}
					text += StringUtil.replaceArgs(Move.NAMES[resolved[i]],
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
			FacilityPanel notice = FacilityPanel.parseRecord(LocaleStrings
					.formatText("\uff78\uff99\uff70\uff7d\uff9e\uff74\uff78\uff7d\uff8c\uff9f\uff9a\uff7d\u6700\u65b0\u53f7\n\u304c\u767a\u884c\u3055\u308c\u307e\u3057\u305f"));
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
					text += StringUtil.replaceArgs(Move.NAMES[resolved[i]],
							flag);
				}
			} else {
				text = flag;
			}
			result = FacilityPanel.fromRecords(names[resolved[1]], text);
			this.openPanel(result);
		}
			break;

		// --- 6: Obtain item --------------------------------------------
		case 6: {
			// The amount defaults to 1 when no second argument is given. Kind2 2 adds the amount
			// to the flag named by the first item slot. A rangeMin of 138 only activates the unit
			// and ends the command without adding anything.
			int amount = 1;
			if (2 < resolved.length) {
				amount = resolved[2];
			}
			if (this.units[resolved[1]].kind2 == 2) {
				int[][] slots = this.units[resolved[1]].itemSlots;
				this.flags[slots[0][1]] += amount;
			} else {
				if (this.units[resolved[1]].rangeMin == 138) {
					if (this.units[resolved[1]].fatigue == 0) {
						this.units[resolved[1]].activate(1);
					}
					break;
				}
				this.units[resolved[1]].actionPoints += amount;
				if (this.units[resolved[1]].fatigue == 0) {
					this.units[resolved[1]].activate(1);
				}
			}
			// A third argument of 1 starts story event 179 with the name and amount. Otherwise the
			// message stage is shown only when targeted.
			if ((3 < resolved.length) && (resolved[3] == 1)) {
				this.startStoryEvent(
						179,
						this.units[resolved[1]].name + "\t"
								+ String.valueOf(amount), null);
			} else if (targeted) {
				this.startStage(2, BaseScene.localizeFormat(
						"『<co=000080><0></co>』を<1>個入手",
						this.units[resolved[1]].name + "\t" + amount));
			}
		}
			break;

		// --- 8: Group Panel --------------------------------------------
		case 8: {
			// The count grows by the third argument if given, otherwise by 1. The panel opens in
			// mode 2, or in mode 1 or default when the group is still in state 0. The group is
			// always left in state 1.
			if (3 < resolved.length) {
				this.flags[resolved[1]] += resolved[3];
			} else {
				this.flags[resolved[1]]++;
			}
			if ((2 < resolved.length) && (resolved[2] == 2)) {
				UnitDef def = this.groups[resolved[1]];
				result = new FacilityPanel(17);
				result.building = def;
				result.columnCount = 1;
				result.count = resolved[3];
				this.openPanel(result);
			} else if (((resolved.length <= 2) || (resolved[2] == 1))
					&& (this.groups[resolved[1]].state == 0)) {
				UnitDef def = this.groups[resolved[1]];
				result = new FacilityPanel(17);
				result.building = def;
				this.openPanel(result);
			}
			this.groups[resolved[1]].setState(1);
			if (!this.isTileUnlocked(190)
					&& (this.groups[resolved[1]].kind == 1)) {
				this.startStoryEvent(190,
						this.groups[resolved[1]].name, null);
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
			this.tree.ints[6] |= resolved[1];
			break;

		// --- 11: Clear flag bits -----------------------------------------
		case 11:
			this.tree.ints[6] = BitOps.andNotInt(this.tree.ints[6],
					resolved[1]);
			break;

		// --- 12: Recruit characters ----------------------------------
		case 12: {
			Vector<Integer> recruits = new Vector<Integer>();
			boolean wasRecruited = false;
			for (int i = 1; i < resolved.length; i++) {
				wasRecruited = this.stages[resolved[i]].hasFlag(4096);
				if (this.stages[resolved[i]].side == 0) {
					recruits.addElement(new Integer(resolved[i]));
				}
			}
			// Recruit all eligible units
			for (int i = 0; i < recruits.size(); i++) {
				int idx = ((Integer) recruits.elementAt(i)).intValue();
				this.stages[idx].setSide(1);
			}
			// Show the dialog unless the last unit has flag 4096
			if ((recruits.size() > 0) && !wasRecruited) {
				result = new FacilityPanel(29);
				result.ids = new int[recruits.size()];
				for (int i = 0; i < result.ids.length; i++) {
					result.ids[i] = ((Integer) recruits.elementAt(i))
							.intValue();
				}
				boolean isLevel1 = false;
				if (args != null) {
					for (int i = 0; (i < this.actors.length) && !isLevel1; i++) {
						if ((this.actors[i].level == 1)
								&& (this.actors[i].unlockCosts == args)) {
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
			if ((2 < resolved.length) && (this.units[resolved[1]].hp != -1)) {
				this.units[resolved[1]].hp += resolved[2];
			}
			if (this.units[resolved[1]].fatigue == 0) {
				this.restockItem(resolved[1], targeted);
			} else if (targeted && BitOps.testBits(this.tree.ints[6], 2)) {
			}
			break;

		// --- 18: Unlock city ---------------------------------------------
		case 18:
			this.unlockCity(resolved[1],
					targeted && ((2 >= resolved.length) || (resolved[2] != 1)));
			break;

		// --- 23: Raise level of matching units ---------------------------
		case 23:
			// Fall through to 24
		case 24: {
			targets = new Vector<Unit>();
			for (int i = 0; i < this.stages.length; i++) {
				Unit unit = this.stages[i];
				if (unit.isActive() && (unit.side != 0)) {
					// The argument selects how units are matched. Below 1000 matches by id,
					// 1000..3999 by typeId, and 4000..4999 by category, each compared with the
					// value mod 1000. So 2015 matches type 15. Values of 5000 and above match
					// nothing. Only opcode 23 changes the matched units.
					if (resolved[1] < 1000) {
						// Match by id
						if (unit.id == (resolved[1] % 1000)) {
							targets.addElement(unit);
						}
					} else if (resolved[1] < 4000) {
						// Match by type
						if (unit.typeId == (resolved[1] % 1000)) {
							targets.addElement(unit);
						}
					} else if (resolved[1] < 5000) {
						// Match by category
						if (unit.category() == (resolved[1] % 1000)) {
							targets.addElement(unit);
						}
					}
				}
			}
			for (int i = 0; i < targets.size(); i++) {
				Unit unit = (Unit) targets.elementAt(i);
				if (opcode == 23) {
					// Level is capped at 100.
					unit.currentDef = min(unit.currentDef + resolved[2], 100);
				}
			}
		}
			break;

		// --- 25: Accumulate counter A ------------------------------------
		case 25:
			this.tree.ints[23] += resolved[1];
			break;

		// --- 26: Accumulate counter B and reset the next counter -----
		case 26:
			this.tree.ints[24] += resolved[1];
			this.tree.ints[25] = 0;
			break;

		// --- 27/28: Append entries to the record list -------------------
		case 27:
			// Fall through to 28
		case 28:
			for (int i = 1; i < resolved.length; i++) {
				// Entries are separated by commas, with no leading comma. Each entry has the form
				// "0&n" for 27 or "1&n" for 28.
				if (this.tree.strings[1].length() > 0) {
					this.tree.strings[1] += ",";
				}
				if (opcode == 27) {
					this.tree.strings[1] += "0&" + resolved[i];
				} else {
					this.tree.strings[1] += "1&" + resolved[i];
				}
			}
			break;

		// --- 29: Adjust group values -------------------------------------
		case 29: {
			UnitDef def = this.groups[resolved[1]];
			// Values never go below 0. Selectors other than 0 and 1 change nothing.
			if (resolved[2] == 0) {
				def.primaryValue = maxOf((def.primaryValue + resolved[3]), 0);
			} else if (resolved[2] == 1) {
				def.secondaryValue = maxOf((def.secondaryValue + resolved[3]), 0);
			} else if (resolved[2] < 1000) {
			}
		}
			break;

		// --- 30: Add to counter ------------------------------------------
		case 30:
			this.tree.ints[34] += resolved[1];
			break;

		// --- 31: Add to counter ------------------------------------------
		case 31:
			this.tree.ints[35] += resolved[1];
			break;

		// --- 32: Set mode values -----------------------------------------
		case 32:
			this.tree.ints[55] = resolved[1];
			this.tree.ints[74] = 0;
			if (2 < resolved.length) {
				this.tree.ints[74] = resolved[2];
			}
			break;

		// --- 33: Expand party roster (frame slots) -----------------------
		case 33: {
			// The roster grows by one slot and new slots start at -1. tree.ints[67] must be at
			// least the current slot count after the increment, or the copy throws.
			this.tree.ints[67]++;
			int[] newSlots = new int[this.tree.ints[67]];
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
			if (this.logText.length() > 0) {
				this.logText += "\t";
			}
			this.logText += BaseScene.toCurrency(10000L);
			this.attackSlots = new int[] { (2500 * 4) };
			break;

		// --- 35: Build formation -----------------------------------------
		case 35:
			result = this.buildFormation(this.decks[resolved[1]]);
			break;

		// --- 36: Facility panel ----------------------------------------
		case 36: {
			Facility entry = this.actors[resolved[1]];
			result = new FacilityPanel(43);
			result.calendar = entry;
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
					text += StringUtil.replaceArgs(Move.NAMES[resolved[i]],
							flag);
				}
			} else {
				text = flag;
			}
			int tableIndex = findTableIndex(args);
			// The thousands part of the index chooses the field and the last three digits choose
			// the entry. For example, 4012 reads effectTwo of actors[12]. If no range matches,
			// entry stays null and no panel opens.
			int slot = tableIndex % 1000;
			String entry = null;
			if ((3000 <= tableIndex) && (tableIndex < 4000)) {
				entry = this.actors[slot].effectOne;
			}
			if ((4000 <= tableIndex) && (tableIndex < 5000)) {
				entry = this.actors[slot].effectTwo;
			}
			if ((5000 <= tableIndex) && (tableIndex < 6000)) {
				entry = this.actors[slot].effectThree;
			}
			if ((6000 <= tableIndex) && (tableIndex < 7000)) {
				entry = this.actors[slot].effectFour;
			}
			if ((7000 <= tableIndex) && (tableIndex < 8000)) {
				entry = this.actors[slot].effectFive;
			}
			if ((7000 <= tableIndex) && (tableIndex < 8000)) {
				entry = this.actors[slot].effectFive;
			}
			if ((9000 <= tableIndex) && (tableIndex < 10000)) {
				entry = this.controllers[slot].record;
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
				// Count decks not in state 2 with low affinity to the
				// current unit's deck
				Unit unit = this.stages[this.tree.ints[8]];
				int qualified = 0;
				for (int i = 0; i < this.decks.length; i++) {
					if ((this.decks[i].state != 2)
							&& (this.decks[(unit.homeId)].affinity[i] < 10)) {
						qualified++;
					}
				}
				if (qualified > 0) {
					this.buildFormation(this.decks[(unit.homeId)]);
					this.startStoryEvent(217, null, null);
				} else if (!this.isTileUnlocked(218)) {
					this.startStoryEvent(218, null, null);
				} else if (!this.isTileUnlocked(219)) {
					this.startStoryEvent(219, null, null);
				} else if (!this.isTileUnlocked(220)) {
					this.startStoryEvent(220, null, null);
				}
			} else if (resolved[1] == 1) {
				result = new FacilityPanel(41);
				// The last deck is set to state 2. The panel is given the count of the decks
				// before it.
				this.decks[(this.decks.length - 1)]
						.setState(2);
				result.columnCount = this.decks.length - 1;
				result.count = 1;
				this.openPanel(result);
			} else if (resolved[1] == 2) {
				this.tree.ints[6] |= 16;
			} else if (resolved[1] == 3) {
				this.tree.ints[80]++;
			}
			break;

		default:
			break;
		}
		return result;
	}

}
