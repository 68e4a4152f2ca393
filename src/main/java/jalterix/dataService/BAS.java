/*
 * Wraps one raw BAS record, stored at data index 302 with its layout in dsBAS.def, and reads its
 * fields by name through the inherited getters. It finds related objects by scanning the device's
 * dataManager collections and matching unique IDs: collection 23 for BATs, 12 and 13 for logical
 * drives and volumes, and 32 for volume pairs. Name, comment, preallocation and the 371-firmware
 * attribute strings come from the device through initAttribute and are cached in fields. The
 * loaders and setters return early, changing nothing, while any BAT of this BAS reports an
 * operation in progress. getCodeOfCanDoOp runs the checks in a fixed order and returns the first
 * code that applies.
 */
package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;

import java.util.ArrayList;
import java.util.Iterator;

import tool.Tool;

public class BAS  extends EIObject{
	/**
	 * Set from the record by mapping and by the byte-array-only constructor; they go stale if
	 * source changes until mapping runs again.
	 */
	String SASid = "";
	String BASid = "";
	long SASFileUid;
	String logicalMediaId = "";
	long dataBlockSize;
	long activeBATUid;
	int maxNumOfBat;
	int numOfBat;
	long totalBATAlloc;
	/**
	 * Not assigned anywhere in this class; getThreshold asks the device each time instead of
	 * reading this field.
	 */
	public SpaceThresholdDes spaceThres;
	public ArrayList backups = new ArrayList();
	/**
	 * Built by mapping only when the mount-extra-information offset is nonzero; getOpString and
	 * getCompletePercentage use it without a null check.
	 */
	public MountStatusExtraInfor mountExtraInfor;
	
	String basName = "";
	String basComment = "";
	boolean basPreallocate = false;
	
	/**
	 * Either derived in initAttribute as parsed hex count × DAS size / 1024, or set directly to
	 * the capped mb value by setMinVirtualVolumeSize.
	 */
	private long minVirtualVolSize = 0;
	/**
	 * Cached by initAttribute only on 371-capable firmware; an empty string means the attribute is
	 * absent, and the isBASFor* tests rely on that.
	 */
	private String virtualVolumeAttribute = "";
	private String vvForCreateSASAttribute = "";
	private String virtualSnapshotAttribute = "";
	private String volPairAsyncAttribute = "";
	private String asyncTakeSIAttribute = "";

	
	/**
	 * Set to true by delMe before the device delete call and reset to false only if that call
	 * throws AgentException or EIException.
	 */
	public boolean deleting = false;
	
	/**
	 * Result codes of getCodeOfCanDoOp; that method returns only ALLOW, ROLLBACK_IN_PROGRESS,
	 * SAS_OFFLINE, LDLV_FATAL_FAIL and REACH_MAX_BAT_CNT.
	 */
	public static final int CODE_ALLOW = 1;
	public static final int CODE_MAPPED = 2;
	public static final int CODE_NO_BAT = 3;
	public static final int CODE_REACH_MAX_BAT_CNT = 4;
	public static final int CODE_LDLV_FATAL_FAIL = 5;
	public static final int CODE_HAS_ACTIVATED_BAT_MEMBER = 6;
	public static final int CODE_DEST_NOT_SYNC_SPLIT = 7;
	public static final int CODE_ROLLBACK_IN_PROGRESS = 8;
	public static final int CODE_SAS_OFFLINE = 9;
	public static final int CODE_DENY = 255;
	
	/**
	 * Operation selectors for getCodeOfCanDoOp; only OP_TAKE_SNAPSHOT triggers checks, and every
	 * other value yields CODE_ALLOW.
	 */
	public static final int OP_DELETE = 1;
	public static final int OP_TAKE_SNAPSHOT = 2;
	
	/**
	 * If the record's SAS UID reads as zero, it passes SASUid to Tool.setValue at offset 0, length
	 * 8, before mapping decodes the fields, so the cached SAS ID and later lookups see the given
	 * owner.
	 */
	public BAS(byte[] source, long SASUid, Device device) throws AgentException, EIException{
		super(source, 302, "dsBAS.def", device);
		if (getSASUid() == 0){
			Tool.setValue(source, SASUid, 0, 8);
		}
		DeviceID = device.getUID();
		mapping();
	}
	
	/**
	 * Fills the cached ID fields straight from the bytes but leaves dataBlockSize, mountExtraInfor
	 * and DeviceID unset and loads no attributes, so those getters return defaults or need mapping
	 * first.
	 */
	public BAS(byte[] source) throws AgentException, EIException{
		this.source = source;
		defFile = "dsBAS.def";
		dataIndex = 302;
		initKeys();
		SASid = getSASIdString();
		BASid = getBASIdString();
		SASFileUid = getSASFileUid();
		logicalMediaId = getAffLogicalMediaIdString();
		activeBATUid = getCurrentlyActiveBATUid();
		maxNumOfBat = getMaximumNumOfBAT();
		numOfBat = getActualNumOfBATs();
		totalBATAlloc = getTotalBATEntriesAllocatedCount();
	
	}
	
	/**
	 * Re-reads every cached field from the record and then reloads the attributes from the device;
	 * it returns this so calls can be chained after a refresh.
	 */
	public BAS mapping() throws AgentException, EIException{
		SASid = getSASIdString();
		BASid = getBASIdString();
		SASFileUid = getSASFileUid();
		logicalMediaId = getAffLogicalMediaIdString();
		dataBlockSize = getDataBlockSize();
		activeBATUid = getCurrentlyActiveBATUid();
		maxNumOfBat = getMaximumNumOfBAT();
		numOfBat = getActualNumOfBATs();
		totalBATAlloc = getTotalBATEntriesAllocatedCount();
		if (getBASMSEIO() != 0){
			mountExtraInfor = new MountStatusExtraInfor(getBASMSEI(), device);
		}
		initAttribute();
		return this;
	}
	
	/**
	 * Assigned only by the device-taking constructor; an object built from bytes alone reports 0.
	 */
	long DeviceID = 0;
	public long getDeviceID(){
		return DeviceID;
	}
	
	public byte[] getSource(){
		return source;
	}
	
	/**
	 * Returns null while a BAT operation is in progress and also on any failure, including an
	 * index past the schedule list, which is printed and swallowed.
	 */
	public BackupSchedule getBackupSchedule(int index){
		if (!isBATOpInProgress()){
			try {
				return (BackupSchedule)((Device)device).getBackupSchedule(this).get(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void initNameAndComment() throws AgentException, EIException{
		if (isBATOpInProgress()){return;}
		initName();
		initComment();
	}
	
	/**
	 * The order matters: name and comment, then preallocation, then the firmware attributes,
	 * because the minimum-size branch tests isBASForVirtualVolume, which reads the
	 * virtualVolumeAttribute just loaded.
	 */
	public void initAttribute() throws AgentException, EIException{
		if (isBATOpInProgress()){return;}
		initNameAndComment();
		initPreallocate();
		
		if (device.support371FW()){
			// DAS size is read up front because the minimum virtual volume size attribute is a hex
			// count that this size scales.
			long das = this.getOwnSAS().getDASsize();
			this.virtualVolumeAttribute = ((Device)device).getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[4]);
			this.vvForCreateSASAttribute = ((Device)device).getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[23]);
			this.virtualSnapshotAttribute = ((Device)device).getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[5]);
			this.volPairAsyncAttribute = ((Device)device).getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[10]);
			this.asyncTakeSIAttribute = ((Device)device).getDataServiceAttribute(this, dataServiceCode.virtualObjAttribute[14]);
			
			String size = null;

			if (isBASForVirtualVolume()){
				size = ((Device)device).getDataServiceAttribute(this, dataServiceCode.preDefinedObjAttribute[8]);
				if (size.equals("")){
					this.minVirtualVolSize =0;
				}else{
					try{
						// Example: attribute "10" parses as 16; with a DAS size of 2048 this gives
						// 16 × 2048 / 1024 = 32. Text that is not plain hex falls back to 0.
						this.minVirtualVolSize = Long.parseLong(size, 16)* das/1024;
					}catch(NumberFormatException e){
						this.minVirtualVolSize =0;
					}
				}
				
			}
		}
	}

	public String getVirtualVolumeAttribute(){
		if (!device.support371FW()){
			return "";
		}
		return virtualVolumeAttribute;
	}
	
	public String getVVForCreateSASAttribute(){
		if (!device.support371FW()){
			return "";
		}
		return this.vvForCreateSASAttribute;
	}
	
	public String getVirtualSnapshotAttribute(){
		if (!device.support371FW()){
			return "";
		}
		return virtualSnapshotAttribute;
	}
	public String getVolPairAsyncAttribute(){
		if (!device.support371FW()){
			return "";
		}
		return volPairAsyncAttribute;
	}
	public String getAsyncTakeSIAttribute(){
		if (!device.support371FW()){
			return "";
		}
		return asyncTakeSIAttribute;
	}
	
	public SAS getOwnSAS(){
		SAS ownSAS = null;
		ownSAS = ((Device)device).getSASObject(this.getSASUid());
		return ownSAS;
	}
	
	/**
	 * Resolves through the device by the affiliated logical media ID; a non-null result is what
	 * makes isBASForVirtualSnapshot true.
	 */
	public BAT getOwnVV(){
		BAT ownVV = null;
		ownVV = ((Device)device).getBATObject(this.getAffLogicalMediaId());
		return ownVV;
	}
	
	/**
	 * Only for virtual-snapshot BASes; it scans collection 35, not 23, for a BAT whose UID equals
	 * the affiliated media ID.
	 */
	public BAT getOwnVirtualVolume(){
		if (isBASForVirtualSnapshot()){
			ArrayList BATs = new ArrayList(((Device)this.device).dataManager.getEIObjects(35));
			for(Iterator i = BATs.iterator(); i.hasNext();){
				BAT bat = (BAT)i.next();
				if (bat.getBATUid() == this.getAffLogicalMediaId()){
					return bat;
				}
			}
		}
		return null;
	}
	public void initName() throws AgentException, EIException{
		if (isBATOpInProgress()){return;}
		basName = ((Device)device).getDataServiceAttribute(this, dataServiceCode.preDefinedObjAttribute[1]);
	}
	
	public void initComment() throws AgentException, EIException{
		if (isBATOpInProgress()){return;}
		basComment = ((Device)this.device).getBASorBATLabel(this, false);
	}
	
	public void initPreallocate() throws AgentException, EIException{
		if (isBATOpInProgress()){return;}
		basPreallocate = ((Device)device).getBASPreallocate(this);
	}
	
	
	/**
	 * Writes the key through the device and then reloads all cached attributes, so every cached
	 * field reflects the device afterwards.
	 */
	public void setAttribute(String key, String value) throws AgentException, EIException{
		if (isBATOpInProgress()){return;}
		((Device)device).setDataServiceObjectLabel(this, key, value);
		initAttribute();
	}
	
	/**
	 * Unlike setAttribute, this updates only the matching cached field and does not reload from
	 * the device.
	 */
	public void setName(String val) throws AgentException, EIException{
		if (isBATOpInProgress()){return;}
		((Device)device).setBASorBATLabel(this, true, val);
		basName = val;
	}
	public void setComment(String val) throws AgentException, EIException{
		if (isBATOpInProgress()){return;}
		((Device)device).setBASorBATLabel(this, false, val);		
		basComment = val;
	}
	
	public void setPreallocate(boolean b) throws AgentException, EIException{
		if (isBATOpInProgress()){return;}
		((Device)device).setBASPreallocate(this, b);		
		basPreallocate = b;
	}
	
	public String getName(){return basName;}
	public String getComment(){return basComment;}
	public boolean getPreallocate(){return basPreallocate;}
	
	public long getMinVirtualVolSize(){		
		// isBASForVirtualVolume is already false without 371 firmware, so in effect this returns 0
		// whenever the firmware lacks support.
		if (!device.support371FW() && !isBASForVirtualVolume()){
			return 0;
		}
		return minVirtualVolSize;
	}
 
	/**
	 * Both objects are refreshed first so that the pool's available size and this BAS's current
	 * minimum are current before the cap is computed.
	 */
	public void setMinVirtualVolumeSize(long mb, BAT vv) throws AgentException, EIException{
		if (!device.support371FW()){return;}
		this.getOwnSAS().refreshData();
		this.refreshData();
		long dassize = this.getOwnSAS().getDASsize();
		// The cap is the pool's free space plus whichever is larger, the current minimum or the
		// space the volume already uses. Example: free 1000, minimum 200, used 300 gives 1300.
		long avSize = this.getOwnSAS().getPoolAvailableSize() + 
		(this.getMinVirtualVolSize()>vv.getVVUsedSize()?this.getMinVirtualVolSize():vv.getVVUsedSize());
		mb = mb>avSize?avSize:mb;
		
		System.err.println("mb "+mb);
		// Converts mb to a count of DAS units in hex. Example: mb 2048 with dassize 1024 gives
		// 2048 units, written as "0x800". toHexString produces no dot, so the split leaves one
		// element.
		String val[] = String.valueOf(Long.toHexString(mb*1024/dassize)).split("[.]");

		System.err.println("Min 0x"+val[0]);
		this.setAttribute(dataServiceCode.preDefinedObjAttribute[8], "0x"+val[0]);
		// Must come after setAttribute, because its initAttribute call recomputes
		// minVirtualVolSize from the device; this then stores the capped mb value.
		this.minVirtualVolSize = mb;
	}
	
	public int getMinVirtualVolumePercentage(){
		// Needs at least one BAT of this BAS; an empty list makes get(0) throw. Example: minimum
		// 256 on a volume of size 1024 gives 25.
		BAT vv = (BAT)this.getBelongBAT().get(0);
		if (device.support371FW()&& vv.getSize()!=0){	
			int rc = (int)(this.getMinVirtualVolSize()*100/vv.getSize());			
			return rc;
		}
		return 0;
	}
	
	/**
	 * Prints the eight ID bytes from index 7 down to 0, two hex digits each, in upper case.
	 * Example: byte 7 = 0xAB, byte 0 = 0x01, others zero give "AB00000000000001".
	 */
	public String getBASIdString(){
		StringBuffer rc  = new StringBuffer();
		byte[] id = getByteValue("BlockAssociationSystemUniqueID");
		for(int i=7;i>=0;i--){
			rc.append(Integer.toHexString((id[i]&0xf0)>>4));
			rc.append(Integer.toHexString(id[i]&0x0f));
		}
		return rc.toString().toUpperCase();
	}
	public long getBASUid(){
		return getLongValue("BlockAssociationSystemUniqueID");
	}
	public String getSASIdString(){
		StringBuffer rc  = new StringBuffer();
		byte[] id = getByteValue("SectionAllocationSystemUniqueID");
		for(int i=7;i>=0;i--){
			rc.append(Integer.toHexString((id[i]&0xf0)>>4));
			rc.append(Integer.toHexString(id[i]&0x0f));
		}
		return rc.toString().toUpperCase();
	}
	public long getSASUid(){
		return getLongValue("SectionAllocationSystemUniqueID");
	}

	public int getStatus(){
		return getIntValue("BASStatusFlags");
	}
	
	/**
	 * Bits 4 and 5 of the status flags, the same field getMountState and getCreatDeletState read.
	 * Example: status 0x21 gives 2.
	 */
	public int getCreateDeletState(){
		return (getStatus()&0x30)>>4;
	}
	
	public String getMountCompletionStatusStr(){
		String ret = "";
		
		if (getBASMSEIO() != 0){
			// Reads the completion status out of the mount extra information; values 0, 1 and 2
			// get text, and any other value, or no extra information, gives an empty string.
			int status = Tool.getBitValue(Tool.getInt(((MountStatusExtraInfor)this.mountExtraInfor).source,4,1),0,3);
			switch (status){
			case 0:
				ret = "No Error, ";
				break;
			case 1:
				ret = "Creating in Progress, ";
				break;
			case 2:
				ret = "Deleting in Progress, ";
				break;				
			}
		}
		return ret;
	}
	
	public String getOpString(){
		// OR with 0 changes nothing; the first two bytes of the check extra information are
		// shifted right by 5, and only values 1 and 2 are named.
		int status =(Tool.getInt(this.mountExtraInfor.checkExtraInfor.getSCEI(), 0, 2)|0)>>5;
		String ret = "";
		switch (status){
		case 1:
			ret = "Creating, ";
			break;
		case 2:
			ret = "Initializing, ";
			break;			
		}
		return ret;
	}
	
	public int getCompletePercentage(){
			// Keeps only the low eight bits of the four-byte value at offset 2.
			return Tool.getInt(this.mountExtraInfor.checkExtraInfor.getSCEI(), 2,4)&0xff;
		
	}
	
	public String getBASLabel(){
		String ret = "";
		return ret;
	}
	
	public long getSASFileUid(){return getLongValue("SASFileUniqueID");}
	
	public byte[] getAffiliatedLogicalMediaID(){
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		return id;
	}
	
	public String getLdLvIdString(){return Integer.toHexString(getLdLvId()).toUpperCase();}
	/**
	 * The affiliated media ID packs the LD/LV ID in bytes 0–3 (getLdLvId) and the partition tag in
	 * bytes 4–7.
	 */
	public int getPartitionTag(){
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		return Tool.getInt(id, 4, 4);
	}
	
	/**
	 * Logical drives are searched before logical volumes; the tag is turned into an index by the
	 * object found, and -1 means the ID matched neither.
	 */
	public int getPartitionIndex(){
		LogicalDrive realLd;
		LogicalVolume realLv ;
		ArrayList realLDs = ((Device)device).dataManager.getEIObjects(12);
		for (int i=0;i<realLDs.size();i++){
			if (this.getLdLvId() == ((LogicalDrive)realLDs.get(i)).getId()){
				realLd =(LogicalDrive)realLDs.get(i);
				return realLd.partTag2partIdx(this.getPartitionTag());
			}
		}
		ArrayList realLVs = ((Device)device).dataManager.getEIObjects(13);
		for (int i=0;i<realLVs.size();i++){
			if (this.getLdLvId() == ((LogicalVolume)realLVs.get(i)).getId()){
				realLv =(LogicalVolume)realLVs.get(i);
				return realLv.partTag2partIdx(this.getPartitionTag());
			}
		}
		return -1;
	}
	
	/**
	 * Uses the same search as getPartitionIndex: 0 means the ID belongs to a logical drive, 1 to a
	 * logical volume, -1 to neither.
	 */
	public int getPartitionType(){				
		ArrayList realLDs = ((Device)device).dataManager.getEIObjects(12);
		for (int i=0;i<realLDs.size();i++){
			if (this.getLdLvId() == ((LogicalDrive)realLDs.get(i)).getId()){
				return 0;
			}
		}
		ArrayList realLVs = ((Device)device).dataManager.getEIObjects(13);
		for (int i=0;i<realLVs.size();i++){
			if (this.getLdLvId() == ((LogicalVolume)realLVs.get(i)).getId()){
				return 1;
			}
		}
		return -1;
	}
	
	/**
	 * Falls back to the logical volume when no logical drive matches; it needs one of them to
	 * exist and a valid partition index, and column 1 of that partition row is used as the size.
	 */
	public Long getSize(){
		long size = 0;
		LogicalDrive ld = this.getLDObject();
		LogicalVolume lv = null;
		if (ld == null){
			lv =this.getLVObject();
			size = lv.partitionData[getPartitionIndex()][1];
			
		}else{
			size = ld.partitionData[getPartitionIndex()][1];
		}
		return new Long(size);
		
	}
	
	public LogicalVolume getLVObject(){
		return ((Device)device).getLVObject(getLdLvId());
	}
	public LogicalDrive getLDObject(){
		return ((Device)device).getLDObject(getLdLvId());
	}
	public int getLdLvId(){
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		return Tool.getInt(id, 0, 4);
	}
	public long getAffLogicalMediaId(){
		return getLongValue("AffiliatedLogicalMediaID");
	}
	
	public String getAffLogicalMediaIdString(){
		StringBuffer rc  = new StringBuffer();
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		for(int i=7;i>=0;i--){
			rc.append(Integer.toHexString((id[i]&0xf0)>>4));
			rc.append(Integer.toHexString(id[i]&0x0f));
		}
		return rc.toString().toUpperCase();
	}
	
	/**
	 * Prints only bytes 7 down to 4, so the result is the eight-hex-digit partition tag.
	 */
	public String getPartitionTagString(){
		StringBuffer rc  = new StringBuffer();
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		for(int i=7;i>=4;i--){
			rc.append(Integer.toHexString((id[i]&0xf0)>>4));
			rc.append(Integer.toHexString(id[i]&0x0f));
		}
		return rc.toString().toUpperCase();
	}
	
	public long getDataBlockSize(){
		// The stored value is a power-of-two index over 512 bytes. Example: index 0 gives 512,
		// index 3 gives 4096.
		long dataBlockSize = (1<<(getLongValue("DataBlockSize") + 9));
		return dataBlockSize; 
	}
	
	public String getBlockSizeString(){
		// Expressed in units of 512 bytes: index 0 gives "512bytes"; index 3 gives 8, halved to
		// "4K", which agrees with getDataBlockSize.
		int dataBlkSize = 1<<((int)getDataBlockSizeIndex());
		String unit = "";
		if (dataBlkSize == 1){
			unit = "bytes";
			dataBlkSize = 512;
		}else{
			unit = "K";
			
			dataBlkSize = dataBlkSize>>1;
		}
		return String.valueOf(dataBlkSize)+unit;
	}
	
	public long getDataBlockSizeIndex(){
		return getLongValue("DataBlockSize");
	}
	
	public long getCurrentlyActiveBATUid(){return getLongValue("CurrentlyActiveBlockAssociationTableUniqueID");}
	
	/**
	 * A BAT matches only if it is valid-active and its UID equals the active UID; otherwise null,
	 * including when the UID is 0.
	 */
	public BAT getCurrentlyActiveBAT(){
		long id = getCurrentlyActiveBATUid();
		ArrayList belongBATs = this.getBelongBAT();
		BAT bat;
		for (int i=0;i<belongBATs.size();i++){
			bat = (BAT)belongBATs.get(i);
			if (bat.isValidActive()){
				if (bat.getBATUid() == id){
					return bat;
				}
			}
		}
		return null;
	}
	
	public String getCurrentActiveBATIdString(){
		String ret = "";
		// A zero UID means no BAT is active, so an empty string is returned instead of sixteen
		// zeros.
		if (getCurrentlyActiveBATUid() == 0){return ret;}
		
		StringBuffer rc  = new StringBuffer();
		byte[] id = getByteValue("CurrentlyActiveBlockAssociationTableUniqueID");
		for(int i=7;i>=0;i--){
			rc.append(Integer.toHexString((id[i]&0xf0)>>4));
			rc.append(Integer.toHexString(id[i]&0x0f));
		}
		ret = rc.toString().toUpperCase();
		return ret;
	}
	
	public int getMaximumNumOfBAT(){return getIntValue("MaximumNumberOfBlockAssociationTables");}
	/**
	 * A BAT counts if it is active now or has a positive actual activation time;
	 * getActivedBATCount counts the same way.
	 */
	public int getCurrentActivatedBATCnt(){
		ArrayList belongBATs = this.getBelongBAT();
		BAT bat;
		int cnt = 0;
		for (int i=0;i<belongBATs.size();i++){
			bat = (BAT)belongBATs.get(i);
			if (bat.isActive() || (bat.getActActualTime()>0))
			{cnt++;}
		}
		return cnt;
	}
	
	/**
	 * Same as getCurrentActivatedBATCnt but also requires a positive creation time.
	 */
	public int getCurrentActivatedAndValidBATCnt(){
		ArrayList belongBATs = this.getBelongBAT();
		BAT bat;
		int cnt = 0;
		for (int i=0;i<belongBATs.size();i++){
			bat = (BAT)belongBATs.get(i);
			if ((bat.isActive() || (bat.getActActualTime()>0)) && (bat.getCreateTime()>0))
			{cnt++;}
		}
		return cnt;
	}
	
	public int getActualNumOfBATs(){return getIntValue("ActualNumberOfBATs");}
	/**
	 * Both totals are read as int and widened to long.
	 */
	public long getTotalNumOfDataBlocksAllocated(){return getIntValue("TotalNumberOfDataBlocksAllocated");}
	public long getTotalBATEntriesAllocatedCount(){return getIntValue("TotalNumberOfBATEntriesAllocated");}
	
	public boolean isActive(){
		return (getCurrentlyActiveBATUid() == 0)?false:true;
		
	}	
	/**
	 * True as soon as at least one BAT of this BAS reports it can be activated under maxActCnt.
	 */
	public boolean canDoTakeSnapshot(int maxActCnt){
		ArrayList belongBAT =  this.getBelongBAT();
		int val = 0;
		for (int i=0;i<belongBAT.size();i++){
			BAT bat = (BAT)belongBAT.get(i);
			if (bat.canDoActive(maxActCnt)){
				val++;
			}
		}
		return val>0;
	}
	
	/**
	 * Asks the device every call; null while a BAT operation is in progress or when the query
	 * throws.
	 */
	public SpaceThresholdDes getThreshold(){
		if (!isBATOpInProgress()){
			try {
				return ((Device)device).getSpaceThreadHold(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public int getThresholdCount(){
		if (!isBATOpInProgress()){
			try {
				return ((Device)this.device).getSpaceThreadHold(this).getThresholdCount();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	public String getStatusString(){
		String ret = "";
		if (isOnline()){
			ret += "On-line, ";
		}else ret += "Off-line, ";
		return ret;
	}
	
	/**
	 * Bit 0 of the status is the offline flag, so online means that bit is clear.
	 */
	public boolean isOnline(){
		return !((getStatus()&0x00000001)==0x00000001);
	}
	public boolean isInconsistencies(){
		return ((getStatus()&0x00000100)==0x00000100);
	}
	public boolean isRecoveredButDataSuspected(){
		return ((getStatus()&0x00000200)==0x00000200);
	}
	public boolean isInconsistenciesOwnedSAS(){
		return ((getStatus()&0x00001000)==0x00001000);
	}
	public boolean isRecoveredButDataSuspectedOwnedSAS(){
		return ((getStatus()&0x00002000)==0x00002000);
	}
	
	public boolean isPreallocate(){
		return basPreallocate;
	}


	/**
	 * Each of these actions passes to the device the same bit that its matching status test
	 * checks: 0x01 offline, 0x0100 and 0x0200 for this BAS, 0x1000 and 0x2000 for the owning SAS.
	 */
	public void bringOnline() throws AgentException, EIException{
		((Device)device).setSAS_Online_Recover_ClearSuspectData(this, 3, 0x01,0);
	}
	
	public void recover() throws AgentException, EIException{
		((Device)device).setSAS_Online_Recover_ClearSuspectData(this, 3, 0x0100,0);
	}
	
	public void clearSuspectData() throws AgentException, EIException{
		((Device)device).setSAS_Online_Recover_ClearSuspectData(this, 3, 0x0200,0);
	}
	
	public void recoverOwnedSAS() throws AgentException, EIException{
		((Device)device).setSAS_Online_Recover_ClearSuspectData(this, 3, 0x1000,0);
	}
	
	public void clearSuspectDataOwnedSAS() throws AgentException, EIException{
		((Device)device).setSAS_Online_Recover_ClearSuspectData(this, 3, 0x2000,0);
	}
	
	/**
	 * The flag is raised before the device call, lowered again if either checked exception is
	 * thrown, and the exception is rethrown.
	 */
	public void delMe() throws AgentException, EIException{
    	deleting = true;
    	
    	try{
    		System.err.println("Del BAS: "+ this.toString());
    		((Device)this.device).deleteBAS(this);
    	}catch(AgentException aEx){
    		deleting = false;
    		throw aEx;
    	}catch(EIException eEx){
    		deleting = false;
    		throw eEx;
    	}
	}
	
	/**
	 * True only if both the LD/LV ID and the tag of the given partition index match; a failed tag
	 * lookup gives false.
	 */
	public boolean chkBASByLdLv(int LdLvId, int partIdx){
		boolean flag = true;
		int partTag = -1;
		
		

		if (getLdLvId() != LdLvId){
			flag = false;
			return flag;
		}else{
			try {
				partTag = ((Device)device).getPartitionTag(LdLvId, partIdx);
				if (getPartitionTag() != partTag){
					flag = false;
					return flag;
				}else{
					flag = true;
					return flag;
				}
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
				return flag;
			}
		}
	}
	
	public boolean containsPartition(int ldlvid, int partIndex){		
		return isSourcePartition(ldlvid, partIndex);
	}
	
	/**
	 * A partIndex of -1 matches any partition of the LD/LV. If the tag lookup throws, partTag
	 * stays -1, so it matches only if this BAS's own tag is also -1.
	 */
	public boolean isSourcePartition(int ldlvid, int partIndex){
		boolean flag = true;
		int partTag = -1;
		
		if (getLdLvId() != ldlvid){
			flag = false;
		}else{
			if (partIndex == -1){
				return flag;
			}
			
			try {
				partTag = ((Device)device).getPartitionTag(ldlvid, partIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (partTag != this.getPartitionTag()){
				flag =false;				
			}
		}
		return flag;
	}
	
	/**
	 * Scans every BAT of this BAS each call; the attribute loaders and setters use it as a guard
	 * and return silently when it is true.
	 */
	public boolean isBATOpInProgress(){
		for(Iterator i = this.getBelongBAT().iterator(); i.hasNext();){		
			BAT bat = (BAT)i.next();
			if (bat.isOpInProgress()){
				return true;
			}
		}
		return false;
	}
	
	public int getMountState(){return (this.getStatus()&0x00000030)>>4;}
	public int getCreatDeletState(){return (this.getStatus()&0x00000030)>>4;}

	public String getMountStateString(){
		String ret = "";
		switch(getMountState()){
		case 0:
			ret += "Unmounted or Operation-in-progress";
			break;
		case 1:
			ret += "Mount succeeded";
			break;
		case 2:
			ret += "Mount failed";
			break;
		case 3:
			ret += "Mount succeeded but data may be suspect";
			break;
		}
		return ret;
	}
	
	public int getBASMSEIO(){
		return getIntValue("BASMountStatusExtraInformationOffset");
	}
	
	/**
	 * Reads a two-byte length at the extra-information offset within source.
	 */
	public int getBASMSEIL(){
		return Tool.getInt(source,getBASMSEIO(),2);
	}
	
	/**
	 * Copies everything from the extra-information offset to the end of source, not just
	 * getBASMSEIL bytes.
	 */
	public byte[] getBASMSEI(){
		return Tool.getByte(source,getBASMSEIO(),source.length-getBASMSEIO());
	}
	
	/**
	 * Collects virtual-snapshot BATs of this BAS whose BAT index is at least index; a BAT whose
	 * checks throw is printed and skipped.
	 */
	public ArrayList getBelongSIFromIndex(int index){
		ArrayList rc = new ArrayList();
		boolean flag;
		// Iterates over a copy of collection 23, so changes to the manager's collection do not
		// disturb the loop.
		ArrayList BATs = new ArrayList(((Device)this.device).dataManager.getEIObjects(23));
		for(Iterator i = BATs.iterator(); i.hasNext();){
			BAT bat = (BAT)i.next();
			try {
				if (bat.isVirtualSnapshot()){
					flag = (bat.getBASUid() == this.getBASUid()) && (bat.getIndexOfBAT()>=index)?true:false;
					if (flag &&(!rc.contains(bat))){
						rc.add(bat);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}	
		return rc;
	}
	
	public ArrayList getBelongVV(){
		ArrayList rc = new ArrayList();
		ArrayList BATs = new ArrayList(((Device)this.device).dataManager.getEIObjects(23));
		for(Iterator i = BATs.iterator(); i.hasNext();){
			BAT bat = (BAT)i.next();
			try {
				if (bat.getBASUid() == this.getBASUid() && bat.isVirtualVolume()){
					if (!rc.contains(bat)){
						rc.add(bat);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}	
		return rc;
	}

	/**
	 * Selects BATs that were created but never activated: not active, no positive activation time,
	 * positive creation time.
	 */
	public ArrayList getNonActBAT(){
		ArrayList rc = new ArrayList();
		ArrayList BATs = new ArrayList(((Device)this.device).dataManager.getEIObjects(23));
		for(Iterator i = BATs.iterator(); i.hasNext();){
			BAT bat = (BAT)i.next();
			try {
				if ((bat.getBASUid() == this.getBASUid()) && (!bat.isActive()) && (bat.getActActualTime()<=0) && (bat.getCreateTime()>0)){
					if (!rc.contains(bat)){
						rc.add(bat);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}	
		return rc;
	}
	
	/**
	 * Selects BATs that are active or have been activated, and also have a positive creation time.
	 */
	public ArrayList getBelongSI(){
		ArrayList rc = new ArrayList();
		ArrayList BATs = new ArrayList(((Device)this.device).dataManager.getEIObjects(23));
		for(Iterator i = BATs.iterator(); i.hasNext();){
			BAT bat = (BAT)i.next();
			try {
				if (((bat.isActive()) || (bat.getActActualTime()>0)) && (bat.getCreateTime()>0)){
					if (bat.getBASUid() == this.getBASUid()){
						if (!rc.contains(bat)){
							rc.add(bat);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}	
		return rc;
	}
	
	/**
	 * All BATs whose BAS UID matches, with duplicates by BAT.equals dropped; most relationship
	 * queries in this class build on this list.
	 */
	public ArrayList getBelongBAT(){
		ArrayList rc = new ArrayList();
		ArrayList BATs = new ArrayList(((Device)this.device).dataManager.getEIObjects(23));
		for(Iterator i = BATs.iterator(); i.hasNext();){
			BAT bat = (BAT)i.next();
			try {
				if (bat.getBASUid() == this.getBASUid()){
					if (!rc.contains(bat)){
						rc.add(bat);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}	
		return rc;
	}
	
	/**
	 * Unlike the other scans this has no try/catch, so an exception from a BAT check reaches the
	 * caller.
	 */
	public ArrayList getBelongUsedBAT(){
		ArrayList rc = new ArrayList();
		ArrayList BATs = new ArrayList(((Device)this.device).dataManager.getEIObjects(23));
		for(Iterator i = BATs.iterator(); i.hasNext();){
			BAT bat = (BAT)i.next();
			if (bat.getBASUid() == this.getBASUid() &&(bat.isVirtualSnapshot() || bat.isVirtualVolume() || bat.isBATForAsync())){
				if (!rc.contains(bat)){
					rc.add(bat);
				}
			}
		}	
		return rc;
	}
	
	public boolean isBASForVirtualVolume(){
		if (!device.support371FW()){
			return false;
		}
		if ((this.getVirtualVolumeAttribute() != null)&&(this.getVirtualVolumeAttribute().length() != 0)){
				return true;
		}
		return false;
	}
	
	/**
	 * Applies only when the affiliated media ID is 0; then either a BAT linked to a create-SAS BAS
	 * or a non-empty create-SAS attribute makes it true.
	 */
	public boolean isBASForVVCreateSAS(){
		if (device.support371FW()){
			if (getAffLogicalMediaId() == 0){
				for(Iterator i = this.getBelongBAT().iterator(); i.hasNext();){		
					BAT bat = (BAT)i.next();
					if (bat.getBelongSASOfBATForCreateSAS() != null){
						return true;
					}
				}
				if ((this.getVVForCreateSASAttribute() != null) && (this.getVVForCreateSASAttribute().length() != 0)){
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	public boolean isBASForVirtualSnapshot(){
		if (!device.support371FW()){
			return false;
		}
		// A virtual snapshot needs an owning volume BAT and must not be either of the two
		// asynchronous kinds, which take precedence.
		if (this.getOwnVV() != null && (!isBASForAsyncTakeSI()) && (!isBASForVolPairAsync())){				
			return true;
		}
		return false;
	}
	
	public boolean isBASForVolPairAsync(){
		if (!device.support371FW()){
			return false;
		}	
		if ((this.getVolPairAsyncAttribute() != null)&&(this.getVolPairAsyncAttribute().length() != 0)){
			return true;
		}
		return false;
	}
	
	public boolean isBASForAsyncTakeSI(){
		if (!device.support371FW()){
			return false;
		}	
		if ((this.getAsyncTakeSIAttribute() != null)&&(this.getAsyncTakeSIAttribute().length() != 0)){
			return true;
		}
		return false;
	}
	
	/**
	 * Local use means none of the five special roles applies; every test except
	 * isBASForVirtualSnapshot depends on the cached attributes.
	 */
	public boolean isBASForLocalUse(){
		return !isBASForVirtualVolume() &&
		!isBASForVirtualSnapshot() &&
		!isBASForVolPairAsync() &&
		!isBASForAsyncTakeSI() &&
		!isBASForVVCreateSAS();
	}
	
	public BAT getOwnBATOfBASForVVCreateContainer(){
		if (!device.support371FW()){
			return null;
		}
		// The attribute text must equal the BAT's ID string exactly, upper case included, to
		// match.
		if (this.getVVForCreateSASAttribute() != null && this.getVVForCreateSASAttribute().length()>0){
			String id = this.getVVForCreateSASAttribute();
			ArrayList bats = new ArrayList(((Device)this.device).dataManager.getEIObjects(23));
			for (Iterator i = bats.iterator();i.hasNext();){
				BAT bat = (BAT)i.next();
				if (bat.getBATIdString().equals(id)){
					return bat;
				}
			}
		}		
		return null;
	}
	/**
	 * Returns the first pair whose destination sits on this BAS's LD/LV and partition and whose
	 * source's affiliated media ID equals the UID of one of this BAS's BATs.
	 */
	public SMP getVolPair(){
		ArrayList smpList = new ArrayList(((Device)this.device).dataManager.getEIObjects(32));
		for(Iterator i = smpList.iterator(); i.hasNext();){
			SMP smp = (SMP)i.next();
			SMS srcSMS = smp.getSrcSMS();
			SMS dstSMS = smp.getDestSMS();
			if (dstSMS != null){
				if ((this.getLdLvId() == dstSMS.getLdLvId() &&
						this.getPartitionIndex() == dstSMS.getPartitionIndex())){
					for(Iterator j = this.getBelongBAT().iterator(); j.hasNext();){
						BAT bat = (BAT)j.next();
						if(srcSMS != null && bat.getBATUid() == srcSMS.getAffLogicalMediaId()){							
							return smp;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * A rollback is taken to be in progress only when the pair is split, update tracking is
	 * disabled and a sync is running, all three at once.
	 */
	public boolean rollbackInProgress(){
		boolean rc = false;
		SMP smp = null;	
		if ((smp = getVolPair())!= null){
			if (smp.isVolSplit()){
				if (smp.disableUpdateTracking() && smp.syncIsInProgress()){
					rc = true;
				}
			}
		}
		return rc;
	}
	
	public final static int DEFAULT_MAX_BATS = 1024;
	public int getActivedBATCount(){
		int cnt = 0;
		BAT dBAT;
		ArrayList belongBATs = this.getBelongBAT();
		for(int i=0;i<belongBATs.size();i++){
			dBAT = (BAT)belongBATs.get(i);
			if (dBAT.isActive() || (dBAT.getActActualTime()>0)){
				cnt++;
			}
		}
		return cnt;
	}
	
	/**
	 * For snapshots the checks run in order and the first failure wins: rollback, SAS offline, any
	 * fatal LD/LV of the SAS, this BAS's own fatal LD or LV, then the activation limit.
	 */
	public int getCodeOfCanDoOp(int op){
		int code = CODE_ALLOW;
		if (op == OP_TAKE_SNAPSHOT){
			//Check if data blocks belonged to the BAS is in rolling back.
			if (rollbackInProgress()){
				return CODE_ROLLBACK_IN_PROGRESS;
			}
			
			//Check if SAS is offline
			SAS sas = this.getOwnSAS();
			if (!sas.isOnline()){
				return CODE_SAS_OFFLINE;
			}
				
			//Check if there's any fatal fail LD/LV
			ArrayList ldlvs = sas.getBelongLdLvs();
			for(Iterator i = ldlvs.iterator(); i.hasNext();){
				Object obj = i.next();
				if (obj instanceof LogicalDrive){
					LogicalDrive ld = (LogicalDrive)obj;
					if (ld.isFatalFail()){return CODE_LDLV_FATAL_FAIL;}
				}else{
					if (obj instanceof LogicalVolume){
					LogicalVolume lv = (LogicalVolume)obj;
					if (lv.isFatalFail()){return CODE_LDLV_FATAL_FAIL;}					
					}
				}
			}
			
			// The BAS's own LD/LV is checked too, trying the logical drive first and then the
			// logical volume.
			Object basVol = ((Device)device).getLDObject(getLdLvId());
			if (basVol != null){
				LogicalDrive ld = (LogicalDrive)basVol;
				if (ld.isFatalFail()){return CODE_LDLV_FATAL_FAIL;}
			}else{
				if ((basVol = ((Device)device).getLVObject(getLdLvId()))!=null){
					LogicalVolume lv = (LogicalVolume)basVol;
					if (lv.isFatalFail()){return CODE_LDLV_FATAL_FAIL;}
				}
			}
			//Check if max activate snapshot count reached
			if (code == CODE_ALLOW){
				
			
			int canActiveCount = device.getMaxBATPerBAS();
			int belongActivatedBATCnt = this.getActivedBATCount();
			// Example: device limit 32 with 32 BATs already activated gives
			// CODE_REACH_MAX_BAT_CNT; 31 leaves CODE_ALLOW.
			if (belongActivatedBATCnt >= canActiveCount){
				code = CODE_REACH_MAX_BAT_CNT;
			}
			}
			
			}
		return code;
	}
	/**
	 * Equality is by BAS UID alone, which is what the contains checks on BAS lists depend on.
	 */
	public boolean equals(Object obj){
		if (obj instanceof BAS){
			if (this.getBASUid() == ((BAS)obj).getBASUid()){
				return true;
			}
		}
		return false;
	}
	/**
	 * Each part is recomputed, and the isBASFor* tests query BATs and the device, so this string
	 * costs several collection scans.
	 */
	public String toString(){
		return "BAS: "+ this.getBASIdString()+"(SAS:"+this.getSASIdString()+", Aff: "+ this.getAffLogicalMediaIdString()+", Mount Status: "+this.getMountStateString() +", Mount Completion status: "+
		this.getMountCompletionStatusStr()+", isBASForVirtualVolume: "+isBASForVirtualVolume()+", isBASForVirtualSnapshot: "+isBASForVirtualSnapshot()+", isBASForVolPairAsync: "+isBASForVolPairAsync()+", isBASForAsyncTakeSI: "+isBASForAsyncTakeSI()+", isBASForVVCreateSAS: "+isBASForVVCreateSAS()+")";
	}
	
	public int getGlobalMaxActBATCount(){
		
		// Looks up the value under global attribute key 1 in the collection 24 map and parses its
		// text as a decimal int; non-numeric text throws NumberFormatException.
		return Integer.parseInt(((Device)this.device).dataManager.getEIObjectsInMap(24).get(dataServiceCode.GlobalAttribute[1]).toString());
	}
	
}
