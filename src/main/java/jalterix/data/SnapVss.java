package jalterix.data;

import jalterix.Agent;

import tool.Tool;

/** A VSS snapshot on the host (56 bytes plus the name: [0..15] snapshot id, [48..49] name length, name from 56). */
public class SnapVss {

	public byte[] source;

	public SnapVss(byte[] source, Agent agent) {
		// Kept without copying; agent is not kept.
		this.source = source;
	}

	public byte[] getSnapshotID() {
		// Only the 16-byte id is read; the name is not decoded here.
		return Tool.getByte(source, 0, 16);
	}
}
