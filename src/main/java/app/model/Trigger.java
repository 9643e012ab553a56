package app.model;

import app.game.GameScreen;
import java.io.InputStream;

import ralrarex.android.io.DataStreams;

public final class Trigger extends FlaggedRecord {
	public String name;
	public String message; // field 6, "-1", then the "|"-separated entries of field 7, tab-joined
	public int cooldown;
	public int percent;
	public int port;

	public int[][] conditions;
	public int[][] actions;

	public static GameScreen gameData;

	public int progress;
	public int value;
	public int targetId, targetType;

	/**
	 * The shared screen reference is fetched once on the first construction and reused by every
	 * instance.
	 */
	public Trigger(int kind, String line) {
		if (gameData == null)
			gameData = GameScreen.getInstance(); // cache the singleton
		this.kind = kind;

		String[] a = ralrarex.android.io.StringUtil.split(line, "\t");
		this.name = a[0];
		this.port = Integer.parseInt(a[1]);
		this.cooldown = Integer.parseInt(a[2]);
		this.percent = Integer.parseInt(a[3]);
		this.conditions = Requirement.parseTable(a[4]);
		this.actions = Requirement.parseTable(a[5]);
		this.message = null;
		int number = Integer.parseInt(a[6]);
		String[] lines = ralrarex.android.io.StringUtil.split(a[7], "|");
		// The split always returns at least one piece here, so message is set unless that split
		// yields nothing.
		if (lines.length > 0) {
			this.message = String.valueOf(number) + "\t-1";
			for (int j = 0; j < lines.length; j++) {
				this.message = this.message + "\t" + lines[j];
			}
		}

		this.flags = Integer.parseInt(a[8]);
	}

	public void reset() {
		this.progress = 0;
		// the first action of type 0x0F/0x06 or 0x12 sets the target and its value
		for (int i = 0; i < this.actions.length; ++i) {
			int t = this.actions[i][0];
			if (t == 0x0F || t == 0x06) {
				this.targetType = 0;
				this.targetId = this.actions[i][1];
				// The action's second column must be a valid index into units.
				this.value = gameData.items[this.targetId].cost;
				break;
			}
			if (t == 0x12) {
				this.targetType = 1;
				this.targetId = this.actions[i][1];
				this.value = gameData.investments[this.targetId].baseValue;
				break;
			}
		}
	}

	public void readState(InputStream in) {
		// reset runs first so the target and value are rebuilt from data, and only progress comes
		// from the stream.
		this.reset();
		this.progress = DataStreams.readInt(in);
	}
}
