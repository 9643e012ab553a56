package app.screen;

import app.game.GameScreen;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.math2.Vector3;
import ralrarex.android.io.ByteList;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Frame;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.SpriteBank;
import app.model.Facility;
import app.model.UnitDef;
import game.unit.BattleUnit;
import game.unit.MapUnit;
import game.unit.StageGrid;
import game.unit.TileMap;
import game.unit.Unit;

public final class MapView extends BaseScene {
    private static final int[][] STATE_FRAMES = {{19, 8}, {19, 3}, {0, 3}, {19, 3}, {19, 3}, {0, 0}, {3, 3}, {19, 0}, {0, 3},
            {0, 3}};

    public static int viewWidth = 240;
    public static int viewHeight = 216;

    public int frameIndex;
    public int gameMode;
    public boolean dirty;
    public int selectedIndex;
    public boolean hasSelection;
    public int fadeFrames;
    protected boolean scrolling;
    protected boolean active;
    public int mode;
    private int cachedMinZ;
    private int enemyCount;
    private int cursorSlot;
    private int attackPower;
    private int cursorRow;
    private int focusColumn;
    private int attackRange;
    private int focusLayer;
    private int animFrame;
    private int anchorX;
    private int anchorY;
    private int frameFlagA;
    private int renderStage;
    private long drawMillis;
    private Canvas backBuffer;
    private int selectedIndex2;
    private int[][] floorGrid;
    private boolean[][] passableGrid;
    private int[][] cachedValues;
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
    public int gold;
    public int scrollX;
    public int scrollY;
    public int actionChoice;
    public BattleUnit selectedUnit;
    public boolean hasTarget;
    public BattleUnit focusUnit;
    public Unit hoverTile;
    public Vector eventList;
    public int animFrame2;
    public Facility currentStage;
    public BattleUnit activeEntity;
    public int alertCount;
    public int blinkFrames;
    public int actionType;
    public int cursorX2;
    public int cursorY2;
    public int partTypeIndex;
    boolean enabled = true;
    private int[] clipRect = new int[4];
    protected Vector3 cameraTransform = new Vector3();
    protected ByteList byteList = new ByteList();
    private GameScreen gameState = GameScreen.getInstance();
    private InputManager uiRenderer = InputManager.getInstance();

    // Shifts the cached background by the scroll since the last call and returns the screen
    // rectangles that still have to be redrawn; null when the tiled background has not moved.
    private int[][] computeDirtyRects() {
        Canvas canvas = this.uiRenderer.lock(this.backBuffer);
        boolean tiled = this.gameState.state2.values[10] == 1;
        if (this.gameState.needsRefresh()) {
            this.gameState.refresh();
        }
        // A change of view height that brings the board to at least 240 pixels tall (24-pixel top
        // bar included) marks the scroll cache invalid, so the next pass repaints the whole board.
        if (this.enemyCount != viewHeight && viewHeight + 24 >= 240) {
            this.cachedMaxZ = Integer.MAX_VALUE;
        }

        this.enemyCount = viewHeight;
        int savedWidth = viewWidth;
        int savedHeight = viewHeight;
        int[][] rects;
        try {
            viewWidth = this.getViewWidth();
            viewHeight = this.getViewHeight();
            if (tiled) {
                int season = this.gameState.state2.values[38] / 100;
                // Maps season values 0..4 to background indexes 0,1,2,1,0, so season 3 reuses
                // index 1 and season 4 reuses index 0.
                int seasonIndex = season >= 3 ? 4 - season : season;
                int backgroundIndex = this.gameState.state2.values[10] == 0 ? 0 : seasonIndex;
                int drift = this.gameState.state2.values[39];
                int shift = this.gameState.state2.values[44] + this.gameState.state2.values[56];
                Frame tile = this.gameState.backgrounds[backgroundIndex];
                // The 40000 bias keeps the dividend positive, so % stays in 0..43 for the 44-pixel
                // tile width. The same holds for the 22-pixel height below.
                int offsetX = (40000 + drift * 2 + shift * 2 - this.scrollX * 2) / 2 % 44;
                int offsetY = (drift + 40000 - shift + this.scrollY * 2) / 2 % 22;
                int startX = offsetX - 44;
                // Tiling starts one tile above and to the left of the origin, so partial tiles
                // cover the top and left edges.
                for (int y = 24 - offsetY; y < this.getViewHeight(); y += tile.getHeight()) {
                    for (int x = startX; x < this.getViewWidth(); x += tile.getWidth()) {
                        int[] clip = this.gameState.computeClip(0, 24, viewWidth, viewHeight, x, y, tile.getWidth(), tile.getHeight());
                        if (clip[2] > 0 && clip[3] > 0) {
                            canvas.drawRegion(tile, clip[0], clip[1], clip[0] - x, clip[1] - y, clip[2], clip[3]);
                        }
                    }
                }

                // Scroll unchanged since the last pass: the tiles were redrawn above but no board
                // rectangle is dirty, so null is returned and the cached scroll stays as it is.
                if (this.cachedMaxZ == this.scrollX && this.cachedMinZ == this.scrollY) {
                    return null;
                }

                canvas = this.gameState.rightPanel;
                // Integer.MAX_VALUE in cachedMaxZ is the "no valid cache" marker; the whole area
                // below the 24-pixel bar is dirty.
                if (this.cachedMaxZ == Integer.MAX_VALUE) {
                    rects = new int[][]{{0, 24, viewWidth, viewHeight}};
                    this.gameState.leftPanel.clear(0, 0, 0, 0);
                } else {
                    // dx and dy are the old scroll minus the new one. For example, scrolling right
                    // by 5 gives dx = -5, so the kept image lands at destX 5 and a 5-pixel strip
                    // at the right edge must be redrawn.
                    int dx = this.cachedMaxZ - this.scrollX;
                    int dy = this.cachedMinZ - this.scrollY;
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
                        Frame spareFrame = this.gameState.topPanel;
                        Canvas spareCanvas = this.gameState.bottomPanel;
                        Frame frontFrame = this.gameState.leftPanel;
                        Canvas frontCanvas = this.gameState.rightPanel;
                        // The kept area is copied into the spare buffer, and the front and spare
                        // frame/canvas pairs are then swapped. The copy never reads from and
                        // writes to the same surface.
                        spareFrame.clear(0, 0, 0, 0);
                        spareCanvas.drawRegion(frontFrame, destX + dx, destY + dy, destX, destY, width, height);
                        // After the swap, leftPanel/rightPanel always name the current front frame
                        // and canvas, and topPanel/bottomPanel name the spare pair.
                        this.gameState.leftPanel = spareFrame;
                        this.gameState.rightPanel = spareCanvas;
                        this.gameState.topPanel = frontFrame;
                        this.gameState.bottomPanel = frontCanvas;
                        canvas = this.gameState.rightPanel;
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
                if (this.cachedMaxZ == Integer.MAX_VALUE) {
                    rects = new int[][]{{0, 24, viewWidth, viewHeight}};
                } else {
                    int dx = this.cachedMaxZ - this.scrollX;
                    int dy = this.cachedMinZ - this.scrollY;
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
                canvas.setColor(this.gameState.getBackColor());
                for (int index = 0; index < rects.length; ++index) {
                    canvas.fillRect(rects[index][0], rects[index][1], rects[index][2], rects[index][3]);
                }
            }

            // The scroll is stored only after a successful pass, so an exception leaves the cache
            // stale and the next call redraws from the old position.
            this.cachedMaxZ = this.scrollX;
            this.cachedMinZ = this.scrollY;
        } finally {
            // viewWidth and viewHeight are static and briefly hold this scene's size; they are
            // always restored, even on an early return or an exception.
            this.uiRenderer.unlock(canvas);
            viewWidth = savedWidth;
            viewHeight = savedHeight;
        }

        return rects;
    }

    /**
     * Returns {left, top, width, height} in cells, covering the anchor cell and the cursor cell,
     * or null when no anchor row is set (-1). The returned array is the shared clipRect and is
     * overwritten on the next call.
     */
    private int[] computeVisibleRange() {
        int[] range;
        if (this.cursorRow == -1) {
            range = null;
        } else {
            Unit[][] grid = this.gameState.maps[0].getTileGrid(this.cursorSlot);
            int fromColumn = this.attackPower;
            int fromRow = this.cursorRow;
            int cursorX = this.gameState.state2.values[4];
            int cursorY = this.gameState.state2.values[5];
            int layerY = cursorY + TileMap.layerOffset(this.cursorSlot);
            int[] cell = this.gameState.maps[0].toCell(cursorX, layerY);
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
            this.clipRect[0] = left;
            this.clipRect[1] = top;
            // Both ends are inclusive, hence +1. Anchor and cursor in the same cell give a 1x1
            // range.
            this.clipRect[2] = right - left + 1;
            this.clipRect[3] = bottom - top + 1;
            range = this.clipRect;
        }

        return range;
    }

    private void clearNewFlag() {
        if (this.mode != 3 && this.selectedIndex2 != -1 && this.gameState.groups[this.selectedIndex2].newFlag) {
            this.gameState.groups[this.selectedIndex2].newFlag = false;
        }

    }

    private Unit cursorTile() {
        return this.tileAt(this.gameState.state2.values[4], this.gameState.state2.values[5]);
    }

    // Units whose border cells hold no linked slot are switched to the removal state.
    private void resetBlankCells() {
        MapUnit[] units = this.gameState.maps[0].unitsWithFlag(32768);

        for (int index = 0; index < units.length; ++index) {
            MapUnit unit = units[index];
            if (!unit.isFinished() && unit.info.hasFlag(1024)) {
                int row = 0;
                boolean linked;

                search:
                while (true) {
                    if (row >= unit.cells.length) {
                        linked = false;
                        break;
                    }

                    for (int column = 0; column < unit.cells[row].length; ++column) {
                        // Interior cells are skipped; only the first and last rows and the first
                        // and last columns are tested.
                        if (row <= 0 || row >= unit.cells.length - 1 || column <= 0 || column >= unit.cells[row].length - 1) {
                            Unit cell = unit.cells[row][column];
                            if (cell != null) {
                                for (int slot = 0; slot < cell.slots[0].length; ++slot) {
                                    if (cell.slots[0][slot] >= 0) {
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
                    units[index].state = 6;
                    units[index].timer = 40;
                    units[index].step = 0;
                    units[index].owner.notifyChanged(units[index]);
                }
            }
        }

    }

    /**
     * Wider screens get a higher minimum zoom (75 instead of 60).
     */
    private int zoomLimit() {
        return this.imageSet.getWidth() > 240 ? 75 : 60;
    }

    /**
     * Picks the visible, active unit on row 1 whose 22x34 hit box contains the cursor. Among
     * overlapping boxes, the one whose centre, 15 pixels above its position, is closest to the
     * cursor wins.
     */
    private BattleUnit findNearestSprite() {
        int cursorX = this.gameState.state2.values[4];
        int cursorY = this.gameState.state2.values[5];
        BattleUnit nearest = null;
        int bestDistance = Integer.MAX_VALUE;

        for (int index = 0; index < this.gameState.maps[0].units.size(); ++index) {
            BattleUnit candidate = (BattleUnit) this.gameState.maps[0].units.elementAt(index);
            if (candidate.tileY == 1 && !candidate.hasFlag(512) && candidate.visible) {
                int[] command = candidate.commandBuffer[0];
                int left = command[5] - candidate.scrollX - 11;
                int top = command[6] - candidate.poisonTurns - 34;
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
        return def.id < 1000 ? this.gameState.mainSprites : this.gameState.extraSprites;
    }

    public final void setState(int newMode) {
        // Entering mode 6 remembers the previous mode in actionChoice and drops all selection and
        // hover state before the dialog is shown.
        if (newMode == 6) {
            this.actionChoice = this.mode;
            this.selectedUnit = null;
            this.hasTarget = false;
            this.focusUnit = null;
            this.hoverTile = null;
            this.gameState.removeDoneEffects(100);
            this.gameState.showDialog(0,
                    "\u4e0a\u4e0b\uff77\uff70\u3067\u968e\u5c64\u5909\u66f4\u3000\u3000\u5de6\u53f3\uff77\uff70\u3067\u623b\u308b",
                    100, 10, 1728000, 0);
        }

        // Leaving mode 6 removes its dialog effects. This check runs against the old mode, before
        // the update at the end.
        if (this.mode == 6) {
            this.gameState.removeDoneEffects(100);
        }

        // Mode 9 saves the top layer and cursor, then centres the board's projected bounding box
        // horizontally at x 120 and aligns its bottom to y 180.
        if (newMode == 9) {
            this.maxRow = this.gameState.state2.values[37];
            this.savedCursorX = this.gameState.state2.values[4];
            this.fadeAlpha = this.gameState.state2.values[5];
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
            this.byteList.clear();
            this.cameraTransform.set(0.0F, 0.0F, 0.0F);
            this.scrolling = false;
            this.active = false;
            this.dirty = false;
            this.hasSelection = false;
            this.fadeFrames = 0;
        }

        // Indexed directly by mode, so newMode must be within 0..9. Every entry is present, so the
        // null check never skips.
        int[] frames = STATE_FRAMES[newMode];
        if (frames != null) {
            int first = frames[0];
            int second = frames[1];
            if (newMode == 7) {
                if (this.currentStage != null) {
                    second = 3;
                } else if (this.gameState.portCounts[this.gameState.phase] >= 10) {
                    second = 21;
                }
            }

            this.centerCursor(GameScreen.labels[first], GameScreen.labels[second]);
        }

        this.hoverTicks = 0;
        this.dirty = false;
        this.pathCursor = null;
        this.mode = newMode;
    }

    public final void setCursor(int x, int y) {
        TileMap map = this.gameState.maps[0];
        int right = map.minX + map.maxX;
        int bottom = map.minY + map.maxY;
        // The cursor is kept 6 pixels inside the right edge and 28 pixels (6 plus 22) inside the
        // bottom edge.
        this.gameState.state2.values[4] = GameScreen.clampInt(x, map.minX, right - 6);
        this.gameState.state2.values[5] = GameScreen.clampInt(y, map.minY, bottom - 6 - 22);
        // The scroll centres on the cursor but is clamped so the view never shows past the map.
        // Vertically, the bottom bound is applied last, so a map shorter than the view ends up
        // aligned to its bottom.
        this.scrollX = GameScreen.clampInt(this.gameState.state2.values[4] - this.getViewWidth() / 2, map.minX, right - this.getViewWidth());
        this.scrollY = GameScreen.maxOf(this.gameState.state2.values[5] - this.getViewHeight() / 2, map.minY);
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
        this.animFrame = 0;
        this.anchorX = this.gameState.state2.values[4];
        this.anchorY = this.gameState.state2.values[5];
        this.setState(5);
        this.hasTarget = true;
    }

    @Override
    public final void render(Canvas canvas) {
        super.render(canvas);
        this.frameFlagA = 2;
        this.renderStage = 0;
        // The static view size is set from this scene's image set for the length of the paint,
        // minus the 24-pixel top bar.
        viewWidth = this.imageSet.getWidth() + 0;
        viewHeight = this.imageSet.getHeight() - 24;
        // Zoom is kept between zoomLimit() and 240.
        int zoom = GameScreen.clampInt(this.frameIndex, this.zoomLimit(), 240);
        if (zoom != this.frameIndex) {
            this.setZoom(zoom);
        }

        long startMillis = System.currentTimeMillis();

        try {
            this.paintScreen(canvas);
        } catch (Exception e) {
            throw e;
        }

        this.drawMillis = System.currentTimeMillis() - startMillis;
        viewHeight = this.imageSet.getHeight() - 24;
        this.frameFlagA = -1;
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
    public final boolean initialize() throws IOException {
        super.initialize();
        this.uiRenderer.reset();
        int[] values = this.gameState.state2.values;
        this.frameIndex = 100;
        this.gameMode = 120;
        this.buildMap();
        this.cancelAction = new FacilityPanel(2, 5, 25);
        // The cursor is re-applied after buildMap so the clamping and scroll use the new map
        // bounds.
        this.setCursor(this.gameState.state2.values[4], this.gameState.state2.values[5]);
        this.setState(0);
        // eventList is created only after setState(0); the setup above must not add events.
        this.eventList = new Vector();
        this.animFrame2 = Integer.MAX_VALUE;
        this.actionChoice = -1;
        // A zero in value 18 is raised to 1.
        if (this.gameState.state2.values[18] == 0) {
            this.gameState.state2.values[18] = 1;
        }

        this.partTypeIndex = -1;
        if (this.gameState.backgrounds != null) {
            this.gameState.renderTiles();
        }

        this.settings.apply(this.gameState.state.values[12]);
        super.writeValue(393216, super.readValue(393216, 0));
        return true;
    }

    public final boolean setFocusIndex(int index, boolean flag) {
        return this.prepareMoveRange(index, true, null);
    }

    public final boolean updateFocus(Unit tile) {
        TileMap map = this.gameState.maps[0];
        int columns = map.getColumns();
        int rows = map.getRows();
        // Each grid is reallocated only when the map size changes; otherwise it is reused and
        // overwritten.
        if (this.passableGrid == null || this.passableGrid.length != rows || this.passableGrid[0].length != columns) {
            this.passableGrid = (boolean[][]) Array.newInstance(Boolean.TYPE, new int[]{rows, columns});
        }

        if (this.cachedValues == null || this.cachedValues.length != rows || this.cachedValues[0].length != columns) {
            this.cachedValues = (int[][]) Array.newInstance(Integer.TYPE, new int[]{rows, columns});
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
                    this.floorGrid[row][column] = this.gameState.state2.values[37];
                    int layer = this.gameState.state2.values[37];

                    // Walk down from the top layer to the first cell that holds a floor.
                    while (layer >= baseLayer) {
                        Unit cell = map.layers[layer].tiles[row][column];
                        // Empty cells and type-109 cells are treated as see-through. If none is
                        // found down to the base layer, the floor stays at the top layer and the
                        // cell is impassable.
                        if (cell == null || cell.getType() == 109) {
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

            this.focusColumn = -1;
            this.attackRange = -1;
            this.focusLayer = -1;
            this.selectedIndex2 = -1;
        } else {
            // The focus is taken from the tile's base unit, so any cell of a multi-cell unit
            // selects the same unit.
            Unit base = tile.getBase();
            this.focusColumn = base.column;
            this.attackRange = base.row;
            this.focusLayer = base.layer;
            this.selectedIndex2 = base.getType();
            this.prepareMoveRange(this.selectedIndex2, false, base);
        }

        // setState(4) runs before the selection fields are cleared, so its own resets are followed
        // by these.
        this.setState(4);
        this.moveCount = 0;
        this.selectedUnit = null;
        this.hasTarget = false;
        this.focusUnit = null;
        this.dirty = false;
        return true;
    }
}
