package ralrarex.android.io;

/**
 * ビット演算ユーティリティ.
 */
public final class BitOps {

  /**
   * 内部バッファ領域.
   */
  private static byte[] scratchBytes = new byte[2];

  /**
   * 内部バッファ領域.
   */
  private static short[] scratchShorts = new short[2];

  /**
   * 内部バッファ領域.
   */
  private static int[] scratchInts = new int[2];

  /**
   * ビット反転してから、AND演算を行います。
   *
   * @param value オペランド(数値)
   * @param bits オペランド(notがかかる値)
   * @return ビット反転・AND演算の結果
   */
  public static short andNotShort(short value, short bits) {
    return (short)(value & (~bits));
  }

  /**
   * ビットが成立しているか.
   *
   * @param value ビットを調べる元の値
   * @param bits ビットを表す値
   * @return (valueとbitsの論理積が0以外の時は)ビットが立っている場合はtrue、立っていない場合はfalse
   */
  public static boolean testBits(int value, int bits) {
    return (value & bits) != 0;
  }

  /**
   * longの数値を上位32bitと下位32bitのintに分割して返します.
   * 返される配列は内部バッファで、次の呼び出しで上書きされます.
   *
   * @param value 分割前の数値
   * @return 分割後の数値([0]が上位、[1]が下位)
   */
  public static int[] splitLongToInts(long value) {
    // The mask leaves only the high 32 bits, so the shift brings them down without sign issues;
    // e.g. 0x0000000100000002L gives [1, 2].
    scratchInts[0] = (int)((value & 0xFFFFFFFF00000000L) >> 32);
    scratchInts[1] = (int)(value & 0x00000000FFFFFFFFL);
    // The same array is returned on every call, so a caller must copy the values before calling
    // again.
    return scratchInts;
  }

  /**
   * intの数値を上位16bitのshortと下位16bitのshortに分割して返します.
   * 返される配列は内部バッファで、次の呼び出しで上書きされます.
   *
   * @param value 分割前の数値
   * @return 分割後の数値([0]が上位、[1]が下位)
   */
  public static short[] splitIntToShorts(int value) {
    // The int mask plus arithmetic shift still yields the top 16 bits after the cast; e.g.
    // 0x00010002 gives [1, 2].
    scratchShorts[0] = (short)((value & 0xFFFF0000) >> 16);
    scratchShorts[1] = (short)(value & 0x0000FFFF);

    return scratchShorts;
  }

  /**
   * int同士のOR演算.
   *
   * @param v1 オペランド(数値)
   * @param v2 オペランド(数値)
   * @return 演算後の数値
   */
  public static int orInts(int v1, int v2) {
    return v1 | v2;
  }

  /**
   * ビット反転してから、AND演算を行います.
   *
   * @param value オペランド(数値)
   * @param bits オペランド(notがかかる値)
   * @return ビット反転・AND演算の結果
   */
  public static int andNotInt(int value, int bits) {
    return value & (~bits);
  }

  /**
   * long値を復元します.
   *
   * @param high 上位ビットの数値
   * @param low 下位ビットの数値
   * @return 復元した数値
   */
  public static long joinIntsToLong(int high, int low) {
    // Masking each int with 0xFFFFFFFFL stops a negative low word from sign-extending into the
    // high half.
    return (high & 0xFFFFFFFFL) << 32 | (low & 0xFFFFFFFFL);
  }
}
