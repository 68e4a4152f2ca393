package jalterix.data;

import jalterix.Device;

/** One scheduled media-scan task record of the scheduled-task list. */
public class ScheduleDescriptor {

	public byte[] source;

	public ScheduleDescriptor(byte[] source, Device device) {
		// Keeps the array as given, without copying; device is not kept.
		this.source = source;
	}
}
