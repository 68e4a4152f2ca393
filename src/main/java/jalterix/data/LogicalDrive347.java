package jalterix.data;

import jalterix.Device;

/** A logical drive read with the 347 command. */
public class LogicalDrive347 extends LogicalDrive {

	public LogicalDrive347(byte[] source, Device device) {
		super(source, "ld347.def", device);
	}
}
