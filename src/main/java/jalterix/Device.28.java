package jalterix;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.ExtendedHostInfo;
import jalterix.dataService.MediaExtentId;
import jalterix.message.CreateDataServiceCmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import tool.Tool;

public class Device implements Cloneable {

    CreateDataServiceCmd dcmd;
    public int uid;
    public DataManager dataManager = new DataManager();
    String eiSpecVer = "";
    /**
     * Stays -1 until assigned. Every media extent access command builds its header from it.
     */
    public int objInterfaceIdCode_mediaExtentAccess = -1;

    public void setAssignVVToController(long ldid, String[] ips, int remoteid) throws Exception, EIException {
        ArrayList ipsarray = new ArrayList();
        for (int i = 0; i < ips.length; i++) {
            ipsarray.add(ips[i]);
        }
        setAssignVVToController(ldid, ipsarray, remoteid);
    }

    /**
     * Every media extent whose volume id matches gets the host info. If one is already assigned,
     * the exception ends the loop and later matches stay unchanged.
     */
    public void setAssignVVToController(long vvid, ArrayList ips, int remoteid) throws Exception, EIException {
        // Refreshed first so the match runs against current entries.
        initAllMediaExtentId();
        ArrayList meIds = dataManager.getEIObjects(42);
        Iterator list = meIds.iterator();
        while (list.hasNext()) {
            MediaExtentId meId = (MediaExtentId) list.next();
            if (vvid == meId.getMediaExtentVolumeId()) {
                // Only iSCSI controllers pass addresses, converted by Tool.getIpByte in list
                // order. Others send none.
                if (this.isISCSI()) {
                    int cnt = ips.size();
                    byte[][] tmp = new byte[cnt][];
                    for (int i = 0; i < cnt; i++) {
                        tmp[i] = (byte[]) Tool.getIpByte((String) ips.get(i));
                    }
                    setMediaExtendedHostInfo(meId.source, remoteid, tmp, null);
                } else {
                    setMediaExtendedHostInfo(meId.source, remoteid, (byte[][]) null, null);
                }
            }
        }

    }

    /**
     * Clears host info from every extent whose LD/LV id matches. No match does nothing.
     */
    public void setUnassignLDFromController(long ldid) throws Exception {
        initAllMediaExtentId();
        ArrayList meIds = dataManager.getEIObjects(42);
        Iterator list = meIds.iterator();
        while (list.hasNext()) {
            MediaExtentId meId = (MediaExtentId) list.next();
            if (ldid == meId.getLdLvId()) {
                unSetMediaExtendedHostInfo(meId.source);
            }
        }
    }

    /**
     * Matched by LD/LV id, with addresses already in byte form and no iSCSI check.
     */
    public void setAssignLDToISCSIController(long ldid, byte[][] ips, int remoteid) throws Exception, EIException {
        initAllMediaExtentId();
        ArrayList meIds = dataManager.getEIObjects(42);
        Iterator list = meIds.iterator();
        while (list.hasNext()) {
            MediaExtentId meId = (MediaExtentId) list.next();
            if (ldid == meId.getLdLvId()) {
                setMediaExtendedHostInfo(meId.source, remoteid, ips, null);
            }
        }
    }

    public void setMediaExtendedHostInfo(byte[] MeId, int masterDeviceUid, byte[][] masterIpAddress, String[] masterHostIQN) throws AgentException, EIException {
        final int MAX_ENTRY_COUNT = 1;
        byte[] out = null;
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
        byte[] output = null;
        int status;
        int addiStatus = 0;
        int sqN = 0;
        int totalCount = -1;

        byte[] extendedHostInfo = dcmd.setExtendedHostInfo(0, 0, false, masterDeviceUid, masterIpAddress, masterHostIQN);

        while (true) {
            // Room for the 44-byte reply plus one 68-byte entry, 112 bytes in all.
            out = new byte[44 + MAX_ENTRY_COUNT * 68];
            getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 1, 0, 0, sqN, 0, MeId, MAX_ENTRY_COUNT, null), out);

            // Fields are read after the first 16 bytes: status at 4, additional status at 6,
            // sequence number at 12, total count at 20.
            output = Tool.shiftByte(out, 16);
            status = Tool.getInt(output, 4, 2);
            addiStatus = Tool.getInt(output, 6, 2);
            // Status -1 with additional status 17 restarts the whole exchange from sequence number
            // 0, so the read is repeated before any write is tried again.
            if (status == -1 && addiStatus == 17) {
                sqN = 0;
                continue;
            }
            this.chkStatus(output);
            // The read asks for one entry only. A total count above zero means this extent already
            // carries host info, and nothing is written.
            if (Tool.getInt(output, 20, 4) > 0) {
                throw new EIException(-1, "Media has been assigned");
            }
            // The write must carry the sequence number returned by the read just before it.
            sqN = Tool.getInt(output, 12, 4);

            out = new byte[44];
            getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 2, 0, 0, sqN, 0, MeId, -1, extendedHostInfo), out);

            output = Tool.shiftByte(out, 16);
            status = Tool.getInt(output, 4, 2);
            addiStatus = Tool.getInt(output, 6, 2);
            if (status == -1 && addiStatus == 17) {
                sqN = 0;
                continue;
            }
            this.chkStatus(output);
            this.initAllMediaExtentId();
            return;
        }

    }

    public void unSetMediaExtendedHostInfo(byte[] MeId) throws AgentException, EIException {
        final int MAX_ENTRY_COUNT = 1;
        byte[] out = null;
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
        byte[] output = null;
        int status;
        int addiStatus = 0;
        int sqN = 0;
        int index = 0;
        int totalCount = -1;

        // Each pass reads the first remaining entry, removes it by its sequence number and index,
        // and counts down. With 3 entries the reads report 3, 2 and 1, and the decrement after the
        // last removal ends the loop without another read.
        while (totalCount != 0) {
            out = new byte[44 + MAX_ENTRY_COUNT * 68];
            getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 1, 0, 0, sqN, 0, MeId, MAX_ENTRY_COUNT, null), out);

            output = Tool.shiftByte(out, 16);
            status = Tool.getInt(output, 4, 2);
            addiStatus = Tool.getInt(output, 6, 2);
            if (status == -1 && addiStatus == 17) {
                sqN = 0;
                index = 0;
                continue;
            }
            this.chkStatus(output);
            // Taken fresh from every read, so the count follows what the controller still holds.
            totalCount = Tool.getInt(output, 20, 4);
            if (totalCount == 0) {
                break;
            }
            sqN = Tool.getInt(output, 12, 4);
            index = Tool.getInt(output, 16, 4);

            out = new byte[44];
            byte[] extendedHostInfo = dcmd.unSetExtendedHostInfo(0, 0);
            getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 2, 0, 0, sqN, index, MeId, -1, extendedHostInfo), out);

            output = Tool.shiftByte(out, 16);
            status = Tool.getInt(output, 4, 2);
            addiStatus = Tool.getInt(output, 6, 2);
            if (status == -1 && addiStatus == 17) {
                sqN = 0;
                index = 0;
                totalCount = -1;
                continue;
            }
            this.chkStatus(output);
            totalCount--;
        }
        // A failed refresh after removal is only logged, so the un-assign itself is not reported
        // as failed.
        try {
            this.initAllMediaExtentId();
        } catch (Exception ex) {
            Tool.printDebugMsg("InitAllMediaExtentId after un-assign ", ex);
        }

    }

    public byte[] getMediaExtentParameter(byte[] MeId) throws AgentException, EIException {
        byte[] out = new byte[0x44c];
        int sqN = 0;
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
        getControllerConfiguration(1, 2, dcmd.getMediaExtentParameters(head, 0, 0, MeId), out);

        byte[] output = Tool.shiftByte(out, 16);
        this.chkStatus(output);
        // The block's length is at offset 14 and its start at offset 12 of the reply, so only that
        // block is returned.
        byte[] rc = new byte[Tool.getInt(output, 14, 2)];
        System.arraycopy(output, Tool.getInt(output, 12, 2), rc, 0, rc.length);

        return rc;
    }

    public ArrayList getMediaExtendedHostInfo(MediaExtentId mediaExtentId) throws AgentException, EIException {
        ArrayList rc = new ArrayList();
        final int MAX_ENTRY_COUNT = 30;
        // One buffer sized for 30 entries of 68 bytes, reused for every page.
        byte[] out = new byte[44 + MAX_ENTRY_COUNT * 68];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
        byte[] output = null;
        int status;
        int addiStatus = 0;
        int sqN = 0;
        int index = 0;
        int totalCount = -1;
        int getCount;

        // totalCount is -1 until the first page arrives. The loop then runs until the list reaches
        // that count, and a count of 0 ends it with an empty list.
        while (totalCount == -1 || rc.size() < totalCount) {
            getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 1, 0, 0, sqN, 0, mediaExtentId.source, MAX_ENTRY_COUNT, null), out);

            output = Tool.shiftByte(out, 16);
            status = Tool.getInt(output, 4, 2);
            addiStatus = Tool.getInt(output, 6, 2);
            // On restart everything gathered so far is dropped and the listing begins again from
            // sequence number 0.
            if (status == -1 && addiStatus == 17) {
                sqN = 0;
                index = 0;
                totalCount = -1;
                rc.clear();
                continue;
            }
            this.chkStatus(output);
            // Only the first page's total is kept. Later pages do not change the target.
            if (totalCount == -1) {
                totalCount = Tool.getInt(output, 20, 4);
            }
            getCount = Tool.getInt(output, 24, 2);
            sqN = Tool.getInt(output, 12, 4);
            int HILO = Tool.getInt(output, 26, 2);
            index = Tool.getInt(output, 16, 4);
            // Each entry is a 16-byte header followed by three variable parts whose lengths sit at
            // offsets 6, 10 and 14 of the header. With lengths 8, 4 and 20 the entry spans 48
            // bytes and the next one starts 48 bytes later. The bound on HILO stops the walk at
            // the end of the reply.
            for (int i = 0; i < getCount && HILO < output.length; i++) {
                int HISL = Tool.getInt(output, HILO + 6, 2);
                int IPL = Tool.getInt(output, HILO + 10, 2);
                int IQL = Tool.getInt(output, HILO + 14, 2);
                ExtendedHostInfo extHostInfo = new ExtendedHostInfo(Tool.getByte(output, HILO, 16 + HISL + IPL + IQL), this, mediaExtentId);
                HILO += 16 + HISL + IPL + IQL;
                rc.add(extHostInfo);
                index++;
            }
        }
        return rc;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Device) {
            Device objDev = (Device) obj;
            // Two devices are equal when their agent IP strings and uids match.
            if (objDev.getAgent().ip.equals(this.getAgent().ip) && objDev.uid == this.uid) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        Device dev = new Device("172.18.8.162", 58632, 524340, 524340, (byte) 8, false, true);
        dev.initObjInterfaceIdentifierCode();
        dev.initControllerPagesData();
        dev.initAllSASAndBASAndBAT();
        Iterator i = dev.dataManager.getEIObjects(39).iterator();
        while (i.hasNext()) {
            BAS bas = (BAS) i.next();
            int j = 0;
            BAT bat = null;
            // j counts only successful calls, so each BAS gets 128 of them. A failure waits 2
            // seconds and tries again without limit.
            while (j < 128) {
                try {
                    bat = dev.createAndGetBAT(bas.getBASUid(), 0L);
                    j++;
                } catch (Exception ex) {
                    // retry after a short pause
                    try {
                        Thread.currentThread().sleep(2000);
                    } catch (Exception ex1) {
                    }
                }
            }
        }
        dev.close();
    }

    public int getSASCount() {
        return dataManager.getEIObjects(20).size();
    }

    public int getBASCount() {
        return dataManager.getEIObjects(22).size();
    }

    public int getBATCount() {
        return dataManager.getEIObjects(23).size();
    }

    public int getSMPCount() {
        return dataManager.getEIObjects(32).size();
    }

    public int getSMSCount() {
        return dataManager.getEIObjects(31).size();
    }

    //================== Trunk Group ===============================
    /**
     * <p>判斷當前<font color="red">CTRL</font>是否支援彈性多重雙向Trunk功能。</p>
     *
     * @return boolean for determine function.
     */
    public boolean isSupportTrunkGroup() {
        // Versions compare as decimals. "03.31" parses to 3.31, so "03.40" (3.4) passes and
        // "03.30" does not. eiSpecVer must hold such a number, because Float.parseFloat throws
        // NumberFormatException for other text.
        String fw = "03.31";
        float curEIvalue = Float.parseFloat(eiSpecVer);
        return ((curEIvalue >= Float.parseFloat(fw))
                && isISCSI());
    }

    /**
     * <p>取得<font color="red">CTRL</font>上已經建立的所有彈性多重雙向Trunk群組清單。</p>
     *
     * @return 回傳所有彈性多重Trunk群組清單。<p>其中每個的{@link java.util.ArrayList}為一個Trunk群組，
     * 此Trunk群組中的每一個{@link jalterix.data.Channel}為一個Phisical Channel分別屬於此Trunk群組。
     */
    public synchronized ArrayList<ArrayList<Channel>> getAllTrunkGroups() {
        /**
         * class for Channel TG ArrayList
         */
        class myAL extends ArrayList<Channel> implements Comparable<ArrayList<Channel>> {

            public int compareTo(ArrayList<Channel> o) {
                int s1 = o.get(0).getPhysicalChannelNumber();
                for (Channel channel : o) {
                    if (channel.getPhysicalChannelNumber() < s1) {
                        s1 = channel.getPhysicalChannelNumber();
                    }
                }
                int s2 = this.get(0).getPhysicalChannelNumber();
                for (Channel channel : this) {
                    if (channel.getPhysicalChannelNumber() < s2) {
                        s2 = channel.getPhysicalChannelNumber();
                    }
                }
                if (s2 < s1) {
                    return -1;
                } else if (s2 > s1) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
        if (this.isSupportTrunkGroup() && this.supportNewIPStruc()) {
            HashMap<Object, ArrayList<Channel>> tgs = new HashMap<Object, ArrayList<Channel>>() {

                // channels sharing a key are collected into the list already stored under it
                @Override
                public ArrayList<Channel> put(Object key, ArrayList<Channel> value) {
                    ArrayList<Channel> tmp = null;
                    tmp = super.put(key, value);
                    // Each list passed in holds exactly one channel, so only element 0 is carried
                    // over before the merged list is stored back.
                    if (tmp != null && tmp.size() > 0) {
                        tmp.add(value.get(0));
                        tmp = super.put(key, tmp);
                    }
                    return tmp;
                }
            };
            Channel[] chls = this.getNetworkChannel();
            for (int i = 0; i < chls.length; i++) {
                // Logical channel number 255 is skipped here and in getISCSI_Channel.
                if (chls[i].getLogicalChannelNumber() != 255) {
                    ArrayList<Object> mech = new ArrayList<Object>();
                    ArrayList<Channel> aListCh = new ArrayList<Channel>();
                    byte[] dyIPv6En = chls[i].getV6IPEntry(mech)[0];
                    byte[] stIPv6En = chls[i].getV6IPEntry(mech)[1];
                    int[] chType = chls[i].getV6ChannelType();
                    String key = "";
                    aListCh.add(chls[i]);
                    try {
                        // Index 0 of the channel type is IPv4. Type 0 keys a channel by its trunk
                        // group id, or else by IPv4 address, mask and gateway joined together,
                        // plus the redundant set at index 2 when supported. Channels with
                        // identical settings therefore fall into one group.
                        if (chType[0] == 0) {
                            if (stIPv6En != null) {
                                String tgId = null;
                                if ((tgId = chls[i].getTrunkGroupId(stIPv6En)) != null) {
                                    key += tgId;
                                } else {
                                    key += chls[i].getIPStringArray(stIPv6En)[0];
                                    key += chls[i].getIPMaskStringArray(stIPv6En)[0];
                                    key += chls[i].getIPGateStringArray(stIPv6En)[0];
                                    if (this.supportRedundantIP()) {
                                        key += chls[i].getIPStringArray(stIPv6En)[2];
                                        key += chls[i].getIPMaskStringArray(stIPv6En)[2];
                                        key += chls[i].getIPGateStringArray(stIPv6En)[2];
                                    }
                                }
                                tgs.put(key, aListCh);
                            }
                        } else if (chType[0] > 0) {
                            if (stIPv6En != null) {
                                String tgId = null;
                                if ((tgId = chls[i].getTrunkGroupId(stIPv6En)) != null) {
                                    key += tgId;
                                    tgs.put(key, aListCh);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
            }
            ArrayList<ArrayList<Channel>> ret = new ArrayList<ArrayList<Channel>>();
            ArrayList<Channel> cur = null;
            Object[] keys = tgs.keySet().toArray();
            int i;
            for (i = 0; i < keys.length; i++) {
                // A key with a single channel is not a trunk group. Lists of two or more are
                // returned in HashMap order.
                if ((cur = tgs.get(keys[i])).size() >= 2) {
                    ret.add(cur);
                }
            }
            // Null, not an empty list, when no group exists or the feature is unsupported.
            if (ret.size() > 0) {
                return ret;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * <p>依Channel Number，取得所屬的彈性多重雙向Trunk Group List。</p>
     *
     * @param phyChannelNum Local Drive Physical Channel Number.
     * @return
     */
    public synchronized ArrayList<Channel> getTrunkGroupByChNum(int phyChannelNum) {
        // Returns a copy of the first group's list that holds the channel, with the Channel
        // objects shared, or null when no group holds it.
        boolean found = false;
        ArrayList<Channel> ret = new ArrayList<Channel>();
        ArrayList<ArrayList<Channel>> tgs = this.getAllTrunkGroups();
        if (tgs != null) {
            for (Iterator<ArrayList<Channel>> i = tgs.iterator(); i.hasNext();) {
                ArrayList<Channel> tmp = i.next();
                ret = (ArrayList<Channel>) tmp.clone();
                for (Iterator<Channel> j = tmp.iterator(); j.hasNext();) {
                    Channel c = j.next();
                    if (c.getPhysicalChannelNumber() == phyChannelNum) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }

        if (found) {
            return ret;
        } else {
            return null;
        }
    }

    /**
     * <p>取得需要選取製作成Trunk Group的候選Host Channel List。</p>
     *
     * @return
     */
    public synchronized ArrayList<Channel> getISCSI_Channel() {
        Channel[] chls = this.getNetworkChannel();
        ArrayList<Channel> ret = new ArrayList<Channel>();
        int count = 0;
        for (int i = 0; i < chls.length; i++) {
            if (chls[i].getLogicalChannelNumber() != 255) {
                ret.add(chls[i]);
            }
        }
        return ret;
    }

    /**
     * <p>依據傳進來的實際Channel Number clear兩個以上的Channel和以設定的網路參數，並且使用實體Channel Number最小之Channel的網路參數建立彈性多重與向Trunk Group。</p>
     * <p>如有特殊狀況，則會回復到原Host ID的設定。</p>
     *
     * @param phyChNums 需要彈性多重雙向的Phisical Channel Number。
     * @return 是否成功建立。
     */
    public synchronized boolean createTrunkGroup(int[] phyChNums) {
        if (phyChNums == null || phyChNums.length < 2) {
            return false;
        }
        // The smallest physical number is the master whose settings are copied. For {3, 1, 2} it
        // is 1.
        int mPhyChNum = phyChNums[0];
        for (int i = 0; i < phyChNums.length; i++) {
            if (phyChNums[i] < mPhyChNum) {
                mPhyChNum = phyChNums[i];
            }
        }
        if (mPhyChNum < 0) {
            return false;
        }

        Channel[] chls = this.getNetworkChannel();
        Channel mCh = null;
        for (int i = 0; i < chls.length; i++) {
            if (chls[i].getPhysicalChannelNumber() == mPhyChNum) {
                mCh = chls[i];
                break;
            }
        }
        if (mCh == null) {
            return false;
        }

        int majVer = 0;
        int minVer = 4;
        ArrayList<Object> mech = new ArrayList<Object>();
        byte[][] IPv6En = mCh.getV6IPEntry(mech);
        byte[] dyIPv6En = IPv6En[0];
        byte[] stIPv6En = IPv6En[1];
        int[] chType = mCh.getV6ChannelType();
        int ipv4Type = chType[0];
        int ipv6Type = chType[1];
        boolean reset = false;

        try {
            String[] ips = mCh.getIPStringArray(stIPv6En);
            String[] masks = mCh.getIPMaskStringArray(stIPv6En);
            String[] gates = mCh.getIPGateStringArray(stIPv6En);
            String mIp = null, mMask = null, mGate = null, mIpR = null, mMaskR = null,
                    mGateR = null, mV6Ip = null, mV6Mask = null, mV6Gate = null, mV6IpR = null,
                    mV6MaskR = null, mV6GateR = null;
            String emptyV4 = "0.0.0.0";
            String emptyV6 = "0::0";
            String emptyPrefix = "64";
            byte[] outputData = new byte[12];
            int mMCSGroupId = -1;
            int[] mHostIdListPr = null;
            int[] mHostIdListSl = null;

            // The MCS group id and both host id lists come from the network host channel with the
            // master's physical number. Without one, the method stops before changing anything.
            ArrayList<Channel> chs = this.dataManager.getEIObjects(10);
            Channel cHost = null;
            for (Iterator i = chs.iterator(); i.hasNext();) {
                cHost = (Channel) i.next();
                if (!cHost.isNetHost()) {
                    continue;
                }
                if (cHost.getPhysicalChannelNumber() == mPhyChNum) {
                    mMCSGroupId = cHost.getIscsiGroupIdx();
                    mHostIdListPr = cHost.getHostIdList(true);
                    mHostIdListSl = cHost.getHostIdList(false);
                    break;
                }
            }
            if (mMCSGroupId == -1) {
                return false;
            }
            // Index 0 is IPv4, 1 IPv6, 2 redundant IPv4 and 3 redundant IPv6.
            mIp = ips[0] == "" ? null : ips[0];
            mMask = masks[0] == "" ? null : masks[0];
            mGate = gates[0] == "" ? null : gates[0];
            mV6Ip = ips[1] == "" ? null : ips[1];
            mV6Mask = masks[1] == "" ? null : masks[1];
            mV6Gate = gates[1] == "" ? null : gates[1];
            if (supportRedundantIP()) {
                if (mIp != null || mMask != null || mGate != null) {
                    mIpR = ips[2] == "" ? emptyV4 : ips[2];
                    mMaskR = masks[2] == "" ? emptyV4 : masks[2];
                    mGateR = gates[2] == "" ? emptyV4 : gates[2];
                }
                if (mV6Ip != null || mV6Mask != null || mV6Gate != null) {
                    mV6IpR = ips[3] == "" ? emptyV6 : ips[3];
                    mV6MaskR = masks[3] == "" ? emptyPrefix : masks[3];
                    mV6GateR = gates[3] == "" ? emptyV6 : gates[3];
                }
            }
            int i ;
            String id = null, empty;
            // With IPv4 type 0 the master keeps its settings, and every other channel receives a
            // copy of them.
            if (ipv4Type == 0) {
                for (i = 0; i < phyChNums.length; i++) {
                    if (phyChNums[i] != mPhyChNum) {
                        this.setNetworkChannel(mIp, mMask, mGate, mV6Ip, mV6Mask, mV6Gate, mIpR, mMaskR, mGateR, mV6IpR, mV6MaskR, mV6GateR, phyChNums[i], ipv4Type, ipv6Type);
                        try {
                            // The group id goes into bits 5 to 7 under mask 0xe0. Id 3 becomes
                            // 0x60, so only ids 0 to 7 fit.
                            this.setChannelIscsiGroup(phyChNums[i], 3, 0xe0, (mMCSGroupId << 5));
                        } catch (EIException e) {
                            Tool.printDebugMsg(e);
                            // Status 0 with additional status 1 restores the saved host ids on
                            // that channel and moves on. Any other EIException returns false, and
                            // channels already changed keep their new settings.
                            if (e.status == 0 && e.addStatus == 1) {
                                reset = true;
                                this.setChannelScsiIds(phyChNums[i], mHostIdListPr, mHostIdListSl);
                            } else {
                                return false;
                            }
                        }
                    }
                }
                return true;
            } else {
                id = this.getAvailableTrunkGroupId();
                if (id == null) {
                    return false;
                }
                empty = "0.0.0.0";
                for (i = 0; i < phyChNums.length; i++) {
                    empty = "0.0.0.0";
                    if (this.supportRedundantIP()) {
                        this.setNetworkChannel(id, empty, empty, mV6Ip, mV6Mask, mV6Gate, id, empty, empty, mV6IpR, mV6MaskR, mV6GateR, phyChNums[i], 0, ipv6Type);
                    } else {
                        this.setNetworkChannel(id, empty, empty, mV6Ip, mV6Mask, mV6Gate, null, null, null, mV6IpR, mV6MaskR, mV6GateR, phyChNums[i], 0, ipv6Type);
                    }
                    // The master is not regrouped, since its group id is the one being copied.
                    if (phyChNums[i] != mPhyChNum) {
                        try {
                            this.setChannelIscsiGroup(phyChNums[i], 3, 0xe0, (mMCSGroupId << 5));
                        } catch (EIException e) {
                            Tool.printDebugMsg(e);
                            if (e.status == 0 && e.addStatus == 1) {
                                reset = true;
                                this.setChannelScsiIds(phyChNums[i], mHostIdListPr, mHostIdListSl);
                            } else {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * <p>將邏輯Channel號碼轉為實體Channel Number。</p>
     *
     * @param logChNums
     * @return 實體Channel Number
     */
    public int[] logChNumsToPhy(int[] logChNums) {
        // Null in gives null out.
        if (logChNums == null) {
            return null;
        }
        int[] phyChNums = new int[logChNums.length];
        Channel[] hostChls = this.getHostChannel();
        // A logical number with no matching host channel leaves 0 in its slot. If several match,
        // the last one wins.
        for (int i = 0; i < logChNums.length; i++) {
            for (int j = 0; j < hostChls.length; j++) {
                if (hostChls[j].getLogicalChannelNumber() == logChNums[i]) {
                    phyChNums[i] = hostChls[j].getPhysicalChannelNumber();
                }
            }
        }
        return phyChNums;
    }
}
