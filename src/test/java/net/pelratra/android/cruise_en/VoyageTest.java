package net.pelratra.android.cruise_en;

import static net.pelratra.android.cruise_en.TitleSteps.changed;
import static net.pelratra.android.cruise_en.TitleSteps.newGame;
import static net.pelratra.android.cruise_en.TitleSteps.stop;
import static net.pelratra.android.cruise_en.TitleSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.game.GameScreen;

import game.unit.BattleUnit;
import game.unit.MapUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The voyage: at a port the guests at the gate take the free cabins and go aboard
 * by the gangway, those told to leave go ashore and out of the town's way; after 16:00 the ship
 * sails and at 5:00 of the next day it makes for the next port of the route, where the purser
 * opens his desk at the gate. The clock is set through the game's own members to reach those
 * hours; the ship's distance is set to skip the miles at sea. Double speed (gameRecord.ints[11]) runs
 * the map two frames an update.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoyageTest {
    /** Sets the clock: day slot (6 hours each) and ticks (4 a second) into it. */
    static void clock(GameScreen gs, int slot, int ticks) {
        gs.gameRecord.ints[3] = ticks;
        gs.gameRecord.ints[2] = slot;
    }

    @Test
    public void guestsBoardIntoTheFreeCabinAndLeaveAtTheHomePort() throws Exception {
        Play play = newGame("board", 0);
        GameScreen gs = GameScreen.getInstance();
        // Double speed shortens the waits below.
        gs.gameRecord.ints[11] = 1;
        // 6:00 at Yokohama, the home port: the guests of the new game walk to the gate.
        clock(gs, 1, 0);
        MapUnit cabin = gs.maps[0].getGroupSprites(0)[0];
        assertEquals(0, cabin.linked.size());
        until(play, "a guest in the cabin", () -> cabin.linked.size() > 0
                && ((BattleUnit) cabin.linked.firstElement()).map == gs.maps[0] && ((BattleUnit) cabin.linked.firstElement()).state == 5, 40000);
        play.shot("aboard");
        BattleUnit guest = (BattleUnit) cabin.linked.firstElement();
        assertSame(cabin, guest.target);
        assertTrue(gs.maps[0].effectsByLayer[1].contains(guest));
        assertFalse(gs.maps[1].effects.contains(guest));
        assertEquals(1, gs.gameRecord.ints[69]);
        // The other guest of the new game found no free cabin and waits at the gate.
        until(play, "the other guest at the gate", () -> gs.maps[1].effectsByLayer[1].size() == 1
                && ((BattleUnit) gs.maps[1].effectsByLayer[1].firstElement()).state == 5, 20000);
        BattleUnit other = (BattleUnit) gs.maps[1].effectsByLayer[1].firstElement();
        assertNull(other.target);

        // After a night on board, 8:00 at the home port tells the guest to leave.
        guest.level = 1;
        // 28000 ticks are 7000 s into the 6:00 slot, which is 7:56:40, so 8:00 comes within the
        // wait.
        clock(gs, 1, 28000);
        until(play, "the guest ashore", () -> guest.map == gs.maps[1], 40000);
        // The view on the quay by the gangways.
        gs.mapView.setCursor(300, 260);
        play.idle(300);
        play.shot("ashore");
        assertTrue(guest.hasFlag(128));
        assertNull(guest.target);
        assertFalse(cabin.linked.contains(guest));
        until(play, "the guest gone", () -> !gs.mapActors.contains(guest), 30000);
        assertFalse(gs.maps[1].effects.contains(guest));
        // The cabin it left went to the guest at the gate.
        assertSame(cabin, other.target);
        stop(play);
    }

    @Test
    public void shipSailsAfterFourAndCallsAtTheNextPortInTheMorning() throws Exception {
        Play play = newGame("sail", 0);
        GameScreen gs = GameScreen.getInstance();
        gs.gameRecord.ints[11] = 1;
        assertEquals(3, gs.gameRecord.ints[45]);
        assertEquals(0, gs.gameRecord.ints[42]);
        Bitmap yokohama = play.screen();
        play.shot("yokohama");

        // 15:50: nobody is leaving, the ship closes the gate at 16:00 and sails.
        clock(gs, 2, 55200);
        until(play, "the ship sailing", () -> gs.gameRecord.ints[45] == 6, 40000);
        play.shot("sailing");
        // The purser went aboard; those without a cabin were sent home (state 14).
        assertEquals(0, gs.maps[1].effectsByLayer[0].size());
        Object[] quay = gs.maps[1].effectsByLayer[1].toArray();
        for (int i = 0; i < quay.length; i++) {
            assertEquals(14, ((BattleUnit) quay[i]).state);
        }
        gs.gameRecord.ints[43] = -760;
        until(play, "the open sea", () -> gs.gameRecord.ints[45] == 0, 20000);
        play.idle(300);
        // At sea there is no port map, and ints[42] is -1.
        assertNull(gs.maps[1]);
        assertEquals(-1, gs.gameRecord.ints[42]);
        // The voyage's progress (the bottom bar's icon) runs from the departure to 5:00; a cruise
        // can leave in the morning: an hour after an 8:00 departure it is under a tenth.
        gs.gameRecord.ints[52] = 8 * 3600;
        // 43200 ticks are 10800 s into the 6:00 slot, which is 9:00, an hour after the 8:00
        // departure.
        clock(gs, 1, 4 * 3 * 3600);
        int progress = gs.getDayProgress();
        assertTrue("progress " + progress, progress > 0 && progress < 100);

        // 4:58 of the next day: at 5:00 the ship makes for Kobe, the next port of the route.
        clock(gs, 0, 71800);
        until(play, "Kobe in sight", () -> gs.gameRecord.ints[45] == 1, 20000);
        assertEquals(1, gs.gameRecord.ints[42]);
        assertNotNull(gs.maps[1]);
        gs.gameRecord.ints[43] = 4;
        until(play, "the ship at the quay", () -> gs.gameRecord.ints[45] == 3, 20000);
        play.idle(1500);
        play.shot("kobe");
        // The purser has come ashore to his desk beside the boarding gate.
        BattleUnit purser = (BattleUnit) gs.maps[1].effectsByLayer[0].firstElement();
        assertTrue(purser.state == 12 || purser.state == 6);
        assertFalse(gs.maps[0].effects.contains(purser));
        assertTrue(gs.maps[1].effectsByLayer[1].size() > 0);
        // The bottom bar names the port.
        assertNotEquals(0, changed(yokohama, play.screen(), 0, 325, 320, 355));
        stop(play);
    }
}
