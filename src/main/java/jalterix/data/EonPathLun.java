package jalterix.data;

import jalterix.Agent;

import tool.Tool;

/** A LUN seen by the host multipath driver (96-byte record, its unique id in bytes 0-7). */
public class EonPathLun {

	public byte[] source;
	public int index;

	public EonPathLun(byte[] source, Agent agent) {
		this.source = source;
	}

	public long getUniqueId() {
		// Bytes 0..7 as one long.
		return Tool.getLong(source, 0, 8);
	}
}
