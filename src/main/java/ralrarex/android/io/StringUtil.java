/*
 * Static string helpers: byte-width padding and truncation, tab-separated placeholder formatting,
 * literal replacement, splitting, and reading a packed text resource into lines. decode picks a
 * charset with detectCharset. That method tests for UTF-16, ASCII and ISO-2022-JP by fixed byte
 * rules, then scores UTF-8 against Shift_JIS and keeps the first whose decoding has no U+FFFD.
 * Widths are counted in bytes of the platform default charset, so one char may count as more than
 * one.
 */
package ralrarex.android.io;

import java.io.IOException;
import java.io.InputStream;

/** 文字列操作 */

public final class StringUtil {

	/** 先頭を空白で埋めて指定バイト数にそろえる */
	public static String pad(String stringToPad, int width) {
		return padLeft(stringToPad, width, ' ', false);
	}

	/** 先頭を指定文字で埋めて2バイトにそろえる */
	public static String padWithChar(String stringToPad, int width, char padChar) {
		return padLeft(stringToPad, 2, padChar, false);
	}

	/** 先頭を指定文字で埋めて指定バイト数にそろえる */
	public static String padLeft(String stringToPad, int width, char padChar, boolean bInverse) {
		String padding = "";
		// パディング文字列のバイト数
		int nPadLen = String.valueOf(padChar).getBytes().length;
		// パディングするバイト数
		int nPadNum = width - stringToPad.getBytes().length;
		// パディングの規則文字列の作成
		for (int i = 0; i < nPadNum; i += nPadLen)
			padding = padding + padChar;

		// Example: pad("ab", 5) counts 2 bytes and adds three spaces, giving "   ab". A string
		// already at width or longer comes back unpadded and untruncated. The loop steps by the
		// pad char's byte count, so a multi-byte pad char can pass width.
		return padding + stringToPad;
	}

	/** 指定バイト数に切り詰める */
	public static String truncate(String string, int width) {
		// Counted in bytes of the platform default charset like padLeft; a char that would pass
		// width is left out whole.
		int end = 0;
		for (int bytes = 0; end < string.length(); end++) {
			bytes += string.substring(end, end + 1).getBytes().length;
			if (bytes > width)
				break;
		}
		// Example: truncate("abcd", 2) stops with end 2 when the third char brings the count to 3,
		// giving "ab". A width of zero or less gives an empty string.
		return string.substring(0, end);
	}

	/**
	 * 文字列置き換え
	 *
	 * @param values : TAB文字で区切る
	 */
	public static String format(String stringToReplace, String values) {
		// Placeholders are numbered from zero, e.g. format("<0>/<1>", "a\tb") gives "a/b"; with an
		// empty values no placeholder is replaced.
		String[] array = split(values, "\t", false, false, false);
		for (int i = 0; i < array.length; ++i) {
			stringToReplace = replace(stringToReplace, "<" + i + ">", array[i]);
		}
		return stringToReplace;
	}

	/**
	 * 文字列置き換え
	 */
	public static String replace(String base, String match, String replacement) {
		// Each pass searches on after the last replacement, so a replacement that contains the match
		// text is not replaced again; an empty match text replaces nothing.
		int from = 0;
		while (true) {
			int idx = base.indexOf(match, from);
			if (idx == -1 || match.length() == 0) {
				return base;
			} else {
				base = base.substring(0, idx) + replacement + base.substring(idx + match.length());
				// from moves past the inserted text, so replace("aa", "a", "ab") gives "abab"
				// instead of looping.
				from = idx + replacement.length();
			}
		}
	}

	/**
	 * 文字列に変換
	 */
	public static String decode(byte[] buffer) {
		// With no charset detected, or one the platform cannot decode with, the default charset is
		// used.
		String strCharset = detectCharset(buffer);
		if (strCharset != null) {
			try {
				return new String(buffer, strCharset);
			} catch (Exception e) {
				;
			}
		}
		return new String(buffer);
	}

	/**
	 * 文字列分割
	 */
	public static String[] split(final String input, final String token, final boolean trimSpace, final boolean excludeEmpty, final boolean ignoreCase) {
		// Null or empty input gives a zero-length array, not one empty record.
		if (input == null || input.length() == 0)
			return new String[0];

		ByteList records = new ByteList();
		int startIndex = 0;
		int delimIndex;

		do {
			delimIndex = input.indexOf(token, startIndex);
			String record;
			if (delimIndex == -1) {
				record = input.substring(startIndex);
			} else {
				record = input.substring(startIndex, delimIndex);
				startIndex = delimIndex + token.length();
			}

			if (trimSpace) {
				record = record.trim();
			}

			// Every delimiter ends a record, so a trailing delimiter gives an empty last record
			// unless excludeEmpty is set. For example, split("a\t\tb", "\t") gives "a", "" and
			// "b".
			if (!excludeEmpty || record.length() > 0) {
				records.add(record);
			}
		} while (delimIndex != -1);

		// Copies only the first size entries of the list's backing array, casting each one to
		// String.
		String[] array = new String[records.size];
		for (int i = 0; i < array.length; ++i) {
			array[i] = (String) records.items[i];
		}
		return array;
	}

	/**
	 * 文字列分割
	 */

	public static String[] split(String input, String token) {
		return split(input, token, false, false, false);
	}

	public static String[] splitTrim(String input, String token) {
		return split(input, token, true, false, false);
	}

	/**
	 * テキスト文書読み込み
	 */
	public static String[] readLines(final PackedResources resources, final String fileName, final boolean ignoreCase) throws IOException {
		InputStream in = null;
		try {
			final String token = "\n";
			in = resources.getStream(fileName);
			if (in == null) {
				return null;
			}
			final byte[] buffer = DataStreams.readAll(in);
			// Bytes are decoded with the platform default charset, not with decode, and only LF
			// splits lines, so a CR before an LF stays at the end of that line.
			return StringUtil.split(new String(buffer), token, false, false, false);
		} finally {
			// Once opened, the stream is closed on every path, including when readAll throws; an
			// IOException still reaches the caller.
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Charset names passed to new String(byte[], String). detectCharset returns one of these or
	 * null.
	 */
	private static final String ASCII = "ASCII";
	private static final String SJIS = "Shift_JIS";
	private static final String UTF8 = "UTF-8";
	private static final String JIS = "JIS";
	private static final String UNICODE = "UTF-16";

	/**
	 * Byte values that Stage 2 matches against ISO-2022-JP escape sequences. NMAX also counts as
	 * non-printable in Stage 1.
	 */
	private static final int ESC = 0x1b;
	private static final int AT = 0x40;
	private static final int DOLLAR = 0x24;
	private static final int B = 0x42;
	private static final int D = 0x44;
	private static final int J = 0x4a;
	private static final int I = 0x49;
	private static final int OPEN_PARENS = 0x28;
	private static final int NMAX = 0x7f;

	/**
	 * 文字コード判定
	 *
	 * @return 文字コード名、判定できなければnull
	 */

	private static String detectCharset(final byte[] buf) {

		int ch;
		boolean isAscii = true;
		boolean nonPrintableFlag = false;
		int sjis_score = 0;
		int utf8_score = 0;

		final int length = buf.length;
		// Bytes 0x00 to 0x06, 0x7F and 0xFF mark the buffer non-printable. A zero byte followed by
		// a byte up to 0x7F returns UTF-16 at once, before later bytes are checked.
		for (int i = 0; i < length; ++i) {
			ch = buf[i] & 0xff;
			/* Stage 1 : 非印字文字が含まれていないかを判定 */
			if (ch <= 0x6 || ch == NMAX || ch == 0xff) {
				nonPrintableFlag = true;
				/* UTF16 */
				if (ch == 0x0) {
					if (i < length - 1) {
						if ((buf[i + 1] & 0xff) <= NMAX)
							return UNICODE;
					}
				}
			}
		}
		// Non-printable bytes without that UTF-16 pattern give null, so decode falls back to the
		// default charset.
		if (nonPrintableFlag) {
			return null;
		}

		/* ASCII判定 */
		for (int i = 0; i < length; ++i) {
			ch = buf[i] & 0xff;
			if (ch == ESC || 0x80 <= ch) {
				isAscii = false;
				break;
			}
		}
		// An empty buffer passes both loops and is reported as ASCII.
		if (isAscii) {
			return ASCII;
		}

		/* Stage 2 : ISO-2022-JP(JIS)判定 */
		for (int i = 0; i < length - 2; ++i) {
			final int c1 = buf[i] & 0xff;
			final int c2 = buf[i + 1] & 0xff;
			final int c3 = buf[i + 2] & 0xff;
			if (c1 == ESC) { /* 0x1b */
				if (c2 == DOLLAR && c3 == AT) { /*
												 * 漢字を1文字もしくはJISを1文字
												 */
					return JIS;
				} else if (c2 == DOLLAR && c3 == B) { /* 漢字を1文字 */
					return JIS;
				} else if (c2 == OPEN_PARENS && (c3 == B || c3 == J)) { /*
																		 * 非漢字を1文字もしくはJISX0201
																		 */
					/* 半角JIS(JISX0201) */
					return JIS;
				} else if (c2 == OPEN_PARENS && c3 == I) { /* JISX0201 Kana */
					/* 半角Kana */
					return JIS;
				} else if (i < length - 3) {
					final int c4 = buf[i + 3] & 0xff;
					if (c2 == DOLLAR && c3 == OPEN_PARENS && c4 == D) { /* JISX0212 */
						/* 補助漢字 */
						return JIS;
					} else if (i < length - 5 && c2 == '&' && c3 == '@' && c4 == ESC && (buf[i + 4] & 0xff) == DOLLAR
							&& (buf[i + 5] & 0xff) == B) { /* 漢字 */
						return JIS;
					}
				}
			}
		}

		/* Stage 3 : ShiftJIS, UTF8の得点を計算 */
		for (int i = 0; i < length - 1; ++i) {
			// Each byte pair in the Shift_JIS lead and trail ranges adds 2, and both bytes are
			// consumed. Example: E3 81 82 scores 2 here and 3 in the UTF-8 pass below, as one
			// three-byte sequence.
			final int c1 = buf[i] & 0xff;
			final int c2 = buf[i + 1] & 0xff;
			if (((0x81 <= c1 && c1 <= 0x9f) || (0xe0 <= c1 && c1 <= 0xfC)) &&
					((0x40 <= c2 && c2 <= 0x7e) || (0x80 <= c2 && c2 <= 0xfc))) {
				/* SJIS 1st平面 */
				sjis_score += 2;
				++i;
				continue;
			}
		}
		for (int i = 0; i < length - 1; ++i) {
			final int c1 = buf[i] & 0xff;
			final int c2 = buf[i + 1] & 0xff;
			// Two-byte sequences add 2 and three-byte sequences add 3, with their continuation
			// bytes skipped. Longer sequences are not scored.
			if ((0xc0 <= c1 && c1 <= 0xdf) && (0x80 <= c2 && c2 <= 0xbf)) {
				/* UTF8 */
				utf8_score += 2;
				++i;
			} else if (i < length - 2) {
				final int c3 = buf[i + 2] & 0xff;
				if ((0xe0 <= c1 && c1 <= 0xef) && (0x80 <= c2 && c2 <= 0xbf) && (0x80 <= c3 && c3 <= 0xbf)) {
					/* UTF8 */
					utf8_score += 3;
					i += 2;
				}
			}
		}

		// Scores are multiplied by ten and UTF-8 gets one extra point, so equal raw scores put
		// UTF-8 first. The E3 81 82 example gives 31 against 20.
		int[] scores = { utf8_score * 10, sjis_score * 10 };
		String[] charsets = { UTF8, SJIS };
		scores[0] += 1; /* 判定の優先度 */

		/* 得点の高い順に並べ替え */
		for (int j = 0; j < scores.length - 1; ++j) {
			// A bubble sort orders the two charsets by descending score, swapping each name
			// together with its score.
			for (int k = scores.length - 1; k > j; --k) {
				if (scores[k - 1] < scores[k]) {
					int iTmp = scores[k];
					scores[k] = scores[k - 1];
					scores[k - 1] = iTmp;
					String sTmp = charsets[k];
					charsets[k] = charsets[k - 1];
					charsets[k - 1] = sTmp;
				}
			}
		}

		/* 文字列にデコードし,'\ufffd'が含まれているかどうかで判定 */
		for (int i = 0; i < charsets.length; ++i) {
			// Candidates are decoded in score order, and the first whose output has no U+FFFD
			// wins. A charset the platform rejects throws and is skipped. If both candidates fail,
			// null is returned.
			try {
				final String str = new String(buf, charsets[i]);
				boolean valid = true;
				for (int j = 0; j < str.length(); ++j) {
					if (str.charAt(j) == '\ufffd') {
						/* FALSE */
						valid = false;
						break;
					}
				}
				if (valid) {
					/* TRUE */
					return charsets[i];
				}
			} catch (Exception e) {
			}
		}

		return null;
	}
}
