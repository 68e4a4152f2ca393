package jalterix.data;

import jalterix.Device;

/** A logical volume read with the logical volume command. */
public class LogicalVolume347 extends LogicalVolume {

	public LogicalVolume347(byte[] source, Device device) {
		super(source, "lv347.def", device);
	}
}
