package app.game;
import app.model.Stage;
import model.Tile;
import app.model.Unit2;

import app.screen.MapView;
import screen.StageList;
import screen.TextUtil;

import game.unit.BattleUnit;
import game.unit.MapUnit;
import game.unit.TileMap;
import java.util.Vector;

import ralrarex.android.io.ResourceTree;
import ralrarex.android.ui.SpriteBank;
import ralrarex.android.ui.ScreenManager;

import net.pelratra.android.cruise_en.Main;

public final class GameScreen {
    public ResourceTree state;
    public ResourceTree state2;

    public Unit2[] model;
    public Tile[] decks;

    public int[] berthIds;
    public String[] labels4;
    public Stage[] units;

    public SpriteBank panelList;
    public SpriteBank panelInfo;
    public SpriteBank panelTop;
    public SpriteBank panelBottom2;
    public SpriteBank cursorSprites;
    public SpriteBank panelBottom;
    public SpriteBank bitmapPanel;

    public int[] sizes;
    public int[] activeSlots;
    public static int[] thresholds = new int[]{0, 1, 6, 7, 10, 14};
    public MapView dataStore;
    public static String dataUrl = null;

    public StageList stages;
    public static int baseIndex;

    public TileMap[] maps = new TileMap[2];
    private int[] bufferCounts = new int[4];
    private int[][][] drawBuffers;
    private int[] bufferL;

	 public final int[] computePosition(int x, int y) {
        // Fills and returns the shared bufferL array, so every call overwrites what the last
        // caller got back.
        bufferL[0] = y * 2 + x;
        // x / 2 is integer division and rounds toward zero, so negative odd x rounds up.
        bufferL[1] = y - x / 2;
        return bufferL;
    }

    public final long getCounter1() {
        return state.longs[1];
    }

    public final void showShipInfo(int n) {
        ScreenManager.getInstance().show(panelList.items[n]);
    }

    public final long getCounter2() {
        return state.longs[2];
    }

    public final void dispatchShip(int n) {
        Main.setScene(panelList.items[n]);
        showShipInfo(n);
    }

	public final boolean isFasterThan(int a, int b) {
        // Equal classes count as faster.
        return classifyCode(a) >= classifyCode(b);
    }

	public final long getCounter3() {
        return state.longs[3];
    }

	/**
	 * Adds delta to the stored value; clampLong with the full long range only keeps the sum within
	 * long, so an int delta cannot change the sign by wrapping.
	 */
	public final long addCash(int delta) {
		state2.longs[0] = clampLong(state2.longs[0] + delta, Long.MIN_VALUE, Long.MAX_VALUE);

		// Above the stored maximum: copy the stamp and store the new value.
		if (state2.ints[13] == 0 && state2.longs[0] > getCounter2())
		{
			state.stamps[1] = state2.stamps[0];
			setStatTime(state2.longs[0]);
		}

		return state2.longs[0];
	}

	public final long subtractCash(int delta) {
        state2.longs[0] = clampLong(state2.longs[0] - delta, Long.MIN_VALUE, Long.MAX_VALUE);
		return state2.longs[0];
	}

    public final int countPassengers() {
        int passengers = 0;
        for (int i = 0; i < maps[0].sprites.size(); i++)
            passengers += ((MapUnit) maps[0].sprites.elementAt(i)).type.passengers;
        return passengers;
    }

	public final int countActiveShips() {
        int k = 0;
        for (int i = 0; i < decks.length; i++)
            if (decks[i].status == 2)
                k++;

        // Turns the count of decks with status 2 into a tier: 0 to 3 gives 2, 4 to 10 gives 3, 11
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
        // Counts of zero or less skip the sort, which avoids calling it with an upper bound of -1.
        if (bufferCounts[o] > 0)
            quickSortRows(drawBuffers[o], 0, bufferCounts[o] - 1);
    }

	public final int getCurrentIndex() {
        return GameScreen.toClockSeconds(state2.ints[2],
                state2.ints[3]);
    }

	public final int getPortId(int slot)
    {
        // Slots out of range return -1 and never throw.
        if (slot >= 0 && berthIds.length > slot)
            return berthIds[slot];
        return -1;
    }

	public final boolean isCurrentValid() {
        return isNightTime(this.getCurrentIndex());
    }

	public final int findPortIndex(int i) {
        int ret = -1;
        for (int portAnim = 0; portAnim < model.length; portAnim++)
        {
            if (model[portAnim].rangeMin == 138
					&& model[portAnim].terrainMods[0][0] == 0)
            {
                ret = portAnim;
                break;
            }
        }
        return ret;
    }

	public final void resetPending() {
        for (int o = 0; o < 4; o++)
            bufferCounts[o] = 0;
    }

	public final int countLevelUps() {
        int ret = 0;
        for (int i = 0; i < units.length; i++)
        {
            if (units[i] == null)
                continue;
            if (units[i].canAct() == false)
                continue;
            if (units[i].side == 0)
                continue;
            int leftExp = units[i].currentDef;
            int needExp = 4;
            // Each level costs 10 more than the last: 4, 14, 24. A currentDef of 20 counts 2
            // levels with 2 left, and a value equal to the cost does not count.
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
        // s is an offset from the static baseIndex, so baseIndex + s must lie inside units.
        Stage u = units[baseIndex + s];

        // Every entry of units is read without a null check here and below, unlike in
        // countLevelUps.
        for (int i = 0; i < units.length; i++)
        {
            Stage t = units[i];
            t.checkFlag(1024);
            t.checkFlag(2048);
        }

        // Retry with new random values until both candidate lists are non-empty.
        while (true)
        {
            u.area = randomInt(2);
            u.grade = randomInt(3);

            Vector v1 = new Vector();
            for (int i = 0; i < units.length; i++)
            {
                Stage t = units[i];
                if (t.grade != u.grade)
                    continue;
                if (t.area != u.area)
                    continue;
				if (t.checkFlag(1024) == false)
                    continue;

                // Keeps only the first unit of each typeId, so equal types do not get extra weight
                // in the random pick.
                boolean f = true;
                for (int j = 0; j < v1.size(); j++)
                {
                    if (!f)
                        break;
                    int u_id = ((Integer)v1.elementAt(j)).intValue();
                    if (t.typeId == units[u_id].typeId)
                        f = false;
                }
                if (f)
                    v1.addElement(new Integer(i));
            }

            Vector v2 = new Vector();
            for (int i = 0; i < units.length; i++)
            {
                Stage t = units[i];
                if (t.area != u.area)
                    continue;
                if (t.checkFlag(2048) == false)
                    continue;
                if (t.portIndex == -1)
                    continue;
                if (decks[t.portIndex].status != 2)
                    continue;
                if (s == 3 && t.portIndex == activeSlots[1])
                    continue;

                // Keeps only the first unit of each starting route value.
                boolean f = true;
                for (int j = 0; j < v2.size(); j++)
                {
                    if (!f)
                        break;
                    int t_id = ((Integer)v2.elementAt(j)).intValue();
                    if (t.route[0] == units[t_id].route[0])
                        f = false;
                }
                if (f)
                    v2.addElement(new Integer(i));
            }

            if (v1.size() == 0 || v2.size() == 0)
                continue;

            int u_id = ((Integer)v1.elementAt(randomInt(v1.size()))).intValue();
            u.typeId = units[u_id].typeId;
            u.typeVariant = units[u_id].typeVariant;

            u_id = ((Integer)v2.elementAt(randomInt(v2.size()))).intValue();
            for (int k = 0; k < u.route.length; k++)
            {
                u.route[k] = units[u_id].route[k];
            }
            u.portIndex = units[u_id].portIndex;
            // portIndex is never -1 in v2, but any other negative value is raised to 0.
            if (u.portIndex < 0)
                u.portIndex = 0;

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
        if (state2.ints[65] != 1)
        {
            int index = getNextPort();
            startStage(0,
                    TextUtil.format("<co=000080><0></co>へ向けて出港します", decks[index].name));
            state2.ints[65] = 1;
        }
    }

	public final BattleUnit getRootView() {
        return showSelectionCursor(null);
    }

	public final void advancePort()
	{
        int rangeActions[] = activeSlots;
        int rangeLength = rangeActions.length * 2;

        // Needs at least one entry that is not -1, otherwise the loop never ends.
        while (true)
		{
            state2.ints[48]++;
            // Index 48 runs over twice the slot count: an even value points at activeSlots[value /
            // 2], an odd value is the step after that slot. With 3 slots it runs 0..5 and wraps to
            // 0.
            state2.ints[48] %= rangeLength;


            if ((state2.ints[48] % 2) == 0 &&
                    rangeActions[state2.ints[48] / 2] == -1)
            {
                // Skip the empty entry together with the slot after it.
                state2.ints[48] = (state2.ints[48] + 1) % rangeLength;
                continue;
            }
            break;
        }

		int fea_index = 0;

        for (int i = 0; i < maps[fea_index].spritesByType[64].size(); i++)
            ((MapUnit) maps[fea_index].spritesByType[64].
                    elementAt(i)).updateDirection();

        state2.ints[53] = 0;
    }

	public final int getNextPort()
    {
        // The slot after the current one; from index 48 = 5 with 3 slots this gives 3, which wraps
        // to 0.
        int nextDat = state2.ints[48] / 2 + 1;
        if (nextDat >= activeSlots.length)
            nextDat = 0;

        // Loops forever if every entry of activeSlots is -1; callers need at least one filled
        // slot.
        while (activeSlots[nextDat] == -1)
        {
            nextDat++;
            nextDat %= activeSlots.length;
        }

        return activeSlots[nextDat];
    }

}
