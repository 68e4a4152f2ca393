package jalterix.data;

import jalterix.Device;

/** The peripheral device status structure (dataIndex 14, 20 bytes). */
public class PeripheralDevice extends EIObject {

	public PeripheralDevice(byte[] source, Device device) {
		// 14 is the dataIndex of this structure.
		super(source, 14, "peripheral.def", device);
	}

	// 0x11 / 0x12: redundant pair working, this controller primary / secondary
	public int getRedundantStatus() {
		return getIntValue("RedundantControllerStatus");
	}

	public String getRedundantStatusString() {
		switch (getRedundantStatus()) {
		case 0x11:
			return "Redundant, Primary";
		case 0x12:
			return "Redundant, Secondary";
		// Any other status, a pair that is not working included, reads as not redundant.
		default:
			return "Not Redundant";
		}
	}

	public int getControllerSlot() {
		return getIntValue("ControllerSlot");
	}
}
