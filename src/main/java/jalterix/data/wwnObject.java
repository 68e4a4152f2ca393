package jalterix.data;

import jalterix.Device;

/** A host WWN with its alias name, as listed by the controller (source = its first 12-byte descriptor). */
public class wwnObject {

	public byte[] source;
	public String hostId;
	public String name;
	public int entryIndex;

	public wwnObject(byte[] source, String hostId, StringBuffer name, int entryIndex, Device device) {
		this.source = source;
		this.hostId = hostId;
		// name must not be null; its current text is copied into a String.
		this.name = name.toString();
		this.entryIndex = entryIndex;
	}
}
