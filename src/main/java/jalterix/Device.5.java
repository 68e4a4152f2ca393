package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.Slot;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.IscsiIQN;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.LogicalVolume;
import jalterix.data.LogicalVolume347;
import jalterix.data.LogicalVolume349;
import jalterix.data.PAGE21;
import jalterix.data.PeripheralDevice;
import jalterix.data.RemoteMediaExtent;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.view.model.ParseDef;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import tool.Tool;

/*
 *  Class Device use to manager a GuiData collection .
 *  it can parse raw data to show up GUI data structure .
 * */

public class Device implements Cloneable {

   public String modelName;
   public int[] numOfRow = {4,4,4};
   public int[] numOfCol = {4,4,4};
   public ParseDef[] modelDef;
   public int[] rotate_angel = new int[3];

   public ConcurrentHashMap SAFTEDevices  = new ConcurrentHashMap(new HashMap());     // key(int) = channel  value = Vector[SAFTEDevice,SAFTEDevice,...]
   public DataManager dataManager = new DataManager();
   public boolean support347FW = false;
   public boolean support349FW = false;
   public boolean support371FW = false;

   public Vector enclosure = new Vector();
   public SlotInfor[][][] idMap;

   /**
    * One cell of a view grid. chl is -1 when the channel is unknown. id is -1 when the cell is
    * empty or its slot could not be resolved. Only cells with id >= 0 are counted as slots.
    */
   public class SlotInfor {
      public int chl;
      public int id;
      public SlotInfor(int paramChl , int paramId) {
         chl = paramChl;
         id  = paramId;
      }
   }

   /**
    * Builds idMap with one tab per enclosure view. Tab 0 is the controller and tabs 1..n follow
    * the JBOD list in order, so idMap.length is always JBODs.size()+1.
    */
   public void setUpViewByModelName() {


      int numOfTab     = 3;
      int driveCount   = 0;
      int[] numOfRow   = {4,4,4};
      int[] numOfCol   = {4,4,4};

      ArrayList JBODs = dataManager.getEIObjects(DataManager.JBOD);
      numOfTab = JBODs.size()+1;

      numOfRow   = new int[numOfTab];
      numOfCol   = new int[numOfTab];
      idMap      = new SlotInfor[numOfTab][][];

      ParseDef[] modelDef  = new ParseDef[numOfTab];

      for (int i = 0 ; i <= JBODs.size() ; i++) {
         modelDef[i]  = new ParseDef(new HashMap(),"");

         if ( i == 0 ) {

            // Controller layout lookup order: the model name with spaces replaced by underscores,
            // then the board ID, then "defaultModel". Each getSets miss returns "not-defined".
            String modelName = getModelName().trim();
            String def = getSets(modelName.replaceAll(" ","_"));
            if (def.equals("not-defined")) {
               def = getModelDefByBoardID(getBoardID().trim());
            }
            if (def.equals("not-defined")) {
               def = getSets("defaultModel");
            }
            modelDef[i].parseCtlrDef(def);

            numOfRow[i] = modelDef[i].getNumOfRow();
            numOfCol[i] = modelDef[i].getNumOfCol();

            idMap[i]    = new SlotInfor[numOfRow[i]][numOfCol[i]];
            int[][] map = modelDef[i].getMap();

            // With 3 or fewer enclosure entries there is no slot list, so each cell holds the map
            // value as a SCSI ID with an unknown channel.
            if ( enclosure.size() <= 3  ) {
               if (map == null) {
               } else {

                  for (int j = 0 ; j < map.length; j++) {
                     for (int jj = 0 ; jj < map[j].length; jj++) {
                        idMap[i][j][jj] = new SlotInfor(-1,map[j][jj]);
                     }
                  }
               }

            } else {

               // Enclosure entry 3 is the controller's slot list. Map values are indexes into it,
               // not SCSI IDs.
               ArrayList slots = (ArrayList) enclosure.get(3);

               if (map == null) {
               } else {

                  for (int j = 0 ; j < map.length; j++) {
                     for (int jj = 0 ; jj < map[j].length; jj++) {
                           try {
                              Slot slot = (Slot)slots.get(map[j][jj]);
                              idMap[i][j][jj] = new SlotInfor(slot.channelNum,slot.deviceID);
                           } catch (Exception e) {
                              idMap[i][j][jj] = new SlotInfor(-1,-1);
                           }
                     }
                  }
               }

            }

         } else {
            // Each JBOD entry is a Vector whose element 2 is the model name and element 3 is its
            // slot list.
            String modelName = ((Vector)JBODs.get(i-1)).get(2).toString().trim();
            // JBOD layouts are keyed "JBOD-" plus the model name with spaces replaced by
            // underscores, falling back to "defaultJbod".
            String def = getSets("JBOD-" + modelName.replaceAll(" ","_"));
            if (def.equals("not-defined")) {
               def = getSets("defaultJbod");
            }
            modelDef[i].parseJBODDef(def);

            numOfRow[i] = modelDef[i].getNumOfRow();
            numOfCol[i] = modelDef[i].getNumOfCol();

            int[][] map = modelDef[i].getMap();
            idMap[i]    = new SlotInfor[numOfRow[i]][numOfCol[i]];

            ArrayList slots = (ArrayList) ((Vector)JBODs.get(i-1)).get(3);

            for (int j = 0; j < map.length; j++) {
               for (int jj = 0 ; jj < map[j].length; jj++) {
                  try {
                     Slot slot = (Slot)slots.get(map[j][jj]);
                     idMap[i][j][jj] = new SlotInfor(slot.channelNum,slot.deviceID);
                  } catch (Exception ex) {
                     idMap[i][j][jj] = new SlotInfor(-1,-1);
                  }
               }
            }
         }

         driveCount = driveCount + (numOfRow[i] * numOfCol[i]);
      }
   }

   /**
    * Returns a 1-based slot number counted across all tabs, or 0 when no cell matches. Requires
    * setUpViewByModelName to have filled idMap.
    */
   public int getSlotByScsiID(int chl , int scsiid) {
      int slot = 0;

      // First pass: count the occupied cells (id >= 0) in each tab. These counts become the
      // offsets of the later tabs.
      int[] total = new int[idMap.length];
      for (int i = 0 ; i < idMap.length; i++) {
         int count = 0;
         for (int j = 0 ; j < idMap[i].length; j++) {
            for (int k = 0 ; k < idMap[i][j].length; k++) {
               if ( (idMap[i][j][k].id >= 0)) {
                  count++;
               }
            }
         }

         total[i] = count;
      }

      // Tabs are searched from the last JBOD back to the controller, so a JBOD cell wins when the
      // same ID appears in several tabs.
      for (int i = idMap.length-1 ; i >= 0 ; i--) {
         int count = 0;
         for (int j = 0 ; j < idMap[i].length; j++) {
            for (int k = 0 ; k < idMap[i][j].length; k++) {

               boolean found = false;
               // The channel is compared only when both the caller and the cell know it. If either
               // is -1, the ID alone decides the match.
               if ( chl != -1 && idMap[i][j][k].chl != -1 ) {
                  if ((idMap[i][j][k].chl == chl) && ( idMap[i][j][k].id == scsiid )) {
                     found = true;
                  }
               } else {
                  if ( idMap[i][j][k].id == scsiid ) {
                     found = true;
                  }
               }

               // count is raised before the match is checked, so the found cell's own position is
               // included. Example: tab 0 holds 12 occupied cells and the match is the 3rd
               // occupied cell of tab 1, giving 12 + 3 = 15.
               if ( (idMap[i][j][k].id >= 0)) {
                  count++;
               }

               if (found) {
                  for (int c = 0 ; c < i ; c++)
                    slot = slot + total[c];
                  slot = slot + count;

                  return slot;
               }
            }
         }
      }

      return slot;
   }

   /**
    * Same matching as getSlotByScsiID, but the result is the 1-based position within the matching
    * tab only, with no offset for earlier tabs. Returns 0 when nothing matches.
    */
   public int getSlotByScsiIDNoCumu(int chl , int scsiid) {
      int slot = 0;

      int[] total = new int[idMap.length];
      for (int i = idMap.length-1 ; i >= 0 ; i--) {
         int count = 0;
         for (int j = 0 ; j < idMap[i].length; j++) {
            for (int k = 0 ; k < idMap[i][j].length; k++) {

               boolean found = false;
               if ( chl != -1 && idMap[i][j][k].chl != -1 ) {
                  if ((idMap[i][j][k].chl == chl) && ( idMap[i][j][k].id == scsiid )) {
                     found = true;
                  }
               } else {
                  if ( idMap[i][j][k].id == scsiid ) {
                     found = true;
                  }
               }

               if( (idMap[i][j][k].id >= 0)) {
                  count++;
               }

               if(found) {

                  slot = count;

                  return slot;
               }
            }
         }
      }

      return slot;
   }

   public synchronized void initAllDisks() throws
                                           AgentException,
                                           EIException {

      // The JBOD and enclosure lists must be built before they are read here and before the view
      // grid is laid out.
      setJBODAndEnclosure();

      ArrayList JBODs = dataManager.getEIObjects(DataManager.JBOD);
      // One rotation entry per tab: the controller plus each JBOD.
      rotate_angel = new int[JBODs.size()+1];
      setUpViewByModelName();

      ArrayList disks         = new ArrayList();
      // Maps a logical channel number to its alternate logical channel. Only channels with an
      // alternate (>= 0) are entered.
      HashMap altChlMap       = new HashMap();

      ArrayList channels = dataManager.getEIObjects(10);
      if (channels != null) {
         for (int i = 0 ; i < (channels.size()) ; i++) {
            Channel chl = (Channel)channels.get(i);
            if (chl.getAltLogicalChannelNumber() >= 0) {
               altChlMap.put(new Integer(chl.getLogicalChannelNumber()),new Integer(chl.getAltLogicalChannelNumber()));
            }
         }
      }

      int[][] list = getSCSIDriveDeviceList(255,255,0);

      if (isSupportBatchEICmd()) {

         byte[][] batchEIResult =  getSCSIDriveDevice_batch(list);

         for (int i = 0 ; i < batchEIResult.length ; i++) {

            EIObject dsk = new Disk(Tool.shiftByte(batchEIResult[i],8),this);

            // For a disk on a channel that has an alternate, record the physical number of the
            // alternate channel, but only if that channel is in DRIVE mode.
            Iterator altCh = altChlMap.keySet().iterator();
            while (altCh.hasNext()) {
               Integer altLogiCh = (Integer)altCh.next();
               if (((Disk)dsk).getLogicalChannelNumber() == altLogiCh.intValue()) {
                  for (int j = 0 ; j < channels.size() ; j++) {
                     Channel chl = (Channel)channels.get(j);
                     if ((chl.getLogicalChannelNumber() == ((Integer)altChlMap.get(altLogiCh)).intValue()) && (chl.getChannelMode() == chl.DRIVE)) {
                        ((Disk)dsk).setAltPhyChannelNum(chl.getPhysicalChannelNumber());
                     }
                  }
               }
            }

            disks.add(dsk);
         }
      } else {

         long totalcost = 0L;
         // One buffer is shared by every device read in this loop. A device whose read throws
         // EIException is skipped and produces no Disk.
         byte[] data = new byte[0x98];
         for (int i = 0 ; i < list.length ; i++ ) {
            try {

            long time1 = System.currentTimeMillis() ;
            getSCSIDriveDevice(list[i][0],list[i][1],list[i][2],data);
            long time2 = System.currentTimeMillis() ;
            totalcost += (time2 - time1);

            } catch (EIException e) {
               continue;
            }

            EIObject dsk = new Disk(Tool.shiftByte(data,8),this);

            Iterator altCh = altChlMap.keySet().iterator();
            while (altCh.hasNext()) {
               Integer altLogiCh = (Integer)altCh.next();
               if (((Disk)dsk).getLogicalChannelNumber() == altLogiCh.intValue()) {
                  for (int j = 0 ; j < channels.size() ; j++) {
                     Channel chl = (Channel)channels.get(j);
                     if ((chl.getLogicalChannelNumber() == ((Integer)altChlMap.get(altLogiCh)).intValue()) && (chl.getChannelMode() == chl.DRIVE)) {
                        ((Disk)dsk).setAltPhyChannelNum(chl.getPhysicalChannelNumber());
                     }
                  }
               }
            }

            disks.add(dsk);

         }
      
      }

      // Slot assignment in setUpSlotOfEnclosure runs after the disk list is stored.
      dataManager.addData(11,disks);

      setUpSlotOfEnclosure();

   }

   public synchronized void initRemoteMediaExtents() throws
                                                            AgentException,
                                                            EIException {

      // Remote media extents are read only on 371 firmware. Otherwise list 41 is left untouched.
      if (!support371FW()) return;

      ArrayList mediaExtents = new ArrayList();
      int[][] list           = getSCSIDriveDeviceList(255,63,0);

      byte[] data = new byte[0x98];
      for (int i = 0 ; i < list.length ; i++ ) {
         try {
            getSCSIDriveDevice(false,list[i][0],list[i][1],list[i][2],data);
         } catch (EIException e) {
            continue;
         }

         EIObject me = new RemoteMediaExtent(Tool.shiftByte(data,8),this);
         mediaExtents.add(me);
      }

      dataManager.addData(41,mediaExtents);

   }

   /**
    * Refreshes the deleted-LD member list (16) for one deleted LD. Disks already tied to ldId are
    * removed, then the current members are added again.
    */
   public synchronized void initDeletedLdMember(int ldId) {

      if (!supportLGHostOnlining())
         return;

      List memDisks = dataManager.getEIObjects(16);
      LogicalDrive delLd = getDeletedLDObject(ldId);

      if (delLd != null) {

        Iterator i = memDisks.iterator();
        while (i.hasNext()) {
          Disk drv = (Disk)i.next();
          Iterator j = drv.deleteLDs.values().iterator();
          while (j.hasNext()) {
            LogicalDrive realLd = (LogicalDrive)j.next();
            if (realLd.getId() == ldId) {
              i.remove();
              // Once the disk is removed, its other deleted LDs need not be checked.
              break;
            }
          }
        }

        // Any exception, such as a member with no matching Disk, stops adding the remaining
        // members. Members already added stay in the list.
        try {
          int[][] dd = getSCSIDriveDeviceList(255,0,delLd.getId());
          for (int j = 0; j < dd.length; j++) {

            Disk drv = getDiskObject(dd[j][0],dd[j][1]);

            drv.deleteLDs.put(new Integer(delLd.getId()),delLd);
            memDisks.add(drv);
          }
        }catch (Exception e) {
          e.printStackTrace();
        }

      }

   }

   /**
    * Returns a map from disk slot number to column 3 of the member list entry. Members with no
    * Disk are skipped, and on an exception the map holds whatever was collected before it.
    */
   public synchronized HashMap getLdMember(int ldId) {
      HashMap retDisks = new HashMap();

      try {
          int[][] dd = getSCSIDriveDeviceList(255,0,ldId);
          for (int i = 0; i < dd.length; i++) {
            Disk disk = getDiskObject( dd[i][0],dd[i][1]);
            if( disk != null) {
                 retDisks.put(new Integer(disk.getSlotNumber()), new Integer(dd[i][3]));   
            }
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      return retDisks;
      
   }
   
   public synchronized void initDeletedLdMember() {

      if (!supportLGHostOnlining())
          return;

      // The existing member list is emptied first, so a rebuild never keeps entries for LDs that
      // no longer exist.
      dataManager.getEIObjects(16).clear();

      ArrayList delLds = dataManager.getEIObjects(15);
      ArrayList member = new ArrayList();

      if (delLds != null) {

          Iterator i = delLds.iterator();

          while (i.hasNext()) {

            LogicalDrive ld = (LogicalDrive)i.next();

            try {

              int[][] dd = getSCSIDriveDeviceList(255,0,ld.getId());

              for (int j = 0; j < dd.length; j++) {

                Disk drv = getDiskObject(dd[j][0],dd[j][1]);

                drv.deleteLDs.put(new Integer(ld.getId()),ld);

                // The member entry is a new Disk built from a copy of the source. Byte 16 is
                // rewritten per LD without changing the live disk's data. The live disk still gets
                // the LD in its deleteLDs.
                byte[] src = (byte[]) drv.source.clone();
                Tool.setValue(src,dd[j][3],16,1);

                Disk tmp = new Disk(src,this);

                member.add(tmp);
              }

            } catch (Exception e) {
              e.printStackTrace();
            }

          }
      }

      dataManager.addData(16, member);

   }

   public synchronized byte[] initNetworkProtocal(int protocalIdx) throws
                                                             AgentException,
                                                             EIException {


      byte[] outputData = new byte[0x100];
      byte[] inBlock    = new byte[4];
      inBlock[0]        = (byte)protocalIdx;

      Tool.setValue(inBlock,0,1,3);

      getControllerConfiguration(2,4,inBlock,outputData);

      return Tool.shiftByte(outputData,12);
   }

   public synchronized Disk getAndSetNewDisk(int logicalChlNum,
                                             int scsiid,
                                             int lun) throws
                                                                AgentException,
                                                                EIException {
      byte[] data = new byte[132];
      Disk dsk;
      
      getSCSIDriveDevice(logicalChlNum,scsiid,lun,data);

      dsk = new Disk(Tool.shiftByte(data,8),this);
      dataManager.getEIObjects(11).add(dsk);

      return dsk;
   }

   public synchronized LogicalDrive getAndSetNewLogicalDrive(int logicalID) throws
                                                                                  AgentException,
                                                                                  EIException {
      byte[] data = new byte[256];
      LogicalDrive ld;

      // Choose the reply layout for the firmware: the 347 read and parser when support347FW is
      // set, otherwise the 342 pair.
      if (support347FW) {
        getLogicalDrive347(logicalID,data);
        ld = new LogicalDrive347(Tool.shiftByte(data,8),this);
      } else {
        getLogicalDrive342(logicalID,data);
        ld = new LogicalDrive342(Tool.shiftByte(data,8),this);
      }

      dataManager.getEIObjects(12).add(ld);

      return ld;
   }

   public synchronized LogicalVolume getAndSetNewLogicalVolume(int logicalID) throws
                                                                                  AgentException,
                                                                                  EIException {
      byte[] data = null;
      LogicalVolume lv;

      if (!support349FW) {
         data = new byte[256];
         getLogicalVolume(logicalID,data);
         lv = new LogicalVolume347(Tool.shiftByte(data,8),this);
      } else {

        // On 349 firmware a volume is fetched with the logical-drive read. The high bit of byte 3
        // marks a volume, so without it the entry is rejected before it is added to list 13.
        data = new byte[256];
        getLogicalDrive347(logicalID,data);
        lv = new LogicalVolume349(Tool.shiftByte(data,8),this);

        if ((Tool.getInt(lv.source,3,1) & 0x80) != 0x80 ) {
          throw new EIException(0x62,"Get Logical Volume 349, the return entry is LD !");
        }
      }

      dataManager.getEIObjects(13).add(lv);

      return lv;
   }

   public synchronized void refreshAllSAFTEDevices() {

      Iterator i = SAFTEDevices.values().iterator();
      while (i.hasNext()) {
        List devs = (List)i.next();
        Iterator j = devs.iterator();
        while (j.hasNext()) {
          SAFTEDevice sde = (SAFTEDevice)j.next();

          // A new buffer for each device, because rawData keeps this array. Sharing one buffer
          // would make every device see the last reply.
          byte[] data = new byte[512];

          try {

            // rawData must be set before parseFields. A failure on one device is logged and the
            // others are still refreshed.
            getDeviceConfiguration(sde.descriptor,data);

            sde.rawData = data;
            sde.parseFields();
            getDeviceStatus(sde);

          } catch (Exception e) {

            Tool.printDebugMsg("refreshAllSAFTEDevices exception:" + e);
          }

        }

      }

   }

   public synchronized EIObject refreshEIObjectData(EIObject old) throws
                                                                         AgentException,
                                                                         EIException {


      EIObject newOne = null;
      // Each dataIndex maps to its configuration page/subpage or to a typed update. Indexes 12/15
      // are both logical drives and 13/28 both logical volumes. Most updates refresh the given
      // object in place.
      switch (old.dataIndex) {
         case 1 :
            newOne = updatePageData(old,0x00,0x00);
            break;
         case 2 :
            newOne = updatePageData(old,0x01,0x08);
            break;
         case 3 :
            newOne = updatePageData(old,0x02,0x01);
            break;
         case 17 :
            newOne = updatePageData(old,0x02,0x04);
            break;
         case 4 :
            newOne = updatePageData(old,0x03,0x01);
            break;
         case 5 :
            newOne = updatePageData(old,0x04,0x01);
            break;
         case 6 :
            newOne = updatePageData(old,0x05,0x01);
            break;
         case 7 :
            newOne = updatePageData(old,0x05,0x02);
            break;
         case 8 :
            newOne = updatePageData(old,0x06,0x01);
            break;
         case 9 :
            newOne = updatePageData(old,0x06,0x02);
            break;
         case 11 :
            newOne = updateDiskData((Disk)old);
            break;
         case 12 :
            newOne = updateLogicalDriveData((LogicalDrive)old);
            break;
         case 15 :
            newOne = updateLogicalDriveData((LogicalDrive)old);
            break;
         case 13 :
            newOne = updateLogicalVolumeData((LogicalVolume)old);
            break;
         case 28 :
            newOne = updateLogicalVolumeData((LogicalVolume)old);
            break;
         case 14 :
            newOne = updatePeripheralDeviceData((PeripheralDevice)old);
            break;
         case 10 :
            newOne = updateChannelData((Channel)old);
            break;
         case 19 :
            newOne = updatePageData(old,0x06,0x09);
            break;
         case 410 :
            newOne = updateIscsiIQN((IscsiIQN)old);
            break;
         case 306 :
            newOne = updateSMS((SMS)old);
            break;
         case 302 :
            newOne = updateBAS((BAS)old);
            break;
         case 303 :
            newOne = updateBAT((BAT)old);
            break;
         case 300 :
            newOne = updateSAS((SAS)old);
            break;
         case 301 :
            newOne = updateSASMediaExtent((SASMediaExtent)old);
            break;
         case 307 :
           newOne = updateSMP((SMP)old);
            break;
        
        // Unknown indexes return null, and the caller gets no refreshed object.
        default:
         ;
      }

      return newOne;

   }

   private synchronized EIObject updatePageData(EIObject old,
                                                int page,
                                                int subpage) throws
                                                                     AgentException,
                                                                     EIException {
      // The reply buffer is the page size plus 12. The same 12 is passed to shiftByte below.
      byte[] data = new byte[getPageSize(page,subpage)+12];

      // Page 2 subpage 1 is read twice, with selector 0 and then 1. The object must be a PAGE21 so
      // the second reply can go into source2.
      if (page == 0x02 && subpage == 0x01) {

         for (int c = 0 ; c < 2 ; c++) {
            byte[] inBlock = new byte[4];
            inBlock[0]     = (byte)c;
            getControllerConfiguration(page,subpage,inBlock,data);

            if ( c == 0 ) {
               ((PAGE21)old).source = Tool.shiftByte(data,12);
            } else {
               ((PAGE21)old).setSource2(Tool.shiftByte(data,12));
            }
         }

         return old;

      }

      getControllerConfiguration(page,subpage,data);
      old.source = Tool.shiftByte(data,12);

      return old;
   }

   /**
    * Re-reads the disk in place by channel, ID and LUN. With LG host onlining, it also rebuilds
    * the disk's deleted-LD links.
    */
   private synchronized Disk updateDiskData(Disk olddisk) throws
                                                                 AgentException,
                                                                 EIException {
      byte[] data = new byte[0x98];
      getSCSIDriveDevice(olddisk.getLogicalChannelNumber(),
                         olddisk.getScsiID(),
                         olddisk.getScsiLun(),
                         data);

     olddisk.source = Tool.shiftByte(data,8);

     if (supportLGHostOnlining()) {

       olddisk.deleteLDs.clear();

       ArrayList delLDs = dataManager.getEIObjects(15);
       ArrayList delLdMems = dataManager.getEIObjects(16);
       // The disk is taken out of the member list and re-added once for each deleted LD that has a
       // member in the same slot. A disk in two deleted LDs therefore appears twice.
       if (delLdMems.contains(olddisk))
          delLdMems.remove(olddisk);

       Iterator i = delLDs.iterator();
       while (i.hasNext()) {   // Start find needed disk

         LogicalDrive ld = (LogicalDrive)i.next();

         try {
           int[][] dd = getSCSIDriveDeviceList(255,0,ld.getId());
           for (int j = 0; j < dd.length; j++) {
              Disk drv = getDiskObject(dd[j][0],dd[j][1]);
              // Membership is matched by slot number, not by channel and ID.
              if (drv.getSlotNumber() == olddisk.getSlotNumber()) {
                olddisk.deleteLDs.put(new Integer(ld.getId()),ld);
                delLdMems.add(olddisk);
              }
           }
         }catch (Exception e) {
           e.printStackTrace();
         }

       }
     }

      return  olddisk;
   }

}
