package jalterix.data;

import jalterix.Device;

/** FRU-ID data of an enclosure device (SAF-TE/SES type 11), as read in chunks. */
public class SafteFruId {

	public byte[] source;

	public SafteFruId(byte[] source, Device device) {
		// Keeps the array as given, without copying; device is not kept.
		this.source = source;
	}
}
