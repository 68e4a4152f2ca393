package jalterix.snapshot;

import java.util.ArrayList;
import java.util.Collection;

import tool.Tool;

/**
 * A database setting of the host snapshot agent (the application whose data is flushed before a
 * snapshot), kept as the agent sends it: a u16 record length, itself included, then the setting.
 */
public class DBSetting {

	private byte[] data;

	private DBSetting(byte[] data) {
		this.data = data;
	}

	// the records from offset up to the first zero length or the end of b
	public static Collection read2Objs(byte[] b, int offset) {
		ArrayList rc = new ArrayList();
		// Each length counts its own 2 bytes, so offset += len reaches the next record. A zero
		// length must stop the loop, since offset would not advance.
		for (int len; offset + 2 <= b.length && (len = Tool.getInt(b, offset, 2)) > 0; offset += len)
			rc.add(new DBSetting(Tool.getByte(b, offset, len)));
		return rc;
	}

	/**
	 * The held array itself, not a copy.
	 */
	public byte[] toByte() {
		return data;
	}
}
