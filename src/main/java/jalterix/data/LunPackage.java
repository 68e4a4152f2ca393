package jalterix.data;

/** One host LUN mapping as getHostLun lists it: a plain map, a filter entry or a host WWN name. */
public class LunPackage {

	/**
	 * -1 marks a field the chosen constructor leaves unset; mode, type and snapshotLVolId default
	 * to 0 instead.
	 */
	public int lvId = -1, partNo = -1, chl = -1, scsiId = -1, lun = -1, mode, entryIndex = -1;
	public int actualLun = -1, priority = -1;
	public int type; // 0 plain map, 1 filter entry, 2 host WWN
	public long snapshotLVolId;
	public String hostId, mask, name;
	public boolean dataServiceAlloc;

	// a host WWN and its name
	public LunPackage(String hostId, StringBuffer name, int entryIndex) {
		this.hostId = hostId;
		// name must not be null; its current text is copied, so later edits to the buffer do not
		// show here.
		this.name = name.toString();
		this.entryIndex = entryIndex;
		type = 2;
	}

	// a plain map
	public LunPackage(int lvId, int partNo, int chl, int scsiId, int lun, int type) {
		this.lvId = lvId;
		this.partNo = partNo;
		this.chl = chl;
		this.scsiId = scsiId;
		this.lun = lun;
		this.type = type;
	}

	// a filter entry
	public LunPackage(int lvId, int partNo, long snapshotLVolId, int chl, int scsiId, int lun, int mode, String hostId,
			String mask, StringBuffer name, int entryIndex, boolean dataServiceAlloc) {
		// Filter entry without actualLun and priority: both stay -1.
		this(lvId, partNo, snapshotLVolId, chl, scsiId, lun, mode, hostId, mask, name, entryIndex, -1, dataServiceAlloc, -1);
	}

	public LunPackage(int lvId, int partNo, long snapshotLVolId, int chl, int scsiId, int lun, int mode, String hostId,
			String mask, StringBuffer name, int entryIndex, int actualLun, boolean dataServiceAlloc, int priority) {
		// Chains to the plain-map form with type 1, so every filter entry has type 1.
		this(lvId, partNo, chl, scsiId, lun, 1);
		this.snapshotLVolId = snapshotLVolId;
		this.mode = mode;
		this.hostId = hostId;
		this.mask = mask;
		this.name = name.toString();
		this.entryIndex = entryIndex;
		this.actualLun = actualLun;
		this.dataServiceAlloc = dataServiceAlloc;
		this.priority = priority;
	}
}
