/*
 * Boots the application and runs its game loop. The constructor makes the instance the current
 * scene. mainLoop pushes the boot form, loads the softkey and text tables from packed resource
 * record 1 into LocaleStrings, then steps the loop until it is empty. The static currentScene and
 * exitCountdown are shared by setScene and the loop, which clears the scene once it has stayed in
 * state 0 or 3 long enough. A throwable that escapes the loop is added to the saved state when a
 * game record exists, and it can start an error scene.
 */
package net.pelratra.android.cruise_en;

import android.os.Bundle;

import app.game.GameScreen;
import screen.ErrorScene;
import app.screen.GameLoop;

import ralrarex.android.base64.RecordStore;
import ralrarex.android.core.BaseGameLoop;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.PackedResources;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameLoopException;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.Stateful;

public class Main extends IApplication {

    /**
     * Scene that mainLoop watches. It becomes null once the exit countdown runs out, and that also
     * stops further countdown checks.
     */
    public static Stateful currentScene;

    /**
     * Loop steps left before a scene in state 0 or 3 is dropped. Because the test post-decrements,
     * the value 20 set by setScene allows 21 such steps, and the last of them sees 0.
     */
    public static int exitCountdown;

    public static void setScene(Stateful scene) {
        GameScreen gs = GameScreen.getInstance();
        ScreenManager sm = ScreenManager.getInstance();
        currentScene = scene;

        exitCountdown = 20;

        if (currentScene == null) {
            // With no scene the level is 51 times the setting value, so state.ints[3] from 0 to 5
            // maps onto 0 to 255.
            sm.setLevel(0, 51 * gs.state.ints[3]);
        } else {
            // Any non-null scene sets level 0 to zero.
            sm.setLevel(0, 0);
        }
    }

    /**
     * コンストラクタ
     *
     */
    public Main() {
        super();
        // Makes the application itself the scene that mainLoop checks for states 0 and 3.
        setScene(this);
    }

    @Override
    public final BaseGameLoop getGameLoop() {
        return GameLoop.getInstance();
    }

    @Override
    public final void shutdown() {
        GameLoop.getInstance().stop();
    }

    /**
     * 初期化
     *
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void mainLoop() {
        final GameScreen gs = GameScreen.getInstance();
        final InputManager im = InputManager.getInstance();
        im.setBackgroundColor(Canvas.rgb(51, 0, 255));

        final GameLoop loop = GameLoop.getInstance();

        im.setApplication(this);
        // The boot form is on the loop before the text tables load, but it has not stepped while
        // LocaleStrings is being filled.
        loop.push(gs.bootForm);
        
      //テキスト読込
        PackedResources pack = null;
		try {
			// Any failure while loading is swallowed below and leaves the LocaleStrings tables
			// unset. The finally block releases the pack only if it was opened.
			pack = new PackedResources(RecordStore.load(1,0));
			// Each line of softkey.txt becomes one row of tab-separated cells. A missing file
			// gives null and leaves the table unset.
			String[] softkeys =StringUtil.readLines(pack, "softkey.txt", false);
			if(softkeys!=null){
				String[][] softkeyRows = new String[softkeys.length][];
				for(int i=0;i<softkeyRows.length;++i){
					softkeyRows[i]= StringUtil.split(softkeys[i], "\t", false, false, false);
				}
				LocaleStrings.setTable(softkeyRows);
			}



			String[] texts = StringUtil.readLines(pack, "text.txt", false);
			if(texts!=null){
				String[][] textRows = new String[texts.length][];
				for(int i=0;i<textRows.length;++i) {
					// Literal backslash-n pairs become real newlines before the row is split on
					// tabs, so a cell can hold several lines.
					texts[i]= StringUtil.replace(texts[i], "\\n", "\n");
					textRows[i] = StringUtil.split(texts[i], "\t", false, false, false);
				}
				LocaleStrings.setLengthTable(textRows);
			}


		} catch (Exception e) {
		} finally {
			if(pack!=null) {
				pack.release();
			}

		}

        try {
        	while (loop.size() > 0) {
        		try {
        			// The speed is read before each step and written back after it, so a change
        			// made inside step does not carry over to the next step.
        			int speed = loop.getSpeed();
        			loop.step();
        			loop.setSpeed(speed);
        		} catch (final GameLoopException e) { }
        			// This check runs after every step, including a step whose GameLoopException
        			// was swallowed.
        			if(currentScene!=null) {
        				if(currentScene.getState()==3 || currentScene.getState()==0) {
        					if(exitCountdown--<=0) {
        						setScene(null);
        					}
        				}
        			}

        	}
        } catch (Throwable e) {
        	 boolean restart;
            if (gs.gameRecord == null) {
                final MessageBox msgbox = new MessageBox(0, "ｴﾗｰ");
                msgbox.setMessage("エラーが発生しました。");
                msgbox.show();
                // Restart only if key bit 0x800 is set when the state is read right after the box
                // is shown.
                restart = ((im.getKeyState() & 0x800) != 0);
            } else {
                String info = "";
                for (int i = 0; i < loop.size(); i++) {
                    info += loop.getScene(i) + "\n";
                }
                // Appends the throwable and the scenes still on the loop, one per line, to
                // strings[10]. It then keeps only the last 1024 chars, so the saved text stays
                // bounded. A failing save is ignored.
                gs.state.strings[10] += e.toString() + ":" + info;
                if (gs.state.strings[10].length() > 1024) {
                    gs.state.strings[10] = gs.state.strings[10].substring(gs.state.strings[10].length() - 1024);
                }
                try {
                    gs.saveGame();
                } catch (final Exception ex) { }

                final MessageBox msgbox = new MessageBox(0, "ｴﾗｰ");
                msgbox.setMessage("エラーが発生しました。");
                msgbox.show();
                restart = ((im.getKeyState() & 0x800) != 0);
            }
            if (restart) {
                // The old scenes are cleared and only ErrorScene runs, with every exception from
                // step ignored until the loop is empty.
                loop.clear();
                loop.push(new ErrorScene(e));
                while (loop.size() > 0) {
                    try {
                        loop.step();
                    } catch (final Exception ex) { }
                }
            }
        }
        getState();
    }
}
