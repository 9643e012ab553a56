package net.pelratra.android.cruise_en;

import java.io.File;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugPlay {
    @Test
    public void debug() throws Exception {
        File f = new File(System.getProperty("script"));
        String script = new String(java.nio.file.Files.readAllBytes(f.toPath()));
        File shots = new File("target/shots/" + f.getName().replaceFirst("\\.txt$", ""));
        Play p = System.getProperty("behind") != null ? Play.runBehindTheCheck(script, shots) : Play.run(script, shots);
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (!e.getKey().getName().startsWith("main") && !e.getKey().getName().startsWith("Thread")) continue;
            System.out.println("THREAD " + e.getKey().getName());
            for (StackTraceElement s : e.getValue()) System.out.println("   " + s);
        }
        app.screen.GameLoop gl = app.screen.GameLoop.getInstance();
        System.out.println("SCENES " + gl.size());
        for (int i = 0; i < gl.size(); i++) System.out.println("  " + gl.getScene(i));
        for (int i = 0; i < gl.size(); i++) {
            Object sc = gl.getScene(i);
            try {
                ralrarex.android.ui.Image im = ralrarex.android.ui.Image.create(240, 300);
                ((ralrarex.android.scene.Scene) sc).draw(im.getCanvas());
                System.out.println("drew " + sc);
                try (java.io.FileOutputStream o = new java.io.FileOutputStream("target/scene" + i + ".png")) { im.getBitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
            } catch (Throwable t) { t.printStackTrace(System.out); }
            if (!(sc instanceof app.screen.FacilityPanel)) continue;
            for (java.lang.reflect.Field fl : sc.getClass().getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(fl.getModifiers())) continue;
                fl.setAccessible(true);
                Object v = fl.get(sc);
                System.out.println("    " + fl.getName() + " = " + (v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v instanceof int[] ? java.util.Arrays.toString((int[]) v) : v));
            }
        }
        app.game.GameScreen gs = app.game.GameScreen.getInstance();
        java.lang.reflect.Field le = app.screen.BootForm.class.getDeclaredField("lastError");
        le.setAccessible(true);
        Object err = le.get(gs.cacheStore);
        if (err != null) ((Throwable) err).printStackTrace(System.out);
        for (int k = 0; k < 3; k++) {
            if (gs.state2 != null) System.out.println("T " + java.util.Arrays.toString(java.util.Arrays.copyOf(gs.state2.ints, 12)) + " idx=" + gs.getCurrentIndex() + " ev100=" + gs.isTileUnlocked(100) + " money=" + gs.state2.longs[0] + " scenes=" + gl.size() + " top=" + gl.getCurrentScene());
            p.idle(1000);
        }
        p.stop();
    }
}
