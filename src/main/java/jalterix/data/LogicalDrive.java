package jalterix.data;

import jalterix.Device;

/**
 * A logical drive (dataIndex 12; the deleted ones in list 15 refresh the same way). The 342 and 347
 * records differ only in their def files. Sizes are in sectors (MB << 11); the member list holds
 * "Number Of Member Drives" 4-byte entries {logical channel, SCSI id, LUN, 0} at "Member List Offset".
 */
public class LogicalDrive extends EIObject {

	// one row per partition: {start MB, size MB, tag, attribute flags}; set by Device.updatePartitionData
	public long[][] partitionData;
	public String[] partitionName;
	int powerSavingSleepIdentifier, powerSavingSleepTimeIndex, powerSavingIdleIdentifier, powerSavingIdleTimeIndex;

	LogicalDrive(byte[] source, String defFile, Device device) {
		super(source, 12, defFile, device);
	}

	public int getId() {
		return getIntValue("LogicalDriveID");
	}

	public long getLogicalDriveID() {
		return getLongValue("LogicalDriveID");
	}

	// the logical volume this drive belongs to, 0 = none
	public int getLogicalVolumeID() {
		return getIntValue("LogicalVolumeID");
	}

	// MB
	public long getSizeToBeSize() {
		// 2048 sectors per MB: 4194304 sectors give 2048 MB.
		return getLongValue("LogicalDriveSize") >> 11;
	}

	public int getPartitionCount() {
		// partitionData must be set first, or this throws.
		return partitionData.length;
	}

	// status bits 0-2: 0 good, 1 rebuilding, 2 initializing, 3 degraded, 4 fatal failure
	public boolean isFatalFail() {
		// Status 0x84 is both fatal (low bits 4) and shut down (bit 7).
		return (getIntValue("LogicalDriveStatus") & 7) == 4;
	}

	// status bit 6: being initialized offline
	public boolean isInitOffline() {
		return (getIntValue("LogicalDriveStatus") & 0x40) != 0;
	}

	// status bit 7
	public boolean isShutdown() {
		return (getIntValue("LogicalDriveStatus") & 0x80) != 0;
	}

	// the channel is a physical one (as enclosure slots give it)
	public boolean containsDisk(int physicalChl, int scsiId) {
		// The member list holds logical channels, so the physical one is converted first.
		return isMember(device.transferPhysicalChannelToLogical(physicalChl), scsiId);
	}

	public Disk getDiskMember(int logicalChl, int scsiId) {
		return isMember(logicalChl, scsiId) ? device.getDiskObject(logicalChl, scsiId) : null;
	}

	private boolean isMember(int chl, int scsiId) {
		int off = getIntValue("MemberListOffset");
		// Entry byte 0 is the channel, byte 1 the SCSI id; the LUN byte is not compared.
		for (int i = 0; i < getIntValue("NumberOfMemberDrives"); i++)
			if (getIntValue(off + 4 * i, 1) == chl && getIntValue(off + 4 * i + 1, 1) == scsiId)
				return true;
		return false;
	}

	// index of the partition with this tag, -1 if none
	public int partTag2partIdx(int tag) {
		// The first partition with the tag wins.
		for (int i = 0; i < partitionData.length; i++)
			if (partitionData[i][2] == tag)
				return i;
		return -1;
	}

	public void setPowerSavingSleepIdentifier(int id) {
		powerSavingSleepIdentifier = id;
	}

	public void setPowerSavingSleepTimeIndex(int index) {
		powerSavingSleepTimeIndex = index;
	}

	public void setPowerSavingIdleIdentifier(int id) {
		powerSavingIdleIdentifier = id;
	}

	public void setPowerSavingIdleTimeIndex(int index) {
		powerSavingIdleTimeIndex = index;
	}
}
