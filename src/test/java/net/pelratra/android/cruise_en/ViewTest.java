package net.pelratra.android.cruise_en;

import static net.pelratra.android.cruise_en.TitleSteps.changed;
import static net.pelratra.android.cruise_en.TitleSteps.menu;
import static net.pelratra.android.cruise_en.TitleSteps.newGame;
import static net.pelratra.android.cruise_en.TitleSteps.screen;
import static net.pelratra.android.cruise_en.TitleSteps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import app.game.GameScreen;
import app.game2.ButtonDrawer;
import app.screen.GameLoop;
import app.screen.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The ship's map seen from the player's side: the floors (mode 6), the floor overview (mode 9), scroll and zoom. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewTest {
    @After
    public void stopTheGame() throws Exception {
        // These tests never stop their start themselves, so this runs after each one, passed or
        // failed.
        TitleSteps.stopCurrent();
    }

    /** Turns the mouse wheel over (x, y) by notches (up is positive), as the View gets it. */
    static void wheel(Play play, int x, int y, float notches) throws Exception {
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
        // The mouse tool type together with SOURCE_MOUSE makes the view take the event as a wheel
        // turn.
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].x = x;
        coords[0].y = y;
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, notches);
        long now = SystemClock.uptimeMillis();
        // One pointer, with no meta state or buttons, precision 1, device 0 and no edge flags.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, properties, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_MOUSE, 0);
        play.view().dispatchGenericMotionEvent(event);
        // The event goes back to the pool only after it has been dispatched.
        event.recycle();
        play.idle(300);
    }

    @Test
    public void floorKeysAndButtonsChangeTheDrawnFloor() throws Exception {
        Play play = newGame("floor", 0);
        play.play("key MENU\nwait 300\nshot floors");
        GameScreen gs = GameScreen.getInstance();
        MapView map = gs.mapView;
        // 階層 (the left soft key) opens the floor choice; its keys are both 戻る now.
        assertEquals(6, map.mode);
        // In mode 6 the left soft key shows labels[3].
        assertEquals(GameScreen.labels[3], map.softLabels[0]);
        int lowest = gs.maps[0].getDefaultLayer();
        int floors = gs.maps[0].layers.length - lowest;
        // ints[37] is the floor shown, and it starts at the lowest one.
        assertEquals(lowest, gs.gameRecord.ints[37]);
        Bitmap before = play.screen();

        play.play("key UP\nwait 300\nshot up");
        assertEquals(lowest + 1, gs.gameRecord.ints[37]);
        // The area between the header and the bottom bar must change by more than 1000 pixels.
        assertTrue(changed(before, play.screen(), 0, 60, 320, 300) > 1000);

        // The buttons list the floors from the top one down, centred above the bottom bar.
        int top = MapView.viewHeight / 2 + 24 - floors * 25 / 2 - 22;
        // The buttons are 26 apart with the lowest floor last, and + 12 reaches a button's middle.
        int[] lowestButton = screen(MapView.viewWidth / 2, top + (floors - 1) * 26 + 12);
        play.play("tap " + lowestButton[0] + " " + lowestButton[1] + "\nwait 300");
        assertEquals(lowest, gs.gameRecord.ints[37]);

        play.play("key BACK\nwait 300");
        assertEquals(0, map.mode);
        assertEquals(lowest, gs.gameRecord.ints[37]);
    }

    @Test
    public void floorOverviewShowsTheLegendAndTurnsThroughTheFloors() throws Exception {
        // The main menu's 地図 is its second to last entry: up twice from the first one.
        Play play = newGame("overview", 0);
        menu(play);
        play.play("key UP\nkey UP\nkey OK\nwait 500\nshot overview");
        GameScreen gs = GameScreen.getInstance();
        MapView map = gs.mapView;
        assertEquals(9, map.mode);
        // The overview is a mode of the map, not a scene of its own.
        assertEquals(1, GameLoop.getInstance().size());

        // The legend: corridor, facility, cabin / objects, shop, stairs, each a swatch of its colour.
        int[] colours = { Color.rgb(254, 193, 121), Color.rgb(255, 255, 51), Color.rgb(0, 255, 255), Color.rgb(0, 255, 0),
                Color.rgb(255, 153, 255), Color.rgb(255, 102, 0) };
        ButtonDrawer panel = ButtonDrawer.getInstance();
        // This scales the 240-wide design to the panel's width inside its margins. For example, a
        // width of 320 with a margin of 10 gives 300 / 240 = 1.25.
        float scale = (panel.getWidth() - panel.getMargin() * 2) / 240f;
        Bitmap before = play.screen();
        for (int i = 0; i < 6; i++) {
            // Three swatches to a row, 52 apart from x 47, with rows 16 apart; + 4 lands inside
            // each swatch.
            int[] p = screen(panel.getMargin() + (i % 3 * 52 + 47) * scale + 4, panel.getHeight() - 60 + 27 + i / 3 * 16 + 4);
            assertEquals("swatch " + i, colours[i], before.getPixel(p[0], p[1]));
        }

        // Up shows the floor above over the ones below; the arrows beside the floor number do the same.
        play.play("key UP\nwait 300\nshot upper");
        Bitmap upper = play.screen();
        assertTrue(changed(before, upper, 0, 60, 320, 280) > 100);
        int[] down = screen(panel.getMargin() + 18 * scale, panel.getHeight() - 24 + 15);
        play.play("tap " + down[0] + " " + down[1] + "\nwait 300");
        // Going down after going up must restore the first picture pixel for pixel.
        assertEquals(0, changed(before, play.screen(), 0, 60, 320, 280));

        play.play("key BACK\nwait 300");
        assertEquals(0, map.mode);
    }

    @Test
    public void keysAndDragScrollTheMap() throws Exception {
        Play play = newGame("scroll", 0);
        play.shot("start");
        MapView map = GameScreen.getInstance().mapView;
        int x = map.scrollX;
        Bitmap before = play.screen();
        play.play("key RIGHT 600\nwait 300");
        assertTrue(map.scrollX > x);

        // The map follows the finger: dragging it left shows more of its right side.
        int dragged = map.scrollX;
        int y = map.scrollY;
        // Dragging from 200,200 to 100,120 moves the finger left and up, so both scroll values
        // grow.
        play.play("drag 200 200 100 120\nwait 1000\nshot dragged");
        assertTrue(map.scrollX > dragged);
        assertTrue(map.scrollY > y);
        assertTrue(changed(before, play.screen(), 0, 40, 320, 300) > 1000);
    }

    @Test
    public void wheelZoomsInAndOut() throws Exception {
        Play play = newGame("zoom", 0);
        MapView map = GameScreen.getInstance().mapView;
        assertEquals(100, map.scale);
        Bitmap before = play.screen();
        wheel(play, 160, 200, 3);
        play.shot("in");
        assertEquals(110, map.scale);
        assertTrue(changed(before, play.screen(), 0, 40, 320, 300) > 1000);
        wheel(play, 160, 200, -6);
        play.shot("out");
        assertEquals(90, map.scale);
    }

    @Test
    public void zoomStaysBetweenItsLimits() throws Exception {
        // The wheel counts from 75 (60 for a view 240 wide or less) to 240; above 100 it loses 40, and the map's scale is at most 200.
        Play play = newGame("zoomlimits", 0);
        MapView map = GameScreen.getInstance().mapView;
        wheel(play, 160, 200, 30);
        assertEquals(240, map.zoomLevel);
        // The zoom level of 240 loses 40 to give 200, which is also the cap on the scale.
        assertEquals(200, map.scale);
        wheel(play, 160, 200, -30);
        int least = ButtonDrawer.getInstance().getWidth() > 240 ? 75 : 60;
        assertEquals(least, map.zoomLevel);
        // Below 100 the scale equals the zoom level.
        assertEquals(least, map.scale);
        wheel(play, 160, 200, 5);
        assertEquals(100, map.scale);
    }

    @Test
    public void aTapOnTheHeaderPressesTheRightSoftKey() throws Exception {
        // The map marks its header as a touch area for key 22, the right soft key, which shows メニュー.
        Play play = newGame("header", 0);
        play.play("tap 160 12\nwait 500\nshot menu");
        app.screen.FacilityPanel menu = (app.screen.FacilityPanel) top();
        assertEquals(2, menu.code);
        // The map under the menu takes no taps: the same place leaves the menu open.
        play.play("tap 160 12\nwait 500");
        // It is the same panel object, not a reopened one.
        assertEquals(menu, top());
    }
}
