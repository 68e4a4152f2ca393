package jalterix;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.data.Channel;
import jalterix.message.CreateEICmd;
import java.util.HashMap;
import tool.Tool;

public class Device implements Cloneable {

	public int type;

	Agent agent;

	CreateEICmd cmd;

	public int deviceID;

	public synchronized void addHostLunFilter(int chlLogicalNum, int scsiId, int lun ,int filterType,int writeMode,int LdLvId,int partitionNo,String strMask,String strId, String strName) throws AgentException, EIException{

		byte[] mask = new byte[8];
		// Hex pairs are stored in reverse, so "0102030405060708" gives mask[0]=0x08 …
		// mask[7]=0x01. strMask must hold at least 16 hex digits, or substring or parseInt throws.
		for (int i=7  ; i>=0 ; i--)
			mask[7-i] = (byte) Integer.parseInt(strMask.substring(2*i, 2*(i+1)),16);
		long partNo = partitionNo;
		// An all-f mask, in any case, adds no mask descriptor. Any other mask takes the first
		// 20-byte descriptor after the header.
		int descriptor =strMask.toLowerCase().equals("ffffffffffffffff") ?0:1 ;
		int startDescriptor=descriptor;
		if(strName!=null && strName.length()>0) {
			// One descriptor per 8 name characters, rounded up. For a 10-character name and a
			// non-f mask, descriptor = 1 + 1 + 1 = 3.
			descriptor+=(int)Math.floor(strName.length()/8);
			if ( strName.length()%8 != 0)
				descriptor++;
		}
		// Room for the 20-byte header plus 20 bytes per descriptor: 80 bytes for descriptor = 3.
		byte[] dataBlock  = new byte[20*(descriptor+1)];
		byte[] outputData = new byte[8];

		// Header byte 0 holds filterType in bit 1 and writeMode in bit 2. Bit 3 (8) is set when
		// any descriptor follows the header.
		Tool.setValue(dataBlock,filterType<<1|writeMode<<2|(( descriptor ==0)?0:8),0,1);
		Tool.setValue(dataBlock,0, 1,3);
		Tool.setValue(dataBlock,LdLvId, 4,4);// LDLVID
		Tool.setValue(dataBlock,partitionNo, 8,1);//partition no
		Tool.setValue(dataBlock,0, 9,3);
		if(!supportIscsiIQN()){
			byte[] id = new byte[8];
			for (int i=7  ; i>=0 ; i--)
				id[7-i] = (byte) Integer.parseInt(strId.substring(2*i, 2*(i+1)),16);
			Tool.setValue(dataBlock,id,12,8);//host id
		}else
			Tool.setValue(dataBlock,Integer.parseInt(strId,16),12,8);//iqn name
		if(!strMask.toLowerCase().equals("ffffffffffffffff")) {
			// The value 8 marks that name descriptors follow the mask descriptor. This matches the
			// 9 used on every name descriptor except the last.
			Tool.setValue(dataBlock,(strName!=null && strName.length()>0)?8:0,20,1);
			Tool.setValue(dataBlock, 0, 21,11);
			Tool.setValue(dataBlock,mask, 32, mask.length);
		}
		
		// one 20-byte descriptor per 8 characters of the name; the last one is flagged with 1
		for (int i = startDescriptor+1,j=0; i <=  descriptor; i++,j++) {
			
			if(i==descriptor) Tool.setValue(dataBlock, 1,  20*i, 1);
			else  Tool.setValue(dataBlock, 9,  20*i, 1);
			
			Tool.setValue(dataBlock, 0,  20*i+1, 11);

			// j numbers the 8-character name chunks from 0, while i may start after the mask
			// descriptor.
			int startIdx = 0+j*8;
			int endIdx = startIdx +8;
			// The last chunk may be shorter than 8; the rest of its bytes stay zero.
			if (strName.length()<=endIdx) endIdx = strName.length();

			byte nameBlock[] = strName.substring(0+j*8, endIdx).getBytes();
			Tool.setValue(dataBlock, nameBlock, 20*i+12, (endIdx-startIdx));
		}
		// The count passed includes the header, so it is descriptor+1. Minor version 2 is used
		// only when the device supports it.
		agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId,lun, 0xffff,descriptor+1,(isSupportLunMinorVersion2()?2:1) ,dataBlock),outputData,deviceID);
		// Logged before chkStatus, so a failing reply is printed too.
		Tool.printHexBytes(outputData, "addHostLunFilter o ");
		chkStatus(outputData);
	}

	public synchronized void setChannelParameter(Channel chl,int index ,int mask,int value) throws AgentException, EIException {
		byte[] dataBlock  = new byte[12];
		byte[] outputData = new byte[8];
		
		Tool.setValue(dataBlock, index,0,4);
		Tool.setValue(dataBlock, mask,4,4);
		Tool.setValue(dataBlock, value,8,4);
		
		agent.ndPassThrough(cmd.setChannelData((chl.getPhysicalChannelNumber()), 0,0, 1 ,dataBlock),outputData,deviceID);
		chkStatus(outputData);
	}

	public synchronized void setChannelIscsiGroup(Channel chl,int index ,int mask,int value) throws AgentException, EIException {
		int maj = 0,min = 2;
		byte[] dataBlock  = new byte[12];
		byte[] outputData = new byte[8];

		Tool.setValue(dataBlock, index,0,4);
		Tool.setValue(dataBlock, mask,4,4);
		Tool.setValue(dataBlock, value,8,4);
		
		agent.ndPassThrough(cmd.setChannelData((chl.getPhysicalChannelNumber()), 0,maj,min,dataBlock),outputData,deviceID);
		final int op = Tool.getInt(outputData, 2, 2);
		final int status = Tool.getInt(outputData, 4, 2);
		final int addstatus = Tool.getInt(outputData, 6, 2);
		// Status 0 with additional status 1 is raised here as an error rather than passed to
		// chkStatus.
		if(status == 0 && addstatus == 1)
			throw new EIException(status,addstatus,op);
		else
		chkStatus(outputData);
	}
	public synchronized void setChannelScsiIds(Channel chl,int[] pids,int[] sids) throws AgentException, EIException {
		int pidMap=0,sidMap=0,base=0;
		byte[] dataBlock  = null;
		byte[] outputData = new byte[8];
		
		// With mode bit 0 clear, only pids[0] and sids[0] are sent, each as a 12-byte
		// index/mask/value record. The secondary (5) goes first when present, then the primary
		// (4). pids must be non-empty here.
		if((chl.getChannelMode()&1)==0) {
			int offset =0;
			if(sids!=null && sids.length>0) {
				dataBlock  = new byte[24];
				Tool.setValue(dataBlock, 5,0,4);
				Tool.setValue(dataBlock, 0,4,4);
				Tool.setValue(dataBlock, sids[0],8,4);
				offset = 12;
			}else 
				dataBlock  = new byte[12];
 
			Tool.setValue(dataBlock, 4,offset,4);
			Tool.setValue(dataBlock, 0,offset+4,4);
			Tool.setValue(dataBlock, pids[0],offset+8,4);
		}
		else {
			for(int i=0;pids!=null && i<pids.length;i++){
				// Integer division makes ceil a no-op: base = id/16 and the bit is id%16. Id 18
				// gives base 1 and bit 0x0004. The two 16-bit maps hold one group of 16 only, and
				// base keeps the value from the last id processed.
				base = (int)Math.ceil(pids[i]/16);
				pidMap|=(1<<(pids[i]-base*16));
			}
			for(int i=0;sids!=null && i<sids.length;i++){
				base = (int)Math.ceil(sids[i]/16);
				sidMap|=(1<<(sids[i]-base*16));
			}
			if(chl.getChannelType()==Channel.FIBER)
				dataBlock  = new byte[24];
			else
				dataBlock  = new byte[12];
			
			Tool.setValue(dataBlock, 4,0,4);
			Tool.setValue(dataBlock, 0,4,4);
			Tool.setValue(dataBlock, pidMap,8,2);
			Tool.setValue(dataBlock, sidMap,10,2);
			if(chl.getChannelType()==Channel.FIBER) {
				Tool.setValue(dataBlock, 3,12,4);
				Tool.setValue(dataBlock, 0,16,4);
				// Fibre channels also send the group as base<<5: base 1 gives 32.
				Tool.setValue(dataBlock, base<<5,20,4);
			}
		}
		// Type is 1 or 2 from mode bit 0. Channels that are neither drive nor host use type 0 and
		// are addressed by physical number.
		int type = (chl.getChannelMode()&1) + 1;
		int chlNum =  chl.getLogicalChannelNumber();
		if(!chl.isDrive() && !chl.isHost()) {
			type = 0;
			chlNum =  chl.getPhysicalChannelNumber();
		}
		agent.ndPassThrough(cmd.setChannelData(chlNum, type, 1, 1, dataBlock),outputData,deviceID);
		chkStatus(outputData);
	}
	
	public void setChannelScsiIdInMap(Channel chl,byte[] idMap) throws AgentException, EIException {
		byte[] dataBlock  = null;
		byte[] outputData = new byte[8];
		if((chl.getChannelMode()&1)==0) {
			int offset =0;
			// A 2-byte idMap carries the secondary id in idMap[1] and the primary in idMap[0].
			if(idMap.length==2) {
				dataBlock  = new byte[24];
				Tool.setValue(dataBlock, 5,0,4);
				Tool.setValue(dataBlock, 0,4,4);
				Tool.setValue(dataBlock, idMap[1],8,4);
				offset = 12;
			}else 
				dataBlock  = new byte[12];
			Tool.setValue(dataBlock, 4,offset,4);
			Tool.setValue(dataBlock, 0,offset+4,4);
			Tool.setValue(dataBlock, idMap[0],offset+8,4);
		}
		else {
			dataBlock  = new byte[12];
			Tool.setValue(dataBlock, 4,0,4);
			Tool.setValue(dataBlock, 0,4,4);
			// The raw map bytes go after offset 8 of a 12-byte block, so only 4 bytes fit.
			Tool.setValue(dataBlock, idMap,8,idMap.length);
		}
		int type = (chl.getChannelMode()&1) + 1;
		agent.ndPassThrough(cmd.setChannelData(chl.getLogicalChannelNumber(), type, 1, 1, dataBlock),outputData,deviceID);
		chkStatus(outputData);
	}

	
	public synchronized void addWwn(String strId, String strName) throws AgentException, EIException{

		byte[] id = new byte[8];
		// Same reversed hex-pair parsing as addHostLunFilter; strId needs at least 16 hex digits.
		for(int i=7; i >= 0 ; i--)
			id[7-i] = (byte) Integer.parseInt(strId.substring(2*i, 2*(i+1)),16);
		// An empty name gives no descriptors and a 12-byte block that is only the header.
		int descriptor =(int)Math.floor(strName.length()/8);
		if ( strName.length()%8 != 0)
			descriptor++;
		// The header and each name descriptor take 12 bytes each. A 20-character name needs 3
		// descriptors and 48 bytes.
		byte[] dataBlock  = new byte[12*(descriptor+1)];
		byte[] outputData = new byte[8];

		Tool.setValue(dataBlock,8,0,1);
		Tool.setValue(dataBlock,0,1,1);
		Tool.setValue(dataBlock,0xff,2,1);
		Tool.setValue(dataBlock,0,3,1);
		Tool.setValue(dataBlock,id,4,8);// WWN
		
		for (int i = 1; i <=descriptor; i++) {
			
			if(i==descriptor) Tool.setValue(dataBlock, 1, 12*i, 1);
			else Tool.setValue(dataBlock, 9, 12*i, 1);
			
			Tool.setValue(dataBlock, 0, 12*i+1, 3);

			int startIdx = 0+(i-1)*8;
			int endIdx = startIdx +8;
			if (strName.length()<=endIdx) endIdx = strName.length();

			byte nameBlock[] = strName.substring(0+(i-1)*8, endIdx).getBytes();
			Tool.setValue(dataBlock, nameBlock, 12*i+4, (endIdx-startIdx));
		}
		agent.ndPassThrough(cmd.addWwn(descriptor+1,(isSupportLunMinorVersion2()?2:1),dataBlock),outputData,deviceID);
		chkStatus(outputData);
	}

	public synchronized void deleteWwn(int entryIndex) throws AgentException, EIException{
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.deleteWwn(entryIndex,(isSupportLunMinorVersion2()?2:1)),outputData,deviceID);
 
		chkStatus(outputData);
	}
	
	public synchronized void scanScsiDevice(int logicalChannelNumber, int scsiId,
			int scisLun, int operation, int action) throws AgentException,
			EIException {
		byte[] outputData = new byte[8];

		agent.ndPassThrough(cmd.identifyScsiDevice(logicalChannelNumber,
				scsiId, scisLun, operation, action), outputData, deviceID);

		chkStatus(outputData);
	}
	
	public synchronized void scanScsiDevice(int logicalChannelNumber, int scsiId,
			int scisLun, int operation) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.scanScsiDevice(logicalChannelNumber, scsiId,
				scisLun, operation), outputData, deviceID);

		chkStatus(outputData);
	}

	public synchronized void addClearScsiDevice(int logicalChannelNumber, int scsiId,
			int scisLun, int operation, int action) throws AgentException,
			EIException {
		byte[] outputData = new byte[8];

		agent.ndPassThrough(cmd.addClearScsiDevice(logicalChannelNumber,
				scsiId, scisLun, operation, action), outputData, deviceID);

		chkStatus(outputData);
	}

	public synchronized void lowLevelFormatDrive(int logicalChannelNumber, int scsiId,
			int scisLun, int operation, int action) throws AgentException,
			EIException {
		byte[] outputData = new byte[8];

		agent.ndPassThrough(cmd.lowLevelFormatDrive(logicalChannelNumber,
				scsiId, scisLun, operation, action), outputData, deviceID);

		chkStatus(outputData);
	}

	public synchronized int[] getFormatReadWriteStatus(int logicalChannelNumber,
			int scsiId, int scisLun, int operation, int action)
			throws AgentException, EIException {
		byte[] outputData = new byte[16];

		agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(
				logicalChannelNumber, scsiId, scisLun, operation, action),
				outputData, deviceID);
		chkStatus(outputData);
		int ret[] = new int[2];
		ret[0] = Tool.getInt(outputData, 6, 2);
		ret[1] = Tool.getInt(outputData, 8, 1);

		return ret;
	}

	public synchronized void  readWriteTestDrive(int logicalChannelNumber, int scsiId,int scisLun, int operation, int action, int modeFlag) throws AgentException,EIException {
		byte[] outputData = new byte[8];

		agent.ndPassThrough(cmd.readWriteTestDrive(logicalChannelNumber, scsiId, scisLun, operation, action, modeFlag), outputData, deviceID);

		chkStatus(outputData);
	}

	public synchronized void driveFormatReadWriteOp(int logicalChannelNumber, int scsiId,int scisLun, int operation, int action) throws AgentException, EIException {
		byte[] outputData = new byte[16];

		agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized int[] getFormatReadWriteProgress(int logicalChannelNumber, int scsiId,int scisLun, int operation, int action) throws AgentException,EIException {
		byte[] outputData = new byte[16];

		agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
		// Check whether the process is running
		if (Tool.getInt(outputData, 6, 2) != 1) {
			int ret[] = new int[2];
			ret[0] = -1;
			ret[1] = -1;
			return ret;
		}

		// chkStatus runs only after the running check, so an idle drive returns {-1,-1} without
		// raising.
		chkStatus(outputData);

		int ret[] = new int[2];
		// Only the low 12 bits of bytes 14–15 are kept.
		ret[0] = Tool.getInt(outputData, 14, 2) & 0xFFF;
		ret[1] = Tool.getInt(outputData, 9, 1);

		return ret;
	}

	public synchronized void readEvent(int source, int severity, int index) throws AgentException,EIException {
		byte[] outputData = new byte[256];

		agent.ndPassThrough(cmd.readEvent(source, severity, index), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized int getServiceStatus() throws AgentException, EIException {
		byte[] outputData = new byte[8];

		agent.ndPassThrough(cmd.miscGetService(0),outputData, deviceID);
		chkStatus(outputData);
		return Tool.getInt(outputData, 6, 2);
	}

	public synchronized void setServiceStatus() throws AgentException, EIException {
		byte[] outputData = new byte[8];

		agent.ndPassThrough(cmd.miscGetService(1), outputData, deviceID);
		chkStatus(outputData);
	}

	public void initAllSAFTEDevices() throws AgentException, EIException{
		// Uses this device's own SAFTEDevices map.
		initAllSAFTEDevices(SAFTEDevices);
	}
	
	public synchronized void initAllSAFTEDevices(ConcurrentHashMap SAFTEDevices) throws AgentException, EIException {
		initAllSAFTEDevices(SAFTEDevices, false);
	}
	
	public boolean supportIscsiIQN = true;
	
	public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap(new HashMap());

	public SlotInfor[][][] idMap;

}
