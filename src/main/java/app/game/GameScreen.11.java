package app.game;

import app.model.Unit;
import app.screen.MapView;
import game.unit.BattleUnit;
import game.unit.MapLayer;
import game.unit.MapUnit;
import game.unit.TileMap;

import ralrarex.android.base64.RecordStore;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.PackedResources;
import ralrarex.android.io.ResourceTree;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.SpriteBank;

import app.model.Card;
import app.model.Facility;
import app.model.Requirement;
import app.model.Stage;
import app.model.Trait;
import app.model.Trigger;
import app.model.Unit2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameScreen {
    public static String cachedSession = null;
    public static String baseUrl2 = null;
    public static String dataUrl = null;
    public static String hintText = null;

    public static final int[] firstIndexes = new int[] { 0, 1, 2, 3, 4 };

    public ResourceTree state;       // serialized state record
    public ResourceTree state2;      // runtime counters
    public Vector messages;
    public Vector activeTexts = new Vector<>();
    public TileMap[] maps = new TileMap[2];
    public Vector listA = new Vector<>();
    public Vector drawOps = new Vector<>();
    public Vector extraArrays;
    public long[][][] cellCounters;       // per-cell accumulation counters

    public Card[] sprites;
    public Unit2[] units;
    public Trigger[] controllers;
    public Facility[] actors;
    public Trait[] decks;
    public Stage[] crews;
    public Requirement[] slots;
    public Unit[] stages;
    public int[] flags2;
    public int[] counters2;              // per-slot counters
    public long[] timers;            // per-slot timers
    public int[] activeSlots;               // active slot list
    public MapView dataStore;

    public SpriteBank bitmapPanel;
    public SpriteBank panelLeft;
    public SpriteBank cursorSprites;
    public SpriteBank panelList;
    public Vector cargoList;
    private int[] pointBuffer;

    public final void enterStage(int mode, boolean instantSwitch) {
        System.currentTimeMillis();
        if (mode == -1) {
            this.state2.ints[42] = mode;
        } else {
            Trait trait = this.decks[mode];
            int previousMode = this.state2.ints[42];
            this.state2.ints[42] = mode;

            for (int i = 0; i < this.maps[0].spritesByType[64].size(); ++i) {
                ((MapUnit) this.maps[0].spritesByType[64].elementAt(i)).updateDirection();
            }

            // Reentering the port already in state2.ints[42] keeps maps[1] loaded. Units on effect
            // layer 1 are copied into an array first, because removeObject takes them out of that
            // same Vector, and iterating over the live Vector would skip elements.
            if (previousMode == mode) {
                // Same port: keep the loaded map and only clear the units on layer 1
                BattleUnit[] leftovers = new BattleUnit[this.maps[1].effectsByLayer[1].size()];

                for (int i = 0; i < this.maps[1].effectsByLayer[1].size(); ++i) {
                    leftovers[i] = (BattleUnit) this.maps[1].effectsByLayer[1].elementAt(i);
                }

                for (int i = 0; i < leftovers.length; ++i) {
                    this.removeObject(leftovers[i]);
                }
            } else {
                decks[mode].visitCount++;
                RecordStore store = null;
                PackedResources res = null;

                // The port map is rebuilt from packed resource 9 of record slot 1. The file name
                // pads the port id to two digits, so portId 7 reads "port07.mab". The finally
                // block releases the resource and touches the store even if loading throws.
                try {
                    store = RecordStore.forSlot(1);
                    res = new PackedResources(store.read(9));
                    this.maps[1] = new TileMap(1);
                    this.maps[1].load(res.getBytes("port" + StringUtil.padLeft(String.valueOf(trait.portId), 2, '0') + ".mab"));
                } finally {
                    if (res != null) {
                        res.release();
                    }

                    if (store != null) {
                        RecordStore.touch();
                    }
                }
                // These state2 values are reset only when the port changes. Reentering the same
                // port keeps them.
                this.state2.ints[43] = 880;
                this.state2.ints[44] = 44;
                this.state2.ints[45] = 1;
                this.state2.ints[46] = 0;
                this.state2.ints[65] = 0;
            }

            TileMap port = this.maps[1];
            int[] entry = port.spawnTable[0];
            game.unit.Unit entryTile = port.layers[entry[0]].tiles[entry[2]][entry[1]];
            game.unit.Unit dockTile = ((MapUnit) this.maps[0].spritesByType[15].firstElement()).tile;
            // Both maps share the same revision, which is the layer height of the dock tile minus
            // the layer height of the port entry tile. The route rows below depend on this
            // difference.
            this.maps[0].revision = port.revision = dockTile.layer - entryTile.layer;
            int levelDiff = this.maps[0].revision;

            Vector routes = new Vector<>();
            for (int i = 0; i < this.maps[0].spawnTable.length; ++i) {
                // With instantSwitch only spawn 0 gets a route. Otherwise every spawn in maps[0]
                // gets one.
                if (!instantSwitch || i == 0) {
                    int[] spawn = this.maps[0].spawnTable[i];
                    routes.addElement(new int[] { 0, spawn[0], spawn[1], spawn[2], 123, 0, 0, i });
                }
            }

            this.maps[0].regionData = new int[routes.size()][];

            for (int i = 0; i < this.maps[0].regionData.length; ++i) {
                this.maps[0].regionData[i] = (int[]) routes.elementAt(i);
            }

            // Route from the dock down through every level to the port entrance
            Vector portRoutes = new Vector<>();

            for (int i = 0; i < this.maps[0].spawnTable.length; ++i) {
                if (!instantSwitch || i == 0) {
                    byte column = entryTile.column;
                    // The row is offset two rows per level of height difference plus one, and
                    // shifted by how far each spawn's row sits from spawn 0's row. With levelDiff
                    // 3 and spawn i two rows below spawn 0, the row is entryTile.row + 7 + 2.
                    int row = entryTile.row + levelDiff * 2 + 1 - (this.maps[0].spawnTable[0][2] - this.maps[0].spawnTable[i][2]);
                    portRoutes.addElement(new int[] { 0, dockTile.layer, column, row, 123, 0, 0, i });
                    portRoutes.addElement(new int[] { 0, dockTile.layer, column, row + 1, 125, 0, 0 });
                    portRoutes.addElement(new int[] { 0, dockTile.layer, column + 1, row, 125, 1, 0 });
                    int stepRow = row - 1;
                    int step = 8;

                    // Adds one step pair per level from the dock layer down to one above the entry
                    // layer. Each level moves up two rows and raises the step value by one,
                    // starting at 8. With dockTile.layer 5 and entryTile.layer 2, layers 5, 4 and
                    // 3 get steps 8, 9 and 10.
                    for (int layer = dockTile.layer; layer >= entryTile.layer + 1; --layer) {
                        portRoutes.addElement(new int[] { step, layer, column + 0, stepRow, 124, 0, step });
                        portRoutes.addElement(new int[] { step, layer, column + 1, stepRow, 125, 2, step });
                        stepRow -= 2;
                        ++step;
                    }

                    portRoutes.addElement(new int[] { step, entryTile.layer, column, stepRow, 137, 1, step, i });
                    // Spawn 0 reuses the entry tile if it is already type 137. Every other case
                    // places a new 137 tile at the end of the route, tagged with the spawn index
                    // in extraRange.
                    if (i == 0 && entryTile.getTypeId() == 137) {
                        entryTile.getTile().extraRange = i;
                    } else {
                        port.placeTileWithMode(137, entryTile.layer, column, stepRow, true, 0).getTile().extraRange = i;
                    }
                }
            }

            port.regionData = new int[portRoutes.size()][];

            for (int i = 0; i < port.regionData.length; ++i) {
                port.regionData[i] = (int[]) portRoutes.elementAt(i);
            }

            this.cargoList = new Vector<>();
            if (!instantSwitch) {
                int side;
                if (this.activeSlots[0] != mode) {
                    side = 1;
                } else {
                    side = 0;
                }
                Vector pending = new Vector<>();
                int cargoTotal = this.assignActions();

                for (int i = 0; i < this.stages.length; ++i) {
                    if (this.stages[i].rank > 0) {
                        pending.addElement(this.stages[i]);
                    }
                }

                if (pending.size() > 0) {
                    MapUnit gate = port.findSpriteById(137, 1);
                    if (gate != null) {
                        game.unit.Unit gateTile = gate.tile;
                        // The base place count is a random 40 to 59 percent of cargoTotal. On the
                        // first visit (state2.ints[58] == 0) or a same-port reentry, it is a third
                        // of cargoTotal instead. It is then raised to at least 5, but never above
                        // cargoTotal, so a cargoTotal of 12 gives 4 and then 5.
                        int placeCount = (randomInt(20) + 40) * cargoTotal / 100;
                        if (this.state2.ints[58] == 0 || previousMode == mode) {
                            placeCount = cargoTotal / 3;
                        }

                        if (placeCount < 5) {
                            placeCount = min(5, cargoTotal);
                        }

                        if (placeCount > 0) {
                            int initialOwner = port.fixedTable[0];
                            int unitPower = port.fixedTable[1];
                            int topRow = port.fixedTable[3];

                            // topRow becomes the smallest row of any type-137 gate, capped by
                            // fixedTable[3]. Placement rows stop one row above it.
                            for (int i = 0; i < port.spritesByType[137].size(); ++i) {
                                MapUnit gateUnit = (MapUnit) port.spritesByType[137].elementAt(i);
                                if (gateUnit.tiles[0][0].row < topRow) {
                                    topRow = gateUnit.tiles[0][0].row;
                                }
                            }

                            int lastRow = topRow - 1;
                            boolean[][] occupied;
                            // A fresh arrival with state2.ints[58] != 0 uses a grid spanning
                            // fixedTable[1]..lastRow by fixedTable[0]..fixedTable[2]. Otherwise
                            // the grid starts 10 rows above the gate and 2 columns right of
                            // fixedTable[0]. Grid indexes are offset from those origins when
                            // mapping back to tiles.
                            if (previousMode != mode && this.state2.ints[58] != 0) {
                                occupied = new boolean[lastRow - unitPower + 1][port.fixedTable[2] - initialOwner + 1];
                            } else {
                                int left = port.fixedTable[0] + 2;
                                int top = gateTile.row - 10;
                                occupied = new boolean[port.fixedTable[3] - top + 1][port.fixedTable[2] - left + 1];
                            }

                            MapLayer layer = port.layers[port.getDefaultLayer()];

                            // Cells whose tile is type 135, 159 or 101 are marked occupied and
                            // never chosen. The lookup always offsets from fixedTable[0] and
                            // fixedTable[1].
                            for (int row = 0; row < occupied.length; ++row) {
                                for (int col = 0; col < occupied[row].length; ++col) {
                                    int tileX = port.fixedTable[0] + col;
                                    int tileY = port.fixedTable[1] + row;
                                    game.unit.Unit tile = layer.tiles[tileY][tileX];
                                    if (tile.getTypeId() == 135 || tile.getTypeId() == 159 || tile.getTypeId() == 101) {
                                        occupied[row][col] = true;
                                    }
                                }
                            }

                            int freeCells = 0;

                            for (int row = 0; row < occupied.length; ++row) {
                                for (int col = 0; col < occupied[row].length; ++col) {
                                    if (!occupied[row][col]) {
                                        ++freeCells;
                                    }
                                }
                            }

                            // The count is capped at the free cells, so the unbounded search in
                            // the else branch below always finds a free cell.
                            int remaining = min(placeCount, freeCells);

                            while (remaining > 0) {
                                int pick = randomInt(pending.size());
                                Unit unit = (Unit) pending.elementAt(pick);
                                game.unit.Unit cell = null;
                                search: {
                                    // This search is limited to 100 random tries near
                                    // (initialOwner, unitPower). If no free cell turns up, cell
                                    // stays null and placement stops for every remaining unit.
                                    if (previousMode != mode && this.state2.ints[58] != 0) {
                                        int tries = 0;
                                        int cellX;
                                        int cellY;
                                        int col;
                                        int row;
                                        do {
                                            if (tries >= 100) {
                                                break search;
                                            }
                                            tries++;
                                            cellX = clampInt(randomInt(4) + initialOwner - 2, port.fixedTable[0], port.fixedTable[2]);
                                            cellY = clampInt(randomInt(3) + unitPower - 1, port.fixedTable[1], lastRow);
                                            col = cellX - port.fixedTable[0];
                                            row = cellY - port.fixedTable[1];
                                        } while (occupied[row][col]);
                                        cell = port.layers[gateTile.layer].tiles[cellY][cellX];
                                        occupied[row][col] = true;
                                    } else {
                                        int left = port.fixedTable[0] + 2;
                                        int top = gateTile.row - 10;
                                        int col;
                                        int row;
                                        do {
                                            col = randomInt(occupied[0].length);
                                            row = randomInt(occupied.length);
                                        } while (occupied[row][col]);
                                        cell = port.layers[gateTile.layer].tiles[top + row][left + col];
                                        occupied[row][col] = true;
                                    }
                                }

                                if (cell == null) {
                                    break;
                                }

                                BattleUnit placed = this.addEntity(port, 1, unit.unitId);
                                placed.mass = side;
                                placed.setPosition((float) cell.getCostMap()[0], (float) cell.getCostMap()[1], 2);
                                placed.floor = cell.layer;
                                placed.flags |= 0x100;
                                if (this.state2.ints[58] != 0 && previousMode != mode) {
                                    placed.facing2 = 3;
                                    placed.setState(13);
                                    if (previousMode != mode) {
                                        // unitPower is reused here as the next row cursor. It
                                        // advances a row per placed unit and wraps to
                                        // fixedTable[1] while moving one column right once it
                                        // passes lastRow.
                                        ++unitPower;
                                        if (unitPower > lastRow) {
                                            ++initialOwner;
                                            unitPower = port.fixedTable[1];
                                        }
                                    }
                                } else {
                                    placed.setState(0);
                                    placed.queueTimedSelect(5, gateTile.column + 1, gateTile.row - 1);
                                }

                                --remaining;
                                // Each placement uses up one rank. A unit leaves the pending list
                                // once its rank reaches zero, so the same unit can be picked
                                // several times.
                                --unit.rank;
                                if (unit.rank <= 0) {
                                    pending.removeElementAt(pick);
                                }
                            }
                        }
                    }
                }

                // Leftover ranks become cargoList entries whose third field is ten times the order
                // they were drawn in.
                int order = 0;

                while (pending.size() > 0) {
                    int pick = randomInt(pending.size());
                    Unit unit = (Unit) pending.elementAt(pick);
                    this.cargoList.addElement(new int[] { unit.unitId, side, order * 10 + 0, 0, 0 });
                    --unit.rank;
                    if (unit.rank <= 0) {
                        pending.removeElementAt(pick);
                    }

                    ++order;
                }

                // A bubble sort ascending on the third field. Since the entries are created in
                // increasing order, this leaves them as drawn.
                for (int i = 0; i < this.cargoList.size() - 1; ++i) {
                    for (int j = this.cargoList.size() - 1; j > i; --j) {
                        int[] before = (int[]) this.cargoList.elementAt(j - 1);
                        int[] after = (int[]) this.cargoList.elementAt(j);
                        if (before[2] > after[2]) {
                            this.cargoList.setElementAt(before, j);
                            this.cargoList.setElementAt(after, j - 1);
                        }
                    }
                }

                BattleUnit ship = this.addEntity(this.maps[0], 0, 1);
                ship.groupSize = 0;
                TileMap overview = this.maps[0];
                // On a same-port reentry the ship appears next to spawn 1 and idles. On a new port
                // it starts at (12, 1), moves toward (13, 1) and gets order 8192 with flag 0x2000.
                if (previousMode == mode) {
                    int[] spawn = overview.spawnTable[1];
                    int[] pos = this.getStatsPair(spawn[1] - 1, spawn[2]);
                    ship.setPosition((float) (pos[0] + 22), (float) (pos[1] + 11), 1);
                    ship.floor = overview.getDefaultLayer();
                    ship.setState(0);
                } else {
                    int[] pos = this.getStatsPair(12, 1);
                    ship.floor = overview.getDefaultLayer();
                    ship.flags |= 0x2000;
                    ship.setPosition((float) (pos[0] + 22), (float) (pos[1] + 11), 1);
                    ship.setState(0);
                    int[] target = this.getStatsPair(13, 1);
                    ship.queueOrder(target[0] + 22, target[1] + 11, 0);
                    ship.giveOrder(8192);
                }
            }

            if (previousMode != mode) {
                int[] kinds;
                // Ports of kind 3 can also spawn unit 10 as a visitor. Each type-24 gate gets a
                // visitor with one-in-two odds.
                if (this.decks[mode].kind == 3) {
                    kinds = new int[] { 4, 5, 6, 7, 10 };
                } else {
                    kinds = new int[] { 4, 5, 6, 7 };
                }

                Vector gates = port.spritesByType[24];

                for (int i = 0; i < gates.size(); ++i) {
                    if (randomInt(2) != 0) {
                        Unit unit = this.stages[kinds[randomInt(kinds.length)]];
                        BattleUnit visitor = this.addEntity(port, 2, unit.unitId);
                        game.unit.Unit tile = ((MapUnit) gates.elementAt(i)).tile;
                        int[] pos = tile.getCostMap();
                        // Units 4 to 7 are nudged 6 right and 3 up from the gate tile's cost-map
                        // position.
                        if (unit.unitId == 4 || unit.unitId == 5) {
                            pos[0] += 6;
                            pos[1] -= 3;
                        }

                        if (unit.unitId == 6 || unit.unitId == 7) {
                            pos[0] += 6;
                            pos[1] -= 3;
                        }

                        visitor.setPosition((float) pos[0], (float) pos[1], 2);
                        visitor.floor = tile.layer;
                        visitor.setState(0);
                    }
                }

                if (this.activeSlots[0] == mode) {
                    MapUnit[] group = this.maps[0].getGroupSprites(0);

                    for (int i = 0; i < group.length; ++i) {
                        if (group[i].attachedIndex != -1) {
                            group[i].locked = true;
                        }
                    }
                }
            }

            port.computeScroll();
            // state2.ints[58] counts port changes and stays 0 until the first one. The placement
            // branches above read it before this increment.
            if (previousMode != mode) {
                ++this.state2.ints[58];
                this.state2.ints[69] = 0;
            }
        }
    }

    public final void addHitEffect(BattleUnit unit) {
        this.drawOps.addElement(new int[]{6, unit.armor, 0});
    }

    public final void drawAnimationFrame(Canvas g, int x, int y, int tx, int ty, int frameId) {
        // tx selects an 8-row grid of source cells that are 120 wide and 29 high. For example, tx
        // 10 gives an x of 120 and a y of 58. Frame parts with a negative image index are skipped.
        int ox = tx / 8 * 120;
        int oy = tx % 8 * 29;
        int[][] frames = this.panelLeft.animations[ty].getFrames(frameId);

        for (int q = 0; q < frames.length; ++q) {
            int[] p = frames[q];
            if (p[1] >= 0) {
                g.drawSprite(this.panelLeft.images[p[1]], x + p[6], p[7] + y, ox + p[2], oy + p[3], p[4], p[5]);
            }
        }
    }

    public final boolean loadGame() throws IOException {
        boolean loaded = false;
        RecordStore store = null;

        try {
            store = RecordStore.forSlot(0);
            // Returns false without touching the state when slot 0 has no record. initGameData
            // runs before deserialize so that the loaded data is layered over fresh defaults.
            if (store.findNextIndex() == 0) {
                return loaded;
            }

            byte[] data = RecordStore.load(0, 0);
            this.initGameData();
            this.state.deserialize(data);
        } finally {
            if (store != null) {
                RecordStore.touch();
            }

        }

        return true;
    }

    public final void saveGame() {
        try {
            RecordStore store = null;
            try {
                // Copy array data into the state blobs before serializing
                if (sprites != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    DataStreams.writeByte(out, (byte) sprites.length);

                    for (int i = 0; i < sprites.length; ++i) {
                        Card card = sprites[i];
                        DataStreams.writeByte(out, (byte) card.position);
                        DataStreams.writeInt(out, card.selected);
                    }

                    this.state.blobs[1] = out.toByteArray();
                    out.close();
                }

                if (this.units != null) {
                    // An empty blob 7 is sized one byte per unit. A byte, once set to 1 for a
                    // kind2 8 unit with fatigue 1, is never cleared here.
                    if (this.state.blobs[7].length == 0) {
                        this.state.blobs[7] = new byte[this.units.length];
                    }

                    for (int i = 0; i < this.units.length; ++i) {
                        if (this.units[i].kind2 == 8 && this.units[i].fatigue == 1 && this.state.blobs[7][i] == 0) {
                            this.state.blobs[7][i] = 1;
                        }
                    }
                }

                // Timers are written as consecutive longs in array order, so the reader has to
                // know the count.
                if (this.timers != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    for (int i = 0; i < this.timers.length; ++i) {
                        DataStreams.writeLong(out, this.timers[i]);
                    }

                    this.state.blobs[6] = out.toByteArray();
                    out.close();
                }

                store = RecordStore.forSlot(0);
                store.write(0, this.state.serialize());
            } finally {
                if (store != null) {
                    RecordStore.touch();
                }

            }
        } catch (Throwable undeclared) {
            // Any failure, checked or not, is rethrown without a declared exception.
            throw rethrow(undeclared);
        }

    }

    public final void addCellCounter(int row, int col, int amount) {
        for (int i = 0; i < this.cellCounters.length; ++i) {
            this.cellCounters[i][row][col] += (long) amount;
        }

    }

    public final void levelUpMonster(BattleUnit unit) {
        Unit defId = unit.getBoard();
        // The condition reduces to actionCount >= 8, and the local variable is not used.
        if (defId.actionCount >= 4 && defId.actionCount >= 8) {
            int count = defId.actionCount;
        }

        // The gain is a random 4 to 6, capped so that currentDef never passes 100. At 98 the gain
        // is 2, and at 100 it is 0.
        int gain = min(randomInt(3) + 4, 100 - defId.currentDef);
        this.state2.ints[71] += gain;
        defId.currentDef += gain;
        ++defId.actionCount;
        this.addMenuItem(3, "", -1, -1, 88, 0, true, defId.unitId, new int[]{gain});
        this.state2.ints[8] = defId.unitId;
        // The story event 155 starts only while slot 155 is still locked.
        if (!this.isTileUnlocked(155)) {
            this.startStoryEvent(155, defId.name, null);
        }
    }

    public final Object[] findTimedEffect(int kind) {
        for (int i = this.activeTexts.size() - 1; i >= 0; --i) {
            Object[] effect = (Object[]) this.activeTexts.elementAt(i);
            if (((int[]) effect[1])[3] == 100) {
                return effect;
            }
        }

        return null;
    }

    public final BattleUnit showSelectionCursor(BattleUnit cursor) {
        MapUnit start = (MapUnit) this.maps[1].spritesByType[144].firstElement();
        // The element is fetched for its effect only, and the call throws if there is no type-145
        // sprite.
        this.maps[1].spritesByType[145].firstElement();
        MapUnit end = (MapUnit) this.maps[1].spritesByType[146].firstElement();
        boolean reused = cursor != null;

        int[] pos = this.getScreenPosition(start.tile.column, start.tile.row);
        if (cursor == null) {
            cursor = this.addEntity(this.maps[1], 2, 3);
        }

        cursor.floor = start.tile.layer;
        cursor.setPosition((float) (pos[0] + 0), (float) (pos[1] + 0), 2);
        cursor.setState(0);
        int[] target = this.getScreenPosition(end.tile.column, end.tile.row);
        cursor.queueOrder(target[0] + 0, target[1] + 0, 0);
        // A reused cursor gets order 10, and a new one gets select 9.
        if (reused) {
            cursor.orderWork(10);
        } else {
            cursor.queueSelect(9);
        }

        return cursor;
    }

    public final void reloadState() throws IOException {
        this.loadState(false);
    }

    public final boolean isTileUnlocked(int id) {
        // Ids outside the slots range count as locked rather than throwing.
        return id >= 0 && this.slots.length > id && this.counters2[id] > 0;
    }

    public final void updateTimedEffects() {
        for (int i = this.activeTexts.size() - 1; i >= 0; --i) {
            int[] timing = (int[]) ((Object[]) this.activeTexts.elementAt(i))[1];
            // An entry first counts down its delay in timing[4]. Only after that does timing[0]
            // advance, and the entry is dropped 16 ticks past timing[2].
            if (--timing[4] <= 0 && ++timing[0] > timing[2] + 16) {
                this.activeTexts.removeElementAt(i);
            }
        }
    }

    public final void addLogEntry(int kind, int target, int value) {
        // The entry holds getCurrentIndex() divided by 60, and kind and target are not stored. The
        // newest entry goes first, and the list is trimmed to at most 59 entries.
        int[] entry = new int[]{this.getCurrentIndex() / 60, -1, 3, value};
        this.extraArrays.insertElementAt(entry, 0);
        if (this.extraArrays.size() >= 60) {
            this.extraArrays.removeElementAt(this.extraArrays.size() - 1);
        }

    }

    /**
     * Teardown goes step by step, and each risky call is guarded so that one failure still lets
     * the rest run. Followers are removed recursively before their list is cleared. Any exception
     * stops the removal silently.
     */
    public final void removeObject(BattleUnit unit) {
        if (unit != null) {
            try {
                if (unit.owner != -1) {
                    try {
                        unit.completeOrder();
                    } catch (Exception e) {
                        unit.owner = -1;
                    }
                }

                if (this.dataStore.selectedUnit == unit) {
                    this.dataStore.selectedUnit = null;
                    this.dataStore.hasTarget = false;
                }

                if (this.dataStore.focusUnit == unit) {
                    this.dataStore.focusUnit = null;
                    this.dataStore.setState(0);
                }

                if (unit.leader != null) {
                    try {
                        unit.release();
                    } catch (Exception e) {
                        unit.leader = null;
                    }
                }

                if (unit.followers != null && unit.followers.size() > 0) {
                    for (int idx = 0; idx < unit.followers.size(); ++idx) {
                        try {
                            this.removeObject((BattleUnit) unit.followers.elementAt(idx));
                        } catch (Exception e) {
                        }
                    }

                    unit.followers.removeAllElements();
                }

                if (unit.target != null && unit.target.linked != null) {
                    unit.target.linked.removeElement(unit);
                }

                if (unit.attackSlot != null && unit.attackSlot.linked != null) {
                    unit.attackSlot.linked.removeElement(unit);
                }

                this.listA.removeElement(unit);
                if (unit.map != null) {
                    unit.map.effects.removeElement(unit);
                    // effectsByLayer is indexed by unit.tileY.
                    unit.map.effectsByLayer[unit.tileY].removeElement(unit);
                }

                unit.dispose();
            } catch (Exception e) {
            }

        }
    }

    public final int[] getStatsPair(int column, int row) {
        // The result shares one buffer, so callers must read it before the next call.
        this.pointBuffer[0] = deltaY(column, row);
        this.pointBuffer[1] = scaleSum(column, row);
        return this.pointBuffer;
    }

    public final int[][] getFrameTable(int id) {
        // The thousands digit selects the table and id % 1000 selects the entry. For example, 4012
        // gives actors[12].outputRates. Ids of 13000 and above give null.
        int index = id % 1000;
        return id < 1000 ? this.slots[index].values
                : id < 2000 ? this.units[index].stats
                : id < 3000 ? this.units[index].itemSlots
                : id < 4000 ? this.actors[index].resourceCost
                : id < 5000 ? this.actors[index].outputRates
                : id < 6000 ? this.actors[index].inputRates
                : id < 7000 ? this.actors[index].unlockCosts
                : id < 8000 ? this.actors[index].bonusIds
                : id < 9000 ? this.stages[index].effectLevels
                : id < 10000 ? this.controllers[index].triggers
                : id < 11000 ? this.decks[index].conditions
                : id < 12000 ? this.crews[index].itemIds
                : id < 13000 ? this.sprites[index].terrainIds : null;
    }

    public final void updateEffectQueue() {
        for (int i = this.drawOps.size() - 1; i >= 0; --i) {
            int[] op = (int[]) this.drawOps.elementAt(i);
            int type = op[0];
            // Types 4 to 7 count frames in op[2]. Type 4 lasts as long as animation 91, and types
            // 5 to 7 last 20 ticks. The other types count in op[7].
            if (type == 4) {
                ++op[2];
                if (op[2] >= this.bitmapPanel.animations[91].getFrameCount()) {
                    this.drawOps.removeElementAt(i);
                }
            } else if (type == 5) {
                ++op[2];
                if (op[2] >= 20) {
                    this.drawOps.removeElementAt(i);
                }
            } else if (type == 6) {
                ++op[2];
                if (op[2] >= 20) {
                    this.drawOps.removeElementAt(i);
                }
            } else if (type == 7) {
                ++op[2];
                if (op[2] >= 20) {
                    this.drawOps.removeElementAt(i);
                }
            } else {
                ++op[7];
                // Type 2 moves by a velocity whose y part grows by 200 each tick. It is dropped 20
                // below op[11].
                if (op[0] == 2) {
                    op[5] += op[9];
                    op[6] += op[10];
                    op[10] += 200;
                    if (op[6] > op[11] + 20) {
                        this.drawOps.removeElementAt(i);
                    }
                } else if (op[0] == 3) {
                    // Type 3 plays animation 81 at half speed.
                    if (op[7] / 2 >= this.panelLeft.animations[81].getFrameCount()) {
                        this.drawOps.removeElementAt(i);
                    }
                } else if (op[7] > 20) {
                    this.drawOps.removeElementAt(i);
                }
            }
        }

    }

    public final void queueBurst(int unitId) {
        this.drawOps.addElement(new int[]{7, unitId, 0});
    }

    public final int[] getScreenPosition(int column, int row) {
        return this.computeLayoutA(column, row, 0, 0);
    }

    public final long getBalance() {
        return this.state.longs[0];
    }

    public final void playSoundSlot(int slot) {
        // Nothing is pushed if the slot is already in state 2. Otherwise any of the sounds 0 to 4
        // in state 2 is stopped first.
        if (this.panelList.sounds[slot].getState() != 2) {
            for (int i = 0; i < firstIndexes.length; ++i) {
                if (this.panelList.sounds[firstIndexes[i]].getState() == 2) {
                    this.panelList.sounds[firstIndexes[i]].stop();
                }
            }

            ScreenManager.getInstance().push(this.panelList.sounds[slot]);
        }

    }
}
