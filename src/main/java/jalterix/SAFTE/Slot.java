package jalterix.SAFTE;

import jalterix.Device;

import tool.Tool;

/** A drive slot of an enclosure (device type 17) with the physical channel and SCSI id of its drive. */
public class Slot extends SAFTEDevice {

	/**
	 * No initializers: parseFields sets these during the super constructor.
	 */
	public int channelNum, deviceID;

	Slot(Device device, byte[] rawData, int descriptor, SAFTEUnit unit) {
		super(device, rawData, descriptor, unit);
	}

	public void parseFields() {
		super.parseFields();
		// Data [4]/[5], rawData 12/13.
		channelNum = Tool.getInt(rawData, 12, 1);
		deviceID = Tool.getInt(rawData, 13, 1);
	}
}
