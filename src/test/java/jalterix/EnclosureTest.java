/*
 * Checks the enclosure through Device: the SES unit and its elements, fan control, plane and FRU
 * ids, slot-to-disk layout, peripheral and redundancy status, and a full load. start opens a
 * loaded device on a new single-controller AgentStub, stop closes both, and peripheralsAndPair
 * replaces the stub with a paired one partway through. Faults are set directly on the stub's
 * controller with failElement, and the device must refresh or reload before a test can see the
 * change.
 */
package jalterix;

import static org.junit.Assert.*;

import agentstub.AgentStub;
import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.Slot;
import jalterix.data.Disk;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import tool.Tool;

/** The enclosure, its slot layout, peripherals and a controller pair through Device, against the agent stand-in. */
public class EnclosureTest {

	AgentStub stub = new AgentStub(1, "", "03.02");
	Device d;

	/**
	 * Each test calls this itself, so peripheralsAndPair can set up a new stub before the device
	 * connects.
	 */
	Device start() throws Exception {
		return d = Loaded.device(stub.start(0), false);
	}

	@After
	public void stop() throws Exception {
		d.close();
		stub.stop();
	}

	@Test
	public void enclosure() throws Exception {
		start().initAllSAFTEDevices();
		SAFTEUnit unit = d.getRaidSafteUnit();
		assertEquals(4, unit.typeCode); // SES
		assertEquals(15, unit.deviceID);
		// SAFTEDevices maps each unit to its element list, and this unit has 19 elements.
		List devices = (List) d.SAFTEDevices.get(unit);
		assertEquals(19, devices.size());
		// Elements are looked up by unit type, element type and index.
		SAFTEDevice fan = d.getSAFTEDevice(4, 3, 1);
		// In fan status, byte 10 holds the state code and the four bytes from offset 12 hold the
		// speed.
		assertEquals(1, Tool.getInt(fan.status, 10, 1)); // OK
		assertEquals(3000, Tool.getInt(fan.status, 12, 4)); // RPM
		byte[] seq = new byte[16];
		// The sequence number at offset 8 is read before and after the change, and should grow by
		// exactly one.
		d.getGeneralUpdateSeqNum(seq);
		// Speed level 5 is expected to raise the reported speed to 5000 and to store 5 at offset
		// 48 of the config.
		d.setDeviceConfiguration(0, fan.descriptor, 1, 5); // speed level 5
		d.getDeviceStatus(fan);
		assertEquals(5000, Tool.getInt(fan.status, 12, 4));
		byte[] config = new byte[512];
		d.getDeviceConfiguration(fan.descriptor, config);
		assertEquals(5, Tool.getInt(config, 48, 4));
		byte[] seq2 = new byte[16];
		d.getGeneralUpdateSeqNum(seq2);
		assertEquals(Tool.getInt(seq, 8, 4) + 1, Tool.getInt(seq2, 8, 4));
		// Fails fan 1 on the stub; refreshAllSAFTEDevices and getAllDeviceStatus then bring state
		// 2 into the objects.
		stub.controllers.get(0).failElement(3, 1, true);
		d.refreshAllSAFTEDevices();
		d.getAllDeviceStatus((SAFTEDevice[]) devices.toArray(new SAFTEDevice[0]));
		assertEquals(2, Tool.getInt(d.getSAFTEDevice(4, 3, 1).status, 10, 1)); // failed
		SAFTEDevice backplane = d.getSAFTEDevice(4, 11, 0);
		assertEquals("BP-8001", new String(d.getDevicePlaneID(backplane.descriptor)));
		d.setDevicePlaneId(backplane.descriptor, "BP-NEW".getBytes());
		assertEquals("BP-NEW", new String(d.getDevicePlaneID(backplane.descriptor)));
		byte[] fru = new byte[700]; // read back in two chunks
		Arrays.fill(fru, (byte) 7);
		d.setDeviceConfigurationFruId(backplane.descriptor, fru);
		d.initAllSAFTEDevices();
		// The FRU id is compared after all SAFTE devices are loaded again.
		assertArrayEquals(fru, d.getSAFTEDevice(4, 11, 0).safteFruId.source);
		// Element type 17 entries are slots that carry the channel and id of their disk: slot 3
		// holds disk 3 on channel 1.
		Slot slot = (Slot) d.getSAFTEDevice(4, 17, 3);
		assertEquals(1, slot.channelNum);
		assertEquals(3, slot.deviceID);
	}

	@Test
	public void slotLayout() throws Exception {
		start().initAllData(); // with the enclosure: slot k is the slot list's entry k
		for (int k = 1; k <= 4; k++) {
			Disk disk = d.getDiskObject(0, k);
			assertEquals(k, disk.getSlotNumber());
			assertSame(disk, d.getDriveBySlot(k));
			// getSlotOfEnclosure returns three strings, and the last one is the slot k.
			assertEquals(Arrays.asList("0", "0", "" + k), d.getSlotOfEnclosure(0, k));
		}
		// With no JBOD, the enclosure unit holds all four disks.
		assertEquals(0, d.getJBODCount());
		assertEquals(4, d.getDrivesBySafteUnit(d.getRaidSafteUnit()).size());
		try {
			// A setsDef entry keyed by the model name orders ids by slot: 4,3,2,1 puts id 4 in
			// slot 1 and id 1 in slot 4.
			Device.setsDef.setProperty("Model_100", "4,3,2,1"); // the stand-in's model name
			d.setUpViewByModelName();
			assertEquals(1, d.getSlotByScsiID(1, 4));
			assertEquals(4, d.getSlotByScsiID(1, 1));
		} finally {
			// Removed in finally so later layouts, and other tests, start without the entry.
			Device.setsDef.remove("Model_100");
		}
		try {
			// With no model entry, a board id entry of 2,1 is used instead and puts id 2 in slot
			// 1; finally sets it back.
			Device.boardIdDef.load(new ByteArrayInputStream("0x10=2,1".getBytes())); // its board id
			d.setUpViewByModelName();
			assertEquals(1, d.getSlotByScsiID(1, 2));
		} finally {
			Device.boardIdDef.load(new ByteArrayInputStream("0x10=not-defined".getBytes()));
		}
		d.setUpViewByModelName(); // back to defaultModel
		assertEquals(3, d.getSlotByScsiID(1, 3));
	}

	@Test
	public void peripheralsAndPair() throws Exception {
		start().initPeripheralDevice();
		assertEquals("Not Redundant", d.getRedundantStatusString());
		assertFalse(d.isRedundantEnabled());
		byte[] raw = new byte[28];
		// In the raw structure the fan count is at byte 12.
		d.getPeripheralStatusStructure(raw);
		assertEquals(2, raw[8 + 4]); // fans
		// Failing fan 0 sets bit 0 of the failed-fan bitmap, so the bitmap reads 1.
		stub.controllers.get(0).failElement(3, 0, true);
		d.initPeripheralDevice();
		assertEquals(1, d.getPeripheralDeviceStatus().getIntValue("Fan Failed Bitmap"));
		d.close();
		stub.stop();
		// A fresh stub is needed so pair can be set before the device connects.
		stub = new AgentStub(1, "", "03.02");
		stub.controllers.get(0).pair();
		start().initPeripheralDevice();
		// The paired controller reports redundancy status 0x11, primary, in slot 0.
		assertEquals(0x11, d.getRedundantStatus());
		assertEquals("Redundant, Primary", d.getRedundantStatusString());
		assertEquals(0, d.getControllerSlot());
		assertTrue(d.isRedundantEnabled());
		assertEquals(1, d.getRedundantCfg());
		d.initRedundantContrllerSerialNumber(); // the partner's page 0/0, through selector 2
		assertEquals(9001, d.redundantSerialNumber);
	}

	@Test
	public void fullLoad() throws Exception {
		// fullLoadErrors returns the error text collected during loading, which becomes the
		// assertion message if one of these errors appears.
		String errors = Loaded.fullLoadErrors(start());
		assertFalse(errors, errors.contains("General Targent") || errors.contains("function 0xf)"));
		assertEquals(1, d.SAFTEDevices.size());
		assertNotNull(d.getPeripheralDeviceStatus());
		assertEquals(4, d.dataManager.getEIObjects(11).size());
	}
}
