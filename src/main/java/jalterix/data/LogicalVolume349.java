package jalterix.data;

import jalterix.Device;

/** A logical volume read, from 349 firmware on, with the logical drive 347 command (id bit 31 set). */
public class LogicalVolume349 extends LogicalVolume {

	public LogicalVolume349(byte[] source, Device device) {
		super(source, "ld347.def", device);
	}
}
