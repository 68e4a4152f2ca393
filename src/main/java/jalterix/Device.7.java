package jalterix;
import jalterix.data.DataManager;
import jalterix.data.HostDriveStatisticsPage_RWCount;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.PAGE31;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.Iterator;
import tool.Tool;

/**
 * Every command method is synchronized on this Device, so only one request and reply exchange runs
 * at a time per instance. Each call allocates its own reply buffer, sized for that command.
 */
public class Device implements Cloneable {
	Agent agent;
	CreateEICmd cmd;
	public int deviceID;
	public DataManager dataManager = new DataManager();
	public boolean support348FW = false;

	/**
	 * 取得Statistics Data(Page2,3)
	 */
	public synchronized HostDriveStatisticsPage_RWCount getHostDriveStatisticPages_RWCount(boolean isHost,
			boolean toPrimary) throws AgentException, EIException
	 {
		byte[] outputData = new byte[276];
		int pageNum;
		byte[] dataQualifier;
		byte[] parameterTargetQualifier = new byte[8];
		// Host statistics use page 2 with the first four qualifier bytes set to 0xFF. Drive
		// statistics use page 3 with the last four set.
		if (isHost) {
			pageNum = 0x02;
			parameterTargetQualifier = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00,
					0x00, 0x00 };
			dataQualifier = new byte[] { (byte) 0xe0, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		} else {
			pageNum = 0x03;
			parameterTargetQualifier = new byte[] { 0x00, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff,
					(byte) 0xff };
			dataQualifier = new byte[] { (byte) 0xf0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		}
		// The only difference between the primary and the other controller is the final argument,
		// 0x00 versus 0x02.
		if (toPrimary) {
			getStatistics(pageNum, 8, 1, parameterTargetQualifier, dataQualifier, outputData, (byte) 0x00);
		} else {
			getStatistics(pageNum, 8, 1, parameterTargetQualifier, dataQualifier, outputData, (byte) 0x02);
		}
		// The page object is built from the reply after its first 20 bytes, out of a 276-byte
		// buffer.
		HostDriveStatisticsPage_RWCount TMP = new HostDriveStatisticsPage_RWCount(Tool.shiftByte(outputData, 20),
				isHost);
		return TMP;
	}

	public synchronized int getDirtyCacheBlock() throws AgentException, EIException {
		byte[] outputData = new byte[32];
		this.getControllerConfiguration(0x03, 1, outputData);
		// The page is parsed from the reply after its first 12 bytes. The object also receives
		// this Device.
		PAGE31 DT = new PAGE31(Tool.shiftByte(outputData, 12), this);
		int rc = DT.getDirtyCacheBlock();
		return rc;
	}

// ///// -- Logicaldrive Operation

	public synchronized long[] getLogicalVolumeList() throws AgentException, EIException {
		byte[] outputData = new byte[1024];
		agent.ndPassThrough(cmd.getLogicalVolumeList(), outputData, deviceID);
		chkStatus(outputData);
		// The count is a single byte. The ids follow as 4-byte values from 0x0c, so count 3 reads
		// them at 0x0c, 0x10 and 0x14.
		int count = Tool.getInt(outputData, 0x08, 1);
		long[] lv_id = new long[count];
		for (int i = 0; i < count; i++) {
			lv_id[i] = Tool.getLong(outputData, 0x0c + i * 4, 4);
		}
		return lv_id;
	}

	/**
	 * 取得LogicalVolume所有info
	 */
	public synchronized void getLogicalVolume(long logicalVolumeId, byte[] outputData)
			throws AgentException, EIException {
			
		// Id 0 is rejected with EIException 98 before any command is sent.
		if (logicalVolumeId == 0x00) throw new EIException(98);
		
		agent.ndPassThrough(cmd.getLogicalVolume(logicalVolumeId), outputData, deviceID);
		chkStatus(outputData);

	}

	/**
	 * Fn 設定Logical Device Name
	 * 
	 * @param ld_lv
	 *            LogicalDrive/LogicalVolume
	 */
	public synchronized void setLogicalDriveName(Object ld_lv, String logicalDriveName) throws AgentException,
			EIException {
		boolean isLd = false;
		int maxLen = -1;
		if (ld_lv instanceof LogicalDrive) {
			maxLen = ((LogicalDrive) ld_lv).getIntValue("LogicalDriveNameMaximumLength");
			isLd = true;
		} else
			maxLen = ((LogicalVolume) ld_lv).getIntValue("LogicalDriveNameMaximumLength");
		// A name exactly maxLen characters long is accepted. Only longer names are rejected, and
		// that happens before anything is sent.
		if (logicalDriveName.length() > maxLen) throw new AgentException(51, "Size of LogicalDrive Name has exceeds "+ maxLen +" characters.");
		// The block is a 12-byte header (three 4-byte fields) followed by the name. A 5-character
		// name gives a 17-byte block.
		byte[] dataBlock = new byte[12+logicalDriveName.length()]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		
		Tool.setValue(dataBlock,0x08,0,4);
		Tool.setValue(dataBlock,0x0,4,4);
		Tool.setValue(dataBlock,logicalDriveName.length(),8,4);
		Tool.setValue(dataBlock,logicalDriveName.getBytes(),12,logicalDriveName.length());
		// support348FW selects argument 2 instead of 1 in every setLogicalDrive call in this
		// class.
		agent.ndPassThrough(cmd.setLogicalDrive(0, support348FW ? 2 : 1 , 
						isLd ? 
								((LogicalDrive) ld_lv).getLogicalDriveID():
								((LogicalVolume) ld_lv).getId(),
						dataBlock),
						outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * Fn: 設定Logical Drive Write Policy
	 */
	public synchronized void setLogicalDriveWritePolicy(Object ld_lv, int writePolicy) throws AgentException,
			EIException {
		boolean isLd = false;
		if (ld_lv instanceof LogicalDrive)
			isLd = true;
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		
		if (!support348FW) {
			Tool.setValue(dataBlock,0x04,0,4);
			Tool.setValue(dataBlock,0x8020,4,4);
			// Older firmware takes the policy shifted left by 5, so writePolicy 1 is sent as 0x20.
			// On 348 firmware the value is sent unshifted.
			Tool.setValue(dataBlock,writePolicy << 5,8,4);		
		}else {
			Tool.setValue(dataBlock,0x0B,0,4);
			Tool.setValue(dataBlock,0x03,4,4);
			Tool.setValue(dataBlock,writePolicy,8,4);
		}
		agent.ndPassThrough(
				cmd.setLogicalDrive(0, support348FW ? 2 : 1,
						isLd ? 
								((LogicalDrive) ld_lv).getLogicalDriveID():
								((LogicalVolume) ld_lv).getId(),						dataBlock),
						outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * Fn: LogicalDrive Undelete
	 * 
	 * @return LogicalDriveStatus / LogicalDrive State
	 */
	public synchronized int undeleteLogicalDrive(LogicalDrive ld) throws AgentException, EIException {
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		
		Tool.setValue(dataBlock,0x11,0,4);
		Tool.setValue(dataBlock,0x04,4,4);
		Tool.setValue(dataBlock,0x00,8,4);
		agent.ndPassThrough(cmd.setLogicalDrive(0, support348FW ? 2 : 1 , ld.getId(), dataBlock), outputData,
				deviceID);
		// The cache under key 0xf is updated without chkStatus. The caller receives the two-byte
		// state at offset 4 and must judge the outcome from it.
		dataManager.getEIObjects(0xf).remove(ld);
		return Tool.getInt(outputData, 4, 2);
	}

	/**
	 * LogicalDrive SetOffline
	 * 
	 * @return LogicalDriveStatus / LogicalDrive State
	 */
	public synchronized int setLogicalDriveOffline(int id) throws AgentException, EIException {
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		Tool.setValue(dataBlock,0x11,0,4);
		Tool.setValue(dataBlock,0x02,4,4);
		Tool.setValue(dataBlock,0x02,8,4);
		agent.ndPassThrough(cmd.setLogicalDrive(0, support348FW ? 2 : 1 , id, dataBlock), outputData, deviceID);
		// No chkStatus here: the two-byte state at offset 4 is returned for the caller to judge.
		return Tool.getInt(outputData, 4, 2);
	}

	/**
	 * LogicalDrive SetOnline
	 * 
	 * @return LogicalDriveStatus / LogicalDrive State
	 */
	public synchronized int setLogicalDriveOnline(int id) throws AgentException, EIException {
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
	
		Tool.setValue(dataBlock,0x0011,0,4);
		Tool.setValue(dataBlock,0x0003,4,4);
		Tool.setValue(dataBlock,0x0000,8,4);
	
		agent.ndPassThrough(cmd.setLogicalDrive(0, support348FW ? 2 : 1 , id, dataBlock), outputData, deviceID);
		return Tool.getInt(outputData, 4, 2);
	}

	/**
	 * LogicalDrive Clear State
	 * 
	 * @return LogicalDriveStatus / LogicalDrive State
	 */
	public synchronized int clearLogicalDriveState(int id) throws AgentException, EIException {
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		Tool.setValue(dataBlock,0x11,0,4);
		Tool.setValue(dataBlock,0x03,4,4);
		Tool.setValue(dataBlock,0x03,8,4);
		agent.ndPassThrough(cmd.setLogicalDrive(0, support348FW ? 2 : 1 , id, dataBlock), outputData, deviceID);
		return Tool.getInt(outputData, 4, 2);
	}

	/**
	 * 刪除Logical Drive
	 */
	public synchronized void deleteLogicalDrive(LogicalDrive LD) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.deleteLogicalDrive(LD.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
		
		// DataManagerProcess
		Iterator ite = dataManager.getEIObjects(0xc).iterator();
		while (ite.hasNext()){
			LogicalDrive tmpRealLD = (LogicalDrive) ite.next();
			if (tmpRealLD.getId() == LD.getId()){
				ite.remove();
				break;
			}
			
		}

	}

	public synchronized void deleteLogicalDrive(int LDID) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.deleteLogicalDrive(LDID), outputData, deviceID);
		chkStatus(outputData);
		
		// DataManagerProcess
		Iterator ite = dataManager.getEIObjects(0xc).iterator();
		while (ite.hasNext()){
			LogicalDrive tmpRealLD = (LogicalDrive) ite.next();
			if (tmpRealLD.getId() == LDID){
				ite.remove();
				break;
			}
		}
	}

	/**
	 * 中斷/取消在進行中的Logical Drive
	 */
	public synchronized void abortLogicalDrive(LogicalDrive LD) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.abortLogicalDrive(LD.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
		// DataManagerProcess
		dataManager.getEIObjects(0xc).remove(LD);
	}

	/**
	 * Fn: Shutdown Logical Drive
	 */
	public synchronized void shutdownLogicalDrive(int logicalDriveId) throws AgentException, EIException {
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		
		Tool.setValue(dataBlock,0x05,0,4);
		Tool.setValue(dataBlock,0x80,4,4);
		Tool.setValue(dataBlock,0x80,8,4);
		agent
				.ndPassThrough(cmd.shutdownLogicalDrive(logicalDriveId, dataBlock), outputData,
						deviceID);
		chkStatus(outputData);
	}

	public synchronized void setDiskMediaScanAbort(int logicalDriveId) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.deleteLogicalDrive(logicalDriveId), outputData, deviceID);
		chkStatus(outputData);
	}



	/**
	 * 指定LogicaDrive/logicalVolume之Assign Controller
	 * 
	 * 
	 * 
	 * @param ld_lv
	 *            LogicalDrive/LogicalVolume
	 * @param assign
	 *            0:Primary 1:Secondary
	 */
	public synchronized void setLogicalDriveAssignController(Object ld_lv, int assign) throws AgentException, EIException {
		boolean isLd = false;
		if (ld_lv instanceof LogicalDrive) isLd = true;
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		if (!support348FW) {
			Tool.setValue(dataBlock,0x04,0,4);
			Tool.setValue(dataBlock,0x0080,4,4);
			// On older firmware assign goes to bit 7: 0 stays 0 and 1 becomes 0x80, matching the
			// 0x0080 written at offset 4.
			Tool.setValue(dataBlock,assign << 7,8,4);
		}else {
			Tool.setValue(dataBlock,0x0B,0,4);
			Tool.setValue(dataBlock,0x0C,4,4);
			// On 348 firmware the field holds 8 for assign 0 and 12 for any other value, not the
			// shifted form used above.
			Tool.setValue(dataBlock, (assign == 0 ) ? 8 : 12,8,4);
		}
		agent
			.ndPassThrough(
				cmd.setLogicalDrive(0, support348FW ? 2 : 1,
						isLd ? 
								((LogicalDrive) ld_lv).getLogicalDriveID():
								((LogicalVolume) ld_lv).getId(),
						dataBlock),
				outputData, deviceID);
		chkStatus(outputData);
		
	}

	/**
	 * Fn: 設定Logical Drive 之Expand
	 * 
	 * @param expand
	 *            new size, shifted left by 11 before it is sent
	 */
	public synchronized void setLogicalDriveExpand(LogicalDrive ld, long expand,
			boolean online) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		int id = -1;
		long size = -1;
		id = ld.getId();
		// The size sent is expand * 2048, for example expand 3 becomes 6144. A long is used so the
		// shift does not wrap at 32 bits.
		size = (expand << 11);
		agent.ndPassThrough(cmd.expandLogicalDrive(true, id, size, online),
				outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * Fn: 設定Logical Drive 之Expand Abort
	 * 
	 */
	public synchronized void setLogicalDriveExpandAbort(Object ld_lv) throws AgentException, EIException {
		boolean isLd = false;
		if (ld_lv instanceof LogicalDrive)
			isLd = true;
		byte[] outputData = new byte[8];
		agent.ndPassThrough(
				cmd.LogicalDriveExpandAbort(isLd ? 
						((LogicalDrive) ld_lv).getLogicalDriveID():
						((LogicalVolume) ld_lv).getId()),
						outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized int getLogicalDriveExpandCompletedStatus(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()),
				outputData, deviceID);
		// A state value of 1 returns -1 before chkStatus runs, so callers polling progress get -1
		// instead of an exception while the drive is not ready.
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);
		int offset = 8;
		// Bit 0x01 of byte 7 inserts an 8-byte block first, moving total from offset 8 to 16 and
		// completed from 12 to 20.
		if ((Tool.getInt(outputData, 7, 1) & 0x01) > 0)
			offset += 8; // Task Flags有Initialize flag
		int total = Tool.getInt(outputData, offset, 4);
		// A zero total is replaced by 1. Float division by zero would give Infinity, and the int
		// cast would turn that into Integer.MAX_VALUE instead of a percentage.
		total = total == 0 ? 1 : total;
		int completed = Tool.getInt(outputData, offset + 4, 4);
		// Worked example: completed 250 and total 1000 give floor(100 * 0.25) = 25. The float
		// division keeps the fraction, so 999 of 1000 yields 99 rather than 0.
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;
	}

	/**
	 * 將指定的設備加入LogicalDrive中
	 */
	public synchronized void setLogicalDriveAddDisks(LogicalDrive ld, ArrayList disks) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveAddDisks(ld.getLogicalDriveID(), disks), outputData, 
				deviceID);
		// The reply is dumped in hex before the status check, so it is printed even when chkStatus
		// then throws.
		Tool.printHexBytes(outputData,"setLogicalDriveAddDisks o");
		chkStatus(outputData);
	}

	/**
	 * 設定Logical Volume Migrate
	 */
	public synchronized void setLogicalVolumeMigrate(LogicalVolume lv, int variation, int raidNLevel, ArrayList LDs) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd
				.LogicalVolumeMigrate(lv.getId(), lv.getStripeIndex(), lv
						.getLvRaidLev(), variation, raidNLevel, lv.getSize(), LDs),
						outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 設定LogicalDrive Migrate continue
	 */
	public synchronized void setLogicalDriveMigrateConti(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRebuildMigrateConti(ld
				.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 設定Logical Drive Migrate
	 */
	public synchronized void setLogicalDriveMigrate(LogicalDrive ld, int stripIdx, int raidLev, int variation, int raidNLevel, long drvSize, ArrayList disks) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd
				.LogicalDriveMigrate(ld.getLogicalDriveID(), stripIdx, raidLev,
						variation, raidNLevel, drvSize, disks), outputData,
				deviceID);
		chkStatus(outputData);
	}

	public synchronized int getLogicalDriveAddDisksCompletedStatus(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()),
				outputData, deviceID);
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);
		int offset = 8;
		// Bit 0x01 of byte 7 adds one 8-byte block and bit 0x02 adds another. With both set, total
		// sits at bytes 24..27 and completed at 28..31, which exactly fills the 32-byte reply.
		if ((Tool.getInt(outputData, 7, 1) & 0x01) > 0)
			offset = offset + 8; // Task Flags有Initialize flag
		if ((Tool.getInt(outputData, 7, 1) & 0x02) > 0)
			offset = offset + 8; // Task Flags有Regenerate Parity flag
		int total = Tool.getInt(outputData, offset, 4);
		// The same guard appears in the other progress readers below. With two flags set, the
		// offsets used here reach byte 31 of the 32-byte reply.
		total = total == 0 ? 1 : total; // 如果Reserved Data欄位裡的值錯誤會造成無限大的錯誤,且無法經Exception抓到
		int completed = Tool.getInt(outputData, offset + 4, 4);
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;

	}

	public synchronized int getLogicalVolumeAddLDCompletedStatus(LogicalVolume lv) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(lv.getId()),
				outputData, deviceID);
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);
		int offset = 8;
		if ((Tool.getInt(outputData, 7, 1) & 0x01) > 0) offset = offset + 8; // Task Flags有Initialize flag
		if ((Tool.getInt(outputData, 7, 1) & 0x02) > 0)	offset = offset + 8; // Task Flags有Regenerate Parity flag
		int total = Tool.getInt(outputData, offset, 4);
		total = total == 0 ? 1 : total; // 如果Reserved Data欄位裡的值錯誤會造成無限大的錯誤,且無法經Exception抓到
		int completed = Tool.getInt(outputData, offset + 4, 4);
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;

	}

	public synchronized int getLogicalDriveInitializationCompletedStatus(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()),
				outputData, deviceID);
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);
		int offset = 8;
		if ((Tool.getInt(outputData, 7, 1) & 0x01) > 0)
			offset += 8; // Task Flags有Initialize flag
		int total = Tool.getInt(outputData, offset, 4);
		total = total == 0 ? 1 : total;
		int completed = Tool.getInt(outputData, offset + 4, 4);
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;

	}

	/**
	 * 取得LogicalVolume Initialization Completed Status
	 */
	public synchronized int getLogicalVolumeInitializationCompletedStatus(LogicalVolume lv) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(lv.getId()),
				outputData, deviceID);
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);
		int offset = 8;
		if ((Tool.getInt(outputData, 7, 1) & 0x01) > 0)
			offset += 8; // Task Flags有Initialize flag
		int total = Tool.getInt(outputData, offset, 4);
		total = total == 0 ? 1 : total;
		int completed = Tool.getInt(outputData, offset + 4, 4);
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;
	}

	/**
	 * 設定Logical Drive Regenerate Parity
	 */
	public synchronized void setLogicalDriveRegenerateParity(LogicalDrive ld, int flag) throws AgentException, EIException {
		boolean isLd = false;
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParity(true, ld.getLogicalDriveID(),flag),
				outputData, deviceID);
		chkStatus(outputData);
	}
	public synchronized void setLogicalVolumeRegenerateParity(LogicalVolume lv, int flag) throws AgentException, EIException {
		boolean isLd = false;
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParity(false, lv.getId(),flag),
				outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 設定Logical Drive Regenerate Parity Abort
	 */
	public synchronized void setLogicalDriveRegenerateParityAbort(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParityAbort(ld
				.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
	}
	public synchronized void setLogicalVolumeRegenerateParityAbort(LogicalVolume lv) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParityAbort(
				lv.getId()), outputData, deviceID);
		chkStatus(outputData);
	}
	/**
	 * 設定Logical Drive Rebuild
	 * 
	 * 
	 * @param ld_lv
	 *            LogicalDrive/ LogicalVolume
	 */
	public synchronized void setLogicalDriveRebuild(Object ld_lv) throws AgentException, EIException {
		boolean isLd = false;
		if (ld_lv instanceof LogicalDrive)
			isLd = true;
		byte[] outputData = new byte[8];
		// A LogicalDrive contributes getLogicalDriveID, while any other object is cast to
		// LogicalVolume and contributes getId.
		agent.ndPassThrough(cmd.LogicalDriveRebuild(isLd ? ((LogicalDrive) ld_lv)
				.getLogicalDriveID() : ((LogicalVolume) ld_lv).getId()),
				outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 設定Logical Drive Rebuild Abort
	 * 
	 * 
	 * @param ld_lv
	 *            LogicalDrive/ LogicalVolume
	 */
	public synchronized void setLogicalDriveRebuildAbort(Object ld_lv) throws AgentException, EIException {
		boolean isLd = false;
		if (ld_lv instanceof LogicalDrive)
			isLd = true;
		byte[] outputData = new byte[8];
		// The same command builder as setLogicalDriveRegenerateParityAbort is used, with either a
		// drive id or a volume id.
		agent.ndPassThrough(cmd
				.LogicalDriveRegenerateParityAbort(isLd ? ((LogicalDrive) ld_lv)
						.getLogicalDriveID()
						: ((LogicalVolume) ld_lv).getId()), outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 設定Logical Drive Rebuild/Migrate Continue status
	 * 
	 * 
	 * @param ld_lv
	 *            LogicalDrive/ LogicalVolume
	 */
	public synchronized void setRebuildAddConti(Object ld_lv) throws AgentException, EIException {
		boolean isLd = false;
		if (ld_lv instanceof LogicalDrive)
			isLd = true;
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd
				.LogicalDriveRebuildAddConti(isLd ? ((LogicalDrive) ld_lv)
						.getLogicalDriveID() : ((LogicalVolume) ld_lv).getId()),
				outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 設定Logical Drive Rebuild/Migrate Continue status
	 */
	public synchronized void setRebuildMigrationConti(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent
				.ndPassThrough(cmd.LogicalDriveRebuildAddConti(ld
						.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 取得LD Regenerate Parity Complete Status
	 */
	public synchronized int getLogicalDriveRegenerateParityCompletedStatus(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()),
				outputData, deviceID);
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);

		// This reply has no optional blocks, so total and completed are always read at the fixed
		// offsets 8 and 12 whatever byte 7 holds.
		int total = Tool.getInt(outputData, 8, 4);
		total = total == 0 ? 1 : total;
		int completed = Tool.getInt(outputData, 12, 4);
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;

	}

	/**
	 * 取得LV Regenerate Parity Complete Status
	 */
	public synchronized int getLogicalVolumeRegenerateParityCompletedStatus(LogicalVolume lv) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(lv.getId()),
				outputData, deviceID);
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);

		int total = Tool.getInt(outputData, 8, 4);
		total = total == 0 ? 1 : total;
		int completed = Tool.getInt(outputData, 12, 4);
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;

	}

}
