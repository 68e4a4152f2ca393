package jalterix;
import jalterix.data.DataManager;
import jalterix.data.IscsiIQN;
import jalterix.data.LunMap;
import jalterix.data.LunPackage;
import jalterix.data.WWNLabel;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import tool.Tool;

public class Device implements Cloneable {
	Agent agent;
	CreateEICmd cmd;
	public int deviceID;
	public DataManager dataManager = new DataManager();
	public String name;

	public boolean supportIscsiIQN = true;

	public boolean isTestSupportNewFilter = false;
	public boolean isSupportNewFilter = false;
	public ArrayList<Integer>[] hLunList;

	private boolean UseLogicalDriveListCache = false;
	private HashMap LogicalDriveListCacheBuffer;

	/**
	 * Enabling replaces the buffer, dropping anything cached before.
	 */
	public synchronized void EnableLogicalDriveListCache() {
		LogicalDriveListCacheBuffer = new HashMap();
		UseLogicalDriveListCache = true;
	}

	public synchronized void DisableLogicalDriveListCache() {
		UseLogicalDriveListCache = false;
		LogicalDriveListCacheBuffer.clear();
	}

	public synchronized long[] getLogicalDriveList(int LogicalVolumeId) throws AgentException, EIException {
		if (UseLogicalDriveListCache) {
			// A hit builds a new array from the cached Longs, so callers cannot change the cached
			// list.
			Vector cachedata = (Vector) LogicalDriveListCacheBuffer.get(new Integer(LogicalVolumeId));
			if (cachedata != null) {
				long rc[] = new long[cachedata.size()];
				Iterator ite = cachedata.iterator();
				int index = 0;
				while (ite.hasNext()) {
					Long value = (Long) ite.next();
					rc[index] = value.longValue();
					index++;
				}
				return rc;
			}
		}
		byte[] output = new byte[1024];
		agent.ndPassThrough(cmd.getLogicalDriveList(LogicalVolumeId), output, deviceID);
		chkStatus(output);
		// The count is in byte 8 and ids are 4 bytes each from byte 12, so the 1024-byte buffer
		// has room for 253 ids.
		int count = Tool.getInt(output, 8, 1);
		long[] rc = new long[count];
		for (int i = 0; i < count; i++)
			rc[i] = Tool.getInt(output, 12 + i * 4, 4);

		// Only replies that passed chkStatus reach the cache.
		if (UseLogicalDriveListCache) {
			Vector cachedata = new Vector();
			for (int i = 0; i < count; i++)
				cachedata.add(new Long(rc[i]));
			LogicalDriveListCacheBuffer.put(new Integer(LogicalVolumeId), cachedata);
		}
		return rc;
	}

	public synchronized void getLogicalDrive342(long logicalDriveId, byte[] outputData) throws AgentException, EIException {
		// Id 0 is rejected before any request is sent.
		if (logicalDriveId == 0L)
			throw new EIException(50);
		agent.ndPassThrough(cmd.getLogicalDrive342(logicalDriveId), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void getLogicalDrive347(long logicalDriveId, byte[] outputData) throws AgentException, EIException {
		if (logicalDriveId == 0L)
			throw new EIException(50);
		agent.ndPassThrough(cmd.getLogicalDrive347(logicalDriveId), outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * get Host indentifier list.
	 *
	 * @param logicalChlNum
	 *            logical channel number
	 *
	 * @param nodeType
	 *            0:Own Node;1:Partner Node
	 */
	public synchronized String[][] getHostIdentifier(int logicalChlNum, int nodeType) throws AgentException, EIException {
		byte[] output = new byte[20];
		agent.ndPassThrough(cmd.getHostIdList(logicalChlNum, nodeType, 0, 0, 0), output, deviceID);
		chkStatus(output);
		if (Tool.getInt(output, 6, 2) == 0xFFFE)
			throw new EIException(89);
		int seq = Tool.getInt(output, 8, 4);
		// Capped at 32 entries; the reply holds a 20-byte header plus 20 bytes per entry, so a
		// reported 40 becomes 32 and a 660-byte buffer.
		int count = Tool.getInt(output, 12, 4) > 32 ? 32 : Tool.getInt(output, 12, 4);
		output = new byte[20 + 20 * count];
		agent.ndPassThrough(cmd.getHostIdList(logicalChlNum, nodeType, seq, count, 0), output, deviceID);
		chkStatus(output);

		// The loop below uses the count reported in the second reply, not the capped request.
		count = Tool.getInt(output, 12, 4);

		// also collect the partner controller's host identifiers when redundancy is active
		byte[] output2 = new byte[20];
		int count2 = 0;
		if (isRedundantEnabled() && nodeType == 0) {
			if (getPeripheralDeviceStatus() == null) {
				initPeripheralDevice();
			}
			int rStatus = 0;
			if (getPeripheralDeviceStatus() != null) {
				rStatus = getPeripheralDeviceStatus().getRedundantStatus();
			}
			// The partner list is read only when redundancy status is 0x11 or 0x12; any failure
			// there is printed and drops only the partner rows, so the own-node list is still
			// returned.
			if (rStatus == 0x11 || rStatus == 0x12) {
				try {
					agent.ndPassThrough(cmd.getHostIdList(logicalChlNum, nodeType, 0, 0, 0), output2, deviceID, (byte) 2);
					chkStatus(output2);
					if (Tool.getInt(output2, 6, 2) == 0xFFFE)
						throw new EIException(89);
					seq = Tool.getInt(output2, 8, 4);
					count2 = Tool.getInt(output2, 12, 4) > 32 ? 32 : Tool.getInt(output2, 12, 4);
					output2 = new byte[20 + 20 * count2];
					agent.ndPassThrough(cmd.getHostIdList(logicalChlNum, nodeType, seq, count2, 0), output2, deviceID, (byte) 2);
					chkStatus(output2);
				} catch (Exception e) {
					e.printStackTrace();
					count2 = 0;
				}
			}
		}

		// Own-node rows come first, then partner rows.
		String[][] rc = new String[count + count2][3];
		for (int i = 0; i < count; i++) {
			// Entries start after the 20-byte header: type is 3 bytes at +1, value 8 bytes at +4,
			// second value 8 bytes at +12, all big-endian; entry 2 starts at byte 60.
			rc[i][0] = String.valueOf(Tool.getIntInBig(output, i * 20 + 20 + 1, 3)).toUpperCase(); // Type
			rc[i][1] = Long.toHexString(Tool.getLongInBig(output, i * 20 + 20 + 4, 8)).toUpperCase(); // IdentifierValue
			rc[i][2] = Long.toHexString(Tool.getLongInBig(output, i * 20 + 20 + 12, 8)).toUpperCase(); // IdentifierSecondValue
		}
		for (int i = 0; i < count2; i++) {
			rc[count + i][0] = String.valueOf(Tool.getIntInBig(output2, i * 20 + 20 + 1, 3)).toUpperCase();
			rc[count + i][1] = Long.toHexString(Tool.getLongInBig(output2, i * 20 + 20 + 4, 8)).toUpperCase();
			rc[count + i][2] = Long.toHexString(Tool.getLongInBig(output2, i * 20 + 20 + 12, 8)).toUpperCase();
		}

		return rc;
	}

	public synchronized void getAllISCSIHostAttribute() throws AgentException, EIException {
		byte[] output = null;
		int lenOfOnePass = 512;
		ArrayList IQNs = new ArrayList();
		int status = 0x00;
		int attriIdNo = 0x00;

		output = new byte[24];
		agent.ndPassThrough(cmd.getHostIdList_OverallAttributeCnt(), output, deviceID);
		// sorting State
		Tool.getInt(output, 4, 2);

		try {
			chkISCSIAddiStatus(output);
		} catch (EIException ex) {
			// Status 0xFFFF marks the device as lacking IQN support; the exception is still
			// rethrown.
			if (ex.status == 0xFFFF) {
				supportIscsiIQN = false;
			}
			throw ex;
		}

		if (Tool.getInt(output, 6, 2) == 0xFFFE)
			throw new EIException(89);

		int tolNoOfSet = Tool.getInt(output, 12, 4);
		int tolNoOfAttri = Tool.getInt(output, 16, 4);
		// sorting Result
		Tool.getInt(output, 20, 4);

		// Paging: each pass asks for the attribute set after attriIdNo; bytes 12-15 of the reply
		// give the id to resume from, and the loop goes on while bytes 6-7 are 0. A failed pass
		// ends the loop, keeping the IQNs already read.
		do {
			output = new byte[lenOfOnePass];
			boolean hasException = false;
			try {
				agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(0x01, attriIdNo, 0x00, 0x01, 0x00, lenOfOnePass, new byte[0]), output, deviceID);
				chkISCSIAddiStatus(output);
			} catch (Exception ex) {
				hasException = true;
			}
			if (hasException)
				break;
			attriIdNo = Tool.getInt(output, 12, 4);
			status = Tool.getInt(output, 6, 2);

			if (tolNoOfAttri == 0 && tolNoOfSet == 0)
				throw new EIException(89, "Not support iSCSI IQN");

			// IQN data starts after a 28-byte header; attributes per set are the total divided by
			// the set count, e.g. 12 / 3 = 4.
			IscsiIQN iqn = new IscsiIQN(Tool.shiftByte(output, 28), this, tolNoOfAttri / tolNoOfSet);
			IQNs.add(iqn);
		} while (status == 0x00);
		// Slot 30 holds the IQN list that deleteIscsiIQN removes from.
		dataManager.addData(30, IQNs);
	}

	public synchronized Vector getCurrentDiscoveryList() throws AgentException, EIException {
		Vector ret = new Vector();
		byte[] output = null;
		int lenOfOnePass = 512;
		int status = 0x00;
		int attriIdNo = 0x00;
		output = new byte[24];
		agent.ndPassThrough(cmd.getHostIdList_OverallAttributeCnt(), output, deviceID);
		// sorting State
		Tool.getInt(output, 4, 2);
		chkISCSIAddiStatus(output);

		if (Tool.getInt(output, 6, 2) == 0xFFFE)
			throw new EIException(89);

		// tolNoOfSet
		Tool.getInt(output, 12, 4);
		// tolNoOfAttri
		Tool.getInt(output, 16, 4);
		// sorting Result
		Tool.getInt(output, 20, 4);
		do {
			output = new byte[lenOfOnePass];
			boolean hasException = false;
			try {
				agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(0x81, attriIdNo, 0x00, 0x01, 0x00, lenOfOnePass, new byte[0]), output, deviceID);
				chkISCSIAddiStatus(output);
			} catch (Exception ex) {
				hasException = true;
			}
			if (hasException)
				break;

			attriIdNo = Tool.getInt(output, 12, 4);
			status = Tool.getInt(output, 6, 2);

			attriIdNo = Tool.getInt(output, 12, 4);
			int code = 0;
			int attriDataLength = 0;
			byte[] data = null;
			int offset = 0;
			// Only the first two attributes of each reply are examined; each has a 4-byte header
			// (code byte, one reserved byte, 2-byte length) before its data, so a 10-byte value
			// moves the offset by 14.
			for (int i = 0; i < 2; i++) {
				code = Tool.getInt(Tool.shiftByte(output, 28), offset, 1);
				attriDataLength = Tool.getInt(Tool.shiftByte(output, 28), 2 + offset, 2);

				if (code == 0x02) {
					data = Tool.getByte(Tool.shiftByte(output, 28), 4 + offset, attriDataLength);
					String curDiscoveryVal = new String(Tool.getByte(data, 0, data.length));
					ret.add(curDiscoveryVal);
					offset += (4 + attriDataLength);

				} else {
					offset += (4 + attriDataLength);
				}
			}
		} while (status == 0x00);

		return ret;
	}

	public synchronized void getISCSIHostAttribute(int id, int attriCode, byte[] output) throws AgentException, EIException {
		if (id == 0)
			throw new EIException(89);

		agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(0x01, id, attriCode, 0x01, 0x00, 512, new byte[0]), output, deviceID);
		chkISCSIAddiStatus(output);
	}

	public synchronized byte[] createOrEditISCSIHostAttribute(int id, LinkedHashMap attriMap) throws AgentException, EIException {

		int dataLength = 0;
		int offset = 0;
		byte[] output = new byte[512];

		Iterator iter = attriMap.keySet().iterator();
		while (iter.hasNext()) {
			Integer attriCode = (Integer) iter.next();
			String attriData = (String) attriMap.get(attriCode);

			// This sizing pass must match the writes below: codes 3 and 4 take 4 bytes, code 1
			// takes as many bytes as its hex digits, e.g. "255" to "ff" is 2.
			if (attriCode.intValue() == 0x04 || attriCode.intValue() == 0x03) {
				dataLength += 4;
			} else if (attriCode.intValue() == 0x01) {
				String data = Integer.toHexString(Integer.valueOf(attriData));
				dataLength += data.getBytes().length; // value is sent as hex
			} else {
				dataLength += ((String) attriMap.get(attriCode)).getBytes().length;
			}
		}

		// Each attribute adds a 4-byte header to its data.
		byte[] attri = new byte[4 * attriMap.size() + dataLength];

		Iterator iter1 = attriMap.keySet().iterator();
		while (iter1.hasNext()) {
			Integer attriCode = (Integer) iter1.next();
			String attriData = (String) attriMap.get(attriCode);
			// check the data content is empty or not
			// true when: attriData.length()=0 or ""

			boolean na = attriData.length() == 0 || attriData.equals("") ? true : false;

			switch (attriCode) {
			case 0x01:
				String data = Integer.toHexString(Integer.valueOf(attriData)).toUpperCase();
				Tool.setValue(attri, (int) attriCode, 0 + offset, 1); // code
				attri[1 + offset] = 0;
				Tool.setValue(attri, data.getBytes().length, 2 + offset, 2); // length
				// The number is written in binary using as many bytes as its hex digit count; 4096
				// is "1000", so 4 bytes.
				Tool.setValue(attri, Integer.valueOf(attriData).intValue(), 4 + offset, data.getBytes().length); // data
				offset += (4 + data.getBytes().length);
				break;
			case 0x04:
			case 0x03:
				Tool.setValue(attri, (int) attriCode, 0 + offset, 1);// code
				attri[1 + offset] = 0;
				Tool.setValue(attri, na ? 0 : 4, 2 + offset, 2); // length
				if (!na)
					Tool.setValue(attri, Tool.getIpByte(attriData), 4 + offset, 4); // data
				offset += (4 + (na ? 0 : 4));
				break;

			case 0x02:
			case 0x05:
			case 0x14:
			case 0x13:
			case 0x12:
			case 0x11:
				Tool.setValue(attri, (int) attriCode, 0 + offset, 1);// code
				attri[1 + offset] = 0;
				Tool.setValue(attri, na ? 0 : attriData.length(), 2 + offset, 2); // length
				if (!na)
					Tool.setValue(attri, attriData.getBytes(), 4 + offset, attriData.getBytes().length); // data
				offset += (4 + (na ? 0 : attriData.getBytes().length));
				break;

			}
		}

		agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(0x02, id, 0x00, 0x00, 0x00, attri.length, attri), output, deviceID);
		chkISCSIAddiStatus(output);

		// The first 12 bytes of the reply are dropped.
		return Tool.shiftByte(output, 12);
	}

	public void deleteIscsiIQN(IscsiIQN iqn) throws AgentException, EIException {

		byte[] output = new byte[20];

		// Deletion sends op 0x02 with no attribute data; the local copy is removed only after the
		// status check passes.
		agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(0x02, iqn.getId(), 0x00, 0x00, 0x00, 0x00, new byte[0]), output, deviceID);
		chkISCSIAddiStatus(output);

		// modify in DataManager
		dataManager.getEIObjects(30).remove(iqn);
	}

	// Host LUN Cache

	private boolean HostLunUseCache = false;
	private HashMap HostLunCache = new HashMap();

	public void EnableHostLunCache() {
		HostLunUseCache = true;
	}

	public void DisableHostLunCache() {
		HostLunUseCache = false;
		HostLunCache.clear();
	}

	public synchronized Vector getHostLun(int logicalChlNum, int ScsiID, int Lun) throws AgentException, EIException {
		if (HostLunUseCache) {
			// Keys join channel, SCSI id and LUN; a hit returns the cached Vector itself, so
			// changes to it show in later calls.
			String key = logicalChlNum + "_" + ScsiID + "_" + Lun;
			Vector cacherc = (Vector) HostLunCache.get(key);
			if (cacherc != null)
				return cacherc;
		}
		Vector rc = new Vector();
		byte[] output = new byte[24];

		// Until isTestSupportNewFilter is true, every call first runs getHLunValueList.
		if (isTestSupportNewFilter == false) {
			getHLunValueList();
		}

		// Command choice runs minor version 2, then new filter, then the original; the final flag
		// is true only for channel 0xFF, SCSI id 0 and LUN 0xFF.
		if (isSupportLunMinorVersion2()) {
			agent.ndPassThrough(cmd.getScsiLunDefMinor2(logicalChlNum, ScsiID, Lun, 0, 0, logicalChlNum == 0xFF && ScsiID == 0 && Lun == 0xFF), output, deviceID);
		} else if (isSupportNewFilter) {
			agent.ndPassThrough(cmd.getScsiLunDefNew(logicalChlNum, ScsiID, Lun, 0, 0), output, deviceID);
		} else {
			agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, ScsiID, Lun, 0, 0), output, deviceID);
		}
		chkStatus(output);

		if (Tool.getInt(output, 6, 2) == 0xFFFE)
			throw new EIException(89);

		// return map number
		Tool.getInt(output, 8, 2);
		int totalNumber = Tool.getInt(output, 10, 2);
		// LUN 0xFF lists host-type mappings in 12-byte descriptors; others use 20-byte LUN map
		// descriptors.
		int extendSize = (Lun == 0xFF) ? 12 : 20;
		if (totalNumber == 0) {

			// With no listed entries, a single mapping sits at bytes 12-15 with its partition in
			// byte 16; id 0 or LUN 0xFF yields an empty result, which is cached too.
			int id = Tool.getInt(output, 12, 4);// Logical Volume ID
			if (id == 0 || (Lun == 0xFF)) {
				// there is no lun defined
				if (HostLunUseCache) {
					String key = logicalChlNum + "_" + ScsiID + "_" + Lun;
					HostLunCache.put(key, rc);
				}
				return rc;
			}
			int partNo = Tool.getInt(output, 16, 1);
			rc.add(new LunPackage(id, partNo, logicalChlNum, ScsiID, Lun, 0));
		} else {
			int totalCnt = 0;
			int startIdx = 0;
			int endIdx = totalNumber;// loop till geting all data
			// Pages of 90 descriptors: 12 + 90 * 20 = 1812 bytes, or 1092 for 12-byte descriptors.
			int gap = 90; // interval index
			int entryIndex = 0;
			// totalCnt counts descriptors, not entries, since one entry can span several; startIdx
			// advances by entries.
			while (totalCnt < endIdx) {
				// reset the output length
				output = new byte[12 + gap * extendSize];
				if (isSupportLunMinorVersion2()) {
					agent.ndPassThrough(cmd.getScsiLunDefMinor2(logicalChlNum, ScsiID, Lun, startIdx, gap, logicalChlNum == 0xFF && ScsiID == 0 && Lun == 0xFF), output, deviceID);
				} else if (isSupportNewFilter) {
					agent.ndPassThrough(cmd.getScsiLunDefNew(logicalChlNum, ScsiID, Lun, startIdx, gap), output, deviceID);
				} else {
					agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, ScsiID, Lun, startIdx, gap), output, deviceID);
				}
				chkStatus(output);
				entryIndex = 0;

				if (Lun == 0xFF) { // check for the Host Type mapping status

					int idNumberTmp = Tool.getInt(output, 10, 2);
					output = Tool.shiftByte(output, 12);

					startIdx += idNumberTmp;

					for (int i = 0, j = 0; i < idNumberTmp; i++) {

						WWNLabel wwn = null;
						String hostId = null;
						StringBuffer name = new StringBuffer();
						int block = 0;
						do {
							byte[] wwnBytes = Tool.getByte(output, j * 12, 12);
							wwn = new WWNLabel(wwnBytes, this);
							// The first descriptor gives the host id; later ones append name bytes
							// until hasMoreDescriptor is false.
							if (block == 0) {
								hostId = Long.toHexString(Tool.getLong(wwn.getHostIdBytes(), 0, 8));
							} else {
								name.append(new String(wwn.getNameBytes()));
							}
							block++;
							j++;
							totalCnt++;
						} while (wwn.hasMoreDescriptor());

						rc.add(new LunPackage(hostId, name, entryIndex++));
					}

				} else { // check for the LUN mapping status

					int idNumberTmp = Tool.getInt(output, 10, 2);

					startIdx += idNumberTmp;

					output = Tool.shiftByte(output, 12);

					for (int i = 0, j = 0; i < idNumberTmp; i++) {
						LunMap lunmap = null;
						int lvId = 0;
						int partNo = 0;
						int mode = 0;
						int actualLun = -1;
						int priority = -1;
						long snapshotLVolId = 0;
						String hostId = null;
						String mask = null;
						StringBuffer name = new StringBuffer();

						int block = 0;
						do {
							byte[] lunBytes = null;
							try {
								lunBytes = Tool.getByte(output, j * 20, 20);
							} catch (Exception ex) {
								// A descriptor running past the buffer ends the entry with what
								// was gathered.
								break;
							}
							lunmap = new LunMap(lunBytes, this);
							if (block == 0) {
								// For data-service maps, volume and partition come from the
								// snapshot's own BAS when one exists, else from the map.
								if (!lunmap.isDataServiceAlloc()) {
									lvId = lunmap.getLogicalVolumeID();
									partNo = lunmap.getPartitionIndex();
								} else {
									snapshotLVolId = lunmap.getSnapShotLogicalVolID();
									BAT bat = getBATObject(snapshotLVolId);
									BAS bas = null;
									if (bat != null && (bas = bat.getOwnBAS()) != null) {
										lvId = bas.getLdLvId();
										partNo = bas.getPartitionIndex();
									} else {
										lvId = lunmap.getLogicalVolumeID();
										partNo = lunmap.getPartitionIndex();
									}
								}
								actualLun = lunmap.getFlag() & 0xff;
								priority = lunmap.getPriority();

								// A single mapping with more descriptors starts with an all-zero
								// mask, which a later mask descriptor replaces.
								if (totalNumber == 1 && lunmap.hasMoreDescriptor()) {
									mask = "0000000000000000";
								}

								mode = lunmap.getMode();

								hostId = Long.toHexString(Tool.getLong(lunmap.getIdTemplateBytes(), 0, 8));
							} else {
								// Continuation descriptors carry a mask when mode bit 0 is clear
								// and name text when set; bit 0x08 means another descriptor
								// follows.
								if ((lunmap.getMode() & 0x01) == 0) {
									mask = Long.toHexString(Tool.getLong(lunmap.getIDMaskBytes(), 0, 8));
								} else {
									name.append(new String(lunmap.getNameBytes()).trim());
								}
							}
							block++;
							j++;
							totalCnt++;
						} while ((lunmap.getMode() & 0x08) > 0);

						// Actual LUN and priority are passed on only with the new filter.
						if (isSupportNewFilter) {
							rc.add(new LunPackage(lvId, partNo, snapshotLVolId, logicalChlNum, ScsiID, Lun, mode, hostId, mask, name, entryIndex++, actualLun, lunmap.isDataServiceAlloc(), priority));
						} else {
							rc.add(new LunPackage(lvId, partNo, snapshotLVolId, logicalChlNum, ScsiID, Lun, mode, hostId, mask, name, entryIndex++, lunmap.isDataServiceAlloc()));
						}
					}
				}

			}
		}
		if (HostLunUseCache) {
			String key = logicalChlNum + "_" + ScsiID + "_" + Lun;
			HostLunCache.put(key, rc);
		}
		return rc;
	}

}
