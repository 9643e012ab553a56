/*
 * Runs the top-level game screen, holding a button panel and a side panel and painting the shared
 * effects over them. initialize builds the single instance once, decides whether its orientation
 * test is inverted, registers it with InputManager, loads both panels' resources and adds the
 * panels as components. It must run before layout or draw, which use the static panel fields.
 * layout sizes and places both panels, picks the side panel mode and bar visibility, and drops
 * effects on resized panels; draw paints everything and prunes expired effects.
 */
package app.game2;

import app.screen.GameLoop;
import ralrarex.android.scene.Scene;
import ralrarex.android.base64.Lookup;
import ralrarex.android.io.PackedResources;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.InputManager;
import ralrarex.android.widget.Screen;

public final class GameScreen extends Screen {
	
	protected static GameScreen instance;
	public static ButtonDrawer mainPanel;
	public static SidePanel sidePanel;
	/**
	 * True when, at startup, the device's width-to-height relation disagrees with its landscape
	 * flag; layout uses it to flip its side test.
	 */
	protected boolean inverted;
	
	private GameScreen() {
	}
	
	public static void initialize() {
		if (instance == null) {
			instance = new GameScreen();
			
			IApplication app = IApplication.getInstance();
			if (app.isLandscape())
				instance.inverted = app.getWidth() < app.getHeight();
			else
				instance.inverted = app.getWidth() > app.getHeight();
			
			InputManager.getInstance().setScreen(instance);
			PackedResources res = null;
			// The packed file is released in finally; a load failure is ignored, and both panels
			// are still created.
			try {
				res = new PackedResources(Lookup.loadBytes(3, false, "system.dat"));
				
				ButtonDrawer.load(res);
				SidePanel.load(res);
				
			} catch (Exception e) {
			} finally {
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
		EffectManager effects = EffectManager.getInstance();
		GameLoop loop = GameLoop.getInstance();
		Scene current = loop.getScene(0);
		
		if (!input.hasBarHeight())
			input.getBarHeight();
		
		if (!input.isPrepared())
			input.prepare();
		
		/* Evaluate Dimensions */
		IApplication app = IApplication.getInstance();
		
		// layoutHeight starts as the app width and keeps that value only when the branch below
		// picks that side; in that branch screenHeight takes the screen width too.
		int layoutHeight = app.getWidth();
		int height = app.getHeight();
		
		int screenWidth = InputManager.getScreenWidth();
		int screenHeight = input.getScreenHeight();
		
		// Picks the vertical side for layout (the shorter one in landscape, the longer in portrait),
		// with inverted flipping the test for devices whose reported width and height disagree with
		// their landscape flag.
		if ((!inverted && (app.isLandscape() ? layoutHeight < height : layoutHeight > height)) || (inverted && (app.isLandscape() ? layoutHeight > height : layoutHeight < height))) {
			screenHeight = screenWidth;
		} else {
			layoutHeight = height;
		}
		
		int scalePercent = app.getScalePercent();
		// For example, scalePercent 200 gives sideW 480 and a side panel scale of 150.
		int sideW = 240 * scalePercent / 100;
		
		mainPanel.setScale(scalePercent);
		sidePanel.setScale((100 * sideW) / 320);
		
		// Sizes from before layout, compared at the end to find panels whose size changed.
		int mainW0 = mainPanel.getWidth();
		int mainH0 = mainPanel.getHeight();
		int sideW0 = sidePanel.getWidth();
		int sideH0 = sidePanel.getHeight();
		
		int mainScale = mainPanel.getScale();
		int sideScale = sidePanel.getScale();
		
		mainPanel.setArea((240 * mainScale) / 100, (240 * mainScale) / 100);
		sidePanel.setArea(mainPanel.getWidth(), screenHeight);
		
		// At side scale 150 these are 240, 135 and 60.
		int fullSideHeight = (160 * sideScale) / 100;
		int shrunkSideHeight = (90 * sideScale) / 100;
		int minSideRoom = (40 * sideScale) / 100;
		
		// Space left above the main panel decides the side panel mode: under minSideRoom hides it (2),
		// under fullSideHeight shrinks it (1), otherwise the stored game value is used.
		int topOffset = layoutHeight - mainPanel.getPixelHeight();
		
		sidePanel.getMode();
		
		// For example, topOffset 100 at side scale 150 falls between 60 and 240 and gives mode 1.
		int sideMode = 0;
		if (topOffset < minSideRoom)
			sideMode = 2;
		else if (topOffset < fullSideHeight)
			sideMode = 1;
		else
			sideMode = (game.state != null && game.state.ints != null ? game.state.ints[14] : 0);
		
		if (sideMode != sidePanel.getMode()) {
			sidePanel.setMode(sideMode);
		}
		
		int sideHeight = fullSideHeight;
		if (sideMode != 0) {
			if (sideMode == 1) {
				// In mode 1 the side panel takes the room left after the bar, capped at shrunkSideHeight.
				sideHeight = topOffset - input.getBarHeight();
				if (sideHeight >= shrunkSideHeight)
					sideHeight = shrunkSideHeight;
			} else
				sideHeight = 0;
		}
		
		sidePanel.setHeight(sideHeight);
		
		// The bar is hidden in mode 2, or when side panel, main panel and bar together exceed
		// layoutHeight.
		boolean hideBar = sideMode == 2 || sideHeight + mainPanel.getPixelHeight() + input.getBarHeight() > layoutHeight;
		
		if (loop.isFullScreen())
			hideBar = true;
		
		if (hideBar != input.isBarHidden())
			input.setBarHidden(hideBar);
		
		// Read again after bar visibility is set, so the placement below uses the values current
		// at this point.
		screenWidth = InputManager.getScreenWidth();
		screenHeight = input.getScreenHeight();
		
		if (sideMode == 2) {
			mainPanel.setArea(screenWidth, screenHeight);
			mainPanel.setPosition(0, 0);
		} else {
			// The main panel is capped at 310 scaled units unless the current scene has type 2.
			int maxMainHeight = (310 * mainScale) / 100;
			mainPanel.setHeight(screenHeight - sideHeight);
			
			if (current.getType() != 2 && mainPanel.getPixelHeight() > maxMainHeight)
				mainPanel.setHeight(maxMainHeight);
			
			// Centred horizontally, with the main panel's bottom edge sideHeight above the screen
			// bottom.
			mainPanel.setPosition((screenWidth - mainPanel.getPixelWidth()) / 2,
				screenHeight - (sideHeight + mainPanel.getPixelHeight()));
		}
		
		sidePanel.setArea(screenWidth, screenHeight);
		sidePanel.setPosition((screenWidth - sidePanel.getPixelWidth()) / 2, 0);
		
		if (mainPanel.getY() < 0)
			mainPanel.setPosition(mainPanel.getX(), 0);
		
		// Effects keep coordinates in panel units, so those anchored to a resized panel are
		// dropped.
		if (sideW0 != sidePanel.getWidth() || sideH0 != sidePanel.getHeight())
			effects.removeFor(sidePanel);
		
		if (mainW0 != mainPanel.getWidth() || mainH0 != mainPanel.getHeight())
			effects.removeFor(mainPanel);
	}
	
	@Override
	public final void draw(Canvas g) {
		InputManager input = InputManager.getInstance();
		EffectManager effects = EffectManager.getInstance();
		
		g.setRgb(0, 0, 0);
		g.fillRect(0, 0, input.getWidth(), input.getHeight());
		
		super.draw(g);
		
		// Effects are painted after the components so they appear on top; an effect that throws is
		// skipped and the rest are still drawn.
		for (int i = 0; i < effects.active.size; i++) {
			try {
				Effect e = (Effect) effects.active.items[i];
				e.draw(g);
			} catch (Exception exc) {
				// an effect that fails to draw is skipped
			}
		}
		
		// The loop runs backwards so removeAt does not skip entries; expired also advances motion,
		// so each effect is checked once per frame.
		for (int i = effects.active.size - 1; i >= 0; i--) {
			Effect e = (Effect) effects.active.items[i];
			if (e.expired())
				effects.active.removeAt(i);
		}
	}
	
	@Override
	public final void drawOverlay(Canvas g) {
		// The overlay is drawn only while the side panel is visible and one of the panels reports
		// a change.
		if (!sidePanel.visible)
			return;
		if (sidePanel.isChanged() || mainPanel.isChanged())
			super.drawOverlay(g);
	}
}
