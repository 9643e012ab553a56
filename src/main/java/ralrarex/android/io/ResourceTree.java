/*
 * Holds one node of a tree whose content is up to four typed arrays (ints, longs, strings and byte
 * blobs) plus child nodes, and converts a node to and from bytes. serialize goes through writeTo,
 * which writes a section count and then tagged sections for types 0 to 4. Each child is serialized
 * recursively and stored as a length-prefixed blob. deserialize reads the same layout back through
 * readFrom and recurses into the children. The constructors and setters deep-copy every array they
 * are given, including whole child subtrees, so a node they build shares no array with the caller.
 * The public fields still allow direct access.
 */
package ralrarex.android.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * リソースの抽象.
 *
 * <p>int, long, 文字列, バイナリの配列と子ノードを持つツリー構造のデータです。
 *    バイト配列との間で読み書きすることが可能です。
 */
public final class ResourceTree {
  /**
   * 内部ツリーノード.
   */
  public ResourceTree[] children;

  /**
   * 4byteプリミティブ.
   */
  public int[] ints;

  /**
   * 8byteプリミティブ.
   */
  public long[] longs;

  /**
   * 文字列.
   */
  public String[] strings;

  /**
   * バイナリ.
   */
  public byte[][] blobs;

  /**
   * コンストラクタ.
   */
  public ResourceTree() {
  }

  /**
   * コピーコンストラクタ.
   *
   * @param source リソースアクセスノード
   */
  private ResourceTree(final ResourceTree source) {
    // A null source leaves every field null. setChildren passes each child here, so a whole
    // subtree is copied recursively.
    if (source != null) {
      this.setInts(source.ints);
      this.setLongs(source.longs);
      this.setStrings(source.strings);
      this.setBlobs(source.blobs);
      this.setChildren(source.children);
    }
  }

  /**
   * コンストラクタ.
   *
   * @param children ツリー構造
   * @param ints int型のデータ型
   * @param longs long型のデータ型
   * @param strings String型のデータ型
   * @param blobs byte型の2次元配列のデータ型
   */
  public ResourceTree(final ResourceTree[] children,
                            final int[] ints,
                            final long[] longs,
                            final String[] strings,
                            final byte[][] blobs) {
    // Each argument is copied, so later changes to the caller's arrays do not reach this node.
    this.setInts(ints);
    this.setLongs(longs);
    this.setStrings(strings);
    this.setBlobs(blobs);
    this.setChildren(children);
  }

  /**
   * データの読み込み.
   *
   * @param fin ストリーム
   * @throws IOException I/Oエラー
   */
  private void readFrom(final InputStream fin) throws IOException {
    // Sections are read count times in the order they appear. For a type code outside 0 to 4 only
    // its header is read, and nothing after it.
    int count = DataStreams.readInt(fin);
    for(int i = 0;i < count;++i) {
      /* 受け取るデータの種類 */
      int type = DataStreams.readInt(fin);
      /* 受け取る配列サイズ */
      int len = DataStreams.readInt(fin);
      // For known types, a length that is negative or larger than the bytes still available is
      // rejected; for example, with 20 bytes left, len 21 fails at once.
      if(type >= 0 && type <= 4 && (len < 0 || len > fin.available())) {
        throw new IOException("index[" + type + "] length[" + len + "]");
      }
      /* ツリーを再帰的に実行-------------------------------------------------------------------- */
      if(type == 0) {
        // An array that already exists is kept and filled. Its size, not len, decides which
        // elements are stored, while all len elements are still read so the stream position stays
        // in step.
        if (this.children == null) {
          this.children = new ResourceTree[len];
        }
        for (int j = 0; j < len; ++j) {
          // Each child starts as a copy of the existing child at that index, if there is one, and
          // deserialize then overwrites it section by section.
          ResourceTree node = new ResourceTree(j < this.children.length ? this.children[j] : null);
          byte[] data = DataStreams.readLengthPrefixed(fin, true);
          node.deserialize(data);
          // Elements past the end of the existing array are read and dropped.
          if (j >= 0 && j < this.children.length) {
            this.children[j] = node;
          }
        }
      } else if(type == 1) {
        /* IntArray------------------------------------------------------------------------- */
        if (this.ints == null) {
          // The same rule applies here: an existing ints array keeps its size and extra values are
          // skipped.
          this.ints = new int[len];
        }
        for (int j = 0; j < len; ++j) {
          int v = DataStreams.readInt(fin);
          if (j >= 0 && j < this.ints.length) {
            this.ints[j] = v;
          }
        }
      } else if(type == 2) {
        /* LongArray------------------------------------------------------------------------ */
        if (this.longs == null) {
          this.longs = new long[len];
        }
        for (int j = 0; j < len; ++j) {
          // Each long takes eight big-endian bytes through DataStreams.readLong.
          long v = DataStreams.readLong(fin);
          if (j >= 0 && j < this.longs.length) {
            this.longs[j] = v;
          }
        }
      } else if(type == 3) {
        /* StringArray ---------------------------------------------------------------------- */
        if (this.strings == null) {
          this.strings = new String[len];
        }
        for (int j = 0; j < len; ++j) {
          byte[] data = DataStreams.readLengthPrefixed(fin, true);
          if (j >= 0 && j < this.strings.length) {
            // Text is decoded with StringUtil.decode, while writeTo encodes it with
            // String.getBytes in the default charset.
            this.strings[j] = StringUtil.decode(data);
          }
        }
      } else if(type == 4) {
        /* BinaryArray ---------------------------------------------------------------------- */
        if (this.blobs == null) {
          this.blobs = new byte[len][];
        }
        for (int j = 0; j < len; ++j) {
          byte[] data = DataStreams.readLengthPrefixed(fin, true);
          if (j >= 0 && j < this.blobs.length) {
            // Blobs are stored as read, with no further copy.
            this.blobs[j] = data;
          }
        }
      }
    }
  }

  /**
   * データの書き込み.
   *
   * @param fout 書き込み先
   * @throws IOException I/Oエラー
   */
  private void writeTo(final OutputStream fout) throws IOException {
    /* 現在書き込めるArrayの種類は以下のとおり */
    final int typeCount = 5;
    /* 型の数を通知 ------------------------------------------------------------------------- */
    DataStreams.writeInt(fout, typeCount);
    /* 型の種類順に実行していくループ --------------------------------------------------------- */
    for (int i = 0; i < typeCount; ++i) {
      /* 0, 1, 2, 3, 4の種類の順に送る ------------------------------------------------------- */
      DataStreams.writeInt(fout, i);
      /* 1つの型に対する記録数 n -------------------------------------------------------------- */
      int length = (i == 0 && this.children != null)? this.children.length
                                                    : (i == 1 && this.ints != null)? this.ints.length
                                                                                   : (i == 2 && this.longs != null)? this.longs.length
                                                                                                                   : (i == 3 && this.strings != null)? this.strings.length
                                                                                                                                                     : (i == 4 && this.blobs != null)? this.blobs.length : 0;
      // For type i the length is that array's size, or 0 when it is null. A node holding only 3
      // ints writes headers (0,0) (1,3) (2,0) (3,0) (4,0), which comes to 4 + 5*8 + 12 = 56 bytes.
      DataStreams.writeInt(fout, length);
      /* n個のデータの送信 ------------------------------------------------------------------ */
      if(i == 0) {
        /* 再帰ループ */
        if(this.children != null) {
          for(int j = 0;j < this.children.length;++j) {
            // Each child is written as a length-prefixed blob of its own serialized bytes, which
            // readFrom later hands to deserialize.
            byte[] data = this.children[j].serialize();
            DataStreams.writeBytesWithLength(fout, data, true);
          }
        }
      } else if(i == 1) {
        /* 数値配列 ------------------------------------------------------------------------ */
        if(this.ints != null) {
          for(int j = 0;j < this.ints.length;++j) {
            DataStreams.writeInt(fout, this.ints[j]);
          }
        }
      } else if(i == 2) {
        /* 数値配列 ------------------------------------------------------------------------ */
        if(this.longs != null) {
          for(int j = 0;j < this.longs.length;++j) {
            DataStreams.writeLong(fout, this.longs[j]);
          }
        }
      } else if(i == 3) {
        /* 文字列 ------------------------------------------------------------------------- */
        if(this.strings != null) {
          for (int j = 0; j < this.strings.length; ++j) {
            // Strings are encoded in the platform default charset, and each element must be
            // non-null.
            DataStreams.writeBytesWithLength(fout, this.strings[j].getBytes(), true);
          }
        }
      } else if(i == 4) {
        /* バイナリ ----------------------------------------------------------------------- */
        if(this.blobs != null) {
          for(int j = 0;j < this.blobs.length;++j) {
            // Each blob gets a 4-byte length followed by its bytes; an empty blob writes only the
            // length, and each element must be non-null.
            DataStreams.writeBytesWithLength(fout, this.blobs[j], true);
          }
        }
      }
    }
  }

  /**
   * プリミティブ配列用配列コピーメソッド.
   *
   * @param newints プリミティブ数値配列
   */
  private void setInts(final int[] newints) {
    // The field is cleared first so that a null argument leaves it null.
    this.ints = null;
    if (newints != null) {
      this.ints = new int[newints.length];
      System.arraycopy(newints, 0, this.ints, 0, this.ints.length);
    }
  }

  /**
   * プリミティブ配列用配列コピーメソッド.
   *
   * @param newlongs プリミティブ配列
   */
  private void setLongs(final long[] newlongs) {
    this.longs = null;
    if(newlongs != null) {
      this.longs = new long[newlongs.length];
      // longs and ints are primitive, so arraycopy gives a full copy.
      System.arraycopy(newlongs, 0, this.longs, 0, this.longs.length);
    }
  }

  /**
   * 文字列配列用配列コピーメソッド.
   * @param newstrings 文字列配列
   */
  private void setStrings(final String[] newstrings) {
    this.strings = null;
    if(newstrings != null) {
      this.strings = new String[newstrings.length];
      // Only the array is copied; the String elements themselves are shared.
      System.arraycopy(newstrings, 0, this.strings, 0, this.strings.length);
    }
  }

  /**
   * インスタンス型配列コピーメソッド.
   * @param newchildren ツリー構造の配列
   */
  private void setChildren(final ResourceTree[] newchildren) {
    this.children = null;
    if(newchildren != null) {
      this.children = new ResourceTree[newchildren.length];
      for(int j = 0;j < this.children.length;++j) {
        // The copy constructor deep-copies each child, recursing through the subtree; a null entry
        // becomes an empty node instead of staying null.
        this.children[j] = new ResourceTree(newchildren[j]);
      }
    }
  }

  /**
   * バイナリ配列コピーメソッド.
   *
   * @param newblobs byte型の2次元配列のデータ型
   */
  private void setBlobs(final byte[][] newblobs) {
    this.blobs = null;
    if(newblobs != null) {
      this.blobs = new byte[newblobs.length][];
      for(int j = 0;j < this.blobs.length;++j) {
        // Each inner blob is copied too, so every inner element must be non-null.
        this.blobs[j] = new byte[newblobs[j].length];
        System.arraycopy(newblobs[j], 0, this.blobs[j], 0, this.blobs[j].length);
      }
    }
  }

  /**
   * データの読み込み.
   * @param bytes バイト配列
   * @throws IOException I/Oエラー
   */
  public final void deserialize(final byte[] bytes) throws IOException {
    /* bytesからストリームを開く */
    InputStream fin = null;
    try {
      // Reading fills this node's existing arrays instead of replacing them, so only a fresh node
      // gets arrays sized from the data.
      fin = new ByteArrayInputStream(bytes);
      this.readFrom(fin);
    } finally {
      if(fin != null) {
        fin.close();
      }
    }
  }

  /**
   * データ変換.
   * @return 変換されたデータ
   * @throws IOException I/Oエラー
   */
  public final byte[] serialize() throws IOException {
    /* 一時的にメモリ上へ書き込む */
    OutputStream fout = null;
    try {
      // The node is written to memory and the collected bytes are returned.
      fout = new ByteArrayOutputStream();
      this.writeTo(fout);
      return ((ByteArrayOutputStream)fout).toByteArray();
    } finally {
      if (fout != null) {
        // Closing a ByteArrayOutputStream has no effect on the bytes already returned.
        fout.close();
      }
    }
  }

}
