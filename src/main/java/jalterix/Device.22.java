package jalterix;

import jalterix.data.DataManager;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.dataService.dataServiceCode;
import jalterix.message.CreateDataServiceCmd;
import java.util.ArrayList;
import java.util.Iterator;
import tool.Tool;

/**
 * Issues controller commands for data-service objects and registers the objects it fetches in
 * dataManager's lists. The public operations are synchronized, so one Device runs one command
 * sequence at a time.
 */
public class Device implements Cloneable {

    public DataManager dataManager = new DataManager();
    public int objInterfaceIdCode = -1;
    CreateDataServiceCmd dcmd;
    /**
     * Parallel to dataAreaSectionSize: a MaxSectionCount equal to maxSectionCount[i] selects
     * dataAreaSectionSize[i] as the size exponent.
     */
    public static final long[] maxSectionCount = {2147483648L, 536870912L, 134217728L};
    public static final int[] dataAreaSectionSize = {14, 13, 12};

    public synchronized SASMediaExtent setSASExtend(long SASUid, long SASMeUid, int ldID, int partTag, int SASUidForFileId, int BASUidOrSASFileId, long MEOffset, long MESize) throws AgentException, EIException {
        byte[] retData = new byte[76];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        // Offset and size are scaled by 2^11 before sending, so 3 becomes 6144. Inputs at or above
        // 2^52 lose their high bits.
        MEOffset <<= 11;
        MESize <<= 11;

        getControllerConfiguration(0x1, 0x02, dcmd.create_extend_SASMEByMode(head, extendCode, 0,
                SASUid, SASMeUid, ldID, partTag, SASUidForFileId, BASUidOrSASFileId, MEOffset, MESize, 0, 0, 0, 0L, ""), retData);
        byte[] data = tool.Tool.shiftByte(retData, 0x10);
        // A failed create throws here, before its reply is used to fetch the new extent.
        chkStatus(data);

        retData = new byte[130];

        getControllerConfiguration(0x1, 0x02, dcmd.get_or_deleteObjById(head, 17, 2, tool.Tool.getByte(data, 8, 16)), retData);

        chkStatus(tool.Tool.shiftByte(retData, 0x10));
        SASMediaExtent sasMe = null;
        ArrayList list = dataManager.getEIObjects(21);
        byte[] sid = tool.Tool.shiftByte(retData, 24);
        long d = tool.Tool.getLong(sid, 8, 8);
        long sasId = tool.Tool.getLong(sid, 0, 8);

        // The fetched extent must have a non-zero id and belong to the requested SAS. Either
        // failure throws with status 1.
        if ((d == 0) || (sasId != SASUid)) {
            throw new EIException(1, "Media Extend's ID is 0");
        } else {
            sasMe = new SASMediaExtent(sid, this);
            if (list == null) {
                list = new ArrayList();
            }
            list.add(sasMe);
        }
        return sasMe;
    }
    /**
     * Both codes are picked once, when the class is initialised. Changing isForNewFirmware later
     * does not update them by itself.
     */
    public static int createCode = Device.isForNewFirmware ? 161 : 33;
    public static int extendCode = Device.isForNewFirmware ? 163 : 35;

    /**
     * ldID is cast to int, and partIdx is turned into a partition tag before the create.
     */
    public synchronized SAS createAndGetSAS(long SASUid, long ldID, int partIdx, long SASMeUid, long MEOffset, long MESize) throws AgentException, EIException {
        return createAndGetSAS(0, SASUid, SASMeUid, (int) ldID, getPartitionTag(ldID, partIdx), -1, -1, MEOffset, MESize, 0, 0, "");
    }

    /**
     * Uses the fixed-layout create command. There is no section-count rescaling, and section size
     * and name are not sent.
     */
    public synchronized SAS createAndGetSAS_364(long SASUid, long ldID, int partIdx, long SASMeUid, long MEOffset, long MESize) throws AgentException, EIException {
        byte[] retData = new byte[76];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        MEOffset <<= 11;
        MESize <<= 11;
        getControllerConfiguration(0x01, 0x02,
                dcmd.create_extend_SASME_364(head, createCode, SASUid, SASMeUid, ldID, getPartitionTag(ldID, partIdx), MEOffset, MESize, 9, 0), retData);

        byte[] data = tool.Tool.shiftByte(retData, 0x10);
        chkStatus(data);


        retData = new byte[104];
        // A zero id in the create reply means nothing was created. The status comes from reply
        // bytes 2-3.
        if (tool.Tool.getLong(data, 8, 8) == 0) {
            throw new EIException(tool.Tool.getInt(data, 2, 2), "Create SAS return id is zero");
        }
        getControllerConfiguration(0x01, 0x02,
                dcmd.get_or_deleteObjById(head, 17, 1, tool.Tool.getByte(data, 8, 8)), retData);

        chkStatus(tool.Tool.shiftByte(retData, 0x10));
        SAS sas = new SAS(tool.Tool.shiftByte(retData, 24), this);
        ArrayList list = dataManager.getEIObjects(20);
        if (list == null) {
            list = new ArrayList();
        }
        list.add(sas);

        // Every new SAS goes into list 20, but only pool SASes go into list 33.
        list = dataManager.getEIObjects(33);
        if (list == null) {
            list = new ArrayList();
        }
        if (sas.isPool()) {
            list.add(sas);
        }
        return sas;
    }

    /**
     * Unlike the overload above, partIdx is passed through unchanged as the partition tag.
     * MaxSectionCount is forwarded for rescaling.
     */
    public synchronized SAS createAndGetSASFromRemoteMe(long SASUid, long ldID, int partIdx, long SASMeUid, long MEOffset, long MESize, long MaxSectionCount) throws AgentException, EIException {
        return createAndGetSAS(0, SASUid, SASMeUid, (int) ldID, partIdx, -1, -1, MEOffset, MESize, 0, MaxSectionCount, "");
    }

    /**
     * Mode 0 addresses the media by logical drive and partition tag, with no file ids.
     */
    public synchronized SAS createAndGetSAS(long SASUid, long SASMeUid, int ldID, int partTag, long MEOffset, long MESize, int inodeCount, long MaxSectionCount, String sasName) throws AgentException, EIException {
        return createAndGetSAS(0, SASUid, SASMeUid, ldID, partTag, -1, -1, MEOffset, MESize, inodeCount, MaxSectionCount, sasName);
    }

    /**
     * Mode 1 addresses the media by file ids, so ldID and partTag are sent as -1.
     */
    public synchronized SAS createAndGetSAS(long SASUid, long SASMeUid, long SASUidForFileId, long BASUidOrSASFileId, long MEOffset, long MESize, int inodeCount, long MaxSectionCount, String sasName) throws AgentException, EIException {
        return createAndGetSAS(1, SASUid, SASMeUid, -1, -1, SASUidForFileId, BASUidOrSASFileId, MEOffset, MESize, inodeCount, MaxSectionCount, sasName);
    }

    private synchronized SAS createAndGetSAS(int mode, long SASUid, long SASMeUid, int ldID, int partTag, long SASUidForFileId, long BASUidOrSASFileId, long MEOffset, long MESize, int inodeCount, long MaxSectionCount, String sasName) throws AgentException, EIException {
        byte[] retData = new byte[76];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        MEOffset <<= 11;
        MESize <<= 11;

        int dataAreaSmallSectionSize = 0;
        // A count of 0 is sent as 0 with section size 0. A count matching none of the table
        // entries also keeps size 0.
        if (MaxSectionCount != 0) {
            for (int i = 0; i < maxSectionCount.length; i++) {
                if (MaxSectionCount == Device.maxSectionCount[i]) {
                    dataAreaSmallSectionSize = Device.dataAreaSectionSize[i];
                }
            }
            // rescale the section count from 1 MiB sections of 512-byte sectors to the chosen section size
            int old512sectorsectionSizeExp = 20;
            int sectorSize512Exp = 9;//2^9=512
            // Shift = 20 - size - 9. For 2147483648 with size 14, the shift is -3, giving
            // 268435456. For 134217728 with size 12, it is -1, giving 67108864. An unmatched count
            // has shift +11 and is multiplied by 2048.
            if (old512sectorsectionSizeExp - dataAreaSmallSectionSize - sectorSize512Exp >= 0) {
                MaxSectionCount <<= old512sectorsectionSizeExp - dataAreaSmallSectionSize - sectorSize512Exp;
            } else {
                MaxSectionCount >>= Math.abs(old512sectorsectionSizeExp - dataAreaSmallSectionSize - sectorSize512Exp);
            }
        }

        tool.Tool.printDebugMsg("DataAreaSectionSize " + dataAreaSmallSectionSize + ", MEOffset " + MEOffset + ", MESize " + MESize + ", MaxSectionCount " + MaxSectionCount);

        getControllerConfiguration(0x1, 0x02,
                dcmd.create_extend_SASMEByMode(head, createCode, mode,
                SASUid, SASMeUid,
                ldID, partTag, SASUidForFileId, BASUidOrSASFileId,
                MEOffset, MESize,
                dataAreaSmallSectionSize,
                0,
                0,
                MaxSectionCount, sasName), retData);

        byte[] data = tool.Tool.shiftByte(retData, 0x10);
        chkStatus(data);


        retData = new byte[104];
        if (tool.Tool.getLong(data, 8, 8) == 0) {
            throw new EIException(tool.Tool.getInt(data, 2, 2), "Create SAS return id is zero");
        }
        getControllerConfiguration(0x1, 0x02,
                dcmd.get_or_deleteObjById(head, 17, 1, tool.Tool.getByte(data, 8, 8)), retData);

        chkStatus(tool.Tool.shiftByte(retData, 0x10));
        SAS sas = new SAS(tool.Tool.shiftByte(retData, 24), this);
        ArrayList list = dataManager.getEIObjects(20);
        if (list == null) {
            list = new ArrayList();
        }
        list.add(sas);

        list = dataManager.getEIObjects(33);
        if (list == null) {
            list = new ArrayList();
        }
        if (sas.isPool()) {
            list.add(sas);
        }
        return sas;
    }

    /**
     * The caller's dataBlkIndex is ignored, and 0 is always sent.
     */
    public synchronized BAS createAndGetBAS(long SASUid, int ldID, int partIdx, int dataBlkIndex, int maxBATBlocksForCreate) throws AgentException, EIException {
        byte[] retData = new byte[76];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

        int partTag = -1;
        dataBlkIndex = 0;
        try {
            partTag = getPartitionTag(ldID, partIdx);
        } catch (Exception ex) {
        }

        // If the partition tag lookup throws or yields -1, partIdx itself is sent as the tag.
        if (partTag != -1) {
            getControllerConfiguration(0x1, 0x02, dcmd.createBAS(head, SASUid, 0L, ldID, partTag, dataBlkIndex, maxBATBlocksForCreate), retData);
        } else {
            getControllerConfiguration(0x1, 0x02, dcmd.createBAS(head, SASUid, 0L, ldID, partIdx, dataBlkIndex, maxBATBlocksForCreate), retData);
        }

        byte[] data = tool.Tool.shiftByte(retData, 0x10);
        chkStatus(data);

        // The create counts as failed when bytes 16-23 of the 16-byte id are zero. The whole 16
        // bytes are used to fetch the BAS.
        if (tool.Tool.getLong(data, 16, 8) == 0) {
            throw new EIException(tool.Tool.getInt(data, 2, 2), "Create BAS return id is zero");
        }
        retData = new byte[144];
        getControllerConfiguration(0x1, 0x02, dcmd.get_or_deleteObjById(head, 17, 17, tool.Tool.getByte(data, 8, 16)), retData);
        chkStatus(tool.Tool.shiftByte(retData, 0x10));
        BAS bas = new BAS(tool.Tool.shiftByte(retData, 24), SASUid, this);
        ArrayList list = dataManager.getEIObjects(22);
        if (list == null) {
            list = new ArrayList();
        }
        list.add(bas);

        // These checks run only after the new BAS has been fetched and added to list 22.
        checkBASforVirtualVolume();
        checkVirtualVolume();

        checkBASforVirtualSnapshot();
        checkVirtualSnapshots();

        checkBASforVolPairAsync();
        checkBATForVolPairAsync();

        return bas;
    }

    /**
     * logicalMediaID carries the logical drive in its low 32 bits and the partition index in its
     * high 32 bits. For example, 0x0000000300000005 gives ldID 5 and partIdx 3. 0xffffffff is the
     * int -1, widened to a long mask of all ones, so the (int) cast does the truncation. The SAS
     * uid is read from the BAT found for this media id.
     */
    public synchronized BAS createAndGetBASForAsync(long logicalMediaID, int dataBlkIndex, int maxBATBlocksForCreate, boolean createBAT, boolean setActBAT) throws AgentException, EIException {
        long SASUid = 0;
        BAT vv = getBATObject(logicalMediaID);
        if (vv != null) {
            SASUid = vv.getSASUid();
            tool.Tool.printDebugMsg("createAndGetBASForAsync SAS " + SASUid);
        }
        tool.Tool.printDebugMsg("createAndGetBASForAsync logicalMediaID " + logicalMediaID);

        BAS bas = createAndGetBAS(vv.getSASUid(), (int) (logicalMediaID & 0xffffffff), (int) (logicalMediaID >> 32), dataBlkIndex, maxBATBlocksForCreate);

        // wait until the controller has finished creating the BAS
        while (bas.getCreateDeletState() == 0) {
            // The loop polls every 250 ms with no limit. An interrupt is logged and polling goes
            // on.
            try {
                Thread.sleep(250);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            refreshEIObjectData(bas);
        }

        // Tags the BAS with the media id in hex, so 0x300000005 is stored as "300000005".
        bas.setAttribute(dataServiceCode.virtualObjAttribute[10], Long.toHexString(logicalMediaID));
        tool.Tool.printDebugMsg("createSMS and bas For Async " + bas.getBASIdString());
        checkBASforVolPairAsync();
        if (createBAT) {
            createAndGetBATForAsync(logicalMediaID, bas, setActBAT);
        }
        return bas;
    }

    public synchronized BAS createAndGetBASForAsync(SMS sms, int dataBlkIndex, int maxBATBlocksForCreate, boolean createBAT, boolean setActBAT) throws AgentException, EIException {
        return createAndGetBASForAsync(sms.getAffLogicalMediaId(), dataBlkIndex, maxBATBlocksForCreate, createBAT, setActBAT);
    }

    /**
     * Works on copies of lists 40 and 37, so deletions do not disturb the loops. A null list
     * throws from the ArrayList constructor. BASes that serve virtual snapshots are never touched.
     * Each matching BAS has its BATs deleted first.
     */
    public synchronized void delAllBasBatForAsyncByMediaId(long MediaId) throws AgentException, EIException {
        ArrayList tmpBasList = new ArrayList(dataManager.getEIObjects(40));
        ArrayList tmpBatList = new ArrayList(dataManager.getEIObjects(37));
        boolean delOk, reTry;
        for (Iterator i = tmpBasList.iterator(); i.hasNext();) {
            BAS bas = (BAS) i.next();
            if (bas.isBASForVirtualSnapshot()) {
                continue;
            }

            if (bas.getAffLogicalMediaId() == MediaId) {
                tool.Tool.printDebugMsg("Delet src bas For Async " + bas.getBASIdString());

                for (Iterator j = tmpBatList.iterator(); j.hasNext();) {
                    BAT bat = (BAT) j.next();
                    if (bat.getBASUid() == bas.getBASUid()) {
                        tool.Tool.printDebugMsg("Delet src bat For Async " + bat.getBATIdString());
                        reTry = false;
                        delOk = true;
                        do {
                            reTry = false;
                            try {
                                bat.delMe();
                                delOk = true;
                            } catch (EIException ei) {
                                ei.printStackTrace();
                                // Status 1 is retried every 250 ms with no limit. Any other status
                                // gives up on this BAT, but the BAS delete is still attempted.
                                if (ei.status == 1) {
                                    reTry = true;
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    tool.Tool.printDebugMsg(ei);
                                    reTry = false;
                                    delOk = false;
                                }
                            }
                        } while (reTry);
                        if (delOk) {
                            // After a successful delete, the loop waits until the BAT is no longer
                            // creating or deleting. Any exception, including a failed refresh,
                            // ends the wait.
                            do {
                                try {
                                    bat.device.refreshEIObjectData(bat);
                                    Thread.sleep(250);
                                } catch (Exception ex) {
                                    break;
                                }
                            } while (bat.isCreatingOrDeleting());
                        }
                    }
                }
                tool.Tool.printDebugMsg("Del bas (belong batList)" + bas.getBelongBAT());

                // A failed BAS delete is only logged. The loop continues with the next BAS.
                try {
                    bas.delMe();
                } catch (Exception ex) {
                    tool.Tool.printDebugMsg("Del bas ", ex);
                }
            }
        }
    }

    public synchronized void delAllBasBatForAsyncBySMS(SMS sms) throws AgentException, EIException {
        if (sms != null) {
            delAllBasBatForAsyncByMediaId(sms.getAffLogicalMediaId());
        }
    }

    /**
     * Matches BASes of either the source or destination media of the pair and deletes the BATs
     * each BAS reports as its own, not those from the global list. The source media must have a
     * BAT, because its snapshot BAS is logged first.
     */
    public synchronized void delAllBasBatForAsync(SMP smp) throws AgentException, EIException {
        ArrayList tmpBasList = new ArrayList(dataManager.getEIObjects(40));

        tool.Tool.printDebugMsg("tmpBasList " + tmpBasList);

        BAT srcVV = getBATObject(smp.getSrcSMS().getAffLogicalMediaId());
        tool.Tool.printDebugMsg("basForSI " + srcVV.getBelongBASForVirtualSnapshot());

        boolean delOk, reTry;
        for (Iterator i = tmpBasList.iterator(); i.hasNext();) {
            BAS bas = (BAS) i.next();
            if (bas.isBASForVirtualSnapshot()) {
                continue;
            }

            if (bas.getAffLogicalMediaId() == smp.getSrcSMS().getAffLogicalMediaId() || bas.getAffLogicalMediaId() == smp.getDestSMS().getAffLogicalMediaId()) {
                tool.Tool.printDebugMsg("Delet src bas For Async " + bas.getBASIdString());

                for (Iterator j = bas.getBelongBAT().iterator(); j.hasNext();) {
                    BAT bat = (BAT) j.next();
                    tool.Tool.printDebugMsg("Delet bat For Async " + bat.getBATIdString());
                    reTry = false;
                    delOk = true;
                    do {
                        reTry = false;
                        try {
                            bat.delMe();
                            delOk = true;
                        } catch (EIException ei) {
                            tool.Tool.printDebugMsg("Del bat fail ", ei);
                            if (ei.status == 1) {
                                reTry = true;
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                tool.Tool.printDebugMsg(ei);
                                reTry = false;
                                delOk = false;
                            }
                        }
                    } while (reTry);
                    if (delOk) {
                        do {
                            try {
                                bat.device.refreshEIObjectData(bat);
                                Thread.sleep(250);
                            } catch (Exception ex) {
                                break;
                            }
                        } while (bat.isCreatingOrDeleting());
                    }
                }
                tool.Tool.printDebugMsg("Delet bas For Async " + bas.getBASIdString());

                try {
                    bas.delMe();
                } catch (Exception ex) {
                    tool.Tool.printDebugMsg("Del bas fail ", ex);
                }
            }
        }
    }

    /**
     * Removes async BAS/BAT objects of the pair's media, except those named in the pair's current
     * async attributes. A null source or destination SMS is just left out of the match.
     */
    public synchronized void deleteOldBasBatForAsync(SMP smp) throws AgentException, EIException {
        String srcBAS_Async = smp.getSourceBASForAsyncAttribute();
        String srcBAT_Async = smp.getSourceBATForAsyncAttribute();
        String dstBAS_Async = smp.getTargetBASForAsyncAttribute();
        String dstBAT_Async = smp.getTargetBATForAsyncAttribute();

        tool.Tool.printDebugMsg("srcBAS_Async "+srcBAS_Async+", srcBAT_Async "+srcBAT_Async+", dstBAS_Async "+dstBAS_Async+", dstBAT_Async "+dstBAT_Async);
        if(smp.getSrcSMS()!=null)tool.Tool.printDebugMsg("src MediaId "+smp.getSrcSMS().getAffLogicalMediaId());
        if(smp.getDestSMS()!=null)tool.Tool.printDebugMsg("dst MediaId "+smp.getDestSMS().getAffLogicalMediaId());
        
        ArrayList basList = new ArrayList(dataManager.getEIObjects(40));
        ArrayList batList = new ArrayList(dataManager.getEIObjects(37));
        tool.Tool.printDebugMsg("basList " + basList);
        tool.Tool.printDebugMsg("batList " + batList);


        boolean delOk, reTry;
        BAT bat;
        BAS bas;
        ArrayList<BAS> tmpBAS = new ArrayList();
        ArrayList<BAT> tmpBAT = new ArrayList();

        // Collects first, with contains() keeping each object once. Then it deletes all BATs
        // before any BAS.
        for (Iterator j = basList.iterator(); j.hasNext();) {
            bas = (BAS) j.next();

            if (((smp.getSrcSMS() != null && bas.getAffLogicalMediaId() == smp.getSrcSMS().getAffLogicalMediaId()) || (smp.getDestSMS() != null && bas.getAffLogicalMediaId() == smp.getDestSMS().getAffLogicalMediaId())) &&
                    !bas.getBASIdString().equals(dstBAS_Async) &&
                    !bas.getBASIdString().equals(srcBAS_Async) &&
                    !bas.isBASForVirtualSnapshot() && !tmpBAS.contains(bas)) {
                tmpBAS.add(bas);
                for (Iterator i = bas.getBelongBAT().iterator(); i.hasNext();) {
                    bat = (BAT) i.next();
                    if (!tmpBAT.contains(bat) && !bat.getBATIdString().equals(srcBAT_Async) && !bat.getBATIdString().equals(dstBAT_Async)) {
                        tmpBAT.add(bat);
                    }
                }
            }
        }
        tool.Tool.printDebugMsg("del bats " + tmpBAT);
        tool.Tool.printDebugMsg("del bass " + tmpBAS);

        for (Iterator i = tmpBAT.iterator(); i.hasNext();) {
            bat = (BAT) i.next();
            tool.Tool.printDebugMsg("Delet src bat For Async " + bat.getBATIdString());
            reTry = false;
            delOk = true;
            do {
                reTry = false;
                try {
                    bat.delMe();
                    delOk = true;
                } catch (EIException ei) {
                    tool.Tool.printDebugMsg("Del bat fail ", ei);
                    tool.Tool.printDebugMsg("bat is src bat "+bat.getBATIdString().equals(srcBAT_Async));
                    ei.printStackTrace();
                    // Only status 1 is retried. A BAT that fails otherwise stays, and its BAS
                    // delete below may then fail and is only logged.
                    if (ei.status == 1) {
                        reTry = true;
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ex) {
                        }
                    } else {
                        tool.Tool.printDebugMsg("Del BAT ", ei);
                        reTry = false;
                        delOk = false;
                    }
                }
            } while (reTry);
            if (delOk) {
                do {
                    try {
                        bat.device.refreshEIObjectData(bat);
                        Thread.sleep(250);
                    } catch (Exception ex) {
                        break;
                    }

                } while (bat.isCreatingOrDeleting());
            }
        }

        for (Iterator i = tmpBAS.iterator(); i.hasNext();) {
            bas = (BAS) i.next();
            tool.Tool.printDebugMsg("bas.getBelongBAT() "+bas.getBelongBAT());
            tool.Tool.printDebugMsg("Delet src bas For Async " + bas.getBASIdString());
            try {
                bas.delMe();
            } catch (Exception ex) {
                ex.printStackTrace();
                tool.Tool.printDebugMsg("Del bas fail ", ex);
            }
        }
    }

    /**
     * The media id is taken from the SMS, so sms must not be null.
     */
    public synchronized BAT createAndGetBATForAsync(SMS sms, BAS bas, boolean setActBAT) throws AgentException, EIException {
        return createAndGetBATForAsync(sms.getAffLogicalMediaId(), bas, setActBAT);
    }
}
