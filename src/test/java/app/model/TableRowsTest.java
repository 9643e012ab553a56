/*
 * Each test compares one sample row of a table with the record the loaded game built from it. The
 * expected values come from the raw tab-separated columns, read again straight from the packed
 * tables through GameData. Numeric columns go through i and list columns through text before the
 * comparison. The sample row differs by table: first, second, third, fourth or next-to-last. Some
 * tables are matched by row order (characters, items, investments, excursions, facilityBonuses,
 * awards); others put the record in the slot that column 0 names.
 */
package app.model;

import static org.junit.Assert.assertEquals;

import app.game.GameScreen;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A row of each table the game loads lands in the fields its columns name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableRowsTest {
  private GameScreen g;

  @Before
  public void setUp() throws Exception {
    // Runs the game's own loading before every test: the GameScreen singleton is filled again by
    // initGameData, BootForm's stage 1 and a new game.
    g = GameData.load();
  }

  private static int i(String column) {
    // parseInt throws on an empty column, so a test that passes an empty column to i fails rather
    // than comparing against 0.
    return Integer.parseInt(column);
  }

  /** A list column as the table writes it: "1,2" for {1, 2}, "1,2&3" for {{1, 2}, {3}}. */
  private static String text(int[]... rows) {
    // Arrays.toString gives "[1, 2]"; the regex strips the brackets and spaces, leaving "1,2", and
    // rows after the first are joined with "&". For example, text({1, 2}, {3}) gives "1,2&3", and
    // no rows give "".
    String s = "";
    // An empty first row leaves s empty, so the row after it gets no "&" in front: ({}, {3}) gives
    // "3".
    for (int[] row : rows) s += (s.isEmpty() ? "" : "&") + Arrays.toString(row).replaceAll("[\\[\\] ]", "");
    return s;
  }

  @Test
  public void charasRowBecomesAUnit() throws Exception {
    String[] c = GameData.columns("charas.txt", 0);
    // Row 0 of charas.txt is expected in characters[0], and a character's kind is 0.
    Unit u = g.characters[0];
    assertEquals(0, u.kind);
    assertEquals(c[0], u.name);
    assertEquals(i(c[1]), u.homePort);
    assertEquals(i(c[2]), u.level);
    assertEquals(i(c[7]), u.weaponId);
    assertEquals(i(c[18]), u.hpRate);
    assertEquals(i(c[25]), u.flags);
  }

  @Test
  public void chipsRowBecomesTheUnitDefOfItsKind() throws Exception {
    String[] c = GameData.columns("chips.txt", 2);
    // The slot is the kind in column 0, not the row index 2.
    UnitDef d = g.tileKinds[i(c[0])];
    assertEquals(c[1], d.name);
    assertEquals(i(c[3]), d.price);
    assertEquals(i(c[12]), d.width);
    assertEquals(i(c[13]), d.height);
    // Parts are the "&"-separated pieces of column 14. The empty case is checked apart because
    // "".split("&") gives one piece, not zero.
    assertEquals(c[14].isEmpty() ? 0 : c[14].split("&").length, d.patternParts.length);
    // Column 23 counts levels from 0, so "4" gives maxLevel 5.
    assertEquals(i(c[23]) + 1, d.maxLevel);
    // The count is per covered cell: column 24 of "1" on a 2 by 2 kind gives (1 + 1) * 2 * 2 = 8.
    assertEquals((i(c[24]) + 1) * d.width * d.height, d.maxCount);
    assertEquals(c[38], text(d.cityCosts));
    assertEquals(i(c[47]), d.flags);
  }

  @Test
  public void countriesRowBecomesATrait() throws Exception {
    String[] c = GameData.columns("countries.txt", 1);
    Trait t = g.ports[i(c[0])];
    assertEquals(c[1], t.name);
    assertEquals(i(c[2]), t.baseCost);
    assertEquals(i(c[4]), t.rarity);
    assertEquals(c[12], text(t.slotIds));
    assertEquals(c[14], t.description);
    assertEquals(i(c[15]), t.flags);
  }

  @Test
  public void itemsRowBecomesAnItem() throws Exception {
    String[] c = GameData.columns("items.txt", 2);
    Item u = g.items[2];
    assertEquals(c[0], u.name);
    assertEquals(i(c[1]), u.category);
    assertEquals(i(c[2]), u.cost);
    assertEquals(c[6], text(u.skillIds));
    assertEquals(i(c[12]), u.facilityKind);
    assertEquals(i(c[17]), u.rarity);
    assertEquals(i(c[22]), u.flags);
  }

  @Test
  public void investsRowBecomesAFacility() throws Exception {
    String[] c = GameData.columns("invests.txt", 0);
    Facility f = g.investments[0];
    assertEquals(c[0], f.name);
    assertEquals(i(c[5]), f.type);
    // Column 6 is in days and lifespan in seconds: "3" gives 3 * 86400 = 259200.
    assertEquals(i(c[6]) * 24 * 60 * 60, f.lifespan);
    assertEquals(c[14], text(f.inputRates));
    assertEquals(c[19], f.description);
    // An empty column 21 means no message. Otherwise the message is column 20, a "-1" field, then
    // column 21 with each '|' turned into a tab: "A" and "x|y" give "A\t-1\tx\ty".
    assertEquals(c[21].isEmpty() ? null : c[20] + "\t-1\t" + c[21].replace('|', '\t'), f.messageOne);
    assertEquals(i(c[30]), f.flags);
  }

  @Test
  public void eventsRowBecomesTheRequirementOfItsKind() throws Exception {
    String[] rows = GameData.rows("events.txt");
    // The next-to-last row is taken, and its record lies at the kind its column 0 names.
    String[] c = rows[rows.length - 2].split("\t", -1);
    Requirement r = g.events[i(c[0])];
    assertEquals(c[1], r.label);
    assertEquals(i(c[2]), r.type);
    assertEquals(c[3], text(r.needs));
    assertEquals(c[4], text(r.script));
  }

  @Test
  public void excursionEventsRowBecomesATrigger() throws Exception {
    String[] c = GameData.columns("excursionEvents.txt", 1);
    Trigger t = g.excursions[1];
    assertEquals(c[0], t.name);
    assertEquals(i(c[1]), t.port);
    // Built like Facility.messageOne, but with no empty case.
    assertEquals(c[6] + "\t-1\t" + c[7].replace('|', '\t'), t.message);
    assertEquals(i(c[8]), t.flags);
  }

  @Test
  public void bonusRowBecomesACard() throws Exception {
    String[] c = GameData.columns("bonus.txt", 0);
    Card card = g.facilityBonuses[0];
    assertEquals(c[0], card.title);
    assertEquals(i(c[1]), card.cardKind);
    assertEquals(c[2], text(card.costs));
    assertEquals(i(c[3]), card.rarity);
    assertEquals(c[6], text(card.slots));
    assertEquals(i(c[12]), card.flags);
  }

  @Test
  public void rankingRowBecomesAStage() throws Exception {
    String[] c = GameData.columns("ranking.txt", 3);
    Stage s = g.awards[3];
    // An award's kind is its index in ranking.txt, here 3.
    assertEquals(3, s.kind);
    assertEquals(c[0], s.name);
    // Map tiles are the "@"-separated pieces of column 1; the empty case is checked apart for the
    // same reason as patternParts.
    assertEquals(c[1].isEmpty() ? 0 : c[1].split("@").length, s.mapTiles.length);
    assertEquals(c[2], text(s.terrainIds));
  }

  @Test
  public void areasCategoryAndAffinitiesRowsBecomeTheirRecords() throws Exception {
    String[] c = GameData.columns("areas.txt", 0);
    // Sea areas sit at the index column 0 gives; categories and guest types sit at their row
    // index.
    assertEquals(c[1], g.seaAreas[i(c[0])].text);
    assertEquals(i(c[2]), g.seaAreas[i(c[0])].amount);
    c = GameData.columns("category.txt", 0);
    assertEquals(c[0], g.itemCategories[0].name);
    assertEquals(i(c[1]), g.itemCategories[0].code);
    c = GameData.columns("affinities.txt", 1);
    assertEquals(c[0], g.guestTypes[1].name);
    assertEquals(i(c[2]), g.guestTypes[1].cost);
  }
}
