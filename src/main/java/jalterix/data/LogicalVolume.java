package jalterix.data;

import jalterix.Device;

/**
 * A logical volume (dataIndex 13). Its defs use the logical drive's field names; sizes are in sectors
 * (MB << 11); the member list holds "Number Of Member Drives" 4-byte LD ids at "Member List Offset".
 */
public class LogicalVolume extends EIObject {

	// one row per partition: {start MB, size MB, tag, attribute flags}; set by Device.updatePartitionData
	public long[][] partitionData;
	public String[] partitionName;

	LogicalVolume(byte[] source, String defFile, Device device) {
		super(source, 13, defFile, device);
	}

	public int getId() {
		return getIntValue("LogicalDriveID");
	}

	public int getLvRaidLev() {
		return getIntValue("RAIDLevel");
	}

	public int getStripeIndex() {
		return getIntValue("StripeSizeIndex");
	}

	// MB
	public long getSize() {
		// 2048 sectors per MB, as for a logical drive.
		return getLongValue("LogicalDriveSize") >> 11;
	}

	// status bits 0-2: 4 = fatal failure
	public boolean isFatalFail() {
		return (getIntValue("LogicalDriveStatus") & 7) == 4;
	}

	// status bit 7
	public boolean isShutdown() {
		return (getIntValue("LogicalDriveStatus") & 0x80) != 0;
	}

	public int[] getLdsId() {
		int off = getIntValue("MemberListOffset");
		int[] ids = new int[getIntValue("NumberOfMemberDrives")];
		for (int i = 0; i < ids.length; i++)
			ids[i] = getIntValue(off + 4 * i, 4);
		return ids;
	}

	// the member logical drive with this id, null if it is not a member
	public LogicalDrive getLDMember(int ldId) {
		// Checked for membership first; the looked-up drive can still be null.
		int[] ids = getLdsId();
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == ldId)
				return device.getLogicalDriveObject(ldId);
		return null;
	}

	// index of the partition with this tag, -1 if none
	public int partTag2partIdx(int tag) {
		for (int i = 0; i < partitionData.length; i++)
			if (partitionData[i][2] == tag)
				return i;
		return -1;
	}
}
