/*
 * Drains a shared queue of raw notification messages on its own thread and turns each one into
 * cache refreshes on `agent.device` and calls to `agent.handler`. `run` takes messages oldest
 * first and reads the opcode from bytes 4-5. Data updates (opcode 114) are batched by the update
 * type in byte 44 and passed to `handleDataUpdateNotify`. Event notifications (opcode 52) are
 * collapsed to the newest one and go through `handleNotify` to `pulling`, which fetches new events
 * into `evtObservable.eventBuf`. `handleEventNotify` then turns those events into messages built
 * by `notifyEmu` and appends them to the same queue through `addToNotifyBuf`, so the loop handles
 * them on a later pass. The state shared across these steps is `notifyBuf`,
 * `evtObservable.eventBuf` and `agent.curEvtIndex`.
 */
package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.Channel;
import jalterix.data.Disk;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.event.Event;
import jalterix.message.CreateNotifyEmu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import tool.Tool;

/**
 * A `Runnable` meant to run as the single consumer of `notifyBuf`, looping until its thread is
 * interrupted or a handler throws.
 */
public class NotifyHandleThread implements Runnable {

    Agent agent;
    /**
     * Queue of raw notification messages supplied by the constructor's caller. `run` takes from it
     * and `addToNotifyBuf` puts generated messages back into it.
     */
    CopyOnWriteArrayList notifyBuf;
    /**
     * Holds `eventBuf`, which `pulling` fills and `handleEventNotify` reads. `handleNotify` only
     * pulls events when this has observers.
     */
    EventObservable evtObservable;
    /**
     * Builds the messages that `handleEventNotify` queues. Its uid is set from the device in
     * `pulling` before each round of events is handled.
     */
    CreateNotifyEmu notifyEmu;
    public List evtList = new LinkedList();
    /**
     * Batch buffer reused for every opcode-114 batch. It is cleared before each batch, and update
     * type 10 empties it as it consumes the batch.
     */
    ArrayList dataUpdates = new ArrayList();

    /**
     * The notification builder is created here, but its uid is only assigned later, in `pulling`.
     */
    public NotifyHandleThread(Agent agent, CopyOnWriteArrayList notifyBuf,
            EventObservable evtObservable) {
        this.agent = agent;
        this.notifyBuf = notifyBuf;
        this.evtObservable = evtObservable;
        notifyEmu = new CreateNotifyEmu();
    }

    static int tr = 0;

    public CreateNotifyEmu getNotifyEmu() {
        return notifyEmu;
    }

    /**
     * Polls the queue once a second while it is empty. An interrupt during that sleep throws
     * `InterruptedException`, which lands in the outer catch and ends the loop. Any other
     * exception thrown by a handler also stops the thread.
     */
    public void run() {
        byte[] mes;
        int updateType;
        byte[] mes2;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (notifyBuf.size() == 0) {
                    Thread.currentThread().sleep(1000);
                    continue;
                }
                // Removing index 0 takes the oldest message, so messages that are not batched are
                // handled in arrival order.
                mes = (byte[]) notifyBuf.remove(0);
                // Bytes 4-5 hold the opcode; 114 marks a data-update message whose type sits in
                // byte 44.
                if (Tool.getInt(mes, 4, 2) == 114) {
                    dataUpdates.clear();
                    dataUpdates.add(mes);
                    updateType = Tool.getInt(mes, 44, 1);
                    // collect all queued data updates of the same type
                    Iterator i = notifyBuf.iterator();
                    while (i.hasNext()) {
                        mes2 = (byte[]) i.next();
                        if (Tool.getInt(mes2, 4, 2) == 114
                                && Tool.getInt(mes2, 44, 1) == updateType) {
                            notifyBuf.remove(mes2);
                            dataUpdates.add(mes2);
                        }
                    }
                    Tool.printDebugMsg("NotifyHandleThread Agent_Data_Update_Notify type:"
                            + updateType + " size" + dataUpdates.size());
                    handleDataUpdateNotify(dataUpdates);
                } else {
                    // Opcode 52 is an event notification. Its payload only names the newest event
                    // index, so one notification is enough to catch up.
                    if (Tool.getInt(mes, 4, 2) == 52) {
                        // only the latest queued event notification is handled
                        Iterator i = notifyBuf.iterator();
                        while (i.hasNext()) {
                            mes2 = (byte[]) i.next();
                            if (Tool.getInt(mes2, 4, 2) == 52) {
                                notifyBuf.remove(mes2);
                                mes = mes2;
                            }
                        }
                        Tool.printDebugMsg("NotifyHandleThread EventNotification");
                    }
                    // Reached for a collapsed 52 message and for every opcode other than 114;
                    // `handleNotify` ignores opcodes it has no case for.
                    handleNotify(mes);
                }

            }
        } catch (Exception e) {
            Tool.printDebugMsg("IO service NotifyHandleThread exception", e);
        }
        Tool.printDebugMsg("IO service NotifyHandleThread stop");
    }

    /**
     * Synchronized so that two callers cannot advance `agent.curEvtIndex` or append to `eventBuf`
     * at the same time. The index passed in is only a fallback: it is replaced by the device's
     * primary event index whenever `getPrimaryEventIndex` succeeds.
     */
    public synchronized void pulling(long nIndex) {
        Tool.printDebugMsg("notify pulling event notify index:" + nIndex
                + " agent.curEvtIndex:" + agent.curEvtIndex);

        try {
            nIndex = agent.getPrimaryEventIndex(agent.device.deviceID)[0];
        } catch (AgentException e1) {
            e1.printStackTrace();
        }
        // Skip when there are no new events
        if (nIndex == -1 || nIndex <= agent.curEvtIndex)
            return;

        long sIndex;
        // Tracks the size of `eventBuf` after the previous round, so the difference gives how many
        // events the last read appended.
        int addSize = 0;
        try {
            // Reads in chunks of up to 1024 events from `curEvtIndex` until the cursor passes the
            // target index. Client type 7 uses the VDS reader, which takes no device id.
            while (nIndex > agent.curEvtIndex) {
                if (agent.clientType == 7) {
                    sIndex = agent.getVdsEvent(agent.curEvtIndex, 1024,
                            evtObservable.eventBuf);
                } else {
                    sIndex = agent.getEvent(agent.curEvtIndex, 1024,
                            evtObservable.eventBuf, agent.device.deviceID);
                }
                // Example: with an empty buffer, a first read that appends 1024 events gives
                // `addSize` 1024; a second read that appends 10 more gives a size of 1034 minus
                // 1024, which is 10. On the first round, any events already in the buffer are
                // counted as well.
                addSize = evtObservable.eventBuf.size() - addSize;
                // A read that appends nothing ends the loop, so a device that stops returning
                // events cannot keep it spinning below the target index.
                if (addSize == 0)
                    break;
                // The next read starts just past what was appended: the index returned by the read
                // plus the number of events it added.
                agent.curEvtIndex = sIndex + addSize;
                addSize = evtObservable.eventBuf.size();
            }
            // The builder must carry the device uid before `handleEventNotify` creates messages
            // for this device.
            notifyEmu.setUid(agent.device.uid);
            handleEventNotify();
        } catch (AgentException e) {
            e.printStackTrace();
            Tool.printDebugMsg("", e);
        }
    }

    /**
     * The hex ID that starts at idpos and runs to the next space, or to the end of the text. For
     * example, "1A" gives 26. An ID that is not hex is logged and gives -1, which no object has.
     */
    static long hexId(String text, int idpos) {
        // `idpos` must lie within the text; `substring` throws for a larger value, and only a
        // parse failure is caught here.
        int spacepos = text.indexOf(" ", idpos);
        String id = spacepos >= 0 ? text.substring(idpos, spacepos) : text.substring(idpos);
        try {
            // Parses as base 16. Two spaces in a row leave an empty ID, which fails to parse and
            // gives -1.
            return Long.parseLong(id, 16);
        } catch (NumberFormatException e) {
            Tool.printDebugMsg(e);
            return -1;
        }
    }

    /**
     * Walks every event in `eventBuf` in order. It refreshes cached data for some events and
     * queues generated messages for others, then signals the observable once at the end. It does
     * not remove events from the buffer.
     */
    public void handleEventNotify() {
        Iterator j = evtObservable.eventBuf.iterator(), i;
        Event evt;
        LogicalDrive ld;
        LogicalVolume lv;
        Channel chl;
        Disk disk;
        ArrayList chls, LVs;
        BAT bat;
        SMP smp;
        SMS sms;
        SAS sas;
        while (j.hasNext()) {
            evt = (Event) j.next();

            Tool.printDebugMsg("handleEventNotify event type:" + evt.evtType);
            // Each `evtType` reads its own accessor family: `Controller_*` for type 1, `Drive_*`
            // for 17 and 18, `LD_*` for 33 and `Gene_*` for 63. Other types get no handling beyond
            // the debug log.
            switch (evt.evtType) {
            case 1:
                // Every type-1 event refreshes pages 51 and 52 and the peripheral status before
                // its code is examined, even when the code matches no case below.
                pageUpdate();
                switch (evt.Controller_getCode()) {
                case 129:
                    addToNotifyBuf(notifyEmu.redundantNotifyEmu(2, -1));
                    break;
                case 37:
                case 165:
                    addToNotifyBuf(notifyEmu.pageNotifyEmu(0, 0, -1));
                    break;
                case 17:
                    addToNotifyBuf(notifyEmu.ctlrDownNotifyEmu(-1));
                    break;
                case 137:
                    // Code 137 reloads the device data directly instead of queueing a message.
                    initAllData();
                    break;
                case 146:
                    // Only the low two bits of the modifier count. For example, a modifier of 0x0E
                    // gives 2 and queues an LD message, while 0x0D gives 1 and queues nothing.
                    int evtCode = evt.Controller_getModifier() & 3;
                    if (evtCode == 2 || evtCode == 3) {
                        addToNotifyBuf(notifyEmu.ldNotifyEmu(0, 0, 0));
                    }
                    break;
                }
                break;
            // Drive event: scans every cached channel (EI objects 10) for a drive channel whose
            // logical number matches the event.
            case 17:
                chls = agent.device.dataManager.getEIObjects(10);
                i = chls.iterator();
                while (i.hasNext()) {
                    chl = (Channel) i.next();
                    if (chl.isDrive()
                            && chl.getLogicalChannelNumber() == evt
                                    .Drive_getLogicalChlNum()) {
                        // A disk that is not cached yet is created from the event's channel, SCSI
                        // ID and LUN. If that fails, the error is logged, `disk` stays null and no
                        // drive or LD message is queued from this branch.
                        disk = agent.device.getDiskObject(evt
                                .Drive_getLogicalChlNum(), evt
                                .Drive_getScsiID());
                        if (disk == null) {
                            try {
                                disk = agent.device.getAndSetNewDisk(evt
                                        .Drive_getLogicalChlNum(), evt
                                        .Drive_getScsiID(), evt
                                        .Drive_getScsiLun());
                            } catch (Exception e) {
                                Tool.printDebugMsg(e);
                            }
                        }
                        if (disk != null) {
                            // A status above 19, a status of 9, or LD ID 0 produces a drive
                            // message. Otherwise the disk's LD and every LV that lists that LD as
                            // a member get messages, with kind 1 for the LD and kind 2 for each
                            // LV.
                            if (disk.getDriveStatus() > 19
                                    || disk.getDriveStatus() == 9
                                    || disk.getLogicalDriveID() == 0) {
                                addToNotifyBuf(notifyEmu.driveNotifyEmu(evt
                                        .Drive_getLogicalChlNum(), evt
                                        .Drive_getScsiID(), -1));
                            } else {
                                addToNotifyBuf(notifyEmu.ldNotifyEmu(evt
                                        .Drive_getLDId(), 1, -1));
                                LVs = agent.device.dataManager.getEIObjects(13);
                                Iterator v = LVs.iterator();
                                while (v.hasNext()) {
                                    lv = (LogicalVolume) v.next();
                                    if (lv.getLDMember(evt.Drive_getLDId()) != null) {
                                        addToNotifyBuf(notifyEmu.ldNotifyEmu(lv
                                                .getId(), 2, -1));
                                    }
                                }

                            }
                        }
                        // Runs whether or not a disk was found. When the else branch above also
                        // ran, the same LD message is queued twice.
                        if(evt.Drive_getLDId() != 0)
                            addToNotifyBuf(notifyEmu.ldNotifyEmu(evt.Drive_getLDId(),
                                        1, -1));
                    }
                }
                // Queued for every drive event, even when no channel matched.
                addToNotifyBuf(notifyEmu.channelNotifyEmu(evt
                        .Drive_getLogicalChlNum(), 1, -1));
                break;
            case 18:
                addToNotifyBuf(notifyEmu.channelNotifyEmu(evt
                        .Drive_getLogicalChlNum(), 2, -1));
                break;
            // The second argument separates LD (1) from LV (2). For an LD that belongs to a cached
            // LV, the LV is also queued with kind 2.
            case 33:
                addToNotifyBuf(notifyEmu.ldNotifyEmu(evt.LD_getLDId(), evt
                        .LD_isLV() ? 2 : 1, -1));
                if (!evt.LD_isLV()) {
                    ld = agent.device.getLDObject(evt.LD_getLDId());
                    if (ld != null && ld.getLogicalVolumeID() != 0) {
                        lv = agent.device.getLogicalVolumeObject(ld
                                .getLogicalVolumeID());
                        if (lv != null) {
                            addToNotifyBuf(notifyEmu.ldNotifyEmu(lv.getId(),
                                    2, -1));
                        }
                    }
                }
                // The first group of codes queues a drive message that carries the event's
                // channel, SCSI ID and code. The 3/131/132 and 161/162 groups queue the same
                // wildcard drive message (-1, -1, -1), and 129 queues a wildcard mapping message.
                // Other codes add nothing here.
                switch (evt.LD_getCode()) {
                case 1:
                case 67:
                case 139:
                case 140:
                case 225:
                    addToNotifyBuf(notifyEmu.driveNotifyEmu(evt
                            .LD_getLogicalChlNum(), evt.LD_getScsiID(), evt
                            .LD_getCode()));
                    break;

                case 3:
                case 131:
                case 132:
                    addToNotifyBuf(notifyEmu.driveNotifyEmu(-1, -1, -1));
                    break;
                case 161:
                case 162:
                    addToNotifyBuf(notifyEmu.driveNotifyEmu(-1, -1, -1));
                    break;
                case 129:
                    addToNotifyBuf(notifyEmu.mappingNotifyEmu(-1, -1, -1, -1));
                    break;
                }
                break;
            case 63:
                // Passes the event's unit and device descriptors, so only the matching SAFTE
                // device is re-read.
                updateGeneralTargetStatus(evt.Gene_getUnitDescriptor(),
                        evt.Gene_getDeviceDescriptor());
                break;
            // Text events are matched by case-sensitive substrings of `evtString`. Each block
            // below is tested on its own, so one string can match several blocks and queue
            // messages from each.
            case 127:
                int idpos = 0;
                // "Del" is matched anywhere in the string, so longer words that contain it also
                // qualify.
                if (((evt.evtString.indexOf("SI ID") >= 0) || (evt.evtString.indexOf("PT ID") >= 0))
                        && (evt.evtString.indexOf("Del") >= 0)) {
                    // Six is the length of "SI ID:" and of "PT ID:", so `idpos` lands on the first
                    // character of the hex ID. The check above looks for "SI ID" without the
                    // colon, so the colon form must also be present for `idpos` to point at the
                    // ID.
                    boolean siEvent = evt.evtString.indexOf("SI ID") >= 0;
                    idpos = siEvent ? evt.evtString.indexOf("SI ID:") + 6
                            : evt.evtString.indexOf("PT ID:") + 6;
                    // A cached BAT gives its BAS uid to the delete message; otherwise uid 0 is
                    // sent.
                    bat = agent.device.getBATObject(hexId(evt.evtString, idpos));
                    if (bat != null) {
                        addToNotifyBuf(notifyEmu
                                .dataServiceNotifyEmu(Device.deleteCode,
                                        18, bat.getBASUid(), 1));
                    } else {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                Device.deleteCode, 18, 0, 1));
                    }
                }

                // An activation queues code 37 only when the BAT is cached; an unknown ID queues
                // nothing.
                if ((evt.evtString.indexOf("SI ID") >= 0)
                        && evt.evtString.indexOf("Activated") >= 0) {
                    idpos = evt.evtString.indexOf("SI ID:") + 6;
                    long batid = hexId(evt.evtString, idpos);
                    bat = agent.device.getBATObject(batid);

                    if (bat != null) {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                37, 18, bat
                                        .getBASUid(), 1));
                    }
                }

                // "Creation Complete" for an SI or PT ID queues code 161 for BAT type 18, with the
                // BAS uid or 0.
                if (((evt.evtString.indexOf("SI ID") >= 0) || (evt.evtString.indexOf("PT ID") >= 0))
                        && (evt.evtString.indexOf("Creation Complete") >= 0)) {
                    boolean siEvent = evt.evtString.indexOf("SI ID") >= 0;
                    idpos = siEvent ? evt.evtString.indexOf("SI ID:") + 6
                            : evt.evtString.indexOf("PT ID:") + 6;
                    long batid = hexId(evt.evtString, idpos);
                    bat = agent.device.getBATObject(batid);
                    if (bat != null) {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                161, 18, bat
                                        .getBASUid(), 1));
                    } else {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                161, 18, 0,
                                1));
                    }
                }

                // A cached SMP produces two delete messages, one for its source SMS uid and one
                // for its own uid. An unknown ID produces a single delete with uid 0.
                if ((evt.evtString.indexOf("VP ID") >= 0)
                        && ((evt.evtString.indexOf("Del") >= 0) || (evt.evtString
                                .indexOf("Termi") >= 0))) {
                    idpos = evt.evtString.indexOf("VP ID:") + 6;
                    long smpid = hexId(evt.evtString, idpos);
                    smp = agent.device.getSMPObject(smpid);
                    if (smp != null) {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                Device.deleteCode, 34, smp
                                        .getSrcSMSUid(), 1));
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                Device.deleteCode, 34, smp
                                        .getSMPUid(), 1));
                    } else {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                Device.deleteCode, 34, 0, 1));
                    }

                }

                // Only a cached SMS queues a message, and it carries the SMS's SAS uid under type
                // 33.
                if ((evt.evtString.indexOf("VS ID") >= 0)
                        && ((evt.evtString.indexOf("Del") >= 0))) {
                    idpos = evt.evtString.indexOf("VS ID:") + 6;
                    long smsid = hexId(evt.evtString, idpos);
                    sms = agent.device.getSMSObject(smsid);
                    if (sms != null) {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                Device.deleteCode, 33, sms
                                        .getSASUid(), 1));
                    }
                }

                // Matching is case-sensitive, so "Async Complete" does not contain "Sync Complete"
                // and needs its own test.
                if ((evt.evtString.indexOf("VP ID") >= 0)
                        && ((evt.evtString.indexOf("Sync Complete") >= 0) || (evt.evtString
                                .indexOf("Async Complete") >= 0))) {
                    idpos = evt.evtString.indexOf("VP ID:") + 6;
                    long smpid = hexId(evt.evtString, idpos);
                    smp = agent.device.getSMPObject(smpid);
                    if (smp != null) {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                18, 34, smp
                                        .getSMPUid(), 1));
                    } else {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                18, 34, 0, 1));
                    }
                }

                // "online" and "on-line" do not occur inside "offline" or "off-line", so the
                // online and offline blocks cannot both fire on a single state word.
                if (((evt.evtString.indexOf("DC ID") >= 0) || (evt.evtString
                        .indexOf("LV ID") >= 0))
                        && ((evt.evtString.indexOf("Creation Complete") >= 0)
                                || (evt.evtString.indexOf("online") >= 0) || (evt.evtString
                                .indexOf("on-line") >= 0))) {
                    boolean dcEvent = evt.evtString.indexOf("DC ID") >= 0;
                    Tool.printDebugMsg("Device " + agent.device.uid
                            + ", DC online event notify");
                    idpos = dcEvent ? evt.evtString.indexOf("DC ID:") + 6
                            : evt.evtString.indexOf("LV ID:") + 6;
                    long sasid = hexId(evt.evtString, idpos);
                    // An ID that cannot be parsed is logged here as FFFFFFFFFFFFFFFF, the hex form
                    // of -1.
                    Tool.printDebugMsg("DC ID:" + Long.toHexString(sasid).toUpperCase());
                    sas = agent.device.getSASObject(sasid);
                    if (sas != null) {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                161, 1, sas
                                        .getSASUid(), 1));
                    } else {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                161, 1, 0, 1));
                    }
                    // After the online message, a create and then a delete with uid 0 are queued
                    // for type 34; the offline and remote-drive blocks below queue the same pair.
                    addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                            Device.createCode, 34, 0, 1));
                    addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                            Device.deleteCode, 34, 0, 1));
                }

                if (((evt.evtString.indexOf("DC ID") >= 0) || (evt.evtString
                        .indexOf("LV ID") >= 0))
                        && ((evt.evtString.indexOf("offline") >= 0) || (evt.evtString
                                .indexOf("off-line") >= 0))) {
                    boolean dcEvent = evt.evtString.indexOf("DC ID") >= 0;
                    Tool.printDebugMsg("Device " + agent.device.uid
                            + ", DC offline event");
                    idpos = dcEvent ? evt.evtString.indexOf("DC ID:") + 6
                            : evt.evtString.indexOf("LV ID:") + 6;
                    long sasid = hexId(evt.evtString, idpos);
                    sas = agent.device.getSASObject(sasid);

                    if (sas != null) {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                162, 1, sas
                                        .getSASUid(), 1));
                    } else {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                162, 1, 0, 1));
                    }

                    addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                            Device.createCode, 34, 0, 1));
                    addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                            Device.deleteCode, 34, 0, 1));
                }

                // "Expand Complete" queues `Device.extendCode` for type 1, with the SAS uid or 0.
                if (((evt.evtString.indexOf("DC ID") >= 0) || (evt.evtString
                        .indexOf("LV ID") >= 0))
                        && (evt.evtString.indexOf("Expand Complete") >= 0)) {
                    boolean dcEvent = evt.evtString.indexOf("DC ID") >= 0;
                    idpos = dcEvent ? evt.evtString.indexOf("DC ID:") + 6
                            : evt.evtString.indexOf("LV ID:") + 6;
                    long sasid = hexId(evt.evtString, idpos);
                    sas = agent.device.getSASObject(sasid);
                    if (sas != null) {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                Device.extendCode, 1, sas
                                        .getSASUid(), 1));
                    } else {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                Device.extendCode, 1, 0, 1));
                    }
                }

                // Only the "DC ID" form is tested for migration. It queues code 18 for type 1.
                if ((evt.evtString.indexOf("DC ID") >= 0)
                        && (evt.evtString.indexOf("Migration") >= 0)) {
                    idpos = evt.evtString.indexOf("DC ID:") + 6;
                    long sasid = hexId(evt.evtString, idpos);
                    sas = agent.device.getSASObject(sasid);
                    if (sas != null) {
                        Tool.printDebugMsg("handleEventNotify SAS expand start/complete id:"
                                + Long.toHexString(sasid).toUpperCase() + ", " + sas.getSASUid());
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                18, 1, sas
                                        .getSASUid(), 1));
                    } else {
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                18, 1, 0, 1));
                    }

                }

                if (evt.evtString.indexOf("REMOTE DRIVE ID") >= 0) {
                    // Sixteen is the length of "REMOTE DRIVE ID:", so `idpos` lands on the hex ID
                    // that follows.
                    idpos = evt.evtString.indexOf("REMOTE DRIVE ID:") + 16;
                    long id0 = hexId(evt.evtString, idpos);
                    // Matching is case-sensitive, so "Disconnected" does not contain "Connected"
                    // and falls through to the else-if.
                    if (evt.evtString.indexOf("Connected") >= 0) {
                        // Both branches queue the same media-extent message for the ID. They
                        // differ only in the create or delete codes that follow.
                        addToNotifyBuf(notifyEmu.mediaExtentNotifyEmu(
                                3, 2,
                                id0, 1));
                        bat = agent.device.getBATObject(id0);
                        if (bat != null) {
                            addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                    Device.createCode, 18, bat
                                            .getBASUid(), 1));
                        }
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                Device.createCode, 1, 0, 1));
                    } else if (evt.evtString.indexOf("Disconnected") >= 0) {
                        addToNotifyBuf(notifyEmu.mediaExtentNotifyEmu(
                                3, 2,
                                id0, 1));
                        bat = agent.device.getBATObject(id0);
                        if (bat != null) {
                            addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                    Device.deleteCode, 18, bat
                                            .getBASUid(), 1));
                        }
                        addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                                Device.deleteCode, 1, 0, 1));
                    }
                    addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                            Device.createCode, 34, 0, 1));
                    addToNotifyBuf(notifyEmu.dataServiceNotifyEmu(
                            Device.deleteCode, 34, 0, 1));
                }
            }
        }
        // Called once per pass, even when the buffer held no events.
        evtObservable.notifyEvtReady();
    }

    /**
     * The batch must be non-empty, since the uid, update type and command code are all read from
     * its first message. uid is bytes 40-43, the type is byte 44 and the command code is bytes
     * 56-57. Each type reads its own fields from offset 46 on.
     */
    public void handleDataUpdateNotify(ArrayList list) {
        byte[] firstData = (byte[]) list.get(0);
        int opCode = 114;
        int uid = Tool.getInt(firstData, 40, 4);
        int updateType = Tool.getInt(firstData, 44, 1);
        int cmdCode = Tool.getInt(firstData, 56, 2);
        boolean pass1 = false;
        boolean pass2 = false;
        // While the device reports a refresh in progress, the whole batch is dropped without any
        // refresh or handler call.
        if (agent.device.isRefresh())
            return;

        // Only the first message of the batch is dumped.
        Tool.printHexBytes(firstData, "Agent_Data_Update_Notify " + updateType
                + ":");
        switch (updateType) {
        case 0:

            try {
                // Page updates reload peripheral data once per batch, before any page is
                // refreshed.
                agent.device.initPeripheralDevice();
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
            boolean refreshGeneTarget = false;
            byte[] data;
            for (Iterator i = list.iterator(); i.hasNext();) {
                data = (byte[]) i.next();
                int page = Tool.getInt(data, 46, 1);
                int subpage = Tool.getInt(data, 47, 1);
                // SAFTE devices are refreshed at most once per batch: at the first message for
                // page 1, subpage 1.
                if (!refreshGeneTarget && page == 1 && subpage == 1) {
                    refreshGeneTarget = true;
                    try {
                        agent.device.refreshAllSAFTEDevices();
                    } catch (Exception e) {
                        Tool.printDebugMsg(e);
                    }
                }
                // Each message refreshes its own page and then reports it. Pairs that
                // `refreshPageData` does not list refresh nothing but are still reported.
                refreshPageData(page, subpage);
                if (agent.handler != null)
                    agent.handler.notifyCall(opCode, updateType, uid, page,
                            subpage, 0L, 0, cmdCode);
            }
            break;
        case 1:
            byte[] data0;
            // Channel refreshes happen only when a handler is set; without one, the whole type-1
            // batch is skipped.
            if (agent.handler != null) {
                for (Iterator i = list.iterator(); i.hasNext();){
                    data0 = (byte[]) i.next();
                    int chlLogNo = Tool.getInt(data0, 46, 1);
                    int chlType = Tool.getInt(data0, 47, 1);
                    ArrayList chls = agent.device.dataManager
                            .getEIObjects(10);
                    // Channel type 1 refreshes matching drive channels and type 2 matching host
                    // channels. Any other type refreshes channel 0xFF together with the channel of
                    // that number. Refresh errors are silently ignored.
                    switch (chlType) {
                    case 1:
                        Iterator j = chls.iterator();
                        while (j.hasNext()) {
                            Channel chl = (Channel) j.next();
                            if (chl.isDrive()
                                    && chl.getLogicalChannelNumber() == chlLogNo) {
                                try {
                                    agent.device.refreshEIObjectData(chl);
                                } catch (Exception ex) {
                                }
                            }
                        }
                        break;
                    case 2:
                        j = chls.iterator();
                        while (j.hasNext()) {
                            Channel chl = (Channel) j.next();
                            if (chl.isHost()
                                    && chl.getLogicalChannelNumber() == chlLogNo) {
                                try {
                                    agent.device.refreshEIObjectData(chl);
                                } catch (Exception ex) {
                                }
                            }
                        }
                        break;
                    default:
                        j = chls.iterator();
                        while (j.hasNext()) {
                            Channel chl = (Channel) j.next();
                            // For example, number 3 with type 0 refreshes channel 0xFF and then
                            // channel 3. Number 0xFF with type 0 refreshes that channel twice.
                            if (chl.getLogicalChannelNumber() == 0xFF) {
                                try {
                                    agent.device.refreshEIObjectData(chl);
                                } catch (Exception ex) {
                                }
                            }
                            if (chl.getLogicalChannelNumber() == chlLogNo) {
                                try {
                                    agent.device.refreshEIObjectData(chl);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                    agent.handler.notifyCall(opCode, updateType, uid, chlLogNo,
                            chlType, 0L, 0, cmdCode);
                }
            }
            break;
        case 2:
            byte[] data1;
            // The flags are reset for each message, so every message runs one reload set. Type 1
            // reloads channels, disks and LDs; any other type also reloads LVs.
            for (Iterator i = list.iterator(); i.hasNext();) {
                pass1 = false;
                pass2 = false;
                data1 = (byte[]) i.next();
                // A 4-byte LD or LV ID at 46 and a type byte at 50.
                int ldLvId = Tool.getInt(data1, 46, 4);
                int type = Tool.getInt(data1, 50, 1);
                if (type == 1 && !pass1) {
                    pass1 = true;
                    try {
                        agent.device.initAllChannels();
                        agent.device.initAllDisks();
                        agent.device.initAllLogicalDrives();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (!pass2) {
                    pass2 = true;
                    pass1 = true;
                    try {
                        agent.device.initAllChannels();
                        agent.device.initAllDisks();
                        agent.device.initAllLogicalDrives();
                        agent.device.initAllLogicalVolumes();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Media extent IDs are rebuilt after each message, whichever reload ran.
                try {
                    agent.device.initAllMediaExtentId();
                } catch (AgentException e2) {
                    e2.printStackTrace();
                } catch (EIException e2) {
                    e2.printStackTrace();
                }
                if (agent.handler != null)
                    agent.handler.notifyCall(opCode, updateType, uid, ldLvId,
                            type, 0L, 0, cmdCode);
            }

            break;
        case 3:
            byte[] data2;
            Object ld;
            for (Iterator i = list.iterator(); i.hasNext();) {
                data2 = (byte[]) i.next();
                int logicalMediaID = Tool.getInt(data2, 46, 4);

                // The ID may name an LD or an LV. The LD lookup wins, and the LV is tried only
                // when no LD matches.
                ld = agent.device.getLDObject(logicalMediaID);
                if (ld == null)
                    ld = agent.device.getLogicalVolumeObject(logicalMediaID);
                if (ld != null) {
                    try {
                        agent.device.updatePartitionData(ld, logicalMediaID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    agent.device.initAllMediaExtentId();
                } catch (AgentException e2) {
                    e2.printStackTrace();
                } catch (EIException e2) {
                    e2.printStackTrace();
                }
                if (agent.handler != null)
                    agent.handler.notifyCall(opCode, updateType, uid,
                            logicalMediaID, 0, 0L, 0, cmdCode);
            }

            break;
        case 4:
            byte[] data3;
            for (Iterator i = list.iterator(); i.hasNext();) {
                data3 = (byte[]) i.next();
                int chlNo = Tool.getInt(data3, 46, 1);
                int scsiId = Tool.getInt(data3, 47, 1);
                int lunNo = Tool.getInt(data3, 48, 1);
                int volIdFormat = Tool.getInt(data3, 49, 1);
                // Host LUNs and WWNs are reloaded once per message, and only when a handler is set
                // to be told.
                if (agent.handler != null) {
                    try {
                        agent.device.initAllHostLuns();
                        agent.device.initWWNs();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    agent.handler.notifyCall(opCode, updateType, uid, chlNo,
                            scsiId, lunNo, volIdFormat, cmdCode);
                }
            }

            break;
        case 5:
            byte[] data4;
            Disk disk;
            LogicalDrive ld0;
            LogicalVolume lv;
            ArrayList LDs, LVs;
            for (Iterator i = list.iterator(); i.hasNext();) {
                pass1 = false;
                data4 = (byte[]) i.next();
                int chlNo = Tool.getInt(data4, 46, 1);
                int scsiId = Tool.getInt(data4, 47, 1);
                int op = Tool.getInt(data4, 48, 1);
                int subOp = Tool.getInt(data4, 49, 1);
                // `cmdCode` comes from the first message, so on the first pass this returns from
                // the whole method. No message of the batch is refreshed or reported.
                if (cmdCode == 0x23)
                {
                    return;
                }
                // 0xFF in the channel or SCSI byte reloads all channels and disks. Otherwise the
                // named disk is refreshed, then each cached LD (EI objects 12) containing it, then
                // each LV (EI objects 13) containing that LD.
                if ((chlNo == 0xFF || scsiId == 0xFF) && !pass1) {
                    pass1 = true;
                    try {
                        agent.device.initAllChannels();
                        agent.device.initAllDisks();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    disk = agent.device.getDiskObject(chlNo, scsiId);
                    LDs = agent.device.dataManager.getEIObjects(12);
                    LVs = agent.device.dataManager.getEIObjects(13);
                    try {
                        // If no disk is cached for the pair, this call throws inside the try, so
                        // the LD and LV refreshes are skipped and the trace is printed. The
                        // handler is still notified below.
                        disk.refreshData();
                        Iterator d = LDs.iterator();
                        while (d.hasNext()) {
                            ld0 = (LogicalDrive) d.next();
                            if (ld0.getDiskMember(chlNo, scsiId) != null) {
                                ld0.refreshData();
                                Iterator v = LVs.iterator();
                                while (v.hasNext()) {
                                    lv = (LogicalVolume) v.next();
                                    if (lv.getLDMember(ld0.getId()) != null) {
                                        lv.refreshData();
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                if (agent.handler != null)
                    agent.handler.notifyCall(opCode, updateType, uid, chlNo,
                            scsiId, op, subOp, cmdCode);
            }

            break;
        case 6:
            // Type 6 carries no payload fields here and is reported through the four-argument
            // `notifyCall`.
            if (agent.handler != null)
                agent.handler.notifyCall(opCode, updateType, uid, cmdCode);

            break;
        case 7:
            byte[] data5;
            for (Iterator i = list.iterator(); i.hasNext();) {
                pass1 = false;
                data5 = (byte[]) i.next();
                // A sub-command, an operation flag, a 4-byte serial number at 48 and a 4-byte task
                // ID at 52. Flag 3 reloads channels, disks and LDs before reporting.
                int subCmd = Tool.getInt(data5, 46, 1);
                int opFlag = Tool.getInt(data5, 47, 1);
                int sn = Tool.getInt(data5, 48, 4);
                int taskId = Tool.getInt(data5, 52, 4);
                if (opFlag == 3 && !pass1) {
                    pass1 = true;
                    try {
                        agent.device.initAllChannels();
                        agent.device.initAllDisks();
                        agent.device.initAllLogicalDrives();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (agent.handler != null)
                    agent.handler.notifyCall(opCode, updateType, uid, subCmd,
                            opFlag, sn, taskId, cmdCode);
            }

            break;
        case 8:
            byte[] data6;
            for (Iterator i = list.iterator(); i.hasNext();) {
                pass1 = false;
                data6 = (byte[]) i.next();
                // Only the 4-byte index at 46 is passed on; no cached data is refreshed.
                int earlierIdx = Tool.getInt(data6, 46, 4);
                if (agent.handler != null)
                    agent.handler.notifyCall(opCode, updateType, uid,
                            earlierIdx, 0, 0L, 0, cmdCode);
            }

            break;
        case 9:
            byte[] data7;
            for (Iterator i = list.iterator(); i.hasNext();) {
                pass1 = false;
                data7 = (byte[]) i.next();
                int evtType = Tool.getInt(data7, 46, 1);
                // Event type 1 reloads peripheral data before it is reported.
                if (evtType == 1 && !pass1) {
                    pass1 = true;
                    try {
                        agent.device.initPeripheralDevice();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (agent.handler != null)
                    agent.handler.notifyCall(opCode, updateType, uid, evtType,
                            0, 0L, 0, cmdCode);
            }

            break;
        case 10:
            int objType = 0;
            Iterator ii;
            byte[] ddata;
            // Consumes the batch from the front, so the caller's list is empty afterwards. Each
            // message is identified by its operation byte, object type byte and 8-byte object ID.
            while (!list.isEmpty()) {
                byte[] data8 = (byte[]) list.remove(0);
                int opKind = Tool.getInt(data8, 46, 1);
                objType = Tool.getInt(data8, 47, 1);
                long objId = Tool.getLong(data8, 48, 8);
                // drop queued duplicates of this update
                ii = list.iterator();
                while (ii.hasNext()) {
                    ddata = (byte[]) ii.next();
                    if ((Tool.getInt(ddata, 46, 1) == opKind)
                            && (Tool.getInt(ddata, 47, 1) == objType)
                            && (Tool.getLong(ddata, 48, 8) == objId)) {
                        ii.remove();
                    }
                }
                SAS sas0;
                // The operation byte picks the action group: 18 and 20 update one object, 0x21,
                // 0xa1 and 0xaa re-read after create or delete, 0x22 and 0xa2 remove or re-read
                // after deletion, 0x23 and 0xa3 re-read after an extension, and 0x25 re-reads one
                // object's list. Within each group the object type selects the object: 1 SAS, 17
                // BAS, 18 BAT, 33 SMS, 34 SMP and, where handled, 2 for media extents.
                switch (opKind) {
                case 18:
                case 20:
                    switch (objType) {
                    case 1:
                        try {
                            SAS sasObj = agent.device.getSASObject(objId);
                            if (sasObj != null) {
                                agent.device.updateSAS(sasObj);
                                agent.device.refreshMediaExtents(sasObj
                                        .getSASUid());
                            } else {
                                // An ID that is not cached falls back to reloading every SAS and
                                // all media extents.
                                agent.device.refreshAllSASs();
                                agent.device.refreahAllMediaExtents();
                            }
                        } catch (AgentException e) {
                            e.printStackTrace();
                        } catch (EIException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 17:
                        try {
                            BAS bas = agent.device.getBASObject(objId);
                            if (bas != null) {
                                agent.device.updateBAS(bas);
                            } else {
                                agent.device.refreshAllBASs();
                            }
                        } catch (AgentException e) {
                            e.printStackTrace();
                        } catch (EIException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 18:
                        try {
                            BAT bat = agent.device.getBATObject(objId);
                            if (bat != null) {
                                agent.device.updateBAT(bat);
                            }
                        } catch (AgentException e) {
                            e.printStackTrace();
                        } catch (EIException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 33:
                        try {
                            SMS sms = agent.device.getSMSObject(objId);
                            if (sms != null) {
                                agent.device.updateSMS(sms);
                            }
                        } catch (AgentException e) {
                            e.printStackTrace();
                        } catch (EIException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 34:
                        try {
                            ArrayList sasList = agent.device.dataManager.getEIObjects(20);
                            // EI objects 20 are filled with SASs first when empty, then SMS and
                            // SMP are reloaded before the SMP is looked up. This update runs on
                            // the freshly loaded objects.
                            if (sasList.size() == 0) {
                                agent.device.refreshAllSASs();
                            }
                            agent.device.initAllSMSAndSMP();
                            SMP smp = agent.device.getSMPObject(objId);
                            if (smp != null) {
                                agent.device.updateSMP(smp);
                            }
                        } catch (AgentException e) {
                            e.printStackTrace();
                        } catch (EIException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    break;
                case 0x21:
                case 0xa1:
                case 0xaa:
                    switch (objType) {
                    case 1:
                        Tool.printDebugMsg("dataupdate create/delete SAS " + objId);
                        SAS sasObj = agent.device.getSASObject(objId);
                        if (sasObj != null) {
                            try {
                                agent.device.updateSAS(sasObj);
                                agent.device.refreshMediaExtents(sasObj.getSASUid());
                            } catch (AgentException e) {
                                e.printStackTrace();
                            } catch (EIException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                agent.device.refreshAllSASs();
                                agent.device.refreahAllMediaExtents();
                            } catch (AgentException e1) {
                                e1.printStackTrace();
                            } catch (EIException e1) {
                                e1.printStackTrace();
                            }
                        }
                        break;
                    case 2:
                        try {
                            agent.device.refreahAllMediaExtents();
                        } catch (AgentException e1) {
                            e1.printStackTrace();
                        } catch (EIException e1) {
                            e1.printStackTrace();
                        }
                        break;
                    case 17:
                        try {
                            agent.device.refreshBASs(objId);
                            Tool.printDebugMsg("Create BAS update:" + new ArrayList(agent.device.dataManager.getEIObjects(22)));
                        }catch(Exception ex) {
                            Tool.printDebugMsg("update and refresh BASs fail ", ex);
                        }
                        break;
                    case 18:
                    {
                        BAS bas = agent.device.getBASObject(objId);
                        try {
                            if (bas != null) {
                                agent.device.refreshBATs(bas.getSASUid(), bas.getBASUid());
                            } else {
                                agent.device.refreshAllBATs();
                            }
                            agent.device.initAllMediaExtentId();
                        } catch (AgentException e) {
                            e.printStackTrace();
                        } catch (EIException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 33:
                        try {
                            agent.device.initAllSMS();
                        } catch (AgentException e) {
                            e.printStackTrace();
                        } catch (EIException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 34:
                        Tool.printDebugMsg("dataupdate create/delete SMP " + objId);
                        try {
                            agent.device.initAllSMSAndSMP();
                        } catch (AgentException e) {
                            e.printStackTrace();
                        } catch (EIException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    break;
                case 0x22:
                case 0xa2:
                    sas0 = null;
                    switch (objType) {
                    case 1:
                    {
                        // Drops the cached SAS from EI object lists 20 and 33 without querying the
                        // device.
                        sas0 = agent.device.getSASObject(objId);
                        if (sas0 != null) {
                            agent.device.dataManager.getEIObjects(20).remove(sas0);
                            agent.device.dataManager.getEIObjects(33).remove(sas0);
                        }
                        break;
                    }
                    case 2:
                    {
                        sas0 = agent.device.getSASObject(objId);
                        if (sas0 != null) {
                            try {
                                agent.device.refreshAllSASs();
                                agent.device.refreshMediaExtents(sas0.getSASUid());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        break;
                    }
                    case 17:
                    {
                        sas0 = agent.device.getSASObject(objId);
                        if (sas0 != null) {
                            try {
                                agent.device.refreshAllSASs();
                                agent.device.refreshBASs(sas0.getSASUid());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                agent.device.refreshAllSASs();
                                agent.device.refreshAllBASs();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    case 18:
                    {
                        BAS bas = agent.device.getBASObject(objId);
                        if (bas != null) {
                            try {
                                agent.device.refreshAllBASs();
                                agent.device.refreshBATs(bas.getSASUid(),
                                        bas.getBASUid());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                agent.device.refreshAllBASs();
                                agent.device.refreshAllBATs();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try{
                            Tool.printDebugMsg("Del bat notify basID " + Long.toHexString(objId));
                            Tool.printDebugMsg("BATs " + new ArrayList(agent.device.dataManager
                                                .getEIObjects(23)));
                        }catch(Exception ex){}

                        break;
                    }
                    case 33:
                        try {
                            agent.device.initAllSMS();
                        } catch (AgentException e) {
                            e.printStackTrace();
                        } catch (EIException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 34:

                        try {
                            agent.device.initAllSMSAndSMP();

                            // Iterates over a copy so that removing from the live list 32 does not
                            // disturb the loop. After the reload, SMPs with create time -1 whose
                            // source SMS uid equals the object ID are removed.
                            ArrayList smps = new ArrayList(agent.device.dataManager
                                            .getEIObjects(32));
                            for (Iterator ismp = smps.iterator(); ismp
                                    .hasNext();) {
                                SMP smp = (SMP) ismp.next();
                                if (smp.getCreateTime() == -1) {
                                    if ((smp.getSrcSMSUid() == objId)) {
                                        agent.device.dataManager
                                                .getEIObjects(32)
                                                .remove(smp);
                                    }
                                }
                            }
                            Tool.printDebugMsg("Device " + agent.device.uid + ",SMPs "
                                    + new ArrayList(agent.device.dataManager
                                            .getEIObjects(32)));
                        } catch (AgentException e) {
                            e.printStackTrace();
                        } catch (EIException e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    break;
                case 0x23:
                case 0xa3:
                    switch (objType) {
                    case 1:
                        sas0 = agent.device.getSASObject(objId);
                        Tool.printDebugMsg("dataupdate extend SAS " + objId);
                        if (sas0 != null) {
                            try {
                                agent.device.updateSAS(sas0);
                                agent.device.refreshMediaExtents(sas0
                                        .getSASUid());
                            } catch (AgentException e) {
                                e.printStackTrace();
                            } catch (EIException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 18:
                        try {
                            agent.device.refreshAllBATs();
                        } catch (AgentException e) {
                            e.printStackTrace();
                        } catch (EIException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    break;
                case 0x25:
                    switch (objType) {
                    case 18:
                    {
                        BAS bas = agent.device.getBASObject(objId);
                        if (bas != null) {
                            try {
                                agent.device.refreshBASs(bas.getSASUid());
                                agent.device.refreshBATs(bas.getSASUid(), bas
                                        .getBASUid());
                            } catch (AgentException e) {
                                e.printStackTrace();
                            } catch (EIException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    case 33:
                        try {
                            agent.device.initAllSMS();
                            SMS sms = agent.device.getSMSObject(objId);
                            if (sms != null) {
                                agent.device.updateSMS(sms);
                            }
                        } catch (AgentException e) {
                            e.printStackTrace();
                        } catch (EIException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 34:
                        try {
                            agent.device.initAllSMSAndSMP();
                            SMP smp = agent.device.getSMPObject(objId);
                            if (smp != null) {
                                agent.device.updateSMP(smp);
                            }
                        } catch (AgentException e) {
                            e.printStackTrace();
                        } catch (EIException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    break;
                }
                // Type-10 results reach the handler only on devices that support snapshots, once
                // for each distinct update.
                if (agent.device.supportSnapshot && agent.handler != null) {
                    agent.handler.notifyCall(opCode, updateType, uid, opKind,
                            objType, objId, 0, cmdCode);
                }
            }
            break;
        case 11:
            for (Iterator i = list.iterator(); i.hasNext();) {
                pass1 = false;
                byte[] data11 = (byte[]) i.next();
                int pageNo = Tool.getInt(data11, 46, 1);
                int modeFlag = Tool.getInt(data11, 47, 1);
                // Page 3 with mode 0 resets statistics 0xC2. On a redundant setup, a second reset
                // goes out with the extra byte 0x2.
                if (pageNo == 0x3 && modeFlag == 0x0 && !pass1) {
                    pass1 = true;
                    try {
                        agent.device.setResetStatistics(0, 0xC2);
                        if (agent.device.isRedundantEnabled())
                            agent.device.setResetStatistics(0, 0xC2, (byte) 0x2);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (agent.handler != null);
            }
            break;
        case 14: {
            // Only the first message is read. The two 4-byte fields here are big-endian, unlike
            // the other fields, and `partTag` is passed to the handler before `ldlvId`.
            int cmd = Tool.getInt(firstData, 46, 1);
            int op = Tool.getInt(firstData, 47, 1);
            int ldlvId = Tool.getIntInBig(firstData, 48, 4);
            int partTag = Tool.getIntInBig(firstData, 52, 4);
            if (cmd == 3) {
                try {
                    agent.device.initAllMediaExtentId();
                    agent.device.initRemoteMediaExtents();
                    agent.device.refreshAllSASs();
                    agent.device.initAllSMSAndSMP();
                } catch (AgentException e) {
                    e.printStackTrace();
                } catch (EIException e) {
                    e.printStackTrace();
                }
            }
            if (agent.device.supportSnapshot && agent.handler != null) {
                agent.handler.notifyCall(opCode, updateType, uid, cmd, op,
                        partTag, ldlvId, cmdCode);
            }
            break;
        }
        case 15:
            try {
                // The refresh flag is cleared in `finally`, so a failed reload still leaves the
                // device out of refresh mode.
                agent.device.initAllData();
            } catch (AgentException e) {
                Tool.printDebugMsg("initAllData ", e);
                e.printStackTrace();
            } catch (EIException e) {
                Tool.printDebugMsg("initAllData ", e);
                e.printStackTrace();
            } finally {
                agent.device.setRefresh(false);
            }
            break;
        }
    }

    /**
     * Finds the SAFTE unit with `unitDesc`, then its device with `deviceDesc`, and re-reads that
     * device's status. It returns after the first successful read. On a failure it tries later
     * devices and units, and units without a device list are skipped.
     */
    public void updateGeneralTargetStatus(int unitDesc, int deviceDesc) {
        for (Iterator i = agent.device.SAFTEDevices.entrySet().iterator(); i
                .hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            SAFTEUnit unit = (SAFTEUnit) entry.getKey();
            if (unit.descriptor == unitDesc) {
                CopyOnWriteArrayList devs = (CopyOnWriteArrayList) entry.getValue();
                if (devs == null) {
                    continue;
                }
                for (Iterator j = devs.iterator(); j.hasNext();) {
                    SAFTEDevice dev = (SAFTEDevice) j.next();
                    if (dev.descriptor == deviceDesc) {
                        try {
                            agent.device.getDeviceStatus(dev);
                        } catch (Exception e) {
                            continue;
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reloads in a fixed order: controller pages, channels, peripheral data, SAFTE devices, disks,
     * LDs, then LVs. The first exception skips every later step and only prints the trace.
     */
    public void initAllData() {
        try {
            agent.device.initControllerPagesData();
            agent.device.initAllChannels();
            agent.device.initPeripheralDevice();
            agent.device.initAllSAFTEDevices();
            agent.device.initAllDisks();
            agent.device.initAllLogicalDrives();
            agent.device.initAllLogicalVolumes();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes pages 51 and 52 and the peripheral status in that order; an exception skips the
     * rest.
     */
    private void pageUpdate() {
        try {
            agent.device.getPage51().refreshData();
            agent.device.getPage52().refreshData();
            agent.device.getPeripheralDeviceStatus().refreshData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A message whose byte 44 is 15 first clears everything still queued, so pending messages are
     * discarded and only it remains. Queued messages are picked up by `run` on a later pass.
     */
    public void addToNotifyBuf(byte[] data) {
        if (data[44] == 15
                && notifyBuf.size() > 0)
            notifyBuf.clear();
        notifyBuf.add(data);
    }

    /**
     * Dispatches on the opcode in bytes 4-5. Opcodes without a case are ignored.
     */
    public void handleNotify(byte[] data) {
        int opCode = Tool.getInt(data, 4, 2);
        int cmdCode = 0;
        long nIndex;
        int pos;

        switch (opCode) {
        case 52:
            nIndex = -1;
            // Events are only pulled while some observer is registered on the observable.
            if (evtObservable.countObservers() > 0) {
                pos = 40;
                if (agent.clientType != 7) {
                    // The payload from offset 40 holds 8-byte records, each a 4-byte device ID
                    // followed by a 4-byte index. For example, records (5, 100) and (7, 230) with
                    // device ID 7 give index 230. With no match the index stays -1, and client
                    // type 7 takes the first record's index without checking the ID.
                    while (pos < data.length) {
                        if (Tool.getInt(data, pos, 4) == agent.device.deviceID) {
                            nIndex = Tool.getLong(data, pos + 4, 4);
                            break;
                        }
                        pos += 8;
                    }
                } else {
                    nIndex = Tool.getLong(data, pos + 4, 4);
                }
                pulling(nIndex);
            }
            break;
        case 61:
            // Only mode 6 in byte 40 is reported.
            int currentMode = Tool.getInt(data, 40, 1);
            if (currentMode == 6 && agent.handler != null) {
                agent.handler.notifyCall(opCode, 0, 0, cmdCode);
            }
            break;
        case 362:
            if (agent.handler != null)
                agent.handler.notifyCall(opCode, 0, Tool.getInt(data, 40, 4), 0);
            break;
        case 350:
            if (agent.handler != null)
                agent.handler.notifyCall(opCode, 0, Tool.getInt(data, 40, 4), 0);
            break;
        case 59: {
            // The lock flag is cleared before the handler check, so it is cleared even when no
            // handler is set.
            agent.HASLOCK = false;
            if (agent.handler == null)
                break;

            // From protocol major 4, byte 44 gives the width of the value at offset 48. For
            // example, a 2 there reads two bytes from 48. Older protocols read four bytes at 44.
            if (agent.proMaj >= 4) {
                Tool.printDebugMsg("lockholderchange " + data[44]);
                agent.handler.notifyCall(opCode, 0, Tool.getInt(data, 40, 4),
                        Tool.getInt(data, 48, data[44]));
            } else
                agent.handler.notifyCall(opCode, 0, Tool.getInt(data, 40, 4),
                        Tool.getInt(data, 44, 4));
            break;
        }
        case 113:
            if (agent.handler != null)
                agent.handler.notifyCall(opCode, 0, 0, cmdCode);
            break;
        }
    }

    /**
     * Maps each (page, subpage) pair to the page getter named by its two digits; for example (1,
     * 8) refreshes `getPage18`. Pairs not listed, such as (1, 1), refresh nothing, and errors are
     * only printed.
     */
    void refreshPageData(int page, int subpage) {
        try {
            if (page == 0x0 && subpage == 0x0) {
                agent.device.getPage00().refreshData();
            } else if (page == 0x1 && subpage == 0x8) {
                agent.device.getPage18().refreshData();
            } else if (page == 0x1 && subpage == 0x9) {
                agent.device.getPage19().refreshData();
            } else if (page == 0x2 && subpage == 0x1) {
                agent.device.getPage21().refreshData();
            } else if (page == 0x2 && subpage == 0x4) {
                agent.device.getPage24().refreshData();
            } else if (page == 0x3 && subpage == 0x1) {
                agent.device.getPage31().refreshData();
            } else if (page == 0x4 && subpage == 0x1) {
                agent.device.getPage41().refreshData();
            } else if (page == 0x5 && subpage == 0x1) {
                agent.device.getPage51().refreshData();
            } else if (page == 0x5 && subpage == 0x2) {
                agent.device.getPage52().refreshData();
            } else if (page == 0x6 && subpage == 0x1) {
                agent.device.getPage61().refreshData();
            } else if (page == 0x6 && subpage == 0x2) {
                agent.device.getPage62().refreshData();
            } else if (page == 0x6 && subpage == 0x9) {
                agent.device.getPage69().refreshData();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
