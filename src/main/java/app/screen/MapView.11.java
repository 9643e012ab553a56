package app.screen;

import app.game.GameScreen;
import app.model.UnitDef;
import game.unit.BattleUnit;
import game.unit.MapUnit;
import game.unit.TileMap;
import game.unit.Unit;
import ralrarex.android.event.EventDetail;
import ralrarex.android.event.InputEvent;
import ralrarex.android.geometry.GeometryUtil;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.ByteList;
import ralrarex.android.math2.Vector3;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.InputManager;
import ralrarex.lib.path.PathUtil;

import java.io.IOException;
import java.lang.reflect.Array;

public final class MapView extends BaseScene {
	public static int viewHeight = 216;
	public int lastScrollX;
	public int lastScrollY;
	public int lastLayer;
	public long lastTime;
	public int lastZoom;
	public int scale;
	public int zoomLevel;
	public boolean tileSelected;
	public int touchStartX;
	public int touchStartY;
	public boolean tapPending;
	public int holdFrames;
	public boolean flingPending;
	public boolean saveRequested;
	protected boolean scrolling;
	protected boolean cursorGrabbed;
	public int mode;
	private int cachedMaxZ;
	private int moveLayer;
	private int moveOrigin;
	private int moveTarget;
	private int markedLayer;
	private int markedColumn;
	private int markedRow;
	private int cooldown;
	private int selectFrames;
	private int animFrame;
	private int anchorX;
	private int anchorY;
	private int frameFlagA;
	private int renderStage;
	private int cachedMinIndex;
	private long elapsedTime;
	private int selectedDefIndex;
	private int[][] floorGrid;
	private boolean[][] passableGrid;
	private int[][] cachedValues;
	private boolean[][] reachableGrid;
	private FacilityPanel reviewPanel;
	private FacilityPanel cancelAction;
	private int cachedMinZ;
	private int viewLayer;
	public int subMode;
	public int subState;
	public int scrollX;
	public int scrollY;
	public int timer;
	public int frameCounter;
	public BattleUnit selectedUnit;
	public boolean hasTarget;
	public BattleUnit focusUnit;
	public Unit hoverTile;
	public int placeColumn;
	public int placeRow;
	public int placeState;
	public int placeDefIndex;
	public int alertCount;
	protected Vector3 cameraTransform = new Vector3();
	protected Vector3 lastVelocity = new Vector3();
	protected ByteList history = new ByteList();
	private int[] cursorCell = new int[3];
	private GameScreen gameScreen = GameScreen.getInstance();
	private InputManager input = InputManager.getInstance();
	private SoundManager soundManager = SoundManager.getInstance();

	@Override
	public final boolean handleEvent(final InputEvent event) {
		boolean b = false;
		if (event.detail.kind == 17) {
			final int pointerAction = event.action;
			final int val = event.detail.value;
			final EventDetail detail = event.detail;
			// Screen to map coordinates: scale is a percentage and the top 24 pixels are a header
			// strip, so at scale 200 a touch at (100, 124) lands 50 map units right of and below
			// (scrollX, scrollY).
			final int n = this.scrollX + event.x * 100 / this.scale;
			final int n2 = this.scrollY + (event.y - 24) * 100 / this.scale;
			// Drag deltas use the same percentage scaling, so every stored history entry and fling
			// threshold is in map units, not pixels.
			final float x = event.dx * 100 / this.scale;
			final float y = event.dy * 100 / this.scale;
			dispatch:
			switch (pointerAction) {
			case 0: {
				// A new touch starts a fresh drag history; release later reads the newest entry to
				// set the inertia in cameraTransform.
				this.history.clear();
				this.cameraTransform.set(0.0f, 0.0f, 0.0f);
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
					this.gameScreen.state2.values[4] = n;
					this.gameScreen.state2.values[5] = n2;
					final Unit elm = this.cursorTile();
					final BattleUnit nearestSprite = this.findNearestSprite();
					if (nearestSprite == null) {
						if (this.selectedUnit != null) {
							if (elm != null && elm.hasFlag(16)) {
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
						this.screen.spawn(2, 0, 0, -1, null).payload = this.selectedUnit;
					}
				} else if (this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 4) {
					this.cursorGrabbed = false;
					final Unit hitTestMapSprite = this.tileAt(n, n2);
					if (hitTestMapSprite == null) {
						break;
					}
					final byte column = hitTestMapSprite.column;
					final byte row = hitTestMapSprite.row;
					final Unit elm2 = this.cursorTile();
					int[] array;
					if (elm2 != null) {
						array = this.cursorCell;
						array[0] = elm2.column;
						array[1] = elm2.row;
						array[2] = elm2.layer;
					} else {
						array = null;
					}
					// The cursor is grabbed only when the touch hits the cursor's own cell or
					// falls inside its visible region; a grab turns scrolling off so the drag
					// moves the cursor instead of the map.
					if (array != null && (column == array[0] && row == array[1] || this.isRegionVisible(array[2], array[0], array[1], n, n2))) {
						this.cursorGrabbed = true;
						this.scrolling = false;
						// In mode 2 with no move origin yet, a dummy zero entry is pushed so the
						// tap handler sees a non-empty history and does not treat this touch as a
						// tap.
						if (this.mode == 2 && this.moveOrigin == -1) {
							this.history.push(new int[] { 0, 0 });
							this.input.trigger(1048576);
						}
					}
				} else if (this.mode == 7) {
					this.cursorGrabbed = false;
					final Unit hitTestMapSprite = this.tileAt(n, n2);
					final Unit elm = this.cursorTile();
					if (hitTestMapSprite != null && elm != null) {
						final byte column2 = hitTestMapSprite.column;
						final byte row2 = hitTestMapSprite.row;
						if (column2 == elm.column && row2 == elm.row || this.isRegionVisible(elm.layer, elm.column, elm.row, n, n2)) {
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
					final int[] array2 = (int[]) this.history.data[0];
					this.cameraTransform.set((int) x - array2[0], 0.0f, (int) y - array2[1]);
					this.lastVelocity.set(0.0f, 0.0f, 0.0f);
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
							if (this.selectedUnit.isVisible() && GeometryUtil.containsPoint(xOnMap, yOnMap, (int) this.selectedUnit.x - 13,
									(int) (this.selectedUnit.y - 38.0f - this.selectedUnit.getElevation()), 26, 38)) {
								this.input.trigger(1048576);
							}
						} else {
							this.gameScreen.state2.values[4] = this.scrollX + this.getViewWidth() / 2;
							this.gameScreen.state2.values[5] = this.scrollY + this.getViewHeight() / 2;
							this.setTarget(this.selectedUnit);
							// Bit 1024 of values[6] records that the tracking hint has been shown,
							// so it appears only once.
							if (!BitOps.testBits(this.gameScreen.state2.values[6], 1024)) {
								this.checkAction(FacilityPanel.createTextPanel(0, "人の追跡を開始します。<br>このあと、もう一回人をタッチすると詳しい情報も見れます。", ""));
								this.gameScreen.state2.values[6] |= 0x400;
							}
						}
					}
					if (this.cursorGrabbed) {
						this.input.trigger(1048576);
						final Unit elm = this.cursorTile();
						// Mode 4 places only on a passable cell that differs from the marked cell;
						// the marked layer must be set and a definition selected.
						final boolean b2 = this.mode == 4 && this.selectedDefIndex != -1 && this.markedLayer != -1 && elm != null && this.passableGrid[elm.row][elm.column] && (elm.layer != this.markedLayer || elm.column != this.markedColumn || elm.row != this.markedRow);
						if ((this.mode == 1 && elm != null && this.passableGrid[elm.row][elm.column]) || (this.mode == 4 && b2)) {
							final UnitDef def = this.gameScreen.groups[this.selectedDefIndex];
							// Definitions of type 116 and 117 are never spawned by a tap.
							if (def.type != 116 && def.type != 117) {
								this.screen.spawn(3, 0, 0, -1, null).payload = new int[] { elm.column, elm.row, this.selectedDefIndex, elm.layer };
							}
						}
					} else if (this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 7 || this.mode == 4) {
						Unit hitTestMapSprite = this.tileAt(this.scrollX + event.x * 100 / this.scale, this.scrollY + (event.y - 24) * 100 / this.scale);
						// While a move is in progress in mode 2, taps on a different layer than
						// the moving layer are ignored.
						if (hitTestMapSprite != null && this.mode == 2 && this.moveOrigin != -1 && this.moveLayer != hitTestMapSprite.layer) {
							hitTestMapSprite = null;
						}
						if (hitTestMapSprite != null) {
							this.gameScreen.state2.values[4] = this.scrollX + this.getViewWidth() / 2;
							this.gameScreen.state2.values[5] = this.scrollY + this.getViewHeight() / 2;
							if (hitTestMapSprite != null) {
								if (this.gameScreen.state2.values[37] != hitTestMapSprite.layer) {
									this.setCurrentPlayer(hitTestMapSprite.layer);
								}
								this.selectedUnit = null;
								this.focusUnit = null;
								this.hoverTile = hitTestMapSprite;
								this.animFrame = 0;
								this.anchorX = this.gameScreen.state2.values[4];
								this.anchorY = this.gameScreen.state2.values[5];
								this.hasTarget = false;
								this.tileSelected = true;
							}
						}
					} else if (this.mode == 8) {
						final Unit hitTestMapSprite = this.tileAt(this.scrollX + event.x * 100 / this.scale, this.scrollY + (event.y - 24) * 100 / this.scale);
						if (hitTestMapSprite != null && hitTestMapSprite.layer == this.gameScreen.state2.values[37]) {
							final byte column3 = hitTestMapSprite.column;
							final byte row3 = hitTestMapSprite.row;
							final UnitDef def2 = this.gameScreen.groups[this.placeDefIndex];
							// Top-left of the footprint of a definition sized width by height,
							// ending at placeColumn and placeRow; for width 3 and placeColumn 10
							// it starts at column 7.
							final int n11 = this.placeColumn - (def2.width - 1) - 1;
							final int n12 = this.placeRow - (def2.height - 1) - 1;
							final TileMap em = this.gameScreen.maps[0];
							em.getScrollOffset();
							final int[][][] rings = MapUnit.rings;
							// the shape table is square, so its length bounds both indices
							for (int i = 0; i < rings.length; ++i) {
								for (int j = 0; j < rings.length; ++j) {
									if (rings[i][j] != null && n11 + j == column3 && n12 + i == row3) {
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
					if (x * x + y * y > 625.0f) {
						this.flingPending = true;
					}
					this.cooldown = 0;
					if (this.mode == 6 || this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 7 || this.mode == 4) {
						this.setCursor(this.gameScreen.state2.values[4] - (int) x, this.gameScreen.state2.values[5] - (int) y);
					} else {
						this.centerCursor(this.scrollX - (int) x, this.scrollY - (int) y);
					}
				}
				if (this.cursorGrabbed) {
					this.gameScreen.state2.values[4] = n;
					this.gameScreen.state2.values[5] = n2;
				}
				if (this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 7 || this.mode == 4) {
					this.cooldown = 40;
				}
				int[] array3;
				// History keeps at most 5 recent deltas, newest first; once full the oldest array
				// is reused for the new delta so no new array is allocated.
				if (this.history.size < 5) {
					array3 = new int[] { (int) x, (int) y };
				} else {
					(array3 = (int[]) this.history.pop())[0] = (int) x;
					array3[1] = (int) y;
					this.history.truncate(this.history.size - 1);
				}
				this.history.insert(array3, 0);
				break;
			}
			case 12: {
				this.cursorGrabbed = false;
				// Wheel zoom is clamped between zoomLimit() and 240; values above 100 lose 40 but
				// never drop below 100, so zoom levels 100 to 140 all map to scale 100.
				this.zoomLevel = GameScreen.clampInt(this.zoomLevel + event.wheel, this.zoomLimit(), 240);
				int n13 = this.zoomLevel;
				if (n13 > 100) {
					n13 -= 40;
					n13 = GameScreen.max(n13, 100);
				}
				this.setZoom(n13);
				this.scrolling = false;
				break;
			}
			default:
				break;
			}
		} else {
			b = true;
		}
		return b;
	}

	@Override
	public final int onPointerDown(final int n, final int n2) {
		return super.onPointerDown(n, n2);
	}

	@Override
	public final void onPointerUp(final int n, final int n2) {
		super.onPointerUp(n, n2);
	}

	public final void setCurrentPlayer(int n) {
		this.gameScreen.state2.values[37] = n;
		// Switching player resets alertCount: -1 or below 5 becomes 0, 45 or more becomes 45 minus
		// the count, anything between becomes 5.
		n = 5;
		if (this.alertCount == -1) {
			n = 0;
		} else if (this.alertCount >= n * 9) {
			n = n * 9 - this.alertCount;
		} else if (this.alertCount < n) {
			n = 0;
		}
		this.alertCount = n;
		// The map is marked dirty and the z caches cleared so the new layer is redrawn from
		// scratch.
		this.gameScreen.maps[0].dirty = true;
		this.resetCache();
	}

	public final void selectUnit(BattleUnit setTarget) {
		this.startSession(setTarget, false);
	}

	public final void selectTile(final Unit unit) {
		if (unit != null) {
			if (this.gameScreen.state2.values[37] != unit.layer) {
				this.setCurrentPlayer(unit.layer);
			}
			this.selectedUnit = null;
			this.focusUnit = null;
			this.hoverTile = unit;
			this.animFrame = 0;
			this.anchorX = this.gameScreen.state2.values[4];
			this.anchorY = this.gameScreen.state2.values[5];
			this.setState(5);
			this.hasTarget = false;
		}
	}

	@Override
	public final boolean update() throws IOException, InterruptedException {
		boolean b = true;
		super.update();
		if (this.reviewPanel != null && this.reviewPanel.result == 100) {
			this.soundManager.stop();
			final String packageName = IApplication.get().getPackageName();
			// The last character of the package name is dropped before building the store link.
			InputManager.openUrl("market://details?id=" + packageName.substring(0, packageName.length() - 1));
		} else {
			if (this.input.isPressed(4) && this.gameScreen.state.values[11] == 1) {
				this.gameScreen.state2.values[11] = (this.gameScreen.state2.values[11] + 1) % 2;
			}
			// values[11] toggles double speed, two steps per update, but only in modes 0 and 6 and
			// not right after a fling.
			int n = this.gameScreen.state2.values[11] == 1 ? 2 : 1;
			if (this.mode != 0 && this.mode != 6) {
				n = 1;
			}
			this.frameFlagA = 1;
			this.renderStage = 0;
			final boolean flingPending = this.flingPending;
			this.flingPending = false;
			if (flingPending) {
				n = 1;
			}
			if (this.gameScreen.hasFlag(8)) {
				b = this.checkAction(this.cancelAction);
			} else if (this.gameScreen.hasFlag(7)) {
				b = this.checkAction(new FacilityPanel(8));
			} else {
				if (this.gameScreen.hasFlag(19)) {
					this.setState(6);
				}
				if (this.mode == 9) {
					final int val = this.gameScreen.maps[0].getDefaultLayer();
					if (this.input.isJustPressed(131072)) {
						++this.viewLayer;
					}
					if (this.input.isJustPressed(524288)) {
						--this.viewLayer;
					}
					// viewLayer wraps around between the default layer and the last layer of map
					// 0.
					if (this.viewLayer < val) {
						this.viewLayer = this.gameScreen.maps[0].layers.length - 1;
					}
					if (this.viewLayer >= this.gameScreen.maps[0].layers.length) {
						this.viewLayer = val;
					}
					if (!this.gameScreen.hasFlag(3)) {
						return b;
					}
					this.setState(0);
				}
				if (this.input.isPressed(8388608)) {
					PathUtil.debugOverlay = !PathUtil.debugOverlay;
				}
				if (!this.gameScreen.isTileUnlocked(222) && this.gameScreen.groups[143].count == 1) {
					this.gameScreen.startStoryEvent(222, null, null);
				}
				final long currentTimeMillis = System.currentTimeMillis();
				// Steps stop early once GameScreen.canStep reports false; elapsedTime measures
				// only the stepping and save work.
				for (int i = 0; i < n; i++) {
					if (!GameScreen.canStep(this)) {
						break;
					}
					this.stepFrame(i);
				}
				if (this.saveRequested) {
					this.gameScreen.save(true);
					this.saveRequested = false;
				}
				this.elapsedTime = System.currentTimeMillis() - currentTimeMillis;
				this.frameFlagA = -1;
				// The modulo keeps frameCounter non-negative; it wraps to 0 one short of
				// Integer.MAX_VALUE.
				this.frameCounter = (this.frameCounter + 1) % Integer.MAX_VALUE;
			}
		}
		return b;
	}

	@Override
	public final boolean release() {
		super.release();
		// The canvas is flushed before its image is disposed, and both references are cleared
		// before the application quits.
		if (this.gameScreen.subPanel != null) {
			this.gameScreen.subPanel.flush();
		}
		this.gameScreen.subPanel = null;
		if (this.gameScreen.mainPanel != null) {
			this.gameScreen.mainPanel.dispose();
		}
		this.gameScreen.mainPanel = null;
		this.application.quit();
		return true;
	}

	public final void resetCache() {
		this.cachedMaxZ = Integer.MAX_VALUE;
		this.cachedMinZ = Integer.MAX_VALUE;
		this.cachedMinIndex = -1;
	}

	public final void buildMap() {
		if (this.gameScreen.mainPanel != null) {
			this.gameScreen.subPanel.flush();
			this.gameScreen.mainPanel.dispose();
		}
		this.gameScreen.mainPanel = Image.create(this.screen.width(), this.screen.height());
		this.gameScreen.subPanel = this.gameScreen.mainPanel.getCanvas();
		// All last-draw values are set to -1 so the next render sees every one as changed and
		// repaints fully.
		this.lastScrollX = -1;
		this.lastScrollY = -1;
		this.lastLayer = -1;
		this.lastTime = -1L;
		this.lastZoom = -1;
		this.cachedMinIndex = -1;
		final Canvas subPanel = this.gameScreen.subPanel;
		subPanel.setColor(this.gameScreen.getBackgroundColor());
		subPanel.setClip(0.0f, 0.0f, this.gameScreen.mainPanel.getWidth(), this.gameScreen.mainPanel.getHeight());
		final int[] lookup = this.gameScreen.bitmapPanel.frames[5].lookup(0, 0);
		final Image image = this.gameScreen.bitmapPanel.images[lookup[1]];
		subPanel.drawImage(image, 0.0f, 0.0f, 0, 0, 26, lookup[5]);
		// The header is drawn in three parts: a 26-pixel left cap, a middle slice repeated across
		// the width with each piece clipped to the remaining space, and a 2-pixel right cap.
		for (int i = 26; i < this.screen.width(); i += GameScreen.clampInt(lookup[4] - 2 - 26, 1, this.screen.width() - i)) {
			subPanel.drawImage(image, (float) i, 0.0f, 26, 0, GameScreen.clampInt(lookup[4] - 2 - 26, 1, this.screen.width() - i), lookup[5]);
		}
		subPanel.drawImage(image, (float) (this.screen.width() - 2), 0.0f, lookup[4] - 2, 0, 2, lookup[5]);
		this.resetCache();
	}

	public final boolean refreshMoveMap() {
		final TileMap elm = this.gameScreen.maps[0];
		this.setState(3);
		this.moveOrigin = -1;
		this.moveTarget = -1;
		final int columns = elm.getColumns();
		final int rows = elm.getRows();
		// Grids are reallocated only when the map size changed; otherwise the existing arrays are
		// overwritten in place.
		if (this.passableGrid == null || this.passableGrid.length != rows || this.passableGrid[0].length != columns) {
			this.passableGrid = (boolean[][]) Array.newInstance(Boolean.TYPE, new int[] { rows, columns });
		}
		if (this.cachedValues == null || this.cachedValues.length != rows || this.cachedValues[0].length != columns) {
			this.cachedValues = (int[][]) Array.newInstance(Integer.TYPE, new int[] { rows, columns });
		}
		if (this.floorGrid == null || this.floorGrid.length != rows || this.floorGrid[0].length != columns) {
			this.floorGrid = (int[][]) Array.newInstance(Integer.TYPE, new int[] { rows, columns });
		}
		final int defaultLayer = elm.getDefaultLayer();
		for (int i = 0; i < this.passableGrid.length; ++i) {
			for (int j = 0; j < this.passableGrid[i].length; ++j) {
				this.passableGrid[i][j] = false;
				// Cells with no qualifying tile keep the current layer as floor and stay
				// impassable.
				this.floorGrid[i][j] = this.gameScreen.state2.values[37];
				int layer = this.gameScreen.state2.values[37];
				// take the topmost tile at or above the default layer that is not type 109
				while (layer >= defaultLayer) {
					final Unit unit = elm.layers[layer].tiles[i][j];
					if (unit == null || unit.getTypeId() == 109) {
						--layer;
						continue;
					}
					this.floorGrid[i][j] = layer;
					// A tile is passable when it carries flag 8 and its type's requirements, if
					// any, are met.
					this.passableGrid[i][j] = unit.hasFlag(8);
					if (this.passableGrid[i][j] && unit.getUnitType().requirements.length > 0) {
						this.passableGrid[i][j] = this.gameScreen.meetsRequirements(unit.getUnitType().requirements);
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
		return (this.screen.width() + 0) * 100 / this.scale;
	}

	public final int getViewHeight() {
		return (this.screen.height() - 24) * 100 / this.scale;
	}

	public final int getScrollX() {
		return 0 - this.scrollX;
	}

	public final int getScrollY() {
		return 24 - this.scrollY;
	}

	@Override
	public final String toString() {
		return "GameForm:" + this.mode + "," + this.frameFlagA + "," + this.renderStage;
	}
}
