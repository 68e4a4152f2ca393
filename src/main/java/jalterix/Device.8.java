package jalterix;
import jalterix.data.AvOptimizationDescriptor;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.HostSideValidValueList;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.ValidValueList;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import tool.Tool;

/**
 * Each device call sends one command through agent.ndPassThrough for this deviceID and passes the
 * reply to chkStatus before reading any data. The synchronized methods run one at a time on an
 * instance.
 */
public class Device implements Cloneable{

	Agent agent;
	CreateEICmd cmd;

	public int deviceID;
	public DataManager dataManager = new DataManager();
	public boolean support347FW = false;

	public synchronized int
	getLogicalDriveRebuildingCompletedStatus(LogicalDrive ld)
	throws AgentException,EIException{
		int ret=-1;
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()),
		outputData,deviceID);
		// A value of 1 in reply bytes 4-5 returns -1 before chkStatus runs, so callers must treat
		// -1 as "no progress available".
		if(Tool.getInt(outputData,4,2)==1)
		return ret;
		chkStatus(outputData);
		int total=Tool.getInt(outputData,8,4);
		// A zero total becomes 1 so the division below cannot divide by zero.
		total=total==0?1:total;
		int completed=Tool.getInt(outputData,12,4);
		// Float division, then floor. For example, 150 of 400 gives 37.5, returned as 37.
		ret=(int)Math.floor( 100*((float)completed/(float)total) );
		return ret;
	}

	public synchronized int
	getLogicalDriveAddSpareCompletedStatus(LogicalDrive ld)
	throws AgentException,EIException{
		int ret=-1;
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()),
		outputData,deviceID);
		chkStatus(outputData);
		int offset=8;
		// Bits 0 and 1 of byte 7 each push the counters 8 bytes further on. With both set, total
		// is read from bytes 24-27 and completed from bytes 28-31, which is still inside the
		// 32-byte buffer.
		if(( Tool.getInt(outputData,7,1) & 0x01)>0)
		offset += 8 ;
		if(( Tool.getInt(outputData,7,1) & 0x02)>0)
		offset += 8 ;
		int total=Tool.getInt(outputData,offset,4);
		total=total==0?1:total;
		int completed=Tool.getInt(outputData,offset+4,4);
		ret=(int)Math.floor( 100*((float)completed/(float)total) );
		return ret;
	}

  public synchronized void
	addSpareDisk(int modeFlag,int logicalDriveId, Disk disk)
	throws AgentException,EIException{
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.AddSpareDisk(support347FW,logicalDriveId,disk.getLogicalChannelNumber(),
					   disk.getScsiID(),disk.getIntValue("SCSILUN"),modeFlag),
					   outputData,deviceID);
		chkStatus(outputData);
		return;
	}

	public synchronized void
	setDiskMediaScan(Disk disk,int mode,int priority)
	throws AgentException,EIException{
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.DiskMediaScan(mode,priority,disk.getLogicalChannelNumber(), disk.getScsiID(),disk.getIntValue("SCSILUN")),
					   outputData,deviceID);
		chkStatus(outputData);
		return;
	}

	public synchronized void
	setDiskMediaScanAbort(Disk disk)
	throws AgentException,EIException{
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.DiskMediaScanAbort( disk.getLogicalChannelNumber(), disk.getScsiID(),disk.getIntValue("SCSILUN")),
					   outputData,deviceID);
		chkStatus(outputData);
		return;
	}

	public synchronized int[]
	getLogicalMediaScanCompletedStatus(int logicalChannelId,int scsiId,int scsiLun)
	throws AgentException,EIException{
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedDiskMediaScan(logicalChannelId,scsiId,scsiLun),
					   outputData,deviceID);
		// Bytes 4-5 equal to 1 yields {-1, -1} without calling chkStatus.
		if(Tool.getInt(outputData,4,2)==1){
			int[] ret2=new int[2];
			ret2[0]=-1 ;
			ret2[1]=-1 ;
			return ret2;
		}
		chkStatus(outputData);
		int offset=8;
		// A value of 0x11 in byte 6 moves the block 8 bytes on. At offset 16, ret2[0] reads bytes
		// 24-27, which is still inside the 32-byte reply.
		if(Tool.getInt(outputData,6,1)==0x11)
			offset+=8 ;
		int[] ret2=new int[2];
		int total=Tool.getInt(outputData,offset,4);
		total=total==0?1:total;
		int completed=Tool.getInt(outputData,offset+4,4);
		ret2[0]=Tool.getInt(outputData,offset+8,4);
		// This is integer arithmetic, so the percentage truncates. For example, 7 of 9 gives 77.
		ret2[1]=(int)Math.floor( 100*completed/total );
		return ret2;
	}

	public synchronized int
	getLogicalDriveCloneCompletedStatus(int logicalChannelId,int scsiId,int scsiLun)
	throws AgentException,EIException{
		int ret=-1;
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedDiskMediaScan(logicalChannelId,scsiId,scsiLun),
					   outputData,deviceID);
		if(Tool.getInt(outputData,4,2)==1)
			return ret;
		chkStatus(outputData);
		int total=Tool.getInt(outputData,8,4);
		total=total==0?1:total;
		int completed=Tool.getInt(outputData,12,4);
		ret=(int)Math.floor( 100*completed/total );
		return ret;
	}

	public synchronized ArrayList
	getFreeDiskList(){
		ArrayList retDisks=new ArrayList();
		ArrayList disks=dataManager.getEIObjects(11);
		for(int i=0;i<disks.size();i++){
			Disk disk=(Disk)disks.get(i);
			// Only disks with logical drive ID 0 and drive status 0 or 2 are returned.
			if(disk.getLogicalDriveID()!=0)
				continue;
			if((disk.getDriveStatus()==0)||(disk.getDriveStatus()==2)){
				retDisks.add(disk);
			}
		}
		return retDisks;
	}

	public synchronized ArrayList
	getFreeLogicalDriveList()
	throws AgentException,EIException{
		ArrayList retLds=new ArrayList();
		ArrayList lds=dataManager.getEIObjects(12);
		int j=0;
		for(int i=0;i<lds.size();i++){
			LogicalDrive ld=(LogicalDrive)lds.get(i);
			// This sends one partition query per logical drive. Each result must hold a Vector at
			// index 1 with at least two elements.
			ArrayList partList = getPartitionAllList(ld.getLogicalDriveID());
			Vector part = (Vector)( partList.get(1) );
			String size =(String)part.elementAt(1);
			if(size.equals("")){
				retLds.add(j++,ld);
			}
		}
		return retLds;
	}

	public ValidValueList[]
  getLogicalDriveStripeValueList()
	throws AgentException,EIException{
		// The six lists come from stripe indexes 2 to 7. Both branches fill rc in that order.
		ValidValueList[] rc=new ValidValueList[6];

		if (this.isSupportBatchEICmd()) {
			byte[][] EICmds = new byte[rc.length][];
			for(int i=0;i<EICmds.length;i++){
				EICmds[i] = cmd.getLogicalDriveStripValueList(i+2);
			}

			// Replies are matched to requests by position.
			byte[][] ResultEICmds = executeBatchEICmd(EICmds);
			for(int i=0;i<6;i++){
				chkStatus(ResultEICmds[i]);
				// The first 8 reply bytes are the header checked by chkStatus. The list starts
				// after them.
				ValidValueList value=new ValidValueList( Tool.shiftByte(ResultEICmds[i],8),this);
				rc[i] = value;
			}
		}else {
			for(int i=0;i<6;i++){
				byte[] outputData=new byte[52];
				agent.ndPassThrough(cmd.getLogicalDriveStripValueList(i+2),
					   outputData,deviceID);
				chkStatus(outputData);
				ValidValueList value=new ValidValueList( Tool.shiftByte(outputData,8),this);
				rc[i] = value;
			}
		}
		return rc;
  }
  HashMap HostSideValidValueListCache = new HashMap();
  public void preLoadHostSideValueList() throws AgentException, EIException {
    if(this.isSupportBatchEICmd()){
    }
    // A failed entry is printed and skipped, so the remaining entries still load. A skipped key
    // stays uncached, and later lookups query the device again.
    for(int i=0;i<HostSideValidValueListIndex.length;i++){
      int page = HostSideValidValueListIndex[i][0];
      int subpage = HostSideValidValueListIndex[i][1];
      int dataindex = HostSideValidValueListIndex[i][2];
      // Keys are decimal, so {0x06,0x01,0x04} becomes "6_1_4". getHostSideValidValueList must
      // build the same format.
      String hashkey=page+"_"+subpage+"_"+dataindex;
      try{
        HostSideValidValueList rc = getHostSideValidValueList(page, subpage, dataindex);
        HostSideValidValueListCache.put(hashkey, rc);
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }

	public HostSideValidValueList
	getHostSideValidValueList(int page,int subpage,int index)
	throws AgentException,EIException{
    String hashkey=page+"_"+subpage+"_"+index;
    // A cache hit returns the stored instance. A miss queries the device but does not store the
    // result, so only preLoadHostSideValueList fills this cache.
    if(HostSideValidValueListCache.get(hashkey)!=null){
      HostSideValidValueList rc= (HostSideValidValueList)HostSideValidValueListCache.get(hashkey);
      return rc;
    }
		byte[] outputData=new byte[216];
		agent.ndPassThrough(cmd.getPageValidValueList(page,subpage,index),
					   outputData,deviceID);
		chkStatus(outputData);
		HostSideValidValueList rc=new HostSideValidValueList( Tool.shiftByte(outputData,16),this );
		return rc;
	}

  HashMap PageDataValidValueListCache = new HashMap();
  public static final int[][] PageDataValidValueListIndex=
  {
    {0x06,0x02,   0x04},
    {0x06,0x02,   0x05},
    {0x06,0x02,   0x06},
    {0x06,0x02,   0x07},
    {0x06,0x02,   0x08}
  };

  public static final int[][] HostSideValidValueListIndex=
  {
    {0x06,0x01,   0x04},
    {0x06,0x01,   0x05},
    {0x06,0x01,   0x07},
    {0x06,0x01,   0x08}
  };

  public void preLoadPageDataValueList() throws AgentException, EIException {
    if(this.isSupportBatchEICmd()){
      byte[][] EICmds = new byte[PageDataValidValueListIndex.length][];
      for(int i=0;i<EICmds.length;i++){
        int page = PageDataValidValueListIndex[i][0];
        int subpage = PageDataValidValueListIndex[i][1];
        int dataindex = PageDataValidValueListIndex[i][2];
        EICmds[i] = cmd.getPageValidValueList(page, subpage, dataindex);
      }
      // Reply i is decoded with PageDataValidValueListIndex[i], so the reply order must match the
      // command order.
      byte[][] ReturnEICmds = executeBatchEICmd(EICmds);
      for(int i=0;i<ReturnEICmds.length;i++){
        int page = PageDataValidValueListIndex[i][0];
        int subpage = PageDataValidValueListIndex[i][1];
        int dataindex = PageDataValidValueListIndex[i][2];
        String hashkey=page+"_"+subpage+"_"+dataindex;
        try{
          // Each entry has its own try, so one bad status drops only that key.
          chkStatus( ReturnEICmds[i] );
          // Page replies have a 16-byte header, not the 8 bytes used for stripe lists.
          ValidValueList rc=new ValidValueList( Tool.shiftByte(ReturnEICmds[i],16),this );
          PageDataValidValueListCache.put(hashkey, rc);
        }catch(Exception ee){
          ee.printStackTrace();
        }
      }

    }else{
      for(int i=0;i<PageDataValidValueListIndex.length;i++){
        int page = PageDataValidValueListIndex[i][0];
        int subpage = PageDataValidValueListIndex[i][1];
        int dataindex = PageDataValidValueListIndex[i][2];
        String hashkey=page+"_"+subpage+"_"+dataindex;
        try{
          ValidValueList value =  getPageDataValueList(page, subpage, dataindex);
          PageDataValidValueListCache.put(hashkey, value);
        }catch(Exception e){
          e.printStackTrace();
        }
      }
    }
  }

	public ValidValueList
	getPageDataValueList(int page,int subpage,int index)
	throws AgentException,EIException{
    String hashkey=page+"_"+subpage+"_"+index;
    // This reads the cache that preLoadPageDataValueList fills. A miss is fetched but not stored.
    if(PageDataValidValueListCache.get(hashkey)!=null){
      ValidValueList rc= (ValidValueList)PageDataValidValueListCache.get(hashkey);
      return rc;
    }
		byte[] outputData=new byte[104];
		agent.ndPassThrough(cmd.getPageValidValueList(page,
								subpage,
								index),
						outputData, deviceID);
		chkStatus(outputData);
		ValidValueList rc=new ValidValueList( Tool.shiftByte(outputData,16), this );
		return rc;
	}

	public AvOptimizationDescriptor
	getAvOptDescriptor(int page,int subpage,int index)
	throws AgentException,EIException{
		// This method has no cache and uses a larger reply buffer than getPageDataValueList.
		byte[] outputData=new byte[136];
		agent.ndPassThrough(cmd.getPageValidValueList(page,
								subpage,
								index),
						outputData, deviceID);
		chkStatus(outputData);
		AvOptimizationDescriptor rc=new AvOptimizationDescriptor( Tool.shiftByte(outputData,16), this );
		return rc;
	}

	public ValidValueList
	getPageDataValueList(int page,int subpage,byte[] spec,int index,int bit)
	throws AgentException,EIException{
		int specLength=0;
		// A null spec counts as length 0. The spec length is added both to the buffer size and to
		// the header skipped before parsing.
		if(spec!=null)
			specLength=spec.length;
		byte[] outputData=new byte[104+specLength];
		agent.ndPassThrough(cmd.getPageValidValueList(page,
								subpage,
								spec,
								index,
								bit),
						outputData, deviceID);
		chkStatus(outputData);
		ValidValueList rc=new ValidValueList( Tool.shiftByte(outputData,16+specLength), this );
		return rc;
	}



	public synchronized LogicalDrive342
	createAndGetLogicalDrive342(int raidLev,int stripeIdx,
		boolean mapLun,boolean mapSpare,boolean mapVolume,boolean initOnLine,int writePolicy,
		int assignCtlr,long drvSize,ArrayList disks,int spareCount,int reserve)
	throws AgentException,EIException{
		byte[] outputData=new byte[12];
		// The block is a 16-byte header plus one 4-byte entry per disk, so 3 disks take 28 bytes.
		byte[] dataBlock=new byte[16+4*disks.size()];

		// logicalDriveID=00
		Tool.setValue(dataBlock,0,0,4);

		Tool.setValue(dataBlock,raidLev,4,1);
		Tool.setValue(dataBlock,(byte)stripeIdx,5,1);
		int flg=0;
		if(mapLun)	flg |= 1;
		int onlineDrvCount=disks.size();
		if(mapSpare)	flg |= 2;
		if(mapVolume)	flg |= 4;
		if(initOnLine)
			flg |= 0x10;
		// Flag layout: mapLun is bit 0, mapSpare bit 1, mapVolume bit 2, initOnLine bit 4,
		// writePolicy from bit 5 and assignCtlr from bit 7. For example, mapLun with writePolicy 1
		// and assignCtlr 1 gives 0xA1.
		flg |= (writePolicy<<5);
		flg |= (assignCtlr<<7);
		Tool.setValue(dataBlock,flg,6,2);
		// Shifting by 11 multiplies by 2048, so a drvSize of 3 is sent as 6144.
		Tool.setValue(dataBlock,drvSize<<11,8,4);
		// This counts every disk in the list. The 347 layout subtracts spareCount instead.
		Tool.setValue(dataBlock,onlineDrvCount,12,1);
		Tool.setValue(dataBlock,spareCount,13,1);
		Tool.setValue(dataBlock,0,14,1);
		Tool.setValue(dataBlock,reserve,15,1);

		// one 4-byte entry per member disk: channel, SCSI id, LUN, 0
		int offset=16;
		for(int i=0;i<disks.size();i++){
			Disk disk=(Disk)disks.get(i);
			Tool.setValue(dataBlock,disk.getLogicalChannelNumber(),offset+i*4,1);
			Tool.setValue(dataBlock,disk.getScsiID(),offset+1+i*4,1);
			Tool.setValue(dataBlock,disk.getByteValue("SCSILUN"),offset+2+i*4,1);
			Tool.setValue(dataBlock,0,offset+3+i*4,1);
		}

		agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock),outputData, deviceID);
		chkStatus(outputData);
		// The new drive ID is in reply bytes 8-11. The drive is then re-read and appended to the
		// cached logical drive list, so that list includes it without a refresh.
		long ldID=Tool.getLong(outputData,8,4);

		// The drive query needs a larger reply than the 12-byte create reply.
		outputData=new byte[132];
		getLogicalDrive342(ldID,outputData);
		chkStatus(outputData);
		LogicalDrive342 logicaldrive=new LogicalDrive342( Tool.shiftByte(outputData,8), this );
		ArrayList logicalDrives=dataManager.getEIObjects(12);
		logicalDrives.add(logicaldrive);

		return logicaldrive;
	}



	public synchronized LogicalDrive347
	createAndGetLogicalDrive347(int raidLev,int raidVariation,int raidNLev,int stripeIdx,
		boolean mapLun,boolean mapSpare,boolean mapVolume,boolean initOnLine,int writePolicy,
		int assignCtlr,long drvSize,ArrayList disks,int spareCount,int reserve,int index)
	throws AgentException,EIException{
		byte[] outputData=new byte[12];
		// The block is a 60-byte header plus 4 bytes per disk.
		byte[] dataBlock=new byte[60+4*disks.size()];

		Tool.setValue(dataBlock,0,0,1);
		Tool.setValue(dataBlock,1,1,1);
		Tool.setValue(dataBlock,0,2,2);
		Tool.setValue(dataBlock,0,4,4);

		Tool.setValue(dataBlock,(byte)stripeIdx,8,1);
		Tool.setValue(dataBlock,0,9,1);

		int tolMemberDrvCount=disks.size();
		// This is the member count minus spares. For example, 5 disks with 1 spare writes 4.
		Tool.setValue(dataBlock,tolMemberDrvCount-spareCount,10,2);
		Tool.setValue(dataBlock,raidLev,12,1);
		Tool.setValue(dataBlock,raidVariation,13,1);
		Tool.setValue(dataBlock,raidNLev,14,2);
		Tool.setValue(dataBlock,drvSize<<11,16,8);

		int flg=0;
		int addflg=0;
		int initLdflg=0;
		if(initOnLine)	flg |= 0x01;

		Tool.setValue(dataBlock,flg,24,2);//flg

		if(mapLun)	addflg |= 0x01;
		if(mapSpare)	addflg |= 0x02;
		if(mapVolume)	addflg |= 0x04;

		Tool.setValue(dataBlock,addflg,26,2);//addflag

		initLdflg |= writePolicy;
		// writePolicy fills the low bits. Controller 0 adds 0x08, and any other value adds 0x0c.
		initLdflg |= ( (assignCtlr==0)?0x08:0x0c );

		Tool.setValue(dataBlock,initLdflg,28,4);

		Tool.setValue(dataBlock,index,32,2);
		Tool.setValue(dataBlock,0,34,2);

		Tool.setValue(dataBlock,spareCount,36,2);
		Tool.setValue(dataBlock,0,38,1);
		Tool.setValue(dataBlock,reserve,39,1);

		Tool.setValue(dataBlock,0,40,16);


		// number of member disks and offset of the disk list
		Tool.setValue(dataBlock,tolMemberDrvCount,56,2);
		// This must equal the list offset used below. Resizing the header means changing both.
		Tool.setValue(dataBlock,60,58,2);

		// one 4-byte entry per member disk: channel, SCSI id, LUN, 0
		int offset=60;
		for(int i=0;i<disks.size();i++){
			Disk disk=(Disk)disks.get(i);
			Tool.setValue(dataBlock,disk.getLogicalChannelNumber(),offset+i*4,1);
			Tool.setValue(dataBlock,disk.getScsiID(),offset+1+i*4,1);
			Tool.setValue(dataBlock,disk.getByteValue("SCSILUN"),offset+2+i*4,1);
			Tool.setValue(dataBlock,0,offset+3+i*4,1);
		}


		agent.ndPassThrough(cmd.setNewLogicalDrive347(dataBlock),outputData, deviceID);
		chkStatus(outputData);
		long ldID=Tool.getLong(outputData,8,4);
		System.err.println("ldID: " + ldID);
		outputData=new byte[256];
		getLogicalDrive347(ldID,outputData);
		chkStatus(outputData);
		LogicalDrive347 logicaldrive=new LogicalDrive347( Tool.shiftByte(outputData,8), this );
		ArrayList logicalDrives=dataManager.getEIObjects(12);
		logicalDrives.add(logicaldrive);

		return logicaldrive;
	}



	public synchronized void
  setAssociateSingleDrive(int logicalDriveId,int writePolicy,int assignCtlr,Disk disk)
	throws AgentException,EIException{
    // This uses the same layout as the 342 create: the 12-byte header, a disk count of 1 at byte
    // 12, and one disk entry at bytes 16-19.
    byte[] dataBlock=new byte[20];
		byte[] outputData=new byte[12];
		Tool.setValue(dataBlock,logicalDriveId,0,4);
		Tool.setValue(dataBlock,0,4,1);
		Tool.setValue(dataBlock,0,5,1);
		int flg=0;
        flg |= (writePolicy<<5);
        flg |= (assignCtlr<<7);
		Tool.setValue(dataBlock,flg,6,2);
		Tool.setValue(dataBlock,0,8,4);
		dataBlock[12]=0x1;
		dataBlock[13]=0x0;
		dataBlock[14]=0x0;
		dataBlock[15]=0x0;
		dataBlock[16]=(byte)disk.getLogicalChannelNumber();
		dataBlock[17]=(byte)disk.getScsiID();
		dataBlock[18]=(byte)disk.getScsiLun();
		dataBlock[19]=0x0;

		agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock),outputData, deviceID);
    chkStatus(outputData);
  }

	public synchronized void
  setDisassociateSingleDrive(LogicalDrive LD)
	throws AgentException,EIException{
    // This keeps the same header with a disk count of 0 at byte 12 and no disk entries.
    byte[] dataBlock=new byte[16];
		byte[] outputData=new byte[12];
		Tool.setValue(dataBlock,LD.getId(),0,4);
		Tool.setValue(dataBlock,0,4,1);
		Tool.setValue(dataBlock,0,5,1);
		Tool.setValue(dataBlock,0,6,2);
		Tool.setValue(dataBlock,0,8,4);
		dataBlock[12]=0x0;
		dataBlock[13]=0x0;
		dataBlock[14]=0x0;
		dataBlock[15]=0x0;

		agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock),outputData, deviceID);
    chkStatus(outputData);
  }


}
