package app.model;

import app.game.GameScreen;
import app.screen.BootForm;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

import ralrarex.android.base64.RecordStore;
import ralrarex.android.io.PackedResources;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.TestApplication;

/** The GameScreen singleton after the game's own loading: BootForm's loader (stage 1) and a new game. */
public final class GameData {
  private GameData() {
  }

  /** The rows of a table in the packed xls.dat, read as BootForm reads them. */
  public static String[] rows(String table) throws Exception {
    // Every call reads record 0 of slot 1 and unpacks it again, so callers that need several rows
    // should keep the array.
    return StringUtil.readLines(new PackedResources(RecordStore.forSlot(1).read(0)), table, false);
  }

  /** The columns of row i of a table. */
  public static String[] columns(String table, int i) throws Exception {
    // A limit of -1 keeps trailing empty columns, so "a\t\t" gives three columns, not one. Column
    // indexes past blank cells stay in place.
    return rows(table)[i].split("\t", -1);
  }

  public static GameScreen load() throws Exception {
    // The activity is set up before the GameScreen singleton is fetched and filled.
    Robolectric.buildActivity(TestApplication.class).setup();
    GameScreen g = GameScreen.getInstance();
    g.initGameData();
    // BootForm.init's fields, then its loader thread's stage 1 (tables and sprite banks) run here
    BootForm boot = new BootForm();
    set(boot, "gameScreen", g);
    set(boot, "inputManager", InputManager.getInstance());
    set(boot, "stage", 1);
    boot.run();
    // The loader reaches stage 4 only on success. Any other stage rethrows the error it recorded.
    if (!get(boot, "stage").equals(4)) throw (Exception) get(boot, "lastError");
    // Stage 0 starts the new game that the tests check against.
    g.loadStage(0, "test", 0);
    return g;
  }

  private static void set(BootForm boot, String name, Object value) throws Exception {
    // getDeclaredField finds only fields declared on BootForm itself, not inherited ones.
    Field f = BootForm.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(boot, value);
  }

  private static Object get(BootForm boot, String name) throws Exception {
    Field f = BootForm.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(boot);
  }
}
