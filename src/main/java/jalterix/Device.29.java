package jalterix;

import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.dataService.SAS;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.message.CreateEICmd;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import tool.Tool;

public class Device implements Cloneable {
	// Agent instance used to launch AGENT command
	Agent agent;
	CreateEICmd cmd;
	public int deviceID;
	
	public DataManager dataManager = new DataManager();

	/**
	 * Adds ports to the trunk group phyChNumsOri; fails unless the group has at least two ports
	 * and at least one port to add is not already in it.
	 */
	public synchronized boolean expandTrunkGroup(int[] phyChNumsOri, int[] phyChNumsToAdd) {
		if (phyChNumsOri == null || phyChNumsOri.length < 2 || phyChNumsToAdd == null) {
			return false;
		}
		
		/** check if we can expand */
		if (isSubset(phyChNumsOri, phyChNumsToAdd)) {
			return false;
		}
		
		//mPhyChNum is the master channel number
		int mPhyChNum = phyChNumsOri[0];
		// The master is the lowest physical channel number in the group, wherever it sits in the
		// array.
		for (int i = 0; i < phyChNumsOri.length; i++) {
			if (phyChNumsOri[i] < mPhyChNum) {
				mPhyChNum = phyChNumsOri[i];
			}
		}
		if (mPhyChNum < 0) {
			return false;
		}
		
		Channel[] chls = getNetworkChannel();
		Channel mCh = null;
		for (int i = 0; i < chls.length; i++) {
			if (chls[i].getPhysicalChannelNumber() == mPhyChNum) {
				mCh = chls[i];
				break;
			}
		}
		if (mCh == null) {
			return false;
		}
		
		//if the master port is mapped, only ports below it may be added
		if (mCh.isMapped()) {
			for (int i = 0; i < phyChNumsToAdd.length; i++) {
				if (phyChNumsToAdd[i] > mPhyChNum) {
					return false;
				}
			}
		}
		
		int majVer = 0;
		int minVer = 4;
		//the data block for querying network channel's IPv6 related settings
		ArrayList<Object> mech = new ArrayList<Object>();
		byte[][] IPv6En = mCh.getV6IPEntry(mech);
		byte[] dyIPv6En = IPv6En[0];
		byte[] stIPv6En = IPv6En[1];
		int[] chType = mCh.getV6ChannelType();
		int ipv4Type = chType[0];
		int ipv6Type = chType[1];
		boolean reset = false;
		byte[] outputData;
		try {
			String[] ips = mCh.getIPStringArray(stIPv6En);
			String[] masks = mCh.getIPMaskStringArray(stIPv6En);
			String[] gates = mCh.getIPGateStringArray(stIPv6En);
			String mIp = null;
			String mMask = null;
			String mGate = null;
			String mIpR = null;
			String mMaskR = null;
			String mGateR = null;
			String mV6Ip = null;
			String mV6Mask = null;
			String mV6Gate = null;
			String mV6IpR = null;
			String mV6MaskR = null;
			String mV6GateR = null;	
			String emptyV4 = "0.0.0.0";
			String emptyV6 = "0::0";
			String emptyPrefix = "64";

			outputData = new byte[12];
			
			int mMCSGroupId = -1;
			int[] mHostIdListPr = null;
			int[] mHostIdListSl = null;
			
			//take the MCS group and SCSI ids from the host channel with the same physical channel number
			{
				ArrayList<Channel> chs = dataManager.getEIObjects(10);
				Channel cHost = null;
				Iterator i = chs.iterator();
				while (i.hasNext()) {
					cHost = (Channel)i.next();
					if (cHost.isNetHost() && cHost.getPhysicalChannelNumber() == mPhyChNum) {
						mMCSGroupId = cHost.getIscsiGroupIdx();
						mHostIdListPr = cHost.getHostIdList(true);
						mHostIdListSl = cHost.getHostIdList(false);
						break;
					}
				}
			}
			
			// Fails before any port is changed when no host channel has the master's physical
			// number.
			if (mMCSGroupId == -1) {
				return false;
			}
			
			// Index 0 holds the IPv4 values and index 1 the IPv6 values; 2 and 3 hold the
			// redundant copies.
			mIp = ips[0]==""?null:ips[0];
			mMask = masks[0]==""?null:masks[0];
			mGate = gates[0]==""?null:gates[0];
			
			mV6Ip = ips[1]==""?null:ips[1];
			mV6Mask = masks[1]==""?null:masks[1];
			mV6Gate = gates[1]==""?null:gates[1];		

			if (supportRedundantIP()) {
				if (mIp != null || mMask != null || mGate != null) {
					mIpR = ips[2]==""?emptyV4:ips[2];
					mMaskR = masks[2]==""?emptyV4:masks[2];
					mGateR = gates[2]==""?emptyV4:gates[2];	
				}

				if (mV6Ip != null || mV6Mask != null || mV6Gate != null) {
					mV6IpR = ips[3]==""?emptyV6:ips[3];
					mV6MaskR = masks[3]==""?emptyPrefix:masks[3];
					mV6GateR = gates[3]==""?emptyV6:gates[3];
				}
			}
			
			// Type 0 copies the master's own addresses to each added port; any other type makes
			// them trunk members.
			if (ipv4Type == 0) {
				for (int i = 0; i < phyChNumsToAdd.length; i++) {
					setNetworkChannel(mIp, mMask, mGate, mV6Ip, mV6Mask, mV6Gate,
							mIpR, mMaskR, mGateR, mV6IpR, mV6MaskR, mV6GateR, phyChNumsToAdd[i], ipv4Type, ipv6Type);	
					
					try {
						// With mask 0xe0 the group id sits in bits 5 to 7, so group 3 is sent as
						// 0x60 and only ids 0 to 7 fit.
						setChannelIscsiGroup(phyChNumsToAdd[i], 3, 0xe0, mMCSGroupId<<5);
					} catch (EIException e) {
						Tool.printDebugMsg (e);
						// On status 0 with additional status 1, the master's primary and secondary
						// SCSI ids are written to the port instead of failing.
						if (e.status == 0 && e.addStatus == 1) {
							reset = true;
							setChannelScsiIds(phyChNumsToAdd[i], mHostIdListPr, mHostIdListSl);
						} else {
							return false;
						}
					}
				}
				return true;
			}
			
			//trunking
			String id = mCh.getTrunkGroupId(stIPv6En);
			if (id == null) {
				return false;
			}
			
			for (int i = 0; i < phyChNumsToAdd.length; i++) {
				String empty = "0.0.0.0";
				if (supportRedundantIP()) {
					setNetworkChannel(id, empty, empty, mV6Ip, mV6Mask, mV6Gate,
							id, empty, empty, mV6IpR, mV6MaskR, mV6GateR, phyChNumsToAdd[i], 0, ipv6Type);	
				} else {
					setNetworkChannel(id, empty, empty, mV6Ip, mV6Mask, mV6Gate,
							null, null, null,mV6IpR, mV6MaskR, mV6GateR, phyChNumsToAdd[i], 0, ipv6Type);	
				}
				
				try {
					setChannelIscsiGroup(phyChNumsToAdd[i], 3, 0xe0, mMCSGroupId<<5);
				} catch (EIException e) {
					Tool.printDebugMsg (e);
					if (e.status == 0 && e.addStatus == 1) {
						reset = true;
						setChannelScsiIds(phyChNumsToAdd[i], mHostIdListPr, mHostIdListSl);
					} else {
						return false;
					}
				}
			}
			return true;						
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * True when every value of tgt is in src; duplicates count once and an empty tgt gives true.
	 */
	public boolean isSubset(int[] src, int[] tgt) {
		HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
		for (int i = 0; i < src.length; i++) {
			map.put(new Integer(src[i]), new Boolean(true));
		}
		
		Boolean value = null;
		for (int i = 0; i < tgt.length; i++) {
			value = (Boolean)map.get(new Integer(tgt[i]));
			if (value == null) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the unused iSCSI group indexes in ascending order, from 0 up to the number of iSCSI
	 * channels minus one.
	 */
	public ArrayList<Integer> getAvailableMCSGroupid() {
		ArrayList<Integer> ret = new ArrayList<Integer>();
		boolean[] MCSids = new boolean[getISCSI_Channel().size()];
		for (int i = 0; i < MCSids.length; i++) {
			MCSids[i] = false;
		}
		
		ArrayList<Channel> chls = dataManager.getEIObjects(10);
		Iterator iterator = chls.iterator();
		Channel channel;
		while (iterator.hasNext()) {
			channel = (Channel)iterator.next();
			if (channel.isNetHost()) {
				// A host's group index must be below the iSCSI channel count or the array index
				// throws.
				MCSids[channel.getIscsiGroupIdx()] = true;
			}
		}
		
		for (int i = 0; i < MCSids.length; i++) {
			if (!MCSids[i]) {
				ret.add(new Integer(i));
			}
		}
		
		return ret;
	}
	
	/**
	 * Splits a trunk group back into single ports; the master must not be mapped.
	 */
	public synchronized boolean deleteTrunkGroup(int[] phyChNums) {
		
		if (phyChNums == null || phyChNums.length < 2) {
			return false;
		}
		
		//mPhyChNum is the master channel number
		int mPhyChNum = phyChNums[0];
		for (int i = 0; i < phyChNums.length; i++) {
			if (phyChNums[i] < mPhyChNum) {
				mPhyChNum = phyChNums[i];
			}
		}
		if (mPhyChNum < 0) {
			return false;
		}
		
		Channel[] chls = getNetworkChannel();
		Channel mCh = null;
		for (int i = 0; i < chls.length; i++) {
			if (chls[i].getPhysicalChannelNumber() == mPhyChNum) {
				mCh = chls[i];
				break;
			}
		}
		if (mCh == null) {
			return false;
		}
		
		//The master port can't be mapped
		if (mCh.isMapped()) {
			return false;
		}
		
		int majVer = 0;
		int minVer = 4;
		//the data block for querying network channel's IPv6 related settings
		ArrayList<Object> mech = new ArrayList<Object>();
		byte[][] IPv6En = mCh.getV6IPEntry(mech);
		byte[] dyIPv6En = IPv6En[0];
		byte[] stIPv6En = IPv6En[1];
		int[] chType = mCh.getV6ChannelType();
		int ipv4Type = chType[0];	
		int ipv6Type = chType[1];	
		boolean reset = false;
		byte[] outputData;

		//fail if no MCS group is available
		ArrayList<Integer> MCSids = getAvailableMCSGroupid();
		if (MCSids.size() == 0) {
			return false;
		}
		
		try {
			String[] ips = mCh.getIPStringArray(stIPv6En);
			String[] masks = mCh.getIPMaskStringArray(stIPv6En);
			String[] gates = mCh.getIPGateStringArray(stIPv6En);
			String mIp = null;
			String mMask = null;
			String mGate = null;
			String mIpR = null;
			String mMaskR = null;
			String mGateR = null;
			String mV6Ip = null;
			String mV6Mask = null;
			String mV6Gate = null;
			String mV6IpR = null;
			String mV6MaskR = null;
			String mV6GateR = null;
			String emptyV4 = "0.0.0.0";
			String emptyV6 = "0::0";
			String emptyPrefix = "64";
			outputData = new byte[12];
			
			boolean changeAll = false;
			// With enough free groups for every port the master also gets a new group; otherwise
			// it keeps its own.
			if (MCSids.size() >= phyChNums.length) {
				changeAll = true;
			}
			
			mIp = ips[0]==""?null:ips[0];
			mMask = masks[0]==""?null:masks[0];
			mGate = gates[0]==""?null:gates[0];
			
			mV6Ip = ips[1]==""?null:ips[1];
			mV6Mask = masks[1]==""?null:masks[1];
			mV6Gate = gates[1]==""?null:gates[1];		
			
			if (supportRedundantIP()) {
				if (mIp != null) {
					mIpR = ips[2]==""?emptyV4:ips[2];
					mMaskR = masks[2]==""?emptyV4:masks[2];
					mGateR = gates[2]==""?emptyV4:gates[2];	
				}

				if (mV6Ip != null) {
					mV6IpR = ips[3]==""?emptyV6:ips[3];
					mV6MaskR = masks[3]==""?emptyPrefix:masks[3];
					mV6GateR = gates[3]==""?emptyV6:gates[3];
				}
			}
			
			if (ipv4Type == 0) {
				for (int i = 0; i < phyChNums.length; i++) {
					if (phyChNums[i] != mPhyChNum) {
						// Non-master ports are cleared to all-null addresses and type 1.
						setNetworkChannel(null, null, null, null, null, null, null, null, null, null, null,
								null, phyChNums[i], 1, 1);
					}
					if (phyChNums[i] != mPhyChNum || changeAll) {
						try {
							// When the free groups run out, remove throws, the outer catch returns
							// false, and the ports already handled stay changed.
							int mId = MCSids.remove(0).intValue(); 
							setChannelIscsiGroup(phyChNums[i], 3, 0xe0, mId<<5);
						} catch (EIException e) {						
							if (e.status == 0 && e.addStatus == 1) {
								reset = true;
							} else {
								return false;
							}
						}
					}
				}
				return true;
			}
			
			for (int i = 0; i < phyChNums.length; i++) {
				if (phyChNums[i] != mPhyChNum) {
					//init
					setNetworkChannel(null, null, null, null,	null, null, null, null,	null, null, null, null, phyChNums[i], 1, 1);
				} else {
					// In a trunk the master keeps its IPv6 settings but its IPv4 settings are
					// cleared.
					setNetworkChannel(null, null, null, mV6Ip, mV6Mask, mV6Gate,
							null, null, null, mV6IpR, mV6MaskR, mV6GateR, phyChNums[i], 1, ipv6Type);					
				}
				
				if (phyChNums[i] != mPhyChNum || changeAll) {
					try {
						int mId = MCSids.remove(0).intValue(); 
						setChannelIscsiGroup(phyChNums[i], 3, 0xe0, mId<<5);
					} catch (EIException e) {						
						if (e.status == 0 && e.addStatus == 1) {
							reset = true;
						} else {
							return false;
						}
					}
				}
			}
			return true;						
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	public synchronized boolean shrinkTrunkGroup(int[] phyChNumsOri, int[] phyChNumsToRem) {
		
		// At least two ports must remain: from four ports, removing two is allowed, removing three
		// is not.
		if (phyChNumsOri == null || phyChNumsOri.length < 2 || phyChNumsToRem == null || (phyChNumsOri.length - phyChNumsToRem.length) < 2) {
			return false;
		}
		
		/** check if we can shrink */
		if (!isSubset(phyChNumsOri, phyChNumsToRem)) {
			return false;
		}
		
		//mPhyChNum is the master channel number
		int mPhyChNum = phyChNumsOri[0];
		for (int i = 0; i < phyChNumsOri.length; i++) {
			if (phyChNumsOri[i] < mPhyChNum) {
				mPhyChNum = phyChNumsOri[i];
			}
		}
		if (mPhyChNum < 0) {
			return false;
		}
		
		Channel[] chls = getNetworkChannel();
		Channel mCh = null;
		for (int i = 0; i < chls.length; i++) {
			if (chls[i].getPhysicalChannelNumber() == mPhyChNum) {
				mCh = chls[i];
				break;
			}
		}
		if (mCh == null) {
			return false;
		}
		
		int majVer = 0;
		int minVer = 4;
		int[] chType = mCh.getV6ChannelType();
		int ipv4Type = chType[0];	
		int ipv6Type = chType[1];
		boolean reset = false;
		byte[] outputData;
		
		//fail if no MCS group is available
		ArrayList<Integer> MCSids = getAvailableMCSGroupid();
		if (MCSids.size() == 0) {
			return false;
		}
		
		try {
			String mIp = null;
			String mMask = null;
			String mGate = null;
			String mIpR = null;
			String mMaskR = null;
			String mGateR = null;
			String mV6Ip = null;
			String mV6Mask = null;
			String mV6Gate = null;
			String mV6IpR = null;
			String mV6MaskR = null;
			String mV6GateR = null;
			outputData = new byte[12];
			
			for (int i = 0; i < phyChNumsToRem.length; i++) {
				// Each port removed must be a host-mode network channel that is not mapped; ports
				// earlier in the list are already changed when a later one fails.
				Channel ch = getChannelObjectByPhy(phyChNumsToRem[i], 1);
				if (ch == null) {
					return false;
				}
				if (ch.isMapped()) {
					return false;
				}
				
				setNetworkChannel(mIp, mMask, mGate, mV6Ip, mV6Mask, mV6Gate,
						mIpR, mMaskR, mGateR, mV6IpR, mV6MaskR, mV6GateR, phyChNumsToRem[i], 1, 1);
				
				try {
					int mId = MCSids.remove(0).intValue();
					setChannelIscsiGroup(phyChNumsToRem[i], 3, 0xe0, mId<<5);
				} catch (EIException e) {						
					if (e.status == 0 && e.addStatus == 1) {
						reset = true;
					} else {
						return false;
					}
				}
			}			
			return true;						
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the first free trunk group id as an address, or null when all 15 are in use.
	 */
	public synchronized String getAvailableTrunkGroupId() {
		String ret = null;
		
		boolean[] tgIdInUse = new boolean[15];			
		for (int i = 0; i < tgIdInUse.length; i++) {
			tgIdInUse[i] = false;
		}
		Channel[] chls = getNetworkChannel();
		for (int i = 0; i < chls.length; i++) {
			// Channels with logical number 0xff are not counted.
			if (chls[i].getLogicalChannelNumber() == 0xff) {
				continue;
			}
			
			ArrayList<Object> mech = new ArrayList<Object>();
			byte[] dyIPv6En = chls[i].getV6IPEntry(mech)[0];
			byte[] stIPv6En = chls[i].getV6IPEntry(mech)[1];
			int[] chType = chls[i].getV6ChannelType();
			int ipv4Type = chType[0];	
			try {
				String tgId = chls[i].getTrunkGroupId(stIPv6En);
				if (tgId != null) {
					//the group index is the high nibble of the last address byte
					byte i4rd = (byte)((InetAddress.getByName(tgId).getAddress()[3] & 0xff)>>4);
					// The shift yields 0 to 15; 15 is ignored, so only ids 0 to 14 are tracked.
					if (0 <= i4rd && i4rd <= 14) {
						tgIdInUse[(int)i4rd] = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		for (int j = 0; j < tgIdInUse.length; j++) {
			if (!tgIdInUse[j]) {
				ret = "255.255.255."+Integer.toString(j<<4|(0xf));
				break;
			}
		}
		
		return ret;
	}
	
	//index, mask, value
	public synchronized void setChannelIscsiGroup(int phyChNum, int index, int mask, int value) 
											throws AgentException, EIException {
		int maj = 0;
		int min = 2;
		byte[] cmdBlock;
		
		//set value
		byte[] dataBlock = new byte[12];
		byte[] outputData = new byte[8];
	    
		//set the request
	    Tool.setValue (dataBlock, index, 0, 4);
	    Tool.setValue (dataBlock, mask, 4, 4);
	    Tool.setValue (dataBlock, value, 8, 4);
		cmdBlock = cmd.setChannelData(phyChNum, 0, 
				maj, min, dataBlock);
		
		//throws AgentException
		agent.ndPassThrough(cmdBlock, outputData, deviceID);
	
		//check result
		int op = Tool.getInt (outputData, 2, 2);
		int status = Tool.getInt (outputData, 4, 2);
		int addstatus = Tool.getInt (outputData, 6, 2);
		// Status 0 with additional status 1 is thrown as EIException before chkStatus sees it;
		// callers treat it as a recoverable case.
		if (status == 0 && addstatus == 1)
			throw new EIException (status, addstatus, op);	    
	    
	    chkStatus(outputData);
	}

	public synchronized void setChannelScsiIds(int phyChNum, int[] pids, int[] sids) 
											throws AgentException, EIException {
		int maj = 1;
		int min = 1;
		byte[] cmdBlock;
		
		//set value
		byte[] dataBlock = new byte[12];
		byte[] outputData = new byte[12];
		
		int pidMap = 0;
		int sidMap = 0;
		
		//calculate pidMap
		int base = 0;
		for (int i = 0; pids != null && i < pids.length; i++) {
			// For a non-negative id the bit set is id mod 16: id 18 gives base 1 and bit 2, so ids
			// 2 and 18 share a bit.
			base = (int)Math.ceil(pids[i]/16);
			pidMap |= 1<<(pids[i]-base*16);
		}
		//calculate sidMap
		for (int i = 0; sids != null && i < sids.length; i++) {
			base = (int)Math.ceil(sids[i]/16);
			sidMap |= 1<<(sids[i]-base*16);
		}
	    
		//set the request
	    Tool.setValue (dataBlock, 4, 0, 4);
	    Tool.setValue (dataBlock, 0, 4, 4);
	    Tool.setValue (dataBlock, pidMap, 8, 2);
	    Tool.setValue (dataBlock, sidMap, 10, 2);
		cmdBlock = cmd.setChannelData(phyChNum, 0, 
				maj, min, dataBlock);
		
		//throws AgentException
		agent.ndPassThrough(cmdBlock, outputData, deviceID);
	
		//check result
		chkStatus(outputData);
	}
	
	/**
	 * driveOrhostMode is compared with the low bit of the channel mode, so only 0 or 1 can match;
	 * null when no network channel fits.
	 */
	public synchronized Channel getChannelObjectByPhy(int phyChNum, int driveOrhostMode) {
		Channel chl = null;
		Channel tt = null;
		
		ArrayList chls = dataManager.getEIObjects(10);
		Iterator i = chls.iterator();
		while (i.hasNext()) {
			tt = (Channel)i.next();
			if (tt.getPhysicalChannelNumber() == phyChNum &&
				(tt.getChannelType() == Channel.Network) && 
				((tt.getChannelMode()&1) == driveOrhostMode)) {
				chl = tt;
				break;
			}
		}
		
		return chl;
	}
	
	public boolean isNewSystem() {
		ArrayList lds = dataManager.getEIObjects(12);
		
		if (lds.size() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The device counts as mapped if any host LUN map or LUN filter exists.
	 */
	public synchronized boolean isDeviceMapped() {
		ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
		ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
		if (luns.size() == 0 && lunFilters.size() == 0) {
			return false;
		}
		
		return true;
	}
	
	
	//flag to denote whether one of the controllers has been shut down
	public boolean isControllerShutdown = false;
	
	public synchronized void setStatusControllerShutdown(boolean isDown) {
		isControllerShutdown = isDown;
	}
	
	public long getVVContainerReqSize(long vvSize) {
		long rc = 0;
		// Each whole 2^28 of vvSize adds 512, with at least 512, then 128 more: 2^30 gives
		// 4*512+128 = 2176, and anything below 2^28 gives 640.
		rc = vvSize >> 28;
		rc *= 512;
		if (rc == 0) {
			rc = 512;
		}
		rc += 128;
		
		return rc;
	}
	
	public ArrayList<SMP> getSMPsBySrcBATUid(long vvID) {
		ArrayList<SMP> rc = new ArrayList<SMP>();
		ArrayList<SMP> SMPs = dataManager.getEIObjects(32);
		int y = SMPs.size();
		SMP smp = null;
		SMS sms;
		for (int x = 0; x < y; x++) {
			smp = SMPs.get(x);
			
			// Pairs without a source SMS are skipped.
			sms = smp.getSrcSMS();
			if (sms == null) {
				continue;
			}
			
			if (sms.getAffLogicalMediaId() == vvID) {
				rc.add(smp);
			}
		}
		return rc;
	}
	
	public ArrayList<SMP> getSMPsByDstBATUid(long vvID) {
		ArrayList<SMP> rc = new ArrayList<SMP>();
		ArrayList<SMP> SMPs = dataManager.getEIObjects(32);
		int y = SMPs.size();
		SMP smp = null;
		SMS sms;
		for (int x = 0; x < y; x++) {
			smp = SMPs.get(x);
			
			sms = smp.getDestSMS();
			if (sms == null) {
				continue;
			}
			
			if (sms.getAffLogicalMediaId() == vvID) {
				rc.add(smp);
			}
		}
		return rc;
	}
	
	/**
	 * Returns -1 when the list is empty.
	 */
	public int getMaxVLvIndex() {
		ArrayList<SAS> sasList = dataManager.getEIObjects(20);
		SAS sas;
		int vlvindex = 0;
		int largest = -1;

		for (int i = 0; i < sasList.size(); i++) {
			sas = sasList.get(i);
			vlvindex = sas.getVLvIndexValue();
			if (vlvindex > largest) {
				largest = vlvindex;
			}
		}
		
		return largest;
	}
}
