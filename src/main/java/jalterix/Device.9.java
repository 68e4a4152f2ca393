package jalterix;
import jalterix.data.DataManager;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.PAGE00;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import tool.Tool;

/**
 * This object represents a device.
 * (it is a reflection of physical device)
 *
 * Hence, any changes to this object are going to affect 
 * the remote.
 */

public class Device implements Cloneable
{
    Agent agent;
    CreateEICmd cmd;
    public int deviceID;
    public DataManager dataManager = new DataManager();
    private boolean supportDateTime = false; 
    public boolean support377FW = false;
    public boolean support381FW = false;
    
    /**
     * Returns one Vector per partition holding start and size, plus the name when partition names
     * are supported. The request form and the position of the partition table both depend on
     * supportPartitionName.
     */
    public synchronized ArrayList getPartitionAllList(long logicalVolumeId) throws AgentException, EIException
    {
        ArrayList partitionList = new ArrayList();
        
        if(supportPartitionName() == false)
        {
            
            PAGE00 page = (PAGE00)dataManager.getEIObject(1);
            int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
            
            // A 24-byte header followed by 16 bytes per partition: an 8-byte start and an 8-byte
            // size. For example, a maximum of 8 partitions gives a 152-byte buffer.
            byte outputData[] = new byte[24+16*maxPartCount];
            agent.ndPassThrough(cmd.getPartitionAllData(logicalVolumeId), outputData,deviceID);
            
            chkStatus(outputData);
            
            int totalPartCount = Tool.getInt(outputData, 8, 1);
            int PartCount = Tool.getInt(outputData, 10, 1);
            
            // In the form without names, the table begins right after a 16-byte header.
            int offset = 16;
            
            // start and size of each partition, shifted right by 11 bits
            for(int i = 0; i < totalPartCount; i++)
            {
                Vector rowData = new Vector();
                // Start and size come back from the device scaled up by 2048. Shifting right by 11
                // divides by 2048, so 4096 reads as 2 and the low 11 bits are dropped.
                // setPartition applies the matching left shift when writing.
                rowData.add(new Long(Tool.getLong(outputData, offset+i*16, 8)>>11));
                rowData.add(new Long(Tool.getLong(outputData, offset+8+i*16, 8)>>11));
                partitionList.add(rowData);
            }
        }
        else
        {
            PAGE00 page = (PAGE00)dataManager.getEIObject(1);
            int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
            
            byte outputData[] = new byte[24+16*maxPartCount];
            
            agent.ndPassThrough(cmd.getPartitionAllData(0, 2, logicalVolumeId), outputData,deviceID);
            
            chkStatus(outputData);
            
            int totalPartCount = Tool.getInt(outputData, 8, 1);
            int PartCount = Tool.getInt(outputData, 10, 1);
            
            int unknow = Tool.getInt(outputData, 16, 2);
            // In the form with names, the header at bytes 16-23 gives the table offset, the name
            // length and the name offset, so the layout is not fixed.
            int partDataOffset = Tool.getInt(outputData, 18, 2);
            int partNameLen = Tool.getInt(outputData, 20, 2);
            int partNameOffset = Tool.getInt(outputData, 22, 2);
                                    
            for(int i = 0; i < totalPartCount; i++)
            {
                Vector rowData = new Vector();
                rowData.add(new Long(Tool.getLong(outputData, partDataOffset+i*16, 8)>>11));
                rowData.add(new Long(Tool.getLong(outputData, partDataOffset+8+i*16, 8)>>11));
                // The name is read from partNameOffset with partNameLen bytes, using the platform
                // default charset.
                rowData.add(new String(Tool.getByte(outputData, partNameOffset, partNameLen)));
                partitionList.add(rowData);
            }            
        }
        
        return partitionList;
    }
    
    public synchronized Vector getPartitionData(long logicalVolumeId, int partId) throws AgentException, EIException
    {

        PAGE00 page = (PAGE00)dataManager.getEIObject(1);
        int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
        
        // The retry loop reuses this buffer. Each pass overwrites it, so the header fields read
        // after the loop come from the last response received.
        byte outputData[] = new byte[16+16*maxPartCount];
        int status = 0;
        int PartCount = 1;
        // retry while the device reports busy (status 1)
        do
        {
            // Repeats the request once a second for as long as the status word at bytes 4-5 reads
            // 1. Any other status ends the loop.
            agent.ndPassThrough(cmd.getPartitionData(0, 2, logicalVolumeId, partId), outputData,deviceID);  
            
            PartCount = Tool.getInt(outputData, 8, 1);  
            
            try
            {   
                chkStatus(outputData);
                if(PartCount==0)
                {                    
                    throw new EIException(65, "While getting Partition Data");
                }
            }
            catch(Exception e)
            {
                Tool.printDebugMsg("lvid="+logicalVolumeId);
                Tool.printDebugMsg("partid="+partId);
                e.printStackTrace();
                break;
            }
            
            status = Tool.getInt(outputData, 4, 2);
            if(status==1)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException tie)
                {
                    tie.printStackTrace();
                }
            }
            
        }
        while(status==1);
        
        Tool.getInt(outputData, 10, 1);
       
        int unknow = Tool.getInt(outputData, 16, 2);
        int partDataOffset = Tool.getInt(outputData, 18, 2);
        int partNameLen = Tool.getInt(outputData, 20, 2);
        int partNameOffset = Tool.getInt(outputData, 22, 2);
        
        Vector rowData = new Vector();
        rowData.add(new Long(Tool.getLong(outputData, partDataOffset, 8)>>11));
        rowData.add(new Long(Tool.getLong(outputData, partDataOffset+8, 8)>>11));
        rowData.add(new String(Tool.getByte(outputData, partNameOffset, partNameLen)));
        
        return rowData;
    }
    
    /**
     * Fills partitionData with one row per partition: [0] start, [1] size, [2] tag, [3] attribute
     * flags. partitionName is replaced only when names are supported. Otherwise the object keeps
     * its previous names.
     */
    public synchronized void updatePartitionData(Object ldlv, long ldlvid) throws AgentException, EIException
    {
        long [][] partitionData = null;
        String [] partitionName = null;
        
        if(ldlv instanceof LogicalDrive)
        {
            LogicalDrive ld = (LogicalDrive)ldlv; 
            // Drives that are offline for initialisation or shut down are never queried. They
            // receive a single placeholder partition starting at 0 and spanning getSizeToBeSize(),
            // with tag 0, flags 0 and an empty name.
            if(ld.isInitOffline())
            {
                partitionData = new long[1][4];
                partitionName = new String[1];
                
                partitionData[0][0] = 0;
                
                partitionData[0][1] = ld.getSizeToBeSize();
                partitionData[0][2] = 0;
                partitionData[0][3] = 0;
                
                partitionName[0] = "";
                                
                ld.partitionData = partitionData;
                ld.partitionName = partitionName;
                
                return;
            }
            else if(ld.isShutdown())
            {
                partitionData = new long[1][4];
                partitionName = new String[1];
                
                partitionData[0][0] = 0;
                
                partitionData[0][1] = ld.getSizeToBeSize();
                partitionData[0][2] = 0;
                partitionData[0][3] = 0;
                
                partitionName[0] = "";
                                
                ld.partitionData = partitionData;
                ld.partitionName = partitionName;
                
                return;
            }
        }
        else if(ldlv instanceof LogicalVolume)
        {
            LogicalVolume lv = (LogicalVolume)ldlv;
            if(lv.isShutdown())
            {
                partitionData = new long[1][4];
                partitionName = new String[1];
                
                partitionData[0][0] = 0;
                
                // A shut-down volume gets a fixed placeholder size of 1000 rather than a size read
                // from the device.
                partitionData[0][1] = 1000;
                partitionData[0][2] = 0;
                partitionData[0][3] = 0;
                
                partitionName[0] = "";
                                
                lv.partitionData = partitionData;
                lv.partitionName = partitionName;
                
                return;
            }
        }
        
        PAGE00 page = (PAGE00)dataManager.getEIObject(1);
        int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
        
        byte outputData[] = new byte[24+16*maxPartCount];
        
        if(supportPartitionName())
            agent.ndPassThrough(cmd.getPartitionAllData(0, 2,ldlvid), outputData,deviceID);
        else
            agent.ndPassThrough(cmd.getPartitionAllData(ldlvid), outputData,deviceID);
        
        try
        {   
            chkStatus(outputData);
        }
        catch(Exception e)
        {
            if(ldlv instanceof LogicalDrive)
            {
                LogicalDrive ld = (LogicalDrive)ldlv;
                partitionData = new long[1][4];
                partitionName = new String[1];
                
                partitionData[0][0] = 0;
                
                partitionData[0][1] = ld.getSizeToBeSize();
                partitionData[0][2] = 0;
                partitionData[0][3] = 0;
                
                partitionName[0] = "";
                                
                ld.partitionData = partitionData;
                ld.partitionName = partitionName;
                
                return;
            }
            else if(ldlv instanceof LogicalVolume)
            {
                LogicalVolume lv = (LogicalVolume)ldlv;
                partitionData = new long[1][4];
                partitionName = new String[1];
                
                partitionData[0][0] = 0;
                
                partitionData[0][1] = 1000;
                partitionData[0][2] = 0;
                partitionData[0][3] = 0;
                
                partitionName[0] = "";
                                
                lv.partitionData = partitionData;
                lv.partitionName = partitionName;
                
                return;
            }
            
            e.printStackTrace();
        }
        
        // The partition count is a single byte, so it is at most 255.
        int totalPartCount = Tool.getInt(outputData, 8, 1);
        
        int[] attrs = null;
        
        try
        {
            attrs = getPartitionAttributeFlags(ldlvid, totalPartCount);
        }
        catch(Exception e)
        {            
            attrs = new int[totalPartCount];
            for(int k=0; k < totalPartCount; k++)
            {
                attrs[k] = 0;
            }
        }         
        
        if(supportPartitionName())
        {             
            partitionData = new long[totalPartCount][4];
            partitionName = new String[totalPartCount];
       
            // The table offset comes from the response header, unlike the fixed offset 16 used in
            // the form without names.
            int partDataOffset = Tool.getInt(outputData, 18, 2);
            
            if(isSupportBatchEICmd())
            {               
                for(int i = 0; i < totalPartCount; i++)
                {                    
                    partitionData[i][0] = Tool.getLong(outputData, partDataOffset+i*16, 8)>>11;
                    partitionData[i][1] = Tool.getLong(outputData, partDataOffset+8+i*16, 8)>>11;
                }
                
                byte [][] EICmds = new byte[totalPartCount][];
                
                for(int i = 0; i < EICmds.length; i++)
                {
                    EICmds[i] = cmd.getDataServicePartitionIdx(ldlvid, i);
                }
                
                byte [][] ResultEICmds = executeBatchEICmd(EICmds);
                
                for(int i = 0; i < ResultEICmds.length; i++)
                {                    
                    try
                    {
                        chkStatus(ResultEICmds[i]);
                        partitionData[i][2] = Tool.getInt(ResultEICmds[i], 14, 1);
                    }
                    catch(EIException e)
                    {
                        //the service didn't return the partition tag  
                        partitionData[i][2] = i;
                    }
                    
                    partitionData[i][3] = attrs[i];
                    if(ldlv instanceof LogicalDrive)
                    {
                        LogicalDrive ld = (LogicalDrive)ldlv;
                        
                        if(!ld.isShutdown() && !ld.isFatalFail())
                            partitionName[i] = (String)getPartitionData(ldlvid, i).get(2);
                    }
                    else if(ldlv instanceof LogicalVolume)
                    {
                        LogicalVolume lv = (LogicalVolume)ldlv;
                        
                        if(!lv.isShutdown() && !lv.isFatalFail())
                            partitionName[i] = (String)getPartitionData(ldlvid, i).get(2);
                    }
                } 
            }
            else
            {
                for(int i = 0; i < totalPartCount; i++)
                {                    
                    partitionData[i][0] = Tool.getLong(outputData, partDataOffset+i*16, 8)>>11;
                    partitionData[i][1] = Tool.getLong(outputData, partDataOffset+8+i*16, 8)>>11;
                    
                    try
                    {
                        partitionData[i][2] = getPartitionTag(ldlvid, i);
                    }
                    catch(EIException e)
                    {
                        //the service didn't return the partition tag  
                        partitionData[i][2] = i;
                    }
                    
                    partitionData[i][3] = attrs[i];
                    if(ldlv instanceof LogicalDrive)
                    {
                        LogicalDrive ld = (LogicalDrive)ldlv;
                        
                        if(!ld.isShutdown() && !ld.isFatalFail())
                            partitionName[i] = (String)getPartitionData(ldlvid, i).get(2);
                    }
                    else if(ldlv instanceof LogicalVolume)
                    {
                        LogicalVolume lv = (LogicalVolume)ldlv;
                        
                        if(!lv.isShutdown() && !lv.isFatalFail())
                            partitionName[i] = (String)getPartitionData(ldlvid, i).get(2);
                    }
                }
            }
        }
        else
        {           
            partitionData = new long[totalPartCount][4];
            int offset = 16;
            
            for(int i = 0; i < totalPartCount; i++)
            {
                partitionData[i][0] = Tool.getLong(outputData, offset+i*16, 8)>>11;
                partitionData[i][1] = Tool.getLong(outputData, offset+8+i*16, 8)>>11;
                try
                {
                    partitionData[i][2] = getPartitionTag(ldlvid, i);
                }
                catch(EIException e)
                {
                    //the service didn't return the partition tag  
                    partitionData[i][2] = i;
                }
                partitionData[i][3] = attrs[i];
            }
        }
        
        if(ldlv instanceof LogicalDrive)
        {
            ((LogicalDrive)ldlv).partitionData = partitionData;
            
            if(supportPartitionName())
                ((LogicalDrive)ldlv).partitionName = partitionName;
        }
        else if(ldlv instanceof LogicalVolume)
        {
            ((LogicalVolume)ldlv).partitionData = partitionData;
            
            if(supportPartitionName())
                ((LogicalVolume)ldlv).partitionName = partitionName;
        }
    }
    
    /**
     * Sends the same query as the no-name partition list but keeps only the 16-byte header. Byte
     * 12 is returned as the flag value.
     */
    public synchronized int getPartitionAttributeFlags(long logicalVolumeId) throws AgentException, EIException
    {
        byte outputData[] = new byte[16];
        
        agent.ndPassThrough(cmd.getPartitionAllData(logicalVolumeId), outputData,deviceID);        
        chkStatus(outputData);
                        
        int modeFlag = Tool.getInt(outputData, 12, 1);
            
        return modeFlag;
    }
    
    /**
     * Returns 1 for a partition whose byte 12 has bit 0x20 set, and 0 otherwise. For example, 0x24
     * gives 1 and 0x04 gives 0. A failure on any one partition aborts the whole call.
     */
    public synchronized int[] getPartitionAttributeIdx(long logicalVolumeId, int partCount) throws AgentException, EIException
    {
        byte outputData[] = new byte[16];
        
        int [] ret = new int[partCount];
        
        for(int i = 0; i < partCount; i++)
        {     
            agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, i), outputData,deviceID);
            
            chkStatus(outputData);
            
            ret[i] = (Tool.getInt(outputData, 12, 1)&0x20)==0x20?1:0;
        }        
               
        return ret;
    }
    
    /**
     * Sends one request per partition and returns the raw byte 12 of each reply. The first failing
     * partition throws, and no partial result is returned.
     */
    public synchronized int[] getPartitionAttributeFlags(long logicalVolumeId, int partCount) throws AgentException, EIException
    {
        byte outputData[] = new byte[16];
        
        int [] ret = new int[partCount];
        
        for(int i = 0; i < partCount; i++)
        {     
            agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, i), outputData,deviceID);
            
            chkStatus(outputData);
            
            ret[i] = Tool.getInt(outputData, 12, 1);
        }
        
        return ret;
    }
    
    /**
     * The tag is byte 14 of the per-partition reply.
     */
    public synchronized int getPartitionTag(long logicalVolumeId, int partIndex) throws AgentException, EIException
    {
        byte outputData[] = new byte[16];
        
        agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, partIndex), outputData,deviceID);
        
        chkStatus(outputData);
        
        return Tool.getInt(outputData, 14, 1);
    }
    
    /**
     * Same loop as getPartitionAttributeFlags but collects byte 14, the tag. It throws on the
     * first failing partition.
     */
    public synchronized int[] getPartitionTags(long logicalVolumeId, int partCount) throws AgentException, EIException
    {
        byte outputData[] = new byte[16];
        
        int [] ret = new int[partCount];
        
        for(int i = 0; i < partCount; i++)
        {     
            agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, i), outputData,deviceID);
            
            chkStatus(outputData);
            
            ret[i] = Tool.getInt(outputData, 14, 1);
        }
        
        return ret;
    }
        
    /**
     * Each list entry must be a Vector whose first two elements are Longs: start and size in the
     * unshifted units returned by getPartitionAllList. An empty list sends a zero-length block.
     */
    public synchronized void setPartition(long logicalVolumeId, ArrayList partList) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
        byte dataBlock[] = new byte[16*partList.size()];
        Iterator i = null;

        Vector v;
        int offset = 0;
        Long [] part;
        int k=0;

        for(i = partList.iterator(); i.hasNext();)
        {
            v = (Vector)i.next();

            part = new Long[v.size()];
            part[0] = (Long)v.get(0);
            part[1] = (Long)v.get(1);

            // Shifting left by 11 multiplies by 2048, so 5 is written as 10240. Values of 2^52 or
            // more overflow the long.
            Tool.setValue(dataBlock, (part[0].longValue())<<11, offset+16*k, 8);
            Tool.setValue(dataBlock, (part[1].longValue())<<11, offset+8+16*k, 8);
            k++;
        }

        agent.ndPassThrough(cmd.setPartitionData(logicalVolumeId, dataBlock),outputData,deviceID);

        chkStatus(outputData); 
    }
    
    public synchronized void setPartition(long logicalVolumeId, int partId, String name) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
                  
        agent.ndPassThrough(cmd.setPartitionData(logicalVolumeId, partId, name),outputData,deviceID);

        chkStatus(outputData); 
    }
    
    public synchronized void setDiskReserveSpace(int logicalChannelNumber, int scsiId, int scsiLun, int reserveSpace) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
        byte dataBlock[] = new byte[12];
        
        // The 12-byte block holds three 4-byte fields: 18, then 0, then the reserve space value.
        Tool.setValue(dataBlock, 18, 0, 4);
        Tool.setValue(dataBlock, 0, 4, 4);
        Tool.setValue(dataBlock, reserveSpace, 8, 4);

        agent.ndPassThrough(cmd.setDisk(logicalChannelNumber, scsiId, scsiLun, dataBlock),outputData,deviceID);

        chkStatus(outputData);
    }
    
    public synchronized void setDiskCopyAndReplace(int beCopiedLogicalChannelNumber, int beCopiedScsiId, int beCopiedScsiLun, int freeDiskLogicalChannelNumber, int freeDiskScsiId, int freeDiskScsiLun) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
        byte dataBlock[] = new byte[12]; 
        
        // Layout shared by the rebuild-style commands. Byte 0 is the operation code and bytes 1-3
        // are zero. Bytes 4-7 hold the source channel, id, lun and partition index, bytes 8-10 the
        // target channel, id and lun, and byte 11 the recover mode.
        Tool.setValue(dataBlock, 3, 0, 1); //Message -- Operation Commands --> 3        
        Tool.setValue(dataBlock, 0, 1, 3);
        
        Tool.setValue(dataBlock, beCopiedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beCopiedScsiId, 5, 1);
        Tool.setValue(dataBlock, beCopiedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0, 7, 1); //partition index - unused
        
        Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
        Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
        Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);
        Tool.setValue(dataBlock, 0, 11, 1); //0 don't recover mode 1 recover
        
        agent.ndPassThrough(cmd.setLogicalDiskRebuild(0, dataBlock),outputData,deviceID);  
        
        chkStatus(outputData);           
    }
    
    public synchronized void setDiskCopyAndReplaceAbort(int beCopiedLogicalChannelNumber, int beCopiedScsiId, int beCopiedScsiLun, int freeDiskLogicalChannelNumber, int freeDiskScsiId, int freeDiskScsiLun) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
        byte dataBlock[] = new byte[12]; 
        
        // Same layout as setDiskCopyAndReplace, with operation code 129 withdrawing the operation.
        Tool.setValue(dataBlock, 129, 0, 1); //withdraw operation command of Message -- Operation Commands --> 129        
        Tool.setValue(dataBlock, 0, 1, 3);
        
        Tool.setValue(dataBlock, beCopiedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beCopiedScsiId, 5, 1);
        Tool.setValue(dataBlock, beCopiedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0, 7, 1); //partition index - unused
        
        Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
        Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
        Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);
        Tool.setValue(dataBlock, 0, 11, 1); //0 don't recover mode 1 recover
        
        agent.ndPassThrough(cmd.setLogicalDiskRebuild(0, dataBlock),outputData,deviceID);  
        
        chkStatus(outputData);           
    }
    
    public synchronized void setDiskClone(boolean replace, int beClonedLogicalChannelNumber, int beClonedScsiId, int beClonedScsiLun, int freeDiskLogicalChannelNumber, int freeDiskScsiId, int freeDiskScsiLun) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
        // This block is 15 bytes, unlike the 12 used by the other rebuild commands. Bytes 12-14
        // stay zero.
        byte dataBlock[] = new byte[15];
        
        if(replace)
            Tool.setValue(dataBlock, 1, 0, 1); //Message -- Operation Commands --> 0x01        
        else
            Tool.setValue(dataBlock, 0, 0, 1); //Message -- Operation Commands --> 0x00        
        
        Tool.setValue(dataBlock, 0, 1, 3);
        
        Tool.setValue(dataBlock, beClonedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beClonedScsiId, 5, 1);
        Tool.setValue(dataBlock, beClonedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0, 7, 1); //partition index - unused
        
        // The target bytes get -1 in the channel field and zeros after it, not the free-disk
        // arguments.
        Tool.setValue(dataBlock, -1, 8, 1); //freeDiskLogicalChannelNumber
        Tool.setValue(dataBlock, 0, 9, 3);
        
        agent.ndPassThrough(cmd.setLogicalDiskRebuild(0, dataBlock),outputData,deviceID);  
        
        chkStatus(outputData);           
    }
    
    public synchronized void setReplaceClone(int beClonedLogicalChannelNumber, int beClonedScsiId, int beClonedScsiLun, int freeDiskLogicalChannelNumber, int freeDiskScsiId, int freeDiskScsiLun) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
        byte dataBlock[] = new byte[12];
        
        // Same 12-byte layout as copy-and-replace, with operation code 0x80.
        Tool.setValue(dataBlock, 128, 0, 1); //Message -- Operation Commands --> 0x80       
        Tool.setValue(dataBlock, 0, 1, 3);
        
        Tool.setValue(dataBlock, beClonedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beClonedScsiId, 5, 1);
        Tool.setValue(dataBlock, beClonedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0, 7, 1); //partition index - unused
        
        Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
        Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
        Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);        
        Tool.setValue(dataBlock, 0, 11, 1); //0 don't recover mode 1 recover
        
        agent.ndPassThrough(cmd.setLogicalDiskRebuild(0, dataBlock),outputData,deviceID);  
        
        chkStatus(outputData);           
    }
    
    /**
     * Returns time, zone and boot in that order, which is not the order of their offsets in the
     * reply. Unlike the other device calls, this method is not synchronized.
     */
    public Vector getTime() throws AgentException, EIException
    {
        Vector rc = new Vector();
              
        byte outputData[] = new byte[28];
        
        agent.ndPassThrough(cmd.getDateTime(), outputData,deviceID);
        
        chkStatus(outputData);
        
        Long time = new Long(Tool.getLong(outputData, 16, 4));
        Long boot = new Long(Tool.getLong(outputData, 8, 4));
        // The zone is a Java byte, so it is signed and ranges from -128 to 127.
        Integer zone = new Integer(outputData[20]);
        
        rc.add(time);
        rc.add(zone);
        rc.add(boot);
        
        // The flag is set only after a successful reply. A failing status leaves isSupportDateTime
        // unchanged.
        supportDateTime = true;
        
        return rc;
    }
    
    public boolean isSupportDateTime()
    {
        return supportDateTime;
    }
    
    public void checkSupportBatchEICmd()
    {
        bSupportBatchEICmd = false;
    }
    
    boolean bSupportBatchEICmd = false;
    
    // batch EI commands are not used; always reports no support
    public boolean isSupportBatchEICmd()
    {
        if(bSupportBatchEICmd)
        {
        }
        return false;
    }
    
    /**
     * True only when the 377 flag is set and the 381 flag is not.
     */
    public boolean isSupportLunMinorVersion2()
    {
        return support377FW && !support381FW;
    }
    
    public synchronized void setDateTime(byte[] dataBlock) throws AgentException, EIException
    {        
        byte outputData[] = new byte[8];        
                  
        agent.ndPassThrough(cmd.setDateTime(dataBlock),outputData,deviceID);

        chkStatus(outputData); 
    }
    
    public synchronized void miscMuteBeeper() throws AgentException, EIException
    {        
        byte outputData[] = new byte[8];   
                  
        agent.ndPassThrough(cmd.miscMuteBeeper(),outputData,deviceID);

        chkStatus(outputData);
    }
}
