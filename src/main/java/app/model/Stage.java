/*
 * Parses one tab-separated row into a stage: its name, one int table per map layer, a terrain
 * table and a script table. The GameScreen instance is cached statically by the first stage built.
 */
package app.model;

import app.game.GameScreen;
import ralrarex.android.io.StringUtil;

public final class Stage extends FlaggedRecord {

    public String name;
    public int[][][] mapTiles;
    public int[][] terrainIds;
    public int[][] script;
    public static GameScreen gameData;

    public Stage(int dataKind, String data) {
        if (gameData == null) {
            gameData = GameScreen.getInstance();
        }
        kind = dataKind;

        String[] x = StringUtil.split(data, "\t");
        int xc = 0;
        name = x[xc++];
        // Layers are separated by "@", so "a@b" gives two layers and a column with no "@" gives
        // one.
        String[] layerTables = StringUtil.split(x[xc++], "@");
        mapTiles = new int[layerTables.length][][];
        for (int i = 0; i < mapTiles.length; i++) {
            mapTiles[i] = GameScreen.parseIntTable(layerTables[i]);
        }
        terrainIds = Requirement.parseTable(x[xc++]);
        script = Requirement.parseTable(x[xc++]);
    }
}
