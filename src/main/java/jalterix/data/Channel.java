/*
 * Wraps one channel record parsed from a byte buffer (record type 10, fields named in
 * "channel.def") and derives from its fields the channel's role, IDs, transfer settings and
 * network addressing. The constructor first decides whether the mode can be changed by asking the
 * device agent, falling back to a board/model rule when that query throws. It then optionally
 * parses chip attributes and fills the primary and secondary SCSI ID maps from either the host ID
 * bitmap or the drive-side ID fields. Role checks mask the mode flags with 0x0201, where bit 0x01
 * separates host from drive and bit 0x0200 marks RCC. Network channels carry IP entry lists that
 * several methods walk entry by entry, each entry having a 4-byte header whose low nibble gives
 * the body length in 32-bit words. Cross-channel queries such as isTrunkable, getRedundantPhyChl
 * and getCurrentNetXferSpeed scan the type-10 objects held by the device's data manager.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import tool.Tool;

public class Channel extends EIObject {
	/**
	 * Channel type codes compared with getChannelType, usually after masking with 0x3F; bit 0x40
	 * of the type is tested separately as a fixed-RCC marker.
	 */
	public static int SCSI = 0x00, PCI = 0x01, FIBER = 2, PATA = 3, SATA = 4, SAS = 5, Network = 17, iSCSI = 32, PCIE = 18;
	public static int DRIVE = 0, HOST = 1;	
	/**
	 * RCC is 0x201 and DrvRCC is 0x200, the values getChannelMode() & 0x0201 yields for a
	 * host-side or drive-side RCC channel; getChannelModeString maps the same four values to text.
	 */
	public static int RCC = 0x200 | HOST, DrvRCC = 0x200 | DRIVE;
	public static int SupportDataService = 0x0400, EnableDataService = 0;
	
	public static final int MAX=0;
	public static final int MIN=1;
	public static final int DEFAULT=2;
	public static final int CURRENT=3;

	/**
	 * canChangeChlMode holds the agent's answer or the board/model fallback;
	 * queryChangeModeSuccess records whether the agent query completed without throwing, and
	 * canChangeMode uses it to decide which source to trust.
	 */
	public boolean canChangeChlMode = false;
	public boolean queryChangeModeSuccess = true;
	/**
	 * Bit of the alternate-channel information field tested by getAltChannelActive;
	 * getAltChannelInactive tests 0x80 instead.
	 */
	public static int activeAlternative = 0x40;
	/**
	 * Built only when the device reports support348FW; otherwise it stays null and
	 * getChipInformation returns null before reading it.
	 */
	private channelInterfaceChipAttributeList attributeList; 
	public static final boolean CHANGE_CHANNEL_MODE = true;
	/**
	 * Both tables stay null until initChannelIdentifier runs; column 2 of a host-table row is read
	 * as the WWPN.
	 */
	private String [][]hostIdentifier;
	private String [][]ctlrIdentifier;

	/**
	 * Field parsing happens in the super call, so every getter is usable from the next line on. A
	 * failure in the agent query is only logged: queryChangeModeSuccess is cleared and the
	 * board/model rule fills canChangeChlMode instead.
	 */
	public Channel(byte[] source, Device device) {
		super(source,10,"channel.def", device);
		try{
			initChannelModeChangable();
		}catch(Exception ex){
			// With the query marked failed, canChangeMode applies its own type checks and then the
			// board/model rule rather than reading canChangeChlMode.
			queryChangeModeSuccess = false;
			Tool.printDebugMsg(ex);
			try{
				canChangeChlMode = initChangeChlModeFunc();
			}catch(Exception ex1){
				Tool.printDebugMsg(ex1);
			}
		}
		try{
			// Chip attributes are parsed only for support348FW devices; a parse exception is
			// logged and construction goes on.
			if (device.support348FW) {
				attributeList=new channelInterfaceChipAttributeList(getChipAttribute(),device);
			}

		}catch(Exception ex){
			Tool.printDebugMsg(ex);
		}
		// Host channels take both ID lists from the SCSI ID bitmap (bytes 0-1 primary, 2-3
		// secondary); drive channels have a single ID per controller, wrapped in a one-element
		// array so setPID and setSID handle both cases alike.
		if (isHost()) {
			setPID(getHostIdList(true));
			setSID(getHostIdList(false));
		} else {
			int [] priDrvId = { getDriveId(true) };
			int [] secDrvId = { getDriveId(false) };
			setPID(priDrvId);
			setSID(secDrvId);
		}
	}

	/**
	 * Loads identifier tables for this logical channel: the host table (selector 0) only when the
	 * device has a port name list, the controller table (selector 1) always. EI and agent failures
	 * are swallowed, leaving earlier values in place; getHostWwpnCount and getHostWwpn return only
	 * empty defaults until this has run.
	 */
	public void initChannelIdentifier(){
		try{
			if(device.hasPortNameList())
				hostIdentifier = device.getHostIdentifier(getLogicalChannelNumber(),0);
			ctlrIdentifier = device.getHostIdentifier(getLogicalChannelNumber(),1);

		}catch (EIException eiEx) {

		} catch (AgentException aEx) {

		}	
	}
	/**
	 * Map Integer ID to SCSIID for the primary and secondary controller; setPID and setSID keep
	 * them in step with ID lists, and isAID and isBID read them.
	 */
	public HashMap pscsiid = new HashMap();
	public HashMap sscsiid = new HashMap();
	/**
	 * These match the type argument of toIPFormatArray and getIPAddressByte, which picks the
	 * address, mask or gateway field of an entry.
	 */
	public static final int TYPE_IP = 0;
	public static final int TYPE_NET_MASK = 1;
	public static final int TYPE_GATEWAY = 2;

	/**
	 * Reconciles the primary map with the list: entries whose ID is absent are removed, then each
	 * listed ID not yet present gets a new SCSIID. SCSIID objects for IDs that stay are kept, not
	 * recreated, and the result is always true. Example: map {1,3} and list [3,5] leave 3
	 * untouched, drop 1 and add 5.
	 */
	public boolean setPID(int [] PidList) {
		boolean rc = true;
		//first, check for removal IDList
		HashMap pscsiidClone = (HashMap)pscsiid.clone();
		ArrayList ids = new ArrayList(pscsiidClone.values());
		for (int i = 0; i < ids.size(); i++) {
			SCSIID scsiId = (SCSIID)(ids.get(i));
			int id = scsiId.scsiid;
			int j; // out of PidList
			for (j = 0; j < PidList.length; j++) {
				if (PidList[j] == id)
					break;
			}
			// j equals the list length only when the inner loop found no match for this ID.
			if (j == PidList.length) {
				//not found
				pscsiid.remove(new Integer(scsiId.scsiid));
			}
		}	
		//second, check for Cmn IDList
		for (int i = 0; i < PidList.length; i++) {
			Integer key = new Integer(PidList[i]);
			// The containsKey check also keeps duplicate IDs in the list from creating a second
			// entry.
			if (!pscsiid.containsKey(key)) {
				SCSIID scsi = new SCSIID(this.getLogicalChannelNumber(), PidList[i]);
				pscsiid.put(key, scsi);
			}
		}		
		return rc;
	}
	/**
	 * Same two-pass reconciliation as setPID, applied to the secondary map sscsiid.
	 */
	public boolean setSID(int [] SidList) {
		boolean rc = true;
		//first, check for removal IDList
		HashMap sscsiidClone = (HashMap)sscsiid.clone();
		ArrayList ids = new ArrayList(sscsiidClone.values());
		for (int i = 0; i < ids.size(); i++) {
			SCSIID scsiId = (SCSIID)(ids.get(i));
			int id = scsiId.scsiid;
			int j; // out of SidList
			for (j = 0; j < SidList.length; j++) {
				if (SidList[j] == id)
					break;
			}
			if (j == SidList.length) {
				//not found
				sscsiid.remove(new Integer(scsiId.scsiid));
			}
		}	
		//second, check for Cmn IDList
		for (int i = 0; i < SidList.length; i++) {
			Integer key = new Integer(SidList[i]);
			if (!sscsiid.containsKey(key)) {
				SCSIID scsi = new SCSIID(this.getLogicalChannelNumber(), SidList[i]);
				sscsiid.put(key, scsi);
			}
		}		
		return rc;		
	}

	/**
	 * Zero until initChannelIdentifier has loaded the host table.
	 */
	public int getHostWwpnCount(){

		if(hostIdentifier != null)
			return hostIdentifier.length;
		else
			return 0;
	}

	/**
	 * idx must be below getHostWwpnCount or the array access throws; an empty string is returned
	 * while the table is not loaded.
	 */
	public String getHostWwpn(int idx){
		if(hostIdentifier != null)
			return hostIdentifier[idx][2];
		else 
			return "";
	}

	/**
	 * Fallback rule: true for board "0x73" or either of two model prefixes on physical channels 0
	 * to 5, and for board "0x74" or either of two other prefixes on physical channels 4 and 5
	 * only; otherwise false.
	 */
	public boolean initChangeChlModeFunc(){
		boolean ret = false;

		if((device.getBoardID().equals("0x73") || device.getModelName().startsWith("FF-R4030-6") || device.getModelName().startsWith("FF-S4030-6")) &&(getPhysicalChannelNumber() == 0 || getPhysicalChannelNumber() == 1 || getPhysicalChannelNumber() == 2  || getPhysicalChannelNumber() == 3 || getPhysicalChannelNumber() == 4 || getPhysicalChannelNumber() == 5) )
			ret = true;

		if( (device.getBoardID().equals("0x74") || device.getModelName().startsWith("F16F-R4031-6") || device.getModelName().startsWith("F16F-S4031-6")) && (  getPhysicalChannelNumber() == 4 || getPhysicalChannelNumber() == 5) ) {
			ret = true;
		}
		return ret;
	}	

	/**
	 * Asks the agent (misInfor with selector 0) about this physical channel: 1 allows a mode
	 * change, 0 forbids it, and any other value leaves canChangeChlMode as it is, false from its
	 * initializer. An AgentException propagates to the constructor, which then uses the fallback.
	 */
	private void initChannelModeChangable()throws AgentException  {

		int type = device.getAgent().misInfor(0, getPhysicalChannelNumber(), device.deviceID);
		switch (type) {
		case 0:
			canChangeChlMode = false;
			break;
		case 1:
			canChangeChlMode = true;
			break;
		}
	}

	public int getLogicalChannelNumber() {
		return getIntValue("logicalchannelnumber");
	}

	public int getPhysicalChannelNumber() {
		return getIntValue("physicalchannelnumber");
	}

	public int getChannelType() {
		return getIntValue("channeltype");
	}

	/**
	 * The field counts 32-bit words; getChipAttribute multiplies it by 4 to get a byte offset.
	 */
	public int getChipAttributeStringsListOffset() {
		return getIntValue("ChannelInterfaceChipAttributeStringsListOffset");
	}

	/**
	 * Copies the attribute block from the raw record: the word offset becomes a byte offset, the
	 * 2-byte value at +2 gives the body length, and 4 header bytes are added. Example: offset 20
	 * words gives byte 80; a length field of 12 yields bytes 80 to 95.
	 */
	public byte[] getChipAttribute() {

		int ASLO = getChipAttributeStringsListOffset() * 4;
		int ASLL = Tool.getInt(Tool.getByte(source, ASLO + 2, 2), 0, 2);
		return Tool.getByte(source, ASLO, ASLL + 4);
	}

	/**
	 * Flattens one column (type indexes each row's String array) of all attribute rows into a
	 * single array, splitting each cell on commas. The first pass counts so the result is
	 * allocated at its exact size. Example: cells "a,b" and "c" give ["a","b","c"]; an empty cell
	 * contributes one empty string, since splitting "" returns [""].
	 */
	public String[] getChipInformation(int type) {
		if(!device.support348FW)
			return null;

		String rc[] = null;
		int cnt = 0;
		ArrayList strList = attributeList.getStringArrayList();
		//Count all strings first
		for (int i = 0; i < strList.size(); i++) {
			String strArray[] = (String [])(strList.get(i));
			String tmpStrArray[] = strArray[type].split(",");
			cnt += tmpStrArray.length;
		}
		//Store Strings into rc
		rc = new String[cnt];
		int rcIdx = 0;
		for (int i = 0; i < strList.size(); i++) {
			String strArray[] = (String [])(strList.get(i));
			String tmpStrArray[] = strArray[type].split(",");
			for (int j = 0; j < tmpStrArray.length; j++) {
				rc[rcIdx++] = tmpStrArray[j];
			}
		}
		return rc;
	}
	
	public int getChannelMode() {
		return getIntValue("channelmodeflags");
	}

	/**
	 * Keeps only the host bit 0x01 and RCC bit 0x0200, so the result is 0, 1, 0x200 or 0x201, i.e.
	 * DRIVE, HOST, DrvRCC or RCC.
	 */
	public int getDriveHostMode() {
		return getIntValue("channelmodeflags") & 0x0201;
	}

	/**
	 * Bit 0x02 of the mode flags.
	 */
	public boolean getTerminatorEnable() {		
		return (getIntValue("ChannelModeFlags") & 2) > 0;
	}		

	public String getChannelModeString() {
		String mode = "";
		// Example: flags 0x0203 mask to 0x0201 and give "RCC"; other bits never reach the default
		// case.
		switch (getChannelMode() & 0x0201) {
		case 1:
			mode = "Host";
			break;
		case 0:
			mode = "Drive";
			break;
		case 0x0201:
			mode = "RCC";
			break;
		case 0x0200:
			mode = "Drive+RCC";
			break;
		default:
			mode = "Unknow";
			break;
		}
		return mode;
	}

	public int getMaxSupportSCSIID() {
		return getIntValue("MaxSupportedSCSIID");
	}

	/**
	 * Without a device the raw EI value is used, with 0 read as 256. With a device the count comes
	 * from page 6/1, loaded on first use; if that load throws, the raw value with the same
	 * 0-to-256 rule is returned instead.
	 */
	public int getMaxSupportLun() {
		int realReturnByEI =  getIntValue("MaxSupportedSCSILUNperID");

		if ( device == null ) {
			return (( realReturnByEI == 0 ) ? 256: realReturnByEI); 		
		}
		else if(device.getPage61()==null){
			int [][]cfgPages={{6,1,24}};
			try{
				device.initControllerPagesData(cfgPages);

			}catch(Exception e){
				return (( realReturnByEI == 0 ) ? 256: realReturnByEI);
				
			}
		}
		return device.getPage61().getCurrentLuns();
	}

	public int getMaxXferClock() {
		return getIntValue("MaximumSync.TransferPeriod");
	}

	public int getMinXferClock() {
		return getIntValue("MininumSync.TransferPeriod");
	}

	public int getDefaultXferClock() {
		return getIntValue("DefaultSync.TransferPeriod");
	}

	public int getCurrentXferClock() {
		return getIntValue("CurrentSync.TransferPeriod");
	}

	public int getMaxXferOffset() {
		return getIntValue("MaximumSync.TransferOffset");
	}

	public int getMinXferOffset() {
		return getIntValue("MininumSync.TransferOffset");
	}

	public int getDefaultXferOffset() {
		return getIntValue("DefaultSync.TransferOffset");
	}

	public int getCurrentXferOffset() {
		return getIntValue("CurrentSync.TransferOffset");
	}

	public int getMaxXferWidth() {
		return getIntValue("MaximumDataTransferWidthIndex");
	}

	public int getMinXferWidth() {
		return getIntValue("MinimumDataTransferWidthIndex");
	}

	public int getDefaultXferWidth() {
		return getIntValue("DefaultDataTransferWidthIndex");
	}

	public int getCurrentXferWidth() {
		return getIntValue("CurrentDataTransferWidthIndex");
	}

	public int getMaxTagCount() {
		return getIntValue("MaximumTagCount");
	}

	public int getDefaultTagCount() {
		return getIntValue("DefaultTagCount");
	}

	/**
	 * Same bitmap field read as a long; getIDBitmapInBytes returns the raw bytes that
	 * getHostIdList decodes.
	 */
	public long getIDBitmap() {
		return getLongValue("ChannelSCSIIDBitmap");
	}

	public byte [] getIDBitmapInBytes() {
		return getByteValue("ChannelSCSIIDBitmap");
	}

	public long getIDBitmapScan() {
		return getLongValue("BitmapofSCSIIDswhicharenottobescannedbyFW");
	}
	/**
	 * Only for an unmasked FIBER type: bits 5 and up of the base field select a block of 16 IDs.
	 * Example: field 0x40 gives 0x40 >> 5 = 2 and base 32.
	 */
	public int getFiberHostIDBase() {

		if (getChannelType() == FIBER) {
			return (getIntValue("FibreHostChannelIDBase") >> 5) * 16;
		}
		return 0;

	}
	/**
	 * Logical channel number 0xFF marks the management port.
	 */
	public boolean isManagementPort() {
		return (getLogicalChannelNumber() == 0xFF);
	}

	// return whether this channel is host and channel type is net
	public boolean isNetHost(){
		boolean rc = false;
		// Masking with 0x3f drops the 0x40 fixed-RCC bit before comparing with Network.
		int type = (getChannelType() & 0x3f);
		if (this.isHost() && type == Channel.Network)
			rc = true;
		return rc;
	}
	/**
	 * True only when the masked mode is exactly 0x01, so an RCC host (0x201) does not count as a
	 * host here.
	 */
	public boolean isHost() {
		boolean ret = false;
		int modeOfHostOrDrive = getChannelMode() & 0x0201;
		if (modeOfHostOrDrive == HOST)
			ret = true;
		return ret;
	}

	public boolean isDrive() {
		boolean ret = false;
		int modeOfHostOrDrive = getChannelMode() & 0x0201;
		// The type check uses the unmasked type, so a network channel with the 0x40 bit set can
		// still count as a drive.
		if (modeOfHostOrDrive == DRIVE &&
					getChannelType() != Channel.Network)
			ret = true;
		return ret;
	}

	/**
	 * With the fixed-RCC type bit 0x40 set, the host bit alone decides; otherwise the masked mode
	 * must equal RCC (0x201). An unmasked Network type is excluded in both branches. Example: type
	 * 0x41 with mode 0x01 is RCC; type 0x01 needs mode 0x201.
	 */
	public boolean isRCC() {
		boolean ret = false;
		int fixRcc = ((getChannelType() & 0x40) > 0)? 1:0;
		int modeOfHostOrDrive = getChannelMode() & 0x0201;
		if (fixRcc > 0) {
			if ((getChannelMode() & 0x01) == 0)
				ret = false;
			else {
				ret = true;
				if (getChannelType() == Channel.Network) {
					ret = false;
				}
			}
		} else if (modeOfHostOrDrive == RCC) {
			ret = true;
			if (getChannelType() == Channel.Network) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Mirror of isRCC: a fixed-RCC channel with the host bit clear, or masked mode 0x200, again
	 * excluding an unmasked Network type.
	 */
	public boolean isDriveRCC() {
		boolean ret = false;
		int fixRcc = ((getChannelType() & 0x40) > 0)? 1:0;
		int modeOfHostOrDrive = getChannelMode() & 0x0201;
		if (fixRcc > 0) {
			if ((getChannelMode() & 0x01) == 0) {
				ret = true;
				if( getChannelType() == Channel.Network ) {
					ret = false;
				}
			}
			else
				ret = false;
		} else if (modeOfHostOrDrive == DrvRCC) {
			ret = true;
			if( getChannelType() == Channel.Network ) {
				ret = false;
			}			
		}
		return ret;
	}

	/**
	 * Host mode without the RCC bit on an unmasked SAS type.
	 */
	public boolean isSASHost() {
		boolean rc = false;
		if (getDriveHostMode() == HOST &&
			getChannelType() == SAS )
			rc = true;

		return rc;
	}

	/**
	 * Both data-service checks return false on devices without support371FW before reading any
	 * flag.
	 */
	public boolean supportDataServiceConnection() {
		if(!device.support371FW())
			return false;

		return (getChannelMode() & SupportDataService)==SupportDataService;
	}

	public boolean enableDataServiceConnection() {
		if(!device.support371FW())
			return false;

		return (getChannelMode() & EnableDataService)==EnableDataService;
	}

	public int getAltChlStatus() {
		return getIntValue("AlternateChannelInformation");
	} 

	public boolean getAltChannelActive() {
		if ((getAltChlStatus() & activeAlternative) > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean getAltChannelInactive() {
		if ((getAltChlStatus() & 0x80) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Low five bits give the alternate's logical channel number, 0 to 31.
	 */
	public int getAltLogicalChannelNumber() {
		return getIntValue("AlternateChannelInformation") & 0x1f;
	}	

	/**
	 * Maps bit 0x2000 of the mode flags to 1, otherwise 0.
	 */
	public int getFibreConnectionMode() {
		return (getIntValue("channelmodeflags") & 0x2000) == 0x2000 ? 1 : 0;
	} 

	/**
	 * Bit i of bitmap byte k (least significant first) stands for ID i + 8k + base, where base is
	 * the fibre ID block; primary reads bytes 0 and 1, secondary bytes 2 and 3. Example: primary
	 * bytes 0x05 and 0x01 with base 0 give IDs 0, 2 and 8, in ascending order.
	 */
	public int[] getHostIdList(boolean primary) {
		ArrayList ids = new ArrayList();
		int base = 0;
		if ((getChannelType() & 0x3F) == Channel.FIBER) {
			base = getFiberHostIDBase();
		}
		byte [] bitmap = getByteValue("ChannelSCSIIDBitmap");
		int all = 0, one;
		int stByte = 0;
		if (!primary)
			stByte = 2;
		for (all = 0; all < 2; all++) {
			// The byte is sign-extended, but only eight shifts are made, so just its own eight
			// bits are tested.
			one = bitmap[stByte];
			for (int i = 0; i < 8; i++) {
				if ((one & 1) == 1) {
					ids.add(new Integer(i + all * 8 + base));
				}
				one >>= 1;
			}
			stByte++;
		}
		int [] rc = new int[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			rc[i] = ((Integer)ids.get(i)).intValue();
		}
		return rc;
	}	

	/**
	 * Drive-side channels carry a single ID per controller rather than a bitmap.
	 */
	public int getDriveId(boolean primary) {
		if (primary) {
			return getIntValue("PrimaryControllerDrive-sideChannelSCSIID");
		} else {
			return getIntValue("SecondaryControllerDrive-sideSCSIID");
		}
	}	

	public int getNetChannelMode() {
		return getIntValue("netchannelmodeflags") & 1;
	}

	/**
	 * Codes 2 to 4 are half duplex and 8 to 10 full duplex; 255 is the byte form of -1; any
	 * unlisted code gives an empty string.
	 */
	public String getCurrentTransferSpeed() {
		String rc = "";
		switch(getIntValue("CurrentNegotiatedTransferSpeed")) {
		case 0:
			rc = "Link not detected";
			break;
		case 1:
			rc = "Link detected - currently negotiating";
			break;
		case 2:
			rc = "10Mb, half-duplex";
			break;
		case 3:
			rc = "100Mb, half-duplex";
			break;
		case 4:
			rc = "1Gb, half-duplex";
			break;
		case 8:
			rc = "10Mb, full-duplex";
			break;
		case 9:
			rc = "100Mb, full-duplex";
			break;
		case 10:
			rc = "1Gb, full-duplex";
			break;
		case 255:	//-1
			rc = "Link detected but negotiation failed";
			break;

		}
		return rc;
	}

	/**
	 * Formats the first six bytes of the MAC field nibble by nibble, so leading zeros are kept:
	 * byte 0x0A becomes "0A", and the result is 12 uppercase hex digits with no separators.
	 */
	public String getMacHexString() {
		StringBuffer rc = new StringBuffer();
		byte [] mac = getByteValue("chipmacaddress");
		for (int i = 0; i < 6; i++) {
			rc.append(Integer.toHexString((mac[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString(mac[i] & 0x0f));
		}
		return rc.toString().toUpperCase();
	}

	public int getAL() {
		return getIntValue("Dynamically-assignedIPAddressListLength");
	}

	public int getAO() {
		return getIntValue("Dynamically-assignedIPAddressListOffset");
	}

	/**
	 * Returns -1 unless the unmasked type is Network. Otherwise the DHCP mechanism list decides:
	 * exactly one mechanism coded 1 to 3 returns that code; none, several, or a single other code
	 * gives 0.
	 */
	public int getLANType(){
		if(getChannelType()!=Channel.Network)
			return -1;

		ArrayList mechList = new ArrayList();
		// Called only to fill mechList; the returned address bytes are not used.
		getIPEntry(mechList);

		int iptype=0;

		if(mechList.size() > 1){
			iptype = 0;
		}
		else if(mechList.size() == 1){
			int type = ((Integer)mechList.get(0)).intValue();

			if ( type == 1) {
				iptype = 1;
			}
			else if ( type == 2) {
				iptype = 2;
			}
			else if ( type == 3) {
				iptype = 3;
			}
		}

		return iptype;
	}

	/**
	 * rc[0] takes the last mechanism code among 1 to 3 seen and rc[1] becomes 1 if code 4 appears.
	 * Example: mechanisms [2,4] give {2,1}.
	 */
	public int[] getV6ChannelType(){
		int rc[] = new int[2];
		ArrayList mechList = new ArrayList();
		int iptype=0;
		int v6iptype=0;

		getV6IPEntry(mechList);

		Iterator m = mechList.iterator();

		while(m.hasNext()){
			int type = ((Integer)m.next()).intValue();

			if ( type == 1) {
				iptype = 1;
			}
			else if ( type == 2) {
				iptype = 2;
			}
			else if ( type == 3) {
				iptype = 3;
			}
			else if ( type == 4) {
				v6iptype = 1;
			}
		}

		rc[0]=iptype;
		rc[1]=v6iptype;
		return rc;
	}

	/**
	 * Unlike getIPEntry, returns both lists: rc[0] holds dynamic addresses, read only when the
	 * mechanism list is non-empty, and rc[1] the static entries; either may stay null. Offsets and
	 * lengths are byte positions in source, one byte per mechanism code.
	 */
	public byte[][]	getV6IPEntry(ArrayList mechList){
		byte rc[][] = new byte[2][];
		int len = 0;
		int off = 0;

		if ((len = getIntValue("DynamicIPAssignmentMechanismListLength")) > 0) {
			off = getIntValue("DynamicIPAssignmentMechanismListOffset");
			for (int i = 0; i < len; i++) {
				mechList.add(new Integer(Tool.getInt(source, off + i, 1)));
			}
			len = getIntValue("Dynamically-assignedIPAddressListLength");
			off = getIntValue("Dynamically-assignedIPAddressListOffset");
			rc[0] = Tool.getByte(source, off, len);
		}
		if ((len = getIntValue("StaticIPAddressEntryListLength")) > 0) {
			off = getIntValue("StaticIPAddressEntryListOffset");
			len = getIntValue("StaticIPAddressEntryListLength");
			rc[1] = Tool.getByte(source, off, len);
		}			

		return rc;
	}

	/**
	 * Chooses the dynamic list when any mechanism is listed, else the static list, else 12 zero
	 * bytes. Mechanism codes are appended to the caller's list, so a fresh list is needed for a
	 * clean result.
	 */
	public byte[]	getIPEntry(ArrayList mechList){
		byte rc[] = null;
		int len = 0;
		int off = 0;

		/*
		 * If using DHCP, get the dynamically assigned list
		 */		
		if ((len = getIntValue("DynamicIPAssignmentMechanismListLength")) > 0) {
			off = getIntValue("DynamicIPAssignmentMechanismListOffset");
			for (int i = 0; i < len; i++) {
				mechList.add(new Integer(Tool.getInt(source, off + i, 1)));
			}
			len = getIntValue("Dynamically-assignedIPAddressListLength");
			off = getIntValue("Dynamically-assignedIPAddressListOffset");
			rc = Tool.getByte(source, off, len);
		/*			
		 * If using Static IP, get the static entry list
		 */	
		} 
		else if ((len = getIntValue("StaticIPAddressEntryListLength")) > 0) {
			off = getIntValue("StaticIPAddressEntryListOffset");
			len = getIntValue("StaticIPAddressEntryListLength");
			rc = Tool.getByte(source, off, len);
		} 
		else {
			// Twelve zero bytes match the address, mask and gateway fields read at offsets 0, 4
			// and 8 by getIPString, getIPMaskString and getIPGateString.
			rc = new byte[12];
		}
		return rc;
	}
	
	/**
	 * Sorts [value, "P"/"S"] pairs into slots: 0 the primary value with a dot, 1 the primary value
	 * without one (IPv6 or a prefix length), 2 and 3 the same for the secondary, considered only
	 * when there are more than two rows. A later row overwrites an earlier one for the same slot,
	 * and rows tagged "" fill nothing. Null input yields 2 or 4 empty strings by redundant-IP
	 * support.
	 */
	private String[] parseIP(String [][] in) {
		String [] out = null;
		if (in == null) {
			if (device.supportRedundantIP()) {
				out = new String[4];
			} else {	
				out = new String[2];
			}
		}
		else {
			out = new String[in.length];
		}
		for (int i = 0; i < out.length; i++) {
			out[i] = "";
		}
		if (in == null)
			return out;
		
		//Divide IP to two types
		for (int i = 0; i < in.length; i++) {
			if (in[i][1].equalsIgnoreCase("P") && in[i][0].indexOf(".") != -1) {
				out[0] = in[i][0];
			}
			if (in[i][1].equalsIgnoreCase("P") && in[i][0].indexOf(".") == -1) {
				out[1] = in[i][0];
			}			
			
			if (in.length > 2) {
				if (in[i][1].equalsIgnoreCase("S") && in[i][0].indexOf(".") != -1) {
					out[2] = in[i][0];
				}
				if (in[i][1].equalsIgnoreCase("S") && in[i][0].indexOf(".") == -1) {
					out[3] = in[i][0];
				}
			}
		}
		return out;
	}
	
	/**
	 * The three array getters differ only in the field selected: 0 address, 1 mask, 2 gateway.
	 */
	public String [] getIPStringArray(byte [] IPEntry) throws EIException {	
		return parseIP(toIPFormatArray(IPEntry, 0));
	}
	public String [] getIPMaskStringArray(byte [] IPEntry) throws EIException {
		return parseIP(toIPFormatArray(IPEntry, 1));
	}
	public String [] getIPGateStringArray(byte [] IPEntry) throws EIException {
		return parseIP(toIPFormatArray(IPEntry, 2));		
	}
	
	/**
	 * These read four bytes directly at offset 0, 4 or 8 with no entry header, the flat layout of
	 * the 12-byte default from getIPEntry.
	 */
	public String getIPString(byte [] IPEntry) throws EIException, UnknownHostException {
		return toIPFormat(IPEntry, 0);
	}

	public String getIPMaskString(byte [] IPEntry) throws EIException, UnknownHostException {
		return toIPFormat(IPEntry, 4);
	}

	public String getIPGateString(byte [] IPEntry) throws EIException, UnknownHostException {
		return toIPFormat(IPEntry, 8);
	}
	
	public int getSupportTransferSpeed() {
		return getIntValue("SupportedTransferSpeed");
	}

	public int getIPAssignMechs() {
		return getIntValue("SupportedDynamicIPAssignmentMechanisms");
	}

	/**
	 * Queries the controller table (selector 1) on each call rather than using ctlrIdentifier;
	 * column 1 of the first row is the WWNN, column 2 the WWPN used by getWwpn. Any failure or
	 * null table gives "".
	 */
	public String getWwnn() {
		String wwnn = "";
		try {
			String [][] ids = device.getHostIdentifier(getLogicalChannelNumber(), 1);
			if (ids != null) {
				wwnn = ids[0][1];
			}
		}
		catch(Exception ex) {
		}
		return wwnn;
	}

	public String getWwpn() {
		String wwpn = "";
		try {
			String [][] ids = device.getHostIdentifier(getLogicalChannelNumber(), 1);
			if (ids != null) {
				wwpn = ids[0][2];
			}
		}
		catch(Exception ex) {
		}
		return wwpn;
	}

	/**
	 * The group index sits in the same bits (5 and up) of the field that getFiberHostIDBase reads
	 * for fibre channels; non-network or non-host channels give -1.
	 */
	public int getIscsiGroupIdx() {
		if ((getChannelType() & 0x3F) == Channel.Network && isHost()) {
			return getIntValue("FibreHostChannelIDBase") >> 5;
		}
		return -1;
	}

	public void setChannelIscsiGroup(int index, int mask, int value) throws AgentException, EIException {
		device.setChannelIscsiGroup(this, index, mask, value);
	}

	/**
	 * Writes the IDs through the device first; only when both iSCSI and general ID changes are
	 * allowed does it repeat the call on each channel the device lists for this channel's iSCSI
	 * group.
	 */
	public void setScsiId(int [] pids, int [] sids) throws AgentException, EIException {
		device.setChannelScsiIds(this, pids, sids);
		//If can not change ID, return
		if (!canChangeIscsiId() || !canChangeId())
			return;

		ArrayList sameGrp = device.getChsByGroupId(getIscsiGroupIdx());
		Iterator i = sameGrp.iterator();
		while (i.hasNext()) {
			Channel ch = (Channel) (i.next());
			ch.setScsiId(pids, sids);
		}
	}

	public void setScsiIdInMap(byte [] idMap) throws AgentException, EIException {
		device.setChannelScsiIdInMap(this, idMap);
	}	
	
	/**
	 * Walks the entry list and returns a [text, "P"/"S"] pair per entry, for up to 2 or 4 entries
	 * by redundant-IP support. In each entry's 2-byte flags at header +2, the low nibble is the
	 * body length in words, 0x0100 marks an IPv6 address and 0x8000 a secondary entry; the body
	 * holds address, mask and gateway in that order. Null or empty input returns null, which
	 * parseIP turns into blank slots.
	 */
	private String [][] toIPFormatArray(byte [] IPEntry, int type) {
		String rc[][] = null;
		if (device.supportRedundantIP()) {
			rc = new String[4][2];
		} else {
			rc = new String[2][2];
		}
		for (int i = 0; i < rc.length; i++) {
			for (int j = 0; j < rc[i].length; j++) {
				rc[i][j] = "";
			}
		}		
		if (IPEntry == null || IPEntry.length == 0) return null;
		int base = 0, entryLen = 0, offset = 0;
		int i = 0, modIdx = 2;
		// Stops once all slots are filled or the next header's flags position lies past the end of
		// the buffer.
		while (i < rc.length && modIdx <= IPEntry.length) {
			// Example: flags 0x010C mean IPv6 with 12 words, a 48-byte body of three 16-byte
			// fields, so the next entry starts 52 bytes later.
			entryLen = 4 * (Tool.getInt(IPEntry, modIdx, 2) & 0x0f);
			
			int IPL = 4;
			int NML = 4;
			int GTL = 4;
			boolean primary = true;
			
			if ((Tool.getInt(IPEntry, modIdx, 2) & 0x0100) == 256) {
				IPL = 16;
			}
			if ((Tool.getInt(IPEntry, modIdx, 2) & 0x0200) == 512) {
				NML = 16;
			}
			if ((Tool.getInt(IPEntry, modIdx, 2) & 0x0400) == 1024) {
				GTL = 16;
			}
			if ((Tool.getInt(IPEntry, modIdx, 2) & 0x8000) == 32768) {
				primary = false;
			}
			
			// Fields are laid out back to back, so type 2 on an IPv4 entry reads at base + 4 + 8.
			offset = base + 4 + type * IPL;
			
			InetAddress iAddr = null;
			
			// IPv4 entries are decoded the same way for all three types, so masks stay in dotted
			// form.
			if (IPL == 4){
				try {
					iAddr = InetAddress.getByAddress(Tool.getByte(IPEntry, offset, 4));
					rc[i][0] = iAddr.getHostAddress().toString();
					rc[i][1] = primary?"P":"S";
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}else if ( type == 1){
				int prefixLen = 0;
				StringBuffer buf = new StringBuffer();
				for (int j = 0; j < (16); j++){
					if ( j%2 == 0){
						buf.append(Integer.toBinaryString(Tool.getInt(IPEntry, j + offset, 2)));
					}
				}
			
				for (int j = 0; j < buf.toString().length(); j++){
					if ( buf.toString().charAt(j) == '1'){
						prefixLen++;
					}
				}
				rc[i][0] = Integer.toString(prefixLen);
				rc[i][1] = primary?"P":"S";
			}else if ( type==0 || type==2 ){
				try {
					iAddr= InetAddress.getByAddress(Tool.getByte(IPEntry, offset, 16));
					rc[i][0] = iAddr.getHostAddress().toString().toUpperCase();
					rc[i][1] = primary?"P":"S";
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}							
			}
			// Skips the 4-byte header plus the body to reach the next entry.
			base += entryLen + 4;
			i++;
			modIdx = base + 2;
		}
		return rc;
	}
	
	/**
	 * Same walk as toIPFormatArray but returns the raw 4- or 16-byte field per entry; slots with
	 * no entry keep their one-byte placeholder arrays. The IPv6 flag alone picks the field size,
	 * so type 1 on an IPv6 entry gives the 16-byte mask.
	 */
	public byte [][] getIPAddressByte(byte [] IPEntry, int type){
		byte rc[][] = null;
		if (device.supportRedundantIP()) {
			rc = new byte[4][1];
		} else {
			rc = new byte[2][1];
		}
		if(IPEntry == null || IPEntry.length == 0) return null;
		int base =0, entryLen =0, offset=0;
		int i=0, modIdx=2;
		while (i < rc.length && modIdx <= IPEntry.length) {
			entryLen = 4 * (Tool.getInt(IPEntry, modIdx, 2) & 0x0f);
			
			int IPL = 4;
			int NML = 4;
			int GTL = 4;
			boolean primary = true;
			
			if ((Tool.getInt(IPEntry, modIdx, 2) & 0x0100) == 256) {
				IPL = 16;
			}
			if ((Tool.getInt(IPEntry, modIdx, 2) & 0x0200) == 512) {
				NML = 16;
			}
			if ((Tool.getInt(IPEntry, modIdx, 2) & 0x0400) == 1024) {
				GTL = 16;
			}
			if ((Tool.getInt(IPEntry, modIdx, 2) & 0x8000) == 32768) {
				primary = false;
			}
			
			offset = base + 4 + type * IPL;

			if (IPL == 4){
				try {
					rc[i] = Tool.getByte(IPEntry, offset, 4);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}else{
				try {
					rc[i] = Tool.getByte(IPEntry, offset, 16);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}							
			}
			base += entryLen + 4;
			i++;
			modIdx = base + 2;
		}
		return rc;		
	}

	/**
	 * Reads four unsigned bytes starting at offset as dotted decimal, with & 0xff turning byte
	 * 0xC0 into 192. Null or empty input gives ""; the caller must keep offset + 3 inside the
	 * array.
	 */
	private String toIPFormat(byte [] IPEntry, int offset) throws EIException {
		if(IPEntry == null || IPEntry.length == 0 )	return "";

		StringBuffer buf = new StringBuffer();

		for ( int i = 0 ; i < 4 ; i ++ ) {
			buf.append( Integer.toString(IPEntry[i + offset] & 0xff ));
			if (i != 3)
				buf.append(".");
		}

		return buf.toString();
	
	}

	/**
	 * Searches the device's channels for one with this logical number that is not in plain host
	 * mode and has an unmasked Network type, stopping at the first match, and returns its
	 * negotiated speed code. An empty channel list gives 0.
	 */
	public int getCurrentNetXferSpeed() {
		ArrayList chls = device.dataManager.getEIObjects(10);
		Channel chl = null;
		for (int i = 0; i < chls.size(); i++) {
			chl = (Channel) (chls.get(i));
			//Match the same channel number
			if (chl.getLogicalChannelNumber() == getLogicalChannelNumber())
				if ((chl.getChannelMode() & 0x0201) != HOST && chl.getChannelType() == Network)
					break;
		}
		if (chl != null)
			return chl.getIntValue("CurrentNegotiatedTransferSpeed");
		return 0;
	}

	public String toString() {
		return "Channel(L:" + getLogicalChannelNumber() +
				",P:" + getPhysicalChannelNumber() +
				",type:" + getChannelType() + 
				",mode:" + getChannelMode() + ")";
	}

	public void setChannelParameter(int index, int mask, int value) throws AgentException, EIException {
		device.setChannelParameter(this, index, mask, value);
	}

	/**
	 * Any channel with the RCC bit 0x200 set is refused. Otherwise IDs can change on fibre or SCSI
	 * types, on a network channel that is the lowest-numbered member of its iSCSI group when
	 * groups are supported, or on a SAS host.
	 */
	public boolean canChangeId() {
		int fixRcc = ((getChannelType() & 0x40) > 0)? 1:0;
		int channelType = getChannelType() & 0x3f;
		int modeOfHostOrDrive = getChannelMode() & 0x0201;
		if ((getChannelMode() & 0x200) == 0x200 || modeOfHostOrDrive == RCC)
			return false;
		if ((channelType == FIBER || channelType == SCSI) ||
				(device.supportIscsiGroup() && (getChannelType() & 0x3f) == Channel.Network && getPhysicalChannelNumber() == device.getSmallestChNumByGroupId(getIscsiGroupIdx())) ||
				(isSASHost()))
			return true;
		return false;
	}

	/**
	 * A completed agent query is used as is. Otherwise drive-side PATA, SATA and SAS channels and
	 * iSCSI channels are refused, and the rest fall to the board/model rule.
	 */
	public boolean canChangeMode() {
		boolean rc = true;
		int modeOfHostOrDrive = getChannelMode() & 0x0201;
		int channelType = getChannelType() & 0x3f;
				
		if (queryChangeModeSuccess) {
			rc = canChangeChlMode;
		} else {

			if (((modeOfHostOrDrive & 0x1) == 0 &&
					(channelType == PATA || channelType == SATA || channelType == SAS))
					||(channelType == iSCSI) ) 
				rc = false;

			// Fall back to the board/model based check
			if (rc)
				rc = initChangeChlModeFunc();
		}
		return rc;
	}

	/**
	 * The sync clock can change unless the channel is RCC, a SAS drive channel or a network host
	 * channel.
	 */
	public boolean canChlChangeSyncClk() {
		int type = getChannelType() & 0x3F;

		if((!isRCC() && (!isDrive() || type!=SAS ) ) && (!isHost() || type!=Network) ) {

			return true;
		} else {
			return false;
		}

	}

	public boolean canChangeIscsiId() {
		if (device.supportIscsiGroup() &&
				(getChannelType() & 0x3f) == iSCSI)
			return true;
		return false;
	}

	/**
	 * LIP is offered only on fibre (masked type) drive sides: with fixed RCC when the host bit is
	 * clear, otherwise when the masked mode is DRIVE or DrvRCC.
	 */
	public boolean enableIssueLip() {
		boolean rc = false;
		int type = getChannelType() & 0x3F;
		int fixRcc = ((getChannelType() & 0x40) > 0)? 1:0;
		if( type != FIBER)
			return rc;

		int modeOfHostOrDrive = getChannelMode() & 0x0201;

		if (fixRcc > 0) {
			if ((getChannelMode() & 0x01) == 0) {
				rc = true;
			} else 
				rc = false;
		} else if (modeOfHostOrDrive == DRIVE) {
			rc = true;
		} else if (modeOfHostOrDrive == DrvRCC) { 
			rc = true;
		} 						
		return rc;
	}

	/**
	 * When this channel has the active or inactive alternate bit and all-zero mode flags, returns
	 * as text the physical number of the first channel whose mode is also 0 and whose logical
	 * number equals this channel's alternate; otherwise null.
	 */
	public String getRedundantPhyChl() {

		String rc = null;
		if (rc == null &&
				(getAltChannelActive() || getAltChannelInactive()) &&
				getChannelMode() == 0) {
			ArrayList allChls = device.dataManager.getEIObjects(10);
			Channel chl;
			for (int i = 0; i < allChls.size(); i++) {
				chl = (Channel) (allChls.get(i));
				if (chl.getChannelMode() == 0 &&
						chl.getLogicalChannelNumber() == getAltLogicalChannelNumber()) {
					rc = String.valueOf(chl.getPhysicalChannelNumber());
					//if physical channel found, return!
					break;
				}
			}
		}
		return rc;
	}

	/**
	 * Only channels whose masked mode is RCC get a value; all others return null. With a matching
	 * alternate and zero full mode, the result is the physical number plus "C" or "D" from the
	 * alternate status; otherwise it is "C" when the current sync clock exceeds 1, else "D".
	 */
	public String getRccAlt() {
		String rc = null;
		Channel altChl = null;
		ArrayList allChls = device.dataManager.getEIObjects(10);
		for (int i = 0; i < allChls.size(); i++) {
			Channel chl = (Channel) (allChls.get(i));
			if (chl.getLogicalChannelNumber() == getAltLogicalChannelNumber()) {
				altChl = chl;
				break;
			}
		}
		int mode = getChannelMode();
		int modeOfHostOrDrive = mode & 0x0201;
		if (modeOfHostOrDrive == RCC ) {
			if (altChl != null && getChannelMode() == 0) {
				rc = getPhysicalChannelNumber() + ", " + 
					((getAltChlStatus() == 1)?"C":"D");
			} else
				rc = (getCurrentXferClock() > 1)?"C":"D";
		}
		return rc;
	}

	public boolean isNetwork() {
		return (getChannelType() & 0x3F) == Channel.Network;
	}

	/*
	 * The rule should conform to the channel button rule.
	 */
	public synchronized boolean isTrunkable() {
				
		// A network channel is trunkable only when no trunk group uses its physical number, no
		// other net host shares its iSCSI group, and no LUN map or filter points at it.
		if (!this.isNetwork())
			return false;
		
		ArrayList chs = device.dataManager.getEIObjects(10);
		
		Channel cHost = null;
		// A non-host network channel is judged by the group of the net-host channel on the same
		// physical port.
		if(!this.isHost()){
			Iterator i = chs.iterator();
			while(i.hasNext()){
				cHost = (Channel)i.next();
				if(device.supportIscsiGroup() && cHost.isNetHost()){
					if(cHost.getPhysicalChannelNumber() == this.getPhysicalChannelNumber())
						break; 
				}
			}
		}else{
			cHost = this;
		}
		if(cHost == null)
			return false;		
		// Counting stops at one, since any other member of the group is enough to refuse trunking.
		int MCSgroupCnt = 0;
		chs = device.dataManager.getEIObjects(10);
		Iterator i = chs.iterator();
		while(i.hasNext()){
			Channel ch = (Channel)i.next();
			if(device.supportIscsiGroup() && ch.isNetHost()){
				if(ch.getIscsiGroupIdx() == cHost.getIscsiGroupIdx()){
					if(ch.getPhysicalChannelNumber() != cHost.getPhysicalChannelNumber()){
						MCSgroupCnt++;
						break; 
					}						
				}
			}
		}		
		if (device.getTrunkGroupByChNum(this.getPhysicalChannelNumber()) == null && MCSgroupCnt==0 && !this.isMapped())
			return true;
		return false;
	}	
	/*
	 *	Check whether this channel has been mapped by a host LUN or a LUN filter.
	 *	@return boolean , TRUE if the channel has been mapped, otherwise false
	 */	
	public synchronized boolean isMapped(){
				
		// Host LUN maps and LUN filters are both matched on this channel's logical number, and the
		// first match returns true.
		ArrayList luns = device.dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
		ArrayList lunFilters = device.dataManager.getEIObjects(DataManager.LUN_FILTER);
		Iterator k = luns.iterator();
		while(k.hasNext()){
			lunObject lun = (lunObject)k.next();
			if (lun.getChannelNum() == this.getLogicalChannelNumber()){
				return true;
			}
		}
		k = lunFilters.iterator();
		while(k.hasNext()){
			filterObject lunFilter = (filterObject)k.next();
			if (lunFilter.getChannelNum() == this.getLogicalChannelNumber()){
				return true;
			}
		}				
		return false;
	}
	
	/**
	 * Scans the entries for the first IPv4 address of the form 255.255.255.x and returns it as
	 * text, skipping IPv6 entries; null when none matches or the input is empty. The last byte is
	 * read as signed before the shift, so the 0 to 14 range check admits x from 0 to 127.
	 */
	public String getTrunkGroupId(byte [] IPEntry){
		String rc = null;
		if(IPEntry == null || IPEntry.length == 0) return null;
		int base = 0, entryLen = 0, offset = 0;
		int modIdx = 2;
		while (modIdx < IPEntry.length) {
			entryLen = 4 * (Tool.getInt(IPEntry, modIdx, 2) & 0x0f);
			offset = base + 4;
			
			if ((Tool.getInt(IPEntry, modIdx, 2) & 0x0100) != 256) { // for IPv4
				try {
					byte [] ip = Tool.getByte(IPEntry, offset, 4);
					if ((byte)ip[0]== (byte)-1 &&
						(byte)ip[1]==(byte)-1 &&
						(byte)ip[2]==(byte)-1 &&
						(byte)ip[3] >> 4 >= 0 && (byte)ip[3] >>4 <= 14) {
						
						InetAddress iAddr= InetAddress.getByAddress(ip);
						rc = iAddr.getHostAddress().toString();
						break;
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			base += entryLen + 4;
			modIdx = base + 2;
		}
		return rc;
	}

	/**
	 * isAID and isBID check whether the ID is among the primary or secondary controller IDs last
	 * set by setPID or setSID.
	 */
	public boolean isAID(int scsiId) {
		ArrayList aids = new ArrayList(pscsiid.values());
		for (int i = 0; i < aids.size(); i++) {
			int aid = ((SCSIID)(aids.get(i))).scsiid;
			if (aid == scsiId)
				return true;
		}
		return false;
	}

	public boolean isBID(int scsiId) {
		ArrayList bids = new ArrayList(sscsiid.values());
		for (int i = 0; i < bids.size(); i++) {
			int bid = ((SCSIID)(bids.get(i))).scsiid;
			if (bid == scsiId)
				return true;
		}
		return false;		
	}	
}
