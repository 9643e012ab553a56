package ralrarex.android.io;

/**
 * エラーメッセージ生成.
 */
public final class ErrorMessages {
  /**
   * ロガー.
   */
  protected static Logger logger;

  /* Error メッセージのフォーマットを行います。 */
  public static String describe(final String errmsg) {
    return format(errmsg, null);
  }

  /**
   * Error メッセージのフォーマットを行います。例外名は付加されません。
   * @param errmsg エラーメッセージ文字列
   * @param exc 発生した例外(使用されない)
   * @return フォーマットされたエラーメッセージ
   */
  public static String describeError(final String errmsg, final Throwable exc) {
    // The exception argument is ignored, so the result is just errmsg, or "" when it is null.
    return compose(errmsg, null);
  }

  /**
   * 「...Exception」のような例外名を変換.
   * @param exc 例外
   * @return 文字列
   */
  private static String exceptionName(final Throwable exc) {
    if (exc == null) {
      return "";
    }
    /* 例外のExceptionという文字列は省略 */
    String name;
    Class<?> cls = exc.getClass();
    name = cls.getName();
    try {
      int pos;
      // Drops the package part; e.g. java.io.IOException becomes IO after the suffix removal
      // below.
      if ((pos = name.lastIndexOf('.')) != -1) {
        name = name.substring(pos + 1);
      }
      if (name.endsWith("Exception")) {
        name = name.substring(0, name.length() - "Exception".length());
      }
      if (name.endsWith("Error")) {
        name = name.substring(0, name.length() - "Error".length());
      }
    } catch (Exception e) {
      /* 失敗した場合はクラス名をそのまま使用 */
      name = cls.getName();
    }
    return name;
  }

  /**
   * フォーマット.
   *
   * @param errmsg エラーメッセージ
   * @param exc 例外状態
   * @return フォーマット
   */
  public static String format(final String errmsg, final Throwable exc) {
    /* フォーマット 「Exception名:Exception文字列」 */
    String value = compose(errmsg, exc);
    return value;
  }

  /**
   * 生成.
   *
   * @param errmsg エラーメッセージ
   * @param exc 例外
   * @return 生成
   */
  private static String compose(final String errmsg, final Throwable exc) {
    String value = errmsg;
    if(exc != null) {
      /* 検証結果「Exception名」 */
      value = ErrorMessages.exceptionName(exc);
      if(errmsg != null) {
        value += ":" + errmsg;
      }
    }
    // A null message with no exception yields "" rather than null.
    return value == null ? "" : value;
  }
}
