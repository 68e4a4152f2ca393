package jalterix;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.EIObject;
import jalterix.data.HostDriveStatisticsPage_RWCount;
import jalterix.data.IscsiIQN;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.LogicalVolume;
import jalterix.data.LogicalVolume347;
import jalterix.data.LogicalVolume349;
import jalterix.data.PeripheralDevice;
import jalterix.data.filterObject;
import jalterix.data.lunObject;
import jalterix.data.wwnObject;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import tool.Tool;

@SuppressWarnings({"unchecked", "rawtypes"})
public class Device implements Cloneable {

	// uid labels this device in debug output. deviceID is passed to the agent with every
	// pass-through command.
	public int uid;
	public int deviceID;
	Agent agent;
	CreateEICmd cmd;
	public DataManager dataManager = new DataManager();
	// These flags choose which command and data layout is used for LDs, LVs and channels.
	public boolean support347FW = false;
	public boolean support348FW = false;
	public boolean support349FW = false;

	/**
	 * get channel data from the device, and rebuild channel object.
	 * @throws AgentException,EIException
	 */
	private synchronized Channel updateChannelData(Channel oldchannel)
			throws AgentException, EIException {

		// The data page version is chosen from the firmware flags: minor 2 by default, 3 for 348
		// firmware, and 4 whenever the new IP layout is supported, which overrides 3.
		int verMain = 0;
		int verMinor = 2;
		if (support348FW) {
			verMinor = 3;
		}
		if (supportNewIPStruc()) {
			verMinor = 4;
		}
		byte[] data = new byte[252];
		
		// Only the low six bits hold the channel type, so the upper two bits are masked off before
		// comparing with Channel.Network.
		if ((oldchannel.getChannelType() & 0x3F) == Channel.Network) {
			if(oldchannel.isHost()){
				// A host network channel is read by logical channel number with type 2. Other
				// network channels are read by physical channel number with type 0.
				getChannelData(oldchannel.getLogicalChannelNumber(), 2, verMain, verMinor, data);
			}
			else{
				// first get the data of primary IP on this network connection
				getChannelData(oldchannel.getPhysicalChannelNumber(), 0, verMain, verMinor, data);
				Channel chl = new Channel(Tool.shiftByte(data, 8), this);
				int ipType = -1, V6IpType = -1;
				if (supportNewIPStruc()) {
					ipType = chl.getV6ChannelType()[0];
					V6IpType = chl.getV6ChannelType()[1];

				} else
					ipType = chl.getLANType();
				// patch the source bytes of the network channel data page with the redundant entry
				if (!chl.isNetHost() && isISCSI() && supportNewIPStruc() && isRedundantEnabled()) 
					if ((ipType > 0 && ipType <= 3) || (V6IpType > 0 && V6IpType <= 3)) {
						try {
							byte[] data2 = new byte[252];
							getChannelData(oldchannel.getPhysicalChannelNumber(), 0, verMain, verMinor, data2, (byte) 2);
							Channel rchl = new Channel(Tool.shiftByte(data2, 8), this);
							// Offsets read from a Channel are relative to its source, which is the
							// reply without its first 8 bytes, so 8 is added when writing into the
							// raw data buffer. For example, with primary AO=100, AL=40 and
							// redundant AL=40, the redundant entry goes to data[148..187] and the
							// length field at data[56] becomes 80.
							int shift = 8;
							if (chl.getAL() != 0 && chl.getAO() != 0) {
								// append the entry behind the existing primary entry
								Tool.setValue(data, Tool.getByte(rchl.source,
												rchl.getAO(), rchl.getAL()), chl
												.getAO()
												+ chl.getAL() + shift, rchl.getAL());
								// set the new total entry length
								Tool.setValue(data, chl.getAL() + rchl.getAL(),48 + shift, 2);
							} else {
								// copy the entry to its own offset
								Tool.setValue(data, Tool.getByte(rchl.source,
												rchl.getAO(), rchl.getAL()),
												rchl.getAO()
												+ shift, rchl.getAL());
								// set entry length and offset
								Tool.setValue(data, rchl.getAL(), 48 + shift, 2);
								Tool.setValue(data, rchl.getAO(), 50 + shift, 2);
							}
						} catch (EIException e) {
							// If the redundant entry cannot be read, only the primary entry is
							// kept in data and the refresh still completes.
							e.printStackTrace();
						}
					}
			}
		} else if (oldchannel.isDrive() || oldchannel.isDriveRCC())
			getChannelData(oldchannel.getLogicalChannelNumber(), 1, verMain, verMinor, data);
		else
			getChannelData(oldchannel.getPhysicalChannelNumber(), 0, verMain, verMinor, data);

		// The channel object is refreshed in place and returned. Its identifier is rebuilt after
		// the new source is set, so it reflects the fresh bytes.
		oldchannel.source = Tool.shiftByte(data, 8);
		oldchannel.initChannelIdentifier();
		return oldchannel;
	}

	/**
	 * get LD data from the device, and rebuild LD object, set the object's source
	 * @throws AgentException,EIException
	 */
	public synchronized LogicalDrive updateLogicalDriveData(
			LogicalDrive oldLd) throws AgentException, EIException {
		byte[] data = new byte[256];
		if (support347FW)
			getLogicalDrive347(oldLd.getId(), data);
		else
			getLogicalDrive342(oldLd.getId(), data);
		oldLd.source = Tool.shiftByte(data, 8);					
		updatePartitionData(oldLd, oldLd.getId());
		return oldLd;
	}
	/**
	 * get LV data from the device, and rebuild LV object, set the object's source
	 * @throws AgentException,EIException
	 */
	private synchronized LogicalVolume updateLogicalVolumeData(LogicalVolume oldLv)
											throws AgentException, EIException {
		byte[] data = null;
		// With 349 firmware a logical volume is read with the logical drive 347 command.
		if (!support349FW) {
			data = new byte[256];
			getLogicalVolume(oldLv.getId(), data);
		} else {
			data = new byte[256];
			getLogicalDrive347(oldLv.getId(), data);				
		}
		oldLv.source = Tool.shiftByte(data, 8);
		updatePartitionData(oldLv, oldLv.getId());
		return oldLv;
	}

	/**
	 * get the peripheral status structure and refresh the object's source
	 * @throws AgentException,EIException
	 */
	private synchronized PeripheralDevice updatePeripheralDeviceData(PeripheralDevice oldPeri) throws AgentException, EIException {
		byte[] outputData = new byte[28];
		getPeripheralStatusStructure(outputData);
		oldPeri.source = Tool.shiftByte(outputData, 8);
		return oldPeri;
	}

	/**
	 * get the iscsi iqn name and refresh the object's source
	 * @throws AgentException,EIException
	 */
	private synchronized IscsiIQN updateIscsiIQN(IscsiIQN oldIQN) throws AgentException, EIException {
		byte outputData[] = new byte[512];
		getISCSIHostAttribute(oldIQN.getId(),1,outputData);
		// The IQN reply carries a 28 byte header instead of the usual 8.
		oldIQN.source = Tool.shiftByte(outputData,28);
		return oldIQN;
	}

	/**
	 * peripheral structure
	 * @throws AgentException,EIException
	 */
	public synchronized void initPeripheralDevice() throws AgentException,
			EIException {
		byte[] outputData = new byte[28];
		getPeripheralStatusStructure(outputData);
		PeripheralDevice peri = new PeripheralDevice(Tool.shiftByte(outputData, 8), this);
		dataManager.addData(14, peri);
}

	/**
	 * get wwn data from the device and build data array, then store it in the data manager
	 * @throws AgentException,EIException
	 */
	public synchronized void initWWNs() throws AgentException, EIException {
		// Every returned element is cast to wwnObject, so any other element type throws
		// ClassCastException.
		Vector wwns = getHostLun_1(255,0,255);
		ArrayList WWNs = new ArrayList();
		wwnObject entry;
		for(Iterator i = wwns.iterator(); i.hasNext();){
			entry = (wwnObject)i.next();
			WWNs.add(entry);
		}
		dataManager.addData(DataManager.WWN, WWNs);
	}

	// The list is refreshed first. If that fails, the stored list is used as it is.
	public synchronized void deleteAllWWN() {
		try {
			initWWNs();
		} catch (AgentException e1) {
			e1.printStackTrace();
		} catch (EIException e1) {
			e1.printStackTrace();
		}

		ArrayList<wwnObject> wwns = dataManager.getEIObjects(DataManager.WWN);
		for (Iterator iterator = wwns.iterator(); iterator.hasNext();) {
			wwnObject wwnObject = (wwnObject) iterator.next();
			try {
				// One deleteWwn(0) is issued per stored entry. A failed call is logged and the
				// loop goes on.
				deleteWwn(0);
			} catch (AgentException e) {
				e.printStackTrace();
			} catch (EIException e) {
				e.printStackTrace();
			}
		}
	}

	// Queries every host id and LUN slot of one host channel. LUN entries are added to luns and
	// filter entries to filters, with the partition size taken from partitionData[partition][1] of
	// the LD or, if none matches, the LV.
	private synchronized void setParamOnLunObjs(int logicalChlNum, int[] ids, int lunCnt, boolean primary, ArrayList luns, ArrayList filters)
			throws AgentException, EIException {
		for (int j = 0; j < ids.length; j++) {
			for (int k = 0; k < lunCnt; k++) {
				Vector v = getHostLun_1(logicalChlNum, ids[j], k);
				for (int s = 0; s < v.size(); s++) {
					if (v.elementAt(s) instanceof lunObject) {
						lunObject lunObj = (lunObject) v.elementAt(s);
						LogicalDrive ld = getLogicalDriveObject(lunObj.getLogicalVolumeId());
						long size = -1;
						if (ld != null) {
							size = ld.partitionData[lunObj.getPartitionNo()][1];
							lunObj.setParams(primary,true, size);
						} else {
							LogicalVolume lv = getLogicalVolumeObject(lunObj.getLogicalVolumeId());
							size = lv.partitionData[lunObj.getPartitionNo()][1];
							lunObj.setParams(primary,false, size);
						}
						luns.add(lunObj);
					} else if (v.elementAt(s) instanceof filterObject) {
						
						int ldlvid = -1;
						int partIdx = -1;
						int partTag = -1;
						filterObject filterObj = (filterObject) v.elementAt(s);
						ldlvid = filterObj.getLogicalVolumeId();
						
						partIdx = filterObj.getPartitionNo();

						// if no logical drive/volume is given, try to find corresponding BAT and BAS to find out
						if ((ldlvid == 0 || ldlvid  == -1) && (filterObj.getSnapshotLVolId() != 0 && filterObj.getSnapshotLVolId() != -1)) {
							long bat_id = filterObj.getSnapshotLVolId();
							// The labelled break ends both loops at the first matching BAS.
							batLoop:
							for (Iterator ii = dataManager.getEIObjects(23).iterator(); ii.hasNext();) {
								BAT bat = (BAT) ii.next();
								if(bat.getBATUid() == bat_id)
								{
									for (Iterator i2 = dataManager.getEIObjects(22).iterator(); i2.hasNext();) {
										BAS bas = (BAS) i2.next();
										if(bas.getBASUid() == bat.getBASUid()){
											ldlvid = bas.getLdLvId();
											partTag = bas.getPartitionTag();
											break batLoop;
										}
									}
								}
							}
							// A snapshot filter is kept even when no BAS resolves it.
							if(!filters.contains(filterObj))filters.add(filterObj);
						}

						if( ldlvid !=-1 && ldlvid != 0 ){
							LogicalDrive ld = getLogicalDriveObject(ldlvid);
							long size = -1;
							if (ld != null) {
								// A partition index of -1 is taken from the partition tag found
								// through the BAS. An index past the partition table gives size 0.
								if(partIdx == -1)
									partIdx = ld.partTag2partIdx(partTag);// partIdx found out from BAS info.
								if(partIdx < ld.partitionData.length)
									size = ld.partitionData[partIdx][1];
								else
									size = 0;
								filterObj.setParams(primary, true, size);
							} else {
								LogicalVolume lv = getLogicalVolumeObject(ldlvid);
								// A filter whose id matches neither an LD nor an LV is dropped.
								if(lv == null)continue;
								if(partIdx == -1)
									partIdx = lv.partTag2partIdx(partTag);// partIdx found out from BAS info.
								if(partIdx < lv.partitionData.length)
									size = lv.partitionData[partIdx][1];
								else
									size = 0;
								filterObj.setParams(primary, false, size);
							}
							// The same filter can be returned for several id and LUN queries. The
							// contains check keeps one copy.
							if(!filters.contains(filterObj))filters.add(filterObj);
						}
						
					}
				}
			}
		}
	}

	/**
	 * Get all host LUNs and LUN filters of the host channels.
	 * @throws AgentException,EIException
	 */
	public synchronized void initAllHostLuns() throws AgentException,EIException {

		int[] iaId = null;// physical channel id
		ArrayList luns = new ArrayList();
		ArrayList filters = new ArrayList();

		// A failure to load the value list is ignored and the LUN scan still runs.
		try{getHLunValueList();}catch (Exception e) {}

		try {
			int chCnt = getPage00().getHostChannelCount();
			int i = 0;
			boolean bIdFound;
			// i is the logical host channel number searched for next. It advances only on a
			// channel whose logical number equals i and whose mode bit 0 is set, and the scan
			// stops after chCnt such channels.
			for (Iterator kk=dataManager.getEIObjects(10).iterator();kk.hasNext() &&( i < chCnt); ) {
				Channel ch = (Channel) kk.next();
				if (ch.getLogicalChannelNumber() == i){
					if ((ch.getChannelMode() & 1) == 1) {
						if (iaId != null) {
							bIdFound = false;
							for (int id = 0; id < iaId.length; id++) {
								if (ch.getPhysicalChannelNumber() == iaId[id]) {
									bIdFound = true;
									break;
								}
							}
							if (!bIdFound)
								continue;
						}
						int lunCnt = ch.getMaxSupportLun();
						int[] pids = ch.getHostIdList(true);
						int[] sids = ch.getHostIdList(false);
						setParamOnLunObjs(i,pids,lunCnt,true,luns,filters);
						setParamOnLunObjs(i,sids,lunCnt,false,luns,filters);
						i++;
					}
				}
			}
		} catch (Exception E) {
			E.printStackTrace();
		}
		dataManager.addData(DataManager.HOST_LUN_MAP,luns);
		dataManager.addData(DataManager.LUN_FILTER, filters);
	}
	private boolean isRefresh = false;
	public void setRefresh(boolean b){
		isRefresh = b;
	}
	public boolean isRefresh(){
		return isRefresh;
	}
	/**
	 * load all device data into memory
	 */
	public void initAllData() throws AgentException, EIException{
		// Order matters: LDs and LVs, then BAS/BAT, must be loaded before host LUNs, because LUN
		// sizes are looked up from them. The steps up to register() propagate errors and abort the
		// load. Later steps are each wrapped so that one failure does not stop the rest.
		initControllerPagesData();
		initLDOpProperty(false);
		
		initAllChannels();
		// peripheral structure
		initPeripheralDevice();
		//Get All SAFTE Device
		initAllSAFTEDevices();
		//Get All Disks
		initAllDisks();
		initAllLogicalDrives();
		if(supportLGHostOnlining())
			initAllDeletedLDs();
		
		initAllLogicalVolumes();
 
		register();

		try{
			initObjInterfaceIdentifierCode();
		} catch (Exception ex) {				
			ex.printStackTrace();
		}

		try {
			initAllSASAndBASAndBAT();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(isVolCopySupported_EI())
			initAllSMSAndSMP();

		try{
			preLoadPageDataValueList();
			preLoadHostSideValueList();
		}catch (Exception ee) {
			ee.printStackTrace();
		}
		//load Host luns
		try{
			initAllHostLuns();
			initWWNs();
			getAllISCSIHostAttribute();
		}catch (Exception ex) 				{
			ex.printStackTrace();
		}

		try {
			initAllMediaExtentId();
			initRemoteMediaExtents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Tool.printDebugMsg("Device: "+ uid+ ",LDs: "+ new ArrayList(dataManager.getEIObjects(12)));
		Tool.printDebugMsg("Device: "+ uid+ ",SASs: "+ new ArrayList(dataManager.getEIObjects(20)));
		Tool.printDebugMsg("Device: "+ uid+ ",SAS_MEs: "+ new ArrayList(dataManager.getEIObjects(21)));
		Tool.printDebugMsg("Device: "+ uid+ ",BASs: "+new ArrayList(dataManager.getEIObjects(22)));
		Tool.printDebugMsg("Device: "+ uid+ ",BATs: "+new ArrayList(dataManager.getEIObjects(23)));
		Tool.printDebugMsg("Device: "+ uid+ ",SMS: "+new ArrayList(dataManager.getEIObjects(31)));
		Tool.printDebugMsg("Device: "+ uid+ ",SMP: "+new ArrayList(dataManager.getEIObjects(32)));
	}
	/**
	 *  initialize deleted LD list and member in it	
	 */
	public synchronized void initAllDeletedLDs() throws AgentException,
			EIException {
		if (!supportLGHostOnlining())
			return;
		ArrayList deletedLDs = new ArrayList();

		// send message to get device entry list
		long[] list = getLogicalDriveList(-1);
		
		byte[] data = new byte[256];
		byte[][] EICmds;
		byte[][] ResultEICmds;

		if(isSupportBatchEICmd()) {

			EICmds = new byte[list.length][];
			for ( int i=0 ; i< EICmds.length ; i++) {
				EICmds[i] = cmd.getLogicalDrive347(list[i]);
			}
			ResultEICmds = this.executeBatchEICmd(EICmds);
			
			for ( int i=0 ; i<ResultEICmds.length ; i++ ) {
				try {
					// Each batch result carries its own status. An entry with an error status is
					// skipped and the others are still parsed.
					chkStatus(ResultEICmds[i]);
				} catch (EIException e) {
					 continue;
				}
				EIObject logicaldrive = new LogicalDrive347(Tool.shiftByte(ResultEICmds[i],8), this);
				deletedLDs.add(logicaldrive);
			}
		}else {
			for (int i = 0; i < list.length; i++) {
				try {
					getLogicalDrive347(list[i], data);
				} 
				catch (EIException e) { 
					 continue;
				}
				EIObject logicaldrive = new LogicalDrive347(Tool.shiftByte(data,8), this);
				deletedLDs.add(logicaldrive);
			}
			
		}
		
		dataManager.addData(15,deletedLDs);
		initDeletedLdMember();
	}

	/**
	 *  initialize LD list and member in it	
	 */
	public synchronized void initAllLogicalDrives() throws AgentException,
			EIException {
		ArrayList logicalDrives = new ArrayList();

		// send message to get device entry list
		long[] list = getLogicalDriveList(0);
		
		byte[] data = new byte[256];
		byte[][] EICmds = new byte[list.length][];
		byte[][] ResultEICmds;
		
		if(isSupportBatchEICmd()) {
			if(support347FW) {
				//GET LD 347
				int cmdindex = 0;
				// Zero ids in the list are skipped and the commands are packed from index 0. The
				// per-command path below does not skip them.
				for ( int i=0 ; i< EICmds.length ; i++) {
					if(list[i]!=0){
						EICmds[cmdindex++] = cmd.getLogicalDrive347(list[i]);
						
					}
				}
			}else {
				int cmdindex = 0;
				for ( int i=0 ; i< EICmds.length ; i++) {
					if(list[i]!=0){
						EICmds[cmdindex++] = cmd.getLogicalDrive342(list[i]);
					}
					
				}
			}
			
			ResultEICmds = this.executeBatchEICmd(EICmds);
			
			for ( int i=0 ; i<ResultEICmds.length ; i++ ) {
				try {
					chkStatus(ResultEICmds[i]);
				} catch (EIException e) {
					 continue;
				}
				EIObject logicaldrive;
				if(support347FW) logicaldrive = new LogicalDrive347(Tool.shiftByte(ResultEICmds[i],8), this);
				else logicaldrive = new LogicalDrive342(Tool.shiftByte(ResultEICmds[i],8), this);
				
				// get partitionData
				try {
					// A partition read failure is logged and the LD is still stored without
					// partition data.
					updatePartitionData(logicaldrive, ((LogicalDrive)logicaldrive).getId());
				}catch (Exception ex) {
						ex.printStackTrace();
						Tool.printDebugMsg(ex);
				}
				logicalDrives.add(logicaldrive);
			}
		}
		else {
			for (int i = 0; i < list.length; i++) {
				try {
					if(support347FW) 
					{
						getLogicalDrive347(list[i], data);
					}else{
						getLogicalDrive342(list[i], data);
					}
				} catch (EIException e) {
					 continue;
				}
					EIObject logicaldrive;
					if(support347FW) logicaldrive = new LogicalDrive347(Tool.shiftByte(data,8), this);
					else logicaldrive = new LogicalDrive342(Tool.shiftByte(data,8), this);
					
					// get partitionData
				try {
					updatePartitionData(logicaldrive, ((LogicalDrive) logicaldrive).getId());
				}catch (Exception ex) {
						ex.printStackTrace();
						Tool.printDebugMsg(ex);
				}
				logicalDrives.add(logicaldrive);
			}
		}
		dataManager.addData(12,logicalDrives);
		// Also runs from initAllData. With no logical group host onlining support it returns at
		// once.
		initAllDeletedLDs();
	}

	/**
	 *  initialize LV list and member in it	
	 */
	public synchronized void initAllLogicalVolumes()throws AgentException,EIException {
		ArrayList logicalVolumes = new ArrayList();

		long[] list = getLogicalVolumeList();
		EIObject lv;
		byte[][] EICmds = new byte[list.length][];
		byte[][] ResultEICmds;
		
		if(isSupportBatchEICmd()) {
			if (!support349FW)
			{
				for (int i=0; i<EICmds.length; i++) {
					
					EICmds[i] = cmd.getLogicalVolume(list[i]);
				}	
			}
			else { 
				for (int i=0 ; i<EICmds.length; i++)
					EICmds[i] = cmd.getLogicalDrive347(list[i]);
			}
			
			ResultEICmds = this.executeBatchEICmd(EICmds);
			
			for ( int i=0 ; i<ResultEICmds.length ; i++ ) {
				try {
					chkStatus(ResultEICmds[i]);
				} catch (EIException e) {
					 continue;
				}
				
				if (! support349FW)
					lv = new LogicalVolume347(Tool.shiftByte(ResultEICmds[i],8), this);
				else  {
					lv = new LogicalVolume349(Tool.shiftByte(ResultEICmds[i],8), this);
					// Bit 0x80 of byte 3 marks a logical volume. An LD entry here throws and
					// aborts the whole load, unlike a failed status, which only skips that entry.
					if ((Tool.getInt(lv.source,3,1) & 0x80) != 0x80) // check if LV
						throw new EIException(98,"Get Logical Volume 349, the return entry is LD !");
				}				
				try {
					updatePartitionData(lv, ((LogicalVolume)lv).getId());					
				} catch (Exception ex) {
					ex.printStackTrace();
					Tool.printDebugMsg(ex);
				}
				logicalVolumes.add(lv);
			}
		}
		else {
		
		for (int i = 0; i < list.length; i++) {
			byte[] data = null;
			try {
			if (! support349FW)
			{
				// The buffer size differs by layout: 108 bytes for the LV command, 132 bytes for
				// the LD 347 command.
				data = new byte[108];
				getLogicalVolume(list[i], data);
			}
			else {
				data = new byte[132];
				getLogicalDrive347(list[i], data);
			}
			} catch (EIException e) {
				 continue;
			}
					if (! support349FW)
						lv = new LogicalVolume347(Tool.shiftByte(data,8), this);
					else  {
						lv = new LogicalVolume349(Tool.shiftByte(data,8), this);
						// Same LV check as the batch path. An LD entry aborts the load.
						if ((Tool.getInt(lv.source,3,1) & 0x80) != 0x80) // check if LV
							throw new EIException(98,"Get Logical Volume 349, the return entry is LD !");
					}
			
					try {					
						updatePartitionData(lv, ((LogicalVolume)lv).getId());
					} catch (Exception ex) {
						ex.printStackTrace();
						Tool.printDebugMsg(ex);
					}
						logicalVolumes.add(lv);
			}	
		}
		dataManager.addData(13,logicalVolumes);
	}
	 

	/**
	 * Get the disk reserve space structure as raw output data.
	 */
	public synchronized byte[] getDiskReserveSpaceValueList(int chlLogicalNumber,int scsiId, int scsiLun) throws AgentException, EIException {
		
		byte[] outputData = new byte[512];
		byte[] dataBlock = {(byte) 0x12, 0, 0, 0};
		agent.ndPassThrough(cmd.setDisk(chlLogicalNumber,scsiId, scsiLun, dataBlock),
								outputData, deviceID);
		// chkStatus throws on an error status. The returned buffer still includes the 8 byte
		// header.
		chkStatus(outputData);
		return outputData;
	}

	/**
	 *  set statistics for device/sub system
	 */
	public synchronized void setStatistics(boolean enable) throws AgentException,
			EIException {
		// Bit 0x80 enables statistics, so enabling sends 0xC2 and disabling sends 0x42.
		int mode = 0x42;
		if (enable)
			mode |= 0x80;

		setResetStatistics(0,mode);
	}
	/**
	 *  set statistics for device, primary or secondary
	 */
	public synchronized void setStatistics(boolean enable,byte PrimaryorSecondary) throws AgentException,
			EIException {
		int mode = 0x42;
		if (enable)
			mode |= 0x80;

		setResetStatistics(0,mode,PrimaryorSecondary);
	}
	
	/**
	 * 	get read/write count statistics page of host or drive side
	 */
	public synchronized HostDriveStatisticsPage_RWCount getHostDriveStatisticPages_RWCount(boolean isHost) throws AgentException, EIException{
		byte[] outputData = new byte[276];

		byte[] parameterTargetQualifier = new byte[8];
		byte pageNum;
		byte[] dataQualifier;

		// Host statistics use page 2 and drive statistics page 3. The two halves of the target
		// qualifier are swapped between them.
		if (isHost) {
			pageNum = 2;
			parameterTargetQualifier = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
					                      (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
			dataQualifier = new byte[]{(byte) 0xE0, (byte) 0x01, (byte) 0x00, (byte) 0x00,
					               (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
		}
		else {
			pageNum = 3;
			parameterTargetQualifier = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
										  (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
			dataQualifier = new byte[]{(byte) 0xF0, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
									(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
		}

		getStatistics(pageNum,(byte)8, (byte)1,
				parameterTargetQualifier, dataQualifier, outputData);

		// The statistics reply has a 20 byte header, which is dropped before parsing.
		HostDriveStatisticsPage_RWCount count = new HostDriveStatisticsPage_RWCount(Tool.shiftByte(outputData, 20), isHost);
		return count;
	}
}
