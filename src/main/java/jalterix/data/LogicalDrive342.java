package jalterix.data;

import jalterix.Device;

/** A logical drive read with the 342 command. */
public class LogicalDrive342 extends LogicalDrive {

	public LogicalDrive342(byte[] source, Device device) {
		super(source, "ld342.def", device);
	}
}
