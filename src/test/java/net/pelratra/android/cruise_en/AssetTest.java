/*
 * Checks that each .dat asset at the assets root loads through AssetLoader byte for byte as the
 * raw stream, that the checksum table holds exactly one pair per such asset, and that load.dat is
 * refused once its pair disagrees.
 */
package net.pelratra.android.cruise_en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.base64.AssetLoader;
import ralrarex.android.io.Checksum;
import ralrarex.android.io.CorruptDataException;
import ralrarex.android.io.DataStreams;

/** The shipped assets against the checksum table that GameScreen gives AssetLoader. */
@RunWith(RobolectricTestRunner.class)
public class AssetTest {
    @Test
    public void shippedAssetsLoadAndDisagreeingBytesAreRefused() throws Exception {
        Play.forget();
        Main main = Robolectric.buildActivity(Main.class).get();
        long[] table = ((long[]) TitleSteps.field(AssetLoader.class, null, "checksums")).clone();
        int shipped = 0;
        for (String name : main.getAssets().list("")) {
            if (name.endsWith(".dat")) {
                assertArrayEquals(name, DataStreams.readAll(main.getAssets().open(name)), AssetLoader.loadBytes(name));
                shipped++;
            }
        }
        // The table keeps two longs per asset, so a table of six entries means three shipped
        // files.
        assertEquals(table.length / 2, shipped);

        for (int i = 0; i < table.length; i += 2) {
            if (table[i] == Checksum.compute("load.dat".getBytes())) {
                // The pair is found by the checksum of the name; XOR 1 flips the lowest bit of its
                // second value.
                table[i + 1] ^= 1;
            }
        }
        AssetLoader.setChecksums(table, true);
        try {
            AssetLoader.loadBytes("load.dat");
            fail("load.dat loaded against a table that disagrees with its bytes");
        } catch (Exception e) {
            // Exact class match: a subclass also fails.
            assertEquals(CorruptDataException.class, e.getClass());
        }
    }
}
