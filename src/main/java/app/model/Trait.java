/*
 * Describes a trait parsed from a tab-separated record and tracks its per-game phase, members and
 * ranking through the GameScreen singleton. reset rebuilds the runtime state: it returns to phase
 * 0, collects the characters and excursions tied to this trait's kind, and orders those excursions
 * by percent. setPhase(2, ...) moves flagged characters of that kind to side 1 and sets a time
 * limit. The cost methods and sumDefense read shared GameScreen data, and sumDefense needs reset
 * to have filled memberIds first.
 */
package app.model;

import app.game.GameScreen;
import java.util.Vector;

public final class Trait extends FlaggedRecord {
	public String name;
	public String description;
	public int duration;
	public int range;
	public int level;
	public int maxLevel;
	public int baseCost;

	public int effectType;
	public int rarity;

	public int[][] script;

	public int bonusType;
	public int bonus;
	public int curBonus;
	public int curBonusType;
	public int triggered;
	public boolean remaining;
	public boolean marked;
	public boolean active;
	public int state;
	public boolean rewarded;
	public int[] memberIds;
	public int[] rankIndexes;
	public int triggerIndex;
	public int curTicks;
	public int timeLimit;
	public int[] slotIds;
	public int baseHp, basePower;

	/**
	 * Reads sixteen tab-separated fields in fixed order, a[12] as an int list and a[13] as an
	 * '&'/',' table, so a record with fewer fields throws.
	 */
	public Trait(String line) {
		String[] a = ralrarex.android.io.StringUtil.split(line, "\t");
		kind = Integer.parseInt(a[0]);
		name = a[1];
		baseCost = Integer.parseInt(a[2]);
		maxLevel = Integer.parseInt(a[3]);
		rarity = Integer.parseInt(a[4]);
		effectType = Integer.parseInt(a[5]);
		bonus = Integer.parseInt(a[6]);
		duration = Integer.parseInt(a[7]);
		range = Integer.parseInt(a[8]);
		bonusType = Integer.parseInt(a[9]);
		baseHp = Integer.parseInt(a[10]);
		basePower = Integer.parseInt(a[11]);
		slotIds = GameScreen.parseIntList(a[12]);
		script = Requirement.parseTable(a[13]);
		description = a[14];
		flags = Integer.parseInt(a[15]);
	}

	public void reset() {
		int i, j;
		Vector w, wh;
		GameScreen g = GameScreen.getInstance();
		curBonus = bonus;
		curBonusType = bonusType;
		rewarded = false;
		triggered = 0;
		remaining = false;
		level = 0;
		curTicks = 0;
		timeLimit = 0;
		active = false;
		// Phase 0 only stores the state; the character side changes happen for phase 2 alone.
		setPhase(0, false);
		w = new Vector();
		for (i = 0; i < g.characters.length; ++i) {
			if (g.characters[i].homePort == kind && g.characters[i].hasFlag(0x0001))
				w.addElement(new Integer(i));
		}
		memberIds = GameScreen.toIntArray(w);
		wh = new Vector();
		for (i = 0; i < g.excursions.length; ++i)
			if (g.excursions[i].port == kind)
				wh.addElement(new Integer(i));
		rankIndexes = GameScreen.toIntArray(wh);
		// bubble sort ascending by controller percent
		triggerIndex = 0;
		// Bubble sort keeps equal controller percents in their original index order.
		for (i = 0; i < rankIndexes.length - 1; ++i) {
			for (j = rankIndexes.length - 1; j > i; --j) {
				if (g.excursions[rankIndexes[j - 1]].percent > g.excursions[rankIndexes[j]].percent) {
					int xx = rankIndexes[j];
					rankIndexes[j] = rankIndexes[j - 1];
					rankIndexes[j - 1] = xx;
				}
			}
		}
	}

	/**
	 * Only phase 2 has side effects; passing skipFlagged true leaves flag-0x80 characters on their
	 * current side.
	 */
	public void setPhase(int phase, boolean skipFlagged) {
		state = phase;
		if (state == 2) {
			GameScreen s = GameScreen.getInstance();
			for (int i = 0; i < s.characters.length; ++i) {
				Unit up = s.characters[i];
				if (up.homePort == kind && up.hasFlag(0x00000040)) {
					up.setSide(1);
				}
			}
			if (!skipFlagged) resetFlagged();
			// With 3 special units the limit is (3 - 1) * 30 + 300 = 360; kind 11 replaces it with
			// 1000.
			timeLimit = (s.countSpecialUnits() - 1) * 30 + 300;
			if (kind == 11) timeLimit = 1000;
		}
	}

	public void resetFlagged() {
		GameScreen s = GameScreen.getInstance();
		for (int i = 0; i < s.characters.length; ++i) {
			Unit up = s.characters[i];
			if (up.homePort == kind && up.hasFlag(0x00000080))
				up.setSide(1);
		}
	}

	public void setState(int i) {
		setPhase(i, false);
	}

	/**
	 * For investment levels 1 and 2 and trait level 2 the cost is (2 + 1) * 3000 + 10000 + 2 * 2 *
	 * 10000 = 59000.
	 */
	public int getCost() {
		GameScreen s = GameScreen.getInstance();
		int first = s.investments[0].level;
		return (s.investments[1].level + first) * 3000 + 10000 + level * level * 10000;
	}

	public int getCostRounded() {
		GameScreen s = GameScreen.getInstance();
		int first = s.investments[0].level;
		return ((s.investments[1].level + first) * 3000 + 10000 + level * level * 10000)
				/ 100 * 100;
	}

	public int sumDefense() {
		GameScreen s = GameScreen.getInstance();
		int sum = 0;
		for (int i = 0; i < memberIds.length; ++i) {
			Unit up = s.characters[memberIds[i]];
			if (up.side == 1)
				sum += up.currentDef;
		}
		return sum;
	}
}
