package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.Slot;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.PAGE00;
import jalterix.data.PAGE110;
import jalterix.data.PAGE18;
import jalterix.data.PAGE19;
import jalterix.data.PAGE21;
import jalterix.data.PAGE24;
import jalterix.data.PAGE31;
import jalterix.data.PAGE41;
import jalterix.data.PAGE51;
import jalterix.data.PAGE52;
import jalterix.data.PAGE61;
import jalterix.data.PAGE62;
import jalterix.data.PAGE69;
import jalterix.data.PeripheralDevice;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * A device holds its id, its SAFTE units each mapped to a list of SAFTE devices, and a data
 * manager. Lookups return null or -1 when nothing matches.
 */
public class Device implements Cloneable{

    public int deviceID;
    /**
     * The casts in this class expect SAFTEUnit keys and CopyOnWriteArrayList values holding
     * SAFTEDevice elements.
     */
    public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap(new HashMap());    
    public DataManager dataManager = new DataManager();
        
    public boolean assignByControllerSlot = false;

    public String getCPUType() {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
        return p00.getCPUType();
    }

    public int getMemoryType() {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
        return p00.getMemoryType();
    }

    /**
     * Each page getter casts whatever the data manager holds under its key. An object of another
     * type there throws ClassCastException.
     */
    public PAGE00 getPage00() {
        return (PAGE00) dataManager.getEIObject(1);
    }

    public PAGE18 getPage18() {
        return (PAGE18) dataManager.getEIObject(2);
    }

    public PAGE19 getPage19() {
        return (PAGE19) dataManager.getEIObject(18);
    }

    public PAGE110 getPage110() {
        return (PAGE110) dataManager.getEIObject(220);
    }

    public PAGE21 getPage21() {
        return (PAGE21) dataManager.getEIObject(3);
    }

    public PAGE24 getPage24() {
        return (PAGE24) dataManager.getEIObject(17);
    }

    public PAGE31 getPage31() {
        return (PAGE31) dataManager.getEIObject(4);
    }

    public PAGE41 getPage41() {
        return (PAGE41) dataManager.getEIObject(5);
    }

    public PAGE51 getPage51() {
        return (PAGE51) dataManager.getEIObject(6);
    }

    public PAGE52 getPage52() {
        return (PAGE52) dataManager.getEIObject(7);
    }

    public PAGE61 getPage61() {
        return (PAGE61) dataManager.getEIObject(8);
    }

    public PAGE62 getPage62() {
        return (PAGE62) dataManager.getEIObject(9);
    }

    public PAGE69 getPage69() {
        return (PAGE69) dataManager.getEIObject(19);
    }

    public Channel[] getNetworkChannel() {
        Vector chs = new Vector();
        Channel ch[] = null;
        Iterator i;
        // new ArrayList copies the element references, so the loop runs over a snapshot of the
        // data manager's collection. The other lookups in this class copy the same way.
        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();
            // 513 masks bits 0 and 9 of the mode. A network channel is dropped only when bit 0 is
            // set and bit 9 is clear. For example, mode 1 gives 1 and is dropped, mode 513 gives
            // 513 and is kept, and mode 0 is kept.
            if (tt.getChannelType() == Channel.Network
                    && (tt.getChannelMode() & 513) != 1) {
                chs.addElement(tt);
            }
        }

        ch = new Channel[chs.size()];
        chs.toArray(ch);

        return ch;
    }

    public Channel[] getDriveChannel() {
        Vector chs = new Vector();
        Channel ch[] = null;
        Iterator i;

        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();
            // Only bit 0 of the mode takes part, so other mode bits never affect whether a channel
            // counts as a drive channel.
            if ((tt.getChannelMode() & 1) == Channel.DRIVE) {
                chs.addElement(tt);
            }
        }

        ch = new Channel[chs.size()];
        chs.toArray(ch);

        return ch;
    }

    public Channel[] getHostChannel() {
        Vector chs = new Vector();
        Channel ch[] = null;
        Iterator i;

        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();
            // Host selection uses the drive/host mode, not bit 0 of the channel mode used by
            // getDriveChannel.
            if (tt.getDriveHostMode() == Channel.HOST) {
                chs.addElement(tt);
            }
        }

        ch = new Channel[chs.size()];
        chs.toArray(ch);

        return ch;
    }

    /**
     * get the specified SAFTE Device by SAFTE unit type, device type and index,
     * with pri set to true.
     * <br> If the index parameter is -1, a device with any index matches.
     *
     * @param unitType unit type
     * @param type SAFTE device type
     * @param index HDD index
     *
     * @return The SAFTE Device defined by the three parameters, or null
     */
    public SAFTEDevice getSAFTEDevice(int unitType, int type, int index) {
        return getSAFTEDevice(unitType, type, index, true);
    }

    /**
     * get the specified SAFTE Device by SAFTE unit type, device type, index and pri.
     * <br> pri true matches devices whose unit has bit 1 of its controller state clear,
     * pri false those whose unit has it set.
     * <br> If the index parameter is -1, a device with any index matches.
     *
     * @param unitType unit type
     * @param type SAFTE device type
     * @param index HDD index
     * @param pri controller state selector
     *
     * @return The first SAFTE Device defined by the parameters, or null
     */
    public SAFTEDevice getSAFTEDevice(int unitType, int type, int index, boolean pri) {
        SAFTEDevice dev = null;
        // Unlike the per-unit methods, this iterates the live map's keys without copying. The
        // "first" device therefore follows the map's key order.
        Iterator units = SAFTEDevices.keySet().iterator();
        while (units.hasNext()) {
            SAFTEUnit unit = (SAFTEUnit) units.next();
            if (unit.typeCode == unitType) {
                Iterator devs = ((CopyOnWriteArrayList) SAFTEDevices.get(unit)).iterator();
                while (devs.hasNext()) {
                    SAFTEDevice temp = (SAFTEDevice) devs.next();
                    if (index == -1){
                        // The shift binds tighter than the mask, so this tests bit 1 of the unit's
                        // controller state. With pri true, only units with that bit clear match;
                        // with pri false, only units with it set match. For example, a state of 2
                        // matches pri false, and a state of 5 matches pri true.
                        if (temp.typeCode == type && ((temp.safteUnit.controllerState >> 1 & 1) == 1) == (!pri) ) {
                            dev = temp;
                            return dev;
                        }                         
                    }
                    else {
                        if (temp.typeCode == type && temp.index == index && ((temp.safteUnit.controllerState >> 1 & 1) == 1) == (!pri)) {
                            dev = temp;
                            return dev;
                        }
                    }
                }
            }
        }
        return dev;
    }

    public String getRedundantStatusString() {
        return ((PeripheralDevice) dataManager.getEIObject(14)).getRedundantStatusString();
    }

    public int getRedundantStatus() {
        return ((PeripheralDevice) dataManager.getEIObject(14)).getRedundantStatus();
    }

    public PeripheralDevice getPeripheralDeviceStatus() {
        return (PeripheralDevice) dataManager.getEIObject(14);
    }

    public int getControllerSlot() {
        return ((PeripheralDevice) dataManager.getEIObject(14)).getControllerSlot();
    }

    public void initReassignControllerSlot() throws AgentException {
        // The flag becomes true only when the call returns exactly 1. If it throws AgentException,
        // the flag keeps its previous value.
        assignByControllerSlot = this.getAgent().misInfor(1, 0, deviceID) == 1;
    }

    public int getRedundantCfg() {
        PAGE51 p51 = (PAGE51) dataManager.getEIObject(6);
        return p51.getRControllerConfig();
    }

    public int transferLogicalChannelToPhysical(int logicalID, int driveOrhostMode) {
        Channel chl;
        int rc = -1;

        // -1 means no non-network channel with that logical id and mode bit, and no network
        // fallback either.
        if ((chl = getChannelObject(logicalID, driveOrhostMode)) != null) {
            rc = chl.getPhysicalChannelNumber();
        }

        return rc;
    }

    public int transferPhysicalChannelToLogical(int physicalID) {
        int rc = -1;
        Iterator i;

        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();
            // The first channel with this physical number wins. -1 is returned when none has it.
            if (tt.getPhysicalChannelNumber() == physicalID) {
                rc = tt.getLogicalChannelNumber();
                break;
            }
        }

        return rc;
    }

    public int transferLogicalChannelToPhysical(int logicalID) {
        int rc = -1;
        Iterator i;

        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();
            // The first channel with this logical number wins, whatever its type or mode. -1 is
            // returned when none matches.
            if (tt.getLogicalChannelNumber() == logicalID) {
                rc = tt.getPhysicalChannelNumber();
                break;
            }
        }

        return rc;
    }

    public Channel getChannelObject(int logicalID, int driveOrhostMode) {
        Iterator i;
        Channel chl = null;

        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();

            // Network channels are skipped here, so they can be reached only through the fallback
            // below.
            if (tt.getLogicalChannelNumber() == logicalID
                    && tt.getChannelType() != Channel.Network
                    && (tt.getChannelMode() & 1) == driveOrhostMode) {
                chl = tt;
                break;
            }
        }

        // fall back to a network channel with a valid logical number
        if (chl == null && driveOrhostMode == 1) {
            // This fallback ignores logicalID. It returns the first network channel whose logical
            // number is not 255 and whose mode bit 0 is set.
            for (i = chls.iterator(); i.hasNext();) {
                tt = (Channel) i.next();
                if (tt.getLogicalChannelNumber() != 255
                        && tt.getChannelType() == Channel.Network
                        && (tt.getChannelMode() & 1) == driveOrhostMode) {
                    chl = tt;
                    break;
                }
            }
        }

        return chl;
    }

    public Channel getChannelObject(int physicalID) {
        Iterator i;

        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();
            if (tt.getPhysicalChannelNumber() == physicalID) {
                return tt;
            }
        }

        return null;
    }

    public int getDiskSlotNum(int logicalChlID, int scsiID) {
        int rc = -1;
        Disk dsk = getDiskObject(logicalChlID, scsiID);

        // -1 is returned when no disk sits at that logical channel and SCSI id.
        if (dsk != null) {
            rc = dsk.getSlotNumber();
        }

        return rc;
    }

    public LogicalVolume getLVObject(int ID) {
        LogicalVolume rc = null;
        Iterator i;

        ArrayList LVs = new ArrayList(dataManager.getEIObjects(13));
        LogicalVolume lv;

        for (i = LVs.iterator(); i.hasNext();) {
            lv = (LogicalVolume) i.next();
            if (lv.getId() == ID) {
                rc = lv;
                break;
            }
        }

        return rc;
    }

    public LogicalDrive getLDObject(int ID) {
        LogicalDrive rc = null;
        Iterator i;

        ArrayList LDs = new ArrayList(dataManager.getEIObjects(12));
        LogicalDrive ld;

        for (i = LDs.iterator(); i.hasNext();) {
            ld = (LogicalDrive) i.next();
            if (ld.getLogicalDriveID() == ID) {
                rc = ld;
                break;
            }
        }

        return rc;
    }

    public LogicalDrive getDeletedLDObject(int ID) {
        LogicalDrive rc = null;
        Iterator i;

        ArrayList delLDs = new ArrayList(dataManager.getEIObjects(15));
        LogicalDrive delld;

        for (i = delLDs.iterator(); i.hasNext();) {
            delld = (LogicalDrive) i.next();
            if (delld.getLogicalDriveID() == ID) {
                rc = delld;
                break;
            }
        }

        return rc;
    }

    public int getSmallestChNumByGroupId(int iscsiID) {
        // 29 is both the starting bound and the result when no host channel belongs to the group.
        // Only physical numbers below 29 can replace it.
        int small = 29;
        Iterator i;
        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel ch;

        for (i = chls.iterator(); i.hasNext();) {
            ch = (Channel) i.next();
            if (ch.isHost() && ch.getIscsiGroupIdx() == iscsiID && ch.getPhysicalChannelNumber() < small) {
                small = ch.getPhysicalChannelNumber();
            }
        }

        return small;
    }

    public Disk getDiskObject(int logicalChlID, int scsiID) {
        Disk rc = null;
        Iterator i;

        ArrayList disks = new ArrayList(dataManager.getEIObjects(11));
        Disk dsk;

        for (i = disks.iterator(); i.hasNext();) {
            dsk = (Disk) i.next();
            if (dsk.getLogicalChannelNumber() == logicalChlID && dsk.getScsiID() == scsiID) {
                rc = dsk;
                break;
            }
        }

        return rc;
    }

    public ArrayList getChsByGroupId(int groupIdx) {
        ArrayList rc = new ArrayList();
        Iterator i;
        ArrayList chs = new ArrayList(dataManager.getEIObjects(10));
        Channel ch;

        for (i = chs.iterator(); i.hasNext();) {
            ch = (Channel) i.next();
            // When iSCSI groups are unsupported, nothing is added and an empty list is returned.
            // The type is masked to its low six bits, so the top two bits of the channel type do
            // not affect the match.
            if (this.supportIscsiGroup() && (ch.getChannelType() & 0x3f) == Channel.iSCSI && ch.getIscsiGroupIdx() == groupIdx) {
                rc.add(ch);
            }
        }

        return rc;
    }

    public Disk getDelDriveBySlot(int slotNum) {
        Disk dsk;
        Iterator i;
        Disk ret = null;
        ArrayList delDisks = new ArrayList(dataManager.getEIObjects(16));

        for (i = delDisks.iterator(); i.hasNext();) {
            dsk = (Disk) i.next();
            if (dsk.getSlotNumber() == slotNum) {
                ret = dsk;
                break;
            }
        }

        return ret;
    }

    public Disk getDriveBySlot(int slotNum) {
        Disk dsk;
        Iterator i;
        Disk ret = null;
        ArrayList disks = new ArrayList(dataManager.getEIObjects(11));

        for (i = disks.iterator(); i.hasNext();) {
            dsk = (Disk) i.next();
            if (dsk.getSlotNumber() == slotNum) {
                ret = dsk;
                break;
            }
        }

        return ret;
    }

    public LogicalDrive getLogicalDriveBySlotInfo(Slot slot) {
        // Only slots with type code 17 can map to a logical drive. Any other slot yields null.
        if (slot.typeCode != 17) return null;
        ArrayList lds = new ArrayList(dataManager.getEIObjects(12));
        for (int d = 0 ; d < lds.size() ; d++) {
            LogicalDrive ld = (LogicalDrive) lds.get(d);
            // The first logical drive that contains the slot's channel and device id wins.
            if (ld.containsDisk(slot.channelNum, slot.deviceID)) {
                return ld;
            }
        }
        return null;
    }

    public Disk getDriveBySlotInfo(Slot slot) {
        if (slot.typeCode != 17) return null;
        ArrayList disks = new ArrayList(dataManager.getEIObjects(11));
        for (int d = 0 ; d < disks.size() ; d++) {
            Disk disk = (Disk) disks.get(d);
            // A disk matches on either its physical or its alternate physical channel, provided
            // the SCSI id also matches.
            if ((slot.channelNum == disk.getPhysicalChannelNumber() ||  slot.channelNum == disk.getAltPhyChannelNum()) && slot.deviceID == disk.getScsiID()) {
                return disk;
            }
        }
        return null;
    }

    public ArrayList<Disk> getDrivesBySafteUnit(SAFTEUnit unit) {

        ArrayList<Disk> disks = new ArrayList<Disk>();
        // The loop reads a HashMap copy of the map rather than the shared map itself.
        HashMap vals = new HashMap(SAFTEDevices);
        // The unit must be a key of SAFTEDevices. Otherwise devs is null and devs.size() throws
        // NullPointerException. The same applies to the other per-unit methods below.
        CopyOnWriteArrayList devs = (CopyOnWriteArrayList)vals.get(unit);
        for (int d = 0 ; d < devs.size() ; d++) {
            SAFTEDevice dev = (SAFTEDevice) devs.get(d);
            if (dev.typeCode == 17) {
                // Devices with type code 17 are cast to Slot, so any such device that is not a
                // Slot throws ClassCastException.
                Disk disk = getDriveBySlotInfo((Slot) dev);
                if (disk != null) {
                    disks.add(disk);
                }
            }
        }

        return disks;
    }    
    
    public ArrayList<Disk> getEncloseSpareDrivesBySafteUnit(SAFTEUnit unit) {

        ArrayList<Disk> disks = new ArrayList<Disk>();
        // Without enclosure spare support, this returns an empty list and never reads the map, so
        // an unknown unit does not throw here.
        if (!isEISupport("support_Enclosure_Spare", "")){
            return disks;
        }        
        
        HashMap vals = new HashMap(SAFTEDevices);
        
        CopyOnWriteArrayList devs = (CopyOnWriteArrayList)vals.get(unit);
        for (int d = 0 ; d < devs.size() ; d++) {
            SAFTEDevice dev = (SAFTEDevice) devs.get(d);
            if (dev.typeCode == 17) {
                Disk disk = getDriveBySlotInfo((Slot) dev);
                // Only disks in spare pool 1 are collected.
                if (disk != null && disk.getSparePoolId() == 1) {
                    disks.add(disk);
                }
            }
        }

        return disks;
    }
    
    public ArrayList<Disk> getDrivesForCreateLdBySafteUnit(SAFTEUnit unit) {

        ArrayList<Disk> disks = new ArrayList<Disk>();
        HashMap vals = new HashMap(SAFTEDevices);
        
        CopyOnWriteArrayList devs = (CopyOnWriteArrayList)vals.get(unit);
        for (int d = 0 ; d < devs.size() ; d++) {
            SAFTEDevice dev = (SAFTEDevice) devs.get(d);
            if (dev.typeCode == 17) {
                Disk disk = getDriveBySlotInfo((Slot) dev); 
                if (disk != null && disk.canCreateLd()) {
                    disks.add(disk);
                }
            }
        }

        return disks;
    }    

    public ArrayList<LogicalDrive> getLogicalDrivesBySafteUnit(SAFTEUnit unit) {

        ArrayList<LogicalDrive> lds = new ArrayList<LogicalDrive>();
        HashMap vals = new HashMap(SAFTEDevices);
        CopyOnWriteArrayList devs = (CopyOnWriteArrayList)vals.get(unit);
        
        for (int d = 0 ; d < devs.size() ; d++) {
            SAFTEDevice dev = (SAFTEDevice) devs.get(d);
            if (dev.typeCode == 17) {
                LogicalDrive ld = getLogicalDriveBySlotInfo((Slot) dev); 
                // Several slots can belong to the same logical drive. The contains check keeps
                // each drive only once, with equality decided by LogicalDrive.equals.
                if (ld != null && !lds.contains(ld)) {
                    lds.add(ld);
                }
            }
        }

        return lds;
    }

    public SAFTEUnit getSAFTEUnitByLogicalDrive(LogicalDrive ld) {
        HashMap vals = new HashMap(SAFTEDevices);
        Iterator i = vals.keySet().iterator();
        while (i.hasNext()) {
            SAFTEUnit unit = (SAFTEUnit) i.next();
            // Only units with type code 3 or 4 are searched. A logical drive whose slots all sit
            // under other unit types yields null.
            if (unit.typeCode == 3 
                    || unit.typeCode == 4) {
                CopyOnWriteArrayList devs = (CopyOnWriteArrayList) vals.get(unit);
                for (int d = 0; d < devs.size(); d++) {
                    SAFTEDevice dev = (SAFTEDevice) devs.get(d);
                    if (dev.typeCode == 17) {
                        Slot s = (Slot) dev;
                        if (ld.containsDisk(s.channelNum, s.deviceID)) {
                            return unit;
                        }
                    }
                }
            }
        }
        return null;
    }

    public int getDrivePhyChByLogiCh(int logicalChlID) {
        Disk dsk;
        Iterator i;
        int phy = -1;
        ArrayList disks = new ArrayList(dataManager.getEIObjects(11));

        for (i = disks.iterator(); i.hasNext();) {
            dsk = (Disk) i.next();
            // The physical channel comes from the first disk on the logical channel. A logical
            // channel with no disks gives -1.
            if (dsk.getLogicalChannelNumber() == logicalChlID) {
                phy = dsk.getPhysicalChannelNumber();
                break;
            }
        }

        return phy;
    }

    public LogicalDrive getLDObjectByBATUid(long BATUid) {

        LogicalDrive rc = null;
        // -1 marks "no BAT found". An unknown BATUid therefore skips the BAS scan and returns
        // null.
        long BASUid = -1;
        Iterator aBATs = new ArrayList(dataManager.getEIObjects(23)).iterator();

        while (aBATs.hasNext()) {
            BAT bat = (BAT) aBATs.next();
            if (bat.getBATUid() == BATUid) {
                BASUid = bat.getBASUid();
                break;
            }
        }

        if (BASUid != -1) {
            Iterator aBASs = new ArrayList(dataManager.getEIObjects(22)).iterator();
            while (aBASs.hasNext()) {
                BAS bas = (BAS) aBASs.next();
                if (bas.getBASUid() == BASUid) {
                    // The loop has no break, so when several BAS entries share the uid, the last
                    // one decides rc. That includes a null if its id finds no logical drive.
                    rc = this.getLogicalDriveObject(bas.getLdLvId());
                }
            }
        }

        return rc;
    }

    public LogicalDrive getLogicalDriveObject(int id) {
        LogicalDrive rc = null;
        Iterator lds = new ArrayList(dataManager.getEIObjects(12)).iterator();

        while (lds.hasNext()) {
            LogicalDrive ld = (LogicalDrive) lds.next();
            // This matches on getId(), not on getLogicalDriveID() as getLDObject does, so the two
            // lookups are not interchangeable.
            if (ld.getId() == id) {
                rc = ld;
                break;
            }
        }

        return rc;
    }

    public LogicalVolume getLogicalVolumeObject(int id) {
        LogicalVolume rc = null;
        Iterator lvs = new ArrayList(dataManager.getEIObjects(13)).iterator();

        while (lvs.hasNext()) {
            LogicalVolume lv = (LogicalVolume) lvs.next();
            if (lv.getId() == id) {
                rc = lv;
                break;
            }
        }

        return rc;
    }

    public SAS getSASObject(long uid) {
        SAS sas = null;
        Iterator i;
        ArrayList SASList = new ArrayList(dataManager.getEIObjects(20));
        for (i = SASList.iterator(); i.hasNext();) {
            SAS tmp = (SAS) i.next();
            if (tmp.getSASUid() == uid) {
                sas = tmp;
                break;
            }
        }
        return sas;
    }

    public SAS getSASObject(int ldlvID, int idx) {
        SAS sas = null;
        Iterator i;
        ArrayList SASList = new ArrayList(dataManager.getEIObjects(20));
        for (i = SASList.iterator(); i.hasNext();) {
            SAS tmp = (SAS) i.next();
            if (tmp.containsPartition(ldlvID, idx)) {
                sas = tmp;
                break;
            }
        }
        return sas;
    }

    public SAS getPoolObject(long uid) {
        SAS sas = null;
        Iterator i;
        // Pools are looked up in their own collection, not among the SAS objects searched by
        // getSASObject.
        ArrayList SASList = new ArrayList(dataManager.getEIObjects(33));
        for (i = SASList.iterator(); i.hasNext();) {
            SAS tmp = (SAS) i.next();
            if (tmp.getSASUid() == uid) {
                sas = tmp;
                break;
            }
        }
        return sas;
    }
}
