package app.game;

import app.model.Card;
import app.model.Facility;
import app.model.ParsedEffect;
import app.model.Requirement;
import app.model.Trait;
import app.model.Trigger;
import app.model.Unit2;
import app.model.UnitDef;

import app.screen.BaseScene;
import app.screen.MapView;

import game.unit.BattleUnit;
import game.unit.EntityRecord;
import game.unit.MapUnit;
import game.unit.SaveState;
import game.unit.StageGrid;
import game.unit.TileMap;
import unit.Unit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import ralrarex.android.base64.RecordStore;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.PackedResources;
import ralrarex.android.io.ResourceTree;
import ralrarex.android.ui.SpriteBank;

public final class GameScreen {
    public static int loadVariant;
    public static String cachedSession = null;
    public static String baseUrl2 = null;
    public static String dataUrl = null;
    public static String hintText = null;
    public static int[] thresholds = {0, 1, 6, 7, 10, 14};
    public static final int[] firstIndexes = {0, 1, 2, 3, 4};
    public static final int[] buildingIds = {5, 6, 7, 8, 9, 10, 11, 12, 13};
    public static final ResourceTree[] emptyItems = new ResourceTree[0];
    public static final int[] configTable = {114, 0, 0, 5, 5, 0, -1, -1, -1, -1, 0, 0, -1, 0, 1};
    public static final long[] counters = {0L, 0L, 0L, 0L};
    public static final String[] labels2 = {"\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093",
            "\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093", "", "", "500000", "500000", "", "", "500000", "500000",
            ""};
    public static final byte[][] byteTables;
    public static final ResourceTree[] cacheDefs;
    public static final int[] intTable;
    public static final long[] bitFlags;
    public static final String[] labels3;
    public static final byte[][] byteTable;
    public static int baseIndex;
    public static final int[][] turnTable;
    public ResourceTree state;
    public ResourceTree state2;
    public Vector messages;
    public int[] berthIds;
    public int[] flags;
    public String[] names;
    public long[][][] cellCounters;
    public int[] activeSlots;
    public Vector extraTexts;
    public Unit2[] units;
    public Trigger[] controllers;
    public Facility[] actors;
    public Trait[] decks;
    public ParsedEffect[] sprites2;
    public Requirement[] slots;
    public int[] counters2;
    public Vector activeLinks;
    public model.Unit[] stages;
    public Vector cargoList;
    public int[] itemCounts;
    public int[] portCounts;
    public int[] costs;
    public int[][] matrix;
    public int phase;
    public int[] bonusValues;
    public int[] flags2;
    public int coins;
    public int[] flagCounts;
    public MapView dataStore;
    public SpriteBank bitmapPanel;
    public SpriteBank panelBottom;
    public int[] costs2;
    public SpriteBank panelTop;
    public SpriteBank panelBottom2;
    public SpriteBank panelLeft;
    public SpriteBank panelRight;
    public SpriteBank panelInfo;
    public SpriteBank cursorSprites;
    public int[] layerSizes = new int[17];
    public Vector activeTexts = new Vector();
    public UnitDef[] groups = new UnitDef[0];
    public TileMap[] maps = new TileMap[2];
    public Vector listA = new Vector();
    public Vector listF = new Vector();
    public Vector extraArrays;
    public SaveState[] dialogs;

    // Loads the saved slot for the given variant and rebuilds the stage state from its record blocks.
    public final void loadStage(int variant, boolean extended) throws IOException {
        loadVariant = variant;
        // The variant is written into the live state before saveGame() so that the save records
        // which variant is being loaded.
        this.state.ints[10] = variant;
        saveGame();
        ByteArrayInputStream stream = null;
        RecordStore store = null;

        try {
            store = RecordStore.forSlot(0);
            int mode = extended ? 3 : 1;
            // The record number is mode plus variant: mode 3 when extended, 1 otherwise. For
            // example, variant 2 loads record 3 normally and record 5 when extended.
            byte[] data = RecordStore.load(0, mode + loadVariant);
            this.state2 = new ResourceTree(cacheDefs, intTable, bitFlags, labels3, byteTable);
            this.state2.deserialize(data);
            // The loaded copy always has ints[10] forced to 1, whatever value was stored.
            this.state2.ints[10] = 1;

            applyTables();
            // The store is cleared before the inner block so the outer catch does not call touch()
            // again for the first slot.
            store = null;
            PackedResources packed = null;
            try {
                store = RecordStore.forSlot(1);
                packed = new PackedResources(store.read(9));

                this.maps[0] = new TileMap(0);
                // The second map exists only when state2.ints[42] is not -1. Later steps that
                // reach maps[1] must allow for null.
                this.maps[1] = null;
                if (this.state2.ints[42] != -1) {
                    this.maps[1] = new TileMap(1);
                }
            } finally {
                if (packed != null) {
                    packed.release();
                }
                if (store != null) {
                    RecordStore.touch();
                }
                store = null;
            }

            this.extraTexts = new Vector();
            // Blob 14 may be empty. In that case extraTexts stays an empty vector and nothing is
            // read.
            if (this.state2.blobs[14].length > 0) {
                stream = new ByteArrayInputStream(this.state2.blobs[14]);
                int size = DataStreams.readInt(stream);
                for (int index = 0; index < size; ++index) {
                    this.extraTexts.addElement(DataStreams.readString(stream));
                }
                stream.close();
            }

            stream = null;
            stream = new ByteArrayInputStream(this.state2.blobs[12]);
            this.messages = new Vector();
            int count = DataStreams.readInt(stream);
            for (int index = 0; index < count; ++index) {
                // Each message stores its candidate count in a single byte, followed by that many
                // ints, an id and a text.
                int[] candidates = new int[DataStreams.readByte(stream)];
                for (int j = 0; j < candidates.length; ++j) {
                    candidates[j] = DataStreams.readInt(stream);
                }
                int id = DataStreams.readInt(stream);
                String text = DataStreams.readString(stream);
                this.messages.addElement(new Object[]{candidates, new Integer(id), text});
            }
            stream.close();

            this.stages = new model.Unit[this.names.length];
            for (int index = 0; index < this.names.length; ++index) {
                this.stages[index] = new model.Unit(index, this.names[index]);
            }
            // The stages array is replaced by the result of createTypedArray. The state reads
            // below apply to the returned array, not to the one built above.
            this.stages = (model.Unit[]) createTypedArray(this.stages, 1);
            stream = new ByteArrayInputStream(this.state2.blobs[4]);
            // Stage states are read one after another from a single stream, so the order of stages
            // must match the order in which they were written.
            for (int index = 0; index < this.stages.length; ++index) {
                this.stages[index].readState(stream);
            }
            stream.close();

            stream = new ByteArrayInputStream(this.state2.blobs[7]);
            int cargoCount = DataStreams.readInt(stream);
            this.cargoList = new Vector();
            for (int index = 0; index < cargoCount; ++index) {
                int[] values = new int[5];
                for (int j = 0; j < values.length; ++j) {
                    values[j] = DataStreams.readInt(stream);
                }
                this.cargoList.addElement(values);
            }
            stream.close();

            stream = new ByteArrayInputStream(this.state2.blobs[2]);
            // Each map slot has one flag byte, and map data follows only when that byte is 1. The
            // slot count is maps.length, which is always 2 here.
            for (int index = 0; index < this.maps.length; ++index) {
                if (DataStreams.readByte(stream) == 1) {
                    this.maps[index].load(stream);
                }
            }
            stream.close();

            stream = new ByteArrayInputStream(this.state2.blobs[3]);
            this.listA = readEntries(stream);
            stream.close();
            for (int index = 0; index < this.listA.size(); ++index) {
                BattleUnit battle = (BattleUnit) this.listA.elementAt(index);
                // A restored battle unit is registered twice on its map: once in the flat effects
                // list and once in the per-layer list indexed by its tileY.
                battle.map.effects.addElement(battle);
                battle.map.effectsByLayer[battle.tileY].addElement(battle);
            }

            this.counters2 = new int[this.slots.length];
            // counters2 is sized by slots, but the copy length comes from the saved ints. A saved
            // array longer than slots makes arraycopy throw.
            System.arraycopy(this.state2.children[0].ints, 0, this.counters2, 0, this.state2.children[0].ints.length);
            for (int index = 0; index < this.units.length; ++index) {
                // Every unit is reset first, so units beyond the saved count keep their reset
                // state.
                this.units[index].reset();
            }

            stream = new ByteArrayInputStream(this.state2.blobs[5]);
            int unitCount = DataStreams.readInt(stream);
            // The count is capped by both the saved number and the array length. Records beyond
            // units.length are left unread; nothing else reads this stream, so this is harmless.
            for (int index = 0; index < unitCount && index < this.units.length; ++index) {
                this.units[index].load(stream);
            }
            stream.close();

            stream = new ByteArrayInputStream(this.state2.blobs[10]);
            int actorCount = DataStreams.readInt(stream);
            // Each facility record is a fixed sequence: int, byte, boolean, then five ints. The
            // read order here defines that layout.
            for (int index = 0; index < actorCount && index < this.actors.length; ++index) {
                Facility actor = this.actors[index];
                actor.value = DataStreams.readInt(stream);
                actor.state = DataStreams.readByte(stream);
                actor.justActivated = DataStreams.readBoolean(stream);
                actor.timer = DataStreams.readInt(stream);
                actor.spawnCount = DataStreams.readInt(stream);
                actor.phase = DataStreams.readInt(stream);
                actor.counter = DataStreams.readInt(stream);
                actor.extraCount = DataStreams.readInt(stream);
            }
            stream.close();

            this.activeLinks = new Vector();
            stream = new ByteArrayInputStream(this.state2.blobs[0]);
            int linkCount = DataStreams.readInt(stream);
            for (int index = 0; index < linkCount; ++index) {
                EntityRecord record = new EntityRecord();
                record.read(stream);
                this.activeLinks.addElement(record);
            }
            stream.close();

            // flags is sized to groups.length, so later lookups such as flags[143] rely on that
            // length.
            this.flags = readIntArray(this.state2.blobs[1], this.groups.length);
            stream = new ByteArrayInputStream(this.state2.blobs[6]);
            try {
                // The cell counters are 2 x 2 x 8 = 32 longs. Any exception while reading is
                // swallowed, so the counters keep the values read so far and zeros for the rest.
                this.cellCounters = (long[][][]) Array.newInstance(Long.TYPE, new int[]{2, 2, 8});
                for (int index = 0; index < this.cellCounters.length; ++index) {
                    for (int j = 0; j < this.cellCounters[index].length; ++j) {
                        for (int k = 0; k < this.cellCounters[index][j].length; ++k) {
                            this.cellCounters[index][j][k] = DataStreams.readLong(stream);
                        }
                    }
                }
            } catch (Exception ex) {
            }
            stream.close();

            stream = new ByteArrayInputStream(this.state2.blobs[9]);
            // Null groups consume no bytes. The stream therefore lines up only if the null
            // positions match those present when the data was written.
            for (int index = 0; index < this.groups.length; ++index) {
                if (this.groups[index] != null) this.groups[index].load(stream);
            }
            stream.close();

            stream = new ByteArrayInputStream(this.state2.blobs[15]);
            // Each non-null deck reads 4 ints, a byte, 2 booleans, 3 ints and 2 booleans, in that
            // order.
            for (int index = 0; index < this.decks.length; ++index) {
                if (this.decks[index] != null) {
                    Trait deck = this.decks[index];
                    deck.count = DataStreams.readInt(stream);
                    deck.total = DataStreams.readInt(stream);
                    deck.limit = DataStreams.readInt(stream);
                    deck.stock = DataStreams.readInt(stream);
                    deck.mode = DataStreams.readByte(stream);
                    deck.active = DataStreams.readBoolean(stream);
                    deck.visible = DataStreams.readBoolean(stream);
                    deck.timer = DataStreams.readInt(stream);
                    deck.interval = DataStreams.readInt(stream);
                    deck.score = DataStreams.readInt(stream);
                    deck.locked = DataStreams.readBoolean(stream);
                    deck.seen = DataStreams.readBoolean(stream);
                }
            }
            stream.close();

            stream = new ByteArrayInputStream(this.state2.blobs[16]);
            for (int index = 0; index < this.sprites2.length; ++index) {
                if (this.sprites2[index] != null) {
                    ParsedEffect effect = this.sprites2[index];
                    effect.index = DataStreams.readByte(stream);
                    effect.enabled = DataStreams.readBoolean(stream);
                }
            }
            stream.close();

            this.extraArrays = new Vector();
            if (this.state2.blobs[13].length > 0) {
                stream = new ByteArrayInputStream(this.state2.blobs[13]);
                // Blob 14 is optional, and here the entry count is a single byte. Each entry holds
                // exactly 4 ints.
                int extraCount = DataStreams.readByte(stream);
                for (int index = 0; index < extraCount; ++index) {
                    int[] values = new int[4];
                    for (int j = 0; j < values.length; ++j) {
                        values[j] = DataStreams.readInt(stream);
                    }
                    this.extraArrays.addElement(values);
                }
                stream.close();
            }

            stream = new ByteArrayInputStream(this.state2.blobs[17]);
            // Both the slot count and each slot value are single bytes.
            this.activeSlots = new int[DataStreams.readByte(stream)];
            for (int index = 0; index < this.activeSlots.length; ++index) {
                this.activeSlots[index] = DataStreams.readByte(stream);
            }
            stream.close();

            stream = new ByteArrayInputStream(this.state2.blobs[18]);
            int controlCount = DataStreams.readByte(stream);
            // The controller count is one byte and is capped by controllers.length.
            for (int index = 0; index < controlCount && index < this.controllers.length; ++index) {
                this.controllers[index].load(stream);
            }
            stream.close();

            this.portCounts = new int[4];
            this.itemCounts = new int[4];
            // Blob 11 is laid out in this order: 4 port counts, 4 item counts, phase, coins, 4
            // bonus values, 4 flags2 values, 4 costs, one SaveState per dialog slot, a
            // short-length flag array, then a 4 x 4 int matrix.
            stream = new ByteArrayInputStream(this.state2.blobs[11]);

            for (int index = 0; index < this.portCounts.length; ++index) {
                this.portCounts[index] = DataStreams.readInt(stream);
            }
            for (int index = 0; index < this.itemCounts.length; ++index) {
                this.itemCounts[index] = DataStreams.readInt(stream);
            }
            this.bonusValues = new int[4];
            this.flags2 = new int[4];
            this.costs = new int[4];
            this.phase = DataStreams.readInt(stream);
            this.coins = DataStreams.readInt(stream);
            for (int index = 0; index < this.bonusValues.length; ++index) {
                this.bonusValues[index] = DataStreams.readInt(stream);
            }
            for (int index = 0; index < this.flags2.length; ++index) {
                this.flags2[index] = DataStreams.readInt(stream);
            }
            for (int index = 0; index < this.costs.length; ++index) {
                this.costs[index] = DataStreams.readInt(stream);
            }
            for (int index = 0; index < this.dialogs.length; ++index) {
                this.dialogs[index] = new SaveState();
                this.dialogs[index].read(stream);
            }
            // The flag count is a short, unlike the byte and int counts used in other blobs.
            this.flagCounts = new int[DataStreams.readShort(stream)];
            for (int index = 0; index < this.flagCounts.length; ++index) {
                this.flagCounts[index] = DataStreams.readInt(stream);
            }
            this.matrix = (int[][]) Array.newInstance(Integer.TYPE, new int[]{4, 4});
            for (int index = 0; index < this.matrix.length; ++index) {
                for (int j = 0; j < this.matrix[index].length; ++j) {
                    this.matrix[index][j] = DataStreams.readInt(stream);
                }
            }
            stream.close();

            // Links are initialised before pending map work is flushed and before battle units
            // restore their links, because restoreLinks runs last.
            this.initLinks();
            for (int index = 0; index < this.maps.length; ++index) {
                if (this.maps[index] != null) {
                    this.maps[index].flushPending();
                }
            }
            for (int index = 0; index < this.listA.size(); ++index) {
                ((BattleUnit) this.listA.elementAt(index)).restoreLinks();
            }

            // Flag 143 is set when group 143 has status 1 but no sprite of that type remains on
            // the first map.
            if (this.groups[143].status == 1 && this.flags[143] == 0 && this.maps[0].spritesByType[143].size() == 0) {
                this.flags[143] = 1;
            }

            int layerIndex = this.maps[0].getDefaultLayer();
            Unit[][] map = this.maps[0].layers[this.maps[0].getDefaultLayer()].tiles;
            // The scan skips a border of 2 rows at the top, 10 rows at the bottom, and 2 columns
            // on each side.
            for (int y = 2; y < map.length - 10; ++y) {
                for (int x = 2; x < map[y].length - 2; ++x) {
                    Unit tile = map[y][x];
                    if (tile != null && tile.isOffLand() && tile.isIdle()) {
                        this.maps[0].placeTile(26, tile.layer, tile.column, tile.row, true);
                    }
                }
            }

            MapUnit[] units2 = this.maps[0].getGroupSprites(16);
            for (int mapIndex = layerIndex; mapIndex < this.maps[0].layers.length; ++mapIndex) {
                StageGrid page = this.maps[0].layers[mapIndex];
                Unit[][] grid = page.tiles;
                for (int y = 2; y < grid.length - 10; ++y) {
                    for (int x = 2; x < grid[y].length - 2; ++x) {
                        Unit tile = grid[y][x];
                        // On the top layer, a tile qualifies only if it lies at or above the
                        // layer's startRow. On other layers, it qualifies only if it is not off
                        // land.
                        if (tile != null && tile.isIdle() && (mapIndex == this.maps[0].layers.length - 1 ? page.startRow >= y : !tile.isOffLand())) {
                            boolean place = true;
                            if (layerIndex < mapIndex) {
                                // Skip tiles covered by a group sprite standing on the layer below
                                for (int j = 0; j < units2.length; ++j) {
                                    if (units2[j].tile.layer == mapIndex - 1) {
                                        UnitDef def = units2[j].def;
                                        // A group sprite's footprint is a box 3 columns wide and 5
                                        // rows tall, anchored by its tile and size. For example,
                                        // column 10 with width 2 gives columns 9 to 11, and row 20
                                        // with height 2 gives rows 18 to 22.
                                        int left = units2[j].tile.column - (def.width - 1);
                                        int top = units2[j].tile.row - (def.height - 1) - 1;
                                        int right = left + 3;
                                        int bottom = top + 5;
                                        if (left <= tile.column && tile.column < right && top <= tile.row && tile.row < bottom) {
                                            place = false;
                                        }
                                    }
                                }
                            }
                            if (place) {
                                this.maps[0].placeTile(26, tile.layer, tile.column, tile.row, true);
                            }
                        }
                    }
                }
            }

            MapUnit[] minis = this.maps[0].getSpritesOfType(65536);
            for (int index = 0; index < minis.length; ++index) {
                MapUnit mini = minis[index];
                UnitDef def = mini.def;
                // Only single-tile definitions that support the sprite's variant, and whose tile
                // has no queued orders, get order 26.
                if (def != null && def.width * def.height == 1 && def.hasVariant(mini.variant) && mini.tile.getOrderCount() == 0) {
                    mini.tile.appendOrder(26, 0);
                }
            }

            for (int mapIndex = layerIndex; mapIndex < this.maps[0].layers.length; ++mapIndex) {
                Unit[][] layer = this.maps[0].layers[mapIndex].tiles;
                for (int y = 0; y < layer.length; ++y) {
                    for (int x = 0; x < layer[y].length; ++x) {
                        if (layer[y][x] != null) {
                            Unit tile = layer[y][x];
                            if (tile.getTypeId() == 108) {
                                // The right-hand neighbour at x + 1 is read without bounds or null
                                // checks, so this relies on such a tile existing there.
                                if (tile.getStance() == 36 && (layer[y][x + 1].getTypeId() != 142
                                        || layer[y][x + 1].getStance() != 0)) {
                                    if (tile.getOrderCount() == 0) {
                                        tile.setStance(7);
                                    } else {
                                        this.maps[0].refreshTile(tile);
                                    }
                                }
                                // Queued orders are patched with the same rule that is applied to
                                // the tile's current stance.
                                for (int j = 0; j < tile.getOrderCount(); ++j) {
                                    short[] order = tile.getOrder(j);
                                    if (order[0] == 108 && order[1] == 36 && (layer[y][x + 1].getTypeId() != 142
                                            || layer[y][x + 1].getStance() != 0)) {
                                        order[1] = 7;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The top layer is excluded. The edge columns are contentLeft - 1 and contentRight +
            // 1, rebuilt as type 108 with mode 7 on the left and mode 2 on the right.
            for (int mapIndex = layerIndex; mapIndex < this.maps[0].layers.length - 1; ++mapIndex) {
                StageGrid page = this.maps[0].layers[mapIndex];
                Unit[][] layer = this.maps[0].layers[mapIndex].tiles;
                for (int y = page.contentTop; y <= page.contentBottom; ++y) {
                    Unit leftTile = layer[y][page.contentLeft - 1];
                    if (leftTile != null && leftTile.getTypeId() != 108) {
                        this.maps[0].placeTileWithMode(108, leftTile.layer, leftTile.column, leftTile.row, true, 7);
                    }
                    // Order 11 is added only on the bottom content row of the default layer, and
                    // only when the edge tile has no orders yet.
                    if (mapIndex == layerIndex && y == page.contentBottom && leftTile != null && leftTile.getOrderCount() == 0) {
                        leftTile.appendOrder(11, 0);
                    }
                    Unit rightTile = layer[y][page.contentRight + 1];
                    if (rightTile != null && rightTile.getTypeId() != 108) {
                        this.maps[0].placeTileWithMode(108, rightTile.layer, rightTile.column, rightTile.row, true, 2);
                    }
                    if (mapIndex == layerIndex && y == page.contentBottom && rightTile != null && rightTile.getOrderCount() == 0) {
                        rightTile.appendOrder(11, 0);
                    }
                }
            }
        } catch (Throwable failure) {
            // On any failure, the open stream is closed and a held store is touched before the
            // original error is rethrown.
            if (stream != null) {
                stream.close();
            }
            if (store != null) {
                RecordStore.touch();
            }
            throw failure;
        }

        // On success, this closes the last blob's stream a second time.
        stream.close();
        this.listF.removeAllElements();
        // All blobs are emptied after loading, so state2 keeps only scalar data. A second
        // loadStage must read the record again.
        for (int index = 0; index < this.state2.blobs.length; ++index) {
            this.state2.blobs[index] = new byte[0];
        }
    }

    // Resets the per-run tables and sends the given character toward the goal on the second map.
    public final void startDialog(model.Unit def) {
        // The stage slot is the character id minus baseIndex. It becomes phase and selects the row
        // of turnTable.
        int slotIndex = def.id - baseIndex;
        this.coins = def.id;
        this.phase = slotIndex;
        for (int index = 0; index < this.bonusValues.length; ++index) {
            this.bonusValues[index] = 0;
            // The loop is bounded by bonusValues, so flags2 and each turnTable row must have at
            // least that many entries (4 after loading).
            this.flags2[index] = turnTable[this.phase][index];
        }
        for (int index = 0; index < this.flagCounts.length; ++index) {
            this.flagCounts[index] = 0;
        }
        for (int index = 0; index < this.dialogs.length; ++index) {
            this.dialogs[index] = new SaveState();
        }

        TileMap map = this.maps[1];
        BattleUnit master = addEntity(map, 2, 8);
        // Both the start and end markers must exist on the second map, because firstElement throws
        // when the list is empty.
        MapUnit startPoint = (MapUnit) map.spritesByType[144].firstElement();
        MapUnit endPoint = (MapUnit) map.spritesByType[146].firstElement();
        int[] startPos = getScreenPosition(startPoint.tile.column, startPoint.tile.row);
        master.floor = startPoint.tile.layer;
        master.setPosition((float) startPos[0], (float) startPos[1], 2);
        master.setState(0);

        // The walk target is 5 rows below the end marker.
        int[] endPos = getScreenPosition(endPoint.tile.column, endPoint.tile.row + 5);
        master.queueOrder(endPos[0], endPos[1], 0);
        master.orderWork(10);

        BattleUnit follower = addEntity(map, 1, def.id);
        // The follower has zero mass, is bound to the master and its floor, and is given flag bit
        // 256.
        follower.mass = 0;
        follower.partner = master;
        follower.floor = master.floor;
        follower.flags |= 256;
        follower.setState(10);
        master.followers = new Vector();
        master.followers.addElement(follower);

        startStage(0, BaseScene.localizeFormat("<co=000080><0></co>さんが向かっています", def.name));
    }

    // Charges the facility's cost and schedules its next run by time of day.
    public final void scheduleActor(Facility actor) {
        if (actor.value > 0) {
            subtractCash(actor.value);
            addCellCounter(1, 4, actor.value);
        }
        actor.spawnCount = 0;
        actor.setState(2);
        if (actor.level == 1) {
            // Level 1 facilities wait until the fixed offset 17400 after the next day boundary,
            // counted in units of 4 per second. For example, at index 80000 the timer is (86400 -
            // 80000 + 17400) * 4 = 95200.
            actor.timer = (86400 - getCurrentIndex() + 17400) * 4;
        } else if (actor.capacity != -1) {
            // The time of day after a quarter of the lifespan is wrapped into one day. For
            // example, with current index 86000 and lifespan 4000, phase is (86000 + 1000) % 86400
            // = 600.
            int phase = (getCurrentIndex() + actor.lifespan / 4) % 86400;
            if (phase < actor.capacity) {
                actor.timer = actor.lifespan + (actor.capacity - phase) * 4;
            } else {
                // Once the capacity time has passed for today, the wait runs to the same time
                // tomorrow, plus the lifespan.
                actor.timer = (86400 - phase + actor.capacity) * 4 + actor.lifespan;
            }
        }
        ++actor.extraCount;

        String iconLabel = null;
        if (actor.level == 3) {
            Card card = getUnitIcon(actor);
            iconLabel = card.title;
        }

        // unlockLevel takes precedence over priority unless it is -1.
        this.state2.ints[8] = actor.unlockLevel != -1 ? actor.unlockLevel : actor.priority;
        runScript(actor.outputRates, true, iconLabel, null, 0);
    }

}
