/*
 * Maintains a multi-layer isometric tile map: a stack of StageGrid layers holding Unit cells,
 * MapUnit sprites that cover one or more cells, and BattleUnit effects kept per floor. Placement
 * and deletion go through placeTileFull and deleteTile, which keep neighbouring wall tiles, the
 * per-kind and per-category sprite lists and the getSpritesOfType cache in step unless the loading
 * flag is set. The grid searches findPath, fillMoveCosts and floodFill all reuse one gridNodes
 * grid and one pathQueue ring buffer, so each call overwrites the previous results and searches
 * must not interleave. loadFromBytes ends in rebuild; a stream read by load is completed by
 * flushPending, which resolves sprite links and then calls rebuild. computeDrawOrder needs the
 * tileBuckets that rebuild creates, and buildRenderBuckets needs both rebuild's pixel bounds and
 * computeDrawOrder's renderTiles.
 */
package game.unit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.game.GameScreen;
import app.model.UnitDef;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.DataStreams;
import ralrarex.android.math2.FloatMath;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.SpriteBank;

public final class TileMap
{
	/**
	 * Rows are {dx, dy, restricted}. computeDrawOrder adds dx and dy to a tile's position after
	 * shifting it diagonally by the layer depth, to find lower-layer cells to reveal; rows whose
	 * third entry is 1 are used only when the lower tile's UnitDef has its flagged field set.
	 */
	private static final int neighborOffsets[][] =
	{
	    {0, 0, 0},
	    {0, -1, 0},
	    {-1, 0, 0},
	    {-1, -1, 0},
	    {1, 1, 1},
	    {0, 1, 1},
	    {1, 0, 1},
	};

	/**
	 * Rows are {dx, dy, bit}. When the neighbour at (dx, dy) lacks flag 0x400000, computeDrawOrder
	 * ORs the bit into the tile's flags; the four bits together form the 0x1e0 mask that later
	 * decides whether an idle tile keeps its flags.
	 */
	private static final int sideFlagOffsets[][] =
	{
		{0, -1, 32},
	    {0, 1, 128},
	    {-1, 0, 256},
	    {1, 0, 64},
	};

	/**
	 * The index of each grid is its stageIndex and the last entry is the top layer; toPixelPos
	 * draws each layer 30 pixels higher than the one below it.
	 */
	public StageGrid layers[] = new StageGrid[0];

	/**
	 * While true, rebuildSpriteLists returns at once and placeTileFull and deleteTile skip
	 * sprite-list, neighbour and refresh work, because the load paths rebuild all of it at the
	 * end.
	 */
	public boolean loading = false;

	public boolean locked = true;

	/**
	 * Filled by computeDrawOrder in draw order; only the first renderCount entries are valid, and
	 * buildRenderBuckets reads exactly those.
	 */
	public Unit renderTiles[] = new Unit[0x800];

	public Vector pendingRemovals;

	public Vector spritesByType[], spritesByGroup[];

	/**
	 * Memo for getSpritesOfType holding {Integer kind, MapUnit[]} pairs; every path that changes
	 * spritesByType empties it.
	 */
	public Vector cachedLists;

	/**
	 * visibleSprites holds the members of sprites whose isIdle() is true; updateSpriteList and
	 * rebuild keep it matching.
	 */
	public Vector sprites, visibleSprites;

	/**
	 * minX and minY are the pixel origin of the screen-cell grid; maxX and maxY receive the width
	 * and height entries of computeViewRect's rectangle, so they are extents, not right and bottom
	 * edges. renderCount counts valid renderTiles entries.
	 */
	public int minX, minY, maxX, maxY, renderCount;

	/**
	 * tileBuckets has one list per map cell [row][col] of tiles queued for drawing this frame and
	 * is created by rebuild; cellBuckets has one list per 44 by 36 pixel screen cell and is
	 * created by buildRenderBuckets.
	 */
	public Vector tileBuckets[][], cellBuckets[][];

	/**
	 * Per map cell, the array form of tileBuckets after computeDrawOrder has dropped entries with
	 * no draw bits.
	 */
	public Unit cellTiles[][][];

	/**
	 * Set by every placement, by rebuild and by refreshAll; cleared only at the end of
	 * computeDrawOrder.
	 */
	public boolean dirty;

	/**
	 * spawnTable rows hold three byte-sized values; getLayerRectFor reads row 0 entries 1 and 2 as
	 * a column and a row.
	 */
	public int spawnTable[][] = new int[2][3], scrollOffset[] = new int[2];

	public int revision;

	public int regionData[][];

	/**
	 * One PathNode per cell, shared by findPath, fillMoveCosts and floodFill; it is recreated only
	 * when the map size changes, and the arrays those methods return are this same grid.
	 */
	private PathNode gridNodes[][];
	/**
	 * Ring buffer indexed modulo 256 from queueHead with queueSize live entries, so at most 256
	 * nodes can be queued at once.
	 */
	private PathNode pathQueue[] = new PathNode[256];
	private int queueHead;
	private int queueSize;
	/**
	 * Returned by getLayerRect, getLayerRectFor and computeViewRect respectively and overwritten
	 * by the next call, so callers must copy any values they keep.
	 */
	private int layerRectA[] = new int[4], layerRectB[] = new int[4], rectScratch[] = new int[4];

	/**
	 * Evaluates to 12: the square root is about 24.6, halved to 12.3 and truncated by the int
	 * cast.
	 */
	public static final int centerX = (int)(FloatMath.sqrt(605.0F) / 2.0);

	public static final int cornerTable[][] =
	{
	    {0, 4, 4, 4},
	    {0, 9, 2, 5},
	    {0, 6, 8, 10},
	    {0, 1, 7, 3},
	};

	/**
	 * Receives findPath's goal column and row for findPathRetry, which reads entry 0 to decide on
	 * a retry.
	 */
	private int pathScratch[] = new int[2];

	/**
	 * Filled while sprites are read by load and consumed by flushPending.
	 */
	public Vector pendingSprites;

	public int[] fixedTable;

	/**
	 * Selects layout rules: getDefaultLayer is 3 for variant 0 and 1 otherwise, loadFromBytes
	 * keeps exactly the stored layer count only for variant 0, and row bounds are saved and loaded
	 * only when the owning map's variant is 0.
	 */
	public int variant;

	/**
	 * 0 for a normal search; findPathRetry sets 1 for its second pass, in which findPath no longer
	 * treats a blocked row-0 score as a wall and reads ring costs from row 1.
	 */
	public int pathMode;

	private GameScreen gameData;

	private InputManager uiContext;

	/**
	 * Only the effect lists are allocated here; layers stays empty and sprites stays null until
	 * load or loadFromBytes runs.
	 */
	public TileMap(int variant)
	{
		this.gameData = GameScreen.getInstance();
		this.uiContext = InputManager.getInstance();
		this.cachedLists = new Vector();
		this.variant = variant;
		this.effects = new Vector();
		this.effectsByLayer = new Vector[4];
		for (int i = 0; i < effectsByLayer.length; i++)
		{
			this.effectsByLayer[i] = new Vector();
		}
	}

	/**
	 * Returns the index, from offset on, of an attacker of unit through which a goal unit can be
	 * reached, or -1. A direct goal wins at once; otherwise each candidate is tried depth first
	 * and the first that succeeds is returned. Indexes refer to the full attacker list, so a
	 * caller can resume the scan at result + 1.
	 */
	private int findMovableIndex(MapUnit unit, boolean invert, int offset)
	{
		int result = -1;
		MapUnit attackers[] = unit.getAttackerList();
		for (int i = offset; i < attackers.length; i++)
		{
			// A unit with searchGoal set is a goal, marked by findConnections. It is returned before any
			// recursion.
			if (attackers[i].searchGoal)
			{
				result = i;
				return result;
			}
		}
		Vector matches = new Vector();
		for (int i = offset; i < attackers.length; i++)
		{
			if (attackers[i].isBuilding() || attackers[i].flagged)
			{
				continue;
			}
			// With invert true only attackers on a different layer from unit are followed, with
			// invert false only those on the same layer; buildings and already flagged units are
			// never followed.
			if (invert == (attackers[i].tile.layer == unit.tile.layer))
			{
				continue;
			}
			// All candidates of this level are marked before any recursion, so a deeper branch
			// cannot loop back through a sibling at this level.
			attackers[i].flagged = true;
			matches.addElement(new Integer(i));
		}
		int indices[] = GameScreen.toIntArray(matches);
		for (int j = 0; j < indices.length && result == -1; j++)
		{
			int attackerIndex = indices[j];
			// Depth-first search that alternates layers. Tile attackers on another layer lead to
			// units whose own attackers must be on the same layer, and so on. flagged marks units
			// already on the current chain; it is cleared on the way out so other branches can
			// pass through them again.
			boolean ok = findMovableIndex(attackers[attackerIndex], !invert, 0) != -1;
			if (ok)
			{
				result = attackerIndex;
			}
		}
		for (int i = 0; i < indices.length; i++)
		{
			attackers[indices[i]].flagged = false;
		}
		return result;
	}

	/**
	 * Adds tile to the draw bucket of its map cell and sets ready, which computeDrawOrder checks
	 * so a tile is not queued twice in one pass; a null tile is ignored.
	 */
	private void queueTile(Unit tile, int col, int row)
	{
		if (tile == null)
		{
			return;
		}
		tileBuckets[row][col].addElement(tile);
		tile.ready = true;
		StageGrid tileOwner = tile.map.layers[tile.layer];
		// Tiles outside their layer's content area also get bits 0x600.
		if (!tileOwner.isInsideContent(tile.column, tile.row))
		{
			tile.flags |= 0x600;
		}
	}

	/**
	 * Runs findPath and, when retry is set, a target was given and no goal was reached
	 * (pathScratch[0] is -1), runs it again with pathMode 1. The goal cell is left in pathScratch;
	 * the finally block restores pathMode to 0 even if a search throws.
	 */
	private PathNode[][] findPathRetry(int layer, int startCol, int startRow, int targetCol, int targetRow, int startDirection, boolean retry, int p[])
	{
		PathNode nodes[][];
		int buffer[] = pathScratch;
		try
		{
			nodes = findPath(layer, startCol, startRow, targetCol, targetRow, startDirection, buffer);
			// no reachable target: search again ignoring blocked sides
			if (!retry || targetCol == -1 || targetRow == -1 || buffer[0] != -1)
			{
				return nodes;
			}
			pathMode = 1;
			nodes = findPath(layer, startCol, startRow, targetCol, targetRow, startDirection, buffer);
		} finally
		{
			pathMode = 0;
		}
		return nodes;
	}

	/**
	 * Best-first search from the start cell toward a target footprint, with results left in
	 * gridNodes: cost is the accumulated step cost, estimate adds a distance heuristic, and
	 * parentCol/parentRow link each node back toward the start. Node flag bits: 1 dequeued, 2 in
	 * queue, 4 goal cell, 8 chosen goal. With targetX -1 no goal cells exist, the heuristic is 0
	 * and the search runs until the queue empties.
	 */
	private PathNode[][] findPath(int layer, int startX, int startY, int targetX, int targetY, int startDirection, int goalCell[])
	{
		Unit tiles[][] = getLayerTiles(layer);
		int width = getColumns();
		int height = getRows();
		if (gridNodes == null || gridNodes.length != height || gridNodes[0].length != width)
		{
			gridNodes = new PathNode[height][width];
		}
		if (gridNodes[0][0] == null)
		{
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					gridNodes[y][x] = new PathNode(this, x, y);
				}
			}
		}
		// Every node's search state is reset because the grid is reused between searches.
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				PathNode node = gridNodes[y][x];
				node.parentCol = -1;
				node.estimate = Integer.MAX_VALUE;
				node.cost = Integer.MAX_VALUE;
				node.flags = 0;
			}
		}
		int ringCost = Integer.MAX_VALUE;
		int areaLeft = 0;
		int areaTop = 0;
		int areaWidth = 1;
		int areaHeight = 1;
		// The goal area is the target unit's footprint plus a one-cell ring around it, without the
		// four corners. Example: a base at column 10, row 5 with a 2 by 2 footprint gives
		// areaWidth 4, areaHeight 4, areaLeft 8 and areaTop 3, so the area spans columns 8 to 11
		// and rows 3 to 6, and the footprint is columns 9 and 10, rows 4 and 5.
		if (targetX != -1)
		{
			Unit targetTile = layers[layer].tiles[targetY][targetX];
			if (targetTile != null)
			{
				Unit base = targetTile.getBaseUnit();
				gridNodes[targetY][targetX].flags |= 4;
				areaWidth = 3;
				areaHeight = 3;
				if (base != null)
				{
					UnitDef def = base.getUnitType();
					areaWidth = def.width + 2;
					areaHeight = def.height + 2;
				}
				areaLeft = base.column - (areaWidth - 2);
				areaTop = base.row - (areaHeight - 2);

				// mark the target area and its ring, remembering the cheapest ring entry
				for (int y = 0; y < areaHeight; y++)
				{
					for (int x = 0; x < areaWidth; x++)
					{
						if ((y == 0 || y == areaHeight - 1) && (x == 0 || x == areaWidth - 1))
						{
							continue;
						}
						int nx = areaLeft + x;
						int ny = areaTop + y;
						if (ny < 0 || gridNodes.length <= ny || nx < 0 || gridNodes[ny].length <= nx)
						{
							continue;
						}
						// Cells inside the footprint are always goals.
						if (y > 0 && y <= areaHeight - 2 && x > 0 && x <= areaWidth - 2)
						{
							gridNodes[ny][nx].flags |= 4;
							continue;
						}
						// A ring cell becomes a goal only when the tile at offset (dir + 2) % 4
						// from it has a non-negative score toward dir in the current mode.
						// ringCost keeps the lowest such cost, counting 0 for a side open in row
						// 0, so goal costs can later be measured relative to it.
						int side = pathMode == 1 ? 1 : 0;
						int dir;
						if (x == 0)
						{
							dir = 3;
						} else if (x == areaWidth - 1)
						{
							dir = 1;
						} else if (y == 0)
						{
							dir = 0;
						} else
						{
							dir = 2;
						}
						int nbx = nx + GameScreen.directionOffsets[(dir + 2) % 4][0];
						int nby = ny + GameScreen.directionOffsets[(dir + 2) % 4][1];
						Unit wall = tiles[nby][nbx];
						short costHere = wall.moveScores[side][dir];
						if (costHere >= 0 && wall != null)
						{
							gridNodes[ny][nx].flags |= 4;
							int wallCost;
							if (wall.moveScores[0][dir] >= 0)
							{
								wallCost = 0;
							} else
							{
								wallCost = costHere;
							}
							if (wallCost < ringCost)
							{
								ringCost = wallCost;
							}
						}
					}
				}
				// With no usable side, goal costs are measured from zero.
				if (ringCost == Integer.MAX_VALUE)
				{
					ringCost = 0;
				}
			}
		}

		gridNodes[startY][startX].cost = 0;
		gridNodes[startY][startX].estimate = 0;
		queueHead = 0;
		pathQueue[queueHead] = gridNodes[startY][startX];
		queueSize = 1;
		PathNode bestTarget = null;
		int bestCost = Integer.MAX_VALUE;
		boolean pending = false;
		// The start may already be a goal; it then becomes the first best target, with its wall
		// cost added.
		if ((gridNodes[startY][startX].flags & 4) != 0)
		{
			bestTarget = gridNodes[startY][startX];
			int wallCost = 0;
			if (bestTarget.col == areaLeft || bestTarget.col == areaLeft + areaWidth - 1
					|| bestTarget.row == areaTop || bestTarget.row == areaTop + areaHeight - 1)
			{
				// dn picks which side of the area the ring node lies on; the tile checked is the
				// neighbour at offset dn, read in the opposite direction. An open side (row 0
				// non-negative) or a missing tile costs 0; otherwise the cost above ringCost is
				// charged.
				int dn = 0;
				if (bestTarget.col == areaLeft)
				{
					dn = 1;
				} else if (bestTarget.row == areaTop)
				{
					dn = 2;
				} else if (bestTarget.col == areaLeft + areaWidth - 1)
				{
					dn = 3;
				}
				int modeIdx = 0;
				if (pathMode == 1)
				{
					modeIdx = 1;
				}
				Unit sideTile = tiles[bestTarget.row + GameScreen.directionOffsets[dn][1]][bestTarget.col + GameScreen.directionOffsets[dn][0]];
				if (sideTile == null)
				{
					wallCost = 0;
				} else if (sideTile.moveScores[0][(dn + 2) % 4] >= 0)
				{
					wallCost = 0;
				} else
				{
					wallCost = sideTile.moveScores[modeIdx][(dn + 2) % 4] - ringCost;
				}
			}
			bestCost = wallCost + bestTarget.cost;
		}

		// Nodes are taken in estimate order from the front of the ring buffer.
		while (queueSize > 0)
		{
			PathNode current = pathQueue[queueHead];
			queueHead = (queueHead + 1) % pathQueue.length;
			queueSize--;
			current.flags &= ~2;
			current.flags |= 1;
			// Only unreached nodes carry this cost, so nothing reachable is left.
			if (current.cost == Integer.MAX_VALUE)
			{
				break;
			}
			if ((current.flags & 4) != 0)
			{
				pending = true;
			}
			// Stops once a goal has been dequeued and the node being expanded costs at least as
			// much as the best goal so far.
			if (bestCost <= current.cost && pending)
			{
				break;
			}
			for (int dir = 0; dir < GameScreen.axisOffsets.length; dir++)
			{
				Unit curTile = tiles[current.row][current.col];
				if (curTile == null)
				{
					continue;
				}
				// In mode 0 a side blocked in row 0 cannot be left; the step cost always comes
				// from row 1, and a negative value there blocks the step in both modes.
				if (curTile.moveScores[0][GameScreen.directionOrder[dir]] < 0 && pathMode == 0)
				{
					continue;
				}
				int stepCost = curTile.moveScores[1][GameScreen.directionOrder[dir]];
				if (stepCost < 0)
				{
					continue;
				}
				int nx = current.col + GameScreen.axisOffsets[dir][0];
				int ny = current.row + GameScreen.axisOffsets[dir][1];
				// Changing direction costs one extra point: against the parent's direction, or on
				// the first step against startDirection when one is given (-1 means none).
				// Example: a straight step scored 10 costs 10, a turning one 11.
				if (current.parentCol != -1)
				{
					int dx1 = nx - current.col;
					int dx2 = current.col - current.parentCol;
					int dy1 = ny - current.row;
					int dy2 = current.row - current.parentRow;
					if (dx1 != dx2 || dy1 != dy2)
					{
						stepCost++;
					}
				} else if (startDirection != -1)
				{
					if (GameScreen.directionOrder[dir] != startDirection)
					{
						stepCost++;
					}
				}
				int neighbor = current.cost + stepCost;
				int h = 0;
				if (targetX != -1)
				{
					int hdx = nx - targetX;
					int hdy = ny - targetY;
					if (hdx < 0)
					{
						hdx = -hdx;
					}
					if (hdy < 0)
					{
						hdy = -hdy;
					}
					// Heuristic of 30 per cell of Manhattan distance; a cell 3 columns and 4 rows
					// from the target gets h = 30 * 7 = 210.
					h = (10 * (hdx + hdy)) * 3;
				}
				PathNode nextNode = gridNodes[ny][nx];
				// A node is updated whenever the new estimate is no worse; ties are accepted, and
				// nodes already dequeued (bit 1) can be queued again this way.
				if (neighbor + h > nextNode.estimate)
				{
					continue;
				}
				nextNode.parentCol = current.col;
				nextNode.parentRow = current.row;
				nextNode.cost = neighbor;
				nextNode.estimate = neighbor + h;
				// Goal nodes on a ring side are charged the wall cost above ringCost; the lowest
				// total so far decides bestTarget.
				if ((nextNode.flags & 4) != 0)
				{
					int netCost = 0;
					if (nextNode.col == areaLeft || nextNode.col == areaLeft + areaWidth - 1
							|| nextNode.row == areaTop || nextNode.row == areaTop + areaHeight - 1)
					{
						int dn = 0;
						if (nextNode.col == areaLeft)
						{
							dn = 1;
						} else if (nextNode.row == areaTop)
						{
							dn = 2;
						} else if (nextNode.col == areaLeft + areaWidth - 1)
						{
							dn = 3;
						}
						int modeIdx = 0;
						if (pathMode == 1)
						{
							modeIdx = 1;
						}
						Unit nb = tiles[nextNode.row + GameScreen.directionOffsets[dn][1]][nextNode.col + GameScreen.directionOffsets[dn][0]];
						if (nb != null)
						{
							if (nb.moveScores[0][(dn + 2) % 4] < 0)
							{
								netCost = nb.moveScores[modeIdx][(dn + 2) % 4] - ringCost;
							} else
							{
								netCost = 0;
							}
						} else
						{
							netCost = 0;
						}
					}
					int total = netCost + nextNode.cost;
					if (total < bestCost)
					{
						bestCost = total;
						bestTarget = nextNode;
					}
				}
				// Not yet queued: insertion sort from the back, shifting larger estimates one slot
				// toward the tail; equal estimates stay ahead, so ties are served first in, first
				// out.
				if ((nextNode.flags & 2) == 0)
				{
					int queueIndex;
					for (queueIndex = queueSize - 1; queueIndex >= 0; queueIndex--)
					{
						PathNode qn = pathQueue[(queueHead + queueIndex) % pathQueue.length];
						if (nextNode.estimate >= qn.estimate)
						{
							break;
						}
						pathQueue[(queueHead + queueIndex + 1) % pathQueue.length] = qn;
					}
					queueIndex = (queueHead + queueIndex + 1) % pathQueue.length;
					pathQueue[queueIndex] = nextNode;
					queueSize++;
					nextNode.flags |= 2;
				} else
				{
					// Already queued: find the first entry whose estimate is not below the new one
					// and the node's current slot, shift the entries between them back one slot
					// and put the node at the earlier position; the queue size stays the same.
					int queueIndex;
					for (queueIndex = 0; queueIndex < queueSize; queueIndex++)
					{
						PathNode qn = pathQueue[(queueHead + queueIndex) % pathQueue.length];
						if (nextNode.estimate <= qn.estimate)
						{
							break;
						}
					}
					int motion;
					for (motion = queueIndex; motion < queueSize; motion++)
					{
						PathNode qn = pathQueue[(queueHead + motion) % pathQueue.length];
						if (nextNode == qn)
						{
							break;
						}
					}
					motion--;
					while (motion >= queueIndex)
					{
						pathQueue[(queueHead + motion + 1) % pathQueue.length] = pathQueue[(queueHead + motion) % pathQueue.length];
						motion--;
					}
					pathQueue[(queueIndex + queueHead) % pathQueue.length] = nextNode;
				}
			}
		}
		goalCell[1] = -1;
		goalCell[0] = -1;
		if (bestTarget != null)
		{
			// Bit 8 marks the chosen goal node. goalCell receives its column and row, or -1 and -1 when
			// no goal was reached.
			bestTarget.flags |= 8;
			goalCell[0] = bestTarget.col;
			goalCell[1] = bestTarget.row;
		}
		return gridNodes;
	}

	/**
	 * Adds tile to every screen cell its drawn image may touch. The image rectangle, relative to
	 * the tile's pixel position, is the union of its pending-order shape (bit 0x10 set and not
	 * covered), its own shape, and for idle tiles the marker frames of each set order bit; tiles
	 * occupied by another unit contribute only the pending shape.
	 */
	private void registerInCells(Unit tile)
	{
		int registerRect[] = null;
		if (tile != null)
		{
			UnitDef def = tile.getUnitType();
			boolean covered = tile.isCovered();
			short tileClip[];
			if (!covered && (tile.flags & 0x10) != 0)
			{
				tileClip = gameData.tileKinds[tile.pendingOrder].getShape().getBounds(tile.pendingStep);
			} else
			{
				tileClip = null;
			}
			if (!tile.isOccupiedByOther())
			{
				if (covered)
				{
					tileClip = gameData.unionRect(tileClip, def.getShape().getBounds(tile.getStance()));
				} else
				{
					if ((tile.flags & 0xe) != 0)
					{
						tileClip = gameData.unionRect(tileClip, def.getShape().getBounds(tile.getStance()));
					}
					if (tile.isIdle())
					{
						// Only the first entry of each row is tested as a flag bit; the row index
						// i is the frame whose bounds are taken from gameSprites.sprites[49].
						int orderFlags[][] =
						{
						    {0x100, 0},
						    {0x20, 0},
						    {0x80, 1},
						    {0x40, 1},
						};
						for (int i = 0; i < orderFlags.length; i++)
						{
							if ((tile.flags & orderFlags[i][0]) != 0)
							{
								tileClip = gameData.unionRect(tileClip, gameData.gameSprites.sprites[49].getBounds(i));
							}
						}
					}
				}
			}
			if (tileClip == null)
			{
				registerRect = null;
			} else
			{
				short left = tileClip[0];
				short top = tileClip[1];
				int right = tileClip[0] + tileClip[2];
				int bottom = tileClip[3] + tileClip[1];
				// The rectangle is stretched to include the tile origin and to reach at least 44
				// pixels right and 21 down. Example: clip {-10, -40, 60, 50} gives clipWidth 60
				// and clipHeight 61; with pixelX - minX = 100 and pixelY - minY = 80, x1 is 90 and
				// y1 is 40, covering cells 2 to 3 across and 1 to 2 down, so tmpRegion is {2, 1,
				// 2, 2}.
				if (left > 0)
				{
					left = 0;
				}
				if (top > 0)
				{
					top = 0;
				}
				int clipWidth = (right < 44 ? 44 : right) - left;
				int clipHeight = (bottom < 21 ? 21 : bottom) - top;
				int x1 = left + tile.pixelX - minX;
				int y1 = top + tile.pixelY - minY;
				// Cell indexes are clamped into the cellBuckets grid, so an image partly off the
				// map still lands in edge cells and every tile lands in at least one cell.
				int cellLeft = GameScreen.clampInt(x1 / 44, 0, cellBuckets[0].length - 1);
				int cellTop = GameScreen.clampInt(y1 / 36, 0, cellBuckets.length - 1);
				int cellRight = GameScreen.clampInt((clipWidth + x1 - 1) / 44, 0, cellBuckets[0].length - 1);
				int cellBottom = GameScreen.clampInt((clipHeight + y1 - 1) / 36, 0, cellBuckets.length - 1);
				tmpRegion[0] = cellLeft;
				tmpRegion[1] = cellTop;
				tmpRegion[2] = GameScreen.maxOf(cellRight - cellLeft + 1, 1);
				tmpRegion[3] = GameScreen.maxOf(cellBottom - cellTop + 1, 1);
				registerRect = tmpRegion;
			}
		}
		if (registerRect != null)
		{
			for (int x = 0; x < registerRect[2]; x++)
			{
				for (int y = 0; y < registerRect[3]; y++)
				{
					cellBuckets[registerRect[1] + y][registerRect[0] + x].addElement(tile);
				}
			}
		}
	}

	/**
	 * Returns {x, y, width, height} in pixels covering the whole grid, from the screen positions
	 * of corner cells given by GameScreen; the top is raised 30 pixels for each layer above the
	 * first so stacked layers fit.
	 */
	private int[] computeViewRect(int cropLeft, int cropTop, int endCol, int endRow)
	{
		int x0 = GameScreen.cellScreenX((endCol + 1) / 2, endRow);
		int x1 = GameScreen.cellScreenX(endCol, 0);
		int y0 = GameScreen.cellScreenY(0, 0);
		int y1 = GameScreen.cellScreenY((endCol + 1) / 2, endRow - (getDefaultLayer() - 1) * 2);
		int maxHeight = (layers.length - 1) * 30;
		rectScratch[0] = x0 - 44;
		rectScratch[1] = y0 - maxHeight;
		rectScratch[2] = x1 + 22 - rectScratch[0];
		rectScratch[3] = y1 + 11 - rectScratch[1];
		return rectScratch;
	}

	/**
	 * Returns {MapUnit, Integer cost} pairs for the stationary units (flag 0x800000) a tile can
	 * connect to. If the tile belongs to a unit and has that flag itself, it lists the units whose
	 * attacker group for the tile's type contains that unit, with their attack score times 10.
	 * Otherwise it fills move costs from the tile and, for each unit, keeps the footprint cell
	 * with the lowest cost from findNearestUnit, pairing the unit at that cell with its cost.
	 */
	private Vector findSpritesForTile(Unit currentTile)
	{
		Vector results = new Vector();
		if (currentTile == null)
		{
			return results;
		}
		TileMap map = currentTile.map;
		StageGrid grid = map.layers[currentTile.layer];
		MapUnit attacker = currentTile.getTile();
		MapUnit infos[] = grid.getEntitiesOnStage(0x800000);
		Vector matches = new Vector();
		if (attacker != null && currentTile.hasFlag(0x800000))
		{
			int orderKind = currentTile.getTypeId();
			for (int j = 0; j < infos.length; j++)
			{
				if (infos[j].isBuilding())
				{
					continue;
				}
				MapUnit attackerList[][] = infos[j].getAttackerGroups();
				int index = -1;
				for (int i = 0; i < attackerList[orderKind].length; i++)
				{
					if (attackerList[orderKind][i] == attacker)
					{
						index = i;
						break;
					}
				}
				if (index != -1)
				{
					matches.addElement(new Object[]
					{
					    infos[j], new Integer(infos[j].getAttackScores()[orderKind][index] * 10)
					});
				}
			}
			return matches;
		}
		// nodes is the shared gridNodes grid; a search started before this loop ends would
		// overwrite the costs it reads.
		PathNode nodes[][] = map.fillMoveCosts(currentTile.layer, currentTile.column, currentTile.row);
		for (int i = 0; i < infos.length; i++)
		{
			if (infos[i].isBuilding())
			{
				continue;
			}
			int nearestDist = Integer.MAX_VALUE;
			Unit nearestTile = null;
			for (int j = 0; j < infos[i].tiles.length; j++)
			{
				for (int k = 0; k < infos[i].tiles[j].length; k++)
				{
					Unit tile = infos[i].tiles[j][k];
					Unit locationTile = GameScreen.findBestTile(tile.map, nodes, tile.layer, tile.column, tile.row);
					if (locationTile == null)
					{
						continue;
					}
					PathNode nearest = gameData.findNearestUnit(map, nodes, locationTile.layer, locationTile.column, locationTile.row, 0);
					if (nearest == null || nearest.cost >= nearestDist)
					{
						continue;
					}
					nearestDist = nearest.cost;
					nearestTile = locationTile;
				}
			}
			if (nearestTile != null)
			{
				matches.addElement(new Object[]
				{
				    nearestTile.getTile(), new Integer(nearestDist)
				});
			}
		}
		return matches;
	}

	/**
	 * Height in pixels of a stack of layers, 30 per layer; toPixelPos and computeViewRect use the
	 * same step.
	 */
	public static int toPixels(int worldHeight)
	{
		return worldHeight * 30;
	}

	/**
	 * Breadth-first fill from the start cell in rings: a cell first reached in ring n gets cost n
	 * * 10, and bit 1 marks a node as soon as it is queued so each is queued once. A step needs a
	 * non-negative score on the entered tile in the opposite direction; from the start tile, or a
	 * tile of the same unit as the start, the current tile's own score for the step's direction is
	 * used instead.
	 */
	private PathNode[][] fillMoveCosts(int layer, int startX, int startY)
	{
		Unit tiles[][] = getLayerTiles(layer);
		int width = getColumns();
		int height = getRows();
		if (gridNodes == null || gridNodes.length != height || gridNodes[0].length != width)
		{
			gridNodes = new PathNode[height][width];
		}
		PathNode nodes[][] = gridNodes;
		if (nodes[0][0] == null)
		{
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					nodes[y][x] = new PathNode(this, x, y);
				}
			}
		}
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				nodes[y][x].parentCol = -1;
				nodes[y][x].cost = Integer.MAX_VALUE;
				nodes[y][x].flags = 0;
			}
		}
		nodes[startY][startX].cost = 0;
		nodes[startY][startX].flags |= 1;
		queueHead = 0;
		pathQueue[queueHead] = nodes[startY][startX];
		queueSize = 1;
		Unit origin = tiles[startY][startX];
		MapUnit originBase = origin.getTile();
		int pathCost = 1;
		while (queueSize > 0)
		{
			// Snapshot of the current ring's size, so nodes queued during this pass wait for the
			// next ring and pathCost stays one value per ring.
			int queueCount = queueSize;
			for (int i = 0; i < queueCount; i++)
			{
				PathNode nearest = pathQueue[queueHead];
				queueHead = (queueHead + 1) % pathQueue.length;
				queueSize--;
				Unit curTile = tiles[nearest.row][nearest.col];
				if (curTile == null)
				{
					continue;
				}
				for (int dir = 0; dir < GameScreen.directionOffsets.length; dir++)
				{
					if (curTile.moveScores[0][dir] == -2)
					{
						continue;
					}
					int score;
					int nx = nearest.col + GameScreen.directionOffsets[dir][0];
					int ny = nearest.row + GameScreen.directionOffsets[dir][1];
					if (curTile != origin && (originBase == null || originBase != curTile.tile))
					{
						score = tiles[ny][nx].moveScores[0][(dir + 2) % 4];
					} else
					{
						score = curTile.moveScores[0][dir];
					}
					if (score < 0)
					{
						continue;
					}
					PathNode next = nodes[ny][nx];
					if ((next.flags & 1) != 0)
					{
						continue;
					}
					if (score != -1)
					{
						next.parentCol = nearest.col;
						next.parentRow = nearest.row;
						next.cost = pathCost * 10;
						next.flags |= 1;
						pathQueue[(queueHead + queueSize) % pathQueue.length] = next;
						queueSize++;
					} else
					{
						next.flags |= 1;
					}
				}
			}

			pathCost++;
			if (pathCost >= Integer.MAX_VALUE)
			{
				break;
			}
		}
		return nodes;
	}

	/**
	 * Rebuilds the per-kind and per-category sprite lists from sprites, reusing existing Vectors;
	 * sprites with kind or category -1 are left out. The list cache is emptied because its arrays
	 * were built from the old lists.
	 */
	private void rebuildSpriteLists()
	{
		if (loading)
		{
			return;
		}
		if (spritesByType == null)
		{
			spritesByType = new Vector[gameData.tileKinds.length];
		}
		for (int i = 0; i < spritesByType.length; i++)
		{
			if (spritesByType[i] == null)
			{
				spritesByType[i] = new Vector();
				continue;
			}
			spritesByType[i].removeAllElements();
		}
		for (int i = 0; i < sprites.size(); i++)
		{
			MapUnit sprite = (MapUnit)sprites.elementAt(i);
			int type = sprite.type.kind;
			if (type != -1)
			{
				spritesByType[type].addElement(sprite);
			}
		}
		if (spritesByGroup == null)
		{
			spritesByGroup = new Vector[64];
		}
		for (int i = 0; i < spritesByGroup.length; i++)
		{
			if (spritesByGroup[i] == null)
			{
				spritesByGroup[i] = new Vector();
				continue;
			}
			spritesByGroup[i].removeAllElements();
		}
		for (int i = 0; i < sprites.size(); i++)
		{
			MapUnit sprite = (MapUnit)sprites.elementAt(i);
			UnitDef type = sprite.type;
			if (type.category != -1)
			{
				spritesByGroup[type.category].addElement(sprite);
			}
		}
		cachedLists.removeAllElements();
	}

	/**
	 * rebuild calls this first, before neighbours and sprite lists are refreshed.
	 */
	private void updateAllTiles()
	{
		for (int i = 0; i < layers.length; i++)
		{
			Unit tiles[][] = layers[i].tiles;
			for (int j = 0; j < tiles.length; j++)
			{
				for (int k = 0; k < tiles[j].length; k++)
				{
					if (tiles[j][k] != null)
					{
						tiles[j][k].updateScores();
					}
				}
			}
		}
	}

	/**
	 * Chooses the frame for a tile of kind order at (x, y) from its four neighbours: 0 for an
	 * empty cell, -1 when the kind has no variant group. Each side whose neighbour, or that
	 * neighbour's pending order when selectable, is outside the same group sets bit dir; off-map
	 * sides always count as different. The result is mask - 1, or the group sprite's last frame
	 * when all sides match. Example: sides 0 and 2 differ, mask 5, result 4.
	 */
	public final int calcVariant(int layer, int x, int y, int order)
	{
		int result = 0;
		Unit tiles[][] = getLayerTiles(layer);
		if (tiles[y][x] != null)
		{
			UnitDef orderDef = gameData.tileKinds[order];
			if (orderDef.variantGroup == -1)
			{
				result = -1;
			} else
			{
				int mask = 0;
				for (int dir = 0; dir < GameScreen.directionOffsets.length; dir++)
				{
					int nx = x + GameScreen.directionOffsets[dir][0];
					int ny = y + GameScreen.directionOffsets[dir][1];
					int wanted = orderDef.variantGroup;
					int neighborGroup = -1;
					int pendingGroup = -1;
					if (isInBounds(layer, nx, ny))
					{
						Unit neighbor = tiles[ny][nx];
						if (neighbor == null)
						{
							neighborGroup = -1;
						} else
						{
							neighborGroup = neighbor.getUnitType().variantGroup;
						}
						if (neighbor != null && neighbor.isSelectable() && neighbor.pendingOrder != -1)
						{
							pendingGroup = gameData.tileKinds[neighbor.pendingOrder].variantGroup;
						} else
						{
							pendingGroup = -1;
						}
					}
					if (wanted != neighborGroup && wanted != pendingGroup)
					{
						mask |= 1 << dir;
					}
				}
				if (mask == 0)
				{
					int spriteId = gameData.tileKinds[orderDef.variantGroup].spriteId;
					// Sprite ids of 1000 and above index hullSprites, lower ones chipSprites, in
					// both cases at id % 1000.
					SpriteBank sprites = spriteId >= 1000 ? gameData.hullSprites : gameData.chipSprites;
					result = sprites.sprites[spriteId % 1000].getFrameCount() - 1;
				} else
				{
					result = mask - 1;
				}
			}
		}
		return result;
	}

	/**
	 * Maps a pixel position to a cell through toIsoCoords and returns that cell's base unit, or
	 * null off the grid or for an empty cell.
	 */
	public final Unit tileAt(int layer, float fx, float fy)
	{
		Unit result = null;
		int coords[] = toIsoCoords((int)fx, (int)fy);
		if (isInBounds(layer, coords[0], coords[1]))
		{
			Unit cell = layers[layer].tiles[coords[1]][coords[0]];
			if (cell != null)
			{
				result = cell.getBaseUnit();
			}
		}
		return result;
	}

	/**
	 * Like tileAt but returns the cell's own tile rather than its base unit.
	 */
	public final Unit tileAtChecked(int layer, float fx, float fy, boolean getOnly)
	{
		Unit result = null;
		int coords[] = toIsoCoords((int)fx, (int)fy);
		if (isInBounds(layer, coords[0], coords[1]))
		{
			Unit cell = layers[layer].tiles[coords[1]][coords[0]];
			if (cell != null)
			{
				result = cell;
			}
		}
		return result;
	}

	/**
	 * The kind's default variant becomes the stance.
	 */
	public final Unit placeTile(int orderGroup, int layer, int x, int y, boolean instant)
	{
		int orderVariant = orderGroup == -1 ? 0 : gameData.tileKinds[orderGroup].variant;
		return placeTileFull(orderGroup, layer, x, y, instant, orderVariant, false);
	}

	/**
	 * Places with an instant build and the given stance.
	 */
	public final Unit placeTileWithMode(int typeId, int layer, int x, int y, boolean instant, int stance)
	{
		return placeTileFull(typeId, layer, x, y, true, stance, false);
	}

	/**
	 * Sets cell (x, y) of a layer to kind orderGroup, creating the cell when missing, and returns
	 * it. Kinds with flag 0x200 become a MapUnit whose footprint extends up and left from (x, y);
	 * other kinds only change the cell's type. Adjacent kind-108 tiles are then adjusted for flags
	 * 0x2000000 and 0x4000000 and for kind 142; deleteTile undoes these adjustments.
	 */
	public final Unit placeTileFull(int orderGroup, int layer, int x, int y, boolean instant, int stance, boolean flag)
	{
		Unit tiles[][] = getLayerTiles(layer);
		if (tiles[y][x] == null)
		{
			tiles[y][x] = new Unit(this, layer, x, y);
			tiles[y][x].setType(0, 0);
		}
		UnitDef def = gameData.tileKinds[orderGroup];
		// Kind 27 takes stance 1 inside the layer's content area and 0 outside; kind 142 takes
		// stance 1 when the tile above is kind 108 with stance 10 or 11.
		if (orderGroup == 27)
		{
			StageGrid grid = layers[layer];
			stance = grid.isInsideContent(x, y) ? 1 : 0;
		}
		if (orderGroup == 142 && y - 1 >= 0)
		{
			Unit source = layers[layer].tiles[y - 1][x];
			if (source != null && source.getTypeId() == 108
					&& (source.getStance() == 10 || source.getStance() == 11))
			{
				stance = 1;
			}
		}
		Unit cur = tiles[y][x];
		if (def.hasFlag(0x200))
		{
			MapUnit buildTile = new MapUnit(this, cur.layer, cur.column, cur.row);
			buildTile.setType(def.kind, stance);
			buildTile.buildTicks = buildTile.buildTotal = def.buildTime;
			sprites.addElement(buildTile);
			updateSpriteList(buildTile);
			// Footprint example: width 3, height 2 placed at (10, 5) covers columns 8 to 10 and
			// rows 4 to 5, with slotMap[j][i] = tiles[4 + j][8 + i]. A cell already used by
			// another unit has that unit deleted first.
			Unit slotMap[][] = new Unit[def.height][def.width];
			for (int j = 0; j < slotMap.length; j++)
			{
				for (int i = 0; i < slotMap[j].length; i++)
				{
					int targetX = x - (def.width - 1) + i;
					int targetY = y - (def.height - 1) + j;
					if (tiles[targetY][targetX] == null)
					{
						tiles[targetY][targetX] = new Unit(this, layer, targetX, targetY);
						tiles[targetY][targetX].setType(0, 0);
					} else if (tiles[targetY][targetX].getTile() != null)
					{
						deleteTile(tiles[targetY][targetX], false);
					}
					Unit slot = tiles[targetY][targetX];
					slotMap[j][i] = slot;
					slot.setTile(buildTile);
				}
			}

			buildTile.tiles = slotMap;
			if (instant)
			{
				buildTile.buildTicks = 0;
			}
			// A finished building refreshes itself; one still under construction instead marks
			// stationary units' targets stale and, outside loading, updates scores on and around
			// its footprint.
			if (buildTile.buildTicks == 0)
			{
				buildTile.refresh(instant, flag);
			} else
			{
				MapUnit stationary[] = layers[buildTile.tile.layer].getEntitiesOnStage(0x800000);
				for (int i = 0; i < stationary.length; i++)
				{
					stationary[i].targetsStale = true;
				}
				if (!loading)
				{
					Unit first = buildTile.tiles[0][0];
					updateAround(first.layer, first.column, first.row, def.width, def.height);
				}
			}
			// Outside loading the new unit is appended to its lists directly instead of a full
			// rebuildSpriteLists, and the list cache is emptied.
			if (!loading)
			{
				spritesByType[def.kind].addElement(buildTile);
				if (def.category != -1)
				{
					spritesByGroup[def.category].addElement(buildTile);
				}
				cachedLists.removeAllElements();
			}
		} else
		{
			cur.setType(def.kind, stance);
			cur.updateOrders();
		}
		int col = cur.column - (def.width - 1);
		int row = cur.row - (def.height - 1);
		// Each kind-108 tile in the column left of the footprint, or in the row above it for flag
		// 0x4000000, saves its kind and stance as an order and switches stance; deleteTile replays
		// that order through executeOrders.
		if (def.hasFlag(0x2000000))
		{
			for (int i = 0; i < def.height; i++)
			{
				Unit source = tiles[row + i][col - 1];
				if (source != null && source.getTypeId() == 108 && source.canEnter())
				{
					source.addOrder(source.getTypeId(), source.getStance(), 0);
					source.setStance(4);
				}
			}
		}
		if (def.hasFlag(0x4000000))
		{
			for (int i = 0; i < def.width; i++)
			{
				Unit source = tiles[row - 1][col + i];
				if (source != null && source.getTypeId() == 108 && source.canEnter())
				{
					source.addOrder(source.getTypeId(), source.getStance(), 0);
					source.setStance(10);
				}
			}
		}
		// Kind 142 with stance 0 changes the kind-108 tile to the left of its anchor, any other
		// stance the one above.
		if (def.kind == 142)
		{
			Unit source;

			if (stance == 0)
			{
				col--;
				source = tiles[row][col];
				if (source != null && source.getTypeId() == 108)
				{
					source.setStance(36);
				}
			} else
			{
				source = tiles[row - 1][col];
				if (source != null && source.getTypeId() == 108)
				{
					source.setStance(37);
				}
			}
		}
		if (!loading && cur.isCovered())
		{
			cur.updateNeighbours();
		}
		dirty = true;
		return tiles[y][x];
	}

	/**
	 * Calls updateScores on the rectangle grown by one cell on each side, skipping its four
	 * corners and cells off the grid. Example: x 5, y 5, w 2, h 1 covers columns 4 to 7 and rows 4
	 * to 6 without (4,4), (7,4), (4,6) and (7,6).
	 */
	public final void updateAround(int layer, int x, int y, int w, int h)
	{
		x--;
		y--;
		w += 2;
		h += 2;
		Unit tiles[][] = layers[layer].tiles;
		for (int j = y; j < y + h; j++)
		{
			for (int i = x; i < x + w; i++)
			{
				if (j < 0 || tiles.length <= j || i < 0 || tiles[j].length <= i
						|| (j == y || j == (y + h) - 1) && (i == x || i == (x + w) - 1)
						|| tiles[j][i] == null)
				{
					continue;
				}
				tiles[j][i].updateScores();
			}
		}
	}

	/**
	 * Breadth-first fill like fillMoveCosts, but a step depends only on the current tile's own
	 * row-0 score for that direction, and the fill stops after maxCost - 1 rings. Example: maxCost
	 * 3 reaches cells at costs 10 and 20 only. Neighbours are not bounds-checked, so scores
	 * pointing off the grid must be negative.
	 */
	public final PathNode[][] floodFill(int layer, int startX, int startY, int maxCost, PathNode p[][])
	{
		Unit tiles[][] = getLayerTiles(layer);
		int width = getColumns();
		int height = getRows();
		if (gridNodes == null || gridNodes.length != height || gridNodes[0].length != width)
		{
			gridNodes = new PathNode[height][width];
		}
		PathNode nodes[][] = gridNodes;
		if (nodes[0][0] == null)
		{
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					nodes[y][x] = new PathNode(this, x, y);
				}
			}
		}
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				nodes[y][x].parentCol = -1;
				nodes[y][x].cost = Integer.MAX_VALUE;
				nodes[y][x].flags = 0;
			}
		}
		PathNode origin = nodes[startY][startX];
		origin.cost = 0;
		origin.flags |= 1;
		queueHead = 0;
		pathQueue[queueHead] = origin;
		queueSize = 1;
		int pathCost = 1;
		while (queueSize > 0)
		{
			int queueCount = queueSize;
			for (int i = 0; i < queueCount; i++)
			{
				PathNode nearest = pathQueue[queueHead];
				queueHead = (queueHead + 1) % pathQueue.length;
				queueSize--;
				for (int dir = 0; dir < GameScreen.directionOffsets.length; dir++)
				{
					int score = -1;
					if (tiles[nearest.row][nearest.col] != null)
					{
						score = tiles[nearest.row][nearest.col].moveScores[0][dir];
					}
					// Empty cells give -1 and are never left.
					if (score < 0)
					{
						continue;
					}
					int nx = nearest.col + GameScreen.directionOffsets[dir][0];
					int ny = nearest.row + GameScreen.directionOffsets[dir][1];
					PathNode next = nodes[ny][nx];
					if ((next.flags & 1) != 0)
					{
						continue;
					}
					if (score != -1)
					{
						next.parentCol = nearest.col;
						next.parentRow = nearest.row;
						next.cost = pathCost * 10;
						next.flags |= 1;
						pathQueue[(queueHead + queueSize) % pathQueue.length] = next;
						queueSize++;
					} else
					{
						next.flags |= 1;
					}
				}
			}

			pathCost++;
			if (pathCost >= maxCost)
			{
				break;
			}
		}
		return nodes;
	}

	/**
	 * Fills with no practical ring limit.
	 */
	public final PathNode[][] reachableNodes(int layer, int startX, int startY)
	{
		return floodFill(layer, startX, startY, Integer.MAX_VALUE, null);
	}

	/**
	 * pathFlag enables findPathRetry's second search in mode 1.
	 */
	public final PathNode[][] findPathWithFlag(int layer, int startX, int startY, int targetX, int targetY, int startDirection, boolean pathFlag)
	{
		return findPathRetry(layer, startX, startY, targetX, targetY, startDirection, pathFlag, null);
	}

	/**
	 * Finds connections between the stationary units near from and those near to. Units next to
	 * from become starts (flagged) and those next to to become goals (searchGoal);
	 * findMovableIndex then searches from each start. Each result is a Candidate of the start
	 * unit's tile, its cost from findSpritesForTile, and a side index.
	 */
	public final Vector findConnections(Unit from, Unit to)
	{
		Vector results = new Vector();
		if (from == null || to == null)
		{
			return results;
		}
		Vector starts = findSpritesForTile(from);
		if (starts.size() == 0)
		{
			return results;
		}
		Vector targets = findSpritesForTile(to);
		if (targets.size() == 0)
		{
			return results;
		}
		MapUnit stationary[] = from.map.getSpritesOfType(0x800000);
		for (int k = 0; k < stationary.length; k++)
		{
			// Clears the marks on all stationary units before and after the search.
			// findMovableIndex reads them as goal (searchGoal) and visited (flagged).
			stationary[k].searchGoal = false;
			stationary[k].flagged = false;
		}
		for (int i = 0; i < starts.size(); i++)
		{
			Object node[] = (Object[])starts.elementAt(i);
			((MapUnit)node[0]).flagged = true;
		}

		for (int i = 0; i < targets.size(); i++)
		{
			Object node[] = (Object[])targets.elementAt(i);
			((MapUnit)node[0]).searchGoal = true;
		}

		for (int i = 0; i < starts.size(); i++)
		{
			Object node[] = (Object[])starts.elementAt(i);
			MapUnit start = (MapUnit)node[0];
			int index = 0;
			while (true)
			{
				index = findMovableIndex(start, true, index);
				if (index == -1)
				{
					break;
				}
				// Kinds 116 and 117 can yield more than one connection: the scan resumes after
				// each hit, and the hit's column relative to the unit's first footprint cell
				// chooses side 0 for -1 and side 1 for 3, while other offsets add nothing. Other
				// kinds stop at the first hit.
				if (start.type.kind == 116 || start.type.kind == 117)
				{
					MapUnit dst = start.getAttackerList()[index];
					int dx = dst.tile.column - start.tiles[0][0].column;
					if (dx == -1)
					{
						results.addElement(new Candidate(start.tile, (Integer)node[1], 0));
					} else if (dx == 3)
					{
						results.addElement(new Candidate(start.tile, (Integer)node[1], 1));
					}
					index++;
				} else
				{
					results.addElement(new Candidate(start.tile, (Integer)node[1], 0));
					break;
				}
			}

		}

		for (int k = 0; k < stationary.length; k++)
		{
			stationary[k].searchGoal = false;
			stationary[k].flagged = false;
		}
		return results;
	}

	/**
	 * Adds or removes sprite so it is in visibleSprites exactly when isIdle() is true; calling it
	 * twice changes nothing.
	 */
	public final void updateSpriteList(MapUnit sprite)
	{
		int index = visibleSprites.indexOf(sprite);
		if (index == -1)
		{
			if (sprite.isIdle())
			{
				visibleSprites.addElement(sprite);
			}
		} else if (!sprite.isIdle())
		{
			visibleSprites.removeElementAt(index);
		}
	}

	public final void refreshTile(Unit tile)
	{
		deleteTile(tile, false);
	}

	/**
	 * Removes the unit or tile at tile, restores neighbouring kind-108 tiles changed by
	 * placeTileFull, and with fillEmpty places kind 26 on footprint cells left idle; kind 117 is
	 * never refilled. Outside loading it ends with refreshAll.
	 */
	public final void deleteTile(Unit tile, boolean fillEmpty)
	{
		if (tile == null)
		{
			return;
		}
		MapUnit base = tile.getTile();
		UnitDef def = tile.getUnitType();
		Unit tiles[][] = getLayerTiles(tile.layer);
		if (def.kind == 117)
		{
			fillEmpty = false;
		}
		int oldWidth = def.width;
		int oldHeight = def.height;
		int oldCol = tile.getBaseUnit().column;
		int oldRow = tile.getBaseUnit().row;
		int oldLayer = tile.layer;
		Unit origin = base == null ? tile : base.tile;
		int col = origin.column - (def.width - 1);
		int row = origin.row - (def.height - 1);
		if (def.hasFlag(0x2000000))
		{
			for (int i = 0; i < def.height; i++)
			{
				Unit source = tiles[row + i][col - 1];
				if (source != null && source.getTypeId() == 108 && source.canEnter())
				{
					source.executeOrders(false);
				}
			}
		}
		if (def.hasFlag(0x4000000))
		{
			for (int i = 0; i < def.width; i++)
			{
				Unit source = tiles[row - 1][col + i];
				if (source != null && source.getTypeId() == 108 && source.canEnter())
				{
					source.executeOrders(false);
				}
			}
		}
		if (def.kind == 142)
		{
			if (origin.getStance() == 0)
			{
				Unit source = tiles[row][col - 1];
				if (source != null && source.getTypeId() == 108)
				{
					source.setStance(7);
				}
			} else
			{
				Unit source = tiles[row - 1][col];
				if (source != null && source.getTypeId() == 108)
				{
					source.setStance(0xb);
				}
			}
		}
		if (base != null)
		{
			base.remove();
		} else
		{
			origin.executeNow();
		}
		if (fillEmpty)
		{
			// Walks up and left from the old anchor; a 2 by 2 unit anchored at (10, 5) visits
			// (10,5), (10,4), (9,5) and (9,4).
			for (int rx = 0; rx < oldWidth; rx++)
			{
				for (int ry = 0; ry < oldHeight; ry++)
				{
					int ix = oldCol - rx;
					int iy = oldRow - ry;
					if (tiles[iy][ix].isIdle())
					{
						placeTile(26, oldLayer, ix, iy, true);
					}
				}
			}
		}
		if (!loading)
		{
			refreshAll();
		}
	}

	/**
	 * Converts a pixel position to a cell column and row. The 2200 and 1100 terms raise the
	 * dividends by exactly 100 cells (2200 / 22 and 1100 / 11), which are subtracted after the
	 * division. Example: (0, 22) gives 2222 and 1133, then 101 and 103, then column 0 and row 1.
	 * The result is the shared tmpPoint array.
	 */
	public final int[] toIsoCoords(int ix, int iy)
	{
		tmpPoint[0] = (iy * 22) / 11 + ix - 22 + 2200;
		tmpPoint[1] = iy - (ix * 11) / 22 + 11 + 1100;
		tmpPoint[0] = (tmpPoint[0] / 22 - 100) / 2;
		tmpPoint[1] = (tmpPoint[1] / 11 - 100) / 2;
		return tmpPoint;
	}

	/**
	 * Returns a one-row strip just below the content area of layer, inset one column on each side,
	 * as {x, y, width, 1}; null for the top layer. Example: contentLeft 2 and contentRight 9 give
	 * x 3 and width 6.
	 */
	public final int[] getLayerRect(int layer)
	{
		StageGrid grid = layers[layer];
		layerRectA[3] = layerRectA[2] = layerRectA[1] = layerRectA[0] = 0;
		if (layer == layers.length - 1)
		{
			return null;
		}
		layerRectA[0] = grid.contentLeft + 1;
		layerRectA[1] = grid.contentBottom + 1;
		layerRectA[2] = ((grid.contentRight - grid.contentLeft) + 1) - 2;
		layerRectA[3] = 1;
		return layerRectA;
	}

	/**
	 * Builds the map from a packed description: a byte layer count, byte width and byte height,
	 * then each layer's data read from the top layer down. Variant 0 keeps exactly the stored
	 * layer count; other variants always use four layers, the extra ones created empty. Every
	 * stored tile is then re-placed, single-cell kinds before multi-cell ones, and rebuild runs.
	 * Any throwable, checked or not, is rethrown unchanged through sneakyThrow.
	 */
	public final void loadFromBytes(byte buffer[])
	{
		try
		{
			loading = true;
			ByteArrayInputStream input = null;
			try
			{
				input = new ByteArrayInputStream(buffer);
				int layerCount = DataStreams.readByte(input);
				byte width = DataStreams.readByte(input);
				byte height = DataStreams.readByte(input);
				if (variant == 0)
				{
					layers = new StageGrid[layerCount];
				} else
				{
					layers = new StageGrid[4];
				}
				for (int j = 0; j < layerCount; j++)
				{
					layers[j] = new StageGrid(this, j);
				}

				for (int j = layerCount - 1; j >= 0; j--)
				{
					layers[j].load(input, width, height);
				}

				for (int j = layerCount; j < layers.length; j++)
				{
					layers[j] = new StageGrid(this, j, width, height);
				}
			} catch (Throwable throwable)
			{
				// loading is cleared before rethrowing so the map is not left in loading mode.
				if (input != null)
				{
					input.close();
				}
				loading = false;
				throw throwable;
			}
			input.close();
			loading = false;

			// Effects belonging to the previous map are dropped from this map's lists.
			effects = new Vector();
			for (int j = 0; j < effectsByLayer.length; j++)
			{
				effectsByLayer[j] = new Vector();
			}
			// Loading is set again so the placements below skip list and neighbour updates;
			// rebuild recreates them afterwards.
			loading = true;
			try
			{
				sprites = new Vector();
				visibleSprites = new Vector();
				pendingRemovals = new Vector();
				// single-cell tiles first, then multi-cell ones
				for (int z = 0; z < layers.length; z++)
				{
					Unit tiles[][] = layers[z].tiles;
					for (int y = 0; y < tiles.length; y++)
					{
						for (int x = 0; x < tiles[y].length; x++)
						{
							Unit tile = tiles[y][x];
							if (tile == null)
							{
								continue;
							}
							UnitDef def = tile.resolveUnitType(false);
							if (def.width == 1 && def.height == 1)
							{
								// Each tile is re-placed instantly with its own kind and stance,
								// so multi-cell kinds get their MapUnit and footprint.
								placeTileWithMode(def.kind, tile.layer, x, y, true, tile.getStance());
							}
						}
					}
				}

				for (int z = 0; z < layers.length; z++)
				{
					Unit tiles[][] = layers[z].tiles;
					for (int y = 0; y < tiles.length; y++)
					{
						for (int x = 0; x < tiles[y].length; x++)
						{
							Unit tile = tiles[y][x];
							if (tile == null)
							{
								continue;
							}
							UnitDef def = tile.resolveUnitType(false);
							if (def != null && (def.width > 1 || def.height > 1))
							{
								placeTileWithMode(def.kind, tile.layer, x, y, true, tile.getStance());
							}
						}
					}
				}
			} finally
			{
				loading = false;
			}
			for (int i = 0; i < layers.length; i++)
			{
				layers[i].computeVisibleBounds();
			}

			rebuild();
		} catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Reads the stream written by save, in the same order: per layer its dimensions, a
	 * length-prefixed presence bitmap, one state record per present cell and the bounds; then
	 * sprites, spawnTable, revision and regionData. Sprite links are collected in pendingSprites
	 * and resolved by flushPending, which also runs rebuild; load itself does not.
	 */
	public final void load(InputStream input)
	{
		try
		{
			loading = true;
			layers = new StageGrid[DataStreams.readByte(input)];
			for (int j = 0; j < layers.length; j++)
			{
				layers[j] = new StageGrid(this, j);
				StageGrid grid = layers[j];
				int size[] = new int[2];
				// Width is stored first, then height; size holds them as {rows, columns}.
				size[1] = DataStreams.readByte(input);
				size[0] = DataStreams.readByte(input);
				grid.tiles = new Unit[size[0]][size[1]];
				byte presence[] = DataStreams.readLengthPrefixed(input, true);
				int idx = 0;
				for (int y = 0; y < grid.tiles.length; y++)
				{
					for (int x = 0; x < grid.tiles[y].length; x++)
					{
						// Bit idx % 8 of byte idx / 8, with idx counting cells row by row.
						// Example: with 10 columns, cell (3, 1) is idx 13, bit 5 of byte 1.
						byte flag = presence[idx / 8];
						int mask = (1 << idx % 8);
						if ((flag & mask) != 0)
						{
							grid.tiles[y][x] = new Unit(grid.owner, grid.stageIndex, x, y);
							grid.tiles[y][x].readState(input);
						}
						idx++;
					}

				}

				grid.minX = DataStreams.readInt(input);
				grid.minY = DataStreams.readInt(input);
				grid.maxX = DataStreams.readInt(input);
				grid.maxY = DataStreams.readInt(input);
				grid.left = DataStreams.readInt(input);
				grid.top = DataStreams.readInt(input);
				grid.right = DataStreams.readInt(input);
				grid.bottom = DataStreams.readInt(input);
				grid.contentLeft = DataStreams.readInt(input);
				grid.contentTop = DataStreams.readInt(input);
				grid.contentRight = DataStreams.readInt(input);
				grid.contentBottom = DataStreams.readInt(input);
				if (grid.owner.variant == 0)
				{
					int rowCount = DataStreams.readByte(input);
					grid.rowBounds = new int[rowCount][2];
					for (int y = 0; y < grid.rowBounds.length; y++)
					{
						grid.rowBounds[y][0] = DataStreams.readByte(input);
						grid.rowBounds[y][1] = DataStreams.readByte(input);
					}

					grid.startRow = DataStreams.readInt(input);
				}
			}

			sprites = new Vector();
			visibleSprites = new Vector();
			pendingRemovals = new Vector();
			pendingSprites = new Vector();
			int count = DataStreams.readShort(input);
			for (int j = 0; j < count; j++)
			{
				MapUnit sprite = new MapUnit(this);
				sprite.load(input, pendingSprites);
				sprites.addElement(sprite);
			}

			spawnTable = new int[DataStreams.readByte(input)][3];
			for (int j = 0; j < spawnTable.length; j++)
			{
				for (int i = 0; i < spawnTable[j].length; i++)
				{
					spawnTable[j][i] = DataStreams.readByte(input);
				}

			}

			revision = DataStreams.readInt(input);
			regionData = new int[DataStreams.readInt(input)][];
			for (int i = 0; i < regionData.length; i++)
			{
				int dataCount = DataStreams.readInt(input);
				regionData[i] = new int[dataCount];
				for (int j = 0; j < regionData[i].length; j++)
				{
					regionData[i][j] = DataStreams.readInt(input);
				}

			}
		} finally
		{
			loading = false;
		}
	}

	/**
	 * Writes the format load reads. Layer count, grid width and height, row bounds and spawnTable
	 * values are written as single bytes and the sprite count as a short, so larger values do not
	 * round-trip. A null regionData is written as an empty list.
	 */
	public final void save(OutputStream output)
	    throws IOException
	{
		DataStreams.writeByte(output, (byte)layers.length);
		for (int i = 0; i < layers.length; i++)
		{
			StageGrid grid = layers[i];
			byte presence[] = new byte[(grid.tiles.length * grid.tiles[0].length + 7) / 8];
			int idx = 0;
			for (int y = 0; y < grid.tiles.length; y++)
			{
				for (int x = 0; x < grid.tiles[y].length; x++)
				{
					if (grid.tiles[y][x] != null)
					{
						presence[idx / 8] |= 1 << idx % 8;
					}
					idx++;
				}

			}

			DataStreams.writeByte(output, (byte)grid.tiles[0].length);
			DataStreams.writeByte(output, (byte)grid.tiles.length);
			DataStreams.writeBytesWithLength(output, presence, true);
			for (int y = 0; y < grid.tiles.length; y++)
			{
				for (int x = 0; x < grid.tiles[y].length; x++)
				{
					if (grid.tiles[y][x] != null)
					{
						grid.tiles[y][x].writeState(output);
					}
				}

			}

			DataStreams.writeInt(output, grid.minX);
			DataStreams.writeInt(output, grid.minY);
			DataStreams.writeInt(output, grid.maxX);
			DataStreams.writeInt(output, grid.maxY);
			DataStreams.writeInt(output, grid.left);
			DataStreams.writeInt(output, grid.top);
			DataStreams.writeInt(output, grid.right);
			DataStreams.writeInt(output, grid.bottom);
			DataStreams.writeInt(output, grid.contentLeft);
			DataStreams.writeInt(output, grid.contentTop);
			DataStreams.writeInt(output, grid.contentRight);
			DataStreams.writeInt(output, grid.contentBottom);
			if (grid.owner.variant == 0)
			{
				DataStreams.writeByte(output, (byte)grid.rowBounds.length);
				for (int j = 0; j < grid.rowBounds.length; j++)
				{
					DataStreams.writeByte(output, (byte)grid.rowBounds[j][0]);
					DataStreams.writeByte(output, (byte)grid.rowBounds[j][1]);
				}

				DataStreams.writeInt(output, grid.startRow);
			}
		}

		DataStreams.writeShort(output, (short)sprites.size());
		for (int j = 0; j < sprites.size(); j++)
		{
			MapUnit sprite = (MapUnit)sprites.elementAt(j);
			sprite.save(output);
		}

		DataStreams.writeByte(output, (byte)spawnTable.length);
		for (int j = 0; j < spawnTable.length; j++)
		{
			for (int i = 0; i < spawnTable[j].length; i++)
			{
				DataStreams.writeByte(output, (byte)spawnTable[j][i]);
			}

		}

		DataStreams.writeInt(output, revision);
		if (regionData == null)
		{
			DataStreams.writeInt(output, 0);
		} else
		{
			DataStreams.writeInt(output, regionData.length);
			for (int i = 0; i < regionData.length; i++)
			{
				DataStreams.writeInt(output, regionData[i].length);
				for (int j = 0; j < regionData[i].length; j++)
				{
					DataStreams.writeInt(output, regionData[i][j]);
				}

			}

		}
	}

	/**
	 * Recomputes all derived state after the tiles change: draw buckets, tile scores and
	 * neighbours, sprite lists, pixel bounds, pending-order variants, threat values and
	 * visibleSprites, then resets the map view cache. Sprite lists must be rebuilt before
	 * clearSpriteFlags, which reads them through getSpritesOfType.
	 */
	public final void rebuild()
	{
		pendingRemovals = new Vector();
		tileBuckets = new Vector[getRows()][getColumns()];
		for (int i = 0; i < tileBuckets.length; i++)
		{
			for (int j = 0; j < tileBuckets[i].length; j++)
			{
				tileBuckets[i][j] = new Vector();
			}
		}

		updateAllTiles();
		clearAllTiles();
		rebuildSpriteLists();
		clearSpriteFlags();
		int cropLeft = 0, cropTop = 0;
		int endCol = getColumns() - 1;
		int endRow = getRows() - 1;
		int result[] = computeViewRect(cropLeft, cropTop, endCol, endRow);
		minX = result[0];
		minY = result[1];
		maxX = result[2];
		maxY = result[3];
		// The pixel extent is then set to that of a 15 by 41 cell grid; the top edge moves by the
		// height difference so the bottom edge stays in place, while the left edge stays fixed.
		result = computeViewRect(0, 0, 14, 40);
		int diffW = result[2] - maxX;
		int diffH = result[3] - maxY;
		maxX += diffW;
		minY -= diffH;
		maxY += diffH;
		// Aligns the left edge to the 44-pixel screen cells and widens by the same amount.
		// Example: minX -100 gives mod 12, so minX becomes -132 and the width grows by 32.
		int mod = Math.abs(minX) % 44;
		minX -= 44 - mod;
		maxX += 44 - mod;

		dirty = true;
		for (int i = 0; i < layers.length; i++)
		{
			for (int j = 0; j < layers[i].tiles.length; j++)
			{
				for (int k = 0; k < layers[i].tiles[j].length; k++)
				{
					Unit cur = layers[i].tiles[j][k];
					if (cur != null)
					{
						// Pending kind 27 gets step 1 inside the content area and 0 outside,
						// matching placeTileFull's stance rule.
						if (cur.pendingOrder == 27)
						{
							StageGrid grid = layers[cur.layer];
							if (grid.isInsideContent(k, j))
							{
								cur.pendingStep = 1;
							} else
							{
								cur.pendingStep = 0;
							}
						}
						if (cur.pendingOrder != -1)
						{
							UnitDef previewDef = gameData.tileKinds[cur.pendingOrder];
							// Pending kinds with flag 0x40 are replaced by their variant group
							// with the frame from calcVariant; kinds without a group only get step
							// 0.
							if (previewDef.hasFlag(0x40))
							{
								int ghostVariant = calcVariant(i, k, j, cur.pendingOrder);
								if (ghostVariant == -1)
								{
									cur.pendingStep = 0;
								} else
								{
									cur.pendingOrder = (short)gameData.tileKinds[cur.pendingOrder].variantGroup;
									cur.pendingStep = (short)ghostVariant;
								}
							}
						}
					}
				}

			}

		}

		for (int i = 0; i < layers.length; i++)
		{
			for (int j = 0; j < layers[i].tiles.length; j++)
			{
				for (int k = 0; k < layers[i].tiles[j].length; k++)
				{
					Unit cur = layers[i].tiles[j][k];
					if (cur != null && !cur.isIdle())
					{
						cur.computeThreat();
					}
				}

			}

		}

		for (int i = 0; i < sprites.size(); i++)
		{
			MapUnit sprite = (MapUnit)sprites.elementAt(i);
			sprite.refreshUpgrades(true);
			sprite.effectTarget = -1;
			sprite.pendingKind = -1;
		}

		visibleSprites = new Vector();
		for (int i = 0; i < sprites.size(); i++)
		{
			MapUnit sprite = (MapUnit)sprites.elementAt(i);
			if (sprite.isIdle())
			{
				visibleSprites.addElement(sprite);
			}
		}

		if (variant == 1)
		{
			fixedTable = new int[]
			{
			    2, 11, 4, 33
			};
		}
		gameData.mapView.resetCache();
	}

	/**
	 * Dimensions come from layer 0; loadFromBytes and insertLayer create every layer with that
	 * size. getColumns returns 0 for a layer with no rows.
	 */
	public final int getColumns()
	{
		Unit tiles[][] = getLayerTiles(0);
		return tiles.length > 0 ? tiles[0].length : 0;
	}

	/**
	 * Returns the first sprite of kind typeKind whose extraRange equals subKind, or null.
	 */
	public final MapUnit findSpriteById(int typeKind, int subKind)
	{
		MapUnit result = null;
		for (int i = 0; i < spritesByType[typeKind].size(); i++)
		{
			MapUnit current = (MapUnit)spritesByType[typeKind].elementAt(i);
			if (current.extraRange == subKind)
			{
				result = current;
				break;
			}
		}

		return result;
	}

	/**
	 * Tests against the layer's stored minX..maxX and minY..maxY bounds, inclusive, unlike
	 * isInBounds, which tests the array size.
	 */
	public final boolean isInLayer(int layer, int x, int y)
	{
		boolean result = false;
		if (layer >= 0 && layers.length > layer)
		{
			StageGrid grid = layers[layer];
			if (grid.minY <= y && y <= grid.maxY && grid.minX <= x && x <= grid.maxX)
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Above the default layer: for the top layer a strip just below its outer bounds, otherwise
	 * the strip from getLayerRect(layer - 1), which is never the top layer here and so never null.
	 * At or below the default layer: the single cell at spawnTable[0] entries 1 and 2.
	 */
	public final int[] getLayerRectFor(int layer)
	{
		StageGrid grid = layers[layer];
		layerRectB[3] = layerRectB[2] = layerRectB[1] = layerRectB[0] = 0;
		if (layer > getDefaultLayer())
		{
			if (layer == layers.length - 1)
			{
				layerRectB[0] = grid.left + 1;
				layerRectB[1] = grid.bottom + 1;
				layerRectB[2] = ((grid.right - grid.left) + 1) - 2;
				layerRectB[3] = 1;
			} else
			{
				int rect[] = getLayerRect(layer - 1);
				layerRectB[0] = rect[0];
				layerRectB[1] = rect[1];
				layerRectB[2] = rect[2];
				layerRectB[3] = 1;
			}
		} else
		{
			layerRectB[0] = spawnTable[0][1];
			layerRectB[1] = spawnTable[0][2];
			layerRectB[2] = 1;
			layerRectB[3] = 1;
		}
		return layerRectB;
	}

	public final int getRows()
	{
		Unit tiles[][] = getLayerTiles(0);
		return tiles.length;
	}

	public final Unit findTileBySprite(int typeKind, int subKind)
	{
		Unit result = null;
		for (int i = 0; i < spritesByType[typeKind].size(); i++)
		{
			MapUnit current = (MapUnit)spritesByType[typeKind].elementAt(i);
			if (current.extraRange == subKind)
			{
				result = current.tile;
				break;
			}
		}

		return result;
	}

	public final boolean isInBounds(int layer, int x, int y)
	{
		boolean result = false;
		Unit tiles[][] = getLayerTiles(layer);
		if (tiles != null && y >= 0 && y < tiles.length && x >= 0
				&& x < tiles[y].length)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Returns every sprite whose kind's UnitDef has flag kind, caching the array per flag value in
	 * cachedLists. The same array object is returned to every caller until the cache is emptied.
	 */
	public final MapUnit[] getSpritesOfType(int kind)
	{
		MapUnit results[] = null;
		for (int i = 0; i < cachedLists.size(); i++)
		{
			Object pair[] = (Object[])cachedLists.elementAt(i);
			if (((Integer)pair[0]).intValue() == kind)
			{
				results = (MapUnit[])pair[1];
				return results;
			}
		}

		Vector buffer = new Vector();
		for (int i = 0; i < gameData.tileKinds.length; i++)
		{
			if (gameData.tileKinds[i] == null || !gameData.tileKinds[i].hasFlag(kind))
			{
				continue;
			}
			for (int j = 0; j < spritesByType[i].size(); j++)
			{
				buffer.addElement(spritesByType[i].elementAt(j));
			}

		}

		results = GameScreen.toUnitArray(buffer);
		cachedLists.addElement(new Object[]
		{
		    new Integer(kind), results
		});
		return results;
	}

	/**
	 * Called after load: resolves each sprite's links from pendingSprites, then runs rebuild.
	 */
	public final void flushPending()
	{
		for (int i = 0; i < layers.length; i++)
		{
			StageGrid grid = layers[i];
			for (int j = 0; j < grid.tiles.length; j++)
			{
				for (int k = 0; k < grid.tiles[j].length; k++)
				{
					if (grid.tiles[j][k] == null)
					{
						continue;
					}
					Unit.noop();
				}

			}

		}

		for (int i = 0; i < sprites.size(); i++)
		{
			MapUnit sprite = (MapUnit)sprites.elementAt(i);
			sprite.loadLinked(pendingSprites);
		}

		rebuild();
	}

	/**
	 * Pixel origin of cell (tx, ty) raised 30 pixels per layer; the result is the shared tmpCell
	 * array.
	 */
	public final int[] toPixelPos(int layer, int tx, int ty)
	{
		int pos[] = gameData.cellOrigin(tx, ty);
		tmpCell[0] = pos[0];
		tmpCell[1] = pos[1] - layer * 30;
		return tmpCell;
	}

	public final MapUnit[] getGroupSprites(int group)
	{
		return GameScreen.toUnitArray(spritesByGroup[group]);
	}

	public final void clearListCache()
	{
		cachedLists.removeAllElements();
	}

	/**
	 * The layer index comes from game record slot 37, the slot computeDrawOrder also treats as the
	 * current layer.
	 */
	public final Unit[][] getCurrentLayer()
	{
		return getLayerTiles(gameData.gameRecord.ints[37]);
	}

	public final Unit[][] getLayerTiles(int layer)
	{
		return layer >= 0 && layers.length > layer ? layers[layer].tiles : null;
	}

	/**
	 * Decides per frame which tiles are drawn and in what order. Pass one clears all flags and
	 * walks layers from the top down, setting draw bits and queueing tiles into tileBuckets; pass
	 * two turns the buckets into cellTiles; pass three orders each layer's tiles topologically
	 * into renderTiles. Each pass's time goes into gameData.timings[0..2]. rebuild must have run
	 * so tileBuckets exists.
	 */
	public final void computeDrawOrder()
	{
		for (int i = 0; i < layers.length; i++)
		{
			StageGrid grid = layers[i];
			for (int j = 0; j < grid.tiles.length; j++)
			{
				for (int k = 0; k < grid.tiles[j].length; k++)
				{
					if (grid.tiles[j][k] != null)
					{
						grid.tiles[j][k].flags = 0;
					}
				}
			}
		}
		long flagStart = System.currentTimeMillis();
		int viewMode = gameData.gameRecord.ints[45];
		// Top down: reveal steps on a higher layer set flags on lower tiles before their own layer
		// is processed, and the tile.flags == 0 test below then leaves those flags in place.
		for (int layer = layers.length - 1; layer >= 0; layer--)
		{
			// Except in view modes 3 and 4 (record slot 45), variants other than 0 mark every
			// non-idle tile for drawing without per-layer rules.
			if (variant != 0 && viewMode != 3 && viewMode != 4)
			{
				Unit tiles[][] = layers[layer].tiles;
				for (int row = 0; row < tiles.length; row++)
				{
					for (int col = 0; col < tiles[row].length; col++)
					{
						Unit tile = tiles[row][col];
						if (tile != null && !tile.isIdle())
						{
							if (tile.isSelectable() && tile.pendingOrder != -1 && tile.pendingOrder != 126)
							{
								tile.flags |= 0x10;
							}
							if (variant == 1)
							{
								tile.flags |= 0x200;
							}
							if (!tile.isOccupiedByOther())
							{
								tile.flags |= 2;
							}
							if (tile.flags != 0)
							{
								queueTile(tile, col, row);
							}
							tile.flags |= 0x401;
						}
					}
				}
			} else
			{
				boolean seeThrough = gameData.gameRecord.ints[10] == 1;
				int currentLayer = gameData.gameRecord.ints[37];
				boolean wallsDown = gameData.gameRecord.ints[56] != 0;
				StageGrid grid = layers[layer];
				Unit tiles[][] = grid.tiles;
				int ground = getDefaultLayer();
				for (int row = 0; row < tiles.length; row++)
				{
					for (int col = 0; col < tiles[row].length; col++)
					{
						Unit tile = tiles[row][col];
						if (tile == null)
						{
							continue;
						}
						boolean forced = false;
						// Only tiles not already marked from a layer above are classified here;
						// the rules depend on whether the layer is above, at or below the current
						// layer and on the ground layer.
						if (tile.flags == 0)
						{
							boolean enterable = tile.canEnter();
							if (variant == 1)
							{
								if (!tile.hasFlag(2) && !enterable)
								{
									tile.flags |= 3;
								} else
								{
									tile.flags |= 5;
								}
							} else if (currentLayer < layer)
							{
								if (enterable)
								{
									tile.flags |= 4;
								}
							} else if (currentLayer == layer)
							{
								if (enterable)
								{
									tile.flags |= 4;
								}
								if (tile.hasFlag(0x100000) && !tile.hasFlag(0x200000))
								{
									forced = true;
								} else if (!tile.hasFlag(2))
								{
									tile.flags |= 3;
								} else if (tile.getTypeId() != 1 || tile.getStance() % 2 != 0)
								{
									tile.flags |= 5;
								} else
								{
									tile.flags |= 3;
								}
							} else if (layer < ground)
							{
								if (!enterable)
								{
									tile.flags |= 4;
								}
							} else if (tile.hasFlag(0x100000))
							{
								if (enterable)
								{
									forced = true;
								} else if (tile.getTypeId() != 115 || tile.getStance() != 0 || !seeThrough)
								{
									tile.flags |= 5;
								} else
								{
									tile.flags |= 3;
								}
							} else if (tileBuckets[row][col].size() == 0 && ground <= layer)
							{
								if (tile.hasFlag(2) || enterable || tile.isIdle())
								{
									tile.flags |= 5;
								} else
								{
									tile.flags |= 3;
								}
							}
						}
						// Adjusts the bits of every marked, non-idle tile: see-through mode (slot
						// 10) and walls-down mode (slot 56) clear or swap bits, and tiles covered
						// by another unit lose bits 2, 4 and 8 after being queued.
						if ((tile.flags != 0 || forced) && !tile.isIdle())
						{
							if (!seeThrough && tile.isElevated() && tile.layer < currentLayer)
							{
								tile.flags = BitOps.andNotShort(tile.flags, (short)1);
							}
							if (!seeThrough && (tile.flags & 8) != 0)
							{
								tile.flags = (short)(BitOps.andNotInt(tile.flags, 9) | 4);
							}
							if (wallsDown && (tile.flags & 4) != 0)
							{
								tile.flags = (short)(BitOps.andNotShort(tile.flags, (short)4) | 2);
							}
							if (!tile.isOccupiedByOther())
							{
								if ((tile.flags & 8) != 0)
								{
									tile.flags = (short)BitOps.andNotInt(tile.flags, 6);
								}
								if ((tile.flags & 4) != 0)
								{
									tile.flags = BitOps.andNotShort(tile.flags, (short)2);
								}
							}
							if (tile.isSelectable() && tile.pendingOrder != -1 && tile.pendingOrder != 126
									&& (tile.getTypeId() != 142 || currentLayer >= layer))
							{
								tile.flags |= 0x10;
							}
							if (currentLayer == layer && (tile.flags & 1) != 0)
							{
								tile.flags |= 0x400;
							}
							if (tile.flags != 0 && !tile.ready)
							{
								queueTile(tile, col, row);
							}
							if (tile.isOccupiedByOther())
							{
								tile.flags = BitOps.andNotShort(tile.flags, (short)14);
							}
						}
						// Side bits and lower-layer reveal run only on a variant 0 map, for tiles
						// with flag 0x400000 inside their row's bounds, on layers from ground up
						// to the current one, never layer 0.
						if (variant != 1 && tile.flags != 0 && tile.hasFlag(0x400000)
								&& (grid.owner.variant == 0 && grid.rowBounds[row][0] <= col && col <= grid.rowBounds[row][1])
								&& layer != 0 && currentLayer >= layer && layer >= ground)
						{
							if (tile.hasFlag(0x400000))
							{
								for (int side = 0; side < sideFlagOffsets.length; side++)
								{
									int nx = tile.column + sideFlagOffsets[side][0];
									int ny = tile.row + sideFlagOffsets[side][1];
									if (isInBounds(layer, nx, ny))
									{
										Unit neighbor = tiles[ny][nx];
										if (neighbor != null && !neighbor.hasFlag(0x400000))
										{
											int kind = neighbor.getTypeId();
											if (kind != 117 && (kind != 1 && (tile.getTypeId() != 117 || kind != 6)
													|| (side != 3 || neighbor.getStance() % 2 != 1) && (side != 2 || neighbor.getStance() % 2 != 0)))
											{
												tile.flags |= sideFlagOffsets[side][2];
											}
										}
									}
								}
								if ((tile.flags & 0x1e0) != 0 && !tile.ready)
								{
									queueTile(tile, col, row);
								}
							}
							// reveal the tiles of lower layers hidden behind this one
							if (tileBuckets[row][col].size() == 0 || tileBuckets[row][col].firstElement() == tile)
							{
								// Each step down adds 29 to depth and shifts the probe diagonally
								// by depth / 21 cells: 1 cell one layer down, 2 at two layers, 4
								// at three. The walk continues only while the centre probe (n ==
								// 0) hits a tile with flag 0x400000.
								int depth = 0;
								for (int below = layer - 1; below >= 0; below--)
								{
									depth += 29;
									boolean continueDown = false;
									Unit lower[][] = layers[below].tiles;
									for (int n = 0; n < neighborOffsets.length; n++)
									{
										int lx = tile.column - depth / 21 + neighborOffsets[n][0];
										int ly = tile.row - depth / 21 + neighborOffsets[n][1];
										if (lx >= 0 && ly >= 0 && lower.length > ly && lower[ly].length > lx
												&& lower[ly][lx] != null && lower[ly][lx].flags == 0
												&& (lower[ly][lx].getUnitType().flagged || neighborOffsets[n][2] != 1))
										{
											MapUnit owner = lower[ly][lx].getTile();
											// A probed cell belonging to a unit marks and queues
											// the unit's anchor cell: in see-through mode the
											// probed cell gets bit 1 and the anchor bits 9,
											// otherwise the anchor gets bit 4. Cells without a
											// unit get bits 9 or 4 themselves and are queued when
											// not idle.
											if (seeThrough)
											{
												if (owner != null)
												{
													lower[ly][lx].flags |= 1;
													if (currentLayer == lower[ly][lx].layer)
													{
														lower[ly][lx].flags |= 0x400;
													}
													Unit anchor = owner.tile;
													lower[anchor.row][anchor.column].flags |= 9;
													if (currentLayer == lower[anchor.row][anchor.column].layer)
													{
														lower[anchor.row][anchor.column].flags |= 0x400;
													}
													if (!lower[anchor.row][anchor.column].ready)
													{
														queueTile(lower[anchor.row][anchor.column], anchor.column, anchor.row);
													}
												} else
												{
													lower[ly][lx].flags |= 9;
													if (!lower[ly][lx].isIdle() && !lower[ly][lx].ready)
													{
														queueTile(lower[ly][lx], lx, ly);
													}
												}
											} else if (owner != null)
											{
												Unit anchor = owner.tile;
												lower[anchor.row][anchor.column].flags |= 4;
												if (!lower[anchor.row][anchor.column].ready)
												{
													queueTile(lower[anchor.row][anchor.column], anchor.column, anchor.row);
												}
											} else
											{
												lower[ly][lx].flags |= 4;
												if (!lower[ly][lx].isIdle() && !lower[ly][lx].ready)
												{
													queueTile(lower[ly][lx], lx, ly);
												}
											}
											if (n == 0)
											{
												continueDown = lower[ly][lx].hasFlag(0x400000);
											}
										}
									}
									if (!continueDown)
									{
										break;
									}
								}
							}
						}
					}
				}
				// Idle tiles without side bits are cleared so they are not drawn.
				for (int row = 0; row < tiles.length; row++)
				{
					for (int col = 0; col < tiles[row].length; col++)
					{
						Unit tile = tiles[row][col];
						if (tile != null && tile.isIdle() && (tile.flags & 0x1e0) == 0)
						{
							tile.flags = 0;
						}
					}
				}
			}
		}
		gameData.timings[0] = (int)(System.currentTimeMillis() - flagStart);
		long bucketStart = System.currentTimeMillis();
		// Pass two: tiles with none of bits 0x1fe leave their bucket, ready is cleared for the
		// next frame, and each tileBuckets list is emptied for reuse.
		cellTiles = new Unit[tileBuckets.length][tileBuckets[0].length][];
		for (int i = 0; i < tileBuckets.length; i++)
		{
			for (int j = 0; j < tileBuckets[i].length; j++)
			{
				Vector bucket = tileBuckets[i][j];
				for (int k = bucket.size() - 1; k >= 0; k--)
				{
					Unit tile = (Unit)bucket.elementAt(k);
					if ((tile.flags & 0x1fe) == 0)
					{
						bucket.removeElementAt(k);
					}
					if ((tile.flags & 1) != 0 && (tile.getTypeId() == 116 || tile.getTypeId() == 117))
					{
						// Tile kinds 116 and 117 also mark footprint cell [0][2]. This assumes
						// their footprint is at least three cells wide.
						tile.getTile().tiles[0][2].flags |= 1;
					}
					tile.ready = false;
				}
				cellTiles[i][j] = new Unit[bucket.size()];
				for (int k = 0; k < cellTiles[i][j].length; k++)
				{
					cellTiles[i][j][k] = (Unit)bucket.elementAt(k);
				}
				tileBuckets[i][j].removeAllElements();
			}
		}
		gameData.timings[1] = (int)(System.currentTimeMillis() - bucketStart);
		long orderStart = System.currentTimeMillis();
		renderCount = 0;
		// topological ordering of each layer's tiles by their draw dependencies
		for (int layer = 0; layer < layers.length; layer++)
		{
			Unit tiles[][] = layers[layer].tiles;
			int queued = 0;
			int coveredCount = 0;
			for (int row = 0; row < tiles.length; row++)
			{
				for (int col = 0; col < tiles[row].length; col++)
				{
					Unit tile = tiles[row][col];
					if (tile != null)
					{
						if (tile.isOccupiedByOther())
						{
							if ((tile.flags & 0x10) != 0)
							{
								scanQueue[coveredCount] = tile;
								coveredCount++;
							}
						} else
						{
							// bonus first holds the count of predecessors in neighbours[0] not yet
							// placed; tiles with none start the queue. Tiles covered by another
							// unit are not ordered and go to scanQueue when they have bit 0x10.
							tile.bonus = tile.neighbours[0].length;
							if (tile.bonus == 0)
							{
								renderQueue[queued] = tile;
								queued++;
								queued %= renderQueue.length;
							}
						}
					}
				}
			}
			int seq = 1;
			int read = 0;
			while (read != queued)
			{
				Unit tile = renderQueue[read];
				read++;
				read %= renderQueue.length;
				// Once placed, bonus becomes the sort key variant * 1000000000 + layer * 50000000
				// + seq * 4999. Example: variant 1, layer 2, third tile gives 1,100,014,997. Only
				// tiles with draw bits enter renderTiles, but every placed tile releases its
				// successors.
				tile.bonus = variant * 1000000000 + 50000000 * layer + seq * 4999;
				if ((tile.flags & 0x1fe) != 0)
				{
					renderTiles[renderCount] = tile;
					renderCount++;
				}
				for (int k = 0; k < tile.neighbours[1].length; k++)
				{
					Unit next = tile.neighbours[1][k];
					if (next != null)
					{
						next.bonus--;
						if (next.bonus <= 0)
						{
							renderQueue[queued] = next;
							queued++;
							queued %= renderQueue.length;
						}
					}
				}
				seq++;
			}
			// Covered tiles are drawn after the layer's ordered tiles and take their owner's
			// anchor key.
			for (int k = 0; k < coveredCount; k++)
			{
				Unit tile = scanQueue[k];
				MapUnit owner = tile.getTile();
				renderTiles[renderCount] = tile;
				renderCount++;
				tile.bonus = owner.tile.bonus;
			}
		}
		gameData.timings[2] = (int)(System.currentTimeMillis() - orderStart);
		if (variant == 0)
		{
			layers[getDefaultLayer()].tiles[1][12].flags |= 1;
		}
		dirty = false;
	}

	/**
	 * Calls refreshNeighbours on every tile of one layer; clearAllTiles does the same for all
	 * layers.
	 */
	public final void updateLayer(int layer)
	{
		Unit tiles[][] = layers[layer].tiles;
		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[i].length; j++)
			{
				if (tiles[i][j] != null)
				{
					tiles[i][j].refreshNeighbours();
				}
			}

		}

	}

	public final int getDefaultLayer()
	{
		return variant == 0 ? 3 : 1;
	}

	/**
	 * Returns the first effect on floor 0 that leads no group and has no queued actions, or null.
	 */
	public final BattleUnit findIdleEffect(int kind)
	{
		for (int i = 0; i < effectsByLayer[0].size(); i++)
		{
			BattleUnit effect = (BattleUnit)effectsByLayer[0].elementAt(i);
			if (effect.groupSize == 0 && effect.actions.size() == 0)
			{
				return effect;
			}
		}
		return null;
	}

	// The ship: the unit of the layer that leads no group (crew units have groupSize 1).
	public final BattleUnit getEntity(int layer)
	{
		for (int i = 0; i < effectsByLayer[layer].size(); i++)
		{
			BattleUnit effect = (BattleUnit)effectsByLayer[layer].elementAt(i);
			if (effect.groupSize == 0)
			{
				return effect;
			}
		}
		return null;
	}

	public final int getBaseLayer()
	{
		return getDefaultLayer();
	}

	/**
	 * Counts sprite and bonus pairs where the bonus has position 1, is switched on for the sprite
	 * (flag 1) and lists the sprite's kind among its costs; index -1 counts every bonus, otherwise
	 * only that one. A sprite with two such bonuses counts twice.
	 */
	public final int countBonusUnits(int index)
	{
		int count = 0;
		for (int i = 0; i < sprites.size(); i++)
		{
			MapUnit sprite = (MapUnit)sprites.elementAt(i);
			if (sprite.upgradeFlags != null)
			{
				for (int j = 0; j < sprite.upgradeFlags.length; j++)
				{
					if (gameData.facilityBonuses[j].position == 1 && (j == index || index == -1) && sprite.upgradeFlags[j] == 1
							&& GameScreen.indexOf(gameData.facilityBonuses[j].costs, sprite.type.kind) != -1)
					{
						count++;
					}
				}
			}
		}
		return count;
	}

	public final int getRevision()
	{
		return revision;
	}

	public final void clearAllTiles()
	{
		for (int i = 0; i < layers.length; i++)
		{
			Unit tiles[][] = layers[i].tiles;
			for (int j = 0; j < tiles.length; j++)
			{
				for (int k = 0; k < tiles[j].length; k++)
				{
					if (tiles[j][k] != null)
					{
						tiles[j][k].refreshNeighbours();
					}
				}
			}
		}
	}

	/**
	 * Marks every stationary sprite (flag 0x800000) so its targets are recomputed; the list comes
	 * from the cached type lists.
	 */
	public final void clearSpriteFlags()
	{
		MapUnit stationary[] = getSpritesOfType(0x800000);
		for (int i = 0; i < stationary.length; i++)
		{
			stationary[i].targetsStale = true;
		}
	}

	/**
	 * Light refresh after a change: stale targets, a dirty draw order and a cleared view cache,
	 * without rebuilding buckets or lists.
	 */
	public final void refreshAll()
	{
		clearSpriteFlags();
		dirty = true;
		gameData.mapView.resetCache();
	}

	public final int[] getScrollOffset()
	{
		return scrollOffset;
	}

	/**
	 * Variant 0 scrolls horizontally by minus record slot 56. Otherwise the offset aligns this map
	 * with maps[0]: gap counts rows between the two maps' spawn rows, adjusted by
	 * maps[0].revision, plus 3, and each cell step is 22 pixels across and 11 down. Example: spawn
	 * rows 5 and 8 with revision 2 give gap 5 - 6 + 3 = 2.
	 */
	public final void updateScrollOffset()
	{
		if (variant == 0)
		{
			scrollOffset[0] = -gameData.gameRecord.ints[56];
			scrollOffset[1] = 0;
		} else
		{
			int gap = gameData.maps[1].spawnTable[0][2] - (gameData.maps[0].spawnTable[0][2] - gameData.maps[0].revision) + 2 + 1;
			scrollOffset[0] = gameData.maps[0].getColumns() * 22 - 22 - gameData.gameRecord.ints[43] + gap * 22 - 22 + gameData.gameRecord.ints[44];
			scrollOffset[1] = gameData.maps[0].getColumns() * 11 - 11 + gameData.gameRecord.ints[43] / 2 - gap * 11 - 11 + gameData.gameRecord.ints[44] / 2;
		}
	}

	/**
	 * Tears the map down: effects are disposed and removed from gameData.mapActors, tiles
	 * released, grids emptied and layers set to null, so the map needs a new load before further
	 * use.
	 */
	public final void release()
	{
		for (int i = 0; i < effects.size(); i++)
		{
			((BattleUnit)effects.elementAt(i)).dispose();
			gameData.mapActors.removeElement(effects.elementAt(i));
		}
		effects.removeAllElements();
		for (int i = 0; i < effectsByLayer.length; i++)
		{
			effectsByLayer[i].removeAllElements();
		}
		for (int i = 0; i < layers.length; i++)
		{
			StageGrid grid = layers[i];
			if (grid.tiles != null)
			{
				for (int j = 0; j < grid.tiles.length; j++)
				{
					for (int k = 0; k < grid.tiles[j].length; k++)
					{
						if (grid.tiles[j][k] != null)
						{
							grid.tiles[j][k].release();
						}
					}
					grid.tiles[j] = null;
				}
			}
			grid.tiles = null;
			if (grid.rowBounds != null)
			{
				for (int j = 0; j < grid.rowBounds.length; j++)
				{
					grid.rowBounds[j] = null;
				}
			}
			grid.rowBounds = null;
			layers[i] = null;
		}
		for (int i = 0; i < sprites.size(); i++)
		{
			((MapUnit)sprites.elementAt(i)).clearState();
		}
		sprites.removeAllElements();
		visibleSprites.removeAllElements();
	}

	/**
	 * All BattleUnits of the map; effectsByLayer splits them by floor into the four lists the
	 * constructor creates.
	 */
	public Vector effects;

	public Vector effectsByLayer[];

	/**
	 * Shared result arrays of toIsoCoords and registerInCells.
	 */
	private int tmpPoint[] = new int[2], tmpRegion[] = new int[4];

	private short tileSlots[] = new short[4];

	private int tmpCell[] = new int[2];

	/**
	 * Ring of 1024 used by computeDrawOrder's topological pass; scanQueue below collects up to
	 * 1024 covered tiles per layer.
	 */
	private Unit renderQueue[] = new Unit[0x400];

	private Unit scanQueue[] = new Unit[0x400];

	/**
	 * Creates a grid of 44 by 36 pixel screen cells covering the maxX by maxY extent and registers
	 * each renderTiles entry in it. Example: maxX 660 and maxY 1000 give 15 columns and 28 rows.
	 * Needs rebuild for the bounds and computeDrawOrder for renderTiles.
	 */
	public final void buildRenderBuckets()
    {
        cellBuckets = new Vector[(maxY + 36 - 1) / 36][(maxX + 44 - 1) / 44];
        for(int i = 0; i < cellBuckets.length; i++)
        {
            for(int j = 0; j < cellBuckets[i].length; j++)
                cellBuckets[i][j] = new Vector();

        }

        for(int i = 0; i < renderCount; i++)
            registerInCells(renderTiles[i]);

    }

	// inserts a new layer below the top one and builds its floor, walls and stairs
	public final void insertLayer()
    {
        // Every layer gains two rows first; the flag passed is true for all but the top layer.
        for(int i = 0; i < layers.length; i++)
            layers[i].insertRows(2, i < layers.length - 1);

        Vector removedBridges = new Vector();
        // Group 16 sprites on the layer below the top are removed here and re-placed by kind and
        // cell at the same layer index once the new layer exists.
        MapUnit group[] = getGroupSprites(16);
        for(int i = 0; i < group.length; i++)
            if(group[i].tile.layer == layers.length - 2)
            {
                Unit tile = group[i].tile;
                removedBridges.addElement(new int[] {
                    tile.getTypeId(), tile.column, tile.row
                });
                group[i].remove();
            }
        // The old top grid moves to the new last index with its tiles renumbered and lifted 30
        // pixels, effects on the old top floor follow it, and the new grid goes just below it.
        int newCount = layers.length + 1;
        StageGrid newLayers[] = new StageGrid[newCount];
        System.arraycopy(layers, 0, newLayers, 0, layers.length - 1);
        newLayers[newLayers.length - 1] = layers[layers.length - 1];
        StageGrid topLayer = newLayers[newLayers.length - 1];
        topLayer.stageIndex = newLayers.length - 1;

        for(int i = 0; i < topLayer.tiles.length; i++)
        {
            for(int j = 0; j < topLayer.tiles[i].length; j++)
            {
                Unit tile = topLayer.tiles[i][j];
                if(tile != null)
                {
                    tile.layer = (byte)topLayer.stageIndex;
                    tile.pixelY -= 30;
                }
            }
        }

        for(int i = 0; i < effects.size(); i++)
        {
            BattleUnit effect = (BattleUnit)effects.elementAt(i);
            if(effect.floor == layers.length - 1)
            {
                effect.floor = topLayer.stageIndex;
                effect.queueOrder(effect.posX, effect.posY, effect.facing);
            }
        }

        layers = newLayers;
        StageGrid newLayer = layers[layers.length - 2] = new StageGrid(this, layers.length - 2, getColumns(), getRows());
        int lastRow = -1;
        int leftCol = -1;
        int rightCol = -1;
        int firstRow = -1;
        // Floor extent from the top layer's row bounds: rows from the first to the last row with a
        // non-empty span, columns from that first row's span. Example: non-empty rows 3 to 7 with
        // row 3 spanning 2 to 9 give floor rows 4 to 7 and columns 2 to 9, kind 27 in rows 8 and
        // 9, and kind 109 at columns 1 and 10 in rows 8 and 9 and along row 10.
        for(int i = 0; i < topLayer.rowBounds.length; i++)
        {
            int bounds[] = topLayer.rowBounds[i];
            if(bounds[1] - bounds[0] > 0)
            {
                firstRow = firstRow == -1 ? i : firstRow;
                leftCol = leftCol == -1 ? bounds[0] : leftCol;
                rightCol = rightCol == -1 ? bounds[1] : rightCol;
                lastRow = i;
            }
        }

        int floorTop = firstRow + 1;
        for(int i = floorTop; i <= lastRow; i++)
        {
            for(int j = leftCol; j <= rightCol; j++)
                placeTileWithMode(26, newLayer.stageIndex, j, i, true, 0);

        }

        for(int i = leftCol; i <= rightCol; i++)
        {
            placeTileWithMode(27, newLayer.stageIndex, i, lastRow + 1, true, 0).appendOrder(26, 0);
            placeTileWithMode(27, newLayer.stageIndex, i, lastRow + 2, true, 0).appendOrder(26, 0);
        }

        for(int i = leftCol; i <= rightCol; i++)
        {
            placeTileWithMode(108, newLayer.stageIndex, i, floorTop - 1, true, 11);
            newLayer.tiles[lastRow + 1][i].prependOrder(0);
            if(i != leftCol + 2 && i != rightCol - 2)
            {
                if(i == leftCol)
                    placeTileWithMode(108, newLayer.stageIndex, i, lastRow + 1, true, 24);
                else
                if(i == rightCol)
                    placeTileWithMode(108, newLayer.stageIndex, i, lastRow + 1, true, 23);
                else
                    placeTileWithMode(108, newLayer.stageIndex, i, lastRow + 1, true, 9);
            } else
            {
                // Columns leftCol + 2 and rightCol - 2 get kind 110 instead of a wall.
                placeTileWithMode(110, newLayer.stageIndex, i, lastRow + 1, true, 0);
            }
        }

        for(int i = floorTop; i <= lastRow; i++)
        {
            placeTileWithMode(108, newLayer.stageIndex, leftCol - 1, i, true, 7);
            if(i == floorTop)
                placeTileWithMode(108, newLayer.stageIndex, rightCol + 1, i, true, 27);
            else
                placeTileWithMode(108, newLayer.stageIndex, rightCol + 1, i, true, 2);
        }

        for(int i = lastRow + 1; i < lastRow + 1 + 2; i++)
        {
            placeTileWithMode(109, newLayer.stageIndex, leftCol - 1, i, true, 1);
            placeTileWithMode(109, newLayer.stageIndex, rightCol + 1, i, true, 0);
        }

        for(int i = leftCol; i <= rightCol; i++)
        {
            int dir = 2;
            if(i == leftCol)
                dir = 12;
            if(i == rightCol)
                dir = 11;
            placeTileWithMode(109, newLayer.stageIndex, i, lastRow + 1 + 2, true, dir);
        }

        // layers.length - 3 is the index the bridges were removed from, since that grid kept its
        // index.
        int bridgeLayer = layers.length - 3;
        for(int i = 0; i < removedBridges.size(); i++)
        {
            int bridge[] = (int[])removedBridges.elementAt(i);
            placeTile(bridge[0], bridgeLayer, bridge[1], bridge[2], true);
        }

        gameData.listF.removeAllElements();
        newLayer.updateBounds();
    }

	/**
	 * Same as countBonusUnits(-1), counting every bonus.
	 */
	public final int countAllBonusUnits()
	{
		return countBonusUnits(-1);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is erased, so the throwable propagates unchanged; the method never returns, and
		// its return type only lets callers write throw in front of the call.
		throw (T)thrown;
	}

}
