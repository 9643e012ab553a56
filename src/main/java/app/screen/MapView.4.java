package app.screen;

import app.game.GameScreen;
import app.model.UnitDef;
import game.unit.BattleUnit;
import game.unit.TileMap;
import game.unit.Unit;
import ralrarex.android.io.BitOps;
import ralrarex.android.math2.Vector3;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.Sprite;

/**
 * Map screen: placement ranges on the tile grid and camera scrolling.
 */
public final class MapView extends BaseScene {
    /** Viewport size used for edge scrolling. */
    public static int viewWidth = 240;
    public static int viewHeight = 216;

    // ── Camera ──────────────────────────────────────────────────────

    /** Remaining camera motion; decays each frame once input stops. */
    protected Vector3 cameraTransform = new Vector3();
    /** Camera motion that has not yet been applied in whole steps. */
    protected Vector3 lastVelocity = new Vector3();

    // ── Per-placement transient state ───────────────────────────────

    private int animFrame2;
    /** Set to 40 while the camera moves, otherwise counts down to 0. */
    private int cooldown;
    /** Consecutive scrolling ticks; selects the scroll step. */
    private int hoverY;
    private int moveCount;
    private int attackPower;
    private int cursorRow;
    /** Index into groups[] of the object being placed. */
    private int selectedIndex2;

    // ── Reusable state ──────────────────────────────────────────────

    private GameScreen game = GameScreen.getInstance();
    private InputManager uiRenderer = InputManager.getInstance();

    // ── Map field ───────────────────────────────────────────────────

    public int cursorRow2;
    public int scrollX;
    public int scrollX2;
    public int scrollY;

    /** True where the placement check passes. */
    private boolean[][] passableGrid;
    /** Highest layer holding a cell of a type other than 109, or the top layer. */
    private int[][] floorGrid;
    /** Placement-check result per tile (0 = allowed). */
    private int[][] cachedValues;
    public boolean hasTarget;
    public BattleUnit selectedUnit;
    public BattleUnit focusUnit;
    /** Blocks edge scrolling while set. */
    public boolean dirty;
    /** Tiles marked as valid for the current placement. */
    private boolean[][] reachableGrid;
    /** Edge scrolling is only done while set. */
    protected boolean active;

    /** Current sub-mode. */
    public int mode;

    boolean enabled = true;

    // ── Rendering helpers ───────────────────────────────────────────

    /** Returns the sprite for the given definition from mainSprites or extraSprites. */
    private Sprite getSprite(UnitDef unitDef) {
        if (unitDef.spriteIndex < 1000)
            return game.mainSprites.items[unitDef.spriteIndex];
        return game.extraSprites.items[unitDef.spriteIndex % 1000];
    }

    // ── Placement ───────────────────────────────────────────────────

    /**
     * Computes placement validity for every tile on the map.
     *
     * @param unitIndex  Index of the object being placed.
     * @param fromServer When true and the object is of type 116, a warning is shown.
     * @param item       Passed on to the placement checks (may be null).
     * @return always true.
     */
    private boolean prepareMoveRange(int unitIndex, boolean fromServer, Unit item) {
        UnitDef unitDef = game.groups[unitIndex];
        if (unitDef.type == 116 && fromServer) {
            game.showDialog(
                    0, "\u968e\u6bb5\u3068\u91cd\u306a\u308b\u65bd\u8a2d\u306f<co=c80000>\u64a4\u53bb</co>\u3055\u308c\u307e\u3059",
                    100, 10, 88, 0);
        }
        // Resets the remembered target before the grids are rebuilt. The value -1 means nothing is
        // chosen yet.
        selectedIndex2 = unitIndex;
        attackPower = -1;
        cursorRow = -1;
        // Flag bit 128 selects state 2, and every other object uses state 1.
        if (BitOps.testBits(unitDef.flags, 128)) {
            setState(2);
        } else {
            setState(1);
        }
        TileMap map = game.maps[0];
        int columns = map.getColumns();
        int rows = map.getRows();

        // The grids are only reallocated when the map size changes. Otherwise every cell is
        // overwritten below, so old values never leak into the new pass.
        if (passableGrid == null || passableGrid.length != rows || passableGrid[0].length != columns) {
            passableGrid = new boolean[rows][columns];
        }
        if (cachedValues == null || cachedValues.length != rows || cachedValues[0].length != columns) {
            cachedValues = new int[rows][columns];
        }
        if (floorGrid == null || floorGrid.length != rows || floorGrid[0].length != columns) {
            floorGrid = new int[rows][columns];
        }

        int baseLayer = map.getDefaultLayer();
        for (int row = 0; row < passableGrid.length; row++) {
            for (int col = 0; col < passableGrid[row].length; col++) {
                floorGrid[row][col] = game.state2.values[37];
                // Scans from the layer stored in state2.values[37] down to the default layer and
                // keeps the first non-empty cell whose type is not 109. If none is found, the
                // starting layer stays as the floor.
                for (int layer = game.state2.values[37]; layer >= baseLayer; layer--) {
                    Unit cell = map.layers[layer].cells[row][col];
                    if (cell != null && cell.getTypeId() != 109) {
                        floorGrid[row][col] = layer;
                        break;
                    }
                }
                // Placement is checked against this tile's floor layer, so the floor must be set
                // before this call.
                cachedValues[row][col] = canPlaceUnit(selectedIndex2, floorGrid[row][col], col, row, item);
                // Only a check result of exactly 0 counts as passable. Any other code still stays
                // in cachedValues.
                passableGrid[row][col] = cachedValues[row][col] == 0;
            }
        }

        if (reachableGrid == null || reachableGrid.length != rows || reachableGrid[0].length != columns) {
            reachableGrid = new boolean[rows][columns];
        }
        if (unitDef.type == 116) {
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
                        for (int dy = 0; dy < unitDef.tilesY; dy++) {
                            for (int dx = 0; dx < unitDef.tilesX; dx++) {
                                // Each passable tile is treated as the bottom-right corner of the
                                // footprint, so the marked area runs up and left by tilesY rows
                                // and tilesX columns. A footprint that would cross row 0 or column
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
                            checkPlacement(selectedIndex2, floorGrid[row][col], col, row, item, true) == 0;
                }
            }
        }

        animFrame2 = 0;
        moveCount = 0;
        selectedUnit = null;
        hasTarget = false;
        focusUnit = null;
        dirty = false;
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
        if (hoverY <= 3) {
            scrollStep = 3;
            pixelStep = 4;
        } else if (hoverY <= 20) {
            scrollStep = 6;
            pixelStep = 8;
        } else {
            scrollStep = 12;
            pixelStep = 10;
        }

        // ── Arrow keys, only when allowCamera ──
        boolean leftKey = allowCamera && uiRenderer.isKeyDown(0x20000);
        boolean rightKey = allowCamera && uiRenderer.isKeyDown(0x80000);
        boolean upKey = allowCamera && uiRenderer.isKeyDown(0x10000);
        boolean downKey = allowCamera && uiRenderer.isKeyDown(0x40000);

        // ── Edge-detect auto-scroll (skip when any key pressed) ──
        boolean hasInput = false;
        // Touching a screen edge is only considered when no arrow key is held, so keys always take
        // priority.
        if (!leftKey && !rightKey && !upKey && !downKey) {
            if (mode == 6 || mode == 1 || mode == 2 || mode == 3 || mode == 7 || mode == 4) {
                if (pointer.hasState(0x11) && !dirty && active) {
                    int cx = pointer.x;
                    int cy = pointer.y;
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

        int prevX = game.state2.values[4];
        int prevY = game.state2.values[5];

        // ── Ease out remaining camera motion when there is no input ──
        if (dx == 0 && dy == 0) {
            hoverY = 0;
            // Inertia only runs while x or z is non-zero. A leftover y alone does not keep it
            // going.
            if (cameraTransform.x != 0.0F || cameraTransform.z != 0.0F) {
                // Accumulates the fractional motion so whole steps can be applied, with the
                // remainder carried to the next frame. For example, 2.7 applies 2 and keeps 0.7.
                lastVelocity.add(cameraTransform.x, cameraTransform.y, cameraTransform.z);
                cameraTransform.set(
                        cameraTransform.x / 1.75F,
                        cameraTransform.y / 1.75F,
                        cameraTransform.z / 1.75F);
                if (Math.abs(cameraTransform.x) < 0.5F)
                    cameraTransform.x = 0.0F;
                if (Math.abs(cameraTransform.z) < 0.5F)
                    cameraTransform.z = 0.0F;
                int newX = (int) lastVelocity.x;
                int newY = (int) lastVelocity.z;
                lastVelocity.add(-newX, 0.0F, -newY);
                if (mode == 6 || mode == 1 || mode == 2 || mode == 3 || mode == 7 || mode == 4)
                    setCursor(newX + game.state2.values[4], newY + game.state2.values[5]);
                else
                    centerCursor(newX + scrollX2, newY + scrollY);

                // The cooldown is restarted only on the frame the motion settles. In modes 0, 5, 7
                // and 9 it is cleared while motion is still decaying.
                if (cameraTransform.x == 0.0F && cameraTransform.z == 0.0F) {
                    cooldown = 40;
                } else if (mode == 0 || mode == 5 || mode == 7 || mode == 9)
                    cooldown = 0;
                // Returns early, so the cooldown update at the bottom is skipped on inertia
                // frames.
                return true;
            }
        } else {
            hoverY++;
            if (hasInput) {
                // ── Edge-scroll mode: Scroll map ──
                TileMap map = game.maps[0];
                int rightX = map.minX + map.maxX;
                int bottomY = map.minY + map.maxY;
                game.state2.values[4] = GameScreen.clampInt(game.state2.values[4] + dx, map.minX, rightX - 6);
                game.state2.values[5] = GameScreen.clampInt(game.state2.values[5] + dy, map.minY, bottomY - 6);
                scrollX2 = GameScreen.clampInt(dx + scrollX2, map.minX, rightX - getViewWidth());
                // The lower bound is applied before the upper one. On a map smaller than the view,
                // the upper limit wins.
                scrollY = GameScreen.maxOf(dy + scrollY, map.minY);
                scrollY = GameScreen.min(scrollY, bottomY - getViewHeight());
            } else {
                // ── Key mode: Move cursor ──
                setCursor(dx + game.state2.values[4], dy + game.state2.values[5]);
            }
            // Any direct input cancels leftover inertia, so easing only follows released input.
            cameraTransform.set(0.0F, 0.0F, 0.0F);
        }

        // Only a change of the cursor in state2.values[4] and [5] counts as movement. A change in
        // scrollX2 or scrollY alone does not.
        moved = prevX != game.state2.values[4] || prevY != game.state2.values[5];
        if (moved) {
            cooldown = 40;
        } else {
            // Counts down to a floor of 0 and never goes negative.
            cooldown = GameScreen.maxOf(cooldown - 1, 0);
        }
        return moved;
    }
}
