package app.model;

public final class Requirement extends FlaggedRecord {
	public int type;
	public int[][] needs;
	public int[][] script;
	public String label;
	public int state; // 1 while the event may run, set by GameScreen each pass
	public boolean active;
	public static String[] names;

	public Requirement() {
	}

	public Requirement(String line) {
		String[] a = ralrarex.android.io.StringUtil.split(line, "\t");
		kind = Integer.parseInt(a[0]);
		label = a[1];
		type = Integer.parseInt(a[2]);
		needs = parseTable(a[3]);
		script = parseTable(a[4]);
	}

	// table format: "&"-separated rows of ","-separated ints
	public static int[][] parseTable(String s) {
		// A null or empty string yields a zero-row table; any non-integer cell throws.
		int[][] t;
		if (s == null || s.length() == 0)
			t = new int[0][];
		else {
			// 1. split rows by '&'
			String[] rows = ralrarex.android.io.StringUtil.split(s, "&");
			// 2. for each row, split by ',' and parse ints
			t = new int[rows.length][];
			for (int i = 0; i < rows.length; ++i) {
				// Rows may have different lengths.
				String[] cols = ralrarex.android.io.StringUtil.split(rows[i], ",");
				t[i] = new int[cols.length];
				for (int j = 0; j < cols.length; ++j) {
					t[i][j] = Integer.parseInt(cols[j]);
				}
			}
		}
		return t;
	}
}
