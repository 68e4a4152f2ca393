package jalterix;
import jalterix.data.DataManager;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.LogicalVolume347;
import jalterix.data.ScheduleDescriptor;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.Vector;
import tool.Tool;

/**
 * Handles scheduled-task, power-saving and logical-volume commands for the controller addressed by
 * deviceID, all sent through agent.ndPassThrough. The methods that talk to the device are
 * synchronized, so multi-step sequences on one Device (header read, paged reads, read-then-write)
 * don't interleave.
 */
public class Device implements Cloneable {

     Agent agent;
     public int deviceID;
     CreateEICmd cmd;
     public DataManager dataManager=new DataManager();

    public boolean support351FW=false;   //是否支持单RAID级别
    
    public int powerSavingGlobalIdleTimeIndex=0;
    public int powerSavingGlobalSleepTimeIndex=0;
    
    /**
     * Stays -1 until a global power-saving task with the matching state is found; the index fields
     * keep 0 until then. Nothing here sets them back afterwards.
     */
    public int  powerSavingGlobalIdleIdentifier=-1;
    public int  powerSavingGlobalSleepIdentifier=-1;
     
   


    /**
     *清除无效的节能调度任务
     */
    public synchronized boolean clearInvalidPowerSavingScheduledTask() throws AgentException,EIException {
        // Looks for DrivePowerSave tasks bound to a logical drive that getLogicalDriveObject can't
        // find, and deletes one of them. Global tasks and other task types are left alone.
        int seqNum;
        byte msgCmdData[];
        byte msgCmd[];
        byte msgData[];
        int count;
        int offset, length;

        msgData = new byte[0x10];
        msgCmdData = new byte[3 * 4];
        Tool.setValue(msgCmdData, 0, 0, 4);
        Tool.setValue(msgCmdData, 0, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);

        msgCmd = cmd.getScheduledTask(0, msgCmdData);
        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        // An all-zero request returns only the table header: the sequence number in bytes 8-11 and
        // the task count in bytes 12-15.
        seqNum = Tool.getInt(msgData, 8, 4);
        count = Tool.getInt(msgData, 12, 4);

        // Pages through the task table at most 32 (0x20) entries per request. For a count of 70,
        // the requests ask for 32 at position 0, then 32 at position 32, then 6 at position 64.
        // The loop ends when countNeedGet reaches 0, so a count of 0 sends no page request at all.
        for (int countNeedGet = count; countNeedGet > 0; countNeedGet -= countNeedGet > 0x20 ? 0x20 : countNeedGet) {
            msgData = new byte[0x800];
            msgCmdData = new byte[3 * 4];
            Tool.setValue(msgCmdData, seqNum, 0, 4);
            if (countNeedGet > 0x20) {
                Tool.setValue(msgCmdData, 0x20, 4, 4);
            } else {
                Tool.setValue(msgCmdData, countNeedGet, 4, 4);
            }
            // Position of this page's first entry, counted from the start of the table.
            Tool.setValue(msgCmdData, count - countNeedGet, 8, 4);
            msgCmd = cmd.getScheduledTask(0, msgCmdData);
            agent.ndPassThrough(msgCmd, msgData, deviceID);
            chkStatus(msgData);

            offset = 4 * 5;

            // Records in a page are packed back to back from byte 20. Each record's length is the
            // single byte at +2, and adding it to offset is the only way to reach the next record.
            for (int i = 0; i < (countNeedGet > 0x20 ? 0x20 : countNeedGet); i++) {
                length = Tool.getInt(msgData, offset + 2, 1);
                // TISL and TISO are the length and the record-relative offset of the schedule type
                // name, so the name is read at offset + TISO rather than at a fixed place.
                int TISL = Tool.getInt(msgData, offset + 4 * 5 + 2, 2);
              
                int TISO = Tool.getInt(msgData, offset + 4 * 6, 2);

                String scheduleType = new String(Tool.getByte(msgData, offset + TISO, TISL));
                if (scheduleType.equalsIgnoreCase("DrivePowerSave")) {
                    Tool.getInt(msgData, offset + 4 * 6 + 2, 2);
                    // TPDO is the record-relative offset of the power-saving block. The module
                    // state is at TPDO + 7 and the logical drive ID is at TPDO + 8.
                    int TPDO = Tool.getInt(msgData, offset + 4 * 7, 2);

                    int moduleState = Tool.getInt(msgData, offset + TPDO + 7, 1);
                    if(moduleState ==17){ //17表示某个逻辑盘..18表示全局
                    	
                    	  int ldID = Tool.getInt(msgData, offset + TPDO + 8, 4);
                    	  LogicalDrive selectedLD=getLogicalDriveObject(ldID);
                    	  // Only the first task whose logical drive no longer exists is deleted,
                    	  // and false is returned at once. A caller that wants every such task
                    	  // gone has to call again until true comes back.
                    	  if(selectedLD==null){
                    		  //调度任务对应的逻辑盘不存在，则将当前任务删除
                    		  
                    		  byte msgCmdData1[] = new byte[3 * 4];
                              byte msgData1[] = new byte[0x10];
                              Tool.setValue(msgCmdData1, 0, 0, 4);
                              Tool.setValue(msgCmdData1, 0, 4, 4);
                              Tool.setValue(msgCmdData1, 0, 8, 4);
                              msgCmd = cmd.getScheduledTask(0, msgCmdData1);
                              agent.ndPassThrough(msgCmd, msgData1, deviceID);
                              chkStatus(msgData1);
                              Tool.getInt(msgData1, 8, 4);
                              
                              byte msgCmdData2[] = new byte[0x8];
                              byte msgData2[] = new byte[8];
                              // The task identifier is the 4-byte value at byte 4 of the record.
                              // It is sent with the sequence number read by the header request at
                              // the start of this method.
                              int identifier = Tool.getInt(msgData, offset + 4, 4);

                              Tool.setValue(msgCmdData2, seqNum, 0, 4);
                              Tool.setValue(msgCmdData2, identifier, 4, 4);
                              
                              msgCmd = cmd.getScheduledTask(3, msgCmdData2);
                              agent.ndPassThrough(msgCmd, msgData2, deviceID);
                              chkStatus(msgData2);
                              return false;
                    		  
                    	  }	  
                    }                
                }
                offset += length;
            }
        }
        // True means no task for a missing logical drive was seen, which also covers an empty
        // table.
        return true;
    }

    /**
     * Queries a MediaScan schedule setting chosen by field and unpacks the reply. Any field other
     * than 0, 12 and 20 is still sent to the device, but the method then returns null.
     */
    public synchronized int[] getScheduleValueList(int field) throws AgentException,EIException {
        byte msgCmdData[] = new byte[0x400];
        byte msgData[];
        int offset;
        int count, bytes;
        int length;
        int retValue[] = null;

        switch (field) {
            case 0:

              
                length = "MediaScan".length();
                offset = 4 * 5;

                msgData = new byte[8 + length];
                // The name is stored at buffer position offset - 12, which is 8 here. So the
                // offset written at bytes 2-3 counts from 12 bytes before the start of this
                // buffer.
                Tool.setValue(msgData, "MediaScan".getBytes(), offset - (4 * 3), length);
                Tool.setValue(msgData, length, 0, 2);
                Tool.setValue(msgData, offset, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);

                retValue = new int[1];

                // Field 0 yields a single value: the byte at offset 12 of the reply.
                retValue[0] = Tool.getInt(msgCmdData, 12, 1);
                break;
            

            case 12:

      
                length = "MediaScan".length();
                offset = 4 * 5;

                msgData = new byte[8 + length];
                Tool.setValue(msgData, "MediaScan".getBytes(), offset - (4 * 3), length);
                Tool.setValue(msgData, length, 0, 2);
                Tool.setValue(msgData, offset, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);

              
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);

                count = Tool.getInt(msgCmdData, 12, 2);
                bytes = Tool.getInt(msgCmdData, 14, 1);

                // Result layout: [0] count, [1] entry width, [2] the byte at 16, then the entries
                // from index 3.
                retValue = new int[3+count];
                for (int i = 0; i < count; i++) {
                    // Entries start at reply byte 20 and are bytes wide each. For example, count 3
                    // with bytes 2 reads offsets 20, 22 and 24. count * bytes has to fit in the
                    // 1024-byte reply buffer.
                    retValue[3+i] = Tool.getInt(msgCmdData, (4 * 5) + i * bytes, bytes);
                }

                retValue[0] = count;
                retValue[1] = bytes;
                retValue[2] = Tool.getInt(msgCmdData, 4 * 4, 1);

               
                break;

            case 20:
                
                // Field 20 carries no name: length and offset are both 0, and the request is only
                // the 8-byte header.
                msgData = new byte[8];
                Tool.setValue(msgData, 0, 0, 2);
                Tool.setValue(msgData, 0, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);

         
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);

               
                count = Tool.getInt(msgCmdData, 12, 2);
                bytes = Tool.getInt(msgCmdData, 14, 1);

                // Result layout: [0] count, [1] width, [2] and [3] the 2-byte values at 16 and 18,
                // [4] the 4-byte value at 20, then the entries from index 5. Here the entries
                // start at byte 24.
                retValue = new int[5+count];
                for (int i = 0; i < count; i++) {
                    retValue[5+i] = Tool.getInt(msgCmdData, (4 * 6) + i * bytes, bytes);
                }

              

                retValue[0] = count;
                retValue[1] = bytes;
                retValue[2] = Tool.getInt(msgCmdData, 4 * 4, 2);
                retValue[3] = Tool.getInt(msgCmdData, (4 * 4) + 2, 2);
                retValue[4] = Tool.getInt(msgCmdData, 4 * 5, 4);
               
                break;

            default:
                msgData = new byte[8];
                Tool.setValue(msgData, 0, 0, 2);
                Tool.setValue(msgData, 0, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);
                break;
        }
        return retValue;
    }

    /**
     * Element 0 is the sequence number as an Integer, and every later element is a
     * ScheduleDescriptor for a MediaScan task. Other task types are stepped over by their length
     * and left out.
     */
    public synchronized Vector getScheduledTaskList() throws AgentException,EIException {
        Vector retValue = new Vector();
        byte msgCmdData[] = new byte[3 * 4];
        byte msgData[] = new byte[0x10];

        Tool.setValue(msgCmdData, 0, 0, 4);
        Tool.setValue(msgCmdData, 0, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);
        
     
        byte msgCmd[] = cmd.getScheduledTask(0, msgCmdData);
        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        int seqNum = Tool.getInt(msgData, 8, 4);
        retValue.add(new Integer(seqNum));
        
        int count = Tool.getInt(msgData, 12, 4);
        
        
       
        for (int countNeedGet = count; countNeedGet > 0; countNeedGet -= countNeedGet > 0x20 ? 0x20 : countNeedGet) {
            msgData = new byte[0x800];
   



            msgCmdData = new byte[3 * 4];
            
              
            
            Tool.setValue(msgCmdData, seqNum, 0, 4);
            if (countNeedGet > 0x20) {
                Tool.setValue(msgCmdData, 0x20, 4, 4);
            } else {
                Tool.setValue(msgCmdData, countNeedGet, 4, 4);
            }
            Tool.setValue(msgCmdData, count - countNeedGet, 8, 4);
            
         

            msgCmd = cmd.getScheduledTask(0, msgCmdData);

            agent.ndPassThrough(msgCmd, msgData, deviceID);
            chkStatus(msgData);
     
            int offset = 4 * 5;

            for (int i = 0; i < (countNeedGet > 0x20 ? 0x20 : countNeedGet); i++) {
                int length = Tool.getInt(msgData, offset + 2, 1);
                int TISL = Tool.getInt(msgData, offset + 4 * 5 + 2, 2);
                int TISO = Tool.getInt(msgData, offset + 4 * 6, 2);
                String scheduleType = new String(Tool.getByte(msgData, offset + TISO, TISL));
                if (scheduleType.equalsIgnoreCase("MediaScan")) {
                    
                    // The descriptor is built from this record's bytes only, starting at offset
                    // for length bytes.
                    retValue.add(new ScheduleDescriptor(Tool.getByte(msgData, offset, length), this));
                }

                
                
        
                offset += length;
            }
        }
        
        
        
       

        return retValue;
    }

    /**
     * Reads only the table header; the task count in bytes 12-15 is read and discarded.
     */
    public synchronized int getScheduledTaskSeqNumber() throws AgentException,EIException {
        byte msgCmdData[] = new byte[3 * 4];
        byte msgData[] = new byte[0x10];

       
        Tool.setValue(msgCmdData, 0, 0, 4);
        Tool.setValue(msgCmdData, 0, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);
        byte msgCmd[] = cmd.getScheduledTask(0, msgCmdData);

        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);
       
        int seqNum = Tool.getInt(msgData, 8, 4);
        Tool.getInt(msgData, 12, 4);
      

        return seqNum;
    }
     /**
      * Probes by requesting DrivePowerSave field 15 in mode 2. Any exception from that request is
      * taken to mean no support.
      */
     public boolean isSupportPowerSaving(){
        
     try {
         int moduleState = 15;
         int value = 2;
         getPowerSavingValueList(moduleState, value);
         return true;
       } catch (Exception Ex) {
        return false;
     }

    
    
    }

    /**
     * Same request layout as getScheduleValueList, but for "DrivePowerSave" and with mode as an
     * extra byte at 8. That extra byte pushes the name to byte 12 and the stated offset to 24.
     */
    public synchronized int[] getPowerSavingValueList(int field, int mode) throws AgentException,EIException {
        byte msgCmdData[] = new byte[0x400];
        byte msgData[];
        int offset;
        int count, bytes;
        int length;
        int retValue[] = null;
    

        switch (field) {
            case 0:
               
                length = "DrivePowerSave".length();
                offset = 4 * 6;

                // 24 + 14 = 38 bytes: a 12-byte header, the 14-byte name at 12..25, and 12
                // trailing zero bytes.
                msgData = new byte[offset + length];
                Tool.setValue(msgData, "DrivePowerSave".getBytes(), offset - (4 * 3), length);
                Tool.setValue(msgData, length, 0, 2);
                Tool.setValue(msgData, offset, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);
                Tool.setValue(msgData, mode, 4 * 2 , 1);
                Tool.setValue(msgData, 0, 4 * 2 + 1, 3);
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);

                retValue = new int[1];

                retValue[0] = Tool.getInt(msgCmdData, 12, 1);
                break;

            case 15:
               
                length = "DrivePowerSave".length();
                offset = 4 * 6;

                msgData = new byte[offset + length];
                Tool.setValue(msgData, "DrivePowerSave".getBytes(), offset - (4 * 3), length);
                Tool.setValue(msgData, length, 0, 2);
                Tool.setValue(msgData, offset, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);
                Tool.setValue(msgData, mode, 4 * 2 , 1);
                Tool.setValue(msgData, 0, 4 * 2 + 1, 3);

             
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);

                count = Tool.getInt(msgCmdData, 12, 2);
                bytes = Tool.getInt(msgCmdData, 14, 1);

        
                retValue = new int[3+count];
                for (int i = 0; i < count; i++) {
                    retValue[3+i] = Tool.getInt(msgCmdData, (4 * 5) + i * bytes, bytes);
                }

         

                retValue[0] = count;
                retValue[1] = bytes;
                retValue[2] = Tool.getInt(msgCmdData, 4 * 4, 1);

              
                break;



            case 20:
                msgData = new byte[8];
                
                Tool.setValue(msgData, 0, 0, 2);
                Tool.setValue(msgData, 0, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);
                Tool.setValue(msgData, mode, 4 * 2 , 1);
                Tool.setValue(msgData, 0, 4 * 2 + 1, 3);

            
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);

            
                count = Tool.getInt(msgCmdData, 12, 2);
                bytes = Tool.getInt(msgCmdData, 14, 1);

                retValue = new int[5+count];
                for (int i = 0; i < count; i++) {
                    retValue[5+i] = Tool.getInt(msgCmdData, (4 * 6) + i * bytes, bytes);
                }

               
                retValue[0] = count;
                retValue[1] = bytes;
                retValue[2] = Tool.getInt(msgCmdData, 4 * 4, 2);
                retValue[3] = Tool.getInt(msgCmdData, (4 * 4) + 2, 2);
                retValue[4] = Tool.getInt(msgCmdData, 4 * 5, 4);
               
                break;

            default:
                msgData = new byte[8];
                Tool.setValue(msgData, 0, 0, 2);
                Tool.setValue(msgData, 0, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);
                Tool.setValue(msgData, mode, 4 * 2 , 1);
                Tool.setValue(msgData, 0, 4 * 2 + 1, 3);
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);
                break;
        }
        return retValue;
    }

    public int getPowerSavingGlobalIdleTimeIdx(){
        return powerSavingGlobalIdleTimeIndex;   
    }
    public int getPowerSavingGlobalSleepIdx(){
        return powerSavingGlobalSleepTimeIndex;   
    }
    /**
     * Reads all tasks and copies power-saving identifiers and time indexes out of them. With ldId
     * 0, the global fields are filled from module state 18 tasks; otherwise selectedLD is filled
     * from state 17 tasks whose drive ID equals ldId. Nothing is reset first, so values stay as
     * they were when no matching task exists. The returned Vector holds only the sequence number.
     */
    public synchronized Vector getPowerSavingTaskParameter(int ldId, LogicalDrive selectedLD) throws AgentException,EIException {
       
        Vector retValue = new Vector();
        byte msgCmdData[] = new byte[3 * 4];
        byte msgData[] = new byte[0x10];

        // getScheduledTaskSeqNumber
     
        Tool.setValue(msgCmdData, 0, 0, 4);
        Tool.setValue(msgCmdData, 0, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);
       
        byte msgCmd[] = cmd.getScheduledTask(0, msgCmdData);
        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        int seqNum = Tool.getInt(msgData, 8, 4);
        retValue.add(new Integer(seqNum));
       
        int count = Tool.getInt(msgData, 12, 4);
         
        if(count>0){
           
        // All count records are requested at position 0 in a single request, so the whole reply
        // must fit in the 2048-byte buffer.
        msgData = new byte[0x800];
        msgCmdData = new byte[3 * 4];
        Tool.setValue(msgCmdData, seqNum, 0, 4);
        Tool.setValue(msgCmdData, count, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);
         
        msgCmd = cmd.getScheduledTask(0, msgCmdData);

        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        int offset = 4 * 5;

        for (int i = 0; i < count; i++) {
            int length = Tool.getInt(msgData, offset + 2, 1);
            int TISL = Tool.getInt(msgData, offset + 4 * 5 + 2, 2);
            int TISO = Tool.getInt(msgData, offset + 4 * 6, 2);
            String scheduleType = new String(Tool.getByte(msgData, offset + TISO, TISL));
            if (scheduleType.equalsIgnoreCase("DrivePowerSave")) {
                Tool.getInt(msgData, offset + 4 * 6 + 2, 2);
                int TPDO = Tool.getInt(msgData, offset + 4 * 7, 2);

                int moduleState = Tool.getInt(msgData, offset + TPDO + 7, 1);
                if(moduleState ==18 &&ldId==0){ //ldId 0全局 ,>0 索引为逻辑盘
                
                    int state = Tool.getInt(msgData, offset + TPDO + 5, 1);
                    // State 2 fills the sleep pair and state 3 fills the idle pair; any other
                    // state changes nothing. Both read the identifier from record byte 4 and the
                    // time index from TPDO + 6.
                    if (state == 2)  
                    {
                  
                               
                        powerSavingGlobalSleepIdentifier = Tool.getInt(msgData, offset + 4, 4);
                        powerSavingGlobalSleepTimeIndex = Tool.getInt(msgData, offset + TPDO + 6, 1);
                      
                    
                    			
                    }
                    else  if (state == 3)  
                    {
                    
                                       
                            powerSavingGlobalIdleIdentifier = Tool.getInt(msgData, offset + 4, 4);
                            powerSavingGlobalIdleTimeIndex = Tool.getInt(msgData, offset + TPDO + 6, 1);
          
                    }
                }
                
                else if(moduleState ==17 && selectedLD!=null){ //17逻辑盘 非全局
                	
                    int logicDrive = Tool.getInt(msgData, offset + TPDO + 8, 4);
                    if(ldId==logicDrive){  //调度任务属于当前选定的逻辑盘
          
                    
                        int state = Tool.getInt(msgData, offset + TPDO + 5, 1);  //逻辑盘节能状态
                        if (state ==2)  
                        {
                     
                                

                                    selectedLD.setPowerSavingSleepIdentifier(Tool.getInt(msgData, offset + 4, 4));
                                    selectedLD.setPowerSavingSleepTimeIndex(Tool.getInt(msgData, offset + TPDO + 6, 1));
                             
                        }
                        else if (state ==3)  
                        {
                                

                             
                                
                                selectedLD.setPowerSavingIdleIdentifier(Tool.getInt(msgData, offset + 4, 4));  
                                selectedLD.setPowerSavingIdleTimeIndex(Tool.getInt(msgData, offset + TPDO + 6, 1)); //idleTimeIndex

                        }
                
                    
                    }
                }
                 
                 
            }
            offset += length;
        }
        } 
         
         
       

        return retValue;
    }
    // 设置节能初始化
    public synchronized void initPowerSavingTaskParameter() throws AgentException,EIException {
        // getScheduledTaskSeqNumber
        byte msgCmdData[] = new byte[3 * 4];
        // Loads the power-saving settings for the global task and for every logical drive that
        // getLogicalDriveObject finds. Tasks for drives it doesn't find are skipped here;
        // clearInvalidPowerSavingScheduledTask deletes those one per call.
        byte msgData[] = new byte[0x10];
        Tool.setValue(msgCmdData, 0, 0, 4);
        Tool.setValue(msgCmdData, 0, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);
       
        byte msgCmd[] = cmd.getScheduledTask(0, msgCmdData);
        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        int seqNum = Tool.getInt(msgData, 8, 4);    //seqnum
        
        int count = Tool.getInt(msgData, 12, 4);    //count个数
   
        for (int countNeedGet = count; countNeedGet > 0; countNeedGet -= countNeedGet > 0x20 ? 0x20 : countNeedGet) {
            msgData = new byte[0x800];
              
            msgCmdData = new byte[3 * 4];
               
            Tool.setValue(msgCmdData, seqNum, 0, 4);    //seqnum
            if (countNeedGet > 0x20) {
                Tool.setValue(msgCmdData, 0x20, 4, 4);  //每一次获取的数量   item_count
            } else {
                Tool.setValue(msgCmdData, countNeedGet, 4, 4);  //最后一次获取的数量 item_count
            }
            Tool.setValue(msgCmdData, count - countNeedGet, 8, 4);  //pos
             
         

            msgCmd = cmd.getScheduledTask(0, msgCmdData);

            agent.ndPassThrough(msgCmd, msgData, deviceID);
            chkStatus(msgData);
    
            int offset = 4 * 5;

            for (int i = 0; i < (countNeedGet > 0x20 ? 0x20 : countNeedGet); i++) {
                int length = Tool.getInt(msgData, offset + 2, 1);    //RSLT的长度
                int TISL = Tool.getInt(msgData, offset + 4 * 5 + 2, 2);  //TISL
                int TISO = Tool.getInt(msgData, offset + 4 * 6, 2);      //TISO

                String scheduleType = new String(Tool.getByte(msgData, offset + TISO, TISL));

                if (scheduleType.equalsIgnoreCase("DrivePowerSave")) {
                    Tool.getInt(msgData, offset + 4 * 6 + 2, 2);
                    int TPDO = Tool.getInt(msgData, offset + 4 * 7, 2);

                    int moduleState = Tool.getInt(msgData, offset + TPDO + 7, 1);
                    // A global task updates the Device fields; a state 17 task updates the
                    // matching LogicalDrive.
                    if(moduleState ==18){ //17表示某个逻辑盘..18表示全局
                            
                    
                         
                        int state = Tool.getInt(msgData, offset + TPDO + 5, 1);
                        if (state ==2)  
                        {
                       
                               
                            powerSavingGlobalSleepIdentifier = Tool.getInt(msgData, offset + 4, 4);
                            powerSavingGlobalSleepTimeIndex = Tool.getInt(msgData, offset + TPDO + 6, 1);
                           
                      
                            
                        }else if (state ==3)  
                        {
                            
                                   
                            powerSavingGlobalIdleIdentifier = Tool.getInt(msgData, offset + 4, 4);
                            powerSavingGlobalIdleTimeIndex = Tool.getInt(msgData, offset + TPDO + 6, 1);
          
                        }
                     
                        
                
                    }else if(moduleState ==17){ //17逻辑盘 非全局
                        int logicDrive = Tool.getInt(msgData, offset + TPDO + 8, 4);
          
                        LogicalDrive selectedLD=getLogicalDriveObject(logicDrive);
                        if(selectedLD!=null){
                         
                            int state = Tool.getInt(msgData, offset + TPDO + 5, 1);  //逻辑盘节能状态
                            if (state ==2)  
                            {
                     
                                selectedLD.setPowerSavingSleepIdentifier(Tool.getInt(msgData, offset + 4, 4));
                                selectedLD.setPowerSavingSleepTimeIndex(Tool.getInt(msgData, offset + TPDO + 6, 1));
                            
                            }else if (state ==3)  
                            {
                             
                                selectedLD.setPowerSavingIdleIdentifier(Tool.getInt(msgData, offset + 4, 4));
                                selectedLD.setPowerSavingIdleTimeIndex(Tool.getInt(msgData, offset + TPDO + 6, 1)); //idleTimeIndex
                           
                            }
                        }
                    }
                }
                offset += length;
            }
            
        }
    }

    /**
     * seqNum comes from the caller, for example from getScheduledTaskSeqNumber or element 0 of
     * getScheduledTaskList; nothing here refreshes it.
     */
    public synchronized void setMediaScanSchedule(int seqNum, int id, boolean isExeOnCtlrInit, long startDate, int period,
        
        boolean isExeConcurrent, int priority, int idType, int[] argv) throws AgentException,EIException {
        byte msgCmdData[] = cmd.setMediaScanSchedule(priority, idType, isExeConcurrent, argv);
        byte msgData2[] = new byte[8];
        byte msgCmd[] =  cmd.setScheduledTask(seqNum, id, isExeOnCtlrInit, startDate, period, msgCmdData);
        agent.ndPassThrough(msgCmd, msgData2, deviceID);
        chkStatus(msgData2);
    }
    public synchronized void setPowerSaving(int id, int powerSavingModeIndex, int time, int idType, int[] argv) throws AgentException,EIException {
        

        byte msgCmdData[] = new byte[3 * 4];
        byte msgData[] = new byte[0x10];
        Tool.setValue(msgCmdData, 0, 0, 4);
        Tool.setValue(msgCmdData, 0, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);
       
        byte msgCmd[] = cmd.getScheduledTask(0, msgCmdData);
        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        // The sequence number is read right before the write. Because this method is synchronized,
        // no other call on this Device runs between that read and the write.
        int seqNum = Tool.getInt(msgData, 8, 4);
     

        byte msgCmdData2[] = cmd.setPowerSaving(powerSavingModeIndex, time, idType, argv);
        byte msgData2[] = new byte[8];
        byte msgCmd2[] =  cmd.setPowerSavingTask(seqNum, id, msgCmdData2);
        agent.ndPassThrough(msgCmd2, msgData2, deviceID);
        chkStatus(msgData2);
    }
    /**
     * Creates a logical volume from the drives in lds, reads back its details, and adds it to
     * dataManager before returning it.
     */
    public synchronized LogicalVolume createAndGetLogicalVolume347(ArrayList lds, int writePolicy, int assign, int raidLev, int index) throws AgentException,EIException {
        byte msgCmdData[] = new byte[2 * 4 + lds.size() * 4];

        byte msgData[] = new byte[3 * 4];
        Tool.setValue(msgCmdData, 0, 0, 4);
        // The drive count is written into a single byte.
        Tool.setValue(msgCmdData, lds.size(), 4, 1);
        // Without support351FW the RAID level byte is always 0 and raidLev is not sent.
        if(!support351FW){
        Tool.setValue(msgCmdData,  0 , 5, 1);
      
        }else{
            Tool.setValue(msgCmdData, raidLev, 5, 1);
        }
        // Write policy goes in bits 5-6 and assign in bit 7. For example, writePolicy 1 with
        // assign 1 gives 0x20 | 0x80 = 0xA0. A writePolicy of 4 or more would shift into bit 7 and
        // overlap assign.
        Tool.setValue(msgCmdData, writePolicy << 5 | assign << 7, 6, 1);
        Tool.setValue(msgCmdData, 0, 7, 1);

        for (int i = 0; i < lds.size(); i++) {
            LogicalDrive logicalDrive = (LogicalDrive) lds.get(i);
            // Drive IDs follow the 8-byte header at 4 bytes each, which is why the buffer is 8 + 4
            // * lds.size() bytes.
            Tool.setValue(msgCmdData, logicalDrive.getLogicalDriveID(), 8 + (i * 4), 4);
        }

        byte msgCmd[] = cmd.setLogicalVolume(msgCmdData);
        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        // The new volume's ID is in reply bytes 8-11 and is read into a long before being passed
        // to getLogicalVolume.
        long lvID = Tool.getLong(msgData, 8, 4);

        // 0x6c is a 108-byte buffer for the volume details.
        byte data[] = new byte[0x6c];
        getLogicalVolume(lvID, data);

        LogicalVolume lv = new LogicalVolume347(Tool.shiftByte(data, 8), this);
        dataManager.getEIObjects(13).add(lv);
        return lv;
    }

}
