package jalterix.data;

import jalterix.Agent;

/** A partition reported by the host snapshot agent (60-byte record). */
public class SnapPart {

	public byte[] source;

	public SnapPart(byte[] source, Agent agent) {
		// Keeps the array as given, without copying; agent is not kept.
		this.source = source;
	}
}
