/*
 * Singleton scene loop that paces frames to 1000 / speed milliseconds and processes input events
 * while it waits. Each tick counts frames per second and steps an input flush phase before passing
 * on to the base tick. On each scene change it remembers the last scene type and panel sub-states.
 * A panel re-entered with a new sub-state gets a short delay, and one reached from type 2 gets its
 * start time reset.
 */
package app.screen;

import app.game.GameScreen;
import ralrarex.android.event.EventQueue;
import ralrarex.android.scene.Scene;
import ralrarex.android.scene.SceneLoop;
import ralrarex.android.ui.InputManager;

public final class GameLoop extends SceneLoop {

    private static GameLoop instance = null;
    private long lastFrameTime = System.currentTimeMillis();
    private int speed = 21;
    private int framesPerSecond = 1;
    private int framesThisSecond;
    private long lastSecond;
    public int frameCount;
    private int lastState = -1;
    private int lastSubStateAux = -1;
    private int lastSubState;
    private boolean paused;
    private int remainingMs;
    private int phase;

    protected GameLoop() {
    }

    public static GameLoop getInstance() {
        if (instance == null) {
            instance = new GameLoop();
        }
        return instance;
    }

    /**
     * Stored as n + 1, so getSpeed returns n and the frame divisor is never zero when n is zero or
     * more. The default of 21 gives 1000 / 21 = 47 ms per frame.
     */
    public final void setSpeed(int n) {
        speed = n + 1;
    }

    @Override
    public final void start() {
        super.start();
    }

    @Override
    protected final void changeScene() {
        super.changeScene();
        Scene scene = getCurrentScene();
        // Scenes of type 4 are cast to FacilityPanel, so every type-4 scene must be one.
        if (scene.getType() == 4) {
            FacilityPanel panel = (FacilityPanel) scene;
            // Returning to the same panel type, with subStateAux 0 both times but a different
            // subState, sets a delay of 5.
            if (scene.getType() == lastState && panel.subStateAux == 0 && panel.subStateAux == lastSubStateAux
                    && panel.subState != lastSubState) {
                panel.delay = 5;
            }
            if (lastState == 2 && panel.subStateAux == 0) {
                panel.startTime = System.currentTimeMillis();
            }
            lastSubStateAux = panel.subStateAux;
            lastSubState = panel.subState;
        }
        lastState = scene.getType();
    }

    @Override
    protected final void tick() {
        GameScreen.getInstance();
        //1フレームの目標時間(ms)
        int frameIntervalMs = 1000 / speed;

        if (!paused) {
            try {
                EventQueue im = InputManager.getInstance().getEventQueue();
                // Waits until the frame interval has passed, handling input events meanwhile. Any
                // exception ends the wait silently.
                while (System.currentTimeMillis() - lastFrameTime < frameIntervalMs) {
                    Thread.sleep(0);
                    im.process();
                }
            } catch (Exception e) {
            }
        }

        lastFrameTime = System.currentTimeMillis();

        long diffMs = System.currentTimeMillis() - lastFrameTime;
        if (diffMs < 0) {
            diffMs = frameIntervalMs;
        }

        // perform FPS counting
        if (System.currentTimeMillis() - lastSecond >= 1000) {
            this.framesPerSecond = this.framesThisSecond;
            if (this.framesPerSecond <= 0) {
                this.framesPerSecond = 1;
            }
            this.framesThisSecond = 0;
            this.lastSecond = System.currentTimeMillis();
        } else {
            this.framesThisSecond++;
        }

        // Phase 1 flushes input once and moves to phase 2. Phase 2 counts remainingMs down and
        // flushes again when it reaches zero, returning to phase 0.
        if (this.phase == 1) {
            InputManager.flush();
            this.phase = 2;
        } else if (this.phase == 2) {
            this.remainingMs -= diffMs;
            if (this.remainingMs <= 0) {
                InputManager.flush();
                this.phase = 0;
                this.remainingMs = 0;
            }
        }
        frameCount = (frameCount + 1) % Integer.MAX_VALUE;
        super.tick();
    }

    public final int getSpeed() {
        return speed - 1;
    }
}
