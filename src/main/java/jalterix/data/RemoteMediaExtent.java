package jalterix.data;

import jalterix.Device;

/** A media extent of another subsystem, reported as a drive of the remote-media list (kept in list 41). */
public class RemoteMediaExtent extends EIObject {

	public RemoteMediaExtent(byte[] source, Device device) {
		// 41 is the list the extents are kept in.
		super(source, 41, "remoteMediaExtent.def", device);
	}

	// uid of the subsystem the extent belongs to
	public int getDeviceUid() {
		return getIntValue("SubsystemUID");
	}

	public int getLogicalVolumeID() {
		return getIntValue("LogicalVolumeID");
	}

	public int getPartIdx() {
		return getIntValue("PartitionIndex");
	}

	// the BAT uid when the extent is a data-service volume, else 0
	public long getDataServiceVolumeID() {
		return getLongValue("DataServiceVolumeID");
	}

	public boolean isBAT() {
		// Any non-zero data-service volume id marks a BAT.
		return getDataServiceVolumeID() != 0;
	}

	// MB
	public long getCapacity() {
		// Shifting right by 11 divides by 2048, e.g. 4096 gives 2 MB; any remainder is dropped.
		return getLongValue("Capacity") >> 11;
	}
}
