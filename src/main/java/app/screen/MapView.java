package app.screen;

import app.game.GameScreen;
import event.Handler;
import model.Config;
import app.model.Facility;
import app.model.UnitDef;
import java.util.Vector;
import ralrarex.android.math2.Vector3;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.SpriteFrame;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.ByteList;
import game.unit.BattleUnit;
import game.unit.EntityRecord;
import game.unit.MapUnit;
import game.unit.StageGrid;
import game.unit.TileMap;
import world.Unit;

public final class MapView extends BaseScreen {
   private static final int[][] STATE_FRAMES           = {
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
   public static int viewWidth           = 240;
   public static int viewHeight          = 216;
   private static final String[] messages              = {
      "部屋を選んでください",
      "審査員が泊まる部屋を選びましょう"
   };
   public int cursorX;
   public int cursorY;
   public int cursorTile;
   public long startTime;
   public int baseY;
   public int frameIndex;
   public int gameMode;
   public boolean dirty;
   public int actionType;
   public int maxFrames;
   public boolean hasSelection;
   public int fadeFrames;
   public boolean flingPending;
   public boolean dayRolled;
   protected boolean scrolling;
   protected boolean active;
   public int mode;
   private int cachedMinZ;
   private int enemyCount;
   private int demolishTarget;
   private int animTick;
   private int attackPower;
   private int cursorRow;
   private int cursorSlot;
   private int attackRange;
   private int focusLayer;
   private int hoverY;
   private int cooldown;
   private int selectFrames;
   private int animFrame;
   private int anchorX;
   private int anchorY;
   private int frameFlagA;
   private int renderStage;
   private boolean isBattle;
   private boolean isEventRunning;
   private int cachedMinIndex;
   private String lastStatusText;
   private long drawMillis;
   private long elapsedTime;
   private SpriteFrame overlayImage;
   private Canvas backBuffer;
   private SpriteFrame enemySprite;
   private int selectedIndex2;
   private int[][] floorGrid;
   private boolean[][] passableGrid;
   private int[][] cachedValues;
   private int animFrame2;
   private boolean[][] reachableGrid;
   private int moveCount;
   private FacilityPanel pathCursor;
   private FacilityPanel cancelAction;
   private int hoverTicks;
   private int cachedMaxZ;
   private Canvas cursorIcon;
   private int boardOffsetX;
   private int boardOffsetY;
   private int maxRow;
   private int savedCursorX;
   private int fadeAlpha;
   private int messageIndex;
   private String infoText;
   private int infoTimer;
   private int pendingEvent;
   public int cursorRow2;
   public int scrollX;
   public int buildTurns;
   public int scrollX2;
   public int scrollY;
   public int actionChoice;
   public int frameCounter;
   public BattleUnit selectedUnit;
   public boolean hasTarget;
   public BattleUnit focusUnit;
   public Unit hoverTile;
   public Vector eventList;
   public boolean paused;
   public int animFrame3;
   public Config currentStage;
   public BattleUnit activeEntity;
   public int actionCount;
   public int blinkFrames;
   public int cursorX2;
   public int cursorY2;
   public int baseY2;
   public int gold;
   public int alertCount;
   private Unit[] tiles = new Unit[1024];
   boolean enabled                 = true;
   private boolean needsRedraw         = true;
   private int[] clipRect             = new int[4];
   protected Vector3 cameraTransform         = new Vector3();
   protected Vector3 lastVelocity            = new Vector3();
   protected ByteList byteList             = new ByteList();
   private int[] tileOffset          = new int[2];
   private int[] tileSize            = new int[3];
   private GameScreen gameState        = GameScreen.getInstance();
   private InputManager uiRenderer         = InputManager.getInstance();
   private GameLoop sceneTheme        = GameLoop.getInstance();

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
      if (gameState.groups[116].instances != 0 || layer <= map.getDefaultLayer()) {
         UnitDef def = gameState.groups[typeIndex];
         // Type 116 over an idle tile is checked as type 117 instead; 117 keeps 116's height but
         // its own width.
         if (def.typeId == 116 && tiles[row][column] != null && tiles[row][column].isIdle()) {
            def = gameState.groups[117];
         }

         int sizeY = def.sizeY;
         int sizeX = def.sizeX;
         if (def.typeId == 117) {
            sizeY = gameState.groups[116].sizeY;
         }

         if (singleTile) {
            sizeX = 1;
            sizeY = 1;
         }

         int dy;
         int dx;
         // Type 117 also needs the tile to its right to be type 6 in stance 3.
         if (def.typeId == 117) {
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
                  if (unit.column - (unitDef.sizeX - 1) <= tileX && tileX <= unit.column && unit.row - (unitDef.sizeY - 1) <= tileY && tileY <= unit.row) {
                     continue;
                  }
               }

               Unit tile = tiles[tileY][tileX];
               if (tile == null) {
                  return 1;
               }

               UnitDef tileDef = tile.getUnitType();
               int flag = 0;
               int tileTypeId = tileDef.typeId;
               if (def.typeId == 117) {
                  if (!tileDef.isFree()) {
                     return 1;
                  }
               } else {
                  if (def.typeId == 0 && !tile.isIdle()) {
                     return 1;
                  }

                  // Reason 7 also comes back when the cell already holds the same type.
                  if (tileTypeId == def.typeId) {
                     return 7;
                  }

                  // A category 1 unit may accept at the first cell whose pending order matches its
                  // required types, or, with no required types, whose pending order is any other
                  // category 1 type. This return skips checking the remaining footprint cells.
                  if (def.category == 1 && tile.isSelectable() && tile.pendingOrder != def.typeId) {
                     if (def.requiredTypes.length == 0) {
                        if (tile.pendingOrder != -1 && gameState.groups[tile.pendingOrder].category == 1) {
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

                  if (tileDef.requiredIds.length > 0 && !gameState.pickWeightedIndex(tileDef.requiredIds)) {
                     return 1;
                  }

                  if (def.typeId == 116) {
                     if (tileDef.category != 1 && (!tileDef.hasFlag(8) || tileDef.category == 16)) {
                        return 1;
                     }
                  } else if (def.requiredTypes.length == 0) {
                     if (gameState.groups[tileTypeId].category != 1) {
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
         if (def.typeId == 116 || def.typeId == 117) {
            if (layer == map.layers.length - 1) {
               return 6;
            }

            if (tiles[row][column] != null && tiles[row][column].isOffLand()) {
               return 5;
            }

            // dy and dx are reused here as the cell one up and one left of the footprint's
            // top-left corner, which is where the ring scan starts.
            dy = column - (def.sizeX - 1) - 1;
            dx = row - (def.sizeY - 1) - 1;
            StageGrid upperGrid = map.layers[layer + 1];

            int originX = column - (def.sizeX - 1);
            int result = row - (def.sizeY - 1);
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

   private void applyToLayers(int layerMask, int x, int y, int width, int height, int srcX, int srcY, int scale) {
      applyToLayersWithFlag(layerMask, x, y, width, height, srcX, srcY, scale, 0);
   }

   /**
    * Bits 0..3 of layerMask choose the draw layers; mask 5 adds the entry to layers 0 and 2.
    * Higher bits are ignored.
    */
   private void applyToLayersWithFlag(int layerMask, int x, int y, int width, int height, int srcX, int srcY, int scale, int flag) {
      for(int layer = 0; layer < 4; ++layer) {
         if (BitOps.testBits(layerMask, 1 << layer)) {
            gameState.addDrawEntry(layer, x, y, width, height, srcX, srcY, scale, flag, -1);
         }
      }
   }

   private void applyToLayersWithValue(int layerMask, int x, int y, int width, int height, int srcX, int srcY, int scale, int flag, int value) {
      for(int layer = 0; layer < 4; ++layer) {
         if (BitOps.testBits(layerMask, 1 << layer)) {
            gameState.addDrawEntry(layer, x, y, width, height, srcX, srcY, scale, flag, value);
         }
      }
   }

   /**
    * Resets selection before entering state 7, choosing the first prompt with a 40-tick info
    * timer. When quiet, story event 161 is skipped but the dialog is still shown.
    */
   private void startScenario(Config config, boolean quiet) {
      this.activeEntity = null;
      this.currentStage = config;
      this.selectedUnit = null;
      this.focusUnit = null;
      this.hasTarget = false;
      this.messageIndex = 0;
      this.infoText = messages[this.messageIndex];
      this.infoTimer = 40;
      Facility facility = this.gameState.stages[config.stageIndex];
      if (!quiet) {
         this.gameState.startStoryEvent(161, this.gameState.state2.labels[0] + "\t" + facility.name, null);
      }

      this.gameState.showDialog(0, this.infoText, 100, 10, 1728000, 0);
      this.setState(7);
   }

   /**
    * Same as startScenario but bound to a unit, with currentStage cleared and the second prompt
    * shown. The unit's board supplies the event name, so unit must not be null.
    */
   private void startUnitSession(BattleUnit unit, boolean quiet) {
      Facility board = unit.getBoard();
      this.activeEntity = unit;
      this.currentStage = null;
      this.selectedUnit = null;
      this.focusUnit = null;
      this.hasTarget = false;
      this.messageIndex = 1;
      this.infoText = messages[this.messageIndex];
      this.infoTimer = 40;
      if (!quiet) {
         this.gameState.startStoryEvent(161, this.gameState.state2.labels[0] + "\t" + board.name, null);
      }

      this.gameState.showDialog(0, this.infoText, 100, 10, 1728000, 0);
      this.setState(7);
   }

}
