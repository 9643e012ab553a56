package app.game;

import app.model.Unit2;
import app.model.UnitDef;

import app.screen.MapView;

import game.unit.BattleUnit;
import unit.GridCellState;
import game.unit.MapUnit;
import game.unit.TileMap;
import unit.Unit;
import java.util.Vector;

import ralrarex.android.io.BitOps;
import ralrarex.android.io.ResourceTree;
import ralrarex.android.math.Interpolation;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteBank;

public final class GameScreen {
	public static String baseUrl2 = null;
	public static String dataUrl = null;
	public static final int[][] cellOffsets;
	public static final String[] terrainStages;
	private static final int[][] blendStops;

	public ResourceTree state2;

	public MapView dataStore;
	public Vector activeTexts = new Vector();

	public UnitDef[] groups = new UnitDef[0];

	public TileMap[] maps = new TileMap[2];
	public SpriteBank mainSprites;
	public SpriteBank panelTop;
	public SpriteBank extraSprites;
	public SpriteBank panelInfo;
	public SpriteBank panelBottom2;
	public SpriteBank panelLeft;
	public SpriteBank bitmapPanel;
	public SpriteBank cursorSprites;
	public int[] sizes;
	private int[] bufferCounts = new int[4];
	private int[][][] drawBuffers;
	private int[] bufferW;
	private int[][] bufferO;

	/**
	 * 按层绘制缓存的渲染项，只绘制类型位于掩码中的项。
	 * @param g2D 绘图上下文
	 * @param level 当前绘制的层级索引
	 * @param mask 渲染类型的位掩码
	 */
	public final void drawLayer(Canvas g2D, int level, int mask) {
		// Dimmed entries are skipped while another blend or partial alpha is active, since they
		// would overwrite it with their own blend.
		boolean skipSharedLayer = g2D.getBlendMode() != 0 || g2D.getAlpha() != 255;
		boolean shadowMode = state2.animValues[10] == 1;

		dataStore.updateView();
		int mapScreenHeight = dataStore.getViewHeight();

		int bufferLength = bufferCounts[level];
		int[][] buffer = drawBuffers[level];

		for (int entryIndex = 0; entryIndex < bufferLength; entryIndex++) {
			int[] entry = buffer[entryIndex];
			// entry[0] is the render type, entry[5] and entry[6] the draw position, bit 0 of entry[7] dims the entry
			int renderType = entry[0];
			if (BitOps.testBits(mask, 1 << renderType)) {
				boolean isMirrored = BitOps.testBits(entry[7], 1);
				// Dimmed entries draw with a 96 blend, reset to 255 after the switch so later
				// entries are unaffected.
				if (!isMirrored || !skipSharedLayer) {
					if (isMirrored) {
						g2D.setBlend(0, 96, 0);
					}

					switch (renderType) {
						case 0:
							drawUnitIcon(g2D, entry[5], entry[6], entry[4], entry[8]);
							break;
						case 3:
						case 11: {
							SpriteBank banks = mainSprites;
							if (entry[1] == -1) {
								if (entry[3] >= 1000) {
									banks = extraSprites;
								}
								if (entry[8] == -1) {
									banks.sprites[entry[3] % 1000].draw(g2D, entry[5], entry[6], banks.images, entry[4]);
								} else {
									banks.sprites[entry[3] % 1000].drawPart(g2D, entry[5], entry[6], banks.images, entry[4], entry[8]);
								}
							} else {
								// entry[1] packs the group index in its ten-thousands and above;
								// sprite ids of 1000 or more select extraSprites and the remainder
								// is the sprite index.
								int mapIndex = entry[1] / 10000;
								if (entry[3] >= 1000) {
									banks = extraSprites;
								}
								UnitDef mapInfo = groups[mapIndex];
								Sprite sprites = banks.sprites[entry[3] % 1000];
								int tintLevel = 0;
								if (mapInfo.hasFlag(524288)) {
									// Tint cycles 0,1,2 then folds back, e.g. animValues[38] = 300
									// gives 1, 400 gives 0; it is forced to 0 when animValues[10]
									// is 0.
									tintLevel = state2.animValues[38] / 100;
									if (tintLevel >= 3) {
										tintLevel = 4 - tintLevel;
									}
									if (state2.animValues[10] == 0) {
										tintLevel = 0;
									}
								}
								if (entry[8] == -1) {
									// Layers 2 and 3 and shadow mode draw every part, ignoring the
									// group's part list.
									if (level != 2 && level != 3 && !shadowMode) {
										if (mapInfo.partIndices.length == 0) {
											if (mapInfo.hasFlag(524288)) {
												drawTile(g2D, entry[5], entry[6], sprites, banks.images, entry[4], 0,
														tintLevel);
												if (sprites.getPartCount() > 1) {
													sprites.drawPart(g2D, entry[5], entry[6], banks.images, entry[4],
															sprites.getPartCount() - 1);
												}
											} else {
												sprites.draw(g2D, entry[5], entry[6], banks.images, entry[4]);
											}
										} else {
											for (int tileIdx = 0; tileIdx < mapInfo.partIndices.length; tileIdx++) {
												if (mapInfo.hasFlag(524288)) {
													drawTile(g2D, entry[5], entry[6], sprites, banks.images, entry[4],
															mapInfo.partIndices[tileIdx], tintLevel);
												} else {
													sprites.drawPart(g2D, entry[5], entry[6], banks.images, entry[4],
															mapInfo.partIndices[tileIdx]);
												}
											}
										}
									} else {
										if (mapInfo.hasFlag(524288)) {
											drawTile(g2D, entry[5], entry[6], sprites, banks.images, entry[4], 0,
													tintLevel);
											for (int overlayIdx = 1; overlayIdx < sprites.getPartCount(); overlayIdx++) {
												sprites.drawPart(g2D, entry[5], entry[6], banks.images, entry[4], overlayIdx);
											}
										} else {
											sprites.draw(g2D, entry[5], entry[6], banks.images, entry[4]);
										}
									}
								} else {
									if (mapInfo.hasFlag(524288)) {
										drawTile(g2D, entry[5], entry[6], sprites, banks.images, entry[4], 0, tintLevel);
										// With a tinted tile, part 0 is already drawn by drawTile,
										// so drawing part 0 again is skipped.
										if (entry[8] == 0) {
											break;
										}
									}
									sprites.drawPart(g2D, entry[5], entry[6], banks.images, entry[4], entry[8]);
								}
							}
							break;
						}
						case 13:
							drawOverlay(g2D, entry[5], entry[6], entry[1], entry[3], entry[4]);
							break;
						case 14:
							// Clip is a 64-wide strip starting 30 pixels left of entry[1] and
							// spanning the full map view height.
							g2D.setClip(entry[1] - 11 + 3 - 22, 0.0F, 64.0F, mapScreenHeight);
							panelLeft.sprites[entry[3]].drawPart(g2D, entry[5], entry[6], panelLeft.images, entry[4], entry[8]);
							g2D.clearClip();
							break;
						case 10: {
							SpriteBank banks = mainSprites;
							if (entry[3] >= 1000) {
								banks = extraSprites;
							}
							banks.sprites[entry[3] % 1000].draw(g2D, entry[5], entry[6], banks.images, entry[4]);
							break;
						}
						case 5:
							bitmapPanel.sprites[entry[3]].drawPart(g2D, entry[5], entry[6], bitmapPanel.images, entry[4], entry[8]);
							break;
						case 12:
							panelInfo.sprites[entry[3]].drawPart(g2D, entry[5], entry[6], panelInfo.images, entry[4], entry[8]);
							break;
						case 4:
							if (entry[3] == 76 && entry[4] > 0) {
								int mergedCode = entry[1];
								// entry[1] packs map, layer, column and row as MLCCRR, e.g. 112345
								// is map 1, layer 1, column 23, row 45.
								int mapIdx = mergedCode / 100000;
								int sectionIdx = mergedCode % 100000 / 10000;
								MapUnit targetUnit = maps[mapIdx].layers[sectionIdx].cells[mergedCode % 10000 / 100][mergedCode
										% 100]
										.getUnit();
								if (targetUnit.getStatusCount() > 0) {
									int[] tierBlend = (int[]) targetUnit.statuses.firstElement();
									int mappedLevel = tierBlend[0] - 20;
									// Status value minus 20 picks a band in blendStops; the loop
									// stops at the first stop whose threshold exceeds the value,
									// so colorIdx - 1 and colorIdx bracket it. A value below the
									// first threshold leaves colorIdx at 0, and index -1 then
									// throws.
									int colorIdx = 0;
									while (colorIdx < blendStops.length
											&& mappedLevel >= blendStops[colorIdx][0]) {
										colorIdx++;
									}
									// A value at or past the last threshold runs off the end;
									// clamping keeps upperColor on the last stop.
									if (blendStops.length <= colorIdx) {
										colorIdx = blendStops.length - 1;
									}
									int[] lowerColor = blendStops[colorIdx - 1];
									int[] upperColor = blendStops[colorIdx];
									// Weight of the lower stop falls from 100 to 0 across the
									// band, e.g. stops at 0 and 40 with value 10 give about 75, so
									// the result leans toward the lower color.
									int lowerWeight = Interpolation.interpolate(100, 0,
											upperColor[0] - lowerColor[0], mappedLevel - lowerColor[0], 0);
									int redBlend = clamp((lowerColor[1] * lowerWeight
											+ upperColor[1] * (100 - lowerWeight)) / 100, 0, 255);
									int greenBlend = clamp((upperColor[1] * (100 - lowerWeight)
											+ lowerColor[1] * lowerWeight) / 100, 0, 255);
									g2D.setBlend(1, redBlend, greenBlend);
									panelLeft.sprites[entry[3]].drawPart(g2D, entry[5], entry[6], panelLeft.images, entry[4],
											entry[8]);
									g2D.setBlend(0, 255, 0);
								}
								break;
							}

							panelLeft.sprites[entry[3]].drawPart(g2D, entry[5], entry[6], panelLeft.images, entry[4], entry[8]);
							break;
						case 2:
						case 1: {
							BattleUnit battleUnit;
							if (renderType == 1) {
								battleUnit = (BattleUnit) maps[0].effects.elementAt(entry[1]);
							} else {
								battleUnit = (BattleUnit) maps[1].effects.elementAt(entry[1]);
							}
							if (battleUnit.canAct(8192)) {
								GridCellState gridCellState = maps[0].layers[maps[0].getDefaultLayer()];
								int clipX = getLayout(13, 1) + (0 - dataStore.scrollX);
								// The clip edge shifts 6 pixels while the default layer's stage is
								// below animValues[37], 4 pixels otherwise.
								if (gridCellState.stageIndex < state2.animValues[37]) {
									clipX += 6;
								} else {
									clipX += 4;
								}

								// Draw only when part of the 240-wide area lies right of the clip
								// edge; otherwise a zero or negative clip width would result.
								if (clipX < 240 && 240 - clipX > 0) {
									g2D.setClip(clipX, 0.0F, 240 - clipX, 240.0F);
									drawBattleUnit(g2D, entry[5], entry[6], entry[3], entry[4], battleUnit);
									g2D.clearClip();
								}
							} else {
								drawBattleUnit(g2D, entry[5], entry[6], entry[3], entry[4], battleUnit);
							}
							break;
						}
						case 7:
							if (entry[1] != -1) {
								int drawX = entry[5];
								int drawY = entry[6];
								int dId = entry[3];
								int dId2 = entry[4];
								boolean needShadow = state2.animValues[10] == 1;

								SpriteBank panels = mainSprites;
								if (dId >= 1000) {
									panels = extraSprites;
								}

								// The dot appears only once animValues[16] reaches 17; in shadow
								// mode its strength steps through 0..3, e.g. 18 gives 85.
								if (17 <= this.state2.animValues[16]) {
									int[] rects = panels.sprites[dId % 1000].getPart(dId2, 0);
									if (rects[1] == -1 && rects[4] != 0) {
										int gridX = drawX + rects[6];
										int gridY = drawY + rects[7];
										if (needShadow) {
											int alpha = this.state2.animValues[16] - 17;
											alpha = clamp(alpha, 0, 3);
											int alphaAve = clamp(alpha * 255 / 3, 0, 255);
											g2D.setBlend(1, alphaAve, 255);

											g2D.setColor(Canvas.rgb(48, 48, 32));
											g2D.fillArc(gridX - 3, gridY - 3, 6.0F, 6.0F, 0.0F, 360.0F);
											g2D.setColor(Canvas.rgb(32, 32, 24));
											g2D.fillArc(gridX - 4, gridY - 4, 8.0F, 8.0F, 0.0F, 360.0F);
											g2D.setColor(Canvas.rgb(24, 24, 18));
											g2D.fillArc(gridX - 6, gridY - 6, 12.0F, 12.0F, 0.0F, 360.0F);
											g2D.setColor(Canvas.rgb(24, 24, 18));
											g2D.fillArc(gridX - 10, gridY - 10, 20.0F, 20.0F, 0.0F, 360.0F);
											g2D.setColor(Canvas.rgb(12, 12, 8));
											g2D.fillArc(gridX - 12, gridY - 12, 24.0F, 24.0F, 0.0F, 360.0F);
											g2D.setBlend(0, 255, 0);
										} else {
											this.panelLeft.drawFrame(g2D, gridX, gridY, 45, 0);
										}
									}
								}
							}
							break;
						case 6: {
							BattleUnit attachedEffect;
							// entry[1] below 1000 indexes map 0's effects, otherwise map 1's with
							// the remainder.
							if (entry[1] < 1000) {
								attachedEffect = (BattleUnit) maps[0].effects.elementAt(entry[1]);
							} else {
								attachedEffect = (BattleUnit) maps[1].effects.elementAt(entry[1] % 1000);
							}

							Unit2 boardInfo = attachedEffect.getBoard();
							int drawX = entry[5];
							int drawY = entry[6] - 12 + 6;
							if (boardInfo.hasFlag(16)) {
								bitmapPanel.drawFrame(g2D, drawX, entry[6] - 1, 64,
										attachedEffect.age >= boardInfo.getLifetime() ? 2 : 1);
								drawGauge(g2D, drawX - 11 - 1, entry[6] - 3 - 1, bitmapPanel.sprites[65], bitmapPanel.images, 0,
										cap(attachedEffect.age * 1000 / boardInfo.getLifetime(), 1000),
										1000);
								if (attachedEffect.age >= boardInfo.getLifetime()) {
									bitmapPanel.drawSprite(g2D, drawX + 3, entry[6] - 10 - 1, 84);
								}
							} else {
								int XOffset = 0;
								bitmapPanel.drawFrame(g2D, drawX, entry[6], 94, XOffset);
								int barFillLength;
								if (boardInfo.currentDef == 100) {
									barFillLength = 1000;
								} else {
									barFillLength = cap(
											attachedEffect.animStart * 1000
													/ (attachedEffect.ammo - 1),
											1000);
								}
								drawGauge(g2D, drawX, entry[6], bitmapPanel.sprites[94], bitmapPanel.images, 1,
										barFillLength, 1000);
								if (boardInfo.currentDef == 100) {
									bitmapPanel.drawSprite(g2D, drawX - 12 - 1, entry[6] - 1 - 3, 126);
								}
								drawY = entry[6] - 12 + 6;
							}

							if (attachedEffect.animFrames2 > 0) {
								drawNumber(g2D, 44, ";",
										attachedEffect.animFrames2, "", drawX + 15, drawY);
							}
							if (attachedEffect.animFrames2 < 0) {
								drawNumber(g2D, 46, ";",
										-attachedEffect.animFrames2, "", drawX + 15, drawY);
							}
							break;
						}
						case 15:
							drawMarker(g2D, entry[5], entry[6], entry[1], entry[3], entry[4]);
							break;
						case 16:
							if (entry[1] == 0) {
								// entry[8] under 255 fades the cursor; the blend is reset right
								// after so the next entry is unaffected.
								if (!skipSharedLayer && entry[8] < 255) {
									g2D.setBlend(1, entry[8], 255 - entry[8]);
								}
								cursorSprites.drawFrame(g2D, entry[5], entry[6], entry[3], entry[4]);
								if (!skipSharedLayer && entry[8] < 255) {
									g2D.setBlend(0, 255, 0);
								}
							}
							break;
						default:
							break;
					}
					if (isMirrored) {
						g2D.setBlend(0, 255, 0);
					}
				}
			}
		}
	}

	public final void drawUnitIcon(Canvas g2D, int screenX, int screenY, int facingDir, int spriteFrame) {
		if (facingDir < GameScreen.terrainStages.length) {
			int[][] bounds = GameScreen.cellOffsets;
			// Only directions below terrainStages.length are drawn; direction 12 adds a rising
			// marker for frames below 10 and a bar from frame 11, with frame 10 showing neither.
			int iconY = adjustForTerrain(screenY, facingDir, spriteFrame);
			panelLeft.drawFrame(g2D, screenX, iconY, 4, facingDir);
			if (facingDir == 12) {
				if (spriteFrame < 10) {
					int offsetY = Interpolation.interpolate(0, 20, 8, spriteFrame, 100);
					bitmapPanel.drawFrame(g2D, screenX + 7, screenY - 17 - offsetY, 76, 6);
				} else if (spriteFrame >= 11) {
					int barIdx = cap(spriteFrame - 11, bitmapPanel.sprites[85].getFrameCount() - 1);
					bitmapPanel.drawFrame(g2D, screenX + 7 + 6, screenY - 17 - 20 + 6, 85, barIdx);
				}
			}
		}
	}

	public final void drawShape(Canvas g2D, int screenX, int screenY, int shapeId, int shapeFrame, int colorMode) {
		// Part color 0 means use colorMode; -1 means the part is not drawn.
		int[][] shapeLayers = panelBottom2.sprites[shapeId].getParts(shapeFrame);
		for (int layerIdx = 0; layerIdx < shapeLayers.length; layerIdx++) {
			int[] layer = shapeLayers[layerIdx];
			int renderColor = layer[1];
			if (renderColor != -1) {
				if (renderColor == 0) {
					renderColor = colorMode;
				}
				g2D.drawRegion(panelBottom2.images[renderColor], screenX + layer[6], screenY + layer[7], layer[2], layer[3],
						layer[4], layer[5]);
			}
		}
	}

	/**
	 * Clamps a rectangle to x 0..zoomStep and y 24..24+tileScale, returning width and height; the
	 * shared bufferW array is overwritten on each call.
	 */
	public final int[] computeClip(int centerX, int centerY, int zoomStep, int tileScale, int left, int top, int right,
			int bottom) {
		// Right and bottom edges are clamped before left and top move, then turned back into
		// sizes, never negative.
		right = left + right > 0 + zoomStep ? 0 + zoomStep : left + right;
		bottom = top + bottom > 24 + tileScale ? 24 + tileScale : top + bottom;
		left = left < 0 ? 0 : left;
		top = top < 24 ? 24 : top;
		right -= left;
		bottom -= top;
		right = right < 0 ? 0 : right;
		bottom = bottom < 0 ? 0 : bottom;
		this.bufferW[0] = left;
		this.bufferW[1] = top;
		this.bufferW[2] = right;
		this.bufferW[3] = bottom;
		return this.bufferW;
	}

	/**
	 * Returns the shared bufferO array, overwritten on each call.
	 */
	public final int[][] computeOffsets(int w, int h, int x, int y) {
		int xMax = x * 2 + w;
		int x2 = x - w / 2;
		int yMax = y * 2 + h;
		int y2 = y - h / 2;
		this.bufferO[0][0] = yMax / 2 - x2;
		this.bufferO[0][1] = (x2 + yMax / 2) / 2;
		this.bufferO[1][0] = xMax / 2 - y2;
		this.bufferO[1][1] = (y2 + xMax / 2) / 2;
		return this.bufferO;
	}

	/**
	 * Rebuilds region depth so the highest value in column 6 maps to 0 across both maps.
	 */
	public final void resetLayers(boolean hasDoors) {
		int maxZ = 0;
        int i, j;

		for (i = 0; i < maps.length; i++) {
			for (j = 0; j < maps[i].regionData.length; j++) {
				// Column 0 is first reset from each row's last entry before the final depth is
				// written.
				maps[i].regionData[j][0] = maps[i].regionData[j][maps[i].regionData[j].length - 1];
				maxZ = maxZ < maps[i].regionData[j][6] ? maps[i].regionData[j][6] : maxZ;
			}
		}
		for (i = 0; i < maps.length; i++) {
			for (j = 0; j < maps[i].regionData.length; j++) {
				maps[i].regionData[j][0] = maxZ - maps[i].regionData[j][6];
			}
		}
		MapUnit[] units = maps[0].getGroupSprites(0);
		for (i =0; i < units.length; i++) {
			units[i].marked = false;
		}
		state2.animValues[46] = 0;
		state2.animValues[45] = 4;
        // Without doors, the exit message shows and map 1's first effect is sent to the tile
        // holding sprite 137, if both exist.
        if (hasDoors) {
		    state2.animValues[46] = 80;
        } else {
            showExitMessage();
		    Unit gridCellState = maps[1].findTileBySprite(137, 1);
		    if (gridCellState != null) {
			    BattleUnit battleUnit = maps[1].findEffectAt(0);
			    if (battleUnit != null) {
				    battleUnit.accessory = null;
	     			battleUnit.setState(0);
		    		battleUnit.attackAt(gridCellState.map, gridCellState.layer, gridCellState.column,
		     				gridCellState.row, 0);
			    }
            }
        }
		// On map 0, tile row 0 single units with followers are reset and given action 38; row 1
		// units tied to item 143 in any way are halted.
		for (i =0; i < this.maps[0].effects.size(); i++) {
			BattleUnit battleUnit = (BattleUnit) this.maps[0].effects.elementAt(i);
			if (battleUnit.tileY == 0 && battleUnit.groupSize == 1 && battleUnit.followers != null
					&& battleUnit.followers.size() > 0) {
				battleUnit.clearFollowers();
				battleUnit.releaseTile();
				battleUnit.clearPathQueue();
				battleUnit.clearTimer();
				battleUnit.scheduleAction(38, 20);
			}
			if (battleUnit.tileY == 1) {
				if (battleUnit.carried != null) {
					battleUnit.carried = null;
				}
				if (battleUnit.accessory != null && battleUnit.accessory.item.typeId == 143) {
					battleUnit.hold();
				} else if (battleUnit.gatherState != -1 && battleUnit.gatherTarget != null
						&& battleUnit.gatherTarget.typeId == 143) {
					battleUnit.hold();
				} else if (battleUnit.actionType != -1 && battleUnit.actionPriority == 143) {
					battleUnit.hold();
				}
			}
		}

		this.dataStore.refresh();
    }

    public final void removeDoneEffects(int type) {
		// Walks backward so removals do not shift entries still to be checked; entries whose
		// parameter 3 reaches 100 are dropped, and type is not used.
		for (int e = this.activeTexts.size() -1;e >= 0;e--) {
			Object[] textDef = (Object[]) activeTexts.elementAt(e);
			int[] parm = (int[])textDef[1];
			if(parm[3] == 100) this.activeTexts.removeElementAt(e);
		}
    }
}
