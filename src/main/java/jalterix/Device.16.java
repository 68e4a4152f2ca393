package jalterix;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.LogicalVolume349;
import jalterix.message.CreateEICmd;
import jalterix.message.SetPageData;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import tool.Tool;

/**
 * Sends pass-through commands to one device through its agent and keeps the DataManager lists in
 * step with what the device accepted.
 */
public class Device implements Cloneable{
    /**The <CODE>Agent </CODE>belonging to this <CODE>Device </CODE>*/
    Agent agent;
    /**The command tool */
    CreateEICmd cmd;

    /**
     * Device number passed with every pass-through command.
     */
    public int deviceID;

    public int type ;

    /**
     * List 13 holds the logical volumes added and removed here.
     */
    public jalterix.data.DataManager dataManager=new jalterix.data.DataManager();
    

    /**
     * When true, volume changes use logical-drive commands instead of logical-volume commands;
     * false by default.
     */
    public boolean support349FW=false;

    public boolean supportIscsiIQN=true;
    
    /**Create a new logical volume and add it to the data manager
     * @exception AgentException, EIException
     */      
    public synchronized LogicalVolume createAndGetLogicalVolume349(int raidLev,int raidVariation,int raidNLev,
            int stripeIdx,boolean mapLun,boolean mapSpare,boolean mapVolume,
            boolean initOnLine, int writePolicy,int assignCtlr,long drvSize,
            ArrayList LDs,int spareCount,int reserve,int index) throws AgentException,EIException{

        byte[] outputData= new byte[12];
        // A 60-byte fixed header, then one 4-byte logical drive ID per member from offset 60. For
        // example, 3 members give 72 bytes.
        byte[] dataBlock=new byte[60+4*LDs.size()];
        // entry header
        int maj=0;
        int min=1;
        Tool.setValue(dataBlock,maj,0,1);
        Tool.setValue(dataBlock,min,1,1);
        Tool.setValue(dataBlock,0,2,1); //Entry id

        int entry=0;
        entry=entry|0x80; //bit 7 0:json string 1:binary
        Tool.setValue(dataBlock,entry,3,1); //Entry header
        Tool.setValue(dataBlock,0,4,4); //Reserved


        Tool.setValue(dataBlock,(byte)stripeIdx,8,1); //Stripe Idx value

        Tool.setValue(dataBlock,0,9,1); // Reserved
        int tolMemberDrvCount=LDs.size();
        Tool.setValue(dataBlock,tolMemberDrvCount,10,2); //MemberDriveCount

        Tool.setValue(dataBlock,raidLev,12,1);
        Tool.setValue(dataBlock,raidVariation,13,1);
        Tool.setValue(dataBlock,raidNLev,14,2);

        // Size is scaled by 2048 and written as 8 bytes, e.g. 10 becomes 20480.
        Tool.setValue(dataBlock,drvSize<<11,16,8);

        int flg=0;
        int addflg=0;
        int initLdflg=0;

        if(initOnLine)
            flg |= (1);

        Tool.setValue(dataBlock,flg,24,2);

        if(mapLun)
            addflg |=(1);
        if(mapSpare )
            addflg |=(2);
        if(mapVolume)
            addflg |=(4);          
        Tool.setValue(dataBlock,addflg,26,2);

        initLdflg |=writePolicy;

        // Bit 3 is always set and bit 2 is added for any controller other than 0; writePolicy
        // shares this same 4-byte field.
        initLdflg |=assignCtlr==0?8:12;

        Tool.setValue(dataBlock,initLdflg,28,4);

        Tool.setValue(dataBlock,index,32,2);

        Tool.setValue(dataBlock,0,34,2); //Reserved2

        Tool.setValue(dataBlock,spareCount,36,2);

        Tool.setValue(dataBlock,0,38,1); //Event type
        Tool.setValue(dataBlock,reserve,39,1);

        Tool.setValue(dataBlock,0,40,16); //Reserved3

        Tool.setValue(dataBlock,tolMemberDrvCount+spareCount,56,2);

        Tool.setValue(dataBlock,60,58,2); //Stripe details list offset

        int offset=60;

        for(int i=0;i<LDs.size() ;i++){
            // LDs must hold only LogicalDrive objects or this cast throws ClassCastException.
            LogicalDrive ld=(LogicalDrive)LDs.get(i);
            Tool.setValue(dataBlock,ld.getLogicalDriveID(),offset+i*4,4);
        }


        agent.ndPassThrough(cmd.setNewLogicalDrive347(dataBlock),outputData,deviceID);
        chkStatus(outputData);

        // The new ID comes back in bytes 8 to 11 and is used to read the full 132-byte entry.
        long ldID=Tool.getLong(outputData,8,4);

        outputData= new byte[132];
        getLogicalDrive347(ldID,outputData);
        chkStatus(outputData);
        LogicalVolume349 logicalVolume=new LogicalVolume349(Tool.shiftByte(outputData,8),this);

        // Bit 7 of byte 3 of the returned entry must be set, as it was in the request header.
        // Otherwise error 98 is thrown and the volume is not added to list 13, although the create
        // command already passed its status check.
        if((Tool.getInt(logicalVolume.source,3,1) & 0x80)!=0x80)
            throw new EIException(98,"Get Logical Volume 349, the return entry is LD !");

        DataManager dataManager = this.dataManager;
        ArrayList logicalVolumes = dataManager.getEIObjects(13);
        logicalVolumes.add(logicalVolume);

        return logicalVolume;

    }

    /**Set parameters of one logical volume
     *@param ld_lv The selected volume
     *@param writePolicy
     *@exception AgentException, EIException
     */
    public synchronized void setLogicalVolumeWritePolicy(Object ld_lv , int writePolicy)
    throws AgentException, EIException {
        // With 349 firmware the change goes through the logical-drive call. Otherwise ld_lv must
        // be a LogicalVolume or the cast throws ClassCastException.
        if(!support349FW)
        {

            byte[] dataBlock = new byte[12];

            byte[] outputData = new byte[8];
            Tool.setValue(dataBlock, 8, 0, 4 ); //Reserved1
            // 96 covers bits 5 and 6, where writePolicy << 5 lands for values 0 to 3. For example,
            // writePolicy 2 is sent as 64.
            Tool.setValue(dataBlock, 96,4, 4 ); //Set Write Policy
            Tool.setValue(dataBlock, writePolicy << 5, 8, 4 );

            agent.ndPassThrough(cmd.setLogicalVolume( ((LogicalVolume)ld_lv).getId(), dataBlock),outputData,deviceID);
            chkStatus(outputData);
        }
        else
        {
            setLogicalDriveWritePolicy(ld_lv,writePolicy);
        }

    }
    /**Set parameters of one logical volume
     *@param ld_lv The selected volume
     *@param assign
     *@exception AgentException, EIException
     */
    public synchronized void setLogicalVolumeAssignController(Object ld_lv, int assign)
    throws AgentException,
    EIException {
        // Same split as the write policy: a volume command without 349 firmware, a logical-drive
        // call with it.
        if(!support349FW )
        {

            byte[] dataBlock = new byte[12];

            byte[] outputData = new byte[8];
            Tool.setValue(dataBlock, 8, 0, 4 ); //Reserved1
            // 128 is bit 7, where assign << 7 lands for assign 0 or 1.
            Tool.setValue(dataBlock, 128,4, 4 ); //Set Assigned Controller
            Tool.setValue(dataBlock, assign << 7, 8, 4 );

            agent.ndPassThrough(cmd.setLogicalVolume( ((LogicalVolume)ld_lv).getId(), dataBlock),outputData,deviceID);
            chkStatus(outputData);
        }
        else
        {
            setLogicalDriveAssignController(ld_lv,assign);
        }

    }
    /**Set the parameters, extending the size of one logical volume
     * @param lv The selected volume
     * @param index The unit of the new size
     * @param size
     * @param online
     * @exception AgentException,EIException
     */
    public synchronized void setLogicalVolumeExpandSize(LogicalVolume lv,int index,
            long size,boolean online)
    throws AgentException,EIException {
        byte[] outputData=new byte[8];
        if(!support349FW ){
            // size << (20 - index) scales by 2 to the power 20 - index. Index 0 multiplies by
            // 1048576, and index 10 turns size 5 into 5120. index must not exceed 20.
            agent.ndPassThrough(cmd.setLogicalVolume(lv.getId(),size<<(20-index)),
                    outputData,deviceID);
        }
        else
        {
            int id = -1;
            id=lv.getId();

            agent.ndPassThrough(cmd.expandLogicalDrive(false, id,size << (20-index),
                    online),
                    outputData, deviceID);
        }
        chkStatus(outputData);
    }
    /**
     *delete this volume
     *@param LV The volume to be deleted
     *@exception AgentException,EIException
     */
    public synchronized void deleteLogicalVolume(LogicalVolume LV)
    throws AgentException,EIException {

        byte[] outputData=new byte[8];
        if(!support349FW ){
             agent.ndPassThrough(cmd.deleteLogicalVolume(LV.getId()),outputData,deviceID);
        }
        else
        {
            agent.ndPassThrough(cmd.deleteLogicalDrive(LV.getId()),outputData,deviceID);
        }

        chkStatus(outputData);


        // The local list changes only after the device reports success. Only the first volume with
        // the same ID is removed, and an ID not in the list leaves it unchanged.
        Iterator ite=dataManager.getEIObjects(13).iterator();
        while(ite.hasNext()){
            LogicalVolume tmpRealLV=(LogicalVolume )ite.next();
            if(tmpRealLV.getId()==LV.getId()){
                ite.remove();
                break;
            }

        }

    }
    /**
     *@param portIndex The index of the port
     *@param baudrateIndex The index of the baudrate
     *@exception AgentException,EIException
     */
    public synchronized void setRs232Baudrate(int portIndex, int baudrateIndex)
    throws AgentException, EIException
    {
        byte[] outputData = new byte[12];
        agent.ndPassThrough( cmd.setRs232Baudrate(portIndex, baudrateIndex) , outputData , deviceID );
        chkStatus( outputData );
    }
    /**To setting the TerminationEnable or TerminationDisable of the COM port
     *@param portIndex The index of the port
     *@param enable Enable or disable the RS232 port termination
     *@exception AgentException,EIException
     */
    public synchronized void setRs232Termination(int portIndex, int enable)
    throws AgentException, EIException
    {
        byte[] outputData = new byte[12];
        agent.ndPassThrough( cmd.setRs232Termination( portIndex,enable) , outputData , deviceID );
        chkStatus( outputData );

    }
    /**Set page data
     *@param page Need to update page data
     *@exception AgentException,EIException
     */
    public synchronized void setPageData(SetPageData page)
    throws AgentException, EIException
    {
        // The reply buffer is 12 bytes plus the page's specific block. The page is updated only
        // after the status check passes.
        byte[] outputData = new byte[12+page.getSpecificBlockLength()];
        agent.ndPassThrough( page.getDataBlock() , outputData , deviceID );
        chkStatus( outputData );
        page.updatePageData(this);
    }
    /**Newly created scsi lun
     *@param chlLogicalNum the index of Logical Channel
     *@param scsiId scsi
     *@param lunNum number of lun
     *@param startIdx Start Block
     *@param desCount Descriptor Count
     *@param LdLvId LD entry>0:LDId,LV entry>0x80=LVId
     *@param partNum partition number
     *@exception AgentException,EIException
     */
    public synchronized void setHostLun(int chlLogicalNum,int scsiId,int lunNum,
            int startIdx,int desCount, int LdLvId,int partNum)
    throws AgentException, EIException
    {
        long partNo=partNum;

        byte[] dataBlock = new byte[8];
        byte[] outputData = new byte[8];
        Tool.setValue(dataBlock, LdLvId, 0, 4);
        // The partition number takes a single byte.
        Tool.setValue(dataBlock, partNo, 4,1);
        Tool.setValue(dataBlock, 0, 5, 3);

        // Minor version 2 when the device supports it, otherwise 1.
        agent.ndPassThrough( cmd.setScsiLunDef( chlLogicalNum,scsiId,lunNum,startIdx,desCount,
                isSupportLunMinorVersion2()?2:1,dataBlock ) , outputData , deviceID );

        chkStatus( outputData );
    }

    /**Delete the lun
     * @param chlLogicalNum the index of Logical Channel
     * @param scsiId scsi
     * @param lunNum number of lun
     * @exception AgentException,EIException
     */
    public synchronized void deleteHostLun(int chlLogicalNum, int scsiId, int lunNum)
            throws AgentException, EIException {
        byte[] outputData = new byte[8];
        // Devices with LUN minor version 2 get the matching delete command; setHostLun uses
        // version 2 for them too.
        if (isSupportLunMinorVersion2()) {
            agent.ndPassThrough(cmd.deleteScsiLunMinor2(chlLogicalNum, scsiId, lunNum),
                    outputData, deviceID);
        } else {
            agent.ndPassThrough( cmd.deleteScsiLun(chlLogicalNum,scsiId,lunNum) , outputData ,
                    deviceID);
        }

        chkStatus( outputData  );

    }
     /**
     *Newly created scsi lun map
     *@param chlLogicalNum the index of Logical Channel
     *@param scsiId scsi
     *@param lun lun
     *@param actualLun ACTUAL LUN
     *@param filterType filter type
     *@param writeMode write mode
     *@param LdLvId logical device id
     *@param partitionNo  partition number
     *@param strMask MASK
     *@param strId If IQN is not supported, 8 hex bytes; otherwise a hex number
     *@param strName Device name
     *@exception AgentException,EIException
     */
    public synchronized void addHostLunFilterNew(int chlLogicalNum, int scsiId, int lun,
            int actualLun, int filterType,int writeMode,int LdLvId,int partitionNo,
            String strMask, String strId, String strName)
            throws AgentException, EIException
    {
        // Filter type, write mode and mask are always replaced by fixed defaults
        filterType = 0;
        writeMode = 0;
        strMask = "FFFFFFFFFFFFFFFF";
        byte[] mask = new byte[8];
        // Hex pairs are stored in reverse, so the last pair of the string lands in mask[0].
        for (int i = 7; i >= 0; i--) {
            mask[7 - i] = (byte) Integer.parseInt(strMask.substring(2 * i, 2 * (i + 1)), 16);
        }

        long partitionNo1 = partitionNo;
        // With the mask fixed to all F, this is always 0, so no mask descriptor is written and the
        // mask block below is skipped.
        int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
        int startDescriptor = descriptor;
        // One descriptor per 8 characters of name, rounded up. A 20-character name gives 3, so the
        // block below is 20 * (3 + 1) = 80 bytes.
        if (strName != null && strName.length() > 0) {
            descriptor += (int) Math.floor((strName.length() / 8));
            if (strName.length() % 8 != 0)
                descriptor++;
        }
        byte[] dataBlock = new byte[20 * (descriptor + 1)];
        byte[] outputData = new byte[8];

        Tool.setValue(dataBlock, (filterType << 1 | writeMode << 2 |
                (descriptor == 0 ? 0 : 0x08)), 0, 1);
        // Bytes 1 to 3 are zeroed before actualLun is written into bytes 2 and 3. Swapping these
        // two calls would wipe the LUN.
        Tool.setValue(dataBlock, 0, 1, 3);
        Tool.setValue(dataBlock, actualLun, 2, 2);
        Tool.setValue(dataBlock, LdLvId, 4, 4);
        Tool.setValue(dataBlock, partitionNo, 8, 1);
        Tool.setValue(dataBlock, 0, 9, 3);

        if (!supportIscsiIQN()) {
            byte[] id = new byte[8];

            // strId must hold at least 16 hex digits or substring throws
            // StringIndexOutOfBoundsException; pairs are stored in reverse like the mask.
            for (int i = 7; i >= 0; i--) {
                id[7 - i] = (byte) Integer.parseInt(strId.substring(2 * i, 2 * (i + 1)), 16);
            }

            Tool.setValue(dataBlock, id, 12, 8);
        } else {
            // With IQN support strId is one hex number that must fit an int; larger or non-hex
            // text throws NumberFormatException.
            Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
        }

        if (!strMask.toLowerCase().equals("ffffffffffffffff")) {
            Tool.setValue(dataBlock, (strName != null && strName.length() > 0 ? 8 : 0), 20, 1);
            Tool.setValue(dataBlock, 0, 21, 11);
            Tool.setValue(dataBlock, mask, 32, mask.length);
        }

        // Each name descriptor takes the next 8 characters of strName into byte 12 onward of its
        // own 20-byte slot. Its flag byte is 9 on every descriptor but the last and 1 on the last,
        // so bit 0x08 is set exactly when another descriptor follows, as in the header byte.
        for (int i = (startDescriptor + 1), j = 0; i <= descriptor; i++, j++) {
            if (i == descriptor) {
                Tool.setValue(dataBlock, 1, 20 * i, 1);
            } else {
                Tool.setValue(dataBlock, 9, 20 * i, 1);
            }

            Tool.setValue(dataBlock, 0, 20 * i + 1, 11);
            int startIdx = j * 8;
            int endIdx = startIdx + 8;
            if (strName.length() <= endIdx)
                endIdx = strName.length();
            byte[] nameBlock = strName.substring(startIdx, endIdx).getBytes();
            Tool.setValue(dataBlock, nameBlock, 20 * i + 12, endIdx - startIdx);
        }

        // Start index 0xFFFF and a count of header plus name descriptors.
        agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF,
                descriptor + 1, isSupportLunMinorVersion2()?2:1, dataBlock), outputData, deviceID);
        // Printed before the status check, so failed replies are logged too.
        Tool.printHexBytes( outputData , "addHostLunFilter o ");
        chkStatus( outputData  );
    }

    /**Configuring the network parameters of the channel, including IP address,subnet
     *mask and gateway address.
     *@param ip IP address
     *@param mask
     *@param gateway
     *@param V6ip IPv6 address
     *@param V6mask
     *@param V6gateway
     *@param phyChNo 物理通道号
     *@param ipType 0为静态
     *@exception AgentException,EIException, UnknownHostException
     */
    public synchronized void setNetworkChannel(String ip, String mask, String gateway,
            String V6ip, String V6mask, String V6gateway,
            String ip_R, String mask_R, String gateway_R,
            String V6ip_R, String V6mask_R, String V6gateway_R,
            int phyChNo,int ipType,int V6ipType)
    throws AgentException, EIException, UnknownHostException
    {
        // One reply buffer is reused, so each status check reads the latest reply.
        byte[] outputData = new byte[12];

        // 获得网口信息
        Channel[] lan = getNetworkChannel();
        int curIpType = -1;
        int curV6IpType = -1;

        // If no channel matches phyChNo, both current types stay -1 and are sent that way.
        for(int i=0;i<lan.length;i++)
        {
            if(lan[i].getPhysicalChannelNumber()==phyChNo)
            {
                // 去当前状态
                ArrayList mechList = new ArrayList();
                if(supportNewIPStruc())
                {
                      int type[] = lan[i].getV6ChannelType();
                      curIpType = type[0];
                      curV6IpType = type[1];
                }
                else
                {
                    if(mechList.size()>1)
                      curIpType = 0;
                    else if(mechList.size()==1)
                    {
                        int type = ((Integer)mechList.get(0)).
                                   intValue();
                        if(type==1)
                            curIpType = 1;
                        else if(type==2)
                            curIpType = 2;
                        else if(type==3)
                            curIpType = 3;
                    }
                }

                break;
            }
        }

        int clear = 0;
        if(supportNewIPStruc()) {
            int maj=0;
            int min=4;

            // IPv6 type 2 is handled as static with every IPv6 value dropped, so no IPv6 address
            // is written.
            if(V6ipType==2)
            {
               V6ipType = 0;
               V6ip = null;
               V6mask = null;
               V6gateway = null;
            }

            // Either family being non-static clears the channel and sets the mode. clear records
            // this so the static branch does not clear a second time.
            if(ipType>0||V6ipType>0)
            {
                agent.ndPassThrough(cmd.clearIP(maj,  min, phyChNo), outputData, deviceID);
                 chkStatus(outputData);
                 clear++;

                 agent.ndPassThrough(cmd.setNetChannelMode(maj,  min, phyChNo,
                         ipType,curIpType,V6ipType,curV6IpType), outputData, deviceID);
                 chkStatus(outputData);
            }

            if(ipType==0||V6ipType==0)  // 静态
            {
                if(clear==0)
                {
                    // The clear goes out before any address is resolved, so an
                    // UnknownHostException leaves the channel already cleared.
                    agent.ndPassThrough(cmd.clearIP(maj,  min, phyChNo), outputData, deviceID);
                    chkStatus(outputData);
                }

                // Addresses of a non-static family are dropped so only the static family is
                // written.
                if(ipType>0)
                {
                  ip = null;
                  mask = null;
                  gateway = null;
                }

                if(V6ipType>0)
                {
                   V6ip = null;
                   V6mask = null;
                   V6gateway = null;
                }

                // IPv4 is written only when address, mask and gateway are all given; the _R values
                // are optional.
                if(ip!=null&&mask!=null&&gateway!=null)
                {
                   agent.ndPassThrough(cmd.setIPV4(maj,  min, InetAddress.getByName(ip).getAddress(),
                                                   InetAddress.getByName(mask).getAddress(),
                                                   InetAddress.getByName(gateway).getAddress(),
                                                   ip_R==null?null:InetAddress.getByName(ip_R).getAddress(),
                                                   mask_R==null?null:InetAddress.getByName(mask_R).getAddress(),
                                                   gateway_R==null?null:InetAddress.getByName(gateway_R).getAddress(),
                                                   phyChNo), outputData, deviceID);
                    chkStatus(outputData);
                }



                if(V6ip!=null&&V6mask!=null&&V6gateway!=null)
                {
                    // V6mask and V6mask_R hold a prefix length that getNetMask turns into colon
                    // form. Non-numeric text throws NumberFormatException.
                    agent.ndPassThrough(cmd.setIPV6(maj,  min, InetAddress.getByName(V6ip).getAddress(),
                                                    InetAddress.getByName(getNetMask(Integer.parseInt(V6mask))).getAddress(),
                                                    InetAddress.getByName(V6gateway).getAddress(),
                                                    V6ip_R==null?null:InetAddress.getByName(V6ip_R).getAddress(),
                                                    V6mask_R==null?null:InetAddress.getByName(getNetMask(Integer.parseInt(V6mask_R))).getAddress(),
                                                    V6gateway_R==null?null:InetAddress.getByName(V6gateway_R).getAddress(),
                                                    phyChNo), outputData, deviceID);
                    chkStatus(outputData);
                }


            }

        } else {
            // IPV4

            agent.ndPassThrough(cmd.setNetChannel(Tool.getIpByte(ip),Tool.getIpByte(mask),Tool.
                                             getIpByte(gateway), phyChNo ,ipType,curIpType),
                            outputData, deviceID);

            chkStatus(outputData);
        }
    }

    /**
     * Same steps as setNetworkChannel, but both families go in one setIPV4V6 call and the _R
     * values of a non-static family are dropped as well. Returns true when any reply carries a
     * nonzero value in bytes 6 and 7.
     */
    public synchronized boolean setNetworkChannelOnce(String ip, String mask, String gateway,
                                              String V6ip, String V6mask, String V6gateway,
                                              String ip_R, String mask_R, String gateway_R,
                                              String V6ip_R, String V6mask_R, String V6gateway_R,
                                              int phyChNo,int ipType,int V6ipType)
     throws AgentException, EIException, UnknownHostException
     {
         int addstatus=0;
         byte[] outputData = new byte[12];

         // 获得网口信息
         Channel[] lan = getNetworkChannel();
         int curIpType = -1;
         int curV6IpType = -1;

         for(int i=0;i<lan.length;i++)
         {
             if(lan[i].getPhysicalChannelNumber()==phyChNo)
             {
                 // 去当前状态
                 ArrayList mechList = new ArrayList();
                 if(supportNewIPStruc())
                 {
                       int type[] = lan[i].getV6ChannelType();
                       curIpType = type[0];
                       curV6IpType = type[1];
                 }
                 else
                 {
                     if(mechList.size()>1)
                       curIpType = 0;
                     else if(mechList.size()==1)
                     {
                         int type = ((Integer)mechList.get(0)).
                                    intValue();
                         if(type==1)
                             curIpType = 1;
                         else if(type==2)
                             curIpType = 2;
                         else if(type==3)
                             curIpType = 3;
                     }
                 }

                 break;
             }
         }
         int clear = 0;
         if(supportNewIPStruc())
         {
             int maj=0;
             int min=4;

             if(V6ipType==2)
             {
                 V6ipType = 0;
                 V6ip = null;
                 V6mask = null;
                 V6gateway = null;
             }

             if(ipType>0||V6ipType>0)
             {
                 agent.ndPassThrough(cmd.clearIP(maj,  min, phyChNo), outputData, deviceID);
                  chkStatus(outputData);
                  clear++;
                 agent.ndPassThrough(cmd.setNetChannelMode(maj,  min, phyChNo,
                         ipType,curIpType,V6ipType,curV6IpType), outputData, deviceID);
                 chkStatus(outputData);
                 // Values from each reply are OR-ed, so any nonzero bytes 6 and 7 make the result
                 // true.
                 addstatus |= Tool.getInt(outputData,  6,2);
             }
             if(ipType==0||V6ipType==0)  // 静态
             {
                 if(clear==0)
                 {
                  agent.ndPassThrough(cmd.clearIP(maj,  min, phyChNo), outputData, deviceID);
                  chkStatus(outputData);
                 }
                 if(ipType>0)
                 {
                    ip = null;
                    mask = null;
                    gateway = null;
                    ip_R = null;
                    mask_R = null;
                    gateway_R = null;
                 }
                 if(V6ipType>0)
                 {
                    V6ip = null;
                    V6mask = null;
                    V6gateway = null;
                    V6ip_R = null;
                    V6mask_R = null;
                    V6gateway_R = null;
                 }

                 // Sent whenever one family is static, even if all its addresses are null.
                 agent.ndPassThrough(cmd.setIPV4V6(maj,  min, ip==null?null:InetAddress.getByName(ip).getAddress(),
                                                 mask==null?null:InetAddress.getByName(mask).getAddress(),
                                                 gateway==null?null:InetAddress.getByName(gateway).getAddress(),
                                                 ip_R==null?null:InetAddress.getByName(ip_R).getAddress(),
                                                 mask_R==null?null:InetAddress.getByName(mask_R).getAddress(),
                                                 gateway_R==null?null:InetAddress.getByName(gateway_R).getAddress(),
                                                 V6ip==null?null:InetAddress.getByName(V6ip).getAddress(),
                                                 V6mask==null?null:InetAddress.getByName(getNetMask(Integer.parseInt(V6mask))).getAddress(),
                                                 V6gateway==null?null:InetAddress.getByName(V6gateway).getAddress(),
                                                 V6ip_R==null?null:InetAddress.getByName(V6ip_R).getAddress(),
                                                 V6mask_R==null?null:InetAddress.getByName(getNetMask(Integer.parseInt(V6mask_R))).getAddress(),
                                                 V6gateway_R==null?null:InetAddress.getByName(V6gateway_R).getAddress(),
                                                 phyChNo), outputData, deviceID);
                 chkStatus(outputData);
               addstatus |= Tool.getInt(outputData,  6,2);
             }

         }
         else
         {
             // IPV4
             agent.ndPassThrough(cmd.setNetChannel(Tool.getIpByte(ip),Tool.getIpByte(mask),Tool.
                                              getIpByte(gateway), phyChNo ,ipType,curIpType),
                             outputData, deviceID);
             chkStatus(outputData);
             addstatus |= Tool.getInt(outputData,  6,2);
         }

       return addstatus>0?true:false;
     }

    /** Builds an IPv6 netmask string from a prefix length */
    public String getNetMask(int len)
    {
        // Entry k has the top k bits of a 16-bit group set, e.g. entry 4 is f000. len must be 0 to
        // 128.
        String tmp[] = {"","8000","c000","e000","f000","f800","fc00","fe00","ff00",
                        "ff80","ffc0","ffe0","fff0","fff8","fffc","fffe"};

        // For example, len 68 gives 4 full groups and remainder 4, which yields
        // FFFF:FFFF:FFFF:FFFF:F000:0:0:0.
        int one = len/16; // 完整段
        int rem = len%16;  // 0x10下
        StringBuffer buf = new StringBuffer();
        int cnt = 0;
        for(int i=0;i<one;i++)
        {
            buf.append("ffff");
            cnt++;
            if(cnt<8)
                buf.append(":");
        }

        // len 128 fills all 8 groups and returns here. len 0 gives eight 0 groups.
        if(cnt==8)
            return buf.toString().toUpperCase();

        for(int i=0;i<8-one;i++)
        {
            if(i==0&&rem!=0)
                buf.append(tmp[rem]);
            else
                buf.append("0");

            cnt++;
             if(cnt<8)
                 buf.append(":");
        }


       return buf.toString().toUpperCase();
    }






}
