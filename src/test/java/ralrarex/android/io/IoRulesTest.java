package ralrarex.android.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class IoRulesTest {

  @Test
  public void dataStreamsWriteBigEndianAndReadBack() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataStreams.writeInt(out, 0x01020304);
    DataStreams.writeLong(out, -2L);
    DataStreams.writeShort(out, (short) 0x0A0B);
    DataStreams.writeString(out, "abc");
    byte[] bytes = out.toByteArray();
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
    assertArrayEquals(new int[] {7, 8}, template.ints);
    assertArrayEquals(new long[] {5L, 0L, 0L}, template.longs);
    assertArrayEquals(new String[] {"name"}, template.strings);
    assertArrayEquals(new byte[] {1, 2}, template.blobs[0]);
  }

  @Test
  public void stringUtilSplitsKeepingTheLastFieldAndReplacesEveryMatch() {
    assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtil.split("a\t\tb\t", "\t"));
    assertArrayEquals(new String[] {"a", "b"}, StringUtil.split(" a , ,b", ",", true, true, false));
    assertEquals(0, StringUtil.split("", "\t").length);
    assertEquals("x-y-z", StringUtil.replace("x+y+z", "+", "-"));
    assertEquals("1/2", StringUtil.format("<0>/<1>", "1\t2"));
  }
}
