package app.screen;

import app.model.Trait;
import app.model.UnitDef;
import app.game.GameScreen;
import game.unit.BattleUnit;
import game.unit.Unit;
import app.game2.ButtonDrawer;
import ralrarex.android.math.Interpolation;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.SpriteBank;

// Map screen: draws the scroll hints, the mode-dependent bottom bar and the overlays.
public final class MapView extends BaseScene {
    public static int viewWidth;
    public static int viewHeight;

    public int mode;
    public int actionChoice;
    public BattleUnit selectedUnit;
    public int cursorX;
    public int cursorY;
    public int scrollX;
    public int scrollX2;
    public int scrollY;
    public long startTime;
    public int frameIndex;
    public boolean dirty;
    public int frameCounter;
    public int fadeFrames;
    public int actionIntent;
    public int bobTimer;
    public BattleUnit activeEntity;
    public int cursorX2;
    public int cursorY2;
    public boolean hasTarget;
    public boolean paused;
    public int blinkFrames;
    public int placementError;
    public int alertCount;
    public int buildTurns;
    protected boolean active;
    boolean enabled = true;

    private int[][] cachedValues;
    private int[][] floorGrid;
    private boolean[][] passableGrid;
    private int cursorSlot;
    private int attackPower;
    private int demolishTarget;
    private int selectedIndex2;
    private String infoText;
    private int renderStage;

    private GameScreen gameScreen = GameScreen.getInstance();
    private InputManager uiRenderer = InputManager.getInstance();

    private void drawPanel(Canvas gfx) {
        // The pause flag is read once here so every overlay step in this frame agrees on it, even
        // if `paused` changes part way through the draw.
        boolean showOverlay = !this.paused;
        gfx.setClip(0.0F, 24.0F, viewWidth, viewHeight);
        if ((mode == 1 || mode == 4 || mode == 2 || mode == 3 || mode == 7) && imageSet.isPressed(17) && !dirty && active) {
            fadeFrames++;
            int alpha = 255;
            // The hints stay fully opaque for the first 20 held frames, then fade to zero over the
            // next 20 frames. `fadeFrames` is never reset in this method.
            if (fadeFrames > 20) {
                alpha = Interpolation.interpolate(255, 0, 20, fadeFrames - 20, 0);
            }
            if (alpha > 0) {
                Unit tileRef = cursorTile();
                if (tileRef != null) {
                    gfx.setAlpha(1, alpha);
                    // Tile pixel position plus a fixed (22, 11) offset, minus the scroll, scaled
                    // by `frameIndex` as a percentage. Then 24 is added on the Y axis for the top
                    // band. At `frameIndex` 100 there is no scaling: a tile at pixelX 100 with
                    // `scrollX2` 40 gives bx 82.
                    int bx = (tileRef.pixelX + 22 - scrollX2) * frameIndex / 100 + 0;
                    int by = (tileRef.pixelY + 11 - scrollY) * frameIndex / 100 + 24;
                    gameScreen.panelLeft.drawFrame(gfx, bx + 60, by - 30, 135, 0);
                    gameScreen.panelLeft.drawFrame(gfx, bx + 60, by + 30, 135, 1);
                    gameScreen.panelLeft.drawFrame(gfx, bx - 60, by + 30, 135, 2);
                    gameScreen.panelLeft.drawFrame(gfx, bx - 60 - 2, by - 30 - 7, 135, 3);
                    gfx.restore();
                }
            }

            // scroll hints at the screen edges near the touch point
            int touchX = imageSet.mouseX;
            int touchY = imageSet.mouseY;
            int vw = viewWidth;
            // The drawable height excludes the 22-pixel bottom bar. With the default height of
            // 216, vh is 194.
            int vh = viewHeight - 22;
            // A touch within 48 pixels of the top counts as near the edge: the 24-pixel header
            // plus a 24-pixel band. The other three edges also use 24-pixel bands.
            if (touchY < 48) {
                GameScreen.drawTileSetSimple(gfx, 0, 24, gameScreen.panelLeft.subSprites[133], 0, vw, -1);
                gameScreen.panelLeft.drawFrame(gfx, vw / 2 + 0, 24.0F, 134, 0);
            }
            if (touchX > vw + 0 - 24) {
                GameScreen.drawTileSetSimple(gfx, vw + 0, 24, gameScreen.panelLeft.subSprites[133], 1, -1, vh);
                gameScreen.panelLeft.drawFrame(gfx, vw + 0, vh / 2 + 24, 134, 1);
            }
            if (touchY > vh + 24 - 24) {
                GameScreen.drawTileSetSimple(gfx, 0, vh + 24, gameScreen.panelLeft.subSprites[133], 2, vw, -1);
                gameScreen.panelLeft.drawFrame(gfx, vw / 2 + 0, vh + 24, 134, 2);
            }
            if (touchX < 24) {
                GameScreen.drawTileSetSimple(gfx, 0, 24, gameScreen.panelLeft.subSprites[133], 3, -1, vh);
                gameScreen.panelLeft.drawFrame(gfx, 0.0F, vh / 2 + 24, 134, 3);
            }
        }

        gfx.resetClip();
        renderStage = 33;

        int leftMargin = imageSet.getLeftMargin();
        // The bar is never narrower than 240 content pixels plus both margins. A screen narrower
        // than that still lays the bar out at 240.
        int barWidth = GameScreen.maxOf(imageSet.getWidth(), leftMargin * 2 + 240);
        // The scale maps the 240-wide design layout onto the real bar. A width of 480 with margin
        // 0 gives 2.0. A width of 200 with margin 0 is clamped to 240 and gives 1.0.
        float scale = (barWidth - leftMargin * 2) / 240.0F;

        Canvas offscreen = gameScreen.beginOffscreen(gfx);

        if (mode != 0 && mode != 5) {
            if (mode == 6) {
                GameScreen.drawTileSetSimple(offscreen, leftMargin, viewHeight + 24 - 22, gameScreen.panelLeft.subSprites[65], 0, barWidth - leftMargin * 2, -1);
                float startX = 10.0F * scale + leftMargin;
                float baseY = viewHeight + 24 - 1;
                // The count of unpinned rows, minus 2, picks the sprite set and offsets the list.
                // With 5 rows and 1 pinned, listLen is 2, the sprite index is 100, and listY is
                // baseY + 5.
                int listLen = gameScreen.maps[0].rows.length - gameScreen.maps[0].getPinnedCount() - 2;
                float listY = listLen * 2 + 1 + baseY;
                int listSpriteIndex = listLen + 98;
                for (int i = 0; i < gameScreen.maps[0].rows.length - gameScreen.maps[0].getPinnedCount(); i++) {
                    int[] tileFrame = gameScreen.panelLeft.subSprites[listSpriteIndex].getFrameData(i, 0);
                    offscreen.setColor(Canvas.rgb(150, 180, 208));
                    offscreen.drawRegion((tileFrame[6] - 5) * scale + startX, tileFrame[7] + listY, (tileFrame[4] + 10) * scale, tileFrame[5]);
                }

                // The clip confines the list strip to the 18-pixel band inside the bottom bar, so
                // frames from the sprite set cannot spill into the map above.
                offscreen.setClip(0.0F, viewHeight + 24 - 20, 240.0F * scale, 18.0F);
                gameScreen.panelLeft.drawFrame(offscreen, startX, listY, listSpriteIndex, gameScreen.state2.values[37] - gameScreen.maps[0].getPinnedCount());
                offscreen.resetClip();

                // The highlight uses the same frame index as the strip drawn just above it.
                // `values[37]` minus the pinned count must therefore be a valid frame of this
                // sprite set.
                int[] highlightFrame = gameScreen.panelLeft.subSprites[listSpriteIndex].getFrameData(gameScreen.state2.values[37] - gameScreen.maps[0].getPinnedCount(), 0);
                offscreen.setBlendMode(1, 128, 128);
                offscreen.setColor(Canvas.rgb(0, 0, 255));
                offscreen.fillRect((highlightFrame[6] - 5 + 1) * scale + startX, highlightFrame[7] + listY + 1.0F,
                        (highlightFrame[4] + 10 - 1) * scale, highlightFrame[5] - 1);
                offscreen.setBlendMode(0, 255, 0);
                SpriteBank panel = gameScreen.bitmapPanel;
                float labelX = startX + (highlightFrame[4] + 10) * scale;
                float labelY = highlightFrame[7] + listY;
                panel.drawFrame(offscreen, labelX, highlightFrame[5] / 2 + labelY - 1.0F, 22, 0);

                // The label is 1-based: the first unpinned entry shows as 1.
                String dayLabel = String.valueOf(gameScreen.state2.values[37] - gameScreen.maps[0].getPinnedCount() + 1);
                offscreen.setColor(Canvas.rgb(30, 30, 30));
                // The label's Y is capped at 14 pixels above the screen bottom, so a tall list
                // cannot push the text off screen.
                offscreen.drawString(dayLabel + "F", 94.0F * scale, GameScreen.min(listY - 15.0F, imageSet.getHeight() - 14), 4);
            } else if (mode == 1 || mode == 8) {
                UnitDef bastionDef = gameScreen.groups[selectedIndex2];
                String bastionName = bastionDef.name;
                int bastionCost = bastionDef.price;
                GameScreen.drawTileSetSimple(offscreen, leftMargin, viewHeight + 24 - 22, gameScreen.bitmapPanel.subSprites[39], 0, barWidth - leftMargin * 2, -1);

                // While `buildTurns` is positive, only the in-progress message is shown, with no
                // cost and no error.
                if (buildTurns > 0) {
                    String msg = localizeFormat("<0>\u3092\u5efa\u7bc9\u4e2d\u3067\u3059", bastionName);
                    offscreen.setColor(Canvas.rgb(255, 255, 255));
                    offscreen.drawString(msg, leftMargin + 8, viewHeight + 24 - 17 + 1);
                } else {
                    int errorCode;

                    if (mode == 8) {
                        // In mode 8, a `placementError` of 0 means the placement is acceptable.
                        // Any other value is shown as an error instead of the cost.
                        if (placementError == 0) {
                            offscreen.setColor(Canvas.rgb(0, 255, 255));
                            offscreen.drawString("\u6c7a\u5b9a\u30ad\u30fc\u3067\u5efa\u7bc9\u3057\u307e\u3059", leftMargin + 8,
                                    viewHeight + 24 - 17 + 1);
                            errorCode = -1;
                        } else {
                            errorCode = placementError;
                            bastionCost = -1;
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
                                        tileUnderCursor.layer - tileUnderCursor.floor.getBaseFloor() + 1 + "\t"
                                                + (int) tileUnderCursor.column + "\t" + (int) tileUnderCursor.row), leftMargin + 8,
                                        viewHeight + 24 - 17 + 1);
                                errorCode = -1;
                            } else {
                                // `cachedValues`, `floorGrid` and `passableGrid` are indexed
                                // [row][column] and must cover every tile `cursorTile` can return.
                                errorCode = cachedValues[tileUnderCursor.row][tileUnderCursor.column];
                                bastionCost = -1;
                            }
                        } else {
                            // With no tile under the cursor, error code 1 is shown and the cost is
                            // hidden.
                            errorCode = 1;
                            bastionCost = -1;
                        }
                    }

                    // A value of -1 is the sentinel for "no cost to show". Every error path sets
                    // it.
                    if (bastionCost != -1) {
                        String costStr = formatYen((long) bastionCost);
                        // The cost is drawn red when it exceeds `maxValues[0]`, and cyan
                        // otherwise. Modes 3, 2 and 4 repeat the same rule.
                        if (bastionCost > gameScreen.state2.maxValues[0]) {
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
            int subMode = gameScreen.state2.values[45];
            // The info panel is hidden when subMode is 0. It is also hidden when subMode is 1 and
            // `values[43]` has reached 100.
            boolean showInfo = subMode != 0 && (subMode != 1 || gameScreen.state2.values[43] < 100);
            int currentDeck = gameScreen.state2.values[42];
            if (subMode == 0) {
                currentDeck = gameScreen.getDayProgress();
            }

            boolean inDeckSelect = currentDeck == gameScreen.getSelectedId();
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
                iconX += Interpolation.interpolate(travel, 30.0F, 1000.0F, gameScreen.getTurnProgress(), 0.0F) * scale;
                iconDeck = currentDeck;
            } else {
                if (subMode == 6) {
                    int distToDrop = Math.abs(gameScreen.state2.values[43]);
                    // In subMode 6, the icon moves left in proportion to `values[43]` relative to
                    // the map height. Both are taken as absolute values, so the direction of
                    // travel does not matter.
                    iconX -= Interpolation.interpolate(0.0F, progInner + 15.0F, Math.abs(GameScreen.getMapHeight()), distToDrop, 0.0F) * scale;
                } else if (subMode == 1) {
                    int distToRoll = Math.abs(gameScreen.state2.values[43]);
                    iconX = Interpolation.interpolate(0, 30, Math.abs(GameScreen.getMapWidth()), distToRoll, 0) * scale + iconX;
                }
                iconDeck = gameScreen.state2.values[42];
            }

            // A deck id of -1 means there is no icon to draw. Any other value must index
            // `gameScreen.decks`.
            if (iconDeck != -1) {
                gameScreen.panelLeft.drawFrame(offscreen, iconX, iconY, 102, gameScreen.decks[iconDeck].iconId);
            }

            int dayPos = gameScreen.maps[0].rows.length - gameScreen.maps[0].getPinnedCount() - 2;
            int wave = GameScreen.roundScaled(bobTimer * 8, 2);
            // Only positive waves are halved, so the marker dips further than it rises.
            int halfWave = wave > 0 ? wave / 2 : wave;
            // the marker only bobs while something is moving
            int bob = gameScreen.state2.values[56] == 0 && gameScreen.state2.values[44] == 0 && gameScreen.state2.values[43] == 0 ? 0 : halfWave;

            gameScreen.panelLeft.drawFrame(offscreen, 20.0F * scale + bx, bob + (20.0F + by + 6.0F), 104, dayPos);
            offscreen.resetClip();

            if (showInfo) {
                float barY = viewHeight + 24 - 22;
                if (!inDeckSelect) {
                    Trait deck = gameScreen.decks[currentDeck];
                    float deckX = leftMargin + 170.0F * scale;
                    float deckY = barY + 15.0F;
                    float deckW = gameScreen.panelLeft.subSprites[130].getFrameData(1, 0)[4] * scale;
                    offscreen.setClip(deckX - 1.0F, deckY, 1.0F + deckW, 4.0F);
                    // The fill width is proportional to value/capacity and rounded by adding 0.5.
                    // With value 50, capacity 100 and a total width of 41, the fill is 21 pixels.
                    GameScreen.drawTileSetSimple(offscreen, (int) (deckX - 1.0F * scale), (int) deckY,
                            gameScreen.panelLeft.subSprites[130], 1,
                            (int) (deck.value * (1.0F * scale + deckW) / deck.capacity + 0.5F), -1);

                    for (int i = 0; i < deck.members.length; i++) {
                        // Each marker is placed at `side` percent of the bar width and clamped to
                        // [-1, deckW], so out-of-range values stick to the bar ends.
                        float markerX = GameScreen.clamp(gameScreen.controllers[deck.members[i]].side * deckW / 100.0F - 1.0F, -1.0F, deckW) + deckX;
                        offscreen.setColor(Canvas.rgb(255, 255, 255));
                        // Members before `limit` are drawn in the accent colour. A limit of -1
                        // colours every member.
                        if (deck.limit == -1 || i < deck.limit) {
                            offscreen.setColor(Canvas.rgb(255, 205, 79));
                        }
                        offscreen.fillRect(markerX, deckY, 1.0F, 4.0F);
                    }
                    offscreen.resetClip();

                    BattleUnit leader = gameScreen.findCommandEntry();
                    if (leader != null) {
                        gameScreen.panelLeft.drawFrame(offscreen, deckX - 29.0F * scale, 19.0F + by, 127, 1);
                        // The loop starts at index 1, so follower 0 is never drawn. Only followers
                        // up to `values[61]` appear.
                        for (int i = 1; i < leader.followers.size(); i++) {
                            BattleUnit follower = (BattleUnit) leader.followers.elementAt(i);
                            if (i <= gameScreen.state2.values[61]) {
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
                                gameScreen.drawTile(offscreen, (int) followerX, (int) followerY, 65, followerState, 1, follower.getBoard());
                                // Only the follower at exactly `values[61]` gets the blinking
                                // badge.
                                if (followerState != 0 && i == gameScreen.state2.values[61]) {
                                    if (followerState == 1 && blinkFrames < 16) {
                                        gameScreen.panelLeft.drawFrame(offscreen, followerX + 2.0F * scale,
                                                followerY - 15.0F, 110, 3);
                                    }
                                    if (followerState == 2 && blinkFrames < 30) {
                                        // The badge bobs by one pixel every 6 frames until
                                        // `blinkFrames` reaches 30.
                                        gameScreen.bitmapPanel.drawFrame(offscreen, 2.0F * scale + followerX,
                                                followerY - 15.0F - blinkFrames / 6 % 2, 97);
                                    }
                                }
                            }
                        }
                        // `blinkFrames` only advances while a leader exists, and nothing here
                        // resets it. After 30 frames, both badges stay hidden.
                        blinkFrames++;
                    } else {
                        gameScreen.panelLeft.drawFrame(offscreen, deckX - 29.0F * scale, 19.0F + by, 127, 0);
                    }
                }
            }
        }

        if (mode == 3) {
            GameScreen.drawTileSetSimple(offscreen, leftMargin, viewHeight + 24 - 22, gameScreen.bitmapPanel.subSprites[39], 0, barWidth - leftMargin * 2, -1);
            Unit cursorUnit = cursorTile();
            int removeCost;
            if (attackPower == -1) {
                String unitLabel;
                if (cursorUnit != null && cursorUnit.getUnitType() != null
                        && floorGrid[cursorUnit.row][cursorUnit.column] == cursorUnit.layer
                        && passableGrid[cursorUnit.row][cursorUnit.column]) {
                    UnitDef unitDef = cursorUnit.getUnitType();
                    unitLabel = unitDef.name;
                    removeCost = unitDef.id;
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
                removeCost = footprintSizeOfType(demolishTarget);
            }
            // Only positive costs are drawn, so a value of 0 is hidden just like -1.
            if (removeCost > 0) {
                String costStr = formatYen((long) removeCost);
                if (removeCost > gameScreen.state2.maxValues[0]) {
                    offscreen.setColor(Canvas.rgb(200, 0, 0));
                } else {
                    offscreen.setColor(Canvas.rgb(0, 200, 200));
                }
                offscreen.drawString(costStr, barWidth - leftMargin - 8, viewHeight + 24 - 17 + 1, 4);
            }
        }

        if (mode == 2) {
            String unitLabel = gameScreen.groups[selectedIndex2].name;
            int moveCost = footprintSum(selectedIndex2);
            GameScreen.drawTileSetSimple(offscreen, leftMargin, viewHeight + 24 - 22, gameScreen.bitmapPanel.subSprites[39], 0, barWidth - leftMargin * 2, -1);
            if (attackPower == -1) {
                offscreen.setColor(Canvas.rgb(255, 255, 255));
                offscreen.drawString(localizeFormat("\u3069\u3053\u304b\u3089<0>\u3092\u6577\u304d\u307e\u3059\u304b\uff1f", unitLabel), leftMargin + 8,
                        viewHeight + 24 - 17 + 1);
            } else {
                offscreen.setColor(Canvas.rgb(255, 255, 255));
                offscreen.drawString("\u3069\u3053\u307e\u3067\u6577\u304d\u307e\u3059\u304b\uff1f", leftMargin + 8, viewHeight + 24 - 17 + 1);
                // In mode 2, a footprint sum of -1 hides the cost.
                if (moveCost != -1) {
                    String costStr = formatYen((long) moveCost);
                    if (moveCost > gameScreen.state2.maxValues[0]) {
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
            GameScreen.drawTileSetSimple(offscreen, leftMargin, viewHeight + 24 - 22, gameScreen.bitmapPanel.subSprites[39], 0, barWidth - leftMargin * 2, -1);
            Unit cursorUnit = cursorTile();

            if (cursorSlot == -1) {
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
                } else if (cursorUnit != null && cursorUnit.getMovementClass() == 16) {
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
                String costStr = formatYen((long) placeCost);
                if (placeCost > gameScreen.state2.maxValues[0]) {
                    offscreen.setColor(Canvas.rgb(200, 0, 0));
                } else {
                    offscreen.setColor(Canvas.rgb(0, 200, 200));
                }
                offscreen.drawString(costStr, barWidth - leftMargin - 8, viewHeight + 24 - 17 + 1, 4);
            }
        }

        Canvas overlay = gameScreen.endOffscreen(offscreen, 40);
        renderStage = 34;
        renderStage = 35;

        if (GameScreen.isOverlayVisible(this) && showOverlay) {
            int maxDrawY = viewHeight + 24;
            // Both branches subtract the 22-pixel bar. Modes 5 and 7 keep the full height for
            // events and the list.
            if (mode == 1 || mode == 2 || mode == 3 || mode == 6 || mode == 8 || mode == 4) {
                maxDrawY -= 22;
            } else if (mode == 0) {
                maxDrawY -= 22;
            }
            overlay.setClip(0.0F, 24.0F, viewWidth, maxDrawY - 24);
            gameScreen.drawEvents(overlay, maxDrawY);
            gameScreen.drawList(overlay, maxDrawY, true);
            overlay.resetClip();
        }

        if (showOverlay) {
            gameScreen.drawMarkers(overlay);
        }

        if (mode == 6) {
            int scrollLen = gameScreen.maps[0].rows.length - gameScreen.maps[0].getPinnedCount();
            int startX = viewWidth / 2 + 0 - 30;
            // The list is centred vertically above the bar. With 4 entries, startY is 108 + 24 -
            // 50 - 22 = 60.
            int startY = viewHeight / 2 + 24 - scrollLen * 25 / 2 - 22;
            int firstCursor = gameScreen.maps[0].getBaseFloor();
            for (int i = 0; i < scrollLen; i++) {
                // Entries are listed top-down from the highest value, so the first row shows
                // `firstCursor + scrollLen - 1`.
                int listVal = firstCursor + scrollLen - i - 1;
                overlay.setBlendMode(1, 128, 128);
                overlay.setRgb(0, 0, 0);
                overlay.drawRect(startX - 1, startY - 1, 62.0F, 27.0F);
                if (listVal == gameScreen.state2.values[37]) {
                    overlay.setColor(GameScreen.colorHighlight);
                    overlay.fillRect(startX, startY, 60.0F, 25.0F);
                } else {
                    overlay.setRgb(255, 255, 255);
                    overlay.fillRect(startX, startY, 60.0F, 25.0F);
                }
                ButtonDrawer.drawButton(overlay, 3, startX, startY, 60, 25, 0xd0000 | listVal);
                gameScreen.drawNumberLabel(overlay, 90, "", listVal - firstCursor + 1, ":", startX + 30 - 10, startY + 12 - 6);
                overlay.restore();
                // The step is 26 while buttons are 25 tall, which leaves a one-pixel gap that the
                // 27-pixel outline fills.
                startY += 26;
            }
        }

        if (alertCount != -1) {
            // The badge slides in from 40 pixels over 5 frames, holds, then slides out from frame
            // 40. At 45 it resets to -1, which stops drawing.
            int slideX = Interpolation.interpolate(40, 0, 5, alertCount, 100);
            if (alertCount >= 40) {
                slideX = Interpolation.interpolate(0, 40, 5, alertCount - 40, -100);
            }
            overlay.clipRect(0.0F, 24.0F, imageSet.getWidth(), viewHeight);
            gameScreen.panelLeft.drawFrame(overlay, imageSet.getWidth() - 39 + slideX, 26.0F, 66);
            gameScreen.drawNumberFormatted(overlay, 90, "",
                    gameScreen.state2.values[37] - gameScreen.maps[0].getPinnedCount() + 1,
                    ":", imageSet.getWidth() - 9 + slideX, 32, 2, 4);
            overlay.clearClip();
            alertCount++;
            if (alertCount >= 45) {
                alertCount = -1;
            }
        }

        renderStage = 36;
        if (gameScreen.state2.values[45] == 7) {
            // In state 7, the screen fades to black over 20 frames, starting once `values[57]`
            // passes 30.
            int effectAlpha = Interpolation.interpolate(0, 255, 20, gameScreen.state2.values[57] - 30, 0);
            if (effectAlpha > 0) {
                overlay.setBlendMode(1, effectAlpha, 255 - effectAlpha);
                overlay.setRgb(0, 0, 0);
                overlay.fillRect(0.0F, 0.0F, imageSet.getWidth(), imageSet.getHeight());
                overlay.setBlendMode(0, 255, 0);
            }
        }
        if (gameScreen.state2.values[45] == 8) {
            // In state 8, the screen fades back from black over the first 20 frames of
            // `values[57]`.
            int effectAlpha = Interpolation.interpolate(255, 0, 20, gameScreen.state2.values[57], 0);
            if (effectAlpha > 0) {
                overlay.setBlendMode(1, effectAlpha, 255 - effectAlpha);
                overlay.setRgb(0, 0, 0);
                overlay.fillRect(0.0F, 0.0F, imageSet.getWidth(), imageSet.getHeight());
                overlay.setBlendMode(0, 255, 0);
            }
        }
    }

    static {
        // These are the default view dimensions, matching the 240-pixel design width used for
        // `scale`.
        viewWidth = 240;
        viewHeight = 216;
    }

}
