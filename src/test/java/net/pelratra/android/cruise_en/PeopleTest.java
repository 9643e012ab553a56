package net.pelratra.android.cruise_en;

import static net.pelratra.android.cruise_en.TitleSteps.clock;
import static net.pelratra.android.cruise_en.TitleSteps.newGame;
import static net.pelratra.android.cruise_en.TitleSteps.playUntil;
import static net.pelratra.android.cruise_en.TitleSteps.roomPrompt;
import static net.pelratra.android.cruise_en.TitleSteps.screenOfMap;
import static net.pelratra.android.cruise_en.TitleSteps.tapCell;
import static net.pelratra.android.cruise_en.TitleSteps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.game.GameScreen;
import app.model.Facility;
import app.screen.FacilityPanel;
import app.screen.GameLoop;
import app.screen.MapView;
import game.unit.BattleUnit;
import game.unit.MapUnit;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/** The people and rooms of the ship: tracking a guest and their info, a facility's info, a room for a guest or the inspector, recruits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleTest {
    @After
    public void stopTheGame() throws Exception {
        TitleSteps.stopCurrent();
    }

    /** The first guest walking on the ship, once one has boarded (they come aboard from the port by themselves). */
    static BattleUnit guestOnBoard(Play play) throws Exception {
        GameScreen gs = GameScreen.getInstance();
        Vector guests = gs.maps[0].effectsByLayer[1];
        // Double speed while they come.
        gs.gameRecord.ints[11] = 1;
        // At most 60 × 500 ms = 30 s of play. If nobody has boarded by then, elementAt(0) throws
        // and fails the test.
        for (int i = 0; i < 60 && !(guests.size() > 0 && ((BattleUnit) guests.elementAt(0)).visible); i++) {
            play.idle(500);
        }
        // Normal speed is restored before returning, whether or not a guest came.
        gs.gameRecord.ints[11] = 0;
        return (BattleUnit) guests.elementAt(0);
    }

    static void tapPerson(Play play, BattleUnit person) throws Exception {
        // The tap is lifted by the unit's lift and 17 pixels more above its map position.
        int[] p = screenOfMap(person.posX, person.posY - person.lift() - 17);
        play.play("tap " + p[0] + " " + p[1] + "\nwait 500");
    }

    static void waitForQuality(Play play) throws Exception {
        // Waits up to 40 × 500 ms = 20 s and does not fail by itself; the caller's assertion on
        // the prompt does.
        for (int i = 0; i < 40 && roomPrompt().indexOf("\u54c1\u8cea") < 0; i++) {
            play.idle(500);
        }
    }

    /** Offers the writer's invitation (a guest who comes by car and needs a room) and invests in it through the main menu. */
    static void invest(Play play, Facility guest) throws Exception {
        guest.setState(1);
        // The third offer (the other two are offered from the start).
        TitleSteps.invest(play, 2);
    }

    @Test
    public void tapAGuestToTrackThemAndAgainForTheirInfo() throws Exception {
        Play play = newGame("track", 0);
        GameScreen gs = GameScreen.getInstance();
        MapView map = gs.mapView;
        BattleUnit guest = guestOnBoard(play);
        tapPerson(play, guest);
        play.shot("tracking");
        assertSame(guest, map.selectedUnit);
        assertTrue(map.hasTarget);
        // The tracking hint comes once.
        assertTrue((gs.gameRecord.ints[6] & 0x400) != 0);
        assertTrue(top() instanceof FacilityPanel);

        play.play("key OK\nwait 1000\nshot followed");
        assertEquals(0, map.mode);
        assertSame(guest, map.selectedUnit);
        // The view follows the guest: the cursor stands over them.
        assertTrue(Math.abs(gs.gameRecord.ints[4] - (int) guest.posX) <= 4);

        tapPerson(play, guest);
        play.shot("info");
        FacilityPanel info = (FacilityPanel) top();
        assertEquals(20, info.code);
        assertSame(guest, info.unit);
        assertSame(guest.getCharacter(), info.profile);
    }

    @Test
    public void tapAFacilityForItsInfo() throws Exception {
        Play play = newGame("facility", 0);
        GameScreen gs = GameScreen.getInstance();
        MapUnit shop = (MapUnit) gs.maps[0].spritesByType[40].firstElement();
        tapCell(play, shop.tile);
        play.play("wait 500\nshot shop");
        FacilityPanel info = (FacilityPanel) top();
        assertEquals(16, info.code);
        assertSame(shop, info.tile.tile);
    }

    @Test
    public void aFloorTileShowsItsKindInsteadOfARoom() throws Exception {
        // Floors and corridors (category 1) open the info panel too, though no room stands on them.
        Play play = newGame("floorinfo", 0);
        GameScreen gs = GameScreen.getInstance();
        game.unit.Unit floor = null;
        game.unit.Unit[][] cells = gs.maps[0].layers[gs.gameRecord.ints[37]].tiles;
        for (int row = 0; row < cells.length && floor == null; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                game.unit.Unit cell = cells[row][col];
                // p is computed only for non-null cells, and the && order below tests null before
                // p is read.
                int[] p = cell == null ? null : screenOfMap(cell.pixelX + 22, cell.pixelY + 11);
                // Only cells with no room on them, of category 1 and well inside the screen are
                // taken, so the tap lands on the map and clear of the bars.
                if (cell != null && cell.tile == null && cell.getKind() == 1 && p[0] > 40 && p[0] < 280 && p[1] > 80 && p[1] < 280) {
                    floor = cell;
                    // The break leaves only the column loop; the row loop stops on floor != null.
                    break;
                }
            }
        }
        tapCell(play, floor);
        play.play("wait 500\nshot floor");
        FacilityPanel info = (FacilityPanel) top();
        assertEquals(16, info.code);
        assertEquals(floor.getKind(), info.tile.getKind());
        play.play("key OK\nwait 500");
        assertSame(gs.mapView, top());
    }

    @Test
    public void anInvitedGuestGetsTheRoomChosenByHand() throws Exception {
        // The view is dragged down first so that the cabin shows while the map asks for a room.
        Play play = newGame("guest", 0);
        play.play("drag 160 100 160 200\nwait 1500");
        GameScreen gs = GameScreen.getInstance();
        MapView map = gs.mapView;
        Facility writer = gs.investments[2];
        long money = gs.gameRecord.longs[0];
        invest(play, writer);
        // Mode 7 is the map asking for a room, with its own label on the second soft key.
        assertEquals(7, map.mode);
        assertEquals(GameScreen.labels[3], map.softLabels[1]);

        MapUnit cabin = gs.maps[0].getGroupSprites(0)[0];
        tapCell(play, cabin.tiles[0][0]);
        waitForQuality(play);
        play.shot("quality");
        assertTrue(roomPrompt(), roomPrompt().indexOf(String.valueOf(cabin.rating)) >= 0);

        play.play("key OK\nwait 1000\nshot booked");
        // attachedIndex holds the kind of the guest the cabin is booked for.
        assertEquals(writer.kind, cabin.attachedIndex);
        assertEquals(2, writer.state);
        assertEquals(money - writer.value, gs.gameRecord.longs[0]);
        assertEquals(0, map.mode);
        // The choice stood on the loop over the map; it is gone and the map goes on.
        assertEquals(1, GameLoop.getInstance().size());
        assertSame(map, top());

        // When its days are up a car brings the writer at 10:00; set down at the quay, he goes
        // aboard into the cabin booked for him.
        writer.spawnCount = writer.timer;
        // 10:00 is 36000 s, so the clock is set 100 s before the car comes.
        clock(gs, 35900);
        // (A guest who boarded this morning may be in the cabin already.)
        int kind = gs.characters[writer.unlockLevel].kind;
        // A one-element array lets the lambda store the match, since locals it captures must be
        // effectively final.
        BattleUnit[] him = new BattleUnit[1];
        playUntil(play, "the writer in his cabin", () -> {
            for (Object o : cabin.linked.toArray()) {
                BattleUnit u = (BattleUnit) o;
                // A matching unit is kept once found. State 5 on ship map 0 means he is aboard in
                // the cabin.
                him[0] = u.characterId == kind && u.map == gs.maps[0] && u.state == 5 ? u : him[0];
            }
            return him[0] != null;
        }, 60000);
        assertEquals(writer.kind, him[0].owner);
    }

    @Test
    public void aBookedRoomIsRefusedToTheNextGuest() throws Exception {
        Play play = newGame("booked", 0);
        play.play("drag 160 100 160 200\nwait 1500");
        GameScreen gs = GameScreen.getInstance();
        MapView map = gs.mapView;
        MapUnit cabin = gs.maps[0].getGroupSprites(0)[0];
        // Booking the cabin for kind 0 beforehand makes it taken for the writer.
        cabin.attachedIndex = 0;
        invest(play, gs.investments[2]);
        tapCell(play, cabin.tiles[0][0]);
        play.play("wait 1000\nkey OK\nwait 500\nshot refused");
        assertTrue(top() instanceof FacilityPanel);
        assertEquals(0, cabin.attachedIndex);
        play.play("key OK\nwait 500");
        // After the refusal the map is still in mode 7, asking for another room.
        assertEquals(7, map.mode);
    }

    @Test
    public void theInspectorLeavesTheRoomToTheShip() throws Exception {
        Play play = newGame("inspector-choice", 0);
        GameScreen gs = GameScreen.getInstance();
        MapView map = gs.mapView;
        // The inspector comes by car as event 199 brings him; with a standing of 10 or more he leaves
        // the choice of his room to the ship (お任せ). The map is asked as BattleUnit asks it once he is
        // set down at the quay (AwardTest plays that walk).
        gs.startDialog(gs.characters[GameScreen.baseIndex + 1]);
        Vector riders = gs.maps[1].effectsByLayer[1];
        BattleUnit inspector = (BattleUnit) riders.lastElement();
        // Only the standing of the current phase counts toward the 10 he needs.
        gs.awardRanks[gs.phase] = 10;
        map.selectUnit(inspector);
        play.play("wait 500\nshot asked");
        assertEquals(7, map.mode);
        assertEquals(GameScreen.labels[21], map.softLabels[1]);

        // BACK, the お任せ choice, lets the ship pick the room, and it takes the first cabin.
        play.play("key BACK\nwait 1000\nshot chosen");
        MapUnit cabin = gs.maps[0].getGroupSprites(0)[0];
        assertSame(cabin, inspector.target);
        assertEquals(0, map.mode);
        assertEquals(1, GameLoop.getInstance().size());
    }

    @Test
    public void recruitsJoinInMay() throws Exception {
        Play play = newGame("recruits", 0);
        GameScreen gs = GameScreen.getInstance();
        // A new game starts in April; event 101 brings the recruits from May.
        gs.gameRecord.ints[1] = 4;
        play.play("wait 1500\nshot recruits");
        FacilityPanel recruits = (FacilityPanel) top();
        assertEquals(29, recruits.code);
        assertNotNull(recruits.ids);
        for (int i = 0; i < recruits.ids.length; i++) {
            // Every recruit on the panel is of side 1.
            assertEquals(1, gs.characters[recruits.ids[i]].side);
        }
        play.play("key OK\nwait 500");
        assertTrue(top() != recruits);
    }
    @Test
    public void aSceneStandingTwiceIsTakenOffOnceAndReleasedWhenGone() {
        // The map stands on the loop a second time while it asks for a room (mode 7).
        final int[] calls = new int[2];
        ralrarex.android.scene.Scene scene = new ralrarex.android.scene.Scene(2) {
            @Override
            public void draw(ralrarex.android.ui.Canvas g) {
                calls[0]++;
            }

            @Override
            public boolean release() {
                calls[1]++;
                return true;
            }
        };
        ralrarex.android.scene.SceneLoop loop = new ralrarex.android.scene.SceneLoop();
        loop.push(scene);
        ralrarex.android.scene.Scene panel = new ralrarex.android.scene.Scene(4) {
        };
        loop.push(panel);
        loop.push(scene);
        // The started flag is forced through reflection so the loop treats each scene as started
        // when drawing and removing.
        for (int i = 0; i < loop.size(); i++) {
            try {
                java.lang.reflect.Field started = ralrarex.android.scene.Scene.class.getDeclaredField("started");
                started.setAccessible(true);
                started.set(loop.getScene(i), true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        // Drawn once, at its topmost place.
        loop.draw(null);
        assertEquals(1, calls[0]);
        // remove takes off only the topmost occurrence: the panel becomes current and release is
        // not called while the scene still stands beneath it.
        loop.remove(scene);
        assertEquals(2, loop.size());
        assertSame(panel, loop.getCurrentScene());
        assertEquals(0, calls[1]);
        loop.remove(panel);
        // release runs only when the last occurrence is removed.
        loop.remove(scene);
        assertEquals(0, loop.size());
        assertEquals(1, calls[1]);
    }
}
