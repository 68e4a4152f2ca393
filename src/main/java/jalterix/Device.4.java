package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.Slot;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.PAGE00;
import jalterix.message.CreateEICmd;
import jalterix.view.model.ParseDef;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import tool.Tool;

public class Device implements Cloneable {

	CreateEICmd cmd;

	public String modelName;

	public int type;

	public int numOfTab = 3;

	public int[] numOfRow = { 4, 4, 4 };

	public int[] numOfCol = { 4, 4, 4 };

	public ParseDef[] modelDef;

	public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap(new HashMap());

	public DataManager dataManager = new DataManager();

	public boolean support348FW = false;

	public boolean support371FW = false;

	public Vector enclosure = new Vector();

	SlotOfEnclosure[][][] slotOfEnclosureMap;

	public int driveCount = 0;

	public String backplaneSN = "";

	/**
	 * Reads host, drive and then all channels, passing 2, 1 and 0 as the second argument. A
	 * channel whose read or status check fails is skipped, not fatal. The local driveCount below
	 * holds the drive channel count and hides the field of the same name.
	 */
	public synchronized void initAllChannels() throws AgentException, EIException {
		int ChlOption0 = 0;
		int ChlOption1 = 2;
		if (support348FW) {
			// The new IP layout check comes later, so it wins and option 4 replaces 3.
			ChlOption1 = 3;
		}
		if (supportNewIPStruc()) {
			ChlOption1 = 4;
		}
		PAGE00 p00 = getPage00();
		int tolCount = p00.getIntValue("totalchannelcount");
		int hostCount = p00.getIntValue("hostchannelcount");
		int driveCount = p00.getIntValue("drivechannelcount");

		ArrayList channels = new ArrayList();
		byte[] data = new byte[292];
		boolean supportISCSI = false;

		// host channels
		if (isSupportBatchEICmd()) {
			byte[][] EICmds = new byte[hostCount][];
			for (int i = 0; i < EICmds.length; i++) {
				EICmds[i] = cmd.getChannelData(i, 2, ChlOption0, ChlOption1);
			}
			byte[][] ResultEICmds = executeBatchEICmd(EICmds);
			for (int i = 0; i < hostCount; i++) {
				try {
					chkStatus(ResultEICmds[i]);
				} catch (EIException e) {
					continue;
				}

				Channel chl = new Channel(Tool.shiftByte(ResultEICmds[i], 8), this);
				// 513 masks bits 0 and 9, so a network channel is kept only when bit 0 is set and
				// bit 9 is clear; mode 0x201 is dropped, mode 1 is kept.
				if (chl.getChannelType() == Channel.Network && (chl.getChannelMode() & 513) == 1) {
					channels.add(chl);
					supportISCSI = true;
				}
			}
		} else {
			for (int i = 0; i < hostCount; i++) {
				try {
					getChannelData(i, 2, ChlOption0, ChlOption1, data);
				} catch (EIException e) {
					continue;
				}
				Channel chl = new Channel(Tool.shiftByte(data, 8), this);

				if (chl.getChannelType() == Channel.Network && (chl.getChannelMode() & 513) == 1) {
					channels.add(chl);
					supportISCSI = true;
				}
			}
		}

		// drive channels
		if (isSupportBatchEICmd()) {
			byte[][] EICmds = new byte[driveCount][];
			for (int i = 0; i < EICmds.length; i++) {
				EICmds[i] = cmd.getChannelData(i, 1, ChlOption0, ChlOption1);
			}
			byte[][] ResultEICmds = executeBatchEICmd(EICmds);
			for (int i = 0; i < driveCount; i++) {
				try {
					chkStatus(ResultEICmds[i]);
				} catch (EIException e) {
					continue;
				}

				Channel chl = new Channel(Tool.shiftByte(ResultEICmds[i], 8), this);

				if (chl.isDrive()) {
					channels.add(chl);
				}
			}
		} else {
			for (int i = 0; i < driveCount; i++) {
				try {
					getChannelData(i, 1, ChlOption0, ChlOption1, data);
				} catch (EIException e) {
					continue;
				}
				Channel chl = new Channel(Tool.shiftByte(data, 8), this);

				if (chl.isDrive()) {
					channels.add(chl);
				}
			}
		}

		// all channels
		if (isSupportBatchEICmd()) {
			byte[][] EICmds = new byte[tolCount][];
			for (int i = 0; i < EICmds.length; i++) {
				EICmds[i] = cmd.getChannelData(i, 0, ChlOption0, ChlOption1);
			}
			byte[][] ResultEICmds = executeBatchEICmd(EICmds);
			for (int i = 0; i < tolCount; i++) {
				try {
					chkStatus(ResultEICmds[i]);
				} catch (EIException e) {
					continue;
				}

				Channel chl = new Channel(Tool.shiftByte(ResultEICmds[i], 8), this);

				int ipType = -1;
				int V6IpType = -1;
				if (supportNewIPStruc()) {
					ipType = chl.getV6ChannelType()[0];
					V6IpType = chl.getV6ChannelType()[1];
				} else {
					ipType = chl.getLANType();
				}

				// The merge runs only when a host channel passed the iSCSI test above, so the host
				// pass must stay before this one; it also needs the new IP layout, redundancy and
				// an IPv4 or IPv6 type of 1 to 3 on a channel whose logical number is not 255.
				if (supportISCSI && supportNewIPStruc() && isRedundantEnabled()
						&& (((ipType > 0) && (ipType <= 3)) || ((V6IpType > 0) && (V6IpType <= 3)))
						&& (chl.getLogicalChannelNumber() != 255)) {
					// append the IP entries read with flag 2 to this channel's data
					try {
						getChannelData(i, 0, ChlOption0, ChlOption1, data, (byte) 2);
						Channel rchl = new Channel(Tool.shiftByte(data, 8), this);

						// The IP block has its length at byte 48 and offset at byte 50, two bytes
						// each. With no block yet, the flag-2 block is copied to its own offset
						// and both fields are taken from it. Otherwise it is appended after the
						// current block: AO 100, AL 40 and a 20-byte flag-2 block write bytes 140
						// to 159 and set the length to 60.
						if ((chl.getAL() == 0) || (chl.getAO() == 0)) {
							Tool.setValue(chl.source, Tool.getByte(rchl.source, rchl.getAO(), rchl.getAL()), rchl
									.getAO(), rchl.getAL());
							Tool.setValue(chl.source, rchl.getAL(), 48, 2);
							Tool.setValue(chl.source, rchl.getAO(), 50, 2);
						} else {
							Tool.setValue(chl.source, Tool.getByte(rchl.source, rchl.getAO(), rchl.getAL()), chl
									.getAO()
									+ chl.getAL(), rchl.getAL());
							Tool.setValue(chl.source, chl.getAL() + rchl.getAL(), 48, 2);
						}
						// Rebuilt from the patched bytes so the getters see the merged IP block; a
						// failed flag-2 read leaves the channel as first read.
						chl = new Channel(chl.source, this);
					} catch (EIException e) {
					}
				}

				if (((chl.getDriveHostMode() != Channel.DRIVE) && (chl.getChannelType() != Channel.DrvRCC))
						|| ((chl.getDriveHostMode() != Channel.HOST) && (chl.getChannelType() == Channel.Network))) {
					channels.add(chl);
				}
			}
		} else {
			for (int i = 0; i < tolCount; i++) {
				try {
					getChannelData(i, 0, ChlOption0, ChlOption1, data);
				} catch (EIException e) {
					continue;
				}
				Channel chl = new Channel(Tool.shiftByte(data, 8), this);

				int ipType = -1;
				int V6IpType = -1;
				if (supportNewIPStruc()) {
					ipType = chl.getV6ChannelType()[0];
					V6IpType = chl.getV6ChannelType()[1];
				} else {
					ipType = chl.getLANType();
				}

				if (supportISCSI && supportNewIPStruc() && isRedundantEnabled()
						&& (((ipType > 0) && (ipType <= 3)) || ((V6IpType > 0) && (V6IpType <= 3)))
						&& (chl.getLogicalChannelNumber() != 255)) {
					// append the IP entries read with flag 2 to this channel's data
					try {
						getChannelData(i, 0, ChlOption0, ChlOption1, data, (byte) 2);
						Channel rchl = new Channel(Tool.shiftByte(data, 8), this);

						if ((chl.getAL() == 0) || (chl.getAO() == 0)) {
							Tool.setValue(chl.source, Tool.getByte(rchl.source, rchl.getAO(), rchl.getAL()), rchl
									.getAO(), rchl.getAL());
							Tool.setValue(chl.source, rchl.getAL(), 48, 2);
							Tool.setValue(chl.source, rchl.getAO(), 50, 2);
						} else {
							Tool.setValue(chl.source, Tool.getByte(rchl.source, rchl.getAO(), rchl.getAL()), chl
									.getAO()
									+ chl.getAL(), rchl.getAL());
							Tool.setValue(chl.source, chl.getAL() + rchl.getAL(), 48, 2);
						}
						chl = new Channel(chl.source, this);
					} catch (EIException e) {
					}
				}

				if (((chl.getDriveHostMode() != Channel.DRIVE) && (chl.getChannelType() != Channel.DrvRCC))
						|| ((chl.getDriveHostMode() != Channel.HOST) && (chl.getChannelType() == Channel.Network))) {
					channels.add(chl);
				}
			}
		}

		// Channels are stored under 10 before identifiers are set, and identifiers are set on the
		// stored list, not on the local one.
		dataManager.addData(10, channels);
		Iterator i = dataManager.getEIObjects(10).iterator();
		while (i.hasNext()) {
			Channel chl = (Channel) i.next();
			chl.initChannelIdentifier();
		}
	}

	/**
	 * Returns null unless iSCSI and 371 firmware are supported; otherwise an array that may be
	 * empty, listing per port the IPv4 addresses and then the IPv6 ones.
	 */
	public byte[][] getHostChlIpAddress() {
		if (isISCSI() && support371FW()) {
			Channel[] lans = getNetworkChannel();
			ArrayList tmp = new ArrayList();
			int idx = 0;
			for (int i = 0; i < lans.length; i++) {
				// Management ports are skipped.
				if (!lans[i].isManagementPort()) {
				} else {
					continue;
				}
				ArrayList mechList = new ArrayList();
				byte[] dynamicIPEntry = null;
				byte[] staticIPEntry = null;
				int iptype = 0;
				int v6iptype = 0;
				int[] type = lans[i].getV6ChannelType();
				byte[][] IPEntry = lans[i].getV6IPEntry(mechList);
				iptype = type[0];
				v6iptype = type[1];
				dynamicIPEntry = IPEntry[0];
				staticIPEntry = IPEntry[1];
				try {
					// The dynamic entry is used when its type is set and it exists, otherwise the
					// static entry.
					byte[][] ipAddr = lans[i].getIPAddressByte((iptype > 0) && (dynamicIPEntry != null) ? dynamicIPEntry
							: staticIPEntry, 0);
					byte[][] ipAddrV6 = lans[i].getIPAddressByte(
							(v6iptype > 0) && (dynamicIPEntry != null) ? dynamicIPEntry : staticIPEntry, 0);
					if (ipAddr != null) {
						for (int j = 0; j < ipAddr.length; j++) {
							// Only 4-byte IPv4 and 16-byte IPv6 addresses are kept.
							if (ipAddr[j].length == 4) {
								tmp.add(idx++, ipAddr[j]);
							}
						}
					}
					if (ipAddrV6 != null) {
						for (int j = 0; j < ipAddrV6.length; j++) {
							if (ipAddrV6[j].length == 16) {
								tmp.add(idx++, ipAddrV6[j]);
							}
						}
					}
				} catch (Exception ex) {
					// A failing port is logged and skipped. Addresses it already added stay in the
					// result.
					ex.printStackTrace();
				}
			}
			byte[][] ret = new byte[tmp.size()][];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = (byte[]) tmp.get(i);
			}
			return ret;
		}
		return null;
	}

	public void setJBODAndEnclosure() {
		ArrayList JBODs = new ArrayList();

		int i2cTotal = 0;
		int sesTotal = 0;
		enclosure.clear();
		HashMap DCs = new HashMap();
		HashMap DRCs = new HashMap();

		ArrayList chls = dataManager.getEIObjects(10);
		Iterator i = chls.iterator();
		while (i.hasNext()) {
			Channel ch = (Channel) i.next();
			if (ch.isDrive()) {
				DCs.put(new Integer(ch.getPhysicalChannelNumber()), ch);
			}
			if (ch.isDriveRCC()) {
				DRCs.put(new Integer(ch.getPhysicalChannelNumber()), ch);
			}
		}

		Set units = SAFTEDevices.keySet();
		Iterator unitIterator = units.iterator();
		while (unitIterator.hasNext()) {
			SAFTEUnit unit = (SAFTEUnit) unitIterator.next();
			if (unit.typeCode == 3) {
				i2cTotal++;
			} else if (unit.typeCode == 4) {
				if ((unit.logicalUnitIDString != null) && (unit.logicalUnitIDString.length() > 0))
					sesTotal++;
			}
		}

		unitIterator = units.iterator();
		while (unitIterator.hasNext()) {
			int serviceledlu = -1;
			SAFTEUnit unit = (SAFTEUnit) unitIterator.next();

			if ((unit.typeCode == 2) && (unit.I2CIndex == 0)) {

				CopyOnWriteArrayList devices = new CopyOnWriteArrayList();
				devices.addAll((CopyOnWriteArrayList) SAFTEDevices.get(unit));
				Iterator j = devices.iterator();
				while (j.hasNext()) {
					SAFTEDevice dev = (SAFTEDevice) j.next();

					if ((dev.typeCode == 12)
							&& (dev.deviceString.indexOf("Service LED") >= 0)) {
						serviceledlu = dev.descriptor;
					}
				}
			}
			// An SES unit counts as the controller enclosure only when no I2C unit was found and
			// its SES index is 0. Each matching unit appends another block to enclosure, and
			// backplaneSN keeps the last one.
			if (((unit.typeCode == 3) && (unit.I2CIndex == 0))
					|| ((i2cTotal == 0)
					&& (unit.typeCode == 4)
					&& (unit.logicalUnitIDString != null) // Logical ID exists
					&& (unit.logicalUnitIDString.length() > 0) && (unit.SESIndex == 0))) {
				// Layout of the controller enclosure entry: [0] "0", [1] "0" as device id, [2]
				// logical ID, [3] slots, [4] Integer enclosure id, then service LED descriptors as
				// strings. setUpSlotOfEnclosure reads indexes 1 and 4.
				enclosure.add("0");

				enclosure.add("0");
				enclosure.add(unit.logicalUnitIDString.trim());

				CopyOnWriteArrayList devices = new CopyOnWriteArrayList();
				devices.addAll((CopyOnWriteArrayList) SAFTEDevices.get(unit));

				ArrayList slots = new ArrayList();
				int enclosureId = -1;
				Iterator j = devices.iterator();
				while (j.hasNext()) {
					SAFTEDevice dev = (SAFTEDevice) j.next();

					if (dev instanceof Slot) {
						Slot s = (Slot) dev;
						if (enclosureId == -1) {
							// The id comes from the first slot only: device ID 37 gives enclosure
							// 2.
							enclosureId = (s.deviceID / 16);
						}
						// Only slots on a known drive or drive-RCC channel are kept here; the JBOD
						// branch keeps every slot.
						if ((DCs.get(new Integer(s.channelNum)) != null)
								|| (DRCs.get(new Integer(s.channelNum)) != null)) {
							slots.add(s);
						}
					}
				}
				enclosure.add(slots);
				enclosure.add(new Integer(enclosureId));
				Iterator j1 = devices.iterator();
				while (j1.hasNext()) {
					SAFTEDevice dev = (SAFTEDevice) j1.next();

					if (dev.typeCode == 12 && dev.deviceString.indexOf("Service LED") >= 0) {
						if (serviceledlu == -1) {
							enclosure.add(new String(Integer.toString(dev.descriptor)));
						} else {
							enclosure.add(new String(Integer.toString(serviceledlu)));
						}
					}

				}

				backplaneSN = unit.SN;
			} else if (((unit.typeCode == 4) && (unit.logicalUnitIDString != null) && (unit.logicalUnitIDString
					.length() > 0))
					|| ((unit.typeCode == 3) && (unit.I2CIndex > 0))) { // JBOD
				// JBOD entry layout: [0] channel, [1] device ID, [2] logical ID, [3] slots, [4]
				// enclosure ID, then service LED descriptors. getJBODIdByDisk reads 3 and 4;
				// setUpSlotOfEnclosure reads 2.
				Vector v = new Vector();
				v.add(new Integer(unit.channelNum));
				v.add(new Integer(unit.deviceID));
				v.add(unit.logicalUnitIDString.trim());

				CopyOnWriteArrayList devices = new CopyOnWriteArrayList();
				devices.addAll((CopyOnWriteArrayList) SAFTEDevices.get(unit));

				ArrayList slots = new ArrayList();
				Iterator j = devices.iterator();
				while (j.hasNext()) {
					SAFTEDevice dev = (SAFTEDevice) j.next();
					if (dev instanceof Slot) {
						Slot s = (Slot) dev;
						slots.add(s);
					}
				}
				v.add(slots);
				v.add(new Integer(unit.enclosureID));
				Iterator j1 = devices.iterator();
				while (j1.hasNext()) {
					SAFTEDevice dev = (SAFTEDevice) j1.next();
					if (dev.typeCode == 12 && dev.deviceString.indexOf("Service LED") >= 0) {
						v.add(new String(Integer.toString(dev.descriptor)));
					}
				}
				JBODs.add(v);
			}
		}

		dataManager.addData(DataManager.JBOD, JBODs);
	}

	public int getJBODCount() {
		return dataManager.getEIObjects(DataManager.JBOD).size();
	}

	/**
	 * Returns the enclosure ID of the first JBOD with a slot matching the disk's channel and SCSI
	 * ID, or -1 when none matches.
	 */
	public int getJBODIdByDisk(Disk disk) {
		ArrayList jbods = dataManager.getEIObjects(DataManager.JBOD);
		ArrayList t = null;
		int encId = -1;
		for (int i = 0; i < jbods.size(); i++) {
			t = (ArrayList) ((Vector) jbods.get(i)).get(3);
			for (int j = 0; j < t.size(); j++) {
				if ((((Slot) t.get(j)).channelNum == disk.getPhysicalChannelNumber())
						&& (((Slot) t.get(j)).deviceID == disk.getScsiID())) {
					encId = (Integer) ((Vector) jbods.get(i)).get(4);
					return encId;
				}
			}
		}
		return encId;
	}

	public class SlotInfor {
		public int chl, id;

		public SlotInfor(int chl, int id) {
			this.chl = chl;
			this.id = id;
		}
	}

	public class SlotOfEnclosure {

		public int enclosureId;

		public int deviceId;

		public int slotNum;

		public SlotOfEnclosure(int enclosureId, int deviceId, int slotNum) {
			this.enclosureId = enclosureId;
			this.deviceId = deviceId;
			this.slotNum = slotNum;
		}
	}

	/**
	 * Returns enclosure ID, device ID and slot number as strings, or an empty vector when nothing
	 * matches. The non-SES path needs slotOfEnclosureMap from setUpSlotOfEnclosure.
	 */
	public Vector getSlotOfEnclosureByDisk(Disk disk) {
		Vector rc = new Vector();

		if (disk.isSESDevice()) {
			Iterator units = SAFTEDevices.keySet().iterator();
			while (units.hasNext()) {
				SAFTEUnit unit = (SAFTEUnit) units.next();
				if ((disk.getPhysicalChannelNumber() == unit.channelNum) && (disk.getScsiID() == unit.deviceID)) {
					rc.add(new String(String.valueOf(unit.enclosureID)));
					rc.add(new String(String.valueOf(unit.deviceID)));
					rc.add(new String(String.valueOf(disk.getSlotNumber())));
					break;
				}
			}
			return rc;
		} else {

			int slotNum = disk.getSlotNumber();
			for (int i = 0; i < slotOfEnclosureMap.length; i++) {
				for (int j = 0; j < slotOfEnclosureMap[i].length; j++) {
					for (int k = 0; k < slotOfEnclosureMap[i][j].length; k++) {
						if (slotOfEnclosureMap[i][j][k] != null && slotOfEnclosureMap[i][j][k].slotNum == slotNum) {
							// The break leaves only the innermost loop, so scanning goes on;
							// clearing first keeps the last match only.
							rc.clear();
							rc.add(new String(String.valueOf(slotOfEnclosureMap[i][j][k].enclosureId)));
							rc.add(new String(String.valueOf(slotOfEnclosureMap[i][j][k].deviceId)));
							rc.add(new String(String.valueOf(slotNum)));
							break;
						}
					}
				}
			}
		}

		return rc;
	}

	public Vector getSlotOfEnclosure(int logicalChlNum, int scsiId) {
		return getSlotOfEnclosureByDisk(getDiskObject(logicalChlNum, scsiId));
	}

	/**
	 * Tab 0 is the controller and tabs 1..n follow the JBOD list order. It needs
	 * setJBODAndEnclosure to have filled enclosure and the JBOD list first.
	 */
	public void setUpSlotOfEnclosure() {
		ArrayList JBODs = dataManager.getEIObjects(DataManager.JBOD);
		ArrayList disks = dataManager.getEIObjects(11);
		numOfTab = JBODs.size() + 1;
		numOfRow = new int[numOfTab];
		numOfCol = new int[numOfTab];
		String def;
		slotOfEnclosureMap = new SlotOfEnclosure[numOfTab][][];
		modelDef = new ParseDef[numOfTab];
		for (int i = 0; i <= JBODs.size(); i++) {
			modelDef[i] = new ParseDef(new HashMap(), "");

			if (i == 0) {
				String modelName = getModelName().trim();

				// Lookup falls back from the model name with spaces as underscores, to the board
				// ID, to "defaultModel"; "not-defined" marks a miss.
				def = getSets(modelName.replaceAll(" ", "_"));

				if (def.equals("not-defined")) {
					def = getModelDefByBoardID(getBoardID().trim());
				}

				if (def.equals("not-defined")) {
					def = getSets("defaultModel");
				}

				modelDef[i].parseCtlrDef(def);
				numOfRow[i] = modelDef[i].getNumOfRow();
				numOfCol[i] = modelDef[i].getNumOfCol();
				slotOfEnclosureMap[i] = new SlotOfEnclosure[numOfRow[i]][numOfCol[i]];
				int[][] map = modelDef[i].getMap();

				int enclosureId = -1;
				int deviceId = -1;
				if ((enclosure.size() != 0) && (enclosure != null)) {
					enclosureId = Integer.parseInt(enclosure.get(4).toString());
					deviceId = Integer.parseInt((String) enclosure.get(1));
				}
				if (map != null) {
					for (int j = 0; j < map.length; j++) {
						for (int jj = 0; jj < map[j].length; jj++) {
							for (int jjj = 0; jjj < disks.size(); jjj++) {
								int slotNum = ((Disk) disks.get(jjj)).getSlotNumber();
								// A cell gets an entry only when some disk has the slot number in
								// that map position; other cells stay null.
								if (map[j][jj] == slotNum) {
									slotOfEnclosureMap[i][j][jj] = new SlotOfEnclosure(enclosureId, deviceId, slotNum);
								}
							}
						}
					}
				}
			} else {

				String modelName = ((Vector) JBODs.get(i - 1)).get(2).toString().trim();

				def = getSets("JBOD-" + modelName.replaceAll(" ", "_"));

				if (def.equals("not-defined")) {
					def = getSets("defaultJbod");
				}

				modelDef[i].parseJBODDef(def);
				numOfRow[i] = modelDef[i].getNumOfRow();
				numOfCol[i] = modelDef[i].getNumOfCol();
				int[][] map = modelDef[i].getMap();
				slotOfEnclosureMap[i] = new SlotOfEnclosure[numOfRow[i]][numOfCol[i]];
				// JBOD tabs take the enclosure and device IDs of the controller enclosure, so
				// enclosure must not be empty here.
				int enclosureId = Integer.parseInt(enclosure.get(4).toString());
				int deviceId = Integer.parseInt((String) enclosure.get(1));
				for (int j = 0; j < map.length; j++) {
					for (int jj = 0; jj < map[j].length; jj++) {
						for (int jjj = 0; jjj < disks.size(); jjj++) {
							int slotNum = ((Disk) disks.get(jjj)).getSlotNumber();
							if (map[j][jj] == slotNum) {
								slotOfEnclosureMap[i][j][jj] = new SlotOfEnclosure(enclosureId, deviceId, slotNum);
							}
						}
					}
				}
			}
			// Adds to the field without resetting it. A 4x4 controller and one 3x4 JBOD add 28.
			driveCount = driveCount + (numOfRow[i] * numOfCol[i]);
		}
	}

}
