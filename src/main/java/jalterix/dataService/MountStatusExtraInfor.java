package jalterix.dataService;

import jalterix.Device;

import tool.Tool;

/**
 * Mount status extra information of a data-service record, from its offset to the end of the record:
 * [0..1] block length, [4..7] mount completion status (bits 0-3: 0 no error, 1 creating, 2 deleting),
 * from 8 the status check extra information (SCEI): [0..1] bits 5-7 the current operation,
 * [2..5] bits 0-7 percentage done, bits 8-15 operation status (0 in progress).
 */
public class MountStatusExtraInfor {

	public byte[] source;
	public CheckExtraInfor checkExtraInfor;

	public MountStatusExtraInfor(byte[] source, Device device) {
		this.source = source;
		// The SCEI is all bytes after 8; source needs at least 8 bytes.
		checkExtraInfor = new CheckExtraInfor(Tool.getByte(source, 8, source.length - 8));
	}

	public int getMountCompletionStatus() {
		// Returns all four bytes; only bits 0-3 hold the status, so mask before comparing.
		return Tool.getInt(source, 4, 4);
	}

	public static class CheckExtraInfor {

		private byte[] scei;

		CheckExtraInfor(byte[] scei) {
			this.scei = scei;
		}

		public byte[] getSCEI() {
			return scei;
		}
	}
}
