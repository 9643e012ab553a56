package app.game;

import app.model.Card;
import app.model.Facility;
import app.model.Requirement;
import app.model.Stage;
import app.model.Trait;
import app.model.Trigger;
import model.Unit;
import app.model.Unit2;
import app.model.UnitDef;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.screen.MapView;
import base.TextFormat;

import game.unit.BattleUnit;
import game.unit.MapUnit;
import unit.Tile;
import game.unit.TileMap;
import display.ScreenLayout;
import java.util.Vector;

import ralrarex.android.io.BitOps;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.ResourceTree;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.Surface;
import ralrarex.android.input.Touch;

public final class GameScreen {

	private static ScreenManager hudPanel = null;

	public static int[] thresholds = { 0, 1, 6, 7, 10, 14 };

	public static final ResourceTree[] emptyItems = new ResourceTree[0];

	public static final int[] configTable = { 114, 0, 0, 5, 5, 0, -1, -1, -1, -1, 0, 0, -1, 0, 1 };

	public static final long[] counters = new long[] { 0, 0, 0, 0 };

	public static final String[] labels2 = { "記録がありません",
											 "記録がありません",
											 "",
											 "",
											 "500000",
											 "500000",
											 "",
											 "",
											 "500000",
											 "500000",
											 "" };

	public static final byte[][] byteTables;

	/** Column and row step for each direction. */
	public static final int[][] dirOffsetsA;

	/** Per unit type, the list of marker offsets around a tile. */
	public static final int[][][] scoreBands;

	/** Fill colour behind text boxes and labels. */
	public static final int colorWhite;

	public ResourceTree state;

	public ResourceTree state2;

	public Card[] sprites;
	public Unit2[] units;
	public Trigger[] controllers;
	public Facility[] actors;
	public Trait[] decks;
	public Stage[] crews;
	public Requirement[] slots;
	public Unit[] stages;

	private Surface offscreenBuffer;
	private Graphics offscreenGraphics;
	private Graphics savedGraphics;

	public MapView dataStore;
	public SpriteSheet bitmapPanel;

	public SpriteSheet panelTop;
	public SpriteSheet panelBottom2;

	public Vector drawOps = new Vector();

	private int[] bufferH;
	private int[] bufferN;
	private int[] bufferR;
	private int[] bufferS;
	private int[] bufferU;
	private short[] shortBuffer;

	/**
	 * Returns the shared bufferN array, so the next call overwrites it; copy the values if they
	 * must outlive that call.
	 */
	public final int[] computeSlotPosition(int attackDmg, int defenseCode, int prevAttackDmg, int prevDefenseCode, boolean attackerIsEnemy) {
		int tempA0 = defenseCode * 2 + attackDmg;
		int tempB0 = defenseCode - (attackDmg / 2);
		int tempA = prevDefenseCode * 2 + prevAttackDmg;
		int tempB = prevDefenseCode - (prevAttackDmg / 2);

		if (attackerIsEnemy) {
			// The two results mix the current values with the previous ones, and which pair is
			// used depends on which side attacks.
			bufferN[0] = (tempA / 2)         -  tempB0;
			bufferN[1] = (tempB0 + (tempA / 2)) / 2;
		} else {
			bufferN[0] = (tempA0 / 2)        - tempB;
			bufferN[1] = (tempA0 / 2 + tempB) / 2;
		}
		return bufferN;
	}

	/** Offset of a unit's item, shifted by the number of other effects queued before it. */
	public final int[] getItemOffset(MapUnit unit, int col, int layet, BattleUnit flyUnit) {
		int offY = 0;
		int moveSum = 0;

		Vector bulletList = unit.board.effectsByLayer[1];
		// With a positive layer, the shift counts matching effects on the same unit, column and
		// floor, skipping flyUnit itself. With zero or less, the layer is used directly.
		if (layet > 0) {

			int minDelay = 0x7fffffff;

			for (int b = 0; b < bulletList.size(); b++) {
				BattleUnit bu = (BattleUnit)bulletList.elementAt(b);
				if (bu == flyUnit) continue;
				if (bu.accessory == unit            &&
						  bu.actionRef3 ==  col                  &&
						  bu.actionRef1 != -1                    &&
						  bu.floor == unit.tile.layer)    {
					if (bu.actionRef1 < minDelay) minDelay = bu.actionRef1;

					int followers = 1;
					if (flyUnit.followers != null) {
						followers += flyUnit.followers.size();
					}

					// An effect with delay 0 always counts. Each counted effect adds one plus the
					// size of flyUnit's follower list.
					if (bu.actionRef1 < layet || bu.actionRef1 == 0) {
						moveSum += followers;
					}
				}
			}
			// A positive layer always shifts by at least one step.
			if (moveSum == 0 && layet != 0) {
				moveSum = 1;
			}
		} else {
			moveSum = layet;
		}

		UnitDef def = unit.type;
		int[] itemPos = unit.getOffsetFor(col);

		// Entry 9 of the column's direction row picks the shift direction. 0 means no shift, 1
		// moves down-right, 2 moves down-left, and any other value moves up-left.
		int idx = def.directions[col][9];

		int itr = 0;
		int cyc = -1;
		if (idx == 0) {
			itr = 0;
		} else if (idx == 1) {
			itr = 1; cyc = 0;
		} else if (idx == 2) {
			itr = 0; cyc = 1;
		} else {
			itr = -1; cyc = 0;
		}
		// Each step is 5 units, applied as 2:1 in x:y. For example, moveSum 2 with idx 1 gives x +
		// 20 and y + 10.
		moveSum *= 5;
		int x = itemPos[0] + (moveSum *  2 * itr) - (moveSum *  2 * cyc);
		int y = itemPos[1] + (moveSum *  1 * itr) + (moveSum *  1 * cyc);

		bufferS[0] = x;
		bufferS[1] = y;
		bufferS[2] = offY;
		return bufferS;
	}

	/** Draw position of a marker on a tile; the third value is a depth hint or -1. */
	public final int[]  getMarkerPosition(TileMap map, int floor, int col, int row, int attacker, int layer, BattleUnit flyUnit) {
		Tile[][] stc = map.getLayerTiles(floor);
		Tile mc = stc[row][col];
		if (mc == null) {
			return bufferR;
		}
		if (flyUnit.actionType == 5) {
			int[] pos = stc[row][col].getCostMap();
			// Markers run in a snake pattern. For example, layer 5 becomes 6, which gives line 1
			// and slot 2, reversed to 1. That places the marker at pos[0] + 22 and pos[1] + 3.
			layer++;

			// four markers per line, every second line runs backwards
			int line = layer / 4;
			int slot = layer % 4;
			if (line % 2 == 1) {
				slot = 3 - slot;
			}

			bufferR[0] = pos[0] - 6  +  slot * (7*2) + line * (7*2);
			bufferR[1] = pos[1] + 3  +  slot * (7)   - line * (7);
			bufferR[2] = -1;

			// The depth hint is 2 at the slot where a line turns, 3 on forward lines, and 1 on
			// backward lines.
			if (layer > 0) {
				if (line % 2 == 0) {
					bufferR[2] = 3;
					if (slot == 0) bufferR[2] = 2;
				} else {
					bufferR[2] = 1;
					if (slot == 3) bufferR[2] = 2;
				}
			}

			return bufferR;
		} else {
			int pos = 0;
			int carry = 0;

			// Only effects on this exact tile and floor with actionRef2 == -1 are counted. Effects
			// from the same direction count only if their delay is below layer, and delay 0 always
			// counts.
			if (layer > 0) {

				int minDelay = 0x7fffffff;
				int firstStep = 0;
				Vector bulletList = map.effectsByLayer[1];
				for (int b = 0; b < bulletList.size(); b++) {
					BattleUnit bu = (BattleUnit)bulletList.elementAt(b);
					if (bu == flyUnit) continue;
					if (bu.actionX   != -1 &&
							  bu.actionX == col        &&
							  bu.actionY == row        &&
							  bu.actionRef1 != -1        &&
							  bu.actionRef2 == -1        &&
							  bu.floor == floor)    {
						if (bu.actionRef1 < minDelay) {
							minDelay = bu.actionRef1;
							firstStep = bu.actionStep;
						}

						int followers = 1;
						if (flyUnit.followers != null) {
							followers += flyUnit.followers.size();
						}

						if (bu.actionStep == attacker && bu.actionRef1 < layer   ||
								bu.actionRef1 == 0) {
							carry += followers;
						}
					}
				}
				// If the earliest effect here is about to fire from another direction, the marker
				// still moves one slot.
				if (carry == 0 && minDelay <= 1 && firstStep != attacker) {
					carry = 1;
				}
				if (carry == 0 && layer != 0) {
					carry = 1;
				}
			} else {
				carry = layer;
			}
			pos = carry + 1;

			UnitDef modelEntry = mc.getUnitType();
			int step = modelEntry != null ? modelEntry.tableIndex : 0;

			// The offset table comes from the tile's unit type, or row 0 when the tile has none.
			// The anchor is the neighbouring tile in the attacker's direction.
			int[][] originBase = scoreBands[step];
			int[] xy = stc[row + dirOffsetsA[attacker][1]][col + dirOffsetsA[attacker][0]].getCostMap();

			int circleIndex = min(pos, originBase.length - 1);

			// rotate the offset to the given direction
			int offsetX = originBase[circleIndex][0];
			int offsetY = originBase[circleIndex][1];
			// Directions 1 to 3 rotate the base offset by one, two or three quarter turns.
			if (attacker == 0) {
			} else if (attacker == 1) {
				int cyc = -offsetY;
				int itr = offsetX;
				offsetX = cyc;
				offsetY = itr;
			} else if (attacker == 2) {
				int cyc = -offsetX;
				int itr = -offsetY;
				offsetX = cyc;
				offsetY = itr;
			} else {
				int cyc = offsetY;
				int itr = -offsetX;
				offsetX = cyc;
				offsetY = itr;
			}

			// Projects the offset onto the isometric grid as x = 4(ox - oy) and y = 2(ox + oy).
			// For example, the offset (1, 0) gives (+4, +2).
			bufferR[0] = xy[0] + ((2 * offsetX * 2) - (offsetY * 2 * 2));
			bufferR[1] = xy[1] + ((2 * offsetX) + (offsetY * 2));
			bufferR[2] = -1;
		}
		return bufferR;
	}

	/** Draws text inside a box with an optional background and touch marker; returns the box bounds. */
	public final int[] drawTextBox(
		Graphics displayBuffer,
		String text,
		float x,
		float y,
		float w,
		int   align,
		boolean eraseBg,
		boolean hilight,
		Touch touchGo,
		int frameTimer
	) {

		// Only the text anchor follows the flags. Bit 2 centres horizontally, bit 4 aligns right,
		// 0x20 centres vertically and 0x40 aligns to the bottom.
		int heightAll = displayBuffer.getFont().getHeight();

		// text anchor moved by the alignment flags; the box itself stays at x, y
		float textX = (align & 2) != 0 ? w / 2.0f + x : (align & 4) != 0 ? x + w : x;
		float textY = (align & 0x20) != 0 ? heightAll / 2 + y : (align & 0x40) != 0 ? heightAll + y : y;

		// The caller's colour is saved before the white fill and restored so the text is drawn in
		// it.
		int borderColor = displayBuffer.getColor();

		if (eraseBg == true) {
			displayBuffer.setColor(colorWhite);
			displayBuffer.fillRect(x, y - 1 - 1 , w,              heightAll + 2 + 2);
		}

		displayBuffer.setColor(borderColor);

		displayBuffer.drawText(text, textX, textY, align);

		if (hilight && this.isTouched(touchGo) == true) {
			bitmapPanel.draw(displayBuffer, 7.0f + (x + w), y + 6.0f, 0,
					frameTimer % bitmapPanel.frames[0].getFrameCount());
		}

		// Returns the shared bufferU array. The height adds 2 to the font height, which is less
		// than the filled area.
		bufferU[0] = (int)x;
		bufferU[1] = (int)(y - 1);
		bufferU[2] = (int)(w);
		bufferU[3] = heightAll + 2;
		return bufferU;
	}

	/** Draws a single label laid out by the alignment flags; returns its bounds. */
	public final int[] drawLabel(Graphics displayBuffer, String text, float ax, float ay, int align, boolean cls, int fence, boolean ready, Touch touch, int steps) {
		Font font = displayBuffer.getFont();
		float w = font.measureWidth(text);
		float h = font.getHeight();

		float xy[] = Graphics.layoutText(ax, ay, w, h, align);

		int borderColor = displayBuffer.getColor();

		if (cls == true) {
			displayBuffer.setColor(colorWhite);
			// The fill extends fence + 4 on each side of the text, and 2 pixels above and below.
			displayBuffer.fillRect(xy[0] - fence - 4 , xy[1] - 1 - 1 , w + (fence * 2) + 8, h + 2 + 2);
		}

		displayBuffer.setColor(borderColor);

		displayBuffer.drawText(text, xy[0], xy[1]);

		if (ready && this.isTouched(touch)) {
			bitmapPanel.draw(displayBuffer, 7.0f + (xy[0] + w + fence), 6.0f + xy[1], 0,
					steps % bitmapPanel.frames[0].getFrameCount());
		}

		// The bounds include the fence but not the extra 4-pixel padding of the fill.
		bufferU[0] = (int)(xy[0] - fence);
		bufferU[1] = (int)(xy[1] - 1);
		bufferU[2] = (int)w + (fence * 2);
		bufferU[3] = (int)h + 2;
		return bufferU;
	}

	/**
	 * Returns the shared bufferH array; only x and y are offset.
	 */
	public final int[] getFrameBounds(Sprite frames, int x, int y, int frameIdx) {
		short[] bound = frames.getFrameRect(frameIdx);
		bufferH[0] = bound[0] + x;
		bufferH[1] = bound[1] + y;
		bufferH[2] = bound[2];
		bufferH[3] = bound[3];
		return bufferH;
	}

	/** Smallest rectangle holding both; a null rectangle yields the other one. */
	public final short[] unionRect(short[] bnd1, short[] bnd2) {
		// With one input null, the other input array itself is returned, not a copy in
		// shortBuffer.
		if (bnd1 == null) return bnd2;
		if (bnd2 == null) return bnd1;

		short x1 = bnd1[0];
		short y1 = bnd1[1];
		short w1 = bnd1[2];
		short h1 = bnd1[3];
		short x2 = bnd2[0];
		short y2 = bnd2[1];
		short w2 = bnd2[2];
		short h2 = bnd2[3];

		// Right and bottom edges are worked out in int before being narrowed back to short.
		int xb1 = x1 + w1;
		int yb1 = y1 + h1;
		int xb2 = x2 + w2;
		int yb2 = y2 + h2;

		if ((x2 < x1))  x1 = x2;
		if ((y2 < y1))  y1 = y2;
		if ((xb1 < xb2)) xb1 = xb2;
		if ((yb1 < yb2)) yb1 = yb2;

		shortBuffer[0] = (short)x1;
		shortBuffer[1] = (short)y1;
		shortBuffer[2] = (short)(xb1 - x1);
		shortBuffer[3] = (short)(yb1 - y1);

		return shortBuffer;
	}

	public final int getSlotValue(TileMap map, int demon, int x, int y, int vector) {
		return findLatestOrder(map, demon, x, y, vector, null);
	}

	/** Returns a code for the table that owns the given array, or -1 when none does. */
	public final int findTableIndex(int[][] TABLE) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && TABLE == slots[i].script) {
				return i;
			}
		}
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null) {
				if (TABLE == units[i].armorMods) {
					return 1000 + i;
				}
				if (TABLE == units[i].extraScript) {
					return 2000 + i;
				}
			}
		}
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				if (TABLE == actors[i].firstScript) {
					return 3000 + i;
				}
				if (TABLE == actors[i].secondScript) {
					return 4000 + i;
				}
				if (TABLE == actors[i].thirdScript) {
					return 5000 + i;
				}
				if (TABLE == actors[i].fourthScript) {
					return 6000 + i;
				}
				if (TABLE == actors[i].fifthScript) {
					return 7000 + i;
				}
			}
		}
		for (int i = 0; i < stages.length; i++) {
			if (TABLE == stages[i].script) {
				return 8000 + i;
			}
		}
		for (int i = 0; i < controllers.length; i++) {
			if (TABLE == controllers[i].conditions) {
				return 9000 + i;
			}
		}
		for (int i = 0; i < decks.length; i++) {
			if (TABLE == decks[i].values) {
				return 10000 + i;
			}
		}
		for (int i = 0; i < crews.length; i++) {
			if (TABLE == crews[i].script) {
				return 11000 + i;
			}
		}
		for (int i = 0; i < sprites.length; i++) {
			if (TABLE == sprites[i].script) {
				return 12000 + i;
			}
		}
		return -1;
	}

	public final Trait getFacilityTrait(Facility weapon) {
		Trait vnd = null;
		// Other kinds yield null.
		if (weapon.kind == 0) {
			vnd = decks[state2.ints[59]];
		} else if (weapon.kind == 1) {
			vnd = decks[state2.ints[60]];
		}
		return vnd;
	}

	/** Redirects drawing into an offscreen surface when the screen is narrower than the needed area. */
	public final Graphics beginOffscreen(Graphics finalG) {
		// Cleared first, so endOffscreen does nothing unless this call switched targets.
		savedGraphics = null;
		ScreenLayout layout = ScreenLayout.getInstance();
		int buttonSize = layout.getButtonSize();
		//スクリーンが大きい場合これは要らない
		if (layout.getScreenWidth() < buttonSize * 2 + 240) {
			savedGraphics = finalG;
			int w = buttonSize * 2 + 240;
			int h = layout.getScreenHeight();

			// The buffer only grows. It keeps the larger of its old and new size in each
			// dimension.
			if (offscreenBuffer == null    ||
				offscreenBuffer.getWidth()  < w ||
				offscreenBuffer.getHeight() < h) {
				int imgP = 0;
				int gmW = 0;
				if (offscreenBuffer != null) {
					gmW = offscreenBuffer.getWidth();
					imgP = offscreenBuffer.getHeight();
					offscreenBuffer.recycle();
					offscreenGraphics.release();
				}
				offscreenBuffer = Surface.create(w > gmW ? w : gmW, h > imgP ? h : imgP, Bitmap.Config.ARGB_8888);
				offscreenGraphics = offscreenBuffer.getGraphics();
			}
			((Bitmap)offscreenBuffer.getBitmap()).eraseColor(Color.argb(0, 0, 0, 0));

			hudPanel.setRenderTarget(offscreenGraphics);

			// Carries over the caller's colour and translation so drawing code behaves the same on
			// either target.
			offscreenGraphics.setColor(finalG.getColor());
			offscreenGraphics.translate(finalG.getOffsetX(), finalG.getOffsetY());
			finalG = offscreenGraphics;
		}
		return finalG;
	}

	/** Copies the offscreen surface back to the saved graphics started by beginOffscreen. */
	public final Graphics endOffscreen(Graphics finalG, int h) {
		// Copies a band of height h at the bottom of the screen, starting one button width in. The
		// saved target is then restored and forgotten.
		if (savedGraphics != null) {
			ScreenLayout layout = ScreenLayout.getInstance();
			int buttonSize = layout.getButtonSize();
			int srcX = buttonSize - savedGraphics.getOffsetX();
			savedGraphics.drawSurface(offscreenBuffer,
					srcX,
					layout.getScreenHeight() - h,
					layout.getScreenWidth() - buttonSize * 2,
					h,
					srcX + finalG.getOffsetX(),
					layout.getScreenHeight() - h + finalG.getOffsetY(),
					buttonSize * 2 + 240 - buttonSize * 2,
					h);

			finalG = savedGraphics;
			savedGraphics = null;
		}
		return finalG;
	}

	public final void restockItem(int itemNo, boolean q) {
		Unit2 it = units[itemNo];
		// Items with fatigue 1 are left untouched.
		if (it.fatigue == 1) {
			return;
		}
		it.activate(1);
		// The item's script runs before the announcement is chosen, so its effects on stock are
		// seen.
		runScript(it.armorMods, true, null, null, 0);
		// The announcement needs q, positive hp, unlock 1 and flag bit 2 in state2.ints[6]. A
		// restock is announced when stock exists, otherwise a new release.
		if (q && it.hp > 0 && it.isUnlocked(1) && BitOps.hasFlag(state2.ints[6], 2)) {
			if (it.hasStock(1)) {
				startStage(2, TextFormat.localizeFormat("『<co=000080><0></co>』を入荷", it.name));
			} else {
				startStage(2, TextFormat.localizeFormat("『<co=000080><0></co>』が新発売", it.name));
			}
		}
	}

	public final void setLastTime(long now) {
		state.longs[0] = now;
	}

	public final void queueEvent(BattleUnit bu) {
		drawOps.addElement(new int[] {5, bu.armor, 0});
	}

	public final void initGameData() {
		// Each call replaces the whole state with one built from the static tables.
		state = new ResourceTree(emptyItems, configTable, counters, labels2, byteTables);

		// Non-Japanese locales get entry 13 set to 1.
		if (!LocaleStrings.isJapanese()) {
			state.ints[13] = 1;
		}
	}
}
