package net.pelratra.android.cruise_en;

import static net.pelratra.android.cruise_en.TitleSteps.clock;
import static net.pelratra.android.cruise_en.TitleSteps.cursorTo;
import static net.pelratra.android.cruise_en.TitleSteps.newGame;
import static net.pelratra.android.cruise_en.TitleSteps.playUntil;
import static net.pelratra.android.cruise_en.TitleSteps.readMessages;
import static net.pelratra.android.cruise_en.TitleSteps.roomPrompt;
import static net.pelratra.android.cruise_en.TitleSteps.stop;
import static net.pelratra.android.cruise_en.TitleSteps.tapCell;
import static net.pelratra.android.cruise_en.TitleSteps.top;
import static net.pelratra.android.cruise_en.TitleSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.game.GameScreen;
import app.screen.FacilityPanel;
import app.screen.MapView;
import game.unit.BattleUnit;
import game.unit.MapUnit;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/**
 * The inspectors and the money guests bring: an inspector set down at the quay is given his room
 * (mode 7) and boards; his stay is judged when he leaves, ranks his award, pays its prize and
 * comes back as his report, and the awards' standings are the clear points of the high scores; a
 * guest who leaves the ship pays for the cabin. Dates, nights and the quality of a cabin are set
 * through the game's own members to reach each moment quickly; the game's code runs the rest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AwardTest {
    /** The inspector on the quay or on the ship, or null. */
    static BattleUnit inspector(GameScreen gs, int id) {
        // Maps 0 and 1 are the ship and the quay; a map not loaded yet counts as having no guests.
        for (int m = 0; m < 2; m++) {
            Vector guests = gs.maps[m] == null ? new Vector() : gs.maps[m].effectsByLayer[1];
            for (int i = 0; i < guests.size(); i++) {
                if (((BattleUnit) guests.elementAt(i)).characterId == id) {
                    return (BattleUnit) guests.elementAt(i);
                }
            }
        }
        return null;
    }

    /**
     * The map asks for the inspector's room (mode 7) once the guide has set him down; the cabin
     * chosen is his, he goes aboard and into it. The cabin is in view (the map dragged) while it asks.
     */
    static BattleUnit roomForTheInspector(Play play, int id) throws Exception {
        GameScreen gs = GameScreen.getInstance();
        MapView map = gs.mapView;
        playUntil(play, "the room choice", () -> map.mode == 7, 60000);
        // A second's idle lets the map finish showing the prompt before the cabin is tapped.
        play.idle(1000);
        BattleUnit inspector = inspector(gs, id);
        assertSame(inspector, map.assigningUnit);
        // The first cabin of group 0 is the one chosen.
        MapUnit cabin = gs.maps[0].getGroupSprites(0)[0];
        tapCell(play, cabin.tiles[0][0]);
        until(play, "the cabin's quality", () -> roomPrompt().indexOf("\u54c1\u8cea") >= 0, 20000);
        // OK is pressed only after the prompt has turned to the cabin, so it chooses that cabin.
        play.play("key OK\nwait 500");
        assertSame(cabin, inspector.target);
        assertEquals(0, map.mode);
        // He is settled when he is on the ship map in state 5 with no actions left.
        playUntil(play, "the inspector in his cabin", () -> inspector.map == gs.maps[0] && inspector.state == 5 && inspector.actions.size() == 0,
                60000);
        return inspector;
    }

    @Test
    public void theInspectorSetDownAtTheQuayIsGivenHisRoomAndBoards() throws Exception {
        Play play = newGame("inspector", 0);
        try {
            GameScreen gs = GameScreen.getInstance();
            MapView map = gs.mapView;
            play.play("drag 160 100 160 200\nwait 1000");
            // October (the story events of the months before come first): at 9:10 event 199 sends
            // the facility inspector to the quay with the guide.
            gs.gameRecord.ints[1] = 9;
            // Six seconds with the messages read let the earlier months' story events finish
            // before the clock is moved.
            for (int i = 0; i < 6; i++) {
                play.idle(1000);
                readMessages(play);
            }
            // The clock is in seconds of the day: 32800 is 9:06:40, 200 seconds before the 9:10
            // event.
            clock(gs, 32800);
            playUntil(play, "the room choice", () -> map.mode == 7, 60000);
            play.idle(1000);
            play.shot("asked");
            assertEquals("\u5be9\u67fb\u54e1\u304c\u6cca\u307e\u308b\u90e8\u5c4b\u3092\u9078\u3073\u307e\u3057\u3087\u3046", roomPrompt());
            BattleUnit inspector = map.assigningUnit;
            // This inspector is baseIndex + 1; the award inspector in the next test is baseIndex.
            assertEquals(GameScreen.baseIndex + 1, inspector.characterId);
            assertSame(gs.maps[1], inspector.map);
            assertTrue(gs.hasEventRun(161));
            // No room chosen: he still waits on the quay, the map asking.
            play.idle(1000);
            assertEquals(7, map.mode);
            assertSame(gs.maps[1], inspector.map);

            BattleUnit boarded = roomForTheInspector(play, GameScreen.baseIndex + 1);
            play.shot("aboard");
            assertSame(inspector, boarded);
            assertTrue(gs.maps[0].getGroupSprites(0)[0].linked.contains(inspector));
            assertTrue(gs.hasEventRun(193));
        } finally {
            stop(play);
        }
    }

    @Test
    public void theCabinInspectorsJudgementRanksHisAwardPaysItsPrizeAndReachesTheClearPoints() throws Exception {
        Play play = newGame("award", 0);
        try {
            GameScreen gs = GameScreen.getInstance();
            play.play("drag 160 100 160 200\nwait 1000");
            // After the first inspector (event 199), each April and October at 9:10 brings event
            // 200 and the choice of the award whose inspector comes (panel 53). A new game is in April.
            gs.eventCounts[199] = 1;
            clock(gs, 32800);
            until(play, "the awards to choose from", () -> top() instanceof FacilityPanel && ((FacilityPanel) top()).code == 53, 20000);
            play.shot("awards");
            cursorTo(play, gs.awards[0].name);
            play.play("key OK\nwait 300");
            BattleUnit inspector = roomForTheInspector(play, GameScreen.baseIndex);
            MapUnit cabin = inspector.target;

            // A night aboard; at noon the inspector leaves the cabin for the shore.
            long prizes = gs.cellCounters[1][0][5];
            inspector.level = 1;
            // 43080 is 11:58, two minutes before noon.
            clock(gs, 43080);
            // ints[72] stays -1 until the judgement, which stores the month the report arrives in.
            playUntil(play, "the judgement", () -> gs.gameRecord.ints[72] != -1, 20000);
            play.shot("judged");
            // The cabin's quality in points of the cabin award (at most 1500 of the 2000 of its
            // inspector): rank 1 for up to 200 points, rank 2 up to 400.
            int points = cabin.rating * 1500 / 100;
            // Rank 2 is everything above 200 points.
            int rank = points <= 99 ? 0 : points <= 200 ? 1 : 2;
            assertEquals(rank, gs.awardRanks[0]);
            assertEquals(prizes + GameScreen.levelCosts[rank], gs.cellCounters[1][0][5]);
            // The clear points are the rank's reward times 10000.
            assertEquals(GameScreen.rankRewards[rank][0] * 10000, gs.getTotalCostScaled());
            // The rank's reward must be above zero, so the end-of-game check below compares a real
            // score.
            assertTrue(gs.getTotalCostScaled() > 0);

            // His report comes with the next month's first port call (5:10): panel 50.
            gs.gameRecord.ints[1] = gs.gameRecord.ints[72];
            play.idle(1000);
            readMessages(play);
            // 18500 is 5:08:20, just before the 5:10 port call.
            clock(gs, 18500);
            playUntil(play, "the report", () -> top() instanceof FacilityPanel && ((FacilityPanel) top()).code == 50, 30000);
            play.shot("report");
            FacilityPanel report = (FacilityPanel) top();
            String text = (String) TitleSteps.field(FacilityPanel.class, report, "text");
            assertTrue(text, text.indexOf(cabin.label) >= 0);
            assertTrue(text, text.indexOf(String.valueOf(points)) >= 0);
            assertEquals(1, gs.costs[0]);
            readMessages(play);

            // The last day of March of year 15 ends the game: its clear points are the record.
            gs.gameRecord.ints[0] = 15;
            // gameRecord.ints[0] is the year; month 2 (March) of year 15 is the last.
            gs.gameRecord.ints[1] = 2;
            // 86300 is 23:58:20, 100 seconds before the day ends.
            clock(gs, 86300);
            until(play, "the end", () -> top() instanceof FacilityPanel && ((FacilityPanel) top()).code == 11, 20000);
            play.shot("end");
            assertEquals(gs.getTotalCostScaled(), gs.getBestClearPoints());
        } finally {
            stop(play);
        }
    }

    @Test
    public void aGuestLeavingTheShipPaysForTheCabin() throws Exception {
        Play play = newGame("fare", 0);
        try {
            GameScreen gs = GameScreen.getInstance();
            // The first guests come aboard from the quay in the morning.
            clock(gs, 32400);
            Vector guests = gs.maps[0].effectsByLayer[1];
            playUntil(play, "a guest in a cabin", () -> {
                for (int i = 0; i < guests.size(); i++) {
                    BattleUnit g = (BattleUnit) guests.elementAt(i);
                    if (g.target != null && g.state == 5 && g.actions.size() == 0) {
                        return true;
                    }
                }
                return false;
            }, 60000);
            BattleUnit guest = null;
            // If several guests qualify, the last one in the list is taken.
            for (int i = 0; i < guests.size(); i++) {
                BattleUnit g = (BattleUnit) guests.elementAt(i);
                if (g.target != null && g.state == 5) {
                    guest = g;
                }
            }
            MapUnit cabin = guest.target;
            int price = cabin.getPrice(guest.getCharacter());
            long money = gs.gameRecord.longs[0];
            // The price is checked in three places: the money, this counter and the cabin's own
            // total.
            long fares = gs.cellCounters[0][0][1];
            // A night aboard; at 8:00 at the port a guest who boarded away from home leaves.
            guest.level = 1;
            guest.visitorType = 1;
            // 28700 is 7:58:20, 100 seconds before 8:00.
            clock(gs, 28700);
            // guest is reassigned above, so the lambda needs this copy that is never reassigned.
            BattleUnit leaving = guest;
            playUntil(play, "the guest going ashore", () -> leaving.target == null, 20000);
            play.shot("ashore");
            assertEquals(money + price, gs.gameRecord.longs[0]);
            assertEquals(fares + price, gs.cellCounters[0][0][1]);
            assertEquals(price, cabin.earnedTotal);
            // cabin.hits is indexed by month, and its entries are int arrays whose element 0 is
            // the guest's id.
            assertEquals(guest.characterId, ((int[]) cabin.hits[gs.gameRecord.ints[1]].firstElement())[0]);
        } finally {
            stop(play);
        }
    }
}
