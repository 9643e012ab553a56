package net.pelratra.android.cruise_en;

import static net.pelratra.android.cruise_en.TitleSteps.field;
import static net.pelratra.android.cruise_en.TitleSteps.menu;
import static net.pelratra.android.cruise_en.TitleSteps.newGame;
import static net.pelratra.android.cruise_en.TitleSteps.panel;
import static net.pelratra.android.cruise_en.TitleSteps.screen;
import static net.pelratra.android.cruise_en.TitleSteps.stop;
import static net.pelratra.android.cruise_en.TitleSteps.tapCell;
import static net.pelratra.android.cruise_en.TitleSteps.top;
import static net.pelratra.android.cruise_en.TitleSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.game.GameScreen;
import app.screen.FacilityPanel;
import app.screen.MapView;
import game.unit.MapUnit;
import game.unit.Unit;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.io.LocaleStrings;

/**
 * Behind the licence check, on a new game's ship (main deck, floor 3): the build menu (メニュー →
 * 建築) and the map's modes it leads to: build one facility (1), through the floor above (8), lay
 * over an area (2), demolish (3) and relocate (4); then the rules they rest on. The cursor is put
 * on a tile as a player does with the pointer: a tap moves it there, a tap on it is 決定.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildTest {
    // Rows of the build menu for this game's data (the kinds on sale, then 撤去 and 配置替え).
    private static final int CABIN = 0, CORRIDOR = 1, STAIRS = 5, REMOVE = 6, RELOCATE = 7;

    @After
    public void stopTheGame() throws Exception {
        // @After runs even when a test fails midway, before its own stop(play) is reached.
        TitleSteps.stopCurrent();
    }

    private static GameScreen gs() {
        return GameScreen.getInstance();
    }

    private static MapView map() {
        return gs().mapView;
    }

    private static boolean inMode(int mode) {
        // The mode counts only while the map is the panel on top.
        return top() == map() && map().mode == mode;
    }

    private static Unit tile(int layer, int col, int row) {
        // Tiles are indexed [row][col].
        return gs().maps[0].layers[layer].tiles[row][col];
    }

    // A tap on a row of the list the panel on top has drawn (in its centred 240 layout).
    private static void tapRow(Play play, int row) throws Exception {
        Object panel = top();
        // The panel is a centred 240 layout: x 120 is its middle, and its top is (height - 240) /
        // 2. With a height of 360, rowTop 40 and rowHeight 20, row 2 is tapped at y 60 + 40 + 40 +
        // 7 = 147, seven pixels into the row.
        int[] p = screen(120, (app.game2.GameScreen.mainPanel.getHeight() - 240) / 2 + (int) field(FacilityPanel.class, panel, "rowTop")
                + (int) field(FacilityPanel.class, panel, "rowHeight") * row + 7);
        play.play("tap " + p[0] + " " + p[1]);
    }

    /** メニュー → 建築 → the row of the build menu. */
    private static void buildMenu(Play play, int row) throws Exception {
        menu(play);
        tapRow(play, 0);
        until(play, "the build menu", () -> panel(1), 5000);
        play.play("shot build-menu");
        tapRow(play, row);
    }

    private static void tapTile(Play play, int col, int row) throws Exception {
        // gameRecord.ints[37] is the floor in view: 3 is the main deck, 4 the floor above.
        tapCell(play, tile(gs().gameRecord.ints[37], col, row));
    }

    // The tile under the cursor is the map's cursorTile().
    private static boolean cursorOn(int col, int row) {
        try {
            // cursorTile is private, so it is reached by reflection.
            Method method = MapView.class.getDeclaredMethod("cursorTile");
            method.setAccessible(true);
            return method.invoke(map()) == tile(gs().gameRecord.ints[37], col, row);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap moves the cursor to the tile (unless it is there); a tap on the cursor is 決定. */
    private static void choose(Play play, int col, int row) throws Exception {
        // A tap away from the cursor only moves it, so a tile that is not under the cursor takes
        // two taps.
        if (!cursorOn(col, row)) {
            tapTile(play, col, row);
            until(play, "the cursor on " + col + "," + row, () -> cursorOn(col, row), 5000);
        }
        tapTile(play, col, row);
    }

    // Pixels of the cost's colour (cyan when it can be paid, red when not) in the right half of the bottom bar.
    private static int costPixels(Bitmap screen, boolean red) {
        int n = 0;
        for (int x = screen.getWidth() / 2; x < screen.getWidth(); x++) {
            // Rows 328-357 are the bottom bar in this screen layout; a change in layout moves the
            // cost out of this box.
            for (int y = 328; y < 358; y++) {
                int c = screen.getPixel(x, y);
                // Cyan is red below 80 with green and blue above 120; red is red above 110 with
                // green below 60.
                n += red ? Color.red(c) > 110 && Color.green(c) < 60 ? 1 : 0 : Color.red(c) < 80 && Color.green(c) > 120 && Color.blue(c) > 120 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void facilityIsBuiltFromTheBuildMenu() throws Exception {
        Play play = newGame("build", 0);
        long money = gs().gameRecord.longs[0];
        buildMenu(play, CABIN);
        until(play, "mode 1", () -> inMode(1), 5000);
        // A tap moves the cursor: the bar shows the address and the cost; a tap on it builds.
        tapTile(play, 10, 9);
        until(play, "the cursor", () -> cursorOn(10, 9), 5000);
        play.play("wait 200\nshot place");
        // More than 20 cyan pixels means the cost is drawn as payable.
        assertTrue(costPixels(play.screen(), false) > 20);
        tapTile(play, 10, 9);
        until(play, "the cabin", () -> tile(3, 10, 9).getTypeId() == 2, 5000);
        MapUnit cabin = tile(3, 10, 9).getTile();
        // Building charges the kind's price at once, while the cabin is still being built.
        assertEquals(money - gs().tileKinds[2].price, gs().gameRecord.longs[0]);
        assertTrue(cabin.isBuilding());
        play.play("wait 300\nshot building\nkey BACK");
        until(play, "mode 0", () -> inMode(0), 5000);
        until(play, "the cabin finished", () -> !cabin.isBuilding(), 20000);
        play.play("shot finished");
        stop(play);
    }

    @Test
    public void stairsAreBuiltThroughTheFloorAbove() throws Exception {
        Play play = newGame("stairs", 0);
        long money = gs().gameRecord.longs[0];
        buildMenu(play, STAIRS);
        until(play, "mode 1", () -> inMode(1), 5000);
        choose(play, 10, 9);
        // 決定 shows the floor above with the red frames of what the stairs cut through.
        until(play, "mode 8", () -> inMode(8), 5000);
        assertEquals(4, gs().gameRecord.ints[37]);
        play.play("wait 300\nshot red-frames");
        assertTrue(costPixels(play.screen(), false) > 20);
        int red = 0;
        Bitmap screen = play.screen();
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 40; y < 300; y++) {
                // Only pixels of exactly 0xFFC80000 count as frame pixels.
                red += screen.getPixel(x, y) == 0xFFC80000 ? 1 : 0;
            }
        }
        assertTrue("red frame pixels: " + red, red > 100);
        play.play("key OK");
        // Kind 116 is the stairs.
        until(play, "the stairs", () -> gs().maps[0].spritesByType[116].size() == 1, 5000);
        // The stairs belong to the main deck tile where 決定 was given.
        assertEquals(tile(3, 10, 9).getTile(), gs().maps[0].spritesByType[116].elementAt(0));
        assertEquals(money - gs().tileKinds[116].price, gs().gameRecord.longs[0]);
        until(play, "mode 0", () -> inMode(0), 5000);
        play.play("shot built");
        stop(play);
    }

    @Test
    public void corridorIsLaidOverAnArea() throws Exception {
        Play play = newGame("area", 0);
        long money = gs().gameRecord.longs[0];
        buildMenu(play, CORRIDOR);
        until(play, "mode 2", () -> inMode(2), 5000);
        // The first corner: 決定 turns the right soft key to 中止, which forgets the corner again.
        choose(play, 10, 9);
        // softLabels[1] shows labels[18] while a first corner is held and labels[3] otherwise.
        until(play, "the first corner", () -> GameScreen.labels[18].equals(map().softLabels[1]), 5000);
        play.play("shot first-corner\nkey BACK");
        until(play, "the corner forgotten", () -> GameScreen.labels[3].equals(map().softLabels[1]), 5000);
        assertTrue(inMode(2));
        choose(play, 10, 9);
        until(play, "the first corner", () -> GameScreen.labels[18].equals(map().softLabels[1]), 5000);
        // To the second corner: cols 8-10, rows 7-9; row 8 is corridor already, so six floors are laid.
        tapTile(play, 8, 7);
        until(play, "the cursor", () -> cursorOn(8, 7), 5000);
        play.play("wait 200\nshot area");
        assertTrue(costPixels(play.screen(), false) > 20);
        play.play("key OK");
        until(play, "the corridor", () -> gs().gameRecord.longs[0] != money, 5000);
        play.play("wait 300\nshot laid");
        // The 3x3 area holds 9 tiles; row 8 is already corridor, which leaves 6 paid at kind 25's
        // price.
        assertEquals(money - 6 * gs().tileKinds[25].price, gs().gameRecord.longs[0]);
        assertEquals(25, tile(3, 8, 7).getTypeId());
        assertEquals(25, tile(3, 10, 9).getTypeId());
        // Column 11 lies outside the area and stays floor.
        assertEquals(27, tile(3, 11, 9).getTypeId());
        stop(play);
    }

    @Test
    public void facilityIsDemolished() throws Exception {
        Play play = newGame("remove", 0);
        long money = gs().gameRecord.longs[0];
        buildMenu(play, REMOVE);
        until(play, "mode 3", () -> inMode(3), 5000);
        choose(play, 9, 5);
        // Kind 40 is the shop at column 9, row 5.
        until(play, "the shop removed", () -> gs().maps[0].spritesByType[40].size() == 0, 5000);
        play.play("wait 300\nshot removed");
        assertNotEquals(40, tile(3, 9, 5).getTypeId());
        // Demolition charges the kind's price; it does not refund it.
        assertEquals(money - gs().tileKinds[40].price, gs().gameRecord.longs[0]);
        stop(play);
    }

    @Test
    public void corridorAreaIsDemolishedAtItsCost() throws Exception {
        Play play = newGame("remove-area", 0);
        long money = gs().gameRecord.longs[0];
        buildMenu(play, REMOVE);
        until(play, "mode 3", () -> inMode(3), 5000);
        // A corridor is laid over an area, so 決定 on it takes the first corner; then to cols 8-10 of row 8.
        choose(play, 10, 8);
        // selectedColumn holds the first corner's column once 決定 takes it.
        until(play, "the first corner", () -> (int) field(MapView.class, map(), "selectedColumn") == 10, 5000);
        tapTile(play, 8, 8);
        until(play, "the cursor", () -> cursorOn(8, 8), 5000);
        play.play("wait 200\nshot remove-area");
        assertTrue(costPixels(play.screen(), false) > 20);
        play.play("key OK");
        until(play, "the corridor removed", () -> tile(3, 9, 8).getTypeId() != 25, 5000);
        assertNotEquals(25, tile(3, 8, 8).getTypeId());
        // Column 11 lies outside the area, so its corridor stays.
        assertEquals(25, tile(3, 11, 8).getTypeId());
        // Three corridor tiles at kind 25's price each.
        assertEquals(money - 3 * gs().tileKinds[25].price, gs().gameRecord.longs[0]);
        stop(play);
    }

    @Test
    public void roomIsRelocatedForAFlatCost() throws Exception {
        Play play = newGame("relocate", 0);
        long money = gs().gameRecord.longs[0];
        buildMenu(play, RELOCATE);
        until(play, "mode 4", () -> inMode(4), 5000);
        String name = tile(3, 9, 5).getTile().label;
        choose(play, 9, 5);
        play.play("wait 300\nshot picked");
        choose(play, 10, 3);
        until(play, "the shop moved", () -> tile(3, 10, 3).getTypeId() == 40, 5000);
        play.play("wait 300\nshot moved");
        assertNotEquals(40, tile(3, 9, 5).getTypeId());
        assertEquals(1, gs().maps[0].spritesByType[40].size());
        assertEquals(name, tile(3, 10, 3).getTile().label);
        // Relocation costs a flat 20000, whatever the kind.
        assertEquals(money - 20000, gs().gameRecord.longs[0]);
        stop(play);
    }

    // ---- rules ----

    @Test
    public void buildingIsRefusedWhenMoneyIsShort() throws Exception {
        Play play = newGame("money-short", 0);
        // 10000 has to stay below a cabin's price for the refusal to happen.
        gs().gameRecord.longs[0] = 10000;
        buildMenu(play, CABIN);
        until(play, "mode 1", () -> inMode(1), 5000);
        tapTile(play, 10, 9);
        until(play, "the cursor", () -> cursorOn(10, 9), 5000);
        // The cost is drawn red.
        play.play("wait 200\nshot red-cost");
        assertTrue(costPixels(play.screen(), true) > 20);
        tapTile(play, 10, 9);
        until(play, "the message", () -> panel(0), 5000);
        play.play("wait 300\nshot refused");
        assertEquals(LocaleStrings.localize("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"), field(FacilityPanel.class, top(), "text"));
        assertEquals(10000, gs().gameRecord.longs[0]);
        // Nothing is charged and the floor is untouched.
        assertEquals(27, tile(3, 10, 9).getTypeId());
        stop(play);
    }

    @Test
    public void wrongPlaceIsRefusedWithItsMessage() throws Exception {
        Play play = newGame("wrong-place", 0);
        long money = gs().gameRecord.longs[0];
        buildMenu(play, CABIN);
        until(play, "mode 1", () -> inMode(1), 5000);
        // The cursor starts by the hull wall: a cabin's 2x2 does not fit there (1).
        play.play("key OK");
        until(play, "the message", () -> panel(0), 5000);
        play.play("wait 300\nshot cannot-build");
        assertEquals(LocaleStrings.localize("\u305d\u3053\u306b\u306f\u5efa\u3066\u3089\u308c\u307e\u305b\u3093"), field(FacilityPanel.class, top(), "text"));
        // OK dismisses the message and returns to mode 1.
        play.play("key OK");
        until(play, "mode 1", () -> inMode(1), 5000);
        // Over the shop (7).
        choose(play, 9, 5);
        until(play, "the message", () -> panel(0), 5000);
        play.play("wait 300\nshot overlap");
        assertEquals(LocaleStrings.localize("\u65bd\u8a2d\u3068\u91cd\u306a\u3063\u3066\u3044\u307e\u3059"), field(FacilityPanel.class, top(), "text"));
        assertEquals(money, gs().gameRecord.longs[0]);
        // Kind 40 still stands at column 9, row 5, so the shop is untouched.
        assertEquals(40, tile(3, 9, 5).getTypeId());
        stop(play);
    }

    @Test
    public void stairsCannotBeMoved() throws Exception {
        Play play = newGame("stairs-stay", 0);
        buildMenu(play, STAIRS);
        until(play, "mode 1", () -> inMode(1), 5000);
        choose(play, 10, 9);
        until(play, "mode 8", () -> inMode(8), 5000);
        play.play("key OK");
        until(play, "mode 0", () -> inMode(0) && gs().maps[0].spritesByType[116].size() == 1, 5000);
        long money = gs().gameRecord.longs[0];
        MapUnit stairs = (MapUnit) gs().maps[0].spritesByType[116].elementAt(0);
        // Back on the main deck (階層: down one floor), then 配置替え on the stairs and elsewhere.
        play.play("key MENU");
        until(play, "mode 6", () -> inMode(6), 5000);
        // Mode 6 is the floor menu; DOWN then OK goes down one floor.
        play.play("key DOWN\nwait 200\nkey OK");
        until(play, "floor 3", () -> inMode(0) && gs().gameRecord.ints[37] == 3, 5000);
        buildMenu(play, RELOCATE);
        until(play, "mode 4", () -> inMode(4), 5000);
        // 決定 on the stairs (the middle of their 3x3) picks nothing up: no cost is shown.
        choose(play, 9, 8);
        play.play("wait 300\nshot on-stairs");
        // No cyan cost means nothing was picked up.
        assertEquals(0, costPixels(play.screen(), false));
        choose(play, 11, 9);
        play.play("wait 500\nshot elsewhere");
        // The stairs stay at (10, 9), and column 11 stays floor.
        assertEquals(stairs, tile(3, 10, 9).getTile());
        assertEquals(27, tile(3, 11, 9).getTypeId());
        assertEquals(money, gs().gameRecord.longs[0]);
        stop(play);
    }
}
