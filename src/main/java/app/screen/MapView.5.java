package app.screen;

import android.graphics.Bitmap;

import effect.LayerPainter;
import app.game.GameScreen;
import ralrarex.android.engine.core.TaskQueue;
import ralrarex.android.fx.RenderMode;
import ralrarex.android.geom.RectUtil;
import ralrarex.android.math.Interpolation;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.CanvasPool;
import ralrarex.android.ui.ClipRegion;
import ralrarex.android.ui.Image;
import ralrarex.android.io.BitOps;
import ralrarex.android.util.Counter;
import game.unit.BattleUnit;
import game.unit.MapUnit;
import game.unit.StageGrid;
import game.unit.TileMap;
import game.unit.Unit;
import model.Record;
import app.model.UnitDef;

public final class MapView extends BaseScreen {
    public static int viewWidth = 240;
    public static int viewHeight = 216;
    public int actionCount;
    public long lastTime;
    public int eventId;
    public int gaugeValue;
    public int mode;
    private int baseY;
    private int attackRange;
    private int buildTarget;
    private int markerX;
    private int markerY;
    private int cooldown;
    private int renderStage;
    private Image overlayImage;
    private Canvas overlayCanvas;
    private Image backImage;
    private int selectedIndex;
    private int[][] floorGrid;
    private boolean[][] passableGrid;
    private int animFrame2;
    private boolean[][] reachableGrid;
    private int animFrame3;
    private ViewState viewState;
    private Canvas backCanvas;
    private int boardOffsetX;
    private int boardOffsetY;
    private int maxRow;
    public int direction;
    public int effectTimer;
    public int buildTurns;
    public int scrollX;
    public int scrollY;
    public int itemIndex;
    public int frameCounter;
    public BattleUnit selectedUnit;
    public boolean hasTarget;
    public Unit hoverTile;
    public boolean paused;
    public int queueIndex;
    public Record record;
    public BattleUnit activeEntity;
    public int unitCount;
    public int cursorX2;
    public int cursorY2;
    public int placementCheck;
    public int placeUnitIndex;
    public int zoomLevel;
    boolean enabled = true;
    protected TaskQueue taskQueue = new TaskQueue();
    protected Counter counter = new Counter();
    private GameScreen gameState = GameScreen.getInstance();
    private CanvasPool uiRenderer = CanvasPool.getInstance();

    /**
     * Draws the full frame. Mode 9 shows the floor overview and returns early. Every other mode
     * updates the tile maps, renders the board into the off-screen back image, then draws the
     * header and panel on top.
     */
    private void drawScene(Canvas out) {
        // Setting value 10 selects the layered path, which uses the extra buffer and work images.
        // Any other value frees them, along with the layer images.
        boolean gradientMode = gameState.save.values[10] == 1;
        // Mode 9 returns before the shared header and panel drawing at the end, so it draws its
        // own header here.
        if (mode == 9) {
            // 층별 지도 화면
            if (display.width() != gameState.headerImage.getWidth()) {
                buildMap();
            }
            drawDateClock();
            drawBottomBar();
            TileMap tileMap = gameState.tileMaps[0];
            out.drawRegion(gameState.headerImage, 0.0F, 0.0F, 0, 0, gameState.headerImage.getWidth(), 24);
            int width2 = display.width();
            // The 24 px header and the 40 px bottom bar are taken off the height, leaving the map
            // area.
            int height2 = display.height() - 24 - 40;
            out.setColor(Canvas.rgb(14, 26, 76));
            out.fillRect(0.0F, 24.0F, width2, display.height() - 24);
            out.setColor(Canvas.rgb(14, 26, 76));
            out.fillRect(8.0F, 32.0F, width2 - 16, height2 - 16);
            int innerWidth = width2 - 20;
            int innerHeight = height2 - 20;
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
            int left = display.marginX();
            int barTop = display.height() - 40;
            int barWidth = display.width() - display.marginX() * 2;
            int screenHeight = display.height();
            // Legend positions are laid out on a 240-wide grid and scaled to the bar. A 480 px bar
            // gives a scale of 2.0, so x = 47 lands at 94.
            float scale = barWidth / 240.0F;
            Canvas panel = gameState.openPanel(out);
            GameScreen.drawScaled(panel, left, barTop + 40, gameState.uiSprites.parts[127], 0, barWidth, -1);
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
            panel.drawText(decode("10,,+1"), "\u901a\u8def", left + 60.0F * scale, screenHeight - 7 - 16 - 12);
            panel.drawText(decode("10,,+1"), "\uff75\uff8c\uff9e\uff7c\uff9e\uff6a", left + 60.0F * scale,
                    screenHeight - 7 + 0 - 12);
            panel.drawText(decode("10,,+1"), "\u65bd\u8a2d", left + 112.0F * scale, screenHeight - 7 - 16 - 12);
            panel.drawText(decode("10,,+1"), "\u304a\u5e97", left + 112.0F * scale, screenHeight - 7 + 0 - 12);
            panel.drawText(decode("10,,+1"), "\u8239\u5ba4 ", left + 164.0F * scale, screenHeight - 7 - 16 - 12);
            panel.drawText(decode("10,,+1"), "\u968e\u6bb5", left + 164.0F * scale, screenHeight - 7 + 0 - 12);
            // Floors are counted from firstFloor and shown 1-based, for example "2/5F".
            int currentFloor = maxRow - tileMap.firstFloor();
            int floorCount = tileMap.floors.length - tileMap.firstFloor();
            panel.setColor(Canvas.rgb(0, 0, 0));
            panel.drawString(currentFloor + 1 + "/" + floorCount + "F", left + 10.0F * scale, screenHeight - 24);
            gameState.uiSprites.drawFrame(panel, 18.0F * scale + left, screenHeight - 24 - 8, 9, 0);
            gameState.uiSprites.drawFrame(panel, 18.0F * scale + left, screenHeight - 24 + 15, 9, 2);
            LayerPainter.paint(panel, 5, (int) (18.0F * scale) + left - 60, screenHeight - 24 - 8 - 40, 120, 60, 17);
            LayerPainter.paint(panel, 5, (int) (18.0F * scale) + left - 60, screenHeight - 24 + 15 - 20, 120, 60, 19);
            gameState.drawAnimation(panel, left + (int) (205.0F * scale), screenHeight - 5, 32,
                    frameCounter / GameScreen.animTimings[32][1] % gameState.animSprites.parts[32].frameCount(), 0,
                    gameState.tints[2]);
            gameState.drawAnimation(panel, (int) (225.0F * scale) + left, screenHeight - 5, 7,
                    frameCounter / GameScreen.animTimings[7][1] % gameState.animSprites.parts[7].frameCount(), 0,
                    gameState.tints[1]);
            // Every mark drawn below is clipped to the inner gradient rectangle.
            Canvas miniMap = gameState.openLayer(panel, 40);
            miniMap.clipRect(10.0F, 34.0F, innerWidth, innerHeight);
            float boardScaleX = display.width() / 240.0F;
            float boardScaleY = (display.height() - 24 - 40) / 176.0F;
            // The shade is indexed by maxRow - floor, so at most six floors, from firstFloor to
            // maxRow, can be drawn without overrunning this array. The topmost floor is drawn at
            // full 255, and each lower floor is darker.
            int[] floorShades = {255, 200, 160, 120, 80, 40};
            int firstFloor = tileMap.firstFloor();
            // Floors are drawn from the lowest up, so higher floors overdraw lower ones.
            for (int floor = firstFloor; floor <= maxRow; floor++) {
                Unit[][] cells = tileMap.floors[floor].cells;
                miniMap.setComposite(0, floorShades[maxRow - floor], 0);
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
                            UnitDef def = cell.def();
                            if (col != cells[row].length - 2 || def.type == 110) {
                                if (def.category == 1 && def.type != 26 || def.type == 11 || def.type == 110
                                        || def.type == 1 || def.type == 6 || def.type == 57) {
                                    mark = 0;
                                } else if (def.type == 108) {
                                    // For type 108, only level categories 3 and 0 get a mark.
                                    // Other categories are left off the map.
                                    int category = GameScreen.getLevelCategory(cell.value());
                                    if (category == 3) {
                                        mark = 2;
                                    } else {
                                        if (category != 0) {
                                            continue;
                                        }
                                        mark = 3;
                                    }
                                } else {
                                    if (def.type == 109 || def.type == 7) {
                                        continue;
                                    }
                                    if (cell.hasFlag(262144)) {
                                        mark = 7;
                                    } else if (cell.kind() == 0) {
                                        mark = 6;
                                    } else if (cell.kind() == 16) {
                                        mark = 9;
                                    } else if (def.kind == 1) {
                                        mark = 5;
                                    } else if (def.kind == 2) {
                                        mark = 8;
                                    } else if (cell.isBlocked()) {
                                        continue;
                                    }
                                }
                                gameState.uiSprites.drawFrame(miniMap, px, py, 109, mark);
                            }
                        }
                    }
                }
            }
            // The composite is reset so the label below is drawn at full strength.
            miniMap.setComposite(0, 255, 0);
            miniMap.resetClip();
            miniMap.setColor(Canvas.rgb(64, 128, 128));
            // A 1 px offset dark copy is drawn first as a shadow, then the white text on top.
            miniMap.drawAnchored(gameState.save.texts[0], innerWidth + 10 - 5 + 1, innerHeight + 34 - 4 + 1, 68);
            miniMap.setColor(Canvas.rgb(255, 255, 255));
            miniMap.drawAnchored(gameState.save.texts[0], innerWidth + 10 - 5, innerHeight + 34 - 4, 68);
            return;
        }
        if (gradientMode) {
            if (gameState.layerImages == null) {
                gameState.createLayers();
            }
            // The buffer is 100/60 of the display size, plus 1 px to cover the truncated division.
            // For example, 480 wide gives 801.
            int bufferWidth = display.width() * 100 / 60 + 1;
            int bufferHeight = display.height() * 100 / 60 + 1;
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
        for (int index = 0; index < gameState.tileMaps.length; index++) {
            TileMap tileMap = gameState.tileMaps[index];
            if (tileMap != null) {
                tileMap.update();
            }
        }
        int baseOffX = 0 - scrollX;
        int baseOffY = 24 - scrollY;
        for (int index = 0; index < gameState.tileMaps.length; index++) {
            TileMap tileMap = gameState.tileMaps[index];
            if (tileMap != null) {
                // A dirty map is rebuilt and its units re-sorted before drawing positions are
                // computed from them.
                if (tileMap.dirty) {
                    tileMap.rebuild();
                    tileMap.sortUnits();
                }
                int[] mapOffset = tileMap.offset();
                int unitIndex = 0;
                // An exception stops the loop for this map only. Units after the failing one keep
                // last frame's visibility and positions.
                try {
                    for (; unitIndex < tileMap.units.size(); unitIndex++) {
                        BattleUnit battleUnit = (BattleUnit) tileMap.units
                                .elementAt(unitIndex);
                        // Every unit starts hidden and becomes visible only if it passes the check
                        // below.
                        battleUnit.visible = false;
                        battleUnit.drawX = battleUnit.baseX
                                + mapOffset[0];
                        battleUnit.drawY = battleUnit.baseY
                                - battleUnit.lift()
                                - battleUnit.currentFrame().offsetY
                                + mapOffset[1];
                        if (battleUnit.isShown()) {
                            int xx = (int) battleUnit.worldX + baseOffX
                                    + mapOffset[0] - 40;
                            int yy = (int) battleUnit.worldY + baseOffY
                                    + mapOffset[1] - battleUnit.lift() - 80;
                            // Flag 512 forces a unit visible. Otherwise the unit is culled against
                            // a box about 80 px wide and 85 px tall around its anchor, shifted 40
                            // left and 80 up.
                            if (battleUnit.hasFlag(512)
                                    || xx + 80 >= 0
                                    && 24 <= yy + 85
                                    && getViewWidth() + 0 >= xx
                                    && getViewHeight() + 24 >= yy) {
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
        // renderStage records how far the frame got. Consecutive assignments only mark progress.
        renderStage = 3;
        int mapWidth = display.width() * 100 / 60 + 1;
        int mapHeight = display.height() * 100 / 60 + 1;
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
            if (display.hasFlag(17)) {
                LayerPainter.paintWithMode(out, 17, -1000, -1000, 2000, 2000, 0, RenderMode.blend(1, 1).withAlpha(40));
            } else {
                LayerPainter.paintWithMode(out, 17, 0, 24, MapView.viewWidth, MapView.viewHeight, 0,
                        RenderMode.blend(1, 1));
            }
            if (mode == 0) {
                LayerPainter.paintWithMode(out, 4, 0, -200, MapView.viewWidth, 234, 22, RenderMode.preset(32));
            }
            renderStage = 4;
            if (display.width() != gameState.headerImage.getWidth()) {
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
                canvas = uiRenderer.obtain(backCanvas);
                MapView.viewWidth = getViewWidth();
                MapView.viewHeight = getViewHeight();
                // When the result is null, only the full view is redrawn and the per-rectangle
                // layer passes below are skipped.
                int[][] dirtyRects = computeDirtyRects();
                renderStage = 5;
                int clipHeight = MapView.viewHeight;
                renderStage = 6;
                canvas.clipRect(0.0F, 24.0F, MapView.viewWidth, clipHeight);
                int offX = 0 - scrollX;
                int offY = 24 - scrollY;
                gameState.prepareFrame();
                Unit cursorTile = cursorTile();
                drawCells(new int[]{0, 24, MapView.viewWidth, MapView.viewHeight}, dirtyRects);
                renderStage = 7;
                renderStage = 8;
                renderStage = 14;
                renderStage = 15;
                boolean showCursor = cursorTile != null;
                if (showCursor) {
                    if (mode == 0 || mode == 5) {
                        showCursor = cursorTile.hasFlag(16);
                    } else if (mode == 6) {
                        showCursor = false;
                    } else if (mode == 1) {
                        // animFrame2 cycles from 0 to 19. Mode 1 shows the cursor icon for values
                        // 10 to 19 and the unit preview for 0 to 9, so the two alternate.
                        animFrame2 = (animFrame2 + 1) % 20;
                    } else if (mode == 4) {
                        animFrame2 = (animFrame2 + 1) % 20;
                    } else if (mode == 8) {
                        showCursor = false;
                    }
                }
                renderStage = 16;
                int[] values = gameState.save.values;
                if (mode == 1) {
                    int category = gameState.unitDefs[selectedIndex].category;
                }
                if (mode == 1 || mode == 4 || mode == 2 && attackRange == -1 || mode == 3 && attackRange == -1) {
                    // reachableGrid and floorGrid must share dimensions. floorGrid picks which
                    // floor's cell is highlighted at each position.
                    for (int row = 0; row < reachableGrid.length; row++) {
                        for (int col = 0; col < reachableGrid[row].length; col++) {
                            if (reachableGrid[row][col]) {
                                Unit cell = gameState.tileMaps[0].floors[floorGrid[row][col]].cells[row][col];
                                if (cell != null) {
                                    int[] bounds = gameState.spriteBounds(gameState.mapSprites.parts[1],
                                            cell.pixelX + offX, cell.pixelY + offY, 0);
                                    if (bounds[0] + bounds[2] >= 0 && 24 <= bounds[1] + bounds[3]
                                            && MapView.viewWidth + 0 >= bounds[0]
                                            && MapView.viewHeight + 24 >= bounds[1]) {
                                        int frame = 0;
                                        if (mode == 1 && selectedIndex == 116) {
                                            frame = 4;
                                        }
                                        // row * 100 + col is the sort key, which stays unique only
                                        // while there are fewer than 100 columns.
                                        gameState.queueSprite(0, 4, row * 100 + col, cell.root().layer + 1, 1, frame,
                                                cell.pixelX + offX, cell.pixelY + offY);
                                    }
                                }
                            }
                        }
                    }
                }
                // Only placements whose definition carries flag 262144 get an outline showing
                // their footprint around the cursor.
                if ((mode == 1 || mode == 4 && selectedIndex != -1) && gameState.unitDefs[selectedIndex].hasFlag(262144)
                        && cursorTile != null) {
                    StageGrid stageGrid = gameState.tileMaps[0].floors[cursorTile.floor];
                    int[] bbox = MapUnit.getBounds(gameState.tileMaps[0], gameState.unitDefs[selectedIndex],
                            cursorTile.floor, cursorTile.col, cursorTile.row, 2);
                    for (int dy = 0; dy < bbox[3]; dy++) {
                        for (int dx = 0; dx < bbox[2]; dx++) {
                            // Only the outer two tiles of the footprint box are marked, not its
                            // inside.
                            if (1 >= dy || dy >= bbox[3] - 2 || 1 >= dx || dx >= bbox[2] - 2) {
                                int col = cursorTile.col + dx - bbox[2] / 2;
                                int row = cursorTile.row + dy - bbox[3] / 2;
                                // Tiles outside the floor's top, bottom, left and right bounds are
                                // skipped, which keeps the cell index inside the grid.
                                if (row >= stageGrid.top && stageGrid.bottom - 1 >= row && col >= stageGrid.left
                                        && stageGrid.right - 1 >= col) {
                                    Unit cell = stageGrid.cells[row][col];
                                    if (cell != null && !cell.isBlocked()) {
                                        int spriteIdx = MapUnit.tileRole(dx, dy, bbox[2], bbox[3]);
                                        int iconLv = cell.layer + 1;
                                        gameState.queueSprite(0, 4, cell.row * 100 + cell.col, iconLv, 43, spriteIdx,
                                                cell.pixelX + offX, cell.pixelY + offY);
                                    }
                                }
                            }
                        }
                    }
                }
                renderStage = 17;
                if (showCursor && (cooldown > 0 && interactive || mode == 3 || mode == 1 || mode == 2 || mode == 4)
                        && cursorTile != null && (mode != 1 || animFrame2 >= 10)) {
                    int iconId = 122;
                    if (mode == 3) {
                        iconId = 2;
                    }
                    if (cursorTile != null) {
                        int layer = cursorTile.root().layer;
                        // Overlay tiles push the cursor far above the other layers, and sunken
                        // tiles put it one layer lower.
                        int iconLv = cursorTile.isOverlay() ? layer + 4997 : cursorTile.isSunken() ? layer - 1 : layer + 1;
                        int spriteFrame = iconId == 122 ? frameCounter / 4 % gameState.mapSprites.parts[122].frameCount() : 0;
                        gameState.queueSprite(0, 4, cursorTile.row * 100 + cursorTile.col, iconLv, iconId, spriteFrame,
                                cursorTile.pixelX + offX, cursorTile.pixelY + offY);
                        if (mode == 4 && selectedIndex == -1) {
                            gameState.queueSprite(0, 4, cursorTile.row * 100 + cursorTile.col,
                                    cursorTile.root().layer + 4999 - 1, 132, 1,
                                    cursorTile.pixelX + offX, cursorTile.pixelY + offY - 5);
                        }
                    }
                }
                cursorTile();
                if (mode == 1 || mode == 2 || mode == 4 && buildTarget != -1 || mode == 3 && attackRange != -1) {
                    // The phase runs 14 steps ahead of animFrame3. The zoom grows from 1.1 at
                    // phase 0 to 1.48 at phase 19.
                    int phase = (animFrame3 + 14) % 20;
                    int frame = 0;
                    int partIndex;
                    if (mode == 3) {
                        frame = 1;
                        partIndex = 2;
                    } else {
                        partIndex = 0;
                    }
                    int[] frameRect = gameState.mapSprites.parts[partIndex].frameBounds(frame, 0);
                    float zoom = 1.1F + phase * 0.02F;
                    int alpha = Interpolation.interpolate(128, 0, 20, phase, 0);
                    int scaledW = (int) (frameRect[4] * zoom);
                    int scaledH = (int) (zoom * frameRect[5]);
                    Unit target = cursorTile();
                    if (mode == 2 || mode == 3 && attackRange != -1) {
                        target = currentTile();
                    }
                    if (target != null) {
                        canvas.setBlend(1, alpha);
                        // The scaled frame is re-centred on the original frame size, so it grows
                        // outward from the tile.
                        int drawX = target.pixelX + offX + (frameRect[4] - scaledW) / 2;
                        int drawY = target.pixelY + offY - target.height();
                        GameScreen.drawScaled(canvas, drawX, (frameRect[5] - scaledH) / 2 + drawY,
                                gameState.mapSprites.parts[partIndex], frame, scaledW, scaledH);
                        canvas.resetBlend();
                    }
                }
                renderStage = 19;
                // Queued sprites must be flushed into their layers before the layers are
                // composited below.
                for (int layer = 0; layer < 4; layer++) {
                    gameState.flushQueue(layer);
                }
                if (gradientMode) {
                    canvas.drawRegion(overlayImage, 0.0F, 24.0F, 0, 24, MapView.viewWidth, MapView.viewHeight);
                    canvas.clipRect(0.0F, 24.0F, MapView.viewWidth, clipHeight);
                    ClipRegion.set(0, 24, MapView.viewWidth, clipHeight);
                    gameState.drawLayer(canvas, 0, 2048);
                    if (dirtyRects != null) {
                        Canvas layerCanvas = uiRenderer.obtain(gameState.bufferCanvas);
                        // Each dirty rectangle is drawn into its own layer, numbered rect + 2, and
                        // both the canvas clip and ClipRegion are limited to that rectangle.
                        for (int rect = 0; rect < dirtyRects.length; rect++) {
                            layerCanvas.clipRect((float) dirtyRects[rect][0], (float) dirtyRects[rect][1],
                                    (float) dirtyRects[rect][2], (float) dirtyRects[rect][3]);
                            ClipRegion.set(dirtyRects[rect][0], dirtyRects[rect][1], dirtyRects[rect][2],
                                    dirtyRects[rect][3]);
                            gameState.drawLayer(layerCanvas, rect + 2, BitOps.andNotInt(-1, 2625));
                            layerCanvas.resetClip();
                            ClipRegion.clear();
                        }
                        uiRenderer.release(layerCanvas);
                        // The full view clip is restored so the later layer draws are not limited
                        // to the last rectangle.
                        ClipRegion.set(0, 24, MapView.viewWidth, MapView.viewHeight);
                    }
                    TileMap tileMap = gameState.tileMaps[0];
                    StageGrid[] floors = tileMap.floors;
                    int firstFloor = tileMap.firstFloor();
                    int startCol = (tileMap.columns() + 1) / 2;
                    // The line endpoints come from map size and firstFloor. Each floor above the
                    // first moves the start up two rows.
                    int startRow = tileMap.rows() - 1 - firstFloor * 2;
                    int midCol = tileMap.columns() - 1;
                    int midRow = startRow - ((tileMap.columns() + 1) / 2 - 3) * 2 - 2;
                    int endCol = tileMap.columns() - 1;
                    int[] startPos = gameState.tileToPixel(startCol, startRow);
                    int startX = startPos[0];
                    int startY = startPos[1];
                    int[] midPos = gameState.tileToPixel(midCol, midRow);
                    int midX = midPos[0];
                    int midY = midPos[1];
                    int[] endPos = gameState.tileToPixel(endCol, 1);
                    int endX = endPos[0] + 6;
                    int endY = endPos[1] - 3;
                    int[] offs = tileMap.offset();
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
                        canvas.setComposite(1, level, 255 - level);
                        canvas.drawLine(offs[0] + sxL, syL + line + offs[1], offs[0] + sxU, syU + line + offs[1]);
                        canvas.drawLine(offs[0] + sxU, syU + line + offs[1], offs[0] + sxR + 1, syR + line + offs[1]);
                    }
                    canvas.setComposite(0, 255, 0);
                    // This order sets what overlaps what: layer 1, then the buffer image, then
                    // layer 0 without the bits in 2624, then layer 0 bit 2 blended at 96/159.
                    gameState.drawLayer(canvas, 1, BitOps.andNotInt(-1, 2625));
                    canvas.drawRegion(gameState.bufferImage, 0.0F, 24.0F, 0, 24, MapView.viewWidth, MapView.viewHeight);
                    gameState.drawLayer(canvas, 0, BitOps.andNotInt(-1, 2624));
                    canvas.setComposite(1, 96, 159);
                    gameState.drawLayer(canvas, 0, 2);
                    // The composite is reset so later drawing is not blended.
                    canvas.setComposite(0, 255, 0);
                } else {
                    if (dirtyRects != null) {
                        Canvas layerCanvas = uiRenderer.obtain(overlayCanvas);
                        for (int rect = 0; rect < dirtyRects.length; rect++) {
                            layerCanvas.clipRect((float) dirtyRects[rect][0], (float) dirtyRects[rect][1],
                                    (float) dirtyRects[rect][2], (float) dirtyRects[rect][3]);
                            ClipRegion.set(dirtyRects[rect][0], dirtyRects[rect][1], dirtyRects[rect][2],
                                    dirtyRects[rect][3]);
                            gameState.drawLayer(layerCanvas, rect + 2, BitOps.andNotInt(-1, 2625));
                            layerCanvas.resetClip();
                            ClipRegion.clear();
                        }
                        uiRenderer.release(layerCanvas);
                    }
                    canvas.drawRegion(overlayImage, 0.0F, 24.0F, 0, 24, MapView.viewWidth, MapView.viewHeight);
                    canvas.clipRect(0.0F, 24.0F, MapView.viewWidth, clipHeight);
                    ClipRegion.set(0, 24, MapView.viewWidth, clipHeight);
                    gameState.drawLayer(canvas, 0, BitOps.andNotInt(-1, 576));
                }
                renderStage = 20;
                if (mode == 8) {
                    UnitDef placeDef = gameState.unitDefs[placeUnitIndex];
                    // originCol and originRow place the definition's width and height footprint so
                    // that it ends one tile before the cursor.
                    int originCol = cursorX2 - (placeDef.width - 1) - 1;
                    int originRow = cursorY2 - (placeDef.height - 1) - 1;
                    TileMap tileMap = gameState.tileMaps[0];
                    StageGrid sg = tileMap.floors[gameState.save.values[37]];
                    int[] off = tileMap.offset();
                    int[][][] ring = MapUnit.ringOffsets;
                    for (int dy = 0; dy < ring.length; dy++) {
                        for (int dx = 0; dx < ring.length; dx++) {
                            int col = originCol + dx;
                            int row = originRow + dy;
                            if (ring[dy][dx] != null) {
                                int[] pt = gameState.tileToPixel(col, row);
                                pt[1] -= TileMap.toPixels(sg.level);
                                pt[0] += off[0] + baseOffX;
                                pt[1] += off[1] + baseOffY;
                                // When placementCheck is on, a tile with a non-zero cost is drawn
                                // with frame 1 instead of the plain part.
                                int cost = getTileCost(sg.level, col, row, ring[dy][dx]);
                                if (placementCheck != 0 && cost != 0) {
                                    gameState.mapSprites.drawFrame(canvas, pt[0], pt[1], 2, 1);
                                } else {
                                    gameState.mapSprites.drawPart(canvas, pt[0], pt[1], 2);
                                }
                            }
                        }
                    }
                }
                if (showCursor && (mode == 1 || mode == 4 && selectedIndex != -1) && animFrame2 < 10
                        && cursorTile != null) {
                    byte cursorCol = cursorTile.col;
                    int cursorRow = cursorTile.row;
                    UnitDef previewDef = gameState.unitDefs[selectedIndex];
                    // Type 116 on a blocked tile previews definition 117 instead.
                    if (previewDef.type == 116 && cursorTile.isBlocked()) {
                        previewDef = gameState.unitDefs[117];
                    }
                    int variant = GameScreen.maxOf(previewDef.variant, 0);
                    if (previewDef.type == 142) {
                        if (cursorTile.typeId() == 142) {
                            variant = cursorTile.value();
                        } else if (--cursorRow >= 0) {
                            Unit above = cursorTile.map.floors[cursorTile.floor].cells[cursorTile.row - 1][cursorTile.col];
                            if (above != null && above.typeId() == 108 && (above.value() == 10 || above.value() == 11)) {
                                variant = 1;
                            }
                        }
                    }
                    gameState.drawUnitDef(canvas, previewDef, cursorTile.pixelX + offX, cursorTile.pixelY + offY, false,
                            variant, false);
                }
                renderStage = 21;
                renderStage = 22;
                gameState.drawLayer(canvas, 0, 577);
                renderStage = 23;
                if (mode == 1) {
                    UnitDef labelDef = gameState.unitDefs[selectedIndex];
                    if (cursorTile != null && labelDef.hasFlag(32)) {
                        gameState.drawLabel(canvas, 71, ":", gameState.unitNames[labelDef.type], "",
                                cursorTile.pixelX + 44 + 11 + offX, cursorTile.pixelY - 14 + offY, 2, 4);
                    }
                }
                renderStage = 24;
                renderStage = 26;
                // The list is walked backwards so that removing a finished effect does not skip
                // the next one. Frames advance even when an effect is off screen, and a negative
                // frame delays its start.
                for (int index = gameState.effects.size() - 1; index >= 0; index--) {
                    int[] effect = (int[]) gameState.effects.elementAt(index);
                    if (effect[2] >= 0) {
                        int[] bounds = gameState.spriteBounds(gameState.mapSprites.parts[5], effect[0] + offX,
                                effect[1] + offY, effect[2]);
                        if (RectUtil.intersects(0, 24, MapView.viewWidth, MapView.viewHeight, bounds[0], bounds[1],
                                bounds[2], bounds[3])) {
                            gameState.mapSprites.parts[5].draw(canvas, effect[0] + offX, effect[1] + offY,
                                    gameState.mapSprites.sheet, effect[2]);
                        }
                    }
                    effect[2]++;
                    if (effect[2] >= gameState.mapSprites.parts[5].frameCount()) {
                        gameState.effects.removeElementAt(index);
                    }
                }
                renderStage = 27;
                renderStage = 29;
                if (mode == 2 || mode == 3 && attackRange != -1) {
                    int[] rect = computeVisibleRange();
                    if (rect != null) {
                        TileMap[] tileMaps = gameState.tileMaps;
                        // The range grid is raised by the pixel height of baseY.
                        int rangeOffY = offY - TileMap.toPixels(baseY);
                        for (int dy = 0; dy < rect[3]; dy++) {
                            for (int dx = 0; dx < rect[2]; dx++) {
                                int[] pt = gameState.tileToPixel(rect[0] + dx, rect[1] + dy);
                                int sx1 = pt[0] + gameState.tileMaps[0].origin[0] + offX;
                                int sy1 = pt[1] + gameState.tileMaps[0].origin[1] + rangeOffY;
                                int[] bounds = gameState.spriteBounds(gameState.mapSprites.parts[43], sx1, sy1, 5);
                                if (RectUtil.intersects(0, 24, MapView.viewWidth, MapView.viewHeight, bounds[0],
                                        bounds[1], bounds[2], bounds[3])) {
                                    gameState.mapSprites.parts[43].draw(canvas, sx1, sy1, gameState.mapSprites.sheet, 5);
                                }
                            }
                        }
                    }
                }
                renderStage = 30;
                if (interactive) {
                    gameState.drawOverlays(canvas, -offX, -offY);
                }
                renderStage = 31;
                if (GameScreen.canShowCursor(this) && !hasTarget && interactive && selectedUnit != null) {
                    gameState.uiSprites.drawFrame(canvas, selectedUnit.boxes[0][5] - 17, selectedUnit.drawY + offY + 8,
                            1, 0);
                }
                if (GameScreen.canShowCursor(this) && cooldown > 0 && !hasTarget && interactive && mode != 6) {
                    int cursorFrame = 0;
                    // Frame 1 marks the cursor as invalid: no tile, a floor that differs from
                    // floorGrid, or an impassable tile. An active build with buildTurns > 0
                    // overrides it back to frame 0.
                    if ((mode == 1 || mode == 3 || mode == 4) && (cursorTile == null
                            || floorGrid[cursorTile.row][cursorTile.col] != cursorTile.floor
                            || !passableGrid[cursorTile.row][cursorTile.col])) {
                        cursorFrame = 1;
                    }
                    if (mode == 1 && buildTurns > 0) {
                        cursorFrame = 0;
                    }
                    if (mode == 7) {
                        TileMap[] tileMaps = gameState.tileMaps;
                        if (cursorTile == null) {
                            cursorFrame = 1;
                        } else {
                            UnitDef cursorDef = cursorTile.def();
                            MapUnit mapUnit = cursorTile.mapUnit();
                            // In mode 7, only category-0 tiles whose map unit has no link
                            // (linkedId == -1) get the valid cursor.
                            if (cursorDef.category != 0) {
                                cursorFrame = 1;
                            } else if (mapUnit.linkedId != -1) {
                                cursorFrame = 1;
                            }
                        }
                    }
                    if (mode != 8) {
                        gameState.uiSprites.drawFrame(canvas, gameState.save.values[4] + offX,
                                gameState.save.values[5] + offY, 35, cursorFrame);
                    }
                }
                renderStage = 32;
                ClipRegion.clear();
                canvas.resetClip();
            } finally {
                uiRenderer.release(canvas);
                MapView.viewWidth = savedW;
                MapView.viewHeight = savedH;
                // The back image is drawn scaled from the enlarged view size down to the screen's
                // view size, below the 24 px header.
                out.drawImageScaled(backImage, 0.0F, 24.0F, MapView.viewWidth, MapView.viewHeight, 0, 24,
                        getViewWidth(), getViewHeight());
            }
        }
        // The header is redrawn last so the board never covers it.
        out.drawRegion(gameState.headerImage, 0.0F, 0.0F, 0, 0, gameState.headerImage.getWidth(), 24);
        if (isActive()) {
            int margin = display.marginX();
            Image header = gameState.headerImage;
            // When active, the bottom 22 px strip of the header image is drawn at the foot of the
            // screen, inside the side margins.
            out.drawRegion(header, margin, display.height() - 22, margin, header.getHeight() - 22,
                    header.getWidth() - margin * 2, 22);
        }
        drawPanel(out);
    }
}
