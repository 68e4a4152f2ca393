package jalterix.data;

import jalterix.Agent;

import tool.Tool;

/**
 * Statistics of one multipath device: a 16-byte header ([0..7] device unique id, [8..11] member
 * count) and 32 bytes per member device; the source runs on to the end of the reply.
 */
public class EonPathDevStats {

	public byte[] source;

	public EonPathDevStats(byte[] source, Agent agent) {
		this.source = source;
	}

	public int getMemberDeviceCount() {
		// 3 members make 16 + 3 * 32 = 112 bytes.
		return Tool.getInt(source, 8, 4);
	}
}
