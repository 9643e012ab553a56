package ralrarex.android.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ストリームを介したデータの読み書き.
 *
 * プリミティブな型や文字列をビッグエンディアンのバイト列としてストリームに書き込み、
 * またストリームから読み出すメソッドを持っています。
 */
public final class DataStreams {

  /**
   * 読み出し用バイナリデータスクラッチ.
   */
  private static byte[] readBuffer = new byte[8];

  /**
   * バイナリデータスクラッチ.
   */
  private static byte[] shortBuffer = new byte[2];

  /**
   * バイナリデータスクラッチ.
   */
  private static byte[] intBuffer = new byte[4];

  /**
   * long書き込み用バイナリ8byte.
   */
  private static byte[] longBuffer = new byte[8];

  /**
   * byte型書き込みメソッド(1byte符号あり).
   * @param out ストリーム
   * @param value 値
   * @throws IOException I/Oエラー
   */
  public static void writeByte(final OutputStream out, final byte value)
      throws IOException {
    out.write(value);
  }

  /**
   * float型書き込みメソッド(4バイト floatレンジ).
   * @param out ストリーム
   * @param value 値
   * @throws IOException I/Oエラー
   */
  public static void writeFloat(final OutputStream out, final float value)
      throws IOException {
    writeInt(out, Float.floatToIntBits(value));
  }

  /**
   * int型書き込みメソッド(4バイト intレンジ).
   * @param out ストリーム
   * @param value 値
   * @throws IOException I/Oエラー
   */
  public static void writeInt(final OutputStream out, final int value)
      throws IOException {
    // Shared static scratch buffer, so concurrent writers from several threads would corrupt each
    // other.
    byte[] buf = DataStreams.intBuffer;
    buf[0] = (byte)((value >> 24) & 0xFF);
    buf[1] = (byte)((value >> 16) & 0xFF);
    buf[2] = (byte)((value >> 8) & 0xFF);
    buf[3] = (byte)((value >> 0) & 0xFF);
    out.write(buf);
  }

  /**
   * long型書き込みメソッド(8バイト longレンジ).
   * @param out ストリーム
   * @param value 値
   * @throws IOException I/Oエラー
   */
  public static void writeLong(final OutputStream out, final long value)
      throws IOException {
    out.write(Hash.longToBytes(value, DataStreams.longBuffer));
  }

  /**
   * String型書き込みメソッド(4バイトの長さ + 文字列のバイト列).
   * @param out ストリーム
   * @param value 値
   * @throws IOException I/Oエラー
   */
  public static void writeString(final OutputStream out, final String value)
      throws IOException {
    byte[] buf = value.getBytes();
    writeBytesWithLength(out, buf, true);
  }

  /**
   * short型書き込みメソッド(2バイト shortレンジ).
   * @param out ストリーム
   * @param value 値
   * @throws IOException I/Oエラー
   */
  public static void writeShort(final OutputStream out, final short value)
      throws IOException {
    byte[] buf = DataStreams.shortBuffer;
    buf[0] = (byte)((value >> 8) & 0xFF);
    buf[1] = (byte)((value >> 0) & 0xFF);
    out.write(buf);
  }

  /**
   * boolean型書き込みメソッド(1バイト boolean).
   * @param out ストリーム
   * @param value 値
   * @throws IOException I/Oエラー
   */
  public static void writeBoolean(final OutputStream out,
                                  final boolean value) throws IOException {
    out.write((byte)(value? 1 : 0));
  }

  /**
   * byte配列型の書き出し.
   *
   * @param out 書き込み先
   * @param buf バイト配列
   * @throws IOException I/Oエラー
   */
  public static void writeBytes(final OutputStream out, final byte[] buf) throws IOException {
    writeBytesWithLength(out, buf, false);
  }

  /**
   * byte配列型の書き出し.
   *
   * @param out 書き込み先
   * @param buf バイト配列
   * @param prefix 先頭に長さ(4バイト)を書き込むか
   * @throws IOException I/Oエラー
   */
  public static void writeBytesWithLength(final OutputStream out,
                                          final byte[] buf,
                                          final boolean prefix) throws IOException {
    if (prefix) {
      DataStreams.writeInt(out, buf.length);
    }
    // Skips the write for empty arrays; a null buf throws at the length access.
    if (buf.length > 0) {
      out.write(buf);
    }
  }

  /**
   * バイト配列の全体読み込み処理.
   *
   * @param in ストリーム
   * @return バイト配列
   */
  public static byte[] readAll(final InputStream in) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    for(;;) {
      try {
        int r = in.read(buf, 0, buf.length);
        if(r < 0) {
          break;
        }
        /* データが存在する場合は、あつめる */
        if(r > 0) {
          out.write(buf, 0, r);
        }
      } catch(IOException e) {
        /* IOExceptionをそのまま送出する */
        throw DataStreams.rethrow(e);
      }
    }
    return out.toByteArray();
  }

  /**
   * 指定した長さを読み出し.
   *
   * @param fin ストリーム
   * @param length 長さ
   * @return 読み出したデータ
   */
  public static byte[] readExact(final InputStream fin, final int length) {
    if(length < 0) {
      throw DataStreams.rethrow(new IOException("request[" + length + "]"));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = null;
    // The buffer is capped at 1024 bytes, so a huge declared length allocates only as data
    // actually arrives.
    buf = new byte[Math.min(length, 1024)];
    try {
      int total = 0;
      for(;total < length;) {
        int r = fin.read(buf, 0, Math.min(buf.length, length - total));
        if(r < 0) {
          break;
        }
        total += r;
        if(r > 0) {
          out.write(buf, 0, r);
        }
      }
      // A stream that ends early raises EOFException instead of returning short data.
      if(total < length) {
        throw new EOFException("request[" + length + "] read[" + total + "]");
      }
    } catch(IOException e) {
      /* IOExceptionをそのまま送出する */
      throw DataStreams.rethrow(e);
    }
    return out.toByteArray();
  }

  /**
   * 長さ付きバイナリデータ読み出し処理.
   *
   * @param fin ストリーム
   * @param force (使用されない)
   * @return バイナリデータ
   */
  public static byte[] readLengthPrefixed(final InputStream fin, final boolean force) {
    int length = DataStreams.readInt(fin);
    return DataStreams.readExact(fin, length);
  }

  /**
   * 指定サイズの配列を再利用して読み出し.
   *
   * @param fin ストリーム
   * @param buf 配列
   * @param length 長さ
   * @return 再利用された配列
   */
  private static byte[] readInto(final InputStream fin, final byte[] buf, final int length) {
    int total = 0;
    try {
      for (; total < length;) {
        // Reads into the caller's buffer at an offset, so partial reads accumulate in place.
        int r = fin.read(buf, total, length - total);
        if (r < 0) {
          break;
        }
        total += r;
      }
      if (total < length) {
        throw new EOFException("request[" + length + "] read[" + total + "]");
      }
    } catch (IOException e) {
      /* IOExceptionをそのまま送出する */
      throw DataStreams.rethrow(e);
    }
    return buf;
  }

  /**
   * 1byteの読み出し.
   *
   * @param fin インプットストリーム
   * @return 読み出した値
   */
  public static byte readByte(final InputStream fin) {
    // All small reads share readBuffer, and the returned array is overwritten by the next read.
    return DataStreams.readInto(fin, DataStreams.readBuffer, 1)[0];
  }

  /**
   * shortの読み出し.
   *
   * @param fin 入力ストリーム
   * @return 読み出した値
   */
  public static short readShort(final InputStream fin) {
    byte[] buf = DataStreams.readInto(fin, DataStreams.readBuffer, 2);
    int value = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
    return (short)value;
  }

  /**
   * 4byte分読み出して、intとして値を返します.
   * @param fin ストリーム
   * @return 読み出した値
   */
  public static int readInt(final InputStream fin) {
    byte[] buf = DataStreams.readInto(fin, DataStreams.readBuffer, 4);
    return ((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16)
        | ((buf[2] & 0xFF) << 8)  | (buf[3] & 0xFF);
  }

  /**
   * long型読み出し.
   *
   * @param fin 入力ストリーム
   * @return 読み出した値
   */
  public static long readLong(final InputStream fin) {
    byte[] data = DataStreams.readInto(fin, DataStreams.readBuffer, 8);
    return Hash.bytesToLong(data);
  }

  /**
   * booleanの読み出し.
   * @param fin 入力ストリーム
   * @return 読み出した値
   */
  public static boolean readBoolean(final InputStream fin) {
    // Only the byte value 1 means true; any other value reads as false.
    return DataStreams.readInto(fin, DataStreams.readBuffer, 1)[0] == 1;
  }

  /**
   * floatの読み出し.
   * @param fin 入力ストリーム
   * @return 読み出した値
   */
  public static float readFloat(final InputStream fin) {
    return Float.intBitsToFloat(readInt(fin));
  }

  /**
   * String読み出し処理.
   * @param fin 入力ストリーム
   * @return 読み出した値
   */
  public static String readString(final InputStream fin) {
    byte[] buf = DataStreams.readLengthPrefixed(fin, true);
    return StringUtil.decode(buf);
  }

  /**
   * 検査例外を宣言なしでそのまま送出する.
   *
   * @param thrown 送出する例外
   * @return 戻ることはない
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
