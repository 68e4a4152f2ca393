package jalterix;
import jalterix.data.DataManager;
import jalterix.data.PAGE110;
import jalterix.dataService.dataServiceCode;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;

import java.awt.Component;
import java.util.Arrays;
import java.util.HashMap;
import tool.Tool;

/**
 * Wraps one agent connection. The synchronized methods run one controller request at a time per
 * Device, so a multi-step exchange such as send, receive and get-response cannot interleave with
 * another thread's request on the same object.
 */
public class Device implements Cloneable {

    Agent agent;
    CreateEICmd cmd;
    CreateGeneralTargetCmd tcmd;
    public Component creater;
    public int deviceID;

    public DataManager dataManager = new DataManager();

    String eiSpecVer = "";
    public boolean support348FW = false;
    public boolean support371FW = false;

    /**
     * Three requests in a fixed order: the FRU-ID length, then the bytes, then 0 to finish. Each
     * reply's status is read from bytes 16-17 of out, and a nonzero status throws before the next
     * step is sent.
     */
    public synchronized void setDeviceConfigurationFruId(int descriptor, byte[] FruId) throws AgentException, EIException {
        byte[] out = new byte[24];
        getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationFruId(34, descriptor, FruId.length), out);
        int status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Set FRU-ID First Cmd Error");
        }


        getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationFruId(34, descriptor, FruId), out);
        status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Set FRU-ID Subsequent Cmd Error");
        }


        getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationFruId(34, descriptor, 0), out);
        status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Set FRU-ID finish Cmd Error");
        }
    }


    /**
     * Set only by issueScsiCmdRecv and read back through getIssueRecvData.
     */
    protected byte[] issuerecvData = null;

    public void setPollSafteDevicesStatus(long magicNo, boolean canDoPollSafteDevs) {
        agent.io.setSESPollThreadUpdateSafteDeviceStatus(magicNo, canDoPollSafteDevs);
    }

    /**
     * Builds a 27-byte block. The data length is split into a low byte at 9 and a high byte at 11,
     * so only 16 bits are kept: 512 gives b[9]=0x00 and b[11]=0x02, and 65536 gives zeros in both.
     */
    public byte[] fillATA_PassthroughCmdCDB(int dataLength) {
        byte[] b = new byte[27];
        Arrays.fill(b, (byte) 0);
        b[2] = 0x02;
        b[4] = 0x07;
        b[5] = 0x07;
        b[7] = 0x07;
        b[9] = (byte) (dataLength & 0xFF);
        b[11] = (byte) (dataLength >> 8 & 0xFF);
        b[19] = (byte) 0x92;

        // Writes 1..7 into the even bytes 6..18 and into bytes 20..26. This leaves the odd bytes
        // 9, 11 and 19 set above.
        for (int i = 0; i < 7; i++) {
            b[6 + i * 2] = (byte) (i + 1);
            b[20 + i] = (byte) (i + 1);
        }

        return b;
    }

    public synchronized long issueSimpleCmd(int logChlNo, int deviceId, int deviceLUN, int Options, int senseDataLen, int dataTransferLen, int cmdTomeout, byte[] CDB_data) throws AgentException, IssueScsiCmdException {
        return issueSimpleCmd(logChlNo, deviceId, deviceLUN, Options, senseDataLen, dataTransferLen, cmdTomeout, CDB_data, (byte) -1);
    }

    /**
     * Fields are bytes 8-10 for channel, id and LUN, 12 for options, 14 for CDB length, 15 for
     * sense length, 16-19 for transfer length, 20-23 for timeout, and the CDB from 24. Single-byte
     * fields keep only the low 8 bits, so a CDB longer than 255 bytes gets a wrong length byte.
     * The returned tag, read from reply bytes 12-19, identifies the command to the send, receive,
     * response and free requests.
     */
    public synchronized long issueSimpleCmd(int logChlNo, int deviceId, int deviceLUN, int Options, int senseDataLen, int dataTransferLen, int cmdTomeout, byte[] CDB_data, byte PorS) throws AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[24 + CDB_data.length];
        byte[] outputData = new byte[20];
        Arrays.fill(dataBlock, (byte) 0);
        dataBlock[8] = (byte) logChlNo;
        dataBlock[9] = (byte) deviceId;
        dataBlock[10] = (byte) deviceLUN;
        dataBlock[12] = (byte) Options;
        dataBlock[14] = (byte) CDB_data.length;
        dataBlock[15] = (byte) senseDataLen;
        Tool.setValue(dataBlock, dataTransferLen, 16, 4);
        Tool.setValue(dataBlock, cmdTomeout, 20, 4);
        System.arraycopy(CDB_data, 0, dataBlock, 24, CDB_data.length);
        // -1 in PorS selects the agent call without a PorS argument. Every overload without PorS
        // passes -1.
        if (PorS == -1) {
            agent.ndPassThrough(cmd.setIssueSCSICmd(1, dataBlock), outputData, this.deviceID);
        } else {
            agent.ndPassThrough(cmd.setIssueSCSICmd(1, dataBlock), outputData, this.deviceID, PorS);
        }
        chkIssueScsiCmdStatus(outputData);
        long cmdTag = Tool.getLong(outputData, 12, 8);

        return cmdTag;
    }


    public synchronized int[] issueScsiCmdSend(long cmdTag, int offset, int dataLen, byte[] data, int dataOffset) throws AgentException, IssueScsiCmdException {
        return issueScsiCmdSend(cmdTag, offset, dataLen, data, dataOffset, (byte) -1);
    }


    /**
     * With data null or dataLen 0, the payload area stays zero-filled. Otherwise data must hold
     * dataLen bytes from dataOffset. Returns {offset, copied length} from reply bytes 20 and 24.
     */
    public synchronized int[] issueScsiCmdSend(long cmdTag, int offset, int dataLen, byte[] data, int dataOffset, byte PorS) throws AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[24 + dataLen];
        byte[] outputData = new byte[28];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, offset, 16, 4);
        Tool.setValue(dataBlock, dataLen, 20, 4);
        if (dataLen != 0 && data != null) {
            System.arraycopy(data, dataOffset, dataBlock, 24, dataLen);
        }
        if (PorS == -1) {
            agent.ndPassThrough(cmd.setIssueSCSICmd(2, dataBlock), outputData, this.deviceID);
        } else {
            agent.ndPassThrough(cmd.setIssueSCSICmd(2, dataBlock), outputData, this.deviceID, PorS);
        }
        chkIssueScsiCmdStatus(outputData);
        int offsetAndCopiedLen[] = new int[2];
        offsetAndCopiedLen[0] = Tool.getInt(outputData, 20, 4);
        offsetAndCopiedLen[1] = Tool.getInt(outputData, 24, 4);
        return offsetAndCopiedLen;
    }


    public synchronized int[] issueScsiCmdRecv(long cmdTag, int offset, int maxLength) throws AgentException, IssueScsiCmdException {
        return issueScsiCmdRecv(cmdTag, offset, maxLength, (byte) -1);
    }

    /**
     * The reply buffer has 28 header bytes followed by maxLength data bytes. All maxLength bytes
     * are kept, whatever copied length the reply reports.
     */
    public synchronized int[] issueScsiCmdRecv(long cmdTag, int offset, int maxLength, byte PorS) throws AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[24];
        byte[] outputData = new byte[28 + maxLength];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, offset, 16, 4);
        Tool.setValue(dataBlock, maxLength, 20, 4);
        if (PorS == -1) {
            agent.ndPassThrough(cmd.setIssueSCSICmd(3, dataBlock), outputData, this.deviceID);
        } else {
            agent.ndPassThrough(cmd.setIssueSCSICmd(3, dataBlock), outputData, this.deviceID, PorS);
        }
        chkIssueScsiCmdStatus(outputData);
        int offsetAndCopiedLen[] = new int[2];
        offsetAndCopiedLen[0] = Tool.getInt(outputData, 20, 4);
        offsetAndCopiedLen[1] = Tool.getInt(outputData, 24, 4);

        // With maxLength 0, issuerecvData keeps the data from the previous receive.
        if (maxLength != 0) {
            issuerecvData = new byte[maxLength];
            System.arraycopy(outputData, 28, issuerecvData, 0, maxLength);
        }

        return offsetAndCopiedLen;
    }

    public synchronized byte[] getIssueRecvData() {
        return issuerecvData;
    }

    public synchronized byte[] issueScsiCmdGetResp(long cmdTag, int timeout, int senseLen) throws AgentException, IssueScsiCmdException {
        return issueScsiCmdGetResp(cmdTag, timeout, senseLen, (byte) -1);
    }

    /**
     * Sense data starts at reply byte 24. With senseLen 0, an empty array is returned.
     */
    public synchronized byte[] issueScsiCmdGetResp(long cmdTag, int timeout, int senseLen, byte PorS) throws AgentException, IssueScsiCmdException {
        byte[] senseData = new byte[senseLen];
        byte[] dataBlock = new byte[20];
        byte[] outputData = new byte[24 + senseLen];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, timeout, 16, 4);
        if (PorS == -1) {
            agent.ndPassThrough(cmd.setIssueSCSICmd(4, dataBlock), outputData, this.deviceID);
        } else {
            agent.ndPassThrough(cmd.setIssueSCSICmd(4, dataBlock), outputData, this.deviceID, PorS);
        }
        chkIssueScsiCmdStatus(outputData);
        if (senseLen != 0) {
            System.arraycopy(outputData, 24, senseData, 0, senseLen);
        }
        return senseData;
    }

    public synchronized long issueScsiCmdPost(long postDataLength) throws AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[12];
        byte[] outputData = new byte[20];
        Tool.setValue(dataBlock, postDataLength, 8, 4);
        agent.ndPassThrough(cmd.setIssueSCSICmd(9, dataBlock), outputData, this.deviceID);
        chkIssueScsiCmdStatus(outputData);
        long cmdTag = Tool.getLong(outputData, 12, 8);

        return cmdTag;
    }

    /**
     * Same fields as issueSimpleCmd, shifted 12 bytes to make room for the tag at 8-15 and the
     * offset at 16-19. Sub-op codes used in this class: 1 simple, 2 send, 3 receive, 4 response, 9
     * post, 10 issue, 11 free.
     */
    public synchronized void issueScsiCmdIssueCmd(long cmdTag, int offset, int logChlNo, int deviceId, int deviceLUN, int Options, int senseDataLen, int dataTransferLen, int cmdTomeout, byte[] CDB_data) throws AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[36 + CDB_data.length];
        byte[] outputData = new byte[20];
        Arrays.fill(dataBlock, (byte) 0);
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, offset, 16, 4);
        dataBlock[20] = (byte) logChlNo;
        dataBlock[21] = (byte) deviceId;
        dataBlock[22] = (byte) deviceLUN;
        dataBlock[24] = (byte) Options;
        dataBlock[26] = (byte) CDB_data.length;
        dataBlock[27] = (byte) senseDataLen;
        Tool.setValue(dataBlock, dataTransferLen, 28, 4);
        Tool.setValue(dataBlock, cmdTomeout, 32, 4);
        System.arraycopy(CDB_data, 0, dataBlock, 36, CDB_data.length);
        agent.ndPassThrough(cmd.setIssueSCSICmd(10, dataBlock), outputData, this.deviceID);
        chkIssueScsiCmdStatus(outputData);
    }

    public synchronized void issueScsiCmdFreeResource(long cmdTag) throws AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[16];
        byte[] outputData = new byte[20];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        agent.ndPassThrough(cmd.setIssueSCSICmd(11, dataBlock), outputData, this.deviceID);
        chkIssueScsiCmdStatus(outputData);
    }

    //IO Channel Diagnostics
    public synchronized void ioChannelDiagnostics(int diagOpCode, int diagType, int channelNo, int targetDeviceId,
                                                  int loopbackType, int multiple, int compareData, int stopOnError, long iterationCount,
                                                  int payloadSize, long payloadData, byte[] outputData) throws AgentException, EIException {
        int modes = 0;
        // Sent before the diagnostic block. If it throws, no diagnostic request goes out.
        miscResetShutdownController(3);

        byte[] dataBlock;
        // Opcode 0x01 carries parameters in bytes 12..35 and needs 36 bytes. Other opcodes send
        // only the 12-byte header.
        if (diagOpCode == 0x01) {
            dataBlock = new byte[36];
        } else {
            dataBlock = new byte[12];
        }
        Arrays.fill(dataBlock, (byte) 0);
        dataBlock[1] = 0x01;
        dataBlock[2] = 0x18;
        dataBlock[4] = 0x41;

        Tool.setValue(dataBlock, diagOpCode, 5, 1);
        Tool.setValue(dataBlock, diagType, 6, 1);
        Tool.setValue(dataBlock, channelNo, 8, 1);
        Tool.setValue(dataBlock, targetDeviceId, 9, 1);

        // Mode bits: 0x01 for loopback (type 0x01) or multiple (type 0x09), 0x10 for compare, 0x20
        // for stop-on-error. For example, type 0x09 with multiple=1, compareData=1 and
        // stopOnError=0 gives 0x11.
        if (diagOpCode == 0x01) {
            if (diagType == 0x01 && loopbackType > 0)
                modes += 0x01;
            if (diagType == 0x09 && multiple > 0)
                modes += 0x01;
            if (compareData > 0)
                modes += 0x10;
            if (stopOnError > 0)
                modes += 0x20;

            Tool.setValue(dataBlock, modes, 12, 1);

            // In multiple mode the count is written as two 4-byte fields. Otherwise it is one
            // 8-byte field at the same offset.
            if (multiple > 0 && diagType == 0x09) {
                Tool.setValue(dataBlock, iterationCount, 16, 4);
                Tool.setValue(dataBlock, iterationCount, 20, 4);
            } else {
                Tool.setValue(dataBlock, iterationCount, 16, 8);
            }
            Tool.setValue(dataBlock, payloadSize, 24, 4);
            Tool.setValue(dataBlock, payloadData, 28, 8);
        }
        // This block goes straight to the agent rather than through cmd, which is why the header
        // bytes are set here.
        agent.ndPassThrough(dataBlock, outputData, this.deviceID);
        chkStatus(outputData);
    }

    /**
     * Logs out first, because forceClose drops the agent. After either method, agent is null and
     * every call that uses it throws NullPointerException, including a second close.
     */
    public void close() throws AgentException {
        agent.logout();
        forceClose();
    }

    public void forceClose() {
        this.creater = null;
        this.agent.handler = null;
        agent.close();
        agent = null;
    }


    private void chkStatus(byte[] source) throws EIException {
        int op = Tool.getInt(source, 2, 2);
        int status = Tool.getInt(source, 4, 2);
        int addstatus = Tool.getInt(source, 6, 2);
        if (status != 0) {
            throw new EIException(status, addstatus, op);
        }
    }


    private void chkISCSIAddiStatus(byte[] source) throws EIException {
        int op = Tool.getInt(source, 2, 2);
        int status = Tool.getInt(source, 4, 2);
        int addStatus = Tool.getInt(source, 6, 2);
        if (status != 0) {
            throw new EIException(status, addStatus, op);
        }
    }


    /**
     * Reads status at bytes 4-5, additional status at 6-7 and the opcode at byte 8. The method
     * returns only when status is 0 and, for opcode 4, I/O status is also 0. For opcode 4 the I/O
     * status at 20-21 replaces the message. For example, status 0 with I/O status 17 throws
     * "Command Timeout".
     */
    private void chkIssueScsiCmdStatus(byte[] source) throws IssueScsiCmdException {
        int status = Tool.getInt(source, 4, 2);
        int addStatusCode = Tool.getInt(source, 6, 2);
        int ioOpStatus = 0;
        int targetStatus = 0;
        int opCode = source[8];
        String strStatus = "";
        if (status == 0) {
            strStatus = "Command/Operation completed successfully.";
        } else if (status == 0x01) {
            // Status 0x01 means in-progress on a receive and busy elsewhere, but it always throws.
            if (opCode == 3) {
                strStatus = "Command-in-progress.";
            } else {
                strStatus = "Busy";
            }
        } else if (status == 0xFFFF) {
            switch (addStatusCode) {
                case 0:
                    strStatus = "General invalid parameter.";
                    break;
                case 1:
                    strStatus = "Command tag not found (may hava timed out).";
                    break;
                case 2:
                    strStatus = "Invalid Operation. Command tag was found but current command inconsistent with operation corresponding to command tag.";
                    break;
                case 3:
                    strStatus = "Command parameter error.";
                    break;
                default:
                    strStatus = "Not defined, status: " + status + " additional status: " + addStatusCode;
            }
        } else if (status == 0xFFFD) {
            if (addStatusCode == 0) {
                strStatus = "General insufficient resources.";
            } else if (addStatusCode == 1) {
                strStatus = "Maximum number of concurrent operations exceeded.";
            } else if (addStatusCode == 2) {
                strStatus = "For \"Issue Simple Command\" or \"Post Data\" Set data length exceeds maximum supported length.";
            }
        } else if (status == 0xFFFC) {
            strStatus = "Not ready.";
        } else {
            strStatus = "Unknown issue";
        }
        if (opCode == 4) {
            ioOpStatus = Tool.getInt(source, 20, 2);
            targetStatus = (int) source[22] & 0xFF;
            switch (ioOpStatus) {
                case 0:
                    strStatus = "OK";
                    // A target status of 255 is left out of the message.
                    if (targetStatus != 255) {
                        strStatus += ", and Target Status is " + targetStatus;
                    }
                    if (targetStatus == 2) {
                        IssueScsiCmdException excp = new IssueScsiCmdException(strStatus);
                        excp.status = status;
                        excp.addStatus = addStatusCode;
                        excp.ioOpStatus = ioOpStatus;
                        excp.targetStatus = targetStatus;
                    }
                    break;
                case 1:
                    strStatus = "Select timeout";
                    break;
                case 2:
                    strStatus = "Gross Target Error";
                    break;
                case 3:
                    strStatus = "Unexpected Disconnet";
                    break;
                case 9:
                    strStatus = "Parity Error";
                    break;
                case 17:
                    strStatus = "Command Timeout";
                    break;
                case 18:
                    strStatus = "Command Abort";
                    break;
                case 24:
                    strStatus = "Command Should be retried";
                    break;
                case 31:
                    strStatus = "Command was cleared from queue (e.q., due to other command failure). Can be retried.";
                    break;
                case 33:
                    strStatus = "Data Underrun encountered";
                    break;
                case 34:
                    strStatus = "Data Overrun encountered";
                    break;
                case 35:
                    strStatus = "Data Under/Overrun encountered";
                    break;
                case 127:
                    strStatus = "Undefined error";
                    break;
                case 65535:
                    strStatus = "Command in progress.";
                    break;
                default:
                    break;
            }
        }
        if (status == 0 && ioOpStatus == 0) {
            return;
        }
        IssueScsiCmdException excp = new IssueScsiCmdException(strStatus);
        excp.status = status;
        excp.addStatus = addStatusCode;
        if (opCode == 4) {
            excp.ioOpStatus = ioOpStatus;
            excp.targetStatus = targetStatus;
        }
        throw excp;
    }

    public boolean supportCrossCtlrMap() {
        boolean rc = false;
        if (getPage110() != null && getPage110().isSupportCrossCtlrLdMapLun())
            rc = true;

        return rc;
    }

    public boolean supportFilter() {
        if (!hasPortNameList() && !hasAliasName())
            return false;
        else
            return true;
    }

    /**
     * Requires page 110 extended-LUN support, support348FW and iSCSI.
     */
    public boolean hasAliasName() {
        PAGE110 page = getPage110();

        if (page != null && page.isSupportExtendLun() && support348FW) {
            if (isISCSI()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fibre needs only extended-LUN support. SAS also needs EI spec version "03.04" or later. That
     * check compares strings, so both sides must share the zero-padded "NN.NN" form.
     */
    public boolean hasPortNameList() {
        PAGE110 page = getPage110();
        if (page == null) {
            return false;
        }

        if (page.isSupportExtendLun()) {
            if (isHCFibre())
                return true;
            if (isHCSAS()) {
                String fwSupportHCSAS_Filter = "03.04";
                return getEISpecVersion().compareToIgnoreCase(fwSupportHCSAS_Filter) >= 0;
            }
        }
        return false;
    }

    /**
     * eiSpecVer must hold a number such as "03.16", or parseFloat throws NumberFormatException.
     * The compare is numeric: "03.16" gives 3.16 >= 3.15, but "03.100" gives 3.1 and fails.
     */
    public boolean supportISNS() {
        String fw = "03.15";
        float curEIvalue = Float.parseFloat(this.eiSpecVer);
        return curEIvalue >= Float.parseFloat(fw);
    }

    public boolean supportNewIPStruc() {
        String fw = "03.17";
        float curEIvalue = Float.parseFloat(this.eiSpecVer);
        return curEIvalue >= Float.parseFloat(fw);
    }

    public boolean supportIPV6() {
        String fw = "03.18";
        float curEIvalue = Float.parseFloat(this.eiSpecVer);
        return curEIvalue >= Float.parseFloat(fw);
    }

    public boolean supportRedundantStatistics() {
        String fw = "03.16";
        float curEIvalue = Float.parseFloat(this.eiSpecVer);
        return curEIvalue >= Float.parseFloat(fw);
    }

    public boolean supportIscsiGroup() {
        String fw = "03.15";
        float curEIvalue = Float.parseFloat(this.eiSpecVer);
        return curEIvalue >= Float.parseFloat(fw);
    }

    public boolean supportLGHostOnlining() {
        String fw = "03.21";
        float curEIvalue = Float.parseFloat(this.eiSpecVer);
        return curEIvalue >= Float.parseFloat(fw);
    }

    public boolean isVolCopySupported_EI() {
        return supportLGHostOnlining();
    }

    /**
     * Uses the 03.21 threshold and does not read the support371FW field.
     */
    public boolean support371FW() {
        return supportLGHostOnlining();
    }

    /**
     * Newer license handling is detected by both keys being present in map 24. Any exception while
     * reading the map gives false.
     */
    public boolean isSupportNewLicenseType() {
        boolean supported = false;
        HashMap globalAttributeMap = this.dataManager.getEIObjectsInMap(24);
        try {
            if ((globalAttributeMap.get("RemoteReplicationSupport") != null) && (globalAttributeMap.get("VirtualVolumeSupportLevel") != null)) {
                supported = true;
            } else {
                supported = false;
            }
        } catch (Exception e) {
            supported = false;
        }

        return supported;
    }

    /**
     * Returns {support level, remaining days}.
     */
    public int[] getDataServiceStatusByLicenseType(String key) {
        int[] status = new int[2];

        status[0] = getDataServiceSupportLevelByLicenceType(key);
        status[1] = getDataServiceExpiredDayByLicenceType(key);

        return status;
    }

    public int getDataServiceSupportLevelByLicenceType(String key) {
        int value = 0;
        HashMap globalAttributeMap = this.dataManager.getEIObjectsInMap(24);

        // A missing key becomes the string "null", which parseInt rejects, so the result is 0.
        try {
            value = Integer.parseInt(String.valueOf(globalAttributeMap.get(key)));
        } catch (Exception e) {
            value = 0;
        }

        return value;
    }

    public int getDataServiceExpiredDayByLicenceType(String key) {
        int value = 0;
        int type = 0;
        // An unlisted key leaves type 0 and is still queried. In the older path only two keys are
        // recognised and others give 0. Errors are printed and give 0.
        if (isSupportNewLicenseType()) {
            if (key.equalsIgnoreCase("DataServicesSupportLevel"))
                type = 0x1105;
            else if (key.equalsIgnoreCase("VolumeCopySplitMirrorSupportLevel"))
                type = 0x1106;
            else if (key.equalsIgnoreCase("RemoteReplicationSupport"))
                type = 0x1107;
            else if (key.equalsIgnoreCase("VirtualVolumeSupportLevel"))
                type = 0x1108;
            try {
                value = this.miscGetLicenseRemainingDays(type)[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // old versions
        else {
            try {

                if (key.equalsIgnoreCase("DataServicesSupportLevel")) {
                    value = this.miscGetDataServiceLicenseRemainingDays()[1];
                } else if (key.equalsIgnoreCase("VolumeCopySplitMirrorSupportLevel")) {
                    value = miscGetVolCopyLicenseRemainingDays()[1];
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Returns reply bytes 4-5 and 6-7. Callers use index 1 as the remaining days.
     */
    public synchronized int[] miscGetLicenseRemainingDays(int type) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        int[] status = new int[2];
        agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(type), outputData, this.deviceID);

        status[0] = Tool.getInt(outputData, 4, 2);
        status[1] = Tool.getInt(outputData, 6, 2);

        return status;
    }

    public boolean isVolCopySupported_GlobalAttribute() {
        HashMap globalAttributeMap = this.dataManager.getEIObjectsInMap(24);
        boolean rc = false;
        try {
            // String.valueOf accepts either a String or an Integer value. Only 1 counts as
            // supported.
            rc = Integer.parseInt(String.valueOf(globalAttributeMap.get("VolumeCopySplitMirrorSupportLevel"))) == 1;
        } catch (Exception e) {
            rc = false;
        }

        return rc;
    }

    public boolean isSnapshotSchedulingSupported() {
        HashMap globalAttributeMap = this.dataManager.getEIObjectsInMap(24);
        boolean rc = false;
        try {
            // The value must be an Integer. A String value throws ClassCastException, which is
            // caught and gives false.
            rc = ((Integer) globalAttributeMap.get(dataServiceCode.GlobalAttribute[5])).intValue() == 1;
        } catch (Exception e) {
        }

        return rc;
    }

    public int getMaxPoolsInAMasterSubsystem() {
        int rc = 0;

        HashMap preDefinedLimitSpec = this.dataManager.getEIObjectsInMap(29);
        try {
            // The value must be a String. An Integer value throws ClassCastException, which is
            // caught and gives 0.
            rc = Integer.parseInt((String) preDefinedLimitSpec.get("maximumPoolsInAMasterSubsystem"));
        } catch (Exception e) {

        }

        return rc;

    }

}
