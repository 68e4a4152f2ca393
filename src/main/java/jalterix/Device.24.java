package jalterix;
import jalterix.data.DataManager;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.SAS;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.dataService.SpaceThresholdDes;
import jalterix.dataService.dataServiceCode;
import jalterix.message.CreateDataServiceCmd;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import tool.Tool;
import tool.UnicodeProperties;

/**
 * Reads and writes controller attributes of data-service objects through dcmd and
 * getControllerConfiguration. Each request is built from the object's type code and uids plus an
 * attribute key. Because the methods are synchronized, only one such request runs per Device at a
 * time.
 */
public class Device
        implements Cloneable {
    CreateDataServiceCmd dcmd;
    public DataManager dataManager = new DataManager();

    /**
     * Starts at -1. Every request header in this class is built from this value.
     */
    public int objInterfaceIdCode = -1;

    /**
     * Shared by all Device instances. initGlobalAttribute copies it into a new map on every call.
     */
    private static UnicodeProperties specDef = new UnicodeProperties();

    /**
     * Delegates to the overload with the trailing argument set to 0.
     */
    public synchronized void addSnapshotLunFilter_maskNew(int chlLogicalNum, int scsiId, int lun, int actualLun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName)
            throws AgentException, EIException {
        addSnapshotLunFilter_maskNew(chlLogicalNum, scsiId, lun, actualLun, filterType, writeMode, VolId, strMask, strId, strName, 0);
    }

    /**
     * Reads the space threshold attribute of a SAS or a BAS. Any argument that is not a SAS is
     * cast to BAS.
     */
    public synchronized SpaceThresholdDes getSpaceThreadHold(Object SASorBAS) throws AgentException, EIException {
        SpaceThresholdDes rc = null;
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        String key;
        int idlen, type;
        if (SASorBAS instanceof SAS) {
            SAS sas = (SAS) SASorBAS;
            SASUid = sas.getSASUid();

            key = "SASSpaceUtilThresholds";
            idlen = 8;
            type = 1;
        } else {
            BAS bas = (BAS) SASorBAS;
            SASUid = bas.getSASUid();
            BASUid = bas.getBASUid();

            key = "BASSpaceAllocThresholds";
            idlen = 16;
            type = 17;
        }
        // The reply buffer is the request size plus 1024 bytes of room for the value. For a SAS
        // this is 40 + 8 + 22 ("SASSpaceUtilThresholds") + 1024 = 1094 bytes, and for a BAS it is
        // 40 + 16 + 23 + 1024 = 1103.
        byte[] out = new byte[40 + idlen + key.length() + 1024];

        // The fourth identifier argument is -1 in every request made by this class.
        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, BASUid, -1L, key), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);

        Tool.getInt(output, 20, 2);
        // In output, bytes 16-17 hold the attribute length and bytes 18-19 hold its offset within
        // the same array.
        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);

        // A zero length returns null, not an empty SpaceThresholdDes.
        if (attriLen > 0) {
            rc = new SpaceThresholdDes(Tool.getByte(output, attriOff, attriLen));
        }

        return rc;
    }

    /**
     * Writes the object's spaceThres using the same SAS/BAS split and keys as getSpaceThreadHold.
     */
    public synchronized void setSpaceThreadHold(Object SASorBAS) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        String key;
        int type;
        SpaceThresholdDes space;
        if (SASorBAS instanceof SAS) {
            SAS sas = (SAS) SASorBAS;
            SASUid = sas.getSASUid();

            key = "SASSpaceUtilThresholds";
            int idlen = 8;
            type = 1;
            space = sas.spaceThres;
        } else {
            BAS bas = (BAS) SASorBAS;
            SASUid = bas.getSASUid();
            BASUid = bas.getBASUid();

            key = "BASSpaceAllocThresholds";
            int idlen = 16;
            type = 17;
            space = bas.spaceThres;
        }
        byte[] attri = space.toAttributeData();
        Tool.printHexBytes(attri, "setSpaceThreadHold attri: ");
        // Writes read only the status back, so the reply buffer is a fixed 24 bytes whatever the
        // size of the value.
        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, -1L, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized ArrayList getBackupSchedule(BAS bas) throws AgentException, EIException {
        ArrayList rc = new ArrayList();
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;

        int idlen = 16;
        int type = 17;
        SASUid = bas.getSASUid();
        BASUid = bas.getBASUid();

        String key = "BASBackupSchedule";
        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, BASUid, -1L, key), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);

        Tool.getInt(output, 20, 2);
        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);
        // Records sit back to back in the attribute area. Each record's own length is read from
        // bytes 2-3 of that record, and the loop moves the offset forward and shrinks the
        // remaining length by that amount. A total length of 0 gives an empty list.
        while (attriLen > 0) {
            int desLen = Tool.getInt(output, attriOff + 2, 2);
            BackupSchedule sche = new BackupSchedule(Tool.getByte(output, attriOff, desLen));

            rc.add(sche);
            attriOff += desLen;
            attriLen -= desLen;
        }

        return rc;
    }

    public synchronized void setBackupSchedule(BAS bas) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        int idlen = 16;
        int type = 17;
        SASUid = bas.getSASUid();
        BASUid = bas.getBASUid();

        String key = "BASBackupSchedule";

        byte[] attri;
        // Schedules are concatenated in the iteration order of bas.backups, giving the
        // back-to-back layout that getBackupSchedule reads. An empty list sends an empty
        // attribute.
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            Iterator i = bas.backups.iterator();
            while (i.hasNext()) {
                BackupSchedule bak = (BackupSchedule) i.next();
                bs.write(bak.toListData());
            }
            attri = bs.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            attri = new byte[0];
        }

        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, -1L, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized ArrayList getPruneGroup(BAT bat) throws AgentException, EIException {
        ArrayList rc = new ArrayList();
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;

        int idlen = 16;
        int type = 18;
        SASUid = bat.getSASUid();
        BASUid = bat.getBASUid();
        BATUid = bat.getBATUid();

        String key = "BATPruneGroup";
        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);

        Tool.getInt(output, 20, 2);
        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);
        while (attriLen > 0) {
            int desLen = Tool.getInt(output, attriOff + 2, 2);
            // Prune group records are parsed with the BackupSchedule layout, and the list holds
            // BackupSchedule objects.
            BackupSchedule sche = new BackupSchedule(Tool.getByte(output, attriOff, desLen));

            rc.add(sche);
            attriOff += desLen;
            attriLen -= desLen;
        }

        return rc;
    }

    public synchronized String getSMPLabel(Object SmsOrSmp, String key, boolean onSrc) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long SMSUid = -1L;
        long SMPUid = -1L;
        int idlen = -1;
        int type = -1;
        // Each kind has a fixed idlen and type pair: SMS uses 16 and 33, SMP uses 24 and 34.
        if ((SmsOrSmp instanceof SMS)) {
            idlen = 16;
            type = 33;
            SASUid = ((SMS) SmsOrSmp).getSASUid();
            SMSUid = ((SMS) SmsOrSmp).getSMSUid();
        } else if ((SmsOrSmp instanceof SMP)) {
            idlen = 24;
            type = 34;
            SASUid = ((SMP) SmsOrSmp).getSASUid();
            // onSrc chooses whether the source or the destination SMS uid is sent for the SMP.
            if (onSrc) {
                SMSUid = ((SMP) SmsOrSmp).getSrcSMSUid();
            } else {
                SMSUid = ((SMP) SmsOrSmp).getDstSMSUid();
            }
            SMPUid = ((SMP) SmsOrSmp).getSMPUid();
        }
        // An SMS uid of 0 on the chosen side returns an empty label without sending a request to
        // the controller.
        if (SMSUid == 0L) {
            return "";
        }
        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, SMSUid, SMPUid, key), out);
        byte[] output = Tool.shiftByte(out, 16);

        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);
        // The label is decoded with the platform default charset.
        return new String(Tool.getByte(output, attriOff, attriLen));
    }

    public synchronized String getBATGroupLabel(BAT bat) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        int idlen = 24;
        int type = 18;

        String key = dataServiceCode.preDefinedObjAttribute[0];

        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, bat.getSASUid(), -1L, bat.getBASUid(), bat.getBATUid(), key), out);
        byte[] output = Tool.shiftByte(out, 16);

        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);
        return new String(Tool.getByte(output, attriOff, attriLen));
    }

    /**
     * Reads a keyed attribute of a SAS, BAS or BAT. An SMP is rejected with an EIException.
     */
    public synchronized String getDataServiceAttribute(Object object, String key) throws AgentException, EIException {
        String ret = "";
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = 0L;
        long BASUid = 0L;
        long BATUid = 0L;
        int idlen = 0;
        int type = 0;

        if ((object instanceof SAS)) {
            SASUid = ((SAS) object).getSASUid();
            idlen = 8;
            type = 1;
        } else if ((object instanceof BAS)) {
            SASUid = ((BAS) object).getSASUid();
            BASUid = ((BAS) object).getBASUid();
            idlen = 16;
            type = 17;
        } else if ((object instanceof BAT)) {
            SASUid = ((BAT) object).getSASUid();
            BASUid = ((BAT) object).getBASUid();
            BATUid = ((BAT) object).getBATUid();
            idlen = 24;
            type = 18;
        } else if ((object instanceof SMP)) {
            throw new EIException(-1, "Not Support SMP!");
        }
        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key), out);
        byte[] output = Tool.shiftByte(out, 16);

        try {
            chkStatus(output);
        } catch (Exception e) {
        }
        Tool.getInt(output, 20, 2);
        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);

        ret = new String(Tool.getByte(output, attriOff, attriLen));

        return ret;
    }

    /**
     * Any argument that is not a BAS is cast to BAT.
     */
    public synchronized String getBASorBATLabel(Object BASorBAT, boolean name) throws AgentException, EIException {
        String ret = "";
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;
        String key;
        int idlen, type;
        if ((BASorBAT instanceof BAS)) {
            BAS bas = (BAS) BASorBAT;
            SASUid = bas.getSASUid();
            BASUid = bas.getBASUid();

            // The name flag chooses the key. A BAS uses entries 1 or 2 and a BAT uses entries 3 or
            // 4, the same indexes setBASorBATLabel writes.
            key = dataServiceCode.preDefinedObjAttribute[(name ? 1 : 2)];
            idlen = 16;
            type = 17;
        } else {
            BAT bat = (BAT) BASorBAT;
            SASUid = bat.getSASUid();
            BASUid = bat.getBASUid();
            BATUid = bat.getBATUid();

            key = dataServiceCode.preDefinedObjAttribute[(name ? 3 : 4)];
            idlen = 24;
            type = 18;
        }
        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key), out);
        byte[] output = Tool.shiftByte(out, 16);

        try {
            chkStatus(output);
        } catch (Exception e) {
        }
        Tool.getInt(output, 20, 2);
        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);

        ret = new String(Tool.getByte(output, attriOff, attriLen));

        return ret;
    }

    public synchronized boolean getBASPreallocate(BAS bas) throws AgentException, EIException {
        boolean ret = false;
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;
        SASUid = bas.getSASUid();
        BASUid = bas.getBASUid();

        String key = dataServiceCode.preDefinedObjAttribute[12];
        int idlen = 16;
        int type = 17;

        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key), out);
        byte[] output = Tool.shiftByte(out, 16);

        try {
            chkStatus(output);
        } catch (Exception e) {
        }
        Tool.getInt(output, 20, 2);
        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);

        String value = new String(Tool.getByte(output, attriOff, attriLen));
        // Only a stored value equal to "all", in any case, reads as true. "None", an empty value
        // or anything else reads as false.
        return value.equalsIgnoreCase("all");
    }

    /**
     * Sets a keyed attribute on a SAS, BAS, BAT or SMS. The value is encoded with the platform
     * default charset and is not trimmed.
     */
    public synchronized void setDataServiceObjectLabel(Object object, String key, String value) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = 0L;
        long BASUid = 0L;
        long BATUid = 0L;
        int type = -1;
        if ((object instanceof SAS)) {
            type = 1;
            SASUid = ((SAS) object).getSASUid();
        } else if ((object instanceof BAS)) {
            type = 17;
            SASUid = ((BAS) object).getSASUid();
            BASUid = ((BAS) object).getBASUid();
        } else if ((object instanceof BAT)) {
            // While a BAT has an operation in progress, the write is skipped and the method
            // returns normally, with no exception.
            if (((BAT) object).isOpInProgress()) {
                return;
            }

            type = 18;
            SASUid = ((BAT) object).getSASUid();
            BASUid = ((BAT) object).getBASUid();
            BATUid = ((BAT) object).getBATUid();
        } else if ((object instanceof SMS)) {

            type = 33;
            SASUid = ((SMS) object).getSASUid();
            // The SMS uid goes in the same identifier slot that getSMPLabel and setSMPLabel fill
            // with SMSUid, so here it is passed through BASUid.
            BASUid = ((SMS) object).getSMSUid();
        } else if ((object instanceof SMP)) {
            throw new EIException(-1, "Not Support SMP!");
        }
        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key, value
                .getBytes()), out);

        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized void setSMPLabel(Object SmpOrSms, String key, String value, boolean srcSide) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long SMSUid = -1L;
        long SMPUid = -1L;
        int type = -1;
        if ((SmpOrSms instanceof SMS)) {
            type = 33;
            SASUid = ((SMS) SmpOrSms).getSASUid();
            SMSUid = ((SMS) SmpOrSms).getSMSUid();
        } else if ((SmpOrSms instanceof SMP)) {
            type = 34;
            SASUid = ((SMP) SmpOrSms).getSASUid();
            if (srcSide) {
                SMSUid = ((SMP) SmpOrSms).getSrcSMSUid();
            } else {
                SMSUid = ((SMP) SmpOrSms).getDstSMSUid();
            }
            SMPUid = ((SMP) SmpOrSms).getSMPUid();
        }
        // Leading and trailing whitespace is dropped, and the text is encoded with the platform
        // default charset.
        byte[] attri = value.trim().getBytes();

        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, SMSUid, SMPUid, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    /**
     * Writes the same key that getBATGroupLabel reads, preDefinedObjAttribute[0].
     */
    public synchronized void setBATGroupLabel(BAT bat, String value) throws AgentException, EIException {
        if (bat.isOpInProgress()) {
            return;
        }
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;
        String key = dataServiceCode.preDefinedObjAttribute[0];
        int type = 18;
        SASUid = bat.getSASUid();
        BASUid = bat.getBASUid();
        BATUid = bat.getBATUid();

        byte[] attri = value.trim().getBytes();
        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized void setBASPreallocate(BAS bas, boolean b) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;
        SASUid = bas.getSASUid();
        BASUid = bas.getBASUid();

        String key = dataServiceCode.preDefinedObjAttribute[12];
        int idlen = 16;
        int type = 17;

        // Stored as "All" or "None", which getBASPreallocate compares against "all" without regard
        // to case.
        byte[] attri = b ? "All".trim().getBytes() : "None".trim().getBytes();

        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized void setBASorBATLabel(Object BASorBAT, boolean name, String value) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;
        String key;
        int type;
        if ((BASorBAT instanceof BAS)) {
            BAS bas = (BAS) BASorBAT;
            SASUid = bas.getSASUid();
            BASUid = bas.getBASUid();

            key = dataServiceCode.preDefinedObjAttribute[(name ? 1 : 2)];
            int idlen = 16;
            type = 17;
        } else {
            BAT bat = (BAT) BASorBAT;
            if (bat.isOpInProgress()) {
                return;
            }
            SASUid = bat.getSASUid();
            BASUid = bat.getBASUid();
            BATUid = bat.getBATUid();

            key = dataServiceCode.preDefinedObjAttribute[(name ? 3 : 4)];
            int idlen = 24;
            type = 18;
        }
        byte[] attri = value.trim().getBytes();
        byte[] out = new byte[24];
        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized void setPruneGroup(BAT bat) throws AgentException, EIException {
        if (bat.isOpInProgress()) {
            return;
        }
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;
        int idlen = 24;
        int type = 18;
        SASUid = bat.getSASUid();
        BASUid = bat.getBASUid();
        BATUid = bat.getBATUid();

        String key = "BATPruneGroup";

        byte[] attri;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // Same concatenation as setBackupSchedule, taken from bat.backups. On any exception an
            // empty attribute is sent.
            Iterator i = bat.backups.iterator();
            while (i.hasNext()) {
                BackupSchedule bak = (BackupSchedule) i.next();
                bs.write(bak.toListData());
            }
            attri = bs.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            attri = new byte[0];
        }

        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized void initGlobalAttribute() throws AgentException, EIException {
        HashMap rc = new HashMap();
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        // Here idlen is the length of "ActivatableFeatures", 19. It only sizes the reply buffer.
        int idlen = "ActivatableFeatures".length();
        int type = 0;

        HashMap preDefinedLimitSpec = new HashMap();
        Iterator i = specDef.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();

            // Each entry is copied into a new map stored under data id 29, so changing that map
            // does not change specDef.
            preDefinedLimitSpec.put(new String(key), new String((String) specDef.get(key)));
        }

        this.dataManager.addData(29, preDefinedLimitSpec);

        byte[] out = null;
        for (int i1 = 0; i1 < dataServiceCode.GlobalAttribute.length; i1++) {
            // entries 1 and 3 come from the predefined limit spec instead of the controller
            if (i1 == 1) {
                // A missing spec key makes new Integer throw NumberFormatException, so both limit
                // names must be present in specDef.
                rc.put(dataServiceCode.GlobalAttribute[i1], new Integer((String) preDefinedLimitSpec.get("maximumSnapshotImagesOfASourceVolume")));
            } else if (i1 == 3) {
                rc.put(dataServiceCode.GlobalAttribute[i1], new Integer((String) preDefinedLimitSpec.get("maximumBATMap")));
            }

            if ((i1 != 1) && (i1 != 3)) {
                out = new byte[40 + idlen + dataServiceCode.GlobalAttribute[i1].length() + 1024];

                getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, -1L, -1L, -1L, -1L, dataServiceCode.GlobalAttribute[i1]), out);
                byte[] output = Tool.shiftByte(out, 16);
                // If the read for one attribute fails, the exception is dropped and that name is
                // left out of the map stored under 24.
                try {
                    chkStatus(output);
                    Tool.getInt(output, 20, 2);
                    int attriLen = Tool.getInt(output, 16, 2);
                    int attriOff = Tool.getInt(output, 18, 2);

                    rc.put(dataServiceCode.GlobalAttribute[i1], new Integer(Tool.getInt(output, attriOff, attriLen)));
                } catch (Exception e) {
                }
            }
        }
        this.dataManager.addData(24, rc);

        // Volume copy support is set up only after the global attribute map has been stored.
        if (isVolCopySupported_EI()) {
            initVolCopySupport();
        }
    }
}
