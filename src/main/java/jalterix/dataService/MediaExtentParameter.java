/*
 * Reads a media extent parameter record. It exposes the state flags and the SID, V80 and V83 byte
 * sections, each found through an offset/length pair. At construction it also unpacks three 2-bit
 * permission fields.
 */
package jalterix.dataService;

import jalterix.Device;
import jalterix.data.EIObject;

public class MediaExtentParameter extends EIObject {

	public byte BackupRecoveryPermit = 0;
	public byte VirtualizationPermit = 0;
	public byte RemoteReplicationPermit = 0;

	public MediaExtentParameter(byte[] source, Device device) {
		super(source, 602, "meMediaExtentParameter.def", device);
		initValue();
	}

	public int getState() {
		return getIntValue("StateFlags");
	}

	public byte[] getSID() {
		return getByteValue(getIntValue("SIDO"), getIntValue("SIDL"));
	}

	public byte[] getV80() {
		return getByteValue(getIntValue("V80O"), getIntValue("V80L"));
	}

	public byte[] getV83() {
		return getByteValue(getIntValue("V83O"), getIntValue("V83L"));
	}
	
	public void initValue() {
		// The permission word is the 4 bytes at UPDO+4. For 0x1B (binary 011011), backup is 3,
		// virtualization 2 and remote replication 1.
		int permit = getIntValue(getIntValue("UPDO")+4,4);
		BackupRecoveryPermit = (byte) (permit & 0x03);
		VirtualizationPermit = (byte) ((permit >> 2) &0x03);
		RemoteReplicationPermit = (byte) ((permit >> 4) & 0x03);
	}	

}
