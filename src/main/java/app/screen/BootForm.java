package app.screen;

import app.game.GameScreen;
import app.model.Card;
import app.model.Facility;
import app.model.ParsedEffect;
import app.model.ParsedItem;
import app.model.ParsedTag;
import app.model.Requirement;
import app.model.Stage;
import app.model.Trait;
import app.model.Trigger;
import app.model.Unit;
import app.model.Unit2;
import app.model.UnitDef;
import app.screen.handler.Handler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import ralrarex.android.base64.HttpClient;
import ralrarex.android.base64.Lookup;
import ralrarex.android.base64.RecordStore;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.PackedResources;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.SpriteBank;
import ralrarex.android.ui.Widget;
import ralrarex.android.io.PathUtil;

/** Boot/loading state shown at the very start. */
public final class BootForm extends BaseScene implements Runnable {
	private static final int[][] stepPairs = {
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
	};
	private GameScreen gameData2;
	private InputManager inputManager;
	private GameLoop loop;
	private int dotPhase;
	private int blinkTick;
	private byte[] serverReply;
	private FacilityPanel message;
	private Exception lastError;
	private Thread loader;
	private int loadProgress;
	private int loadProgressMax;
	private int waitCount;
	private int stage;
	private SpriteBank backdrop;
	private String errorText;
	private void enterStage(int id) {
		int[] p = stepPairs[id];
		setLabels(GameScreen.labels[p[0]], GameScreen.labels[p[1]]);
		stage = id;
		dotPhase = 0;
	}
	private void drawLoading(final Canvas canvas, String text, int done, int max) {
		canvas.setClip(0, 0, 240, 240);
		// The modulo only keeps the counter non-negative before it would overflow. Dividing by 8
		// and taking it mod 2 toggles the sprite frame every 8 ticks.
		blinkTick = (blinkTick + 1) % Integer.MAX_VALUE;
		backdrop.draw(canvas, 0, 0, 0, blinkTick / 8 % 2);
		if (max > 0) {
			final int totalWidth = 70;
			// Bar width scales progress to 70 px. For example, 15 of 30 steps fills 35 px. max
			// must stay positive, which is why stage 2 passes 0, 0 and no bar is drawn.
			int filled = done * totalWidth / max;
			canvas.setColor(Canvas.rgb(0, 102, 102));
			canvas.fillRect(imageSet.getWidth() / 2 - 36 - 8 - 18,
					130, filled, 4);
			canvas.setColor(Canvas.rgb(0, 212, 142));
			canvas.fillRect(imageSet.getWidth() / 2 - 36 - 8 - 18,
					129, filled, 1);
			canvas.setColor(Canvas.rgb(0, 233, 154));
			canvas.fillRect(imageSet.getWidth() / 2 - 36 - 8 - 18,
					130, filled, 1);
			canvas.setColor(Canvas.rgb(0, 249, 170));
			canvas.fillRect(imageSet.getWidth() / 2 - 36 - 8 - 18,
					131, filled, 1);
			canvas.setColor(Canvas.rgb(20, 255, 204));
			canvas.fillRect(imageSet.getWidth() / 2 - 36 - 8 - 18,
					132, filled, 1);
		}
		canvas.setColor(Canvas.rgb(154, 211, 223));
		canvas.drawString(text, 58, 110);
		canvas.setColor(Canvas.rgb(17, 36, 115));
		canvas.drawString(text, 58, 109);
		if (waitCount > 0) backdrop.draw(canvas, 0, 0, 1, 2);
		else backdrop.draw(canvas, 0, 0, 1, blinkTick / 8 % 2);
		canvas.resetClip();
	}
	@Override public final void draw(final Canvas canvas) {
		super.draw(canvas);
		canvas.setColor(Canvas.rgb(51, 0, 255));
		canvas.fillRect(0, 0, imageSet.getWidth(), imageSet.getHeight());
		// Centers a 240x240 logical area in the screen.
		canvas.setOrigin((imageSet.getWidth() - 240) / 2,
				(imageSet.getHeight() - 240) / 2);
		if (stage == 1) {
			String text = LocaleStrings.localize("ｱﾌﾟﾘ起動中");
			// Dots are suppressed while waitCount is positive, matching the static icon frame
			// drawn by drawLoading during the pause.
			for (int i = 4; i < dotPhase && waitCount == 0; i += 4) text +=
					".";
			drawLoading(canvas, text, loadProgress, loadProgressMax);
		} else if (stage == 2) {
			String text = LocaleStrings.localize("認証中");
			for (int i = 4; i < dotPhase && waitCount == 0; i += 4) text +=
					".";
			drawLoading(canvas, text, 0, 0);
		}
		canvas.setOrigin(0, 0);
	}
	@Override public final boolean init() throws IOException {
		super.init();
		gameData2 = GameScreen.getInstance();
		inputManager = InputManager.getInstance();
		loop = GameLoop.getInstance();
		inputManager.reset();
		// With no loadable save, slot 0 is prepared with five allocations, then fresh game data is
		// created and saved before the loader reads state.
		if (gameData2.loadGame() == false) {
			RecordStore.migrate();
			RecordStore slot = null;
			try {
				slot = RecordStore.forSlot(0);
				for (int i = 0; i < 5; i++)
					slot.allocateSlot();
			} finally {
				// touch runs only if the slot was obtained, even when an allocation throws.
				if (slot != null) RecordStore.touch();
			}
			gameData2.initGameData();
			gameData2.saveGame();
		}
		inputManager.setRepeatDelay(10);
		inputManager.setRepeatRate(4);
		backdrop = new SpriteBank();
		backdrop.load(Lookup.loadBytes(3, false, "load.dat"));
		blinkTick = 0;
		waitCount = 0;
		enterStage(0);
		errorText = null;
		serverReply = null;
		loader = new Thread(this);
		loader.start();
		return true;
	}
	@Override public final boolean update() throws IOException,
			InterruptedException {
		boolean result = true;
		super.update();
		if (backdrop != null) {
			backdrop.sprites[0].update();
		}
		if (inputManager.isPressed(2)) {
			PathUtil.debugMode = !PathUtil.debugMode;
		}
		// dotPhase runs 0..15. The draw loop adds one dot per 4 phases past 4, giving 0 to 3
		// trailing dots.
		dotPhase = (dotPhase + 1) % 16;
		// Stage 3 is the error state. It reuses the loaded commonSprites for an in-game message when
		// one exists; otherwise it falls back to a plain MessageBox. message is set only once, so
		// later frames just poll the loop.
		if (stage == 3) {
			if (message != null) {
				result = loop.isFinished();
			} else {
				if (gameData2.commonSprites != null) {
					message = FacilityPanel.parseRecord(errorText);
					result = loop.startWith(null, message);
				} else {
					if (HttpClient.getStatusCode() == -1) {
						MessageBox box = new MessageBox(0, "ｴﾗｰ");
						box.setMessage(errorText);
						box.show();
					} else {
						MessageBox box = new MessageBox(0, "ｴﾗｰ");
						box.setMessage(errorText);
						box.show();
					}
					result = loop.isFinished();
				}
			}
		} else if (stage == 5) {
			String msg = GameScreen.hintText;
			InputManager.flush();
			result = loop.isFinished();
		} else {
			if (stage == 4) {
				// Without a server reply the game starts directly. A reply whose second line
				// exceeds 114 stores 1 in values[5], so the next boot counts down to zero and
				// contacts the server again, then shows the version message and moves to stage 5.
				if (serverReply == null) {
					loop.start(gameData2.model);
				} else {
					String[] lines = StringUtil.split(new String(serverReply), "\n");
					// Unlike run, this parse is not guarded. A malformed reply throws out of
					// update here.
					int version = Integer.parseInt(lines[1]);
					if (version > 114) {
						gameData2.state.ints[5] = 1;
						gameData2.saveGame();
						loop.startWith(null, FacilityPanel.parseRecord("ｱﾌﾟﾘの"
								+ "ﾊﾞｰｼﾞｮﾝｱｯﾌﾟ"
								+ "を行います"));
						enterStage(5);
					} else loop.start(gameData2.model);
				}
			}
			// Throttles the wait and load stages to roughly 20 updates per second while the loader
			// thread works.
			Thread.sleep(50);
		}
		return result;
	}
	@Override public final boolean release() {
		super.release();
		if (backdrop != null) backdrop.release();
		backdrop = null;
		return true;
	}
	public BootForm() {
		super(0);
	}

	boolean active = true;
	/**
	 * Loader thread body, started from init. It walks the stages in order: 0 decides between check
	 * and load, 2 contacts the server, 1 loads all resources, then a short wait before 4. Any
	 * failure sets errorText and jumps to stage 3 and returns, so later stages never run with
	 * half-loaded data.
	 */
	@Override public final void run() {
		try {
			loadProgressMax = 0;
			loadProgress = 0;
			if (stage == 0) {
				// Throwaway instances; none of them is kept.
				new FacilityPanel();
				new FacilityPanel();
				new RankForm();
				new game.unit.EntityRecord();
				new game.unit.BattleUnit(null);
				new game.unit.TileMap(0);
				new game.unit.Unit(null);
				new Handler();
				new Widget();
				new game.unit.EntityRecord();
				new game.unit.StageGrid(null, 0, 0, 0);
				new game.unit.MapUnit(null);
				try {
					// Raises values[0] to at least 114, the same number the server reply is
					// compared against, and saves only when it actually changed.
					if (gameData2.state.ints[0] < 114) {
						gameData2.state.ints[0] = 114;
						gameData2.saveGame();
					}
					// values[5] counts down on each boot. When it reaches zero or below, stage 2
					// contacts the server before loading; otherwise loading starts at once. A
					// successful request resets it to 30, so the server is asked on every 30th
					// boot.
					gameData2.state.ints[5]--;
					gameData2.saveGame();
					if (gameData2.state.ints[5] <= 0) enterStage(2);
					else enterStage(1);
				} catch (Exception ex) {
					lastError = ex;
					errorText = "読み込みに失敗しました。";
					enterStage(3);
					return;
				}
			}
			if (stage == 2) {
				try {
					// On success serverReply holds the raw reply. Its second line is later parsed
					// as an integer and compared with 114 both here in run and in update.
					serverReply = gameData2.requestUrl("-1", "0");
					gameData2.state.ints[5] = 30;
					gameData2.saveGame();
					enterStage(1);
				} catch (Exception ex) {
					lastError = ex;
					errorText = GameScreen.getNetworkMessage();
					enterStage(3);
					return;
				}
			}
			if (stage == 1) {
				try {
					// loadProgressMax is 30, which must stay at least the number of loadProgress++
					// steps below so the bar never overflows its 70 px.
					loadProgressMax = 30;
					loadProgress = 0;
					if (gameData2.commonSprites != null) gameData2.commonSprites
							.release();
					RecordStore slot = RecordStore.forSlot(1);
					byte[] payload = slot.read(0);
					RecordStore.touch();
					loadProgress++;
					PackedResources resources = null;
					try {
						resources = new PackedResources(payload);
						InputStream in = null;
						try {
							in = resources.getStream("manual.txt");
							byte[] data = DataStreams.readAll(in);
							gameData2.titles = StringUtil.split(new String(
									data), "|");
						} finally {
							if (in != null) in.close();
						}
						loadProgress++;
						InputStream in2 = null;
						try {
							in2 = resources.getStream("talk.txt");
							byte[] data2 = DataStreams.readAll(in2);
							GameScreen.stringTable = StringUtil.split(new String(
									data2), "|");
						} finally {
							if (in2 != null) in2.close();
						}
						loadProgress++;
						InputStream in3 = null;
						try {
							in3 = resources.getStream("news.txt");
							byte[] data3 = DataStreams.readAll(in3);
							String raw = new String(data3);
							String[] rows = StringUtil.split(raw, "|");
							gameData2.newsNumbers = new int[rows.length];
							gameData2.newsHeadlines = new String[rows.length];
							gameData2.newsTexts = new String[rows.length];
							for (int i = 0; i < rows.length; i++) {
								String[] cols = StringUtil.split(rows[i], "\t");
								gameData2.newsNumbers[i] = Integer.parseInt(cols[0]);
								gameData2.newsHeadlines[i] = cols[1];
								gameData2.newsTexts[i] = cols[2];
							}
						} finally {
							if (in3 != null) in3.close();
						}
						loadProgress++;
						Vector<Requirement> kept = new Vector<Requirement>();
						String[] events = StringUtil.readLines(resources,
								"events.txt", false);
						gameData2.events = new Requirement[events.length];
						for (int i = 0; i < events.length; i++) {
							gameData2.events[i] = new Requirement(events[i]);
							// Events are kept in watchedEvents when they have no conditions or when
							// the first condition's first value is non-zero. events still holds
							// every event after copyArray.
							if (gameData2.events[i].needs.length == 0
									|| gameData2.events[i].needs[0][0] != 0) {
								kept.addElement(gameData2.events[i]);
							}
						}
						gameData2.events = (Requirement[]) GameScreen.copyArray(gameData2.events, 3);
						gameData2.watchedEvents = new Requirement[kept.size()];
						for (int i = 0; i < gameData2.watchedEvents.length; i++) {
							gameData2.watchedEvents[i] = kept.elementAt(i);
						}
						loadProgress++;
						InputStream in4 = null;
						try {
							in4 = resources.getStream("evtmsgs.txt");
							byte[] data4 = DataStreams.readAll(in4);
							gameData2.cargoLabels = StringUtil.split(new String(
									data4), "|");
						} finally {
							if (in4 != null) in4.close();
						}
						loadProgress++;
						InputStream in5 = null;
						try {
							in5 = resources.getStream("strtbl.txt");
							byte[] data5 = DataStreams.readAll(in5);
							Requirement.names = StringUtil.split(new String(
									data5), "\n");
						} finally {
							if (in5 != null) in5.close();
						}
						loadProgress++;
						gameData2.characterNames = StringUtil.readLines(resources,
								"charas.txt", false);
						gameData2.characters = new Unit[gameData2.characterNames.length];
						for (int i = 0; i < gameData2.characterNames.length; i++) {
							gameData2.characters[i] = new Unit(i,
									gameData2.characterNames[i]);
						}
						gameData2.characters = (Unit[]) GameScreen.copyArray(gameData2.characters, 1);
						// baseIndex is the first stage with flag 256. If none has it, baseIndex
						// keeps its previous value.
						for (int i = 0; i < gameData2.characters.length; i++) {
							if (gameData2.characters[i].hasFlag(256) == true) {
								GameScreen.baseIndex = i;
								break;
							}
						}
						loadProgress++;
						String[] rows2 = StringUtil.readLines(resources,
								"chips.txt", false);
						gameData2.tileKinds = new UnitDef[rows2.length];
						for (int i = 0; i < gameData2.tileKinds.length; i++) {
							gameData2.tileKinds[i] = new UnitDef(i,
									rows2[i]);
						}
						gameData2.tileKinds = (UnitDef[]) GameScreen.copyArray(gameData2.tileKinds, 2);
						Vector<Integer> rebels = new Vector<Integer>();
						for (int i = 0; i < gameData2.tileKinds.length; i++) {
							if (gameData2.tileKinds[i] != null
									&& gameData2.tileKinds[i].hasFlag(16384)) {
								rebels.addElement(new Integer(i));
							}
						}
						// berthIds maps a group index to its position in berthFlags, and is -1 for
						// groups without flag 16384. For example, if groups 3 and 7 are flagged,
						// then berthIds[3] is 0 and berthIds[7] is 1.
						gameData2.berthFlags = GameScreen.toIntArray(rebels);
						gameData2.berthIds = new int[gameData2.tileKinds.length];
						for (int i = 0; i < gameData2.berthIds.length; i++)
							gameData2.berthIds[i] = -1;
						for (int i = 0; i < gameData2.berthFlags.length; i++) {
							gameData2.berthIds[gameData2.berthFlags[i]] = i;
						}
						loadProgress++;
						String[] rows3 = StringUtil.readLines(resources,
								"countries.txt", false);
						gameData2.ports = new Trait[rows3.length];
						for (int i = 0; i < gameData2.ports.length; i++) {
							gameData2.ports[i] = new Trait(rows3[i]);
						}
						gameData2.ports = (Trait[]) GameScreen.copyArray(gameData2.ports, 5);
						loadProgress++;
						String[] rows4 = StringUtil.readLines(resources,
								"areas.txt", false);
						gameData2.seaAreas = new ParsedEffect[rows4.length];
						for (int i = 0; i < gameData2.seaAreas.length; i++) {
							gameData2.seaAreas[i] = new ParsedEffect(rows4[i]);
						}
						gameData2.seaAreas = (ParsedEffect[]) GameScreen.copyArray(gameData2.seaAreas,
								6);
						loadProgress++;
						String[] rows5 = StringUtil.readLines(resources,
								"items.txt", false);
						gameData2.items = new Unit2[rows5.length];
						for (int i = 0; i < rows5.length; i++) {
							gameData2.items[i] = new Unit2(i, rows5[i]);
						}
						gameData2.items = (Unit2[]) GameScreen.copyArray(gameData2.items, 4);
						loadProgress++;
						String[] rows6 = StringUtil.readLines(resources,
								"excursionEvents.txt", false);
						gameData2.excursions = new Trigger[rows6.length];
						for (int i = 0; i < rows6.length; i++) {
							gameData2.excursions[i] = new Trigger(i, rows6[i]);
						}
						loadProgress++;
						String[] rows7 = StringUtil.readLines(resources,
								"category.txt", false);
						gameData2.itemCategories = new ParsedTag[rows7.length];
						for (int i = 0; i < rows7.length; i++) {
							gameData2.itemCategories[i] = new ParsedTag(i, rows7[i]);
						}
						gameData2.itemCategories = (ParsedTag[]) GameScreen.copyArray(gameData2.itemCategories, 0);
						loadProgress++;
						String[] rows8 = StringUtil.readLines(resources,
								"invests.txt", false);
						gameData2.investments = new Facility[rows8.length];
						for (int i = 0; i < rows8.length; i++) {
							gameData2.investments[i] = new Facility(i, rows8[i]);
						}
						loadProgress++;
						String[] rows9 = StringUtil.readLines(resources,
								"affinities.txt", false);
						gameData2.guestTypes = new ParsedItem[rows9.length];
						for (int i = 0; i < rows9.length; i++) {
							gameData2.guestTypes[i] = new ParsedItem(i, rows9[i]);
						}
						loadProgress++;
						String[] rows10 = StringUtil.readLines(resources,
								"bonus.txt", false);
						gameData2.facilityBonuses = new Card[rows10.length];
						for (int i = 0; i < rows10.length; i++) {
							gameData2.facilityBonuses[i] = new Card(i, rows10[i]);
						}
						loadProgress++;
						String[] rows11 = StringUtil.readLines(resources,
								"ranking.txt", false);
						gameData2.awards = new Stage[rows11.length];
						for (int i = 0; i < rows11.length; i++) {
							gameData2.awards[i] = new Stage(i, rows11[i]);
						}
					} finally {
						if (resources != null) resources.release();
					}
					if (gameData2.commonSprites != null) gameData2.commonSprites
							.release();
					gameData2.commonSprites = new SpriteBank();
					gameData2.commonSprites.load(RecordStore.load(1, 1));
					loadProgress++;
					if (gameData2.gameSprites != null) gameData2.gameSprites.release();
					gameData2.gameSprites = new SpriteBank();
					gameData2.gameSprites.load(RecordStore.load(1, 8));
					loadProgress++;
					if (gameData2.chipSprites != null) gameData2.chipSprites
							.release();
					gameData2.chipSprites = new SpriteBank();
					gameData2.chipSprites.load(RecordStore.load(1, 6));
					loadProgress++;
					gameData2.chipSprites.load(RecordStore.load(1, 16));
					loadProgress++;
					if (gameData2.hullSprites != null) gameData2.hullSprites
							.release();
					gameData2.hullSprites = new SpriteBank();
					gameData2.hullSprites.load(RecordStore.load(1, 7));
					loadProgress++;
					if (gameData2.bodySprites != null) gameData2.bodySprites
							.release();
					gameData2.bodySprites = new SpriteBank();
					gameData2.bodySprites.load(RecordStore.load(1, 10));
					gameData2.sizes = new int[gameData2.bodySprites.sprites.length];
					for (int i = 0; i < gameData2.sizes.length; i++) {
						int[][] tbl = gameData2.bodySprites.sprites[i].getParts(0);
						for (int j = 0; j < tbl.length; j++) {
							// For each frame, the size becomes the negated column 7 of the last
							// table row whose column 1 is 0. It stays 0 if no row matches.
							if (tbl[j][1] == 0) gameData2.sizes[i] = -tbl[j][7];
						}
					}
					loadProgress++;
					if (gameData2.headSprites != null) gameData2.headSprites.release();
					gameData2.headSprites = new SpriteBank();
					gameData2.headSprites.load(RecordStore.load(1, 11));
					loadProgress++;
					if (gameData2.residentSprites != null) gameData2.residentSprites
							.release();
					gameData2.residentSprites = new SpriteBank();
					gameData2.residentSprites.load(RecordStore.load(1, 5));
					loadProgress++;
					if (gameData2.emblemSprites != null) gameData2.emblemSprites.release();
					gameData2.emblemSprites = new SpriteBank();
					gameData2.emblemSprites.load(RecordStore.load(1, 12));
					loadProgress++;
					if (gameData2.vehicleSprites != null) gameData2.vehicleSprites
							.release();
					gameData2.vehicleSprites = new SpriteBank();
					gameData2.vehicleSprites.load(Lookup.loadBytes(3, false,
							"vehicle2.dat"));
					loadProgress++;
					if (GameScreen.sessionActive == false) {
						if (gameData2.chartSprites != null) gameData2.chartSprites
								.release();
						gameData2.chartSprites = new SpriteBank();
						gameData2.chartSprites.load(RecordStore.load(1, 14));
					}
					loadProgress++;
					if (gameData2.gadgetSprites != null) gameData2.gadgetSprites.release();
					gameData2.gadgetSprites = new SpriteBank();
					gameData2.gadgetSprites.load(RecordStore.load(1, 15));
					loadProgress++;
					if (gameData2.soundBank != null) gameData2.soundBank.release();
					gameData2.soundBank = null;
					gameData2.soundBank = new SpriteBank();
					gameData2.soundBank.load(GameScreen.menuNames[1][4]);
					// Every firstIndexes cell is deactivated, and any non-zero index also has its
					// frame cleared. buildingIds cells are then activated, so an id in both lists
					// ends up active.
					for (int i = 0; i < GameScreen.firstIndexes.length; i++) {
						if (GameScreen.firstIndexes[i] != 0) {
							gameData2.soundBank.sounds[GameScreen.firstIndexes[i]]
									.setFrame(-1);
						}
						gameData2.soundBank.sounds[GameScreen.firstIndexes[i]]
								.setActive(0);
					}
					for (int i = 0; i < GameScreen.buildingIds.length; i++) {
						gameData2.soundBank.sounds[GameScreen.buildingIds[i]]
								.setActive(1);
					}
					loadProgress++;
					// Empty saved arrays are sized from the tables just loaded, so this must
					// follow their parsing. In arrays[3], entry 0 starts at 1.
					if (gameData2.state.blobs[0].length == 0)
						gameData2.state.blobs[0] = new byte[gameData2.characters.length];
					if (gameData2.state.blobs[3].length == 0) {
						gameData2.state.blobs[3] =
								new byte[gameData2.ports.length];
						gameData2.state.blobs[3][0] = 1;
					}
					if (gameData2.state.blobs[4].length == 0) {
						gameData2.state.blobs[4] =
								new byte[gameData2.tileKinds.length];
					}
					if (gameData2.state.blobs[7].length == 0)
						gameData2.state.blobs[7] = new byte[gameData2.items.length];
					gameData2.timers = new long[gameData2.ports.length];
					if (gameData2.state.blobs[6].length > 0) {
						ByteArrayInputStream in = null;
						try {
							in = new ByteArrayInputStream(
									gameData2.state.blobs[6]);
							// One long is read per deck. arrays[6] must hold at least 8 bytes
							// times ports.length.
							for (int i = 0; i < gameData2.timers.length; i++)
								gameData2.timers[i] = DataStreams.readLong(in);
						} finally {
							if (in != null) in.close();
						}
					}
					// With no saved card state, all positions start at 0, and cards with flag 2
					// start at position 1. Otherwise a count byte is followed by a position byte
					// and a boolean per card, capped at the card count.
					if (gameData2.state.blobs[1].length == 0) {
						for (int i = 0; i < gameData2.facilityBonuses.length; i++) {
							gameData2.facilityBonuses[i].selected = false;
							gameData2.facilityBonuses[i].setPosition(0);
							if (gameData2.facilityBonuses[i].hasFlag(2)) {
								gameData2.facilityBonuses[i].setPosition(1);
								gameData2.facilityBonuses[i].selected = false;
							}
						}
					} else {
						ByteArrayInputStream in = new ByteArrayInputStream(
								gameData2.state.blobs[1]);
						byte flagCount = DataStreams.readByte(in);
						for (int i = 0; i < flagCount && i < gameData2.facilityBonuses.length; i++) {
							gameData2.facilityBonuses[i].position = DataStreams.readByte(in);
							gameData2.facilityBonuses[i].selected =
									DataStreams.readBoolean(in);
						}
						in.close();
					}
					gameData2.saveGame();
				} catch (Exception ex) {
					lastError = ex;
					System.out.println("" + lastError);
					errorText = "読み込みに失敗しました。";
					enterStage(3);
					return;
				}
			}
			// Default pause is 5 ticks of 50 ms, about a quarter second. It is skipped when the
			// reply's second line exceeds 114, or when the reply cannot be parsed, for example a
			// missing second line or a non-number.
			try {
				waitCount = 5;
				if (serverReply != null) {
					String[] lines = StringUtil.split(new String(
							serverReply), "\n");
					int version = Integer.parseInt(lines[1]);
					if (version > 114) waitCount = 0;
				}
			} catch (Exception ex) {
				waitCount = 0;
			}
			// The pause runs on the loader thread, so draw keeps showing the loading screen. Input
			// code 1048576 ends it early. An interrupt only cuts one sleep short and is ignored.
			while (waitCount > 0) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
				}
				waitCount--;
				if (inputManager.isPressed(1048576)) {
					waitCount = 0;
				}
			}
			// Stage 4 is entered even after the pause is cut short. update then starts the game or
			// shows the version message.
			enterStage(4);
		} finally {
			// Cleared in finally so the reference is dropped however run ends, including early
			// returns to stage 3.
			loader = null;
		}
	}
	@Override public final String toString() {
		return "BootForm" + ":" + stage;
	}
}
