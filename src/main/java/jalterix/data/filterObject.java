/*
 * Holds one host LUN filter entry: the logical volume, partition, channel, target, LUN and host
 * ID/mask it applies to. Constructors normalise the host ID and mask to 16 uppercase hex digits
 * and derive the wildcard and data-service flags. setParams fills in volume details later, and
 * delMe clears the entry on the device and removes it from the device's filter list.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

public class filterObject extends EIObject {
	/**
	 * Fields start at -1, or null, so unset values stand out; the shorter constructors leave
	 * priority at -1 and actualLun at -1.
	 */
	int lvId = -1;
	int partitionNo = -1;
	long snapshotLVolId = -1;
	int chlNum = -1;
	int scsiid = -1;
	int mode = -1;
	int lunNo = -1;
	protected int actualLun = -1;
	String hostId = null;
	String idMask = null;
	String name = null;
	int entryIndex = -1;
	int priority = 0;
	long size = -1;
	boolean isPrimary = false;
	boolean isLd = false;
	boolean isDataServiceAlloc = false;
	private boolean isWildCard = false;
	
	public filterObject(byte[] source, int logicalVolumeId, int partitionNo, long snapshotLVolId, int chl, int nodeNo, 
			int lunNo, int mode, String id, String mask, StringBuffer name, int entryIndex, Device device, int priority) {
		super(source, 26, "lunMap.def", device);
		lvId = logicalVolumeId;
		this.partitionNo = partitionNo;
		this.snapshotLVolId = snapshotLVolId;
		this.mode = mode;
		hostId = id.toUpperCase();
		this.lunNo = lunNo;
		chlNum = chl;
		scsiid = nodeNo;
		this.entryIndex = entryIndex;
		this.priority = priority;
				
		// The entry is a wildcard only if both mask and ID parse as hex to zero; a parse failure,
		// including a null mask, is ignored and leaves the flag false.
		try{
			long testMask = Long.parseLong(mask,16);
			long testID = Long.parseLong(hostId,16);
			if(testMask == 0 && testID == 0) isWildCard =true;
		}catch(Exception e){
		}
		
		// Left-pads with zeros to 16 characters: for "1A" the 18-character string
		// "00000000000000001A" is cut at 2..18, leaving fourteen zeros followed by "1A".
		if(hostId.length() < 16)
			hostId = ("0000000000000000" + hostId).substring(hostId.length(), 
					16+hostId.length());
		// The mask gets the same padding; "0" maps straight to sixteen zeros, and a null mask
		// leaves idMask null.
		if(mask != null && !mask.equals("0")){
			idMask = mask.toUpperCase();
			if(idMask.length() < 16)
				idMask = ("0000000000000000" + idMask).substring(idMask.length(), 
						16+idMask.length());
		} else if(mask!= null && mask.equals("0")){
			idMask = "0000000000000000";
		}
		if(name != null)
			this.name = name.toString().trim();
		
		// Both 0 and -1 mean no snapshot volume is linked, so any other value marks a data-service
		// allocation.
		if(snapshotLVolId != 0 && snapshotLVolId != -1)
			isDataServiceAlloc = true;
	}
	
	public filterObject(byte[] source, int logicalVolumeId, int partitionNo, long snapshotLVolId, int chl, int nodeNo,
			int lunNo, int mode, String id, String mask, StringBuffer name, int entryIndex, Device device) {
		this(source, logicalVolumeId, partitionNo, snapshotLVolId, chl, nodeNo, lunNo, mode, id, mask, name, entryIndex, device, -1);
	}
	
	public filterObject(byte[] source, int logicalVolumeId, int partitionNo, long snapshotLVolId, int chl, int nodeNo,
			int lunNo, int mode, String id, String mask, StringBuffer name, int entryIndex, int actualLun, Device device, int priority) {
		// actualLun is assigned only after the chained constructor has finished, so it overrides
		// the -1 default.
		this(source, logicalVolumeId, partitionNo, snapshotLVolId, chl, nodeNo, lunNo, mode, id, mask, name, entryIndex, device, priority);
		this.actualLun = actualLun;
	
	}
	
	public filterObject(byte[] source, int logicalVolumeId, int partitionNo, long snapshotLVolId, int chl, int nodeNo,
			int lunNo, int mode, String id, String mask, StringBuffer name, int entryIndex, int actualLun, Device device) {
		this(source, logicalVolumeId, partitionNo, snapshotLVolId, chl, nodeNo, lunNo, mode, id, mask, name, entryIndex, device);
		this.actualLun = actualLun;
	
	}
	
	public boolean isDataServiceAlloc() {
		return isDataServiceAlloc;
	}
	
	public int getLogicalVolumeId() {
		return lvId;
	}

	public String getLogicalVolumeString() {
		return Integer.toHexString(getLogicalVolumeId()).toUpperCase();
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
	
	public String getHostId() {
		return hostId;
	}
	
	public int getPartitionNo() {
		return partitionNo;
	}
	
	public boolean isPrimary() {
		return isPrimary;
	}
	
	public boolean isLd() {
		return isLd;
	}
	
	public boolean isWildCard(){
		return isWildCard;
	}
	
	public long getSize() {
		return size;
	}
	
	public int getEntryIndex() {
		return entryIndex;
	}
	
	/**
	 * Volume details are not known at construction and must be supplied through this method; until
	 * then size stays -1 and both flags stay false.
	 */
	public void setParams(boolean isPrimary, boolean isLd, long size) {
		this.isPrimary = isPrimary;
		this.isLd = isLd;
		this.size = size;
	}
	
	public long getSnapshotLVolId() {
		return snapshotLVolId;
	}
	
	public int getIncludeMode() {
		// Bit 1 of mode; for mode 6 (binary 110) the include mode is 1.
		return (mode & 0x02) >> 1;
	}
	
	public int getProtectMode() {
		// Bit 2 of mode; for mode 6 the protect mode is also 1.
		return (mode & 0x04) >> 2;
	}
	
	public String getIdMask() {
		// With no mask given, every bit is treated as significant.
		return (idMask == null)? "FFFFFFFFFFFFFFFF" : idMask;
	}
	
	public String getName() {
		return name;
	}
	
	public int getPriority() {
		return priority;
	}

	public String getPriorityString() {
		String ret = "Default";
		switch(getPriority()) {
		case 0x00:
			ret = "Default";
			break;
		case 0x01:
			ret = "Highest";
			break;
		case 0x02:
			ret = "Lowest";
			break;
		case 0x03:
			ret = "Medium";
			break;
		// Any unlisted code, including the -1 left by the shorter constructors, reads as
		// "Default".
		default:
			ret = "Default";
		}
		return ret;
	}
	
	public int getActualLun() {
		return actualLun;
	}
	
	public void delMe() throws AgentException, EIException {
		// The device is updated first, so if it throws, the entry stays in the LUN_FILTER list.
		device.setHostLun(chlNum, scsiid, lunNo, entryIndex, -1, lvId, partitionNo);
		device.dataManager.getEIObjects(DataManager.LUN_FILTER).remove(this);
	}
}
