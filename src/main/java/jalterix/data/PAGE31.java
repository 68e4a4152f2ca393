/*
 * Reads the dirty cache block count, built either empty or from reply bytes and a device.
 */
package jalterix.data;

import jalterix.Device;

/** Configuration page 3/1: cache state. */
public class PAGE31 extends EIObject {

	public PAGE31() {
		super(null, PAGE31, "page31.def", null);
	}

	public PAGE31(byte[] source, Device device) {
		super(source, PAGE31, "page31.def", device);
	}

	public int getDirtyCacheBlock() {
		return getIntValue("NumberOfDirtyCacheBlocks");
	}
}
