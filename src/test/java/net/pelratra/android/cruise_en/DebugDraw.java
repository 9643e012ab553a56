package net.pelratra.android.cruise_en;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.ui.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugDraw {
    @Test
    public void draw() throws Exception {
        org.robolectric.Robolectric.buildActivity(TestApplication.class).setup();
        byte[] data = java.nio.file.Files.readAllBytes(new File("target/assets/load.dat").toPath());
        SpriteBank b = new SpriteBank();
        b.load(data);
        System.out.println("images " + b.images.length + " sprites " + b.sprites.length + " img0 " + b.images[0].getWidth());
        Image img = Image.create(240, 240);
        Canvas c = img.getCanvas();
        c.setColor(Canvas.rgb(51, 0, 255));
        c.fillRect(0, 0, 240, 240);
        b.draw(c, 0, 0, 0, 0);
        b.draw(c, 0, 0, 1, 0);
        c.setColor(Canvas.rgb(17, 36, 115));
        c.drawString("TEST", 58, 109);
        java.lang.reflect.Field f = Image.class.getDeclaredField("bitmap"); f.setAccessible(true);
        Bitmap bm = (Bitmap) f.get(img);
        try (FileOutputStream o = new FileOutputStream("target/debugdraw.png")) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
