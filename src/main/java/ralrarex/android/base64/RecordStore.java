/*
 * Stores byte records in the activity's private SharedPreferences as Base64 strings, keyed by slot
 * digit plus three-digit index. Each write prefixes the data with its 8-byte checksum and runs the
 * whole record through Codec.encode; read reverses this and throws CorruptDataException on a
 * mismatch. When slot is 1 and setFileNames has been called, read loads named files through Lookup
 * instead, and size, findNextIndex, allocateSlot and write do nothing. migrateFiles copies every
 * file in the app's private file area into preferences under the file name and deletes it.
 */
package ralrarex.android.base64;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import ralrarex.android.io.Checksum;
import ralrarex.android.io.Codec;
import ralrarex.android.io.CorruptDataException;
import ralrarex.android.io.ErrorMessages;
import ralrarex.android.io.Hash;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.IApplication;

public class RecordStore {
	/**
	 * When set, slot 1 reads "name.dat" through Lookup instead of preferences.
	 */
	private static String[] fileNames;
	private int slot;

	public static void touch() {
	}

	public static void migrate() throws IOException {
		migrateFiles();
	}

	/**
	 * Decodes and checksum-checks the whole record just to report its length; a missing record
	 * counts as 0.
	 */
	public final int size(int index) {
		if (slot != 1 || fileNames == null) {
			byte[] bytes = read(index);
			return (bytes == null ? 0 : bytes.length);
		}
		return 0;
	}

	private RecordStore(int slot) {
		this.slot = slot;
	}

	/**
	 * Gives one past the highest index stored for this slot, or 0 when none exist.
	 */
	public final int findNextIndex() {
		int result = 0;
		if (slot != 1 || fileNames == null) {
			// キーは slot 番号の後ろに 3 桁のインデックスを付けたもの
			IApplication app = IApplication.getInstance();
			Map<String, ?> entries = app.getPreferences(Context.MODE_PRIVATE).getAll();
			int next = 0;
			if (entries.size() > 0) {
				Iterator<String> it = entries.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					// Matches keys by their first character only, so this holds for slots 0 to 9.
					if (key.charAt(0) == '0' + slot) {
						// The last three digits are the index, e.g. key "2007" gives 7.
						int index = Integer.parseInt(key) % 1000;
						if (next <= index) {
							next = index + 1;
						}
					}
				}
			} else {
				next = 0;
			}
			result = next;
		}
		return result;
	}

	/**
	 * Writes an empty entry so the returned index is taken and the next findNextIndex moves past
	 * it; -1 in file mode.
	 */
	public final int allocateSlot() {
		if (slot != 1 || fileNames == null) {
			final int nextIndex = findNextIndex();
			putEntry(entryKey(slot, nextIndex), new byte[0]);
			return nextIndex;
		} else {
			return -1;
		}
	}

	public static RecordStore forSlot(int slot) {
		return new RecordStore(slot);
	}

	/**
	 * Slot 2 and index 7 give "2007".
	 */
	private static String entryKey(int slot, int index) {
		return String.valueOf(slot) + StringUtil.padLeft(String.valueOf(index), 3, '0', false);
	}

	/**
	 * A null array is stored as an empty string of Base64; the commit is synchronous and a failed
	 * commit surfaces as an undeclared IOException.
	 */
	private static void putEntry(String key, final byte[] bytes) {
		try {
			final IApplication app = IApplication.getInstance();
			final String base64 = Base64Codec.encode(bytes == null ? new byte[0] : bytes);
			final SharedPreferences.Editor editor = app.getPreferences(Context.MODE_PRIVATE).edit();
			editor.putString(key, base64);
			if (!editor.commit())
				throw new IOException("commit failed");
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	public final byte[] read(int index) {
		try {
			byte[] result = null;
			// File-backed reads skip the checksum and Codec steps used for preference records.
			if (slot == 1 && fileNames != null) {
				result = Lookup.loadBytes(3, false, fileNames[index]
						+ (fileNames[index].endsWith(".dat") ? "" : ".dat"));
			} else {
				String key = entryKey(slot, index);
				String base64 = IApplication.getInstance().getPreferences(Context.MODE_PRIVATE)
						.getString(key, null);
				if (base64 != null) {
					result = Base64Codec.decode(base64);
				}
				// A missing key and an empty stored value both return an empty array without any
				// checksum check.
				if (result == null) {
					result = new byte[0];
				}
				if (result.length == 0)
					return result;
				Codec.decode(result);
				final long hash = Hash.bytesToLong(result); // 先頭 8 バイトに保存されたチェックサム
				final byte[] data = new byte[result.length - 8];
				System.arraycopy(result, 8, data, 0, data.length); // 先頭 8 バイトを取り除いたバイト配列
				final long crc = Checksum.compute(data);
				if (crc != hash) {
					ErrorMessages.describeError("data=" + data.length + ",crc=" + hash, null);
					throw new CorruptDataException();
				}
				result = data;
			}
			return result;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	public static byte[] load(int slot, int index) {
		return RecordStore.forSlot(slot).read(index);
	}

	public static void store(final int slot, int index, byte[] data) {
		RecordStore.forSlot(0).write(1, data);
	}

	/**
	 * The stored record is the data's checksum in the first 8 bytes, then the data, encoded as one
	 * array, e.g. 5 bytes of data store 13.
	 */
	public final void write(int index, byte[] data) {
		if (slot != 1 || fileNames == null) {
			final String key = entryKey(slot, index);
			byte[] record = new byte[data.length + 8];
			long hash = Checksum.compute(data); // ダイジェスト
			System.arraycopy(Hash.longToBytes(hash, new byte[8]), 0, record, 0, 8);
			System.arraycopy(data, 0, record, 8, data.length);
			Codec.encode(record);
			putEntry(key, record);
		}
	}

	public static void setFileNames(String[] fileNames) {
		RecordStore.fileNames = fileNames;
	}

	/**
	 * Each file is committed to preferences before it is deleted, so a failed commit throws and
	 * leaves that file on disk.
	 */
	public static boolean migrateFiles() throws IOException {
		IApplication app = IApplication.getInstance();
		SharedPreferences sharedPref = app.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		String fileList[] = app.fileList();
		for (int i = 0; i < fileList.length; i++) {
			String name = fileList[i];
			FileInputStream in = null;
			byte[] value;
			try {
				in = app.openFileInput(name);
				value = new byte[in.available()];
				in.read(value);
			} finally {
				if (in != null)
					in.close();
			}
			editor.putString(name, Base64Codec.encode(value));
			if (!editor.commit()) {
				throw new IOException("commit failed");
			}
			app.deleteFile(name);
		}
		return true;
	}

	// 検査例外を宣言せずにそのまま投げ直す
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
