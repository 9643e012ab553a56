/*
 * Runs the start-up sequence. init prepares the save data and input, loads a backdrop and starts a
 * background thread on run, while update and draw run each frame on the calling thread and read
 * the same fields. The shared stage field moves from 0 (counter bookkeeping) to 2 when the server
 * is due, then to 1 (parse tables and load sprite banks while loadProgress climbs to 30), then to
 * 4; any failure sets errorText and stage 3. In stage 4, update either starts the game loop or
 * shows a message and enters stage 5. The second line of the server reply, parsed as an integer
 * and compared with 114, decides both the pause before stage 4 and that branch.
 */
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
import app.model.Item;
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
	/**
	 * Indexed by stage id, from 0 to 5. Each row holds two indexes into GameScreen.labels, which
	 * enterStage passes to setLabels. Every row here picks entry 0 twice.
	 */
	private static final int[][] stepPairs = {
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
	};
	private GameScreen gameScreen;
	private InputManager inputManager;
	private GameLoop loop;
	private int dotPhase;
	private int blinkTick;
	/**
	 * Raw bytes from the stage 2 request. This stays null when stage 2 is skipped or fails, and
	 * readers split it on newlines and parse its second line.
	 */
	private byte[] serverReply;
	/**
	 * Built once from errorText in stage 3. Non-null means the panel was already handed to the
	 * loop.
	 */
	private FacilityPanel message;
	private Exception lastError;
	private Thread loader;
	/**
	 * Written by the loader thread and read by draw. loadProgressMax is 30 during stage 1 and 0
	 * otherwise, and 0 hides the bar.
	 */
	private int loadProgress;
	private int loadProgressMax;
	/**
	 * Counts 50 ms ticks of the pause after loading. While it is positive, the dots stop and the
	 * backdrop's second layer shows frame 2.
	 */
	private int waitCount;
	private int stage;
	private SpriteBank backdrop;
	private String errorText;
	/**
	 * Switches stage and labels together and restarts the dot animation. The id must be 0 to 5 or
	 * the stepPairs lookup throws.
	 */
	private void enterStage(int id) {
		int[] p = stepPairs[id];
		setLabels(GameScreen.labels[p[0]], GameScreen.labels[p[1]]);
		stage = id;
		dotPhase = 0;
	}
	/**
	 * Draws the bar and text inside the 240x240 area. blinkTick rises by one per call, so
	 * blinkTick / 8 % 2 flips between frames 0 and 1 every 8 calls.
	 */
	private void drawLoading(final Canvas canvas, String text, int done, int max) {
		canvas.setClip(0, 0, 240, 240);
		// The modulo wraps the counter to 0 at Integer.MAX_VALUE, which keeps it non-negative.
		blinkTick = (blinkTick + 1) % Integer.MAX_VALUE;
		backdrop.draw(canvas, 0, 0, 0, blinkTick / 8 % 2);
		if (max > 0) {
			final int totalWidth = 70;
			// The bar is at most 70 pixels wide, and integer division rounds down. For example,
			// done 15 of max 30 gives 15*70/30 = 35 pixels.
			int filled = done * totalWidth / max;
			// A 4-pixel dark band from y 130 is painted first, then lighter one-pixel rows at 129
			// to 132 are painted over it, which leaves row 133 dark as a shaded edge.
			canvas.setColor(Canvas.rgb(0, 102, 102));
			canvas.fillRect(mainPanel.getWidth() / 2 - 36 - 8 - 18,
					130, filled, 4);
			canvas.setColor(Canvas.rgb(0, 212, 142));
			canvas.fillRect(mainPanel.getWidth() / 2 - 36 - 8 - 18,
					129, filled, 1);
			canvas.setColor(Canvas.rgb(0, 233, 154));
			canvas.fillRect(mainPanel.getWidth() / 2 - 36 - 8 - 18,
					130, filled, 1);
			canvas.setColor(Canvas.rgb(0, 249, 170));
			canvas.fillRect(mainPanel.getWidth() / 2 - 36 - 8 - 18,
					131, filled, 1);
			canvas.setColor(Canvas.rgb(20, 255, 204));
			canvas.fillRect(mainPanel.getWidth() / 2 - 36 - 8 - 18,
					132, filled, 1);
		}
		// The same text is drawn twice: light at y 110, then dark one pixel higher, which forms a
		// shadow.
		canvas.setColor(Canvas.rgb(154, 211, 223));
		canvas.drawString(text, 58, 110);
		canvas.setColor(Canvas.rgb(17, 36, 115));
		canvas.drawString(text, 58, 109);
		if (waitCount > 0) backdrop.draw(canvas, 0, 0, 1, 2);
		else backdrop.draw(canvas, 0, 0, 1, blinkTick / 8 % 2);
		canvas.resetClip();
	}
	/**
	 * Fills the whole panel, then moves the origin so the 240x240 area is centred. The origin is
	 * reset at the end so later drawing is unaffected.
	 */
	@Override public final void draw(final Canvas canvas) {
		super.draw(canvas);
		canvas.setColor(Canvas.rgb(51, 0, 255));
		canvas.fillRect(0, 0, mainPanel.getWidth(), mainPanel.getHeight());
		canvas.setOrigin((mainPanel.getWidth() - 240) / 2,
				(mainPanel.getHeight() - 240) / 2);
		if (stage == 1) {
			String text = LocaleStrings.localize("ｱﾌﾟﾘ起動中");
			// dotPhase cycles through 0 to 15, and one dot is added per step of 4 past 4. Phases 5
			// to 8 give one dot, 9 to 12 give two and 13 to 15 give three.
			for (int i = 4; i < dotPhase && waitCount == 0; i += 4) text +=
					".";
			drawLoading(canvas, text, loadProgress, loadProgressMax);
		} else if (stage == 2) {
			String text = LocaleStrings.localize("認証中");
			for (int i = 4; i < dotPhase && waitCount == 0; i += 4) text +=
					".";
			// Stage 2 passes max 0, so no bar is drawn while authenticating.
			drawLoading(canvas, text, 0, 0);
		}
		canvas.setOrigin(0, 0);
	}
	/**
	 * Loads or creates the save, configures input repeat, loads the backdrop, then sets stage 0
	 * before starting the loader, because run branches on stage 0.
	 */
	@Override public final boolean init() throws IOException {
		super.init();
		gameScreen = GameScreen.getInstance();
		inputManager = InputManager.getInstance();
		loop = GameLoop.getInstance();
		inputManager.reset();
		if (gameScreen.loadGame() == false) {
			RecordStore.migrate();
			RecordStore slot = null;
			// touch runs only if forSlot returned a slot. An exception from forSlot or
			// allocateSlot still leaves init after the finally block.
			try {
				slot = RecordStore.forSlot(0);
				for (int i = 0; i < 5; i++)
					slot.allocateSlot();
			} finally {
				if (slot != null) RecordStore.touch();
			}
			gameScreen.initGameData();
			gameScreen.saveGame();
		}
		inputManager.setRepeatDelay(10);
		inputManager.setRepeatRate(4);
		backdrop = new SpriteBank();
		backdrop.load(Lookup.loadBytes(3, false, "load.dat"));
		blinkTick = 0;
		waitCount = 0;
		enterStage(0);
		errorText = null;
		// Cleared so that stage 4 only sees a reply fetched by this run.
		serverReply = null;
		loader = new Thread(this);
		loader.start();
		return true;
	}
	/**
	 * Called each frame. In stages 3 and 5 the result comes from the loop; otherwise it stays
	 * true.
	 */
	@Override public final boolean update() throws IOException,
			InterruptedException {
		boolean result = true;
		super.update();
		if (backdrop != null) {
			backdrop.sprites[0].update();
		}
		// Each press of key 2 toggles the global debug flag.
		if (inputManager.isPressed(2)) {
			PathUtil.debugMode = !PathUtil.debugMode;
		}
		dotPhase = (dotPhase + 1) % 16;
		// Stage 3 is the error state. It reuses the loaded commonSprites for an in-game message when
		// one exists; otherwise it falls back to a plain MessageBox. message is set only once, so
		// later frames just poll the loop.
		if (stage == 3) {
			if (message != null) {
				result = loop.isFinished();
			} else {
				if (gameScreen.commonSprites != null) {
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
				// exceeds 114 stores 1 in state.ints[5], so the next boot counts down to zero and
				// contacts the server again, then shows the version message and moves to stage 5.
				if (serverReply == null) {
					loop.start(gameScreen.model);
				} else {
					String[] lines = StringUtil.split(new String(serverReply), "\n");
					// This parse has no try, so a reply with fewer than two lines or a non-numeric
					// second line throws out of update. In run, the same parse is caught.
					int version = Integer.parseInt(lines[1]);
					if (version > 114) {
						gameScreen.state.ints[5] = 1;
						gameScreen.saveGame();
						loop.startWith(null, FacilityPanel.parseRecord("ｱﾌﾟﾘの"
								+ "ﾊﾞｰｼﾞｮﾝｱｯﾌﾟ"
								+ "を行います"));
						// After the message is started, stage 5 makes later frames only poll the
						// loop.
						enterStage(5);
					} else loop.start(gameScreen.model);
				}
			}
			// Slows frames to 50 ms in stages 0, 1, 2 and 4 while the loader works. Stages 3 and 5
			// skip this pause.
			Thread.sleep(50);
		}
		return result;
	}
	/**
	 * backdrop is nulled after release, so update's null check stops advancing its sprite.
	 */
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
	 * The loader thread body. Each block tests stage after the previous block changed it, so one
	 * call falls through 0, then 2 if due, then 1. A failure sets stage 3 and returns early.
	 */
	@Override public final void run() {
		try {
			// Zeroing both values hides the bar until stage 1 sets the maximum.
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
					// Raises state.ints[0] to at least 114, the same number the server reply is
					// compared against, and saves only when it actually changed.
					if (gameScreen.state.ints[0] < 114) {
						gameScreen.state.ints[0] = 114;
						gameScreen.saveGame();
					}
					// state.ints[5] counts down on each boot. When it reaches zero or below, stage 2
					// contacts the server before loading; otherwise loading starts at once. A
					// successful request resets it to 30, so the server is asked on every 30th
					// boot.
					gameScreen.state.ints[5]--;
					gameScreen.saveGame();
					if (gameScreen.state.ints[5] <= 0) enterStage(2);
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
					// The counter is reset only on success. After a failure it stays at zero or
					// below, so the next boot decrements it again and still contacts the server.
					serverReply = gameScreen.requestUrl("-1", "0");
					gameScreen.state.ints[5] = 30;
					gameScreen.saveGame();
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
					// The stage 1 block below has exactly 30 increments (17 for tables and 13 for
					// banks), so the bar reaches full width when loading ends. Keep the two in
					// step when adding steps.
					loadProgressMax = 30;
					loadProgress = 0;
					// A bank left from an earlier load is released before being replaced, and each
					// bank below follows the same pattern.
					if (gameScreen.commonSprites != null) gameScreen.commonSprites
							.release();
					RecordStore slot = RecordStore.forSlot(1);
					// Record 0 of slot 1 is a packed archive whose entries are opened by name. It
					// is released in the finally block even if a table fails.
					byte[] payload = slot.read(0);
					RecordStore.touch();
					loadProgress++;
					PackedResources resources = null;
					try {
						resources = new PackedResources(payload);
						InputStream manualIn = null;
						try {
							manualIn = resources.getStream("manual.txt");
							byte[] data = DataStreams.readAll(manualIn);
							gameScreen.titles = StringUtil.split(new String(
									data), "|");
						} finally {
							if (manualIn != null) manualIn.close();
						}
						loadProgress++;
						InputStream talkIn = null;
						try {
							talkIn = resources.getStream("talk.txt");
							byte[] data = DataStreams.readAll(talkIn);
							GameScreen.stringTable = StringUtil.split(new String(
									data), "|");
						} finally {
							if (talkIn != null) talkIn.close();
						}
						loadProgress++;
						InputStream newsIn = null;
						try {
							newsIn = resources.getStream("news.txt");
							byte[] data = DataStreams.readAll(newsIn);
							String raw = new String(data);
							String[] rows = StringUtil.split(raw, "|");
							// Each row is split on tabs into number, headline and text; for
							// example, "3\tA\tB" gives 3, "A" and "B". A row with fewer than three
							// columns throws, and the outer catch enters stage 3.
							gameScreen.newsNumbers = new int[rows.length];
							gameScreen.newsHeadlines = new String[rows.length];
							gameScreen.newsTexts = new String[rows.length];
							for (int i = 0; i < rows.length; i++) {
								String[] cols = StringUtil.split(rows[i], "\t");
								gameScreen.newsNumbers[i] = Integer.parseInt(cols[0]);
								gameScreen.newsHeadlines[i] = cols[1];
								gameScreen.newsTexts[i] = cols[2];
							}
						} finally {
							if (newsIn != null) newsIn.close();
						}
						loadProgress++;
						Vector<Requirement> kept = new Vector<Requirement>();
						String[] events = StringUtil.readLines(resources,
								"events.txt", false);
						gameScreen.events = new Requirement[events.length];
						for (int i = 0; i < events.length; i++) {
							gameScreen.events[i] = new Requirement(events[i]);
							// Events are kept in watchedEvents when they have no conditions or when
							// the first condition's first value is non-zero. slots still holds
							// every event after copyArray.
							if (gameScreen.events[i].needs.length == 0
									|| gameScreen.events[i].needs[0][0] != 0) {
								kept.addElement(gameScreen.events[i]);
							}
						}
						gameScreen.events = (Requirement[]) GameScreen.copyArray(gameScreen.events, 3);
						// Built from the list gathered before copyArray replaced the events array.
						gameScreen.watchedEvents = new Requirement[kept.size()];
						for (int i = 0; i < gameScreen.watchedEvents.length; i++) {
							gameScreen.watchedEvents[i] = kept.elementAt(i);
						}
						loadProgress++;
						InputStream messagesIn = null;
						try {
							messagesIn = resources.getStream("evtmsgs.txt");
							byte[] data = DataStreams.readAll(messagesIn);
							gameScreen.cargoLabels = StringUtil.split(new String(
									data), "|");
						} finally {
							if (messagesIn != null) messagesIn.close();
						}
						loadProgress++;
						InputStream wordsIn = null;
						try {
							wordsIn = resources.getStream("strtbl.txt");
							byte[] data = DataStreams.readAll(wordsIn);
							Requirement.names = StringUtil.split(new String(
									data), "\n");
						} finally {
							if (wordsIn != null) wordsIn.close();
						}
						loadProgress++;
						gameScreen.characterNames = StringUtil.readLines(resources,
								"charas.txt", false);
						gameScreen.characters = new Unit[gameScreen.characterNames.length];
						for (int i = 0; i < gameScreen.characterNames.length; i++) {
							gameScreen.characters[i] = new Unit(i,
									gameScreen.characterNames[i]);
						}
						gameScreen.characters = (Unit[]) GameScreen.copyArray(gameScreen.characters, 1);
						// Picks the first character with flag 256 after copyArray. If none
						// matches, baseIndex keeps its previous value.
						for (int i = 0; i < gameScreen.characters.length; i++) {
							if (gameScreen.characters[i].hasFlag(256) == true) {
								GameScreen.baseIndex = i;
								break;
							}
						}
						loadProgress++;
						String[] chipRows = StringUtil.readLines(resources,
								"chips.txt", false);
						gameScreen.tileKinds = new UnitDef[chipRows.length];
						for (int i = 0; i < gameScreen.tileKinds.length; i++) {
							gameScreen.tileKinds[i] = new UnitDef(i,
									chipRows[i]);
						}
						gameScreen.tileKinds = (UnitDef[]) GameScreen.copyArray(gameScreen.tileKinds, 2);
						// berthFlags lists the tile indexes with flag 16384, and berthIds maps a
						// tile index back to its position there, or -1. If only kinds 2 and 5
						// match, berthFlags is {2,5}, berthIds[2] is 0, berthIds[5] is 1 and the
						// rest are -1.
						Vector<Integer> berths = new Vector<Integer>();
						for (int i = 0; i < gameScreen.tileKinds.length; i++) {
							if (gameScreen.tileKinds[i] != null
									&& gameScreen.tileKinds[i].hasFlag(16384)) {
								berths.addElement(new Integer(i));
							}
						}
						gameScreen.berthFlags = GameScreen.toIntArray(berths);
						gameScreen.berthIds = new int[gameScreen.tileKinds.length];
						for (int i = 0; i < gameScreen.berthIds.length; i++)
							gameScreen.berthIds[i] = -1;
						for (int i = 0; i < gameScreen.berthFlags.length; i++) {
							gameScreen.berthIds[gameScreen.berthFlags[i]] = i;
						}
						loadProgress++;
						String[] countryRows = StringUtil.readLines(resources,
								"countries.txt", false);
						gameScreen.ports = new Trait[countryRows.length];
						for (int i = 0; i < gameScreen.ports.length; i++) {
							gameScreen.ports[i] = new Trait(countryRows[i]);
						}
						gameScreen.ports = (Trait[]) GameScreen.copyArray(gameScreen.ports, 5);
						loadProgress++;
						String[] areaRows = StringUtil.readLines(resources,
								"areas.txt", false);
						gameScreen.seaAreas = new ParsedEffect[areaRows.length];
						for (int i = 0; i < gameScreen.seaAreas.length; i++) {
							gameScreen.seaAreas[i] = new ParsedEffect(areaRows[i]);
						}
						gameScreen.seaAreas = (ParsedEffect[]) GameScreen.copyArray(gameScreen.seaAreas,
								6);
						loadProgress++;
						String[] itemRows = StringUtil.readLines(resources,
								"items.txt", false);
						gameScreen.items = new Item[itemRows.length];
						for (int i = 0; i < itemRows.length; i++) {
							gameScreen.items[i] = new Item(i, itemRows[i]);
						}
						gameScreen.items = (Item[]) GameScreen.copyArray(gameScreen.items, 4);
						loadProgress++;
						String[] excursionRows = StringUtil.readLines(resources,
								"excursionEvents.txt", false);
						gameScreen.excursions = new Trigger[excursionRows.length];
						for (int i = 0; i < excursionRows.length; i++) {
							gameScreen.excursions[i] = new Trigger(i, excursionRows[i]);
						}
						loadProgress++;
						String[] categoryRows = StringUtil.readLines(resources,
								"category.txt", false);
						gameScreen.itemCategories = new ParsedTag[categoryRows.length];
						for (int i = 0; i < categoryRows.length; i++) {
							gameScreen.itemCategories[i] = new ParsedTag(i, categoryRows[i]);
						}
						gameScreen.itemCategories = (ParsedTag[]) GameScreen.copyArray(gameScreen.itemCategories, 0);
						loadProgress++;
						String[] investRows = StringUtil.readLines(resources,
								"invests.txt", false);
						gameScreen.investments = new Facility[investRows.length];
						for (int i = 0; i < investRows.length; i++) {
							gameScreen.investments[i] = new Facility(i, investRows[i]);
						}
						loadProgress++;
						String[] affinityRows = StringUtil.readLines(resources,
								"affinities.txt", false);
						gameScreen.guestTypes = new ParsedItem[affinityRows.length];
						for (int i = 0; i < affinityRows.length; i++) {
							gameScreen.guestTypes[i] = new ParsedItem(i, affinityRows[i]);
						}
						loadProgress++;
						String[] bonusRows = StringUtil.readLines(resources,
								"bonus.txt", false);
						gameScreen.facilityBonuses = new Card[bonusRows.length];
						for (int i = 0; i < bonusRows.length; i++) {
							gameScreen.facilityBonuses[i] = new Card(i, bonusRows[i]);
						}
						loadProgress++;
						String[] rankingRows = StringUtil.readLines(resources,
								"ranking.txt", false);
						gameScreen.awards = new Stage[rankingRows.length];
						for (int i = 0; i < rankingRows.length; i++) {
							gameScreen.awards[i] = new Stage(i, rankingRows[i]);
						}
					} finally {
						if (resources != null) resources.release();
					}
					if (gameScreen.commonSprites != null) gameScreen.commonSprites
							.release();
					gameScreen.commonSprites = new SpriteBank();
					gameScreen.commonSprites.load(RecordStore.load(1, 1));
					loadProgress++;
					if (gameScreen.gameSprites != null) gameScreen.gameSprites.release();
					gameScreen.gameSprites = new SpriteBank();
					gameScreen.gameSprites.load(RecordStore.load(1, 8));
					loadProgress++;
					if (gameScreen.chipSprites != null) gameScreen.chipSprites
							.release();
					gameScreen.chipSprites = new SpriteBank();
					gameScreen.chipSprites.load(RecordStore.load(1, 6));
					loadProgress++;
					// A second load into the same chip bank, from record 16, without recreating
					// it.
					gameScreen.chipSprites.load(RecordStore.load(1, 16));
					loadProgress++;
					if (gameScreen.hullSprites != null) gameScreen.hullSprites
							.release();
					gameScreen.hullSprites = new SpriteBank();
					gameScreen.hullSprites.load(RecordStore.load(1, 7));
					loadProgress++;
					if (gameScreen.bodySprites != null) gameScreen.bodySprites
							.release();
					gameScreen.bodySprites = new SpriteBank();
					gameScreen.bodySprites.load(RecordStore.load(1, 10));
					// For each body sprite, the parts of frame 0 are scanned, and the last part
					// whose column 1 is 0 sets the size to minus column 7; for example, -24 gives
					// 24. Sprites without such a part keep 0.
					gameScreen.sizes = new int[gameScreen.bodySprites.sprites.length];
					for (int i = 0; i < gameScreen.sizes.length; i++) {
						int[][] tbl = gameScreen.bodySprites.sprites[i].getParts(0);
						for (int j = 0; j < tbl.length; j++) {
							if (tbl[j][1] == 0) gameScreen.sizes[i] = -tbl[j][7];
						}
					}
					loadProgress++;
					if (gameScreen.headSprites != null) gameScreen.headSprites.release();
					gameScreen.headSprites = new SpriteBank();
					gameScreen.headSprites.load(RecordStore.load(1, 11));
					loadProgress++;
					if (gameScreen.residentSprites != null) gameScreen.residentSprites
							.release();
					gameScreen.residentSprites = new SpriteBank();
					gameScreen.residentSprites.load(RecordStore.load(1, 5));
					loadProgress++;
					if (gameScreen.emblemSprites != null) gameScreen.emblemSprites.release();
					gameScreen.emblemSprites = new SpriteBank();
					gameScreen.emblemSprites.load(RecordStore.load(1, 12));
					loadProgress++;
					if (gameScreen.vehicleSprites != null) gameScreen.vehicleSprites
							.release();
					gameScreen.vehicleSprites = new SpriteBank();
					gameScreen.vehicleSprites.load(Lookup.loadBytes(3, false,
							"vehicle2.dat"));
					loadProgress++;
					// Skipped while a session is active, but the counter still advances so the
					// total stays 30.
					if (GameScreen.sessionActive == false) {
						if (gameScreen.chartSprites != null) gameScreen.chartSprites
								.release();
						gameScreen.chartSprites = new SpriteBank();
						gameScreen.chartSprites.load(RecordStore.load(1, 14));
					}
					loadProgress++;
					if (gameScreen.gadgetSprites != null) gameScreen.gadgetSprites.release();
					gameScreen.gadgetSprites = new SpriteBank();
					gameScreen.gadgetSprites.load(RecordStore.load(1, 15));
					loadProgress++;
					if (gameScreen.soundBank != null) gameScreen.soundBank.release();
					gameScreen.soundBank = null;
					gameScreen.soundBank = new SpriteBank();
					gameScreen.soundBank.load(GameScreen.menuNames[1][4]);
					// Every sound in firstIndexes plays on channel 0, and those with a non-zero id
					// also loop forever. Sounds in buildingIds use channel 1.
					for (int i = 0; i < GameScreen.firstIndexes.length; i++) {
						if (GameScreen.firstIndexes[i] != 0) {
							gameScreen.soundBank.sounds[GameScreen.firstIndexes[i]]
									.setLoops(-1);
						}
						gameScreen.soundBank.sounds[GameScreen.firstIndexes[i]]
								.setChannel(0);
					}
					for (int i = 0; i < GameScreen.buildingIds.length; i++) {
						gameScreen.soundBank.sounds[GameScreen.buildingIds[i]]
								.setChannel(1);
					}
					loadProgress++;
					// Empty saved arrays are sized from the tables just loaded, so this must
					// follow their parsing. In state.blobs[3], entry 0 starts at 1.
					if (gameScreen.state.blobs[0].length == 0)
						gameScreen.state.blobs[0] = new byte[gameScreen.characters.length];
					if (gameScreen.state.blobs[3].length == 0) {
						gameScreen.state.blobs[3] =
								new byte[gameScreen.ports.length];
						gameScreen.state.blobs[3][0] = 1;
					}
					if (gameScreen.state.blobs[4].length == 0) {
						gameScreen.state.blobs[4] =
								new byte[gameScreen.tileKinds.length];
					}
					if (gameScreen.state.blobs[7].length == 0)
						gameScreen.state.blobs[7] = new byte[gameScreen.items.length];
					// One timer per port. The timers stay zero unless blob 6 holds saved values,
					// and a blob shorter than 8 bytes per port throws into stage 3.
					gameScreen.timers = new long[gameScreen.ports.length];
					if (gameScreen.state.blobs[6].length > 0) {
						ByteArrayInputStream in = null;
						try {
							in = new ByteArrayInputStream(
									gameScreen.state.blobs[6]);
							// One long is read per deck. state.blobs[6] must hold at least 8 bytes
							// times decks.length.
							for (int i = 0; i < gameScreen.timers.length; i++)
								gameScreen.timers[i] = DataStreams.readLong(in);
						} finally {
							if (in != null) in.close();
						}
					}
					// With no saved blob, every bonus starts unselected at position 0, or at
					// position 1 when flag 2 is set. Otherwise the blob holds a count byte
					// followed by a byte and a boolean per bonus.
					if (gameScreen.state.blobs[1].length == 0) {
						for (int i = 0; i < gameScreen.facilityBonuses.length; i++) {
							gameScreen.facilityBonuses[i].selected = false;
							gameScreen.facilityBonuses[i].setPosition(0);
							if (gameScreen.facilityBonuses[i].hasFlag(2)) {
								gameScreen.facilityBonuses[i].setPosition(1);
								gameScreen.facilityBonuses[i].selected = false;
							}
						}
					} else {
						ByteArrayInputStream in = new ByteArrayInputStream(
								gameScreen.state.blobs[1]);
						byte flagCount = DataStreams.readByte(in);
						// Stops at the smaller of the count and the table size. The count is a
						// signed byte, so a value above 127 reads as negative and restores
						// nothing.
						for (int i = 0; i < flagCount && i < gameScreen.facilityBonuses.length; i++) {
							gameScreen.facilityBonuses[i].position = DataStreams.readByte(in);
							gameScreen.facilityBonuses[i].selected =
									DataStreams.readBoolean(in);
						}
						in.close();
					}
					// Saves so that the defaults sized above are persisted.
					gameScreen.saveGame();
				} catch (Exception ex) {
					lastError = ex;
					System.out.println("" + lastError);
					errorText = "読み込みに失敗しました。";
					enterStage(3);
					return;
				}
			}
			try {
				// Pauses 5 ticks of 50 ms (about 250 ms) by default. A reply whose second line
				// parses above 114 skips the pause, and a parse failure also skips it.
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
			while (waitCount > 0) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
				}
				waitCount--;
				// Key mask 1048576 cuts the pause short.
				if (inputManager.isPressed(1048576)) {
					waitCount = 0;
				}
			}
			// Stage 4 hands control to update, which starts the game or the version message.
			enterStage(4);
		} finally {
			// Runs on every exit, including the early error returns.
			loader = null;
		}
	}
	/**
	 * For example, "BootForm:4" while waiting to start the game.
	 */
	@Override public final String toString() {
		return "BootForm" + ":" + stage;
	}
}
