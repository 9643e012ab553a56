/*
 * Finds an asset by trying density- and locale-specific folders before the plain path, then reads
 * it fully, optionally checks it against a checksum table and decodes it. Screen density and
 * locale are read once, on the first call to candidatePaths, loadBytes or exists, and kept in
 * static fields. Each public lookup goes through openFirstCandidate, which walks the list from
 * candidatePaths and opens the first asset that exists. setChecksums must be called before
 * loadBytes for the checksum check and the Codec decode to take place.
 */
package ralrarex.android.base64;

import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

import ralrarex.android.io.PathUtil;
import ralrarex.android.io.Checksum;
import ralrarex.android.io.Codec;
import ralrarex.android.io.CorruptDataException;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.IApplication;

public final class AssetLoader {
	protected static String country; // ISO 3166 2文字
	protected static String language; // ISO 639 2文字
	/**
	 * Index into densityDirs, 0 to 3, set by initialize from the screen dpi; candidate lists start
	 * at this folder.
	 */
	protected static int densityBucket;

	protected static final String[] densityDirs = { "drawable-ldpi", "drawable-mdpi",
			"drawable-hdpi", "drawable-xhdpi" };

	private static boolean checksumEnabled;
	/**
	 * Flat pairs: even slots hold the checksum of an asset id's bytes, odd slots the checksum of
	 * that asset's data.
	 */
	private static long[] checksums;

	/**
	 * Sets checksumEnabled to true whatever the second argument is, so Codec.decode runs on every
	 * later load.
	 */
	public static void setChecksums(long[] checksums, boolean enabled) {
		AssetLoader.checksums = checksums;
		AssetLoader.checksumEnabled = true;
	}

	/**
	 * Swallows the open failure and returns null, which is what lets openFirstCandidate move on to
	 * the next candidate.
	 */
	private static InputStream open(AssetManager assetManager, String path) {
		InputStream in = null;
		try {
			in = assetManager.open(PathUtil.normalize(path));
		} catch (Exception e) {
		}
		return in;
	}

	/**
	 * Wraps the fully loaded (checked and decoded) bytes, so the stream reads from memory; null
	 * when no candidate exists.
	 */
	public static InputStream openStream(String path) {
		byte[] data = loadBytes(path);
		return data == null ? null : new ByteArrayInputStream(data);
	}

	private static void initialize() {
		IApplication app = IApplication.getInstance();
		DisplayMetrics metrics = new DisplayMetrics();
		app.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Converts the density scale to dpi with rounding, e.g. density 1.5 gives 240 and bucket 2
		// (drawable-hdpi).
		int dpi = (int) (160 * metrics.density + 0.5f);
		if (0 <= dpi && dpi < 140)
			densityBucket = 0;
		else if (140 <= dpi && dpi < 180)
			densityBucket = 1;
		else if (190 <= dpi && dpi < 250)
			densityBucket = 2;
		else if (250 <= dpi)
			densityBucket = 3;

		// Language and country are lower-cased so path pieces built from them compare in one case.
		Locale locale = Locale.getDefault();
		// country == null is the only test for initialisation.
		language = locale.getLanguage().toLowerCase();
		country = locale.getCountry().toLowerCase();
	}

	/**
	 * Builds every path to try, most specific first: for each density from the current bucket
	 * upward, then downward, the localized folder comes before the plain density folder. For
	 * "img/a.png" the first entry is "img/" + densityDirs[densityBucket] + "/" + lproj + "/a.png"
	 * and the last is "img/a.png". The array always has 10 entries.
	 */
	public static String[] candidatePaths(String path) {
		if (country == null) {
			initialize();
		}
		path = PathUtil.normalize(path);
		int i, j;
		String prefix = "";
		// Everything before the last segment is rejoined with "/" as the prefix; the last segment
		// is the file name.
		String[] array = StringUtil.split(path, "/");
		for (j = 0; j < array.length - 1; j++)
			prefix += array[j] + "/";
		String file = array[array.length - 1];
		// Two entries per density plus two plain ones; with bucket 2 the order is hdpi, xhdpi, mdpi,
		// ldpi, then the root.
		String result[] = new String[densityDirs.length * 2 + 2];
		for (j = densityBucket, i = 0; j < densityDirs.length; j++) {
			result[i++] = prefix + densityDirs[j] + "/" + LocaleStrings.currentLproj() + "/"
					+ file;
			result[i++] = prefix + densityDirs[j] + "/" + file;
		}
		for (j = densityBucket - 1; j >= 0; j--) {
			result[i++] = prefix + densityDirs[j] + "/" + LocaleStrings.currentLproj() + "/" + file;
			result[i++] = prefix + densityDirs[j] + "/" + file;
		}
		result[i++] = prefix + LocaleStrings.currentLproj() + "/" + file;
		result[i++] = prefix + file;

		return result;
	}


	/**
	 * Returns null when no candidate opens. With a checksum table set, the id's checksum must
	 * match an even slot and the data's checksum the slot after it; the first matching id decides,
	 * and a missing id or mismatched data throws CorruptDataException.
	 */
	public static byte[] loadBytes(String id) {
		if (country == null) {
			initialize();
		}
		byte[] data = null;
		InputStream in = null;
		try {
			in = openFirstCandidate(id);
			if (in != null) {
				data = DataStreams.readAll(in);
				if (checksums != null) {
					long hash = Checksum.compute(id.getBytes());
					boolean ok = false;
					for (int j = 0; j < checksums.length; j += 2) {
						if (checksums[j + 0] == hash) {
							if (Checksum.compute(data) == checksums[j + 1])
								ok = true;
							break;
						}
					}
					if (!ok) {
						throw new CorruptDataException();
					}
				}
				// The decode runs only after the checksum check, so the table must hold checksums
				// of the bytes as stored.
				if (checksumEnabled) {
					Codec.decode(data);
				}
			}
		} catch (Throwable ex) {
			// Every failure, checked or not, leaves loadBytes as an undeclared throw; the finally
			// block still closes the stream.
			throw rethrow(ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
		return data;
	}

	/**
	 * Only opens and closes the first matching candidate; nothing is read, checked or decoded.
	 */
	public static boolean exists(String path) {
		if (country == null) {
			initialize();
		}
		boolean exist = false;
		InputStream in = null;
		try {
			in = openFirstCandidate(path);
			exist = (in != null);
		} catch (Exception ex) {
			exist = false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
		return exist;
	}

	/**
	 * Each candidate is normalized again inside open, so callers may pass paths in any form
	 * normalize accepts.
	 */
	private static InputStream openFirstCandidate(String path) {
		AssetManager assetManager = IApplication.getInstance().getAssets();
		final String[] candidates = candidatePaths(PathUtil.normalize(path));
		for (int j = 0; j < candidates.length; j++) {
			final InputStream in = open(assetManager, candidates[j]);
			if (in != null)
				return in;
		}
		return null;
	}

	// 検査例外を宣言せずにそのまま投げ直す
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Generic erasure makes this cast unchecked, so a checked exception escapes without a
		// throws clause; the RuntimeException return type lets callers write "throw rethrow(ex)".
		throw (T) thrown;
	}
}
