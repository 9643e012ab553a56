/*
 * Checks the record store and asset loading against a TestApplication activity that is built anew
 * before each test. The record tests write through RecordStore, then read or tamper with the
 * Base64 text it keeps in the activity's private preferences. The asset tests use useAssets to
 * install a one-entry zip as the application's AssetManager, set AssetLoader's checksum table, and
 * read the entry back through AssetLoader or PackedResources.
 */
package ralrarex.android.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.io.Checksum;
import ralrarex.android.io.CorruptDataException;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.PackWriter;
import ralrarex.android.io.PackedResources;
import ralrarex.android.ui.TestApplication;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
  private TestApplication app;

  @Before
  public void setUp() {
    app = Robolectric.buildActivity(TestApplication.class).setup().get();
  }

  @After
  public void tearDown() {
    // Both are static, so they are cleared after every test; otherwise one test's fake assets or
    // checksum table would reach the next.
    TestApplication.assets = null;
    AssetLoader.setChecksums(null, true);
  }

  @Test
  public void recordStoreWritesToThePreferencesAndReadsBack() {
    byte[] record = { 1, 2, 3, 4, 5 };
    RecordStore.forSlot(2).write(3, record);
    // Record 3 of slot 2 is kept under the preference key 2003.
    assertTrue(app.getPreferences(Context.MODE_PRIVATE).contains("2003"));
    assertArrayEquals(record, RecordStore.forSlot(2).read(3));
  }

  @Test
  public void recordStoreRefusesARecordWithAWrongChecksumHeader() {
    RecordStore.forSlot(2).write(4, new byte[] { 9, 8, 7 });
    SharedPreferences preferences = app.getPreferences(Context.MODE_PRIVATE);
    byte[] stored = Base64Codec.decode(preferences.getString("2004", null));
    // Flipping one bit of the first stored byte must make the next read throw
    // CorruptDataException.
    stored[0] ^= 1;
    // commit writes synchronously, so the read below sees the tampered value.
    preferences.edit().putString("2004", Base64Codec.encode(stored)).commit();
    try {
      RecordStore.forSlot(2).read(4);
      fail();
    } catch (Exception e) {
      // Any other exception type fails this assertion instead of passing.
      assertTrue(e instanceof CorruptDataException);
    }
  }

  private void useAssets(String path, byte[] data) throws Exception {
    File zip = File.createTempFile("assets", ".zip");
    zip.deleteOnExit();
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    // The entry goes under assets/ so the AssetManager finds the given path from its assets root.
    out.putNextEntry(new ZipEntry("assets/" + path));
    out.write(data);
    out.closeEntry();
    out.close();
    // The constructor and addAssetPath are reached by reflection because neither is in the public
    // SDK.
    AssetManager assets = AssetManager.class.getConstructor().newInstance();
    AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
    TestApplication.assets = assets;
  }

  @Test
  public void assetLoaderFindsAnAssetUnderItsDensityAndLprojFolder() throws Exception {
    byte[] data = { 4, 5, 6 };
    // The file sits under the mdpi density folder and the current lproj folder, yet it is
    // requested as img/x.dat.
    useAssets("img/drawable-mdpi/" + LocaleStrings.currentLproj() + "/x.dat", data);
    // The table holds the checksum of the requested name, followed by the checksum of its
    // contents.
    AssetLoader.setChecksums(new long[] { Checksum.compute("img/x.dat".getBytes()), Checksum.compute(data) }, true);
    assertArrayEquals(data, AssetLoader.loadBytes("img/x.dat"));
  }

  @Test
  public void packedResourcesFromAnAssetPathHoldTheEntriesOfItsDat() throws Exception {
    useAssets("res.dat", PackWriter.pack(new String[] { "e.txt" }, new byte[][] { { 1, 2 } }));
    PackedResources resources = new PackedResources("res");
    assertArrayEquals(new byte[] { 1, 2 }, resources.getBytes("e.txt"));
    assertTrue(resources.contains("e.txt"));
  }

  @Test
  public void assetLoaderRefusesAnAssetWhoseChecksumIsNotInTheTable() throws Exception {
    useAssets("img/x.dat", new byte[] { 4, 5, 6 });
    // The table names only img/y.dat, so loading img/x.dat must fail.
    AssetLoader.setChecksums(new long[] { Checksum.compute("img/y.dat".getBytes()), 0 }, true);
    try {
      AssetLoader.loadBytes("img/x.dat");
      fail();
    } catch (Exception e) {
      assertTrue(e instanceof CorruptDataException);
    }
  }
}
