package jalterix.event;

import jalterix.Agent;
import jalterix.Device;

import java.nio.charset.StandardCharsets;

import tool.Tool;

/**
 * One event log record (152 bytes, 60 with protocol 3.2): [0] type (1 controller, 17 drive,
 * 18 drive channel, 33 logical drive/volume, 63 general target, 127 text), [1] severity,
 * [2..3] code, [4..7] modifier, [8..11] time in seconds since Device.BASETIME, [12] logical channel,
 * [13] SCSI id, [14] LUN, [15] bit 0 logical volume, [16..19] LD/LV id, [20..23] unit descriptor,
 * [24..27] device descriptor, from [32] NUL-terminated text.
 */
public class Event {

	public int evtType;
	public String evtString;
	public long index;
	private byte[] data;

	/**
	 * data must hold at least 32 bytes, or building the text fails.
	 */
	protected Event(byte[] data, long index) {
		this.data = data;
		this.index = index;
		evtType = get(0, 1);
		// The text runs to the first NUL or to the end of data, so an unterminated text is still
		// read whole.
		int end = 32;
		while (end < data.length && data[end] != 0)
			end++;
		// ISO-8859-1 turns each byte into one char, whatever the platform charset.
		evtString = new String(data, 32, end - 32, StandardCharsets.ISO_8859_1);
	}

	public static Event getEvent(byte[] data, Agent agent, long index) {
		// agent is not used.
		return new Event(data, index);
	}

	private int get(int offset, int len) {
		return Tool.getInt(data, offset, len);
	}

	public long getTimeInMillSecs() {
		// Device seconds count from BASETIME, e.g. 100 gives (BASETIME + 100) * 1000 ms.
		return (Tool.getLong(data, 8, 4) + Device.BASETIME) * 1000L;
	}

	public int Controller_getCode() {
		return get(2, 2);
	}

	public int Controller_getModifier() {
		return get(4, 4);
	}

	public int Drive_getLogicalChlNum() {
		return get(12, 1);
	}

	public int Drive_getScsiID() {
		return get(13, 1);
	}

	public int Drive_getScsiLun() {
		return get(14, 1);
	}

	public int Drive_getLDId() {
		return get(16, 4);
	}

	public int LD_getCode() {
		return get(2, 2);
	}

	public int LD_getLDId() {
		return get(16, 4);
	}

	public boolean LD_isLV() {
		// Only bit 0 of byte 15 tells an LV from an LD.
		return (get(15, 1) & 1) != 0;
	}

	public int LD_getLogicalChlNum() {
		return get(12, 1);
	}

	public int LD_getScsiID() {
		return get(13, 1);
	}

	public int Gene_getUnitDescriptor() {
		return get(20, 4);
	}

	public int Gene_getDeviceDescriptor() {
		return get(24, 4);
	}
}
