/*
 * Wraps a media extent identifier record. Its big-endian flag words hold the ID format, vendor ID,
 * NAA, read-only bit and subsystem UID, and further fields hold the volume, Ld and partition IDs.
 * Construction immediately asks the device for the matching MediaExtentParameter. The host info
 * list set from outside decides whether setting or unsetting extended host info is allowed.
 */
package jalterix.dataService;

import jalterix.Device;
import jalterix.data.EIObject;

import java.util.ArrayList;

import tool.Tool;

public class MediaExtentId extends EIObject {

	private ArrayList meHostInfo = null;
	public MediaExtentParameter parameter = null;

	public final static int STATUS_OK = 0;
	public final static int STATUS_MAPPED = 1;
	public final static int STATUS_NOT_MAPPED = 2;

	public final static int OP_SET_EXTENDED_HOST_INFO = 1;
	public final static int OP_UNSET_EXTENDED_HOST_INFO = 2;
	
	public MediaExtentId(byte[] source, Device device) {
		super(source, 600, "meMediaExtentId.def", device);
		initMediaExtentParameter();
	}
	
	public int getIdFormat() {
		// Flag0 layout: low 4 bits are the ID format, bits 4–27 the vendor ID, and the top 4 bits
		// the NAA.
		return (getIntValueInBig("Flag0",0) & 0x0F);
	}
	
	public int getIEEEVendorId() {
		return ((getIntValueInBig("Flag0",0) & 0x0FFFFFF0) >> 4);
	}
	
	public int getNAA() {
		return ((getIntValueInBig("Flag0", 0) & 0xF0000000) >> 28);
	}
	
	public boolean isReadOnly() {
		// Flag1 layout: the top bit is read-only, and the low 20 bits are the subsystem UID.
		return ((getIntValueInBig("Flag1",0) & 0x80000000) >>> 31 == 1)? true : false;
	}
	
	public int getSubsystemUid() {
		return (getIntValueInBig("Flag1",0) & 0x000FFFFF);
	}
	
	public long getMediaExtentVolumeId() {
		return getLongValueInBig("MediaExtentVolumeID",0);
	}
	
	public long getLdLvId() {
		return getLongValueInBig("MediaExtentVolumeID1",0);
	}
	
	public long getPartitionTag() {
		return getLongValueInBig("MediaExtentVolumeID0", 0);
	}
	
	/**
	 * Set is allowed (STATUS_OK) only when no host info is attached, and otherwise returns
	 * STATUS_MAPPED. Unset returns STATUS_NOT_MAPPED when none is attached, and otherwise 0, which
	 * equals STATUS_OK. Any other op also returns 0.
	 */
	public int canDoOp(int op){
		int ret = 0;
		switch(op){
		case OP_SET_EXTENDED_HOST_INFO:
			if(meHostInfo == null || meHostInfo.size() == 0)
				ret = STATUS_OK;
			else
				ret = STATUS_MAPPED;
			break;
		case OP_UNSET_EXTENDED_HOST_INFO:
			if(meHostInfo == null || meHostInfo.size() == 0)
				ret = STATUS_NOT_MAPPED;
			break;
		}
		return ret;
	}
	
	public void setMeHostInfo(ArrayList meHostInfo){
		this.meHostInfo = meHostInfo;
	}
	
	public ArrayList getMeHostInfo(){
		return meHostInfo;
	}
	
	public void initMediaExtentParameter() {
		// get mediaExtentParameter
		try {
			// Fetches the parameter record from the device using this ID's raw bytes; if that
			// fails, the trace is printed and parameter stays null.
			parameter = new MediaExtentParameter(device.getMediaExtentParameter(source), device);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String toString() {
		return "Subsystem Uid:" + getSubsystemUid() + ", Ld ID: " + Long.toHexString(getLdLvId()).toUpperCase() + ", part: " + getPartitionTag() + ", BAT: " + Long.toHexString(getMediaExtentVolumeId()).toUpperCase();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof MediaExtentId) {
			MediaExtentId me = (MediaExtentId)obj;
			if(source.length == me.source.length) {
				// Equality depends only on the raw bytes: equal length and a compareData result of
				// -1.
				if (Tool.compareData(source, me.source) == -1) {
					return true;
				}
			}			
		}
		return false;
	}

}
