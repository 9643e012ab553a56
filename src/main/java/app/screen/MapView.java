package app.screen;

import android.graphics.Bitmap;
import app.game.GameScreen;
import app.game2.ButtonDrawer;
import app.model.Facility;
import app.model.Trait;
import app.model.Trigger;
import app.model.Item;
import app.model.UnitDef;
import effect.LayerPainter;
import app.screen.handler.Handler;
import game.unit.BattleUnit;
import game.unit.EntityRecord;
import game.unit.MapUnit;
import game.unit.StageGrid;
import game.unit.Unit;
import game.unit.TileMap;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.engine.core.TaskQueue;
import ralrarex.android.event.InputEvent;
import ralrarex.android.fx.RenderMode;
import ralrarex.android.geometry.GeometryUtil;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.ByteList;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.StringUtil;
import ralrarex.android.math.Interpolation;
import ralrarex.android.math2.FloatMath;
import ralrarex.android.math2.Vector3;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.ClipRegion;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.Label;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteBank;
import ralrarex.android.ui.TextFormatter;
import ralrarex.android.util.Counter;
import ralrarex.android.io.PathUtil;

/**
 * Isometric map scene that turns visible map units into queued, depth-keyed draw operations.
 * viewWidth and viewHeight are static, so every instance shares one view size.
 * Map screen: placement ranges on the tile grid and camera scrolling.
 * Map screen: draws the scroll hints, the mode-dependent bottom bar and the overlays.
 */
public final class MapView extends BaseScene {
   private static final int[][] MODE_LABELS           = {
      { 19,  8 },
      { 19,  3 },
      {  0,  3 },
      { 19,  3 },
      { 19,  3 },
      {  0,  0 },
      {  3,  3 },
      { 19,  0 },
      {  0,  3 },
      {  0,  3 }
   };
    /** Viewport size used for edge scrolling. */
    public static int viewWidth = 240;
   public static int viewHeight          = 216;
	/**
	 * Prompts shown while a room is being chosen.
	 */
	private static final String[] messages = {
		"\u90e8\u5c4b\u3092\u9078\u3093\u3067\u304f\u3060\u3055\u3044",
		"\u5be9\u67fb\u54e1\u304c\u6cca\u307e\u308b\u90e8\u5c4b\u3092\u9078\u3073\u307e\u3057\u3087\u3046",
	};
   public int drawnYear;
   public int drawnMonth;
   public int drawnHour;
   public long drawnMoney;
   public int drawnSeason;
   public int scale;
   public int zoomLevel;
    /** Blocks edge scrolling while set. */
    public boolean tileSelected;
   public int actionType;
   public int maxFrames;
   public boolean tapPending;
   public int holdFrames;
   public boolean flingPending;
   public boolean saveRequested;
   protected boolean scrolling;
    /** Edge scrolling is only done while set. */
    protected boolean cursorGrabbed;
    /** Current sub-mode. */
    public int mode;
   private int cachedScrollY;
   private int cachedViewHeight;
   private int demolishTarget;
   private int animTick;
   private int selectedColumn;
   private int selectedRow;
   private int selectedFloor;
   private int movingRow;
   private int movingFloor;
    /** Consecutive scrolling ticks; selects the scroll step. */
    private int scrollTicks;
    /** Set to 40 while the camera moves, otherwise counts down to 0. */
    private int cooldown;
   private int selectFrames;
   private int glideFrame;
   private int anchorX;
   private int anchorY;
   private int runPhase;
   private int updateStep;
   private boolean drawnInPort;
   private boolean drawnTargetIsCurrent;
   private int drawnTarget;
   private String lastStatusText;
   private long drawMillis;
   private long elapsedTime;
   private Image overlayImage;
   private Canvas overlayCanvas;
   private Image backImage;
    /** Index into groups[] of the object being placed. */
    private int selectedType;
    /** Highest layer holding a cell of a type other than 109, or the top layer. */
    private int[][] floorGrid;
    /** True where the placement check passes. */
    private boolean[][] passableGrid;
    /** Placement-check result per tile (0 = allowed). */
    private int[][] errorGrid;
    // ── Per-placement transient state ───────────────────────────────

    private int cursorBlink;
    /** Tiles marked as valid for the current placement. */
    private boolean[][] reachableGrid;
   private int moveCount;
   private FacilityPanel pendingPanel;
   private FacilityPanel menuPanel;
   private int stateTicks;
   private int cachedScrollX;
   private Canvas backCanvas;
   private int boardOffsetX;
   private int boardOffsetY;
   private int viewLayer;
   private int savedCursorX;
   private int savedCursorY;
   private int messageIndex;
   private String infoText;
   private int infoDelay;
   private int pendingEvent;
    // ── Map field ───────────────────────────────────────────────────

    public int cursorRow2;
   public int scrollX;
   public int buildTurns;
   public int scrollY;
   public int menuAction;
   public int frameCounter;
   public BattleUnit selectedUnit;
   public boolean hasTarget;
   public BattleUnit focusUnit;
   public Unit hoverTile;
   public Vector eventList;
   public boolean paused;
   public int seasonSlideFrame;
   public Facility pendingFacility;
   public BattleUnit assigningUnit;
   public int actionCount;
   public int blinkFrames;
   public int pendingColumn;
   public int pendingRow;
   public int baseY2;
   public int gold;
   public int floorBadgeFrame;
   private Unit[] tiles = new Unit[1024];
   boolean enabled                 = true;
   private boolean needsRedraw         = true;
   private int[] rangeRect             = new int[4];
    // ── Camera ──────────────────────────────────────────────────────

    /** Remaining camera motion; decays each frame once input stops. */
    protected Vector3 cameraInertia = new Vector3();
    /** Camera motion that has not yet been applied in whole steps. */
    protected Vector3 motionRemainder = new Vector3();
   protected ByteList history             = new ByteList();
   private int[] zoomRange          = new int[2];
   private int[] tileSize            = new int[3];
    // ── Reusable state ──────────────────────────────────────────────

    private GameScreen gameState = GameScreen.getInstance();
   private InputManager input         = InputManager.getInstance();
   private GameLoop gameLoop        = GameLoop.getInstance();
    private int conditionFlags;
    private int visibleTileCount;
    public int cursorRow;
    public int cursorColumn;
  public boolean waiting;
  public int targetX;
  public int targetY;
    public int eventId;
    public int gaugeValue;
    private int markerX;
    private int markerY;
    public int direction;
    public int effectTimer;
    public int itemIndex;
    public int queueIndex;
    public int unitCount;
    public int pendingError;
    public int pendingType;
    protected TaskQueue taskQueue = new TaskQueue();
    protected Counter counter = new Counter();
    public int actionIntent;
    public int bobTimer;
	public int velocityX;
	public int velocityY;
	public int flickVelX;
	public int flickVelY;
	public int highlightFrames;
	public int vertSpeedTicks;
	public int heightChangeFrames;
	public boolean showVelocity;
	private int movingColumn;
	private int blendTimer;
	public int lastBuildColumn;
	public int lastBuildRow;
	public int targetCenterX;
	public int targetCenterY;
	public int usedParts;
	public int roomResult;
	public int buildCount;
	public int tapCount;
	public int scrollDir;
	public int cursorDecay;
    public int partTypeIndex;
	public int touchStartX;
	public int touchStartY;
	public int subMode;
	public int subState;
	public int timer;
	private int[] cursorCell = new int[3];
	private ScreenManager soundManager = ScreenManager.getInstance();

   /**
    * These instances are created and then dropped; only the constructors running matters here.
    */
   public MapView() {
      super(2);
      new FacilityPanel();
      new FacilityPanel();
      new RankForm();
      new EntityRecord();
      new BattleUnit(null);
      new TileMap(0);
      new Unit(null);
      new Handler();
      new StageGrid(null, 0, 0, 0);
      new MapUnit(null);
   }

   /**
    * Same checks as checkPlacement with the unit's full footprint, not a single tile.
    */
   private int canPlaceUnit(int typeIndex, int layer, int column, int row, Unit unit) {
      return checkPlacement(typeIndex, layer, column, row, unit, false);
   }

   // Returns 0 when the unit type may be placed at (column, row) on the layer, otherwise a reason code.
   private int checkPlacement(int typeIndex, int layer, int column, int row, Unit unit, boolean singleTile) {
      TileMap map = gameState.maps[0];
      Unit[][] tiles = map.getLayerTiles(layer);
      // Placement above the default layer is allowed only once at least one type 116 instance
      // exists; otherwise the reason is 2.
      if (gameState.tileKinds[116].builtCount != 0 || layer <= map.getDefaultLayer()) {
         UnitDef def = gameState.tileKinds[typeIndex];
         // Type 116 over an idle tile is checked as type 117 instead; 117 keeps 116's height but
         // its own width.
         if (def.kind == 116 && tiles[row][column] != null && tiles[row][column].isIdle()) {
            def = gameState.tileKinds[117];
         }

         int sizeY = def.height;
         int sizeX = def.width;
         if (def.kind == 117) {
            sizeY = gameState.tileKinds[116].height;
         }

         if (singleTile) {
            sizeX = 1;
            sizeY = 1;
         }

         int dy;
         int dx;
         // Type 117 also needs the tile to its right to be type 6 in stance 3.
         if (def.kind == 117) {
            if (!map.isInBounds(layer, column + 1, row)) {
               return 1;
            }

            Unit rightTile = map.layers[layer].tiles[row][column + 1];
            if (rightTile == null || rightTile.getTypeId() != 6 || rightTile.getStance() != 3) {
               return 1;
            }
         }

         // The footprint extends left and up from (column, row): a 2x3 unit at column 5, row 7
         // covers columns 4..5 and rows 5..7. Any cell outside the layer or empty rejects with 1.
         for(dy = 0; dy < sizeY; ++dy) {
            for(dx = 0; dx < sizeX; ++dx) {
               int tileX = column - dx;
               int tileY = row - dy;
               if (!gameState.maps[0].isInLayer(layer, tileX, tileY)) {
                  return 1;
               }

               // Cells already covered by the unit being moved count as free, so a unit can be
               // re-placed over its own old footprint.
               if (unit != null && layer == unit.layer) {
                  UnitDef unitDef = unit.getUnitType();
                  if (unit.column - (unitDef.width - 1) <= tileX && tileX <= unit.column && unit.row - (unitDef.height - 1) <= tileY && tileY <= unit.row) {
                     continue;
                  }
               }

               Unit tile = tiles[tileY][tileX];
               if (tile == null) {
                  return 1;
               }

               UnitDef tileDef = tile.getUnitType();
               int flag = 0;
               int tileTypeId = tileDef.kind;
               if (def.kind == 117) {
                  if (!tileDef.isPlayerUnit()) {
                     return 1;
                  }
               } else {
                  if (def.kind == 0 && !tile.isIdle()) {
                     return 1;
                  }

                  // Reason 7 also comes back when the cell already holds the same type.
                  if (tileTypeId == def.kind) {
                     return 7;
                  }

                  // A category 1 unit may accept at the first cell whose pending order matches its
                  // required types, or, with no required types, whose pending order is any other
                  // category 1 type. This return skips checking the remaining footprint cells.
                  if (def.category == 1 && tile.isSelectable() && tile.pendingOrder != def.kind) {
                     if (def.requiredTypes.length == 0) {
                        if (tile.pendingOrder != -1 && gameState.tileKinds[tile.pendingOrder].category == 1) {
                           return 0;
                        }
                     } else if (GameScreen.indexOf(def.requiredTypes, tile.pendingOrder) != -1) {
                        return 0;
                     }
                  }

                  // Category 2 needs a type 108 neighbour on the left in stance 4-7, 29 or 30, or
                  // above in stance 10 or 11. Cells in row 0 or column 0 have no such neighbour
                  // and reject with 1; no neighbour gives 4.
                  if (def.category == 2) {
                     if (tileX <= 0) {
                        return 1;
                     }

                     if (tileY <= 0) {
                        return 1;
                     }

                     Unit leftTile = tiles[tileY][tileX - 1];
                     Unit upperTile = tiles[tileY - 1][tileX];
                     flag = 0;
                     int stance;
                     if (leftTile != null && leftTile.getTypeId() == 108) {
                        stance = leftTile.getStance();
                        if (stance == 4 || stance == 5 || stance == 6 || stance == 7 || stance == 29 || stance == 30) {
                           flag = 1;
                        }
                     }

                     if (upperTile != null && upperTile.getTypeId() == 108) {
                        stance = upperTile.getStance();
                        if (stance == 10 || stance == 11) {
                           flag = 1;
                        }
                     }

                     if (flag == 0) {
                        return 4;
                     }
                  }

                  if (tileDef.requireTable.length > 0 && !gameState.checkConditions(tileDef.requireTable)) {
                     return 1;
                  }

                  if (def.kind == 116) {
                     if (tileDef.category != 1 && (!tileDef.hasFlag(8) || tileDef.category == 16)) {
                        return 1;
                     }
                  } else if (def.requiredTypes.length == 0) {
                     if (gameState.tileKinds[tileTypeId].category != 1) {
                        // Without required types the cell's own type must be category 1; otherwise
                        // flag 1048576 gives 8, flag 65536 gives 7, and anything else gives 1.
                        return tileDef.hasFlag(1048576) ? 8 : (tileDef.hasFlag(65536) ? 7 : 1);
                     }
                  } else if (GameScreen.indexOf(def.requiredTypes, tileTypeId) == -1) {
                     return 1;
                  }
               }
            }
         }

         // Types 116 and 117 also need the layer above: they fail with 6 on the top layer and with
         // 5 when the anchor tile is off land.
         if (def.kind == 116 || def.kind == 117) {
            if (layer == map.layers.length - 1) {
               return 6;
            }

            if (tiles[row][column] != null && tiles[row][column].isOffLand()) {
               return 5;
            }

            // dy and dx are reused here as the cell one up and one left of the footprint's
            // top-left corner, which is where the ring scan starts.
            dy = column - (def.width - 1) - 1;
            dx = row - (def.height - 1) - 1;
            StageGrid upperGrid = map.layers[layer + 1];

            int originX = column - (def.width - 1);
            int result = row - (def.height - 1);
            // A type 116 whose own top-left cell sits right above this footprint's top-left cell
            // accepts at once, so stacking aligned units skips the ring check.
            if (map.isInBounds(upperGrid.stageIndex, originX, result)) {
               Unit upperUnit = upperGrid.tiles[result][originX];
               if (upperUnit != null && upperUnit.getTypeId() == 116) {
                  MapUnit upperMapUnit = upperUnit.getTile();
                  if (originX == upperMapUnit.tiles[0][0].column && result == upperMapUnit.tiles[0][0].row) {
                     return 0;
                  }
               }
            }

            int[][][] ringOffsets = MapUnit.ringOffsets;

            // Both loops use the outer length, so ringOffsets is taken as square. Null entries are
            // skipped, and the first nonzero cost is returned as the reason.
            for(int ringY = 0; ringY < ringOffsets.length; ++ringY) {
               for(int ringX = 0; ringX < ringOffsets.length; ++ringX) {
                  result = dy + ringX;
                  int absY = dx + ringY;
                  if (ringOffsets[ringY][ringX] != null) {
                     int costResult = tileCostFor(upperGrid.stageIndex, result, absY, ringOffsets[ringY][ringX]);
                     if (costResult != 0) {
                        return costResult;
                     }
                  }
               }
            }
         }

         return 0;
      } else {
         return 2;
      }
   }

   /**
    * Returns 3 unless the cell is in bounds and holds type 26, or a type other than 116 and 117
    * carrying flag 8; those return 0. Out-of-bounds and empty cells give 3. The offsets argument
    * is not read.
    */
   private int tileCostFor(int layer, int x, int y, int[] offsets) {
      int cost = 3;
      TileMap map = gameState.maps[0];
      if (map.isInBounds(layer, x, y)) {
         Unit tile = map.layers[layer].tiles[y][x];
         if (tile != null) {
            int typeId = tile.getTypeId();
            if (typeId == 26) {
               cost = 0;
            } else if (typeId != 116 && typeId != 117 && tile.hasFlag(8)) {
               cost = 0;
            }
         }
      }

      return cost;
   }

   /**
    * Rectangles are {x, y, width, height} and the tests include touching edges. Mode bit 8 gives 2
    * and bit 2 gives 1 when rect meets target, and bit 8 wins over bit 2. Bit 4 sets bit j+2 for
    * each entry j of rects that meets target, so rects[0] hit gives 4.
    */
   private static int getOverlapFlags(int[] rect, int[][] rects, int mode, int[] target) {
      int flags = 0;
      if (BitOps.testBits(mode, 8)) {
         if (rect[0] <= target[0] + target[2] && rect[1] <= target[1] + target[3] && rect[0] + rect[2] >= target[0] && rect[1] + rect[3] >= target[1]) {
            flags = 2;
         }
      } else if (BitOps.testBits(mode, 2)) {
         if (rect[0] <= target[0] + target[2] && rect[1] <= target[1] + target[3] && rect[0] + rect[2] >= target[0] && rect[1] + rect[3] >= target[1]) {
            flags = 1;
         }
      } else if (BitOps.testBits(mode, 4) && rects != null) {
         flags = 0;

         for(int j = 0; j < rects.length; ++j) {
            if (rects[j][0] <= target[0] + target[2] && rects[j][1] <= target[1] + target[3] && rects[j][0] + rects[j][2] >= target[0] && rects[j][1] + rects[j][3] >= target[1]) {
               flags |= 1 << j + 2;
            }
         }
      }

      return flags;
   }

   private void queueDrawOp(int layerMask, int renderType, int key, int depth, int spriteId, int frame, int x, int y) {
      queueDrawOp(layerMask, renderType, key, depth, spriteId, frame, x, y, 0);
   }

   /**
    * Bits 0..3 of layerMask choose the draw layers; mask 5 adds the entry to layers 0 and 2.
    * Higher bits are ignored.
    */
   private void queueDrawOp(int layerMask, int renderType, int key, int depth, int spriteId, int frame, int x, int y, int effectCode) {
      for(int layer = 0; layer < 4; ++layer) {
         if (BitOps.testBits(layerMask, 1 << layer)) {
            gameState.addDrawEntry(layer, renderType, key, depth, spriteId, frame, x, y, effectCode, -1);
         }
      }
   }

   private void queueDrawOp(int layerMask, int renderType, int key, int depth, int spriteId, int frame, int x, int y, int effectCode, int part) {
      for(int layer = 0; layer < 4; ++layer) {
         if (BitOps.testBits(layerMask, 1 << layer)) {
            gameState.addDrawEntry(layer, renderType, key, depth, spriteId, frame, x, y, effectCode, part);
         }
      }
   }

   /**
    * Resets selection before entering state 7, choosing the first prompt with a 40-tick info
    * timer. When quiet, story event 161 is skipped but the dialog is still shown.
    */
   private void startScenario(Facility facility, boolean quiet) {
      this.assigningUnit = null;
      this.pendingFacility = facility;
      this.selectedUnit = null;
      this.focusUnit = null;
      this.hasTarget = false;
      this.messageIndex = 0;
      this.infoText = messages[this.messageIndex];
      this.infoDelay = 40;
      app.model.Unit guest = this.gameState.characters[facility.unlockLevel];
      if (!quiet) {
         this.gameState.startStoryEvent(161, this.gameState.gameRecord.strings[0] + "\t" + guest.name, null);
      }

      this.gameState.showDialog(0, this.infoText, 100, 10, 1728000, 0);
      this.setState(7);
   }

   /**
    * Same as startScenario but bound to a unit, with pendingFacility cleared and the second prompt
    * shown. The unit's board supplies the event name, so unit must not be null.
    */
   private void startUnitSession(BattleUnit unit, boolean quiet) {
      app.model.Unit board = unit.getCharacter();
      this.assigningUnit = unit;
      this.pendingFacility = null;
      this.selectedUnit = null;
      this.focusUnit = null;
      this.hasTarget = false;
      this.messageIndex = 1;
      this.infoText = messages[this.messageIndex];
      this.infoDelay = 40;
      if (!quiet) {
         this.gameState.startStoryEvent(161, this.gameState.gameRecord.strings[0] + "\t" + board.name, null);
      }

      this.gameState.showDialog(0, this.infoText, 100, 10, 1728000, 0);
      this.setState(7);
   }

    /**
     * Queues draw operations for every map object whose cell bucket touches the view. Each object
     * is clipped against viewClip and dirtyRects through getOverlapFlags and queued only when
     * that returns nonzero. Sprites for one object get depths near unit.bonus, so they sort among
     * the neighbouring tiles.
     */
    private void drawMapObjects(TileMap tileMap, int[] viewClip, int[][] dirtyRects) {
        int nightMode = gameState.isCurrentValid() && gameState.isNightMode() ? 1 : 0;
        int placementMode;
        if (gameState.gameRecord.ints[10] == 1) {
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
        // unit.toGroundY is called, so the height lookup works in map space.
        int drawOffsetY = 24 - scrollY;
        int facilityMode = gameState.gameRecord.ints[45];

        for (int t = 0; t < visibleTileCount; t++) {
            Unit unit = tiles[t];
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
                    } else if (gameState.gameRecord.ints[56] == 0) {
                        layerMask = 4;
                    } else {
                        layerMask = 2;
                    }
                } else if (facilityMode == 3 || facilityMode == 4) {
                    layerMask = 4;
                } else {
                    layerMask = 2;
                }
                int flags = getOverlapFlags(viewClip, dirtyRects, layerMask, gameState.getFrameBounds(
                        getSprite(gameState.tileKinds[unit.pendingOrder]), screenX, screenY, unit.pendingStep));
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
                            gameState.tileKinds[unit.pendingOrder].spriteId, unit.pendingStep, screenX, screenY,
                            effectCode);
                }
            }
            if (unit.isOccupiedByOther()) {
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
                int footMask = BitOps.testBits(coveredFlags, 4) ? BitOps.andNotInt(coveredFlags, 4) | 2
                        : coveredFlags;
                for (int fpRow = 0; fpRow < typeData.height; fpRow++) {
                    for (int fpCol = 0; fpCol < typeData.width; fpCol++) {
                        // The unit is anchored at the bottom-right cell of its footprint. For a
                        // footprint of 2 rows and 3 columns at row 10, column 20, cells from rows
                        // 9 to 10 and columns 18 to 20 are drawn. This requires row >=
                        // typeData.height - 1 and column >= typeData.width - 1.
                        Unit foot = unit.map.layers[unit.layer].tiles[unit.row - (typeData.height - 1)
                                + fpRow][unit.column - (typeData.width - 1) + fpCol];
                        int footScreenX = foot.pixelX + scrollOffset[0] + drawOffsetX;
                        int footScreenY = foot.pixelY + scrollOffset[1] + drawOffsetY;
                        int footFlags = getOverlapFlags(viewClip, dirtyRects, footMask,
                                gameState.getFrameBounds(gameState.chipSprites.sprites[gameState.tileKinds[8].spriteId],
                                        footScreenX, footScreenY, tileValue));
                        if (footFlags != 0) {
                            // Within the footprint, each row adds 10 to the depth and each column
                            // adds 1, so lower and further-right cells draw on top. This ordering
                            // holds only for footprints narrower than 10 columns.
                            int footDepth = unit.bonus + fpRow * 10 + fpCol;
                            queueDrawOp(footFlags, 3, typeData.kind * 10000 + tileRow * 100 + tileColumn,
                                    footDepth, gameState.tileKinds[8].spriteId, tileValue, footScreenX, footScreenY,
                                    effectCode);
                        }
                    }
                }
            } else if (unit.isIdle()) {
                // edge flag and depth bump per edge sprite frame
                int[][] edges = {{256, 0}, {32, 0}, {128, 1}, {64, 1}};
                for (int edge = 0; edge < edges.length; edge++) {
                    if ((unit.flags & edges[edge][0]) != 0) {
                        int[] edgeBounds = gameState.getFrameBounds(gameState.gameSprites.sprites[49], screenX, screenY,
                                edge);
                        int edgeFlags = getOverlapFlags(viewClip, dirtyRects, unit.flags, edgeBounds);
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
                if (typeData.hasFlag(8192) || typeData.kind == 61 && unit.getStance() > 0) {
                    effectCode = BitOps.andNotInt(effectCode, 1);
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
                if (unit.hasFlag(2) && (typeData.kind != 121 || placementMode != 0) && typeData.kind != 124
                        && typeData.kind != 123) {
                    depth = unit.map.variant * 1000000000 + unit.layer * 50000000;
                }
                int stance = unit.getStance();
                // A shaded cell cancels every effect for a stance the type accepts, overriding the
                // night settings above.
                if (typeData.isSlotUnlocked(stance) && unit.map.layers[unit.layer].isInsideContent(unit.column, unit.row)) {
                    effectCode = 0;
                }
                int[] bounds = gameState.getFrameBounds(sprite, screenX, screenY, stance);
                int flags = getOverlapFlags(viewClip, dirtyRects, unit.flags, bounds);
                if (flags != 0) {
                    if (typeData.category == 0) {
                        if (typeData.gridIndex[0] != 0) {
                            queueDrawOp(flags, 3, typeData.kind * 10000 + tileRow * 100 + tileColumn, depth,
                                    typeData.spriteId, stance, screenX, screenY, effectCode, 0);
                            // The cell typeData.width columns to the left must exist in this row. When that
                            // cell is not type 115, a second pass of the same frame is queued one
                            // depth higher with the extra argument 1.
                            if (unit.map.layers[unit.layer].tiles[unit.row][unit.column - typeData.width]
                                    .getTypeId() != 115) {
                                int key = typeData.kind * 10000 + tileRow * 100 + tileColumn;
                                depth++;
                                queueDrawOp(flags, 3, key, depth, typeData.spriteId, stance, screenX, screenY,
                                        effectCode, 1);
                            }
                        } else {
                            queueDrawOp(flags, 3, typeData.kind * 10000 + tileRow * 100 + tileColumn, depth,
                                    typeData.spriteId, stance, screenX, screenY, effectCode);
                        }
                    } else {
                        int frame;
                        if (typeData.kind == 136 && unitTile.getPendingCount() > 0) {
                            frame = 1;
                        } else {
                            frame = stance;
                        }
                        if (typeData.hasFlag(524288)) {
                            if (placementMode == 0) {
                                if (frame == 2 && typeData.kind == 160) {
                                    frame = 8;
                                }
                                if (typeData.kind == 100) {
                                    continue;
                                }
                            }
                            queueDrawOp(flags, 11, typeData.kind * 10000 + tileRow * 100 + tileColumn, depth,
                                    typeData.spriteId, frame, screenX, screenY, effectCode);
                        } else {
                            if (typeData.kind == 108 && gameState.isCurrentValid()
                                    && gameState.gameRecord.ints[68] == 1) {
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
                                    queueDrawOp(flags, 3, typeData.kind * 10000 + tileRow * 100 + tileColumn, depth,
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
                                    queueDrawOp(flags, 3, typeData.kind * 10000 + tileRow * 100 + tileColumn, depth,
                                            typeData.spriteId, stance, screenX, screenY, effectCode, 1);
                                    stance = 39;
                                }
                                if (stance == 27 || stance == 28) {
                                    queueDrawOp(flags, 3, typeData.kind * 10000 + tileRow * 100 + tileColumn, depth,
                                            typeData.spriteId, stance, screenX, screenY, effectCode, 1);
                                    stance = 39;
                                }
                                if (stance == 32) {
                                    stance = 40;
                                }
                                if (stance == 33) {
                                    queueDrawOp(flags, 3, typeData.kind * 10000 + tileRow * 100 + tileColumn, depth,
                                            typeData.spriteId, stance, screenX, screenY, effectCode, 1);
                                    stance = 40;
                                }
                                if (stance == 9) {
                                    stance = 41;
                                }
                                if (stance == 23) {
                                    queueDrawOp(flags, 3, typeData.kind * 10000 + tileRow * 100 + tileColumn, depth,
                                            typeData.spriteId, stance, screenX, screenY, effectCode, 1);
                                    stance = 41;
                                }
                                if (stance == 24) {
                                    queueDrawOp(flags, 3, typeData.kind * 10000 + tileRow * 100 + tileColumn, depth,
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
                            if (typeData.kind == 108 && stance == 23) {
                                Unit neighbor = unit.map.layers[unit.layer].tiles[unit.row - 1][unit.column + 1];
                                if (unit.bonus < neighbor.bonus) {
                                    queueDrawOp(flags, 3, typeData.kind * 10000 + tileRow * 100 + tileColumn,
                                            neighbor.bonus + 1, typeData.spriteId, stance, screenX, screenY,
                                            effectCode, 1);
                                }
                            }
                            queueDrawOp(flags, 3, typeData.kind * 10000 + tileRow * 100 + tileColumn, depth,
                                    typeData.spriteId, stance, screenX, screenY, effectCode);
                        }
                    }
                }

                // overlayFlags clips with bit 4 removed and bit 2 added. It is used for overlays such as
                // the gauge and the effect marks.
                int overlayFlags = getOverlapFlags(viewClip, dirtyRects, BitOps.andNotShort(unit.flags, (short) 4) | 2,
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

                if (typeData.kind == 116 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 48, 0, effectCode);
                }
                if (typeData.kind == 117 && flags != 0) {
                    queueDrawOp(flags, 4, tileRow * 100 + tileColumn, unit.bonus, 123, 0, screenX, screenY,
                            effectCode);
                    queueDrawOp(flags, 4, tileRow * 100 + tileColumn, 25000000 + unit.bonus, 123, 1, screenX, screenY,
                            effectCode);
                    queueTileSprite(unit, flags, screenX, screenY, 124, 0, effectCode);
                    // The trailing 25000000 matches the second sprite-123 draw above, so that pair
                    // is lifted well above the tile's ordinary depth.
                    queueTileSprite(unit, flags, screenX, screenY, 124, 1, effectCode, 25000000);
                }
                if (typeData.kind == 1 && flags != 0 && unit.getStance() % 2 == 0
                        && (placementMode != 0 || unit.layer == gameState.gameRecord.ints[37])) {
                    int neighborFlags = getOverlapFlags(viewClip, dirtyRects, 2, bounds);
                    if ((unit.flags & 8) == 0 && neighborFlags != 0) {
                        Unit neighbor = unit.map.layers[unit.layer].tiles[unit.row][unit.column + 1];
                        int neighborX = neighbor.pixelX + scrollOffset[0] + drawOffsetX;
                        int neighborY = neighbor.pixelY + scrollOffset[1] + drawOffsetY;
                        // This reads the layer below, so type 1 only reaches this point with layer
                        // >= 1. Column + 1 must also exist.
                        if (unit.map.layers[unit.layer - 1].tiles[unit.row][unit.column + 1].getTypeId() == 117) {
                            queueTileSprite(neighbor, neighborFlags, neighborX, neighborY, 48, 2, effectCode);
                        } else {
                            queueTileSprite(neighbor, neighborFlags, neighborX, neighborY, 48, 1, effectCode);
                        }
                    }
                }
                // Type 110 draws frames 1 and 2, plus frame 3 below layer ints[37], while an
                // effect on its layer maps to this cell. Otherwise it draws frame 0. When
                // ints[68] is 1, frames 4 and up are used and the effect is cleared.
                if (typeData.kind == 110 && overlayFlags != 0) {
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
                    if (gameState.isCurrentValid() && gameState.gameRecord.ints[68] == 1) {
                        frameBase = 4;
                        effectCode = 0;
                    }
                    if (found) {
                        queueDrawOp(overlayFlags, 4, tileRow * 100 + tileColumn,
                                gameState.getCellScore(unit, gameState.gameSprites.sprites[spriteIndex], 1, 0),
                                spriteIndex, frameBase + 1, screenX, screenY, effectCode);
                        queueDrawOp(overlayFlags, 4, tileRow * 100 + tileColumn,
                                gameState.getCellScore(unit, gameState.gameSprites.sprites[spriteIndex], 2, 0),
                                spriteIndex, frameBase + 2, screenX, screenY, effectCode);
                        if (unit.layer < gameState.gameRecord.ints[37]) {
                            queueDrawOp(overlayFlags, 4, tileRow * 100 + tileColumn,
                                    gameState.getCellScore(unit, gameState.gameSprites.sprites[spriteIndex], 3, 0),
                                    spriteIndex, frameBase + 3, screenX, screenY, effectCode);
                        }
                    } else {
                        queueDrawOp(overlayFlags, 4, tileRow * 100 + tileColumn,
                                gameState.getCellScore(unit, gameState.gameSprites.sprites[spriteIndex], 0, 0),
                                spriteIndex, frameBase + 0, screenX, screenY, effectCode);
                    }
                }
                if (typeData.kind == 115 && flags != 0 && unit.getStance() == 0
                        && unit.layer < gameState.gameRecord.ints[37]) {
                    int partX = screenX + 4;
                    int partY = screenY + 2;
                    int frameBase = 0;
                    if (gameState.isCurrentValid() && gameState.gameRecord.ints[68] == 1) {
                        frameBase = 2;
                        effectCode = 0;
                    }
                    queueDrawOp(flags, 4, tileRow * 100 + tileColumn,
                            gameState.getCellScore(unit, gameState.gameSprites.sprites[51], 0, 0) - 4999, 51,
                            frameBase + 0, partX, partY, effectCode);
                    // The second part sits 22 pixels right and 11 up, one 2:1 isometric step. Its
                    // depth is taken at the -11 offset, so it sorts by the raised position. Both
                    // parts subtract 4999, which keeps them below the tile's other sprites.
                    int upperDepth = gameState.getCellScoreWithOffset(unit, gameState.gameSprites.sprites[51], 0, 0, -11)
                            - 4999;
                    partX += 22;
                    partY -= 11;
                    queueDrawOp(flags, 4, tileRow * 100 + tileColumn, upperDepth, 51, frameBase + 0, partX, partY,
                            effectCode);
                }
                if (typeData.kind == 77 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 54, 0, effectCode);
                    queueTileSprite(unit, flags, screenX, screenY,
                            GameScreen.clampInt(unitTile.rating / 80, 0, 2) + 90, 0, effectCode);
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
                    if (unitTile.bonusId != -1) {
                        queueTileSprite(unit, flags, screenX, screenY,
                                gameState.items[unitTile.bonusId].pictures[0][0] + 90, 0, effectCode);
                    }
                    // A counter row with length 0 is an empty slot, and an occupant of -1 is an
                    // unfilled seat. In both cases nothing is drawn. Seat state 1 selects frame 0,
                    // and any other state selects frame 1.
                    for (int slot = 0; slot < typeData.frameLayers[0].length; slot++) {
                        if (unitTile.counters[slot].length != 0) {
                            int occupantId = unitTile.counters[slot][0];
                            int seatState = unitTile.counters[slot][1];
                            if (occupantId != -1) {
                                Item occupant = gameState.items[occupantId];
                                int seatX = typeData.frameLayers[0][slot][2] + screenX - 7;
                                int seatY = typeData.frameLayers[0][slot][3] + screenY - 9;
                                queueDrawOp(flags, 15, occupant.pictures[0][0],
                                        unit.depthAt(unit.toGroundY(seatY - drawOffsetY)), 0, seatState == 1 ? 0 : 1,
                                        seatX, seatY, effectCode);
                            }
                        }
                    }
                }
                if (typeData.kind == 56 && flags != 0) {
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
                                    Item occupant = gameState.items[occupantId];
                                    int seatX = typeData.frameLayers[0][slot][2] + screenX + 10 + 2;
                                    int seatY = typeData.frameLayers[0][slot][3] + screenY - 5 + 1;
                                    // Sprite 118 goes one depth below the occupant and is always
                                    // drawn. The occupant itself appears only in seat state 1
                                    // while a target is set.
                                    queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(seatY - drawOffsetY) - 1), 118,
                                            0, seatX, seatY - 4, effectCode);
                                    if (seatState == 1) {
                                        queueDrawOp(flags, 15, occupant.pictures[0][0],
                                                unit.depthAt(unit.toGroundY(seatY - drawOffsetY)), 0, 0, seatX,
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
                                    Item occupant = gameState.items[occupantId];
                                    int seatX = typeData.frameLayers[0][slot][2] + screenX + 10;
                                    int seatY = typeData.frameLayers[0][slot][3] + screenY - 5;
                                    queueDrawOp(flags, 15, occupant.pictures[0][0],
                                            unit.depthAt(unit.toGroundY(seatY - drawOffsetY)), 0,
                                            seatState == 1 ? 0 : 1, seatX + 1, seatY - 4, effectCode);
                                }
                            }
                        }
                    }
                }
                if (typeData.kind == 53 && flags != 0) {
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
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(shadowY - drawOffsetY - 2)), 115, 1,
                                    shadowX, shadowY, effectCode);
                            int bodyY = shadowY - lift / 1000;
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(bodyY - drawOffsetY)), 115, 0,
                                    shadowX, bodyY, effectCode);
                        }
                    }
                }
                if (typeData.kind == 31 && flags != 0) {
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
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(shadowY - drawOffsetY - 2)), 115, 1,
                                    shadowX, shadowY, effectCode);
                            int bodyY = shadowY - lift / 1000;
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(bodyY - drawOffsetY)), 115, 0,
                                    shadowX, bodyY, effectCode);
                        }
                    }
                }
                if (typeData.kind == 16 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 53, 0, effectCode);
                    int armX = screenX + 12;
                    int armY = screenY - 8;
                    if (command != null) {
                        Item occupant = gameState.items[command[3]];
                        int arrow;
                        if (occupant.category == 4) {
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
                                queueDrawOp(flags, 15, occupant.pictures[0][0],
                                        unit.depthAt(unit.toGroundY(armY - drawOffsetY)) + 1, 0, 0, armX - 9 + 1,
                                        armY - 9, effectCode);
                            }
                            if (arrow == 1) {
                                queueDrawOp(flags, 15, occupant.pictures[0][0],
                                        unit.depthAt(unit.toGroundY(armY - drawOffsetY)) + 1, 0, 0, armX - 9 + 1,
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
                                int groundDepth = unit.depthAt(unit.toGroundY(itemY - drawOffsetY));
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
                                int occupantSprite = occupant.pictures[0][0];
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
                                // These kinds draw with pictures[0][1] at 501 above ground, in
                                // front of the arm, which sits at ground depth.
                                queueDrawOp(flags, 15, occupant.pictures[0][1],
                                        unit.depthAt(unit.toGroundY(armY - drawOffsetY)) + 500 + 1, 0, 0,
                                        armX - 9 + 1, armY - 9, effectCode);
                            }
                            if (arrow == 1) {
                                queueDrawOp(flags, 15, occupant.pictures[0][1],
                                        unit.depthAt(unit.toGroundY(armY - drawOffsetY)) + 500 + 1, 0, 0,
                                        armX - 9 + 1, armY - 10, effectCode);
                            }
                            if (arrow == 3) {
                                queueDrawOp(flags, 15, occupant.pictures[0][1],
                                        unit.depthAt(unit.toGroundY(armY - drawOffsetY)) + 500 + 1, 0, 1, armX + 8,
                                        armY - 8, effectCode);
                            }
                            if (arrow == 4) {
                                queueDrawOp(flags, 15, occupant.pictures[0][1],
                                        unit.depthAt(unit.toGroundY(armY - drawOffsetY)) + 500 + 1, 0, 2, armX + 8,
                                        armY - 9, effectCode);
                            }
                            if (arrow == 5) {
                                queueDrawOp(flags, 15, occupant.pictures[0][1],
                                        unit.depthAt(unit.toGroundY(armY - drawOffsetY)) + 500 + 1, 0, 2, armX + 8,
                                        armY - 10, effectCode);
                            }
                        }
                        queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(armY - drawOffsetY)), 88, arrow, armX, armY,
                                effectCode);
                    } else {
                        queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(armY - drawOffsetY)), 88, 0, armX, armY,
                                effectCode);
                    }
                    for (int slot = 0; slot < typeData.frameLayers[0].length; slot++) {
                        if (unitTile.counters[slot].length != 0) {
                            int occupantId = unitTile.counters[slot][0];
                            int seatState = unitTile.counters[slot][1];
                            if (occupantId != -1) {
                                Item occupant = gameState.items[occupantId];
                                int seatX = typeData.frameLayers[0][slot][2] + screenX + typeData.frameLayers[0][slot][5];
                                int seatY = typeData.frameLayers[0][slot][3] + screenY + typeData.frameLayers[0][slot][6];
                                int seatDepth = 0;
                                if (typeData.kind == 16) {
                                    // x, y and depth offsets per seat; the last two are for occupants of kind 5
                                    int[][] seatOffsets = {{-10, -1, 2000}, {10, -10, 1000}, {-10, -1, 2000},
                                            {10, -8, 1000}};
                                    int[] seatOffset = seatOffsets[slot];
                                    if (occupant.category == 5) {
                                        seatOffset = seatOffsets[slot + 2];
                                    }
                                    seatX += seatOffset[0];
                                    seatY += seatOffset[1];
                                    int groundDepth = unit.depthAt(unit.toGroundY(seatY - drawOffsetY));
                                    seatDepth = seatOffset[2] + groundDepth;
                                } else if (typeData.kind == 77) {
                                    seatDepth = unit.depthAt(unit.toGroundY(seatY - drawOffsetY));
                                }
                                if (occupant.category == 4) {
                                    // Occupants of kind 4 also get sprite 89 one depth beneath
                                    // them.
                                    queueDrawOp(flags, 4, 0, seatDepth - 1, 89, 0, seatX, seatY, effectCode);
                                }
                                int occupantSprite = occupant.pictures[0][0];
                                seatX++;
                                queueDrawOp(flags, 15, occupantSprite, seatDepth, 0, seatState == 1 ? 0 : 1, seatX,
                                        seatY, effectCode);
                            }
                        }
                    }
                }
                if (typeData.kind == 4 && flags != 0) {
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
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(partY - drawOffsetY)), 83, 3, partX,
                                    partY, effectCode);
                        } else if (commandTick < 15) {
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(partY - drawOffsetY)), 83, 0, partX,
                                    partY, effectCode);
                        } else if (commandTick < 30) {
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(partY - drawOffsetY)), 83,
                                    commandTick / 3 % 2 + 1, partX, partY, effectCode);
                        } else if (commandTick < 35) {
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(partY - drawOffsetY)), 83, 0, partX,
                                    partY, effectCode);
                        } else if (commandTick < 42) {
                            int groundDepth = unit.depthAt(unit.toGroundY(partY - drawOffsetY));
                            queueDrawOp(flags, 4, 0, groundDepth, 83, 3, partX, partY, effectCode);
                            partX += 7;
                            partY -= 4;
                            queueDrawOp(flags, 4, 0, groundDepth + 500, 84, 0, partX, partY, effectCode);
                        } else if (commandTick < 47) {
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(partY - drawOffsetY)), 83, 0, partX,
                                    partY, effectCode);
                        } else {
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(partY - drawOffsetY)), 83, 4, partX,
                                    partY, effectCode);
                        }
                    } else {
                        queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(partY - drawOffsetY)), 83, 0, partX, partY,
                                effectCode);
                    }
                }
                if (typeData.kind == 133 && flags != 0) {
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
                if (typeData.kind == 58 && flags != 0) {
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
                if (typeData.kind == 59 && flags != 0) {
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
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(seatY - drawOffsetY) - 1), 119, 0,
                                    seatX, seatY - 4, effectCode);
                        }
                    }
                }
                if (typeData.kind == 60 && flags != 0) {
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
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(partY - drawOffsetY)), 121, 0, partX,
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
                                queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(seatY - drawOffsetY) - 1), 120, 0,
                                        seatX, seatY - 4, effectCode);
                            }
                        }
                    }
                }
                if (typeData.kind == 136 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 63, 0, effectCode);
                }
                if (typeData.kind == 54 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 18, 0, effectCode);
                }
                if (typeData.kind == 3 && flags != 0) {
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
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(partY - drawOffsetY)), 80,
                                    commandTick % 2 + 1, screenX + 10, partY, effectCode);
                        } else {
                            int partY = screenY + 8;
                            queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(partY - drawOffsetY)), 80,
                                    commandTick % 2 + 3, screenX + 6, partY, effectCode);
                        }
                    } else {
                        int partX = screenX + 20;
                        int partY = screenY + 10;
                        queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(partY - drawOffsetY)), 80, 0, partX, partY,
                                effectCode);
                    }
                }
                if (typeData.kind == 65 && flags != 0) {
                    BattleUnit worker = GameScreen.findMatchingEntry(unitTile, 0);
                    int workerFrame = 0;
                    // A worker in state 3 with characterId 14 shows frame 2, with characterId 15 frame 3,
                    // and anywhere else frame 1.
                    if (worker != null && worker.state == 3) {
                        int frame = 1;
                        if (worker.characterId == 14) {
                            frame = 2;
                        }
                        workerFrame = worker.characterId == 15 ? 3 : frame;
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
                    queueDrawOp(flags, 4, 0, unit.depthAt(unit.toGroundY(partY - drawOffsetY)), 21, partFrame, partX,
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
                        if (!((BattleUnit) unitTile.linked.elementAt(n)).hasFlag(256)) {
                            anyBusy = true;
                            break;
                        }
                    }
                    if (anyBusy) {
                        int[] badgeOffset = BattleUnit.bonusTable[typeData.gridIndex[0]];
                        queueDrawOp(flags, 4, tileRow * 100 + tileColumn,
                                gameState.getCellScoreWithOffset(unit, gameState.gameSprites.sprites[71], 0, 0,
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
                        if (typeData.kind == 2) {
                            gaugeX = screenX + 22;
                            gaugeY += 11;
                        } else {
                            gaugeX = screenX;
                        }
                        if (typeData.kind == 28) {
                            gaugeX += 33;
                            gaugeY += 5;
                        }
                        if (typeData.kind == 46) {
                            gaugeX += 22;
                            gaugeY += 0;
                        }
                        int ticks = unitTile.waitTicks;
                        // The bar rises up to 15 pixels as ticks go from 0 to the frame count of
                        // sprite 40 minus 10, over a range of 50. The raw tick count is also used
                        // as the frame.
                        int barY = Interpolation.interpolate(gaugeY, gaugeY - 15,
                                gameState.gameSprites.sprites[40].getFrameCount() - 10, ticks, 50);
                        queueDrawOp(overlayFlags, 4, tileRow * 100 + tileColumn, unit.bonus + 4999, 40, ticks, gaugeX, barY);
                    }
                    if (unitTile.bonusId != -1) {
                        int markY = screenY - 25;
                        // The mark sits one pixel higher for 24 of every 30 frames, which gives a
                        // periodic bob.
                        if (frameCounter % 30 < 24) {
                            markY--;
                        }
                        queueDrawOp(overlayFlags, 5, tileRow * 100 + tileColumn, unit.bonus + 4999 - 10, 86, 0,
                                screenX + 22, markY);
                    }
                }
                if (typeData.kind == 143 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 64, 0, effectCode);
                }
                // Sprite 97 is drawn only on an unoccupied cell and only while no current entry is
                // valid.
                if (typeData.kind == 45 && flags != 0
                        && !unit.map.layers[unit.layer].isNearContent(unit.column, unit.row)
                        && !gameState.isCurrentValid()) {
                    queueDrawOp(flags, 4, 0, unit.bonus + 1, 97, 0, screenX, screenY, effectCode);
                }
                if (typeData.kind == 137 && unit.getStance() > 0 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 12, 0, effectCode);
                }
                if (typeData.kind == 138 && flags != 0) {
                    int occupantIndex = unit.getTile().bonusId;
                    queueTileSprite(unit, flags, screenX, screenY, 74, 0, effectCode);
                    Item occupant = null;
                    int[][] statePanelTable;
                    if (occupantIndex != -1) {
                        occupant = gameState.items[occupantIndex];
                        statePanelTable = UnitDef.layoutTable[occupant.pictures[0][0]];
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
                                        % gameState.gameSprites.sprites[73].getFrameCount();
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
                if (typeData.kind == 30 && flags != 0) {
                    queueTileSprite(unit, flags, screenX, screenY, 94, 0, effectCode);
                }
                if (typeData.kind == 128 && flags != 0) {
                    queueDrawOp(flags, 12, tileRow * 100 + tileColumn, gameState.getCellScore(unit, sprite, 0, 0), 0,
                            gameState.gameRecord.ints[41], sprite.getFrameData(0, 0)[6] + screenX - 7,
                            screenY + sprite.getFrameData(0, 0)[7], effectCode);
                }
                if (unit.pendingOrder == 126 && placementMode != 0 && gameState.gameRecord.ints[40] != -1) {
                    // ints[40] switches between frame sets 0 and 7 every 100 units. A value of
                    // -1 turns the preview off.
                    int index = unit.pendingStep + gameState.gameRecord.ints[40] / 100 % 2 * 7;
                    int[] frameBounds = gameState.getFrameBounds(getSprite(gameState.tileKinds[unit.pendingOrder]),
                            screenX, screenY, index);
                    // This is a plain rectangle test with inclusive edges. It is used instead of
                    // getOverlapFlags, so the preview ignores the dirty rectangles and layer masks. It
                    // is queued with flags 0 and key -1.
                    if (viewClip[0] <= frameBounds[0] + frameBounds[2] && viewClip[1] <= frameBounds[1] + frameBounds[3]
                            && viewClip[0] + viewClip[2] >= frameBounds[0]
                            && viewClip[1] + viewClip[3] >= frameBounds[1]) {
                        gameState.addDrawEntry(0, 3, -1, baseDepth, gameState.tileKinds[unit.pendingOrder].spriteId,
                                index, screenX, screenY, effectCode);
                    }
                }
            }
        }
    }

    private boolean isTargetSet() {
        return hasTarget;
    }

  private void queueTileSprite(Unit unit, int layerMask, int x, int y, int spriteIndex, int frame, int effectCode) {
    this.queueTileSprite(unit, layerMask, x, y, spriteIndex, frame, effectCode, 0);
  }

  private void queueTileSprite(Unit unit, int layerMask, int x, int y, int spriteIndex, int frame, int effectCode, int depthOffset) {
    if (unit != null) {
      int[][] parts = this.gameState.gameSprites.sprites[spriteIndex].getParts(frame);

      for (int partIndex = 0; partIndex < parts.length; partIndex += 2) {
        if (parts[partIndex][1] == -9) {
          this.queueDrawOp(
              layerMask,
              4,
              unit.map.variant * 100000 + unit.layer * 10000 + unit.row * 100 + unit.column,
              this.gameState.getCellScore(unit, this.gameState.gameSprites.sprites[spriteIndex], frame, partIndex) + depthOffset,
              spriteIndex,
              frame,
              x,
              y,
              effectCode,
              partIndex + 1
          );
        }
      }
    }
  }

  private void drawCells(int[] bounds, int[][] dirtyRects) {
    for (int mapIndex = 0; mapIndex < this.gameState.maps.length; ++mapIndex) {
      TileMap map = this.gameState.maps[mapIndex];
      if (map != null) {
        // viewWidth and viewHeight are static, so every MapView shares them; the saved values are
        // put back in the finally block even if drawing a map throws, so other users of the fields
        // never see the full-screen size.
        int savedWidth = viewWidth;
        int savedHeight = viewHeight;

        // The view size is switched to the full screen while this map is drawn.
        try {
          // From here until the finally block, every visibility test against viewWidth and
          // viewHeight uses the full-screen size, not the default 240 by 216.
          viewWidth = this.getViewWidth();
          viewHeight = this.getViewHeight();
          boolean night = this.gameState.isCurrentValid() && this.gameState.isNightMode();
          int originX = 0 - this.scrollX;
          // The map area starts 24 pixels below the top of the screen, which is why the visibility
          // tests use 24 as the top edge and viewHeight + 24 as the bottom.
          int originY = 24 - this.scrollY;
          // Read once per map, so all the animation steps below agree on whether the view is
          // paused even if the field changes meanwhile.
          boolean running = !this.paused;
          this.drawMapObjects(map, bounds, dirtyRects);
          if (running) {
            for (int spriteIndex = 0; spriteIndex < map.visibleSprites.size(); ++spriteIndex) {
              MapUnit sprite = (MapUnit) map.visibleSprites.elementAt(spriteIndex);
              Unit spriteTile = sprite.tile;
              // A pending kind of -1 means no pending animation; once pendingCount reaches
              // pendingLimit the sprite returns to -1 and the map's sprite list is refreshed.
              if (sprite.pendingKind != -1) {
                sprite.pendingCount++;
                if (sprite.pendingCount >= sprite.pendingLimit) {
                  sprite.pendingKind = -1;
                  map.updateSpriteList(sprite);
                }
              }

              // Only sprites with a pending animation or an effect target are drawn, and only when
              // their tile has bit 2 or bit 4 set.
              if ((sprite.pendingKind != -1 || sprite.effectTarget != -1) && (spriteTile.flags & 6) != 0) {
                int tileX = spriteTile.pixelX + originX;
                int tileY = spriteTile.pixelY + originY;
                UnitDef type = sprite.type;
                // Sprites of a type with flag 2 use a fixed lift of -15; all others are raised 30
                // pixels plus their speed.
                int lift = -30 - sprite.getSpeed();
                if (type.hasFlag(2)) {
                  lift = -15;
                }
                int width = type.width;
                int height = type.height;
                // Centres a footprint of several tiles on its anchor tile, using half steps of 22
                // by 11 pixels. For width 3 and height 1, drawX = tileX - 22 and drawY = tileY -
                // 11.
                int drawX = tileX + (-(width - 1) * 22 / 2 + (height - 1) * 22 / 2);
                int drawY = tileY + (-(width - 1) * 11 / 2 - (height - 1) * 11 / 2);

                if (sprite.pendingKind != -1) {
                  int[] frame = this.gameState.getFrameBounds(
                      this.gameState.gameSprites.sprites[4],
                      drawX + 22,
                      drawY + 21 + lift,
                      sprite.pendingKind
                  );
                  if (GeometryUtil.rectsOverlap(0, 24, viewWidth, viewHeight, frame[0], frame[1], frame[2], frame[3])) {
                    // The sort key puts the marker above every ordinary entry on its layer:
                    // variant * 1000000000 plus layer * 50000000 plus 49999999.
                    this.gameState.addDrawEntry(
                        0,
                        0,
                        0,
                        spriteTile.map.variant * 1000000000 + spriteTile.layer * 50000000 + 50000000 - 1,
                        4,
                        sprite.pendingKind,
                        drawX + 22,
                        lift + (drawY + 21),
                        0,
                        sprite.pendingCount
                    );
                  }
                } else if (this.mode == 0 && sprite.effectTarget != -1) {
                  int[] frame = this.gameState.getFrameBounds(
                      this.gameState.gameSprites.sprites[4],
                      drawX + 22,
                      drawY + 21 + lift,
                      sprite.effectTarget
                  );
                  if (GeometryUtil.rectsOverlap(0, 24, viewWidth, viewHeight, frame[0], frame[1], frame[2], frame[3])) {
                    this.gameState.addDrawEntry(
                        0,
                        0,
                        0,
                        spriteTile.map.variant * 1000000000 + spriteTile.layer * 50000000 + 50000000 - 1,
                        4,
                        sprite.effectTarget,
                        drawX + 22,
                        lift + (drawY + 21),
                        0,
                        sprite.effectTicks
                    );
                  }
                }
              }
            }
          }

          // Set before the effects pass; the stage value is stored here and read nowhere in this
          // method.
          this.updateStep = 13;

          for (int effectIndex = 0; effectIndex < map.effects.size(); ++effectIndex) {
            BattleUnit effect = (BattleUnit) map.effects.elementAt(effectIndex);
            if (effect.active) {
              map.toIsoCoords((int) effect.posX, (int) effect.posY);
              Unit tile = map.tileAt(effect.floor, effect.posX, effect.posY);
              int tileType = -1;
              if (tile != null) {
                tileType = tile.getTypeId();
              }

              // Tiles of type 129 hide the effect's own drawing but not its markers further down,
              // which use currentTile.
              if (effect.isDrawn() && (tile == null || tileType != 129)) {
                if (effect.characterId == 9) {
                  int shade = 0;
                  if (night) {
                    shade = 1;
                  }

                  for (int cmdIndex = 0; cmdIndex < effect.drawCount; ++cmdIndex) {
                    int[] command = effect.commandBuffer[cmdIndex];
                    // A command owner of -1 is filled in with the effect's index, so the change
                    // persists in the command buffer for later frames.
                    if (command[1] == -1) {
                      command[1] = effectIndex;
                    }

                    SpriteBank bank = this.gameState.vehicleSprites;
                    // Command kind 4 uses gameSprites and kind 5 uses commonSprites; any other kind
                    // uses vehicleSprites.
                    if (command[0] == 4) {
                      bank = this.gameState.gameSprites;
                    } else if (command[0] == 5) {
                      bank = this.gameState.commonSprites;
                    }

                    int[] frame = this.gameState.getFrameBounds(bank.sprites[command[3]], command[5], command[6], 0);
                    // Keeps commands whose frame rectangle overlaps the map area from x 0 to
                    // viewWidth and y 24 to viewHeight + 24; the edges count as overlap.
                    if (frame[0] + frame[2] >= 0
                        && 24 <= frame[1] + frame[3]
                        && viewWidth + 0 >= frame[0]
                        && viewHeight + 24 >= frame[1]) {
                      this.gameState.addDrawEntry(0, command[0], command[1], command[2], command[3], command[4], command[5], command[6], shade, command[8]);
                    }
                  }

                  // A positive trailLength draws a trail of sprite 107 in steps of 9 pixels below the
                  // start. A trailLength of 9 or less draws nothing, and trailLength 30 draws at offsets 9,
                  // 18 and 27.
                  if (effect.trailLength > 0) {
                    int[] firstCommand = effect.commandBuffer[0];
                    int trailX = effect.feetX + originX + 4;
                    int trailY = effect.feetY - effect.lift() + originY;
                    int[] waypoint = effect.getNextWaypoint();
                    // Waypoint kind 67 moves the trail start by waypoint[2]: up when the effect's
                    // floor is below waypoint[1], down otherwise.
                    if (waypoint != null && waypoint[0] == 67) {
                      if (effect.floor < waypoint[1]) {
                        trailY -= waypoint[2];
                      } else {
                        trailY += waypoint[2];
                      }
                    }

                    int[] scroll = effect.map.getScrollOffset();
                    int startX = trailX + scroll[0];
                    int startY = trailY + scroll[1];

                    for (int step = 9; step < effect.trailLength; step += 9) {
                      int[] frame = this.gameState.getFrameBounds(this.gameState.gameSprites.sprites[107], startX, startY + step, 0);
                      if (frame[0] + frame[2] >= 0
                          && 24 <= frame[1] + frame[3]
                          && viewWidth + 0 >= frame[0]
                          && viewHeight + 24 >= frame[1]) {
                        Unit trailTile = effect.map.tileAt(effect.map.getDefaultLayer(), effect.posX, effect.posY);
                        int order = 1000000000 * effect.map.variant + 50000000 * effect.map.getDefaultLayer();
                        if (trailTile != null) {
                          // The tile's bonus plus 1666 replaces the layer-based order when a tile
                          // exists under the effect.
                          order = trailTile.bonus + 1666;
                        }

                        this.gameState.addDrawEntry(0, 4, firstCommand[1], order, 107, 0, startX, startY + step, shade);
                      }
                    }
                  }
                } else if (effect.characterId == 13) {
                  int shade = 0;
                  if (night) {
                    shade = 1;
                  }

                  for (int cmdIndex = 0; cmdIndex < effect.drawCount; ++cmdIndex) {
                    int[] command = effect.commandBuffer[cmdIndex];
                    if (command[1] == -1) {
                      command[1] = effectIndex;
                    }

                    SpriteBank bank = this.gameState.emblemSprites;
                    if (command[0] == 4) {
                      bank = this.gameState.gameSprites;
                    } else if (command[0] == 5) {
                      bank = this.gameState.commonSprites;
                    }

                    int[] frame = this.gameState.getFrameBounds(bank.sprites[command[3]], command[5], command[6], 0);
                    if (frame[0] + frame[2] >= 0
                        && 24 <= frame[1] + frame[3]
                        && viewWidth + 0 >= frame[0]
                        && viewHeight + 24 >= frame[1]) {
                      this.gameState.addDrawEntry(0, command[0], command[1], command[2], command[3], command[4], command[5], command[6], shade, command[8]);
                    }
                  }
                } else {
                  int[] area = effect.getBounds();
                  if (area[0] + area[2] >= 0
                      && 24 <= area[1] + area[3]
                      && viewWidth + 0 >= area[0]
                      && viewHeight + 24 >= area[1]) {
                    int layer = 0;
                    // Tiles with flag 8 move the effect to draw layer 1.
                    if (tile != null && (tile.flags & 8) != 0) {
                      layer = 1;
                    }

                    int shade = 0;
                    // At night, shade applies off-map or on tiles with flag 512 that lack flag
                    // 8192; state 5 is shaded in night mode even when the current check fails.
                    if (night
                        && (tile == null || (tile.flags & 512) != 0 && !tile.hasFlag(8192))) {
                      shade = 1;
                    }

                    if (this.gameState.isNightMode() && effect.state == 5) {
                      shade = 1;
                    }

                    for (int cmdIndex = 0; cmdIndex < effect.drawCount; ++cmdIndex) {
                      int[] command = effect.commandBuffer[cmdIndex];
                      if (command[1] == -1) {
                        command[1] = effectIndex;
                      }

                      this.gameState.addDrawEntry(layer, command[0], command[1], command[2], command[3], command[4], command[5], command[6], shade);
                    }
                  }
                }
              }

              Unit currentTile = map.tileAt(effect.floor, effect.posX, effect.posY);
              if (!this.paused && (effect.hasFlag(512) || currentTile != null && (currentTile.flags & 1024) != 0)) {
                boolean raised = false;
                // The raised marker is shown for a unit with a running action timer, or for the
                // selected unit, unless its board has any of the bits in 288.
                if (effect.actionTimer > 0 || this.selectedUnit == effect) {
                  if (!effect.getCharacter().hasFlag(288)) {
                    raised = true;
                  }
                }

                if (effect.balloonIcon != -1) {
                  int markX = effect.anchorX + originX;
                  int markY = effect.anchorY + originY - 2;
                  // Markers move up 5 pixels to clear the raised indicator drawn below.
                  if (raised) {
                    markY -= 5;
                  }

                  int adjustedY = GameScreen.adjustForTerrain(markY, effect.balloonIcon, effect.elapsed);
                  int[] frame = this.gameState.getFrameBounds(this.gameState.gameSprites.sprites[4], markX, adjustedY, effect.balloonIcon);
                  if (GeometryUtil.rectsOverlap(0, 24, viewWidth, viewHeight, frame[0], frame[1], frame[2], frame[3])) {
                    this.gameState
                        .addDrawEntry(
                            0, 0, effect.attackOffset, effect.commandBuffer[0][2] + 50000000, 4, effect.balloonIcon, markX, markY, 0, effect.elapsed
                        );
                  }

                  // elapsed advances only while the marker is processed, so the drop marker ends
                  // after durationTicks such frames.
                  if (++effect.elapsed >= effect.durationTicks) {
                    effect.balloonIcon = -1;
                  }
                } else if (effect.delayedIcon != -1 && effect.delay <= 0 && this.mode == 0 && running) {
                  int markX = effect.anchorX + originX;
                  int markY = effect.anchorY + originY - 2;
                  if (raised) {
                    markY -= 5;
                  }

                  int adjustedY = GameScreen.adjustForTerrain(markY, effect.delayedIcon, effect.delayedShown);
                  int[] frame = this.gameState.getFrameBounds(this.gameState.gameSprites.sprites[4], markX, adjustedY, effect.delayedIcon);
                  if (GeometryUtil.rectsOverlap(0, 24, viewWidth, viewHeight, frame[0], frame[1], frame[2], frame[3])) {
                    this.gameState
                        .addDrawEntry(
                            0, 0, effect.attackOffset, effect.commandBuffer[0][2] + 50000000, 4, effect.delayedIcon, markX, markY, 0, effect.delayedShown
                        );
                  }
                }

                if (raised) {
                  int markX = effect.anchorX + originX;
                  int markY = effect.anchorY + originY - 1 - 2;
                  int[] frame = this.gameState.getFrameBounds(this.gameState.commonSprites.sprites[94], markX, markY, 0);
                  // The hit test widens the indicator by 10 pixels on each side, so it is kept
                  // while partly off screen horizontally.
                  if (GeometryUtil.rectsOverlap(0, 24, viewWidth, viewHeight, frame[0] - 10, frame[1], frame[2] + 20, frame[3])) {
                    this.gameState.queueSprite(0, 6, map.variant * 1000 + effectIndex, effect.commandBuffer[0][2] + 50000000, 0, 0, markX, markY);
                  }
                }
              }

              // These markers are clipped against the caller's bounds rectangle, not the view
              // size.
              if (effect.direction == 0 && (effect.state == 12 || effect.state == 6)) {
                int[] iso = effect.map.toIsoCoords((int) effect.posX, (int) effect.posY);
                int[] scroll = effect.map.getScrollOffset();
                int shade = 0;
                if (this.gameState.gameRecord.ints[68] == 1 && this.gameState.isCurrentValid()) {
                  shade = 1;
                }

                int[] nearPos = effect.map.toPixelPos(effect.floor, iso[0], iso[1]);
                nearPos[0] = nearPos[0] + 22 + 8;
                nearPos[1] = nearPos[1] + 11 - 4;
                int nearX = nearPos[0] + scroll[0] + originX;
                int nearY = nearPos[1] + scroll[1] + originY;
                int[] frame = this.gameState.getFrameBounds(this.gameState.gameSprites.sprites[85], nearX, nearY, 0);
                if (bounds[0] <= frame[0] + frame[2]
                    && bounds[1] <= frame[1] + frame[3]
                    && bounds[0] + bounds[2] >= frame[0]
                    && bounds[1] + bounds[3] >= frame[1]) {
                  // currentTile is dereferenced here without a check, so this branch relies on a
                  // tile existing at the effect's position.
                  this.gameState.addDrawEntry(0, 4, 0, currentTile.depthAt(nearPos[1]), 85, 0, nearX, nearY, shade);
                }

                int[] farPos = effect.map.toPixelPos(effect.floor, iso[0], iso[1]);
                farPos[0] = farPos[0] + 22 + 36 + 2;
                farPos[1] = farPos[1] + 11 - 23 + 1;
                Unit farTile = effect.map.tileAt(effect.floor, farPos[0], farPos[1]);
                if (farTile != null) {
                  int farX = farPos[0] + scroll[0] + originX;
                  int farY = farPos[1] + scroll[1] + originY;
                  boolean allReady = false;
                  // Sprite 87 uses frame 0 only when every member of group 0 on map 0 has at least
                  // one order; an empty group counts as ready.
                  if (effect.state == 6 || effect.state == 12 && effect.animFrame >= 40) {
                    Vector group = this.gameState.maps[0].spritesByGroup[0];
                    allReady = true;

                    for (int memberIndex = 0; memberIndex < group.size(); ++memberIndex) {
                      MapUnit member = (MapUnit) group.elementAt(memberIndex);
                      if (member.getPendingCount() == 0) {
                        allReady = false;
                        break;
                      }
                    }
                  }

                  frame = this.gameState.getFrameBounds(this.gameState.gameSprites.sprites[87], farX, farY, 0);
                  if (bounds[0] <= frame[0] + frame[2]
                      && bounds[1] <= frame[1] + frame[3]
                      && bounds[0] + bounds[2] >= frame[0]
                      && bounds[1] + bounds[3] >= frame[1]) {
                    this.gameState.addDrawEntry(0, 4, 0, farTile.depthAt(farPos[1]), 87, !allReady ? 1 : 0, farX, farY, shade);
                  }
                }
              }
            }
          }
        } finally {
          viewWidth = savedWidth;
          viewHeight = savedHeight;
        }
      }
    }
  }

  private boolean canPlace(int typeIndex, int layer, int column, int row) {
    // A result of 0 from canPlaceUnit means the area is free.
    return this.canPlaceUnit(typeIndex, layer, column, row, null) == 0;
  }

  private boolean isRegionVisible(int layer, int cellX, int cellY, int posX, int posY) {
    int[] point = this.gameState.computePosition(posX, posY);
    int pointX = point[0];
    int pointY = point[1];
    // scale must be non-zero. The margin shrinks as it grows: 2000 / 40 gives 50 pixels.
    int margin = 2000 / this.scale;
    int[] cell = this.gameState.cellOrigin(cellX, cellY);
    cell[0] += 22;
    // Raises the cell by its layer height so higher layers test against their drawn position.
    cell[1] = cell[1] - TileMap.toPixels(layer);
    int[] top = this.gameState.computePosition(cell[0], cell[1] - margin);
    int topX = top[0];
    int topY = top[1];
    int[] bottom = this.gameState.computePosition(cell[0], margin + (cell[1] + 22));
    // The point is tested against a box running from margin pixels above the cell top to margin
    // pixels below its bottom, 22 pixels lower.
    return GeometryUtil.containsPoint(pointX, pointY, topX, topY, bottom[0] - topX, bottom[1] - topY);
  }

    // ── Rendering helpers ───────────────────────────────────────────

    /** Returns the sprite for the given definition from chipSprites or hullSprites. */
    private Sprite getSprite(UnitDef unitDef) {
        if (unitDef.spriteId < 1000)
            return gameState.chipSprites.sprites[unitDef.spriteId];
        return gameState.hullSprites.sprites[unitDef.spriteId % 1000];
    }

    // ── Placement ───────────────────────────────────────────────────

    /**
     * Computes placement validity for every tile on the map.
     *
     * @param unitIndex  Index of the object being placed.
     * @param newBuild   When true (a new build, not a move) and the object is of type 116, a
     *                   warning is shown.
     * @param movingUnit Passed on to the placement checks (may be null).
     * @return always true.
     */
    private boolean preparePlacement(int unitIndex, boolean newBuild, Unit movingUnit) {
        UnitDef unitDef = gameState.tileKinds[unitIndex];
        if (unitDef.kind == 116 && newBuild) {
            gameState.showDialog(
                    0, "\u968e\u6bb5\u3068\u91cd\u306a\u308b\u65bd\u8a2d\u306f<co=c80000>\u64a4\u53bb</co>\u3055\u308c\u307e\u3059",
                    100, 10, 88, 0);
        }
        // Resets the remembered target before the grids are rebuilt. The value -1 means nothing is
        // chosen yet.
        selectedType = unitIndex;
        selectedColumn = -1;
        selectedRow = -1;
        // Flag bit 128 selects state 2, and every other object uses state 1.
        if (BitOps.testBits(unitDef.flags, 128)) {
            setState(2);
        } else {
            setState(1);
        }
        TileMap map = gameState.maps[0];
        int columns = map.getColumns();
        int rows = map.getRows();

        // The grids are only reallocated when the map size changes. Otherwise every cell is
        // overwritten below, so old values never leak into the new pass.
        if (passableGrid == null || passableGrid.length != rows || passableGrid[0].length != columns) {
            passableGrid = new boolean[rows][columns];
        }
        if (errorGrid == null || errorGrid.length != rows || errorGrid[0].length != columns) {
            errorGrid = new int[rows][columns];
        }
        if (floorGrid == null || floorGrid.length != rows || floorGrid[0].length != columns) {
            floorGrid = new int[rows][columns];
        }

        int baseLayer = map.getDefaultLayer();
        for (int row = 0; row < passableGrid.length; row++) {
            for (int col = 0; col < passableGrid[row].length; col++) {
                floorGrid[row][col] = gameState.gameRecord.ints[37];
                // Scans from the layer stored in gameRecord.ints[37] down to the default layer and
                // keeps the first non-empty cell whose type is not 109. If none is found, the
                // starting layer stays as the floor.
                for (int layer = gameState.gameRecord.ints[37]; layer >= baseLayer; layer--) {
                    Unit cell = map.layers[layer].tiles[row][col];
                    if (cell != null && cell.getTypeId() != 109) {
                        floorGrid[row][col] = layer;
                        break;
                    }
                }
                // Placement is checked against this tile's floor layer, so the floor must be set
                // before this call.
                errorGrid[row][col] = canPlaceUnit(selectedType, floorGrid[row][col], col, row, movingUnit);
                // Only a check result of exactly 0 counts as passable. Any other code still stays
                // in errorGrid.
                passableGrid[row][col] = errorGrid[row][col] == 0;
            }
        }

        if (reachableGrid == null || reachableGrid.length != rows || reachableGrid[0].length != columns) {
            reachableGrid = new boolean[rows][columns];
        }
        if (unitDef.kind == 116) {
            // Clears stale marks first, because the footprint pass below only ever sets cells to
            // true.
            for (int row = 0; row < reachableGrid.length; row++) {
                for (int col = 0; col < reachableGrid[row].length; col++) {
                    reachableGrid[row][col] = false;
                }
            }
            // Mark the whole footprint of every valid position
            for (int row = 0; row < passableGrid.length; row++) {
                for (int col = 0; col < passableGrid[row].length; col++) {
                    if (passableGrid[row][col]) {
                        for (int dy = 0; dy < unitDef.height; dy++) {
                            for (int dx = 0; dx < unitDef.width; dx++) {
                                // Each passable tile is treated as the bottom-right corner of the
                                // footprint, so the marked area runs up and left by unitDef.height rows
                                // and unitDef.width columns. A footprint that would cross row 0 or column
                                // 0 indexes below zero and throws.
                                reachableGrid[row - dy][col - dx] = true;
                            }
                        }
                    }
                }
            }
        } else {
            for (int row = 0; row < reachableGrid.length; row++) {
                for (int col = 0; col < reachableGrid[row].length; col++) {
                    // Objects of any other type are marked per tile by their own check, with the
                    // extra flag set to true, rather than by footprint.
                    reachableGrid[row][col] =
                            checkPlacement(selectedType, floorGrid[row][col], col, row, movingUnit, true) == 0;
                }
            }
        }

        cursorBlink = 0;
        moveCount = 0;
        selectedUnit = null;
        hasTarget = false;
        focusUnit = null;
        tileSelected = false;
        return true;
    }

    // ── Camera ──────────────────────────────────────────────────────

    /**
     * Moves the camera from key input, or by touching near the screen edges
     * when no key is held.
     *
     * @param allowCamera True = arrow keys are read.
     * @return true if the camera position changed this frame.
     */
    private boolean moveCamera(boolean allowCamera) {
        boolean moved;
        int dx;
        int dy;
        int pixelStep;
        int scrollStep;
        // ── Scroll step grows while scrolling continues ──
        if (scrollTicks <= 3) {
            scrollStep = 3;
            pixelStep = 4;
        } else if (scrollTicks <= 20) {
            scrollStep = 6;
            pixelStep = 8;
        } else {
            scrollStep = 12;
            pixelStep = 10;
        }

        // ── Arrow keys, only when allowCamera ──
        boolean leftKey = allowCamera && input.isKeyDown(0x20000);
        boolean rightKey = allowCamera && input.isKeyDown(0x80000);
        boolean upKey = allowCamera && input.isKeyDown(0x10000);
        boolean downKey = allowCamera && input.isKeyDown(0x40000);

        // ── Edge-detect auto-scroll (skip when any key pressed) ──
        boolean hasInput = false;
        // Touching a screen edge is only considered when no arrow key is held, so keys always take
        // priority.
        if (!leftKey && !rightKey && !upKey && !downKey) {
            if (mode == 6 || mode == 1 || mode == 2 || mode == 3 || mode == 7 || mode == 4) {
                if (mainPanel.isPressed(17) && !tileSelected && cursorGrabbed) {
                    int cx = mainPanel.mouseX;
                    int cy = mainPanel.mouseY;
                    int vw = viewWidth + 0;
                    int vh = viewHeight - 22;
                    int edge = 48;

                    // Top/right/bottom/left edges
                    if (cy < edge) leftKey = true;
                    if (cx > vw - 24) downKey = true;
                    // The bottom threshold works out to viewHeight - 22, which is 194 with the
                    // default height of 216.
                    if (cy > vh + 24 - 24) rightKey = true;
                    if (cx < 24) upKey = true;
                    hasInput = leftKey || downKey || rightKey || upKey;
                }
            }
        }

        // ── Calculate dx/dy from the pressed directions ──
        if (downKey && leftKey) {
            // Diagonals move a full pixelStep on one axis and half on the other. For example,
            // pixelStep 8 gives dx 8 and dy ±4, with integer division rounding toward zero.
            dx = pixelStep / 1;
            dy = -pixelStep / 2;
        } else if (downKey && rightKey) {
            dx = pixelStep / 1;
            dy = pixelStep / 2;
        } else if (upKey && leftKey) {
            dx = -pixelStep / 1;
            dy = -pixelStep / 2;
        } else if (upKey && rightKey) {
            dx = -pixelStep / 1;
            dy = pixelStep / 2;
        } else if (leftKey) {
            dx = 0;
            dy = -scrollStep;
        } else if (rightKey) {
            dx = 0;
            dy = scrollStep;
        } else if (downKey) {
            dx = scrollStep;
            dy = 0;
        } else if (upKey) {
            dx = -scrollStep;
            dy = 0;
        } else {
            dx = 0;
            dy = 0;
        }

        int prevX = gameState.gameRecord.ints[4];
        int prevY = gameState.gameRecord.ints[5];

        // ── Ease out remaining camera motion when there is no input ──
        if (dx == 0 && dy == 0) {
            scrollTicks = 0;
            // Inertia only runs while x or z is non-zero. A leftover y alone does not keep it
            // going.
            if (cameraInertia.x != 0.0F || cameraInertia.z != 0.0F) {
                // Accumulates the fractional motion so whole steps can be applied, with the
                // remainder carried to the next frame. For example, 2.7 applies 2 and keeps 0.7.
                motionRemainder.add(cameraInertia.x, cameraInertia.y, cameraInertia.z);
                cameraInertia.set(
                        cameraInertia.x / 1.75F,
                        cameraInertia.y / 1.75F,
                        cameraInertia.z / 1.75F);
                if (Math.abs(cameraInertia.x) < 0.5F)
                    cameraInertia.x = 0.0F;
                if (Math.abs(cameraInertia.z) < 0.5F)
                    cameraInertia.z = 0.0F;
                int stepX = (int) motionRemainder.x;
                int stepY = (int) motionRemainder.z;
                motionRemainder.add(-stepX, 0.0F, -stepY);
                if (mode == 6 || mode == 1 || mode == 2 || mode == 3 || mode == 7 || mode == 4)
                    setCursor(stepX + gameState.gameRecord.ints[4], stepY + gameState.gameRecord.ints[5]);
                else
                    centerCursor(stepX + scrollX, stepY + scrollY);

                // The cooldown is restarted only on the frame the motion settles. In modes 0, 5, 7
                // and 9 it is cleared while motion is still decaying.
                if (cameraInertia.x == 0.0F && cameraInertia.z == 0.0F) {
                    cooldown = 40;
                } else if (mode == 0 || mode == 5 || mode == 7 || mode == 9)
                    cooldown = 0;
                // Returns early, so the cooldown update at the bottom is skipped on inertia
                // frames.
                return true;
            }
        } else {
            scrollTicks++;
            if (hasInput) {
                // ── Edge-scroll mode: Scroll map ──
                TileMap map = gameState.maps[0];
                int rightX = map.minX + map.maxX;
                int bottomY = map.minY + map.maxY;
                gameState.gameRecord.ints[4] = GameScreen.clampInt(gameState.gameRecord.ints[4] + dx, map.minX, rightX - 6);
                gameState.gameRecord.ints[5] = GameScreen.clampInt(gameState.gameRecord.ints[5] + dy, map.minY, bottomY - 6);
                scrollX = GameScreen.clampInt(dx + scrollX, map.minX, rightX - getViewWidth());
                // The lower bound is applied before the upper one. On a map smaller than the view,
                // the upper limit wins.
                scrollY = GameScreen.maxOf(dy + scrollY, map.minY);
                scrollY = GameScreen.min(scrollY, bottomY - getViewHeight());
            } else {
                // ── Key mode: Move cursor ──
                setCursor(dx + gameState.gameRecord.ints[4], dy + gameState.gameRecord.ints[5]);
            }
            // Any direct input cancels leftover inertia, so easing only follows released input.
            cameraInertia.set(0.0F, 0.0F, 0.0F);
        }

        // Only a change of the cursor in gameRecord.ints[4] and [5] counts as movement. A change in
        // scrollX or scrollY alone does not.
        moved = prevX != gameState.gameRecord.ints[4] || prevY != gameState.gameRecord.ints[5];
        if (moved) {
            cooldown = 40;
        } else {
            // Counts down to a floor of 0 and never goes negative.
            cooldown = GameScreen.maxOf(cooldown - 1, 0);
        }
        return moved;
    }

    /**
     * Draws the full frame. Mode 9 shows the floor overview and returns early. Every other mode
     * updates the tile maps, renders the board into the off-screen back image, then draws the
     * header and panel on top.
     */
    private void drawScene(Canvas out) {
        // Setting value 10 selects the layered path, which uses the extra buffer and work images.
        // Any other value frees them, along with the layer images.
        boolean gradientMode = gameState.gameRecord.ints[10] == 1;
        // Mode 9 returns before the shared header and panel drawing at the end, so it draws its
        // own header here.
        if (mode == 9) {
            // 층별 지도 화면
            if (mainPanel.getWidth() != gameState.headerImage.getWidth()) {
                buildMap();
            }
            drawDateClock();
            drawBottomBar();
            TileMap tileMap = gameState.maps[0];
            out.drawRegion(gameState.headerImage, 0.0F, 0.0F, 0, 0, gameState.headerImage.getWidth(), 24);
            int screenWidth = mainPanel.getWidth();
            // The 24 px header and the 40 px bottom bar are taken off the height, leaving the map
            // area.
            int areaHeight = mainPanel.getHeight() - 24 - 40;
            out.setColor(Canvas.rgb(14, 26, 76));
            out.fillRect(0.0F, 24.0F, screenWidth, mainPanel.getHeight() - 24);
            out.setColor(Canvas.rgb(14, 26, 76));
            out.fillRect(8.0F, 32.0F, screenWidth - 16, areaHeight - 16);
            int innerWidth = screenWidth - 20;
            int innerHeight = areaHeight - 20;
            int[] topColor = {76, 57, 237};
            int[] bottomColor = {49, 173, 237};
            // Each step fills a 2 px band, so innerHeight / 2 steps cover the area. The divisor is
            // fixed at 79, so the blend reaches bottomColor only at line 79. For example, line 0
            // gives (76, 57, 237) and line 79 gives (49, 173, 237).
            for (int line = 0; line < innerHeight / 2; line++) {
                out.setColor(Canvas.rgb(topColor[0] + (bottomColor[0] - topColor[0]) * line / 79,
                        topColor[1] + (bottomColor[1] - topColor[1]) * line / 79,
                        topColor[2] + (bottomColor[2] - topColor[2]) * line / 79));
                out.fillRect(10.0F, line * 2 + 34, innerWidth, 2.0F);
            }
            int left = mainPanel.getMargin();
            int barTop = mainPanel.getHeight() - 40;
            int barWidth = mainPanel.getWidth() - mainPanel.getMargin() * 2;
            int screenHeight = mainPanel.getHeight();
            // Legend positions are laid out on a 240-wide grid and scaled to the bar. A 480 px bar
            // gives a scale of 2.0, so x = 47 lands at 94.
            float scale = barWidth / 240.0F;
            Canvas panel = gameState.beginOffscreen(out);
            GameScreen.drawTileSetSimple(panel, left, barTop + 40, gameState.commonSprites.sprites[127], 0, barWidth, -1);
            int[] legendColors = {Canvas.rgb(254, 193, 121), Canvas.rgb(255, 255, 51), Canvas.rgb(0, 255, 255),
                    Canvas.rgb(0, 255, 0), Canvas.rgb(255, 153, 255), Canvas.rgb(255, 102, 0)};
            // Six legend swatches sit in two rows of three. index % 3 picks the column, 52 units
            // apart, and index / 3 picks the row, 16 px apart. A 9 px black box is drawn first,
            // then a 7 px colour box 1 px inside it, which leaves a black border.
            for (int index = 0; index < 6; index++) {
                panel.setColor(Canvas.rgb(0, 0, 0));
                panel.fillRect(left + (index % 3 * 52 + 47) * scale, screenHeight - 60 + 27 + index / 3 * 16,
                        9.0F * scale, 9.0F);
                panel.setColor(legendColors[index]);
                panel.fillRect(left + (index % 3 * 52 + 47) * scale + 1.0F,
                        screenHeight - 60 + 27 + index / 3 * 16 + 1, 7.0F * scale, 7.0F);
            }
            panel.setColor(Canvas.rgb(250, 250, 250));
            panel.drawText(TextFormatter.parse("10,,+1"), "\u901a\u8def", left + 60.0F * scale, screenHeight - 7 - 16 - 12);
            panel.drawText(TextFormatter.parse("10,,+1"), "\uff75\uff8c\uff9e\uff7c\uff9e\uff6a", left + 60.0F * scale,
                    screenHeight - 7 + 0 - 12);
            panel.drawText(TextFormatter.parse("10,,+1"), "\u65bd\u8a2d", left + 112.0F * scale, screenHeight - 7 - 16 - 12);
            panel.drawText(TextFormatter.parse("10,,+1"), "\u304a\u5e97", left + 112.0F * scale, screenHeight - 7 + 0 - 12);
            panel.drawText(TextFormatter.parse("10,,+1"), "\u8239\u5ba4 ", left + 164.0F * scale, screenHeight - 7 - 16 - 12);
            panel.drawText(TextFormatter.parse("10,,+1"), "\u968e\u6bb5", left + 164.0F * scale, screenHeight - 7 + 0 - 12);
            // Floors are counted from firstFloor and shown 1-based, for example "2/5F".
            int currentFloor = viewLayer - tileMap.getDefaultLayer();
            int floorCount = tileMap.layers.length - tileMap.getDefaultLayer();
            panel.setColor(Canvas.rgb(0, 0, 0));
            panel.drawString(currentFloor + 1 + "/" + floorCount + "F", left + 10.0F * scale, screenHeight - 24);
            gameState.commonSprites.draw(panel, 18.0F * scale + left, screenHeight - 24 - 8, 9, 0);
            gameState.commonSprites.draw(panel, 18.0F * scale + left, screenHeight - 24 + 15, 9, 2);
            LayerPainter.paint(panel, 5, (int) (18.0F * scale) + left - 60, screenHeight - 24 - 8 - 40, 120, 60, 17);
            LayerPainter.paint(panel, 5, (int) (18.0F * scale) + left - 60, screenHeight - 24 + 15 - 20, 120, 60, 19);
            gameState.drawTile(panel, left + (int) (205.0F * scale), screenHeight - 5, 32,
                    frameCounter / GameScreen.menuLayout[32][1] % gameState.bodySprites.sprites[32].getFrameCount(), 0,
                    gameState.characters[2]);
            gameState.drawTile(panel, (int) (225.0F * scale) + left, screenHeight - 5, 7,
                    frameCounter / GameScreen.menuLayout[7][1] % gameState.bodySprites.sprites[7].getFrameCount(), 0,
                    gameState.characters[1]);
            // Every mark drawn below is clipped to the inner gradient rectangle.
            Canvas miniMap = gameState.endOffscreen(panel, 40);
            miniMap.clipRect(10.0F, 34.0F, innerWidth, innerHeight);
            float boardScaleX = mainPanel.getWidth() / 240.0F;
            float boardScaleY = (mainPanel.getHeight() - 24 - 40) / 176.0F;
            // The shade is indexed by viewLayer - floor, so at most six floors, from firstFloor to
            // viewLayer, can be drawn without overrunning this array. The topmost floor is drawn at
            // full 255, and each lower floor is darker.
            int[] floorShades = {255, 200, 160, 120, 80, 40};
            int firstFloor = tileMap.getDefaultLayer();
            // Floors are drawn from the lowest up, so higher floors overdraw lower ones.
            for (int floor = firstFloor; floor <= viewLayer; floor++) {
                Unit[][] cells = tileMap.layers[floor].tiles;
                miniMap.setBlend(0, floorShades[viewLayer - floor], 0);
                // The two outer rows on each side, the two left columns and the last column are
                // skipped. The second-to-last column is drawn only for type 110 cells.
                for (int row = 2; row < cells.length - 2; row++) {
                    for (int col = 2; col < cells[row].length - 1; col++) {
                        int offsetX = GameScreen.scaleDelta(col, row, 6);
                        int px = (int) (boardOffsetX * boardScaleX) + offsetX;
                        // Each floor above firstFloor is drawn 7 px higher than the one below,
                        // which stacks the floors visually.
                        int py = (firstFloor - floor) * 7
                                + (GameScreen.scaledSum(col, row, 3) + (int) (boardOffsetY * boardScaleY));
                        // Mark 4 is the default for a cell that has a unit but matches none of the
                        // rules below. Every continue skips the cell without drawing anything.
                        int mark = 4;
                        Unit cell = cells[row][col];
                        if (cell != null) {
                            UnitDef def = cell.getUnitType();
                            if (col != cells[row].length - 2 || def.kind == 110) {
                                if (def.category == 1 && def.kind != 26 || def.kind == 11 || def.kind == 110
                                        || def.kind == 1 || def.kind == 6 || def.kind == 57) {
                                    mark = 0;
                                } else if (def.kind == 108) {
                                    // For type 108, only level categories 3 and 0 get a mark.
                                    // Other categories are left off the map.
                                    int category = GameScreen.getLevelCategory(cell.getStance());
                                    if (category == 3) {
                                        mark = 2;
                                    } else {
                                        if (category != 0) {
                                            continue;
                                        }
                                        mark = 3;
                                    }
                                } else {
                                    if (def.kind == 109 || def.kind == 7) {
                                        continue;
                                    }
                                    if (cell.hasFlag(262144)) {
                                        mark = 7;
                                    } else if (cell.getKind() == 0) {
                                        mark = 6;
                                    } else if (cell.getKind() == 16) {
                                        mark = 9;
                                    } else if (def.kind == 1) {
                                        mark = 5;
                                    } else if (def.kind == 2) {
                                        mark = 8;
                                    } else if (cell.isIdle()) {
                                        continue;
                                    }
                                }
                                gameState.commonSprites.draw(miniMap, px, py, 109, mark);
                            }
                        }
                    }
                }
            }
            // The composite is reset so the label below is drawn at full strength.
            miniMap.setBlend(0, 255, 0);
            miniMap.resetClip();
            miniMap.setColor(Canvas.rgb(64, 128, 128));
            // A 1 px offset dark copy is drawn first as a shadow, then the white text on top.
            miniMap.drawString(gameState.gameRecord.strings[0], innerWidth + 10 - 5 + 1, innerHeight + 34 - 4 + 1, 68);
            miniMap.setColor(Canvas.rgb(255, 255, 255));
            miniMap.drawString(gameState.gameRecord.strings[0], innerWidth + 10 - 5, innerHeight + 34 - 4, 68);
            return;
        }
        if (gradientMode) {
            if (gameState.layerImages == null) {
                gameState.createLayers();
            }
            // The buffer is 100/60 of the display size, plus 1 px to cover the truncated division.
            // For example, 480 wide gives 801.
            int bufferWidth = mainPanel.getWidth() * 100 / 60 + 1;
            int bufferHeight = mainPanel.getHeight() * 100 / 60 + 1;
            // The buffer and work images are always created together, so a size check on the
            // buffer alone is enough to release both.
            if (gameState.bufferImage != null
                    && (gameState.bufferImage.getWidth() != bufferWidth
                    || gameState.bufferImage.getHeight() != bufferHeight)) {
                gameState.bufferCanvas.dispose();
                gameState.bufferCanvas = null;
                gameState.bufferImage.recycle();
                gameState.bufferImage = null;
                gameState.workCanvas.dispose();
                gameState.workCanvas = null;
                gameState.workImage.recycle();
                gameState.workImage = null;
            }
            if (gameState.bufferImage == null) {
                gameState.bufferImage = Image.createWithConfig(bufferWidth, bufferHeight,
                        false, Bitmap.Config.ARGB_8888);
                gameState.bufferCanvas = gameState.bufferImage.getCanvas();
                gameState.workImage = Image.createWithConfig(bufferWidth, bufferHeight,
                        false, Bitmap.Config.ARGB_8888);
                gameState.workCanvas = gameState.workImage.getCanvas();
                // New buffers hold nothing yet, so the cached drawing is reset and will be redrawn
                // into them.
                resetCache();
            }
        } else {
            if (gameState.layerImages != null) {
                // Each canvas is disposed before its image is recycled, and the arrays are nulled
                // so the gradient path recreates them.
                for (int layer = gameState.layerImages.length - 1; layer >= 0; layer--) {
                    gameState.layerCanvases[layer].dispose();
                    gameState.layerCanvases[layer] = null;
                    gameState.layerImages[layer].recycle();
                    gameState.layerImages[layer] = null;
                }
                gameState.layerCanvases = null;
                gameState.layerImages = null;
            }
            if (gameState.bufferImage != null) {
                gameState.workCanvas.dispose();
                gameState.workCanvas = null;
                gameState.workImage.recycle();
                gameState.workImage = null;
                gameState.bufferCanvas.dispose();
                gameState.bufferCanvas = null;
                gameState.bufferImage.recycle();
                gameState.bufferImage = null;
            }
        }
        // All maps are updated before any unit position is read in the loop below.
        for (int index = 0; index < gameState.maps.length; index++) {
            TileMap tileMap = gameState.maps[index];
            if (tileMap != null) {
                tileMap.updateScrollOffset();
            }
        }
        int baseOffX = 0 - scrollX;
        int baseOffY = 24 - scrollY;
        for (int index = 0; index < gameState.maps.length; index++) {
            TileMap tileMap = gameState.maps[index];
            if (tileMap != null) {
                // A dirty map is rebuilt and its units re-sorted before drawing positions are
                // computed from them.
                if (tileMap.dirty) {
                    tileMap.rebuild();
                    tileMap.computeDrawOrder();
                    tileMap.buildRenderBuckets();
                }
                int[] mapOffset = tileMap.getScrollOffset();
                int unitIndex = 0;
                // An exception stops the loop for this map only. Units after the failing one keep
                // last frame's visibility and positions.
                try {
                    for (; unitIndex < tileMap.effects.size(); unitIndex++) {
                        BattleUnit battleUnit = (BattleUnit) tileMap.effects
                                .elementAt(unitIndex);
                        // Every unit starts hidden and becomes visible only if it passes the check
                        // below.
                        battleUnit.visible = false;
                        battleUnit.anchorX = battleUnit.feetX
                                + mapOffset[0];
                        battleUnit.anchorY = battleUnit.feetY
                                - battleUnit.lift()
                                - 34
                                + mapOffset[1];
                        if (battleUnit.isActive()) {
                            int boxX = (int) battleUnit.posX + baseOffX
                                    + mapOffset[0] - 40;
                            int boxY = (int) battleUnit.posY + baseOffY
                                    + mapOffset[1] - battleUnit.lift() - 80;
                            // Flag 512 forces a unit visible. Otherwise the unit is culled against
                            // a box about 80 px wide and 85 px tall around its anchor, shifted 40
                            // left and 80 up.
                            if (battleUnit.hasFlag(512)
                                    || boxX + 80 >= 0
                                    && 24 <= boxY + 85
                                    && getViewWidth() + 0 >= boxX
                                    && getViewHeight() + 24 >= boxY) {
                                battleUnit.visible = true;
                                battleUnit.layout(baseOffX, baseOffY);
                            }
                        }
                    }
                } catch (Exception exception) {
                }
            }
        }
        gameState.prepareFrame();
        boolean interactive = !paused;
        // updateStep records how far the frame got. Consecutive assignments only mark progress.
        updateStep = 3;
        int mapWidth = mainPanel.getWidth() * 100 / 60 + 1;
        int mapHeight = mainPanel.getHeight() * 100 / 60 + 1;
        // The back and overlay images always share one size and are recreated together, cleared to
        // black.
        if (backImage == null || backImage.getWidth() != mapWidth
                || backImage.getHeight() != mapHeight) {
            if (backImage != null) {
                backCanvas.dispose();
                backImage.recycle();
                overlayCanvas.dispose();
                overlayImage.recycle();
            }
            backImage = Image.create(mapWidth, mapHeight, false);
            backCanvas = backImage.getCanvas();
            backCanvas.setRgb(0, 0, 0);
            backCanvas.fillRect(0.0F, 0.0F, mapWidth, mapHeight);
            overlayImage = Image.create(mapWidth, mapHeight, false);
            overlayCanvas = overlayImage.getCanvas();
            overlayCanvas.setRgb(0, 0, 0);
            overlayCanvas.fillRect(0.0F, 0.0F, mapWidth, mapHeight);
            resetCache();
        }
        if (mode == 0 || mode == 6 || mode == 1 || mode == 3 || mode == 2 || mode == 5 || mode == 7 || mode == 8
                || mode == 4) {
            if (mainPanel.isPressed(17)) {
                LayerPainter.paintWithMode(out, 17, -1000, -1000, 2000, 2000, 0, RenderMode.blend(1, 1).withAlpha(40));
            } else {
                LayerPainter.paintWithMode(out, 17, 0, 24, MapView.viewWidth, MapView.viewHeight, 0,
                        RenderMode.blend(1, 1));
            }
            if (mode == 0) {
                LayerPainter.paintWithMode(out, 4, 0, -200, MapView.viewWidth, 234, 22, RenderMode.preset(32));
            }
            updateStep = 4;
            if (mainPanel.getWidth() != gameState.headerImage.getWidth()) {
                buildMap();
            }
            drawDateClock();
            drawBottomBar();
            // The static view size is swapped for the current view size while drawing. The finally
            // block restores it and releases the canvas even if drawing throws, and it still blits
            // the back image to the screen.
            int savedW = MapView.viewWidth;
            int savedH = MapView.viewHeight;
            Canvas canvas = out;
            try {
                canvas = input.lock(backCanvas);
                MapView.viewWidth = getViewWidth();
                MapView.viewHeight = getViewHeight();
                // When the result is null, only the full view is redrawn and the per-rectangle
                // layer passes below are skipped.
                int[][] dirtyRects = computeDirtyRects();
                updateStep = 5;
                int clipHeight = MapView.viewHeight;
                updateStep = 6;
                canvas.clipRect(0.0F, 24.0F, MapView.viewWidth, clipHeight);
                int offX = 0 - scrollX;
                int offY = 24 - scrollY;
                gameState.prepareFrame();
                Unit cursorTile = cursorTile();
                drawCells(new int[]{0, 24, MapView.viewWidth, MapView.viewHeight}, dirtyRects);
                updateStep = 7;
                updateStep = 8;
                updateStep = 14;
                updateStep = 15;
                boolean showCursor = cursorTile != null;
                if (showCursor) {
                    if (mode == 0 || mode == 5) {
                        showCursor = cursorTile.hasFlag(16);
                    } else if (mode == 6) {
                        showCursor = false;
                    } else if (mode == 1) {
                        // cursorBlink cycles from 0 to 19. Mode 1 shows the cursor icon for values
                        // 10 to 19 and the unit preview for 0 to 9, so the two alternate.
                        cursorBlink = (cursorBlink + 1) % 20;
                    } else if (mode == 4) {
                        cursorBlink = (cursorBlink + 1) % 20;
                    } else if (mode == 8) {
                        showCursor = false;
                    }
                }
                updateStep = 16;
                if (mode == 1 || mode == 4 || mode == 2 && selectedColumn == -1 || mode == 3 && selectedColumn == -1) {
                    // reachableGrid and floorGrid must share dimensions. floorGrid picks which
                    // floor's cell is highlighted at each position.
                    for (int row = 0; row < reachableGrid.length; row++) {
                        for (int col = 0; col < reachableGrid[row].length; col++) {
                            if (reachableGrid[row][col]) {
                                Unit cell = gameState.maps[0].layers[floorGrid[row][col]].tiles[row][col];
                                if (cell != null) {
                                    int[] bounds = gameState.getFrameBounds(gameState.gameSprites.sprites[1],
                                            cell.pixelX + offX, cell.pixelY + offY, 0);
                                    if (bounds[0] + bounds[2] >= 0 && 24 <= bounds[1] + bounds[3]
                                            && MapView.viewWidth + 0 >= bounds[0]
                                            && MapView.viewHeight + 24 >= bounds[1]) {
                                        int frame = 0;
                                        if (mode == 1 && selectedType == 116) {
                                            frame = 4;
                                        }
                                        // row * 100 + col is the sort key, which stays unique only
                                        // while there are fewer than 100 columns.
                                        gameState.queueSprite(0, 4, row * 100 + col, cell.getBaseUnit().layer + 1, 1, frame,
                                                cell.pixelX + offX, cell.pixelY + offY);
                                    }
                                }
                            }
                        }
                    }
                }
                // Only placements whose definition carries flag 262144 get an outline showing
                // their footprint around the cursor.
                if ((mode == 1 || mode == 4 && selectedType != -1) && gameState.tileKinds[selectedType].hasFlag(262144)
                        && cursorTile != null) {
                    StageGrid stageGrid = gameState.maps[0].layers[cursorTile.layer];
                    int[] bbox = MapUnit.getBounds(gameState.maps[0], gameState.tileKinds[selectedType],
                            cursorTile.layer, cursorTile.column, cursorTile.row, 2);
                    for (int dy = 0; dy < bbox[3]; dy++) {
                        for (int dx = 0; dx < bbox[2]; dx++) {
                            // Only the outer two tiles of the footprint box are marked, not its
                            // inside.
                            if (1 >= dy || dy >= bbox[3] - 2 || 1 >= dx || dx >= bbox[2] - 2) {
                                int col = cursorTile.column + dx - bbox[2] / 2;
                                int row = cursorTile.row + dy - bbox[3] / 2;
                                // Tiles outside the floor's top, bottom, left and right bounds are
                                // skipped, which keeps the cell index inside the grid.
                                if (row >= stageGrid.top && stageGrid.bottom - 1 >= row && col >= stageGrid.left
                                        && stageGrid.right - 1 >= col) {
                                    Unit cell = stageGrid.tiles[row][col];
                                    if (cell != null && !cell.isIdle()) {
                                        int spriteIdx = MapUnit.tileRole(dx, dy, bbox[2], bbox[3]);
                                        int iconLv = cell.layer + 1;
                                        gameState.queueSprite(0, 4, cell.row * 100 + cell.column, iconLv, 43, spriteIdx,
                                                cell.pixelX + offX, cell.pixelY + offY);
                                    }
                                }
                            }
                        }
                    }
                }
                updateStep = 17;
                if (showCursor && (cooldown > 0 && interactive || mode == 3 || mode == 1 || mode == 2 || mode == 4)
                        && cursorTile != null && (mode != 1 || cursorBlink >= 10)) {
                    int iconId = 122;
                    if (mode == 3) {
                        iconId = 2;
                    }
                    if (cursorTile != null) {
                        int layer = cursorTile.getBaseUnit().layer;
                        // Overlay tiles push the cursor far above the other layers, and sunken
                        // tiles put it one layer lower.
                        int iconLv = cursorTile.isElevated() ? layer + 4997 : cursorTile.isCovered() ? layer - 1 : layer + 1;
                        int spriteFrame = iconId == 122 ? frameCounter / 4 % gameState.gameSprites.sprites[122].getFrameCount() : 0;
                        gameState.queueSprite(0, 4, cursorTile.row * 100 + cursorTile.column, iconLv, iconId, spriteFrame,
                                cursorTile.pixelX + offX, cursorTile.pixelY + offY);
                        if (mode == 4 && selectedType == -1) {
                            gameState.queueSprite(0, 4, cursorTile.row * 100 + cursorTile.column,
                                    cursorTile.getBaseUnit().layer + 4999 - 1, 132, 1,
                                    cursorTile.pixelX + offX, cursorTile.pixelY + offY - 5);
                        }
                    }
                }
                cursorTile();
                if (mode == 1 || mode == 2 || mode == 4 && movingFloor != -1 || mode == 3 && selectedColumn != -1) {
                    // The phase runs 14 steps ahead of moveCount. The zoom grows from 1.1 at
                    // phase 0 to 1.48 at phase 19.
                    int phase = (moveCount + 14) % 20;
                    int frame = 0;
                    int partIndex;
                    if (mode == 3) {
                        frame = 1;
                        partIndex = 2;
                    } else {
                        partIndex = 0;
                    }
                    int[] frameRect = gameState.gameSprites.sprites[partIndex].getFrameData(frame, 0);
                    float zoom = 1.1F + phase * 0.02F;
                    int alpha = Interpolation.interpolate(128, 0, 20, phase, 0);
                    int scaledW = (int) (frameRect[4] * zoom);
                    int scaledH = (int) (zoom * frameRect[5]);
                    Unit target = cursorTile();
                    if (mode == 2 || mode == 3 && selectedColumn != -1) {
                        target = currentTile();
                    }
                    if (target != null) {
                        canvas.setBlend(1, alpha);
                        // The scaled frame is re-centred on the original frame size, so it grows
                        // outward from the tile.
                        int drawX = target.pixelX + offX + (frameRect[4] - scaledW) / 2;
                        int drawY = target.pixelY + offY - target.getDefense();
                        GameScreen.drawTileSetSimple(canvas, drawX, (frameRect[5] - scaledH) / 2 + drawY,
                                gameState.gameSprites.sprites[partIndex], frame, scaledW, scaledH);
                        canvas.restore();
                    }
                }
                updateStep = 19;
                // Queued sprites must be flushed into their layers before the layers are
                // composited below.
                for (int layer = 0; layer < 4; layer++) {
                    gameState.sortPending(layer);
                }
                if (gradientMode) {
                    canvas.drawRegion(overlayImage, 0.0F, 24.0F, 0, 24, MapView.viewWidth, MapView.viewHeight);
                    canvas.clipRect(0.0F, 24.0F, MapView.viewWidth, clipHeight);
                    ClipRegion.set(0, 24, MapView.viewWidth, clipHeight);
                    gameState.drawLayer(canvas, 0, 2048);
                    if (dirtyRects != null) {
                        Canvas layerCanvas = input.lock(gameState.bufferCanvas);
                        // Each dirty rectangle is drawn into its own layer, numbered rect + 2, and
                        // both the canvas clip and ClipRegion are limited to that rectangle.
                        for (int rect = 0; rect < dirtyRects.length; rect++) {
                            layerCanvas.clipRect(dirtyRects[rect][0], dirtyRects[rect][1],
                                    dirtyRects[rect][2], dirtyRects[rect][3]);
                            ClipRegion.set(dirtyRects[rect][0], dirtyRects[rect][1], dirtyRects[rect][2],
                                    dirtyRects[rect][3]);
                            gameState.drawLayer(layerCanvas, rect + 2, BitOps.andNotInt(-1, 2625));
                            layerCanvas.resetClip();
                            ClipRegion.clear();
                        }
                        input.unlock(layerCanvas);
                        // The full view clip is restored so the later layer draws are not limited
                        // to the last rectangle.
                        ClipRegion.set(0, 24, MapView.viewWidth, MapView.viewHeight);
                    }
                    TileMap tileMap = gameState.maps[0];
                    StageGrid[] floors = tileMap.layers;
                    int firstFloor = tileMap.getDefaultLayer();
                    int startCol = (tileMap.getColumns() + 1) / 2;
                    // The line endpoints come from map size and firstFloor. Each floor above the
                    // first moves the start up two rows.
                    int startRow = tileMap.getRows() - 1 - firstFloor * 2;
                    int midCol = tileMap.getColumns() - 1;
                    int midRow = startRow - ((tileMap.getColumns() + 1) / 2 - 3) * 2 - 2;
                    int endCol = tileMap.getColumns() - 1;
                    int[] startPos = gameState.cellOrigin(startCol, startRow);
                    int startX = startPos[0];
                    int startY = startPos[1];
                    int[] midPos = gameState.cellOrigin(midCol, midRow);
                    int midX = midPos[0];
                    int midY = midPos[1];
                    int[] endPos = gameState.cellOrigin(endCol, 1);
                    int endX = endPos[0] + 6;
                    int endY = endPos[1] - 3;
                    int[] offs = tileMap.getScrollOffset();
                    canvas.setColor(Canvas.rgb(255, 255, 255));
                    canvas.setColor(Canvas.rgb(37, 24, 143));
                    int sxL = startX + offX + 2;
                    int syL = startY + 11 + offY - 9;
                    int sxU = midX + 22 + offX;
                    int syU = midY + offY - 1;
                    int sxR = endX + 22 - 1 + offX;
                    int syR = endY + offY - 1;
                    // 15줄을 겹쳐 그려 띠 모양의 선을 만든다
                    for (int line = 0; line < 15; line++) {
                        int level = Interpolation.interpolate(220, 0, 15, line, 50);
                        canvas.setBlend(1, level, 255 - level);
                        canvas.drawLine(offs[0] + sxL, syL + line + offs[1], offs[0] + sxU, syU + line + offs[1]);
                        canvas.drawLine(offs[0] + sxU, syU + line + offs[1], offs[0] + sxR + 1, syR + line + offs[1]);
                    }
                    canvas.setBlend(0, 255, 0);
                    // This order sets what overlaps what: layer 1, then the buffer image, then
                    // layer 0 without the bits in 2624, then layer 0 bit 2 blended at 96/159.
                    gameState.drawLayer(canvas, 1, BitOps.andNotInt(-1, 2625));
                    canvas.drawRegion(gameState.bufferImage, 0.0F, 24.0F, 0, 24, MapView.viewWidth, MapView.viewHeight);
                    gameState.drawLayer(canvas, 0, BitOps.andNotInt(-1, 2624));
                    canvas.setBlend(1, 96, 159);
                    gameState.drawLayer(canvas, 0, 2);
                    // The composite is reset so later drawing is not blended.
                    canvas.setBlend(0, 255, 0);
                } else {
                    if (dirtyRects != null) {
                        Canvas layerCanvas = input.lock(overlayCanvas);
                        for (int rect = 0; rect < dirtyRects.length; rect++) {
                            layerCanvas.clipRect(dirtyRects[rect][0], dirtyRects[rect][1],
                                    dirtyRects[rect][2], dirtyRects[rect][3]);
                            ClipRegion.set(dirtyRects[rect][0], dirtyRects[rect][1], dirtyRects[rect][2],
                                    dirtyRects[rect][3]);
                            gameState.drawLayer(layerCanvas, rect + 2, BitOps.andNotInt(-1, 2625));
                            layerCanvas.resetClip();
                            ClipRegion.clear();
                        }
                        input.unlock(layerCanvas);
                    }
                    canvas.drawRegion(overlayImage, 0.0F, 24.0F, 0, 24, MapView.viewWidth, MapView.viewHeight);
                    canvas.clipRect(0.0F, 24.0F, MapView.viewWidth, clipHeight);
                    ClipRegion.set(0, 24, MapView.viewWidth, clipHeight);
                    gameState.drawLayer(canvas, 0, BitOps.andNotInt(-1, 576));
                }
                updateStep = 20;
                if (mode == 8) {
                    UnitDef placeDef = gameState.tileKinds[pendingType];
                    // originCol and originRow place the definition's width and height footprint so
                    // that it ends one tile before the cursor.
                    int originCol = pendingColumn - (placeDef.width - 1) - 1;
                    int originRow = pendingRow - (placeDef.height - 1) - 1;
                    TileMap tileMap = gameState.maps[0];
                    StageGrid floorStage = tileMap.layers[gameState.gameRecord.ints[37]];
                    int[] scroll = tileMap.getScrollOffset();
                    int[][][] ring = MapUnit.ringOffsets;
                    for (int dy = 0; dy < ring.length; dy++) {
                        for (int dx = 0; dx < ring.length; dx++) {
                            int col = originCol + dx;
                            int row = originRow + dy;
                            if (ring[dy][dx] != null) {
                                int[] pos = gameState.cellOrigin(col, row);
                                pos[1] -= TileMap.toPixels(floorStage.stageIndex);
                                pos[0] += scroll[0] + baseOffX;
                                pos[1] += scroll[1] + baseOffY;
                                // When pendingError is set, a tile with a non-zero cost is drawn
                                // with frame 1 instead of the plain part.
                                int cost = tileCostFor(floorStage.stageIndex, col, row, ring[dy][dx]);
                                if (pendingError != 0 && cost != 0) {
                                    gameState.gameSprites.draw(canvas, pos[0], pos[1], 2, 1);
                                } else {
                                    gameState.gameSprites.draw(canvas, pos[0], pos[1], 2);
                                }
                            }
                        }
                    }
                }
                if (showCursor && (mode == 1 || mode == 4 && selectedType != -1) && cursorBlink < 10
                        && cursorTile != null) {
                    int cursorRow = cursorTile.row;
                    UnitDef previewDef = gameState.tileKinds[selectedType];
                    // Type 116 on a blocked tile previews definition 117 instead.
                    if (previewDef.kind == 116 && cursorTile.isIdle()) {
                        previewDef = gameState.tileKinds[117];
                    }
                    int variant = GameScreen.maxOf(previewDef.variant, 0);
                    if (previewDef.kind == 142) {
                        if (cursorTile.getTypeId() == 142) {
                            variant = cursorTile.getStance();
                        } else if (--cursorRow >= 0) {
                            Unit above = cursorTile.map.layers[cursorTile.layer].tiles[cursorTile.row - 1][cursorTile.column];
                            if (above != null && above.getTypeId() == 108 && (above.getStance() == 10 || above.getStance() == 11)) {
                                variant = 1;
                            }
                        }
                    }
                    gameState.drawItem(canvas, previewDef, cursorTile.pixelX + offX, cursorTile.pixelY + offY, false,
                            variant, false);
                }
                updateStep = 21;
                updateStep = 22;
                gameState.drawLayer(canvas, 0, 577);
                updateStep = 23;
                if (mode == 1) {
                    UnitDef labelDef = gameState.tileKinds[selectedType];
                    if (cursorTile != null && labelDef.hasFlag(32)) {
                        gameState.drawNumberFormatted(canvas, 71, ":", gameState.flags[labelDef.kind], "",
                                cursorTile.pixelX + 44 + 11 + offX, cursorTile.pixelY - 14 + offY, 2, 4);
                    }
                }
                updateStep = 24;
                updateStep = 26;
                // The list is walked backwards so that removing a finished effect does not skip
                // the next one. Frames advance even when an effect is off screen, and a negative
                // frame delays its start.
                for (int index = gameState.effects.size() - 1; index >= 0; index--) {
                    int[] effect = (int[]) gameState.effects.elementAt(index);
                    if (effect[2] >= 0) {
                        int[] bounds = gameState.getFrameBounds(gameState.gameSprites.sprites[5], effect[0] + offX,
                                effect[1] + offY, effect[2]);
                        if (GeometryUtil.rectsOverlap(0, 24, MapView.viewWidth, MapView.viewHeight, bounds[0], bounds[1],
                                bounds[2], bounds[3])) {
                            gameState.gameSprites.sprites[5].draw(canvas, effect[0] + offX, effect[1] + offY,
                                    gameState.gameSprites.images, effect[2]);
                        }
                    }
                    effect[2]++;
                    if (effect[2] >= gameState.gameSprites.sprites[5].getFrameCount()) {
                        gameState.effects.removeElementAt(index);
                    }
                }
                updateStep = 27;
                updateStep = 29;
                if (mode == 2 || mode == 3 && selectedColumn != -1) {
                    int[] rect = computeVisibleRange();
                    if (rect != null) {
                        // The range grid is raised by the pixel height of baseY.
                        int rangeOffY = offY - TileMap.toPixels(selectedFloor);
                        for (int dy = 0; dy < rect[3]; dy++) {
                            for (int dx = 0; dx < rect[2]; dx++) {
                                int[] pt = gameState.cellOrigin(rect[0] + dx, rect[1] + dy);
                                int cellX = pt[0] + gameState.maps[0].scrollOffset[0] + offX;
                                int cellY = pt[1] + gameState.maps[0].scrollOffset[1] + rangeOffY;
                                int[] bounds = gameState.getFrameBounds(gameState.gameSprites.sprites[43], cellX, cellY, 5);
                                if (GeometryUtil.rectsOverlap(0, 24, MapView.viewWidth, MapView.viewHeight, bounds[0],
                                        bounds[1], bounds[2], bounds[3])) {
                                    gameState.gameSprites.sprites[43].draw(canvas, cellX, cellY, gameState.gameSprites.images, 5);
                                }
                            }
                        }
                    }
                }
                updateStep = 30;
                if (interactive) {
                    gameState.drawEventEffects(canvas, -offX, -offY);
                }
                updateStep = 31;
                if (GameScreen.canShowCursor(this) && !hasTarget && interactive && selectedUnit != null) {
                    gameState.commonSprites.draw(canvas, selectedUnit.commandBuffer[0][5] - 17, selectedUnit.anchorY + offY + 8,
                            1, 0);
                }
                if (GameScreen.canShowCursor(this) && cooldown > 0 && !hasTarget && interactive && mode != 6) {
                    int cursorFrame = 0;
                    // Frame 1 marks the cursor as invalid: no tile, a floor that differs from
                    // floorGrid, or an impassable tile. An active build with buildTurns > 0
                    // overrides it back to frame 0.
                    if ((mode == 1 || mode == 3 || mode == 4) && (cursorTile == null
                            || floorGrid[cursorTile.row][cursorTile.column] != cursorTile.layer
                            || !passableGrid[cursorTile.row][cursorTile.column])) {
                        cursorFrame = 1;
                    }
                    if (mode == 1 && buildTurns > 0) {
                        cursorFrame = 0;
                    }
                    if (mode == 7) {
                        if (cursorTile == null) {
                            cursorFrame = 1;
                        } else {
                            UnitDef cursorDef = cursorTile.getUnitType();
                            MapUnit mapUnit = cursorTile.getTile();
                            // In mode 7, only category-0 tiles whose map unit has no link
                            // (attachedIndex == -1) get the valid cursor.
                            if (cursorDef.category != 0) {
                                cursorFrame = 1;
                            } else if (mapUnit.attachedIndex != -1) {
                                cursorFrame = 1;
                            }
                        }
                    }
                    if (mode != 8) {
                        gameState.commonSprites.draw(canvas, gameState.gameRecord.ints[4] + offX,
                                gameState.gameRecord.ints[5] + offY, 35, cursorFrame);
                    }
                }
                updateStep = 32;
                ClipRegion.clear();
                canvas.resetClip();
            } finally {
                input.unlock(canvas);
                MapView.viewWidth = savedW;
                MapView.viewHeight = savedH;
                // The back image is drawn scaled from the enlarged view size down to the screen's
                // view size, below the 24 px header.
                out.drawImage(backImage, 0.0F, 24.0F, MapView.viewWidth, MapView.viewHeight, 0, 24,
                        getViewWidth(), getViewHeight());
            }
        }
        // The header is redrawn last so the board never covers it.
        out.drawRegion(gameState.headerImage, 0.0F, 0.0F, 0, 0, gameState.headerImage.getWidth(), 24);
        if (isActive()) {
            int margin = mainPanel.getMargin();
            Image header = gameState.headerImage;
            // When active, the bottom 22 px strip of the header image is drawn at the foot of the
            // screen, inside the side margins.
            out.drawRegion(header, margin, mainPanel.getHeight() - 22, margin, header.getHeight() - 22,
                    header.getWidth() - margin * 2, 22);
        }
        drawPanel(out);
    }

    private void drawPanel(Canvas gfx) {
        // The pause flag is read once here so every overlay step in this frame agrees on it, even
        // if `paused` changes part way through the draw.
        boolean showOverlay = !this.paused;
        gfx.setClip(0.0F, 24.0F, viewWidth, viewHeight);
        if ((mode == 1 || mode == 4 || mode == 2 || mode == 3 || mode == 7) && mainPanel.isPressed(17) && !tileSelected && cursorGrabbed) {
            holdFrames++;
            int alpha = 255;
            // The hints stay fully opaque for the first 20 held frames, then fade to zero over the
            // next 20 frames. `holdFrames` is never reset in this method.
            if (holdFrames > 20) {
                alpha = Interpolation.interpolate(255, 0, 20, holdFrames - 20, 0);
            }
            if (alpha > 0) {
                Unit tileRef = cursorTile();
                if (tileRef != null) {
                    gfx.setBlend(1, alpha);
                    // Tile pixel position plus a fixed (22, 11) offset, minus the scroll, scaled
                    // by `scale` as a percentage. Then 24 is added on the Y axis for the top
                    // band. At `scale` 100 there is no scaling: a tile at pixelX 100 with
                    // `scrollX` 40 gives bx 82.
                    int bx = (tileRef.pixelX + 22 - scrollX) * this.scale / 100 + 0;
                    int by = (tileRef.pixelY + 11 - scrollY) * this.scale / 100 + 24;
                    gameState.gameSprites.draw(gfx, bx + 60, by - 30, 135, 0);
                    gameState.gameSprites.draw(gfx, bx + 60, by + 30, 135, 1);
                    gameState.gameSprites.draw(gfx, bx - 60, by + 30, 135, 2);
                    gameState.gameSprites.draw(gfx, bx - 60 - 2, by - 30 - 7, 135, 3);
                    gfx.restore();
                }
            }

            // scroll hints at the screen edges near the touch point
            int touchX = mainPanel.mouseX;
            int touchY = mainPanel.mouseY;
            int vw = viewWidth;
            // The drawable height excludes the 22-pixel bottom bar. With the default height of
            // 216, vh is 194.
            int vh = viewHeight - 22;
            // A touch within 48 pixels of the top counts as near the edge: the 24-pixel header
            // plus a 24-pixel band. The other three edges also use 24-pixel bands.
            if (touchY < 48) {
                GameScreen.drawTileSetSimple(gfx, 0, 24, gameState.gameSprites.sprites[133], 0, vw, -1);
                gameState.gameSprites.draw(gfx, vw / 2 + 0, 24.0F, 134, 0);
            }
            if (touchX > vw + 0 - 24) {
                GameScreen.drawTileSetSimple(gfx, vw + 0, 24, gameState.gameSprites.sprites[133], 1, -1, vh);
                gameState.gameSprites.draw(gfx, vw + 0, vh / 2 + 24, 134, 1);
            }
            if (touchY > vh + 24 - 24) {
                GameScreen.drawTileSetSimple(gfx, 0, vh + 24, gameState.gameSprites.sprites[133], 2, vw, -1);
                gameState.gameSprites.draw(gfx, vw / 2 + 0, vh + 24, 134, 2);
            }
            if (touchX < 24) {
                GameScreen.drawTileSetSimple(gfx, 0, 24, gameState.gameSprites.sprites[133], 3, -1, vh);
                gameState.gameSprites.draw(gfx, 0.0F, vh / 2 + 24, 134, 3);
            }
        }

        gfx.resetClip();
        updateStep = 33;

        int leftMargin = mainPanel.getMargin();
        // The bar is never narrower than 240 content pixels plus both margins. A screen narrower
        // than that still lays the bar out at 240.
        int barWidth = GameScreen.maxOf(mainPanel.getWidth(), leftMargin * 2 + 240);
        // The scale maps the 240-wide design layout onto the real bar. A width of 480 with margin
        // 0 gives 2.0. A width of 200 with margin 0 is clamped to 240 and gives 1.0.
        float scale = (barWidth - leftMargin * 2) / 240.0F;

        Canvas offscreen = gameState.beginOffscreen(gfx);

        if (mode != 0 && mode != 5) {
            if (mode == 6) {
                GameScreen.drawTileSetSimple(offscreen, leftMargin, viewHeight + 24 - 22, gameState.gameSprites.sprites[65], 0, barWidth - leftMargin * 2, -1);
                float startX = 10.0F * scale + leftMargin;
                float baseY = viewHeight + 24 - 1;
                // The count of unpinned rows, minus 2, picks the sprite set and offsets the list.
                // With 5 rows and 1 pinned, listLen is 2, the sprite index is 100, and listY is
                // baseY + 5.
                int listLen = gameState.maps[0].layers.length - gameState.maps[0].getDefaultLayer() - 2;
                float listY = listLen * 2 + 1 + baseY;
                int listSpriteIndex = listLen + 98;
                for (int i = 0; i < gameState.maps[0].layers.length - gameState.maps[0].getDefaultLayer(); i++) {
                    int[] tileFrame = gameState.gameSprites.sprites[listSpriteIndex].getFrameData(i, 0);
                    offscreen.setColor(Canvas.rgb(150, 180, 208));
                    offscreen.fillRect((tileFrame[6] - 5) * scale + startX, tileFrame[7] + listY, (tileFrame[4] + 10) * scale, tileFrame[5]);
                }

                // The clip confines the list strip to the 18-pixel band inside the bottom bar, so
                // frames from the sprite set cannot spill into the map above.
                offscreen.setClip(0.0F, viewHeight + 24 - 20, 240.0F * scale, 18.0F);
                gameState.gameSprites.draw(offscreen, startX, listY, listSpriteIndex, gameState.gameRecord.ints[37] - gameState.maps[0].getDefaultLayer());
                offscreen.resetClip();

                // The highlight uses the same frame index as the strip drawn just above it.
                // `ints[37]` minus the pinned count must therefore be a valid frame of this
                // sprite set.
                int[] highlightFrame = gameState.gameSprites.sprites[listSpriteIndex].getFrameData(gameState.gameRecord.ints[37] - gameState.maps[0].getDefaultLayer(), 0);
                offscreen.setBlend(1, 128, 128);
                offscreen.setColor(Canvas.rgb(0, 0, 255));
                offscreen.fillRect((highlightFrame[6] - 5 + 1) * scale + startX, highlightFrame[7] + listY + 1.0F,
                        (highlightFrame[4] + 10 - 1) * scale, highlightFrame[5] - 1);
                offscreen.setBlend(0, 255, 0);
                SpriteBank panel = gameState.commonSprites;
                float labelX = startX + (highlightFrame[4] + 10) * scale;
                float labelY = highlightFrame[7] + listY;
                panel.draw(offscreen, labelX, highlightFrame[5] / 2 + labelY - 1.0F, 22, 0);

                // The label is 1-based: the first unpinned entry shows as 1.
                String floorLabel = String.valueOf(gameState.gameRecord.ints[37] - gameState.maps[0].getDefaultLayer() + 1);
                offscreen.setColor(Canvas.rgb(30, 30, 30));
                // The label's Y is capped at 14 pixels above the screen bottom, so a tall list
                // cannot push the text off screen.
                offscreen.drawString(floorLabel + "F", 94.0F * scale, GameScreen.minFloat(listY - 15.0F, mainPanel.getHeight() - 14), 4);
            } else if (mode == 1 || mode == 8) {
                UnitDef buildDef = gameState.tileKinds[selectedType];
                String buildName = buildDef.name;
                int buildPrice = buildDef.price;
                GameScreen.drawTileSetSimple(offscreen, leftMargin, viewHeight + 24 - 22, gameState.commonSprites.sprites[39], 0, barWidth - leftMargin * 2, -1);

                // While `buildTurns` is positive, only the in-progress message is shown, with no
                // cost and no error.
                if (buildTurns > 0) {
                    String msg = localizeFormat("<0>\u3092\u5efa\u7bc9\u4e2d\u3067\u3059", buildName);
                    offscreen.setColor(Canvas.rgb(255, 255, 255));
                    offscreen.drawString(msg, leftMargin + 8, viewHeight + 24 - 17 + 1);
                } else {
                    int errorCode;

                    if (mode == 8) {
                        // In mode 8, a `pendingError` of 0 means the placement is acceptable.
                        // Any other value is shown as an error instead of the cost.
                        if (pendingError == 0) {
                            offscreen.setColor(Canvas.rgb(0, 255, 255));
                            offscreen.drawString("\u6c7a\u5b9a\u30ad\u30fc\u3067\u5efa\u7bc9\u3057\u307e\u3059", leftMargin + 8,
                                    viewHeight + 24 - 17 + 1);
                            errorCode = -1;
                        } else {
                            errorCode = pendingError;
                            buildPrice = -1;
                        }
                    } else {
                        Unit tileUnderCursor = cursorTile();
                        if (tileUnderCursor != null) {
                            // A tile is only described when its layer matches the floor grid at
                            // that cell and the cell is passable. Otherwise the cached value for
                            // the cell is shown as the error code.
                            if (tileUnderCursor.layer == floorGrid[tileUnderCursor.row][tileUnderCursor.column]
                                    && passableGrid[tileUnderCursor.row][tileUnderCursor.column]) {
                                offscreen.setColor(Canvas.rgb(255, 255, 255));
                                offscreen.drawString(localizeFormat("\u4f4f\u6240(<0>F <1>,<2>)",
                                        tileUnderCursor.layer - tileUnderCursor.map.getDefaultLayer() + 1 + "\t"
                                                + tileUnderCursor.column + "\t" + tileUnderCursor.row), leftMargin + 8,
                                        viewHeight + 24 - 17 + 1);
                                errorCode = -1;
                            } else {
                                // `errorGrid`, `floorGrid` and `passableGrid` are indexed
                                // [row][column] and must cover every tile `cursorTile` can return.
                                errorCode = errorGrid[tileUnderCursor.row][tileUnderCursor.column];
                                buildPrice = -1;
                            }
                        } else {
                            // With no tile under the cursor, error code 1 is shown and the cost is
                            // hidden.
                            errorCode = 1;
                            buildPrice = -1;
                        }
                    }

                    // A value of -1 is the sentinel for "no cost to show". Every error path sets
                    // it.
                    if (buildPrice != -1) {
                        String costStr = formatYen(buildPrice);
                        // The cost is drawn red when it exceeds `longs[0]`, and cyan
                        // otherwise. Modes 3, 2 and 4 repeat the same rule.
                        if (buildPrice > gameState.gameRecord.longs[0]) {
                            offscreen.setColor(Canvas.rgb(200, 0, 0));
                        } else {
                            offscreen.setColor(Canvas.rgb(0, 200, 200));
                        }
                        offscreen.drawString(costStr, barWidth - leftMargin - 8, viewHeight + 24 - 17 + 1, 4);
                    }

                    if (errorCode != -1) {
                        String errMsg = placementErrorMessage(errorCode);
                        offscreen.setColor(Canvas.rgb(255, 255, 255));
                        offscreen.drawString(errMsg, leftMargin + 8, viewHeight + 24 - 17 + 1);
                    }
                }
            }
        } else if (isActive()) {
            int subMode = gameState.gameRecord.ints[45];
            // The info panel is hidden when subMode is 0. It is also hidden when subMode is 1 and
            // `ints[43]` has reached 100.
            boolean showInfo = subMode != 0 && (subMode != 1 || gameState.gameRecord.ints[43] < 100);
            int currentDeck = gameState.gameRecord.ints[42];
            if (subMode == 0) {
                currentDeck = gameState.getNextPort();
            }

            boolean inDeckSelect = currentDeck == gameState.getCurrentPort();
            float bx = leftMargin + 1.0F * scale;
            float by = viewHeight + 24 - 22 + 1;
            float bw = 116.0F * scale;
            if (showInfo) {
                // When the info panel is shown, the progress strip narrows from 116 to 36 design
                // pixels to make room for it.
                bw = 36.0F * scale;
            }
            offscreen.setClip(bx, by, bw, 20.0F);

            float progInner = 20.0F * scale;
            float iconX = progInner * scale + bx;
            float travel = bw - progInner + 15.0F * scale;
            float iconY = 20.0F + by + 4.0F;
            int iconDeck;
            if (subMode == 0) {
                // In subMode 0, the icon slides from `travel` down to 30 as turn progress goes
                // from 0 to 1000.
                iconX += Interpolation.interpolate(travel, 30.0F, 1000.0F, gameState.getDayProgress(), 0.0F) * scale;
                iconDeck = currentDeck;
            } else {
                if (subMode == 6) {
                    int distToDrop = Math.abs(gameState.gameRecord.ints[43]);
                    // In subMode 6, the icon moves left in proportion to `ints[43]` relative to
                    // the map height. Both are taken as absolute values, so the direction of
                    // travel does not matter.
                    iconX -= Interpolation.interpolate(0.0F, progInner + 15.0F, Math.abs(GameScreen.getMapHeight()), distToDrop, 0.0F) * scale;
                } else if (subMode == 1) {
                    int distToRoll = Math.abs(gameState.gameRecord.ints[43]);
                    iconX = Interpolation.interpolate(0, 30, Math.abs(GameScreen.getMapWidth()), distToRoll, 0) * scale + iconX;
                }
                iconDeck = gameState.gameRecord.ints[42];
            }

            // A deck id of -1 means there is no icon to draw. Any other value must index
            // `gameState.decks`.
            if (iconDeck != -1) {
                gameState.gameSprites.draw(offscreen, iconX, iconY, 102, gameState.ports[iconDeck].kind);
            }

            int shipFrame = gameState.maps[0].layers.length - gameState.maps[0].getDefaultLayer() - 2;
            int wave = GameScreen.roundScaled(bobTimer * 8, 2);
            // Only positive waves are halved, so the marker dips further than it rises.
            int halfWave = wave > 0 ? wave / 2 : wave;
            // the marker only bobs while something is moving
            int bob = gameState.gameRecord.ints[56] == 0 && gameState.gameRecord.ints[44] == 0 && gameState.gameRecord.ints[43] == 0 ? 0 : halfWave;

            gameState.gameSprites.draw(offscreen, 20.0F * scale + bx, bob + (20.0F + by + 6.0F), 104, shipFrame);
            offscreen.resetClip();

            if (showInfo) {
                float barY = viewHeight + 24 - 22;
                if (!inDeckSelect) {
                    Trait deck = gameState.ports[currentDeck];
                    float deckX = leftMargin + 170.0F * scale;
                    float deckY = barY + 15.0F;
                    float deckW = gameState.gameSprites.sprites[130].getFrameData(1, 0)[4] * scale;
                    offscreen.setClip(deckX - 1.0F, deckY, 1.0F + deckW, 4.0F);
                    // The fill width is proportional to value/capacity and rounded by adding 0.5.
                    // With value 50, capacity 100 and a total width of 41, the fill is 21 pixels.
                    GameScreen.drawTileSetSimple(offscreen, (int) (deckX - 1.0F * scale), (int) deckY,
                            gameState.gameSprites.sprites[130], 1,
                            (int) (deck.curTicks * (1.0F * scale + deckW) / deck.timeLimit + 0.5F), -1);

                    for (int i = 0; i < deck.rankIndexes.length; i++) {
                        // Each marker is placed at `chance` percent of the bar width and clamped to
                        // [-1, deckW], so out-of-range values stick to the bar ends.
                        float markerX = GameScreen.clamp(gameState.excursions[deck.rankIndexes[i]].percent * deckW / 100.0F - 1.0F, -1.0F, deckW) + deckX;
                        offscreen.setColor(Canvas.rgb(255, 255, 255));
                        // Members before `triggerIndex` are drawn in the accent colour. A triggerIndex of -1
                        // colours every member.
                        if (deck.triggerIndex == -1 || i < deck.triggerIndex) {
                            offscreen.setColor(Canvas.rgb(255, 205, 79));
                        }
                        offscreen.fillRect(markerX, deckY, 1.0F, 4.0F);
                    }
                    offscreen.resetClip();

                    BattleUnit leader = gameState.findCommandEntry();
                    if (leader != null) {
                        gameState.gameSprites.draw(offscreen, deckX - 29.0F * scale, 19.0F + by, 127, 1);
                        // The loop starts at index 1, so follower 0 is never drawn. Only followers
                        // up to `ints[61]` appear.
                        for (int i = 1; i < leader.followers.size(); i++) {
                            BattleUnit follower = (BattleUnit) leader.followers.elementAt(i);
                            if (i <= gameState.gameRecord.ints[61]) {
                                int followerState = 0;
                                if (follower.effect != null) {
                                    if (follower.effect[1] != -1) {
                                        followerState = 2;
                                    } else if (follower.effect[0] == 1) {
                                        followerState = 1;
                                    }
                                }
                                // Followers are spaced 14 design pixels apart.
                                float followerX = deckX + ((i - 1) * 14 + 3) * scale;
                                float followerY = deckY - 1.0F;
                                gameState.drawTile(offscreen, (int) followerX, (int) followerY, 65, followerState, 1, follower.getCharacter());
                                // Only the follower at exactly `ints[61]` gets the blinking
                                // badge.
                                if (followerState != 0 && i == gameState.gameRecord.ints[61]) {
                                    if (followerState == 1 && blinkFrames < 16) {
                                        gameState.gameSprites.draw(offscreen, followerX + 2.0F * scale,
                                                followerY - 15.0F, 110, 3);
                                    }
                                    if (followerState == 2 && blinkFrames < 30) {
                                        // The badge bobs by one pixel every 6 frames until
                                        // `blinkFrames` reaches 30.
                                        gameState.commonSprites.draw(offscreen, 2.0F * scale + followerX,
                                                followerY - 15.0F - blinkFrames / 6 % 2, 97);
                                    }
                                }
                            }
                        }
                        // `blinkFrames` only advances while a leader exists, and nothing here
                        // resets it. After 30 frames, both badges stay hidden.
                        blinkFrames++;
                    } else {
                        gameState.gameSprites.draw(offscreen, deckX - 29.0F * scale, 19.0F + by, 127, 0);
                    }
                }
            }
        }

        if (mode == 3) {
            GameScreen.drawTileSetSimple(offscreen, leftMargin, viewHeight + 24 - 22, gameState.commonSprites.sprites[39], 0, barWidth - leftMargin * 2, -1);
            Unit cursorUnit = cursorTile();
            int removeCost;
            if (selectedColumn == -1) {
                String unitLabel;
                if (cursorUnit != null && cursorUnit.getUnitType() != null
                        && floorGrid[cursorUnit.row][cursorUnit.column] == cursorUnit.layer
                        && passableGrid[cursorUnit.row][cursorUnit.column]) {
                    UnitDef unitDef = cursorUnit.getUnitType();
                    unitLabel = unitDef.name;
                    removeCost = cursorUnit.getRemovalCost();
                } else {
                    unitLabel = null;
                    removeCost = -1;
                }
                if (unitLabel != null) {
                    offscreen.setColor(Canvas.rgb(255, 255, 255));
                    offscreen.drawString(localizeFormat("\u300e<0>\u300f\u3092\u64a4\u53bb", unitLabel), leftMargin + 8, viewHeight + 24 - 17 + 1);
                }
            } else {
                offscreen.setColor(Canvas.rgb(255, 255, 255));
                offscreen.drawString("\u3069\u3053\u307e\u3067\u64a4\u53bb\u3057\u307e\u3059\u304b\uff1f", leftMargin + 8, viewHeight + 24 - 17 + 1);
                // When a demolish target is set, the cost comes from that type's footprint instead
                // of the tile under the cursor.
                removeCost = areaRemovalCost(demolishTarget);
            }
            // Only positive costs are drawn, so a value of 0 is hidden just like -1.
            if (removeCost > 0) {
                String costStr = formatYen(removeCost);
                if (removeCost > gameState.gameRecord.longs[0]) {
                    offscreen.setColor(Canvas.rgb(200, 0, 0));
                } else {
                    offscreen.setColor(Canvas.rgb(0, 200, 200));
                }
                offscreen.drawString(costStr, barWidth - leftMargin - 8, viewHeight + 24 - 17 + 1, 4);
            }
        }

        if (mode == 2) {
            String unitLabel = gameState.tileKinds[selectedType].name;
            int buildCost = areaBuildCost(selectedType);
            GameScreen.drawTileSetSimple(offscreen, leftMargin, viewHeight + 24 - 22, gameState.commonSprites.sprites[39], 0, barWidth - leftMargin * 2, -1);
            if (selectedColumn == -1) {
                offscreen.setColor(Canvas.rgb(255, 255, 255));
                offscreen.drawString(localizeFormat("\u3069\u3053\u304b\u3089<0>\u3092\u6577\u304d\u307e\u3059\u304b\uff1f", unitLabel), leftMargin + 8,
                        viewHeight + 24 - 17 + 1);
            } else {
                offscreen.setColor(Canvas.rgb(255, 255, 255));
                offscreen.drawString("\u3069\u3053\u307e\u3067\u6577\u304d\u307e\u3059\u304b\uff1f", leftMargin + 8, viewHeight + 24 - 17 + 1);
                // In mode 2, a build cost of -1 hides the cost.
                if (buildCost != -1) {
                    String costStr = formatYen(buildCost);
                    if (buildCost > gameState.gameRecord.longs[0]) {
                        offscreen.setColor(Canvas.rgb(200, 0, 0));
                    } else {
                        offscreen.setColor(Canvas.rgb(0, 200, 200));
                    }
                    offscreen.drawString(costStr, barWidth - leftMargin - 8, viewHeight + 24 - 17 + 1, 4);
                }
            }
        }

        if (mode == 4) {
            int placeCost = -1;
            GameScreen.drawTileSetSimple(offscreen, leftMargin, viewHeight + 24 - 22, gameState.commonSprites.sprites[39], 0, barWidth - leftMargin * 2, -1);
            Unit cursorUnit = cursorTile();

            if (movingFloor == -1) {
                String pieceName = null;
                if (cursorUnit != null && cursorUnit.getUnitType() != null && passableGrid[cursorUnit.row][cursorUnit.column]) {
                    pieceName = cursorUnit.getUnitType().name;
                }
                if (pieceName != null) {
                    offscreen.setColor(Canvas.rgb(255, 255, 255));
                    offscreen.drawString(localizeFormat("\u300e<0>\u300f\u3092\u914d\u7f6e\u66ff\u3048", pieceName), leftMargin + 8, viewHeight + 24 - 17 + 1);
                    // Relocation has a flat cost of 20000 whether a piece is picked up or being
                    // placed.
                    placeCost = 20000;
                } else if (cursorUnit != null && cursorUnit.getKind() == 16) {
                    offscreen.setColor(Canvas.rgb(255, 255, 255));
                    offscreen.drawString("\u968e\u6bb5\u306f\u914d\u7f6e\u66ff\u3048\u51fa\u6765\u307e\u305b\u3093", leftMargin + 8,
                            viewHeight + 24 - 17 + 1);
                }
            } else {
                offscreen.setColor(Canvas.rgb(255, 255, 255));
                offscreen.drawString("\u3069\u3053\u306b\u914d\u7f6e\u3057\u307e\u3059\u304b\uff1f", leftMargin + 8, viewHeight + 24 - 17 + 1);
                placeCost = 20000;
            }

            if (placeCost > 0) {
                String costStr = formatYen(placeCost);
                if (placeCost > gameState.gameRecord.longs[0]) {
                    offscreen.setColor(Canvas.rgb(200, 0, 0));
                } else {
                    offscreen.setColor(Canvas.rgb(0, 200, 200));
                }
                offscreen.drawString(costStr, barWidth - leftMargin - 8, viewHeight + 24 - 17 + 1, 4);
            }
        }

        Canvas overlay = gameState.endOffscreen(offscreen, 40);
        updateStep = 34;
        updateStep = 35;

        if (GameScreen.canShowCursor(this) && showOverlay) {
            int maxDrawY = viewHeight + 24;
            // Both branches subtract the 22-pixel bar. Modes 5 and 7 keep the full height for
            // events and the list.
            if (mode == 1 || mode == 2 || mode == 3 || mode == 6 || mode == 8 || mode == 4) {
                maxDrawY -= 22;
            } else if (mode == 0) {
                maxDrawY -= 22;
            }
            overlay.setClip(0.0F, 24.0F, viewWidth, maxDrawY - 24);
            gameState.drawEvents(overlay, maxDrawY);
            gameState.drawList(overlay, maxDrawY, true);
            overlay.resetClip();
        }

        if (showOverlay) {
            gameState.drawMarkers(overlay);
        }

        if (mode == 6) {
            int scrollLen = gameState.maps[0].layers.length - gameState.maps[0].getDefaultLayer();
            int startX = viewWidth / 2 + 0 - 30;
            // The list is centred vertically above the bar. With 4 entries, startY is 108 + 24 -
            // 50 - 22 = 60.
            int startY = viewHeight / 2 + 24 - scrollLen * 25 / 2 - 22;
            int firstCursor = gameState.maps[0].getDefaultLayer();
            for (int i = 0; i < scrollLen; i++) {
                // Entries are listed top-down from the highest value, so the first row shows
                // `firstCursor + scrollLen - 1`.
                int listVal = firstCursor + scrollLen - i - 1;
                overlay.setBlend(1, 128, 128);
                overlay.setRgb(0, 0, 0);
                overlay.drawRect(startX - 1, startY - 1, 62.0F, 27.0F);
                if (listVal == gameState.gameRecord.ints[37]) {
                    overlay.setColor(GameScreen.highlightColor);
                    overlay.fillRect(startX, startY, 60.0F, 25.0F);
                } else {
                    overlay.setRgb(255, 255, 255);
                    overlay.fillRect(startX, startY, 60.0F, 25.0F);
                }
                ButtonDrawer.drawButton(overlay, 3, startX, startY, 60, 25, 0xd0000 | listVal);
                gameState.drawNumber(overlay, 90, "", listVal - firstCursor + 1, ":", startX + 30 - 10, startY + 12 - 6);
                overlay.restore();
                // The step is 26 while buttons are 25 tall, which leaves a one-pixel gap that the
                // 27-pixel outline fills.
                startY += 26;
            }
        }

        if (floorBadgeFrame != -1) {
            // The badge slides in from 40 pixels over 5 frames, holds, then slides out from frame
            // 40. At 45 it resets to -1, which stops drawing.
            int slideX = Interpolation.interpolate(40, 0, 5, floorBadgeFrame, 100);
            if (floorBadgeFrame >= 40) {
                slideX = Interpolation.interpolate(0, 40, 5, floorBadgeFrame - 40, -100);
            }
            overlay.clipRect(0.0F, 24.0F, mainPanel.getWidth(), viewHeight);
            gameState.gameSprites.draw(overlay, mainPanel.getWidth() - 39 + slideX, 26.0F, 66);
            gameState.drawNumberFormatted(overlay, 90, "",
                    gameState.gameRecord.ints[37] - gameState.maps[0].getDefaultLayer() + 1,
                    ":", mainPanel.getWidth() - 9 + slideX, 32, 2, 4);
            overlay.resetClip();
            floorBadgeFrame++;
            if (floorBadgeFrame >= 45) {
                floorBadgeFrame = -1;
            }
        }

        updateStep = 36;
        if (gameState.gameRecord.ints[45] == 7) {
            // In state 7, the screen fades to black over 20 frames, starting once `ints[57]`
            // passes 30.
            int effectAlpha = Interpolation.interpolate(0, 255, 20, gameState.gameRecord.ints[57] - 30, 0);
            if (effectAlpha > 0) {
                overlay.setBlend(1, effectAlpha, 255 - effectAlpha);
                overlay.setRgb(0, 0, 0);
                overlay.fillRect(0.0F, 0.0F, mainPanel.getWidth(), mainPanel.getHeight());
                overlay.setBlend(0, 255, 0);
            }
        }
        if (gameState.gameRecord.ints[45] == 8) {
            // In state 8, the screen fades back from black over the first 20 frames of
            // `ints[57]`.
            int effectAlpha = Interpolation.interpolate(255, 0, 20, gameState.gameRecord.ints[57], 0);
            if (effectAlpha > 0) {
                overlay.setBlend(1, effectAlpha, 255 - effectAlpha);
                overlay.setRgb(0, 0, 0);
                overlay.fillRect(0.0F, 0.0F, mainPanel.getWidth(), mainPanel.getHeight());
                overlay.setBlend(0, 255, 0);
            }
        }
    }

    static {
        // These are the default view dimensions, matching the 240-pixel design width used for
        // `scale`.
        viewWidth = 240;
        viewHeight = 216;
    }

	/**
	 * One frame of map logic. Pass 0 is the frame that reads input; passes above 0 only advance
	 * the simulation and stop early when a panel is pending or another screen is current. Returns
	 * false when the frame ends by starting an event or opening a panel.
	 */
	private boolean runFrame(int pass) {
		MapView.viewWidth = mainPanel.getWidth() + 0;
		viewHeight = mainPanel.getHeight() - 24;
		updateStep = 1;
		gameState.selectedIndex = -1;
		gameState.current = null;
		gameState.counterI = -1;
		gameState.counterJ = -1;
		gameState.setLastTime(gameState.getLastTime());
		updateStep = 2;
		// The main menu closed on ヒント (result 11): the hint frames are switched below.
		boolean hint = pendingPanel == menuPanel && menuPanel.result == 11;
		// A pending panel is dropped on pass 0. Extra passes leave it in place and end the frame
		// here.
		if (pendingPanel != null) {
			if (pass > 0) {
				return true;
			}
			pendingPanel = null;
		}
		updateStep = 3;
		// The frame counter wraps before it can overflow.
		stateTicks = (stateTicks + 1) % Integer.MAX_VALUE;
		// ints[38] cycles through 0, 10, and so on up to 290.
		gameState.gameRecord.ints[38] = (gameState.gameRecord.ints[38] + 10) % 300;
		int startHour = gameState.getClockSeconds() / 3600;
		updateStep = 4;
		// ints[53] is a countdown that is idle at -1. Once started, it runs 80 frames and then
		// goes idle again.
		if (gameState.gameRecord.ints[53] != -1) {
			gameState.gameRecord.ints[53]++;
			if (gameState.gameRecord.ints[53] >= 80) {
				gameState.gameRecord.ints[53] = -1;
			}
		}
		updateStep = 5;
		boolean result;
		if (pass > 0 && gameLoop.getCurrentScene() != this) {
			result = false;
		} else if (!gameState.hasEventRun(100)) {
			gameState.startStoryEvent(100, gameState.gameRecord.strings[0] + "\t" + gameState.ports[gameState.activeSlots[0]].name + "\t" + gameState.ports[gameState.activeSlots[1]].name,
					null);
			result = false;
		} else {
			try {
				gameState.updateEffectQueue();
			} catch (Exception e) {}
			int index = 0;
			try {
				for (; index < gameState.maps.length; index++) {
					TileMap map = gameState.maps[index];
					if (map != null) {
						map.updateScrollOffset();
					}
				}
			} catch (Exception e) {}
			// Glide the cursor towards its target over six frames
			if (mode == 5 || tileSelected) {
				int targetX;
				int targetY;
				if (focusUnit != null) {
					int unitX = (int) focusUnit.posX;
					int unitY = (int) focusUnit.posY - focusUnit.lift() - 10;
					int[] offset = focusUnit.map.getScrollOffset();
					targetX = offset[0] + unitX;
					targetY = offset[1] + unitY;
				} else {
					targetX = hoverTile.pixelX + 22;
					targetY = hoverTile.pixelY + 11;
				}
				// The cursor is interpolated from the click point to the target as glideFrame
				// advances. After 6 frames the glide ends.
				setCursor(Interpolation.interpolate(anchorX, targetX, 5, glideFrame, 0), Interpolation.interpolate(anchorY, targetY, 5, glideFrame, 0));
				cooldown = 40;
				if (++glideFrame >= 6) {
					if (mode == 5) {
						setState(0);
					} else {
						tileSelected = false;
					}
				}
			}
			if (tileSelected) {
				result = true;
			} else {
				// Floor selection menu
				if (mode == 6 && pass == 0) {
					moveCamera(false);
					int previousFloor = gameState.gameRecord.ints[37];
					int floorCount = gameState.maps[0].layers.length - gameState.maps[0].getDefaultLayer();
					if (input.isPressed(131072)) {
						int baseFloor = gameState.maps[0].getDefaultLayer();
						// Floors wrap within the usable range. For example, with base 2 and 5
						// floors, going up from floor 6 gives (6-2+1)%5+2 = 2. Going down adds
						// floorCount so the modulo never sees a negative value.
						gameState.gameRecord.ints[37] = (gameState.gameRecord.ints[37] - gameState.maps[0].getDefaultLayer() + 1) % floorCount + baseFloor;
					} else if (input.isPressed(524288)) {
						int baseFloor = gameState.maps[0].getDefaultLayer();
						gameState.gameRecord.ints[37] = (gameState.gameRecord.ints[37] - gameState.maps[0].getDefaultLayer() - 1 + floorCount) % floorCount + baseFloor;
					} else if (input.isTriggered(1048576) || input.isPressed(65536) || input.isPressed(262144) || gameState.isTriggered(3)) {
						if (menuAction == 1) {
							beginBuild(selectedType, true);
						} else if (menuAction == 3) {
							beginDemolish();
						} else if (menuAction == 4) {
							if (movingFloor != -1) {
								beginMove(gameState.maps[0].layers[movingFloor].tiles[movingRow][movingColumn]);
							} else {
								beginMove(null);
							}
						} else if (menuAction == 7) {
							mode = 7;
							gameState.closeWindow(100);
							if (assigningUnit == null) {
								startScenario(pendingFacility, true);
							} else {
								startUnitSession(assigningUnit, true);
							}
						} else {
							setState(menuAction);
						}
					}
					if (gameState.gameRecord.ints[37] != previousFloor) {
						setCurrentFloor(gameState.gameRecord.ints[37]);
						int floorDiff = gameState.gameRecord.ints[37] - previousFloor;
						if (menuAction != 0) {
							setCursor(gameState.gameRecord.ints[4], gameState.gameRecord.ints[5] - floorDiff * 30);
						}
					}
				}
				if (mode == 0) {
					updateStep = 10;
					if (!gameState.hasEventRun(142)) {
						for (int i = 0; i < gameState.items.length; i++) {
							if (gameState.items[i].stock > 0 && gameState.items[i].hasFlag(16)) {
								gameState.startStoryEvent(142, null, null);
								break;
							}
						}
					}
					if (!gameState.hasEventRun(113)) {
						if (gameState.gameRecord.longs[0] < 50000L) {
							// When money stays below 50000 for 100 frames, event 113 fires once.
							// Having money resets the count.
							gameState.gameRecord.ints[20] = GameScreen.min(gameState.gameRecord.ints[20] + 1, 100);
							if (gameState.gameRecord.ints[20] >= 100) {
								gameState.startStoryEvent(113, null, null);
								gameState.startStage(0,
										localizeFormat("\u81e8\u6642\u53ce\u5165 <co=000080><0></co>\u3092\u5165\u624b\u3057\u307e\u3057\u305f",
										formatYen(150000L)));
							}
						} else {
							gameState.gameRecord.ints[20] = 0;
						}
					}
					for (int i = 0; i < gameState.watchedEvents.length; i++) {
						if (!gameState.hasEventRun(gameState.watchedEvents[i].kind) && gameState.checkConditions(gameState.watchedEvents[i].needs)) {
							gameState.startStoryEvent(gameState.watchedEvents[i].kind, null, null);
							// Only one achievement is raised per frame, and the frame ends there.
							return false;
						}
					}
					processPendingActions();
					updateStep = 11;
					// While events are queued or a mode other than 0 or 6 is active, the rest of
					// the simulation is skipped.
					if (eventList.size() > 0 || mode != 0 && mode != 6) {
						return true;
					}
					updateStep = 12;
					if (gameState.activeTexts.size() == 0 && gameState.messages.size() > 0) {
						Object[] entry = (Object[]) gameState.messages.firstElement();
						gameState.messages.removeElementAt(0);
						String text = (String) entry[2];
						gameState.startScript((int[]) entry[0], text.length() == 0, null, null);
						if (text.length() > 0) {
							gameState.startStage(((Integer) entry[1]).intValue(), (String) entry[2]);
						}
					}
					int size = gameState.activeLinks.size();
					// Scheduled events are removed while the loop walks forward, so i and size
					// both step back after a removal to keep the next record from being skipped. A
					// record with an hour waits until the frame's starting hour matches it. Its
					// hour is then cleared to -1, and from that point its delay counts down every
					// frame.
					for (int i = 0; i < size; i++) {
						EntityRecord record = (EntityRecord) gameState.activeLinks.elementAt(i);
						if (record.state != -1) {
							if (startHour != record.state) {
								continue;
							}
							record.state = -1;
						}
						record.row--;
						if (record.row <= 0) {
							gameState.activeLinks.removeElementAt(i);
							gameState.gameRecord.ints[8] = record.variant;
							gameState.runScript(gameState.getFrameTable(record.type), true, record.label, record.params, record.col);
							i--;
							size--;
						}
					}
					updateStep = 13;
					if (gameState.gameRecord.ints[76] > 0) {
						gameState.gameRecord.ints[76]--;
					}
					if (pass == 0) {
						gameState.commonSprites.sprites[0].update();
						gameState.commonSprites.sprites[1].update();
					}
					int voyageState = gameState.gameRecord.ints[45];
					int timeStep;
					// The clock normally moves 100 per frame. It stays still (step 0) in states 7
					// and 8. It also stays still in states 2 to 5 once a cruise is set (ints[55]
					// != -1), the ship is at the current port and the time is past 28800.
					if ((voyageState != 3 && voyageState != 4 && voyageState != 5 && voyageState != 2 || gameState.gameRecord.ints[55] == -1
							|| gameState.getCurrentPort() != gameState.gameRecord.ints[42] || 28800 >= gameState.getClockSeconds()) && voyageState != 7 && voyageState != 8) {
						timeStep = 100;
					} else {
						// Time stands still while the ship is docked for a cruise
						if (voyageState != 8) {
							for (int i = 0; i < gameState.maps[0].effectsByLayer[1].size(); i++) {
								BattleUnit unit = (BattleUnit) gameState.maps[0].effectsByLayer[1].elementAt(i);
								if (unit.state == 5) {
									unit.stateTime = gameState.getClockSeconds();
								}
								unit.flags |= 0x80;
							}
							// Units are copied into a separate Vector before removal because
							// removeObject may change the list being walked.
							Vector removed = new Vector();
							for (int i = 0; i < gameState.maps[1].effectsByLayer[0].size(); i++) {
								removed.addElement(gameState.maps[1].effectsByLayer[0].elementAt(i));
							}
							for (int i = 0; i < removed.size(); i++) {
								gameState.removeObject((BattleUnit) removed.elementAt(i));
							}
							for (int i = 0; i < gameState.maps[1].effectsByLayer[1].size(); i++) {
								BattleUnit unit = (BattleUnit) gameState.maps[1].effectsByLayer[1].elementAt(i);
								if (unit.state != 14 && !unit.hasFlag(4)) {
									unit.clearTarget();
									unit.stopMoving();
									unit.clearActions();
									unit.moveMode = 3;
									unit.setState(14);
								}
							}
						}
						timeStep = 0;
					}
					// Runs only on the frame the clock crosses 86400. It clears port visitors,
					// busy or flagged ship guests, and all port units in lists 0 and 2 before the
					// day rolls over. Units are gathered first and removed afterwards for the same
					// list-safety reason.
					if ((voyageState == 3 || voyageState == 4) && gameState.getClockSeconds() < 86400 && 86400 <= gameState.getClockSeconds() + timeStep) {
						TileMap ship = gameState.maps[0];
						TileMap port = gameState.maps[1];
						Vector removed = new Vector();
						for (int i = 0; i < port.effectsByLayer[1].size(); i++) {
							BattleUnit unit = (BattleUnit) port.effectsByLayer[1].elementAt(i);
							if (unit.target != null || unit.isBusy()) {
								removed.addElement(unit);
							}
						}
						for (int i = 0; i < ship.effectsByLayer[1].size(); i++) {
							BattleUnit unit = (BattleUnit) ship.effectsByLayer[1].elementAt(i);
							if (unit.hasFlag(128) || unit.isBusy()) {
								removed.addElement(unit);
							}
						}
						for (int i = 0; i < port.effectsByLayer[0].size(); i++) {
							removed.addElement(port.effectsByLayer[0].elementAt(i));
						}
						for (int i = 0; i < ship.effectsByLayer[0].size(); i++) {
							BattleUnit unit = (BattleUnit) ship.effectsByLayer[0].elementAt(i);
							if (unit.isBusy()) {
								removed.addElement(unit);
							}
						}
						for (int i = 0; i < port.effectsByLayer[2].size(); i++) {
							removed.addElement(port.effectsByLayer[2].elementAt(i));
						}
						for (int i = 0; i < removed.size(); i++) {
							try {
								gameState.removeObject((BattleUnit) removed.elementAt(i));
							} catch (Exception e) {}
						}
					}
					int previousTime = gameState.gameRecord.ints[3];
					int timeBefore = gameState.getClockSeconds();
					int hourBefore = timeBefore / 3600;
					int minuteBefore = timeBefore / 60;
					advanceTime(timeStep);
					int timeAfter = gameState.getClockSeconds();
					int minuteAfter = timeAfter / 60;
					int hourAfter = timeAfter / 3600;
					// Unit timers count down in whole minutes, not frames. For example, going from
					// 599 to 699 passes from minute 9 to minute 11, so every timer drops by 2.
					if (minuteBefore < minuteAfter) {
						int elapsed = minuteAfter - minuteBefore;
						for (int m = 0; m < gameState.maps.length; m++) {
							if (gameState.maps[m] != null) {
								Vector units = gameState.maps[m].effectsByLayer[1];
								for (int u = 0; u < units.size(); u++) {
									BattleUnit unit = (BattleUnit) units.elementAt(u);
									for (int t = 0; t < unit.timers.length; t++) {
										unit.timers[t] -= elapsed;
									}
								}
							}
						}
					}
					int currentState = gameState.gameRecord.ints[45];
					if (gameState.maps[1] != null && (currentState == 2 || currentState == 3)) {
						TileMap port = gameState.maps[1];
						// The arrival queue is walked backwards so that removeElementAt(i) does
						// not shift entries that are still to be checked. arrival[2] is a
						// per-frame countdown; arrival[0] indexes guests and arrival[1] becomes
						// visitorType.
						for (int i = gameState.cargoList.size() - 1; i >= 0; i--) {
							int[] arrival = (int[]) gameState.cargoList.elementAt(i);
							if (--arrival[2] <= 0) {
								Vector entrances = port.spritesByType[139];
								MapUnit entrance = (MapUnit) entrances.elementAt(GameScreen.randomInt(entrances.size()));
								app.model.Unit guest = gameState.characters[arrival[0]];
								BattleUnit unit = gameState.addEntity(port, 1, guest.kind);
								unit.visitorType = arrival[1];
								Unit entranceTile = entrance.tile;
								Unit gateTile = port.findSpriteById(137, 1).tile;
								unit.setPosition(entranceTile.getCenter()[0], entranceTile.getCenter()[1], 3);
								unit.floor = entranceTile.layer;
								unit.flags |= 0x100;
								unit.moveMode = 3;
								unit.setState(0);
								unit.moveTo(5, gateTile.column + 1, gateTile.row - 1);
								gameState.cargoList.removeElementAt(i);
							}
						}
					}
					// The car and passenger for a facility are spawned once, on the frame the
					// clock crosses hour 10. setState(4) keeps the same facility from spawning
					// again.
					if (hourBefore < 10 && 10 <= hourAfter) {
						for (int i = 0; i < gameState.investments.length; i++) {
							Facility facility = gameState.investments[i];
							if (facility.state == 2 && facility.timer - 1 <= facility.spawnCount && facility.level == 1) {
								TileMap port = gameState.maps[1];
								MapUnit dock = (MapUnit) port.spritesByType[144].firstElement();
								MapUnit gate = (MapUnit) port.spritesByType[145].firstElement();
								MapUnit pier = (MapUnit) port.spritesByType[146].firstElement();
								int[] start = gameState.getScreenPosition(pier.tile.column - 5, dock.tile.row);
								BattleUnit car = gameState.addEntity(port, 2, 9);
								car.flags |= 0x200;
								car.floor = 7;
								car.setPosition(start[0], start[1], 2);
								car.setState(0);
								car.owner = facility.kind;
								int[] stop = gameState.getScreenPosition(pier.tile.column - 3, pier.tile.row + 8);
								car.queueOrder(stop[0], stop[1], 0);
								car.addWait(5, false);
								car.face(15);
								car.addWait(15, false);
								car.changeFloor(dock.tile.layer + 3);
								car.addWait(20, false);
								car.turn(90, 9);
								car.addWait(20, false);
								car.setFrame(0);
								car.addWait(40, false);
								car.turn(0, 9);
								car.addWait(20, false);
								int[] exit = gameState.getScreenPosition(pier.tile.column - 5, gate.tile.row + 10);
								car.queueOrder(exit[0], exit[1], 0);
								car.queueLeave();
								app.model.Unit guest = gameState.characters[facility.unlockLevel];
								if (guest.stunTurns == 0) {
									guest.stunTurns = 1;
								}
								BattleUnit passenger = gameState.addEntity(port, 1, guest.kind);
								passenger.visitorType = 0;
								passenger.owner = facility.kind;
								passenger.leader = car;
								passenger.floor = car.floor;
								passenger.flags |= 0x100;
								passenger.setState(10);
								car.followers = new Vector();
								car.followers.addElement(passenger);
								gameState.startStage(0,
										localizeFormat("<co=000080><0></co>\u3055\u3093\u304c\u5411\u304b\u3063\u3066\u3044\u307e\u3059",
										guest.name));
								facility.setState(4);
							}
						}
					}
					updateStep = 14;
					if (gameState.gameRecord.ints[13] == 0 && gameState.gameRecord.ints[0] == 15 && gameState.gameRecord.ints[1] == 2 && gameState.gameRecord.ints[2] == 3
							&& gameState.gameRecord.ints[3] + timeStep >= 86400) {
						gameState.gameRecord.ints[13] = 1;
						gameState.state.ints[11] = 1;
						gameState.endGame();
						gameState.startStoryEvent(102, gameState.gameRecord.strings[0] + "\t15", null);
						return checkAction(new FacilityPanel(11));
					}
					if (gameState.gameRecord.ints[62] > 0) {
						Trait port = gameState.ports[gameState.gameRecord.ints[42]];
						int gain = gameState.gameRecord.ints[62];
						gameState.gameRecord.ints[63] += gain;
						// ints[63] keeps the progress remainder in hundredths. For example, a gain
						// of 250 on a remainder of 30 gives 280: progress rises by 2 and 80 is
						// carried. Progress is capped at timeLimit.
						int whole = gameState.gameRecord.ints[63] / 100;
						gameState.gameRecord.ints[63] = gameState.gameRecord.ints[63] % 100;
						port.curTicks = GameScreen.min(whole + port.curTicks, port.timeLimit);
						gameState.gameRecord.ints[62] -= gain;
						int percent = port.curTicks * 100 / port.timeLimit;
						// At most one trigger advances per frame, even if the percentage already
						// passes several thresholds. triggerIndex becomes -1 once the last trigger
						// has fired.
						if (port.triggerIndex != -1) {
							Trigger trigger = gameState.excursions[port.rankIndexes[port.triggerIndex]];
							if (trigger.percent <= percent) {
								trigger.progress++;
								port.triggerIndex++;
								if (port.triggerIndex >= port.rankIndexes.length) {
									port.triggerIndex = -1;
								}
							}
						}
					}
					updateStep = 15;
					boolean started = false;
					if (timeBefore < 47700 && 47700 <= timeAfter) {
						started = gameState.triggerItems(2, true, true);
					}
					// If the clock crossed 43200 this frame and nothing else has started, event 1
					// is tried first. The ambient countdown below only runs when no event started
					// and the game is not busy.
					if ((!started && !gameState.busy && previousTime < 43200 && 43200 <= gameState.gameRecord.ints[3] ? !gameState.triggerItems(1, true, true) : !started)
							&& !gameState.busy) {
						gameState.gameRecord.ints[7]--;
						// Event 0 is retried after 20 frames when it fails to start, and after 60
						// frames when it starts.
						if (gameState.gameRecord.ints[7] <= 0 && gameState.activeTexts.size() == 0) {
							if (gameState.triggerItems(0, true, true)) {
								gameState.gameRecord.ints[7] = 60;
							} else {
								gameState.gameRecord.ints[7] = 20;
							}
						}
					}
					updateStep = 16;
					updateStep = 17;
					updateStep = 18;
					int speed = 0;
					int voyage = gameState.gameRecord.ints[45];
					updateStep = 100;
					if (hourBefore < 8 && 8 <= hourAfter) {
						TileMap ship = gameState.maps[0];
						gameState.gameRecord.ints[75] = 0;
						for (int i = 0; i < ship.effectsByLayer[1].size(); i++) {
							BattleUnit unit = (BattleUnit) ship.effectsByLayer[1].elementAt(i);
							if (unit.level > 0 && unit.owner == -1 && !unit.getCharacter().hasFlag(256)) {
								if (unit.visitorType == 1) {
									unit.flags |= 0x80;
								} else if (unit.visitorType == 0 && gameState.isCruise()) {
									unit.flags |= 0x80;
								}
								if (unit.hasFlag(128)) {
									gameState.gameRecord.ints[75]++;
								}
							}
						}
					}
					if (hourBefore < 12 && 12 <= hourAfter || hourBefore < 8 && 8 <= hourAfter && gameState.gameRecord.ints[55] != -1 && gameState.isCruise()) {
						TileMap ship = gameState.maps[0];
						for (int i = 0; i < ship.effectsByLayer[1].size(); i++) {
							BattleUnit unit = (BattleUnit) ship.effectsByLayer[1].elementAt(i);
							if (unit.level > 0) {
								if (unit.getCharacter().hasFlag(256)) {
									if (gameState.phase == 3) {
										if (unit.extraSlot == null && unit.attackSlot == null && (unit.accessory == null || unit.accessory.type.id != 143)) {
											unit.flags |= 0x80;
										} else if (unit.level >= 2) {
											unit.flags |= 0x80;
										}
									} else {
										unit.flags |= 0x80;
									}
								} else if (unit.owner != -1) {
									unit.flags |= 0x80;
								}
							}
						}
					}
					updateStep = 101;
					if (gameState.gameRecord.ints[42] != gameState.getCurrentPort() && hourBefore < 7 && 7 <= hourAfter) {
						for (int i = 0; i < gameState.maps[0].effectsByLayer[1].size(); i++) {
							((BattleUnit) gameState.maps[0].effectsByLayer[1].elementAt(i)).extraSlot = null;
						}
						Vector rooms = gameState.maps[0].spritesByType[143];
						for (int i = 0; i < rooms.size(); i++) {
							MapUnit room = (MapUnit) rooms.elementAt(i);
							gameState.assignTargets(room);
						}
					}
					updateStep = 102;
					// Voyage state machine
					if (voyage == 1) {
						updateStep = 103;
						int distance = gameState.gameRecord.ints[43];
						int step = 2;
						// The ship moves 2 per frame until fewer than 22 units remain, then 1. For
						// example, from 25 the distance goes 23, 21, 20, and so on.
						if (distance < 22) {
							step = 1;
						}
						gameState.gameRecord.ints[43] -= step;
						if (gameState.gameRecord.ints[43] <= 0) {
							step = 0;
							gameState.gameRecord.ints[43] = 0;
							gameState.gameRecord.ints[46]++;
							if (gameState.gameRecord.ints[46] > 10) {
								gameState.gameRecord.ints[44]--;
								if (gameState.gameRecord.ints[44] <= 0) {
									gameState.gameRecord.ints[45] = 2;
									gameState.gameRecord.ints[46] = 0;
								}
							}
						}
						updateStep = 104;
						speed = step;
					} else if (voyage == 2) {
						updateStep = 105;
						boolean finished = true;
						for (int m = 0; m < gameState.maps.length; m++) {
							TileMap map = gameState.maps[m];
							if (map != null) {
								boolean[] changedFloors = new boolean[map.layers.length];
								map.locked = false;
								boolean changed = false;
								// entry[0] counts down per frame. The tile change is applied when
								// it reaches 0, and a negative value means the entry is spent. Any
								// entry still counting keeps finished false, so the state holds
								// until every entry has gone negative.
								for (int e = 0; e < map.regionData.length; e++) {
									int[] entry = map.regionData[e];
									if (entry[0] >= 0) {
										if (entry[0] == 0) {
											// Tiles are indexed [row][column], so entry[3] is the
											// row and entry[2] the column.
											Unit tile = map.layers[entry[1]].tiles[entry[3]][entry[2]];
											Unit placed;
											if (tile == null) {
												placed = map.placeTileWithMode(entry[4], entry[1], entry[2], entry[3], true, entry[5]);
											} else {
												int oldType = tile.getTypeId();
												int oldVariant = tile.getStance();
												if (oldType == entry[4]) {
													tile.setStance(entry[5]);
													placed = tile;
												} else {
													map.refreshTile(tile);
													placed = map.placeTileWithMode(entry[4], tile.layer, tile.column, tile.row, true, entry[5]);
													// When a tile of another type is replaced, the old
													// type is kept as an overlay unless the new tile
													// already carries it.
													if (!placed.hasOverlay(oldType)) {
														placed.addOrder(oldType, oldVariant, 0);
													}
												}
											}
											if (placed.getUnitType().category == 4) {
												placed.getTile().extraRange = entry[entry.length - 1];
											}
											changedFloors[placed.layer] = true;
											changed = true;
										}
										entry[0]--;
										finished = false;
									}
								}
								// Maps are unlocked only while tiles are edited. Only the floors
								// that changed are rebuilt.
								map.locked = true;
								if (changed) {
									for (int f = 0; f < changedFloors.length; f++) {
										if (changedFloors[f]) {
											map.updateLayer(f);
										}
									}
									map.dirty = true;
								}
							}
						}
						updateStep = 106;
						if (finished) {
							gameState.gameRecord.ints[45] = 3;
							gameState.maps[0].clearSpriteFlags();
							gameState.maps[1].dirty = true;
							resetCache();
							Trait port = gameState.ports[gameState.gameRecord.ints[42]];
							if (gameState.ports[gameState.gameRecord.ints[42]].effectType == 1 && !port.remaining) {
								port.remaining = true;
								gameState.runScript(port.script, true, gameState.gameRecord.strings[0] + "\t" + port.name, null, 0);
							}
							if (!gameState.hasEventRun(176) && !gameState.hasEventRun(209) && gameState.gameRecord.ints[42] == gameState.getCurrentPort()) {
								int eventId = gameState.gameRecord.ints[71] <= 0 ? 209 : 176;
								gameState.startStoryEvent(eventId,
										gameState.gameRecord.strings[0] + "\t" + port.name + "\t" + formatYen(gameState.gameRecord.ints[70]) + "\t"
										+ gameState.gameRecord.ints[71], null);
							}
						}
						updateStep = 107;
					} else if (voyage == 4) {
						updateStep = 108;
						if (--gameState.gameRecord.ints[46] <= 0) {
							updateStep = 109;
							boolean empty = true;
							if (gameState.maps[1].effectsByLayer[0].size() <= 0) {
								Vector units = gameState.maps[1].effectsByLayer[1];
								for (int i = 0; i < units.size(); i++) {
									BattleUnit unit = (BattleUnit) units.elementAt(i);
									if (unit.target != null || unit.isBusy()) {
										empty = false;
										break;
									}
								}
							} else {
								empty = false;
							}
							if (empty) {
								Vector units = gameState.maps[0].effectsByLayer[0];
								for (int i = 0; i < units.size(); i++) {
									if (((BattleUnit) units.elementAt(i)).isBusy()) {
										empty = false;
										break;
									}
								}
							}
							if (empty) {
								gameState.gameRecord.ints[45] = 5;
							}
							updateStep = 110;
						}
						updateStep = 111;
					} else if (voyage == 5) {
						boolean finished = true;
						updateStep = 112;
						for (int m = 0; m < gameState.maps.length; m++) {
							TileMap map = gameState.maps[m];
							if (map != null) {
								map.locked = false;
								boolean changed = false;
								for (int e = 0; e < map.regionData.length; e++) {
									int[] entry = map.regionData[e];
									if (entry[0] >= 0) {
										if (entry[0] == 0) {
											Unit tile = map.layers[entry[1]].tiles[entry[3]][entry[2]];
											if (tile != null) {
												map.refreshTile(tile);
											}
											changed = true;
										}
										entry[0]--;
										finished = false;
									}
								}
								map.locked = true;
								if (changed) {
									map.dirty = true;
								}
							}
						}
						updateStep = 113;
						if (finished) {
							if (gameState.gameRecord.ints[55] != -1 && gameState.getCurrentPort() == gameState.gameRecord.ints[42]) {
								gameState.gameRecord.ints[45] = 7;
								gameState.gameRecord.ints[57] = 0;
							} else {
								gameState.gameRecord.ints[45] = 6;
								Vector units = gameState.maps[1].effectsByLayer[1];
								for (int i = 0; i < units.size(); i++) {
									BattleUnit unit = (BattleUnit) units.elementAt(i);
									if (unit.state == 14) {
										int pick = GameScreen.randomInt(6);
										if (pick == 0) {
											unit.showBalloon(26, 20, GameScreen.randomInt(80) + 20);
										}
										if (pick == 1) {
											unit.showBalloon(27, 20, GameScreen.randomInt(80) + 20);
										}
										if (pick == 2) {
											unit.showBalloon(28, 20, GameScreen.randomInt(80) + 20);
										}
									}
								}
								if (gameState.gameRecord.ints[69] > 0) {
									String text = gameState.isCruise()
											? formatCount("<co=000080>\u65c5\u884c\u5ba2</co> <0>\u4eba\u304c\u65b0\u305f\u306b\u4e57\u8239\u3057\u307e\u3057\u305f",
											gameState.gameRecord.ints[69])
											: formatCount("<co=000080>\u79fb\u52d5\u5ba2</co> <0>\u4eba\u304c\u65b0\u305f\u306b\u4e57\u8239\u3057\u307e\u3057\u305f",
											gameState.gameRecord.ints[69]);
									gameState.startStage(0, text);
								}
							}
							gameState.maps[0].clearSpriteFlags();
						}
						updateStep = 114;
					} else if (voyage == 6) {
						updateStep = 115;
						// ints[44] counts up to 44 before departure starts. ints[46] then has to
						// pass 20 before the ship moves; the sound plays when it equals 10.
						if (gameState.gameRecord.ints[44] < 44) {
							gameState.gameRecord.ints[44]++;
						} else {
							updateStep = 116;
							gameState.gameRecord.ints[46]++;
							int step;
							if (gameState.gameRecord.ints[46] > 20) {
								int distance = -gameState.gameRecord.ints[43];
								step = 2;
								if (distance < 22) {
									step = 1;
								}
								gameState.gameRecord.ints[43] -= step;
								int position = gameState.gameRecord.ints[43];
								GameScreen.clearPendingEvents();
								// Departure ends once the position reaches -770. At that point the
								// port map is disposed and nulled, so code further down in this
								// frame must not use maps[1] in state 0.
								if (position <= -770) {
									step = 0;
									gameState.gameRecord.ints[42] = -1;
									gameState.gameRecord.ints[43] = 0;
									gameState.gameRecord.ints[45] = 0;
									gameState.gameRecord.ints[46] = 0;
									gameState.maps[1].release();
									gameState.maps[1] = null;
									gameState.gameRecord.ints[52] = gameState.getClockSeconds();
									gameState.updateRoute();
								}
							} else {
								step = 0;
							}
							updateStep = 117;
							if (gameState.gameRecord.ints[46] == 10) {
								gameState.playSound(12);
							}
							speed = step;
						}
						updateStep = 118;
					} else if (voyage == 0) {
						updateStep = 119;
						speed = 2;
						if (hourBefore < 5 && 5 <= hourAfter) {
							gameState.updateRoute();
							// ints[48] / 2 selects the destination slot. For example, 3 selects
							// activeSlots[1].
							int slot = gameState.gameRecord.ints[48] / 2;
							int destination = gameState.activeSlots[slot];
							boolean cruise = gameState.gameRecord.ints[55] != -1 && destination == gameState.getCurrentPort();
							gameState.enterStage(destination, cruise);
						}
						if (timeBefore < 15600 && 15600 <= timeAfter) {
							gameState.startStage(0, "\u307e\u3082\u306a\u304f\u6e2f\u306b\u5230\u7740\u3057\u307e\u3059");
						}
						updateStep = 120;
						if (timeBefore < 17400 && 17400 <= timeAfter) {
							int month = gameState.gameRecord.ints[1];
							if (month == 3 || month == 9) {
								if (!gameState.hasEventRun(228)) {
									gameState.startStoryEvent(228, String.valueOf(month + 1), null);
								} else {
									gameState.startStoryEvent(186, String.valueOf(month + 1), null);
								}
								checkAction(new FacilityPanel(38));
							}
						}
						updateStep = 121;
					} else if (voyage == 3) {
						updateStep = 122;
						boolean occupied = false;
						for (int i = 0; i < gameState.maps[0].effectsByLayer[1].size(); i++) {
							if (BitOps.testBits(((BattleUnit) gameState.maps[0].effectsByLayer[1].elementAt(i)).flags, 128)) {
								occupied = true;
								break;
							}
						}
						updateStep = 123;
						if (!occupied) {
							for (int i = 0; i < gameState.maps[1].effectsByLayer[1].size(); i++) {
								if (((BattleUnit) gameState.maps[1].effectsByLayer[1].elementAt(i)).target != null) {
									occupied = true;
									break;
								}
							}
						}
						updateStep = 124;
						if (mode != 0 && mode != 6 || gameState.gameRecord.ints[55] == -1 || gameState.gameRecord.ints[42] != gameState.getCurrentPort()) {
							if (!occupied && 16 <= hourAfter) {
								gameState.refreshView();
								for (int i = 0; i < gameState.maps[1].effectsByLayer[1].size(); i++) {
									BattleUnit unit = (BattleUnit) gameState.maps[1].effectsByLayer[1].elementAt(i);
									if (unit.target == null && !unit.isBusy()) {
										unit.clearTarget();
										unit.stopMoving();
										unit.clearActions();
										unit.moveMode = 3;
										unit.setState(14);
									}
								}
							}
						} else if (!occupied && gameState.maps[0].effectsByLayer[1].size() == 0) {
							gameState.resetLayers(true);
						}
						updateStep = 125;
					} else if (voyage == 7) {
						updateStep = 126;
						if (gameState.gameRecord.ints[57] == 5) {
							gameState.startStoryEvent(170, null, null);
						}
						int previousDepth = gameState.gameRecord.ints[56];
						gameState.gameRecord.ints[57]++;
						// The depth in ints[56] starts rising only after frame 10 of state 7. The
						// redraw at depth 0 happens on the first rise.
						if (gameState.gameRecord.ints[57] > 10) {
							gameState.gameRecord.ints[56]++;
						}
						if (gameState.gameRecord.ints[57] >= 50) {
							if (gameState.gameRecord.ints[74] == 0) {
								gameState.maps[0].insertLayer();
							} else {
								for (int f = 0; f < gameState.maps[0].layers.length; f++) {
									gameState.maps[0].layers[f].insertRows(gameState.gameRecord.ints[74], true);
								}
							}
							gameState.maps[0].rebuild();
							gameState.gameRecord.ints[54]++;
							gameState.gameRecord.ints[45] = 8;
							gameState.gameRecord.ints[57] = 0;
							gameState.gameRecord.ints[37] = gameState.maps[0].layers.length - 1;
							gameState.enterStage(gameState.gameRecord.ints[42], false);
							for (int i = 0; i < gameState.maps[1].effectsByLayer[1].size(); i++) {
								BattleUnit unit = (BattleUnit) gameState.maps[1].effectsByLayer[1].elementAt(i);
								int[] action = unit.getNextWaypoint();
								if (action != null && action[0] == 7) {
									unit.actions.removeElementAt(0);
								}
							}
						}
						updateStep = 127;
						if (previousDepth != gameState.gameRecord.ints[56] && previousDepth == 0) {
							gameState.maps[0].dirty = true;
							gameState.mapView.resetCache();
						}
						updateStep = 128;
					} else if (voyage == 8) {
						updateStep = 129;
						gameState.gameRecord.ints[57]++;
						gameState.gameRecord.ints[56]--;
						updateStep = 130;
						TileMap ship = gameState.maps[0];
						if (gameState.gameRecord.ints[56] <= 0) {
							gameState.gameRecord.ints[56] = 0;
							gameState.startStoryEvent(gameState.gameRecord.ints[55], String.valueOf(ship.layers.length - ship.getDefaultLayer() - 1), null);
							gameState.gameRecord.ints[55] = -1;
							gameState.gameRecord.ints[45] = 2;
							gameState.gameRecord.ints[46] = 0;
							ship.dirty = true;
							gameState.mapView.resetCache();
						}
						updateStep = 131;
					}
					updateStep = 132;
					// ints[39] cycles 0 to 21 by speed. ints[40] cycles 0 to 995 by speed * 5, and
					// -1 means the ship is stopped, so it restarts from 0.
					gameState.gameRecord.ints[39] = (gameState.gameRecord.ints[39] + speed) % 22;
					if (speed == 0) {
						gameState.gameRecord.ints[40] = -1;
					} else {
						if (gameState.gameRecord.ints[40] == -1) {
							gameState.gameRecord.ints[40] = 0;
						}
						gameState.gameRecord.ints[40] = (gameState.gameRecord.ints[40] + speed * 5) % 1000;
					}
					updateStep = 133;
					try {
						// Units are updated from the back because an update may remove entries
						// from mapActors. Exceptions here are thrown again.
						for (int i = gameState.mapActors.size() - 1; i >= 0; i--) {
							((BattleUnit) gameState.mapActors.elementAt(i)).update();
						}
					} catch (Exception e) {
						throw e;
					}
					updateStep = 134;
					Vector deadUnits = null;
					// A unit that is not alive, or whose applyMove throws, is collected and
					// removed after the loop rather than during it.
					for (int i = gameState.mapActors.size() - 1; i >= 0; i--) {
						BattleUnit unit = (BattleUnit) gameState.mapActors.elementAt(i);
						try {
							if (!unit.isAlive()) {
								if (deadUnits == null) {
									deadUnits = new Vector();
								}
								deadUnits.addElement(unit);
							} else {
								unit.applyMove();
							}
						} catch (Exception e) {
							if (deadUnits == null) {
								deadUnits = new Vector();
							}
							deadUnits.addElement(unit);
						}
					}
					updateStep = 135;
					if (deadUnits != null) {
						for (int i = 0; i < deadUnits.size(); i++) {
							try {
								gameState.removeObject((BattleUnit) deadUnits.elementAt(i));
							} catch (Exception e) {}
						}
					}
					updateStep = 136;
					if (selectedUnit != null && gameState.maps[0].effects.indexOf(selectedUnit) == -1) {
						selectedUnit = null;
					}
					if (selectedUnit != null && selectedUnit.hasFlag(512)) {
						selectedUnit = null;
					}
					if (selectedUnit != null && gameState.gameRecord.ints[37] != selectedUnit.floor) {
						if (selectedUnit.map.variant == 0 && hasTarget) {
							setCurrentFloor(selectedUnit.floor);
						} else {
							selectedUnit = null;
						}
					}
					updateStep = 137;
					updateStep = 20;
					gameState.maps[0].locked = false;
					boolean roomsChanged = false;
					for (int i = 0; i < gameState.maps[0].visibleSprites.size(); i++) {
						try {
							if (((MapUnit) gameState.maps[0].visibleSprites.elementAt(i)).tick()) {
								roomsChanged = true;
							}
						} catch (Exception e) {
							// A room whose update throws is dropped from visibleSprites, and i steps
							// back so the next room is not skipped.
							gameState.maps[0].visibleSprites.removeElementAt(i);
							i--;
						}
					}
					gameState.maps[0].locked = true;
					if (roomsChanged) {
						gameState.maps[0].dirty = true;
						gameState.mapView.resetCache();
					}
					updateStep = 21;
					updateStep = 22;
					if (pass == 0 && mode == 0) {
						selectFrames--;
						if (updateCursor()) {
							BattleUnit found = findNearestSprite();
							if (selectedUnit != null && gameState.maps[0].effects.indexOf(selectedUnit) == -1) {
								selectedUnit = null;
							}
							if (found == null) {
								if (selectedUnit != null) {
									Unit tile = cursorTile();
									if (tile != null && tile.hasFlag(16)) {
										selectedUnit = null;
									}
									if (selectFrames <= 0) {
										selectedUnit = null;
									}
								}
							} else {
								selectedUnit = found;
								// A unit found under the cursor stays focused for 6 frames after
								// the cursor leaves it.
								selectFrames = 6;
							}
							hasTarget = false;
						} else if (!hasTarget && cooldown > 0) {
							BattleUnit found = findNearestSprite();
							if (found != null) {
								selectedUnit = found;
								selectFrames = 6;
							}
						}
						if (hasTarget) {
							if (selectedUnit == null) {
								hasTarget = false;
							} else {
								setCursor((int) selectedUnit.posX, (int) selectedUnit.posY - selectedUnit.lift() - 10);
							}
						}
						if (input.isTriggered(1048576)) {
							if (selectedUnit != null) {
								if (hasTarget) {
									FacilityPanel panel = new FacilityPanel(20);
									panel.unit = selectedUnit;
									panel.profile = selectedUnit.getCharacter();
									checkAction(panel);
								} else {
									setTarget(selectedUnit);
								}
								return false;
							}
							Unit tile = cursorTile();
							if (tile != null && (tile.hasFlag(16) || tile.getKind() == 1)) {
								FacilityPanel panel = new FacilityPanel(16);
								panel.tile = tile;
								return checkAction(panel);
							}
						}
					}
				} else if (mode == 1) {
					// Build a single facility
					if (buildTurns > 0) {
						buildTurns--;
					}
					if (pass == 0) {
						updateCursor();
						Unit tile = cursorTile();
						// The 40-frame build cooldown is cancelled as soon as the cursor leaves
						// the last built tile.
						if (tile == null || buildTurns > 0 && (tile.column != lastBuildColumn || tile.row != lastBuildRow)) {
							buildTurns = 0;
						}
						if (input.isTriggered(1048576) && tile != null) {
							UnitDef def = gameState.tileKinds[selectedType];
							if (def.id != 116 && def.id != 117) {
								if (!passableGrid[tile.row][tile.column]) {
									return checkAction(FacilityPanel.message(placementErrorMessage(errorGrid[tile.row][tile.column])));
								}
								if (def.price > gameState.gameRecord.longs[0]) {
									return checkAction(FacilityPanel.message("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								gameState.closeWindow(100);
								gameState.spend(def.price);
								gameState.addHistory(1, 2, def.price);
								gameState.playSound(8);
								for (int row = 0; row < def.height; row++) {
									for (int col = 0; col < def.width; col++) {
										int x = tile.column - col;
										int y = tile.row - row;
										Unit target = tile.map.layers[tile.layer].tiles[y][x];
										// Floor or kind-1 tiles under the new footprint keep their
										// current look as an overlay before the build covers them.
										// The footprint extends up and left from the cursor tile.
										if ((target.hasFlag(1024) || target.getKind() == 1) && !target.hasOverlay(target.getTypeId())) {
											target.addOrder(target.getTypeId(), target.getStance(), 0);
										}
									}
								}
								if (def.hasFlag(32)) {
									gameState.flags[selectedType] = GameScreen.maxOf(gameState.flags[selectedType] - 1, 0);
								}
								gameState.maps[0].placeTile(selectedType, tile.layer, tile.column, tile.row, false);
								if (gameState.tileKinds[selectedType].hasFlag(32) && gameState.flags[selectedType] <= 0) {
									gameState.closeWindow(100);
									setState(0);
								} else {
									beginBuild(selectedType, true);
								}
								lastBuildColumn = tile.column;
								lastBuildRow = tile.row;
								buildTurns = 40;
								refreshInfo();
							} else {
								if (def.price > gameState.gameRecord.longs[0]) {
									return checkAction(FacilityPanel.message("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								// A build type that breaks through to the floor above cannot be
								// placed on the top floor.
								if (gameState.gameRecord.ints[37] == gameState.maps[0].layers.length - 1) {
									return checkAction(FacilityPanel.message(placementErrorMessage(errorGrid[tile.row][tile.column])));
								}
								this.pendingColumn = tile.column;
								this.pendingRow = tile.row;
								pendingError = errorGrid[tile.row][tile.column];
								pendingType = def.id;
								if (tile.map.layers[tile.layer].tiles[this.pendingRow][this.pendingColumn] != null
										&& tile.map.layers[tile.layer].tiles[this.pendingRow][this.pendingColumn].isIdle()) {
									// A special tile at the target switches the pending build to
									// type 117.
									pendingType = 117;
								}
								// Each floor is drawn 30 pixels apart, so going up a floor moves
								// the cursor 30 up. The cancel path in mode 8 moves it back down.
								setCursor(gameState.gameRecord.ints[4], gameState.gameRecord.ints[5] - 30);
								setCurrentFloor(gameState.gameRecord.ints[37] + 1);
								gameState.closeWindow(100);
								gameState.showDialog(0,
										"<co=c80000>\u8d64\u67a0</co>\u306e\u7bc4\u56f2\u304c\u7834\u58ca\u3055\u308c\u307e\u3059",
										100, 10, 88, 0);
								setState(8);
							}
						} else if (gameState.isTriggered(3)) {
							gameState.closeWindow(100);
							setState(0);
						} else {
							gameState.isTriggered(17);
						}
					}
				} else if (mode == 8) {
					// Confirm building that breaks through the floor above
					if (pass == 0) {
						moveCamera(false);
						if (input.isTriggered(1048576)) {
							UnitDef def = gameState.tileKinds[selectedType];
							if (pendingError != 0) {
								return checkAction(FacilityPanel.message(placementErrorMessage(pendingError)));
							}
							if (selectedType == 116) {
								for (int row = 0; row < def.height; row++) {
									for (int col = 0; col < def.width; col++) {
										int x = this.pendingColumn - col;
										int y = this.pendingRow - row;
										// The pending build sits on the floor below the one shown
										// (ints[37] - 1). Flagged tiles there are either kept as
										// overlays or deleted, with stock refunded for flag-32
										// tiles.
										Unit tile = gameState.maps[0].layers[gameState.gameRecord.ints[37] - 1].tiles[y][x];
										if (tile.hasFlag(8)) {
											if (tile.getKind() == 1) {
												if (!tile.hasOverlay(tile.getTypeId())) {
													tile.addOrder(tile.getTypeId(), tile.getStance(), 0);
												}
											} else {
												if (tile.hasFlag(32)) {
													gameState.flags[tile.getTypeId()]++;
												}
												gameState.maps[0].deleteTile(tile, true);
											}
										}
									}
								}
							}
							gameState.playSound(9);
							gameState.spend(def.price);
							gameState.addHistory(1, 2, def.price);
							if (gameState.tileKinds[pendingType].hasFlag(32)) {
								gameState.flags[selectedType] = GameScreen.maxOf(gameState.flags[selectedType] - 1, 0);
							}
							gameState.maps[0].placeTile(pendingType, gameState.gameRecord.ints[37] - 1, this.pendingColumn, this.pendingRow, true);
							gameState.closeWindow(100);
							setState(0);
							buildTurns = 40;
							refreshInfo();
						} else if (gameState.isTriggered(3)) {
							gameState.closeWindow(100);
							setCursor(gameState.gameRecord.ints[4], gameState.gameRecord.ints[5] + 30);
							setCurrentFloor(gameState.gameRecord.ints[37] - 1);
							setState(1);
						}
					}
				} else if (mode == 3) {
					// Demolish
					if (pass == 0) {
						updateCursor();
						if (input.isTriggered(1048576)) {
							boolean noMoney;
							if (selectedColumn != -1) {
								int cost = areaRemovalCost(demolishTarget);
								if (cost > 0 && cost > gameState.gameRecord.longs[0]) {
									noMoney = true;
								} else {
									gameState.playSound(9);
									gameState.spend(cost);
									gameState.addHistory(1, 2, cost);
									gameState.maps[0].locked = false;
									int[] rect = computeVisibleRange();
									if (rect != null) {
										for (int row = 0; row < rect[3]; row++) {
											for (int col = 0; col < rect[2]; col++) {
												int x = rect[0] + col;
												int y = rect[1] + row;
												Unit tile = gameState.maps[0].layers[selectedFloor].tiles[y][x];
												if (tile != null) {
													UnitDef def = tile.getUnitType();
													if (def != null && def.id == demolishTarget) {
														gameState.maps[0].deleteTile(tile, true);
													}
												}
											}
										}
									}
									gameState.maps[0].locked = true;
									gameState.maps[0].refreshAll();
									resetCache();
									beginDemolish();
									refreshInfo();
									noMoney = false;
								}
							} else {
								Unit tile = cursorTile();
								if (tile != null && tile.layer == floorGrid[tile.row][tile.column] && passableGrid[tile.row][tile.column]) {
									if (tile.hasFlag(128)) {
										demolishTarget = tile.getTypeId();
										selectedFloor = tile.layer;
										selectedColumn = tile.column;
										selectedRow = tile.row;
										noMoney = false;
									} else {
										int cost = tile.getRemovalCost();
										if (cost > 0 && cost > gameState.gameRecord.longs[0]) {
											noMoney = true;
										} else {
											gameState.playSound(9);
											gameState.spend(cost);
											gameState.addHistory(1, 2, cost);
											if (tile.hasFlag(32)) {
												int type = tile.getTypeId();
												// A removed 117 goes back into stock as 116.
												if (type == 117) {
													type = 116;
												}
												gameState.flags[type]++;
											}
											gameState.maps[0].deleteTile(tile, true);
											beginDemolish();
											refreshInfo();
											noMoney = false;
										}
									}
								} else {
									noMoney = false;
								}
							}
							if (noMoney) {
								return checkAction(FacilityPanel.message("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
							}
						} else if (gameState.isTriggered(3)) {
							gameState.closeWindow(100);
							setState(0);
						}
					}
				} else if (mode == 2) {
					// Build over a dragged area
					if (pass == 0) {
						updateCursor();
						Unit cursor = cursorTile();
						if (input.isTriggered(1048576)) {
							if (selectedColumn == -1) {
								if (cursor != null) {
									selectedFloor = cursor.layer;
									selectedColumn = cursor.column;
									selectedRow = cursor.row;
									setLabels(GameScreen.labels[0], GameScreen.labels[18]);
								}
							} else {
								int cost = areaBuildCost(selectedType);
								UnitDef def = gameState.tileKinds[selectedType];
								if (cost > gameState.gameRecord.longs[0]) {
									return checkAction(FacilityPanel.message("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								gameState.playSound(8);
								gameState.spend(cost);
								gameState.addHistory(1, 2, cost);
								gameState.maps[0].locked = false;
								int[] rect = computeVisibleRange();
								if (rect != null) {
									for (int row = 0; row < rect[3]; row++) {
										for (int col = 0; col < rect[2]; col++) {
											int x = rect[0] + col;
											int y = rect[1] + row;
											if (canPlace(gameState.tileKinds[selectedType].id, selectedFloor, x, y)) {
												Unit tile = gameState.maps[0].layers[selectedFloor].tiles[y][x];
												UnitDef oldDef = tile.getUnitType();
												if (tile.isSelectable()) {
													int variant = GameScreen.maxOf(gameState.tileKinds[selectedType].variant, 0);
													if (selectedType == 27 && tile.map.layers[tile.layer].isInsideContent(tile.column, tile.row)) {
														variant = 1;
													}
													boolean replaced = false;
													for (int o = 0; o < tile.getOrderCount(); o++) {
														short[] overlay = tile.getOrder(o);
														// The first overlay matching the base type, or in
														// the same group as the base type, is replaced in
														// place. An overlay is added only if none was
														// replaced.
														if (overlay[0] == tile.pendingOrder || gameState.tileKinds[overlay[0]].variantGroup != -1
																&& gameState.tileKinds[overlay[0]].variantGroup == gameState.tileKinds[tile.pendingOrder].variantGroup) {
															overlay[0] = (short) selectedType;
															overlay[1] = (short) variant;
															replaced = true;
															break;
														}
													}
													if (replaced) {
														tile.updateTarget();
													} else if (!tile.hasOverlay(selectedType)) {
														tile.addOrder(selectedType, variant, 0);
													}
													if (tile.pendingOrder != -1 && gameState.tileKinds[tile.pendingOrder].hasFlag(64)) {
														int connection = tile.map.calcVariant(tile.layer, tile.column, tile.row, tile.pendingOrder);
														// A flag-64 base type snaps to its group together
														// with the connection variant. With no connection,
														// the variant is reset to 0.
														if (connection == -1) {
															tile.pendingStep = 0;
														} else {
															tile.pendingOrder = (short) gameState.tileKinds[tile.pendingOrder].variantGroup;
															tile.pendingStep = (short) connection;
														}
													}
													tile.updateOrders();
													tile.refreshNeighbours();
													continue;
												}
												if ((tile.hasFlag(1024) || def.hasEnabledSlot(GameScreen.maxOf(def.variant, 0)) && oldDef.category == 1)
														&& !tile.hasOverlay(tile.getTypeId())) {
													tile.addOrder(tile.getTypeId(), tile.getStance(), 0);
												}
												Unit built = gameState.maps[0].placeTile(selectedType, tile.layer, x, y, false);
												UnitDef builtDef = gameState.tileKinds[selectedType];
												if (builtDef.category == 1 && !gameState.hasEventRun(241) && !gameState.hasEventRun(242) && built.isOffLand()) {
													int charmOutdoor = builtDef.getTerrainBonus(true);
													int vitalityOutdoor = builtDef.scoreFor(true);
													int charmIndoor = builtDef.getTerrainBonus(false);
													int vitalityIndoor = builtDef.scoreFor(false);
													if (charmOutdoor < charmIndoor) {
														gameState.startStoryEvent(242,
																builtDef.name + "\t" + colorize("\u5c4b\u5916") + "\t"
																+ colorize("\u9b45\u529b"), null);
													} else if (vitalityOutdoor < vitalityIndoor) {
														gameState.startStoryEvent(242,
																builtDef.name + "\t" + colorize("\u5c4b\u5916") + "\t"
																+ colorize("\u6d3b\u529b"), null);
													} else if (charmIndoor < charmOutdoor) {
														gameState.startStoryEvent(241,
																builtDef.name + "\t" + colorize("\u5c4b\u5916") + "\t"
																+ colorize("\u9b45\u529b"), null);
													} else if (vitalityIndoor < vitalityOutdoor) {
														gameState.startStoryEvent(241,
																builtDef.name + "\t" + colorize("\u5c4b\u5916") + "\t"
																+ colorize("\u6d3b\u529b"), null);
													}
												}
											}
										}
									}
								}
								gameState.maps[0].locked = true;
								gameState.maps[0].refreshAll();
								resetCache();
								beginBuild(selectedType, true);
								refreshInfo();
							}
						} else if (gameState.isTriggered(3)) {
							gameState.closeWindow(100);
							setState(0);
						} else if (gameState.isTriggered(18)) {
							gameState.closeWindow(100);
							selectedColumn = -1;
							selectedRow = -1;
							setLabels(GameScreen.labels[0], GameScreen.labels[3]);
						}
					}
				} else if (mode == 4) {
					// Move a room
					if (pass == 0) {
						updateCursor();
						if (input.isTriggered(1048576)) {
							if (movingFloor != -1) {
								Unit tile = cursorTile();
								if (tile != null && passableGrid[tile.row][tile.column]) {
									if (tile.layer == movingFloor && tile.column == movingColumn && tile.row == movingRow) {
										beginMove(null);
									} else {
										UnitDef def = gameState.tileKinds[selectedType];
										Unit source = gameState.maps[0].layers[movingFloor].tiles[movingRow][movingColumn];
										MapUnit room = source.getTile();
										String name = room.label;
										Vector[] queues = room.hits;
										int level = room.bonusAttack;
										int experience = room.bonusDefense;
										boolean upgraded = room.hasCustomName;
										int income = room.earned;
										int rating = room.rating;
										int visits = room.peakScore;
										int sales = room.earnedTotal;
										int total = room.peakPrice;
										int popularity = room.extraSpeed;
										int style = room.lastHitSlot;
										// The room's state is copied before the source tile is
										// deleted and then applied to the rebuilt room. Moving
										// costs 20000.
										room.hits = new Vector[0];
										gameState.maps[0].deleteTile(source, true);
										gameState.playSound(8);
										gameState.spend(20000);
										gameState.addHistory(1, 2, 20000);
										for (int row = 0; row < def.height; row++) {
											for (int col = 0; col < def.width; col++) {
												int x = tile.column - col;
												int y = tile.row - row;
												Unit target = tile.map.layers[tile.layer].tiles[y][x];
												if ((target.hasFlag(1024) || target.getKind() == 1) && !target.hasOverlay(target.getTypeId())) {
													target.addOrder(target.getTypeId(), target.getStance(), 0);
												}
											}
										}
										MapUnit moved = gameState.maps[0].placeTile(def.id, tile.layer, tile.column, tile.row, false).getTile();
										moved.label = name;
										moved.hits = queues;
										moved.bonusAttack = level;
										moved.bonusDefense = experience;
										moved.hasCustomName = upgraded;
										moved.earned = income;
										moved.rating = rating;
										moved.peakScore = visits;
										moved.earnedTotal = sales;
										moved.peakPrice = total;
										moved.extraSpeed = popularity;
										moved.lastHitSlot = style;
										// Building the moved room adds to type.max, so it is
										// lowered again to leave the count unchanged by the move.
										moved.type.builtCount--;
										beginMove(null);
										buildTurns = 40;
										refreshInfo();
									}
								}
							} else {
								Unit tile = cursorTile();
								if (tile != null && tile.layer == floorGrid[tile.row][tile.column] && passableGrid[tile.row][tile.column]) {
									if (20000L > gameState.gameRecord.longs[0]) {
										return checkAction(FacilityPanel.message("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
									}
									beginMove(tile);
								}
							}
						} else if (gameState.isTriggered(3)) {
							gameState.closeWindow(100);
							setState(0);
						}
					}
				} else if (mode == 7 && pass == 0) {
					// Choose a room for a guest
					boolean moved = updateCursor();
					Unit tile = cursorTile();
					// Window 100's first item is taken to be a Label. The label is rewritten
					// only when its text changes.
					Label label = (Label) gameState.findTimedEffect(100)[0];
					infoDelay--;
					if (moved) {
						infoDelay = 0;
					}
					if (tile != null && tile.getKind() == 0 && infoDelay <= 0) {
						MapUnit room = tile.getTile();
						int quality = room.rating;
						infoText = localizeFormat("<0> <1>  <co=3c64c8>\u54c1\u8cea</co> <2>", room.type.name + "\t" + room.label + "\t" + quality);
					} else {
						infoText = messages[messageIndex];
					}
					if (!infoText.equals(label.getText())) {
						label.setText(infoText);
						label.layout();
					}
					if (input.isTriggered(1048576) && tile != null) {
						if (tile.getUnitType().category == 0) {
							MapUnit room = tile.getTile();
							if (assigningUnit != null) {
								if (room.isBuilding()) {
									return checkAction(FacilityPanel.message("\u305d\u306e\u8239\u5ba4\u306f\u5efa\u7bc9\u9014\u4e2d\u3067\u3059"));
								}
								room.attachedIndex = -1;
								room.locked = false;
								for (int i = 0; i < room.linked.size(); i++) {
									BattleUnit occupant = (BattleUnit) room.linked.elementAt(i);
									occupant.target = null;
									if (occupant.state == 4 || occupant.state == 5) {
										occupant.hold();
									}
								}
								assigningUnit.target = room;
								gameState.gameRecord.ints[8] = assigningUnit.characterId;
								gameState.startStoryEvent(193, null, null);
								room.board.updateSpriteList(room);
							} else {
								if (room.attachedIndex != -1) {
									return checkAction(FacilityPanel.message("\u65e2\u306b\u62db\u5f85\u5ba2\u304c\u4e88\u7d04\u3055\u308c\u3066\u307e\u3059"));
								}
								room.attachedIndex = pendingFacility.kind;
								gameState.scheduleActor(pendingFacility);
								room.board.updateSpriteList(room);
							}
							gameState.closeWindow(100);
							setState(0);
							gameLoop.remove(this);
							roomResult = 1;
							return true;
						}
					} else {
						if (gameState.isTriggered(3)) {
							gameState.closeWindow(100);
							setState(0);
							gameLoop.remove(this);
							roomResult = 0;
							return true;
						}
						if (gameState.isTriggered(21)) {
							// Pick the best free room automatically
							MapUnit[] rooms = gameState.maps[0].getGroupSprites(0);
							if (rooms.length > 0) {
								// Bubble sort in descending order of quality. Rooms of equal
								// quality also swap.
								for (int i = 0; i < rooms.length - 1; i++) {
									for (int j = rooms.length - 1; j > i; j--) {
										if (rooms[j - 1].rating <= rooms[j].rating) {
											MapUnit swap = rooms[j];
											rooms[j] = rooms[j - 1];
											rooms[j - 1] = swap;
										}
									}
								}
								MapUnit best = null;
								for (int i = 0; i < rooms.length; i++) {
									// The best room is the first one, by quality, that is not
									// under construction and is empty or whose first occupant has
									// no owner. If there is none, the first finished room is used.
									if (!rooms[i].isBuilding()
											&& (rooms[i].linked.size() == 0 || ((BattleUnit) rooms[i].linked.firstElement()).owner == -1)) {
										best = rooms[i];
										break;
									}
								}
								if (best == null) {
									for (int i = 0; i < rooms.length; i++) {
										if (!rooms[i].isBuilding()) {
											best = rooms[i];
											break;
										}
									}
								}
								if (best != null) {
									best.attachedIndex = -1;
									best.locked = false;
									for (int i = 0; i < best.linked.size(); i++) {
										BattleUnit occupant = (BattleUnit) best.linked.elementAt(i);
										occupant.target = null;
										if (occupant.state == 4 || occupant.state == 5) {
											occupant.hold();
										}
									}
									assigningUnit.target = best;
									gameState.gameRecord.ints[8] = assigningUnit.characterId;
									gameState.startStoryEvent(193, null, null);
									gameState.closeWindow(100);
									setState(0);
									gameLoop.remove(this);
									roomResult = 1;
									best.board.updateSpriteList(best);
									return true;
								}
							}
						}
					}
				}
				if (pass == 0) {
					if (gameState.isTriggered(8)) {
						return checkAction(menuPanel);
					}
					if (gameState.isTriggered(7)) {
						return checkAction(new FacilityPanel(8));
					}
					if (gameState.isTriggered(11) || hint) {
						// ints[12] toggles between 0 and 1 and shows or hides the frame overlay.
						gameState.gameRecord.ints[12] = (gameState.gameRecord.ints[12] + 1) % 2;
						if (gameState.gameRecord.ints[12] == 1) {
							if (mode != 1 && mode != 2) {
								gameState.showDialog(0,
										"\u64a4\u53bb\u51fa\u6765\u308b\u5834\u6240\u306b\u9ec4\u67a0\u3092\u8868\u793a\u3057\u307e\u3059",
										100, 10, 44, 0);
							} else {
								gameState.showDialog(0,
										"\u5efa\u7bc9\u51fa\u6765\u308b\u5834\u6240\u306b\u9ec4\u67a0\u3092\u8868\u793a\u3057\u307e\u3059",
										100, 10, 44, 0);
							}
						} else {
							gameState.closeWindow(100);
						}
					}
				}
				updateStep = 23;
				gameState.updateTimedEffects();
				updateStep = 24;
				try {
					// Changed rooms are committed from the back, and the list is then cleared even
					// if a commit throws.
					for (int i = gameState.maps[0].pendingRemovals.size() - 1; i >= 0; i--) {
						MapUnit room = (MapUnit) gameState.maps[0].pendingRemovals.elementAt(i);
						if (room.queued) {
							room.refreshUpgrades(true);
						}
					}
				} catch (Exception e) {}
				if (gameState.maps[0].pendingRemovals.size() > 0) {
					gameState.maps[0].pendingRemovals.removeAllElements();
				}
				result = true;
			}
		}
		return result;
	}

	private static String colorize(String text) {
		return "<co=000080>" + localize(text) + "</co>";
	}
	
	/**
	 * Advances the game clock by delta seconds and fires everything tied to crossing hour, day,
	 * month and year boundaries. Each check compares the values saved before the add with those
	 * after it, so the saved copies must be taken before the clock moves.
	 */
	private void advanceTime(int delta)
	{
		int oldSecond=gameState.gameRecord.ints[3];
		int oldYear=gameState.gameRecord.ints[0];
		int oldMonth=gameState.gameRecord.ints[1];
		int oldDay=gameState.gameRecord.ints[2];
		gameState.maps[0].getCurrentLayer();
		// advance the clock, rolling seconds over into days, months and years
		gameState.gameRecord.ints[3]+=delta;
		// A loop rather than a single subtraction, so a delta of several days rolls over fully. A
		// "day" counter here wraps at 4, so 4 day rollovers make one month and 12 months make one
		// year. For example, second 80000 plus delta 10000 gives 90000, which becomes day+1 with
		// second 3600.
		while(gameState.gameRecord.ints[3]>=86400)
		{
			gameState.gameRecord.ints[2]++;
			gameState.gameRecord.ints[3]-=86400;
			if(gameState.gameRecord.ints[2]>=4)
			{
				gameState.gameRecord.ints[2]=0;
				gameState.gameRecord.ints[1]++;
				if(gameState.gameRecord.ints[1]>=12)
				{
					gameState.gameRecord.ints[1]=0;
					gameState.gameRecord.ints[0]++;
				}				
			}
		}
		int oldTime=GameScreen.toClockSeconds(oldDay,oldSecond);
		int newTime=gameState.getClockSeconds();
		int oldHour=oldTime/3600;
		int newHour=newTime/3600;
		// The hour index dropping means the clock wrapped past midnight into a new day slot. A
		// forward move within the same day can never make newHour smaller than oldHour.
		if(newHour<oldHour)
		{
			saveRequested=true;
		}
		if(newHour<oldHour)
		{
			for(int i=0;i<gameState.maps[0].effectsByLayer[1].size();i++)
			{
				((game.unit.BattleUnit)(gameState.maps[0].effectsByLayer[1].elementAt(i))).level++; 
			}
		}
		// Night status is compared from raw day and second values on both sides, so a change of
		// night state on any boundary triggers the refresh.
		if(GameScreen.isNightTime(GameScreen.toClockSeconds(oldDay,oldSecond))!=GameScreen.isNightTime(GameScreen.toClockSeconds(gameState.gameRecord.ints[2],gameState.gameRecord.ints[3])))
		{
			if(gameState.isNightMode()){
			resetCache();
			}
			seasonSlideFrame=0;
			for(int j=0;j<gameState.maps.length;j++)
			{
				if(gameState.maps[j]==null)
				{
					continue;
				}
				Vector units=gameState.maps[j].effectsByLayer[1];
				for(int i=0;i<units.size();i++)
				{
					((game.unit.BattleUnit)(units.elementAt(i))).clearTrail();
				}
			}
			gameState.renderTiles();
		}
		if(oldMonth!=gameState.gameRecord.ints[1])
		{
			game.unit.MapUnit unit=null;
			game.unit.MapUnit[] sprites=gameState.maps[0].getSpritesOfType(262144);
			for(int i=0;i<sprites.length;i++)
			{
				unit=sprites[i];
				unit.updateDirection();
				unit.board.updateSpriteList(unit);
			}			
		}
		// The layer 0 cell counters reset monthly and the layer 1 counters reset yearly. The month
		// log entry uses oldMonth, so it records the month that just ended.
		if(oldMonth!=gameState.gameRecord.ints[1])
		{
			for(int i=0;i<gameState.cellCounters[0].length;i++)
			{
				for(int j=0;j<gameState.cellCounters[0][i].length;j++)
				{
					gameState.cellCounters[0][i][j]=0;
				}
			}
			gameState.addLogEntry(-1, 3, oldMonth);		
			gameState.gameRecord.ints[66]++;
			if(BitOps.testBits(gameState.gameRecord.ints[6],8)){
				gameState.gameRecord.ints[73]++;
			}
			if(gameState.gameRecord.ints[77]>0){
				gameState.gameRecord.ints[77]--;
			}
			if(gameState.tileKinds[138].state==1)
			{
				gameState.gameRecord.ints[82]++;
			}
		}
		
		if(oldYear!=gameState.gameRecord.ints[0])
		{
			for(int i=0;i<gameState.cellCounters[1].length;i++)
			{
				for(int j=0;j<gameState.cellCounters[1][i].length;j++)
				{
					gameState.cellCounters[1][i][j]=0;
				}
			}
		}
		if(oldMonth!=gameState.gameRecord.ints[1])
		{
			for(int i=0;i<gameState.maps[0].sprites.size();i++)
			{
				game.unit.MapUnit unit=(game.unit.MapUnit)(gameState.maps[0].sprites.elementAt(i));
				unit.clearHits(gameState.gameRecord.ints[1]);
			}
		}

		if(oldHour!=newHour)
		{
			// This walks backwards because removeObject may take the unit out of the same vector.
			// A forward index would then skip the element that shifts into the freed slot.
			// Failures from removal are ignored so one bad unit does not stop the sweep.
			for(int i=gameState.maps[0].effectsByLayer[2].size()-1;i>=0;i--)
			{
				game.unit.BattleUnit unit=(game.unit.BattleUnit)(gameState.maps[0].effectsByLayer[2].elementAt(i));
				if(unit.owner==-1)
				{
					continue;
				}
				int guest=gameState.investments[unit.owner].unlockLevel;
				boolean found=false;
				for(int j=0;j<gameState.maps.length;j++)
				{
					if(gameState.maps[j]==null)
					{
						continue;
					}
					for(int k=0;k<gameState.maps[j].effectsByLayer[1].size();k++)
					{
						if(((game.unit.BattleUnit)(gameState.maps[j].effectsByLayer[1].elementAt(k))).characterId==guest)
						{
							found=true;
						}
					}
				}
				if(!found)
				{
					try
					{
						gameState.removeObject(unit);
					}
					catch(Exception e)
					{
					}
				}
			}

			for(int i=0;i<gameState.maps[0].spritesByType[143].size();i++)
			{
				game.unit.MapUnit unit=(game.unit.MapUnit)(gameState.maps[0].spritesByType[143].elementAt(i));
				if(unit.isBuilding()||unit.linked.size()>0){
				}else{
					boolean found=false;
					for(int j=0;j<gameState.maps.length;j++)
					{
						if(gameState.maps[j]==null)
						{
							continue;
						}
						Vector units=gameState.maps[j].effectsByLayer[0];
						for(int k=0;k<units.size();k++)
						{
							if(((game.unit.BattleUnit)(units.elementAt(k))).groupSize==1)
							{
								found=true;
							}
						}
					}
					if(!found)
					{
						TileMap ship=gameState.maps[0];
						game.unit.Unit tile=unit.tile;
						UnitDef type=unit.type;
						game.unit.BattleUnit entity=gameState.addEntity(ship,0,2);
						entity.floor=tile.layer;
						entity.accessory=unit;
						entity.setAnimFrame(type.frameLayers[1][0][0]);
						entity.cooldown=type.baseTime;
						entity.groupSize=1;
						entity.attackSlot=unit;
						entity.setState(2);
						unit.linked.addElement(entity);
					}
				}
			}
			for(int i=0;i<gameState.investments.length;i++)
			{
				Facility f=gameState.investments[i];
				if(f.level!=1)
				{
					continue;
				}
				if(f.state==4)
				{
					boolean found=false;
					for(int j=0;j<gameState.maps.length;j++)
					{
						if(gameState.maps[j]==null)
						{
							continue;
						}
						Vector units=gameState.maps[j].effectsByLayer[1];
						for(int k=0;k<units.size();k++)
						{
							if(((game.unit.BattleUnit)(units.elementAt(k))).owner==i)
							{
								found=true;
								// Stops at the first effect owned by facility i. Only the inner
								// loop breaks, so the other maps are still scanned, which is
								// harmless for the result.
								break;
							}
						}
					}
					if(!found)
					{
						f.setState(1);
					}
				}
			}
		}
		if(gameState.maps[1]!=null)
		{
			if(gameState.gameRecord.ints[45]==3)
			{
				for(int i=0;i<gameState.maps[1].effectsByLayer[2].size();i++)
				{
					game.unit.BattleUnit unit=(game.unit.BattleUnit)(gameState.maps[1].effectsByLayer[2].elementAt(i));
					if(unit.state==11){
						if(unit.actions.size()==0)
						{
							unit.setState(18);
						}
						// Only the first unit in state 11 is considered. It is advanced to state
						// 18 only once its action queue is empty.
						break;
					}
				}
			}
			if(newHour>=14)
			{
				for(int i=0;i<gameState.maps[1].effectsByLayer[2].size();i++)
				{
					game.unit.BattleUnit unit=(game.unit.BattleUnit)(gameState.maps[1].effectsByLayer[2].elementAt(i));
					if(unit.state==18){
						// Each state 18 unit gets a value of i*60 from its index, so later entries
						// in the vector get larger values, for example 0, 60, 120.
						unit.holdFor(i*60);
						gameState.showSelectionCursor(unit);
					}
				}
				
			}
		}
		// Each "old < T <= new" test fires exactly once when the clock crosses second T of the
		// day, even if delta skips over T. Here T = 29400 is 8:10, and 33000 below is 9:10.
		if(oldTime<29400&&29400<=newTime)
		{
			int season=GameScreen.monthToSeason(gameState.gameRecord.ints[1]);
			Trait port=gameState.ports[gameState.gameRecord.ints[42]];
			if(season==3&&(port.kind==0||port.kind==3))
			{
				if(GameScreen.randomInt(3)==0)
				{			
					TileMap ship=gameState.maps[0];
					int count=GameScreen.randomInt(4)+3;
					int stagger=0;
					for(int i=0;i<count;i++)
					{
						game.unit.BattleUnit unit=gameState.addEntity(ship,3,13);
						int column=ship.getColumns()-1;
						int floor=ship.getDefaultLayer()+1;
						column+=GameScreen.randomInt(5);
						floor+=GameScreen.randomInt(3);
						int[] start=gameState.cellOrigin(column,-4);
						unit.setPosition(start[0]+22, start[1]+11,3);
						unit.floor=floor;
						unit.flags=512;
						unit.facing=2;
						unit.setState(0);
						// stagger accumulates so each spawned unit gets a larger staggered value. Even
						// i adds 5..9 and odd i adds 10..19, so three units might get 0, 7, 22.
						unit.holdFor(stagger);
						for(int j=0;j<ship.getRows()+8;j++)
						{
							int[] waypoint=gameState.cellOrigin(column,j);
							unit.queueOrder(waypoint[0]+22,waypoint[1]+11,0);
						}
						unit.queueLeave();
						if(i%2==0)
						{
							stagger+=GameScreen.randomInt(5)+5;
						}
						else
						{
							stagger+=GameScreen.randomInt(10)+10;
						}
					}
				}
			}
		}
		if(oldTime<33000&&33000<=newTime)
		{
			// oldMonth is 0-based, so month here is 1-based. month==10 means the tenth month.
			int month=oldMonth+1;
			
			if(gameState.hasEventRun(199)&&(month==10||month==4))
			{
				for(int i=0;i<4;i++) {
					gameState.pickMatchingUnit(i);
				}
				gameState.startStoryEvent(200,null,null);
				checkAction(new FacilityPanel(53));
			}

			if(!gameState.hasEventRun(199))
			{
				if(month==10)
				{
					gameState.startStoryEvent(199,null,null);
					app.model.Unit u=gameState.characters[GameScreen.baseIndex+1];
					// try up to three random categories per slot until a weapon and a skill set are found
					for(int i=0;i<=2;i++)
					{
						for(int j=0;j<3;j++)
						{
							u.classId=GameScreen.randomInt(2);
							u.level=i;
							Vector weaponPicks=new Vector();
							Vector skillPicks=new Vector();
							for(int k=0;k<gameState.characters.length;k++)
							{
								app.model.Unit candidate=gameState.characters[k];
								if(candidate.level!=u.level)
								{
									continue;
								}
								if(candidate.classId!=u.classId)
								{
									continue;
								}
								if(candidate.hasFlag(1024))
								{
									boolean unique=true;
									for(int l=0;l<weaponPicks.size()&&unique;l++)
									{
										int pick=((Integer)(weaponPicks.elementAt(l))).intValue();
										if(candidate.weaponId==gameState.characters[pick].weaponId)
										{
										unique=false;
										}
									}
									if(unique)
									{
										weaponPicks.addElement(new Integer(k));
									}
								}
							}
							for(int k=0;k<gameState.characters.length;k++)
							{
								app.model.Unit candidate=gameState.characters[k];
								if(candidate.classId!=u.classId)
								{
									continue;
								}
								if(candidate.hasFlag(2048)&&candidate.homePort!=-1&&gameState.ports[candidate.homePort].state==2)
								{
									boolean unique=true;
									for(int l=0;l<skillPicks.size()&&unique;l++)
									{
										int pick=((Integer)(skillPicks.elementAt(l))).intValue();
										if(candidate.skills[0]==gameState.characters[pick].skills[0])
										{
											unique=false;
										}
									}
									if(unique)
									{
										skillPicks.addElement(new Integer(k));
									}
								}
								
							}
							if(weaponPicks.size()==0)
							{
								continue;
							}
							if(skillPicks.size()==0)
							{
								continue;
							}
							int pick=((Integer)(weaponPicks.elementAt(GameScreen.randomInt(weaponPicks.size())))).intValue();
							u.weaponId=gameState.characters[pick].weaponId;
							u.exp=gameState.characters[pick].exp;
							pick=((Integer)(skillPicks.elementAt(GameScreen.randomInt(skillPicks.size())))).intValue();
							for(int l=0;l<u.skills.length;l++)
							{
								u.skills[l]=gameState.characters[pick].skills[l];
							}
							u.homePort=gameState.characters[pick].homePort;
							// A negative trait id is clamped to 0, so the stage entry can always
							// index decks.
							if(u.homePort<0)
							{
								u.homePort=0;
							}
							// Setting j and i past their limits ends both loops after the first
							// success. If no pass finds both a weapon candidate and a skill
							// candidate, u keeps the last random category and slot without a
							// weapon or skills being copied.
							j=3;
							i=9999;
						}
					}
					gameState.startDialog(u);
				}
			}
		}
		if(oldTime<18600&&18600<=newTime)
		{
			if(gameState.gameRecord.ints[72]==oldMonth)
			{
				gameState.gameRecord.ints[72]=-1;
				gameState.startStoryEvent(195,null,null);
				checkAction(new FacilityPanel(50));
			}
			
			
		}
		if(oldTime<55800&&55800<=newTime)
		{
			if(!gameState.hasEventRun(178))
			{
				int month=oldMonth+1;
				if(month==6)
				{
					gameState.startStoryEvent(178,null,null);

				}
			}


		}
		if(gameState.isCruise())
		{
			if(oldTime<51000&&51000<=newTime)
			{
				Trait port=gameState.ports[gameState.gameRecord.ints[42]];
				if(!port.rewarded){
					int reward=0;
					for(int i=0;i<gameState.ports.length;i++){
						if(gameState.ports[i].rewarded)
						{
							reward++;
						}
					}
					// The reward is 100000 per deck already rewarded, counted before this deck is
					// marked. For example, 2 rewarded decks give 200000. stageIndex stays -1 when no
					// flagged stage matches the deck.
					reward*=100000;
					int stageIndex=-1;
					for(int i=0;i<gameState.characters.length;i++)
					{
						app.model.Unit stage=gameState.characters[i];
						if(stage.hasFlag(512))
						{
							if(stage.homePort==port.kind)
							{
								stageIndex=i;
								break;
							}
						}
					}
					gameState.gameRecord.ints[8]=stageIndex;
					gameState.startStoryEvent(240,formatYen(reward),new int[]{reward});
					port.rewarded=true;
				}
			}
		}

		if(oldTime<43800&&43800<=newTime)
		{
			int month=oldMonth+1;
			if(!gameState.hasEventRun(118))
			{
				if(month==8)
				{
					gameState.startStoryEvent(118,null,null);
					gameState.gameRecord.ints[6]|=2;
				}
			}
			if(!gameState.hasEventRun(191))
			{
				if(month==5)
				{
					gameState.startStoryEvent(191,null,null);

				}
			}
			if(!gameState.hasEventRun(198))
			{
				if(month==7)
				{
					gameState.startStoryEvent(198,null,null);
					gameState.gameRecord.ints[6]|=8;
				}
			}
			if(BitOps.testBits(gameState.gameRecord.ints[6],4))
			{
				if(!gameState.hasEventRun(238))
				{
					if(month==9||gameState.gameRecord.ints[0]>0)
					{
						gameState.startStoryEvent(238,null,null);
					}
				}
			}
			if(gameState.gameRecord.ints[0]==0)
			{
				if(month==11)
				{
					for(int i=0;i<GameScreen.portCoords.length;i++)
					{
						if(gameState.tileKinds[GameScreen.portCoords[i][1]].state!=1)
						{
							// Only the first port whose group status is not 1 is restocked.
							gameState.restockItem(GameScreen.portCoords[i][0],true);
							break;
						}
					}
				}
			}
		}

		if(oldTime<57600&&57600<=newTime)
		{

			if(!gameState.hasEventRun(123))
			{
				int month=oldMonth+1;
				if(month==6)
				{
					gameState.startStoryEvent(123,null,null);
				}
			}

			if(gameState.gameRecord.ints[82]==12)
			{
				int marked=0;
				int index=-1;
				for(int i=0;i<gameState.items.length;i++)
				{
					Item unit=gameState.items[i];
					if(unit.category==8)
					{
						if(unit.pictures[0][0]==1)
						{
							index=i;
						}
						if(gameState.state.blobs[7][i]!=0)
						{
							marked++;
						}
					}
				}
				// marked counts the category-8 items already marked. When it is at most 1, the event runs and the
				// item whose pictures[0][0] is 1 gets marked. If none has that picture, index stays
				// -1 and nothing happens.
				if(marked<=1&&index!=-1)
				{
					gameState.startStoryEvent(243,null,null);
					gameState.state.blobs[7][index]=1;
				}
			}
		}
		if(gameState.gameRecord.ints[1]%3==0)
		{
			if(oldHour<15&&15<=newHour)
			{
				gameState.gameRecord.ints[26]=1;
				gameState.gameRecord.ints[27]=0;
			}
		}
		// This retries the priority-2 activation up to three times, while no texts are active. It
		// stops early when nothing is activated.
		if(gameState.gameRecord.ints[26]==1&&gameState.activeTexts.size()==0)
		{
			if(gameState.activateSpritesByPriority(true,true,2)==0){
				gameState.gameRecord.ints[26]=0;
			}else {
				gameState.gameRecord.ints[27]++;
				if(gameState.gameRecord.ints[27]>=3)
				{
					gameState.gameRecord.ints[26]=0;
				}
			}
		}
		// This is a countdown in calls, not in seconds. When it expires, it reloads 65 after a
		// successful activation or 25 otherwise. While texts are showing it stays at or below 0
		// and retries on every call.
		gameState.gameRecord.ints[19]--;
		if(gameState.gameRecord.ints[19]<=0)
		{
			if(gameState.activeTexts.size()==0)
			{
				if(gameState.activateSpritesByPriority(true,true,1)>0)
				{
					gameState.gameRecord.ints[19]=65;
				}else{
					gameState.gameRecord.ints[19]=25;
				}
			}
		}
		for(int i=0;i<gameState.investments.length;i++)
		{
			Facility f=gameState.investments[i];
			if(f.state==3) 
			{
				if(f.minLevel==-1||f.counter<f.minLevel)
				{
					f.phase+=delta;				
					// The threshold is upkeep days in seconds. The *4/4 leaves it unchanged, so
					// upkeep 2 gives 172800.
					if(f.phase>=f.upkeep*24*60*60*4/4)
					{
						f.state=0;
						gameState.addRecord(new int[]{18,f.kind},0,null);
						f.counter++;
					}
				}
			}
		}
		for(int i=0;i<gameState.investments.length;i++)
		{
			Facility f=gameState.investments[i];
			if(f.state==2) 
			{
				// spawnCount is capped at timer so it never overshoots. Pinning it to timer-1
				// keeps the completion check below false until the blocking condition clears.
				f.spawnCount=GameScreen.min(f.spawnCount+delta,f.timer);
				if(f.spawnCount>=f.timer)
				{
					// hold the work one step short of completion while it cannot finish yet
					boolean complete=true;
					if(f.level==2)
					{
						if(gameState.getCurrentPort()==gameState.gameRecord.ints[42])
						{
							complete=false;
						}
					}else if(f.level==1)
					{
						complete=false;
					}else if(f.capacity==-1){
						if(gameState.isCurrentValid()||gameState.activeTexts.size()>0)
						{
							complete=false;
						}
					}
					if(!complete)
					{
						f.spawnCount=f.timer-1;
					}
				}
				if(f.spawnCount>=f.timer)
				{
					f.state=3;
					gameState.startStage(0,localizeFormat("『<co=008000><0></co>』が完了",f.name));
					String label=null;
					if(f.level==3)
					{
						label=gameState.getFacilityTrait(f).name;
					}
					if(f.capacity==-1)
					{
						gameState.gameRecord.ints[8]=(f.unlockLevel!=-1?f.unlockLevel:f.priority);
						EntityRecord record=new EntityRecord(gameState.findTableIndex(f.inputRates),0,50,-1,gameState.gameRecord.ints[8],label,null);
						gameState.activeLinks.addElement(record);
					}else{
						gameState.gameRecord.ints[8]=(f.unlockLevel!=-1?f.unlockLevel:f.priority);
						gameState.runScript(f.inputRates,true,label,null,0);
					}
					// phase resets only while the facility still has repeats left. Once counter
					// reaches minLevel it keeps its accumulated phase.
					if(f.minLevel==-1||f.counter<f.minLevel)
					{
						f.phase=0;
					}
				}
			}
		}
		if(oldMonth!=gameState.gameRecord.ints[1])
		{
			int upkeep=gameState.countPassengers();
			if(upkeep>0){
					gameState.spend(upkeep);
					gameState.addHistory(1,3,upkeep);
					gameState.startStage(0,localizeFormat("維持費が <0> ひかれました",formatYen(upkeep)));
			}
			for(int i=0;i<gameState.tileKinds.length;i++)
			{
				if(gameState.tileKinds[i]==null)
				{
					continue;
				}
				UnitDef def=gameState.tileKinds[i];
				// The net for the finished month is income minus per-unit cost times the sprites
				// of that type. Income then restarts at 0 for the new month.
				def.busyTime=def.idleTime-(def.costPerTurn*gameState.maps[0].spritesByType[i].size());
				def.idleTime=0;
			}
			for(int i=0;i<gameState.maps[0].sprites.size();i++)
			{
				game.unit.MapUnit unit=(game.unit.MapUnit)(gameState.maps[0].sprites.elementAt(i));
				unit.earned=unit.earnedTotal-unit.getDelay();
				unit.earnedTotal=0;
			}
			if(BitOps.testBits(gameState.gameRecord.ints[6],2))
			{
				Vector plainIds=new Vector();
				Vector flaggedIds=new Vector();
				for(int i=0;i<gameState.items.length;i++)
				{
					Item unit=gameState.items[i];
					if(!unit.hasFlag(8))
					{
						continue;
					}
					if(unit.fatigue==0||unit.statBase[1]==0)
					{
						continue;
					}
					unit.moveRange++;
					// Reaching the limit in skillIds[2] forces stock to 0, and the unit is left out
					// of both candidate lists this month.
					if(unit.moveRange==unit.skillIds[2]&&unit.stock>0)
					{
						unit.stock=0;
						continue;
					}
					if(unit.hasFlag(128))
					{
						flaggedIds.addElement(new Integer(i));
					}else{
						plainIds.addElement(new Integer(i));
					}
				}
					for(int i=0;i<plainIds.size();i++)
					{
						Item unit=gameState.items[((Integer)(plainIds.elementAt(i))).intValue()];
						int base=unit.skillIds[0];
						int range=gameState.gameRecord.ints[34];
						range=base+range;
						if(unit.moveRange>unit.skillIds[1]&&unit.stock==0)
						{				
							if(unit.hasFlag(64))
							{
								unit.stock=unit.skillIds[0];
							}else {
								int oddsKind=unit.skillIds[3];
								int chance=0;
								if(oddsKind==0)
								{
									chance=100;
								}else if(oddsKind==1){
									chance=30;
								}else if(oddsKind==2){
									chance=10;
								}
								// Odds depend on skillIds[3]: 0 means always, 1 means 30%, 2 means
								// 10%, and any other value means never. When ints[34] is 2, the
								// range shifts to 2..base+1 instead of 1..base+2.
								if(GameScreen.randomInt(100)<chance)
								{
									int low=1;
									if(gameState.gameRecord.ints[34]==2)
									{
										range--;
										low=2;
									}
									unit.stock=GameScreen.randomInt(range)+low;
								}
							}
							if(unit.stock>0)
							{
								unit.moveRange=0;
							}
						}
					}
					Vector due=new Vector();
					for(int i=0;i<plainIds.size();i++)
					{
						Item unit=gameState.items[((Integer)(plainIds.elementAt(i))).intValue()];
						if(unit.stock>0||unit.category!=2||unit.moveRange<unit.skillIds[1]+1)
						{
							continue;
						}
						due.addElement(plainIds.elementAt(i));
					}
					if(due.size()>0)
					{
						int[] dueIds=GameScreen.toIntArray(due);
						int swap=0;
						int other=0;
						for(int j=0;j<dueIds.length;j++)
						{
							// The shuffle comes first so that units with equal moveRange come out
							// of the stable bubble sort in random order. The sort is descending by
							// moveRange, and at most two units are set.
							other=GameScreen.randomInt(dueIds.length);
							if(j!=other)
							{
								swap=dueIds[other];
								dueIds[other]=dueIds[j];
								dueIds[j]=swap;			
							}
						}
						int temp=0;
						for(int j=0;j<dueIds.length-1;j++)
						{
							for(int k=dueIds.length-1;k>j;k--)
							{
								if(gameState.items[dueIds[k-1]].moveRange<gameState.items[dueIds[k]].moveRange)
								{
									temp=dueIds[k];
									dueIds[k]=dueIds[k-1];
									dueIds[k-1]=temp;
								}
							}
						}
						for(int j=0;j<2&&j<dueIds.length;j++)
						{
							gameState.items[dueIds[j]].stock=2;
							gameState.items[dueIds[j]].moveRange=0;
						}
					}
					Vector rolls=null;
					if(flaggedIds.size()>0)
					{
						// Up to 100 rounds are rolled, stopping once two results exist or one
						// result is at least 2. Because rolls accumulates across rounds, a unit can
						// appear more than once.
						for(int i=0;i<100;i++)
						{
							for(int j=0;j<flaggedIds.size();j++)
							{
								Item unit=gameState.items[((Integer)(flaggedIds.elementAt(j))).intValue()];
								int base=unit.skillIds[0];
								int low=1;
								int range=gameState.gameRecord.ints[34];
								range=base+range;
								if(unit.moveRange>unit.skillIds[1]&&unit.stock==0)
								{
									int oddsKind=unit.skillIds[3];
									int chance=0;
									if(oddsKind==0)
									{
										chance=100;
									}else if(oddsKind==1){
										chance=30;
									}else if(oddsKind==2){
										chance=10;
									}
									if(GameScreen.randomInt(100)<chance)
									{
										if(gameState.gameRecord.ints[34]==2)
										{
											range--;
											low++;
										}
										int value=GameScreen.randomInt(range)+low;
										if(rolls==null)
										{
											rolls=new Vector();
										}
										rolls.addElement(new int[]{unit.kind,value});
									}
								}
							}
							if(rolls!=null)
							{
								if(rolls.size()>=2||((int[])(rolls.firstElement()))[1]>=2){
									break;
								}
							}
						}
					}else{
						rolls=null;
					}
					if(rolls!=null)
					{
						// The number kept scales with the candidates: 2 normally, 3 from 4
						// candidates, and 4 from 7 candidates. Random entries are dropped until
						// that many remain.
						int keep=2;
						if(rolls.size()>=7)
						{
							keep=4;
						}else if(rolls.size()>=4)
						{
							keep=3;
						}
						keep=GameScreen.min(keep,rolls.size());
						while(keep<rolls.size())
						{
							rolls.removeElementAt(GameScreen.randomInt(rolls.size()));
						}
						for(int i=0;i<rolls.size();i++)
						{
							int[] roll=(int[])(rolls.elementAt(i));
							Item unit=gameState.items[roll[0]];
							unit.stock=roll[1];
							if(unit.stock>0)
							{
								unit.moveRange=0;
							}
						}
					}
				}
			}
			// Blank cells refresh on a day change or when the clock crosses noon (43200).
			if(oldDay!=gameState.gameRecord.ints[2]||(oldSecond<43200&&43200<=gameState.gameRecord.ints[3])){
				resetBlankCells();
		}
		if(gameState.isCurrentValid()){
		// ints[16] is a 0..40 meter that moves one step per call toward the current state.
		gameState.gameRecord.ints[16]=GameScreen.clampInt(gameState.gameRecord.ints[16]+1,0,40);
		}else{
		gameState.gameRecord.ints[16]=GameScreen.clampInt(gameState.gameRecord.ints[16]-1,0,40);
		}
		if(GameScreen.isNightTime(gameState.getClockSeconds())!=GameScreen.isNightTime(GameScreen.toClockSeconds(oldDay,oldSecond)))
		{
			if(gameState.isNightMode())
			{
			resetCache();
			}
		}
	}

	// Searches from the current floor downwards for the topmost unit at the given position.
	private Unit tileAt(int x,int y) {
		// Walks from the current floor down to the lowest floor and returns the first hit. Units
		// of type 109 are always skipped, and below the current floor hidden units are skipped
		// too, so only the current floor can return a hidden unit.
		for (int floor=gameState.gameRecord.ints[37] ; floor>=gameState.maps[0].getDefaultLayer() ; floor--) {
			TileMap map = gameState.maps[0];
			// The floor offset is added to y so that the same screen point maps to the matching
			// tile on each floor.
			int[] pos = map.toIsoCoords(x, TileMap.toPixels(floor) + y);
			if (map.isInLayer(floor,pos[0],pos[1])) {
				Unit tile = map.layers[floor].tiles[pos[1]][pos[0]];
				if(tile !=null && tile.getTypeId()!=109 && (floor>=gameState.gameRecord.ints[37] || !tile.isIdle()) ) return tile;
			}
		}
		return null;
	}

	private boolean tryAction(int action) {
		return preparePlacement(action, false, null);
	}

	private static String placementErrorMessage(int code) {
		return code == 1 ? "\u305d\u3053\u306b\u306f\u5efa\u3066\u3089\u308c\u307e\u305b\u3093"
				: code == 2 ? "\u305d\u3053\u306b\u306f\u307e\u3060\u5efa\u3066\u3089\u308c\u307e\u305b\u3093"
				: code == 3 ? "\u4e0a\u306e\u968e\u306e\u7a7a\u9593\u304c\u8db3\u308a\u307e\u305b\u3093"
				: code == 4 ? "\u98fe\u308b\u306b\u306f\u58c1\u304c\u5fc5\u8981\u3067\u3059"
				: code == 5 ? "\u5c4b\u4e0a\u306b\u306f\u4f5c\u308c\u307e\u305b\u3093"
				: code == 6 ? "\u5c4b\u5916\u306b\u306f\u4f5c\u308c\u307e\u305b\u3093"
				: code == 7 ? "\u65bd\u8a2d\u3068\u91cd\u306a\u3063\u3066\u3044\u307e\u3059"
				: code == 8 ? "\u58c1\u3068\u91cd\u306a\u3063\u3066\u3044\u307e\u3059"
				: code == 9 ? "\u540c\u3058\u5834\u6240\u306b\u914d\u7f6e\u66ff\u3048\u306f\u51fa\u6765\u307e\u305b\u3093"
				: "";
	}

	private void centerCursor(int x,int y) {
		TileMap map=gameState.maps[0];
		int right=map.minX+map.maxX;
		int bottom=map.minY+map.maxY;
		// The horizontal scroll is clamped so the view stays between the map's left and right
		// edges.
		scrollX = GameScreen.clampInt(x, map.minX, right-getViewWidth());
		scrollY = GameScreen.maxOf(y, map.minY);
		// The minimum is applied after the maximum. If the view is taller than the map, the bottom
		// limit wins and scrollY can end up above the map top.
		scrollY = GameScreen.min(scrollY, bottom-getViewHeight());
		// Stores the centre of the view in map coordinates, for use as the stored cursor position.
		gameState.gameRecord.ints[4]=scrollX+getViewWidth()/2;
		gameState.gameRecord.ints[5]=scrollY+getViewHeight()/2;
	}

	private int areaBuildCost(int typeIndex) {
		int[] range=computeVisibleRange();
		int cost;
		// A null visible range counts as an empty footprint, giving 0.
		if(range!=null) {
			cost=0;
			for(int j=0;j<range[3];j++) {
				for(int i=0;i<range[2];i++) {
					int x=range[0] + i;			
					int y=range[1] + j;			
					// Each visible cell where the type can be placed adds the type's full price once.
					cost=canPlace(gameState.tileKinds[typeIndex].kind,selectedFloor,x,y)? gameState.tileKinds[typeIndex].price + cost : cost;
				}
			}
		} else {
			cost=0;
		}
		return cost;
	}

	private int areaRemovalCost(int typeId) {
		Unit[][] cells = gameState.maps[0].getLayerTiles(selectedFloor);
		int[] range=computeVisibleRange();
		int cost;
		if(range!=null) {
			cost=0;
			for(int j=0;j<range[3];j++) {
				for(int i=0;i<range[2];i++) {
					int x=range[0] + i;			
					Unit cell = cells[range[1] + j][x];
					// Adds the unit amount for every visible cell on the current floor that holds
					// a unit of the given type.
					cost= cell!=null && cell.getTypeId()==typeId ? cost+cell.getRemovalCost() : cost;
				}
			}
		} else {
			cost=0;
		}
		return cost;
	}

	private void setZoom(int val) {
		// Zoom is kept between zoomLimit() and 200.
		zoomRange[0] = zoomLimit();
		zoomRange[1] = 200;
		int zoom = GameScreen.clampInt(val, zoomRange[0], zoomRange[1]);
		if(zoom != scale) {
			int beforeWidth = getViewWidth();
			int beforeHeight = getViewHeight();
			scale = zoom;
			// Shifts the scroll by half the change in view size so the centre stays put. For
			// example, if the view width grows from 100 to 120, scrollX moves left by 10.
			centerCursor(scrollX - (getViewWidth()-beforeWidth) / 2,
					scrollY - (getViewHeight() - beforeHeight) / 2) ;
			// The cache is cleared only when the zoom really changed.
			resetCache();
		}
	}

	private void processPendingActions() {
		// Each call handles at most one queued event. The exception is action 2, which only sets
		// the pause flag and moves straight on to the next entry. An unknown action breaks out
		// without removing its entry, so it stays at the head of the queue.
		while(eventList.size()>0) {
			int[] entry;
			if(eventList.size()==0) {
				entry=null;
			} else {
				entry = (int[])eventList.firstElement();
			}
			int action=entry[0];			
			if(action==1) {
				checkAction(FacilityPanel.ofIndex(entry[1]));
			} else if(action==0) {
				gameState.startStoryEvent(entry[1], gameState.gameRecord.strings[0], null);
			} else if(action==2) {
				paused = entry[1]==1;
				eventList.removeElementAt(0);
				continue;
			} else if(action==3) {
				// A type 3 entry whose second value is not 0 is still removed without doing
				// anything.
				if(entry[1]==0) startScenario(gameState.investments[entry[2]], false);
			} else {
				break;
			}
			eventList.removeElementAt(0);
			break;
		}
	}

	private boolean updateCursor() {
		return moveCamera(true);
	}

	private void drawDateClock() {
		Canvas c = input.lock(gameState.mainCanvas);

		Font font = c.getFont();
		Image clockImage =gameState.commonSprites.images[gameState.commonSprites.sprites[5].getFrameData(0,0)[1]];
		int panel = 100;
		// A third digit in the year needs a wider panel, so the background is redrawn
		if(LocaleStrings.isJapanese() && drawnYear != gameState.gameRecord.ints[0]
				&& drawnYear+1 < panel
				&& panel <= gameState.gameRecord.ints[0]+1) {
			drawnYear = -1;
			drawnMonth= -1;
			drawnHour= -1;
			drawnMoney = -1;
			drawnSeason = -1;
			
			c.setColor(Canvas.rgb(0,0,0));
			c.clearRect(0,0,gameState.headerImage.getWidth(),gameState.headerImage.getHeight());
			int[] clockFrame=gameState.commonSprites.sprites[5].getFrameData(0,0);
			c.drawRegion(clockImage,0,0,0,0,26,clockFrame[5]);
			int step;
			// Tiles the middle slice of the clock frame across the panel width, then draws the
			// two-pixel right edge.
			for(int x=26;x<mainPanel.getWidth();x+=step) {
				step=GameScreen.clampInt(clockFrame[4]-2-26,1,mainPanel.getWidth()-x);
				c.drawRegion(clockImage,x,0,26,0,step,clockFrame[5]);
			}
			c.drawRegion(clockImage,mainPanel.getWidth()-2,0,clockFrame[4]-2,0,2,clockFrame[5]);
		}
		int shift =0;
		// Outside localized mode, a three-digit year moves the fields to its right along by 10
		// pixels.
		if(LocaleStrings.isJapanese() && panel <= gameState.gameRecord.ints[0]+1) {
			shift=10;
		}
		if(drawnYear != gameState.gameRecord.ints[0]) {
			if(!LocaleStrings.isJapanese()) {
				c.drawRegion(clockImage,26,7,26,7,36,12);
				gameState.commonSprites.sprites[25].draw(c,25+24,7,gameState.commonSprites.images,0);
				gameState.drawNumberFormatted(c, 24, "", gameState.gameRecord.ints[0]+1, "", 46, 7, 0, 4);
			} else {
				c.drawRegion(clockImage,40+shift,7,40+shift,7,36,12);
				gameState.commonSprites.sprites[25].draw(c,28,7,gameState.commonSprites.images,0);
				gameState.drawNumberString(c, 24, String.valueOf(gameState.gameRecord.ints[0]+1), 60+shift, 7, 0, 4);
			}
			drawnYear = gameState.gameRecord.ints[0];
		}
		if(drawnMonth != gameState.gameRecord.ints[1]) {
			if(!LocaleStrings.isJapanese()) {
				c.drawRegion(clockImage,62,7,62,7,34,12);
				gameState.commonSprites.sprites[25].draw(c,58+25,7,gameState.commonSprites.images,1);
				gameState.drawNumberFormatted(c, 24, "", gameState.gameRecord.ints[1]+1, "", 80, 7, 0, 4);
			} else {
				c.drawRegion(clockImage,80+shift,7,80+shift,7,34,12);
				gameState.commonSprites.sprites[25].draw(c,66+shift,7,gameState.commonSprites.images,1);
				gameState.drawNumberString(c, 24, String.valueOf(gameState.gameRecord.ints[1]+1), 98+shift, 7, 0, 4);
			}
			drawnMonth = gameState.gameRecord.ints[1];
		}
		int time = gameState.getClockSeconds();
		int hourNew = time/3600;
		// Only repaints when the hour changes. For example, time 50400 gives hour 14, the
		// afternoon frame (time is 43200 or more), and shows 14 % 12 = 2.
		if(drawnHour != hourNew) {
			c.drawRegion(clockImage,100+shift,3,100+shift,3,35,18);
			int halfDay = time <43200 ? 0 : 1 ;
			gameState.commonSprites.sprites[27].draw(c,100+shift,3,gameState.commonSprites.images,halfDay);
			gameState.drawNumberFormatted(c, 29, "", hourNew%12, "", 115+shift, 12, 0, 4);
			gameState.drawStringCentered(c, 29, "00", 119+shift,12);
			gameState.commonSprites.sprites[29].draw(c,115+shift,12,gameState.commonSprites.images,10);
			drawnHour = hourNew;
		}
		// Integer.MAX_VALUE means no season slide is running, so the icon is drawn only when the
		// season changes.
		if(seasonSlideFrame == Integer.MAX_VALUE){
			int season = GameScreen.monthToSeason(gameState.gameRecord.ints[1]);
			if(gameState.isCurrentValid()) {
				season=4;
			}
			if(drawnSeason!=season) {
				gameState.commonSprites.sprites[37].draw(c,1,0,gameState.commonSprites.images,season);
				drawnSeason=season;
			}
		} else {
			// Slides the season icon in over a few frames
			boolean valid = gameState.isCurrentValid();
			int[] seasons = new int[] {valid? 4: GameScreen.monthToSeason(gameState.gameRecord.ints[1]),valid?GameScreen.monthToSeason(gameState.gameRecord.ints[1]):4};
			c.pushClip(1,1,24,21);
			seasonSlideFrame++;
			// Eases the position from 0 to 24 over 15 frames. The old icon slides out above while
			// the new one slides in.
			int pos = Interpolation.interpolate(0,24,15,seasonSlideFrame,50);
			gameState.commonSprites.sprites[37].draw(c,1,pos-24,gameState.commonSprites.images,seasons[0]);
			gameState.commonSprites.sprites[37].draw(c,1,pos,gameState.commonSprites.images,seasons[1]);
			if(seasonSlideFrame >= 15) {
				seasonSlideFrame = Integer.MAX_VALUE;
			}
			c.popClip();
			// Clearing drawnSeason forces the static icon to redraw once the slide ends.
			drawnSeason = -1;
		}
		// Money is redrawn only when its value changes. Negative amounts are drawn in red.
		if(drawnMoney != gameState.gameRecord.longs[0]){
			c.drawRegion(clockImage, mainPanel.getWidth()-5-panel+shift,5,135,5,panel-shift,14);
			if(gameState.gameRecord.longs[0]>=0) {
				c.setColor(Canvas.rgb(255,255,255));
			} else {
				c.setColor(Canvas.rgb(255,0,0));
			}
			String moneyText = formatYen(gameState.gameRecord.longs[0]);
			c.drawString(moneyText, mainPanel.getWidth()-8-font.stringWidth(moneyText), 6);
			drawnMoney = gameState.gameRecord.longs[0];
		}
		input.unlock(c);
	}

	private void drawBottomBar() {
		boolean empty=true;
		for(int i=0;i<gameState.activeSlots.length;i++) {
			// The bar is hidden only when every active slot is -1.
			empty = gameState.activeSlots[i]==-1 && empty;
		}
		if(!empty) {
			Canvas c = input.lock(gameState.mainCanvas);

			int margin=mainPanel.getMargin();
			int barWidth=GameScreen.maxOf(mainPanel.getWidth(),mainPanel.getMargin()*2+240);
			c = gameState.beginOffscreen(c);
			int state=gameState.gameRecord.ints[45];
			// True in every state except 0, and except state 1 once the counter in value 43
			// reaches 100.
			boolean inPort = state!=0 && (state!=1 || gameState.gameRecord.ints[43]<100);
			int currentTarget = gameState.gameRecord.ints[42];
			// In state 0, the next port is shown instead of the stored target.
			if(state==0) currentTarget=gameState.getNextPort();
			boolean targetIsCurrentPort = currentTarget==gameState.getCurrentPort();
			String status=null;
			if(inPort) {
				if(state==1) status="入港中";
				if(state==3) {
					int waitingCount=0;
					MapUnit caravan = gameState.maps[1].findSpriteById(137,1);
					if(caravan !=null) {
						Vector guests=gameState.maps[1].effectsByLayer[1];
						for(int i=0;i<guests.size();i++) {
							BattleUnit passenger=(BattleUnit)guests.elementAt(i);
							// Counts passengers in state 5 that have a target. These counts also
							// trigger story events 236 and 239 once, at 8 and 16 passengers.
							if(passenger.state==5 && passenger.targetId!=-1) {
								waitingCount++;
							}
						}
						if(waitingCount>=8 && BitOps.testBits(gameState.gameRecord.ints[6],4) && !gameState.hasEventRun(236)) {
							gameState.startStoryEvent(236,null,null);
						}
						if(waitingCount>=16 && gameState.gameRecord.ints[80]==1 && !gameState.hasEventRun(239)) {
							gameState.startStoryEvent(239,null,null);
						}
						
					}
					if(waitingCount==0) {
						status="乗船の受付中";
					} else {
						status=localizeFormat("乗船 <0>人待ち",StringUtil.pad(String.valueOf(waitingCount),2));
					}
				}
				if(state==5 || state==6) status="出港中";
			}

			// Redraw only when the shown state changed
			if(targetIsCurrentPort != this.drawnTargetIsCurrent || inPort != this.drawnInPort || currentTarget != drawnTarget || this.lastStatusText != status) {
				this.drawnTargetIsCurrent = targetIsCurrentPort;
				this.drawnInPort=inPort;
				drawnTarget=currentTarget;
				lastStatusText=status;
				// Scales the layout against a 240-pixel design width. For example, a bar width of 480
				// with no margin gives a scale of 2.
				float zoom=(barWidth-margin*2)/240f;
				c.setColor(Canvas.rgb(0,4,43));
				c.fillRect(0,mainPanel.getHeight()-22,240*zoom-1,21);
				if(inPort) {
					GameScreen.drawTileSetSimple(c,(int)(37*zoom)+margin,mainPanel.getHeight()-22, gameState.gameSprites.sprites[125],targetIsCurrentPort ?0:1,barWidth-margin*2-(int)(37*zoom ),-1);
				} else {
					GameScreen.drawTileSetSimple(c,(int)(117*zoom)+margin,mainPanel.getHeight()-22,   gameState.gameSprites.sprites[126],targetIsCurrentPort ?0:1,barWidth-margin*2-(int)(117*zoom ),-1);
                }
				float x=margin+1;
				float y=mainPanel.getHeight()-22+1;
				float width=116*zoom;
				// The left info block is narrower in the docked states, which leaves room for the
				// status area.
				if(inPort) width=36*zoom;
				c.pushClip(x,y,width,20);
				int current = gameState.isCurrentValid() ? 1 : 0;
				GameScreen.drawTileSetSimple(c, (int)x, (int)y,  gameState.gameSprites.sprites[103],  current ,(int)width,-1);
				c.popClip();
				if(inPort) {
					x=x+width+1;
					y=mainPanel.getHeight()-22;
					float textX;
					if(status==null) {
						c.setColor(Canvas.rgb(255,255,255));
						if(targetIsCurrentPort)
							gameState.gameSprites.draw(c,x+4*zoom ,y+5,128,0);
						else
							gameState.gameSprites.draw(c,x+4*zoom ,y+5,128,1);
						textX=x+36*zoom;
						if(currentTarget  !=-1) {
							c.setColor(Canvas.rgb(255,255,255));
							c.drawOutlinedString(TextFormatter.parse("10,,+1"),gameState.ports[currentTarget].name,25*zoom+textX,6+y,Canvas.rgb(60,100,200),2);
						}
					} else {
						textX=x+36*zoom;
						c.setColor(Canvas.rgb(30,30,30));
						c.drawOutlinedString(TextFormatter.parse("10,,+1"),status,textX+11*zoom,y+6,Canvas.rgb(200,200,200),2);
					}
					if(targetIsCurrentPort) {
						int nShip=0;
						for(int i=0;i<gameState.activeSlots.length;i++) {
							if(gameState.activeSlots[i]!=-1) nShip++;
						}
						textX+=64*zoom;
						// Draws a separator before every occupied slot except the first. With
						// three or more ships the separator frame changes and the extra spacing is
						// dropped.
						for(int i=0;i<gameState.activeSlots.length;i++) {
							if(gameState.activeSlots[i] !=-1) {
								if(i!=0) {
									gameState.gameSprites.draw(c,textX,y+8,131,nShip>=3 ? 1 : 0);
									textX+=11*zoom;
									if(nShip<3) textX+=4*zoom;
								}
								gameState.commonSprites.draw(c, textX,y+2,101,gameState.ports[gameState.activeSlots[i]].kind);
								textX+=26*zoom;
								if(nShip<3) textX+=2*zoom;
							}
						}
					} else {
						float gaugeWidth=gameState.gameSprites.sprites[130].getFrameData(0,0)[4]*zoom ;
						GameScreen.drawTileSetSimple(c,(int)(margin+170*zoom-3*zoom),(int)(15+y-2),  gameState.gameSprites.sprites[130],  0 ,(int)gaugeWidth,-1);
                    }
				} else {
					x = x + width + 1 * zoom;
					y = mainPanel.getHeight() - 22;
					c.setColor(Canvas.rgb(255, 255, 255));
					// The port marker frame shows whether the target is the currently selected
					// one.
					if (currentTarget == gameState.getCurrentPort()) {
						gameState.gameSprites.draw(c,x + 4 * zoom, y + 6, 128, 0);
					} else {
						gameState.gameSprites.draw(c,x + 4 * zoom, y + 6, 128, 1);
					}
					gameState.gameSprites.draw(c,x,y+1,129,0);
					float textX=x+36*zoom;
					if(currentTarget  !=-1) {
						c.setColor(Canvas.rgb(255,255,255));
						c.drawOutlinedString(TextFormatter.parse("10,-7,+1"),gameState.ports[currentTarget].name,textX+33*zoom,6+y,Canvas.rgb(60,100,200),2);
						gameState.commonSprites.draw(c,barWidth-margin-26*zoom-2*zoom,y+2,101,gameState.ports[currentTarget].kind);
                	}
				}
				c = gameState.endOffscreen(c,30);
				input.unlock(c);
	
			}
		}
	}

    // Shifts the cached background by the scroll since the last call and returns the screen
    // rectangles that still have to be redrawn; null when the tiled background has not moved.
    private int[][] computeDirtyRects() {
        Canvas canvas = this.input.lock(this.overlayCanvas);
        boolean tiled = this.gameState.gameRecord.ints[10] == 1;
        if (this.gameState.needsRefresh()) {
            this.gameState.initInfoPanel();
        }
        // A change of view height that brings the board to at least 240 pixels tall (24-pixel top
        // bar included) marks the scroll cache invalid, so the next pass repaints the whole board.
        if (this.cachedViewHeight != viewHeight && viewHeight + 24 >= 240) {
            this.cachedScrollX = Integer.MAX_VALUE;
        }

        this.cachedViewHeight = viewHeight;
        int savedWidth = viewWidth;
        int savedHeight = viewHeight;
        int[][] rects;
        try {
            viewWidth = this.getViewWidth();
            viewHeight = this.getViewHeight();
            if (tiled) {
                int season = this.gameState.gameRecord.ints[38] / 100;
                // Maps season values 0..4 to background indexes 0,1,2,1,0, so season 3 reuses
                // index 1 and season 4 reuses index 0.
                int seasonIndex = season >= 3 ? 4 - season : season;
                int backgroundIndex = this.gameState.gameRecord.ints[10] == 0 ? 0 : seasonIndex;
                int drift = this.gameState.gameRecord.ints[39];
                int shift = this.gameState.gameRecord.ints[44] + this.gameState.gameRecord.ints[56];
                Image tile = this.gameState.routeSlots[backgroundIndex];
                // The 40000 bias keeps the dividend positive, so % stays in 0..43 for the 44-pixel
                // tile width. The same holds for the 22-pixel height below.
                int offsetX = (40000 + drift * 2 + shift * 2 - this.scrollX * 2) / 2 % 44;
                int offsetY = (drift + 40000 - shift + this.scrollY * 2) / 2 % 22;
                int startX = offsetX - 44;
                // Tiling starts one tile above and to the left of the origin, so partial tiles
                // cover the top and left edges.
                for (int y = 24 - offsetY; y < 24 + this.getViewHeight(); y += tile.getHeight()) {
                    for (int x = startX; x < this.getViewWidth(); x += tile.getWidth()) {
                        int[] clip = this.gameState.computeClip(0, 24, viewWidth, viewHeight, x, y, tile.getWidth(), tile.getHeight());
                        if (clip[2] > 0 && clip[3] > 0) {
                            canvas.drawRegion(tile, clip[0], clip[1], clip[0] - x, clip[1] - y, clip[2], clip[3]);
                        }
                    }
                }

                // Scroll unchanged since the last pass: the tiles were redrawn above but no board
                // rectangle is dirty, so null is returned and the cached scroll stays as it is.
                if (this.cachedScrollX == this.scrollX && this.cachedScrollY == this.scrollY) {
                    return null;
                }

                canvas = this.gameState.bufferCanvas;
                // Integer.MAX_VALUE in cachedScrollX is the "no valid cache" marker; the whole area
                // below the 24-pixel bar is dirty.
                if (this.cachedScrollX == Integer.MAX_VALUE) {
                    rects = new int[][]{{0, 24, viewWidth, viewHeight}};
                    this.gameState.bufferImage.clear(0, 0, 0, 0);
                } else {
                    // dx and dy are the old scroll minus the new one. For example, scrolling right
                    // by 5 gives dx = -5, so the kept image lands at destX 5 and a 5-pixel strip
                    // at the right edge must be redrawn.
                    int dx = this.cachedScrollX - this.scrollX;
                    int dy = this.cachedScrollY - this.scrollY;
                    int absX = Math.abs(dx);
                    int absY = Math.abs(dy);
                    int destX = 0;
                    int destY = 24;
                    int width = viewWidth - absX;
                    if (dx < 0) {
                        destX = absX;
                    }

                    int height = viewHeight - absY;
                    if (dy < 0) {
                        destY = absY + 24;
                    }

                    // A negative width or height means the scroll moved farther than the view, so
                    // nothing can be kept and the full board is redrawn.
                    if (width >= 0 && height >= 0) {
                        Image spareFrame = this.gameState.workImage;
                        Canvas spareCanvas = this.gameState.workCanvas;
                        Image frontFrame = this.gameState.bufferImage;
                        Canvas frontCanvas = this.gameState.bufferCanvas;
                        // The kept area is copied into the spare buffer, and the front and spare
                        // frame/canvas pairs are then swapped. The copy never reads from and
                        // writes to the same surface.
                        spareFrame.clear(0, 0, 0, 0);
                        spareCanvas.drawRegion(frontFrame, destX + dx, destY + dy, destX, destY, width, height);
                        // After the swap, bufferImage/bufferCanvas always name the current front frame
                        // and canvas, and workImage/workCanvas name the spare pair.
                        this.gameState.bufferImage = spareFrame;
                        this.gameState.bufferCanvas = spareCanvas;
                        this.gameState.workImage = frontFrame;
                        this.gameState.workCanvas = frontCanvas;
                        canvas = this.gameState.bufferCanvas;
                        Vector vector = new Vector();
                        // There is at most one vertical strip and one horizontal strip, and either
                        // may be absent. A diagonal scroll yields two rectangles that overlap in a
                        // corner.
                        if (dx < 0) {
                            vector.addElement(new int[]{viewWidth - absX, 24, absX, viewHeight});
                        } else if (dx > 0) {
                            vector.addElement(new int[]{0, 24, absX, viewHeight});
                        }

                        if (dy < 0) {
                            vector.addElement(new int[]{0, viewHeight + 24 - absY, viewWidth, absY});
                        } else if (dy > 0) {
                            vector.addElement(new int[]{0, 24, viewWidth, absY});
                        }

                        rects = new int[vector.size()][];
                        for (int index = 0; index < vector.size(); ++index) {
                            rects[index] = (int[]) vector.elementAt(index);
                        }
                    } else {
                        rects = new int[][]{{0, 24, viewWidth, viewHeight}};
                    }
                }
            } else {
                if (this.cachedScrollX == Integer.MAX_VALUE) {
                    rects = new int[][]{{0, 24, viewWidth, viewHeight}};
                } else {
                    int dx = this.cachedScrollX - this.scrollX;
                    int dy = this.cachedScrollY - this.scrollY;
                    int absX = Math.abs(dx);
                    int absY = Math.abs(dy);
                    int destX = 0;
                    int destY = 24;
                    int width = viewWidth - absX;
                    if (dx < 0) {
                        destX = absX;
                    }

                    int height = viewHeight - absY;
                    if (dy < 0) {
                        destY = absY + 24;
                    }

                    if (width >= 0 && height >= 0) {
                        // Copying in place is skipped when nothing moved; the dirty list is then
                        // empty.
                        if (dx != 0 || dy != 0) {
                            canvas.copyArea(destX, destY, width, height, dx, dy);
                        }

                        Vector vector = new Vector();
                        if (dx < 0) {
                            vector.addElement(new int[]{viewWidth - absX, 24, absX, viewHeight});
                        } else if (dx > 0) {
                            vector.addElement(new int[]{0, 24, absX, viewHeight});
                        }

                        if (dy < 0) {
                            vector.addElement(new int[]{0, viewHeight + 24 - absY, viewWidth, absY});
                        } else if (dy > 0) {
                            vector.addElement(new int[]{0, 24, viewWidth, absY});
                        }

                        rects = new int[vector.size()][];
                        for (int index = 0; index < vector.size(); ++index) {
                            rects[index] = (int[]) vector.elementAt(index);
                        }
                    } else {
                        rects = new int[][]{{0, 24, viewWidth, viewHeight}};
                    }
                }

                // Without tiling, dirty strips are filled with the background colour so the caller
                // can draw over a blank area.
                canvas.setColor(this.gameState.getBackgroundColor());
                for (int index = 0; index < rects.length; ++index) {
                    canvas.fillRect(rects[index][0], rects[index][1], rects[index][2], rects[index][3]);
                }
            }

            // The scroll is stored only after a successful pass, so an exception leaves the cache
            // stale and the next call redraws from the old position.
            this.cachedScrollX = this.scrollX;
            this.cachedScrollY = this.scrollY;
        } finally {
            // viewWidth and viewHeight are static and briefly hold this scene's size; they are
            // always restored, even on an early return or an exception.
            this.input.unlock(canvas);
            viewWidth = savedWidth;
            viewHeight = savedHeight;
        }

        return rects;
    }

    /**
     * Returns {left, top, width, height} in cells, covering the anchor cell and the cursor cell,
     * or null when no anchor row is set (-1). The returned array is the shared rangeRect and is
     * overwritten on the next call.
     */
    private int[] computeVisibleRange() {
        int[] range;
        if (this.selectedRow == -1) {
            range = null;
        } else {
            Unit[][] grid = this.gameState.maps[0].getLayerTiles(this.selectedFloor);
            int fromColumn = this.selectedColumn;
            int fromRow = this.selectedRow;
            int cursorX = this.gameState.gameRecord.ints[4];
            int cursorY = this.gameState.gameRecord.ints[5];
            int layerY = cursorY + TileMap.toPixels(this.selectedFloor);
            int[] cell = this.gameState.maps[0].toIsoCoords(cursorX, layerY);
            // The cursor cell is clamped into the grid, so a cursor off the map still gives a
            // range inside it.
            int column = GameScreen.clampInt(cell[0], 0, grid[0].length - 1);
            int row = GameScreen.clampInt(cell[1], 0, grid.length - 1);
            int left;
            if (fromColumn < column) {
                left = fromColumn;
            } else {
                left = column;
            }

            int top;
            if (fromRow < row) {
                top = fromRow;
            } else {
                top = row;
            }

            int right = fromColumn >= column ? fromColumn : column;
            int bottom = fromRow >= row ? fromRow : row;
            this.rangeRect[0] = left;
            this.rangeRect[1] = top;
            // Both ends are inclusive, hence +1. Anchor and cursor in the same cell give a 1x1
            // range.
            this.rangeRect[2] = right - left + 1;
            this.rangeRect[3] = bottom - top + 1;
            range = this.rangeRect;
        }

        return range;
    }

    private void refreshInfo() {
        if (this.mode != 3 && this.selectedType != -1 && this.gameState.tileKinds[this.selectedType].stateChanged) {
            this.gameState.tileKinds[this.selectedType].stateChanged = false;
        }

    }

    private Unit cursorTile() {
        return this.tileAt(this.gameState.gameRecord.ints[4], this.gameState.gameRecord.ints[5]);
    }

    // Units whose border cells hold no linked slot are switched to the removal state.
    private void resetBlankCells() {
        MapUnit[] units = this.gameState.maps[0].getSpritesOfType(32768);

        for (int index = 0; index < units.length; ++index) {
            MapUnit unit = units[index];
            if (unit.isBuilding() && unit.type.hasFlag(1024)) {
                int row = 0;
                boolean linked;

                search:
                while (true) {
                    if (row >= unit.tiles.length) {
                        linked = false;
                        break;
                    }

                    for (int column = 0; column < unit.tiles[row].length; ++column) {
                        // Interior cells are skipped; only the first and last rows and the first
                        // and last columns are tested.
                        if (row <= 0 || row >= unit.tiles.length - 1 || column <= 0 || column >= unit.tiles[row].length - 1) {
                            Unit cell = unit.tiles[row][column];
                            if (cell != null) {
                                for (int slot = 0; slot < cell.moveScores[0].length; ++slot) {
                                    if (cell.moveScores[0][slot] >= 0) {
                                        linked = true;
                                        break search;
                                    }
                                }
                            }
                        }
                    }

                    ++row;
                }

                if (!linked) {
                    // State 6 with a 40-tick timer begins removal. The owner is notified so it can
                    // react to the state change.
                    units[index].pendingKind = 6;
                    units[index].pendingLimit = 40;
                    units[index].pendingCount = 0;
                    units[index].board.updateSpriteList(units[index]);
                }
            }
        }

    }

    /**
     * Wider screens get a higher minimum zoom (75 instead of 60).
     */
    private int zoomLimit() {
        return this.mainPanel.getWidth() > 240 ? 75 : 60;
    }

    /**
     * Picks the visible, active unit on row 1 whose 22x34 hit box contains the cursor. Among
     * overlapping boxes, the one whose centre, 15 pixels above its position, is closest to the
     * cursor wins.
     */
    private BattleUnit findNearestSprite() {
        int cursorX = this.gameState.gameRecord.ints[4];
        int cursorY = this.gameState.gameRecord.ints[5];
        BattleUnit nearest = null;
        int bestDistance = Integer.MAX_VALUE;

        for (int index = 0; index < this.gameState.maps[0].effects.size(); ++index) {
            BattleUnit candidate = (BattleUnit) this.gameState.maps[0].effects.elementAt(index);
            if (candidate.listLayer == 1 && !candidate.hasFlag(512) && candidate.visible) {
                int[] command = candidate.commandBuffer[0];
                int left = command[5] - candidate.scrollX - 11;
                int top = command[6] - candidate.scrollY - 34;
                boolean inside = left < cursorX && cursorX < left + 22 && top < cursorY && cursorY < top + 34;
                if (inside && candidate.isActive()) {
                    int dx = (int) (candidate.posX - cursorX);
                    int dy = (int) (candidate.posY - 15.0F - cursorY);
                    // The squared distance is enough for ordering and avoids a square root.
                    int distance = dx * dx + dy * dy;
                    if (distance < bestDistance) {
                        nearest = candidate;
                        bestDistance = distance;
                    }
                }
            }
        }

        return nearest;
    }

    private Unit currentTile() {
        return this.cursorTile();
    }

    public final SpriteBank spriteFor(UnitDef def) {
        // Definition ids below 1000 use the main sprite bank; all others use the extra bank.
        return def.id < 1000 ? this.gameState.chipSprites : this.gameState.hullSprites;
    }

    public final void setState(int newMode) {
        // The room choice (mode 7) stands on the loop as a scene of its own: choosing or leaving
        // takes it off again (gameLoop.remove) and leaves the map where it was.
        if (newMode == 7 && this.mode != 7) {
            this.gameLoop.push(this);
        }
        // Entering mode 6 remembers the previous mode in menuAction and drops all selection and
        // hover state before the dialog is shown.
        if (newMode == 6) {
            this.menuAction = this.mode;
            this.selectedUnit = null;
            this.hasTarget = false;
            this.focusUnit = null;
            this.hoverTile = null;
            this.gameState.closeWindow(100);
            this.gameState.showDialog(0,
                    "\u4e0a\u4e0b\uff77\uff70\u3067\u968e\u5c64\u5909\u66f4\u3000\u3000\u5de6\u53f3\uff77\uff70\u3067\u623b\u308b",
                    100, 10, 1728000, 0);
        }

        // Leaving mode 6 removes its dialog effects. This check runs against the old mode, before
        // the update at the end.
        if (this.mode == 6) {
            this.gameState.closeWindow(100);
        }

        // Mode 9 saves the top layer and cursor, then centres the board's projected bounding box
        // horizontally at x 120 and aligns its bottom to y 180.
        if (newMode == 9) {
            this.viewLayer = this.gameState.gameRecord.ints[37];
            this.savedCursorX = this.gameState.gameRecord.ints[4];
            this.savedCursorY = this.gameState.gameRecord.ints[5];
            StageGrid grid = this.gameState.maps[0].layers[this.gameState.maps[0].getBaseLayer()];
            int[] start = new int[]{2, grid.tiles.length - 2 - 1};
            int[] origin = new int[]{2, 2};
            int[] end = new int[]{grid.tiles[0].length - 1 - 1, 2};
            // start is moved halfway toward end along x, so the bottom extent is measured at the
            // middle of the lower edge.
            start[0] += (end[0] - start[0]) / 2;
            int left = GameScreen.scaleDelta(start[0], start[1], 6);
            int right = GameScreen.scaleDelta(end[0], end[1], 6) + 11;
            int top = GameScreen.scaledSum(origin[0], origin[1], 3);
            int bottom = GameScreen.scaledSum(start[0], start[1], 3) + 6;
            this.boardOffsetX = 120 - (right - left) / 2 - left;
            this.boardOffsetY = 180 - (bottom - top) - top;
        }

        if (newMode == 8) {
            this.history.clear();
            this.cameraInertia.set(0.0F, 0.0F, 0.0F);
            this.scrolling = false;
            this.cursorGrabbed = false;
            this.tileSelected = false;
            this.tapPending = false;
            this.holdFrames = 0;
        }

        // Indexed directly by mode, so newMode must be within 0..9. Every entry is present, so the
        // null check never skips.
        int[] labelIds = MODE_LABELS[newMode];
        if (labelIds != null) {
            int first = labelIds[0];
            int second = labelIds[1];
            if (newMode == 7) {
                if (this.pendingFacility != null) {
                    second = 3;
                } else if (this.gameState.awardRanks[this.gameState.phase] >= 10) {
                    second = 21;
                }
            }

            this.setLabels(GameScreen.labels[first], GameScreen.labels[second]);
        }

        this.stateTicks = 0;
        this.tileSelected = false;
        this.pendingPanel = null;
        this.mode = newMode;
    }

    public final void setCursor(int x, int y) {
        TileMap map = this.gameState.maps[0];
        int right = map.minX + map.maxX;
        int bottom = map.minY + map.maxY;
        // The cursor is kept 6 pixels inside the right edge and 28 pixels (6 plus 22) inside the
        // bottom edge.
        this.gameState.gameRecord.ints[4] = GameScreen.clampInt(x, map.minX, right - 6);
        this.gameState.gameRecord.ints[5] = GameScreen.clampInt(y, map.minY, bottom - 6 - 22);
        // The scroll centres on the cursor but is clamped so the view never shows past the map.
        // Vertically, the bottom bound is applied last, so a map shorter than the view ends up
        // aligned to its bottom.
        this.scrollX = GameScreen.clampInt(this.gameState.gameRecord.ints[4] - this.getViewWidth() / 2, map.minX, right - this.getViewWidth());
        this.scrollY = GameScreen.maxOf(this.gameState.gameRecord.ints[5] - this.getViewHeight() / 2, map.minY);
        this.scrollY = GameScreen.min(this.scrollY, bottom - this.getViewHeight());
    }

    /**
     * Records the anchor at the current cursor position. setState(5) clears hasTarget, so it is
     * set again afterwards.
     */
    public final void setTarget(BattleUnit target) {
        this.selectedUnit = target;
        this.focusUnit = target;
        this.hoverTile = null;
        this.glideFrame = 0;
        this.anchorX = this.gameState.gameRecord.ints[4];
        this.anchorY = this.gameState.gameRecord.ints[5];
        this.setState(5);
        this.hasTarget = true;
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);
        this.runPhase = 2;
        this.updateStep = 0;
        // The static view size is set from this scene's image set for the length of the paint,
        // minus the 24-pixel top bar.
        viewWidth = this.mainPanel.getWidth() + 0;
        viewHeight = this.mainPanel.getHeight() - 24;
        // Zoom is kept between zoomLimit() and 240.
        int zoom = GameScreen.clampInt(this.scale, this.zoomLimit(), 240);
        if (zoom != this.scale) {
            this.setZoom(zoom);
        }

        long startMillis = System.currentTimeMillis();

        try {
            this.drawScene(canvas);
        } catch (Exception e) {
            throw e;
        }

        this.drawMillis = System.currentTimeMillis() - startMillis;
        viewHeight = this.mainPanel.getHeight() - 24;
        this.runPhase = -1;
    }

    public final void addRecord(int[] record) {
        if (record == null) {
            record = new int[0];
        }

        // Each stored event is the record prefixed with type code 3. A null record becomes a
        // single-element {3}.
        int[] entry = new int[record.length + 1];
        entry[0] = 3;
        if (record.length > 0) {
            System.arraycopy(record, 0, entry, 1, record.length);
        }

        this.eventList.addElement(entry);
    }

    @Override
    public final boolean init() throws IOException {
        super.init();
        this.input.reset();
        this.scale = 100;
        this.zoomLevel = 120;
        this.buildMap();
        this.menuPanel = new FacilityPanel(2, 5, 25);
        // The cursor is re-applied after buildMap so the clamping and scroll use the new map
        // bounds.
        this.setCursor(this.gameState.gameRecord.ints[4], this.gameState.gameRecord.ints[5]);
        this.setState(0);
        // eventList is created only after setState(0); the setup above must not add events.
        this.eventList = new Vector();
        this.seasonSlideFrame = Integer.MAX_VALUE;
        this.menuAction = -1;
        // A zero in value 18 is raised to 1.
        if (this.gameState.gameRecord.ints[18] == 0) {
            this.gameState.gameRecord.ints[18] = 1;
        }

        this.partTypeIndex = -1;
        if (this.gameState.routeSlots != null) {
            this.gameState.renderTiles();
        }

        super.setValue(720896, this.gameState.state.ints[12]);
        super.setValue(393216, super.getValue(393216, 0));
        return true;
    }

    public final boolean beginBuild(int typeIndex, boolean flag) {
        return this.preparePlacement(typeIndex, true, null);
    }

    public final boolean beginMove(Unit tile) {
        TileMap map = this.gameState.maps[0];
        int columns = map.getColumns();
        int rows = map.getRows();
        // Each grid is reallocated only when the map size changes; otherwise it is reused and
        // overwritten.
        if (this.passableGrid == null || this.passableGrid.length != rows || this.passableGrid[0].length != columns) {
            this.passableGrid = (boolean[][]) Array.newInstance(Boolean.TYPE, new int[]{rows, columns});
        }

        if (this.errorGrid == null || this.errorGrid.length != rows || this.errorGrid[0].length != columns) {
            this.errorGrid = (int[][]) Array.newInstance(Integer.TYPE, new int[]{rows, columns});
        }

        if (this.floorGrid == null || this.floorGrid.length != rows || this.floorGrid[0].length != columns) {
            this.floorGrid = (int[][]) Array.newInstance(Integer.TYPE, new int[]{rows, columns});
        }

        // A null tile resets focus: every cell is recomputed from the top layer, and the reachable
        // cells simply copy the passable ones.
        if (tile == null) {
            int baseLayer = map.getBaseLayer();

            for (int row = 0; row < this.passableGrid.length; ++row) {
                for (int column = 0; column < this.passableGrid[row].length; ++column) {
                    this.passableGrid[row][column] = false;
                    this.floorGrid[row][column] = this.gameState.gameRecord.ints[37];
                    int layer = this.gameState.gameRecord.ints[37];

                    // Walk down from the top layer to the first cell that holds a floor.
                    while (layer >= baseLayer) {
                        Unit cell = map.layers[layer].tiles[row][column];
                        // Empty cells and type-109 cells are treated as see-through. If none is
                        // found down to the base layer, the floor stays at the top layer and the
                        // cell is impassable.
                        if (cell == null || cell.getTypeId() == 109) {
                            layer--;
                            continue;
                        }

                        this.floorGrid[row][column] = layer;
                        this.passableGrid[row][column] = false;
                        // A cell is passable only with flag 65536 and a kind other than 1 or 16.
                        if (cell.hasFlag(65536) && cell.getKind() != 16 && cell.getKind() != 1) {
                            this.passableGrid[row][column] = true;
                        }
                        break;
                    }
                }
            }

            if (this.reachableGrid == null || this.reachableGrid.length != rows || this.reachableGrid[0].length != columns) {
                this.reachableGrid = (boolean[][]) Array.newInstance(Boolean.TYPE, new int[]{rows, columns});
            }

            for (int row = 0; row < this.reachableGrid.length; ++row) {
                for (int column = 0; column < this.reachableGrid[row].length; ++column) {
                    this.reachableGrid[row][column] = this.passableGrid[row][column];
                }
            }

            this.movingColumn = -1;
            this.movingRow = -1;
            this.movingFloor = -1;
            this.selectedType = -1;
        } else {
            // The focus is taken from the tile's base unit, so any cell of a multi-cell unit
            // selects the same unit.
            Unit base = tile.getBaseUnit();
            this.movingColumn = base.column;
            this.movingRow = base.row;
            this.movingFloor = base.layer;
            this.selectedType = base.getTypeId();
            this.preparePlacement(this.selectedType, false, base);
        }

        // setState(4) runs before the selection fields are cleared, so its own resets are followed
        // by these.
        this.setState(4);
        this.moveCount = 0;
        this.selectedUnit = null;
        this.hasTarget = false;
        this.focusUnit = null;
        this.tileSelected = false;
        return true;
    }

	@Override
	public final boolean handleEvent(final InputEvent event) {
		boolean result = false;
		if (event.detail.kind == 17) {
			final int pointerAction = event.action;
			// Screen to map coordinates: scale is a percentage and the top 24 pixels are a header
			// strip, so at scale 200 a touch at (100, 124) lands 50 map units right of and below
			// (scrollX, scrollY).
			final int mapX = this.scrollX + event.x * 100 / this.scale;
			final int mapY = this.scrollY + (event.y - 24) * 100 / this.scale;
			// Drag deltas use the same percentage scaling, so every stored history entry and fling
			// threshold is in map units, not pixels.
			final float dragX = event.dx * 100 / this.scale;
			final float dragY = event.dy * 100 / this.scale;
			dispatch:
			switch (pointerAction) {
			case 0: {
				// A new touch starts a fresh drag history; release later reads the newest entry to
				// set the inertia in cameraInertia.
				this.history.clear();
				this.cameraInertia.set(0.0f, 0.0f, 0.0f);
				this.scrolling = true;
				this.cursorGrabbed = false;
				// Cooldown of 40 is restored here and on every drag in the placement modes, and a
				// drag while scrolling sets it to 0.
				this.cooldown = 40;
				this.touchStartX = event.x;
				this.touchStartY = event.y;
				this.tileSelected = false;
				this.tapPending = true;
				this.holdFrames = 0;
				if (this.mode == 0) {
					this.gameState.gameRecord.ints[4] = mapX;
					this.gameState.gameRecord.ints[5] = mapY;
					final Unit cursor = this.cursorTile();
					final BattleUnit nearestSprite = this.findNearestSprite();
					if (nearestSprite == null) {
						if (this.selectedUnit != null) {
							if (cursor != null && cursor.hasFlag(16)) {
								this.selectedUnit = null;
							}
							// Touching empty ground drops the selection when the tile carries flag
							// 16 or when the selection window from selectFrames has run out.
							if (this.selectFrames <= 0) {
								this.selectedUnit = null;
							}
						}
						break;
					}
					if (this.selectedUnit != nearestSprite) {
						this.selectedUnit = nearestSprite;
						this.selectFrames = 6;
						this.hasTarget = false;
						// Spawn kind 2 receives the newly selected unit as its payload; it only
						// fires when the selection actually changes.
						this.mainPanel.spawn(2, 0, 0, -1, null).data = this.selectedUnit;
					}
				} else if (this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 4) {
					this.cursorGrabbed = false;
					final Unit touched = this.tileAt(mapX, mapY);
					if (touched == null) {
						break;
					}
					final byte column = touched.column;
					final byte row = touched.row;
					final Unit cursor = this.cursorTile();
					int[] cell;
					if (cursor != null) {
						cell = this.cursorCell;
						cell[0] = cursor.column;
						cell[1] = cursor.row;
						cell[2] = cursor.layer;
					} else {
						cell = null;
					}
					// The cursor is grabbed only when the touch hits the cursor's own cell or
					// falls inside its visible region; a grab turns scrolling off so the drag
					// moves the cursor instead of the map.
					if (cell != null && (column == cell[0] && row == cell[1] || this.isRegionVisible(cell[2], cell[0], cell[1], mapX, mapY))) {
						this.cursorGrabbed = true;
						this.scrolling = false;
						// In mode 2 with no move origin yet, a dummy zero entry is pushed so the
						// tap handler sees a non-empty history and does not treat this touch as a
						// tap.
						if (this.mode == 2 && this.selectedColumn == -1) {
							this.history.push(new int[] { 0, 0 });
							this.input.trigger(1048576);
						}
					}
				} else if (this.mode == 7) {
					this.cursorGrabbed = false;
					final Unit touched = this.tileAt(mapX, mapY);
					final Unit cursor = this.cursorTile();
					if (touched != null && cursor != null) {
						final byte column = touched.column;
						final byte row = touched.row;
						if (column == cursor.column && row == cursor.row || this.isRegionVisible(cursor.layer, cursor.column, cursor.row, mapX, mapY)) {
							this.cursorGrabbed = true;
							this.scrolling = false;
						}
					}
				} else if (this.mode == 6) {
					this.cursorGrabbed = false;
				}
				break;
			}
			case 1: {
				// On release, history.data[0] is the most recent drag delta because moves insert
				// at index 0; the difference becomes the residual camera motion.
				if (this.history.size > 0 && this.scrolling) {
					final int[] latest = (int[]) this.history.items[0];
					this.cameraInertia.set((int) dragX - latest[0], 0.0f, (int) dragY - latest[1]);
					this.motionRemainder.set(0.0f, 0.0f, 0.0f);
				}
				this.scrolling = false;
				break;
			}
			case 5: {
				// An empty history means no drag happened since touch-down, so this event is
				// handled as a tap.
				if (this.history.size == 0) {
					if (this.mode == 0) {
						if (this.selectedUnit == null) {
							this.input.trigger(1048576);
						} else if (this.hasTarget) {
							final int xOnMap = this.scrollX + event.x * 100 / this.scale;
							final int yOnMap = this.scrollY + (event.y - 24) * 100 / this.scale;
							// Hit box for a unit is 26 wide and 38 tall, centred horizontally on x
							// and standing on y, lifted by the unit's elevation.
							if (this.selectedUnit.visible && GeometryUtil.containsPoint(xOnMap, yOnMap, (int) this.selectedUnit.posX - 13,
									(int) (this.selectedUnit.posY - 38.0f - this.selectedUnit.lift()), 26, 38)) {
								this.input.trigger(1048576);
							}
						} else {
							this.gameState.gameRecord.ints[4] = this.scrollX + this.getViewWidth() / 2;
							this.gameState.gameRecord.ints[5] = this.scrollY + this.getViewHeight() / 2;
							this.setTarget(this.selectedUnit);
							// Bit 1024 of ints[6] records that the tracking hint has been shown,
							// so it appears only once.
							if (!BitOps.testBits(this.gameState.gameRecord.ints[6], 1024)) {
								this.checkAction(FacilityPanel.createTextPanel(0, "人の追跡を開始します。<br>このあと、もう一回人をタッチすると詳しい情報も見れます。", ""));
								this.gameState.gameRecord.ints[6] |= 0x400;
							}
						}
					}
					if (this.cursorGrabbed) {
						this.input.trigger(1048576);
						final Unit cursor = this.cursorTile();
						// Mode 4 places only on a passable cell that differs from the marked cell;
						// the marked layer must be set and a definition selected.
						final boolean canMove = this.mode == 4 && this.selectedType != -1 && this.movingFloor != -1 && cursor != null && this.passableGrid[cursor.row][cursor.column] && (cursor.layer != this.movingFloor || cursor.column != this.movingColumn || cursor.row != this.movingRow);
						if ((this.mode == 1 && cursor != null && this.passableGrid[cursor.row][cursor.column]) || (this.mode == 4 && canMove)) {
							final UnitDef def = this.gameState.tileKinds[this.selectedType];
							// Definitions of type 116 and 117 are never spawned by a tap.
							if (def.kind != 116 && def.kind != 117) {
								this.mainPanel.spawn(3, 0, 0, -1, null).data = new int[] { cursor.column, cursor.row, this.selectedType, cursor.layer };
							}
						}
					} else if (this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 7 || this.mode == 4) {
						Unit touched = this.tileAt(this.scrollX + event.x * 100 / this.scale, this.scrollY + (event.y - 24) * 100 / this.scale);
						// While a move is in progress in mode 2, taps on a different layer than
						// the moving layer are ignored.
						if (touched != null && this.mode == 2 && this.selectedColumn != -1 && this.selectedFloor != touched.layer) {
							touched = null;
						}
						if (touched != null) {
							this.gameState.gameRecord.ints[4] = this.scrollX + this.getViewWidth() / 2;
							this.gameState.gameRecord.ints[5] = this.scrollY + this.getViewHeight() / 2;
							if (touched != null) {
								if (this.gameState.gameRecord.ints[37] != touched.layer) {
									this.setCurrentFloor(touched.layer);
								}
								this.selectedUnit = null;
								this.focusUnit = null;
								this.hoverTile = touched;
								this.glideFrame = 0;
								this.anchorX = this.gameState.gameRecord.ints[4];
								this.anchorY = this.gameState.gameRecord.ints[5];
								this.hasTarget = false;
								this.tileSelected = true;
							}
						}
					} else if (this.mode == 8) {
						final Unit touched = this.tileAt(this.scrollX + event.x * 100 / this.scale, this.scrollY + (event.y - 24) * 100 / this.scale);
						if (touched != null && touched.layer == this.gameState.gameRecord.ints[37]) {
							final byte column = touched.column;
							final byte row = touched.row;
							final UnitDef def = this.gameState.tileKinds[this.pendingType];
							// Top-left of the footprint of a definition sized width by height,
							// ending at pendingColumn and pendingRow; for width 3 and pendingColumn 10
							// it starts at column 7.
							final int originColumn = this.pendingColumn - (def.width - 1) - 1;
							final int originRow = this.pendingRow - (def.height - 1) - 1;
							final TileMap map = this.gameState.maps[0];
							map.getScrollOffset();
							final int[][][] rings = MapUnit.ringOffsets;
							// the shape table is square, so its length bounds both indices
							for (int i = 0; i < rings.length; ++i) {
								for (int j = 0; j < rings.length; ++j) {
									if (rings[i][j] != null && originColumn + j == column && originRow + i == row) {
										// A tap inside the current footprint triggers the confirm
										// input and leaves the whole switch.
										this.input.trigger(1048576);
										break dispatch;
									}
								}
							}
						}
					}
				}
				break;
			}
			case 8: {
				// Moves under 4 pixels from the touch start while a tap is still pending are
				// ignored, so a slightly wobbling finger still counts as a tap.
				if (this.tapPending && Math.abs(this.touchStartX - event.x) < 4 && Math.abs(this.touchStartY - event.y) < 4) {
					break;
				}
				this.tapPending = false;
				if (this.scrolling) {
					// A drag step longer than 25 map units sets flingPending, which makes the next
					// update run only one step.
					if (dragX * dragX + dragY * dragY > 625.0f) {
						this.flingPending = true;
					}
					this.cooldown = 0;
					if (this.mode == 6 || this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 7 || this.mode == 4) {
						this.setCursor(this.gameState.gameRecord.ints[4] - (int) dragX, this.gameState.gameRecord.ints[5] - (int) dragY);
					} else {
						this.centerCursor(this.scrollX - (int) dragX, this.scrollY - (int) dragY);
					}
				}
				if (this.cursorGrabbed) {
					this.gameState.gameRecord.ints[4] = mapX;
					this.gameState.gameRecord.ints[5] = mapY;
				}
				if (this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 7 || this.mode == 4) {
					this.cooldown = 40;
				}
				int[] delta;
				// History keeps at most 5 recent deltas, newest first; once full the oldest array
				// is reused for the new delta so no new array is allocated.
				if (this.history.size < 5) {
					delta = new int[] { (int) dragX, (int) dragY };
				} else {
					(delta = (int[]) this.history.pop())[0] = (int) dragX;
					delta[1] = (int) dragY;
					this.history.truncate(this.history.size - 1);
				}
				this.history.insert(delta, 0);
				break;
			}
			case 12: {
				this.cursorGrabbed = false;
				// Wheel zoom is clamped between zoomLimit() and 240; values above 100 lose 40 but
				// never drop below 100, so zoom levels 100 to 140 all map to scale 100.
				this.zoomLevel = GameScreen.clampInt(this.zoomLevel + event.wheel, this.zoomLimit(), 240);
				int zoom = this.zoomLevel;
				if (zoom > 100) {
					zoom -= 40;
					zoom = GameScreen.maxOf(zoom, 100);
				}
				this.setZoom(zoom);
				this.scrolling = false;
				break;
			}
			default:
				break;
			}
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public final int onPointerDown(final int x, final int y) {
		return super.onPointerDown(x, y);
	}

	@Override
	public final void onPointerUp(final int x, final int y) {
		super.onPointerUp(x, y);
	}

	public final void setCurrentFloor(int n) {
		this.gameState.gameRecord.ints[37] = n;
		// Switching floor resets floorBadgeFrame: -1 or below 5 becomes 0, 45 or more becomes 45 minus
		// the count, anything between becomes 5.
		n = 5;
		if (this.floorBadgeFrame == -1) {
			n = 0;
		} else if (this.floorBadgeFrame >= n * 9) {
			n = n * 9 - this.floorBadgeFrame;
		} else if (this.floorBadgeFrame < n) {
			n = 0;
		}
		this.floorBadgeFrame = n;
		// The map is marked dirty and the z caches cleared so the new layer is redrawn from
		// scratch.
		this.gameState.maps[0].dirty = true;
		this.resetCache();
	}

	public final void selectUnit(BattleUnit unit) {
		this.startUnitSession(unit, false);
	}

	public final void selectTile(final Unit unit) {
		if (unit != null) {
			if (this.gameState.gameRecord.ints[37] != unit.layer) {
				this.setCurrentFloor(unit.layer);
			}
			this.selectedUnit = null;
			this.focusUnit = null;
			this.hoverTile = unit;
			this.glideFrame = 0;
			this.anchorX = this.gameState.gameRecord.ints[4];
			this.anchorY = this.gameState.gameRecord.ints[5];
			this.setState(5);
			this.hasTarget = false;
		}
	}

	/** Keeps the panel it opens: its result is read when the map comes back on top. */
	@Override
	public final boolean checkAction(ralrarex.android.event.Event action) {
		pendingPanel = (FacilityPanel) action;
		return super.checkAction(action);
	}

	@Override
	public final boolean update() throws IOException, InterruptedException {
		boolean result = true;
		super.update();
		if (this.pendingPanel != null && this.pendingPanel.result == 100) {
			this.soundManager.stop();
			final String packageName = IApplication.getInstance().getPackageName();
			// The last character of the package name is dropped before building the store link.
			InputManager.openUrl("market://details?id=" + packageName.substring(0, packageName.length() - 1));
			// The link opens once; the map goes on when the player comes back.
			this.pendingPanel = null;
		} else {
			if (this.input.isPressed(4) && this.gameState.state.ints[11] == 1) {
				this.gameState.gameRecord.ints[11] = (this.gameState.gameRecord.ints[11] + 1) % 2;
			}
			// ints[11] toggles double speed, two steps per update, but only in modes 0 and 6 and
			// not right after a fling.
			int steps = this.gameState.gameRecord.ints[11] == 1 ? 2 : 1;
			if (this.mode != 0 && this.mode != 6) {
				steps = 1;
			}
			this.runPhase = 1;
			this.updateStep = 0;
			final boolean flingPending = this.flingPending;
			this.flingPending = false;
			if (flingPending) {
				steps = 1;
			}
			if (this.gameState.isTriggered(8)) {
				result = this.checkAction(this.menuPanel);
			} else if (this.gameState.isTriggered(7)) {
				result = this.checkAction(new FacilityPanel(8));
			} else {
				if (this.gameState.isTriggered(19)) {
					this.setState(6);
				}
				// The main menu closed on 地図 (result 9): the floor overview.
				if (this.pendingPanel == this.menuPanel && this.menuPanel.result == 9) {
					this.setState(9);
				}
				if (this.mode == 9) {
					final int defaultLayer = this.gameState.maps[0].getDefaultLayer();
					if (this.input.isJustPressed(131072)) {
						++this.viewLayer;
					}
					if (this.input.isJustPressed(524288)) {
						--this.viewLayer;
					}
					// viewLayer wraps around between the default layer and the last layer of map
					// 0.
					if (this.viewLayer < defaultLayer) {
						this.viewLayer = this.gameState.maps[0].layers.length - 1;
					}
					if (this.viewLayer >= this.gameState.maps[0].layers.length) {
						this.viewLayer = defaultLayer;
					}
					if (!this.gameState.isTriggered(3)) {
						return result;
					}
					this.setState(0);
				}
				if (this.input.isPressed(8388608)) {
					PathUtil.debugOverlay = !PathUtil.debugOverlay;
				}
				if (!this.gameState.hasEventRun(222) && this.gameState.tileKinds[143].builtCount == 1) {
					this.gameState.startStoryEvent(222, null, null);
				}
				final long currentTimeMillis = System.currentTimeMillis();
				// Steps stop early once GameScreen.canShowCursor reports false; elapsedTime measures
				// only the stepping and save work.
				for (int i = 0; i < steps; i++) {
					if (!GameScreen.canShowCursor(this)) {
						break;
					}
					this.runFrame(i);
				}
				if (this.saveRequested) {
					this.gameState.save(true);
					this.saveRequested = false;
				}
				this.elapsedTime = System.currentTimeMillis() - currentTimeMillis;
				this.runPhase = -1;
				// The modulo keeps frameCounter non-negative; it wraps to 0 one short of
				// Integer.MAX_VALUE.
				this.frameCounter = (this.frameCounter + 1) % Integer.MAX_VALUE;
			}
		}
		return result;
	}

	@Override
	public final boolean release() {
		super.release();
		// The canvas is flushed before its image is disposed, and both references are cleared
		// before the application quits.
		if (this.gameState.mainCanvas != null) {
			this.gameState.mainCanvas.flush();
		}
		this.gameState.mainCanvas = null;
		if (this.gameState.headerImage != null) {
			this.gameState.headerImage.recycle();
		}
		this.gameState.headerImage = null;
		this.application.quit();
		return true;
	}

	public final void resetCache() {
		this.cachedScrollX = Integer.MAX_VALUE;
		this.cachedScrollY = Integer.MAX_VALUE;
		this.drawnTarget = -1;
	}

	public final void buildMap() {
		if (this.gameState.headerImage != null) {
			this.gameState.mainCanvas.flush();
			this.gameState.headerImage.recycle();
		}
		this.gameState.headerImage = Image.create(this.mainPanel.getWidth(), this.mainPanel.getHeight());
		this.gameState.mainCanvas = this.gameState.headerImage.getCanvas();
		// All last-draw values are set to -1 so the next render sees every one as changed and
		// repaints fully.
		this.drawnYear = -1;
		this.drawnMonth = -1;
		this.drawnHour = -1;
		this.drawnMoney = -1L;
		this.drawnSeason = -1;
		this.drawnTarget = -1;
		final Canvas canvas = this.gameState.mainCanvas;
		canvas.setColor(this.gameState.getBackgroundColor());
		canvas.setClip(0.0f, 0.0f, this.gameState.headerImage.getWidth(), this.gameState.headerImage.getHeight());
		final int[] frame = this.gameState.commonSprites.sprites[5].getFrameData(0, 0);
		final Image image = this.gameState.commonSprites.images[frame[1]];
		canvas.drawRegion(image, 0.0f, 0.0f, 0, 0, 26, frame[5]);
		// The header is drawn in three parts: a 26-pixel left cap, a middle slice repeated across
		// the width with each piece clipped to the remaining space, and a 2-pixel right cap.
		for (int i = 26; i < this.mainPanel.getWidth(); i += GameScreen.clampInt(frame[4] - 2 - 26, 1, this.mainPanel.getWidth() - i)) {
			canvas.drawRegion(image, i, 0.0f, 26, 0, GameScreen.clampInt(frame[4] - 2 - 26, 1, this.mainPanel.getWidth() - i), frame[5]);
		}
		canvas.drawRegion(image, this.mainPanel.getWidth() - 2, 0.0f, frame[4] - 2, 0, 2, frame[5]);
		this.resetCache();
	}

	public final boolean beginDemolish() {
		final TileMap map = this.gameState.maps[0];
		this.setState(3);
		this.selectedColumn = -1;
		this.selectedRow = -1;
		final int columns = map.getColumns();
		final int rows = map.getRows();
		// Grids are reallocated only when the map size changed; otherwise the existing arrays are
		// overwritten in place.
		if (this.passableGrid == null || this.passableGrid.length != rows || this.passableGrid[0].length != columns) {
			this.passableGrid = (boolean[][]) Array.newInstance(Boolean.TYPE, new int[] { rows, columns });
		}
		if (this.errorGrid == null || this.errorGrid.length != rows || this.errorGrid[0].length != columns) {
			this.errorGrid = (int[][]) Array.newInstance(Integer.TYPE, new int[] { rows, columns });
		}
		if (this.floorGrid == null || this.floorGrid.length != rows || this.floorGrid[0].length != columns) {
			this.floorGrid = (int[][]) Array.newInstance(Integer.TYPE, new int[] { rows, columns });
		}
		final int defaultLayer = map.getDefaultLayer();
		for (int i = 0; i < this.passableGrid.length; ++i) {
			for (int j = 0; j < this.passableGrid[i].length; ++j) {
				this.passableGrid[i][j] = false;
				// Cells with no qualifying tile keep the current layer as floor and stay
				// impassable.
				this.floorGrid[i][j] = this.gameState.gameRecord.ints[37];
				int layer = this.gameState.gameRecord.ints[37];
				// take the topmost tile at or above the default layer that is not type 109
				while (layer >= defaultLayer) {
					final Unit unit = map.layers[layer].tiles[i][j];
					if (unit == null || unit.getTypeId() == 109) {
						--layer;
						continue;
					}
					this.floorGrid[i][j] = layer;
					// A tile is passable when it carries flag 8 and its type's requirements, if
					// any, are met.
					this.passableGrid[i][j] = unit.hasFlag(8);
					if (this.passableGrid[i][j] && unit.getUnitType().requireTable.length > 0) {
						this.passableGrid[i][j] = this.gameState.checkConditions(unit.getUnitType().requireTable);
					}
					break;
				}
			}
		}
		if (this.reachableGrid == null || this.reachableGrid.length != rows || this.reachableGrid[0].length != columns) {
			this.reachableGrid = (boolean[][]) Array.newInstance(Boolean.TYPE, new int[] { rows, columns });
		}
		for (int k = 0; k < this.reachableGrid.length; ++k) {
			for (int l = 0; l < this.reachableGrid[k].length; ++l) {
				// Reachability starts as a copy of passability.
				this.reachableGrid[k][l] = this.passableGrid[k][l];
			}
		}
		this.selectedUnit = null;
		this.hasTarget = false;
		this.focusUnit = null;
		this.tileSelected = false;
		return true;
	}

	public final int getViewWidth() {
		// View size in map units, leaving out the 24-pixel header; at scale 50 a 480-pixel-wide
		// screen covers 960 units.
		return (this.mainPanel.getWidth() + 0) * 100 / this.scale;
	}

	public final int getViewHeight() {
		return (this.mainPanel.getHeight() - 24) * 100 / this.scale;
	}

	public final void updateView() {
		final int zoom = GameScreen.clampInt(this.scale, this.zoomLimit(), 240);
		if (zoom != this.scale) {
			this.setZoom(zoom);
		}
	}

	public final int getOriginX() {
		return 0 - this.scrollX;
	}

	public final int getOriginY() {
		return 24 - this.scrollY;
	}

	@Override
	public final String toString() {
		return "GameForm:" + this.mode + "," + this.runPhase + "," + this.updateStep;
	}
}
