package jalterix.data;

import jalterix.Agent;

import tool.Tool;

/**
 * A volume reported by the host snapshot agent (32-byte record): [0..3] physical disk number,
 * [4] volume type, [8..15] uid, [16..19] LD/LV id, [20..23] partition tag.
 */
public class SnapVol {

	public byte[] source;

	public SnapVol(byte[] source, Agent agent) {
		// Kept without copying; the getters need at least 24 bytes.
		this.source = source;
	}

	public int getPhysicalDiskNum() {
		return Tool.getInt(source, 0, 4);
	}

	public int getVolType() {
		// One byte at 4; bytes 5 to 7 are not read.
		return Tool.getInt(source, 4, 1);
	}

	public long getUId() {
		return Tool.getLong(source, 8, 8);
	}

	public int getLdLvId() {
		return Tool.getInt(source, 16, 4);
	}

	public int getPartTag() {
		return Tool.getInt(source, 20, 4);
	}
}
