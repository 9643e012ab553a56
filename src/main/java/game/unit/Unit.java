/*
 * Represents one cell of a layered tile map: its grid position and screen pixels, a base type and
 * direction that a covering MapUnit can override, and a queue of {type id, direction} orders.
 * executeOrders pops the front order into the map and then calls updateOrders. updateOrders
 * re-picks connecting variants for this cell and its four side neighbours, queues nearby
 * occupants, rescores the 3x3 block through computeThreat and relinks neighbour lists through
 * updateNeighbours. updateScores fills per-direction move costs from the terrain height tables.
 * Static scratch buffers are shared by all instances, so the collection and scoring passes must
 * not overlap.
 */
package game.unit;

import app.game.GameScreen;
import app.model.UnitDef;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.io.DataStreams;

public final class Unit
{
    /**
     * Shared GameScreen, fetched by the first setup call; coordinate conversion and every
     * tileKinds lookup depend on it.
     */
    private static GameScreen game;
    
    // Scratch buffers filled by collectAdjacent, one row per direction group.
    private static Unit[][] adjacentBuffer = new Unit[2][32];
    /**
     * Number of entries filled in each row of adjacentBuffer; refreshNeighbours zeroes both before
     * collecting, and each row has room for 32.
     */
    private static int[] adjacentCounts = new int[2];
    
    /**
     * Two direction groups of {dx, dy}: group 0 looks left and up, group 1 looks right and down.
     * The group index is the row used in adjacentBuffer and in neighbours.
     */
    private static final int[][][]  DIRECTIONS = {{{-1, 0}, {0, -1}}, {{1, 0}, {0, 1}}};
    
    /**
     * Scratch for computeThreat with nine slots, one per cell of the 3x3 block, holding each
     * distinct covering MapUnit and, in candidateScores, its best weight.
     */
    private static MapUnit[] candidateTiles = new MapUnit[9];
    private static int[] candidateScores = new int[9];
    
    /**
     * MapUnit covering this cell, or null; while set, its type and direction take precedence over
     * unitType and direction.
     */
    public MapUnit tile;
    public byte column;
    public byte row;
    public byte layer;
    /**
     * Screen position from cellScreenX/Y; pixelY is lifted by the layer's height when a map is
     * attached.
     */
    public int pixelX;
    public int pixelY;
    /**
     * Result of computeThreat.
     */
    public int score;
    /**
     * Bit flags: bit 4 makes a real stance change reset the map view cache, and bit 1024 is what
     * isFlying reports. setPosition clears them all.
     */
    public short flags;
    /**
     * Index into game.tileKinds of the order chosen by updateTarget, or -1; pendingStep holds that
     * order's direction or a chosen variant.
     */
    public short pendingOrder;
    public short pendingStep;
    public boolean ready;
    /**
     * Added to the value that depthAt returns.
     */
    public int bonus;
    /**
     * True only while collectAdjacent gathers links, so a unit reached from several footprint
     * cells is listed once; refreshNeighbours clears it again.
     */
    public boolean visited;
    /**
     * Row 0 holds neighbours found to the left and above, row 1 those found to the right and
     * below, as rebuilt by refreshNeighbours.
     */
    public Unit[][] neighbours;
    public TileMap map;
    
    /**
     * One column per direction of GameScreen.directionOffsets. Row 0 is 10 for an open step, -1
     * for an unscored or refused step and -2 for an off-map or empty neighbour; row 1 is the cost
     * of the step.
     */
    public short[][] moveScores;
    
    /**
     * Base type of the cell itself, used when no MapUnit covers it.
     */
    private UnitDef unitType;
    private int direction;
    /**
     * Queue of {type id, direction} pairs; the front entry is what executeOrders places next.
     * Every change copies the queue into a fresh array.
     */
    private short[][] orders;
    
    /**
     * Builds a cell at column 0, row 0 of layer 0 with no map attached, so no layer lift is
     * applied to pixelY.
     */
    public Unit(TileMap m)
    {
        setup(null, 0, 0, 0);
    }

    public Unit(TileMap m, int layer, int x, int y)
    {
        setup(m, layer, x, y);
    }

    private void recalc()
    {
        updateOrders();
    }

    /**
     * Height table of the effective type for the current stance. updateScores reads it around a
     * one-cell border, so index [1][1] is the footprint's first cell.
     */
    private int[][] getTerrainCosts()
    {
        return this.resolveUnitType(true).layers[this.getStance()];
    }

    /**
     * Checks the cell in each direction group around (x, y). A covered cell is replaced by its
     * MapUnit's base cell, and this unit or an already visited unit is skipped. Callers must zero
     * adjacentCounts first and clear visited afterwards.
     */
    private void collectAdjacent(int x, int y, Unit[][] map)
    {
        for(int i = 0; i < DIRECTIONS.length; i++)
        {
            for(int j = 0; j < DIRECTIONS[i].length; j++)
            {
                int neighborX = x + DIRECTIONS[i][j][0];
                int neighborY = y + DIRECTIONS[i][j][1];
                if(neighborY >= 0 && map.length > neighborY && neighborX >= 0 && map[neighborY].length > neighborX)
                {
                    Unit neighbor = map[neighborY][neighborX];
                    if(neighbor != null)
                    {
                        MapUnit neighborTile = neighbor.tile;
                        if(neighborTile != null)
                        {
                            // Links always point at a building's base cell, so every cell of one
                            // footprint maps to the same neighbour.
                            neighbor = neighborTile.tile;
                        }
                        if(this != neighbor && !neighbor.visited)
                        {
                            adjacentBuffer[i][adjacentCounts[i]] = neighbor;
                            adjacentCounts[i]++;
                            // Marking here keeps a base cell from being added again when several
                            // footprint cells touch it.
                            neighbor.visited = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by both constructors: stores the position and map, computes screen pixels and resets
     * the order target, score, flags and move scores.
     */
    private void setup(TileMap map, int layer, int x, int y)
    {
        if(game == null)
        {
            game = GameScreen.getInstance();
        }
        this.map = map;
        this.column = (byte) x;
        this.row = (byte) y;
        this.layer = (byte) layer;
        this.pixelX = game.cellScreenX(x, y);
        this.pixelY = game.cellScreenY(x, y);
        if(this.map != null)
        {
            // Higher layers draw further up the screen by the layer's pixel height.
            this.pixelY -= map.toPixels(layer);
        }
        this.pendingOrder = (short) -1;
        this.pendingStep = (short) 0;
        this.score = 0;
        this.flags = (short) 0;
        // Both neighbour rows start empty, so refreshNeighbours can compare lengths without null
        // checks.
        this.neighbours = new Unit[2][0];
        this.moveScores = new short[2][4];
        // Marks move scores with -1, meaning not yet scored.
        for(int i = 0; i < this.moveScores.length; i++)
        {
            for(int j = 0; j < this.moveScores.length; j++)
            {
                this.moveScores[i][j] = (short) -1;
            }
        }
    }

    public static void noop()
    {
    }

    /**
     * True when the effective type enables the slot at the current stance index.
     */
    public final boolean isSelectable()
    {
        return this.resolveUnitType(true).hasEnabledSlot(this.getStance());
    }

    /**
     * Scores the cell from its 3x3 block. Each uncovered cell whose kind isn't 1 contributes its
     * type's scoreFor times 100, halved on diagonals, and cells sharing one covering MapUnit count
     * once at their highest weight. score is that sum over 100, plus the cell's own scoreFor and,
     * when selectable with a pending order, the order type's scoreFor.
     */
    public final void computeThreat()
    {
        int neighborScore = 0;
        this.score = 0;
        // Idle cells, cells of type id 10, and cells that are neither of kind 1 nor selectable
        // keep score 0.
        if(this.isIdle() || this.resolveUnitType(true).id == 10 || this.getKind() != 1 && !this.isSelectable())
        {
            return;
        }
        int uniqueCount = 0;
        for(int dirY = -1; dirY <= 1; dirY++)
        {
            for(int dirX = -1; dirX <= 1; dirX++)
            {
                int nx = this.column + dirX;
                int ny = this.row + dirY;
                if(this.map.isInBounds(this.layer, nx, ny))
                {
                    Unit neighbor = this.map.layers[this.layer].tiles[ny][nx];
                    if(neighbor != null && !neighbor.isCovered() && neighbor.getKind() != 1)
                    {
                        UnitDef neighborType = neighbor.resolveUnitType(true);
                        MapUnit neighborOccupant = neighbor.tile;
                        int weight = neighborType.scoreFor(neighbor.isOnLand()) * 100;
                        // Halving on corners: a scoreFor of 3 weighs 300 beside the cell and 150
                        // on a diagonal.
                        if(dirY != 0 && dirX != 0)
                        {
                            weight /= 2;
                        }
                        if(weight > 0)
                        {
                            int existingIndex = -1;
                            if(neighborOccupant != null)
                            {
                                for(int k = 0; k < uniqueCount; k++)
                                {
                                    if(candidateTiles[k] == neighborOccupant)
                                    {
                                        existingIndex = k;
                                        break;
                                    }
                                }
                            }
                            // Uncovered cells always take a new slot, while a MapUnit already
                            // listed only raises its stored weight. Two cells of one building at
                            // 300 and 150 therefore count 300 once.
                            if(neighborOccupant == null || existingIndex == -1)
                            {
                                candidateTiles[uniqueCount] = neighborOccupant;
                                candidateScores[uniqueCount] = weight;
                                uniqueCount++;
                            }
                            else if(candidateScores[existingIndex] < weight)
                            {
                                candidateScores[existingIndex] = weight;
                            }
                        }
                    }
                }
            }
        }
        for(int k = 0; k < uniqueCount; k++)
        {
            neighborScore += candidateScores[k];
        }
        // Weights were scaled by 100 so that diagonal halving keeps its fraction until here: 300 +
        // 150 = 450 gives 4.
        this.score = neighborScore / 100;
        this.score += this.resolveUnitType(true).scoreFor(this.isOnLand());
        if(this.isSelectable() && this.pendingOrder != -1)
        {
            this.score += game.tileKinds[this.pendingOrder].scoreFor(this.isOnLand());
        }
    }

    /**
     * Clears the references held by this tile.
     */
    
    public final void release()
    {
        this.map = null;
        this.unitType = null;
        this.tile = null;
        if(this.orders != null)
        {
            for(int i = 0; i < this.orders.length; i++)
            {
                this.orders[i] = null;
            }
        }
        this.orders = null;
        for(int i = 0; i < this.neighbours.length; i++)
        {
            this.neighbours[i] = null;
        }
        this.neighbours = null;
        if(this.moveScores != null)
        {
            for(int i = 0; i < this.moveScores.length; i++)
            {
                this.moveScores[i] = null;
            }
        }
        this.moveScores = null;
        // candidateTiles is static, so this also clears computeThreat's scratch for every unit.
        if(candidateTiles != null)
        {
            for(int k = 0; k < candidateTiles.length; k++)
            {
                candidateTiles[k] = null;
            }
        }
    }

    /**
     * Tells scoreFor which of its two values applies.
     */
    public final boolean isOnLand()
    {
        return this.map.layers[this.layer].isInsideContent(this.column, this.row);
    }

    public final boolean isOffLand()
    {
        return !this.map.layers[this.layer].isInsideContent(this.column, this.row);
    }

    public final UnitDef getUnitType()
    {
        return this.resolveUnitType(true);
    }

    /**
     * With allowTileOverride set, the covering MapUnit's type wins; otherwise the base unitType is
     * returned.
     */
    public final UnitDef resolveUnitType(boolean allowTileOverride)
    {
        return allowTileOverride && this.tile != null ? this.tile.type : this.unitType;
    }

    /**
     * A covered cell forwards the new direction to its MapUnit and leaves its own direction
     * unchanged.
     */
    public final void setStance(int direction)
    {
        if(this.tile != null)
        {
            this.tile.setDirection(direction);
            return;
        }
        if(this.direction != direction)
        {
            // The map view cache is invalidated only for cells with flag bit 4, and only when the
            // direction actually changes.
            if((this.flags & 4) != 0)
            {
                game.mapView.resetCache();
            }
        }
        this.direction = direction;
    }

    /**
     * Moves the cell and recomputes pixels as setup does, clearing flags and resetting move scores
     * to unscored.
     */
    public final void setPosition(int column, int row)
    {
        this.column = (byte) column;
        this.row = (byte) row;
        this.pixelX = game.cellScreenX(column, row);
        this.pixelY = game.cellScreenY(column, row);
        if(this.map != null)
        {
            this.pixelY -= this.map.toPixels(this.layer);
        }
        this.flags = 0;
        for(int i = 0; i < this.moveScores.length; i++)
        {
            for(int j = 0; j < this.moveScores.length; j++)
            {
                this.moveScores[i][j] = (short) -1;
            }
        }
    }

    /**
     * Puts {unitId, direction} at the front of the queue; trait is not used. Every order change
     * rebuilds the array and then recomputes pendingOrder.
     */
    public final void addOrder(int unitId, int direction, int trait)
    {
        Vector orders = new Vector();
        if(this.orders != null)
        {
            for(int i = 0; i < this.orders.length; i++)
            {
                orders.addElement(this.orders[i]);
            }
        }
        orders.insertElementAt(new short[] {(short) unitId, (short) direction}, 0);
        this.orders = new short[orders.size()][];
        for(int i = 0; i < this.orders.length; i++)
        {
            this.orders[i] = (short[]) orders.elementAt(i);
        }
        this.updateTarget();
    }

    /**
     * When a cover arrives, a base type with flag 1024 or id 108 is saved at the end of the order
     * queue, so a later executeOrders can restore it. The base type is then reset to 0 with
     * direction 0.
     */
    public final void setTile(MapUnit mapUnit)
    {
        this.tile = mapUnit;
        if(this.tile != null)
        {
            if(this.unitType != null && (this.unitType.hasFlag(1024) || this.unitType.id == 108))
            {
                this.appendOrder(this.unitType.id, this.direction);
            }
            this.setType(-1, 0);
            game.mapView.resetCache();
        }
    }

    /**
     * Reads the layout written by writeState: short type id, byte direction, byte order count,
     * then that many pairs of short id and byte direction. The pairs are appended in order, which
     * rebuilds the queue and pendingOrder.
     */
    public final void readState(InputStream in)
    {
        short id = DataStreams.readShort(in);
        this.direction = DataStreams.readByte(in);
        // An id of -1 becomes type 0 inside setType.
        this.setType(id, this.direction);
        this.orders = null;
        int count = DataStreams.readByte(in);
        for(int i = 0; i < count; i++)
        {
            this.appendOrder(DataStreams.readShort(in), DataStreams.readByte(in));
        }
    }

    public final void writeState(OutputStream out) throws IOException
    {
        // Saves the base type rather than the covering MapUnit's; a missing type is written as -1.
        DataStreams.writeShort(out, this.unitType != null ? (short) this.unitType.id : (short) -1);
        DataStreams.writeByte(out, (byte) this.direction);
        DataStreams.writeByte(out, (byte) this.getOrderCount());
        for(int i = 0; i < this.getOrderCount(); i++)
        {
            short[] order = this.orders[i];
            DataStreams.writeShort(out, order[0]);
            DataStreams.writeByte(out, (byte) order[1]);
        }
    }

    public final int getTypeId()
    {
        UnitDef resolved = this.resolveUnitType(true);
        return resolved == null ? -1 : resolved.id;
    }

    /**
     * Looks up typeId in game.tileKinds, treating -1 as 0. The view cache is reset only when the
     * type or direction changed, the map is not loading and the map is locked, so map must be set.
     */
    public final void setType(int typeId, int direction)
    {
        if(typeId == -1)
        {
            typeId = 0;
        }
        UnitDef next = game.tileKinds[typeId];
        if(next != this.unitType || direction != this.direction)
        {
            this.unitType = next;
            this.direction = direction;
            if(!this.map.loading && this.map.locked)
            {
                game.mapView.resetCache();
            }
        }
    }

    /**
     * Detaches the covering MapUnit. Then either the front order is placed into the map at this
     * cell and dropped, or, with no orders, the cell resets to type 0; recalc then refreshes
     * variants and neighbours.
     */
    public final void executeOrders(boolean spawnEffect)
    {
        UnitDef current = this.resolveUnitType(true);
        // Types with flag 2048 queue an effect entry at the cell's pixels in game.listF.
        if(spawnEffect && current != null && current.hasFlag(2048))
        {
            game.listF.addElement(new int[] {this.pixelX, this.pixelY, 0});
        }
        this.tile = null;
        if(this.getOrderCount() > 0)
        {
            short[] order = this.orders[0];
            this.map.placeTileWithMode(order[0], this.layer, this.column, this.row, true, order[1]);
            Vector orders = new Vector();
            if(this.orders != null)
            {
                for(int i = 0; i < this.orders.length; i++)
                {
                    orders.addElement(this.orders[i]);
                }
            }
            // Removing the front keeps the rest in order; updateTarget then re-picks pendingOrder
            // from what remains.
            orders.removeElementAt(0);
            this.orders = new short[orders.size()][];
            for(int i = 0; i < this.orders.length; i++)
            {
                this.orders[i] = (short[]) orders.elementAt(i);
            }
            this.updateTarget();
        }
        else
        {
            this.setType(0, 0);
        }
        this.recalc();
    }

    public final boolean hasFlag(int mask)
    {
        UnitDef t = this.resolveUnitType(true);
        if(this.tile != null)
        {
            t = this.tile.type;
        }
        return t != null && (t.flags & mask) != 0;
    }

    /**
     * Category of the effective type, or -1 when there is none.
     */
    public final int getKind()
    {
        UnitDef t = this.resolveUnitType(true);
        return t == null ? -1 : t.category;
    }

    public final void appendOrder(int unitId, int direction)
    {
        Vector orders = new Vector();
        if(this.orders != null)
        {
            for(int i = 0; i < this.orders.length; i++)
            {
                orders.addElement(this.orders[i]);
            }
        }
        orders.addElement(new short[] {(short) unitId, (short) direction});
        this.orders = new short[orders.size()][];
        for(int i = 0; i < this.orders.length; i++)
        {
            this.orders[i] = (short[]) orders.elementAt(i);
        }
        this.updateTarget();
    }

    /**
     * True when the front order, which is the next one placed, has this type id.
     */
    public final boolean hasOverlay(int unitId)
    {
        return this.getOrderCount() != 0 && unitId == this.orders[0][0];
    }

    public final MapUnit getTile()
    {
        return this.tile;
    }

    /**
     * Pushes the current effective type and stance to the front of the queue, so the next
     * executeOrders restores them; unitId is not read.
     */
    public final void prependOrder(int unitId)
    {
        Vector orders = new Vector();
        if(this.orders != null)
        {
            for(int i = 0; i < this.orders.length; i++)
            {
                orders.addElement(this.orders[i]);
            }
        }
        orders.insertElementAt(new short[] {(short) this.getTypeId(), (short) this.getStance()}, 0);
        this.orders = new short[orders.size()][];
        for(int i = 0; i < this.orders.length; i++)
        {
            this.orders[i] = (short[]) orders.elementAt(i);
        }
        this.updateTarget();
    }

    /**
     * Direction of the covering MapUnit when present, otherwise the cell's own direction.
     */
    public final int getStance()
    {
        return this.tile != null ? this.tile.direction : this.direction;
    }

    public final short[] getOrder(int index)
    {
        return this.orders[index];
    }

    /**
     * Damage level of the covering MapUnit, or 0 when uncovered.
     */
    public final int getTileValue()
    {
        return this.tile != null ? this.tile.getDamageLevel() : 0;
    }

    /**
     * Reads flag bit 1024; the argument is ignored.
     */
    public final boolean isFlying(int unused)
    {
        return (this.flags & 1024) != 0;
    }

    // A type whose sprite reaches above its cell stands up into the layer over it.
    public final boolean isElevated()
    {
        UnitDef t = this.resolveUnitType(true);
        return t != null && t.flagged;
    }

    /**
     * Clamps the offset of y from this tile's base into [1, span-1] and scales it to 0..4989,
     * then adds bonus. The long multiply stops offset*4989 from overflowing int.
     */
    public final int depthAt(int y)
    {
        UnitDef type = this.resolveUnitType(true);
        // span is the screen height from the footprint's first cell to its last, plus 21.
        int span = game.cellScreenY(type.width - 1, type.height - 1) + 21;
        int offset = game.clampInt(y - ((game.cellScreenY(this.column, this.row) + 21) - span), 1, span - 1);
        // Example: with span 100 and offset 50, the result is 50 * 4989 / 100 = 2494, plus bonus.
        return (int) ((offset * 4989L / span + this.bonus));
    }

    /**
     * Runs after a cell changes. It re-picks connecting variants for flag-64 types on this cell
     * and its four side neighbours. Outside loading it also marks stage entities stale, updates
     * the map around the cell, queues nearby occupants, rescores the 3x3 block and relinks
     * neighbours.
     */
    public final void updateOrders()
    {
        UnitDef unitDef = this.resolveUnitType(true);
        if(unitDef != null)
        {
            if(this.hasFlag(64))
            {
                int variant = this.map.calcVariant(this.layer, this.column, this.row, this.getTypeId());
                // With no fitting variant, the cell keeps its own type id with direction 0;
                // otherwise it switches to the variant group, using the variant as its direction.
                if(variant == -1)
                {
                    this.setType(unitDef.id, 0);
                }
                else
                {
                    this.setType(unitDef.variantGroup, variant);
                }
            }
            // The pending order is adjusted the same way, so a later placement fits its
            // surroundings.
            if(this.isSelectable() && this.pendingOrder != -1 && game.tileKinds[this.pendingOrder].hasFlag(64))
            {
                int variant = this.map.calcVariant(this.layer, this.column, this.row, this.pendingOrder);
                if(variant == -1)
                {
                    this.pendingStep = 0;
                }
                else
                {
                    this.pendingOrder = (short) game.tileKinds[this.pendingOrder].variantGroup;
                    this.pendingStep = (short) variant;
                }
            }
            // Runs before rescoring, so computeThreat below sees the neighbours' updated types.
            this.updateAdjacentOrders();
            if(!this.map.loading)
            {
                // Entities returned for stage mask 8388608 get targetsStale set, so they recompute
                // their targets.
                MapUnit[] units = this.map.layers[this.layer].getEntitiesOnStage(8388608);
                for(int i = 0; i < units.length; i++)
                {
                    units[i].targetsStale = true;
                }
                this.map.updateAround(this.layer, this.column, this.row, 1, 1);
                this.markSurrounding();
                for(int dirY = -1; dirY <= 1; dirY++)
                {
                    for(int dirX = -1; dirX <= 1; dirX++)
                    {
                        int nx = this.column + dirX;
                        int ny = this.row + dirY;
                        if(this.map.isInBounds(this.layer, nx, ny))
                        {
                            Unit tile = this.map.layers[this.layer].tiles[ny][nx];
                            if(tile != null)
                            {
                                // Every cell of the 3x3 block rescores, because each one's score
                                // depends on this cell.
                                tile.computeThreat();
                            }
                        }
                    }
                }
            }
            // Neighbour links are not rebuilt while the map is loading.
            if(!this.map.loading)
            {
                this.updateNeighbours();
            }
        }
    }

    /**
     * Removes the layer lift from a screen y. With a lift of 30, pixelY is 30 above the base
     * position, so an offset of 100 becomes 130.
     */
    public final int toGroundY(int offset)
    {
        offset -= this.pixelY - game.cellScreenY(this.column, this.row);
        return offset;
    }

    /**
     * Queues each distinct MapUnit covering a cell of the 5x5 block into the map's
     * pendingRemovals. The queued flag stops a building that spans several cells, or one already
     * queued, from being added twice.
     */
    public final void markSurrounding()
    {
        Unit[][] map = this.map.getLayerTiles(this.layer);
        for(int i = -2; i <= 2; i++)
        {
            for(int j = -2; j <= 2; j++)
            {
                int neighborX = this.column + j;
                int neighborY = this.row + i;
                if(neighborY >= 0 && map.length > neighborY && neighborX >= 0 && map[neighborY].length > neighborX && map[neighborY][neighborX] != null)
                {
                    MapUnit occupant = map[neighborY][neighborX].tile;
                    if(occupant != null)
                    {
                        if(!occupant.queued)
                        {
                            this.map.pendingRemovals.addElement(occupant);
                        }
                        occupant.queued = true;
                    }
                }
            }
        }
    }

    /**
     * Refreshes the old neighbours before this cell replaces its lists, then this cell, then the
     * new neighbours, so links on both sides of a change agree.
     */
    public final void updateNeighbours()
    {
        int i;
        int j;
        for(i = 0; i < this.neighbours.length; i++)
        {
            for(j = 0; j < this.neighbours[i].length; j++)
            {
                if(this.neighbours[i][j] != null)
                {
                    this.neighbours[i][j].refreshNeighbours();
                }
            }
        }
        this.refreshNeighbours();
        for(i = 0; i < this.neighbours.length; i++)
        {
            for(j = 0; j < this.neighbours[i].length; j++)
            {
                if(this.neighbours[i][j] != null)
                {
                    this.neighbours[i][j].refreshNeighbours();
                }
            }
        }
    }

    public final void executeNow()
    {
        this.executeOrders(true);
    }

    /**
     * Re-picks variants for the four side neighbours. Where no variant fits, a neighbour switches
     * to its type's fallbackId when one is set and otherwise keeps its type. Pending orders of
     * selectable neighbours are adjusted the same way.
     */
    public final void updateAdjacentOrders()
    {
        TileMap map = this.map;
        Unit[][] layerMap = map.getLayerTiles(this.layer);
        int[][] directions = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for(int i = 0; i < directions.length; i++)
        {
            int neighborX = this.column + directions[i][0];
            int neighborY = this.row + directions[i][1];
            if(map.isInBounds(this.layer, neighborX, neighborY))
            {
                Unit neighbor = layerMap[neighborY][neighborX];
                if(neighbor != null)
                {
                    UnitDef neighborType = neighbor.resolveUnitType(true);
                    if(neighbor.hasFlag(64))
                    {
                        int variant = map.calcVariant(this.layer, neighborX, neighborY, neighborType.id);
                        if(variant == -1)
                        {
                            if(neighborType.fallbackId != -1)
                            {
                                neighbor.setType(neighborType.fallbackId, 0);
                            }
                        }
                        else
                        {
                            neighbor.setType(neighborType.variantGroup, variant);
                        }
                    }
                    if(neighbor.isSelectable() && neighbor.pendingOrder != -1 && game.tileKinds[neighbor.pendingOrder].hasFlag(64))
                    {
                        int variant = map.calcVariant(this.layer, neighborX, neighborY, neighbor.pendingOrder);
                        if(variant == -1)
                        {
                            if(game.tileKinds[neighbor.pendingOrder].fallbackId != -1)
                            {
                                neighbor.pendingOrder = (short) game.tileKinds[neighbor.pendingOrder].fallbackId;
                                neighbor.pendingStep = (short) 0;
                            }
                        }
                        else
                        {
                            neighbor.pendingOrder = (short) game.tileKinds[neighbor.pendingOrder].variantGroup;
                            neighbor.pendingStep = (short) variant;
                        }
                    }
                }
            }
        }
    }

    /**
     * Range of the covering MapUnit, else the base type's variant, else 0.
     */
    public final int getLevel()
    {
        return this.tile != null ? this.tile.getRange() : (this.unitType != null ? this.unitType.variant : 0);
    }

    public final boolean isCovered()
    {
        return this.tile != null ? this.tile.isBuilding() : false;
    }

    // Demolishing a cell costs what its type costs to build.
    public final int getRemovalCost()
    {
        UnitDef t = this.resolveUnitType(true);
        return t == null ? 0 : t.price;
    }

    /**
     * Only the cell's centre is returned; the effective type is looked up but not used.
     */
    public final int[] getCenter()
    {
        int[] center = game.cellCenter(this.column, this.row, 0, 0);
        UnitDef effective = this.unitType;
        if(this.tile != null)
        {
            effective = this.tile.type;
        }
        return center;
    }

    /**
     * Name of the covering type, with the MapUnit's label appended for types with flag 16384.
     * Without a cover it is the base type's name, and without either it is an empty string.
     */
    public final String describe()
    {
        MapUnit tile = this.tile;
        String name = "";
        if(tile != null)
        {
            UnitDef definition = tile.type;
            if(definition != null && definition.hasFlag(16384))
            {
                name = definition.name + " " + tile.label;
            }
            else if(definition != null)
            {
                name = "" + definition.name;
            }
        }
        else if(this.unitType != null)
        {
            name = "" + this.unitType.name;
        }
        return name;
    }

    /**
     * Layer height plus the type's sightRange; a covered cell reports only the layer height.
     */
    public final int getDefense()
    {
        int altitude = this.map.toPixels(this.layer);
        return !this.isCovered() ? altitude + this.resolveUnitType(true).sightRange : altitude;
    }

    /**
     * Requires unitType to be set when the cell is uncovered.
     */
    public final boolean isIdle()
    {
        return this.tile == null && this.unitType.id == 0;
    }

    /**
     * Points pendingOrder at the first queued order whose type is neither a player unit nor has
     * flag 1048576, with that order's direction as pendingStep. When no order qualifies, they are
     * -1 and 0. Every queue change calls this.
     */
    public final void updateTarget()
    {
        int i;
        this.pendingOrder = -1;
        this.pendingStep = 0;
        for(i = 0; i < this.getOrderCount(); i++)
        {
            short[] order = this.orders[i];
            UnitDef unitDef = game.tileKinds[order[0]];
            if(!unitDef.isPlayerUnit() && !unitDef.hasFlag(1048576))
            {
                this.pendingOrder = order[0];
                this.pendingStep = order[1];
                break;
            }
        }
    }

    public final int getOrderCount()
    {
        return this.orders == null ? 0 : this.orders.length;
    }

    public final void clearOrders()
    {
        this.orders = null;
    }

    /**
     * True when the effective type has the slot at the current stance unlocked.
     */
    public final boolean canEnter()
    {
        return this.resolveUnitType(true).isSlotUnlocked(this.getStance());
    }

    /**
     * True for the non-base cells of a multi-cell MapUnit.
     */
    public final boolean isOccupiedByOther()
    {
        return this.tile != null && this.tile.tile != this;
    }

    /**
     * Only a building's base cell keeps neighbour links; its other covered cells empty theirs. The
     * base cell gathers around each cell of the footprint and around its own position, then copies
     * the buffers, reusing arrays whose size is unchanged.
     */
    public final void refreshNeighbours()
    {
        Unit[][] map;
        int i;
        int j;
        if(this.isOccupiedByOther())
        {
            for(i = 0; i < this.neighbours.length; i++)
            {
                if(this.neighbours[i].length > 0)
                {
                    this.neighbours[i] = new Unit[0];
                }
            }
        }
        else
        {
            map = this.map.layers[this.layer].tiles;
            for(i = 0; i < adjacentCounts.length; i++)
            {
                adjacentCounts[i] = 0;
            }
            MapUnit tileRef = this.tile;
            if(tileRef != null)
            {
                for(i = 0; i < tileRef.tiles.length; i++)
                {
                    for(j = 0; j < tileRef.tiles[i].length; j++)
                    {
                        Unit ref = tileRef.tiles[i][j];
                        if(ref != null && ref != this)
                        {
                            this.collectAdjacent(ref.column, ref.row, map);
                        }
                    }
                }
            }
            this.collectAdjacent(this.column, this.row, map);
            for(i = 0; i < this.neighbours.length; i++)
            {
                if(adjacentCounts[i] != this.neighbours[i].length)
                {
                    this.neighbours[i] = new Unit[adjacentCounts[i]];
                }
                for(j = 0; j < this.neighbours[i].length; j++)
                {
                    this.neighbours[i][j] = adjacentBuffer[i][j];
                    // Clearing visited here readies these units for the next collection.
                    this.neighbours[i][j].visited = false;
                }
            }
        }
    }

    /**
     * Fills moveScores for each offset in GameScreen.directionOffsets. A step is open when the
     * height tables of both cells allow it and neither cell is covered, or when one MapUnit covers
     * both. An open step sets row 0 to 10 and row 1 to the neighbour's range times 10.
     */
    public final void updateScores()
    {
        if(this.moveScores.length == 0)
        {
            return;
        }
        // Any exception, such as an index outside a height table, ends the pass silently, leaving
        // the remaining directions as they were.
        try
        {
            Unit[][] map = this.map.layers[this.layer].tiles;
            MapUnit tileRef = this.tile;
            int[][] stepTable = this.getTerrainCosts();
            // Position inside the height table: 1,1 for an uncovered cell, otherwise the cell's
            // offset from the footprint origin plus the border. One column right of the origin
            // gives startX 2.
            int startX = 1;
            int startY = 1;
            if(tileRef != null)
            {
                startX = this.column - tileRef.tiles[0][0].column + 1;
                startY = this.row - tileRef.tiles[0][0].row + 1;
            }
            for(int i = 0; i < GameScreen.directionOffsets.length; i++)
            {
                // -2 remains when the neighbour is off the map or empty.
                this.moveScores[0][i] = (short) -2;
                this.moveScores[1][i] = (short) -2;
                int neighborX = this.column + GameScreen.directionOffsets[i][0];
                int neighborY = this.row + GameScreen.directionOffsets[i][1];
                if(neighborY >= 0 && map.length > neighborY && neighborX >= 0 && map[neighborY].length > neighborX)
                {
                    Unit neighbor = map[neighborY][neighborX];
                    if(neighbor != null)
                    {
                        UnitDef neighborType = neighbor.resolveUnitType(true);
                        this.moveScores[0][i] = (short) -1;
                        this.moveScores[1][i] = (short) -1;
                        // This price stays as the cost when the height check from this side fails.
                        int basePrice = this.resolveUnitType(true).price;
                        // The step must be level or one down from here, and level or one up seen from the neighbour.
                        int upwardDelta = stepTable[startY][startX] - stepTable[startY + GameScreen.directionOffsets[i][1]][startX + GameScreen.directionOffsets[i][0]];
                        if(upwardDelta == 0 || upwardDelta == 1)
                        {
                            MapUnit neighborOccupant = neighbor.tile;
                            basePrice = neighborType.price;
                            boolean blocked = this.isCovered() || neighbor.isCovered();
                            if(blocked)
                            {
                                // A covered cell on either side is priced as type 8 instead.
                                basePrice = game.tileKinds[8].price;
                            }
                            if(!blocked || tileRef != null && tileRef == neighborOccupant)
                            {
                                int[][] reverseTable = neighbor.getTerrainCosts();
                                int neighborStartX = 1;
                                int neighborStartY = 1;
                                if(neighborOccupant != null)
                                {
                                    neighborStartX = neighbor.column - neighborOccupant.tiles[0][0].column + 1;
                                    neighborStartY = neighbor.row - neighborOccupant.tiles[0][0].row + 1;
                                }
                                upwardDelta = reverseTable[neighborStartY][neighborStartX] - reverseTable[neighborStartY - GameScreen.directionOffsets[i][1]][neighborStartX - GameScreen.directionOffsets[i][0]];
                                if(upwardDelta == 0 || upwardDelta == -1)
                                {
                                    this.moveScores[0][i] = 10;
                                    this.moveScores[1][i] = (short) (neighborType.range * 10);
                                    // Map variant 1 adds 30 when either cell lies within the first
                                    // three columns.
                                    if(this.map.variant == 1 && (this.column < 3 || neighbor.column < 3))
                                    {
                                        this.moveScores[1][i] = (short) (this.moveScores[1][i] + 30);
                                    }
                                    // The cost rises by one when the cell below the neighbour has
                                    // type id 111.
                                    if(neighbor.row + 1 < map.length && map[neighbor.row + 1][neighbor.column] != null && map[neighbor.row + 1][neighbor.column].getTypeId() == 111)
                                    {
                                        this.moveScores[1][i]++;
                                    }
                                    // Skips the fallback price below.
                                    continue;
                                }
                            }
                        }
                        // Refused step: row 0 stays -1 and row 1 gets the chosen price times 10,
                        // so a price of 5 gives 50.
                        this.moveScores[1][i] = (short) (basePrice * 10);
                    }
                }
            }
        }
        catch(Exception ignored)
        {
        }
    }

    /**
     * Base cell of the covering MapUnit, or this cell when uncovered.
     */
    public final Unit getBaseUnit()
    {
        return this.tile != null ? this.tile.tile : this;
    }
}
