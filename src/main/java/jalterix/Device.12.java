package jalterix;

import jalterix.data.DataManager;
import jalterix.data.LogicalDrive;
import jalterix.data.RemoteMediaExtent;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.ExtendedHostInfo;
import jalterix.dataService.MediaExtentId;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import tool.Tool;

/**
 * Each command goes to the controller given by deviceID through agent, and its status is checked
 * with chkStatus. The synchronized command methods therefore run one at a time per Device. The
 * lookup methods return the first match from the cached data, or null.
 */
public class Device implements Cloneable {


	Agent agent;
	CreateEICmd cmd;

	public int uid; // Unique ID

	public int deviceID;

	public DataManager dataManager = new DataManager();

	public boolean support348FW = false;

	public boolean support371FW = false;

	/**
	 * Returns each pool at most once, in list order. A pool qualifies when any of its extents
	 * belongs to ldId with a partition index below the drive's partition count. An unknown ldId
	 * gives an empty list, not null.
	 */
	public ArrayList<SAS> getPoolsByLdId(int ldId) {

		final ArrayList<SAS> rets = new ArrayList<SAS>();

		final LogicalDrive ld = getLogicalDriveObject(ldId);
		if (ld == null)
			return rets;
		final int partCnt = ld.getPartitionCount();

		final ArrayList pools = new ArrayList(
				dataManager.getEIObjects(33));

		for (int p = 0; p < pools.size(); p++) {
			final SAS pool = (SAS) pools.get(p);
			final ArrayList mes = pool.getBelongMediaExtent();

			for (int m = 0; m < mes.size(); m++) {
				final SASMediaExtent me = (SASMediaExtent) mes.get(m);

				if ((me.getLdLvId() == ldId)
						&& (me.getPartitionIndex() < partCnt)
						&& !rets.contains(pool)) {
					rets.add(pool);
					// One matching extent is enough to include the pool, so the rest of its
					// extents are not examined.
					break;
				}
			}
		}

		return rets;
	}

	public SASMediaExtent getSASMeObjectByMedaID(long mediaID) {
		SASMediaExtent rc = null;
		final ArrayList SASMEList = new ArrayList(
				dataManager.getEIObjects(21));

		for (final Iterator i = SASMEList.iterator(); i.hasNext();) {
			final SASMediaExtent tmp = (SASMediaExtent) i.next();

			if (tmp.getLogicalMediaID() == mediaID) {
				rc = tmp;
				break;
			}
		}

		return rc;
	}

	public SASMediaExtent getSASMeObjectByLDID(long LdID) {
		SASMediaExtent rc = null;
		final ArrayList SASMEList = new ArrayList(
				dataManager.getEIObjects(21));

		// Matches on the drive id only, so with several partitions this returns whichever extent
		// comes first in the list.
		for (final Iterator i = SASMEList.iterator(); i.hasNext();) {
			final SASMediaExtent tmp = (SASMediaExtent) i.next();

			if (tmp.getLdLvId() == LdID) {
				rc = tmp;
				break;
			}
		}

		return rc;
	}

	public SASMediaExtent getSASMeObjectByLdPart(int LdID, int partTag) {
		SASMediaExtent rc = null;
		final ArrayList SASMEList = new ArrayList(
				dataManager.getEIObjects(21));

		for (final Iterator i = SASMEList.iterator(); i.hasNext();) {
			final SASMediaExtent tmp = (SASMediaExtent) i.next();

			if ((tmp.getLdLvId() == LdID) && (tmp.getPartitionTag() == partTag)) {
				rc = tmp;
				break;
			}
		}

		return rc;
	}

	public SASMediaExtent getSASMeObject(final long uid) {
		SASMediaExtent rc = null;
		final ArrayList SASMEList = new ArrayList(
				dataManager.getEIObjects(21));

		for (final Iterator i = SASMEList.iterator(); i.hasNext();) {
			final SASMediaExtent tmp = (SASMediaExtent) i.next();

			if (tmp.getMediaExtentUid() == uid) {
				rc = tmp;
				break;
			}
		}

		return rc;
	}

	public BAS getBASObject(final long id) {
		BAS rc = null;
		// The loop walks a copy, so changes to the cached collection after the copy is made do not
		// disturb it. The same pattern is used by every lookup in this class.
		final Iterator BASs = new ArrayList(
				dataManager.getEIObjects(22)).iterator();

		while (BASs.hasNext()) {
			final BAS bas = (BAS) BASs.next();

			if (bas.getBASUid() == id) {
				rc = bas;
				break;
			}
		}

		return rc;
	}

	/**
	 * This is the same uid match as getBASObject(long), but over list 39 instead of list 22.
	 */
	public BAS getBASObjectForVirtualSnapshot(final long BASUid) {
		BAS rc = null;
		final Iterator BASs = new ArrayList(
				dataManager.getEIObjects(39)).iterator();

		while (BASs.hasNext()) {
			final BAS bas = (BAS) BASs.next();

			if (bas.getBASUid() == BASUid) {
				rc = bas;
				break;
			}
		}

		return rc;
	}

	/**
	 * This is the same uid match as getBASObject(long), but over list 34 instead of list 22.
	 */
	public BAS getBASObjectForVirtualVolume(final long BASUid) {
		BAS rc = null;
		final Iterator BASs = new ArrayList(
				dataManager.getEIObjects(34)).iterator();

		while (BASs.hasNext()) {
			final BAS bas = (BAS) BASs.next();

			if (bas.getBASUid() == BASUid) {
				rc = bas;
				break;
			}
		}

		return rc;
	}

	public BAS getBASForAsyncByBATUid(final long BATUid) {
		BAS ret = null;
		for (final Iterator i = new ArrayList(
				dataManager.getEIObjects(40)).iterator(); i
				.hasNext();) {
			final BAS bas = (BAS) i.next();

			if (bas.getAffLogicalMediaId() == BATUid) {
				ret = bas;
				break;
			}
		}

		return ret;
	}

	public BAS getBASForAsyncTakeSI(final long BATUid) {
		BAS ret = null;
		for (final Iterator i = new ArrayList(
				dataManager.getEIObjects(22)).iterator(); i
				.hasNext();) {
			final BAS bas = (BAS) i.next();

			// Both conditions must hold, so a BAS for the same BAT without the async-take-SI flag
			// is passed over.
			if (bas.isBASForAsyncTakeSI()
					&& (bas.getAffLogicalMediaId() == BATUid)) {
				ret = bas;
				break;
			}
		}

		return ret;
	}

	public BAS getBASForSnapshotByVVUid(final long BATUid) {
		Tool.printDebugMsg("BATUid " + BATUid);
		BAS ret = null;

		final ArrayList basList = new ArrayList(
				dataManager.getEIObjects(39));
		Tool.printDebugMsg("basList " + basList);
		for (final Iterator i = basList.iterator(); i.hasNext();) {
			final BAS bas = (BAS) i.next();

			if (bas.getAffLogicalMediaId() == BATUid) {
				ret = bas;
				break;
			}
		}

		return ret;
	}

	public BAS getBASByBATUid(final long BATUid) {
		BAS ret = null;
		for (final Iterator i = new ArrayList(
				dataManager.getEIObjects(22)).iterator(); i
				.hasNext();) {
			final BAS bas = (BAS) i.next();

			if (bas.getAffLogicalMediaId() == BATUid) {
				ret = bas;
				break;
			}

		}
		return ret;
	}

	/**
	 * @param ldlvId
	 *            The idx of LD/LV
	 * @param part
	 *            the partition index
	 * @return the matching BAS, or null if there is none
	 */
	public BAS getBASObject(final int ldlvId, final int part) {
		BAS ret = null;
		final Iterator BASs = new ArrayList(
				dataManager.getEIObjects(22)).iterator();

		while (BASs.hasNext()) {
			final BAS bas = (BAS) BASs.next();

			if (bas.getLdLvId() == ldlvId && bas.getPartitionIndex() == part) {
				ret = bas;
				break;
			}
		}

		return ret;
	}

	public BAT getBATObject(final long batUid) {
		BAT rc = null;
		final Iterator BATs = new ArrayList(
				dataManager.getEIObjects(23)).iterator();

		while (BATs.hasNext()) {
			final BAT bat = (BAT) BATs.next();

			if (bat.getBATUid() == batUid) {
				rc = bat;
				break;
			}
		}

		return rc;
	}

	public RemoteMediaExtent getRemoteMe(final int ldlvId, final int partIdx) {

		RemoteMediaExtent rc = null;
		final Iterator meList = new ArrayList(
				dataManager.getEIObjects(41)).iterator();

		while (meList.hasNext()) {
			final RemoteMediaExtent me = (RemoteMediaExtent) meList.next();

			if (me.getLogicalVolumeID() == ldlvId && me.getPartIdx() == partIdx) {
				rc = me;
				break;
			}
		}

		return rc;
	}

	public MediaExtentId getMeId(final int ldlvId, final int partIdx) {

		MediaExtentId rc = null;
		final Iterator meIds = new ArrayList(
				dataManager.getEIObjects(42))
				.iterator();

		while (meIds.hasNext()) {
			final MediaExtentId meId = (MediaExtentId) meIds.next();

			if (meId.getLdLvId() == ldlvId && meId.getPartitionTag() == partIdx) {
				rc = meId;
				break;
			}
		}

		return rc;
	}

	public ExtendedHostInfo getMeHostInfo(final long affUid) {
		ExtendedHostInfo rc = null;
		final Iterator meHostInfos = new ArrayList(
				dataManager.getEIObjects(43))
				.iterator();

		while (meHostInfos.hasNext()) {
			final ExtendedHostInfo meHostInfo = (ExtendedHostInfo) meHostInfos
					.next();

			// Entries whose subsystem uid equals this device's uid are skipped, so only host info
			// from another subsystem is returned.
			if (meHostInfo.getMediaExtentVolumeId() == affUid
					&& meHostInfo.getHI_subsystemUid() != uid) {
				rc = meHostInfo;
				break;
			}
		}

		return rc;
	}

	public ArrayList getBATObjectsByBASUid(final long id) {
		final ArrayList rc = new ArrayList();
		final Iterator BATs = new ArrayList(
				dataManager.getEIObjects(23)).iterator();

		while (BATs.hasNext()) {
			final BAT bat = (BAT) BATs.next();

			// Collects every BAT of the given BAS, not just the first, without duplicates.
			if ((bat.getBASUid() == id) && !rc.contains(bat)) {
				rc.add(bat);
			}
		}

		return rc;
	}

	public BAT getVirtualVolObject(final long id) {
		BAT rc = null;
		final Iterator BATs = new ArrayList(
				dataManager.getEIObjects(35)).iterator();

		while (BATs.hasNext()) {
			final BAT bat = (BAT) BATs.next();

			if (bat.getBATUid() == id) {
				rc = bat;
				break;
			}
		}

		return rc;
	}

	public ArrayList getVirtualSnapshotsByVVUid(final long id) {
		final ArrayList rc = new ArrayList();
		final Iterator BATs = new ArrayList(
				dataManager.getEIObjects(23)).iterator();

		while (BATs.hasNext()) {
			final BAT bat = (BAT) BATs.next();
			BAS bas = null;

			// The BAS is looked up by the BAT's BAS uid and must point back to id. The contains
			// check keeps each BAT once.
			if (((bas = getBASObject(bat.getBASUid())) != null)
					&& (bas.getAffLogicalMediaId() == id)) {
				if ((bas.isBASForVirtualSnapshot())
						|| (bas.isBASForVirtualSnapshot())) {
					if (!rc.contains(bat)) {
						rc.add(bat);
					}
				}
			}
		}

		return rc;
	}

	public BAT getVirtualSnapshotObject(final long id) {
		BAT rc = null;
		final ArrayList tmp = new ArrayList(
				dataManager.getEIObjects(36));
		final Iterator BATs = tmp.iterator();

		while (BATs.hasNext()) {
			final BAT bat = (BAT) BATs.next();

			if (bat.getBATUid() == id) {
				rc = bat;
				break;
			}
		}

		return rc;
	}

	public SMS getSMSObject(final int ldlvId, final int part) {
		SMS ret = null;
		final Iterator SMSs = new ArrayList(
				dataManager.getEIObjects(31)).iterator();

		while (SMSs.hasNext()) {
			final SMS sms = (SMS) SMSs.next();
			// A partition index of -1 makes the match use the partition tag instead. Either way
			// the first matching SMS is returned, or null if there is none.
			if (sms.getPartitionIndex() != -1) {
				if ((sms.getLdLvId() == ldlvId)
						&& (sms.getPartitionIndex() == part)) {
					ret = sms;
				} else {
					continue;
				}
			} else {
				if ((sms.getLdLvId() == ldlvId)
						&& (sms.getPartitionTag() == part)) {
					ret = sms;
				} else {
					continue;
				}
			}

			break;
		}

		return ret;
	}

	public SMS getSMSByBATUid(final long BATUid) {
		SMS ret = null;

		for (final Iterator i = new ArrayList(
				dataManager.getEIObjects(31)).iterator(); i
				.hasNext();) {
			final SMS sms = (SMS) i.next();

			if (sms.getAffLogicalMediaId() == BATUid) {
				ret = sms;
				break;
			}
		}

		return ret;
	}

	public SMS getSMSObject(final long id) {
		SMS rc = null;
		final Iterator SMSs = new ArrayList(
				dataManager.getEIObjects(31)).iterator();

		while (SMSs.hasNext()) {
			final SMS sms = (SMS) SMSs.next();

			if (sms.getSMSUid() == id) {
				rc = sms;
				break;
			}
		}

		return rc;
	}

	public boolean isSrcSMSObject(final long SMSUid) {
		final Iterator SMPs = new ArrayList(
				dataManager.getEIObjects(32)).iterator();

		while (SMPs.hasNext()) {
			final SMP smp = (SMP) SMPs.next();

			// Returns true as soon as any SMP names this SMS as its source, and false for an empty
			// list.
			if (smp.getSrcSMSUid() == SMSUid) {
				return true;
			}
		}

		return false;
	}

	public SMP getSMPObject(final long id) {
		SMP rc = null;
		final Iterator SMPs = new ArrayList(
				dataManager.getEIObjects(32)).iterator();

		while (SMPs.hasNext()) {
			final SMP smp = (SMP) SMPs.next();

			if (smp.getSMPUid() == id) {
				rc = smp;
				break;
			}
		}

		return rc;
	}

	public synchronized void setPassword(final int idx, final String password)
			throws AgentException, EIException {
		final byte[] outputData = new byte[16];
		// bit 0 selects "set", the password index starts at bit 4
		final int operation = 1 | (idx << 4);
		// The cache refresh below runs only after chkStatus returns. If chkStatus throws, cached
		// pages 00 and 18 are left as they were.
		agent.ndPassThrough(cmd.miscCheckOrSetPassword(operation, password),
				outputData, deviceID);
		chkStatus(outputData);

		// force update cache : page00 , page 18
		refreshEIObjectData(getPage00());
		refreshEIObjectData(getPage18());

	}

	public synchronized void chkPassword(final int idx, final String password)
			throws AgentException, EIException {
		final byte[] outputData = new byte[16];
		// Bit 0 is left clear here, which selects check rather than set. The index sits at bit 4
		// as in setPassword.
		final int operation = idx << 4;
		agent.ndPassThrough(cmd.miscCheckOrSetPassword(operation, password),
				outputData, deviceID);
		chkStatus(outputData);

	}

	/**
	 * 
	 * @param page
	 *            the configuration page
	 * @param subpage
	 *            the SubPage whose data is to be transferred
	 * @param inputData
	 *            the data to be transferred to the controller with the
	 *            command
	 * @param outputData
	 *            The controller configuration structure
	 * @throws AgentException
	 * @throws EIException
	 *             The status returned from the controller
	 */
	synchronized public void getControllerConfiguration(final int page,
			final int subpage, final byte[] inputData, final byte[] outputData)
			throws AgentException, EIException {
		agent.ndPassThrough(cmd.getControllerConfig(page, subpage, inputData),
				outputData, deviceID);
		chkStatus(outputData);

	}

	public synchronized void getRedundantControllerConfiguration(
			final int page, final int subpage, final byte[] outputData)
			throws AgentException, EIException {
		// This is the same pass-through as the plain overload, but with the selector byte fixed at
		// 2, where the other overloads take it from priOrSec.
		agent.ndPassThrough(cmd.getControllerConfig(page, subpage), outputData,
				deviceID, (byte) 2);
		chkStatus(outputData);

	}

	synchronized public void getControllerConfiguration(final int page,
			final int subpage, final byte[] inputData, final byte[] outputData,
			final byte priOrSec) throws AgentException, EIException {
		agent.ndPassThrough(cmd.getControllerConfig(page, subpage, inputData),
				outputData, deviceID, priOrSec);
		chkStatus(outputData);

	}

	synchronized public void getControllerConfiguration(final int page,
			final int subpage, final byte[] outputData) throws AgentException,
			EIException {
		agent.ndPassThrough(cmd.getControllerConfig(page, subpage), outputData,
				deviceID);
		chkStatus(outputData);
	}

	synchronized public void getChannelData(final int logicalChannelNum,
			final int type, final int proMajVer, final int proMinVer,
			final byte[] outputData) throws AgentException, EIException {
		agent.ndPassThrough(cmd.getChannelData(logicalChannelNum, type,
				proMajVer, proMinVer), outputData, deviceID);
		chkStatus(outputData);

	}

	synchronized public void getChannelData(final int logicalChannelNum,
			final int type, final int proMajVer, final int proMinVer,
			final byte[] outputData, final byte modFlag)
			throws AgentException, EIException {
		agent.ndPassThrough(cmd.getChannelData(logicalChannelNum, type,
				proMajVer, proMinVer), outputData, deviceID, modFlag);
		chkStatus(outputData);

	}

	synchronized public byte[] getChannelData_raw(final int logicalChlNo,
			final int type) throws AgentException, EIException {
		// The minor version starts at 2 and is raised to 3 for 348 firmware. The new-IP-structure
		// check comes last, so it wins with 4 even when support348FW is also set.
		final int verMaj = 0;
		int verMin = 2;

		if (support348FW) {
			verMin = 3;
		}

		if (this.supportNewIPStruc()) {
			verMin = 4;
		}

		final byte[] data = new byte[132];

		getChannelData(logicalChlNo, type, verMaj, verMin, data);
		return Tool.shiftByte(data, 8);
	}

	synchronized public void setResetStatistics(final int pageNum,
			final int mode) throws AgentException, EIException {
		final byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.setResetStatistic(pageNum, mode), outputData,
				deviceID);
		chkStatus(outputData);

	}

	synchronized public void setResetStatistics(final int pageNum,
			final int mode, final byte PrimaryorSecondary)
			throws AgentException, EIException {
		final byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.setResetStatistic(pageNum, mode), outputData,
				deviceID, PrimaryorSecondary);
		chkStatus(outputData);

	}

	synchronized public void getStatistics(final int pageNum, final int mode,
			final int pageQualifier, final byte[] parameterTargetQualifier,
			final byte[] dataQualifier, final byte[] outputData)
			throws AgentException, EIException {
		agent.ndPassThrough(cmd.getStatistic(pageNum, mode, pageQualifier,
				parameterTargetQualifier, dataQualifier), outputData, deviceID);
		chkStatus(outputData);
	}

	synchronized public void getStatistics(final int pageNum, final int mode,
			final int pageQualifier, final byte[] parameterTargetQualifier,
			final byte[] dataQualifier, final byte[] outputData,
			final byte primaryOrSecondary) throws AgentException, EIException {
		agent.ndPassThrough(cmd.getStatistic(pageNum, mode, pageQualifier,
				parameterTargetQualifier, dataQualifier), outputData, deviceID,
				primaryOrSecondary);
		chkStatus(outputData);

	}

	synchronized public void getPeripheralStatusStructure(final byte[] outputData)
			throws AgentException, EIException {
		agent.ndPassThrough(cmd.getPeripheralDevice(), outputData, deviceID);
		chkStatus(outputData);

	}

	/**
	 * @return 2D array, and each element contain 4 int value: 1, CHL ID 2.
	 *         SCSI ID 3.LUN 4. DeviceIsOffline
	 * @throws AgentException
	 * @throws EIException
	 */
	synchronized public int[][] getSCSIDriveDeviceList(final int logicalChl,
			final int type, final int logicalDriveID) throws AgentException,
			EIException {
		final byte[] outputData = new byte[1024];

		agent.ndPassThrough(
				cmd.getSCSIDriveDeviceList(logicalChl, type, logicalDriveID),
				outputData, deviceID);
		chkStatus(outputData);

		// The count at bytes 8-9 is clamped to what the 1024-byte buffer can hold: (1024 - 12) / 4
		// = 253 entries of 4 bytes starting at byte 12.
		final int count = Math.max(0, Math.min(Tool.getInt(outputData, 8, 2),
				(outputData.length - 12) / 4));
		final int[][] rc = new int[count][4];

		for (int i = 0; i < count; i++) {
			// The first three fields are copied as signed bytes, so a value of 0x80 or more
			// becomes negative. Only the fourth is masked to 0-255.
			rc[i][0] = outputData[(i * 4) + 12];
			rc[i][1] = outputData[(i * 4) + 13];
			rc[i][2] = outputData[(i * 4) + 14];
			rc[i][3] = 0xFF & outputData[(i * 4) + 15];
		}

		return rc;
	}

	/**
	 * @param outputData
	 *            the command basic response format and SCSI device params.
	 * @throws AgentException
	 * @throws EIException
	 */
	synchronized public void getSCSIDriveDevice(final int logicalChl,
			final int scsiID, final int lun, final byte[] outputData)
			throws AgentException, EIException {
		agent.ndPassThrough(cmd.getSCSIDriveDevice(logicalChl, scsiID, lun),
				outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * @param isLogicalChl
	 *            True if the ID is logical Channel ID, false if the ID is
	 *            Physical Channel ID
	 * @param chl
	 *            the Channel ID
	 * @param outputData
	 *            the command basic response format and SCSI device params.
	 * @throws AgentException
	 * @throws EIException
	 */
	synchronized public void getSCSIDriveDevice(final boolean isLogicalChl,
			final int chl, final int scsiID, final int lun,
			final byte[] outputData) throws AgentException, EIException {
		// Without 371 firmware support this returns at once and leaves outputData untouched.
		if (!support371FW())
			return;

		// The channel is cut to its low 5 bits (0-31), and bit 7 is set for a physical channel.
		// For example, physical channel 3 is sent as 0x83 and logical channel 3 as 0x03.
		agent
				.ndPassThrough(cmd.getSCSIDriveDevice(((chl & 0x1F) | ((isLogicalChl) ? 0
						: 0x80)), scsiID, lun), outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * @param list
	 *            rows of { chl ID, scsiID, LUN } triplets.
	 * @return The responses of the batched EI commands, one per row
	 * @throws AgentException
	 * @throws EIException
	 */
	synchronized public byte[][] getSCSIDriveDevice_batch(final int[][] list)
			throws AgentException, EIException {
		final byte[][] EICmds = new byte[list.length][];

		for (int i = 0; i < EICmds.length; i++) {
			EICmds[i] = cmd.getSCSIDriveDevice(list[i % list.length][0],
					list[i % list.length][1], list[i % list.length][2]);
		}

		final byte[][] ResultEICmds = executeBatchEICmd(EICmds);

		return ResultEICmds;
	}

	/**
	 * @param ObjectType
	 *            The Object Type need to get information
	 * @return the raw data of each returned object
	 */
	synchronized public byte[][] executeBatchEIObj(final int ObjectType)
			throws AgentException, EIException {
		// Objects are fetched in pages. Each request carries the 2-byte index of the first object
		// wanted, and the loop advances that index by the number of objects actually stored.
		final byte[] outputData = new byte[2048];
		final byte[] data = new byte[2];
		int totalObjectCount = 0, ObjectOffset = 0, resultoffset = 0, byteoffset = 0;
		byte[][] ResultEIObj = null;

		do {
			Tool.setValue(data, ObjectOffset, 0, 2);

			agent.BatchEIObj(ObjectType, data, outputData, deviceID);

			// Response header: total count at bytes 4-5, two skipped bytes, returned count at 8-9,
			// per-object size at 10-11, two single bytes read and discarded, and object data from
			// byte 14.
			byteoffset = 4;

			totalObjectCount = Tool.getInt(outputData, byteoffset, 2);
			byteoffset += 2;

			// The result array is sized from the first response's total only. With a total of 0
			// nothing is stored and the loop ends on the storedObjCount check.
			if (ResultEIObj == null)
				ResultEIObj = new byte[totalObjectCount][];

			if (ResultEIObj.length < totalObjectCount) {
			}

			byteoffset += 2;

			final int ReturnObjCount = Tool.getInt(outputData, byteoffset, 2);
			byteoffset += 2;

			final int ObjSize = Tool.getInt(outputData, byteoffset, 2);
			byteoffset += 2;

			Tool.getInt(outputData, byteoffset, 1);
			byteoffset += 1;

			Tool.getInt(outputData, byteoffset, 1);
			byteoffset += 1;

			int storedObjCount = 0;
			for (int i = 0; i < ReturnObjCount; i++) {
				// Each object is stored only if it fits the result array and the buffer. With
				// 100-byte objects at most (2048 - 14) / 100 = 20 fit in one response.
				if ((ObjectOffset + i >= ResultEIObj.length) || (ObjSize < 0)
						|| (byteoffset + ObjSize > outputData.length)) {
					break;
				}
				ResultEIObj[ObjectOffset + i] = Tool.getByte(outputData,
						byteoffset, ObjSize);
				byteoffset += ObjSize;
				storedObjCount++;
			}

			// A page that yields nothing ends the loop, so a controller that keeps returning zero
			// objects cannot cause an endless loop.
			if (storedObjCount == 0)
				break;

			ObjectOffset += storedObjCount;

		} while (ObjectOffset < totalObjectCount);

		return ResultEIObj;

	}

	/**
	 * @param EICmds
	 *            the EI commands to send; each is packed as Length(2 bytes) +
	 *            EICmd.
	 * @return the response of each EI command
	 * @throws EIException
	 * @throws AgentException
	 */
	synchronized public byte[][] executeBatchEICmd(final byte[][] EICmds)
			throws AgentException, EIException {
		final int MAX_BUFFER = 1900;
		int cmdcount = 0, requirepacketlength = 2, i = 0;
		int EICmdsOffset = 0;
		final byte[][] ReturnEICmds = new byte[EICmds.length][];
		long totalcost = 0;

		/** * Issue command loop ** */
		while (EICmdsOffset < EICmds.length) {

			requirepacketlength = 2;
			cmdcount = 0;

			// Packing stops at the first command that does not fit. The rest wait for the next
			// pass of the outer loop, so the order of the commands is kept across packets.
			for (i = EICmdsOffset; i < EICmds.length; i++) {

				if (EICmds[i] != null) {
					// Each command takes its own length plus a 2-byte length prefix, on top of the
					// 2-byte count. With 10-byte commands a packet holds 158 of them (2 + 158 × 12
					// = 1898), and a 159th would reach 1910, past 1900. Null entries are skipped
					// and take no space.
					if ((requirepacketlength + EICmds[i].length + 2) > MAX_BUFFER) {
						break;
					}

					requirepacketlength += (EICmds[i].length + 2);
					cmdcount++;
				}
			}

			// Packet layout: 2-byte command count, then for each command a 2-byte length followed
			// by its bytes.
			final byte[] data = new byte[requirepacketlength];
			int offset = 0;
			Tool.setValue(data, cmdcount, offset, 2);
			offset += 2;
			int currentCmdCount = 0;

			// This loop writes the same non-null commands the sizing loop counted, stopping after
			// cmdcount of them, so the buffer is filled exactly.
			for (i = EICmdsOffset; i < EICmds.length; i++) {

				if (EICmds[i] != null) {
					Tool.setValue(data, EICmds[i].length, offset, 2);
					offset += 2;
					Tool.setValue(data, EICmds[i], offset, EICmds[i].length);
					offset += EICmds[i].length;

					currentCmdCount++;

					if (currentCmdCount == cmdcount) {
						break;
					}
				}
			}

			final byte[] outputData = new byte[2048];

			agent.BatchEICmd(data, outputData, deviceID);

			// Response layout: 2-byte response count, then for each response 2 bytes that are read
			// and discarded, a 2-byte length and that many bytes of data.
			final int ReturnCount = Tool.getInt(outputData, 0, 2);
			offset = 2;

			int storedCount = 0;
			for (i = 0; i < ReturnCount; i++) {
				// Parsing stops at the result array's end or when a header or body would run past
				// the 2048-byte buffer, so a malformed count or length cannot index out of bounds.
				if ((EICmdsOffset + i >= ReturnEICmds.length)
						|| (offset + 4 > outputData.length)) {
					break;
				}

				Tool.getInt(outputData, offset, 2);

				offset += 2;

				final int length = Tool.getInt(outputData, offset, 2);

				offset += 2;
				if ((length < 0) || (offset + length > outputData.length)) {
					break;
				}
				ReturnEICmds[EICmdsOffset + i] = Tool.getByte(outputData,
						offset, length);

				offset += length;
				storedCount++;
			}

			// If a round stores nothing, the loop ends instead of resending the same commands
			// forever. Slots that were never filled stay null.
			if (storedCount == 0)
				break;

			EICmdsOffset += storedCount;

			if (EICmdsOffset >= EICmds.length)
				break;

		}

		return ReturnEICmds;
	}

	private HashMap LogicalDriveListCacheBuffer;
	private boolean UseLogicalDriveListCache = false;

}
