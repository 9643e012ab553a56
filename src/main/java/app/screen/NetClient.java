package app.screen;

import app.game.GameScreen;
import java.io.IOException;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.MessageBox;

/**
 * Title scene, started when loading has ended: continue a saved game, start a new one in one of
 * the two save slots, or see the high scores. Its menus are FacilityPanel lists; the back key on
 * the first one ends the game. A new game asks for the ship's name first; its ｷｬﾝｾﾙ shows the slots
 * again.
 */
public final class NetClient extends BaseScene {

    private FacilityPanel menu;
    // 0 the first menu, 1 the slot to continue, 2 the slot to start in.
    private int step;

    public NetClient() {
        super(1);
    }

    // A slot's summary (ship name, year/month, funds) from its later save, manual or automatic.
    private String slot(int v) {
        int auto = gameData.state.ints[8 + v] > gameData.state.ints[6 + v] ? 4 : 0;
        int date = gameData.state.ints[6 + v + auto / 2];
        if (date == -1) {
            return GameScreen.systemStrings[0];
        }
        return gameData.state.strings[2 + v + auto] + " " + date / 10000 + "/" + (date / 100 % 100 + 1) + " "
                + formatYen(Long.parseLong(gameData.state.strings[4 + v + auto]));
    }

    @Override
    public final boolean update() throws IOException, InterruptedException {
        super.update();
        if (menu != null) {
            int r = menu.result;
            menu = null;
            String name = null;
            if (r < 0) {
                if (step == 0) {
                    return false;
                }
                step = 0;
            } else if (step == 0) {
                if (r == 2) {
                    frameLoop.push(new RankForm());
                    return true;
                }
                step = r + 1;
            } else if (step == 1 ? !slot(r).equals(GameScreen.systemStrings[0])
                    : (name = new MessageBox(1, "\u8239\u540d").input(gameData.state.strings[2 + r])) != null) {
                if (step == 1) {
                    gameData.loadStage(r, gameData.state.ints[8 + r] > gameData.state.ints[6 + r]);
                } else {
                    gameData.loadStage(r, name, 0);
                }
                frameLoop.start(gameData.mapView);
                return true;
            }
        }
        menu = FacilityPanel.list(step == 0 ? new String[] { "\u3064\u3065\u304d\u304b\u3089", "\u306f\u3058\u3081\u304b\u3089", "\uff8a\uff72\uff7d\uff7a\uff71" }
                : new String[] { slot(0), slot(1) });
        frameLoop.push(menu);
        return true;
    }

    @Override
    public final void draw(Canvas g) {
        super.draw(g);
        g.setColor(Canvas.rgb(51, 0, 255));
        g.fillRect(0, 0, frameLoop.getWidth(), frameLoop.getHeight());
    }

    @Override
    public final String toString() {
        return "NetClient:" + step;
    }
}
