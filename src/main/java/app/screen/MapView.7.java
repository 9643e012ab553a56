package app.screen;

import app.game.GameScreen;
import app.model.Facility;
import app.model.Trait;
import app.model.Trigger;
import app.model.Unit;
import app.model.UnitDef;
import game.unit.BattleUnit;
import game.unit.EntityRecord;
import game.unit.MapUnit;
import game.unit.Tile;
import game.unit.TileMap;
import java.util.Vector;

import ralrarex.android.math.Interpolation;
import ralrarex.android.io.Bits;
import ralrarex.android.io.ByteList;
import ralrarex.android.math2.Vector3;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.TextLabel;

public final class MapView extends BaseScreen {
	public static int mapViewWidth = 240;
	public static int mapViewHeight = 216;

	/**
	 * Prompts shown while a room is being chosen.
	 */
	private static final String[] messages = {
		"\u90e8\u5c4b\u3092\u9078\u3093\u3067\u304f\u3060\u3055\u3044",
		"\u5be9\u67fb\u54e1\u304c\u6cca\u307e\u308b\u90e8\u5c4b\u3092\u9078\u3073\u307e\u3057\u3087\u3046",
	};

	public int cursorY;
	public int velocityX;
	public int velocityY;
	public long startTime;
	public int flickVelX;
	public int flickVelY;
	public boolean cursorMoving;
	public int highlightFrames;
	public int vertSpeedTicks;
	public int heightChangeFrames;
	public boolean showVelocity;
	public int mode;
	private int demolishTarget;
	private int selectedFloor;
	private int selectedColumn;
	private int selectedRow;
	private int movingFloor;
	private int movingColumn;
	private int movingRow;
	private int blendTimer;
	private int cooldown;
	private int focusTimer;
	private int animFrame;
	private int clickX;
	private int clickY;
	private int updateStep;
	private long drawTime;
	private int selectedType;
	private int[][] floorGrid;
	private boolean[][] passableGrid;
	private int[][] errorGrid;
	private boolean[][] markedGrid;
	private int scrollX;
	private FacilityPanel pendingPanel;
	private FacilityPanel menuPanel;
	private int count;
	private int messageIndex;
	private String infoText;
	private int infoDelay;
	public int lastBuildColumn;
	public int lastBuildRow;
	public int buildTurns;
	public int targetCenterX;
	public int targetCenterY;
	public int menuAction;
	public int usedParts;
	public BattleUnit focusUnit;
	public boolean hasTarget;
	public BattleUnit cursorTarget;
	public Tile cursorTargetTile;
	public Vector eventList;
	public boolean paused;
	public int gameMode;
	public Facility pendingFacility;
	public BattleUnit assigningUnit;
	public int roomResult;
	public int buildCount;
	public int pendingColumn;
	public int pendingRow;
	public int pendingError;
	public int pendingType;
	public int tapCount;
	boolean enabled = true;
	protected Vector3 cameraTransform = new Vector3();
	protected Vector3 lastVelocity = new Vector3();
	protected ByteList byteList = new ByteList();
	private GameScreen gameState = GameScreen.getInstance();
	private InputManager input = InputManager.getInstance();
	private GameLoop gameLoop = GameLoop.getInstance();

	/**
	 * One frame of map logic. Pass 0 is the frame that reads input; passes above 0 only advance
	 * the simulation and stop early when a panel is pending or another screen is current. Returns
	 * false when the frame ends by starting an event or opening a panel.
	 */
	private boolean runFrame(int pass) {
		MapView.mapViewWidth = screen.getWidth() + 0;
		mapViewHeight = screen.getHeight() - 24;
		updateStep = 1;
		gameState.selectedSlot = -1;
		gameState.current = null;
		gameState.counterI = -1;
		gameState.counterJ = -1;
		gameState.setDisplayMode(gameState.getDisplayMode());
		updateStep = 2;
		// A pending panel is dropped on pass 0. Extra passes leave it in place and end the frame
		// here.
		if (pendingPanel != null) {
			if (pass > 0) {
				return true;
			}
			try {
				int code = pendingPanel.code;
			} finally {
				pendingPanel = null;
			}
		}
		updateStep = 3;
		// The frame counter wraps before it can overflow.
		count = (count + 1) % Integer.MAX_VALUE;
		// ints[38] cycles through 0, 10, and so on up to 290.
		gameState.state2.ints[38] = (gameState.state2.ints[38] + 10) % 300;
		int startHour = gameState.getTime() / 3600;
		updateStep = 4;
		// ints[53] is a countdown that is idle at -1. Once started, it runs 80 frames and then
		// goes idle again.
		if (gameState.state2.ints[53] != -1) {
			gameState.state2.ints[53]++;
			if (gameState.state2.ints[53] >= 80) {
				gameState.state2.ints[53] = -1;
			}
		}
		updateStep = 5;
		boolean result;
		if (pass > 0 && gameLoop.getCurrent() != this) {
			result = false;
		} else if (!gameState.isEventDone(100)) {
			gameState.triggerEvent(100, gameState.state2.strings[0] + "\t" + gameState.decks[gameState.activeSlots[0]].name + "\t" + gameState.decks[gameState.activeSlots[1]].name,
					null);
			result = false;
		} else {
			try {
				gameState.updateWorld();
			} catch (Exception e) {}
			int index = 0;
			try {
				for (; index < gameState.maps.length; index++) {
					TileMap map = gameState.maps[index];
					if (map != null) {
						map.animate();
					}
				}
			} catch (Exception e) {}
			// Glide the cursor towards its target over six frames
			if (mode == 5 || cursorMoving) {
				int targetX;
				int targetY;
				if (cursorTarget != null) {
					int unitX = cursorTarget.posX;
					int unitY = cursorTarget.posY - cursorTarget.getHeight() - 10;
					int[] offset = cursorTarget.map.getOffset();
					targetX = offset[0] + unitX;
					targetY = offset[1] + unitY;
				} else {
					targetX = cursorTargetTile.pixelX + 22;
					targetY = cursorTargetTile.pixelY + 11;
				}
				// The cursor is interpolated from the click point to the target as animFrame
				// advances. After 6 frames the glide ends.
				setCursor(Interpolation.interpolate(clickX, targetX, 5, animFrame, 0), Interpolation.interpolate(clickY, targetY, 5, animFrame, 0));
				cooldown = 40;
				if (++animFrame >= 6) {
					if (mode == 5) {
						setState(0);
					} else {
						cursorMoving = false;
					}
				}
			}
			if (cursorMoving) {
				result = true;
			} else {
				// Floor selection menu
				if (mode == 6 && pass == 0) {
					moveCamera(false);
					int previousFloor = gameState.state2.ints[37];
					int floorCount = gameState.maps[0].floors.length - gameState.maps[0].getBaseFloor();
					if (input.isPressed(131072)) {
						int[] ints = gameState.state2.ints;
						int baseFloor = gameState.maps[0].getBaseFloor();
						// Floors wrap within the usable range. For example, with base 2 and 5
						// floors, going up from floor 6 gives (6-2+1)%5+2 = 2. Going down adds
						// floorCount so the modulo never sees a negative value.
						ints[37] = (gameState.state2.ints[37] - gameState.maps[0].getBaseFloor() + 1) % floorCount + baseFloor;
					} else if (input.isPressed(524288)) {
						int[] ints = gameState.state2.ints;
						int baseFloor = gameState.maps[0].getBaseFloor();
						ints[37] = (gameState.state2.ints[37] - gameState.maps[0].getBaseFloor() - 1 + floorCount) % floorCount + baseFloor;
					} else if (input.isTriggered(1048576) || input.isPressed(65536) || input.isPressed(262144) || gameState.isTriggered(3)) {
						if (menuAction == 1) {
							selectBuildType(selectedType);
						} else if (menuAction == 3) {
							beginDemolish();
						} else if (menuAction == 4) {
							if (movingFloor != -1) {
								updateFocus(gameState.maps[0].floors[movingFloor].tiles[movingRow][movingColumn]);
							} else {
								updateFocus((Tile) null);
							}
						} else if (menuAction == 7) {
							mode = 7;
							gameState.closeWindow(100);
							if (assigningUnit == null) {
								startScenario(pendingFacility, true);
							} else {
								startSession(assigningUnit, true);
							}
						} else {
							setState(menuAction);
						}
					}
					if (gameState.state2.ints[37] != previousFloor) {
						showFloor(gameState.state2.ints[37]);
						int floorDiff = gameState.state2.ints[37] - previousFloor;
						if (menuAction != 0) {
							setCursor(gameState.state2.ints[4], gameState.state2.ints[5] - floorDiff * 30);
						}
					}
				}
				if (mode == 0) {
					updateStep = 10;
					if (!gameState.isEventDone(142)) {
						for (int i = 0; i < gameState.units.length; i++) {
							if (gameState.units[i].amount > 0 && gameState.units[i].hasFlag(16)) {
								gameState.triggerEvent(142, null, null);
								break;
							}
						}
					}
					if (!gameState.isEventDone(113)) {
						if (gameState.state2.longs[0] < 50000L) {
							// When money stays below 50000 for 100 frames, event 113 fires once.
							// Having money resets the count.
							gameState.state2.ints[20] = GameScreen.min(gameState.state2.ints[20] + 1, 100);
							if (gameState.state2.ints[20] >= 100) {
								gameState.triggerEvent(113, null, null);
								gameState.showMessage(0,
										formatText("\u81e8\u6642\u53ce\u5165 <co=000080><0></co>\u3092\u5165\u624b\u3057\u307e\u3057\u305f",
										formatMoney(150000L)));
							}
						} else {
							gameState.state2.ints[20] = 0;
						}
					}
					for (int i = 0; i < gameState.achievements.length; i++) {
						if (!gameState.isEventDone(gameState.achievements[i].eventId) && gameState.isTriggered(gameState.achievements[i].condition)) {
							gameState.triggerEvent(gameState.achievements[i].eventId, null, null);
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
					if (gameState.activeScripts.size() == 0 && gameState.queuedScripts.size() > 0) {
						Object[] entry = (Object[]) gameState.queuedScripts.firstElement();
						gameState.queuedScripts.removeElementAt(0);
						String text = (String) entry[2];
						gameState.startScript((int[]) entry[0], text.length() == 0, null, null);
						if (text.length() > 0) {
							gameState.showMessage(((Integer) entry[1]).intValue(), (String) entry[2]);
						}
					}
					int size = gameState.scheduledEvents.size();
					// Scheduled events are removed while the loop walks forward, so i and size
					// both step back after a removal to keep the next record from being skipped. A
					// record with an hour waits until the frame's starting hour matches it. Its
					// hour is then cleared to -1, and from that point its delay counts down every
					// frame.
					for (int i = 0; i < size; i++) {
						EntityRecord record = (EntityRecord) gameState.scheduledEvents.elementAt(i);
						if (record.hour != -1) {
							if (startHour != record.hour) {
								continue;
							}
							record.hour = -1;
						}
						record.delay--;
						if (record.delay <= 0) {
							gameState.scheduledEvents.removeElementAt(i);
							gameState.state2.ints[8] = record.param;
							gameState.startStoryEvent(gameState.findScript(record.scriptId), true, record.message, record.subMessage, record.priority);
							i--;
							size--;
						}
					}
					updateStep = 13;
					if (gameState.state2.ints[76] > 0) {
						gameState.state2.ints[76]--;
					}
					if (pass == 0) {
						gameState.bitmapPanel.layers[0].update();
						gameState.bitmapPanel.layers[1].update();
					}
					int voyageState = gameState.state2.ints[45];
					int timeStep;
					// The clock normally moves 100 per frame. It stays still (step 0) in states 7
					// and 8. It also stays still in states 2 to 5 once a cruise is set (ints[55]
					// != -1), the ship is at the current port and the time is past 28800.
					if ((voyageState != 3 && voyageState != 4 && voyageState != 5 && voyageState != 2 || gameState.state2.ints[55] == -1
							|| gameState.getCurrentPort() != gameState.state2.ints[42] || 28800 >= gameState.getTime()) && voyageState != 7 && voyageState != 8) {
						timeStep = 100;
					} else {
						// Time stands still while the ship is docked for a cruise
						if (voyageState != 8) {
							for (int i = 0; i < gameState.maps[0].unitLists[1].size(); i++) {
								BattleUnit unit = (BattleUnit) gameState.maps[0].unitLists[1].elementAt(i);
								if (unit.state == 5) {
									unit.stateTime = gameState.getTime();
								}
								unit.flags |= 0x80;
							}
							// Units are copied into a separate Vector before removal because
							// removeObject may change the list being walked.
							Vector removed = new Vector();
							for (int i = 0; i < gameState.maps[1].unitLists[0].size(); i++) {
								removed.addElement((BattleUnit) gameState.maps[1].unitLists[0].elementAt(i));
							}
							for (int i = 0; i < removed.size(); i++) {
								gameState.removeObject((BattleUnit) removed.elementAt(i));
							}
							for (int i = 0; i < gameState.maps[1].unitLists[1].size(); i++) {
								BattleUnit unit = (BattleUnit) gameState.maps[1].unitLists[1].elementAt(i);
								if (unit.state != 14 && !unit.hasFlag(4)) {
									unit.clearTarget();
									unit.stopMoving();
									unit.clearActions();
									unit.moveMode = 3;
									unit.setAction(14);
								}
							}
						}
						timeStep = 0;
					}
					// Runs only on the frame the clock crosses 86400. It clears port visitors,
					// busy or flagged ship guests, and all port units in lists 0 and 2 before the
					// day rolls over. Units are gathered first and removed afterwards for the same
					// list-safety reason.
					if ((voyageState == 3 || voyageState == 4) && gameState.getTime() < 86400 && 86400 <= gameState.getTime() + timeStep) {
						TileMap ship = gameState.maps[0];
						TileMap port = gameState.maps[1];
						Vector removed = new Vector();
						for (int i = 0; i < port.unitLists[1].size(); i++) {
							BattleUnit unit = (BattleUnit) port.unitLists[1].elementAt(i);
							if (unit.room != null || unit.isBusy()) {
								removed.addElement(unit);
							}
						}
						for (int i = 0; i < ship.unitLists[1].size(); i++) {
							BattleUnit unit = (BattleUnit) ship.unitLists[1].elementAt(i);
							if (unit.hasFlag(128) || unit.isBusy()) {
								removed.addElement(unit);
							}
						}
						for (int i = 0; i < port.unitLists[0].size(); i++) {
							removed.addElement((BattleUnit) port.unitLists[0].elementAt(i));
						}
						for (int i = 0; i < ship.unitLists[0].size(); i++) {
							BattleUnit unit = (BattleUnit) ship.unitLists[0].elementAt(i);
							if (unit.isBusy()) {
								removed.addElement(unit);
							}
						}
						for (int i = 0; i < port.unitLists[2].size(); i++) {
							removed.addElement((BattleUnit) port.unitLists[2].elementAt(i));
						}
						for (int i = 0; i < removed.size(); i++) {
							try {
								gameState.removeObject((BattleUnit) removed.elementAt(i));
							} catch (Exception e) {}
						}
					}
					int previousTime = gameState.state2.ints[3];
					int timeBefore = gameState.getTime();
					int hourBefore = timeBefore / 3600;
					int minuteBefore = timeBefore / 60;
					advanceTime(timeStep);
					int timeAfter = gameState.getTime();
					int minuteAfter = timeAfter / 60;
					int hourAfter = timeAfter / 3600;
					// Unit timers count down in whole minutes, not frames. For example, going from
					// 599 to 699 passes from minute 9 to minute 11, so every timer drops by 2.
					if (minuteBefore < minuteAfter) {
						int elapsed = minuteAfter - minuteBefore;
						for (int m = 0; m < gameState.maps.length; m++) {
							if (gameState.maps[m] != null) {
								Vector units = gameState.maps[m].unitLists[1];
								for (int u = 0; u < units.size(); u++) {
									BattleUnit unit = (BattleUnit) units.elementAt(u);
									for (int t = 0; t < unit.timers.length; t++) {
										unit.timers[t] -= elapsed;
									}
								}
							}
						}
					}
					int currentState = gameState.state2.ints[45];
					if (gameState.maps[1] != null && (currentState == 2 || currentState == 3)) {
						TileMap port = gameState.maps[1];
						// The arrival queue is walked backwards so that removeElementAt(i) does
						// not shift entries that are still to be checked. arrival[2] is a
						// per-frame countdown; arrival[0] indexes guests and arrival[1] becomes
						// visitorType.
						for (int i = gameState.arrivalQueue.size() - 1; i >= 0; i--) {
							int[] arrival = (int[]) gameState.arrivalQueue.elementAt(i);
							if (--arrival[2] <= 0) {
								Vector entrances = port.roomsByType[139];
								MapUnit entrance = (MapUnit) entrances.elementAt(GameScreen.random(entrances.size()));
								Unit guest = gameState.guests[arrival[0]];
								BattleUnit unit = gameState.spawnUnit(port, 1, guest.kind);
								unit.visitorType = arrival[1];
								Tile entranceTile = entrance.tile;
								Tile gateTile = port.findRoom(137, 1).tile;
								unit.setPosition((float) entranceTile.getCenter()[0], (float) entranceTile.getCenter()[1], 3);
								unit.floor = entranceTile.floor;
								unit.flags |= 0x100;
								unit.moveMode = 3;
								unit.setAction(0);
								unit.moveTo(5, gateTile.column + 1, gateTile.row - 1);
								gameState.arrivalQueue.removeElementAt(i);
							}
						}
					}
					// The car and passenger for a facility are spawned once, on the frame the
					// clock crosses hour 10. setStatus(4) keeps the same facility from spawning
					// again.
					if (hourBefore < 10 && 10 <= hourAfter) {
						for (int i = 0; i < gameState.facilities.length; i++) {
							Facility facility = gameState.facilities[i];
							if (facility.status == 2 && facility.days - 1 <= facility.progress && facility.type == 1) {
								TileMap port = gameState.maps[1];
								MapUnit dock = (MapUnit) port.roomsByType[144].firstElement();
								MapUnit gate = (MapUnit) port.roomsByType[145].firstElement();
								MapUnit pier = (MapUnit) port.roomsByType[146].firstElement();
								int[] start = gameState.toScreen(pier.tile.column - 5, dock.tile.row);
								BattleUnit car = gameState.spawnUnit(port, 2, 9);
								car.flags |= 0x200;
								car.floor = 7;
								car.setPosition((float) start[0], (float) start[1], 2);
								car.setAction(0);
								car.ownerId = facility.id;
								int[] stop = gameState.toScreen(pier.tile.column - 3, pier.tile.row + 8);
								car.walkTo(stop[0], stop[1], 0);
								car.addWait(5, false);
								car.face(15);
								car.addWait(15, false);
								car.setLayer(dock.tile.floor + 3);
								car.addWait(20, false);
								car.turn(90, 9);
								car.addWait(20, false);
								car.setFrame(0);
								car.addWait(40, false);
								car.turn(0, 9);
								car.addWait(20, false);
								int[] exit = gameState.toScreen(pier.tile.column - 5, gate.tile.row + 10);
								car.walkTo(exit[0], exit[1], 0);
								car.commitActions();
								Unit guest = gameState.guests[facility.guestIndex];
								if (guest.visits == 0) {
									guest.setVisits(1);
								}
								BattleUnit passenger = gameState.spawnUnit(port, 1, guest.kind);
								passenger.visitorType = 0;
								passenger.ownerId = facility.id;
								passenger.leader = car;
								passenger.floor = car.floor;
								passenger.flags |= 0x100;
								passenger.setAction(10);
								car.followers = new Vector();
								car.followers.addElement(passenger);
								gameState.showMessage(0,
										formatText("<co=000080><0></co>\u3055\u3093\u304c\u5411\u304b\u3063\u3066\u3044\u307e\u3059",
										guest.name));
								facility.setStatus(4);
							}
						}
					}
					updateStep = 14;
					if (gameState.state2.ints[13] == 0 && gameState.state2.ints[0] == 15 && gameState.state2.ints[1] == 2 && gameState.state2.ints[2] == 3
							&& gameState.state2.ints[3] + timeStep >= 86400) {
						gameState.state2.ints[13] = 1;
						gameState.state.ints[11] = 1;
						gameState.endGame();
						gameState.triggerEvent(102, gameState.state2.strings[0] + "\t15", null);
						return checkAction(new FacilityPanel(11));
					}
					if (gameState.state2.ints[62] > 0) {
						Trait port = gameState.decks[gameState.state2.ints[42]];
						int gain = gameState.state2.ints[62];
						gameState.state2.ints[63] += gain;
						// ints[63] keeps the progress remainder in hundredths. For example, a gain
						// of 250 on a remainder of 30 gives 280: progress rises by 2 and 80 is
						// carried. Progress is capped at maxProgress.
						int whole = gameState.state2.ints[63] / 100;
						gameState.state2.ints[63] = gameState.state2.ints[63] % 100;
						port.progress = GameScreen.min(whole + port.progress, port.maxProgress);
						gameState.state2.ints[62] -= gain;
						int percent = port.progress * 100 / port.maxProgress;
						// At most one trigger advances per frame, even if the percentage already
						// passes several thresholds. triggerIndex becomes -1 once the last trigger
						// has fired.
						if (port.triggerIndex != -1) {
							Trigger trigger = gameState.triggers[port.triggerIds[port.triggerIndex]];
							if (trigger.threshold <= percent) {
								trigger.count++;
								port.triggerIndex++;
								if (port.triggerIndex >= port.triggerIds.length) {
									port.triggerIndex = -1;
								}
							}
						}
					}
					updateStep = 15;
					boolean started = false;
					if (timeBefore < 47700 && 47700 <= timeAfter) {
						started = gameState.tryStartEvent(2, true, true);
					}
					// If the clock crossed 43200 this frame and nothing else has started, event 1
					// is tried first. The ambient countdown below only runs when no event started
					// and the game is not busy.
					if ((!started && !gameState.isBusy() && previousTime < 43200 && 43200 <= gameState.state2.ints[3] ? !gameState.tryStartEvent(1, true, true) : !started)
							&& !gameState.isBusy()) {
						gameState.state2.ints[7]--;
						// Event 0 is retried after 20 frames when it fails to start, and after 60
						// frames when it starts.
						if (gameState.state2.ints[7] <= 0 && gameState.activeScripts.size() == 0) {
							if (gameState.tryStartEvent(0, true, true)) {
								gameState.state2.ints[7] = 60;
							} else {
								gameState.state2.ints[7] = 20;
							}
						}
					}
					updateStep = 16;
					updateStep = 17;
					updateStep = 18;
					int speed = 0;
					int voyage = gameState.state2.ints[45];
					updateStep = 100;
					if (hourBefore < 8 && 8 <= hourAfter) {
						TileMap ship = gameState.maps[0];
						gameState.state2.ints[75] = 0;
						for (int i = 0; i < ship.unitLists[1].size(); i++) {
							BattleUnit unit = (BattleUnit) ship.unitLists[1].elementAt(i);
							if (unit.nights > 0 && unit.ownerId == -1 && !unit.getProfile().hasFlag(256)) {
								if (unit.visitorType == 1) {
									unit.flags |= 0x80;
								} else if (unit.visitorType == 0 && gameState.isCruise()) {
									unit.flags |= 0x80;
								}
								if (unit.hasFlag(128)) {
									gameState.state2.ints[75]++;
								}
							}
						}
					}
					if (hourBefore < 12 && 12 <= hourAfter || hourBefore < 8 && 8 <= hourAfter && gameState.state2.ints[55] != -1 && gameState.isCruise()) {
						TileMap ship = gameState.maps[0];
						for (int i = 0; i < ship.unitLists[1].size(); i++) {
							BattleUnit unit = (BattleUnit) ship.unitLists[1].elementAt(i);
							if (unit.nights > 0) {
								if (unit.getProfile().hasFlag(256)) {
									if (gameState.phase == 3) {
										if (unit.targetRoom == null && unit.nextRoom == null && (unit.currentRoom == null || unit.currentRoom.def.id != 143)) {
											unit.flags |= 0x80;
										} else if (unit.nights >= 2) {
											unit.flags |= 0x80;
										}
									} else {
										unit.flags |= 0x80;
									}
								} else if (unit.ownerId != -1) {
									unit.flags |= 0x80;
								}
							}
						}
					}
					updateStep = 101;
					if (gameState.state2.ints[42] != gameState.getCurrentPort() && hourBefore < 7 && 7 <= hourAfter) {
						for (int i = 0; i < gameState.maps[0].unitLists[1].size(); i++) {
							((BattleUnit) gameState.maps[0].unitLists[1].elementAt(i)).targetRoom = null;
						}
						Vector rooms = gameState.maps[0].roomsByType[143];
						for (int i = 0; i < rooms.size(); i++) {
							MapUnit room = (MapUnit) rooms.elementAt(i);
							gameState.resetRoom(room);
						}
					}
					updateStep = 102;
					// Voyage state machine
					if (voyage == 1) {
						updateStep = 103;
						int distance = gameState.state2.ints[43];
						int step = 2;
						// The ship moves 2 per frame until fewer than 22 units remain, then 1. For
						// example, from 25 the distance goes 23, 21, 20, and so on.
						if (distance < 22) {
							step = 1;
						}
						gameState.state2.ints[43] -= step;
						if (gameState.state2.ints[43] <= 0) {
							step = 0;
							gameState.state2.ints[43] = 0;
							gameState.state2.ints[46]++;
							if (gameState.state2.ints[46] > 10) {
								gameState.state2.ints[44]--;
								if (gameState.state2.ints[44] <= 0) {
									gameState.state2.ints[45] = 2;
									gameState.state2.ints[46] = 0;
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
								boolean[] changedFloors = new boolean[map.floors.length];
								map.locked = false;
								boolean changed = false;
								// entry[0] counts down per frame. The tile change is applied when
								// it reaches 0, and a negative value means the entry is spent. Any
								// entry still counting keeps finished false, so the state holds
								// until every entry has gone negative.
								for (int e = 0; e < map.schedule.length; e++) {
									int[] entry = map.schedule[e];
									if (entry[0] >= 0) {
										if (entry[0] == 0) {
											// Tiles are indexed [row][column], so entry[3] is the
											// row and entry[2] the column.
											Tile tile = map.floors[entry[1]].tiles[entry[3]][entry[2]];
											Tile placed;
											if (tile == null) {
												placed = map.placeTile(entry[4], entry[1], entry[2], entry[3], true, entry[5]);
											} else {
												int oldType = tile.getType();
												int oldVariant = tile.getVariant();
												if (oldType == entry[4]) {
													tile.setVariant(entry[5]);
													placed = tile;
												} else {
													map.removeTile(tile);
													placed = map.placeTile(entry[4], tile.floor, tile.column, tile.row, true, entry[5]);
													// When a tile of another type is replaced, the old
													// type is kept as an overlay unless the new tile
													// already carries it.
													if (!placed.hasOverlay(oldType)) {
														placed.addOverlay(oldType, oldVariant, 0);
													}
												}
											}
											if (placed.getDef().category == 4) {
												placed.getRoom().linkId = entry[entry.length - 1];
											}
											changedFloors[placed.floor] = true;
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
											map.rebuildFloor(f);
										}
									}
									map.dirty = true;
								}
							}
						}
						updateStep = 106;
						if (finished) {
							gameState.state2.ints[45] = 3;
							gameState.maps[0].recount();
							gameState.maps[1].dirty = true;
							updateGrids();
							Trait port = gameState.decks[gameState.state2.ints[42]];
							if (gameState.decks[gameState.state2.ints[42]].type == 1 && !port.visited) {
								port.visited = true;
								gameState.startStoryEvent(port.script, true, gameState.state2.strings[0] + "\t" + port.name, null, 0);
							}
							if (!gameState.isEventDone(176) && !gameState.isEventDone(209) && gameState.state2.ints[42] == gameState.getCurrentPort()) {
								int eventId = gameState.state2.ints[71] <= 0 ? 209 : 176;
								gameState.triggerEvent(eventId,
										gameState.state2.strings[0] + "\t" + port.name + "\t" + formatMoney((long) gameState.state2.ints[70]) + "\t"
										+ gameState.state2.ints[71], null);
							}
						}
						updateStep = 107;
					} else if (voyage == 4) {
						updateStep = 108;
						if (--gameState.state2.ints[46] <= 0) {
							updateStep = 109;
							boolean empty = true;
							if (gameState.maps[1].unitLists[0].size() <= 0) {
								Vector units = gameState.maps[1].unitLists[1];
								for (int i = 0; i < units.size(); i++) {
									BattleUnit unit = (BattleUnit) units.elementAt(i);
									if (unit.room != null || unit.isBusy()) {
										empty = false;
										break;
									}
								}
							} else {
								empty = false;
							}
							if (empty) {
								Vector units = gameState.maps[0].unitLists[0];
								for (int i = 0; i < units.size(); i++) {
									if (((BattleUnit) units.elementAt(i)).isBusy()) {
										empty = false;
										break;
									}
								}
							}
							if (empty) {
								gameState.state2.ints[45] = 5;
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
								for (int e = 0; e < map.schedule.length; e++) {
									int[] entry = map.schedule[e];
									if (entry[0] >= 0) {
										if (entry[0] == 0) {
											Tile tile = map.floors[entry[1]].tiles[entry[3]][entry[2]];
											if (tile != null) {
												map.removeTile(tile);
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
							if (gameState.state2.ints[55] != -1 && gameState.getCurrentPort() == gameState.state2.ints[42]) {
								gameState.state2.ints[45] = 7;
								gameState.state2.ints[57] = 0;
							} else {
								gameState.state2.ints[45] = 6;
								Vector units = gameState.maps[1].unitLists[1];
								for (int i = 0; i < units.size(); i++) {
									BattleUnit unit = (BattleUnit) units.elementAt(i);
									if (unit.state == 14) {
										int pick = GameScreen.random(6);
										if (pick == 0) {
											unit.showBalloon(26, 20, GameScreen.random(80) + 20);
										}
										if (pick == 1) {
											unit.showBalloon(27, 20, GameScreen.random(80) + 20);
										}
										if (pick == 2) {
											unit.showBalloon(28, 20, GameScreen.random(80) + 20);
										}
									}
								}
								if (gameState.state2.ints[69] > 0) {
									String text = gameState.isCruise()
											? formatCount("<co=000080>\u65c5\u884c\u5ba2</co> <0>\u4eba\u304c\u65b0\u305f\u306b\u4e57\u8239\u3057\u307e\u3057\u305f",
											gameState.state2.ints[69])
											: formatCount("<co=000080>\u79fb\u52d5\u5ba2</co> <0>\u4eba\u304c\u65b0\u305f\u306b\u4e57\u8239\u3057\u307e\u3057\u305f",
											gameState.state2.ints[69]);
									gameState.showMessage(0, text);
								}
							}
							gameState.maps[0].recount();
						}
						updateStep = 114;
					} else if (voyage == 6) {
						updateStep = 115;
						// ints[44] counts up to 44 before departure starts. ints[46] then has to
						// pass 20 before the ship moves; the sound plays when it equals 10.
						if (gameState.state2.ints[44] < 44) {
							gameState.state2.ints[44]++;
						} else {
							updateStep = 116;
							gameState.state2.ints[46]++;
							int step;
							if (gameState.state2.ints[46] > 20) {
								int distance = -gameState.state2.ints[43];
								step = 2;
								if (distance < 22) {
									step = 1;
								}
								gameState.state2.ints[43] -= step;
								int position = gameState.state2.ints[43];
								GameScreen.updateClock();
								// Departure ends once the position reaches -770. At that point the
								// port map is disposed and nulled, so code further down in this
								// frame must not use maps[1] in state 0.
								if (position <= -770) {
									step = 0;
									gameState.state2.ints[42] = -1;
									gameState.state2.ints[43] = 0;
									gameState.state2.ints[45] = 0;
									gameState.state2.ints[46] = 0;
									gameState.maps[1].dispose();
									gameState.maps[1] = null;
									gameState.state2.ints[52] = gameState.getTime();
									gameState.updateRoute();
								}
							} else {
								step = 0;
							}
							updateStep = 117;
							if (gameState.state2.ints[46] == 10) {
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
							int slot = gameState.state2.ints[48] / 2;
							int destination = gameState.activeSlots[slot];
							boolean cruise = gameState.state2.ints[55] != -1 && destination == gameState.getCurrentPort();
							gameState.setDestination(destination, cruise);
						}
						if (timeBefore < 15600 && 15600 <= timeAfter) {
							gameState.showMessage(0, "\u307e\u3082\u306a\u304f\u6e2f\u306b\u5230\u7740\u3057\u307e\u3059");
						}
						updateStep = 120;
						if (timeBefore < 17400 && 17400 <= timeAfter) {
							int month = gameState.state2.ints[1];
							if (month == 3 || month == 9) {
								if (!gameState.isEventDone(228)) {
									gameState.triggerEvent(228, String.valueOf(month + 1), null);
								} else {
									gameState.triggerEvent(186, String.valueOf(month + 1), null);
								}
								checkAction(new FacilityPanel(38));
							}
						}
						updateStep = 121;
					} else if (voyage == 3) {
						updateStep = 122;
						boolean occupied = false;
						for (int i = 0; i < gameState.maps[0].unitLists[1].size(); i++) {
							if (Bits.has(((BattleUnit) gameState.maps[0].unitLists[1].elementAt(i)).flags, 128)) {
								occupied = true;
								break;
							}
						}
						updateStep = 123;
						if (!occupied) {
							for (int i = 0; i < gameState.maps[1].unitLists[1].size(); i++) {
								if (((BattleUnit) gameState.maps[1].unitLists[1].elementAt(i)).room != null) {
									occupied = true;
									break;
								}
							}
						}
						updateStep = 124;
						if (mode != 0 && mode != 6 || gameState.state2.ints[55] == -1 || gameState.state2.ints[42] != gameState.getCurrentPort()) {
							if (!occupied && 16 <= hourAfter) {
								gameState.closePort();
								for (int i = 0; i < gameState.maps[1].unitLists[1].size(); i++) {
									BattleUnit unit = (BattleUnit) gameState.maps[1].unitLists[1].elementAt(i);
									if (unit.room == null && !unit.isBusy()) {
										unit.clearTarget();
										unit.stopMoving();
										unit.clearActions();
										unit.moveMode = 3;
										unit.setAction(14);
									}
								}
							}
						} else if (!occupied && gameState.maps[0].unitLists[1].size() == 0) {
							gameState.setDeparting(true);
						}
						updateStep = 125;
					} else if (voyage == 7) {
						updateStep = 126;
						if (gameState.state2.ints[57] == 5) {
							gameState.triggerEvent(170, null, null);
						}
						int previousDepth = gameState.state2.ints[56];
						gameState.state2.ints[57]++;
						// The depth in ints[56] starts rising only after frame 10 of state 7. The
						// redraw at depth 0 happens on the first rise.
						if (gameState.state2.ints[57] > 10) {
							gameState.state2.ints[56]++;
						}
						if (gameState.state2.ints[57] >= 50) {
							if (gameState.state2.ints[74] == 0) {
								gameState.maps[0].resetFloors();
							} else {
								for (int f = 0; f < gameState.maps[0].floors.length; f++) {
									gameState.maps[0].floors[f].fill(gameState.state2.ints[74], true);
								}
							}
							gameState.maps[0].rebuild();
							gameState.state2.ints[54]++;
							gameState.state2.ints[45] = 8;
							gameState.state2.ints[57] = 0;
							gameState.state2.ints[37] = gameState.maps[0].floors.length - 1;
							gameState.setDestination(gameState.state2.ints[42], false);
							for (int i = 0; i < gameState.maps[1].unitLists[1].size(); i++) {
								BattleUnit unit = (BattleUnit) gameState.maps[1].unitLists[1].elementAt(i);
								int[] action = unit.currentAction();
								if (action != null && action[0] == 7) {
									unit.actions.removeElementAt(0);
								}
							}
						}
						updateStep = 127;
						if (previousDepth != gameState.state2.ints[56] && previousDepth == 0) {
							gameState.maps[0].dirty = true;
							gameState.view.invalidate();
						}
						updateStep = 128;
					} else if (voyage == 8) {
						updateStep = 129;
						gameState.state2.ints[57]++;
						gameState.state2.ints[56]--;
						updateStep = 130;
						TileMap ship = gameState.maps[0];
						if (gameState.state2.ints[56] <= 0) {
							gameState.state2.ints[56] = 0;
							gameState.triggerEvent(gameState.state2.ints[55], String.valueOf(ship.floors.length - ship.getUsedFloors() - 1), null);
							gameState.state2.ints[55] = -1;
							gameState.state2.ints[45] = 2;
							gameState.state2.ints[46] = 0;
							ship.dirty = true;
							gameState.view.invalidate();
						}
						updateStep = 131;
					}
					updateStep = 132;
					// ints[39] cycles 0 to 21 by speed. ints[40] cycles 0 to 995 by speed * 5, and
					// -1 means the ship is stopped, so it restarts from 0.
					gameState.state2.ints[39] = (gameState.state2.ints[39] + speed) % 22;
					if (speed == 0) {
						gameState.state2.ints[40] = -1;
					} else {
						if (gameState.state2.ints[40] == -1) {
							gameState.state2.ints[40] = 0;
						}
						gameState.state2.ints[40] = (gameState.state2.ints[40] + speed * 5) % 1000;
					}
					updateStep = 133;
					try {
						// Units are updated from the back because an update may remove entries
						// from activeUnits. Exceptions here are thrown again.
						for (int i = gameState.activeUnits.size() - 1; i >= 0; i--) {
							((BattleUnit) gameState.activeUnits.elementAt(i)).update();
						}
					} catch (Exception e) {
						throw e;
					}
					updateStep = 134;
					Vector deadUnits = null;
					// A unit that is not alive, or whose applyMove throws, is collected and
					// removed after the loop rather than during it.
					for (int i = gameState.activeUnits.size() - 1; i >= 0; i--) {
						BattleUnit unit = (BattleUnit) gameState.activeUnits.elementAt(i);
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
					if (focusUnit != null && gameState.maps[0].visibleUnits.indexOf(focusUnit) == -1) {
						focusUnit = null;
					}
					if (focusUnit != null && focusUnit.hasFlag(512)) {
						focusUnit = null;
					}
					if (focusUnit != null && gameState.state2.ints[37] != focusUnit.floor) {
						if (focusUnit.map.variant == 0 && hasTarget) {
							showFloor(focusUnit.floor);
						} else {
							focusUnit = null;
						}
					}
					updateStep = 137;
					updateStep = 20;
					gameState.maps[0].locked = false;
					boolean roomsChanged = false;
					for (int i = 0; i < gameState.maps[0].activeRooms.size(); i++) {
						try {
							if (((MapUnit) gameState.maps[0].activeRooms.elementAt(i)).update()) {
								roomsChanged = true;
							}
						} catch (Exception e) {
							// A room whose update throws is dropped from activeRooms, and i steps
							// back so the next room is not skipped.
							gameState.maps[0].activeRooms.removeElementAt(i);
							i--;
						}
					}
					gameState.maps[0].locked = true;
					if (roomsChanged) {
						gameState.maps[0].dirty = true;
						gameState.view.invalidate();
					}
					updateStep = 21;
					updateStep = 22;
					if (pass == 0 && mode == 0) {
						focusTimer--;
						if (updateCursor()) {
							BattleUnit found = findUnitAtCursor();
							if (focusUnit != null && gameState.maps[0].visibleUnits.indexOf(focusUnit) == -1) {
								focusUnit = null;
							}
							if (found == null) {
								if (focusUnit != null) {
									Tile tile = cursorTile();
									if (tile != null && tile.hasFlag(16)) {
										focusUnit = null;
									}
									if (focusTimer <= 0) {
										focusUnit = null;
									}
								}
							} else {
								focusUnit = found;
								// A unit found under the cursor stays focused for 6 frames after
								// the cursor leaves it.
								focusTimer = 6;
							}
							hasTarget = false;
						} else if (!hasTarget && cooldown > 0) {
							BattleUnit found = findUnitAtCursor();
							if (found != null) {
								focusUnit = found;
								focusTimer = 6;
							}
						}
						if (hasTarget) {
							if (focusUnit == null) {
								hasTarget = false;
							} else {
								setCursor(focusUnit.posX, focusUnit.posY - focusUnit.getHeight() - 10);
							}
						}
						if (input.isTriggered(1048576)) {
							if (focusUnit != null) {
								if (hasTarget) {
									FacilityPanel panel = new FacilityPanel(20);
									panel.unit = focusUnit;
									panel.profile = focusUnit.getProfile();
									checkAction(panel);
								} else {
									setTarget(focusUnit);
								}
								return false;
							}
							Tile tile = cursorTile();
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
						Tile tile = cursorTile();
						// The 40-frame build cooldown is cancelled as soon as the cursor leaves
						// the last built tile.
						if (tile == null || buildTurns > 0 && (tile.column != lastBuildColumn || tile.row != lastBuildRow)) {
							buildTurns = 0;
						}
						if (input.isTriggered(1048576) && tile != null) {
							UnitDef def = gameState.unitDefs[selectedType];
							if (def.id != 116 && def.id != 117) {
								if (!passableGrid[tile.row][tile.column]) {
									return checkAction(FacilityPanel.message(placementErrorMessage(errorGrid[tile.row][tile.column])));
								}
								if (def.price > gameState.state2.longs[0]) {
									return checkAction(FacilityPanel.message("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								gameState.closeWindow(100);
								gameState.spend(def.price);
								gameState.addHistory(1, 2, def.price);
								gameState.playSound(8);
								for (int row = 0; row < def.height; row++) {
									for (int col = 0; col < def.height; col++) {
										int x = tile.column - col;
										int y = tile.row - row;
										Tile target = tile.map.floors[tile.floor].tiles[y][x];
										// Floor or kind-1 tiles under the new footprint keep their
										// current look as an overlay before the build covers them.
										// The footprint extends up and left from the cursor tile.
										if ((target.hasFlag(1024) || target.getKind() == 1) && !target.hasOverlay(target.getType())) {
											target.addOverlay(target.getType(), target.getVariant(), 0);
										}
									}
								}
								if (def.hasFlag(32)) {
									gameState.stockCounts[selectedType] = GameScreen.max(gameState.stockCounts[selectedType] - 1, 0);
								}
								gameState.maps[0].build(selectedType, tile.floor, tile.column, tile.row, false);
								if (gameState.unitDefs[selectedType].hasFlag(32) && gameState.stockCounts[selectedType] <= 0) {
									gameState.closeWindow(100);
									setState(0);
								} else {
									selectBuildType(selectedType);
								}
								lastBuildColumn = tile.column;
								lastBuildRow = tile.row;
								buildTurns = 40;
								refreshInfo();
							} else {
								if (def.price > gameState.state2.longs[0]) {
									return checkAction(FacilityPanel.message("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								// A build type that breaks through to the floor above cannot be
								// placed on the top floor.
								if (gameState.state2.ints[37] == gameState.maps[0].floors.length - 1) {
									return checkAction(FacilityPanel.message(placementErrorMessage(errorGrid[tile.row][tile.column])));
								}
								this.pendingColumn = tile.column;
								this.pendingRow = tile.row;
								pendingError = errorGrid[tile.row][tile.column];
								pendingType = def.id;
								if (tile.map.floors[tile.floor].tiles[this.pendingRow][this.pendingColumn] != null
										&& tile.map.floors[tile.floor].tiles[this.pendingRow][this.pendingColumn].isSpecial()) {
									// A special tile at the target switches the pending build to
									// type 117.
									pendingType = 117;
								}
								// Each floor is drawn 30 pixels apart, so going up a floor moves
								// the cursor 30 up. The cancel path at 1168 moves it back down.
								setCursor(gameState.state2.ints[4], gameState.state2.ints[5] - 30);
								showFloor(gameState.state2.ints[37] + 1);
								gameState.closeWindow(100);
								gameState.showNotice(0,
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
							UnitDef def = gameState.unitDefs[selectedType];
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
										Tile tile = gameState.maps[0].floors[gameState.state2.ints[37] - 1].tiles[y][x];
										if (tile.hasFlag(8)) {
											if (tile.getKind() == 1) {
												if (!tile.hasOverlay(tile.getType())) {
													tile.addOverlay(tile.getType(), tile.getVariant(), 0);
												}
											} else {
												if (tile.hasFlag(32)) {
													gameState.stockCounts[tile.getType()]++;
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
							if (gameState.unitDefs[pendingType].hasFlag(32)) {
								gameState.stockCounts[selectedType] = GameScreen.max(gameState.stockCounts[selectedType] - 1, 0);
							}
							gameState.maps[0].build(pendingType, gameState.state2.ints[37] - 1, this.pendingColumn, this.pendingRow, true);
							gameState.closeWindow(100);
							setState(0);
							buildTurns = 40;
							refreshInfo();
						} else if (gameState.isTriggered(3)) {
							gameState.closeWindow(100);
							setCursor(gameState.state2.ints[4], gameState.state2.ints[5] + 30);
							showFloor(gameState.state2.ints[37] - 1);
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
								int cost = demolishCost(demolishTarget);
								if (cost > 0 && cost > gameState.state2.longs[0]) {
									noMoney = true;
								} else {
									gameState.playSound(9);
									gameState.maps[0].locked = false;
									int[] rect = selectionRect();
									if (rect != null) {
										for (int row = 0; row < rect[3]; row++) {
											for (int col = 0; col < rect[2]; col++) {
												int x = rect[0] + col;
												int y = rect[1] + row;
												Tile tile = gameState.maps[0].floors[selectedFloor].tiles[y][x];
												if (tile != null) {
													UnitDef def = tile.getDef();
													if (def != null && def.id == demolishTarget) {
														gameState.maps[0].deleteTile(tile, true);
													}
												}
											}
										}
									}
									gameState.maps[0].locked = true;
									gameState.maps[0].refresh();
									updateGrids();
									beginDemolish();
									refreshInfo();
									noMoney = false;
								}
							} else {
								Tile tile = cursorTile();
								if (tile != null && tile.floor == floorGrid[tile.row][tile.column] && passableGrid[tile.row][tile.column]) {
									if (tile.hasFlag(128)) {
										demolishTarget = tile.getType();
										selectedFloor = tile.floor;
										selectedColumn = tile.column;
										selectedRow = tile.row;
										noMoney = false;
									} else {
										int cost = tile.getRemovalCost();
										if (cost > 0 && cost > gameState.state2.longs[0]) {
											noMoney = true;
										} else {
											gameState.playSound(9);
											gameState.spend(cost);
											gameState.addHistory(1, 2, cost);
											if (tile.hasFlag(32)) {
												int type = tile.getType();
												// A removed 117 goes back into stock as 116.
												if (type == 117) {
													type = 116;
												}
												gameState.stockCounts[type]++;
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
						Tile cursor = cursorTile();
						if (input.isTriggered(1048576)) {
							if (selectedColumn == -1) {
								if (cursor != null) {
									selectedFloor = cursor.floor;
									selectedColumn = cursor.column;
									selectedRow = cursor.row;
									setSoftKeys(GameScreen.softKeys[0], GameScreen.softKeys[18]);
								}
							} else {
								int cost = buildCost(selectedType);
								UnitDef def = gameState.unitDefs[selectedType];
								if (cost > gameState.state2.longs[0]) {
									return checkAction(FacilityPanel.message("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								gameState.playSound(8);
								gameState.spend(cost);
								gameState.addHistory(1, 2, cost);
								gameState.maps[0].locked = false;
								int[] rect = selectionRect();
								if (rect != null) {
									for (int row = 0; row < rect[3]; row++) {
										for (int col = 0; col < rect[2]; col++) {
											int x = rect[0] + col;
											int y = rect[1] + row;
											if (canPlace(gameState.unitDefs[selectedType].id, selectedFloor, x, y)) {
												Tile tile = gameState.maps[0].floors[selectedFloor].tiles[y][x];
												UnitDef oldDef = tile.getDef();
												if (tile.isFloorTile()) {
													int variant = GameScreen.max(gameState.unitDefs[selectedType].variant, 0);
													if (selectedType == 27 && tile.map.floors[tile.floor].isEdge(tile.column, tile.row)) {
														variant = 1;
													}
													boolean replaced = false;
													for (int o = 0; o < tile.getOverlayCount(); o++) {
														short[] overlay = tile.getOverlay(o);
														// The first overlay matching the base type, or in
														// the same group as the base type, is replaced in
														// place. An overlay is added only if none was
														// replaced.
														if (overlay[0] == tile.baseType || gameState.unitDefs[overlay[0]].group != -1
																&& gameState.unitDefs[overlay[0]].group == gameState.unitDefs[tile.baseType].group) {
															overlay[0] = (short) selectedType;
															overlay[1] = (short) variant;
															replaced = true;
															break;
														}
													}
													if (replaced) {
														tile.updateOverlays();
													} else if (!tile.hasOverlay(selectedType)) {
														tile.addOverlay(selectedType, variant, 0);
													}
													if (tile.baseType != -1 && gameState.unitDefs[tile.baseType].hasFlag(64)) {
														int connection = tile.map.findConnection(tile.floor, tile.column, tile.row, tile.baseType);
														// A flag-64 base type snaps to its group together
														// with the connection variant. With no connection,
														// the variant is reset to 0.
														if (connection == -1) {
															tile.baseVariant = 0;
														} else {
															tile.baseType = (short) gameState.unitDefs[tile.baseType].group;
															tile.baseVariant = (short) connection;
														}
													}
													tile.refresh();
													tile.updateImage();
													continue;
												}
												if ((tile.hasFlag(1024) || def.hasVariant(GameScreen.max(def.variant, 0)) && oldDef.category == 1)
														&& !tile.hasOverlay(tile.getType())) {
													tile.addOverlay(tile.getType(), tile.getVariant(), 0);
												}
												Tile built = gameState.maps[0].build(selectedType, tile.floor, x, y, false);
												UnitDef builtDef = gameState.unitDefs[selectedType];
												if (builtDef.category == 1 && !gameState.isEventDone(241) && !gameState.isEventDone(242) && built.isOutdoor()) {
													int charmOutdoor = builtDef.getCharm(true);
													int vitalityOutdoor = builtDef.getVitality(true);
													int charmIndoor = builtDef.getCharm(false);
													int vitalityIndoor = builtDef.getVitality(false);
													if (charmOutdoor < charmIndoor) {
														gameState.triggerEvent(242,
																builtDef.name + "\t" + colorize("\u5c4b\u5916") + "\t"
																+ colorize("\u9b45\u529b"), null);
													} else if (vitalityOutdoor < vitalityIndoor) {
														gameState.triggerEvent(242,
																builtDef.name + "\t" + colorize("\u5c4b\u5916") + "\t"
																+ colorize("\u6d3b\u529b"), null);
													} else if (charmIndoor < charmOutdoor) {
														gameState.triggerEvent(241,
																builtDef.name + "\t" + colorize("\u5c4b\u5916") + "\t"
																+ colorize("\u9b45\u529b"), null);
													} else if (vitalityIndoor < vitalityOutdoor) {
														gameState.triggerEvent(241,
																builtDef.name + "\t" + colorize("\u5c4b\u5916") + "\t"
																+ colorize("\u6d3b\u529b"), null);
													}
												}
											}
										}
									}
								}
								gameState.maps[0].locked = true;
								gameState.maps[0].refresh();
								updateGrids();
								selectBuildType(selectedType);
								refreshInfo();
							}
						} else if (gameState.isTriggered(3)) {
							gameState.closeWindow(100);
							setState(0);
						} else if (gameState.isTriggered(18)) {
							gameState.closeWindow(100);
							selectedColumn = -1;
							selectedRow = -1;
							setSoftKeys(GameScreen.softKeys[0], GameScreen.softKeys[3]);
						}
					}
				} else if (mode == 4) {
					// Move a room
					if (pass == 0) {
						updateCursor();
						if (input.isTriggered(1048576)) {
							if (movingFloor != -1) {
								Tile tile = cursorTile();
								if (tile != null && passableGrid[tile.row][tile.column]) {
									if (tile.floor == movingFloor && tile.column == movingColumn && tile.row == movingRow) {
										updateFocus((Tile) null);
									} else {
										UnitDef def = gameState.unitDefs[selectedType];
										Tile source = gameState.maps[0].floors[movingFloor].tiles[movingRow][movingColumn];
										MapUnit room = source.getRoom();
										String name = room.name;
										Vector[] queues = room.queues;
										int level = room.level;
										int experience = room.experience;
										boolean upgraded = room.upgraded;
										int income = room.income;
										int rating = room.rating;
										int visits = room.visits;
										int sales = room.sales;
										int total = room.total;
										int popularity = room.popularity;
										int style = room.style;
										// The room's state is copied before the source tile is
										// deleted and then applied to the rebuilt room. Moving
										// costs 20000.
										room.queues = new Vector[0];
										gameState.maps[0].deleteTile(source, true);
										gameState.playSound(8);
										gameState.spend(20000);
										gameState.addHistory(1, 2, 20000);
										for (int row = 0; row < def.height; row++) {
											for (int col = 0; col < def.height; col++) {
												int x = tile.column - col;
												int y = tile.row - row;
												Tile target = tile.map.floors[tile.floor].tiles[y][x];
												if ((target.hasFlag(1024) || target.getKind() == 1) && !target.hasOverlay(target.getType())) {
													target.addOverlay(target.getType(), target.getVariant(), 0);
												}
											}
										}
										MapUnit moved = gameState.maps[0].build(def.id, tile.floor, tile.column, tile.row, false).getRoom();
										moved.name = name;
										moved.queues = queues;
										moved.level = level;
										moved.experience = experience;
										moved.upgraded = upgraded;
										moved.income = income;
										moved.rating = rating;
										moved.visits = visits;
										moved.sales = sales;
										moved.total = total;
										moved.popularity = popularity;
										moved.style = style;
										// Building the moved room adds to builtCount, so it is
										// lowered again to leave the count unchanged by the move.
										moved.def.builtCount--;
										updateFocus((Tile) null);
										buildTurns = 40;
										refreshInfo();
									}
								}
							} else {
								Tile tile = cursorTile();
								if (tile != null && tile.floor == floorGrid[tile.row][tile.column] && passableGrid[tile.row][tile.column]) {
									if (20000L > gameState.state2.longs[0]) {
										return checkAction(FacilityPanel.message("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
									}
									updateFocus(tile);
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
					Tile tile = cursorTile();
					// Window 100's first item is taken to be a TextLabel. The label is rewritten
					// only when its text changes.
					TextLabel label = (TextLabel) gameState.getWindowItems(100)[0];
					infoDelay--;
					if (moved) {
						infoDelay = 0;
					}
					if (tile != null && tile.getKind() == 0 && infoDelay <= 0) {
						MapUnit room = tile.getRoom();
						int quality = room.getQuality();
						infoText = formatText("<0> <1>  <co=3c64c8>\u54c1\u8cea</co> <2>", room.def.name + "\t" + room.name + "\t" + quality);
					} else {
						infoText = messages[messageIndex];
					}
					if (!infoText.equals(label.getText())) {
						label.setText(infoText);
						label.layout();
					}
					if (input.isTriggered(1048576) && tile != null) {
						if (tile.getDef().category == 0) {
							MapUnit room = tile.getRoom();
							if (assigningUnit != null) {
								if (room.isUnderConstruction()) {
									return checkAction(FacilityPanel.message("\u305d\u306e\u8239\u5ba4\u306f\u5efa\u7bc9\u9014\u4e2d\u3067\u3059"));
								}
								room.reservedGuest = -1;
								room.occupied = false;
								for (int i = 0; i < room.occupants.size(); i++) {
									BattleUnit occupant = (BattleUnit) room.occupants.elementAt(i);
									occupant.room = null;
									if (occupant.state == 4 || occupant.state == 5) {
										occupant.leaveRoom();
									}
								}
								assigningUnit.room = room;
								gameState.state2.ints[8] = assigningUnit.id;
								gameState.triggerEvent(193, null, null);
								room.owner.onChanged(room);
							} else {
								if (room.reservedGuest != -1) {
									return checkAction(FacilityPanel.message("\u65e2\u306b\u62db\u5f85\u5ba2\u304c\u4e88\u7d04\u3055\u308c\u3066\u307e\u3059"));
								}
								room.reservedGuest = pendingFacility.id;
								gameState.reserve(pendingFacility);
								room.owner.onChanged(room);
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
							MapUnit[] rooms = gameState.maps[0].getRooms(0);
							if (rooms.length > 0) {
								// Bubble sort in descending order of quality. Rooms of equal
								// quality also swap.
								for (int i = 0; i < rooms.length - 1; i++) {
									for (int j = rooms.length - 1; j > i; j--) {
										if (rooms[j - 1].getQuality() <= rooms[j].getQuality()) {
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
									if (!rooms[i].isUnderConstruction()
											&& (rooms[i].occupants.size() == 0 || ((BattleUnit) rooms[i].occupants.firstElement()).ownerId == -1)) {
										best = rooms[i];
										break;
									}
								}
								if (best == null) {
									for (int i = 0; i < rooms.length; i++) {
										if (!rooms[i].isUnderConstruction()) {
											best = rooms[i];
											break;
										}
									}
								}
								if (best != null) {
									best.reservedGuest = -1;
									best.occupied = false;
									for (int i = 0; i < best.occupants.size(); i++) {
										BattleUnit occupant = (BattleUnit) best.occupants.elementAt(i);
										occupant.room = null;
										if (occupant.state == 4 || occupant.state == 5) {
											occupant.leaveRoom();
										}
									}
									assigningUnit.room = best;
									gameState.state2.ints[8] = assigningUnit.id;
									gameState.triggerEvent(193, null, null);
									gameState.closeWindow(100);
									setState(0);
									gameLoop.remove(this);
									roomResult = 1;
									best.owner.onChanged(best);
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
					if (gameState.isTriggered(11)) {
						// ints[12] toggles between 0 and 1 and shows or hides the frame overlay.
						gameState.state2.ints[12] = (gameState.state2.ints[12] + 1) % 2;
						if (gameState.state2.ints[12] == 1) {
							if (mode != 1 && mode != 2) {
								gameState.showNotice(0,
										"\u64a4\u53bb\u51fa\u6765\u308b\u5834\u6240\u306b\u9ec4\u67a0\u3092\u8868\u793a\u3057\u307e\u3059",
										100, 10, 44, 0);
							} else {
								gameState.showNotice(0,
										"\u5efa\u7bc9\u51fa\u6765\u308b\u5834\u6240\u306b\u9ec4\u67a0\u3092\u8868\u793a\u3057\u307e\u3059",
										100, 10, 44, 0);
							}
						} else {
							gameState.closeWindow(100);
						}
					}
				}
				updateStep = 23;
				gameState.postUpdate();
				updateStep = 24;
				try {
					// Changed rooms are committed from the back, and the list is then cleared even
					// if a commit throws.
					for (int i = gameState.maps[0].changedRooms.size() - 1; i >= 0; i--) {
						MapUnit room = (MapUnit) gameState.maps[0].changedRooms.elementAt(i);
						if (room.changed) {
							room.commit(true);
						}
					}
				} catch (Exception e) {}
				if (gameState.maps[0].changedRooms.size() > 0) {
					gameState.maps[0].changedRooms.removeAllElements();
				}
				result = true;
			}
		}
		return result;
	}
}
