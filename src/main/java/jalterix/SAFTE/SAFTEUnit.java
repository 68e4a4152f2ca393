package jalterix.SAFTE;

import jalterix.Device;

import tool.Tool;

/**
 * A logical unit (enclosure processor) of the general target. The record is the unit configuration
 * reply from its byte 12, its data from byte 8: [0] type (3 I2C, 4 SES), [1] physical channel,
 * [2] SCSI id, [3] enclosure id, [4..7] controller state (bit 1: reached through the secondary
 * controller), [8..23] logical unit id and [24..39] serial number, NUL-padded text.
 */
public class SAFTEUnit {

	public int descriptor, typeCode, channelNum, deviceID, enclosureID, controllerState;
	public int I2CIndex, SESIndex;
	public String logicalUnitIDString, SN;

	public SAFTEUnit(Device device, byte[] data, int descriptor) {
		this.descriptor = descriptor;
		// Data byte n is record byte 8 + n, as in SAFTEDevice; the device is not kept.
		typeCode = Tool.getInt(data, 8, 1);
		channelNum = Tool.getInt(data, 9, 1);
		deviceID = Tool.getInt(data, 10, 1);
		enclosureID = Tool.getInt(data, 11, 1);
		// Reached through the secondary controller when (controllerState & 2) != 0.
		controllerState = Tool.getInt(data, 12, 4);
		// Cut at the first NUL; a field with no NUL gives all 16 chars.
		logicalUnitIDString = SAFTEDevice.text(data, 16, 16);
		SN = SAFTEDevice.text(data, 32, 16);
	}
}
