package jalterix.data;

import jalterix.Device;

/** Valid values of a host-side configuration item (page value-list reply from byte 16). */
public class HostSideValidValueList {

	public byte[] source;

	/**
	 * device is not kept; source is held as given.
	 */
	public HostSideValidValueList(byte[] source, Device device) {
		this.source = source;
	}
}
