package jalterix;
import jalterix.data.DataManager;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.SMS;
import jalterix.dataService.dataServiceCode;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import jalterix.snapshot.DBFlushException;
import jalterix.snapshot.SnapshotCmd;
import jalterix.snapshot.SnapshotException;
import java.io.IOException;
import java.util.ArrayList;
import tool.Tool;

public class Device implements Cloneable
{
	Agent agent;
	CreateEICmd cmd;
	CreateDataServiceCmd dcmd;
	public int deviceID;
	public DataManager dataManager = new DataManager();
	public boolean support371FW = false;
	public boolean supportIscsiIQN = true;
	public int objInterfaceIdCode = -1;
	/**
	 * Chosen once, at class load, from isForNewFirmware.
	 */
	public static int extendCode = (Device.isForNewFirmware) ? 0xa3 : 0x23;
	
	/**
	 * Returns a BAT for async use in the given BAS. It reuses an unused BAT, or creates one and
	 * waits until it is no longer creating or deleting.
	 */
	public synchronized BAT createAndGetBATForAsync(long logicalMediaID, BAS bas, boolean setActBAT) throws AgentException, EIException {
        SnapshotCmd snap_cmd = null;
        byte[] retVol = null;
        long setActBATID = 0;
        int purgeId = 0;
        BAT bat = null;
        BAT actBAT = null;
        // Reuses the first BAT that is inactive and has an actual activation time of 0. If none
        // qualifies, bat stays null.
        if (bas.getActivedBATCount() != bas.getBelongBAT().size()){
            ArrayList batList = bas.getBelongBAT();
        	for(int i=0; i<batList.size(); i++){
        	    BAT tmpBAT = (BAT) batList.get(i);
        	    if(!tmpBAT.isActive() && tmpBAT.getActActualTime() == 0){        	        
            	    bat = tmpBAT;
            	    break;
        	    }
        	}
        }else{ 
            bat = createAndGetBAT(bas.getBASUid(), 0, 0);
            while(bat.isCreatingOrDeleting()){
            	try {
            		Thread.sleep(250);
            	} catch (InterruptedException e) {
            		e.printStackTrace();
            	}
            	refreshEIObjectData(bat);
            	Tool.printDebugMsg("bat operation status "+bat.getOperationStatusMap());
            }
        }
        
        if(setActBAT){
        	 Agent agent = getAgent();
             // Inband agents lock the host LUN around activation. A failed lock only leaves retVol
             // null, and a null retVol skips the unlock.
             if(agent.inband) {
                 snap_cmd = new SnapshotCmd(agent);
                 try{
                     retVol = snap_cmd.lockHostLunByBAS(bas, 1);
                 }catch(Exception e){
                	 Tool.printDebugMsg("Lock fail ",e);
                 }
             }
             // The purge id is always 0 on this path.
             setActBATID = bas.device.setBASActive(bas.getSASUid(), bas.getBASUid(), 0L, purgeId);
             actBAT = getBATObject(setActBATID);
             actBAT.setAttribute(dataServiceCode.virtualObjAttribute[17], Long.toHexString(logicalMediaID));
             Tool.printDebugMsg("create bat For Async "+Long.toHexString(setActBATID).toUpperCase());
             if(getAgent().inband){
                 if(retVol != null){
                     try{
                         snap_cmd.unLockHostLunByBAS(bas, retVol);
                     }catch(Exception e){
                         Tool.printDebugMsg("Unlock fail ",e);
                     }
                 }
             }
             checkBATForVolPairAsync();
        }
        // With setActBAT set, this returns the BAT that setBASActive reports as active, not the
        // one found or created above.
        return setActBAT ? actBAT : bat;
    }
	
    public synchronized BAS createAndGetBASForAsyncTakeSI(long SASUid, long SMSUid, long AffLogicalMediaId, int dataBlkIndex, int maxBATBlocksForCreate, boolean createBAT) throws AgentException, EIException {
        // Splits the 64-bit id into its low and high 32-bit halves. For example,
        // 0x0000000500000007 gives 7 and 5.
        BAS bas = createAndGetBAS(SASUid, (int)(AffLogicalMediaId&0xFFFFFFFF), (int)(AffLogicalMediaId>>32), dataBlkIndex, maxBATBlocksForCreate);
        // Polls every 250 ms until the create/delete state leaves 0. An interrupt is printed and
        // the wait goes on.
        while(bas.getCreateDeletState() == 0){
        	try {
        		Thread.sleep(250);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        	refreshEIObjectData(bas);
        }
        Tool.printDebugMsg("create bas For Async Take SI "+bas.getBASIdString());
        bas.setAttribute(dataServiceCode.virtualObjAttribute[14], Long.toHexString(SMSUid).toUpperCase());
        bas.setAttribute(dataServiceCode.virtualObjAttribute[5], Long.toHexString(AffLogicalMediaId));
        BAT bat = null;
        if(createBAT && bas.getActivedBATCount() == 0){
            bat = createAndGetBAT(bas.getBASUid(), 0, 0);
            while(bat.isCreatingOrDeleting()){
            	try {
            		Thread.sleep(250);
            	} catch (InterruptedException e) {
            		e.printStackTrace();
            	}
            	refreshEIObjectData(bat);
            	Tool.printDebugMsg("bat operation status "+bat.getOperationStatusMap());
            }
            Tool.printDebugMsg("create bat For Take SI "+bat.getBATIdString());
        }
        return bas;
    }
    
   /**
    * Creates the BAS for the target SMS, waits for it and tags it. If the BAS has no active BAT,
    * it creates one and activates it when asked.
    */
   public synchronized BAS createAndGetBASForAsyncTakeSI(SMS targetSMS, int dataBlkIndex, int maxBATBlocksForCreate, boolean activate) throws AgentException, EIException, SnapshotException, IOException {
	   long SASUid = targetSMS.getSASUid();
	   long AffLogicalMediaId = targetSMS.getAffLogicalMediaId();
       BAS bas = createAndGetBAS(SASUid, (int)(AffLogicalMediaId&0xFFFFFFFF), (int)(AffLogicalMediaId>>32), dataBlkIndex, maxBATBlocksForCreate);
       while(bas.getCreateDeletState() == 0){
       	try {
       		Thread.sleep(250);
       	} catch (InterruptedException e) {
       		e.printStackTrace();
       	}
       	refreshEIObjectData(bas);
       }
       Tool.printDebugMsg("create bas For Async Take SI "+bas.getBASIdString());
       bas.setAttribute(dataServiceCode.virtualObjAttribute[14], targetSMS.getSMSIdString());
       bas.setAttribute(dataServiceCode.virtualObjAttribute[5],  targetSMS.getAffLogicalMediaIdString());
       BAT bat = null;
       if(bas.getActivedBATCount() == 0){
           SnapshotCmd snap_cmd = null;
           byte[] retVol = null;
           long setActBATID = 0;
           int purgeId = 0;
           bat = createAndGetBAT(bas.getBASUid(), 0, 0);
           while(bat.isCreatingOrDeleting()){
           	try {
           		Thread.sleep(250);
           	} catch (InterruptedException e) {
           		e.printStackTrace();
           	}
           	refreshEIObjectData(bat);
           	Tool.printDebugMsg("bat operation status "+bat.getOperationStatusMap());
           }
           Tool.printDebugMsg("created bat For Take SI "+bat.getBATIdString());
           try {               
               // On product level 2 with no BAT operation running, a prune-only schedule is stored
               // if the BAS has none. The first schedule's uid then becomes the purge id for
               // activation.
               if(getSnapshotProductLevel() == 2 && !bas.isBATOpInProgress()) {

                   ArrayList backs = getBackupSchedule(bas);
                   if(backs.size() == 0) {
                       BackupSchedule backup = BackupSchedule.createEmpty();
                       backup.setPruneOnly(4233600, 0);
                       bas.backups.clear();
                       bas.backups.add(backup);
                       setBackupSchedule(bas);
                   }
                   
                   // The schedule is read back after setBackupSchedule, so the uid is the one the
                   // device holds.
                   BackupSchedule sche = (BackupSchedule)getBackupSchedule(bas).get(0);
                   purgeId = sche.uid;
               }
               Agent agent = getAgent();
               if(agent.inband) {
                   snap_cmd = new SnapshotCmd(agent);
               }
               if(agent.inband && activate)
                   retVol = snap_cmd.lockHostLunByBAS(bas, 1);
           } catch (Exception ex) {
               // Any failure other than IOException sets setActBATID to -1. When activate is true,
               // the finally block overwrites it.
               if(!(ex instanceof IOException))
               {
                   setActBATID = -1;
               }
               Tool.printDebugMsg(ex);
               ex.printStackTrace();
           } finally {
               // This runs even after a failure above, so activation can proceed with purge id 0
               // and no lock. The unlock only happens when the lock returned data.
               Tool.printDebugMsg("Activate bat For Take SI "+bat.getBATIdString());
               if(activate){
               setActBATID = setBASActive(bas.getSASUid(), bas.getBASUid(), 0, purgeId);
               if(getAgent().inband && retVol!= null){
                  try {
                      snap_cmd.unLockHostLunByBAS(bas, retVol);
                  } catch (DBFlushException e) {
                      Tool.printDebugMsg("",e);
                  }
               }
           }
           }
       }
       return bas;
   }
    
    public synchronized BAT createAndGetBAT(long BASUid, long BATUid) throws AgentException, EIException {
    	return createAndGetBAT(BASUid, BATUid, 0, "");
    }
    
    public synchronized BAT createAndGetBAT(long BASUid, long BATUid, long size) throws AgentException, EIException {
    	return createAndGetBAT(BASUid, BATUid, size, "");
    }
    
    public synchronized BAT createAndGetBAT(long BASUid, long BATUid, long size, String batName) throws AgentException, EIException {
      	byte[] out = new byte[16+40];
      	byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
      	// size is given in MB and sent as 512-byte blocks, e.g. 10 << 11 = 20480. A size of 0 is
      	// passed through as 0.
      	getControllerConfiguration(0x01, 0x02, dcmd.createBAT(head, BASUid, BATUid, size==0?0:size<<11, batName), out);
      	byte[] output = Tool.shiftByte(out, 16);
      	chkStatus(output);
      	
      	
      	// The new BAT's id is at bytes 24..31. A zero id raises an EIException carrying the status
      	// from bytes 2..3.
      	if(Tool.getLong(output, 3*8, 8) == 0) {
      		throw new EIException(Tool.getInt(output, 2, 2), "Create BAT return id is zero");
      	}
      	
      	byte[] data = new byte[120];
      	// Fetches the new object by its id and builds the BAT from the reply after a 24-byte
      	// offset.
      	getControllerConfiguration(0x01, 0x02, dcmd.get_or_deleteObjById(head, 0x11, 0x12, Tool.getByte(output, 8, 24)), data);
      	chkStatus(Tool.shiftByte(data, 16));
      	BAT bat = new BAT(Tool.shiftByte(data, 24), this);

      	ArrayList list = dataManager.getEIObjects(23);
      	if(list == null){
      		list = new ArrayList();
      	}
      	list.add(bat);

      	// Refreshes the derived volume, snapshot and async pair data now that the BAT exists.
      	checkBASforVirtualVolume();
      	checkVirtualVolume();
      	checkBASforVirtualSnapshot();
      	checkVirtualSnapshots();
      	checkBASforVolPairAsync();
      	checkBATForVolPairAsync();
      	return bat;
     }
     
     /**
      * Sends the extend command with extendCode as its code.
      */
     public synchronized void setBATExtend(long BASUid, long BATUid, int capacity) throws AgentException, EIException {
      	byte[] out = new byte[16+16];
      	byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
      	getControllerConfiguration(0x01, 0x02, dcmd.extendBAT(head, extendCode, BASUid, BATUid, capacity), out);
      	byte[] output = Tool.shiftByte(out, 16);
      	Tool.printHexBytes(output, "setBATExtend o");
      	chkStatus(output);
     }
     
     public synchronized long getBATMaxSize(long BASUid, long BATUid) throws AgentException, EIException {
       	byte[] out = new byte[16+16];
       	byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
       	// Capacity 0 with the fixed code 0x23 is used here whatever extendCode is.
       	getControllerConfiguration(0x01, 0x02, dcmd.extendBAT(head, 0x23, BASUid, BATUid, 0), out);
       	byte[] output = Tool.shiftByte(out, 16);
       	Tool.printHexBytes(output, "setBATMaxSize o");
     	chkStatus(output);
     	// For example, 2097152 blocks << 9 = 1073741824 bytes, and >> 20 = 1024 MB.
     	Tool.printDebugMsg("Return size "+Tool.getLong(output, 8, 8));
     	// 512-byte blocks to MB
     	return ((Tool.getLong(output, 8, 8)<<9))>>20;
     }
     
    public synchronized void addSnapshotLunFilter(int chlLogicalNum, int scsiId, int lun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName, int priority) throws AgentException, EIException { 
    	// An all-F mask means no mask descriptor, so the block is 20 bytes; otherwise it is 40.
    	int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
    	int startDescriptor= descriptor;
    	
    	byte[] dataBlock = new byte[12+8+descriptor*20];
    	byte[] outputData = new byte[8];
    	
    	// Byte 0 holds filterType at bit 1, writeMode at bit 2, and bit 3 when a descriptor
    	// follows. filterType 1 and writeMode 1 with a mask give 2|4|8 = 14.
    	Tool.setValue(dataBlock, filterType<<1 | writeMode<<2 | (descriptor==0 ? 0:8), 0, 1);

    	// Priority goes into byte 1 only on 371 firmware with a priority other than -1. Otherwise
    	// bytes 1..2 are 0 and byte 3 is 0x80.
    	if(support371FW() && priority != -1){
    		Tool.setValue(dataBlock, priority, 1, 1);
    		Tool.setValue(dataBlock, 0x8000, 2, 2);
    	}else{
    		Tool.setValue(dataBlock, 0, 1, 2);
    		Tool.setValue(dataBlock, 0X80, 3, 1);
    	}    	
    	Tool.setValue(dataBlock, VolId, 4, 8);
    	// Without IQN support, strId must be 16 hex digits and is stored in reverse byte order.
    	// "0011223344556677" puts 0x77 first and 0x00 last.
    	if(!supportIscsiIQN()){
    		byte[] id = new byte[8];
    		for(int i=7;i>=0; i--) {
    			id[7-i] = (byte) Integer.parseInt(strId.substring(2*i, 2*(i+1)), 16);
    		}
    		Tool.setValue(dataBlock, id, 12, 8);
    	}else{
    		// Here strId must parse as a hex int, at most 7FFFFFFF, or NumberFormatException is
    		// thrown.
    		Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
    	}
    	
		// The descriptor count passed includes the base block. Minor version 2 is used when the
		// device supports it.
		agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF, descriptor+1, isSupportLunMinorVersion2()?2:1, dataBlock), outputData, deviceID);
		chkStatus(outputData);
    }
    
    public synchronized void addSnapshotLunFilter(int chlLogicalNum, int scsiId, int lun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName) throws AgentException, EIException
    { 
      addSnapshotLunFilter(chlLogicalNum, scsiId, lun, filterType, writeMode, VolId, strMask, strId, strName, -1);
    }
    
    public synchronized void addSnapshotLunFilter_mask(int chlLogicalNum, int scsiId, int lun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName, int priority) throws AgentException, EIException { 
    	byte[] mask = new byte[8];
    	// strMask must be 16 hex digits, and its bytes are reversed the same way as the id.
    	for(int i=7;i>=0; i--) {
    		mask[7-i] = (byte) Integer.parseInt(strMask.substring(2*i, 2*(i+1)), 16);
    	}
    	strName = null;
    	
    	int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
    	int startDescriptor= descriptor;
    	
    	byte[] dataBlock = new byte[12+8+descriptor*20];
    	byte[] outputData = new byte[8];
    	
    	Tool.setValue(dataBlock, filterType<<1 | writeMode<<2 | (descriptor==0 ? 0:8), 0, 1);
    	Tool.setValue(dataBlock, 0, 1, 1);
    	
    	if(support371FW() && priority != -1){
    		Tool.setValue(dataBlock, priority, 1, 1);
    		Tool.setValue(dataBlock, 0x8000, 2, 2);
    	}else{
    		Tool.setValue(dataBlock, 0, 1, 2);
    		Tool.setValue(dataBlock, 0X80, 3, 1);
    	}
    	
    	Tool.setValue(dataBlock, 0X80, 3, 1);
    	Tool.setValue(dataBlock, VolId, 4, 8);
    	if(!supportIscsiIQN()){
    		byte[] id = new byte[8];
    		for(int i=7;i>=0; i--) {
    			id[7-i] = (byte) Integer.parseInt(strId.substring(2*i, 2*(i+1)), 16);
    		}
    		Tool.setValue(dataBlock, id, 12, 8);
    	}else{
    		Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
    	}

    	
    	// A mask other than all F adds a descriptor at offset 20, with the 8 mask bytes at offset
    	// 32.
    	if(!strMask.toLowerCase().equals("ffffffffffffffff")){
    		Tool.setValue(dataBlock, strName == null || strName.length() <= 0 ? 0 : 8, 20, 1);
    		Tool.setValue(dataBlock, 0, 21, 11);
    		Tool.setValue(dataBlock, mask, 32, 8);
    	}
    	
    	for(int i = startDescriptor + 1, endIndex=0; i <= descriptor; i++, endIndex++){
    		if(i==descriptor) {
    			Tool.setValue(dataBlock, 1, 20*i, 1);
    		}else{
    		    Tool.setValue(dataBlock, 9, 20*i, 1);
    		}
    		Tool.setValue(dataBlock, 0, 20*i+1, 11);
    		int startIdx = endIndex*8;
    		int endIndexTmp = startIdx + 8;
    		if(strName.length() <= endIndexTmp){
    			endIndexTmp = strName.length();
    		}
    		byte[] nameBlock = strName.substring(startIdx, endIndexTmp).getBytes();
    		Tool.setValue(dataBlock, nameBlock, 20*i+12, endIndexTmp-startIdx);
    	}
    	
		agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF, descriptor+1, isSupportLunMinorVersion2()?2:1, dataBlock), outputData, deviceID);
		chkStatus(outputData);
    }
    
    public synchronized void addSnapshotLunFilter_mask(int chlLogicalNum, int scsiId, int lun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName) throws AgentException, EIException
    { 
      addSnapshotLunFilter_mask(chlLogicalNum, scsiId, lun, filterType, writeMode, VolId, strMask, strId, strName, -1);
    }
    
    public synchronized void addSnapshotLunFilterNew(int chlLogicalNum, int scsiId, int lun, int actualLun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName, int priority) throws AgentException, EIException { 
    	// filterType and writeMode are ignored and always sent as 0.
    	filterType = 0;
    	writeMode = 0;
    	int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
    	int startDescriptor= descriptor;
    	
    	byte[] dataBlock = new byte[12+8+descriptor*20];
    	byte[] outputData = new byte[8];
    	
    	Tool.setValue(dataBlock, filterType<<1 | writeMode<<2 | (descriptor==0 ? 0:8), 0, 1);

    	if(support371FW() && priority != -1){
    		Tool.setValue(dataBlock, priority, 1, 1);
    		// actualLun is ORed into bytes 2..3 alongside the 0x8000 flag.
    		Tool.setValue(dataBlock, 0x8000 | actualLun, 2, 2);
    	}else{
    		Tool.setValue(dataBlock, 0, 1, 2);
    		Tool.setValue(dataBlock, 0X80, 3, 1);
    	}
    	
    	Tool.setValue(dataBlock, VolId, 4, 8);
    	if(!supportIscsiIQN()){
    		byte[] id = new byte[8];
    		for(int i=7;i>=0; i--) {
    			id[7-i] = (byte) Integer.parseInt(strId.substring(2*i, 2*(i+1)), 16);
    		}
    		Tool.setValue(dataBlock, id, 12, 8);
    	}else{
    		Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
    	}
    	
		agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF, descriptor+1, isSupportLunMinorVersion2()?2:1, dataBlock), outputData, deviceID);
		chkStatus(outputData);
    }
    
    public synchronized void addSnapshotLunFilterNew(int chlLogicalNum, int scsiId, int lun, int actualLun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName) throws AgentException, EIException
    { 
      // Defaults priority to 0 rather than -1, so 371 firmware takes the priority branch.
      addSnapshotLunFilterNew(chlLogicalNum, scsiId, lun, actualLun, filterType, writeMode, VolId, strMask, strId, strName, 0);
    }
    
    public synchronized void addSnapshotLunFilter_maskNew(int chlLogicalNum, int scsiId, int lun, int actualLun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName, int priority) throws AgentException, EIException { 
    	// The filterType and writeMode arguments are ignored. Byte 0 ends up 8 when a name is
    	// given and 0 otherwise.
    	filterType = 0;
    	writeMode = 0;
    	// The mask is forced to all F, so startDescriptor is 0 and only name descriptors are
    	// added.
    	strMask = "FFFFFFFFFFFFFFFF";
    	byte[] mask = new byte[8];
    	for(int i=7;i>=0; i--) {
    		mask[7-i] = (byte) Integer.parseInt(strMask.substring(2*i, 2*(i+1)), 16);
    	}
    	
  
    	int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
    	int startDescriptor= descriptor;
    	// one extra descriptor per 8 characters of the name
    	if(strName != null && strName.length() > 0){
        	// Rounds up, so 10 characters give 1 + 1 = 2 descriptors and a block of 12+8+2*20 = 60
        	// bytes.
        	descriptor += (int)Math.floor(strName.length()/8);
        	if(strName.length()%8 != 0){
        		descriptor++;
        	}
        }
    	byte[] dataBlock = new byte[12+8+descriptor*20];
    	byte[] outputData = new byte[8];
    	
    	Tool.setValue(dataBlock, filterType<<1 | writeMode<<2 | (descriptor==0 ? 0:8), 0, 1);
    	Tool.setValue(dataBlock, 0, 1, 1);
    	if(support371FW() && priority != -1){
    		Tool.setValue(dataBlock, priority, 1, 1);
    		Tool.setValue(dataBlock, 0x8000 | actualLun, 2, 2);
    	}else{
    		Tool.setValue(dataBlock, 0, 1, 2);
    		Tool.setValue(dataBlock, 0X80, 3, 1);
    	}
    
    	
    	Tool.setValue(dataBlock, 0X80, 3, 1);
    	Tool.setValue(dataBlock, VolId, 4, 8);
    	if(!supportIscsiIQN()){
    		byte[] id = new byte[8];
    		for(int i=7;i>=0; i--) {
    			id[7-i] = (byte) Integer.parseInt(strId.substring(2*i, 2*(i+1)), 16);
    		}
    		Tool.setValue(dataBlock, id, 12, 8);
    	}else{
    		Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
    	}

    	
    	if(!strMask.toLowerCase().equals("ffffffffffffffff")){
    		Tool.setValue(dataBlock, strName == null || strName.length() <= 0 ? 0 : 8, 20, 1);
    		Tool.setValue(dataBlock, 0, 21, 11);
    		Tool.setValue(dataBlock, mask, 32, 8);
    	}
    	
    	// Name descriptors sit in 20-byte slots at offset 20*i. Each has type byte 9 while more
    	// follow and 1 on the last, then 11 zero bytes, then up to 8 name bytes at 20*i+12. For
    	// "ABCDEFGHIJ", slot 1 holds "ABCDEFGH" and slot 2 holds "IJ".
    	for(int i = startDescriptor + 1, endIndex=0; i <= descriptor; i++, endIndex++){
    		if(i==descriptor) {
    			Tool.setValue(dataBlock, 1, 20*i, 1);
    		}else{
    		    Tool.setValue(dataBlock, 9, 20*i, 1);
    		}
    		Tool.setValue(dataBlock, 0, 20*i+1, 11);
    		int startIdx = endIndex*8;
    		int endIndexTmp = startIdx + 8;
    		if(strName.length() <= endIndexTmp){
    			endIndexTmp = strName.length();
    		}
    		byte[] nameBlock = strName.substring(startIdx, endIndexTmp).getBytes();
    		Tool.setValue(dataBlock, nameBlock, 20*i+12, endIndexTmp-startIdx);
    	}
    	
		agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF, descriptor+1, isSupportLunMinorVersion2()?2:1, dataBlock), outputData, deviceID);
		chkStatus(outputData);
    }
}
