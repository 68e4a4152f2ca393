/*
 * Parses the extended host information attached to a media extent. It holds three optional byte
 * sections, host identity, IP address and iSCSI name, each located by an offset/length pair in the
 * record. The getters decode fields from those sections, and the volume and partition IDs are
 * passed on to the linked MediaExtentId.
 */
package jalterix.dataService;

import jalterix.Device;
import jalterix.data.EIObject;

import tool.Tool;

public class ExtendedHostInfo extends EIObject{
	MediaExtentId mediaId;
	public byte[] HI = null;
	public byte[] IP = null;
	public byte[] IQN = null;
	
	public ExtendedHostInfo(byte[] source, Device device, MediaExtentId mediaId) {
		super(source, 601, "meExtendedHostInfo.def", device);
		this.mediaId = mediaId;		
		parseInfo();
	}
	
	/**
	 * An offset of 0 means the section is absent, and its array then stays null; every getter
	 * checks for null and returns false, 0 or null.
	 */
	public void parseInfo(){
		int HISO = getIntValue("HISO");
		int HISL = getIntValue("HISL");
		if(HISO != 0)
			HI = getByteValue(HISO, HISL);
		
		int IPO = getIntValue("IPO");
		int IPL = getIntValue("IPL");
		if(IPO != 0)
			IP = getByteValue(IPO, IPL);
		
		int IQO = getIntValue("IQO");
		int IQL = getIntValue("IQL");
		if(IQO != 0)
			IQN = getByteValue(IQO, IQL);
	}
	
	public boolean getHI_isReadOnly(){
		if(HI != null){
			// Reads the top bit of the big-endian word at byte 8 of the host identity section.
			return ((Tool.getIntInBig(HI, 8,4) & 0x80000000)>>>31 == 1)? true : false;
		}
		return false;
	}
	
	public int getHI_subsystemUid(){
		if(HI != null){
			return (Tool.getIntInBig(HI, 8,4) & 0x000FFFFF);
		}
		return 0;
	}
	
	public byte[] getIP_ipAddress(){
		if(IP != null){
			int len = 0;
			// Bit 0x10 of byte 2 selects a 16-byte IPv6 address; otherwise 4 bytes are read, both
			// starting at byte 4.
			if((Tool.getInt(IP, 2, 1) & 0x10) > 0){
				//ipv6
				len = 16;
			} else {
				//ipv4
				len = 4;
			}
			return Tool.getByte(IP, 4, len);
		}
		return null;
	}
	
	public String getIQN_IQNString(){
		if(IQN != null){
			// The length sits in the upper 12 bits of the 2-byte field at offset 2; a field value
			// of 0x0200 gives 32 bytes.
			int len = Tool.getInt(IQN, 2, 2) >> 4;
			return new String(Tool.getByte(IQN, 4, len));
		}
		return null;
	}
	
	public long getMediaExtentVolumeId() {
		return mediaId.getMediaExtentVolumeId();
	}
	
	public long getLdLvId() {
		return mediaId.getLdLvId();
	}
	
	public long getPartitionTag() {
		return mediaId.getPartitionTag();
	}
	
	public MediaExtentId getMediaExtentId(){
		return mediaId;
	}
	
	public String toString() {
		return "SubsystemUid: " + getHI_subsystemUid() + ", Ld ID: " + Long.toHexString(getLdLvId()).toUpperCase() + ", part: " + getPartitionTag() + ", DataService ID: " + Long.toHexString(getMediaExtentVolumeId()).toUpperCase();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ExtendedHostInfo) {
			ExtendedHostInfo ex = (ExtendedHostInfo)obj;
			if(source.length == ex.source.length) {
				// Two entries are equal when their raw records have the same length, compareData
				// returns -1 for them, and their media extent IDs are equal.
				if (Tool.compareData(source, ex.source) == -1 && getMediaExtentId().equals(ex.getMediaExtentId())) {
					return true;
				}
			}			
		}
		return false;
	}
	
	public boolean isBAT(){
		// A partition tag above zero is what classifies this entry as BAT.
		return (this.getPartitionTag() > 0)? true : false;
	}
}
