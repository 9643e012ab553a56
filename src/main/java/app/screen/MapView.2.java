package app.screen;

import app.game.GameScreen;
import app.model.Unit2;
import app.model.UnitDef;
import game.unit.BattleUnit;
import game.unit.MapUnit;
import game.unit.TileMap;
import game.unit.Unit;
import java.util.Vector;

import ralrarex.android.io.BitOps;
import ralrarex.android.math.Interpolation;
import ralrarex.android.ui.Sprite;
import ralrarex.android.math2.FloatMath;

/**
 * Isometric map scene that turns visible map units into queued, depth-keyed draw operations.
 * viewWidth and viewHeight are static, so every instance shares one view size.
 */
public final class MapView extends BaseScene {
    public static int viewWidth = 240;
    public static int viewHeight = 216;
    public int animFrame;
    public int frameIndex;
    public int maxFrames;
    public int fadeFrames;
    public boolean hasTarget;
    protected boolean active;
    private int conditionFlags;
    private int visibleTileCount;
    public int cursorX;
    public int cursorY;
    public int scrollX;
    public int scrollY;
    public int actionChoice;
    public int frameCounter;
    public BattleUnit selectedUnit;
    public boolean flingPending;
    public Unit hoverTile;
    public boolean paused;
    public int actionType;
    public BattleUnit activeEntity;
    public int cursorRow;
    public int cursorColumn;
    private Unit[] tiles = new Unit[1024];
    boolean enabled = true;
    private GameScreen gameState = GameScreen.getInstance();

    /**
     * Queues draw operations for every map object whose cell bucket touches the view. Each object
     * is clipped against viewClip and facilityAreas through getOverlapFlags and queued only when
     * that returns nonzero. Sprites for one object get depths near unit.bonus, so they sort among
     * the neighbouring tiles.
     */
    private void drawMapObjects(TileMap tileMap, int[] viewClip, int[][] facilityAreas) {
        int nightMode = gameState.isCurrentValid() && gameState.isNightMode() ? 1 : 0;
        int placementMode;
        if (gameState.state2.values[10] == 1) {
            placementMode = 1;
        } else {
            placementMode = 0;
        }
        int[] scrollOffset = tileMap.getScrollOffset();
        int mapX = scrollX - tileMap.minX - scrollOffset[0];
        int mapY = scrollY - tileMap.minY - scrollOffset[1];
        // Buckets are 44 pixels wide and 36 tall. With mapX = 100 and viewWidth 240, columns 2
        // through 7 are scanned. Clamping keeps scrolling past either edge inside the bucket
        // array, and a negative mapX still maps to column 0.
        int gridLeft = GameScreen.clampInt(mapX / 44, 0, tileMap.cellBuckets[0].length - 1);
        int gridTop = GameScreen.clampInt(mapY / 36, 0, tileMap.cellBuckets.length - 1);
        int gridRight = GameScreen.clampInt((mapX + viewWidth) / 44, 0, tileMap.cellBuckets[0].length - 1);
        int gridBottom = GameScreen.clampInt((MapView.viewHeight + mapY) / 36, 0, tileMap.cellBuckets.length - 1);

        // collect every visible tile once, using the ready flag as a visited mark
        visibleTileCount = 0;
        int row = gridTop;
        while (row <= gridBottom) {
            int col = gridLeft;
            while (col <= gridRight) {
                Vector cellUnits = tileMap.cellBuckets[row][col];
                for (int cellUnitIdx = 0; cellUnitIdx < cellUnits.size(); cellUnitIdx++) {
                    Unit cellUnit = (Unit) cellUnits.elementAt(cellUnitIdx);
                    if (cellUnit != null && !cellUnit.ready) {
                        tiles[visibleTileCount] = cellUnit;
                        visibleTileCount++;
                        cellUnit.ready = true;
                    }
                }
                col++;
            }
            row++;
        }
        // All ready marks are cleared before drawing starts, so the next call again sees every
        // object as uncollected. This pass must run even when nothing is drawn, or objects would
        // stay hidden on later frames.
        int i = 0;
        while (i < visibleTileCount) {
            tiles[i].ready = false;
            i++;
        }
        int drawOffsetX = 0 - scrollX;
        // Screen positions are shifted down 24 pixels relative to the scroll position, and
        // scrollOffset is added on top. The same drawOffsetY is later subtracted again before
        // unit.height is called, so the height lookup works in map space.
        int drawOffsetY = 24 - scrollY;
        int facilityMode = gameState.state2.values[45];
        Unit[] units = tiles;
        int count = visibleTileCount;

        for (int t = 0; t < count; t++) {
            Unit unit = units[t];
            int screenX = unit.pixelX + scrollOffset[0] + drawOffsetX;
            int screenY = unit.pixelY + scrollOffset[1] + drawOffsetY;
            int effectCode = 0;
            if (nightMode != 0 && (unit.flags & 0x200) != 0) {
                effectCode = 1;
            }
            if (!unit.isCovered() && (unit.flags & 0x10) != 0) {
                short unitFlags = unit.flags;
                int layerMask;
                // Which layer bit is tested for clipping depends on the map variant, bit 8 of the
                // flags, and two state switches.
                if (unit.map.variant == 0) {
                    if (BitOps.testBits(unitFlags, 8)) {
                        layerMask = 8;
                    } else if (gameState.state2.values[56] == 0) {
                        layerMask = 4;
                    } else {
                        layerMask = 2;
                    }
                } else if (facilityMode == 3 || facilityMode == 4) {
                    layerMask = 4;
                } else {
                    layerMask = 2;
                }
                int flags = getOverlapFlags(viewClip, facilityAreas, layerMask, gameState.getFrameBounds(
                        getSprite(gameState.groups[unit.pendingOrder]), screenX, screenY, unit.pendingStep));
                if (flags != 0) {
                    // The sort key packs order, row and column as order*10000 + row*100 + column.
                    // For example order 3, row 12, column 7 gives 31207. The key stays unique only
                    // while row and column are below 100.
                    int orderKey = unit.pendingOrder * 10000 + unit.row * 100;
                    // The depth places this overlay one below the base of its variant and layer
                    // band. Variant 1, layer 2 gives 1,000,000,000 + 100,000,000 - 1 =
                    // 1,099,999,999. The sum must stay below 2^31, or the int wraps negative.
                    queueDrawOp(flags, 10, unit.column + orderKey,
                            unit.map.variant * 1000000000 + unit.layer * 50000000 - 1,
                            gameState.groups[unit.pendingOrder].spriteId, unit.pendingStep, screenX, screenY,
                            effectCode);
                }
            }
            if (unit.isIdle()) {
                continue;
            }
            UnitDef typeData = unit.getUnitType();
            MapUnit unitTile = unit.getTile();
            byte tileColumn = unit.column;
            byte tileRow = unit.row;
            if (unit.isCovered()) {
                int tileValue = unit.getTileValue();
                short coveredFlags = unit.flags;
                // When bit 4 is set in the flags, the footprint is clipped with bit 2 in its
                // place, so covered footprints use the other layer test. Otherwise the flags are
                // used unchanged.
                int footMask = BitOps.testBits(coveredFlags, 4) ? BitOps.clearBits(coveredFlags, 4) | 2
                        : (int) coveredFlags;
                for (int fpRow = 0; fpRow < typeData.footprintRows; fpRow++) {
                    for (int fpCol = 0; fpCol < typeData.footprintCols; fpCol++) {
                        // The unit is anchored at the bottom-right cell of its footprint. For a
                        // footprint of 2 rows and 3 columns at row 10, column 20, cells from rows
                        // 9 to 10 and columns 18 to 20 are drawn. This requires row >=
                        // footprintRows - 1 and column >= footprintCols - 1.
                        Unit foot = unit.map.layers[unit.layer].cells[unit.row - (typeData.footprintRows - 1)
                                + fpRow][unit.column - (typeData.footprintCols - 1) + fpCol];
                        int footScreenX = foot.pixelX + scrollOffset[0] + drawOffsetX;
                        int footScreenY = foot.pixelY + scrollOffset[1] + drawOffsetY;
                        int footFlags = getOverlapFlags(viewClip, facilityAreas, footMask,
                                gameState.getFrameBounds(gameState.mainSprites.sprites[gameState.groups[8].spriteId],
                                        footScreenX, footScreenY, tileValue));
                        if (footFlags != 0) {
                            // Within the footprint, each row adds 10 to the depth and each column
                            // adds 1, so lower and further-right cells draw on top. This ordering
                            // holds only for footprints narrower than 10 columns.
                            int footDepth = unit.bonus + fpRow * 10 + fpCol;
                            queueDrawOp(footFlags, 3, typeData.typeId * 10000 + tileRow * 100 + tileColumn,
                                    footDepth, gameState.groups[8].spriteId, tileValue, footScreenX, footScreenY,
                                    effectCode);
                        }
                    }
                }
            } else if (unit.hasEdges()) {
                // edge flag and depth bump per edge sprite frame
                int[][] edges = {{256, 0}, {32, 0}, {128, 1}, {64, 1}};
                for (int edge = 0; edge < edges.length; edge++) {
                    if ((unit.flags & edges[edge][0]) != 0) {
                        int[] edgeBounds = gameState.getFrameBounds(gameState.panelLeft.sprites[49], screenX, screenY,
                                edge);
                        int edgeFlags = getOverlapFlags(viewClip, facilityAreas, unit.flags, edgeBounds);
                        if (edgeFlags != 0) {
                            int edgeDepth = unit.bonus;
                            queueDrawOp(edgeFlags, 4, tileRow * 100 + tileColumn, edges[edge][1] + edgeDepth, 49,
                                    edge, screenX, screenY, effectCode);
                        }
                    }
                }
            } else if (typeData != null) {
                // Types with flag 8192, and type 61 in any stance above 0, never take night effect
                // bit 1.
                if (typeData.hasFlag(8192) || typeData.typeId == 61 && unit.getStance() > 0) {
                    effectCode = BitOps.clearBits(effectCode, 1);
                }
                // Category 0 is still lit at night while its first linked entity is in state 5.
                if (typeData.category == 0 && gameState.isNightMode() && unitTile.linked.size() > 0
                        && ((BattleUnit) unitTile.linked.firstElement()).state == 5) {
                    effectCode |= 1;
                }
                Sprite sprite = getSprite(typeData);
                int depth = unit.bonus;
                // A unit with flag 2 is drawn at the base of its variant and layer band instead of
                // at its own bonus. Types 123 and 124 are always excluded, and type 121 is
                // included only in placement mode.
                if (unit.hasFlag(2) && (typeData.typeId != 121 || placementMode != 0) && typeData.typeId != 124
                        && typeData.typeId != 123) {
                    depth = unit.map.variant * 1000000000 + unit.layer * 50000000;
                }
                int stance = unit.getStance();
                // A shaded cell cancels every effect for a stance the type accepts, overriding the
                // night settings above.
                if (typeData.accepts(stance) && unit.map.layers[unit.layer].isShadedAt(unit.column, unit.row)) {
                    effectCode = 0;
                }
                int[] bounds = gameState.getFrameBounds(sprite, screenX, screenY, stance);
                int flags = getOverlapFlags(viewClip, facilityAreas, unit.flags, bounds);
                if (flags != 0) {
                    if (typeData.category == 0) {
                        if (typeData.gridIndex[0] != 0) {
                            queueDrawOp(flags, 3, typeData.typeId * 10000 + tileRow * 100 + tileColumn, depth,
                                    typeData.spriteId, stance, screenX, screenY, effectCode, 0);
                            // The cell footprintCols to the left must exist in this row. When that
                            // cell is not type 115, a second pass of the same frame is queued one
                            // depth higher with the extra argument 1.
                            if (unit.map.layers[unit.layer].cells[unit.row][unit.column - typeData.footprintCols]
                                    .getTypeId() != 115) {
                                int key = typeData.typeId * 10000 + tileRow * 100 + tileColumn;
                                depth++;
                                queueDrawOp(flags, 3, key, depth, typeData.spriteId, stance, screenX, screenY,
                                        effectCode, 1);
                            }
                        } else {
                            queueDrawOp(flags, 3, typeData.typeId * 10000 + tileRow * 100 + tileColumn, depth,
                                    typeData.spriteId, stance, screenX, screenY, effectCode);
                        }
                    } else {
                        int frame;
                        if (typeData.typeId == 136 && unitTile.getPendingCount() > 0) {
                            frame = 1;
                        } else {
                            frame = stance;
                        }
                        if (typeData.hasFlag(524288)) {
                            if (placementMode == 0) {
                                if (frame == 2 && typeData.typeId == 160) {
                                    frame = 8;
                                }
                                if (typeData.typeId == 100) {
                                    continue;
                                }
                            }
                            queueDrawOp(flags, 11, typeData.typeId * 10000 + tileRow * 100 + tileColumn, depth,
                                    typeData.spriteId, frame, screenX, screenY, effectCode);
                        } else {
                            if (typeData.typeId == 108 && gameState.isCurrentValid()
                                    && gameState.state2.values[68] == 1) {
                                // remap frames to the alternate set, drawing the original frame first where needed
                                if (frame == 7) {
                                    stance = 29;
                                } else {
                                    stance = frame;
                                }
                                if (stance == 11) {
                                    stance = 30;
                                }
                                if (stance == 1) {
                                    stance = 38;
                                }
                                if (stance == 26) {
                                    queueDrawOp(flags, 3, typeData.typeId * 10000 + tileRow * 100 + tileColumn, depth,
                                            typeData.spriteId, stance, screenX, screenY, effectCode, 1);
                                    stance = 38;
                                }
                                if (stance == 2) {
                                    stance = 39;
                                }
                                if (stance == 3) {
                                    stance = 39;
                                }
                                if (stance == 22) {
                                    queueDrawOp(flags, 3, typeData.typeId * 10000 + tileRow * 100 + tileColumn, depth,
                                            typeData.spriteId, stance, screenX, screenY, effectCode, 1);
                                    stance = 39;
                                }
                                if (stance == 27 || stance == 28) {
                                    queueDrawOp(flags, 3, typeData.typeId * 10000 + tileRow * 100 + tileColumn, depth,
                                            typeData.spriteId, stance, screenX, screenY, effectCode, 1);
                                    stance = 39;
                                }
                                if (stance == 32) {
                                    stance = 40;
                                }
                                if (stance == 33) {
                                    queueDrawOp(flags, 3, typeData.typeId * 10000 + tileRow * 100 + tileColumn, depth,
                                            typeData.spriteId, stance, screenX, screenY, effectCode, 1);
                                    stance = 40;
                                }
                                if (stance == 9) {
                                    stance = 41;
                                }
                                if (stance == 23) {
                                    queueDrawOp(flags, 3, typeData.typeId * 10000 + tileRow * 100 + tileColumn, depth,
                                            typeData.spriteId, stance, screenX, screenY, effectCode, 1);
                                    stance = 41;
                                }
                                if (stance == 24) {
                                    queueDrawOp(flags, 3, typeData.typeId * 10000 + tileRow * 100 + tileColumn, depth,
                                            typeData.spriteId, stance, screenX, screenY, effectCode, 1);
                                    stance = 41;
                                }
                                // Any frame that was actually remapped loses its effect code.
                                if (frame != stance) {
                                    effectCode = 0;
                                }
                            } else {
                                stance = frame;
                            }
                            // In the remap path, stance 23 has already become 41, so this only
                            // happens outside that path. It needs a cell at row - 1, column + 1.
                            // When that neighbour is deeper, the frame is also queued just above
                            // it.
                            if (typeData.typeId == 108 && stance == 23) {
                                Unit neighbor = unit.map.layers[unit.layer].cells[unit.row - 1][unit.column + 1];
                                if (unit.bonus < neighbor.bonus) {
                                    queueDrawOp(flags, 3, typeData.typeId * 10000 + tileRow * 100 + tileColumn,
                                            neighbor.bonus + 1, typeData.spriteId, stance, screenX, screenY,
                                            effectCode, 1);
                                }
                            }
                            queueDrawOp(flags, 3, typeData.typeId * 10000 + tileRow * 100 + tileColumn, depth,
                                    typeData.spriteId, stance, screenX, screenY, effectCode);
                        }
                    }
                }

                // flags2 clips with bit 4 removed and bit 2 added. It is used for overlays such as
                // the gauge and the effect marks.
                int flags2 = getOverlapFlags(viewClip, facilityAreas, BitOps.removeBits(unit.flags, (short) 4) | 2,
                        bounds);
                // baseDepth keeps the unit's own bonus for the placement preview at the end,
                // whatever depth the branches above chose.
                int baseDepth = unit.bonus;
                int commandTick;
                int[] command;
                // Only the first pending command drives the animations. A negative first value
                // means the command has not started, and it is treated as no command.
                if (unitTile != null && unitTile.commands != null && unitTile.getPendingCount() > 0) {
                    command = (int[]) unitTile.commands.firstElement();
                    commandTick = command[0];
                    if (commandTick < 0) {
                        command = null;
                    }
                } else {
                    command = null;
                    commandTick = 0;
                }

                if (typeData.typeId == 116 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 48, 0, effectCode);
                }
                if (typeData.typeId == 117 && flags != 0) {
                    queueDrawOp(flags, 4, tileRow * 100 + tileColumn, unit.bonus, 123, 0, screenX, screenY,
                            effectCode);
                    queueDrawOp(flags, 4, tileRow * 100 + tileColumn, 25000000 + unit.bonus, 123, 1, screenX, screenY,
                            effectCode);
                    queueTileSprite(unit, flags, screenX, screenY, 124, 0, effectCode);
                    // The trailing 25000000 matches the second sprite-123 draw above, so that pair
                    // is lifted well above the tile's ordinary depth.
                    queueTileSprite(unit, flags, screenX, screenY, 124, 1, effectCode, 25000000);
                }
                if (typeData.typeId == 1 && flags != 0 && unit.getStance() % 2 == 0
                        && (placementMode != 0 || unit.layer == gameState.state2.values[37])) {
                    int flags3 = getOverlapFlags(viewClip, facilityAreas, 2, bounds);
                    if ((unit.flags & 8) == 0 && flags3 != 0) {
                        Unit neighbor = unit.map.layers[unit.layer].cells[unit.row][unit.column + 1];
                        int neighborX = neighbor.pixelX + scrollOffset[0] + drawOffsetX;
                        int neighborY = neighbor.pixelY + scrollOffset[1] + drawOffsetY;
                        // This reads the layer below, so type 1 only reaches this point with layer
                        // >= 1. Column + 1 must also exist.
                        if (unit.map.layers[unit.layer - 1].cells[unit.row][unit.column + 1].getTypeId() == 117) {
                            queueTileSprite(neighbor, flags3, neighborX, neighborY, 48, 2, effectCode);
                        } else {
                            queueTileSprite(neighbor, flags3, neighborX, neighborY, 48, 1, effectCode);
                        }
                    }
                }
                // Type 110 draws frames 1 and 2, plus frame 3 below layer values[37], while an
                // effect on its layer maps to this cell. Otherwise it draws frame 0. When
                // values[68] is 1, frames 4 and up are used and the effect is cleared.
                if (typeData.typeId == 110 && flags2 != 0) {
                    // look for an effect on this layer standing on this tile
                    boolean found = false;
                    for (int effectIdx = 0; effectIdx < unit.map.effects.size(); effectIdx++) {
                        BattleUnit entry = (BattleUnit) unit.map.effects.elementAt(effectIdx);
                        if (entry.floor != unit.layer) {
                            continue;
                        }
                        // Effect positions are floats, truncated to int before being converted to
                        // a cell.
                        int[] cell = unit.map.toIsoCoords((int) entry.posX, (int) entry.posY);
                        if (unit.column == cell[0] && unit.row == cell[1]) {
                            found = true;
                            break;
                        }
                    }
                    int spriteIndex = 50;
                    if (unit.getStance() == 1) {
                        spriteIndex = 11;
                    }
                    int frameBase = 0;
                    if (gameState.isCurrentValid() && gameState.state2.values[68] == 1) {
                        frameBase = 4;
                        effectCode = 0;
                    }
                    if (found) {
                        queueDrawOp(flags2, 4, tileRow * 100 + tileColumn,
                                gameState.getCellScore(unit, gameState.panelLeft.sprites[spriteIndex], 1, 0),
                                spriteIndex, frameBase + 1, screenX, screenY, effectCode);
                        queueDrawOp(flags2, 4, tileRow * 100 + tileColumn,
                                gameState.getCellScore(unit, gameState.panelLeft.sprites[spriteIndex], 2, 0),
                                spriteIndex, frameBase + 2, screenX, screenY, effectCode);
                        if (unit.layer < gameState.state2.values[37]) {
                            queueDrawOp(flags2, 4, tileRow * 100 + tileColumn,
                                    gameState.getCellScore(unit, gameState.panelLeft.sprites[spriteIndex], 3, 0),
                                    spriteIndex, frameBase + 3, screenX, screenY, effectCode);
                        }
                    } else {
                        queueDrawOp(flags2, 4, tileRow * 100 + tileColumn,
                                gameState.getCellScore(unit, gameState.panelLeft.sprites[spriteIndex], 0, 0),
                                spriteIndex, frameBase + 0, screenX, screenY, effectCode);
                    }
                }
                if (typeData.typeId == 115 && flags != 0 && unit.getStance() == 0
                        && unit.layer < gameState.state2.values[37]) {
                    int partX = screenX + 4;
                    int partY = screenY + 2;
                    int frameBase = 0;
                    if (gameState.isCurrentValid() && gameState.state2.values[68] == 1) {
                        frameBase = 2;
                        effectCode = 0;
                    }
                    queueDrawOp(flags, 4, tileRow * 100 + tileColumn,
                            gameState.getCellScore(unit, gameState.panelLeft.sprites[51], 0, 0) - 4999, 51,
                            frameBase + 0, partX, partY, effectCode);
                    // The second part sits 22 pixels right and 11 up, one 2:1 isometric step. Its
                    // depth is taken at the -11 offset, so it sorts by the raised position. Both
                    // parts subtract 4999, which keeps them below the tile's other sprites.
                    int upperDepth = gameState.getCellScoreWithOffset(unit, gameState.panelLeft.sprites[51], 0, 0, -11)
                            - 4999;
                    partX += 22;
                    partY -= 11;
                    queueDrawOp(flags, 4, tileRow * 100 + tileColumn, upperDepth, 51, frameBase + 0, partX, partY,
                            effectCode);
                }
                if (typeData.typeId == 77 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 54, 0, effectCode);
                    queueTileSprite(unit, flags, screenX, screenY,
                            GameScreen.clampInt(unitTile.getProgress() / 80, 0, 2) + 90, 0, effectCode);
                    if (command != null) {
                        int frame = 3;
                        // The first two values of the command are the tick and the length. The
                        // frame alternates between 1 and 2 every 2 ticks until 8 ticks before the
                        // end, then holds at 3. With length 40, tick 5 gives frame 1 and tick 33
                        // gives frame 3.
                        if (commandTick < command[1] - 8) {
                            frame = commandTick / 2 % 2 + 1;
                        }
                        int partX;
                        int partY;
                        // command[2] selects the facing. 0 and 1 shift the part, and any other
                        // value leaves it at the tile origin.
                        if (command[2] == 0) {
                            partX = screenX + 6;
                            partY = screenY - 3;
                        } else if (command[2] == 1) {
                            partX = screenX - 4;
                            partY = screenY + 2;
                        } else {
                            partY = screenY;
                            partX = screenX;
                        }
                        queueTileSprite(unit, flags, partX, partY, 29, frame, effectCode);
                    } else {
                        queueTileSprite(unit, flags, screenX, screenY, 29, 0, effectCode);
                    }
                    if (unitTile.occupantIndex != -1) {
                        queueTileSprite(unit, flags, screenX, screenY,
                                gameState.units[unitTile.occupantIndex].terrainMods[0][0] + 90, 0, effectCode);
                    }
                    // A counter row with length 0 is an empty slot, and an occupant of -1 is an
                    // unfilled seat. In both cases nothing is drawn. Seat state 1 selects frame 0,
                    // and any other state selects frame 1.
                    for (int slot = 0; slot < typeData.frameLayers[0].length; slot++) {
                        if (unitTile.counters[slot].length != 0) {
                            int occupantId = unitTile.counters[slot][0];
                            int seatState = unitTile.counters[slot][1];
                            if (occupantId != -1) {
                                Unit2 occupant = gameState.units[occupantId];
                                int seatX = typeData.frameLayers[0][slot][2] + screenX - 7;
                                int seatY = typeData.frameLayers[0][slot][3] + screenY - 9;
                                queueDrawOp(flags, 15, occupant.terrainMods[0][0],
                                        unit.getBounds(unit.height(seatY - drawOffsetY)), 0, seatState == 1 ? 0 : 1,
                                        seatX, seatY, effectCode);
                            }
                        }
                    }
                }
                if (typeData.typeId == 56 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 116, 0, effectCode);
                    if (command != null) {
                        int frame = command[0] >= 5 && command[0] < 15 ? 1 : 0;
                        int partX;
                        int partY;
                        if (command[2] == 0) {
                            partX = screenX - 10;
                            partY = screenY - 5;
                        } else if (command[2] == 1) {
                            partX = screenX + 4;
                            partY = screenY + 2;
                        } else {
                            partX = screenX;
                            partY = screenY;
                        }
                        queueTileSprite(unit, flags, partX, partY, 117, frame, effectCode);
                    } else {
                        queueTileSprite(unit, flags, screenX, screenY, 117, 0, effectCode);
                    }
                    if (isTargetSet()) {
                        for (int slot = 0; slot < typeData.frameLayers[0].length; slot++) {
                            if (unitTile.counters[slot].length != 0) {
                                int occupantId = unitTile.counters[slot][0];
                                int seatState = unitTile.counters[slot][1];
                                if (occupantId != -1) {
                                    Unit2 occupant = gameState.units[occupantId];
                                    int seatX = typeData.frameLayers[0][slot][2] + screenX + 10 + 2;
                                    int seatY = typeData.frameLayers[0][slot][3] + screenY - 5 + 1;
                                    // Sprite 118 goes one depth below the occupant and is always
                                    // drawn. The occupant itself appears only in seat state 1
                                    // while a target is set.
                                    queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(seatY - drawOffsetY) - 1), 118,
                                            0, seatX, seatY - 4, effectCode);
                                    if (seatState == 1) {
                                        queueDrawOp(flags, 15, occupant.terrainMods[0][0],
                                                unit.getBounds(unit.height(seatY - drawOffsetY)), 0, 0, seatX,
                                                seatY - 4, effectCode);
                                    }
                                }
                            }
                        }
                    } else {
                        for (int slot = 0; slot < typeData.frameLayers[0].length; slot++) {
                            if (unitTile.counters[slot].length != 0) {
                                int occupantId = unitTile.counters[slot][0];
                                int seatState = unitTile.counters[slot][1];
                                if (occupantId != -1) {
                                    Unit2 occupant = gameState.units[occupantId];
                                    int seatX = typeData.frameLayers[0][slot][2] + screenX + 10;
                                    int seatY = typeData.frameLayers[0][slot][3] + screenY - 5;
                                    queueDrawOp(flags, 15, occupant.terrainMods[0][0],
                                            unit.getBounds(unit.height(seatY - drawOffsetY)), 0,
                                            seatState == 1 ? 0 : 1, seatX + 1, seatY - 4, effectCode);
                                }
                            }
                        }
                    }
                }
                if (typeData.typeId == 53 && flags != 0) {
                    for (int slot = 0; slot < typeData.frameLayers[0].length; slot++) {
                        if (unitTile.counters[slot].length != 0) {
                            int lift = unitTile.counters[slot][0];
                            int offset = unitTile.counters[slot][1];
                            int baseX = typeData.frameLayers[0][slot][2] + screenX;
                            int baseY = typeData.frameLayers[0][slot][3] + screenY;
                            // Counter values are in thousandths of a pixel, applied along the 2:1
                            // isometric slope. An offset of 5000 moves 10 right and 5 up. The
                            // shadow is sorted 2 pixels higher than it is drawn, and the body is
                            // raised by lift/1000 above it.
                            int shadowX = baseX + 8 + offset * 2 / 1000;
                            int shadowY = baseY + 0 - offset * 1 / 1000;
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(shadowY - drawOffsetY - 2)), 115, 1,
                                    shadowX, shadowY, effectCode);
                            int bodyY = shadowY - lift / 1000;
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(bodyY - drawOffsetY)), 115, 0,
                                    shadowX, bodyY, effectCode);
                        }
                    }
                }
                if (typeData.typeId == 31 && flags != 0) {
                    for (int slot = 0; slot < typeData.frameLayers[0].length; slot++) {
                        if (unitTile.counters[slot].length != 0) {
                            int[] counter = unitTile.counters[slot];
                            int offsetX = counter[0];
                            int lift = counter[1];
                            int offsetY = counter[2];
                            int side = counter[6];
                            // Side 1 mirrors both offsets. Side also selects the anchor row in
                            // frameLayers[0], so it must be 0 or 1.
                            if (side == 1) {
                                offsetX *= -1;
                                offsetY *= -1;
                            }
                            int baseX = typeData.frameLayers[0][side][2] + screenX;
                            int baseY = typeData.frameLayers[0][side][3] + screenY;
                            // Both offsets move on the isometric axes. x = 3000, y = 1000 gives +4
                            // across and -4 down.
                            int shadowX = baseX + offsetX * 2 / 1000 - offsetY * 2 / 1000;
                            int shadowY = baseY - offsetX * 1 / 1000 - offsetY * 1 / 1000;
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(shadowY - drawOffsetY - 2)), 115, 1,
                                    shadowX, shadowY, effectCode);
                            int bodyY = shadowY - lift / 1000;
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(bodyY - drawOffsetY)), 115, 0,
                                    shadowX, bodyY, effectCode);
                        }
                    }
                }
                if (typeData.typeId == 16 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 53, 0, effectCode);
                    int armX = screenX + 12;
                    int armY = screenY - 8;
                    if (command != null) {
                        Unit2 occupant = gameState.units[command[3]];
                        int arrow;
                        if (occupant.kind2 == 4) {
                            // For kind 4, the phases are: ticks below 5 give arrow 0, below 15
                            // give 1, below 19 give 2, and later ticks give 3. The occupant is
                            // first shown from tick 2.
                            if (commandTick < 5) {
                                arrow = 0;
                            } else if (commandTick < 15) {
                                arrow = 1;
                            } else if (commandTick < 19) {
                                arrow = 2;
                            } else {
                                arrow = 3;
                            }
                            if (command[2] == 0) {
                                armX += 2;
                                armY--;
                            } else if (command[2] == 1) {
                                armX -= 8;
                                armY += 5;
                            }
                            if (arrow == 0 && 2 <= commandTick) {
                                queueDrawOp(flags, 15, occupant.terrainMods[0][0],
                                        unit.getBounds(unit.height(armY - drawOffsetY)) + 1, 0, 0, armX - 9 + 1,
                                        armY - 9, effectCode);
                            }
                            if (arrow == 1) {
                                queueDrawOp(flags, 15, occupant.terrainMods[0][0],
                                        unit.getBounds(unit.height(armY - drawOffsetY)) + 1, 0, 0, armX - 9 + 1,
                                        armY - 10, effectCode);
                            }
                            if (arrow == 2) {
                                int step = 0;
                                // During arrow phase 2, ticks 16, 17 and 18 or later slide the
                                // item 2 pixels right and 1 down per step.
                                if (commandTick == 16) {
                                    step = 1;
                                }
                                if (commandTick == 17) {
                                    step = 2;
                                }
                                if (commandTick >= 18) {
                                    step = 3;
                                }
                                int itemX = step * 2 + armX + 11;
                                int itemY = step * 1 + armY - 6;
                                int groundDepth = unit.getBounds(unit.height(itemY - drawOffsetY));
                                int itemDepth;
                                // Facing 0 adds 2000 to the item's depth, and the other facings
                                // add 1500. This keeps the item in front of the arm for either
                                // facing.
                                if (command[2] == 0) {
                                    itemDepth = groundDepth + 2000;
                                } else {
                                    itemDepth = groundDepth + 1500;
                                }
                                queueDrawOp(flags, 4, 0, itemDepth, 89, 0, itemX, itemY, effectCode);
                                int occupantSprite = occupant.terrainMods[0][0];
                                itemDepth++;
                                itemX++;
                                queueDrawOp(flags, 15, occupantSprite, itemDepth, 0, 0, itemX, itemY, effectCode);
                            }
                        } else {
                            // For other kinds, ticks 10 to 12 fall through to arrow 3, and so do
                            // ticks from 22 on. Arrow 2 is never chosen here.
                            if (commandTick < 5) {
                                arrow = 0;
                            } else if (commandTick < 10) {
                                arrow = 1;
                            } else if (commandTick >= 13) {
                                if (commandTick < 15) {
                                    arrow = 4;
                                } else if (commandTick < 22) {
                                    arrow = 5;
                                } else {
                                    arrow = 3;
                                }
                            } else {
                                arrow = 3;
                            }
                            armY += 2;
                            if (command[2] == 0) {
                                armX += 6;
                                armY -= 3;
                            } else if (command[2] == 1) {
                                armX -= 5;
                                armY += 6;
                            }
                            if (arrow == 0 && 2 <= commandTick) {
                                // These kinds draw with terrainMods[0][1] at 501 above ground, in
                                // front of the arm, which sits at ground depth.
                                queueDrawOp(flags, 15, occupant.terrainMods[0][1],
                                        unit.getBounds(unit.height(armY - drawOffsetY)) + 500 + 1, 0, 0,
                                        armX - 9 + 1, armY - 9, effectCode);
                            }
                            if (arrow == 1) {
                                queueDrawOp(flags, 15, occupant.terrainMods[0][1],
                                        unit.getBounds(unit.height(armY - drawOffsetY)) + 500 + 1, 0, 0,
                                        armX - 9 + 1, armY - 10, effectCode);
                            }
                            if (arrow == 3) {
                                queueDrawOp(flags, 15, occupant.terrainMods[0][1],
                                        unit.getBounds(unit.height(armY - drawOffsetY)) + 500 + 1, 0, 1, armX + 8,
                                        armY - 8, effectCode);
                            }
                            if (arrow == 4) {
                                queueDrawOp(flags, 15, occupant.terrainMods[0][1],
                                        unit.getBounds(unit.height(armY - drawOffsetY)) + 500 + 1, 0, 2, armX + 8,
                                        armY - 9, effectCode);
                            }
                            if (arrow == 5) {
                                queueDrawOp(flags, 15, occupant.terrainMods[0][1],
                                        unit.getBounds(unit.height(armY - drawOffsetY)) + 500 + 1, 0, 2, armX + 8,
                                        armY - 10, effectCode);
                            }
                        }
                        queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(armY - drawOffsetY)), 88, arrow, armX, armY,
                                effectCode);
                    } else {
                        queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(armY - drawOffsetY)), 88, 0, armX, armY,
                                effectCode);
                    }
                    for (int slot = 0; slot < typeData.frameLayers[0].length; slot++) {
                        if (unitTile.counters[slot].length != 0) {
                            int occupantId = unitTile.counters[slot][0];
                            int seatState = unitTile.counters[slot][1];
                            if (occupantId != -1) {
                                Unit2 occupant = gameState.units[occupantId];
                                int seatX = typeData.frameLayers[0][slot][2] + screenX + typeData.frameLayers[0][slot][5];
                                int seatY = typeData.frameLayers[0][slot][3] + screenY + typeData.frameLayers[0][slot][6];
                                int seatDepth = 0;
                                if (typeData.typeId == 16) {
                                    // x, y and depth offsets per seat; the last two are for occupants of kind 5
                                    int[][] seatOffsets = {{-10, -1, 2000}, {10, -10, 1000}, {-10, -1, 2000},
                                            {10, -8, 1000}};
                                    int[] seatOffset = seatOffsets[slot];
                                    if (occupant.kind2 == 5) {
                                        seatOffset = seatOffsets[slot + 2];
                                    }
                                    seatX += seatOffset[0];
                                    seatY += seatOffset[1];
                                    int groundDepth = unit.getBounds(unit.height(seatY - drawOffsetY));
                                    seatDepth = seatOffset[2] + groundDepth;
                                } else if (typeData.typeId == 77) {
                                    seatDepth = unit.getBounds(unit.height(seatY - drawOffsetY));
                                }
                                if (occupant.kind2 == 4) {
                                    // Occupants of kind 4 also get sprite 89 one depth beneath
                                    // them.
                                    queueDrawOp(flags, 4, 0, seatDepth - 1, 89, 0, seatX, seatY, effectCode);
                                }
                                int occupantSprite = occupant.terrainMods[0][0];
                                seatX++;
                                queueDrawOp(flags, 15, occupantSprite, seatDepth, 0, seatState == 1 ? 0 : 1, seatX,
                                        seatY, effectCode);
                            }
                        }
                    }
                }
                if (typeData.typeId == 4 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 82, 0, effectCode);
                    // This re-reads the first command without the negative-tick check above. The
                    // commandTick >= 2 test below keeps a not-yet-started command from animating.
                    if (unitTile.getPendingCount() > 0) {
                        command = (int[]) unitTile.commands.firstElement();
                        commandTick = command[0];
                    }
                    int partX = screenX + 17;
                    int partY = screenY - 16;
                    if (command != null && commandTick >= 2) {
                        // Tick phases: ticks 2 to 9 give frame 3, then 0, then frames 1 and 2
                        // alternating every 3 ticks up to 29. Then 0 again, then 3 plus sprite 84
                        // at +500 depth up to 41, then 0 until 46, and 4 after that.
                        if (commandTick < 10) {
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(partY - drawOffsetY)), 83, 3, partX,
                                    partY, effectCode);
                        } else if (commandTick < 15) {
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(partY - drawOffsetY)), 83, 0, partX,
                                    partY, effectCode);
                        } else if (commandTick < 30) {
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(partY - drawOffsetY)), 83,
                                    commandTick / 3 % 2 + 1, partX, partY, effectCode);
                        } else if (commandTick < 35) {
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(partY - drawOffsetY)), 83, 0, partX,
                                    partY, effectCode);
                        } else if (commandTick < 42) {
                            int groundDepth = unit.getBounds(unit.height(partY - drawOffsetY));
                            queueDrawOp(flags, 4, 0, groundDepth, 83, 3, partX, partY, effectCode);
                            partX += 7;
                            partY -= 4;
                            queueDrawOp(flags, 4, 0, groundDepth + 500, 84, 0, partX, partY, effectCode);
                        } else if (commandTick < 47) {
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(partY - drawOffsetY)), 83, 0, partX,
                                    partY, effectCode);
                        } else {
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(partY - drawOffsetY)), 83, 4, partX,
                                    partY, effectCode);
                        }
                    } else {
                        queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(partY - drawOffsetY)), 83, 0, partX, partY,
                                effectCode);
                    }
                }
                if (typeData.typeId == 133 && flags != 0) {
                    int frame = 0;
                    if (unitTile.getPendingCount() > 0) {
                        command = (int[]) unitTile.commands.firstElement();
                        commandTick = command[0];
                        // Sprite 52 alternates between frames 1 and 2 every 6 ticks while a
                        // command is pending.
                        frame = commandTick / 6 % 2 + 1;
                    }
                    queueTileSprite(unit, flags, screenX, screenY, 52, frame, effectCode);
                }
                if (typeData.typeId == 58 && flags != 0) {
                    int bodyFrame = 0;
                    int headFrame = 0;
                    if (command != null) {
                        // The head runs from tick 10: frame 1 for 2 ticks, frame 2 for 8, frame 3
                        // for 4, then back to 0.
                        if (commandTick >= 10) {
                            if (commandTick < 12) {
                                headFrame = 1;
                            } else if (commandTick < 20) {
                                headFrame = 2;
                            } else if (commandTick < 24) {
                                headFrame = 3;
                            } else {
                                headFrame = 0;
                            }
                        } else {
                            headFrame = 0;
                        }
                        // The body phases are measured back from the command length. With length
                        // 60, ticks 10 to 38 toggle every 3 ticks. Frame 0 follows until 41, then
                        // toggling every 2 ticks until 50, and frame 1 until 59. From tick 60 the
                        // body stays at frame 0.
                        if (10 <= commandTick) {
                            int length = command[1];
                            if (commandTick < length - 21) {
                                bodyFrame = ((commandTick - 10) / 3 + 1) % 2;
                            } else if (commandTick < length - 18) {
                                bodyFrame = 0;
                            } else if (commandTick < length - 9) {
                                length -= 18;
                                bodyFrame = ((commandTick - length) / 2 + 1) % 2;
                            } else if (commandTick < length) {
                                bodyFrame = 1;
                            }
                        }
                    }
                    queueTileSprite(unit, flags, screenX, screenY, 108, bodyFrame, effectCode);
                    queueTileSprite(unit, flags, screenX, screenY, 109, headFrame, effectCode);
                }
                if (typeData.typeId == 59 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 111, 0, effectCode);
                    if (command != null) {
                        queueTileSprite(unit, flags, screenX, screenY, 112,
                                command[0] < 5 ? 1 : command[0] < 10 ? 2 : command[0] < 15 ? 1 : 0, effectCode);
                    } else {
                        queueTileSprite(unit, flags, screenX, screenY, 112, 0, effectCode);
                    }
                    for (int slot = 0; slot < typeData.frameLayers[0].length; slot++) {
                        if (unitTile.counters[slot].length != 0 && unitTile.counters[slot][0] != -1) {
                            int seatX = typeData.frameLayers[0][slot][2] + screenX + 14 - 4;
                            int seatY = typeData.frameLayers[0][slot][3] + screenY - 7 - 2;
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(seatY - drawOffsetY) - 1), 119, 0,
                                    seatX, seatY - 4, effectCode);
                        }
                    }
                }
                if (typeData.typeId == 60 && flags != 0) {
                    if (command != null) {
                        queueTileSprite(unit, flags, screenX, screenY, 114,
                                command[0] < 10 ? 1
                                : command[0] < 20 ? 2
                                : command[0] < 22 ? 3
                                : command[0] < 24 ? 4
                                : command[0] < 26 ? 5
                                : command[0] < 28 ? 6
                                : command[0] < 30 ? 7
                                : command[0] < 32 ? 8
                                : command[0] < 34 ? 9 : 10, effectCode);
                        // From tick 34, sprite 121 is drawn on an ellipse 8 pixels wide and 3 tall
                        // around the part, using command[3] as an angle in degrees.
                        if (34 <= command[0]) {
                            float sin = FloatMath.sinDegrees(command[3]);
                            float cos = FloatMath.cosDegrees(command[3]);
                            int partX = screenX + 9 + GameScreen.roundFloat(sin * 8.0F);
                            int partY = screenY - 5 - GameScreen.roundFloat(cos * 3.0F);
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(partY - drawOffsetY)), 121, 0, partX,
                                    partY - 4, effectCode);
                        }
                        int frame = 0;
                        if (10 <= command[0]) {
                            // command[4] switches sprite 113 between frames 1 and 2 in steps of
                            // 100.
                            frame = command[4] / 100 % 2 + 1;
                        }
                        queueTileSprite(unit, flags, screenX, screenY, 113, frame, effectCode);
                    } else {
                        queueTileSprite(unit, flags, screenX, screenY, 113, 0, effectCode);
                        queueTileSprite(unit, flags, screenX, screenY, 114, 0, effectCode);
                    }
                    for (int slot = 0; slot < typeData.frameLayers[0].length; slot++) {
                        if (unitTile.counters[slot].length != 0) {
                            int occupantId = unitTile.counters[slot][0];
                            int seatState = unitTile.counters[slot][1];
                            // Seat state 0 draws nothing even when the seat is occupied.
                            if (occupantId != -1 && seatState != 0) {
                                int seatX = typeData.frameLayers[0][slot][2] + screenX - 16 + 8 - 3;
                                int seatY = typeData.frameLayers[0][slot][3] + screenY - 8 - 3;
                                queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(seatY - drawOffsetY) - 1), 120, 0,
                                        seatX, seatY - 4, effectCode);
                            }
                        }
                    }
                }
                if (typeData.typeId == 136 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 63, 0, effectCode);
                }
                if (typeData.typeId == 54 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 18, 0, effectCode);
                }
                if (typeData.typeId == 3 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 79, 0, effectCode);
                    if (unitTile.getPendingCount() > 0) {
                        command = (int[]) unitTile.commands.firstElement();
                        commandTick = command[0];
                    }
                    if (command != null && commandTick >= 5) {
                        // The tick is reused as a phase: (tick - 5) / 5 % 8. Tick 27 gives phase
                        // 4, which draws frames 3 and 4 at the lower spot. Phases 0 to 3 draw
                        // frames 1 and 2 at the upper spot.
                        commandTick = (commandTick - 5) / 5 % 8;
                        if (commandTick < 4) {
                            int partY = screenY - 1;
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(partY - drawOffsetY)), 80,
                                    commandTick % 2 + 1, screenX + 10, partY, effectCode);
                        } else {
                            int partY = screenY + 8;
                            queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(partY - drawOffsetY)), 80,
                                    commandTick % 2 + 3, screenX + 6, partY, effectCode);
                        }
                    } else {
                        int partX = screenX + 20;
                        int partY = screenY + 10;
                        queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(partY - drawOffsetY)), 80, 0, partX, partY,
                                effectCode);
                    }
                }
                if (typeData.typeId == 65 && flags != 0) {
                    BattleUnit worker = GameScreen.findMatchingEntry(unitTile, 0);
                    int workerFrame = 0;
                    // A worker in state 3 standing on tileX 14 shows frame 2, on tileX 15 frame 3,
                    // and anywhere else frame 1.
                    if (worker != null && worker.state == 3) {
                        int frame = 1;
                        if (worker.tileX == 14) {
                            frame = 2;
                        }
                        workerFrame = worker.tileX == 15 ? 3 : frame;
                    }
                    queueTileSprite(unit, flags, screenX, screenY, 20, workerFrame, effectCode);
                    if (unitTile.getPendingCount() > 0) {
                        command = (int[]) unitTile.commands.firstElement();
                        commandTick = command[0];
                    }
                    int partFrame = 0;
                    int partX;
                    int partY;
                    if (command != null && commandTick >= 5) {
                        // Phases last 6 ticks and move the part across three positions, two frames
                        // each. From phase 12 the part returns to rest at frame 0.
                        int phase = (commandTick - 5) / 6;
                        if (phase < 4) {
                            partX = screenX + 48;
                            partY = screenY + 0;
                            partFrame = phase % 2 + 1;
                        } else if (phase < 8) {
                            partX = screenX + 21;
                            partY = screenY + 3;
                            partFrame = phase % 2 + 3;
                        } else if (phase < 12) {
                            partX = screenX + 20;
                            partY = screenY + 13;
                            partFrame = phase % 2 + 5;
                        } else {
                            partX = screenX + 48;
                            partY = screenY + 0;
                        }
                    } else {
                        partX = screenX + 48;
                        partY = screenY + 0;
                    }
                    queueDrawOp(flags, 4, 0, unit.getBounds(unit.height(partY - drawOffsetY)), 21, partFrame, partX,
                            partY, effectCode);
                }
                if (typeData.category == 0 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, typeData.gridIndex[0] + 55, 0, effectCode, 1);
                    // One light per offset entry, using sprite gridIndex[0] + 59. While the first
                    // linked entity is in state 5, each light blinks between frames 1 and 2 every
                    // 16 fade steps.
                    int[][] offsets = UnitDef.offsetTable[typeData.gridIndex[0]];
                    int lightSprite = typeData.gridIndex[0] + 59;
                    for (int n = 0; n < offsets.length; n++) {
                        int lightFrame = 0;
                        if (unitTile.linked.size() > 0) {
                            BattleUnit first = (BattleUnit) unitTile.linked.firstElement();
                            if (first.state == 5) {
                                lightFrame = first.fadeOut / 16 % 2 + 1;
                            }
                        }
                        queueDrawOp(flags, 4, tileRow * 100 + tileColumn, unit.bonus + 11, lightSprite, lightFrame,
                                screenX + offsets[n][0], screenY + offsets[n][1], effectCode, 1);
                    }
                    boolean anyBusy = false;
                    for (int n = 0; n < unitTile.linked.size(); n++) {
                        // The badge appears as soon as any one linked entity cannot act with 256.
                        if (!((BattleUnit) unitTile.linked.elementAt(n)).canAct(256)) {
                            anyBusy = true;
                            break;
                        }
                    }
                    if (anyBusy) {
                        int[] badgeOffset = BattleUnit.bonusTable[typeData.gridIndex[0]];
                        queueDrawOp(flags, 4, tileRow * 100 + tileColumn,
                                gameState.getCellScoreWithOffset(unit, gameState.panelLeft.sprites[71], 0, 0,
                                        badgeOffset[1]) - 1, 71, 0,
                                screenX + badgeOffset[0], screenY + badgeOffset[1], effectCode, 1);
                    }
                    // While paused, continue skips everything after this point for the unit. That
                    // includes the gauge and mark, and every type check below, such as 143, 45,
                    // 137, 138, 30, 128 and the placement preview.
                    if (paused) {
                        continue;
                    }
                    // A waitTicks of Integer.MAX_VALUE means no gauge is shown.
                    if (unitTile.waitTicks < Integer.MAX_VALUE) {
                        int gaugeY = screenY - 11;
                        int gaugeX;
                        if (typeData.typeId == 2) {
                            gaugeX = screenX + 22;
                            gaugeY += 11;
                        } else {
                            gaugeX = screenX;
                        }
                        if (typeData.typeId == 28) {
                            gaugeX += 33;
                            gaugeY += 5;
                        }
                        if (typeData.typeId == 46) {
                            gaugeX += 22;
                            gaugeY += 0;
                        }
                        int ticks = unitTile.waitTicks;
                        // The bar rises up to 15 pixels as ticks go from 0 to the frame count of
                        // sprite 40 minus 10, over a range of 50. The raw tick count is also used
                        // as the frame.
                        int barY = Interpolation.interpolate(gaugeY, gaugeY - 15,
                                gameState.panelLeft.sprites[40].getFrameCount() - 10, ticks, 50);
                        queueDrawOp(flags2, 4, tileRow * 100 + tileColumn, unit.bonus + 4999, 40, ticks, gaugeX, barY);
                    }
                    if (unitTile.bonusId != -1) {
                        int markY = screenY - 25;
                        // The mark sits one pixel higher for 24 of every 30 frames, which gives a
                        // periodic bob.
                        if (frameCounter % 30 < 24) {
                            markY--;
                        }
                        queueDrawOp(flags2, 5, tileRow * 100 + tileColumn, unit.bonus + 4999 - 10, 86, 0,
                                screenX + 22, markY);
                    }
                }
                if (typeData.typeId == 143 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 64, 0, effectCode);
                }
                // Sprite 97 is drawn only on an unoccupied cell and only while no current entry is
                // valid.
                if (typeData.typeId == 45 && flags != 0
                        && !unit.map.layers[unit.layer].isOccupiedAt(unit.column, unit.row)
                        && !gameState.isCurrentValid()) {
                    queueDrawOp(flags, 4, 0, unit.bonus + 1, 97, 0, screenX, screenY, effectCode);
                }
                if (typeData.typeId == 137 && unit.getStance() > 0 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 12, 0, effectCode);
                }
                if (typeData.typeId == 138 && flags != 0) {
                    int occupantIndex = unit.getTile().occupantIndex;
                    queueTileSprite(unit, flags, screenX, screenY, 74, 0, effectCode);
                    Unit2 occupant = null;
                    int[][] statePanelTable;
                    if (occupantIndex != -1) {
                        occupant = gameState.units[occupantIndex];
                        statePanelTable = UnitDef.spriteTable[occupant.terrainMods[0][0]];
                    } else {
                        statePanelTable = null;
                    }
                    // Panel origin is 6 pixels left and 21 pixels up from the tile.
                    int panelX = screenX + 22 - 4 - 24;
                    int panelY = screenY + 11 - 42 + 2 + 8;
                    int panelSprite = 72;
                    int panelFrame = 0;
                    if (command != null && occupant != null) {
                        if (command[0] < 20) {
                            queueTileSprite(unit, flags, screenX, screenY, 76, 0, effectCode);
                            int spread = 0;
                            // After tick 5 the two halves move apart 3 pixels per tick along the
                            // 2:1 diagonal. Tick 8 gives a spread of 9, which is 18 across and 9
                            // down.
                            if (5 < command[0]) {
                                spread = (command[0] - 5) * 3;
                            }
                            queueDrawOp(flags, 14, screenX, unit.bonus + 1000, 75, 0, screenX - spread * 2,
                                    screenY - spread, effectCode);
                            queueDrawOp(flags, 14, screenX, unit.bonus + 1000, 75, 1, screenX + spread * 2,
                                    screenY + spread, effectCode);
                            panelFrame = 1;
                            panelSprite = 73;
                        } else if (command[0] > typeData.cycleLength - 30) {
                            if (command[0] > typeData.cycleLength - 10) {
                                queueTileSprite(unit, flags, screenX, screenY, 76, 0, effectCode);
                            } else {
                                queueTileSprite(unit, flags, screenX, screenY, 76, 1, effectCode);
                            }
                            int spread = 18;
                            if (command[0] > typeData.cycleLength - 20) {
                                // The halves close again over the last 20 ticks. With cycleLength
                                // 100, tick 85 gives 18 - 5*3 = 3, and the spread is clamped at 0.
                                spread = GameScreen.maxOf(18 - (command[0] - (typeData.cycleLength - 20)) * 3, 0);
                            }
                            queueDrawOp(flags, 14, screenX, unit.bonus + 1000, 75, 0, screenX - spread * 2,
                                    screenY - spread, effectCode);
                            queueDrawOp(flags, 14, screenX, unit.bonus + 1000, 75, 1, screenX + spread * 2,
                                    screenY + spread, effectCode);
                            panelFrame = 1;
                            panelSprite = 73;
                        } else {
                            queueTileSprite(unit, flags, screenX, screenY, 76, 1, effectCode);
                            panelSprite = 73;
                            if (statePanelTable != null && command[0] >= 25) {
                                // statePanelTable[0][0] is the number of ticks per panel frame,
                                // and the result wraps at sprite 73's frame count. It must be
                                // nonzero.
                                panelFrame = (command[0] - 25) / statePanelTable[0][0]
                                        % gameState.panelLeft.sprites[73].getFrameCount();
                            }
                        }
                    } else {
                        queueTileSprite(unit, flags, screenX, screenY, 76, 0, effectCode);
                        queueDrawOp(flags, 14, screenX, unit.bonus + 1000, 75, 0, screenX, screenY, effectCode);
                        queueDrawOp(flags, 14, screenX, unit.bonus + 1000, 75, 1, screenX, screenY, effectCode);
                    }
                    if (statePanelTable != null) {
                        // Row 0 of the table holds the timing, so the parts start at row 1. Each
                        // part is placed 10 depth steps above the previous one.
                        for (int n = 1; n < statePanelTable.length; n++) {
                            int[] part = statePanelTable[n];
                            queueDrawOp(flags, 13, part[2], unit.bonus + n * 10, panelSprite, panelFrame,
                                    panelX + part[0], panelY + part[1], effectCode);
                        }
                    }
                }
                if (typeData.typeId == 30 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 94, 0, effectCode);
                }
                if (typeData.typeId == 128 && flags != 0) {
                    queueDrawOp(flags, 12, tileRow * 100 + tileColumn, gameState.getCellScore(unit, sprite, 0, 0), 0,
                            gameState.state2.values[41], sprite.getFrame(0, 0)[6] + screenX - 7,
                            screenY + sprite.getFrame(0, 0)[7], effectCode);
                }
                if (unit.pendingOrder == 126 && placementMode != 0 && gameState.state2.values[40] != -1) {
                    // values[40] switches between frame sets 0 and 7 every 100 units. A value of
                    // -1 turns the preview off.
                    int index = unit.pendingStep + gameState.state2.values[40] / 100 % 2 * 7;
                    int[] frameBounds = gameState.getFrameBounds(getSprite(gameState.groups[unit.pendingOrder]),
                            screenX, screenY, index);
                    // This is a plain rectangle test with inclusive edges. It is used instead of
                    // getOverlapFlags, so the preview ignores facility areas and layer masks. It
                    // is queued with flags 0 and key -1.
                    if (viewClip[0] <= frameBounds[0] + frameBounds[2] && viewClip[1] <= frameBounds[1] + frameBounds[3]
                            && viewClip[0] + viewClip[2] >= frameBounds[0]
                            && viewClip[1] + viewClip[3] >= frameBounds[1]) {
                        gameState.queueDrawOpFull(0, 3, -1, baseDepth, gameState.groups[unit.pendingOrder].spriteId,
                                index, screenX, screenY, effectCode);
                    }
                }
            }
        }
    }
}
