/*
 * Wraps a raw byte record for one SAS media extent, read through named fields, and exposes its
 * ids, sizes, status flags and mount or operation state. The constructor calls mapping(), which
 * builds mountExtraInfor from the tail of the record only when the extra-info offset field is
 * nonzero. Every method that reads mountExtraInfor checks that offset first and otherwise returns
 * a fixed fallback. Partition lookups search the device data manager's lists 12 and 13 for an
 * entry whose id matches this extent's. bringOnline and delMe hand this object to the device.
 */
package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;

import java.util.ArrayList;

import tool.Tool;

public class SASMediaExtent extends EIObject{

	/**
	 * Stays null when the extra-info offset is 0, which is why each reader tests getSASMEMSEIO()
	 * before touching it.
	 */
	public MountStatusExtraInfor mountExtraInfor;


	/**
	 * Values compared against Tool.getBitValue(getMountCompletionStatus(), 0, 3) in getOpString
	 * and isInProgress.
	 */
	public static final int MOUNT_NO_ERROR					= 0;
	public static final int MOUNT_STATUS_CREATING			= 1;
	public static final int MOUNT_STATUS_DELETING			= 2;

	/**
	 * Values compared against getCurrentOp() in isInProgress.
	 */
	public static final int DELETING = 1;
	public static final int MIGRAING_DATA_OUT = 2;

	/**
	 * Values compared against getOpStatus() in isInProgress.
	 */
	public static final int OP_IN_PROGRESS	= 0;
	public static final int OP_FAILED 		= 1;


	public SASMediaExtent(byte[] x, Device device) throws AgentException, EIException
	{
		super(x, 301, "dsSASMediaExtent.def", device);
		mapping();
	}

	/**
	 * Returns this for chaining; since the constructor calls it, mountExtraInfor is built before
	 * any getter runs.
	 */
	public SASMediaExtent mapping() throws AgentException, EIException
	{
		if(getSASMEMSEIO() != 0)
		{
			mountExtraInfor = new MountStatusExtraInfor(getSASMEMountStatusExtraInfor(), device);
		}
		return this;
	}

	public byte[] getSource(){ return source;}


	public long getSASUid()
	{
		return getLongValue("SectionAllocationSystemUniqueID");
	}

	/**
	 * Walks the eight id bytes from index 7 down to 0, two hex digits per byte, so bytes 01 00 00
	 * 00 00 00 00 AB give "AB00000000000001"; masking each nibble keeps leading zeros.
	 */
	public String getSASIdString()
	{
	    StringBuffer rc = new StringBuffer();

		byte[] id = getByteValue("SectionAllocationSystemUniqueID");

		for (int i = 7; i >= 0; --i)
		{
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString(id[i] & 0x0f));
		}

		return rc.toString().toUpperCase();
	}


	public long getMediaExtentUid()
	{
		return getLongValue("MediaExtentUniqueID");
	}

	public String getMediaExtendIdString()
	{
	    StringBuffer rc = new StringBuffer();

		byte[] id = getByteValue("MediaExtentUniqueID");

		for (int i = 7; i >= 0; --i)
		{
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString(id[i] & 0x0f));
		}

		return rc.toString().toUpperCase();
	}

	/**
	 * Returns the empty string when there is no extra info or the status is 0 or a value not
	 * listed.
	 */
	public String getOpString()
	{
		String ret = "";
		if(getSASMEMSEIO() != 0)
		{
			int status = Tool.getBitValue(mountExtraInfor.getMountCompletionStatus(), 0, 3);

			switch(status)
			{
			case MOUNT_NO_ERROR:
				break;
			case MOUNT_STATUS_CREATING:
				ret = "Creating, ";
				break;
			case MOUNT_STATUS_DELETING:
				ret = "Deleting, ";
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns -1 without extra info; otherwise takes a bit range of the int formed from the first
	 * two bytes of the check extra info.
	 */
	public int getCurrentOp()
	{
		if(getSASMEMSEIO() != 0)
		{
			return Tool.getBitValue(Tool.getInt(mountExtraInfor.checkExtraInfor.getSCEI(), 0, 2), 5, 7);
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Same fallback; reads bytes 2 and 3 of the check extra info instead.
	 */
	public int getOpStatus()
	{
		if(getSASMEMSEIO() != 0)
		{
			return Tool.getBitValue(Tool.getInt(mountExtraInfor.checkExtraInfor.getSCEI(), 2, 4), 8, 15);
		}
		else
		{
			return -1;
		}
	}

	/**
	 * True only when the operation is deleting or migrating out, its status is in progress, and
	 * the mount completion status equals the deleting value; the debug lines call the same getters
	 * once more.
	 */
	public boolean isInProgress()
	{
		if(getSASMEMSEIO() != 0)
		{
			Tool.printDebugMsg("getCurrentOp() " + getCurrentOp());
			Tool.printDebugMsg("getOpStatus() " + getOpStatus());
			Tool.printDebugMsg("mountExtraInfor.getMountCompletionStatus() " + mountExtraInfor.getMountCompletionStatus());
			return ((getCurrentOp() == DELETING || getCurrentOp() == MIGRAING_DATA_OUT) &&
				getOpStatus() == OP_IN_PROGRESS && 
				Tool.getBitValue(mountExtraInfor.getMountCompletionStatus(), 0, 3) == MOUNT_STATUS_DELETING);
		}
		else
		{
			return false;
		}
	}


	/**
	 * Low byte of the same two-byte value getOpStatus reads; 0 when there is no extra info.
	 */
	public int getCompletePercentage()
	{
		if(getSASMEMSEIO() != 0)
		{
			return Tool.getInt(mountExtraInfor.checkExtraInfor.getSCEI(), 2, 4) & 0xFF;
		}
		else
		{
			return 0;
		}
	}
	public int getStatus()
	{
		return getIntValue("MediaExtentStatusFlags");
	}

	/**
	 * Online means bit 0 of the flags is clear; flags 0x11 give false, 0x10 give true.
	 */
	public boolean isOnline(){

		return (getStatus() & 1) != 1;

	}

	public boolean isUnMountedOrOpIsInProgress(){

		// Mount state 0 stands for both unmounted and operation in progress, so the two can't be
		// told apart here.
		return (getMountState() == 0);

	}


	public String getStatusString(){

		String ret = "";

		if(isOnline()){
			ret += "On line";
		}
		else{
			ret += "Off-line";
		}
		return ret;

	}


	/**
	 * Bits 4 and 5 of the flags; 0x21 & 0x30 = 0x20, shifted right by 4 gives 2, "Mount failed.".
	 * getCreateDeleteState reads the same bits.
	 */
	public int getMountState()
	{
		return (getStatus() & 0x30) >> 4;
	}

	public int getCreateDeleteState()
	{
		return (getStatus() & 0x30) >> 4;
	}

	public String getMountStateString()
	{
		String ret = "";
		switch(getMountState())
		{
			case 0:
			ret="Unmounted or Operation-in-progress.";
			break;

			case 1:
			ret="Mount succeeded.";
			break;

			case 2:
	    	ret="Mount failed.";
	    	break;

			case 3:
			ret="Mount succeeded but data mby be suspect.";
			break;

			default:
			;

		}
		return ret;
	}

	public int getMediaExtentIndexInSAS()
	{
		return getIntValue("MediaExtentIndexInSAS");
	}

	public int getSASMEMSEIO()
	{
		return getIntValue("MediaExtentMountStatusExtraInforOffset");
	}

	/**
	 * Reads two bytes of source starting at the extra-info offset.
	 */
	public int getSASMEMSEIL()
	{
		return Tool.getInt(source, getSASMEMSEIO(), 2);
	}

	// sectors of 512 bytes, converted to MB
	public long getLogicalOffsetOfBaseOfMediaExtent()
	{
		// Multiplies by 512 then shifts right by 20; 4096 sectors give 2097152 bytes, which is 2,
		// and any partial megabyte is dropped.
		return (getLongValue("LogicalOffsetOfBaseOfMediaExtent") *
			(1 << 9)) >> 20;
	}

	public long getLogicalMediaID()
	{
		return getLongValue("LogicalMediaID");
	}


	public String getLogicalMediaIDString()
	{
	    StringBuffer rc = new StringBuffer();

		byte[] id = getByteValue("LogicalMediaID");

		for (int i = 7; i >= 0; --i)
		{
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString(id[i] & 0x0f));
		}

		return rc.toString().toUpperCase();
	}

	/**
	 * Bytes 4 to 7 of the logical media id hold the tag; getLdLvId reads bytes 0 to 3 of the same
	 * id.
	 */
	public int getPartitionTag()
	{
		byte[] id = getByteValue("LogicalMediaID");
		return Tool.getInt(id, 4, 4);
	}

	/**
	 * Searches logical drives before logical volumes; the first id match converts the tag through
	 * that object's partTag2partIdx; -1 when nothing matches.
	 */
	public int getPartitionIndex()
	{
    	ArrayList realLDs = device.dataManager.getEIObjects(12);
    	for(int i = 0; i < realLDs.size(); i++)
    	{
    		if(getLdLvId() == ((LogicalDrive)realLDs.get(i)).getId())
    		{
    			LogicalDrive realLd = ((LogicalDrive)realLDs.get(i));
				return realLd.partTag2partIdx(getPartitionTag());
    		}
    	}

    	ArrayList realLVs = device.dataManager.getEIObjects(13);
    	for(int i = 0; i < realLVs.size(); i++)
    	{
    		if(getLdLvId() == ((LogicalVolume)realLVs.get(i)).getId())
    		{
				LogicalVolume realLv = ((LogicalVolume)realLVs.get(i));
				return realLv.partTag2partIdx(getPartitionTag());
    		}
    	}
    	return -1;
	}

	// 0 = logical drive, 1 = logical volume, -1 = not found
	public int getPartitionType()
	{
    	// Same search order as getPartitionIndex, so an id found among the drives returns 0
    	// without the volume list being checked.
    	ArrayList realLDs = device.dataManager.getEIObjects(12);
    	for(int i = 0; i < realLDs.size(); i++)
    	{
    		if(getLdLvId() == ((LogicalDrive)realLDs.get(i)).getId())
    		{
				return 0;
    		}
    	}

    	ArrayList realLVs = device.dataManager.getEIObjects(13);
    	for(int i = 0; i < realLVs.size(); i++)
    	{
    		if(getLdLvId() == ((LogicalVolume)realLVs.get(i)).getId())
    		{
				return 1;
    		}
    	}
    	return -1;
	}

	public int getLdLvId()
	{
		byte[] id = getByteValue("LogicalMediaID");
		return Tool.getInt(id, 0, 4);
	}


	public String getLdLvIdString()
	{
		return Integer.toHexString(getLdLvId()).toUpperCase();
	}


	public long getMediaExtendBaseOffset()
	{
		// Same sector-to-MB scaling as the logical offset above.
		return (getLongValue("MediaExtendBaseOffset") * (1 << 9)) >> 20;
	}

	public long getMediaExtentSize()
	{
		return (getLongValue("MediaExtentSize") * (1 << 9)) >> 20;
	}

	public long getDASsize()
	{
		// Computes 2 to the power of (field minus one), cast to int; a field of 4 gives 8, and a
		// field of 0 gives 0.5, which truncates to 0.
		return (int)Math.pow(2, getDataAreaSectionSize() - 1);
	}

	public long getInodeTableSize()
	{
		// 2 to the power of the field; a field of 7 gives 128.
		return (int)Math.pow(2, getInodeTableEntrySize());
	}

	public int getDataAreaSectionSize()
	{
		return getIntValue("DataAreaSectionSize");
	}

	public int getInodeTableEntrySize()
	{
		return getIntValue("InodeTableEntrySize");
	}

	public int getTotalNumberofInodesinMediaExtent()
	{
		return getIntValue("TotalNumberofInodesinMediaExtent");
	}

	public int getNumberOfInodesAlreadyAllocated()
	{
		return getIntValue("NumberOfInodesAlreadyAllocated");
	}

	public long getTotalNumberOfDataAreaSectionsInMediaExtent()
	{
		return getLongValue("TotalNumberOfDataAreaSectionsInMediaExtent");
	}

	public long getDataAreaSectionsAlreadyAllocatedCount()
	{
		return getLongValue("NumberOfDataAreaSectionsAlreadyAllocated");
	}

	public byte[] getSASMEMountStatusExtraInfor()
	{
		// Copies everything from the extra-info offset to the end of source; mapping passes this
		// slice to MountStatusExtraInfor.
		return Tool.getByte(source, getSASMEMSEIO(), source.length - getSASMEMSEIO());
	}

	public void bringOnline() throws AgentException, EIException
	{
		device.setSAS_Online_Recover_ClearSuspectData(this, 6, 1, 0);
	}

	public void delMe() throws AgentException, EIException
	{
		// Logs through toString to stderr before asking the device to delete this extent.
		System.err.println("Del SASMediaExtent: " + this);
		device.deleteSASMediaExtent(this);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality depends only on the media extent unique id, not on the other fields.
		if( obj instanceof SASMediaExtent &&
			this.getMediaExtentUid() == ((SASMediaExtent)obj).getMediaExtentUid())
		{
			return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		// The status map part appears only when extra info exists, printing the first four bytes
		// of the check extra info as an int.
		return "SASMe: index " + getMediaExtentIndexInSAS() + " " + getMediaExtendIdString()
			+ "(SAS: " + getSASIdString() + ", MediaID : "
			+ getLogicalMediaIDString() + ", online: " + isOnline()
			+ (getSASMEMSEIO() != 0 ?
			", status map:" + Tool.getInt(mountExtraInfor.checkExtraInfor.getSCEI(), 0, 4) : "")
			+ ")";
	}
}
