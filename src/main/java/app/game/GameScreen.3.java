package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.base64.HttpClient;
import ralrarex.android.math2.FloatMath;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.ResourceTree;
import ralrarex.android.io.StringUtil;
import ralrarex.android.math.Interpolation;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Frame;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import app.model.Facility;
import app.model.Trait;
import model.Unit;
import app.model.UnitDef;
import app.screen.BaseScene;
import app.screen.FacilityPanel;
import app.screen.GameLoop;
import app.screen.NetClient;
import game.unit.BattleUnit;
import game.unit.MapUnit;
import game.unit.TileMap;

public final class GameScreen {

	public static final int[] configTable = { 114, 0, 0, 5, 5, 0, -1, -1, -1, -1, 0, 0, -1, 0, 1 };
	public static final String[] labels2 = { "記録がありません", "記録がありません", "", "", "500000", "500000",
			"", "", "500000", "500000", "" };
	public static final byte[][] byteTables;
	public static final long[] counters = { 0, 0, 0, 0 };
	public static final int[] buildingIds = { 5, 6, 7, 8, 9, 10, 11, 12, 13 };
	public static final int[] firstIndexes = { 0, 1, 2, 3, 4 };
	public static int[] thresholds = { 0, 1, 6, 7, 10, 14 };
	public static final ResourceTree[] emptyItems = new ResourceTree[] {};
	public static final ResourceTree[] cacheDefs;
	public static final String[] effectNames;
	public static final int[] intTable;
	public static final int[][] cellOffsets;
	public static final int[][] rankRewards;

	public Trait[] decks;
	public Facility[] actors;
	public Unit[] stages;
	public ResourceTree state;
	public ResourceTree state2;
	public TileMap[] maps = new TileMap[2];

	public SpriteSet bitmapPanel;
	public SpriteSet panelBottom;
	public SpriteSet panelTop;
	public SpriteSet panelBottom2;
	public SpriteSet panelLeft;
	public SpriteSet panelRight;
	public SpriteSet panelInfo;
	public SpriteSet mainSprites;

	public UnitDef[] groups = new UnitDef[0];
	public int[] portCounts;
	public int[] flags2;
    public Graphics[] routeShips;

    public Frame[] routeSlots;
    private static InputManager hudPanel = null;
    public int[] activeSlots;
    public NetClient model;

    public static String baseUrl2 = null;
    public static String dataUrl = null;

	private static void writeItems(OutputStream out, Vector items) throws IOException {
		if (items == null) {
			// A null list is written as a count of -1, so a reader can tell it apart from an empty
			// list, which is written as 0.
			DataStreams.writeInt(out, -1);
		} else {
			DataStreams.writeInt(out, items.size());
			for (int i = 0; i < items.size(); i++)
				((BattleUnit) items.elementAt(i)).writeTo(out);
		}
	}

	private static void drawTile(Graphics g, int x, int y, Sprite set, Frame[] images, int idx, int vsw, int rgb) {
		int[] data = set.getFrameData(idx, vsw);
		Frame image = images[data[1]];
		// The frame shifted by rgb widths is used only if it fits inside the image. Otherwise it
		// falls back to the base frame.
		if (data[2] + data[4] * rgb + data[4] < image.getWidth()) {
			g.drawFrame(image, data[6] + x, data[7] + y, data[2] + data[4] * rgb, data[3], data[4], data[5]);
		} else {
			g.drawFrame(image, data[6] + x, data[7] + y, data[2], data[3], data[4], data[5]);
		}
	}

	public static boolean isSceneActive(Scene scene) {
		GameLoop gameLoop = GameLoop.getInstance();
		return gameLoop.containsScene(gameLoop.getState(), scene);
	}

	private static byte[] serializeInts(int[] values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The output is a length prefix followed by each value, written through
		// DataStreams.writeInt.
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

	private void setStatTime(long stat) {
		state.longs[2] = stat;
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

	public static int deltaY(int a, int b) {
		return a * 22 - b * 22;
	}

	/**
	 * 施設の解放処理
	 */
	private void unlockCity(int cityIndex, boolean showMessage) {
		// The resource script runs and the message shows only on the first unlock, while state is
		// still 0. Calling this again only re-sets the state to 1.
		if (this.actors[cityIndex].state == 0) {
			if (this.actors[cityIndex].resourceCost.length > 0) {
				this.state2.ints[8] = this.actors[cityIndex].unlockLevel != -1
						? this.actors[cityIndex].unlockLevel
						: this.actors[cityIndex].priority;
				runScript(this.actors[cityIndex].resourceCost, true, null, null, 0);
			}
			if (showMessage)
				startStage(0,
						BaseScene.localizeFormat("投資『<co=008000><0></co>』が追加", this.actors[cityIndex].name));
		}
		this.actors[cityIndex].setState(1);
		// The story event fires once, on the first unlock of any facility other than 0 and 1. Bit
		// 4 then marks it as shown.
		if (!BitOps.testBits(this.state2.ints[6], 4) && cityIndex != 0 && cityIndex != 1) {
			startStoryEvent(177, null, null);
			this.state2.ints[6] |= 4;
		}
		if (BitOps.testBits(this.state2.ints[6], 4)) {
			int i = this.actors[cityIndex].unlockLevel;
			// An unlockLevel of -1 means there is no linked stage. Otherwise the stage at that
			// index is moved from side 0 to side 1.
			if (i != -1 && this.stages[i].side == 0)
				this.stages[i].setSide(1);
		}
	}

	private void drawDecor(Graphics g, int x, int y, int order, int set, int idx) {
		int[][] data = panelRight.sprites[set].getLayerData(idx);
		for (int i = 0; i < data.length; i++) {
			int[] d = data[i];
			if (d[1] >= 0) {
				int drawX = x + d[6];
				g.drawFrame(panelRight.frames[order], drawX, d[7] + y, d[2], d[3], d[4], d[5]);
			}
		}
	}

	/**
	 * 2つの値のオフセット計算
	 */
	public static int scaleSum(int a, int b) {
		return b * 11 + a * 11;
	}

	/**
	 * 種類ごとの揺れ方に応じて値を補正
	 */
	public static int adjustForTerrain(int value, int terrainType, int tick) {
		// Terrain types at or beyond effectNames.length are returned unchanged.
		if (terrainType < effectNames.length) {
			int arg = cellOffsets[terrainType][0];
			if (arg == 1) {
				// Type 1 bobs by one step every 4 ticks, but only for the first 16 ticks. Type 4
				// bobs the same way with no limit.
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
		// The value is a zero-based month. December through February fall through to season 3
		// (winter). Example: value 2 (March) gives 0.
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
		// The quarter is reduced modulo 4, so each quarter is 21600 seconds (6 hours) into the
		// day. Ticks count 4 per second. Example: quarter 5 with 8 ticks gives 21600 + 2 = 21602.
		return quarter % 4 * 21600 + 0 + ticks / 4;
	}

	/**
	 * sinに倍率を掛けて四捨五入
	 */
	public static int roundScaled(int a, int max) {
		float adjustAngle = FloatMath.sinDegrees(a) * max;
		// Rounds half away from zero symmetrically. For example, -2.5 becomes -3, not -2.
		return adjustAngle == 0.0F ? 0 : (adjustAngle >= 0.0F ? 1 : -1) * (int) (FloatMath.abs(adjustAngle) + 0.5F);
	}

	/**
	 * 種別4のシーンのうち不要になったものを取り除く
	 */
	public static boolean clearPendingEvents() {
		GameLoop gameLoop = GameLoop.getInstance();
		// The loop walks backwards so that removing a scene does not skip the one after it.
		for (int i = gameLoop.getSceneCount() - 1; i >= 0; i--) {
			Scene scene = gameLoop.getScene(i);
			if (scene.getType() == 4) {
				FacilityPanel panel = (FacilityPanel) scene;
				if (panel.isSubMenu())
					gameLoop.removeScene(panel);
			}
		}
		return true;
	}

	/**
	 * 夜間（5時前または21時以降）か判定
	 */
	public static boolean isNightTime(int seconds) {
		// Example: 18000 seconds is hour 5, so it is not night. 75600 seconds is hour 21, so it is
		// night.
		int hours = seconds / 3600;
		return hours < 5 || 21 <= hours;
	}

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

	public static int getMenuId(int type) {
		return type == 1 ? 45
				: type == 2 ? 46
						: type == 3 ? 47 : type == 4 ? 48 : type == 5 ? 49 : type == 6 ? 44 : -1;
	}

	/**
	 * コードの分類
	 */
	private static int classifyCode(int code) {
		// Returns -1 for the code -1. Otherwise the flags are ORed together. Codes outside every
		// group give 0.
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
		Trait deck = decks[index];
		int count = 0;
		for (int i = 0; i < deck.members.length; i++) {
			Unit unit = stages[deck.members[i]];
			// Units that cannot act, or whose side is 0, add nothing to the count.
			if (!unit.canAct() || unit.side == 0)
				continue;
			int hitpoints = unit.currentDef;
			int step = 0;
			// Each pass removes a step that grows by 3 (0, 3, 6, ...) and counts it. Example:
			// currentDef 10 takes steps 0, 3 and 6, leaving 1 and counting 3. A value of 0 or less
			// counts nothing.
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
		// The window runs from the start time to 05:00 on the following day. A start before 16:00
		// (57600) is pushed forward a day first, so the span stays positive. Example: a start of
		// 64800 (18:00) gives 86400 - 64800 + 18000 = 39600 seconds.
		int startClockSeconds = this.state2.ints[52];
		if (startClockSeconds < 57600)
			startClockSeconds += 86400;
		int clockOffsetSeconds2 = 86400
				- startClockSeconds
				+ 18000;

		int currentClockSeconds = getCurrentIndex();
		// Wrapping the current time past midnight keeps the elapsed time non-negative. The result
		// is per mille and is not clamped, so it can exceed 1000 after the window ends.
		if (currentClockSeconds < this.state2.ints[52])
			currentClockSeconds += 86400;
		return (currentClockSeconds - this.state2.ints[52]) * 1000 / clockOffsetSeconds2;
	}

	/**
	 * 種別2の編成数を数える
	 */
	public final int countSpecialUnits() {
		int count = 0;
		int i = 0;
		while (i < decks.length) {
			if (decks[i].kind == 2)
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

	public final int getSelectedId() {
		return this.activeSlots[0];
	}

	/**
	 * 選択中の値が現在の値と一致するか
	 */
	public final boolean isSelectedCurrent() {
		return this.activeSlots[0] == this.state2.ints[42];
	}

	public final boolean isNightMode() {
		return this.state2.ints[68] == 1;
	}

	public final void initInfoPanel() {
		// The buffer arrays are allocated only once, but new 176x154 frames are created on every
		// call.
		if (this.routeSlots == null) {
			this.routeSlots = new Frame[3];
			this.routeShips = new Graphics[3];
		}
		int i = 0;
		while (true) {
			if (i >= this.routeSlots.length)
				break;
			this.routeSlots[i] = Frame.create(176, 154, false);
			this.routeShips[i] = this.routeSlots[i].getGraphics();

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

		// Frame set 1 is used only when night mode is on and the current time is night. Otherwise
		// frame set 0 is used.
		int vsw = this.state2.ints[68] == 1 && isNightTime(getCurrentIndex()) ? 1 : 0;
		// The HUD panel is disabled while the buffers are redrawn. The finally block restores its
		// earlier state even if drawing throws.
		boolean hookableFlag = hudPanel.isEnabled();
		hudPanel.setEnabled(false);
		try {
			for (int cycle = 0; cycle < this.routeSlots.length; cycle++) {
				Frame image = this.routeSlots[cycle];
				Graphics g = this.routeShips[cycle];
				g.setColor(Graphics.rgb(255, 0, 255));
				g.setClip(0.0F, 0.0F, image.getWidth(), image.getHeight());
				int colX = 0;
				// Rows are 11 pixels apart and start at -10, so the top row is partly clipped.
				// Each row alternates its x start between 0 and -22, half of the 44 pixel column
				// pitch, which staggers the tiles.
				for (int y = -10; y < image.getHeight(); y += 11) {
					for (int x = colX; x < image.getWidth(); x += 44) {
						Sprite set = this.mainSprites.sprites[this.groups[5].tileIndex];
						Frame[] images = this.mainSprites.frames;
						int[][] data = set.getLayerData(vsw);
						for (int i = 0; i < data.length; i++) {
							int[] d = data[i];
							Frame frame = images[d[1]];
							frame.getWidth();
							// Each buffer uses a source x shifted by one frame width per cycle, so
							// the three buffers hold successive animation frames.
							g.drawFrame(frame, d[6] + x, d[7] + y, d[2] + d[4] * cycle, d[3], d[4], d[5]);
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
		return isNightTime(getCurrentIndex()) && isNightMode() ? Graphics.rgb(14, 57, 80) : Graphics.rgb(59, 210, 253);
	}

	public final int getTotalCost() {
		int expSave = 0;
		for (int ai = 0; ai < this.portCounts.length; ai++) {
			// Each portCounts entry indexes a row of rankRewards, and this sums the first column
			// of those rows.
			expSave += rankRewards[this.portCounts[ai]][0];
		}
		return expSave;
	}

	public final int getTotalCostScaled() {
		// The int multiplication can overflow for totals above about 214748.
		return getTotalCost() * 10000;
	}

}
