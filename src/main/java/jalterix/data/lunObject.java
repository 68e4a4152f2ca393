/*
 * Represents one host LUN mapping read from a raw record. It records the channel, target and LUN
 * it was found at, and takes the logical volume ID and partition number from fixed byte positions.
 * delMe removes the mapping from the device and then from the device's HOST_LUN_MAP list.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import tool.Tool;

public class lunObject extends EIObject  {
	public static final int TYPE_LUN = 0;
	
	int lunNo = -1;
	int chlNum = -1;
	int scsiid = -1;
	int lvId = -1;
	int partitionNo = -1; 
	long size = -1;
	boolean isPrimary = false;
	boolean isLd = false;
	
	public lunObject(byte[] source, int chl, int nodeNo, int lunNo, Device device) {
		super(source, 25, "lunMap.def", device);
		
		// The volume ID comes from bytes 12–15 and the partition number from the single byte 16 of
		// the raw record.
		lvId = Tool.getInt(source, 12, 4);
		int partNo = Tool.getInt(source, 16, 1);
		partitionNo = partNo;
		this.lunNo = lunNo;
		chlNum = chl;
		this.scsiid = nodeNo;	
	}
	
	public int getPackageType() {
		return TYPE_LUN;
	}
	
	public int getLogicalVolumeId() {
		return lvId;
	}
	
	public String getLogicalVolumeString() {
		return Integer.toHexString(getLogicalVolumeId()).toUpperCase();
	}
	
	
	public boolean isDataServiceAlloc() {
		// Bit 0x80 of the VolumeIdentifier field marks a data-service volume.
		int id = this.getIntValue("VolumeIdentifier");
		return ((id & 0x80) == 0x80);
	}
	
	/**
	 * Size and the primary/Ld flags are not in the record, so they stay at -1 and false until this
	 * method is called.
	 */
	public void setParams(boolean isPrimary, boolean isLd, long size) {
		this.isPrimary = isPrimary;
		this.isLd = isLd;
		this.size = size;
	}
	
	public boolean isPrimary() {
		return isPrimary;
	}
	
	public boolean isLd() {
		return isLd;
	}

	public int getChannelNum() {
		return chlNum;
	}
	
	public int getScsiID() {
		return scsiid;
	}
	
	public int getLunNum() {
		return lunNo;
	}
	
	public int getPartitionNo() {
		return partitionNo;
	}
	
	public long getSize() {
		return size;
	}
	public void delMe() throws AgentException, EIException {
		// If the device call throws, the object is not removed from HOST_LUN_MAP.
		device.deleteHostLun(chlNum, scsiid, lunNo);
		device.dataManager.getEIObjects(DataManager.HOST_LUN_MAP).remove(this);
	}
}
