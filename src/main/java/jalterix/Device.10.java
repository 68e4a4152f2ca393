package jalterix;

import jalterix.data.DataManager;
import jalterix.data.PAGE00;
import jalterix.data.PAGE18;
import jalterix.data.PAGE19;
import jalterix.message.CreateEICmd;
import java.util.HashMap;
import tool.Tool;

/**
 * Sends controller commands through agent for the controller numbered deviceID and reads cached
 * controller pages from dataManager. Every command reply carries a header of 2-byte fields: opcode
 * at offset 2, status at 4, additional status at 6. That is why 8 bytes is the smallest reply
 * buffer.
 */
public class Device
        implements Cloneable {

    Agent agent;
    CreateEICmd cmd;
    public int deviceID;

    public DataManager dataManager = new DataManager();


    public synchronized void miscFlushCache(int op)
        throws AgentException, EIException {
                byte[] outputData = new byte[8];
	
		agent.ndPassThrough(cmd.miscFlushCache(op),outputData,deviceID);
        	//parse the result
       	 chkStatus(outputData);
        

}



/**
 * Operations 3 and 2 first query the state with command 4 and then poll until it settles. All
 * other operations are sent once, and their raw status is returned without any check. The method
 * is synchronized, so the lock is held for the whole polling loop.
 */
public synchronized int miscResetShutdownController(int operation)
        throws AgentException, EIException {
        byte[] outputData = new byte[8];
	int status;
	
		// For operation 3, a state of 3 already means done, so it returns 3 without sending the
		// operation. States 1 and 2 throw.
		if(operation == 3)
		{
			//first query the controller state (command 4)
			agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),outputData,deviceID);
        	//parse the result
		int opCode = Tool.getInt(outputData,2,2);
		status = Tool.getInt(outputData,4,2);
		int adStatus = Tool.getInt(outputData,6,2);
		
		// state 1 or 2 is an error; state 3 needs nothing more
			if(status==1||status==2) throw new EIException(status,adStatus,opCode);
		else if(status==3) return status;
		
		else {			
					//perform the requested operation
		agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),outputData,deviceID);
        	//parse the result
		opCode = Tool.getInt(outputData,2,2);
		status = Tool.getInt(outputData,4,2);
		adStatus = Tool.getInt(outputData,6,2);
		
		// A nonzero reply to the operation itself throws before any polling starts.
		if(status!=0)
			throw new EIException(status,adStatus,opCode);
		//Query the state while it is 1 or 2
		do
		{
			// Polls with command 4 while the state is 1 or 2, with no retry limit. Any final state
			// other than 3 throws.
			agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),outputData,deviceID);
			//parse the result
			opCode = Tool.getInt(outputData,2,2);
			status = Tool.getInt(outputData,4,2);
			adStatus = Tool.getInt(outputData,6,2);	
		}
		while(status==1||status==2);
		
			if(status!=3)
			throw new EIException(status,adStatus,opCode);
			}
		}
		else if(operation==2)
		{
			//first query the controller state (command 4)
			agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),outputData,deviceID);
        	//parse the result
		int opCode = Tool.getInt(outputData,2,2);
		status = Tool.getInt(outputData,4,2);
		int adStatus = Tool.getInt(outputData,6,2);
		// For operation 2, the operation is sent only from state 0. Any other state except 1 and 2
		// is returned unchanged without sending anything.
		if(status==1||status==2) throw new EIException(status,adStatus,opCode);
		else if(status!=0) return status;
		
			//perform the requested operation
		agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),outputData,deviceID);
        	//parse the result
		opCode = Tool.getInt(outputData,2,2);
		status = Tool.getInt(outputData,4,2);
		adStatus = Tool.getInt(outputData,6,2);
		
		if(status!=0)
			throw new EIException(status,adStatus,opCode);
		//Query the state while it is 1 or 2
		do
		{
	
			agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),outputData,deviceID);
			//parse the result
			opCode = Tool.getInt(outputData,2,2);
			status = Tool.getInt(outputData,4,2);
			adStatus = Tool.getInt(outputData,6,2);	
		}
		while(status==1||status==2);
		
			if(status!=3)
			throw new EIException(status,adStatus,opCode);
		
		
		}
		else
		{
			//issue the requested operation directly
			agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),outputData,deviceID);
        	//parse the result
			status = Tool.getInt(outputData,4,2);

		}
    return status;
}



public synchronized void miscRestoreFactoryDefault(int mode)
        throws AgentException, EIException 
{
        	//Send the cmd
        	byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.miscRestoreFactoryDefault(mode),outputData,deviceID);
        	//parse the result
       		chkStatus(outputData);
        
}


public synchronized int miscGetControllerRawDataLength(int len)
        throws AgentException, EIException {
        	//issue the get controller cmd	
	 byte[] outputData = new byte[20+len];
	 int totalLen = 0;
	 agent.ndPassThrough(cmd.miscGetControllerRawData(len),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// The controller's full data length is at offset 16 (4 bytes). The data itself starts at
		// offset 20, so the buffer is 20 + len.
		totalLen = Tool.getInt(outputData, 16, 4);

	return totalLen;	
}


public synchronized byte[] miscGetControllerRawData(int dataLength)
        throws AgentException, EIException {
        	//issue the get controller cmd	
	 byte[] outputData = new byte[20+dataLength];
	 
	 agent.ndPassThrough(cmd.miscGetControllerRawData(dataLength),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// The length copied comes from the reply, not from dataLength.
		int len = Tool.getInt(outputData, 16, 4);

	//Set the Return Byte Array
	byte[] rc = new byte[len];
	rc = Tool.getByte(outputData,20,len);	
	return rc;	
}


public synchronized int[] miscGetDataServiceLicenseRemainingDays()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(17),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


public synchronized int[] miscGetMPIOLicenseRemainingDays()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(18),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


public synchronized int[] miscGetVolCopyLicenseRemainingDays()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(19),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


public synchronized int[] miscGetMPIOLicenseInfo_1()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[20];
		int[] info = new int[3];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(18),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
        	info[0] = Tool.getInt(outputData,4,2);
		info[1] = Tool.getInt(outputData,6,2);
		// info[2] is a single byte at offset 16.
		info[2] = Tool.getInt(outputData,16,1);
		
		return info;
}



public synchronized int[] miscGetMPIOLicenseInfo()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[32];
		int[] info = new int[2];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(18),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
        	info[0] = Tool.getInt(outputData,12,4);
		// Only the lowest bit of the 4-byte field at offset 16 is kept.
		info[1] = Tool.getInt(outputData,16,4)&0x01;
		return info;



}


public synchronized int[] miscGetDummyKeyLicenseInfo()
        throws AgentException, EIException {
        	byte[] outputData = new byte[20];
		int[] info = new int[2];
		
		info = miscGetLicenseInfo(0x1109);
		// Only the low byte of the 4-byte field is kept. For example, 0x00000102 becomes 2.
		info[1]=info[1]&0xff;
		return info;



}



public synchronized int[] miscGetScaleOutLicenseInfo()
        throws AgentException, EIException {
        	byte[] outputData = new byte[20];
		int[] info = new int[2];
		
		info = miscGetLicenseInfo(0x110A);
		info[1]=info[1]&0xff;
		return info;



}


public synchronized int[] miscGetLicenseInfo(int licenseNumber)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[20];
		int[] info = new int[2];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(licenseNumber),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
Tool.printHexBytes(outputData);		
        	// info[0] is the additional status word, and info[1] is the 4-byte field at offset 16.
        	info[0] = Tool.getInt(outputData,6,2);
		info[1] = Tool.getInt(outputData,16,4);
		
		return info;



}


public synchronized int[] miscGetOfficialLicenseInfo()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[32];
		int[] info = new int[5];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(0),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// The flag word at offset 20 holds two bits. For example, 0x0003 gives info[1] = 1 and
		// info[2] = 1.
		info[0] = Tool.getInt(outputData,16,2);
		info[1] = Tool.getInt(outputData,20,2)&0x0001;
		info[2] = (Tool.getInt(outputData,20,2)&0x0002 )>>1;
		info[3] = Tool.getInt(outputData,22,2);
		info[4] = Tool.getInt(outputData,24,2);
		
		return info;



}


public synchronized int[] miscGetTrialLicenseInfo()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[32];
		int[] info = new int[4];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(1),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		info[0] = Tool.getInt(outputData,16,2);
		info[1] = Tool.getInt(outputData,20,2)&0x0001;
		info[2] = (Tool.getInt(outputData,20,2)&0x0002 )>>1;
		info[3] = Tool.getInt(outputData,22,2);
		
		return info;



}


/**
 * Sends the total length before the record calls that follow it.
 */
public synchronized int[] miscDownloadLicense(int totalLen)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscDownloadLicenseKey(totalLen),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}



public synchronized int[] miscDownloadLicense(byte[] dataBlock, int offset)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscDownloadLicenseKeyRecord(dataBlock, offset),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}



public synchronized int[] miscActivateLicense()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscActivateLicenseKey(),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}



public synchronized int[] miscActivateLTrail()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscActivateTrialKey(),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}



public synchronized int[] miscRemoveTrail()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscRemoveTrialKey(),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}



/**
 * The first record carries the three lengths. Later records go through
 * miscDownloadFirmwareSubsequentRecord.
 */
public synchronized int[] miscDownloadFirmwareFirstRecord(int bootLength, int firmwareLength,int biosLength)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscDownloadFirmwareFirstRecord(bootLength, firmwareLength,biosLength),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}



public synchronized int[] miscDownloadFirmwareSubsequentRecord(byte[] dataBlock, int offset, int length)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscDownloadFirmwareSubsequentRecord(dataBlock, offset,length),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


public synchronized void miscInitDownloadCfgData(int length)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		
		agent.ndPassThrough(cmd.miscInitDownloadCfgData(length),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
}


public synchronized int[] miscDownloadCfgDataRecord(byte[] dataBlock, int offset, int length)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.miscDownloadCfgDataRecord(dataBlock, offset,length),outputData,deviceID);
int[] status=new int[2];
status[0] = Tool.getInt(outputData,4,2);
status[1] = Tool.getInt(outputData,6,2);

        	//parse the result
		
        	if(status[1]==1)
			miscResetShutdownController(1);
		else if(status[1]!=1)
        		chkStatus(outputData);
		
		return status;
		
}



public synchronized int miscInitUploadCfgData()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[16];
		agent.ndPassThrough(cmd.miscInitUploadCfgData(),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// The total upload length is 4 bytes at offset 12.
		return Tool.getInt(outputData,12,4);
}


public synchronized byte[] miscGetUploadCfgDataRecord( int maxRecordLength, int offset)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[maxRecordLength+16];
		
		agent.ndPassThrough(cmd.miscGetUploadCfgDataRecord(maxRecordLength,offset),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// The record length is 2 bytes at offset 10. Record data starts at offset 16.
		int len = Tool.getInt(outputData,10,2);
		byte[] rc = new byte[len];
		rc = Tool.getByte(outputData,16,len);
		
		return rc;
		
}


public synchronized int[] miscSaveRestoreCfgData(int operation, boolean supportRestorePSWD, int opModifier)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[16];
		agent.ndPassThrough(cmd.miscSaveRestoreCfgData(operation,supportRestorePSWD,opModifier),outputData,deviceID);
        	//parse the result
		int[] rc = new int[2];
		int status = Tool.getInt(outputData,4,2);
		int adStatus = Tool.getInt(outputData,6,2);
		rc[0] =status;
		rc[1] =adStatus;
		// Polling starts only when the first reply has status 0 and additional status other than
		// 1. The loop keeps going while a poll returns status 0 with additional status 1. The
		// array then holds the last poll's pair.
		if(status==0&&(status!=0||adStatus!=1))
		{
			do
			{
				agent.ndPassThrough(cmd.miscSaveRestoreCfgDataPollStatus(),outputData,deviceID);
				status = Tool.getInt(outputData,4,2);
				adStatus = Tool.getInt(outputData,6,2);
				
			}while(status==0&& adStatus==1);
			
			rc[0] =status;
			rc[1] =adStatus;

		}
		return rc;

		
}

public synchronized int miscGetSnOrMcOrFruId(int recordType, int operation)
        throws AgentException, EIException {
	//Send the cmd...
	 byte[] outputData = new byte[16];
	 int totalLength = 0;
	 agent.ndPassThrough(cmd.miscGetSnOrMcOrFruId(recordType,operation),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		totalLength = Tool.getInt(outputData, 12, 4);
	return totalLength;
}

public synchronized HashMap miscUploadSnOrMcOrFruId(int recordType,int operation,int maxRecordLength, int offset, int totalLength)
        throws AgentException, EIException {
	//Send the cmd...
	int Sn = 0;
	byte[] Mc = null; 
	byte[] FruId = null;
	// The buffer is sized from totalLength, not maxRecordLength, so it must be large enough for
	// the whole reply.
	byte[] outputData = new byte[16+totalLength];
agent.ndPassThrough(cmd.miscUploadSnOrMcOrFruId(recordType,operation,maxRecordLength,offset),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// The record type works as bit flags: 1 is SN, 2 is MC and 4 is FRU ID, combined in 3, 5,
		// 6 and 7. SN is 4 bytes. MC has a 1-byte length prefix and FRU ID a 4-byte one, and the
		// parts follow one another from offset 16.
		switch(recordType)
		{
			case 1: // SN
			Sn =Tool.getInt(outputData,16,4);
			break;
			
			case 2: // MC
			Mc = new byte[Tool.getInt(outputData,16,1)];
			Mc = Tool.getByte(outputData,17,Tool.getInt(outputData,16,1));
			break;

			case 4: // FRU ID
			FruId = new byte[Tool.getInt(outputData,16,4)];
			FruId = Tool.getByte(outputData,20,Tool.getInt(outputData,16,4));
			break;
			
			case 3: // SN + MC
			Sn =Tool.getInt(outputData,16,4);
			Mc = new byte[Tool.getInt(outputData,20,1)];
			Mc = Tool.getByte(outputData,21,Tool.getInt(outputData,20,1));
			break;
			
		case 5: // SN + FRU ID
			Sn =Tool.getInt(outputData,16,4);
			FruId = new byte[Tool.getInt(outputData,20,4)];
			FruId = Tool.getByte(outputData,24,Tool.getInt(outputData,20,4));
			break;

		case 6: // MC + FRU ID
			Mc = new byte[Tool.getInt(outputData,16,1)];
			Mc = Tool.getByte(outputData,17,Tool.getInt(outputData,16,1));
			FruId = new byte[Tool.getInt(outputData,17+Tool.getInt(outputData,16,1),4)];
			FruId = Tool.getByte(outputData,17+Tool.getInt(outputData,16,1)+4,Tool.getInt(outputData,17+Tool.getInt(outputData,16,1),4));
			break;
			
		// Example: if the MC length byte at offset 20 is 10, the MC bytes are 21..30, the FRU ID
		// length is at 31 and the FRU ID data starts at 35.
		case 7: // SN + MC + FRU ID
			Sn =Tool.getInt(outputData,16,4);
			Mc = new byte[Tool.getInt(outputData,20,1)];
			Mc = Tool.getByte(outputData,21,Tool.getInt(outputData,20,1));
			FruId = new byte[Tool.getInt(outputData,21+Tool.getInt(outputData,20,1),4)];
			FruId = Tool.getByte(outputData,21+Tool.getInt(outputData,20,1)+4,Tool.getInt(outputData,21+Tool.getInt(outputData,20,1),4));
			break;

		}
		// Keys 0, 1 and 2 are SN, MC and FRU ID. A part not in the record type stays 0 or null. An
		// unlisted record type leaves all three at their defaults.
		HashMap dataList = new HashMap();
		dataList.put(new Integer(0),new Integer(Sn));
		dataList.put(new Integer(1),Mc);
		dataList.put(new Integer(2),FruId);
	return dataList;
}

public synchronized byte[] miscUploadSimpleCoreDumpData(int objTypeCode, int maxRecordLength, int offset)
        throws AgentException, EIException {
	//Send the cmd
	byte[] outputData = new byte[20+maxRecordLength]; 
agent.ndPassThrough(cmd.miscUploadSimpleCoreDumpData(objTypeCode,maxRecordLength,offset),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// Always copies maxRecordLength bytes from offset 20, whatever the controller actually
		// filled.
		return Tool.getByte(outputData,20,maxRecordLength);

}

public synchronized void miscDownloadSnOrMcOrFruId(int totalDataLength, int recordType)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.miscDownloadSnOrMcOrFruId(totalDataLength,recordType),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
}


public synchronized void miscDownloadSnOrMcOrFruId(int recordType, int recordOffset, int recordLength,
                                               int controllerSn, byte[] ManufacturingCode, byte[] FruId)
        throws AgentException, EIException {
	//Send the cmd...
	byte[] outputData = new byte[8];
	agent.ndPassThrough(cmd.miscDownloadSnOrMcOrFruId(recordType,recordOffset,recordLength,controllerSn,ManufacturingCode,FruId),outputData,deviceID); 
	chkStatus(outputData);
}


public String getModelName() {
        // Page object 2 is read as PAGE18, 1 as PAGE00 and 18 as PAGE19. When the page is absent,
        // this getter returns "" instead of failing.
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(2);
	if(p18!=null)
		return p18.getModelName();
	else
		return "";		
}

public String getBoardID() {
	
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
	// Returns "-1" when page object 1 is absent.
	if (p00!=null)
		return p00.getBoardID();
	else 
		return "-1";
}

public String getControllerName() {
	
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(2);
	if(p18!=null)
		return p18.getControllerName();
	else
		return "";
}

/**
 * Unlike getModelName, this getter and those below dereference the page directly. They throw
 * NullPointerException if it has not been loaded.
 */
public String getLogoName() {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(2);
	return p18.getLogoName();
}
public String getUIDName() {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(2);
	return p18.getUIDName();
}
public long getUID() {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(2);
	return p18.getUID();
}
public String getVendorName() {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(2);
	return p18.getVendorName();
}

public String getFWVersion() {
        PAGE19 p19 = (PAGE19) dataManager.getEIObject(18);
	return p19.getExFwVersion();
}


public boolean getPOSTSupport() {
	boolean rc = false;
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
	rc=p00.getPOST();
	return rc;
}
public String getEISpecVersion() {
	String rc = null;
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
	// When page object 1 is absent, it loads pages once and reads again. Any exception, including
	// a page still absent after loading, makes the method return null.
	if(p00==null)
	{
		int[][] cfgPages = {{0,0,96}};
		// if PagesData are not updated then update it.
		try
			{
		this.initControllerPagesData(cfgPages);
		p00 = (PAGE00)dataManager.getEIObject(1);
		rc=p00.getEISpecVersion();
			}
		catch(Exception e){return null;}
		
	}

	else
		rc=p00.getEISpecVersion();
	return rc;
}

public String getBRVersion() {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
	return p00.getBRVersion();
}
public int getCachesize() {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
	return p00.getCacheSize();
}

public int getSerialNum() {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
	return p00.getSerialNum();
}
}
