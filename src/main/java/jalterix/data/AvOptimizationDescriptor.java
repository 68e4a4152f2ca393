package jalterix.data;

import jalterix.Device;

/** Audio/video optimization descriptor of a configuration page (value-list reply from byte 16). */
public class AvOptimizationDescriptor {

	public byte[] source;

	/**
	 * device is not kept; source is held as given.
	 */
	public AvOptimizationDescriptor(byte[] source, Device device) {
		this.source = source;
	}
}
