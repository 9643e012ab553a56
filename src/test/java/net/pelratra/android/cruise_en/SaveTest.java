/*
 * Tests saving and loading across separate starts. Each test starts a game through TitleSteps,
 * writes a save through the menu or waits for the autosave, then stops the activity. restart then
 * starts again without clearing stored data, and the title's つづきから loads the records back. The
 * tests share the GameScreen singleton and its static loadVariant, the RecordStore records kept in
 * the application's SharedPreferences, and TitleSteps.current, which the @After method stops when
 * a test fails before its own stop.
 */
package net.pelratra.android.cruise_en;

import static net.pelratra.android.cruise_en.TitleSteps.cursorTo;
import static net.pelratra.android.cruise_en.TitleSteps.fromTitle;
import static net.pelratra.android.cruise_en.TitleSteps.menu;
import static net.pelratra.android.cruise_en.TitleSteps.newGame;
import static net.pelratra.android.cruise_en.TitleSteps.onMap;
import static net.pelratra.android.cruise_en.TitleSteps.panel;
import static net.pelratra.android.cruise_en.TitleSteps.readMessages;
import static net.pelratra.android.cruise_en.TitleSteps.restart;
import static net.pelratra.android.cruise_en.TitleSteps.stop;
import static net.pelratra.android.cruise_en.TitleSteps.titleList;
import static net.pelratra.android.cruise_en.TitleSteps.top;
import static net.pelratra.android.cruise_en.TitleSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import app.game.GameScreen;
import app.screen.FacilityPanel;
import app.screen.GameLoop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ralrarex.android.base64.Base64Codec;
import ralrarex.android.base64.RecordStore;
import ralrarex.android.io.CorruptDataException;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.IApplication;

/**
 * Behind the licence check: save (メニュー → セーブ → はい) into the game's slot, the autosave at
 * the day's change, and つづきから on the title loading them back; slots keep their own game and a
 * record whose checksum does not match is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

    // メニュー → セーブ → はい, then the panel and the menu are closed.
    private static void save(Play play) throws Exception {
        // Captured before the menu opens, so the waits below read the state of this game.
        GameScreen gs = GameScreen.getInstance();
        menu(play);
        // cursorTo steps DOWN, wrapping past the last entry, until the cursor index equals that of
        // labels[7].
        cursorTo(play, GameScreen.labels[7]);
        play.play("key OK");
        // Panel 8 is the question whose text starts with the ship's name and a newline.
        until(play, "the save panel", () -> panel(8), 3000);
        String text = (String) TitleSteps.field(FacilityPanel.class, top(), "text");
        assertTrue(text, text.startsWith(TitleSteps.SHIP + "\n"));
        // MENU answers the question. The save has happened once the slot's word, state.ints[6 +
        // loadVariant], is no longer -1.
        play.play("shot ask\nkey MENU");
        until(play, "the save", () -> gs.state.ints[6 + GameScreen.loadVariant] != -1, 3000);
        // OK closes the notice and returns to the main menu (panel 2); BACK then closes the menu
        // to the map.
        play.play("shot saved\nkey OK");
        until(play, "the menu", () -> panel(2), 3000);
        play.play("key BACK");
        until(play, "the map", TitleSteps::onMap, 3000);
    }

    @After
    public void stopTheGame() throws Exception {
        // Does nothing when the test reached its own stop, because stop sets current to null.
        TitleSteps.stopCurrent();
    }

    @Test
    public void savedGameIsContinuedFromTheTitle() throws Exception {
        // A new game in slot 1; the money is set to a marker so the reload can be told from a
        // fresh game.
        Play play = newGame("save", 1);
        GameScreen gs = GameScreen.getInstance();
        gs.gameRecord.longs[0] = 123456L;
        save(play);
        assertEquals(1, GameScreen.loadVariant);
        assertTrue(RecordStore.load(0, 2).length > 0);
        // After the save, the marker money comes back as text in state.strings[5].
        assertEquals("123456", gs.state.strings[5]);
        // The saved date packs year and month as decimal digits. For example, 302 gives year 302 /
        // 10000 = 0 and month 302 / 100 % 100 = 3, matching the checks below.
        int date = gs.state.ints[7];
        assertNotEquals(-1, date);
        stop(play);

        // restart keeps the stored records, unlike title, which newGame uses.
        play = restart("continue");
        // つづきから and the second slot. The slot list's entries are read before the choice, and slot
        // 1's entry starts with the ship's name and a space.
        String[] slots = fromTitle(play, 0, 1);
        assertTrue(slots[1], slots[1].startsWith(TitleSteps.SHIP + " "));
        gs = GameScreen.getInstance();
        assertEquals(TitleSteps.SHIP, gs.gameRecord.strings[0]);
        play.play("wait 500\nshot map");
        assertEquals(1, GameScreen.loadVariant);
        assertEquals(123456L, gs.gameRecord.longs[0]);
        // The year and month come back from the packed date.
        assertEquals(date / 10000, gs.gameRecord.ints[0]);
        assertEquals(date / 100 % 100, gs.gameRecord.ints[1]);
        // The first inspector (flag 256: its home port is saved too) still has none, -1.
        assertEquals(-1, gs.characters[GameScreen.baseIndex].homePort);
        stop(play);
    }

    @Test
    public void dayChangeAutosavesAndContinueTakesTheNewerSave() throws Exception {
        // The autosave needs no menu step, so the game is left to run into the day change.
        Play play = newGame("autosave", 0);
        GameScreen gs = GameScreen.getInstance();
        // Just before midnight (the last quarter of the day, its ticks near 86400).
        int month = gs.gameRecord.ints[1];
        // TitleSteps.clock stores ticks as seconds % 21600 * 4, so 86000 ticks in slot 3 is 21500
        // seconds, 100 seconds before midnight.
        gs.gameRecord.ints[2] = 3;
        gs.gameRecord.ints[3] = 86000;
        // state.ints[8] stays -1 until the autosave writes its date.
        until(play, "the autosave", () -> gs.state.ints[8] != -1, 5000);
        assertTrue(RecordStore.load(0, 3).length > 0);
        // The autosave's packed date carries the next month and 00 in its last two digits.
        assertEquals(month + 1, gs.state.ints[8] / 100 % 100);
        assertEquals(0, gs.state.ints[8] % 100);
        String money = gs.state.strings[8];
        stop(play);

        play = restart("autocontinue");
        // つづきから and the first slot loads the game written at the day change, so month + 1 and the
        // saved money must come back.
        fromTitle(play, 0, 0);
        GameScreen loaded = GameScreen.getInstance();
        assertEquals(month + 1, loaded.gameRecord.ints[1]);
        assertEquals(money, String.valueOf(loaded.gameRecord.longs[0]));
        stop(play);
    }

    @Test
    public void eachSlotKeepsItsOwnGame() throws Exception {
        // Slot 0 is saved with 111111. The second start begins a new game in slot 1 and saves
        // 222222, and each slot is then loaded on its own start.
        Play play = newGame("slot1", 0);
        GameScreen.getInstance().gameRecord.longs[0] = 111111L;
        save(play);
        stop(play);

        play = restart("slot2");
        // fromTitle returns on the map before the opening message shows, so the wait and
        // readMessages follow by hand.
        fromTitle(play, 1, 1);
        GameScreen gs = GameScreen.getInstance();
        until(play, "the opening message", () -> !onMap(), 10000);
        readMessages(play);
        gs.gameRecord.longs[0] = 222222L;
        save(play);
        stop(play);

        play = restart("load1");
        fromTitle(play, 0, 0);
        // loadVariant follows the slot chosen on the title.
        assertEquals(0, GameScreen.loadVariant);
        assertEquals(111111L, GameScreen.getInstance().gameRecord.longs[0]);
        stop(play);

        play = restart("load2");
        fromTitle(play, 0, 1);
        assertEquals(1, GameScreen.loadVariant);
        assertEquals(222222L, GameScreen.getInstance().gameRecord.longs[0]);
        stop(play);
    }

    @Test
    public void recordWithAWrongChecksumIsNotLoaded() throws Exception {
        Play play = newGame("corrupt", 0);
        save(play);
        stop(play);

        // One byte of the stored checksum header changed.
        SharedPreferences prefs = IApplication.getInstance().getPreferences(Context.MODE_PRIVATE);
        // Record "0001" is stored as Base64 text. Byte 3 is decoded, XORed with 0x55 (which always
        // changes it), re-encoded and written with commit so that the next load reads the altered
        // bytes.
        byte[] stored = Base64Codec.decode(prefs.getString("0001", null));
        stored[3] ^= 0x55;
        prefs.edit().putString("0001", Base64Codec.encode(stored)).commit();
        try {
            // fail throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            RecordStore.load(0, 1);
            fail("a record with a wrong checksum was read");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof CorruptDataException);
        }

        play = restart("corrupt-title");
        fromTitleUntilRefused(play);
        play.play("wait 300\nshot refused");
        // Refused, the game shows an error dialog, and its map view never enters the scene stack.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        GameScreen gs = GameScreen.getInstance();
        for (int i = 0; i < GameLoop.getInstance().size(); i++) {
            assertTrue(GameLoop.getInstance().getScene(i) != gs.mapView);
        }
        stop(play);
    }

    // つづきから, the first slot: the game shows its error message instead of the map.
    private static void fromTitleUntilRefused(Play play) throws Exception {
        // Remembering the title menu lets titleList(menu) wait for a different scene, the slot
        // list, to come up.
        Scene menu = top();
        play.play("key OK");
        until(play, "the slot list", () -> titleList(menu), 5000);
        // OK on the cursor's first entry picks the first slot, the one whose record was altered.
        play.play("key OK");
        until(play, "the error message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
    }
}
