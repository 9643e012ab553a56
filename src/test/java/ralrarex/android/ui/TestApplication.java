package ralrarex.android.ui;

import android.content.res.AssetManager;

import ralrarex.android.core.BaseGameLoop;
import ralrarex.android.scene.SceneLoop;

/** A small application that hosts the framework in tests; the test steps its loop itself. */
public class TestApplication extends IApplication {
  /**
   * This is static so a test can swap in its own loop before the activity is built.
   */
  public static SceneLoop loop = new SceneLoop();
  public static AssetManager assets;

  @Override
  public BaseGameLoop getGameLoop() {
    return loop;
  }

  @Override
  public void shutdown() {
    loop.stop();
  }

  @Override
  protected void mainLoop() {
  }

  @Override
  public AssetManager getAssets() {
    // With no override, the application's own assets are used.
    return assets != null ? assets : super.getAssets();
  }
}
