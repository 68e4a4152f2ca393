package jalterix.data;

import jalterix.Device;

/** Valid values of a configuration item or of the stripe size (value-list reply from the start of its list). */
public class ValidValueList {

	public byte[] source;

	public ValidValueList(byte[] source, Device device) {
		// Keeps the array as given, without copying; device is not kept.
		this.source = source;
	}
}
