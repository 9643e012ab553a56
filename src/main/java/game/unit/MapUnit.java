/*
 * Models one object placed on a TileMap: it covers a rectangle of board cells, runs a build
 * countdown, and tracks guest hit records, stats, upgrade cards, a rating and queued animation
 * commands. refresh sets the object up on the board once it is built, and tick advances all of its
 * timers once per frame. removeFromBoard undoes the links that refresh and the build process
 * created. save writes a fixed field order that load reads back in the same order. Linked
 * BattleUnits are saved as indices, and loadLinked resolves them later from the shared pending
 * vector, one entry per object in load order. Several static scratch arrays and the lazily fetched
 * GameScreen are shared by every instance, so their contents are only valid until the next call
 * that fills them.
 */
package game.unit;

import app.game.GameScreen;
import app.model.Card;
import app.model.Facility;
import app.model.ParsedItem;
import app.model.Trait;
import app.model.Unit;
import app.model.Item;
import app.model.UnitDef;
import app.screen.BaseScene;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.math.Interpolation;

public final class MapUnit {
	/**
	 * Shared by all instances and fetched on first use by initTile or getBounds, because a static
	 * method such as calcCostFor may run before any instance exists.
	 */
	private static GameScreen game;
	private static UnitDef[] unitDefs;

	/**
	 * Animation frame or variant index; it changes only through setDirection, setType or load, and
	 * updateDirection and tick choose its value.
	 */
	public int direction;
	public UnitDef type;
	/**
	 * Recomputed from scratch by recalcRating; calcMaxHealth and calcMaxDefense read it, so call
	 * recalcRating first.
	 */
	public int rating;
	public String label;
	/**
	 * Counts down by one per tick while above zero; isBuilding() is true until it reaches zero,
	 * and then tick calls refresh.
	 */
	public int buildTicks;
	public int buildTotal;
	/**
	 * Anchor cell at the bottom-right of the footprint; load sets it to the last cell of tiles,
	 * and refresh walks up and left from it.
	 */
	public game.unit.Unit tile;
	/**
	 * Footprint cells laid out as [row][column], with tiles[0][0] at the top-left; save stores the
	 * layer, column and row of that top-left cell.
	 */
	public game.unit.Unit[][] tiles;
	public int earned;
	public int earnedTotal;
	/**
	 * Largest score and price ever passed to recordHit, kept even when a hit merges into an
	 * existing record.
	 */
	public int peakScore;
	public int peakPrice;
	/**
	 * One byte per game.facilityBonuses entry, set to 1 when that card applies to this object;
	 * refreshUpgrades rebuilds it, and recalcStats and recalcRating read it.
	 */
	public byte[] upgradeFlags;
	public boolean flagged;
	public boolean searchGoal;
	/**
	 * Guards board.pendingRemovals against duplicate entries; refresh and updateDirection set it
	 * when they add this object, and refreshUpgrades clears it and removes the entry.
	 */
	public boolean queued;

	/**
	 * Effect timer: effectTarget is -1 when no effect runs, and tick clears it once effectTicks
	 * has passed effectDuration.
	 */
	public int effectTicks;
	public int effectDuration;
	public int effectTarget;
	/**
	 * Pending notification: updateTarget resets pendingKind to -1 once pendingCount reaches
	 * pendingLimit, and isIdle treats any other pendingKind as activity.
	 */
	public int pendingCount;
	public int pendingLimit;
	public int pendingKind;

	/**
	 * BattleUnits tied to this object; setType creates the vector only for kind 143 or category 0,
	 * so it stays null for other types.
	 */
	public Vector linked;
	/**
	 * Twelve slots indexed by game.gameRecord.ints[1], which updateDirection reads as month; each
	 * slot holds int[3] records {characterId, price, score} with the newest first.
	 */
	public Vector[] hits;
	/**
	 * Serial id of the guest from the last recordHit, or -1; recordHit compares it to merge
	 * repeated hits into lastHitSlot.
	 */
	public int lastGuestId;
	public int lastHitSlot;
	public boolean hasCustomName;
	/**
	 * Per-slot state arrays whose length depends on the kind: 0 means empty, and tick writes one,
	 * three or more values. refresh allocates one empty array per def.effects entry.
	 */
	public int[][] counters;
	/**
	 * Queue of int[] commands; in most kinds cmd[0] counts elapsed ticks, cmd[1] is the end count
	 * and cmd[2] indexes counters.
	 */
	public Vector commands;
	/**
	 * One short per game.guestTypes entry; each value is capped at 50 after bonuses, and calcScore
	 * reads these values.
	 */
	public short[] stats;
	/**
	 * Index into game.items, or -1; it adds power, luck and speed bonuses, and removeFromBoard
	 * returns one actionPoint to that item.
	 */
	public int bonusId;

	/**
	 * 100x100 marks shared by every instance; countInRange clears only the region the current
	 * layer spans before using it.
	 */
	private static boolean[][] visited;
	private static int[] typeCounts;
	/**
	 * Ring of cells around a footprint, anchored one cell up and left of tiles[0][0]; null entries
	 * are skipped. refresh places offset[0] as a tile kind with mode offset[1], and
	 * removeFromBoard uses offset[1] as the mode.
	 */
	public static final int[][][] ringOffsets = {
		{ null, {0,0}, {0,0}, {0,0}, null },
		{ {1,0},{0,0}, {0,0}, {0,0}, {1,1} },
		{ {6,2},{0,0}, {0,0}, {0,0}, {6,3} },
		{ null, {0,0}, {0,0}, {0,0}, null },
		{ null, {0,0}, {0,0}, {0,0}, null }
	};
	/**
	 * Working copy of countInRange's result that refreshUpgrades deducts slot quantities from, so
	 * the shared counts stay intact.
	 */
	private static int[] scratchCounts;
	/**
	 * Return buffers shared by every instance: getBounds and getOffsetFor return these arrays
	 * directly, so a caller must copy the values before the next call overwrites them.
	 */
	private static int[] boundsBuf = new int[4];
	private static int[] offsetBuf = new int[2];
 	/**
 	 * Maps a raw score to a cost; callers clamp the index to 14, so any raw score of 14 or more
 	 * costs 136.
 	 */
 	private static final int[] stepTable = { 0,50,100,103,106,109,112,115,118,121,124,127,130,133,136 };

	/**
	 * Drops an expired pending kind and an expired effect, then takes the new kind only if
	 * game.isFasterThan ranks it above the current one. It refreshes the sprite list in every
	 * case.
	 */
	private void updateTarget(int kind, int limit, boolean force) {
		if(pendingCount >= pendingLimit) {
			pendingKind = -1;
		}
		if(effectTicks >= effectDuration) {
			effectTarget = -1;
		}
		// When pendingKind is -1 after the expiry check above, the comparison is made against -1.
		if(game.isFasterThan(kind, pendingKind)) {
			pendingKind = kind;
			pendingLimit = limit;
			pendingCount = 0;
		}
		board.updateSpriteList(this);
	}

	/**
	 * Shared setup for both constructors. The static fields are filled even when board is null,
	 * but the per-instance defaults below are only set when a board is given.
	 */
	private void initTile(TileMap board, int layer, int col, int row) {
		if(game == null) {
			game = GameScreen.getInstance();
			unitDefs = game.tileKinds;
		}
		if(board != null) {
			this.board = board;
			// Board grids are indexed [row][col], so the row argument goes first here.
			tile = (this.board.layers[layer].tiles)[row][col];
			// Starts as a one-cell footprint; load replaces it with the full height x width grid.
			tiles = new game.unit.Unit[][] { { tile } };
			label = "";
			lastGuestId = -1;
			lastHitSlot = 0;
			// MAX_VALUE marks that no wait animation is running; tick counts up from a smaller
			// value and resets it to MAX_VALUE.
			waitTicks = Integer.MAX_VALUE;
			attachedIndex = -1;
			supplyLevel = -1;
			bonusAttack = 0;
			bonusDefense = 0;
			extraSpeed = 0;
			extraRange = -1;
			bonusId = -1;
			// Makes the first getter call build the target lists; within this class nothing else
			// sets targetsStale back to true.
			targetsStale = true;
			counters = new int[0][];
		}
	}

	public MapUnit(TileMap board) {
		initTile(board, 0, 0, 0);
	}

	public MapUnit(TileMap board, int layer, int col, int row) {
		initTile(board, layer, col, row);
	}

	/** Ring class of a cell in an area: 4 at the corners, smaller values further inside. */
	public static int tileRole(int x, int y, int width, int height) {
		// Worked example for a 6x6 area: (0,0) is 4, (1,0) is 3, (2,0) is 2, (0,2) is 2, (1,1) is
		// 1 and (2,2) is 0. recalcRating divides bonuses by 10, 8, 4, 2 or 1 for these classes.
		int role = 0;
		if(y == 0 || y == height - 1) {
			if(x == 0 || x == width - 1) {
				role = 4;
			} else if(x == 1 || x == width - 2) {
				role = 3;
			} else {
				role = 2;
			}
		} else if(x == 0 || x == width - 1) {
			if(y == 1 || y == height - 2) {
				role = 3;
			} else {
				role = 2;
			}
		} else if((y == 1 || y == height - 2) && (x == 1 || x == width - 2)) {
			role = 1;
		}
		return role;
	}

	/**
	 * Cost from the type's base gauges rather than an instance's stats. Example: a capped gauge of
	 * 40 and gauges[level+8] of 50 give 50*40/100/5 = 4, so stepTable[4] = 106; flag 512 turns
	 * that into 106+6 = 112.
	 */
	public static int calcCostFor(Unit unit, int typeIndex) {
		UnitDef def = game.tileKinds[typeIndex];
		int offset = ParsedItem.slotOffset(unit.level, unit.classId);
		int capped = GameScreen.min(def.gauges[offset], 50);
		int raw = def.gauges[unit.level + 8] * capped / 100 / 5;
		int cost = stepTable[(GameScreen.min(raw, stepTable.length - 1))];
		// Flag 512 maps cost to 2*cost-100 with a floor of 1, so a cost of 50 becomes 1 instead of
		// 0. A cost of 0 is left unchanged.
		if(unit.hasFlag(512) && cost > 0) {
			cost = GameScreen.maxOf(cost + (cost - 100), 1);
		}
		return cost;
	}

	/**
	 * Rebuilds the per-kind attacker lists and the merged target list only when targetsStale is
	 * set and the object is not building. It returns true only when it rebuilt them, and
	 * getAttackScores, getAttackerGroups and getAttackerList call it before returning the cached
	 * arrays.
	 */
	private boolean prepareTargets() {
		boolean result;
		if(!targetsStale) {
			result = false;
		} else {
			if(isBuilding()) {
				result = false;
			} else {
				Vector[] byType = new Vector[game.tileKinds.length];
				byte layer = tile.layer;
				game.unit.Unit[][] grid = (board.layers[tile.layer].tiles);
				// nodes is indexed [row][column], matching grid; findNearestUnit gets the column
				// (j) and the row (i) in that order.
				PathNode[][] nodes = board.reachableNodes(tile.layer, tile.column, tile.row);
				for(int i = 0; i < nodes.length; i++) {
					for(int j = 0; j < nodes[i].length; j++) {
						PathNode node = game.findNearestUnit(board, nodes, layer, j, i, 0);
						if(node != null && grid[i][j] != null) {
							MapUnit other = grid[i][j].getTile();
							// A multi-cell object is accepted only at its anchor cell, so each
							// object enters a list from that one cell.
							if(other != null && other.tile == grid[i][j]) {
								int typeId = other.type.kind;
								if(byType[typeId] == null) {
									byType[typeId] = new Vector();
								}
								// The path cost is scaled down by 10, and an object reached again
								// keeps only the smaller score.
								int score = node.cost / 10;
								boolean alreadyQueued = false;
								for(int k = 0; k < byType[typeId].size(); k++) {
									Object[] entry = (Object[])(byType[typeId].elementAt(k));
									if(entry[0] == other) {
										alreadyQueued = true;
										if(score < ((Integer)(entry[1])).intValue()) {
											entry[1] = new Integer(score);
											alreadyQueued = true;
										}
										break;
									}
								}
								if(!alreadyQueued) {
									byType[typeId].addElement(new Object[] { other, new Integer(score) });
								}
							}
						}
					}
				}
				// Kinds that nobody reached get zero-length arrays rather than null, so callers
				// can loop over every kind.
				attackers = new MapUnit[byType.length][0];
				attackScores = new int[byType.length][0];
				for(int i = 0; i < byType.length; i++) {
					if(byType[i] != null) {
						Vector list = byType[i];
						attackers[i] = new MapUnit[list.size()];
						attackScores[i] = new int[list.size()];
						for(int j = 0; j < list.size(); j++) {
							Object[] entry = (Object[])(list.elementAt(j));
							attackers[i][j] = (MapUnit)(entry[0]);
							attackScores[i][j] = ((Integer)(entry[1])).intValue();
						}
					}
				}
				Vector merged = new Vector();
				for(int i = 0; i < attackers.length; i++) {
					// Only kinds carrying flag 8388608 contribute to the flat targets list.
					if(attackers[i] != null && game.tileKinds[i] != null && game.tileKinds[i].hasFlag(8388608)) {
						for(int j = 0; j < attackers[i].length; j++) {
							if(attackers[i][j] != null) {
								merged.addElement(new Object[] { attackers[i][j], new Integer(attackScores[i][j]) });
							}
						}
					}
				}
				int typeId = type.kind;
				byte col = tiles[0][0].column;
				byte row = tiles[0][0].row;
				int width = tiles[0].length;
				game.unit.Unit[][] ownTiles = tiles;
				// Kinds 116 and 117 also add the objects on the next layer up, just left of
				// tiles[0][0] and just right of the footprint, each with score 0. This reads
				// layer+1 and the columns on both sides, so those cells must exist.
				if(typeId == 116 || typeId == 117) {
					game.unit.Unit[][] nextGrid = (board.layers[tile.layer + 1].tiles);
					MapUnit left = nextGrid[row][col - 1].getTile();
					if(left != null) {
						merged.addElement(new Object[] { left, new Integer(0) });
					}
					MapUnit right = nextGrid[row][width + col].getTile();
					if(right != null) {
						merged.addElement(new Object[] { right, new Integer(0) });
					}
				}
				// Kind 1 checks the layer below, on both sides of tiles[0][0]'s column, and adds
				// only neighbours of kind 116 or 117.
				if(typeId == 1) {
					game.unit.Unit[][] prevGrid = (board.layers[tile.layer - 1].tiles);
					int[] sides = { -1, 1 };
					for(int i = 0; i < sides.length; i++) {
						MapUnit near = prevGrid[row][sides[i] + col].getTile();
						if(near != null) {
							if(near.type.kind == 116) {
								merged.addElement(new Object[] { near, new Integer(0) });
							} else if(near.type.kind == 117) {
								merged.addElement(new Object[] { near, new Integer(0) });
							}
						}
					}
				}
				targets = new MapUnit[merged.size()];
				attackerScores = new int[merged.size()];
				for(int i = 0; i < targets.length; i++) {
					Object[] entry = (Object[])(merged.elementAt(i));
					targets[i] = (MapUnit)(entry[0]);
					attackerScores[i] = ((Integer)(entry[1])).intValue();
				}
				// The arrays stay cached until targetsStale is set again, so later calls return
				// the same arrays.
				targetsStale = false;
				result = true;
			}
		}
		return result;
	}

	private int[] computeArea(int range) {
		return getBounds(board, type, tile.layer, tile.column, tile.row, range);
	}

	/**
	 * Returns {left, top, width, height} in the shared boundsBuf; x and y are the bottom-right
	 * anchor. Example: a 2x2 type at (5,5) with range 2 gives left 4, which expands by one border
	 * cell to 3 and then pads by 1 to {2,2,6,6}.
	 */
	public static int[] getBounds(TileMap board, UnitDef def, int layer, int x, int y, int range) {
		if(game == null) {
			game = GameScreen.getInstance();
			unitDefs = game.tileKinds;
		}
		board.getLayerTiles(layer);
		int cols = def.width;
		int rows = def.height;
		int left = x - (cols - 1);
		int top = y - (rows - 1);
		// When left is -1 the one-cell border is not added, and only the range padding applies.
		if(left != -1) {
			left--;
			top--;
			cols += 2;
			rows += 2;
		}
		int pad = range - 1;
		boundsBuf[0] = left - pad;
		boundsBuf[1] = top - pad;
		boundsBuf[2] = cols + pad * 2;
		boundsBuf[3] = rows + pad * 2;
		return boundsBuf;
	}

	/**
	 * Build progress bucket from 0 to 2. Example: buildTotal 100 and buildTicks 40 give
	 * 60*100/100/34 = 1. buildTotal must not be zero.
	 */
	public final int getDamageLevel() {
		int level = (buildTotal - buildTicks) * 100 / buildTotal / 34;
		return level <= 2 ? level : 2;
	}

	/**
	 * Same mapping as calcCostFor, but it starts from this object's own stats through calcScore,
	 * so upgrades are included.
	 */
	public final int getPrice(Unit unit) {
		int raw = calcScore(unit);
		int cost = stepTable[(GameScreen.min(raw, stepTable.length - 1))];
		if(unit.hasFlag(512) && cost > 0) {
			cost = GameScreen.maxOf(cost + (cost - 100), 1);
		}
		return cost;
	}

	/**
	 * Does nothing unless the type has flag 16384 and hits exists. A new record goes into the slot
	 * for the current game.gameRecord.ints[1] value, and a price of -1 still updates the peaks but
	 * not the totals.
	 */
	public final void recordHit(BattleUnit guest, int price, int score) {
		int slot;
		if(type.hasFlag(16384) && hits != null) {
			slot = game.gameRecord.ints[1];
			// Consecutive hits from the same guest into a non-empty slot merge into its newest
			// record, keeping the larger of each value instead of adding a record.
			if(lastGuestId != -1 && lastGuestId == guest.serialId && hits[lastHitSlot].size() != 0) {
				int[] rec = (int[])(hits[lastHitSlot].firstElement());
				if(rec[1] < price) {
					rec[1] = price;
				}
				if(rec[2] < score) {
					rec[2] = score;
				}
			} else {
				int[] rec = { guest.characterId, price, score };
				hits[slot].insertElementAt(rec, 0);
			}
			lastGuestId = guest.serialId;
			lastHitSlot = slot;
			if(peakPrice < price) {
				peakPrice = price;
			}
			if(peakScore < score) {
				peakScore = score;
			}
			if(price != -1) {
				type.idleTime += price;
				earnedTotal += price;
			}
		}
	}

	/**
	 * Detaches the object from every BattleUnit and board cell that refers to it, rebuilds the
	 * surrounding ring for kinds 116 and 117 unless noRefresh is set, then unregisters it and
	 * wipes its state. Passing noRefresh true, as the recursive call below does, stops the ring
	 * rebuild from spreading further.
	 */
	private void removeFromBoard(boolean noRefresh) {
		game.unit.Unit[][] layerTiles = (board.getLayerTiles(tile.layer));
		UnitDef def = this.type;
		int i;
		int linkIdx;
		BattleUnit u;
		int row;
		int col;
		// Category 0 releases each linked unit: it clears the target and, on variant 0 maps, holds
		// the unit, also setting a balloon on units in state 5.
		if(def.category == 0) {
			for(i = 0; i < this.linked.size(); i++) {
				u = (BattleUnit)(this.linked.elementAt(i));
				u.target = null;
				if(u.map.variant == 0) {
					if(u.state == 5) {
						u.setBalloon(37, 20, true);
					}
					u.hold();
				}
			}
			this.linked.removeAllElements();
			for(i = 0; i < board.effects.size(); i++) {
				u = (BattleUnit)(board.effects.elementAt(i));
				if(u.target == this) {
					u.target = null;
					if(u.map.variant == 0) {
						u.hold();
					}
				}
				if(u.extraSlot == this) {
					u.extraSlot = null;
				}
			}
			// A kind 115 pair (this row and the row above) just right of the anchor or just left
			// of the footprint is refreshed. refresh places that kind when the object is added.
			if((layerTiles[tile.row + 0][tile.column + 1].getTypeId() == 115) && (layerTiles[tile.row - 1][tile.column + 1].getTypeId() == 115)) {
				board.refreshTile(layerTiles[tile.row][tile.column + 1]);
			}
			if((layerTiles[tile.row + 0][tile.column - def.width].getTypeId() == 115) && (layerTiles[tile.row - 1][tile.column - def.width].getTypeId() == 115)) {
				board.refreshTile(layerTiles[tile.row][tile.column - def.width]);
			}
		}
		// Any board effect on a non-zero list layer that still points at this object through
		// accessory or carried loses that reference.
		for(linkIdx = 0; linkIdx < board.effects.size(); linkIdx++) {
			u = (BattleUnit)(board.effects.elementAt(linkIdx));
			if(u.listLayer != 0) {
				if(u.accessory == this) {
					u.accessory = null;
					if(u.map.variant == 0) {
						u.hold();
					}
				}
				if(u.carried == this) {
					u.carried = null;
				}
			}
		}
		// For kind 143, linked units that are on a variant 1 map or have followers only lose their
		// references here; every other linked unit is removed from the game.
		if(def.kind == 143) {
			for(i = 0; i < this.linked.size(); i++) {
				u = (BattleUnit)(this.linked.elementAt(i));
				if(u.map.variant == 1 || (u.followers != null && u.followers.size() != 0)) {
					u.attackSlot = null;
					if(u.target == this) {
						u.target = null;
					}
					if(u.accessory == this) {
						u.accessory = null;
					}
				} else {
					game.removeObject(u);
				}
			}
		}
		if(this.linked != null) {
			this.linked.removeAllElements();
		}
		// Runs only outside loading and when noRefresh is false. It restores the ring cells on the
		// layer above that no other same-layer object from board.getGroupSprites(16) still covers.
		if(!board.loading && !noRefresh && (def.kind == 116 || def.kind == 117)) {
			StageGrid grid = board.layers[tile.layer + 1];
			Vector sameLayer = new Vector();
			Vector nextLayer = new Vector();
			MapUnit[] others = board.getGroupSprites(16);
			for(i = 0; i < others.length; i++) {
				if(others[i] != this) {
					byte layer = others[i].tile.layer;
					if(layer == tile.layer) {
						sameLayer.addElement(others[i]);
					}
					if(layer == tile.layer + 1) {
						nextLayer.addElement(others[i]);
					}
				}
			}
			MapUnit upperRamp = null;
			int[][][] ring = ringOffsets;
			for(row = 0; row < ring.length; row++) {
				for(col = 0; col < ring[row].length; col++) {
					int cellCol = tiles[0][0].column - 1 + col;
					int cellRow = tiles[0][0].row - 1 + row;
					int[] offset = ring[row][col];
					if(offset != null) {
						// a cell still covered by another ramp on this layer stays untouched
						boolean clear = true;
						for(i = 0; i < sameLayer.size() && clear; i++) {
							MapUnit other = (MapUnit)(sameLayer.elementAt(i));
							for(int j = 0; j < ring.length && clear; j++) {
								for(int k = 0; k < ring[j].length && clear; k++) {
									if(ring[j][k] != null) {
										int otherCol = other.tiles[0][0].column - 1 + k;
										int otherRow = other.tiles[0][0].row - 1 + j;
										if((otherCol == cellCol) && (otherRow == cellRow)) {
											clear = false;
										}
									}
								}
							}
						}
						if(clear) {
							game.unit.Unit cell = (grid.tiles[cellRow][cellCol]);
							// A ring cell of kind 117 is not reset. Its object is kept, and if
							// several are found only the last one is replaced after the loop.
							if(cell.getTypeId() == 117) {
								upperRamp = cell.getTile();
							} else {
								cell.clearOrders();
								board.refreshTile(cell);
								// Clears the cell, then places kind 26 with the mode stored in
								// offset[1] for that ring position.
								board.placeTileWithMode(26, grid.stageIndex, cellCol, cellRow, true, offset[1]);
							}
						}
					}
				}
			}
			// The object found above is removed with noRefresh true and replaced by kind 116 one
			// row lower on the same grid.
			if(upperRamp != null) {
				byte rampCol = upperRamp.tile.column;
				byte rampRow = upperRamp.tile.row;
				upperRamp.removeFromBoard(true);
				board.placeTileFull(116, grid.stageIndex, rampCol, rampRow + 1, true, 0, true);
			}
		}
		if(bonusId != -1) {
			game.items[bonusId].actionPoints++;
		}
		// Each footprint cell runs its orders now; kind 117 first discards its orders and then
		// queues order 26.
		for(linkIdx = 0; linkIdx < tiles.length; linkIdx++) {
			for(i = 0; i < tiles[linkIdx].length; i++) {
				if(def.kind == 117) {
					tiles[linkIdx][i].clearOrders();
					tiles[linkIdx][i].executeNow();
					tiles[linkIdx][i].appendOrder(26, 0);
				} else {
					tiles[linkIdx][i].executeNow();
				}
			}
		}
		for(linkIdx = 0; linkIdx < tiles.length; linkIdx++) {
			for(i = 0; i < tiles[linkIdx].length; i++) {
				tiles[linkIdx][i] = null;
			}
		}
		tiles = null;
		tile = null;
		board.sprites.removeElement(this);
		board.visibleSprites.removeElement(this);
		// The per-kind and per-group lists are only updated outside loading, so during a load only
		// sprites and visibleSprites lose this entry.
		if(!board.loading) {
			board.spritesByType[type.kind].removeElement(this);
			if(type.category != -1) {
				board.spritesByGroup[type.category].removeElement(this);
			}
			board.clearListCache();
		}
		if(!board.loading && board.locked) {
			board.refreshAll();
		}
		// clearState nulls board and type, so this object must not be used after removal.
		clearState();
	}

	/**
	 * Public removal that also runs the ring rebuild for kinds 116 and 117.
	 */
	public final void remove() {
		removeFromBoard(false);
	}

	/**
	 * idx must fall inside the twelve slots that setType creates.
	 */
	public final void clearHits(int idx) {
		if(hits != null) {
			hits[idx].removeAllElements();
		}
	}

	/**
	 * Rebuilds upgradeFlags in five passes and then recomputes rating and stats. It acts only
	 * while the object is still in board.sprites. The parameter is not read, and the loop variable
	 * named oldLevel serves as a plain index in several passes.
	 */
	public final void refreshUpgrades(boolean unused) {
		queued = false;
		if(board != null) {
			board.pendingRemovals.removeElement(this);
			if(board.sprites.indexOf(this) != -1) {
				int oldLevel;
				int i;
				int total;
				UnitDef def = type;
				if(upgradeFlags != null) {
					if(upgradeFlags == null) {
						upgradeFlags = new byte[game.facilityBonuses.length];
					}
					for(i = 0; i < upgradeFlags.length; i++) {
						upgradeFlags[i] = 0;
					}
					// While building, every flag stays 0, so recalcRating and recalcStats see no
					// cards.
					if(!isBuilding()) {
						game.unit.Unit[][] layerTiles = (board.getLayerTiles(tile.layer));
						// depth is 1 on the default layer and rises by one per layer above it; a
						// card with tags applies only when depth is among them.
						oldLevel = tile.layer - board.getDefaultLayer();
						int depth = oldLevel + 1;
						for(i = 0; i < def.assignedCards.length; i++) {
							Card card = (game.facilityBonuses[def.assignedCards[i]]);
							if(card.tags.length <= 0 || GameScreen.indexOf(card.tags, depth) != -1) {
								int passes = 1;
								// Each power code is a condition that must hold, and the loop
								// stops at the first one that fails. -1 is ignored; 0 fails off
								// land; 1 fails on land; 2 fails below the top layer; 3 fails on
								// the top layer; 4 and 5 need certain neighbour kinds.
								for(oldLevel = 0; oldLevel < card.powers.length && passes != 0; oldLevel++) {
									int power = card.powers[oldLevel];
									if(power == -1) {
									} else if(power == 0) {
										if(tile.isOffLand()) {
											passes = 0;
										}
									} else if(power == 1) {
										if(tile.isOnLand()) {
											passes = 0;
										}
									} else if(power == 2) {
										if(tile.layer < board.layers.length - 1) {
											passes = 0;
										}
									} else if(power == 3) {
										if(tile.layer >= board.layers.length - 1) {
											passes = 0;
										}
									} else if(power == 4) {
										// Code 4 holds only for category 0 with a kind 115 cell
										// just right of the anchor or just left of tiles[0][0].
										passes = 0;
										if(def.category == 0) {
											if(board.isInBounds(tile.layer, tile.column + 1, tile.row)) {
												game.unit.Unit cell = (layerTiles[tile.row][tile.column + 1]);
												if(cell != null && cell.getTypeId() == 115) {
													passes = 1;
												}
											}
											if(board.isInBounds(tiles[0][0].layer, tiles[0][0].column - 1, tiles[0][0].row)) {
												game.unit.Unit cell = (layerTiles[tiles[0][0].row][tiles[0][0].column - 1]);
												if(cell != null && cell.getTypeId() == 115) {
													passes = 1;
												}
											}
										}
									} else if(power == 5) {
										// Code 5 holds if a kind 108, 109 or 110 cell is to the
										// right, to the left, above (only 108 or 109 with no
										// pending order) or below (only 109).
										passes = 0;
										if(board.isInBounds(tile.layer, tile.column + 1, tile.row)) {
											game.unit.Unit cell = (layerTiles[tile.row][tile.column + 1]);
											if(cell != null && (cell.getTypeId() == 108 || cell.getTypeId() == 110 || cell.getTypeId() == 109)) {
												passes = 1;
											}
										}
										if(board.isInBounds(tiles[0][0].layer, tiles[0][0].column - 1, tiles[0][0].row)) {
											game.unit.Unit cell = (layerTiles[tiles[0][0].row][tiles[0][0].column - 1]);
											if(cell != null && (cell.getTypeId() == 108 || cell.getTypeId() == 110 || cell.getTypeId() == 109)) {
												passes = 1;
											}
										}
										if(board.isInBounds(tiles[0][0].layer, tiles[0][0].column, tiles[0][0].row - 1)) {
											game.unit.Unit cell = (layerTiles[tiles[0][0].row - 1][tiles[0][0].column]);
											if(cell != null && (cell.getTypeId() == 108 || cell.getTypeId() == 109) && cell.pendingOrder == -1) {
												passes = 1;
											}
										}
										if(board.isInBounds(tile.layer, tile.column, tile.row + 1)) {
											game.unit.Unit cell = (layerTiles[tile.row + 1][tile.column]);
											if(cell != null && cell.getTypeId() == 109) {
												passes = 1;
											}
										}
									}
								}
								if(passes != 0) {
									upgradeFlags[card.kind] = 1;
								}
							}
						}
						// Walking from the highest index down, an active card with a rarity other
						// than -1 clears every lower-indexed flag of the same rarity, so only the
						// highest-indexed card per rarity stays.
						for(i = upgradeFlags.length - 1; i >= 0; i--) {
							if(upgradeFlags[i] != 0) {
								Card card = (game.facilityBonuses[i]);
								if(card.rarity != -1) {
									for(oldLevel = i - 1; oldLevel >= 0; oldLevel--) {
										if(upgradeFlags[i] == 1 && game.facilityBonuses[oldLevel].rarity == card.rarity) {
											upgradeFlags[oldLevel] = 0;
										}
									}
								}
							}
						}
						// supplyLevel comes from the hpSteps of the active assigned cards: for
						// example, steps totalling 6 with atkCount 4 give 6*2/4 = 3. A total of 0
						// gives -1, and that drop sends no notification.
						oldLevel = supplyLevel;
						total = 0;
						for(i = 0; i < def.assignedCards.length; i++) {
							int id = def.assignedCards[i];
							if(upgradeFlags[id] != 0) {
								total += def.hpSteps[i];
							}
						}
						supplyLevel = -1;
						if(total > 0) {
							supplyLevel = total * 2 / def.atkCount;
						}
						if(supplyLevel != -1 && oldLevel != supplyLevel) {
							updateTarget(supplyLevel + 32, 30, true);
							// Story event 187 starts at most once, for the first active cardKind 0
							// card with a positive extras[2], and only when ints[66] is positive.
							if((game.gameRecord.ints[66] > 0) && (!game.hasEventRun(187))) {
								for(i = 0; i < upgradeFlags.length; i++) {
									if(game.facilityBonuses[i].cardKind == 0 && upgradeFlags[i] == 1 && game.facilityBonuses[i].extras[2] > 0) {
										game.startStoryEvent(187, game.gameRecord.strings[0] + "\t" + def.name + "\t" + BaseScene.localizeFormat("<0>\u65bd\u8a2d", game.facilityBonuses[i].title), null);
										break;
									}
								}
							}
						}
						// Counts of each kind in the outer band of the area at range 2 decide
						// which cards with slot requirements apply below.
						int[] counts = countInRange(2, false);
						if(scratchCounts == null) {
							scratchCounts = new int[(game.tileKinds.length)];
						}
						for(i = 0; i < counts.length; i++) {
							scratchCounts[i] = 0;
						}
						for(i = 0; i < game.facilityBonuses.length; i++) {
							boolean affordable;
							Card card = (game.facilityBonuses[i]);
							// cardKind 0 cards are skipped here, as are cardKind 2 cards that are
							// already at position 1 or whose spells fail checkConditions.
							if(card.cardKind == 0) {
							} else if(card.cardKind == 2 && (card.position == 1 || !game.checkConditions(card.spells))) {
							} else {
								affordable = false;
								// The card must list this kind in costs, or carry flag 1 with a
								// slot for this kind; in that case such slots count against
								// costs[0] instead.
								if(GameScreen.indexOf(card.costs, def.kind) == -1) {
									if(card.hasFlag(1)) {
										for(oldLevel = 0; oldLevel < card.slots.length; oldLevel++) {
											if(card.slots[oldLevel][0] == def.kind) {
												affordable = true;
											}
										}
									}
									if(!affordable) {
										continue;
									}
								}
								// First check: every required kind must be present at all.
								oldLevel = 1;
								for(int k = 0; k < card.slots.length; k++) {
									int slotType = card.slots[k][0];
									if(slotType == def.kind && affordable) {
										slotType = card.costs[0];
									}
									if(counts[slotType] == 0) {
										oldLevel = 0;
									}
								}
								if(oldLevel != 0) {
									boolean valid = true;
									// Second check deducts each slot's quantity from a copy, so
									// repeated kinds add up. Example: a count of 3 against slots
									// {k,2} and {k,2} leaves 1 after the first slot, and the
									// second slot fails.
									System.arraycopy(counts, 0, scratchCounts, 0, counts.length);
									for(int k = 0; k < card.slots.length; k++) {
										int slotType = card.slots[k][0];
										if(slotType == def.kind && affordable) {
											slotType = card.costs[0];
										}
										if(scratchCounts[slotType] < card.slots[k][1]) {
											valid = false;
										}
										scratchCounts[slotType] -= card.slots[k][1];
									}
									if(valid) {
										upgradeFlags[i] = 1;
									}
								}
							}
						}
						// Any active card still at position 0 is moved to position 1.
						for(i = 0; i < upgradeFlags.length; i++) {
							if(upgradeFlags[i] > 0 && game.facilityBonuses[i].position == 0) {
								game.facilityBonuses[i].setPosition(1);
							}
						}
					}
				}
				recalcRating(true);
				recalcStats(true);
			}
		}
	}

	public final int getDelay() {
		return type.costPerTurn;
	}

	/**
	 * Returns the shared offsetBuf: the cell origin of the anchor plus entries 2 and 3 of
	 * type.effects[idx].
	 */
	public final int[] getOffsetFor(int idx) {
		int[] off = (type.effects[idx]);
		int[] pos = game.cellOrigin(tile.column, tile.row);
		offsetBuf[0] = pos[0] + off[2];
		offsetBuf[1] = pos[1] + off[3];
		return offsetBuf;
	}

	public final int getRange() {
		return type.variant;
	}

	public final boolean isBuilding() {
		return buildTicks > 0;
	}

	/**
	 * A building object reports speed 0.
	 */
	public final int getSpeed() {
		return isBuilding() ? 0 : type.baseTime;
	}

	/**
	 * The fields below take the defaults that initTile sets. extraRange is saved only for category
	 * 4, attachedIndex indexes game.investments, and supplyLevel -1 means none.
	 */
	public int waitTicks;
	public int supplyLevel;
	public int bonusAttack;
	public int bonusDefense;
	public int extraSpeed;
	public int attachedIndex;
	public boolean locked;
	public boolean targetsStale;
	public int extraRange;
	/**
	 * Cached results of prepareTargets: attackers and attackScores are per kind, and targets with
	 * attackerScores form the merged flat list.
	 */
	private int[][] attackScores;
	private MapUnit[][] attackers;
	private int[] attackerScores;
	private MapUnit[] targets;
	public TileMap board;

	/**
	 * Total number of hit records across all slots; 0 when hits is null.
	 */
	public final int getHitCount() {
		int count;
		int idx = 0;
		if(hits != null) {
			count = 0;
			while(idx < hits.length) {
				if(hits[idx] != null) {
					count += hits[idx].size();
				}
				idx++;
			}
		} else {
			count = 0;
		}
		return count;
	}

	/**
	 * Appends to the command queue that tick consumes, from the front for most kinds.
	 */
	public final void recordCommand(int[] cmd) {
		if(commands == null) {
			commands = new Vector();
		}
		commands.addElement(cmd);
		board.updateSpriteList(this);
	}

	/**
	 * Example: stats[offset] of 60 is capped to 50, so with stats[level+8] of 40 the result is
	 * 50*40/100/5 = 4, and getPrice turns that into stepTable[4].
	 */
	public final int calcScore(Unit unit) {
		int offset = ParsedItem.slotOffset(unit.level, unit.classId);
		return GameScreen.min(stats[offset], 50) * stats[unit.level + 8] / 100 / 5;
	}

	/**
	 * Only types with flag 16384 keep stats. All values are zeroed first and stay zero while
	 * building. oldSum and newSum leave out the last entry, and no notification is sent when
	 * oldSum was 0.
	 */
	public final void recalcStats(boolean notify) {
		int k = 0;
		if(hasFlag(16384)) {
			int oldSum = 0;
			int idx;
			for(idx = 0; idx < stats.length - 1; idx++) {
				oldSum += stats[idx];
			}
			for(idx = 0; idx < stats.length; idx++) {
				stats[idx] = 0;
			}
			if(!isBuilding()) {
				UnitDef def = type;
				for(idx = 0; idx < stats.length; idx++) {
					stats[idx] = def.gauges[idx];
				}
				for(idx = 0; idx < upgradeFlags.length; idx++) {
					if(upgradeFlags[idx] != 0) {
						Card card = (game.facilityBonuses[idx]);
						for(int stat = 0; stat < card.bonuses.length; stat++) {
							// Bonuses are capped at 50, and the floor pass below restores a higher
							// base. Example: base 55 plus bonus 3 is capped to 50, then max(50,
							// 55) brings it back to 55.
							stats[stat] = (short)GameScreen.min(stats[stat] + card.bonuses[stat], 50);
						}
					}
				}
				// Kind 138 whose linked item has first picture value 1 gets +20 on stats 0, 2, 4
				// and 6, also capped at 50.
				if(type.kind == 138 && bonusId != -1 && game.items[bonusId].pictures[0][0] == 1) {
					stats[0] = (short)GameScreen.min(stats[0] + 20, 50);
					stats[2] = (short)GameScreen.min(stats[2] + 20, 50);
					stats[4] = (short)GameScreen.min(stats[4] + 20, 50);
					stats[6] = (short)GameScreen.min(stats[6] + 20, 50);
				}
				for(idx = 0; idx < stats.length - 1; idx++) {
					stats[idx] = (short)GameScreen.maxOf(stats[idx], def.gauges[idx]);
				}
				int newSum = 0;
				while(k < stats.length - 1) {
					newSum += stats[k];
					k++;
				}
				if(notify && oldSum > 0) {
					if(oldSum < newSum) {
						// Kind 12 is requested when the sum rises, and kind 13 when it falls.
						updateTarget(12, 20, true);
					} else if(oldSum > newSum) {
						updateTarget(13, 20, true);
					}
				}
			}
		}
	}

	/**
	 * These getters may return arrays rebuilt by prepareTargets. Before any rebuild they hold
	 * null, unless refresh created empty ones for flag 8388608.
	 */
	public final int[][] getAttackScores() {
		prepareTargets();
		return attackScores;
	}

	public final MapUnit[][] getAttackerGroups() {
		prepareTargets();
		return attackers;
	}

	public final MapUnit[] getAttackerList() {
		prepareTargets();
		return targets;
	}

	/**
	 * Each of three thresholds halves the excess above it, and the result is rounded down to
	 * hundreds. Example: upgradeCount 400 and rating 40 give 800, then 600, then 550 against the
	 * second threshold 500; the third is 600, so 550 rounds to 500 before the bonuses are added.
	 */
	public final int calcMaxHealth() {
		UnitDef def = type;
		int base = bonusAttack + def.hpBonus;
		int value = this.rating * 20;
		int step = def.upgradeCount;
		int threshold = def.upgradeCount;
		// above each threshold only half of the excess counts
		if(threshold < value) {
			value = (value - threshold) / 2 + threshold;
		}
		int second = threshold + step / 4;
		if(second < value) {
			value = (value - second) / 2 + second;
		}
		int third = second + step / 4;
		int total = (third < value ? (value - third) / 2 + third : value) / 100 * 100 + base;
		return bonusId != -1 ? total + game.items[bonusId].power : total;
	}

	public final int getMaxHealth() {
		return type.getBaseHp() + calcMaxHealth();
	}

	/**
	 * The same three halving thresholds as calcMaxHealth, applied to the raw rating and without
	 * rounding. Example: upgradeCost 20 and rating 40 give 30, then (30-25)/2+25 = 27, and the
	 * third threshold 30 is not exceeded.
	 */
	public final int calcMaxDefense() {
		UnitDef def = type;
		int score = bonusDefense + def.attackBonus;
		int value = this.rating;
		int threshold = def.upgradeCost;
		// above each threshold only half of the excess counts
		if(threshold < value) {
			value = (value - threshold) / 2 + threshold;
		}
		int second = threshold / 4 + threshold;
		if(second < value) {
			value = (value - second) / 2 + second;
		}
		int third = threshold / 4 + second;
		int total = (third < value ? (value - third) / 2 + third : value) + score;
		return bonusId != -1 ? total + game.items[bonusId].luck : total;
	}

	public final int getMaxDefense() {
		return type.getBaseAttack() + calcMaxDefense();
	}

	public final int getPendingCount() {
		return commands == null ? 0 : commands.size();
	}

	/**
	 * Picks the frame for several kinds: 63 follows the season, 62 and 61 depend on the month, and
	 * 64 depends on the active or next port. Other kinds keep their direction. A change is applied
	 * and the object is queued once, unless the board is loading.
	 */
	public final void updateDirection() {
		int newDir = 0;
		UnitDef def = type;
		int dir = direction;
		int month = game.gameRecord.ints[1];
		if(def.kind == 63) {
			dir = GameScreen.monthToSeason(game.gameRecord.ints[1]);
		}
		if(def.kind == 62) {
			dir = month == 6 ? 1 : 0;
		}
		// Kind 61 keeps its current non-zero frame during month 11, because tick cycles that frame
		// between 1 and 2.
		if(def.kind == 61) {
			dir = month == 11 ? 1 : 0;
			if(direction != 0 && dir != 0) {
				dir = direction;
			}
		}
		// Kind 64 uses frame 1 only when a port is found whose effectType is 3 or whose bonusType
		// is 2; otherwise it uses 0.
		if(def.kind == 64) {
			Trait deck = null;
			if(game.gameRecord.ints[42] != -1) {
				deck = game.ports[game.gameRecord.ints[42]];
			} else {
				int port = game.getNextPort();
				if(port != -1) {
					deck = game.ports[port];
				}
			}
			if(deck != null) {
				boolean newDeck;
				if(deck.effectType == 3) {
					newDeck = true;
				} else {
					newDeck = deck.bonusType == 2;
				}
				if(newDeck) {
					newDir = 1;
				}
			}
		} else {
			newDir = dir;
		}
		if(newDir != direction) {
			setDirection(newDir);
			if(!board.loading) {
				if(!queued) {
					board.pendingRemovals.addElement(this);
				}
				queued = true;
			}
		}
	}

	/**
	 * Returns true while anything is in progress: building, an effect, a pending kind, a wait
	 * animation, an attached facility, queued commands, an animated state, or one of kinds 45, 77,
	 * 16, 59 and 56. Otherwise it returns false, and also when tile or type is null.
	 */
	public final boolean isIdle() {
		boolean idle = true;
		if(buildTicks > 0 || effectTarget != -1 || pendingKind != -1) {
		} else if(tile == null || type == null) {
			idle = false;
		} else if(attachedIndex != -1 || (type.category == 0 && waitTicks < Integer.MAX_VALUE) || (((type.flags) & 0x1000000) != 0 && tile.isOffLand()) || type.kind == 45 || (type.kind == 61 && direction != 0) || (tile != null && commands != null && commands.size() > 0) || type.kind == 77 || type.kind == 16 || type.kind == 59 || type.kind == 56) {
		} else {
			idle = false;
		}
		return idle;
	}

	/**
	 * Advances every per-frame timer once. It returns true only on the tick where the build
	 * countdown reaches zero and refresh has run.
	 */
	public final boolean tick() {
		boolean result;
		int idx;
		int frameCount;
		int dir;
		int[] cmd;
		Facility fac;
		if(buildTicks > 0) {
			idx = getDamageLevel();
			buildTicks--;
			if(buildTicks == 0) {
				refresh(false, false);
				if(!this.hasFlag(262144)) {
					updateTarget(1, 20, true);
					result = true;
				} else {
					result = true;
				}
			} else {
				// While still building, the map cache is reset only when the damage bucket
				// changes.
				if(idx != getDamageLevel()) {
					game.mapView.resetCache();
				}
				result = false;
			}
			board.updateSpriteList(this);
		} else {
			result = false;
		}
		if(effectTarget != -1) {
			// The old count is compared, so with effectDuration 3 the effect clears on the fourth
			// tick, when idx is 3.
			idx = effectTicks++;
			if(idx >= effectDuration) {
				effectTarget = -1;
				board.updateSpriteList(this);
			}
		}
		if(type.category == 0) {
			if(waitTicks < Integer.MAX_VALUE) {
				waitTicks++;
				frameCount = game.gameSprites.sprites[40].getFrameCount();
				if(waitTicks >= frameCount) {
					waitTicks = Integer.MAX_VALUE;
					board.updateSpriteList(this);
				}
			}
		}
		// An attached facility in state 0, 1 or 3 releases the attachment.
		if(attachedIndex != -1) {
			fac = game.investments[attachedIndex];
			if(fac.state == 3 || fac.state == 1 || fac.state == 0) {
				attachedIndex = -1;
				board.updateSpriteList(this);
			}
		}
		// Types with flag 0x1000000 show frame 0 on land and cycle their frames off land, moving
		// one frame every 8 counter steps.
		if(((type.flags) & 0x1000000) != 0) {
			dir = 0;
			if(tile.isOffLand()) {
				dir = game.mapView.frameCounter / 8 % game.chipSprites.sprites[type.spriteId % 100].getFrameCount();
			}
			if(direction != dir) {
				setDirection(dir);
			}
		}
		if(type.kind == 45) {
			dir = game.mapView.frameCounter / 8 % game.chipSprites.sprites[type.spriteId % 100].getFrameCount();
			if(direction != dir) {
				setDirection(dir);
			}
		}
		if(type.kind == 61 && direction != 0) {
			dir = game.mapView.frameCounter / 8 % 2 + 1;
			if(direction != dir) {
				setDirection(dir);
			}
		}
		if(commands != null && commands.size() > 0) {
			cmd = (int[])(commands.firstElement());
			int unitsAvail;
			// Kind 138 rewinds its counter by the item's layout length times the frame count of
			// sprite 73, at most twice (cmd[1] counts up to 2). Once the counter passes
			// cycleLength it drops the whole queue.
			if(type.kind == 138) {
				cmd[0]++;
				unitsAvail = bonusId;
				if(cmd[0] >= type.cycleLength - 30 && (unitsAvail != -1) && cmd[1] < 2) {
					cmd[1]++;
					Item unit = (game.items[unitsAvail]);
					int[][] table = (UnitDef.layoutTable[unit.pictures[0][0]]);
					frameCount = table[0][0];
					frameCount *= game.gameSprites.sprites[73].getFrameCount();
					cmd[0] -= frameCount;
				}
				if(type.cycleLength < cmd[0]) {
					commands.removeAllElements();
				}
			} else if(type.kind == 3) {
				// Kinds 3 and 65: when the counter passes cmd[1], the matching entry gets
				// raiseGauge(0, -6) and its counter is replaced with a one-element array.
				cmd[0]++;
				if(cmd[0] > cmd[1]) {
					idx = cmd[2];
					BattleUnit unit = GameScreen.findMatchingEntry(this, idx);
					if(unit != null) {
						unit.raiseGauge(0, -6);
						counters[idx] = new int[1];
					}
					commands.removeElementAt(0);
				}
			} else if(type.kind == 65) {
				cmd[0]++;
				if(cmd[0] > cmd[1]) {
					idx = cmd[2];
					BattleUnit unit = GameScreen.findMatchingEntry(this, idx);
					if(unit != null) {
						unit.raiseGauge(0, -6);
						counters[idx] = new int[1];
					}
					commands.removeElementAt(0);
				}
			} else if(type.kind == 77) {
				cmd[0]++;
				if(cmd[0] == cmd[1] - 8) {
					idx = cmd[2];
					if(GameScreen.findMatchingEntry(this, idx) != null) {
						counters[idx] = new int[3];
						counters[idx][0] = cmd[3];
						counters[idx][1] = 1;
						counters[idx][2] = -1;
					}
				}
				if(cmd[0] > cmd[1]) {
					commands.removeElementAt(0);
				}
			} else if(type.kind == 56) {
				cmd[0]++;
				if(cmd[0] == 5) {
					idx = cmd[2];
					if(GameScreen.findMatchingEntry(this, idx) != null) {
						counters[idx] = new int[3];
						counters[idx][0] = cmd[3];
						counters[idx][1] = 1;
						counters[idx][2] = -1;
					}
				}
				if(cmd[0] > cmd[1]) {
					commands.removeElementAt(0);
				}
			} else if(type.kind == 59) {
				cmd[0]++;
				if(cmd[0] == 5) {
					idx = cmd[2];
					if(GameScreen.findMatchingEntry(this, idx) != null) {
						counters[idx] = new int[3];
						counters[idx][0] = cmd[3];
						counters[idx][1] = 1;
						counters[idx][2] = -1;
					}
				}
				if(cmd[0] > cmd[1]) {
					commands.removeElementAt(0);
				}
			} else if(type.kind == 16) {
				cmd[0]++;
				Item unit = (game.items[cmd[3]]);
				if(unit.category == 4) {
					if(cmd[0] == cmd[1] - 6) {
						idx = cmd[2];
						if(GameScreen.findMatchingEntry(this, idx) != null) {
							counters[idx] = new int[3];
							counters[idx][0] = cmd[3];
							counters[idx][1] = 1;
							counters[idx][2] = -1;
						}
					}
				} else if(unit.category == 5) {
					if(cmd[0] == 1) {
						idx = cmd[2];
						counters[idx] = new int[3];
						counters[idx][0] = cmd[3];
						counters[idx][1] = 0;
						counters[idx][2] = -1;
					}
					if(cmd[0] == 20) {
						idx = cmd[2];
						counters[idx][1] = 1;
					}
				}
				if(cmd[0] > cmd[1]) {
					commands.removeElementAt(0);
				}
			} else if(type.kind == 4) {
				cmd[0]++;
				if(cmd[0] > cmd[1]) {
					commands.removeElementAt(0);
				}
			} else if(type.kind == 53) {
				// Kind 53 drops a command whose counter is missing or empty. Otherwise ctr[2] and
				// ctr[3] are added to ctr[0] and ctr[1] for up to 60 ticks, with a ceiling at
				// 22000 on ctr[1]. Reaching 0 on ctr[0] scales ctr[2] to 35% of its size and
				// ctr[3] to 80%.
				if(counters.length <= cmd[2] || (counters[cmd[2]].length == 0)) {
					commands.removeElementAt(0);
				} else {
					int[] ctr = (counters[cmd[2]]);
					if(cmd[0] == 0) {
						ctr[2] = 2000;
						ctr[3] = 4000;
					}
					cmd[0]++;
					ctr[0] += ctr[2];
					ctr[1] += ctr[3];
					if(ctr[1] > 22000) {
						ctr[1] = 22000;
						ctr[3] = -500;
					}
					if(ctr[3] < 0) {
						ctr[2] -= 500;
					}
					if(ctr[0] <= 0) {
						ctr[0] = 0;
						ctr[2] = Math.abs(ctr[2]) * 35 / 100;
						ctr[3] = ctr[3] * 80 / 100;
					}
					if(cmd[0] > 60) {
						counters[cmd[2]] = new int[0];
						commands.removeElementAt(0);
					}
				}
			} else if(type.kind == 133) {
				cmd[0]++;
				if(cmd[0] > cmd[1]) {
					commands.removeElementAt(0);
				}
			} else if(type.kind == 31) {
				// Walks from the end so removals do not skip entries.
				for(idx = commands.size() - 1; idx >= 0; idx--) {
					cmd = (int[])(commands.elementAt(idx));
					// Kind 31 advances every queued command on each tick. Each counter needs at
					// least six values: [3..5] are added to [0..2]. Example: ctr[1] of -300
					// becomes 150, and a ctr[4] of -1000 becomes 800.
					if(counters.length <= cmd[2] || (counters[cmd[2]].length == 0)) {
						commands.removeElementAt(idx);
					} else {
						int[] ctr = (counters[cmd[2]]);
						cmd[0]++;
						ctr[0] += ctr[3];
						ctr[1] += ctr[4];
						ctr[2] += ctr[5];
						if(ctr[1] <= 0) {
							ctr[1] = -ctr[1] / 2;
							dir = Math.abs(ctr[4]);
							if(dir <= 500) {
								ctr[4] = 0;
							} else {
								ctr[4] = dir * 80 / 100;
							}
							ctr[3] = ctr[3] * 50 / 100;
							ctr[5] = ctr[5] * 50 / 100;
						} else {
							ctr[4] -= 250;
						}
						// ctr[2] is held at 28000, and when it hits that limit ctr[5] flips to 75%
						// of its size and ctr[3] is halved.
						if(ctr[2] > 28000) {
							ctr[2] = 28000;
							ctr[5] = -ctr[5] * 75 / 100;
							ctr[3] = ctr[3] * 50 / 100;
						}
						if(cmd[0] > cmd[1]) {
							counters[cmd[2]] = new int[0];
							commands.removeElementAt(idx);
						}
					}
				}
			} else if(type.kind == 60) {
				// Kind 60 increments cmd[0] only after these checks, so they see the count from
				// before this tick. The interpolated step is added to cmd[3] modulo 360 and
				// rounded into cmd[4]: 25 or more adds 50, 15 or more adds 34, and 10 or more adds
				// 25.
				if(34 <= cmd[0] && cmd[0] < cmd[1] - 20) {
					idx = cmd[0] - 34;
					dir = Interpolation.interpolate(40, 10, cmd[1] - 34 - 10, idx, 0);
					cmd[3] = (cmd[3] + dir) % 360;
					if(dir >= 25) {
						dir = 50;
					} else if(dir >= 15) {
						dir = 34;
					} else if(dir >= 10) {
						dir = 25;
					}
					cmd[4] = dir + cmd[4];
				}
				if(10 <= cmd[0] && cmd[0] < 34) {
					cmd[4] += 50;
				}
				// Ten ticks before the end, each entry whose value [1] is set is cleared and its
				// unit pays through payAndRate.
				if(cmd[0] == cmd[1] - 10) {
					for(idx = 0; idx < type.frameLayers[0].length; idx++) {
						if(counters[idx] == null || (counters[idx].length == 0)) {
						} else if(counters[idx][1] == 0) {
						} else {
							counters[idx][1] = 0;
							BattleUnit unit = GameScreen.findMatchingEntry(this, idx);
							unit.payAndRate(this);
						}
					}
				}
				cmd[0] += 1;
				// After the end, each counter whose value [0] is not -1 is reset to -1, and a
				// waiting action of kind 46 at the head of that unit's queue is dropped.
				if(cmd[0] > cmd[1]) {
					for(idx = 0; idx < type.frameLayers[0].length; idx++) {
						if(counters[idx] == null || (counters[idx].length == 0)) {
						} else if(counters[idx][0] == -1) {
						} else {
							counters[idx][0] = -1;
							BattleUnit unit = GameScreen.findMatchingEntry(this, idx);
							int[] next = unit.getNextWaypoint();
							if(next != null && next[0] == 46) {
								unit.actions.removeElementAt(0);
							}
						}
					}
					commands.removeElementAt(0);
				}
			} else {
				cmd[0]++;
				if(cmd[0] > cmd[1]) {
					commands.removeElementAt(0);
				}
			}
			// The sprite list is refreshed only once the queue becomes empty.
			if(commands.size() == 0) {
				board.updateSpriteList(this);
			}
		}
		// Counts down value [2] of each counter for these kinds and sets [0] to -1 when it reaches
		// zero. Empty entries and entries whose value [2] is -1 are skipped.
		if(type.kind == 77 || type.kind == 16 || type.kind == 59 || type.kind == 56) {
			for(idx = 0; idx < counters.length; idx++) {
				if(counters[idx].length == 0 || counters[idx][2] == -1) {
				} else {
					counters[idx][2] -= 1;
					if(counters[idx][2] <= 0) {
						counters[idx][0] = -1;
					}
				}
			}
		}
		return result;
	}

	/**
	 * type must be set, since this reads type.flags directly.
	 */
	public final boolean hasFlag(int flag) {
		return (type.flags & flag) != 0;
	}

	/**
	 * Reads fields in exactly the order save writes them. setType runs first, so hits, stats and
	 * linked exist before they are filled. The linked ids go onto pending for loadLinked, which
	 * must run later once per object in the same order.
	 */
	public final void load(InputStream stream, Vector pending) {
		int i;
		int j;
		short typeId = (short)(DataStreams.readShort(stream));
		direction = (byte)(DataStreams.readByte(stream));
		setType(typeId, direction);
		label = (DataStreams.readString(stream));
		// setType builds a label, but it is replaced by the stored one and cleared for types
		// without flag 16384.
		if(!hasFlag(16384)) {
			label = "";
		}
		buildTicks = (short)(DataStreams.readShort(stream));
		buildTotal = (short)(DataStreams.readShort(stream));
		short layer = (short)(DataStreams.readShort(stream));
		short col = (short)(DataStreams.readShort(stream));
		short row = (short)(DataStreams.readShort(stream));
		// Rebuilds the footprint from the saved top-left cell and points every cell back at this
		// object. The anchor then becomes the bottom-right cell.
		tiles = new game.unit.Unit[type.height][type.width];
		for(i = 0; i < type.height; i++) {
			for(j = 0; j < type.width; j++) {
				tiles[i][j] = (board.layers[layer].tiles)[row + i][col + j];
				tiles[i][j].tile = this;
			}
		}
		tile = tiles[tiles.length - 1][tiles[0].length - 1];
		hasCustomName = false;
		bonusAttack = bonusDefense = extraSpeed = 0;
		if(type.hasFlag(16384) && type.hasFlag(65536)) {
			lastGuestId = (DataStreams.readInt(stream));
			lastHitSlot = DataStreams.readByte(stream);
			hasCustomName = DataStreams.readBoolean(stream);
			peakScore = DataStreams.readByte(stream);
			peakPrice = DataStreams.readInt(stream);
			bonusAttack = (short)(DataStreams.readShort(stream));
			bonusDefense = (short)(DataStreams.readShort(stream));
			extraSpeed = (short)(DataStreams.readShort(stream));
		}
		supplyLevel = (byte)(DataStreams.readByte(stream));
		attachedIndex = -1;
		if(type.category == 0) {
			attachedIndex = DataStreams.readByte(stream);
			locked = DataStreams.readBoolean(stream);
		}
		int[] ids = new int[(DataStreams.readByte(stream))];
		for(i = 0; i < ids.length; i++) {
			ids[i] = (DataStreams.readShort(stream));
		}
		pending.addElement(ids);
		if(type.hasFlag(16384)) {
			// No slot count is stored, so this depends on setType having made the same twelve
			// slots that save wrote.
			for(i = 0; i < hits.length; i++) {
				hits[i] = new Vector();
				byte count = DataStreams.readByte(stream);
				for(j = 0; j < count; j++) {
					int[] rec = new int[3];
					rec[0] = (byte)(DataStreams.readByte(stream));
					// Each record is stored as byte characterId, byte score, then int price, so
					// the order is rec[0], rec[2], rec[1].
					rec[2] = (byte)(DataStreams.readByte(stream));
					rec[1] = (DataStreams.readInt(stream));
					hits[i].addElement(rec);
				}
			}
			earned = (DataStreams.readInt(stream));
			earnedTotal = (DataStreams.readInt(stream));
			counters = new int[(DataStreams.readByte(stream))][];
			for(i = 0; i < counters.length; i++) {
				byte len = DataStreams.readByte(stream);
				counters[i] = new int[len];
				for(j = 0; j < len; j++) {
					counters[i][j] = DataStreams.readShort(stream);
				}
			}
		}
		if(type.category == 4) {
			extraRange = (DataStreams.readInt(stream));
		}
		if(type.matchIndexes.length > 0) {
			bonusId = (DataStreams.readInt(stream));
		}
		commands = null;
		int cmdCount = DataStreams.readInt(stream);
		if(cmdCount > 0) {
			commands = new Vector();
			for(i = 0; i < cmdCount; i++) {
				int[] cmd = new int[(DataStreams.readInt(stream))];
				for(j = 0; j < cmd.length; j++) {
					cmd[j] = (DataStreams.readInt(stream));
				}
				commands.addElement(cmd);
			}
		}
		// Each footprint cell updates its target only after every field is restored.
		for(i = 0; i < tiles.length; i++) {
			for(j = 0; j < tiles[i].length; j++) {
				tiles[i][j].updateTarget();
			}
		}
	}

	/**
	 * Fields must stay in the same order as load reads them; any new field needs a matching read
	 * at the same position.
	 */
	public final void save(OutputStream stream) throws IOException {
		int i;
		int j;
		DataStreams.writeShort(stream, (type != null) ? ((short)(type.kind)) : ((short)(-1)));
		DataStreams.writeByte(stream, (byte)(direction));
		DataStreams.writeString(stream, label);
		DataStreams.writeShort(stream, (short)(buildTicks));
		DataStreams.writeShort(stream, (short)(buildTotal));
		DataStreams.writeShort(stream, (short)(tiles[0][0].layer));
		DataStreams.writeShort(stream, (short)(tiles[0][0].column));
		DataStreams.writeShort(stream, (short)(tiles[0][0].row));
		if(type.hasFlag(16384) && type.hasFlag(65536)) {
			DataStreams.writeInt(stream, lastGuestId);
			DataStreams.writeByte(stream, (byte)(lastHitSlot));
			DataStreams.writeBoolean(stream, hasCustomName);
			DataStreams.writeByte(stream, (byte)(peakScore));
			DataStreams.writeInt(stream, peakPrice);
			DataStreams.writeShort(stream, (short)bonusAttack);
			DataStreams.writeShort(stream, (short)bonusDefense);
			DataStreams.writeShort(stream, (short)extraSpeed);
		}
		DataStreams.writeByte(stream, (byte)(supplyLevel));
		if(type.category == 0) {
			DataStreams.writeByte(stream, (byte)attachedIndex);
			DataStreams.writeBoolean(stream, locked);
		}
		// Linked units are stored as indices into game.mapActors, not as objects; loadLinked resolves
		// them after all entries are read, and an index of -1 is skipped there.
		DataStreams.writeByte(stream, (byte)(linked == null ? 0 : linked.size()));
		if(linked != null) {
			for(i = 0; i < linked.size(); i++) {
				DataStreams.writeShort(stream, (short)(game.mapActors.indexOf(linked.elementAt(i))));
			}
		}
		if(type.hasFlag(16384)) {
			for(i = 0; i < hits.length; i++) {
				// Hit records and counters are narrowed to byte and short here, so their values
				// must fit those ranges to survive a save and load.
				DataStreams.writeByte(stream, (byte)(hits[i].size()));
				for(j = 0; j < hits[i].size(); j++) {
					int[] rec = (int[])(hits[i].elementAt(j));
					DataStreams.writeByte(stream, (byte)rec[0]);
					DataStreams.writeByte(stream, (byte)rec[2]);
					DataStreams.writeInt(stream, rec[1]);
				}
			}
			DataStreams.writeInt(stream, earned);
			DataStreams.writeInt(stream, earnedTotal);
			DataStreams.writeByte(stream, (byte)(counters.length));
			for(i = 0; i < counters.length; i++) {
				DataStreams.writeByte(stream, (byte)(counters[i].length));
				for(j = 0; j < counters[i].length; j++) {
					DataStreams.writeShort(stream, (short)(counters[i][j]));
				}
			}
		}
		if(type.category == 4) {
			DataStreams.writeInt(stream, extraRange);
		}
		if(type.matchIndexes.length > 0) {
			DataStreams.writeInt(stream, bonusId);
		}
		// The command count is always written, as 0 when there is no queue, because load always
		// reads it.
		if(commands == null) {
			DataStreams.writeInt(stream, 0);
		} else {
			DataStreams.writeInt(stream, commands.size());
			for(i = 0; i < commands.size(); i++) {
				int[] cmd = (int[])(commands.elementAt(i));
				DataStreams.writeInt(stream, cmd.length);
				for(j = 0; j < cmd.length; j++) {
					DataStreams.writeInt(stream, cmd[j]);
				}
			}
		}
	}

	/**
	 * Consumes the head of pending even for types that keep no links, so the entries stay in step
	 * with the load order. game.mapActors must already be complete for the indices to resolve.
	 */
	public final void loadLinked(Vector pending) {
		int i = 0;
		int[] ids = (int[])(pending.firstElement());
		if(type.kind == 143 || type.category == 0) {
			linked = new Vector();
			for(i = 0; i < ids.length; i++) {
				int id = ids[i];
				if(id != -1) {
					BattleUnit unit = (BattleUnit)(game.mapActors.elementAt(id));
					linked.addElement(unit);
				}
			}
		}
		pending.removeElementAt(0);
	}

	/**
	 * Counts the kinds in the outer band of the area, once per cell, and returns the shared
	 * typeCounts array. A cell counts its own type, the type of the object over it when that
	 * differs, and its pending order when selectable.
	 */
	private int[] countInRange(int range, boolean unused) {
		int i;
		game.unit.Unit[][] layerTiles = (board.getLayerTiles(tile.layer));
		if(typeCounts == null) {
			typeCounts = new int[(game.tileKinds.length)];
		}
		for(i = 0; i < typeCounts.length; i++) {
			typeCounts[i] = 0;
		}
		int x;
		int y;
		if(visited == null) {
			int[] dims = { 100,100 };
			// Allocated once at 100x100 and only cleared over the current layer's size.
			visited = (boolean[][])Array.newInstance(boolean.class, dims);
		}
		for(y = 0; y < layerTiles.length; y++) {
			for(x = 0; x < layerTiles[y].length; x++) {
				visited[y][x] = false;
			}
		}
		int[] area = computeArea(range);
		for(int row = 0; row < area[3]; row++) {
			for(int col = 0; col < area[2]; col++) {
				// only the outer band of the area is counted
				if(range / 2 < row && row < area[3] - range && range / 2 < col && col < area[2] - range) continue;
				x = area[0] + col;
				y = area[1] + row;
				if(!board.isInLayer(tile.layer, x, y)) continue;
				if(layerTiles[y][x] == null) continue;
				if(layerTiles[y][x].isCovered()) continue;
				if(visited[y][x]) continue;
				visited[y][x] = true;
				game.unit.Unit cell = (layerTiles[y][x]);
				UnitDef def = cell.getUnitType();
				if(def != null) {
					cell.getTile();
					typeCounts[def.kind]++;
				}
				MapUnit u = cell.getTile();
				if(u != null && u.type != def) {
					typeCounts[u.type.kind]++;
				}
				boolean selectable = cell.isSelectable();
				if((cell.pendingOrder != -1) & selectable) {
					typeCounts[cell.pendingOrder]++;
				}
			}
		}
		return typeCounts;
	}

	/**
	 * Finishes placement: it clears buildTicks, sets the direction and links or spawns a
	 * BattleUnit for kind 143. It then fills the footprint, resets counters, adds kind 115 side
	 * pieces and rebuilds the ring on the layer above for kinds 116 and 117, then queues the
	 * object. tick calls it when building ends.
	 */
	public void refresh(boolean unused, boolean skipRelink) {
		int row;
		int absCol;
		int i;
		int k;
		int j;
		game.unit.Unit[][] layerTiles = (board.getLayerTiles(tile.layer));
		UnitDef def = type;
		buildTicks = 0;
		if(def == null) {
			return;
		}
		updateDirection();
		if(type.kind == 143) {
			Vector free = new Vector();
			int count;
			int limit;
			// While loading, count and limit are both 0 and no candidates are collected, so a new
			// unit is spawned.
			if(!board.loading) {
				count = 0;
				limit = board.spritesByType[def.kind].size() + (game.flags[def.kind]);
				for(k = 0; k < game.maps.length; k++) {
					if(game.maps[k] != null) {
						for(j = 0; j < game.maps[k].effectsByLayer[0].size(); j++) {
							BattleUnit u = (BattleUnit)(game.maps[k].effectsByLayer[0].elementAt(j));
							if(u.groupSize == 1) {
								boolean available = true;
								// A unit with an action of kind 6 queued does not count toward the
								// limit.
								for(i = 0; i < u.actions.size(); i++) {
									int[] evt = (int[])(u.actions.elementAt(i));
									if(evt[0] == 6) {
										available = false;
									}
								}
								if(available) {
									if(u.attackSlot == null) {
										free.addElement(u);
									}
									count++;
								}
							}
						}
					}
				}
			} else {
				count = 0;
				limit = 0;
			}
			// An existing free unit is reused only when the candidates already reach the number of
			// objects of this kind plus game.flags for the kind.
			if(count >= limit && free.size() != 0) {
				BattleUnit u = (BattleUnit)(free.firstElement());
				u.attackSlot = this;
				linked.addElement(u);
			} else {
				BattleUnit u = game.addEntity(board, 0, 2);
				u.floor = tile.layer;
				u.accessory = this;
				u.setAnimFrame((type.frameLayers[1][0][0]));
				u.cooldown = def.baseTime;
				u.groupSize = 1;
				u.attackSlot = this;
				u.setState(2);
				linked.addElement(u);
			}
		}
		if(type.kind == 134) {
			if(board.variant == 1) {
				Trait trait = (game.ports[(game.gameRecord.ints[42])]);
				Vector free = new Vector();
				for(i = 0; i < trait.memberIds.length; i++) {
					if(game.characters[(trait.memberIds[i])].side == 1) {
						free.addElement(new Integer(i));
					}
				}
			}
		}
		if(type.category == 0) {
			waitTicks = Integer.MAX_VALUE;
		}
		// Empty arrays make the target getters return non-null results before the first rebuild.
		if(def.hasFlag(8388608)) {
			attackers = new MapUnit[game.tileKinds.length][0];
			attackScores = new int[game.tileKinds.length][0];
			targets = new MapUnit[0];
			attackerScores = new int[0];
		}
		// Walks the footprint up and left from the anchor, placing kind 0 in any empty cell.
		for(row = 0; row < def.height; row++) {
			for(int m = 0; m < def.width; m++) {
				absCol = tile.column - m;
				int absRow = tile.row - row;
				if(layerTiles[absRow][absCol] == null) {
					board.placeTile(0, tile.layer, absCol, absRow, true);
				} else {
					(layerTiles[absRow][absCol]).updateOrders();
				}
			}
		}
		// Discards previous counter contents, leaving one empty array per effect entry.
		int[] dims = { def.effects.length,0 };
		counters = (int[][])Array.newInstance(int.class, dims);
		// Above the default layer, a category 0 object at least two cells tall gets a kind 115
		// piece on each side where both cells (this row and the row above) carry flag 1048576.
		// Mode 0 is used on the right and mode 1 on the left.
		if(tile.layer > board.getDefaultLayer() && def.category == 0 && def.height >= 2) {
			if(layerTiles[tile.row + 0][tile.column + 1].hasFlag(1048576) && layerTiles[tile.row - 1][tile.column + 1].hasFlag(1048576)) {
				board.placeTileWithMode(115, tile.layer, tile.column + 1, tile.row, true, 0);
			}
			if(layerTiles[tile.row + 0][tile.column - def.width].hasFlag(1048576) && layerTiles[tile.row - 1][tile.column - def.width].hasFlag(1048576)) {
				board.placeTileWithMode(115, tile.layer, tile.column - def.width, tile.row, true, 1);
			}
		}
		// Ring cells on the layer above are reset, given offset[0] as their new kind when it is
		// non-zero, and queued order 26. Cells of kind 117 are left alone, and a kind 116 cell is
		// remembered for replacement.
		if(!board.loading && !skipRelink && (def.kind == 116 || def.kind == 117)) {
			StageGrid grid = board.layers[tile.layer + 1];
			MapUnit lowerRamp = null;
			int[][][] ring = ringOffsets;
			for(row = 0; row < ring.length; row++) {
				for(absCol = 0; absCol < ring[row].length; absCol++) {
					int cellCol = tiles[0][0].column - 1 + absCol;
					int cellRow = tiles[0][0].row - 1 + row;
					int[] offset = ring[row][absCol];
					if(offset != null) {
						game.unit.Unit cell = (grid.tiles[cellRow][cellCol]);
						if(cell.getTypeId() == 117) {
						} else if(cell.getTypeId() == 116) {
							lowerRamp = cell.getTile();
						} else {
							// Cells without flag 2048 that are busy by isIdle record their pixel
							// position in game.listF before being cleared.
							if(!grid.tiles[cellRow][cellCol].hasFlag(2048) && !grid.tiles[cellRow][cellCol].isIdle()) {
								game.listF.addElement(new int[] {grid.tiles[cellRow][cellCol].pixelX,grid.tiles[cellRow][cellCol].pixelY,0});
							}
							grid.tiles[cellRow][cellCol].clearOrders();
							if(cell.hasFlag(32)) {
								game.flags[cell.getTypeId()]++;
							}
							board.refreshTile(grid.tiles[cellRow][cellCol]);
							if(offset[0] != 0) {
								board.placeTileWithMode(offset[0], grid.stageIndex, cellCol, cellRow, true, offset[1]);
							}
							grid.tiles[cellRow][cellCol].appendOrder(26, 0);
						}
					}
				}
			}
			// The remembered object is removed with noRefresh true and replaced by kind 117 one
			// row up. Its old row is then reset across kind 116's width, walking left.
			if(lowerRamp != null) {
				int freedCol;
				byte rampCol = lowerRamp.tile.column;
				byte rampRow = lowerRamp.tile.row;
				lowerRamp.removeFromBoard(true);
				board.placeTileFull(117, grid.stageIndex, rampCol, rampRow - 1, true, 0, true);
				for(k = 0; k < game.tileKinds[116].width; k++) {
					freedCol = rampCol - k;
					grid.tiles[rampRow][freedCol].clearOrders();
					board.refreshTile(grid.tiles[rampRow][freedCol]);
					grid.tiles[rampRow][freedCol].appendOrder(26, 0);
				}
			}
		}
		if(type.kind == 138) {
			bonusId = game.findPortIndex(0);
		}
		// Queued once for refreshUpgrades; the queued flag keeps a second call from adding a
		// duplicate.
		if(!board.loading) {
			if(!queued) {
				board.pendingRemovals.addElement(this);
			}
			queued = true;
		}
		if(!board.loading && board.locked) {
			board.refreshAll();
		}
		board.updateSpriteList(this);
	}

	/**
	 * The map cache is reset only when the frame actually changes on a tile with flag 4.
	 */
	public final void setDirection(int dir) {
		if(direction != dir && (tile.flags & 4) != 0) {
			game.mapView.resetCache();
		}
		direction = dir;
	}

	/**
	 * Does nothing unless the type or direction differs. A change clears the effect and pending
	 * state and recreates hits, stats and upgradeFlags for flag 16384, dropping any records held
	 * before. board must already be set.
	 */
	public final void setType(int typeId, int dir) {
		UnitDef def;
		if(typeId == -1) {
			def = null;
		} else {
			def = (game.tileKinds[typeId]);
		}
		if(def != type || dir != direction) {
			type = def;
			direction = dir;
			effectTarget = -1;
			pendingKind = -1;
			if(hasFlag(16384)) {
				hits = new Vector[12];
				for(int i = 0; i < hits.length; i++) {
					hits[i] = new Vector();
				}
				stats = new short[game.guestTypes.length];
				upgradeFlags = new byte[game.facilityBonuses.length];
			}
			if(type.kind == 143 || type.category == 0) {
				this.linked = new Vector();
			}
			def = GameScreen.orNull(def);
			// On variant 0 boards, a type with fallbackId -1 bumps its builtCount, and the label
			// is numbered from that count: subtitle, count and tag in the Japanese locale,
			// otherwise "# " and the count.
			if(board.variant == 0) {
				if(def.fallbackId == -1) {
					def.builtCount++;
				}
				if(hasFlag(16384)) {
					if(LocaleStrings.isJapanese()) {
						label = def.subtitle + def.builtCount + def.tag;
					} else {
						label = "# " + def.builtCount;
					}
				}
			} else {
				label = "";
			}
			board.updateSpriteList(this);
			if(!board.loading && board.locked) {
				game.mapView.resetCache();
			}
		}
	}

	/**
	 * Drops every reference this object holds, including board and type. It does not touch board
	 * lists; removeFromBoard unregisters the object before calling this.
	 */
	public final void clearState() {
		int idx = 0;
		board = null;
		label = null;
		type = null;
		tile = null;
		if(tiles != null) {
			for(int i = 0; i < tiles.length; i++) {
				for(int k = 0; k < tiles[i].length; k++) {
					tiles[i][k] = null;
				}
				tiles[i] = null;
			}
			tiles = null;
		}
		if(this.linked != null) {
			this.linked.removeAllElements();
		}
		this.linked = null;
		if(hits != null) {
			for(int i = 0; i < hits.length; i++) {
				if(hits[i] != null) {
					hits[i].removeAllElements();
				}
				hits[i] = null;
			}
			hits = null;
		}
		upgradeFlags = null;
		attackScores = null;
		if(attackers != null) {
			for(int i = 0; i < attackers.length; i++) {
				for(int k = 0; k < attackers[i].length; k++) {
					attackers[i][k] = null;
				}
				attackers[i] = null;
			}
			attackers = null;
		}
		attackerScores = null;
		if(targets != null) {
			for(int i = 0; i < targets.length; i++) {
				targets[i] = null;
			}
			targets = null;
		}
		if(counters != null) {
			while(idx < counters.length) {
				counters[idx] = null;
				idx++;
			}
			counters = null;
		}
		if(commands != null) {
			commands.removeAllElements();
		}
		commands = null;
		stats = null;
	}

	/**
	 * Recomputes rating from zero and leaves it 0 while building. For flag 16384 it adds the
	 * terrain bonus, extraSpeed, the item speed, weighted neighbour bonuses and card extras. Other
	 * types add only terrain and extraSpeed.
	 */
	public final int recalcRating(boolean notify) {
		int[] area;
		int oldRating = this.rating;
		this.rating = 0;
		int x;
		int y;
		int j;
		if(isBuilding()) {
		} else {
			UnitDef def;
			game.unit.Unit[][] layerTiles = (board.getLayerTiles(tile.layer));
			def = this.type;
			if(hasFlag(16384)) {
				int i;
				int bonus;
				area = computeArea(2);
				this.rating += def.getTerrainBonus(tile.isOnLand());
				this.rating += extraSpeed;
				if(bonusId != -1) {
					this.rating += (game.items[bonusId]).speed;
				}
				int areaRow;
				for(areaRow = 0; areaRow < area[3]; areaRow++) {
					for(j = 0; j < area[2]; j++) {
						// only the two outer rings of the area are counted
						if(1 < areaRow && areaRow < area[3] - 2 && 1 < j && j < area[2] - 2) continue;
						x = area[0] + j;
						y = area[1] + areaRow;
						if(!board.isInLayer(tile.layer, x, y)) continue;
						if(layerTiles[y][x] == null) continue;
						if(layerTiles[y][x].isCovered()) continue;
						game.unit.Unit cell = (layerTiles[y][x]);
						UnitDef u = cell.getUnitType();
						// A neighbour counts only if its type has flag 262144 or category 1. Its
						// bonus is divided by the tileRole divisor: for example, 30 becomes 3 at a
						// corner (role 4), 7 at role 2 and 30 at role 0.
						if(u != null && (u.hasFlag(262144) || u.category == 1)) {
							bonus = u.getTerrainBonus(layerTiles[y][x].isOnLand());
							int role = tileRole(j, areaRow, area[2], area[3]);
							if(role == 0) {
								bonus /= (1);
							} else if(role == 1) {
								bonus /= (2);
							} else if(role == 2) {
								bonus /= (4);
							} else if(role == 3) {
								bonus /= (8);
							} else if(role == 4) {
								bonus /= (10);
							}
							this.rating = bonus + this.rating;
						}
						// A selectable cell with a pending order adds that kind's bonus, using the
						// same divisors.
						if(cell.isSelectable() && cell.pendingOrder != -1) {
							bonus = (game.tileKinds[cell.pendingOrder]).getTerrainBonus(cell.isOnLand());
							int role = tileRole(j, areaRow, area[2], area[3]);
							if(role == 0) {
								bonus /= (1);
							} else if(role == 1) {
								bonus /= (2);
							} else if(role == 2) {
								bonus /= (4);
							} else if(role == 3) {
								bonus /= (8);
							} else if(role == 4) {
								bonus /= (10);
							}
							this.rating = bonus + this.rating;
						}
					}
				}
				for(i = 0; i < upgradeFlags.length; i++) {
					if(upgradeFlags[i] != 0) {
						Card card = (game.facilityBonuses[i]);
						this.rating += card.extras[2];
					}
				}
				// Story event 188 starts at most once, the first time a rating reaches 20.
				if(!game.hasEventRun(188) && this.rating >= 20) {
					game.startStoryEvent(188, hasCustomName ? label : this.type.name, null);
				}
			} else {
				this.rating += def.getTerrainBonus(tile.isOnLand());
				this.rating += extraSpeed;
			}
			// Kind 10 is requested on a rise and kind 11 on a fall, but only when the previous
			// rating was positive.
			if(notify && oldRating > 0) {
				if(oldRating < this.rating) {
					updateTarget(10, 20, true);
				} else if(oldRating > this.rating) {
					updateTarget(11, 20, true);
				}
			}
			if(hasFlag(16384)) {
				if(hasFlag(65536)) {
					// A rating equal to the stored best also replaces it, along with the name
					// stored in strings[5].
					if((game.gameRecord.ints[33]) <= this.rating) {
						game.gameRecord.ints[33] = this.rating;
						if(hasCustomName) {
							(game.gameRecord.strings[5]) = label;
						} else {
							(game.gameRecord.strings[5]) = (type.name) + " " + label;
						}
					}
				}
			}
		}
		return (this.rating);
	}
}
