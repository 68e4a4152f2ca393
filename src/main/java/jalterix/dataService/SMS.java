/*
 * Wraps one data-service record held as a byte array and answers questions about it through named
 * fields read by EIObject. These include hex identifiers, status-flag bits, size in MB and
 * capacity, and links to pairs (SMP), pools (SAS), BATs, logical drives and volumes. The
 * constructor may patch the SAS id into the source bytes and then calls mapping(), which caches
 * the main fields and parses the mount extra information. Most relationship queries rescan
 * device.dataManager lists on every call rather than caching. canDoOp checks device-wide limits
 * before a pair-create or map operation and reports the first limit hit as a status code.
 */
package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.RemoteMediaExtent;

import java.util.ArrayList;
import java.util.Iterator;

import tool.Tool;

public class SMS extends EIObject{
  /**
   * These fields are snapshots filled by mapping(); they go stale if source changes until
   * mapping() runs again. The id strings are 16 uppercase hex digits.
   */
  String SASid = "";
  String SMSid = "";
  long SASFileUid;
  String logicalMediaId = "";
  /**
   * Holds MB, as converted by getDataBlockSize, not the raw field value.
   */
  long dataBlockSize;
  long totalDataBlock;
  int maxNumOfVLT;

  /**
   * Operation codes accepted by canDoOp; any other value falls through to STATUS_OK.
   */
  public static final int OP_CRATE_PAIR_AND_SYNC = 0;
  public static final int OP_MAP = 1;
  /**
   * Results of canDoOp; only STATUS_OK means no limit or pairing rule blocked the operation.
   */
  public static final int STATUS_OK = 0;
  public static final int STATUS_REACHED_MAX_SRC_VOL_LIMIT_IN_A_POOL = 1;
  public static final int STATUS_REACHED_MAX_PAIR_LIMIT_IN_A_POOL = 2;
  public static final int STATUS_SRC_TO_DEST_LIMIT = 3;
  public static final int STATUS_DEST_NOT_SPLIT = 4;
  public static final int STATUS_DEST_FROM_REMOTE = 5;

  /**
   * Stays null when the extra-information offset is zero; getOpString and getCompletePercentage
   * dereference it.
   */
  public MountStatusExtraInfor mountExtraInfor;

  public SMS(byte [] source,long SASUid, Device device) throws AgentException, EIException{
    super(source, 306, "dsSMS.def", device);
    // When the record's SAS id reads as zero, the given SASUid is written into bytes 0 to 7 of the
    // caller's array. This happens before mapping() so that the cached SASid reflects it.
    if(getSASUid() == 0)//fill in the SASUid when the source data lacks one
      tool.Tool.setValue(source, SASUid, 0, 8);
    mapping();
  }
  /**
   * Copies getter results into the cached fields and returns this so that calls can be chained.
   */
  public SMS mapping() throws AgentException, EIException {
     SASid = getSASIdString();
     SMSid = getSMSIdString();
     SASFileUid = getSASFileUid();
     logicalMediaId = getAffLogicalMediaIdString();
     dataBlockSize = getDataBlockSize();
     totalDataBlock = getTotalNumOfDataBlocks();
     maxNumOfVLT = getMaxNumOfVLT();
     // A zero offset means there is no mount extra information, so mountExtraInfor is left unset.
     if(getSMSMSEIO()!=0){
       mountExtraInfor = new MountStatusExtraInfor(getSMSMSEI(), device);
     }
     return this;
  }
  public byte[] getSource() {return source;}

  /**
   * Only the first pair whose destination is this SMS decides the result. An SMS that is no pair's
   * destination counts as complete.
   */
  public boolean isCopyComplete(){
    Iterator i = device.dataManager.getEIObjects(32).iterator();
    while(i.hasNext()){
      SMP smp = (SMP)i.next();
      if(smp.getDstSMSUid() == this.getSMSUid()){
        if(smp.syncComplete())
          return true;
        else
          return false;
      }
    }
    return true;
  }
  /**
   * Walks bytes 7 down to 0, two hex digits each, so the text is always 16 characters. For
   * example, byte 0 = 0x01 and byte 7 = 0xAB give "AB00000000000001".
   */
  public String getSMSIdString(){
    StringBuffer rc = new StringBuffer();
    byte[] id = getByteValue("SMSUniqueID");
    for(int i=7; i>=0; i--){
      rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
      rc.append(Integer.toHexString(id[i] & 0xf));
    }
    return rc.toString().toUpperCase();
  }

  public long getSMSUid(){
      return getLongValue("SMSUniqueID");
  }

  public String getSASIdString(){
    StringBuffer rc = new StringBuffer();
    byte[] id = getByteValue("SectionAllocationSystemUniqueID");
    for(int i=7; i>=0; i--){
      rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
      rc.append(Integer.toHexString(id[i] & 0xf));
    }
    return rc.toString().toUpperCase();
  }
  
  public long getSASUid(){
    return getLongValue("SectionAllocationSystemUniqueID");
  }

  /**
   * Returns null when no SAS in the list has this SMS's SAS uid.
   */
  public ArrayList getSASLDLVInfo(){
    Iterator i = device.dataManager.getEIObjects(20).iterator();
    while(i.hasNext()){
      SAS sas = (SAS)i.next();
      if(sas.getSASUid()==this.getSASUid())
        return sas.getLdLvInfo();
    }
    return null;
  }

  public int getStatus(){
    return getIntValue("SMSStatusFlags");
  }

  /**
   * Takes the first two bytes of the check extra information and shifts them right by 5. For
   * example, 0x0020 gives 1 ("Creating, ") and 0x0040 gives 2, while 0x0060 gives 3 and yields "".
   * The trailing ", " lets callers concatenate status strings.
   */
  public String getOpString(){
    int status = Tool.getInt(mountExtraInfor.checkExtraInfor.getSCEI(), 0, 2);
    status = status >> 5;
    String ret = "";
    switch(status){
      case 0:
      break;
      case 1:
      ret += "Creating, ";
      break;
      case 2:
      ret += "Initializing, ";
    }
    return ret;
  }

  /**
   * Reads four bytes at offset 2, prints them through Tool.printHexBytes, and keeps only the low
   * byte. For example, 0x00000164 becomes 0x64, which is 100.
   */
  public int getCompletePercentage(){
    Tool.printHexBytes(Tool.getByte(mountExtraInfor.checkExtraInfor.getSCEI(), 2, 4),"SMS getCompletePercentage ");
    int percent = Tool.getInt(mountExtraInfor.checkExtraInfor.getSCEI(), 2, 4);
    percent &= 0xff;
    return percent;
  }

  public long getSASFileUid(){
    return getLongValue("SASFileUniqueID");
  }

  /**
   * @return Byte Array, id of AffLogicalMedia
   */
  public byte[] getAffiliatedLogicalMediaID(){
    byte[] id = getByteValue("AffiliatedLogicalMediaID");
    return id;
  }

  public String getLdLvIdString(){
    // caution: the length of this string may be only 3
    return Integer.toHexString(getLdLvId()).toUpperCase();
  }

  /**
   * The partition tag is the int in bytes 4 to 7 of the affiliated id, while getLdLvId reads bytes
   * 0 to 3.
   */
  public int getPartitionTag(){
    byte[] id = getByteValue("AffiliatedLogicalMediaID");
    return Tool.getInt(id, 4, 4);
  }

  /**
   * Checks logical drives before logical volumes, converting the tag to an index on the first id
   * match. Returns -1 when neither list has the id.
   */
  public int getPartitionIndex(){
    ArrayList realLDs = device.dataManager.getEIObjects(12);
    for(int i=0; i<realLDs.size(); i++) {
      if(this.getLdLvId() == ((LogicalDrive)realLDs.get(i)).getId()) {
        LogicalDrive realLd = (LogicalDrive)realLDs.get(i);
        return realLd.partTag2partIdx(this.getPartitionTag());
       }
    }

    ArrayList realLVs = device.dataManager.getEIObjects(13);
    for(int i=0; i<realLVs.size(); i++) {
      if(this.getLdLvId() == ((LogicalVolume)realLVs.get(i)).getId()) {
        LogicalVolume realLv = (LogicalVolume)realLVs.get(i);
        return realLv.partTag2partIdx(this.getPartitionTag());
      }
    }
    return -1;
  }


  /**
   * Returns 0 when the device has no SAS with this uid.
   */
  public long getSASSize(){
    SAS sas = device.getSASObject(getSASUid());
    if(sas!=null)
      return sas.getPoolSize();
    else
      return 0;
  }

  /**
   * Resolution order is logical drive, logical volume, remote extent, then BAT. A drive or volume
   * yields column 1 of the partition row.
   */
  public long getSize(){
   int LdLvId = this.getLdLvId();
   // partIdx here holds the partition tag, not an index; it is converted to an index before
   // partitionData is read below.
   int partIdx = this.getPartitionTag();
   //1. LogicalDrive
    LogicalDrive ld = device.getLDObject(LdLvId);
    if(ld!=null) {
      return ld.partitionData[ld.partTag2partIdx(partIdx)][1];
    }
   //2. LoigcalVolume
    LogicalVolume lv = device.getLVObject(LdLvId);
    if(lv!=null) {
      return lv.partitionData[lv.partTag2partIdx(partIdx)][1];
    }
   
    //4. RemoteMediaExtent
   RemoteMediaExtent remoteMe = device.getRemoteMe(LdLvId, partIdx);
   if(remoteMe!=null) {
     return remoteMe.getCapacity();
   }
   //3. Virtual Volume + Snapshot
     BAT bat = device.getBATObject(this.getAffLogicalMediaId());
      if(bat!=null) {
         if(bat.isVirtualVolume()) return bat.getSize();
         else {
           BAS bas = device.getBASObject(bat.getBASUid());
           LdLvId = bas.getLdLvId();
           partIdx = bas.getPartitionTag();
		   //1. LogicalDrive
		    ld = device.getLDObject(LdLvId);
		    if(ld!=null) {
		      return ld.partitionData[ld.partTag2partIdx(partIdx)][1];
		    }
		   //2. LoigcalVolume
		    lv = device.getLVObject(LdLvId);
		    if(lv!=null) {
		      return lv.partitionData[lv.partTag2partIdx(partIdx)][1];
		    } 
         }     
     }
     else {
       return 0;
     }
   // Reached when the BAT's backing media is neither a known drive nor volume.
   return 0;
  }
  public int getLdLvId(){
    byte[] id = getByteValue("AffiliatedLogicalMediaID");
    return Tool.getInt(id, 0, 4);
  }

  public long getAffLogicalMediaId(){
    return getLongValue("AffiliatedLogicalMediaID");
  }

  public String getAffLogicalMediaIdString(){
    StringBuffer rc = new StringBuffer();
    byte[] id = getByteValue("AffiliatedLogicalMediaID");
    for(int i=7; i>=0; i--){
      rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
      rc.append(Integer.toHexString(id[i] & 0xf));
    }
    return rc.toString().toUpperCase();
  }

  /**
   * Uses only bytes 7 down to 4, giving 8 hex digits: the first half of
   * getAffLogicalMediaIdString.
   */
  public String getPartitionTagString(){


    StringBuffer rc = new StringBuffer();
    byte[] id = getByteValue("AffiliatedLogicalMediaID");
    for(int i=7; i>=4; i--){
      rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
      rc.append(Integer.toHexString(id[i] & 0xf));
    }
    return rc.toString().toUpperCase();
  }

  /**
   * The raw value is multiplied by 512 and shifted right by 20 to give MB. For example, 4096
   * becomes 2097152, which is 2 MB. Raw values below 2048 give 0.
   */
  public long getDataBlockSize(){
    long longValue = this.getLongValue("DataBlockSize");
    Device device = this.device;
    long dataBlockSize = (longValue * (int)Math.pow(2,9))>>20;//MB
    return dataBlockSize;
  }

  public long getDataBlockSizeIndex(){
    return this.getLongValue("DataBlockSize");
  }

  public int getMaxNumOfVLT(){
    return this.getIntValue("MaximumnumberofVLT");
  }

  public int getBlocksContainingInvalidData(){
    return this.getIntValue("BlocksContainingInvalidData");
  }

  public long getTotalNumOfDataBlocks(){
    return (long)this.getIntValue("Totalnumberofdatablocks");
  }

  /**
   * Trailing ", " matches the other status-string builders for concatenation.
   */
  public String getStatusString(){
    String ret = "";
    if(isOnline()){
      ret += "On-line, ";
    }
    else
      ret += "Off-line, ";
    return ret;
  }

  public boolean isOnline(){
    // Bit 0 set means off-line, so a clear bit reads as on-line.
    if((getStatus() & 1) == 1)
      return false;
    else
      return true;
  }

  public boolean isInconsistencies(){
    // Bits 8, 9, 12 and 13 (here and in the next three methods) are tested independently of the
    // mount-state bits.
    if((getStatus() & 0x100) == 256)
      return true;
    else
      return false;
  }

  public boolean isRecoveredButDataSuspected(){
    if((getStatus() & 0x200) == 512)
      return true;
    else
      return false;
  }

  public boolean isInconsistenciesOwnedSAS(){
    if((getStatus() & 0x1000) == 4096)
      return true;
    else
      return false;
  }

  public boolean isRecoveredButDataSuspectedOwnedSAS(){
    if((getStatus() & 0x2000) == 8192)
      return true;
    else
      return false;
  }

  public boolean isRemote() {
    return (device.isLDRemote(this.getLdLvId(), this.getPartitionTag()));
  }

  
  /**
   * Logs to stderr, then asks the device to delete by SAS and SMS uids; this object's fields are
   * left unchanged.
   */
  public void delMe() throws AgentException, EIException{
    System.err.println("Del SMS "+this);
    device.deleteSMS(getSASUid() , getSMSUid());
  }

  /**
   * Converts partIdx to a tag through the device before comparing. Any exception is printed and
   * the result is false; unlike isSMSPartition, -1 is not a wildcard here.
   */
  public boolean chkSMSByLdLv(int LdLvId, int partIdx){
    int partTag = -1;
    if(getLdLvId() == LdLvId){
      try{
        partTag = device.getPartitionTag(LdLvId, partIdx);
        if(getPartitionTag() == partTag)
          return true;
        else
          return false;
      }
      catch (Exception e){
        e.printStackTrace();
      }
      return false;
    }
    return false;

  }
  // # Returns true if this SMS is the partition(ldlvid, partIndex)
  // # Returns false otherwise (regardless whether it is
  //   remote SMS)
  public boolean containsPartition(int ldlvid, int partIndex){
    return isSMSPartition(ldlvid, partIndex);
  }

  public boolean isSMSPartition(int ldlvid, int partIndex){
    int partTag = -1;
    if(this.getLdLvId() == ldlvid)
    {
      // An index of -1 matches any partition of the given drive or volume.
      if(partIndex == -1)
        return true;

      try{

        // If this throws, partTag stays -1 and is still compared with this SMS's tag.
        partTag = device.getPartitionTag(ldlvid, partIndex);
      }
      catch (Exception e){
        e.printStackTrace();
      }
      if(partTag == this.getPartitionTag())
        return true;
      else
        return false;
    }
    return false;
  }

  /**
   * Bits 4 and 5 form a value from 0 to 3. For example, status 0x20 gives 2, which means mount
   * failed.
   */
  public int getMountState(){
    return (getStatus()&0x30) >> 4;
  }

  public boolean isMountFailed(){
    if(getMountState() == 2)
      return true;
    else
      return false;
  }

  /**
   * Reads the same two bits as getMountState.
   */
  public int getCreateDeletState(){
    return (getStatus()&0x30) >>4;
  }
  /**
   * Returns the first pair in list order where this SMS is either source or destination, or null
   * when there is none.
   */
  public SMP getSMP(){
    ArrayList smps = device.dataManager.getEIObjects(32);
    Iterator i = smps.iterator();
    while(i.hasNext()){
      SMP smp = (SMP)i.next();
      if(smp.getSrcSMSUid() == getSMSUid() || smp.getDstSMSUid() == getSMSUid()){
        return smp;
      }
    }
    return null;
  }
  public String getMountStateString(){
    String ret = "";
    switch(getMountState()){
      case 0:
      ret += "Unmounted or Operation-in-progress, ";
      break;
      case 1:
      ret += "Mount succeeded, ";
      break;
      case 2:
      ret += "Mount failed, ";
      break;
      case 3:
      ret += "Mount succeeded but data may be suspect, ";
    }
    
    return ret;
    
  }
  public int getSMSMSEIO(){
    return getIntValue("SMSMountStatusExtraInformationOffset");
  }

  public int getSMSMSEIL(){
    // The two bytes at the extra-information offset; getSMSMSEI returns everything from that
    // offset to the end of source.
    return Tool.getInt(source, getSMSMSEIO(), 2);
  }
  public byte[] getSMSMSEI(){
    return Tool.getByte(source, getSMSMSEIO(), source.length-getSMSMSEIO());
  }

  public boolean isDestSMS(){
    Iterator i = device.dataManager.getEIObjects(32).iterator();
    while(i.hasNext()){
      SMP smp = (SMP)i.next();
      if(smp.getDstSMSUid() == this.getSMSUid())
        return true;
    }
    return false;
  }

  public boolean isSrcSMS(){
    Iterator i = device.dataManager.getEIObjects(32).iterator();
    while(i.hasNext()){
      SMP smp = (SMP)i.next();
      if(smp.getSrcSMSUid() == this.getSMSUid())
        return true;
    }
    return false;
  }

  /**
   * Scans while holding the list's monitor, as getSnapshotOfSMS does, and returns null when no BAT
   * uid matches.
   */
  public BAT getSrcBAT(){
     BAT ret = null;
    synchronized(device.dataManager.getEIObjects(23)){
     Iterator i = device.dataManager.getEIObjects(23).iterator();
      while(i.hasNext()){
	BAT bat = (BAT)i.next();
	if(bat.getBATUid() == getAffLogicalMediaId()){
	      ret = bat;
	      break;
	}
      }
      return ret;
    }
  }

  /**
   * Tries virtual volume, then virtual snapshot, then snapshot. A found BAT decides by its own map
   * state; drive or volume mapping is checked only when no BAT exists, and the partition index
   * passed may be -1.
   */
  public boolean isSrcMapped(){
    BAT bat = this.getVirtualVolumeOfSMS();
    if(bat == null)
      bat = this.getVirtualSnapshotOfSMS();
    if(bat == null)
      bat = this.getSnapshotOfSMS();
    if(bat!=null && bat.isMapped())
      return true;
    if(bat==null && device.IsLdLvMapped(this.getLdLvId(), this.getPartitionIndex()))
      return true;
    return false;
  }

  /**
   * Uses the same BAT resolution as isSrcMapped, so exactly one of the two unmap paths can run.
   */
  public void setSrcUnmap(){
    BAT bat = this.getVirtualVolumeOfSMS();
    if(bat == null)
      bat = this.getVirtualSnapshotOfSMS();
    if(bat == null)
      bat = this.getSnapshotOfSMS();
    if(bat!=null && bat.isMapped())
      bat.setAllUnmap();
    if(bat==null && device.IsLdLvMapped(this.getLdLvId(), this.getPartitionIndex()))
      device.unMapLD(this.getLdLvId(), this.getPartitionIndex());
  }
  /**
   * Uses only the parameter, not this object's uid, and skips pairs whose destinationSMS is null.
   */
  public ArrayList getDestSMSList(long srcSMSUid){
    ArrayList ret = new ArrayList();
    Iterator i = device.dataManager.getEIObjects(32).iterator();
    while(i.hasNext()){
      SMP dSMP = (SMP)i.next();
      if(dSMP.getSrcSMSUid() == srcSMSUid){
        if(dSMP.destinationSMS !=null)
          ret.add(dSMP.destinationSMS);
      }
    }
    return ret;
  }
  /**
   * Equality rests solely on the SMS uid, so two records with the same uid compare equal.
   */
  public boolean equals(Object obj){
    if(obj instanceof SMS)
      if(this.getSMSUid() == ((SMS)obj).getSMSUid())
        return true;
    return false;
  }
  public void setLabel(String key, String value) throws AgentException, EIException{
    device.setDataServiceObjectLabel(this, key, value);
  }
  public BAT getSnapshotOfSMS(){
    ArrayList BATs = device.dataManager.getEIObjects(23);
    synchronized(BATs){
      Iterator i = BATs.iterator();
      while(i.hasNext()){
          BAT bat = (BAT)i.next();
          // Matches by comparing hex id strings rather than numeric uids.
          if(bat.getBATIdString().equals(getAffLogicalMediaIdString()))
            return bat;
      }
      return null;
    }
  }

  public BAT getVirtualVolumeOfSMS(){
      return device.getVirtualVolObject(getAffLogicalMediaId());
  }

  public BAT getVirtualSnapshotOfSMS(){
      return device.getVirtualSnapshotObject(getAffLogicalMediaId());
  }

  /**
   * Prefers the SAS owning the BAT for the affiliated id, falling back to the SAS named in this
   * record.
   */
  public SAS getOwnPoolByVVUid(){
    BAT vv = null;
    vv = device.getBATObject(this.getAffLogicalMediaId());
    if(vv!=null)
      return vv.getOwnSAS();
    else
      return device.getSASObject(getSASUid());
  }

  public BAT getOwnVV(){
    BAT vv = null;
    vv = device.getBATObject(this.getAffLogicalMediaId());
    return vv;
  }

  public SAS getOwnSAS(){
    return device.getSASObject(getSASUid());
  }
  /**
   * Copies the lists before iterating. For pair creation, the checks run in order: source volumes
   * in the pool, pairs from this source, then pairs in the pool, and the first limit reached is
   * returned.
   */
  public int canDoOp(int op){
    if(op == OP_CRATE_PAIR_AND_SYNC){
      ArrayList srcsmps = new ArrayList();;
      ArrayList smplist = new ArrayList(device.dataManager.getEIObjects(32));
  //source
      int pairCntInAPool = 0;
      // Pairs from this SMS are collected only when it is already a source; pairs in the pool
      // are always counted.
      for(Iterator i = smplist.iterator(); i.hasNext();){
        SMP dSMP = (SMP)i.next();
        // Pairs from this SMS are only gathered when isSrcSMS() holds; that call rescans the pair
        // list on every iteration.
        if(isSrcSMS() && dSMP.getSrcSMSUid() == this.getSMSUid())
          srcsmps.add(dSMP);
        if(dSMP.getSASUid() == this.getSASUid())
          pairCntInAPool++;
      }
      int srcSMSCnt = 0;
      ArrayList smsList = new ArrayList(device.dataManager.getEIObjects(31));
      Iterator i = smsList.iterator();
      while(i.hasNext()){
        SMS sms = (SMS)i.next();
        // This SMS counts toward the limit if it is already a source. With a limit of 4 and four
        // sources in the pool, the result is 1 even for one of them.
        if(sms.isSrcSMS() && sms.getSASUid() == this.getSASUid())
          srcSMSCnt++;
      }
      if(srcSMSCnt >= device.getMaxSourceVolumeInAPoolForReplication())
        return STATUS_REACHED_MAX_SRC_VOL_LIMIT_IN_A_POOL;
      if(srcsmps.size() >= device.getMaxConcurrentPairOfASourceVolume())
        return STATUS_SRC_TO_DEST_LIMIT;
      if(pairCntInAPool >= device.getMaxConcurrentPairOfAPool())
        return STATUS_REACHED_MAX_PAIR_LIMIT_IN_A_POOL;
    }
    else if(op == OP_MAP){
      SMP smp = null;
      // Map rules apply only to a destination that has a pair. An unsplit pair with a known source
      // gives STATUS_DEST_NOT_SPLIT; otherwise a nonzero destination subsystem uid gives
      // STATUS_DEST_FROM_REMOTE.
      if(isDestSMS() && (smp = getSMP())!=null){
        if(smp.isVolSplit() == false && smp.sourceSMS!=null)
          return STATUS_DEST_NOT_SPLIT;
        if((isDestSMS() && smp.getDstSMSSubsytemUid()!=0))
          return STATUS_DEST_FROM_REMOTE;
      }
    }

    return STATUS_OK;
  }
  public String toString(){
    // Builds from the getters rather than the cached fields, so it reflects the current source
    // bytes.
    return "SMS: "+getSMSIdString()+"(SAS: "+getSASIdString()+", AffId: "+getAffLogicalMediaIdString()+", Mount Status: "+getMountStateString()+")";
  }

}
