/*
 * Translates display strings through lookup tables and picks one of two .lproj folder names by
 * locale. The locale index is resolved once and cached in localeIndex, from
 * PathUtil.localeOverride or else from the default locale; isJapanese, currentLproj and
 * setLengthTable all read it through resolveLocale. There are two tables: table, which lookup
 * scans in full, and lengthTable, which setLengthTable builds by bucketing pairs on source length
 * so that localize only compares strings of equal length. Both setters write the yen sign in place
 * of backslashes in the stored pairs, but setLengthTable does so only when the locale is not
 * Japanese.
 */
package ralrarex.android.io;

import java.util.Locale;
import java.util.Vector;

import ralrarex.android.io.PathUtil;

/**
 * ロケール文字列.
 */
public final class LocaleStrings {
  /**
   * ロケールのインデックス(未確定は-1).
   */
  protected static int localeIndex = -1;

  /**
   * currentLproj indexes this array with the locale index, so 0 selects the Japanese folder and 1
   * the English one, and any override value must be 0 or 1.
   */
  protected static final String[] lprojNames = {"Japanese.lproj", "English.lproj"};

  /**
   * 変換元・変換後の組のテーブル.
   */
  protected static String[][] table;

  /**
   * 変換元の文字列長ごとに分類したテーブル.
   */
  protected static String[][][] lengthTable;

  /**
   * 文字列テーブルから変換後の文字列を取得.
   *
   * @param str 変換元の文字列
   * @return 変換後の文字列、見つからない場合は元の文字列
   */
  public static String lookup(final String str) {
    // The scan runs in table order, so with duplicate source strings the first pair wins; a null
    // table returns the input unchanged.
    if (table != null) {
      for (int i = 0; i < table.length; i++) {
        if (str.equals(table[i][0])) {
          return table[i][1];
        }
      }
    }
    return str;
  }

  /**
   * 文字列テーブルの設定.
   *
   * @param strings 文字列テーブル.
   */
  public static void setTable(final String[][] strings) {
    // The caller's array is stored itself and its pairs are rewritten in place, so the caller also
    // sees the yen-sign replacements.
    table = strings;
    if (table != null) {
      for (int i = 0; i < table.length; i++) {
        table[i][0] = StringUtil.replace(table[i][0], "\\", "¥");
        table[i][1] = StringUtil.replace(table[i][1], "\\", "¥");
      }
    }
  }

  /**
   * ロケールが日本語かどうか.
   * @return 日本語の時はtrue,そうでない時はfalseを返します.
   */
  public static boolean isJapanese() {
    return resolveLocale() == 0;
  }

  /**
   * 現在のlprojの場所を取得.
   *
   * @return 現在指定されているlprojの場所を示す文字列
   */
  public static String currentLproj() {
    return lprojNames[resolveLocale()];
  }

  /**
   * テキストのフォーマット.
   *
   * @param str テキスト
   * @return フォーマットされたテキスト
   */
  public static String localize(final String str) {
    // Backslashes become the yen sign first so the text can match keys that were stored after the
    // same replacement.
    String text = str;
    text = StringUtil.replace(text, "\\", "¥");
    /* \b を含む場合は \b を取り除くだけで、テーブル参照はしない */
    if(text.indexOf('\b') != -1) {
      // A backspace marks the text as not to be translated: every backspace is removed and the
      // table is not consulted.
      text = StringUtil.replace(text, "\b", "");
    }
    /* 残りの文字列に対しては、テーブル参照を必要に応じて行う */
    else if(LocaleStrings.lengthTable != null) {
      /* \t で複数文字列に区切られている場合は、それぞれ個別に解決 */
      if(text.contains("\t")) {
        /* 文字列を\tで区切る */
        String[] cell = StringUtil.split(text, "\t");
        // Each tab-separated cell is translated on its own and the results are rejoined with tabs,
        // e.g. "Yes\tNo" becomes lookupByLength("Yes") + tab + lookupByLength("No").
        text = "";
        for(int j = 0;j < cell.length;++j) {
          if(j != 0) {
            text += "\t";
          }
          text += LocaleStrings.lookupByLength(cell[j]);
        }
      } else {
        /* そのまま(改行文字もそのままで)解決を試みる */
        String template = LocaleStrings.lookupByLength(text);
        // The reference comparison works because lookupByLength returns its argument object itself
        // when nothing matches.
        if(template != text) {
          text = template;
        } else {
          /* なにもなければ改行を<br>に変換して再挑戦 */
          String newText = StringUtil.replace(text, "\n", "<br>");
          // This second attempt writes newlines as <br> for keys stored in that form; if it also
          // fails, the text keeps its real newlines.
          template = LocaleStrings.lookupByLength(newText);
          if(template != newText) {
            text = template;
          }
        }
      }
    }
    return text;
  }

  /**
   * テーブル設定.
   *
   * @param texts テーブル
   */
  public static void setLengthTable(final String[][] texts) {
    /* 一旦無効にする */
    LocaleStrings.lengthTable = null;
    /* 変換元の文字列長ごとに分類したテーブルを作成 */
    if(texts != null) {
      /* テーブルの初期化 */
      int maxLen = 0;
      /* 最大長さの確定 */
      for(int i = 0;i < texts.length;++i) {
        // The longest source string sets the bucket array size, and an empty texts array gives a
        // single bucket.
        if(maxLen < texts[i][0].length()) {
          maxLen = texts[i][0].length();
        }
      }
      /* テーブルの用意 */
      Vector<String[]>[] pairs = new Vector[maxLen + 1];
      /* 文字列長分類ベクターの作成 */
      for(int i = 0;i < texts.length;++i) {
        // Pairs are bucketed before the yen-sign rewrite. The rewrite swaps one character for one,
        // so the bucket stays right, and because the same pair arrays are stored, the buckets see
        // the change.
        int conLen = texts[i][0].length();
        if(pairs[conLen] == null) {
          pairs[conLen] = new Vector<String[]>();
        }
        pairs[conLen].add(texts[i]);
        // If the locale has not been resolved yet, this call resolves it and caches it.
        if(!isJapanese()) {
          /* 日本語以外のときのみ円記号に変換 */
          texts[i][0] = StringUtil.replace(texts[i][0], "\\", "¥");
          texts[i][1] = StringUtil.replace(texts[i][1], "\\", "¥");
        }
      }
      /* 文字列長分類されたベクターの書き出し */
      LocaleStrings.lengthTable = new String[pairs.length][][];
      // A length with no source string keeps a null bucket, which lookupByLength treats as no
      // match.
      for(int i = 0;i < LocaleStrings.lengthTable.length;++i) {
        if(pairs[i] != null) {
          LocaleStrings.lengthTable[i] = new String[pairs[i].size()][];
          for(int j = 0;j < LocaleStrings.lengthTable[i].length;++j) {
            LocaleStrings.lengthTable[i][j] = pairs[i].elementAt(j);
          }
        }
      }
    }
  }

  /**
   * ロケールの解決.
   *
   * @return ロケールのインデックス(日本語は0、それ以外は1)
   */
  private static int resolveLocale() {
    // After the first call the cached value is returned, and neither the override nor the default
    // locale is read again.
    if (LocaleStrings.localeIndex != -1) {
      return LocaleStrings.localeIndex;
    }

    /* ロケールの指定がない場合は端末のロケールから決める(日本語の場合は0、そうでない場合は1) */
    if (PathUtil.localeOverride == -1) {
      Locale locale = Locale.getDefault();
      // Only Locale.JAPAN (ja_JP) and Locale.JAPANESE (ja) give 0; any other locale, including
      // Japanese with another country, gives 1.
      LocaleStrings.localeIndex = !(Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale))? 1 : 0;
    }
    /* 指定されたロケールが設定されているとき */
    else {
      // The override is used as given, with no range check.
      LocaleStrings.localeIndex = PathUtil.localeOverride;
    }
    return LocaleStrings.localeIndex;
  }

  /**
   *  長さによる、変換指定.
   * @param template テンプレート
   * @return 変換後のテンプレート
   */
  private static String lookupByLength(final String template) {
    int conLen = template.length();
    /* 該当する長さのテーブルがない場合はそのまま */
    if(LocaleStrings.lengthTable.length <= conLen || LocaleStrings.lengthTable[conLen] == null) {
      // A length beyond the longest key, or one with no bucket, cannot match.
      return template;
    }
    /* 長さに合ったテーブルから検索 */
    for(int i = 0;i < LocaleStrings.lengthTable[conLen].length;++i) {
      // The first pair in the bucket whose source is equal wins.
      if(template.equals(LocaleStrings.lengthTable[conLen][i][0])) {
        return LocaleStrings.lengthTable[conLen][i][1];
      }
    }
    return template;
  }
}
