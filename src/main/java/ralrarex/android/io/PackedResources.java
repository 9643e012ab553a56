/*
 * Loads an index-plus-payload archive into memory and serves entries by name, preferring a loose
 * file under the base path when one exists. Both constructors pass a stream to readIndex, which
 * fills the parallel arrays names, offsets, sizes and flags, all indexed by entry number, and
 * keeps the whole payload as one byte array. getStream, getBytes and contains each try basePath +
 * name first and then fall back to indexOf, which matches candidate paths against the names
 * without regard to case. An entry's data sits at its offset as a 4-byte big-endian length
 * followed by that many bytes. After release no name is found.
 */
package ralrarex.android.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * DATファイルにまとめられたリソースへのアクセス.
 *
 * <h3>DATファイルの構造</h3>
 * 4バイト: (読み飛ばされる値)<br>
 * 4バイト: ペイロードサイズ<br>
 * 4バイト: エントリ数 n<br>
 * n個: ファイル名の長さ(4バイト) + ファイル名<br>
 * n個: ペイロード内のオフセット(4バイト)<br>
 * n個: ファイルサイズ(4バイト)<br>
 * nバイト: フラグ<br>
 * ペイロード(可変長)。各エントリはデータ長(4バイト) + データ。<br>
 */
public final class PackedResources {
  /**
   * 各エントリのペイロード内オフセット.
   */
  private int[] offsets;

  /**
   * 各エントリのファイルサイズ.
   */
  private int[] sizes;

  /**
   * 各エントリのファイル名.
   */
  private String[] names;

  /**
   * フラグ.
   */
  private byte[] flags;

  /**
   * ペイロードの情報.
   */
  private byte[] payload;

  /**
   * ベースパス.
   */
  private String basePath;


  /**
   * コンストラクタ.
   * <p>この処理では、まず「(path).dat」を読み込み、なければ path + 「(path).dat」を読み込みます。
   *    どちらも見つからない場合は何も読み込みません。
   *
   * @param path リソースを検索するベースディレクトリ
   * @throws IOException ストリームを閉じる際のエラー
   */
  public PackedResources(String path) throws IOException {
    // The trailing slash is made sure of so that entry names can be appended directly.
    basePath = path;
    if(!basePath.endsWith("/") ) {
      basePath = basePath + "/";
    }
    // For "data" or "data/" the stem is "data", so the candidates are "data.dat" and then
    // "data/data.dat".
    String stem = basePath.substring(0, basePath.length() - 1);
    String dat = stem + ".dat";
    String[] candidates = {/* まず (path).dat を検索 */
                           dat,
                           /* 次に、ベースパス以下の (path).dat を検索 */
                           (basePath + dat),
                          };
    /* 最初に見つかったDATファイルを読み込む */
    for (String candidate : candidates) {
      InputStream fin = null;
      // A candidate that cannot be opened is skipped; if neither opens, the index arrays stay null
      // and only loose files under basePath can be served.
      if((fin = openRawStream(candidate)) == null) {
        continue;
      }
      try {
        // Loading stops at the first candidate that opens. An error from readIndex closes the
        // stream and leaves the constructor instead of moving on to the next candidate.
        this.readIndex(fin);
        break;
      } finally {
        if(fin != null) {
          fin.close();
        }
      }
    }
  }

  /**
   * コンストラクタ.
   *
   * @param dat DATファイルの内容
   */
  public PackedResources(final byte[] dat) {
    /* bytesからストリームを開く */
    InputStream fin = null;
    try {
      // In this constructor basePath stays null, so every lookup goes to the packed index.
      fin = new ByteArrayInputStream(dat);
      this.readIndex(fin);
    } finally {
      if(fin != null) {
        try {
          fin.close();
        } catch(Exception e) {
          /* 閉じる際の例外は無視 */
        }
      }
    }
  }


  /**
   * インデックス読み込み処理.
   *
   * @param fin ストリーム
   */
  private void readIndex(final InputStream fin) {
     // The first word is read only to move past it.
     DataStreams.readInt(fin);
     int payloadSize = DataStreams.readInt(fin);
     int numEntries = DataStreams.readInt(fin);
     // A negative count is rejected before any array is sized with it.
     if(numEntries < 0) {
       throw rethrow(new IOException("entries[" + numEntries + "]"));
     }

     /* 各エントリのファイル名を読み込み */
     Vector<String> entryNames = new Vector<String>();
     for(int i = 0; i < numEntries; ++i) {
       // readExact throws on a negative length or on input that ends too soon.
       int length= DataStreams.readInt(fin);
       // Names are decoded with the platform default charset.
       entryNames.add(new String(DataStreams.readExact(fin, length)));
     }
     /* エントリ数分の領域を確保 */
     this.names = entryNames.toArray(new String[numEntries]);
     this.offsets = new int[numEntries];
     this.sizes = new int[numEntries];
     this.flags = new byte[numEntries];

     /* 各エントリのオフセット・サイズを読み込み */
     for(int i = 0; i < numEntries; ++i) {
       // All offsets are read before all sizes, following the layout in the class comment.
       this.offsets[i] = DataStreams.readInt(fin);
     }
     for(int i = 0; i < numEntries; ++i) {
       this.sizes[i] = DataStreams.readInt(fin);
     }

     /* フラグを読み込み */
     this.flags = DataStreams.readExact(fin, this.flags.length);

     /* ペイロードを読み込み */
     this.payload = DataStreams.readExact(fin, payloadSize);
  }


  /**
   *  インデックス検索.
   * @param name 名前
   * @return 見つかったエントリのインデックス、見つからない場合は-1
   */
  private int indexOf(final String name) {
    if(!(name != null && this.names != null)) {
      return -1;
    }
    // Each candidate path built from the trimmed, normalized name is tried in order against every
    // entry, so the order of candidates counts for more than the order of entries.
    String[] targets = ralrarex.android.base64.AssetLoader.candidatePaths(PathUtil.normalize(name.trim()));
    /* 候補パスを順に検索 */
    for(int j = 0; j < targets.length; ++j) {
      String target = targets[j];
      for(int i = 0; i < this.names.length; ++i) {
        if(target.equalsIgnoreCase(this.names[i])) {
          return i;
        }
      }
    }
    return -1;
  }


  /**
   *  ファイルパスからストリームを開く.
   * @param name ファイル名
   * @return 開いたストリーム、開けない場合はnull
   */
  private InputStream openRawStream(final String name) {
      /* ファイル名を正規化 */
      String path = PathUtil.normalize(name);
      /* path が「/」から始まっていた場合は、リソース扱い */
      /* それ以外の場合はアセットからストリーム */
      InputStream fin = null;
      try {
        // A path with a leading slash is loaded as a class-loader resource and any other path as
        // an asset; any exception gives null instead of being thrown.
        fin = path.startsWith("/") ? this.getClass().getResourceAsStream(path)/* リソース */
                                   : ralrarex.android.base64.AssetLoader.openStream(path); /* ストリーム生成 */
      } catch (Exception e) {
        /* 開けない場合はnullを返す */
      }
      return fin;
    }


  /**
   * ファイルが存在するか確認.
   * @param name ファイル名
   * @return 存在する場合はtrue
   */
  private boolean existsRaw(final String name) {
    /* ファイル名を正規化 */
    String path = PathUtil.normalize(name);
    /* path が「/」から始まっていた場合は、リソース扱い */
    if (path.startsWith("/")) {
      InputStream fin = null;
      try {
        // Existence is tested by opening the resource and closing it at once in the finally block.
        fin = this.getClass().getResourceAsStream(path); /* リソース */
        return fin != null;
      } finally {
        if (fin != null) {
          try {
            fin.close();
          } catch (Exception e) {
            /* 閉じる際の例外は無視 */
          }
        }
      }
    } else {
      try {
        // Any exception from the asset check counts as absent.
        return ralrarex.android.base64.AssetLoader.exists(path);
      } catch (Exception e) {
        /* 確認できない場合は存在しないものとする */
        return false;
      }
    }

  }

  /**
   * リソースのストリームを取得.
   * @param name ファイル名
   * @return ストリーム、見つからない場合はnull
   */
  public final InputStream getStream(final String name) {
    InputStream in = null;
    if(this.basePath != null) {
      // A loose file under basePath hides a packed entry with the same name.
      if(null != (in = this.openRawStream(this.basePath + name))) {
        return in;
      }
    }
    /* インデックス検索を行う */
    int idx = -1;
    if((idx = this.indexOf(name)) == -1) {
      return null;
    }
    /* 指定offsetの位置からデータ長(4バイト)とデータを読む */
    int start,
        length;
    start = this.offsets[idx];
    // The 4-byte length header must lie wholly inside the payload; with a 100-byte payload, start
    // may be at most 96.
    if(start < 0 || start > this.payload.length - 4) {
      throw rethrow(new IOException("offset[" + start + "]"));
    }
    // The length is read big-endian, the same as DataStreams.readInt.
    length = ((this.payload[start + 0] & 0xFF) << 24)
            | ((this.payload[start + 1] & 0xFF) << 16)
            | ((this.payload[start + 2] & 0xFF) << 8)
            | ((this.payload[start + 3] & 0xFF) << 0);
    // The data must fit after the header: with a 100-byte payload and start 90, length may be at
    // most 6.
    if(length < 0 || length > this.payload.length - start - 4) {
      throw rethrow(new IOException("offset[" + start + "] length[" + length + "]"));
    }
    byte[] b = new byte[length];
    // The entry is copied out, so the returned stream does not share the payload array.
    System.arraycopy(this.payload, start + 4, b, 0, length);
    in = null;
    try {
      /* 圧縮されたエントリには対応していない */
      if (0 != (this.flags[idx] & 1) && this.sizes[idx] > 0) {
        // Entries with flag bit 0 set and a positive recorded size are refused, and the catch
        // below rethrows the exception unchecked.
        throw new Exception("JarInflater.getInputStream() 圧縮には対応していません");
      }
      in = new ByteArrayInputStream(b);
    } catch (Exception e) {
      throw rethrow(e);
    }
    return in;
  }

  /**
   * オブジェクトが持つリソースを解放する.
   */
  public final void release() {
    // After this, indexOf returns -1 and basePath is null, so getStream and getBytes return null
    // and contains returns false.
    this.payload = null;
    this.flags = null;
    this.sizes = null;
    this.offsets = null;
    this.names = null;
    this.basePath = null;
  }

  /**
   * ベースパスを取得する.
   * @return path
   */
  public final String getBasePath() {
    return this.basePath;
  }

  /**
   * 指定されたリソース名を持つか.
   * @param name リソース名
   * @return 持っている場合はtrue, それ以外はfalse.
   */
  public final boolean contains(final String name) {
    // Like getStream: a loose file under the base path, else the packed entry.
    return (this.basePath != null && this.existsRaw(this.basePath + name)) || this.indexOf(name) != -1;
  }

  /**
   * データを読み出す.
   * @param name 名前
   * @return 読み出したデータ、見つからない場合はnull
   */
  public final byte[] getBytes(final String name) {
    if (this.basePath != null) {
      // When a loose file under basePath loads, it is returned without the index being consulted.
      byte[] b = ralrarex.android.base64.Lookup.loadBytes(3, false, this.basePath + name);
      if (b != null) {
        return b;
      }
    }
    long len = -1;
    // this.basePath が 指定されていれば、そちらを優先して読み込み
    byte[] loose = null;
    if (this.basePath != null && (loose = ralrarex.android.base64.Lookup.loadBytes(3, false, this.basePath + name)) != null) {
      len = loose.length;
    } else {
      // 指定されたpathでファイル読み込みを行う
      int idx = this.indexOf(name);
      // The recorded size only decides whether the entry exists. The returned bytes come from
      // getStream, whose length is taken from the length header in the payload.
      len = idx == -1 ? -1 : this.sizes[idx];
    }
    if(len == -1) {
      return null;
    }
    byte[] buf = null;
    InputStream in = null;
    // getStream checks for the loose file again before using the index.
    if(null == (in = this.getStream(name))) {
      return null;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    buf = new byte[1024];
    try {
      for(;;) {
        // The stream is copied in chunks of 1024 bytes until end of input.
        int r = in.read(buf);
        if (r < 0) {
          break;
        }
        out.write(buf, 0, r);
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw rethrow(e);
    } finally {
      try {
        out.close();
      } catch (Exception e) {
        /* 閉じる際の例外は無視 */
      }
      if(in != null) {
        try {
          in.close();
        } catch(Exception e) {
          /* 閉じる際の例外は無視 */
        }
      }
    }
  }

  /**
   * 検査例外を宣言なしでそのまま送出する.
   *
   * @param thrown 送出する例外
   * @return 戻ることはない
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    // Casting to the inferred type variable lets a checked exception leave methods that do not
    // declare it; callers write throw rethrow(...) so the compiler sees that the path ends there.
    throw (T) thrown;
  }
}
