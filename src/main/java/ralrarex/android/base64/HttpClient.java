/*
 * Sends blocking HTTP GET or POST requests and returns the response body as byte arrays, with
 * outcome details kept in static fields that each call resets. A URL containing "get_score.php"
 * gets a fixed reply without any network use, and one containing "regist.php" runs a license check
 * instead of a request and builds a reply from its result. With ngheader set, a body starting with
 * 'N','G' is parsed for a status code and message and reported as an IOException. Callers read
 * getStatusCode, getErrorMessage and getLastUrl after a failure.
 */
package ralrarex.android.base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ralrarex.android.io.ByteList;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.StringUtil;
import ralrarex.android.licensing.LicenseChecker;
import ralrarex.android.ui.IApplication;

public final class HttpClient {
	/**
	 * Static and cleared in the finally block, so only one request at a time can use it.
	 */
	protected static HttpURLConnection connection;
	protected static String lastUrl;
	/**
	 * 0 after success; negative codes are set locally (-98 I/O failure, -99 other failure),
	 * positive ones may come from an NG reply.
	 */
	protected static int statusCode;
	protected static String errorMessage;

	public static int getStatusCode() {
		return statusCode;
	}


	/**
	 * Returns only the first element of the chunk list built by the private overload.
	 */
	public static byte[] request(String url, byte[] blob, boolean ngheader) throws IOException {
		byte blobs[][] = request(url, blob, ngheader, false);
		return blobs[0];
	}

	private static byte[][] request(String url, byte[] blob, boolean ngheader, boolean unsawv)
			throws IOException {
		{ // スコア取得には固定の応答を返す
			// Answers with "OK\n0,0" before any state is reset.
			if (url.indexOf("get_score.php") != -1) {
				return new byte[][] { ("OK\n" + 0 + "," + 0).getBytes() };
			}
		}

		statusCode = 0;
		errorMessage = null;
		lastUrl = null;

		if (url.indexOf("regist.php") == -1) {
			{
				int p;
				// Replaces each occurrence of the 12-character marker with "android_id"; the
				// substring arithmetic relies on that length.
				while ((p = url.indexOf("NULLGWDOCOMO")) != -1) {
					url = url.substring(0, p) + "android_id" + url.substring(p + 12);
				}
			}

			InputStream in = null;
			DataOutputStream out = null;

			try {
				final URL u = new URL(url);
				if (blob == null) {
					connection = (HttpURLConnection) u.openConnection();
					connection.setDoInput(true);
					connection.setRequestMethod("GET");
				} else {
					connection = (HttpURLConnection) u.openConnection();
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");

					out = new DataOutputStream(connection.getOutputStream());
					DataStreams.writeBytes(out, blob);
					// A fixed int is written after the blob in every POST body.
					DataStreams.writeInt(out, 1234567890);
					out.flush();
					out.close();
					out = null;
				}
				if (connection == null)
					throw new IOException();

				connection.connect();
				// A response without a known length (getContentLength gives -1) is rejected,
				// because the loops below read exactly that many bytes.
				final int size = connection.getContentLength();
				if (size < 0)
					throw new IOException();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException();

				in = new DataInputStream(connection.getInputStream());

				int i = 0;
				// Consumes the first two bytes, plus a third when the body has one; i counts them
				// so the body read below skips them.
				if (ngheader && 2 <= size) {
					final byte f0 = DataStreams.readByte(in);
					final byte f1 = DataStreams.readByte(in);
					i = 2;
					if (3 <= size) {
						DataStreams.readByte(in);
						i++;
					}
					// The NG body, read as Shift_JIS, has the code on line one and the message on
					// line two, with '|' standing for line breaks; a code that is not a number
					// fails parseInt and ends as -99 instead.
					if (f0 == 'N' && f1 == 'G') {
						final byte[] bytes = DataStreams.readExact(in, size - i);
						final String text = new String(bytes, "Shift_JIS");
						final String[] items = StringUtil.split(text, "\n");
						if (0 < items.length) { // ng code
							statusCode = Integer.parseInt(items[0]);
						}
						if (1 < items.length) { // error message
							errorMessage = items[1].replace('|', '\n');
						}
						throw new IOException();
					}
				}

				final ByteList result = new ByteList();
				while (i < size) {
					final byte[] chunk = DataStreams.readExact(in, size - i);
					result.add(chunk); // 読み込んだ byte[] を追加
					i += chunk.length;
				}

				byte[][] results = null;
				// An empty body still yields one empty array, so callers taking element 0 get no
				// index error.
				if (result.size == 0) {
					results = new byte[1][0];
				} else {
					results = new byte[result.size][];
				}
				for (i = 0; i < result.size; i++) {
					results[i] = (byte[]) result.items[i]; // resultの要素をresultsにコピー
				}
				return results;
			} catch (IOException ioe) {
				lastUrl = url;
				if (statusCode == 0) {
					statusCode = -98;
				}
				throw ioe;
			} catch (Exception e) {
				lastUrl = url;
				statusCode = -99;
				throw e;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception ex) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Exception ex) {
					}
				}
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception ex) {
					}
				}
				// Cleared so a later call never reuses a disconnected connection.
				connection = null;
			}
		} else { // ライセンス確認

			// Polls every 50 ms until the checker reports finished, blocking the calling thread
			// for the whole check.
			final LicenseChecker checker = new LicenseChecker(IApplication.getInstance());
			checker.check();
			while (checker.isFinished() != 1) {
				try {
					Thread.sleep(50);
				} catch (Exception ex) {
				}
			}
			final int validUntil = checker.getValidUntil();
			// Any state other than 1 is a failure: the status code and a two-part localized
			// message are chosen by the checker's validUntil value, and a tab plus a FAQ link in
			// the user's language is appended before throwing.
			if (checker.getState() != 1) {
				switch (validUntil) {
				case 5:
				case 257:
					statusCode = -99;
					errorMessage = LocaleStrings.localize("通信を許可し電波状態を確認して下さい。");
					errorMessage += "\n";
					errorMessage += LocaleStrings.localize("認証に失敗しました。購入時のアカウントを設定し、電波状態を確認してください。");
					break;
				case 4:
					statusCode = -98;
					errorMessage = LocaleStrings.localize("サーバーエラーが発生しました。");
					errorMessage += "\n";
					errorMessage += LocaleStrings.localize("認証に失敗しました。購入時のアカウントを設定し、電波状態を確認してください。");
					break;
				default:
					statusCode = -1;
					errorMessage = LocaleStrings.localize("認証に失敗しました。");
					errorMessage += "\n";
					errorMessage += LocaleStrings.localize("購入時のアカウントを設定し、電波状態を確認してください。");
					final String message = checker.getErrorMessage();
					if (message != null) {
						errorMessage += "\n" + message;
					}
					break;
				}
				if (errorMessage != null) {
					if (LocaleStrings.isJapanese())
						errorMessage += "\thttp://studio.example/android/faq.html#licence";
					else
						errorMessage += "\thttp://studio.example/android/en/faq.html#licence";
				}
				throw new IOException();
			}
			// On success the reply is the body "1\n100" as a single array.
			return new byte[][] { ("1" + "\n" + 100).getBytes() };
		}
	}

	public static String getErrorMessage() {
		return errorMessage;
	}

	public static String getLastUrl() {
		return lastUrl;
	}
}
