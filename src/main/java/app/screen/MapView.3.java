package app.screen;

import app.game.GameScreen;
import java.util.Vector;

import ralrarex.android.geometry.GeometryUtil;
import ralrarex.android.io.ByteList;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.SpriteBank;
import app.model.UnitDef;
import game.unit.BattleUnit;
import game.unit.MapUnit;
import game.unit.TileMap;
import game.unit.Unit;

public final class MapView extends BaseScreen {

  public static int viewWidth = 240;
  public static int viewHeight = 216;
  public int gold;
  public long startTime;
  public int cursorX;
  public int frameIndex;
  public boolean hasSelection;
  public int cursorY;
  public int cursorColumn;
  public boolean waiting;
  public int mode;
  private int actionType;
  private int attackRange;
  private int baseY;
  private int attackPower;
  private int renderStage;
  public int maxFrames;
  public int frameCounter;
  public int scrollX;
  public int scrollY;
  public int animTick;
  public int actionChoice;
  public BattleUnit selectedUnit;
  public Unit hoverTile;
  public boolean paused;
  public int cursorRow;
  public BattleUnit activeEntity;
  public int targetX;
  public int targetY;
  public int animFrame;
  boolean enabled = true;
  protected ByteList buffer = new ByteList();
  private GameScreen gameState = GameScreen.getInstance();
  private InputManager uiRenderer = InputManager.getInstance();

  private void queueSpritesAt(Unit unit, int depth, int x, int y, int order, int mode, int offsetX) {
    this.queueSprites(unit, depth, x, y, order, mode, offsetX, 0);
  }

  private void queueSprites(Unit unit, int depth, int x, int y, int order, int mode, int offsetX, int extra) {
    if (unit != null) {
      int[][] frames = this.gameState.panelLeft.sprites[order].getFrameData(mode);

      for (int idx = 0; idx < frames.length; idx += 2) {
        if (frames[idx][1] == -9) {
          this.applyToLayersWithValue(
              depth,
              4,
              unit.map.variant * 100000 + unit.layer * 10000 + unit.row * 100 + unit.column,
              this.gameState.getCellScore(unit, this.gameState.panelLeft.sprites[order], mode, idx) + extra,
              order,
              mode,
              x,
              y,
              offsetX,
              idx + 1
          );
        }
      }
    }
  }

  private void drawCells(int[] bounds, int[][] namedBounds) {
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
          int[] stateValues = this.gameState.state2.values;
          int originX = 0 - this.scrollX;
          // The map area starts 24 pixels below the top of the screen, which is why the visibility
          // tests use 24 as the top edge and viewHeight + 24 as the bottom.
          int originY = 24 - this.scrollY;
          // Read once per map, so all the animation steps below agree on whether the view is
          // paused even if the field changes meanwhile.
          boolean running = !this.paused;
          this.drawMapObjects(map, bounds, namedBounds);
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
                      this.gameState.panelLeft.sprites[4],
                      drawX + 22,
                      drawY + 21 + lift,
                      sprite.pendingKind
                  );
                  if (GeometryUtil.containsPoint(0, 24, viewWidth, viewHeight, frame[0], frame[1], frame[2], frame[3])) {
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
                      this.gameState.panelLeft.sprites[4],
                      drawX + 22,
                      drawY + 21 + lift,
                      sprite.effectTarget
                  );
                  if (GeometryUtil.containsPoint(0, 24, viewWidth, viewHeight, frame[0], frame[1], frame[2], frame[3])) {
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
          this.renderStage = 13;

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
              if (effect.canPerformOrder() && (tile == null || tileType != 129)) {
                if (effect.tileX == 9) {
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

                    SpriteBank bank = this.gameState.cursorSprites;
                    // Command kind 4 uses panelLeft and kind 5 uses bitmapPanel; any other kind
                    // uses the bank chosen by tileX (cursorSprites for 9, effectSprites for 13).
                    if (command[0] == 4) {
                      bank = this.gameState.panelLeft;
                    } else if (command[0] == 5) {
                      bank = this.gameState.bitmapPanel;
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

                  // A positive weight draws a trail of sprite 107 in steps of 9 pixels below the
                  // start. A weight of 9 or less draws nothing, and weight 30 draws at offsets 9,
                  // 18 and 27.
                  if (effect.weight > 0) {
                    int[] firstCommand = effect.commandBuffer[0];
                    int trailX = effect.dirty + originX + 4;
                    int trailY = effect.dragOffset - effect.evaluatePosition() + originY;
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

                    for (int step = 9; step < effect.weight; step += 9) {
                      int[] frame = this.gameState.getFrameBounds(this.gameState.panelLeft.sprites[107], startX, startY + step, 0);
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
                } else if (effect.tileX == 13) {
                  int shade = 0;
                  if (night) {
                    shade = 1;
                  }

                  for (int cmdIndex = 0; cmdIndex < effect.drawCount; ++cmdIndex) {
                    int[] command = effect.commandBuffer[cmdIndex];
                    if (command[1] == -1) {
                      command[1] = effectIndex;
                    }

                    SpriteBank bank = this.gameState.effectSprites;
                    if (command[0] == 4) {
                      bank = this.gameState.panelLeft;
                    } else if (command[0] == 5) {
                      bank = this.gameState.bitmapPanel;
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
              if (!this.paused && (effect.canAct(512) || currentTile != null && (currentTile.flags & 1024) != 0)) {
                boolean raised = false;
                // The raised marker is shown for a unit with a running action timer, or for the
                // selected unit, unless its board has any of the bits in 288.
                if (effect.actionTimer > 0 || this.selectedUnit == effect) {
                  if (!effect.getBoard().hasFlag(288)) {
                    raised = true;
                  }
                }

                if (effect.dropChance != -1) {
                  int markX = effect.anchorX + originX;
                  int markY = effect.anchorY + originY - 2;
                  // Markers move up 5 pixels to clear the raised indicator drawn below.
                  if (raised) {
                    markY -= 5;
                  }

                  int adjustedY = GameScreen.adjustForTerrain(markY, effect.dropChance, effect.elapsed);
                  int[] frame = this.gameState.getFrameBounds(this.gameState.panelLeft.sprites[4], markX, adjustedY, effect.dropChance);
                  if (GeometryUtil.containsPoint(0, 24, viewWidth, viewHeight, frame[0], frame[1], frame[2], frame[3])) {
                    this.gameState
                        .addDrawEntry(
                            0, 0, effect.attackOffset, effect.commandBuffer[0][2] + 50000000, 4, effect.dropChance, markX, markY, 0, effect.elapsed
                        );
                  }

                  // elapsed advances only while the marker is processed, so the drop marker ends
                  // after durationTicks such frames.
                  if (++effect.elapsed >= effect.durationTicks) {
                    effect.dropChance = -1;
                  }
                } else if (effect.buffId != -1 && effect.delay <= 0 && this.mode == 0 && running) {
                  int markX = effect.anchorX + originX;
                  int markY = effect.anchorY + originY - 2;
                  if (raised) {
                    markY -= 5;
                  }

                  int adjustedY = GameScreen.adjustForTerrain(markY, effect.buffId, effect.attackRange);
                  int[] frame = this.gameState.getFrameBounds(this.gameState.panelLeft.sprites[4], markX, adjustedY, effect.buffId);
                  if (GeometryUtil.containsPoint(0, 24, viewWidth, viewHeight, frame[0], frame[1], frame[2], frame[3])) {
                    this.gameState
                        .addDrawEntry(
                            0, 0, effect.attackOffset, effect.commandBuffer[0][2] + 50000000, 4, effect.buffId, markX, markY, 0, effect.attackRange
                        );
                  }
                }

                if (raised) {
                  int markX = effect.anchorX + originX;
                  int markY = effect.anchorY + originY - 1 - 2;
                  int[] frame = this.gameState.getFrameBounds(this.gameState.bitmapPanel.sprites[94], markX, markY, 0);
                  // The hit test widens the indicator by 10 pixels on each side, so it is kept
                  // while partly off screen horizontally.
                  if (GeometryUtil.containsPoint(0, 24, viewWidth, viewHeight, frame[0] - 10, frame[1], frame[2] + 20, frame[3])) {
                    this.gameState.addDrawEntry(0, 6, map.variant * 1000 + effectIndex, effect.commandBuffer[0][2] + 50000000, 0, 0, markX, markY);
                  }
                }
              }

              // These markers are clipped against the caller's bounds rectangle, not the view
              // size.
              if (effect.direction == 0 && (effect.state == 12 || effect.state == 6)) {
                int[] iso = effect.map.toIsoCoords((int) effect.posX, (int) effect.posY);
                int[] scroll = effect.map.getScrollOffset();
                int shade = 0;
                if (this.gameState.state2.values[68] == 1 && this.gameState.isCurrentValid()) {
                  shade = 1;
                }

                int[] nearPos = effect.map.toPixelPos(effect.floor, iso[0], iso[1]);
                nearPos[0] = nearPos[0] + 22 + 8;
                nearPos[1] = nearPos[1] + 11 - 4;
                int nearX = nearPos[0] + scroll[0] + originX;
                int nearY = nearPos[1] + scroll[1] + originY;
                int[] frame = this.gameState.getFrameBounds(this.gameState.panelLeft.sprites[85], nearX, nearY, 0);
                if (bounds[0] <= frame[0] + frame[2]
                    && bounds[1] <= frame[1] + frame[3]
                    && bounds[0] + bounds[2] >= frame[0]
                    && bounds[1] + bounds[3] >= frame[1]) {
                  // currentTile is dereferenced here without a check, so this branch relies on a
                  // tile existing at the effect's position.
                  this.gameState.addDrawEntry(0, 4, 0, currentTile.getMoveRange(nearPos[1]), 85, 0, nearX, nearY, shade);
                }

                int[] farPos = effect.map.toPixelPos(effect.floor, iso[0], iso[1]);
                farPos[0] = farPos[0] + 22 + 36 + 2;
                farPos[1] = farPos[1] + 11 - 23 + 1;
                Unit farTile = effect.map.tileAt(effect.floor, (float) farPos[0], (float) farPos[1]);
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
                      if (member.orders.size() == 0) {
                        allReady = false;
                        break;
                      }
                    }
                  }

                  frame = this.gameState.getFrameBounds(this.gameState.panelLeft.sprites[87], farX, farY, 0);
                  if (bounds[0] <= frame[0] + frame[2]
                      && bounds[1] <= frame[1] + frame[3]
                      && bounds[0] + bounds[2] >= frame[0]
                      && bounds[1] + bounds[3] >= frame[1]) {
                    this.gameState.addDrawEntry(0, 4, 0, farTile.getMoveRange(farPos[1]), 87, !allReady ? 1 : 0, farX, farY, shade);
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

  private boolean canPlace(int x, int y, int w, int h) {
    // A result of 0 from canPlaceUnit means the area is free.
    return this.canPlaceUnit(x, y, w, h, null) == 0;
  }

  private boolean isRegionVisible(int layer, int cellX, int cellY, int posX, int posY) {
    int[] point = this.gameState.computePosition(posX, posY);
    int pointX = point[0];
    int pointY = point[1];
    // frameIndex must be non-zero. The margin shrinks as it grows: 2000 / 40 gives 50 pixels.
    int margin = 2000 / this.frameIndex;
    int[] cell = this.gameState.getStatsPair(cellX, cellY);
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

}
