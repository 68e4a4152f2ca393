package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.SafteFruId;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import java.util.HashMap;
import java.util.Iterator;
import tool.Tool;

public class Device
    implements Cloneable {
    /**
     * Every query here goes through cmd or tcmd, so both must be set before any method is called.
     */
    CreateEICmd cmd;
    CreateGeneralTargetCmd tcmd;
    /**
     * Passed to the unit and device configuration commands. Several methods declare a local named
     * type that hides this field.
     */
    public int type;
    public jalterix.concurrent.ConcurrentHashMap SAFTEDevices = new jalterix.concurrent.ConcurrentHashMap(new HashMap()); //1st List initialize as SAFTEUnit, 2nd List initialize as SAFTEDevice.
    public DataManager dataManager = new DataManager();
    /**
     * Starts true and is cleared when a FRU request for a typeCode 11 device fails. Nothing in
     * this class sets it back.
     */
    public boolean supportFruId = true;

    /**
     * The parameter hides the field of the same name. Results go only into the map that is passed
     * in, while isRaidSafteUnit and getRaidSafteUnit read the field. Callers that want those
     * lookups must pass the field.
     */
    public synchronized void initAllSAFTEDevices(jalterix.concurrent.ConcurrentHashMap SAFTEDevices, boolean update) throws AgentException, EIException { //if update is false, do not sleep in initialization.
        int I2CIndex = 0;
        int SESIndex = 0;
        // Cleared first so that a rerun rebuilds the map instead of appending to lists from the
        // last scan.
        SAFTEDevices.clear();
        if (isSupportBatchEICmd()) {
            int unitDescriptor[];
            // Nothing is discovered unless bit 0 of target capability type 0 is set. If it is
            // clear, the map is left empty.
            if ((getTargetCapabilities(0) & 0x01) == 0x01 && (unitDescriptor = getLogicalUnitDescriptor()) != null) { //Test logical unit descriptor
                byte[][] EICmds = new byte[unitDescriptor.length][];
                for (int i = 0; i < EICmds.length; ++i)
                    EICmds[i] = cmd.getControllerConfig(1, 1, tcmd.getLogicalUnitConfiguration(type, unitDescriptor[i]));
                byte[][] ResultEICmds = executeBatchEICmd(EICmds);
                for (int i = 0; i < ResultEICmds.length; ++i) {
                    // shiftByte(..., 12) drops the 12-byte reply header. This is the same header
                    // that the +12 buffer sizes below allow for.
                    SAFTEUnit unit = new SAFTEUnit(this, Tool.shiftByte(ResultEICmds[i], 12), unitDescriptor[i]);
                    if (unit.typeCode == 3) {
                        unit.I2CIndex = I2CIndex;
                        ++I2CIndex;
                    } else if (unit.typeCode == 4) {
                        // With no channel list, or no matching channel, the unit keeps the next
                        // SES index in order.
                        boolean isEnclosure = false;
                        java.util.ArrayList chls = dataManager.getEIObjects(10);
                        for (int c = 0; chls != null && c < chls.size(); ++c) {
                            Channel chl = (Channel) chls.get(c);
                            if (chl.getPhysicalChannelNumber() == unit.channelNum) {
                                int chlType = chl.getChannelType();
                                if (chlType == Channel.SATA ||
                                    chlType == Channel.SAS ||
                                    chlType == Channel.PATA) {
                                    isEnclosure = true;
                                    break;
                                }
                            }
                        }
                        unit.SESIndex = SESIndex;
                        // A type-4 unit on a SATA, SAS or PATA channel takes SES index 0 unless it
                        // is the first type-4 unit. Every type-4 unit already in the map then
                        // moves up by one. Example: A=0 and B=1 are present, enclosure C arrives,
                        // so C=0, A=1, B=2, and the next unit gets 3. A unit is only in the map
                        // once it has a device, so earlier units with no devices are not shifted.
                        if (isEnclosure &&  SESIndex > 0) {
                            unit.SESIndex = 0;
                            Iterator units = SAFTEDevices.keySet().iterator();
                            while (units.hasNext()) {
                                SAFTEUnit myUnit = (SAFTEUnit) units.next();
                                if (myUnit.typeCode == 4) ++myUnit.SESIndex;
                            }
                        }
                        ++SESIndex;
                    }

                    int[] deviceDescriptor;
                    // Only units with typeCode 4 or less get their devices read and added to the
                    // map.
                    if (unit.typeCode <= 4 &&
                        (deviceDescriptor = getDeviceDescriptor(unitDescriptor[i])) != null) {
                        byte[][] EICmds2 = new byte[deviceDescriptor.length][];
                        for (int j = 0; j < EICmds2.length; ++j)
                            EICmds2[j] = cmd.getControllerConfig(1, 1, tcmd.getDeviceConfiguration(type, deviceDescriptor[j]));
                        byte[][] ResultEICmds2 = executeBatchEICmd(EICmds2);
                        // Three batch rounds, in this order. Config is read first because the
                        // status command needs dataFormatRevMaj and dataFormatRevMin parsed from
                        // it. FRU ID is read last.
                        SAFTEDevice[] tmpdevices = new SAFTEDevice[ResultEICmds2.length];
                        byte[][] EICmds3 = new byte[ResultEICmds2.length][];
                        for (int j = 0; j < ResultEICmds2.length; ++j) {
                            tmpdevices[j] = (new SAFTEDevice(this, Tool.shiftByte(ResultEICmds2[j], 12), deviceDescriptor[j], unit)).getDevice();
                            EICmds3[j] = cmd.getControllerConfig(1, 1, tcmd.getDeviceStatus(tmpdevices[j].descriptor, tmpdevices[j].dataFormatRevMaj, tmpdevices[j].dataFormatRevMin));
                        }
                        byte[][] ResultEICmds3 = executeBatchEICmd(EICmds3);
                        for (int j = 0; j < ResultEICmds3.length; ++j) {
                            SAFTEDevice device = tmpdevices[j];
                            device.parseStatus(Tool.shiftByte(ResultEICmds3[j], 12));
                        }
                        //start get fru id
                        getDeviceConfigurationFruId_batch(tmpdevices);
                        //over get fru id
                        for (int j = 0; j < tmpdevices.length; ++j) {
                            try {
                                jalterix.concurrent.CopyOnWriteArrayList values;
                                // A unit becomes a key only when its first device is added, so
                                // units with no devices never appear in the map.
                                if ((values = (jalterix.concurrent.CopyOnWriteArrayList) SAFTEDevices.get(unit)) == null) {
                                    values = new jalterix.concurrent.CopyOnWriteArrayList();
                                    SAFTEDevices.put(unit, values);
                                }
                                values.add(tmpdevices[j]);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Each added device costs 25 ms while this object's lock is held. For
                            // example, 40 devices take about 1 s.
                            if (update) {
                                try {
                                    Thread.sleep(25);
                                } catch (Exception ee) {
                                }

                            }
                        }
                    }
                }
            }
        } else {
            int unitDescriptor[];
            if ((getTargetCapabilities(0) & 0x01) == 0x01 && (unitDescriptor = getLogicalUnitDescriptor()) != null) { //Test logical unit descriptor
                for (int i = 0; i < unitDescriptor.length; ++i) {
                    byte[] unitConfig = new byte[512];
                    getLogicalUnitConfiguration(unitDescriptor[i], unitConfig);
                    SAFTEUnit unit = new SAFTEUnit(this, unitConfig, unitDescriptor[i]);
                    if (unit.typeCode == 3) {
                        unit.I2CIndex = I2CIndex;
                        ++I2CIndex;
                    } else if (unit.typeCode == 4) {
                        boolean isEnclosure = false;
                        java.util.ArrayList chls = dataManager.getEIObjects(10);
                        for (int c = 0; chls != null && c < chls.size(); ++c) {
                            Channel chl = (Channel) chls.get(c);
                            if (chl.getPhysicalChannelNumber() == unit.channelNum) {
                                int chlType = chl.getChannelType();
                                if (chlType == Channel.SATA ||
                                    chlType == Channel.SAS ||
                                    chlType == Channel.PATA) {
                                    isEnclosure = true;
                                    break;
                                }
                            }
                        }
                        unit.SESIndex = SESIndex;
                        if (isEnclosure && SESIndex > 0) {
                            unit.SESIndex = 0;
                            Iterator units = SAFTEDevices.keySet().iterator();
                            while (units.hasNext()) {
                                SAFTEUnit myUnit = (SAFTEUnit) units.next();
                                if (myUnit.typeCode == 4) ++myUnit.SESIndex;
                            }
                        }
                        ++SESIndex;
                    }
                    int[] deviceDescriptor;
                    if (unit.typeCode <= 4 &&
                        (deviceDescriptor = getDeviceDescriptor(unitDescriptor[i])) != null) {
                        for (int j = 0; j < deviceDescriptor.length; ++j) {
                            byte[] deviceConfig = new byte[512];
                            getDeviceConfiguration(deviceDescriptor[j], deviceConfig);
                            SAFTEDevice device = (new SAFTEDevice(this, deviceConfig, deviceDescriptor[j], unit)).getDevice();
                            getDeviceStatus(device);
                            // typeCode 11 devices use FRU type 34, and a failure there clears
                            // supportFruId. Other devices use type 50, and failures are ignored,
                            // so the scan goes on.
                            if (device.typeCode == 11) {
                                try {
                                    getDeviceConfigurationFruId(device, 34);
                                } catch (EIException ee) {
                                    supportFruId = false;
                                }
                            } else {
                                try {
                                    getDeviceConfigurationFruId(device, 50);
                                } catch (EIException ee) {}
                            }
                            try {
                                jalterix.concurrent.CopyOnWriteArrayList values;
                                if ((values = (jalterix.concurrent.CopyOnWriteArrayList) SAFTEDevices.get(unit)) == null) {
                                    values = new jalterix.concurrent.CopyOnWriteArrayList();
                                    SAFTEDevices.put(unit, values);
                                }
                                values.add(device);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (update) {
                                try {
                                    Thread.sleep(25);
                                } catch (Exception ee) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A unit counts as RAID if it is the first I2C unit (type 3). If no I2C unit exists in the
     * field map, the SES unit with index 0 counts instead.
     */
    public boolean isRaidSafteUnit(SAFTEUnit unit) {
        //the first I2C unit is the raid unit
        if (unit.typeCode == 3 && unit.I2CIndex == 0) {
            return true;
        }
        if (unit.typeCode == 4  //otherwise the first SES unit, if there is no I2C unit
           ) {
            int i2c_count = 0;
            // Works on a copied key list, so iterating does not go through the live map.
            HashMap devs = new HashMap(SAFTEDevices);
            jalterix.concurrent.CopyOnWriteArrayList units = new jalterix.concurrent.CopyOnWriteArrayList(devs.keySet());
            for (int u = 0; u < units.size(); ++u) {
                SAFTEUnit unit2 = (SAFTEUnit) units.get(u);
                if (unit2.typeCode == 3)
                    return false;
            }
            if (unit.SESIndex == 0) {
                return true;
            }
        }
        return false;
    }

    //return raid SAFTEUnit
    public SAFTEUnit getRaidSafteUnit() {
        HashMap devs = new HashMap(SAFTEDevices);
        jalterix.concurrent.CopyOnWriteArrayList units = new jalterix.concurrent.CopyOnWriteArrayList(devs.keySet());
        for (int u = 0; u < units.size(); ++u) {
            if (isRaidSafteUnit((SAFTEUnit) units.get(u))) {
                return (SAFTEUnit) units.get(u);
            }
        }
        return null;
    }


    public synchronized int getTargetCapabilities(int type) throws AgentException, EIException {
        int rc = 0;
        byte[] output = new byte[44]; //32 + 12;
        getControllerConfiguration(1, 1, tcmd.getTargetConfiguration(type), output);
        // Reads 2 bytes at offset 32, which is 12 + 8 + 12.
        rc = Tool.getInt(output, 12 + 8 + 12, 2);
        return rc;
    }

    public synchronized int[] getLogicalUnitDescriptor() throws AgentException, EIException {
        int[] rc = null;
        int type = 1;
        int classQualifier = 0;
        byte[] output = new byte[268]; //256 + 12;
        getControllerConfiguration(1, 1, tcmd.getLogicalUnitDescriptor(type, classQualifier), output);
        // Count is at offset 30, and each 4-byte descriptor is at 32 + 8*i. The 268-byte buffer
        // holds at most 30 entries (32 + 8*29 + 4 = 268). A count of 0 gives an empty array, not
        // null.
        int count = Tool.getInt(output, 10 + 8 + 12, 2);
        rc = new int[count];
        for (int i = 0; i < count; ++i) {
            rc[i] = Tool.getInt(output, 12 + 8 * i + 8 + 12, 4);
        }
        return rc;
    }

    public synchronized int[] getDeviceDescriptor(int unitDescriptor) throws AgentException, EIException {
        int[] rc = null;
        int type = 1;
        byte[] output = new byte[524]; //512 + 12;
        getControllerConfiguration(1, 1, tcmd.getDeviceDescriptor(type, unitDescriptor), output);
        // Count is at offset 34, and entries are at 36 + 8*i. The 524-byte buffer holds at most 61
        // entries (36 + 8*60 + 4 = 520).
        int count = Tool.getInt(output, 14 + 8 + 12, 2);
        rc = new int[count];
        for (int i = 0; i < count; ++i)
            rc[i] = Tool.getInt(output, 16 + 8 * i + 8 + 12, 4);
        return rc;
    }

    public synchronized void getGeneralUpdateSeqNum(byte[] outputData) throws AgentException, EIException {
        // The length of the caller's buffer sets how much reply is requested; the 12-byte header
        // is skipped when copying.
        byte[] out = new byte[outputData.length + 12];
        getControllerConfiguration(1, 1, tcmd.getGeneralUpdateSeqNum(), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }

    public synchronized void getLogicalUnitConfiguration(int descriptor, byte[] outputData) throws AgentException, EIException {
        byte[] out = new byte[outputData.length + 12];
        getControllerConfiguration(1, 1, tcmd.getLogicalUnitConfiguration(type, descriptor), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }

    public synchronized void getDeviceConfiguration(int descriptor, byte[] outputData) throws AgentException, EIException {
        byte[] out = new byte[outputData.length + 12];
        getControllerConfiguration(1, 1, tcmd.getDeviceConfiguration(type, descriptor), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }


    /**
     * First asks for the length with a fetch size of 0, then fetches min(length, 256) in a single
     * request. Status is at offset 16 of the raw reply, and the payload starts at 20. The result
     * holds at most 128 bytes. A length of 0 gives an empty array.
     */
    public synchronized byte[] getDevicePlaneID(int descriptor) throws AgentException, EIException {
        int blkSize = 256;
        int remain = 0;
        byte[] out = new byte[160];
        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationOEM(34, descriptor, 0, 0), out);
        byte[] data, data2;
        int status = Tool.getInt(out, 16, 2);
        if (status != 0)
            throw new EIException(1, "General Targent Get FRU-ID Length Cmd Error");
        data = Tool.shiftByte(out, 20);
        Tool.getInt(data, 4, 4);
        int len = Tool.getInt(data, 8, 4);
        byte[] result = new byte[128];
        int returnLen = 0;
        if (len != 0) {
            remain = len;
            int fetchSize = 0;
            if (remain < blkSize) {
                fetchSize = remain;
            } else {
                fetchSize = blkSize;
            }
            getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationOEM(34, descriptor, fetchSize, 0), out);
            status = Tool.getInt(out, 16, 2);
            if (status != 0)
                throw new EIException(1, "General Targent Get FRU-ID Data Cmd Error");
            data2 = Tool.shiftByte(out, 20);
            returnLen = Tool.getInt(data2, 12, 4); //Fetch data, here is plane id
            Tool.setValue(result, Tool.shiftByte(data2, 20), 0, returnLen);
        }
        return Tool.getByte(result, 0, returnLen);
    }

    /**
     * First a batch with length 0 asks each device for its total FRU length. Then 512-byte batches
     * are sent only to devices with bytes left, and idx maps each reply back to its device.
     * Example: 1200 bytes are read at offsets 0, 512 and 1024. After the third read the count is
     * -336, which ends that device.
     */
    public synchronized void getDeviceConfigurationFruId_batch(SAFTEDevice[] devices) throws AgentException, EIException {
        byte[][] EICmds = new byte[devices.length][];
        int[] totallength = new int[devices.length];
        for (int i = 0; i < EICmds.length; ++i) {
            int type = 0;
            if (devices[i].typeCode == 11) type = 34; else
                type = 50;
            EICmds[i] = cmd.getControllerConfig(1, 1, tcmd.getDeviceConfigurationFruId(type, devices[i].descriptor, 0, 0));
        }
        byte[][] ResultEICmds = executeBatchEICmd(EICmds);
        boolean continueLoop = false;
        for (int i = 0; i < devices.length; ++i) {
            byte[] output = Tool.shiftByte(ResultEICmds[i], 12);
            // Status is read from the raw reply at offset 16, before the header is stripped.
            int status = Tool.getInt(ResultEICmds[i], 16, 2);
            if (status != 0) {
                totallength[i] = 0;
                if (devices[i].typeCode == 11)
                    supportFruId = false;
            } else {
                totallength[i] = devices[i].getFruIdTotalLength(output);
                if (totallength[i] > 0)
                    continueLoop = true;
            }
        }

        int len = 512;
        int[] offset = new int[devices.length]; //record all the devices' offset
        while (continueLoop) { //check there is someone greaterthan 0

            int needsendcount = 0;
            for (int i = 0; i < devices.length; i++)
                if (totallength[i] > 0)
                    needsendcount++;
            byte[][] EICmds2 = new byte[needsendcount][];
            int idx[] = new int[needsendcount];
            int mappedindex = 0;
            for (int i = 0; i < devices.length; i++) {
                if (totallength[i] > 0) {
                    int type = 0;
                    if (devices[i].typeCode == 11) type = 34; else
                        type = 50;
                    EICmds2[mappedindex] = cmd.getControllerConfig(1, 1, tcmd.getDeviceConfigurationFruId(type, devices[i].descriptor, len, offset[i]));
                    idx[mappedindex] = i;
                    mappedindex++;
                }
            }

            byte[][] ResultEICmds2 = executeBatchEICmd(EICmds2);
            for (int i = 0; i < ResultEICmds2.length; ++i) {
                byte[] output = Tool.shiftByte(ResultEICmds2[i], 12);
                int status = Tool.getInt(ResultEICmds2[i], 16, 2);
                // A failed chunk stops only that device; the others continue in later rounds.
                if (status != 0) {
                    totallength[idx[i]] = 0;
                    if (devices[idx[i]].typeCode == 11)
                        supportFruId = false;
                } else {
                    devices[idx[i]].parseFruId(output, offset[idx[i]]);
                    offset[idx[i]] += len;
                    totallength[idx[i]] -= len;
                    // Drops the reply once it has been parsed.
                    ResultEICmds2[i] = null;
                }
            }
            //refresh continueLoop condition
            continueLoop = false;
            for (int i = 0; i < devices.length; i++)
                if (totallength[i] > 0)
                    continueLoop = true;

        }


        // SafteFruId is built for every typeCode 11 device, including those whose reads failed or
        // returned length 0.
        for (int i = 0; i < devices.length; ++i) {
            int type = 0;
            if (devices[i].typeCode == 11) type = 34; else
                type = 50;
            if (type == 34) {
                devices[i].safteFruId = new SafteFruId(devices[i].getFruIdByteArray(), this);
            }
        }
    }

    /**
     * Same two steps as the batch version, for one device. A non-zero status throws, and chunks
     * already parsed stay on the device.
     */
    public synchronized void getDeviceConfigurationFruId(SAFTEDevice device, int type) throws AgentException, EIException {
        byte[] out = new byte[268]; //256 + 12;
        int status, offset = 0, totalLength = 0, len;
        int blkSize = 512;

        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId(type, device.descriptor, 0, offset), out);
        byte[] output = Tool.shiftByte(out, 12);
        status = Tool.getInt(out, 16, 2);
        if (status != 0)
            throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status).toUpperCase());

        totalLength = device.getFruIdTotalLength(output);
        len = blkSize;
        while (totalLength > 0) {
            byte[] out1 = new byte[552]; //512 + 40
            getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId(type, device.descriptor, len, offset), out1);
            byte[] output1 = Tool.shiftByte(out1, 12);
            int status1 = Tool.getInt(out1, 16, 2);
            if (status1 != 0)
                throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status1).toUpperCase());
            device.parseFruId(output1, offset);
            offset += len;
            totalLength -= len;
            // Each chunk gets a fresh buffer.
            out1 = null;
        }
        if (type == 34) {
            device.safteFruId = new SafteFruId(device.getFruIdByteArray(), this);
        }
    }

    /**
     * fruIdType goes only into the length query. Each data request passes 1 in that position.
     */
    public synchronized void getDeviceConfigurationFruId_OEM(SAFTEDevice device, int fruIdType) throws AgentException, EIException {
        byte[] out = new byte[268]; //256 + 12;
        int offset = 0, totalLength = 0;
        int blkSize = 512;
        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId_OEM(34, device.descriptor, 0, fruIdType, offset), out);
        byte[] output = Tool.shiftByte(out, 12);
        int status = Tool.getInt(out, 16, 2);
        if (status != 0)
            throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status).toUpperCase());

        totalLength = device.getFruIdTotalLength_OEM(output);
        int len = blkSize; //fru id len
        while (totalLength > 0) {
            byte[] out1 = new byte[552]; //512 + 40
            getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId_OEM(34, device.descriptor, len, 1, offset), out1);
            byte[] output1 = Tool.shiftByte(out1, 12);
            int status1 = Tool.getInt(out1, 16, 2);
            if (status1 != 0)
                throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status1).toUpperCase());
            device.parseFruId_OEM(output1, offset);
            offset += len;
            totalLength = device.getFruIdTotalLength_OEM(output);
            out1 = null;
        }
        device.safteFruId = new SafteFruId(device.getFruIdByteArray(), this);
    }

    public synchronized void getDeviceStatus(SAFTEDevice device) throws AgentException, EIException {
        byte[] out = new byte[268]; //256 + 12;

        getControllerConfiguration(1, 1, tcmd.getDeviceStatus(device.descriptor, device.dataFormatRevMaj, device.dataFormatRevMin), out);
        byte[] output = Tool.shiftByte(out, 12);
        device.parseStatus(output);
    }

    /**
     * Batch when supported, otherwise one request per device. In both cases each device parses its
     * own status.
     */
    public synchronized void getAllDeviceStatus(SAFTEDevice[] devices) throws AgentException, EIException {
        if (isSupportBatchEICmd()) {
            byte[][] EICmds = new byte[devices.length][];
            for (int i = 0; i < devices.length; ++i)
                EICmds[i] = cmd.getControllerConfig(1, 1, tcmd.getDeviceStatus(devices[i].descriptor, devices[i].dataFormatRevMaj, devices[i].dataFormatRevMin));
            byte[][] ReturnEICmds = executeBatchEICmd(EICmds);
            for (int i = 0; i < devices.length; ++i)
                devices[i].parseStatus(Tool.shiftByte(ReturnEICmds[i], 12));
        } else {
            for (int i = 0; i < devices.length; ++i)
                getDeviceStatus(devices[i]);
        }
    }

    public synchronized void setDeviceConfiguration(int type, int descriptor, int index, long value) throws AgentException, EIException {
        byte[] out = new byte[24]; //12 + 12;
        int status;
        getControllerConfiguration(1, 1, tcmd.setDeviceConfiguration(type, descriptor, index, value), out);

        status = Tool.getInt(out, 16, 2);
        // A status equal to index is also treated as success.
        if (status != 0 && status != index)
            throw new EIException(1, "General Targent Set Cmd Error");
    }

    public synchronized void setDeviceConfigurationModeValue(int type, int descriptor, int index, int mask, long value) throws AgentException,
            EIException {

        byte[] out = new byte[24]; //12 + 12;
        int status;
        getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationModeValue(type, descriptor, index, mask, value), out);

        status = Tool.getInt(out, 16, 2);
        if (status != 0 && status != index)
            throw new EIException(1, "General Targent Set Cmd Mod Val Error");
    }

    /**
     * An empty array returns without sending anything. The first request carries no data and puts
     * the total length where chunks put their offset. Chunks follow at 512 bytes each. Example:
     * 1100 bytes go as 512 at 0, 512 at 512 and 76 at 1024.
     */
    public synchronized void setDevicePlaneId(int descriptor, byte[] FruId) throws AgentException, EIException {
        int offset, remain;

        byte[] out = new byte[24]; //12 + 12;
        int status, blkSize = 512;
        if (FruId.length == 0)
            return;
        getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationOEM(34, descriptor, 0, FruId.length, new byte[0]), out);

        status = Tool.getInt(out, 16, 2);
        if (status != 0)
            throw new EIException(1, "General Targent Set FRU-ID First Cmd Error");

        offset = 0;
        remain = FruId.length;
        do {
            if (remain <= blkSize) {
                blkSize = remain;
                remain = 0;
            }
            getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationOEM(34, descriptor, blkSize, offset, FruId), out);

            offset += blkSize;
            if (remain == 0)
                break;
            remain -= blkSize;

            // Status is read only after a chunk that leaves data remaining. A non-zero status ends
            // the loop, and remain is still above 0 at that point, which triggers the throw below.
            status = Tool.getInt(out, 16, 2);
        } while (status == 0);

        if (remain != 0 && status != 0)
            throw new EIException(1, "General Targent Set FRU-ID Second Cmd Error");
    }

}
