package ralrarex.android.ui;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import ralrarex.android.core.BaseGameLoop;

/**
 * The application, as a J2ME-style application over an Android Activity. onCreate shows the
 * screen's View and runs mainLoop on a thread of its own; when mainLoop returns the activity
 * finishes. The application's properties are the meta-data of the manifest (the application URL
 * is "MIDlet-Jar-URL"), and "microedition.platform" is the device model.
 */
public abstract class IApplication extends Activity implements Stateful {
   private static IApplication instance;
   private static Bundle properties;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private boolean foreground;
   private int defaultDisplayMode;

   protected IApplication() {
      // Set here so getInstance works while the game is built, before onCreate runs.
      instance = this;
   }

   public static IApplication getInstance() {
      return instance;
   }

   public abstract BaseGameLoop getGameLoop();

   /** Stops the game (the loop); mainLoop then comes to its end. */
   public abstract void shutdown();

   /** The game itself; it runs on its own thread. */
   protected abstract void mainLoop();

   /** Reads the application's properties. */
   public static void initialize() {
      // Read once and shared. The manifest may have no meta-data, and then an empty Bundle takes
      // its place, so every getString answers null.
      if (properties == null) {
         try {
            android.app.Application app = ActivityThread.currentApplication();
            properties = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
         } catch (PackageManager.NameNotFoundException e) {
         }
         if (properties == null) {
            properties = new Bundle();
         }
      }
   }

   public static String getProperty(String key) {
      // Answered before initialize, so no package lookup is needed.
      if (key.equals("microedition.platform")) {
         return Build.MODEL;
      }
      initialize();
      return properties.getString(key);
   }

   public static String getAppUrl() {
      return getProperty("MIDlet-Jar-URL");
   }

   // Main's constructor builds the game before the activity is attached to its window: until then
   // resources, assets and the display are the application's.
   @Override
   public Resources getResources() {
      return getBaseContext() == null ? ActivityThread.currentApplication().getResources() : super.getResources();
   }

   @Override
   public AssetManager getAssets() {
      return getBaseContext() == null ? ActivityThread.currentApplication().getAssets() : super.getAssets();
   }

   @Override
   public WindowManager getWindowManager() {
      // Before the activity is attached, its own window manager is null.
      return super.getWindowManager() == null ? (WindowManager) ActivityThread.currentApplication().getSystemService(WINDOW_SERVICE) : super.getWindowManager();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      instance = this;
      // Kept so the game can go back to the orientation it started in.
      defaultDisplayMode = getRequestedOrientation();
      // Runs on the UI thread before the game thread starts, so the View exists before the first
      // frame.
      InputManager.getInstance().setApplication(this);
      new Thread("mainLoop") {
         @Override
         public void run() {
            try {
               getGameLoop().start();
               mainLoop();
            } finally {
               // finish must run on the main thread. It is in finally so the activity also ends
               // when mainLoop throws.
               handler.post(new Runnable() {
                  public void run() {
                     finish();
                  }
               });
            }
         }
      }.start();
   }

   @Override
   protected void onResume() {
      super.onResume();
      foreground = true;
      // No events are taken while the activity is paused.
      InputManager.getInstance().getEventQueue().setActive(true);
   }

   @Override
   protected void onPause() {
      foreground = false;
      InputManager.getInstance().getEventQueue().setActive(false);
      super.onPause();
   }

   @Override
   protected void onDestroy() {
      // Stops the game thread, which then finishes the activity.
      shutdown();
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Keys the game maps, back included, are taken here, so the system does not act on them.
      // Other keys go to the Activity.
      return InputManager.getInstance().key(keyCode, true) || super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      return InputManager.getInstance().key(keyCode, false) || super.onKeyUp(keyCode, event);
   }

   /** 0 while the application runs in the foreground, 1 while it is paused. */
   @Override
   public int getState() {
      return foreground ? 0 : 1;
   }

   public final int getWidth() {
      return getResources().getDisplayMetrics().widthPixels;
   }

   public final int getHeight() {
      return getResources().getDisplayMetrics().heightPixels;
   }

   public final boolean isLandscape() {
      return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
   }

   /** How much the 240-pixel design is enlarged to fill the shorter side, in percent. */
   public final int getScalePercent() {
      // A 720 by 1280 display gives 300.
      return Math.min(getWidth(), getHeight()) * 100 / 240;
   }

   /** The display mode is the requested screen orientation (-1: as the device is held). */
   public final void setDisplayMode(final int mode) {
      // May be called from the game thread; the orientation is set on the UI thread.
      runOnUiThread(new Runnable() {
         public void run() {
            setRequestedOrientation(mode);
         }
      });
   }

   public final int getDefaultDisplayMode() {
      return defaultDisplayMode;
   }

   public final boolean isForeground() {
      return foreground;
   }

   /** Ends the application: the game stops and the activity finishes when mainLoop returns. */
   public final void quit() {
      shutdown();
   }

   public final Handler getHandler() {
      return handler;
   }
}
