package app.game2;

import app.screen.GameLoop;
import ralrarex.android.scene.Scene;
import ralrarex.android.base64.Lookup;
import ralrarex.android.io.PackedResources;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.InputManager;
import ralrarex.android.widget.Screen;

/**
 * Singleton screen holding the two panels; every static here is set only by initialize.
 */
public final class GameScreen extends Screen {
	
	protected static GameScreen instance;
	public static ButtonDrawer mainPanel;
	public static SidePanel sidePanel;
	protected boolean inverted;
	
	private GameScreen() {
	}
	
	/**
	 * Safe to call more than once; only the first call builds the screen and loads its panels.
	 */
	public static void initialize() {
		if (instance == null) {
			instance = new GameScreen();
			
			IApplication app = IApplication.getInstance();
			if (app.isLandscape())
				instance.inverted = app.getWidth() >= app.getHeight() ? false : true;
			else
				instance.inverted = app.getWidth() <= app.getHeight() ? false : true;
			
			InputManager.getInstance().setScreen(instance);
			PackedResources res = null;
			try {
				// A failed load is swallowed, so the panels are still created below with whatever
				// state load left them in.
				res = new PackedResources(Lookup.loadBytes(3, false, "system.dat"));
				
				ButtonDrawer.load(res);
				SidePanel.load(res);
				
			} catch (Exception e) {
			} finally {
				// The packed resources are released whether or not loading succeeded.
				if (res != null)
					res.release();
			}
			
			instance.components.add(mainPanel = ButtonDrawer.create());
			instance.components.add(sidePanel = SidePanel.create());
		}
	}
	
	@Override
	public final void layout() {
		app.game.GameScreen game = app.game.GameScreen.getInstance();
		InputManager input = InputManager.getInstance();
		EffectManager er = EffectManager.getInstance();
		GameLoop gl = GameLoop.getInstance();
		Scene current = gl.getScene(0);
		
		if (input.hasBarHeight() == false)
			input.getBarHeight();
		
		if (input.isPrepared() == false)
			input.prepare();
		
		/* Evaluate Dimensions */
		IApplication app = IApplication.getInstance();
		
		int l = app.getWidth();
		int w = app.getHeight();
		
		int screenWidth = InputManager.getScreenWidth();
		int screenHeight = input.getScreenHeight();
		
		// Picks the shorter side for layout, with inverted flipping the test for devices whose
		// reported width and height disagree with their landscape flag.
		if ((!inverted && (app.isLandscape() ? l < w : l > w)) || (inverted && (app.isLandscape() ? l > w : l < w))) {
			screenHeight = screenWidth;
		} else {
			l = w;
		}
		
		int mainW = app.getScalePercent();
		// Side width is 240 scaled by the app percent; its panel scale is then that width over
		// 320, e.g. 150% gives 360 and scale 112.
		int sideW = 240 * mainW / 100;
		
		mainPanel.setScale(mainW);
		sidePanel.setScale((100 * sideW) / 320);
		
		// Sizes before layout, compared at the end to drop effects anchored to a panel whose size
		// changed.
		int mainW0 = mainPanel.getWidth();
		int mainH0 = mainPanel.getHeight();
		int slideW0 = sidePanel.getWidth();
		int slideH0 = sidePanel.getHeight();
		
		int mainW1 = mainPanel.getScale();
		int sideW1 = sidePanel.getScale();
		
		mainPanel.setArea((240 * mainW1) / 100, (240 * mainW1) / 100);
		sidePanel.setArea(mainPanel.getWidth(), screenHeight);
		
		int facade1 = (160 * sideW1) / 100;
		int facade2 = (90 * sideW1) / 100;
		int facade3 = (40 * sideW1) / 100;
		
		// Space left above the main panel decides the side panel mode: under facade3 hides it (2),
		// under facade1 shrinks it (1), otherwise the stored game value is used.
		int topOffset = l - mainPanel.getPixelHeight();
		
		sidePanel.getMode();
		
		int facadeIndex = 0;
		if (topOffset < facade3)
			facadeIndex = 2;
		else if (topOffset < facade1)
			facadeIndex = 1;
		else
			facadeIndex = (game.state != null && game.state.ints != null ? game.state.ints[14] : 0);
		
		if (facadeIndex != sidePanel.getMode()) {
			sidePanel.setMode(facadeIndex);
		}
		
		int sideH0 = facade1;
		if (facadeIndex != 0) {
			if (facadeIndex == 1) {
				// In mode 1 the side panel takes the room left after the bar, capped at facade2.
				sideH0 = topOffset - input.getBarHeight();
				if (sideH0 >= facade2)
					sideH0 = facade2;
			} else
				sideH0 = 0;
		}
		
		sidePanel.setHeight(sideH0);
		
		// The bar is hidden when the side panel is off or the stacked panels would not fit; full
		// screen always hides it.
		boolean fIsVisibleAndVertical = facadeIndex == 2 || sideH0 + mainPanel.getPixelHeight() + input.getBarHeight() > l;
		
		if (gl.isFullScreen())
			fIsVisibleAndVertical = true;
		
		if (fIsVisibleAndVertical != input.isBarHidden())
			input.setBarHidden(fIsVisibleAndVertical);
		
		// Screen size is read again because hiding or showing the bar changes it.
		screenWidth = InputManager.getScreenWidth();
		screenHeight = input.getScreenHeight();
		
		if (facadeIndex == 2) {
			mainPanel.setArea(screenWidth, screenHeight);
			mainPanel.setPosition(0, 0);
		} else {
			int i_6_ = (310 * mainW1) / 100;
			mainPanel.setHeight(screenHeight - sideH0);
			
			// Main panel height is capped at 310 scaled unless the current scene is in mode 2.
			if (current.getType() != 2 && mainPanel.getPixelHeight() > i_6_)
				mainPanel.setHeight(i_6_);
			
			mainPanel.setPosition((screenWidth - mainPanel.getPixelWidth()) / 2,
				screenHeight - (sideH0 + mainPanel.getPixelHeight()));
		}
		
		sidePanel.setArea(screenWidth, screenHeight);
		sidePanel.setPosition((screenWidth - sidePanel.getPixelWidth()) / 2, 0);
		
		// Keeps the main panel from starting above the top edge when the panels overflow.
		if (mainPanel.getY() < 0)
			mainPanel.setPosition(mainPanel.getX(), 0);
		
		if (slideW0 != sidePanel.getWidth() || slideH0 != sidePanel.getHeight())
			er.removeFor(sidePanel);
		
		if (mainW0 != mainPanel.getWidth() || mainH0 != mainPanel.getHeight())
			er.removeFor(mainPanel);
	}
	
	@Override
	public final void draw(Canvas g) {
		InputManager input = InputManager.getInstance();
		EffectManager er = EffectManager.getInstance();
		
		g.setRgb(0, 0, 0);
		g.fillRect(0, 0, input.getWidth(), input.getHeight());
		
		super.draw(g);
		
		// Effects draw in spawn order after the panels; one that throws is skipped without
		// stopping the rest.
		for (int i = 0; i < er.active.size; i++) {
			try {
				Effect e = (Effect) er.active.items[i];
				e.draw(g);
			} catch (Exception exc) {
				// an effect that fails to draw is skipped
			}
		}
		
		// Expired effects are removed backwards so removeAt does not shift unvisited entries;
		// expired also advances their motion.
		for (int i = er.active.size - 1; i >= 0; i--) {
			Effect e = (Effect) er.active.items[i];
			if (e.expired())
				er.active.removeAt(i);
		}
	}
	
	@Override
	public final void drawOverlay(Canvas g) {
		// The overlay is only redrawn while the side panel is shown and one panel has changed.
		if (!sidePanel.visible)
			return;
		if (sidePanel.isChanged() || mainPanel.isChanged())
			super.drawOverlay(g);
	}
}
