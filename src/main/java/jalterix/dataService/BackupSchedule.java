package jalterix.dataService;

import tool.Tool;

/**
 * One backup schedule (or prune group) descriptor of a BAS/BAT attribute; descriptors sit back to
 * back: [0..1] flags (bit 0 prune only: no images are taken, old ones are pruned), [2..3] descriptor
 * length, [4..7] uid (given by the controller, the purge id), [8..11] prune age in seconds,
 * [12..15] images to keep (0 = no limit).
 */
public class BackupSchedule {

	public int uid;
	private byte[] data;

	public BackupSchedule(byte[] data) {
		this.data = data;
		// uid is read once here; later changes to bytes 4..7 do not update it.
		uid = Tool.getInt(data, 4, 4);
	}

	public static BackupSchedule createEmpty() {
		byte[] data = new byte[16];
		// Writes 16, the array's own size, as the descriptor length at [2..3]; all other bytes
		// stay zero.
		Tool.setValue(data, data.length, 2, 2);
		return new BackupSchedule(data);
	}

	public void setPruneOnly(int pruneAgeSeconds, int keepCount) {
		// Writing 1 to the whole flags field clears every other flag bit.
		Tool.setValue(data, 1, 0, 2);
		Tool.setValue(data, pruneAgeSeconds, 8, 4);
		Tool.setValue(data, keepCount, 12, 4);
	}

	public byte[] toListData() {
		// Returns the live array, so later setter calls change what was returned.
		return data;
	}
}
