package jalterix;
import jalterix.data.DataManager;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.dataService.dataServiceCode;
import jalterix.message.CreateDataServiceCmd;
import java.util.ArrayList;
import java.util.Iterator;
import tool.Tool;

/**
 * Sends SMS, SMP and BAT commands to the controller and keeps the object lists in dataManager in
 * step with the replies. All public operations synchronize on the instance.
 */
public class Device
    implements Cloneable
{
  public DataManager dataManager = new DataManager();
  CreateDataServiceCmd dcmd;
  public int objInterfaceIdCode = -1;
  private int deleteMultiplePercentComplete = 0;

  public int getDelMultiplePercentComplete()
  {
    return this.deleteMultiplePercentComplete;
  }

  public synchronized SMS createAndGetSMSfromRemoteMe(long SASUid, long mediaID, int dataBlkIndex, int numOfVBUT, int maxOfVlt)throws AgentException , EIException
  {
    // The int cast keeps the low 32 bits of mediaID as ldID, and the shift by 32 gives the high 32
    // bits as partIdx. For 0x0000000300000005 that is ldID 5 and partIdx 3. The high half goes to
    // createSMS as it is, without getPartitionTag.
    return createAndGetSMSfromRemoteMe(SASUid,(int)(mediaID & 0xFFFFFFFF),(int)(mediaID >> 32),dataBlkIndex,numOfVBUT,maxOfVlt);
  }

  public synchronized SMS createAndGetSMSfromRemoteMe(long SASUid, int ldID, int partIdx, int dataBlkIndex, int numOfVBUT, int maxOfVlt)
    throws AgentException, EIException
  {
    byte[] out = new byte[40];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    getControllerConfiguration(1, 2, dcmd.createSMS(head, SASUid, 0L, ldID, partIdx, dataBlkIndex, numOfVBUT, maxOfVlt), out);

    // The id read at offset 16 of the shifted reply is 8 bytes, so it ends at byte 16 + 16 + 8 =
    // 40 of out, which is the buffer size.
    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);

    // A zero id means no SMS was created. The error carries the 2-byte status at offset 2.
    if (Tool.getLong(output, 16, 8) == 0L) {
      throw new EIException(Tool.getInt(output, 2, 2), "Create SMS return id is zero");
    }

    byte[] data = new byte[144];

    // The new id from the create reply selects the record that is read back into the SMS object.
    getControllerConfiguration(1, 2, dcmd.get_or_deleteObjById(head, 17, 33, Tool.getByte(output, 8, 16)), data);

    chkStatus(Tool.shiftByte(data, 16));
    SMS sms = new SMS(Tool.shiftByte(data, 24), SASUid, this);
    // New SMS objects are cached under key 31, and the list is created on first use.
    ArrayList smss = this.dataManager.getEIObjects(31);

    if (smss == null)
    {
      smss = new ArrayList();
      this.dataManager.addData(31, smss);
    }
    smss.add(sms);

    return sms;
  }

  public synchronized SMS createAndGetSMS(long SASUid, int ldID, int partIdx, int dataBlkIndex, int numOfVBUT, int maxOfVlt)
    throws AgentException, EIException
  {
    byte[] out = new byte[40];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    // Unlike the overloads that take a packed mediaID, partIdx here goes through getPartitionTag
    // before it is sent.
    getControllerConfiguration(1, 2, dcmd.createSMS(head, SASUid, 0L, ldID, getPartitionTag(ldID, partIdx), dataBlkIndex, numOfVBUT, maxOfVlt), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);

    if (Tool.getLong(output, 16, 8) == 0L) {
      throw new EIException(Tool.getInt(output, 2, 2), "Create SMS return id is zero");
    }

    byte[] data = new byte[144];

    getControllerConfiguration(1, 2, dcmd.get_or_deleteObjById(head, 17, 33, Tool.getByte(output, 8, 16)), data);

    chkStatus(Tool.shiftByte(data, 16));
    SMS sms = new SMS(Tool.shiftByte(data, 24), SASUid, this);
    ArrayList smss = this.dataManager.getEIObjects(31);

    if (smss == null)
    {
      smss = new ArrayList();
      this.dataManager.addData(31, smss);
    }
    smss.add(sms);

    return sms;
  }

  public synchronized SMS createAndGetSMS(long SASUid, long mediaID, int dataBlkIndex, int numOfVBUT, int maxOfVlt)
    throws AgentException, EIException
  {
    byte[] out = new byte[40];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    // mediaID is split the same way as in createAndGetSMSfromRemoteMe: the low 32 bits become ldID
    // and the high 32 bits are passed on unchanged as the partition value.
    getControllerConfiguration(1, 2, dcmd.createSMS(head, SASUid, 0L, (int)(mediaID & 0xFFFFFFFF), (int)(mediaID >> 32), dataBlkIndex, numOfVBUT, maxOfVlt), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);

    if (Tool.getLong(output, 16, 8) == 0L) {
      throw new EIException(Tool.getInt(output, 2, 2), "Create SMS return id is zero");
    }

    byte[] data = new byte[144];

    getControllerConfiguration(1, 2, dcmd.get_or_deleteObjById(head, 17, 33, Tool.getByte(output, 8, 16)), data);

    chkStatus(Tool.shiftByte(data, 16));
    SMS sms = new SMS(Tool.shiftByte(data, 24), SASUid, this);
    ArrayList smss = this.dataManager.getEIObjects(31);

    if (smss == null)
    {
      smss = new ArrayList();
      this.dataManager.addData(31, smss);
    }
    smss.add(sms);

    return sms;
  }

  public synchronized SMP createAndGetSMPForAsync(long sourceSMSUid, long destinationSMSUid, String[] BasBatIdString, String smpName)
    throws AgentException, EIException
  {
    SMP smp = createAndGetSMP(sourceSMSUid, destinationSMSUid, smpName);
    // Polls every 500 ms with no time limit. It stops when the operation is no longer in progress,
    // reaches 100 percent, or reports opStatus 1 or 2. An interrupt is printed and polling goes
    // on.
    while (smp.isOpInProgress()) {
      try {
        Thread.sleep(500L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      smp.device.refreshEIObjectData(smp);
      Tool.printDebugMsg("SMP percentage " + smp.getCompletePercentage() + ", opStatus " + smp.getOpStatus());
      if ((smp.getCompletePercentage() == 100) || (smp.getOpStatus() == 1) || (smp.getOpStatus() == 2)) {
        break;
      }
    }
    // BasBatIdString needs at least five entries. Entries 0 to 4 go to attributes 11, 18, 15, 19
    // and 16, and null or empty entries are skipped.
    if ((BasBatIdString[0] != null) && (BasBatIdString[0].length() != 0))
      smp.setAttribute(dataServiceCode.virtualObjAttribute[11], BasBatIdString[0]);
    if ((BasBatIdString[1] != null) && (BasBatIdString[1].length() != 0))
      smp.setAttribute(dataServiceCode.virtualObjAttribute[18], BasBatIdString[1]);
    if ((BasBatIdString[2] != null) && (BasBatIdString[2].length() != 0))
      smp.setAttribute(dataServiceCode.virtualObjAttribute[15], BasBatIdString[2]);
    if ((BasBatIdString[3] != null) && (BasBatIdString[3].length() != 0))
      smp.setAttribute(dataServiceCode.virtualObjAttribute[19], BasBatIdString[3]);
    if ((BasBatIdString[4] != null) && (BasBatIdString[4].length() != 0))
      smp.setAttribute(dataServiceCode.virtualObjAttribute[16], BasBatIdString[4]);
    return smp;
  }

  public synchronized SMP createAndGetSMP(long sourceSMSUid, long destinationSMSUid)
    throws AgentException, EIException
  {
    return createAndGetSMP(sourceSMSUid, destinationSMSUid, "");
  }

  public synchronized SMP createAndGetSMP(long sourceSMSUid, long destinationSMSUid, String smpName)
    throws AgentException, EIException
  {
    byte[] out = new byte[48];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    getControllerConfiguration(1, 2, dcmd.createSMP(head, sourceSMSUid, destinationSMSUid, smpName), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);

    // For SMP the id sits at offset 24, so it ends at byte 16 + 24 + 8 = 48 of out.
    if (Tool.getLong(output, 24, 8) == 0L) {
      throw new EIException(Tool.getInt(output, 2, 2), "Create SMP return id is zero");
    }
    byte[] data = new byte[96];

    getControllerConfiguration(1, 2, dcmd.get_or_deleteObjById(head, 17, 34, Tool.getByte(output, 8, 24)), data);

    chkStatus(Tool.shiftByte(data, 16));
    SMP smp = new SMP(Tool.shiftByte(data, 24), this);
    // SMP objects are cached under key 32, with the list created on first use, as for SMS.
    ArrayList smps = this.dataManager.getEIObjects(32);

    if (smps == null)
    {
      smps = new ArrayList();
      this.dataManager.addData(32, smps);
    }
    smps.add(smp);

    return smp;
  }

  public synchronized void startSyncSMP(long SASUid, long srcSMSUid, long SMPUid,boolean enableInitCopy)
    throws AgentException, EIException
  {
    // Bitmap 0x12 is 0x02 with bit 0x10 added for the case without an initial copy.
    if(enableInitCopy)
    	executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 26, 2);
    else
        executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 26, 0x12);
  }

  public synchronized void startSyncSplitExistingSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 3, 3);
  }

  public synchronized void syncExistingSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 10, 2);
    // Only a cached SMP whose count is still 0 is marked "1". A higher count is left alone, and an
    // SMP missing from the cache is skipped.
    SMP smp = getSMPObject(SMPUid);
    if ((smp != null) && (smp.getRoleSwitchSyncTimes() == 0))
		smp.setAttribute(dataServiceCode.EonstorDSAttribute.roleSwitchSyncTimes.getAttributeKey(), "1");
  }

  public synchronized void syncAndContinueExistingSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 14, 2);
    SMP smp =  getSMPObject(SMPUid);
    if ((smp != null) && (smp.getRoleSwitchSyncTimes() == 0))
	  smp.setAttribute(dataServiceCode.EonstorDSAttribute.roleSwitchSyncTimes.getAttributeKey(), "1");
  }
  //need BAT uid 
  public synchronized void startAsyncSMP(long SASUid, long srcSMSUid, long SMPUid, long srcBATUid)
    throws AgentException, EIException
  {
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
    byte[] out = new byte[48];
    // Six 4-byte fields at offsets 0 to 20 plus the 8-byte BAT uid at 24 fill the 32 bytes
    // exactly. Among the async commands only the field at offset 4 differs: 27 here, 11 in
    // asyncExistingSMP and 15 in asyncAndContinueExistingSMP.
    byte[] dataBlock = new byte[32];
    Tool.setValue(dataBlock, 7, 0, 4);
    Tool.setValue(dataBlock, 27, 4, 4);
    Tool.setValue(dataBlock, 3, 8, 4);
    Tool.setValue(dataBlock, 32, 12, 4);
    Tool.setValue(dataBlock, 0, 16, 4);
    Tool.setValue(dataBlock, 8, 20, 4);
    Tool.setValue(dataBlock, srcBATUid, 24, 8);
    getControllerConfiguration(1, 2, dcmd.setObjParams(head, 34, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);

    chkStatus(Tool.shiftByte(out, 16));
  }

  public synchronized void asyncExistingSMP(long SASUid, long srcSMSUid, long SMPUid, long srcBATUid)
    throws AgentException, EIException
  {
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
    byte[] out = new byte[48];
    byte[] dataBlock = new byte[32];
    Tool.setValue(dataBlock, 7, 0, 4);
    Tool.setValue(dataBlock, 11, 4, 4);
    Tool.setValue(dataBlock, 3, 8, 4);
    Tool.setValue(dataBlock, 32, 12, 4);
    Tool.setValue(dataBlock, 0, 16, 4);
    Tool.setValue(dataBlock, 8, 20, 4);
    Tool.setValue(dataBlock, srcBATUid, 24, 8);
    getControllerConfiguration(1, 2, dcmd.setObjParams(head, 34, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);
    chkStatus(Tool.shiftByte(out, 16));

    SMP smp =  getSMPObject(SMPUid);
    if ((smp != null) && (smp.getRoleSwitchSyncTimes() == 0))
	  smp.setAttribute(dataServiceCode.EonstorDSAttribute.roleSwitchSyncTimes.getAttributeKey(), "1");
  }

  public synchronized void asyncAndContinueExistingSMP(long SASUid, long srcSMSUid, long SMPUid, long srcBATUid)
    throws AgentException, EIException
  {
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
    byte[] out = new byte[48];
    byte[] dataBlock = new byte[32];
    Tool.setValue(dataBlock, 7, 0, 4);
    Tool.setValue(dataBlock, 15, 4, 4);
    Tool.setValue(dataBlock, 3, 8, 4);
    Tool.setValue(dataBlock, 32, 12, 4);
    Tool.setValue(dataBlock, 0, 16, 4);
    Tool.setValue(dataBlock, 8, 20, 4);
    Tool.setValue(dataBlock, srcBATUid, 24, 8);
    getControllerConfiguration(1, 2, dcmd.setObjParams(head, 34, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);
    chkStatus(Tool.shiftByte(out, 16));

    SMP smp =  getSMPObject(SMPUid);
    if ((smp != null) && (smp.getRoleSwitchSyncTimes() == 0))
	  smp.setAttribute(dataServiceCode.EonstorDSAttribute.roleSwitchSyncTimes.getAttributeKey(), "1");
  }

  public synchronized void switchSMP(long SASUid, long srcSMSUid, long SMPUid, long SMSUid)
    throws AgentException, EIException
  {
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
    byte[] out = new byte[48];
    // 20 bytes: three 4-byte fields at offsets 0, 4 and 8, then the 8-byte SMS uid at 12.
    byte[] dataBlock = new byte[20];
    Tool.setValue(dataBlock, 2, 0, 4);
    Tool.setValue(dataBlock, 0, 4, 4);

    Tool.setValue(dataBlock, 8, 8, 4);
    Tool.setValue(dataBlock, SMSUid, 12, 8);
    getControllerConfiguration(1, 2, dcmd.setObjParams(head, 34, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);

    chkStatus(Tool.shiftByte(out, 16));
  }

  public synchronized void startCopySMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 27, 11);
  }

  public synchronized void startMirrorThenSplitSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 27, 3);
  }

  public synchronized void startMirrorThenSplitSMP(long SASUid, long srcSMSUid, long SMPUid,boolean enableInitCopy)
    throws AgentException, EIException
  {
    // As in startSyncSMP, 0x13 is 0x03 plus bit 0x10 when no initial copy is wanted.
    if(enableInitCopy)
        executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 27, 3);
    else
        executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 27, 0x13);
  }

  public synchronized void splitOffSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 1, 1);
  }

  public synchronized void pauseSyncSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    // Mask 4 selects one bit. Bitmap 4 sets it here, and continueSyncSMP clears it with bitmap 0.
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 4, 4);
  }

  public synchronized void continueSyncSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 4, 0);
  }

  /**
   * Sends one SMP parameter change. Only the status of the reply is checked, and nothing is
   * cached.
   */
  private synchronized void executeSMPCmd(long SASUid, long srcSMSUid, long SMPUid, int idx, int operationMask, int operationBitmap)
    throws AgentException, EIException
  {
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
    byte[] out = new byte[48];

    getControllerConfiguration(1, 2, dcmd.setObjParameter(head, 34, SASUid, -1L, srcSMSUid, SMPUid, idx, operationMask, operationBitmap), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);
  }

  private synchronized void executeSMPCmd(long SMPUid, int operationMask, int operationBitmap)
    throws AgentException, EIException
  {
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
    byte[] out = new byte[48];

    getControllerConfiguration(1, 2, dcmd.setExecuteSMP(head, SMPUid, operationMask, operationBitmap), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);
  }

  public synchronized void deleteSMS(long SASUid, long SMSUid)
    throws AgentException, EIException
  {
    byte[] out = new byte[40];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 34, 33, SASUid, -1L, SMSUid, -1L), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);
    // This lookup reads the cache after the controller delete. The entry is only removed at the
    // end, so the BAS lookups below can still use it.
    SMS smsObj = getSMSObject(SMSUid);
    ArrayList batList=new ArrayList();
    ArrayList basList=new ArrayList();
    if(smsObj!=null)
    {
	    BAS basForAsync=getBASForAsyncByBATUid(smsObj.getAffLogicalMediaId());
	    BAS basForTakeSI=getBASForAsyncTakeSI(smsObj.getAffLogicalMediaId());
		if(basForAsync!=null)
		{
			batList.addAll(basForAsync.getBelongBAT());
			basList.add(basForAsync);
		}
	   	if(basForTakeSI!=null)
		{
			batList.addAll(basForTakeSI.getBelongBAT());
			basList.add(basForTakeSI);
		}
	}
    // All BATs are deleted before the BAS objects they belong to are deleted below.
    Iterator batIt=batList.iterator();
	while(batIt.hasNext())
	{
		BAT bat=(BAT)batIt.next();
		// delMe is repeated every 250 ms for as long as it fails with status 1, with no retry
		// limit. Any other failure is logged, and the method moves on to the next BAT.
		boolean reTry=false;
		do
		{
			reTry=false;
			try
			{
				bat.delMe();
			}
			catch(EIException ei)
			{
				ei.printStackTrace();
				// status 1: controller busy, retry after a short wait
				if(ei.status==1)
					reTry=true;
				else{
					Tool.printDebugMsg(ei);
					reTry=false;
				}
				if(reTry)
				{
					try{
						Thread.sleep(250);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		}while(reTry);
		
		// Waits in 250 ms steps until the BAT is no longer creating or deleting. Any exception
		// from refresh or sleep ends the wait silently.
		do{
			try{
				bat.device.refreshEIObjectData(bat);
				Thread.sleep(250);
			}catch(Exception ex){
				break;
			}
		}while(bat.isCreatingOrDeleting());
	}

	Iterator basIt=basList.iterator();
	while(basIt.hasNext())
	{
		BAS bas=(BAS)basIt.next();
		// Unlike a BAT delete, a failing BAS delete throws out of the method, and the SMS stays in
		// the local cache.
		bas.delMe();
	}
	delAllBasBatForAsyncBySMS(smsObj);
    // Only the first cached SMS with this uid is removed.
    ArrayList smss = dataManager.getEIObjects(31);

    if (smss != null) {
      Iterator smsIt = smss.iterator();
      while (smsIt.hasNext()) {
        SMS sms = (SMS)smsIt.next();
        if (sms.getSMSUid() == SMSUid) {
          smsIt.remove();
          break;
        }
      }
    }
  }

  public synchronized void deleteSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    byte[] out = new byte[56];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 162, 34, SASUid, -1L, srcSMSUid, SMPUid), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);

    // The cache is changed only after the controller has accepted the delete. If chkStatus throws,
    // the SMP stays cached.
    ArrayList smps = dataManager.getEIObjects(32);

    if (smps != null) {
      Iterator smpIt = smps.iterator();
      while (smpIt.hasNext()) {
        SMP smp = (SMP)smpIt.next();
        if (smp.getSMPUid() == SMPUid) {
          smpIt.remove();
          break;
        }
      }
    }
  }

  public synchronized void initAllSMS()
    throws AgentException, EIException
  {
    // Requires the SAS list to be cached under key 20. A null list is not guarded here.
    ArrayList sasList = dataManager.getEIObjects(20);

    Iterator sasIt = sasList.iterator();
    while (sasIt.hasNext()) {
      SAS sas = (SAS)sasIt.next();
      initAllSMS(sas.getSASUid());
    }
  }

  private synchronized void initAllSMS(long SASUid)
    throws AgentException, EIException
  {
    byte[] out = new byte[144];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    SMS sms = null;
    byte[] output = null;
    int addiStatus = 0; long SMSUid = 0L;
    ArrayList tmp = new ArrayList();
    // Walks this SAS's SMS list one reply at a time, with the last returned uid as the cursor,
    // starting at 0. Additional status 1 ends the walk with no record. Any other nonzero value
    // still yields a record but also ends the loop.
    while (addiStatus == 0)
    {
      getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 1, 33, SASUid, -1L, SMSUid, -1L), out);
      output = Tool.shiftByte(out, 16);
      addiStatus = Tool.getInt(output, 6, 2);
      chkStatus(output);
      if (addiStatus != 1)
      {
        byte[] rawData = Tool.shiftByte(output, 8);
        sms = new SMS(rawData, SASUid, this);
        tmp.add(sms);
        SMSUid = sms.getSMSUid();
      }
    }
    ArrayList SMSs = dataManager.getEIObjects(31);
    if (SMSs == null)
    {
      SMSs = new ArrayList();
      dataManager.addData(31, SMSs);
    }

    // The cache is rebuilt on a copy. Entries of other SASs are kept, this SAS's entries are
    // replaced by the fresh ones, and the copy is stored under key 31. If any controller call
    // above throws, the cache is not touched.
    ArrayList tmp2 = (ArrayList)SMSs.clone();

    Iterator tmp2It = tmp2.iterator();
    while (tmp2It.hasNext()) {
      SMS smss = (SMS)tmp2It.next();

      if (smss.getSASUid() == SASUid)
      {
        tmp2It.remove();
      }

    }

    tmp2.addAll(tmp);
    dataManager.addData(31, tmp2);
  }
}
