package jalterix;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.PAGE110;
import jalterix.data.PAGE52;
import jalterix.data.RemoteMediaExtent;
import jalterix.data.filterObject;
import jalterix.data.lunObject;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.ExtendedHostInfo;
import jalterix.dataService.SAS;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import tool.UnicodeProperties;

/*
 * Queries that check drives, channels, LUN mappings, partitions and remote
 * media on a device, and helpers that unmap LUNs.
 */
public class Device implements Cloneable
{
	public int uid;
	public int deviceID;
    public DataManager dataManager = new DataManager();

    /**
     * Starts empty and is used as the firmware version when isEISupport gets an empty one.
     */
    String eiSpecVer="";

    public boolean supportIscsiIQN = true;

    static UnicodeProperties EIDef = new UnicodeProperties();

    public boolean isEISupport(String propName, String curFW)
    {
        boolean EISupport = true;
        String strSupportEI = EIDef.getProperty(propName, "not-defined");
        // An empty firmware string falls back to eiSpecVer, so the checks below run against the
        // spec version.
        if (curFW.equals("") || curFW.length() == 0)
        {
            curFW = eiSpecVer;
        }

        // A property absent from EIDef comes back as the default string itself, and that counts as
        // supported.
        if(strSupportEI == "not-defined")
            {return EISupport=true;}

        // A six-character spec is its first five characters plus a suffix; if curFW starts with
        // the same five, ignoring case, support is granted at once. For "ABCDE+" and curFW
        // "abcdeZ" the result is true. curFW needs at least five characters here, or substring
        // throws.
        if(strSupportEI.length()==6)
        {
            String supportFWtmp = strSupportEI.substring(0,5);
            String curFWtmp = curFW.substring(0,5);
            if(supportFWtmp.equalsIgnoreCase(curFWtmp))
                {
                    return EISupport=true;
                }
            }
        if (strSupportEI.endsWith("+"))
        {
            // The comparison covers the whole spec string, suffix included, so for "ABCDE+" a
            // firmware string that equals it leaves the default true, one below it gives false and
            // one above it gives true.
            if (curFW.compareToIgnoreCase(strSupportEI) < 0)
            {
                EISupport = false;
            }
            else
                if (curFW.compareToIgnoreCase(strSupportEI) > 0)
                {
                    EISupport = true;
                }
        }
        else if (strSupportEI.endsWith("-"))
        {
            // With a "-" suffix the rule is reversed: firmware below the spec string is supported,
            // firmware above it is not, and an equal string stays true.
            if (curFW.compareToIgnoreCase(strSupportEI) < 0)
            {
                EISupport = true;
            }
            else if (curFW.compareToIgnoreCase(strSupportEI) > 0)
            {
                EISupport = false;
            }
        }
        return EISupport;
    }

    public boolean isAssignByLocation()
    {
        boolean rc = false;
        // The null check on page 110 comes first so it can short-circuit; page 52 is then read
        // without a check. Slots decide assignment only when page 110 supports slot-based
        // assignment and page 52 does not assign by controller role.
        if (getPage110() != null && getPage110().isSupportSlotBasesResourceAssignment()
            && !getPage52().isAssignByCtlrRole())
        {
            rc = true;
        }
        return rc;
    }

    public boolean isRedundantEnabled()
    {
        boolean ret = false;
        // EI object 7 is cast to PAGE52, and redundant config values 1 and 2 count as enabled.
        PAGE52 p52 = (PAGE52)dataManager.getEIObject(7);
        if (p52.getCurrentRedundantConCfg() == 1 || p52.getCurrentRedundantConCfg() == 2)
        {
            ret = true;
        }
        return ret;
    }

    /**
     * This check compares against deviceID, while getRemoteMeByAffId and getRemoteMeByLd compare
     * against uid.
     */
    public boolean isBATRemote(long logicalMediaId)
    {
        ArrayList remoteParts = dataManager.getEIObjects(41);
        for (int i = 0; i < remoteParts.size(); i++)
        {
            RemoteMediaExtent mediaID = (RemoteMediaExtent)remoteParts.get(i);
            if (logicalMediaId == mediaID.getDataServiceVolumeID())
            {
                if (deviceID != mediaID.getDeviceUid())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when an extent matches both the LD ID and the partition index and belongs to
     * another device.
     */
    public boolean isLDRemote(int ldid, int partidx)
    {
        ArrayList remoteParts = dataManager.getEIObjects(41);
        for (int i = 0; i < remoteParts.size(); i++)
        {
            RemoteMediaExtent mediaID = (RemoteMediaExtent)remoteParts.get(i);
            if (ldid == mediaID.getLogicalVolumeID())
            {
                if(partidx == mediaID.getPartIdx())
                    if (deviceID != mediaID.getDeviceUid())
                    {
                        return true;
                    }
            }
        }
        return false;
    }

    public synchronized ArrayList getRemoteMeOnlyOnePart()
    {
        // Keeps only the non-BAT extents whose logical volume ID occurs exactly once. For IDs 5,
        // 7, 5 the first pass puts the second 5 into tmp and the second pass drops key 5, which
        // leaves only the extent for 7.
        HashMap ret = new HashMap();
        ArrayList tmp = new ArrayList();
        ArrayList remoteParts = dataManager.getEIObjects(41);

        for (Iterator i = remoteParts.iterator(); i.hasNext(); )
        {
            RemoteMediaExtent mediaID = (RemoteMediaExtent) i.next();

            if (mediaID.isBAT() == false)
            {
                if (ret.containsKey(mediaID.getLogicalVolumeID()))
                {
                    tmp.add(mediaID);
                }
                ret.put(mediaID.getLogicalVolumeID(), mediaID);
            }
        }
        for (int i=0; i<tmp.size(); i++)
        {
            RemoteMediaExtent mediaID = (RemoteMediaExtent)tmp.get(i);
            if (ret.containsKey(mediaID.getLogicalVolumeID()))
            {
                // The key is removed as a Long, so it matches the keys put above only when
                // getLogicalVolumeID yields a long.
                ret.remove(Long.valueOf(mediaID.getLogicalVolumeID()));
            }
        }
        return new ArrayList(ret.values());
    }

    public boolean isISCSI()
    {
        boolean ret = false;
        ArrayList channels = dataManager.getEIObjects(10);
        Channel ch;
        for (Iterator i = channels.iterator(); i.hasNext(); )
        {
            ch = (Channel)i.next();
            if (ch.isNetHost())
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public boolean isHCSAS()
    {
        boolean ret = false;
        ArrayList channels = dataManager.getEIObjects(10);
        Channel ch;
        for (Iterator i = channels.iterator(); i.hasNext(); )
        {
            ch = (Channel)i.next();
            if (ch.isSASHost())
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public boolean isHCFibre()
    {
        boolean ret = false;
        DataManager dataManager = this.dataManager;
        int id = 10;
        ArrayList channels = dataManager.getEIObjects(id);
        HashMap HCs = new HashMap();
        Iterator i = channels.iterator();
        while (i.hasNext())
        {
            Channel ch = (Channel) i.next();
            // skip network channels that are not in host mode
            if (ch.getChannelType() == Channel.Network && (ch.getChannelMode() & 0x01) == 0)
                continue;
            int mode = ch.getChannelMode();
            // A host channel has bit 0x01 set and bit 0x200 clear.
            if ((mode & 0x01) == 0x01 &&
                (mode & 0x200) == 0)
                HCs.put(new Integer(ch.getPhysicalChannelNumber()), ch);
        }

        // HCs holds one channel per physical channel number. The answer comes from whichever value
        // the HashMap yields first, not from the first channel listed, so with mixed host channel
        // types it depends on hash order.
        ArrayList chls = new ArrayList(HCs.values());
        if(chls.size()>0)
        {
            Channel chl = (Channel) chls.get(0);

            if(chl.getChannelType() == Channel.FIBER)
                {
                    ret = true;
                }
            }

        return ret;
    }

    public boolean isDrvChlSATA()
    {
        boolean ret = false;
        DataManager dataManager = this.dataManager;
        int id = 10;
        ArrayList channels = dataManager.getEIObjects(id);
        HashMap DCs = new HashMap();
        Iterator i = channels.iterator();
        while (i.hasNext())
        {
            Channel ch = (Channel) i.next();
            if (ch.getChannelType() == Channel.Network)
                continue;
            int mode = ch.getChannelMode();
            // A drive channel has bits 0x01 and 0x200 both clear; network channels are never
            // counted. As in isHCFibre, only the first map value decides the result.
            if ((mode & 0x01) == 0 &&
                (mode & 0x200) == 0)
                DCs.put(new Integer(ch.getPhysicalChannelNumber()), ch);
        }

        ArrayList chls = new ArrayList(DCs.values());
        if(chls.size()>0)
        {
            Channel chl = (Channel) chls.get(0);

            if(chl.getChannelType() == Channel.SATA)
                {
                    ret = true;
                }
            }
        return ret;
    }

    public boolean isCustomizedActive(String prop)
    {
        boolean rc = false;
        PAGE110 page = getPage110();
        // Property names are matched ignoring case. With page 110 present its flags answer the
        // listed names; without it, only supportNewSCSIDrvStructure is special-cased. Every other
        // name goes to isFwSupport with the current firmware.
        if (page != null)
        {
            if (prop.equalsIgnoreCase("supportLunFilter"))
            {
                rc = page.isSupportExtendLun();
            }
            else if (prop.equalsIgnoreCase("Adaptive_Write_Policy"))
            {
                rc = page.isSupportAdaptiveWritePolicy();
            }
            else if (prop.equalsIgnoreCase("Support_RAID6"))
            {
                rc = page.isSupportRAID6();
            }
            else if (prop.equalsIgnoreCase("Support_LDMigration"))
            {
                rc = page.isSupportLDMigration();
            }
            else if (prop.equalsIgnoreCase("Support_RAID1_LV"))
            {
                rc = page.isSupportRaid1LV();
            }
            else if (prop.equalsIgnoreCase("Rolling_FW_Upgrade"))
            {
                rc = page.isSupportRollingFirmawreUpgrade();
            }
            else
            {
                rc = isFwSupport(prop, getFWVersion());
            }
        }

        else
        {
            if (prop.equalsIgnoreCase("supportNewSCSIDrvStructure"))
            {
                rc = isSupportNewDrvStructure(eiSpecVer);
            }
            else
            {
                rc = isFwSupport(prop, getFWVersion());
            }
        }

        return rc;
    }

    public boolean isLvMember(int ldId)
    {
        ArrayList LVs = dataManager.getEIObjects(13);
        for (Iterator i = LVs.iterator(); i.hasNext(); )
        {
            LogicalVolume lv = (LogicalVolume)i.next();
            int[] lds = lv.getLdsId();
            for (int j = 0; j < lds.length; j++)
            {
                if(ldId == lds[j])
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false when the SAS list is null. A SAS that holds the partition but is being deleted
     * does not count.
     */
    public synchronized boolean isSASPartition(int ldlvid, int partIndex)
    {
        ArrayList SASs = dataManager.getEIObjects(20);
        if(SASs == null){
            return false;
        }

        Iterator i = SASs.iterator();
        SAS sas;
        while (i.hasNext())
        {
            sas = (SAS)i.next();
            if (sas.containsPartition(ldlvid, partIndex))
            {
                if(!sas.deleting)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Like isSASPartition, but the SAS must also be a pool.
     */
    public synchronized boolean isPoolPartition(int ldlvid, int partIndex)
    {
        ArrayList SASs = dataManager.getEIObjects(20);
        if(SASs == null){
            return false;
        }

        Iterator i = SASs.iterator();
        SAS sas;
        while (i.hasNext())
        {
            sas = (SAS)i.next();
            if (sas.containsPartition(ldlvid, partIndex))
            {
                if(sas.isPool() && !sas.deleting)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A BAS that is being deleted does not count, even when the partition is its source.
     */
    public synchronized boolean isBASSourcePartition(int ldlvid, int partIndex)
    {
        ArrayList BASs = dataManager.getEIObjects(22);
        if(BASs == null){
            return false;
        }

        Iterator i = BASs.iterator();
        BAS bas;
        while (i.hasNext())
        {
            bas = (BAS)i.next();
            if(bas.isSourcePartition(ldlvid, partIndex)){
                if(!bas.deleting)
                  return true;
            }
        }
        return false;
    }

    public long getSizeByLdLvId(int ldlvId, int partId)
    {
        Object ldlvObj = null;
                ldlvObj = getLDObject(ldlvId);
        // A null LD means the ID is taken as a logical volume. Column 1 of the partition row is
        // returned for either kind, and partId must be a valid row index.
        if(ldlvObj == null)// it's a lv
        {
            ldlvObj = getLogicalVolumeObject(ldlvId);
            LogicalVolume lv = (LogicalVolume) ldlvObj;
            return lv.partitionData[partId][1];
        }
        else
        {
            ldlvObj = getLDObject(ldlvId);
            LogicalDrive ld = (LogicalDrive) ldlvObj;
            return ld.partitionData[partId][1];
        }
    }

    public void unMapLD(int id, int partIdx)
    {
        // Both plain LUN mappings and LUN filters for the given ID and partition are removed
        // through deleteHostLun, using each entry's channel, SCSI ID and LUN. Failures are ignored
        // and not reported.
        ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = luns.iterator(); k.hasNext(); )
        {
            lunObject lun = (lunObject)k.next();
            if(lun.getLogicalVolumeId() == id)
            {
                if(lun.getPartitionNo() == partIdx)
                try
                {
                    deleteHostLun(lun.getChannelNum(), lun.getScsiID(),
                            lun.getLunNum());
                }
                catch (Exception ex)
                {
                }
            }
        }
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject) k.next();
            if (lunFilter.getLogicalVolumeId() == id)
            {
                if (lunFilter.getPartitionNo() == partIdx)
                {
                    try
                    {
                        deleteHostLun(lunFilter.getChannelNum(), lunFilter.
                                      getScsiID(),
                                      lunFilter.getLunNum());
                    }
                    catch (Exception ex)
                    {
                   }
                }
            }
        }
    }
    /**
     * Removes every LUN mapping and LUN filter, whatever it points to. A failed delete is printed
     * and the loop carries on.
     */
    public void unMapAllLD()
    {
        ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = luns.iterator(); k.hasNext(); )
        {
            lunObject lun = (lunObject)k.next();
            try
            {
                deleteHostLun(lun.getChannelNum(), lun.getScsiID(),
                              lun.getLunNum());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject) k.next();
            try
            {
                deleteHostLun(lunFilter.getChannelNum(), lunFilter.
                              getScsiID(),
                              lunFilter.getLunNum());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public void unMapAll()
    {
        ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = luns.iterator(); k.hasNext(); )
        {
            lunObject lun = (lunObject)k.next();
            try
            {
                deleteHostLun(lun.getChannelNum(), lun.getScsiID(),
                              lun.getLunNum());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject)k.next();
            try
            {
                deleteHostLun(lunFilter.getChannelNum(), lunFilter.getScsiID(),
                              lunFilter.getLunNum());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public void unMapAll(BAT bat)
    {
        ArrayList filters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        // Matching filters are collected first, so the deletes do not run while the filter list is
        // being iterated.
        ArrayList<filterObject> candiFilters = new ArrayList<filterObject>();
        for(Iterator it = filters.iterator(); it.hasNext(); )
        {
            filterObject filter = (filterObject)it.next();
            if(filter.getSnapshotLVolId() == bat.getBATUid())
            {
                try
                {
                    candiFilters.add(filter);
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        }

        // Deletion runs from the highest entry index down to the lowest.
        Collections.sort(candiFilters, new Comparator<filterObject>(){
            public int compare(filterObject o1, filterObject o2){
                if(o1.getEntryIndex()>o2.getEntryIndex())
                    return -1;
                else if(o1.getEntryIndex()<o2.getEntryIndex())
                    return 1;
                else
                    return 0;
            }
        });
        for(Iterator it = candiFilters.iterator(); it.hasNext(); )
        {
            filterObject filter = (filterObject)it.next();
            try
            {
                // A failed delete is only printed and the remaining filters are still deleted.
                filter.delMe();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
    }

    /**
     * True when either a LUN mapping or a LUN filter points at this ID and partition.
     */
    public boolean IsLdLvMapped(long id, int partId)
    {
        boolean ret = false;
        ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = luns.iterator(); k.hasNext(); )
        {
            lunObject lun = (lunObject)k.next();
            if(lun.getLogicalVolumeId() == id)
            {
                if(lun.getPartitionNo() == partId)
                    return true;
            }
        }
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject)k.next();
            if (lunFilter.getLogicalVolumeId() == id)
            {
                if (lunFilter.getPartitionNo() == partId)
                    return true;
            }
        }
        return ret;
    }

    /**
     * Matches the ID on any partition.
     */
    public boolean IsLdLvMapped(long id)
    {
        boolean ret = false;
        ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = luns.iterator(); k.hasNext(); )
        {
            lunObject lun = (lunObject)k.next();
            if(lun.getLogicalVolumeId() == id)
            {
                return true;
            }
        }
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject)k.next();
            if (lunFilter.getLogicalVolumeId() == id)
            {
                return true;
            }
        }
        return ret;
    }

    /**
     * An LD counts as remote when any host info entry for it names a subsystem other than this
     * device's uid.
     */
    public boolean isLDAssignedRemote(int ldId)
    {
        ArrayList hostInfos = dataManager.getEIObjects(43);
        for (Iterator i = hostInfos.iterator(); i.hasNext(); )
        {
            ExtendedHostInfo extHostInfo = (ExtendedHostInfo)i.next();
            if (extHostInfo.getLdLvId() == ldId &&
                extHostInfo.getHI_subsystemUid() != uid)
            {
                return true;
            }
        }
        return false;
    }
    public boolean isLDAssignedRemote(int ldId, int partIdx)
    {
        ArrayList hostInfos = dataManager.getEIObjects(43);
        for (Iterator i = hostInfos.iterator(); i.hasNext(); )
        {
            ExtendedHostInfo extHostInfo = (ExtendedHostInfo)i.next();
            if (extHostInfo.getLdLvId() == ldId &&
                extHostInfo.getPartitionTag() == partIdx &&
                extHostInfo.getHI_subsystemUid() != uid)
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the first nonzero subsystem UID for this LD partition, which may be this device's
     * own UID; 0 means no entry was found.
     */
    public int getLDAssignedCtlrUid(int ldId, int partIdx)
    {
        ArrayList hostInfos = dataManager.getEIObjects(43);
        for (Iterator i = hostInfos.iterator(); i.hasNext(); )
        {
            ExtendedHostInfo extHostInfo = (ExtendedHostInfo)i.next();
            if (extHostInfo.getLdLvId() == ldId &&
                extHostInfo.getPartitionTag() == partIdx &&
                extHostInfo.getHI_subsystemUid() != 0)
            {
                return extHostInfo.getHI_subsystemUid();
            }
        }
        return 0;
    }

    public boolean isVVAssignedRemote(long BATUid)
    {
        ArrayList hostInfos = dataManager.getEIObjects(43);
        for (Iterator i = hostInfos.iterator(); i.hasNext(); )
        {
            ExtendedHostInfo extHostInfo = (ExtendedHostInfo)i.next();
            if (extHostInfo.getMediaExtentVolumeId() == BATUid &&
                extHostInfo.getHI_subsystemUid() != uid)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first extent with this data service volume ID that belongs to another device, or
     * null if there is none.
     */
    public RemoteMediaExtent getRemoteMeByAffId(long affId)
    {
        ArrayList remoteMes = dataManager.getEIObjects(41);
        for (Iterator i = remoteMes.iterator(); i.hasNext(); )
        {
            RemoteMediaExtent remoteMe = (RemoteMediaExtent)i.next();
            if (remoteMe.getDataServiceVolumeID() == affId &&
                remoteMe.getDeviceUid() != uid)
            {
                return remoteMe;
            }
        }
        return null;
    }

    public RemoteMediaExtent getRemoteMeByLd(int ldId, int partTag)
    {
        ArrayList remoteMes = dataManager.getEIObjects(41);
        for (Iterator i = remoteMes.iterator(); i.hasNext(); )
        {
            RemoteMediaExtent remoteMe = (RemoteMediaExtent) i.next();
            if (remoteMe.getLogicalVolumeID() == ldId &&
                remoteMe.getPartIdx() == partTag &&
                remoteMe.getDeviceUid() != uid)
            {
                return remoteMe;
            }
        }
        return null;
    }

    /**
     * Only LUN filters are checked, matched by snapshot volume ID.
     */
    public boolean isBATMapped(long batUid)
    {
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject)k.next();
            if (lunFilter.getSnapshotLVolId() == batUid)
            {
                return true;
            }
        }
        return false;
    }


    public boolean isBATMapped(BAT bat)
    {
        boolean ret = false;
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject)k.next();
            if (lunFilter.getSnapshotLVolId() == bat.getBATUid())
            {
                return true;
            }
        }
        return ret;
    }


    public boolean isSupportMixDrive()
    {
        PAGE110 page = getPage110();
        return !page.disallowMixedDriveTypeLD();
    }

    /**
     * This always returns false.
     */
    public boolean isPartNoAsPartTagInLun()
    {
        return false;
    }

    public boolean isAnyMixedDrive()
    {
        DataManager dataManager = this.dataManager;
        int id = 11;
        ArrayList disks = (ArrayList)
            dataManager.getEIObjects(id);
        // An empty disk list, or a single disk, reports no mix.
        if (disks.size() == 0)
        {
            return false;
        }

        Disk disk_tmp = (Disk) disks.get(0); //take the first disk as default one.
        int type_tmp = disk_tmp.getType();
        for (int i = 1; i < disks.size(); i++) //since we have take the first disk as default, so we start with pos 1
        {
            Disk disk = (Disk) disks.get(i);
            //if type != first disks type, means mixed
            if (disk.getType() != type_tmp)
                return true;
        }
        return false;
    }

    /**
     * Returns each distinct type string once, in the order the types are first seen.
     */
    public ArrayList getExistDriveTypes()
    {
        ArrayList contr = new ArrayList();
        DataManager dataManager = this.dataManager;
        int id = 11;
        ArrayList disks = (ArrayList) dataManager.getEIObjects(
            id);
        for (int i = 0; i < disks.size(); i++)
        {
            Disk disk = (Disk) disks.get(i);
            if (!contr.contains(disk.getTypeString()))
                contr.add(disk.getTypeString());
        }
        return contr;
    }

    public int getDriveTypeCount(String type)
    {
        return (getDriveByType(type)).size();
    }

    public int getDriveTypeCount(int type)
    {
        return (getDriveByType(type)).size();
    }

    public ArrayList getDriveByType(int type)
    {
        DataManager dataManager = this.dataManager;
        int id = 11;
        ArrayList disks = (ArrayList) dataManager.getEIObjects(
            id);
        ArrayList ret = new ArrayList();
        for (int i = 0; i < disks.size(); i++)
        {
            Disk disk = (Disk) disks.get(i);
            if (disk.getType() == type)
                ret.add(disk);
        }
        return ret;
    }

    /**
     * Type names are compared ignoring case.
     */
    public ArrayList getDriveByType(String type)
    {
        DataManager dataManager = this.dataManager;
        int id = 11;
        ArrayList disks = (ArrayList) dataManager.getEIObjects(
            id);
        ArrayList ret = new ArrayList();
        for (int i = 0; i < disks.size(); i++)
        {
            Disk disk = (Disk) disks.get(i);
            if (disk.getTypeString().equalsIgnoreCase(type))
                ret.add(disk);
        }
        return ret;
    }

    public boolean supportIscsiIQN()
    {
        // Setting the field to false turns the check off whatever the channels report.
        if (supportIscsiIQN == false)
        {
            return false;
        }
        boolean rc = false;
        DataManager dataManager = this.dataManager;
        int id = 10;
        ArrayList channels = (ArrayList) dataManager.getEIObjects(
            id);
        for (int i = 0; i < channels.size(); i++)
        {
            Channel chl = (Channel) channels.get(i);
            // Only the low six bits of the type are compared with Network here; isHCFibre and
            // isDrvChlSATA compare the unmasked type.
            int channelType = chl.getChannelType() & 0x3f;
            if (chl.isHost() && channelType == Channel.Network)
            {
                rc = true;
                break;
            }
        }
        return rc;
    }
}
