package jalterix.data;

/** Configuration page 0/0: channel counts, board, spec/boot-record versions, cache, serial number. */
public class PAGE00 extends EIObject {

	public PAGE00() {
		// Built with no source bytes and no device.
		super(null, PAGE00, "page00.def", null);
	}

	public int getHostChannelCount() {
		return getIntValue("HostChannelCount");
	}

	/** "0x" and the board number in hex, e.g. "0x73". */
	public String getBoardID() {
		return "0x" + Integer.toHexString(getIntValue("BoardID"));
	}

	/** "NN.NN", e.g. "03.02". */
	public String getEISpecVersion() {
		return version("EISpecVersion");
	}

	public String getBRVersion() {
		return version("BootRecordVersion");
	}

	private String version(String key) {
		// Two zero-padded digits each, e.g. major 3 and minor 2 give "03.02"; values over 99 widen
		// the field.
		return String.format("%02d.%02d", getIntValue(key + "Major"), getIntValue(key + "Minor"));
	}

	public int getCacheSize() {
		return getIntValue("CacheSize");
	}

	public int getSerialNum() {
		return getIntValue("SerialNumber");
	}

	public String getCPUType() {
		// Uses the platform charset; trim drops spaces and NUL padding at both ends.
		return new String(getByteValue("CPUType")).trim();
	}

	public int getMemoryType() {
		return getIntValue("MemoryType");
	}

	public boolean getPOST() {
		return getIntValue("POSTSupport") != 0;
	}
}
