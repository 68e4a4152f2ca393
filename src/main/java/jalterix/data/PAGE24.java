/*
 * The constructors only set dataIndex, then store the given source bytes and device.
 */
package jalterix.data;

import jalterix.Device;

/** Configuration page 2/4. */
public class PAGE24 extends EIObject {

	public PAGE24() {
		dataIndex = PAGE24;
	}

	public PAGE24(byte[] source, Device device) {
		this();
		this.source = source;
		this.device = device;
	}
}
