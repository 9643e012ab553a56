/*
 * Builds small one-layer maps in memory from text rows and checks routing, reachability, and
 * placing and removing a multi-cell tile on them. The tests of saving and loading, deck growth and
 * a guest's round trip use g.maps[0], the ship of the new game GameData loads. Paths come back
 * from findPathWithFlag as a grid of PathNodes. route follows the parent links from the node
 * flagged as goal back to the start.
 */
package game.unit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.game.GameScreen;
import app.model.GameData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Routing, placing and saving on TileMaps, with the tables and the new game the game itself loads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileMapRulesTest {
  /** 108 hull wall, 27 floor: a wall stands between (2,4) and (5,4). */
  private static final String[] ROOM = {
      ". . . . . . . .",
      ". 108 108 108 108 108 108 .",
      ". 108 27 27 27 27 108 .",
      ". 108 27 108 108 27 108 .",
      ". 108 27 27 108 27 108 .",
      ". 108 108 108 108 108 108 .",
      ". . . . . . . ."};

  private GameScreen g;

  @Before
  public void setUp() throws Exception {
    // Every test gets a freshly loaded game, since several of them change g.maps[0] or
    // g.mapActors.
    g = GameData.load();
  }

  /** A one-layer map in the .mab format loadFromBytes reads; a cell is "." or a chips.txt kind. */
  private static TileMap map(String... rows) {
    // The bytes are 1, the column count, the row count, then one entry per cell row by row. An
    // entry is 0 for an empty cell, or 1 followed by the three bytes 0, kind, 0. ROOM gives 1, 8,
    // 7, then 56 entries.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(1);
    out.write(rows[0].split(" +").length);
    // write(int) keeps only the low 8 bits, so these maps stay below 256 columns and rows.
    out.write(rows.length);
    for (String row : rows) {
      for (String cell : row.split(" +")) {
        out.write(cell.equals(".") ? 0 : 1);
        if (!cell.equals(".")) out.write(new byte[] {0, (byte) Integer.parseInt(cell), 0}, 0, 3);
      }
    }
    TileMap m = new TileMap(0);
    m.loadFromBytes(out.toByteArray());
    return m;
  }

  /** The steps to the goal findPathWithFlag marked (flag 8), followed back as BattleUnit.walkTo does; null for none. */
  private static Vector<PathNode> route(PathNode[][] nodes) {
    for (PathNode[] row : nodes) {
      for (PathNode goal : row) {
        if ((goal.flags & 8) == 0) continue;
        Vector<PathNode> cells = new Vector<PathNode>();
        // The walk stops at the node whose parentCol is -1. Inserting at index 0 puts the steps in
        // walking order, from the first step to the goal, without the start cell.
        for (; goal.parentCol != -1; goal = nodes[goal.parentRow][goal.parentCol]) cells.insertElementAt(goal, 0);
        return cells;
      }
    }
    // No node carries flag 8 when no route was found.
    return null;
  }

  @Test
  public void pathGoesAroundAWallOverTheFloor() {
    TileMap m = map(ROOM);
    // Arguments run column then row: from (2,4) to (5,4). In ROOM, row 4 is walled at column 4 and
    // row 3 at columns 3 and 4, so the way leads up column 2, along row 2 and down column 5.
    Vector<PathNode> path = route(m.findPathWithFlag(0, 2, 4, 5, 4, -1, false));
    assertNotNull(path);
    int col = 2, row = 4;
    boolean overTheWall = false;
    for (PathNode n : path) {
      // Every step moves exactly one cell sideways or up or down, and only onto floor (27).
      assertEquals(1, Math.abs(n.col - col) + Math.abs(n.row - row));
      assertEquals(27, m.layers[0].tiles[n.row][n.col].getTypeId());
      col = n.col;
      row = n.row;
      overTheWall |= row == 2;
    }
    assertTrue(overTheWall);
    assertEquals(5, col);
    // The route may end beside the goal row rather than on it, but it must reach column 5.
    assertTrue(Math.abs(row - 4) <= 1);
  }

  @Test
  public void pathIntoASealedCornerIsRefused() {
    String[] sealed = ROOM.clone();
    // A wall at column 4 of row 2 cuts the top corridor, so columns 2 and 3 no longer connect to
    // column 5.
    sealed[2] = ". 108 27 27 108 27 108 .";
    TileMap m = map(sealed);
    assertNull(route(m.findPathWithFlag(0, 2, 4, 5, 4, -1, false)));
    PathNode[][] reach = m.reachableNodes(0, 2, 4);
    // reachableNodes is indexed row then column, and Integer.MAX_VALUE marks a cell that cannot be
    // reached. Here that is floor (5,3) on the far side, while floor (3,2) on the start side is
    // still reachable.
    assertEquals(Integer.MAX_VALUE, reach[3][5].cost);
    assertTrue(reach[2][3].cost < Integer.MAX_VALUE);
  }

  @Test
  public void placingAndRemovingACabinUpdatesTheTilesItCovers() {
    // A 2 by 2 floor at rows and columns 2 to 3, walled all round.
    TileMap m = map(". . . . . .", ". 108 108 108 108 .", ". 108 27 27 108 .", ". 108 27 27 108 .", ". 108 108 108 108 .", ". . . . . .");
    Unit[][] tiles = m.layers[0].tiles;
    // Kind 2 placed at (3,3) covers rows and columns 2 to 3, and its own tile is the cell at
    // [3][3].
    MapUnit cabin = m.placeTile(2, 0, 3, 3, true).getTile();
    assertTrue(m.sprites.contains(cabin));
    assertSame(tiles[3][3], cabin.tile);
    for (int y = 2; y <= 3; y++) {
      for (int x = 2; x <= 3; x++) {
        assertSame(cabin, tiles[y][x].getTile());
        assertEquals(2, tiles[y][x].getTypeId());
      }
    }
    assertNull(tiles[3][4].getTile());
    // Deleting through any covered cell, here [2][2], removes the whole cabin and gives every cell
    // back its floor kind.
    m.deleteTile(tiles[2][2], true);
    assertTrue(m.sprites.isEmpty());
    for (int y = 2; y <= 3; y++) {
      for (int x = 2; x <= 3; x++) {
        assertNull(tiles[y][x].getTile());
        assertEquals(27, tiles[y][x].getTypeId());
      }
    }
  }

  @Test
  public void shipMapSurvivesSaveAndLoad() throws Exception {
    TileMap ship = g.maps[0];
    byte[] saved = save(ship);
    TileMap loaded = new TileMap(0);
    loaded.load(new ByteArrayInputStream(saved));
    loaded.flushPending();
    // Saving the reloaded map must give the first save byte for byte.
    assertArrayEquals(saved, save(loaded));
    assertEquals(ship.sprites.size(), loaded.sprites.size());
    MapUnit cabin = (MapUnit) ship.spritesByType[2].elementAt(0);
    // The same cell of the reloaded map, found by the cabin's layer, row and column.
    Unit there = loaded.layers[cabin.tile.layer].tiles[cabin.tile.row][cabin.tile.column];
    assertEquals(2, there.getTile().type.kind);
  }

  private static byte[] save(TileMap m) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    m.save(out);
    return out.toByteArray();
  }

  /** The deck grows as in the voyage's state 7: rows go in at the start row, gangways above it move down with the spawns. */
  @Test
  public void shipDeckGrowsAroundItsStartRow() {
    TileMap ship = g.maps[0];
    StageGrid deck = ship.layers[ship.getDefaultLayer()];
    int last = deck.tiles[0].length - 1;
    // Each regionData entry e names a deck cell by column e[2] and row e[3].
    for (int[] e : ship.regionData) ship.refreshTile(deck.tiles[e[3]][e[2]]); // passages taken in, as in state 5
    ship.insertLayer(); // no start tile (110) on the deck: startRow 0
    assertEquals(6, ship.layers.length);
    // Gangway kinds 20 and 21 stand in the last column, at rows 10 and 12.
    assertEquals(20, deck.tiles[10][last].getTypeId());
    assertEquals(21, deck.tiles[12][last].getTypeId());
    ship.placeTileWithMode(110, deck.stageIndex, 3, deck.tiles.length - 2, true, 0); // a start tile below the gangways
    // Two rows go in at the start row, so both gangways move down by 2: 10 to 12 and 12 to 14.
    deck.insertRows(2, true);
    assertEquals(20, deck.tiles[12][last].getTypeId());
    assertEquals(21, deck.tiles[14][last].getTypeId());
    // The spawn entry moves with them, to row 14.
    assertEquals(14, ship.spawnTable[1][2]);
  }

  @Test
  public void walkingGuestSurvivesWriteToAndReadFrom() throws Exception {
    TileMap ship = g.maps[0];
    MapUnit cabin = (MapUnit) ship.spritesByType[2].elementAt(0);
    BattleUnit guest = g.addEntity(ship, 1, 0);
    guest.floor = cabin.tile.layer;
    guest.setPosition(GameScreen.cellScreenX(6, 10) + 22, GameScreen.cellScreenY(6, 10) + 11, 1);
    guest.target = cabin;
    guest.moveTo(5, cabin.tile.column, cabin.tile.row);
    // The pixel position given by cellScreenX and cellScreenY puts the guest on the ship before
    // moveTo routes it to the cabin's cell.
    assertTrue(guest.actions.size() > 2); // a routed walk, not the straight fallback of one step
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    guest.writeTo(out);

    BattleUnit back = new BattleUnit(null);
    // g.mapActors is replaced by a list holding only back before readFrom and restoreLinks run.
    // The test then checks that map and target come back as the very same ship and cabin objects.
    g.mapActors = new Vector();
    g.mapActors.addElement(back);
    back.readFrom(new ByteArrayInputStream(out.toByteArray()));
    back.restoreLinks();
    ByteArrayOutputStream again = new ByteArrayOutputStream();
    back.writeTo(again);
    // A second writeTo after the round trip must repeat the first one exactly.
    assertArrayEquals(out.toByteArray(), again.toByteArray());
    assertSame(ship, back.map);
    assertSame(cabin, back.target);
    assertEquals(guest.actions.size(), back.actions.size());
  }
}
