/*
 * Checks the io helpers on data built in each test. PackedResources is fed packs made by
 * PackWriter. StringUtil is tested on reading lines, splitting, replacing and formatting,
 * DataStreams on its byte order, and ResourceTree on a round trip into a template whose array
 * lengths differ from the saved ones.
 */
package ralrarex.android.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.TestApplication;

@RunWith(RobolectricTestRunner.class)
public class IoRulesTest {
  /** A pack of the given entries; names are looked up through AssetLoader, which needs the application. */
  private static PackedResources pack(String... namesAndTexts) throws Exception {
    Robolectric.buildActivity(TestApplication.class).setup();
    // The arguments alternate name and text; integer halving ignores an odd last argument.
    String[] names = new String[namesAndTexts.length / 2];
    byte[][] data = new byte[names.length][];
    for (int i = 0; i < names.length; i++) {
      names[i] = namesAndTexts[2 * i];
      data[i] = namesAndTexts[2 * i + 1].getBytes("UTF-8");
    }
    return new PackedResources(PackWriter.pack(names, data));
  }

  @Test
  public void packedResourcesFindAnEntryByNameAndGiveNullForAMissingOne() throws Exception {
    PackedResources resources = pack("a.txt", "first", "b.txt", "second");
    assertEquals("second", new String(resources.getBytes("b.txt"), "UTF-8"));
    // Lookup ignores case: A.TXT finds a.txt.
    assertEquals("first", new String(resources.getBytes("A.TXT"), "UTF-8"));
    assertNull(resources.getBytes("c.txt"));
    assertNull(resources.getStream("c.txt"));
  }

  @Test(expected = IOException.class)
  public void packedResourcesRefuseAnOffsetOutsideThePayload() throws Exception {
    byte[] bytes = PackWriter.pack(new String[] {"a.txt"}, new byte[][] {{1, 2, 3}});
    // The three header ints (12 bytes), the name's length (4) and a.txt (5) put the offset int at
    // byte 21. Its low byte, at 24, becomes 100, past the 7-byte payload (a 4-byte length plus 3
    // data bytes).
    bytes[12 + 4 + 5 + 3] = 100; // the entry's offset, after the header and its name
    Robolectric.buildActivity(TestApplication.class).setup();
    new PackedResources(bytes).getStream("a.txt");
  }

  @Test
  public void stringUtilReadsThePackedLinesKeepingTheLastOne() throws Exception {
    PackedResources resources = pack("rows.txt", "a\tb\nc\n");
    // The trailing newline yields a last empty line instead of being dropped, and a missing entry
    // gives null.
    assertArrayEquals(new String[] {"a\tb", "c", ""}, StringUtil.readLines(resources, "rows.txt", false));
    assertNull(StringUtil.readLines(resources, "none.txt", false));
  }

  @Test
  public void dataStreamsWriteBigEndianAndReadBack() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataStreams.writeInt(out, 0x01020304);
    DataStreams.writeLong(out, -2L);
    DataStreams.writeShort(out, (short) 0x0A0B);
    DataStreams.writeString(out, "abc");
    byte[] bytes = out.toByteArray();
    // The first four bytes show that the int is written most significant byte first.
    assertArrayEquals(new byte[] {1, 2, 3, 4}, java.util.Arrays.copyOf(bytes, 4));
    ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    assertEquals(0x01020304, DataStreams.readInt(in));
    assertEquals(-2L, DataStreams.readLong(in));
    assertEquals(0x0A0B, DataStreams.readShort(in));
    assertEquals("abc", DataStreams.readString(in));
  }

  @Test
  public void resourceTreeRoundTripKeepsTheTemplateLengths() throws Exception {
    ResourceTree saved = new ResourceTree(null, new int[] {7, 8, 9}, new long[] {5L},
        new String[] {"name"}, new byte[][] {{1, 2}});
    ResourceTree template = new ResourceTree(null, new int[2], new long[3], null, null);
    template.deserialize(saved.serialize());
    // For ints and longs the template's lengths win: 7 and 8 are kept and 9 is dropped, while 5 is
    // followed by two zeros. The template's null strings and blobs take the saved arrays whole.
    assertArrayEquals(new int[] {7, 8}, template.ints);
    assertArrayEquals(new long[] {5L, 0L, 0L}, template.longs);
    assertArrayEquals(new String[] {"name"}, template.strings);
    assertArrayEquals(new byte[] {1, 2}, template.blobs[0]);
  }

  @Test
  public void stringUtilSplitsKeepingTheLastFieldAndReplacesEveryMatch() {
    // Empty fields between and after separators are kept, four fields in all.
    assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtil.split("a\t\tb\t", "\t"));
    // With the extra flags, the spaces are trimmed and the empty field between the commas is
    // dropped.
    assertArrayEquals(new String[] {"a", "b"}, StringUtil.split(" a , ,b", ",", true, true, false));
    // An empty input gives no fields rather than one empty field.
    assertEquals(0, StringUtil.split("", "\t").length);
    assertEquals("x-y-z", StringUtil.replace("x+y+z", "+", "-"));
    // The replacement text is not searched again, so - becomes -- only once.
    assertEquals("x--y", StringUtil.replace("x-y", "-", "--"));
    // Each <n> takes the nth tab-separated field of the second argument.
    assertEquals("1/2", StringUtil.format("<0>/<1>", "1\t2"));
  }
}
