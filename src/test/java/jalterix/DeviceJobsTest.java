/*
 * Checks connection, discovery, locking, controller pages, parameter changes, channels and disks
 * through Device and Agent against an AgentStub with two controllers and agent password agentpw.
 * start launches the stub on a free port and opens controller 1 as d before each test; stop closes
 * d and then the stub. open builds a Device for a given controller id, and the lock tests use it
 * to open a second session on the same controller that takes the lock away from another one. Most
 * tests call initControllerPagesData and initAllChannels first, because the getters they check
 * read that loaded state.
 */
package jalterix;

import static org.junit.Assert.*;

import agentstub.AgentStub;
import jalterix.data.Channel;
import jalterix.data.Disk;
import jalterix.message.SetPageData;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tool.Tool;

/** The library's jobs through Device and Agent, against the agent stand-in on a loopback port. */
public class DeviceJobsTest {

	/**
	 * Two controllers, so discovery lists two devices; a controller id of 9 is unknown to the
	 * stub.
	 */
	AgentStub stub = new AgentStub(2, "agentpw", "03.02");
	int port;
	Device d;

	@Before
	public void start() throws Exception {
		port = stub.start(0);
		d = open(1, false);
	}

	@After
	public void stop() throws Exception {
		d.close();
		stub.stop();
	}

	Device open(int id, boolean notify) throws Exception {
		// The uid is 0x10000 plus the id, so id 2 gives 0x10002, the value discovery reports in
		// connectAndDiscover.
		return new Device("127.0.0.1", port, 0x10000 + id, id, (byte) 2, false, false, notify);
	}

	@Test
	public void connectAndDiscover() throws Exception {
		// This constructor discovers the devices and connects to the first one, filling the
		// agent's device list.
		Device first = new Device(null, "127.0.0.1", port, (byte) 2, false);
		assertEquals(1, first.deviceID);
		assertEquals(2, first.getAgent().devices.size());
		ArrayList l = first.getAgent().getAllDevices(0);
		DeviceEntry e = (DeviceEntry) l.get(1);
		assertEquals(2, e.deviceID);
		assertEquals(0x10002, e.uid);
		assertEquals("Controller 2", e.controllerName);
		assertEquals("3.48A", e.firmware);
		first.close();
		Device second = open(2, false);
		assertEquals(8002, second.getSerialNum());
		second.close();
		// The right agent password is accepted and any other is refused with status 345.
		d.getAgent().agentAuthenticate("agentpw");
		try {
			d.getAgent().agentAuthenticate("x");
			fail();
		} catch (AgentException x) {
			assertEquals(345, x.status);
		}
	}

	@Test
	public void lockAndPasswords() throws Exception {
		Device a = open(1, true);
		// a locks with the empty password and d forces the lock away; the loop waits until a's
		// HASLOCK flag shows the loss.
		a.lock("", 0);
		d.forceLock("", 0); // a is told (op 59) while it has no handler, and keeps taking notifications
		while (a.getAgent().HASLOCK)
			Thread.sleep(50);
		// d releases the lock so a can take it again below.
		d.unLock();
		final CountDownLatch lost = new CountDownLatch(1);
		a.setNotifyHandler(new NotifyHandler() {
			public void notifyCall(int op, int type, int uid, int cmdCode) {
				if (op == 59)
					lost.countDown();
			}

			public void notifyCall(int op, int type, int uid, int x, int y, long c, int z, int cmdCode) {
			}
		});
		a.initControllerPagesData();
		a.setPassword(0, "pw"); // takes the lock with the empty password first
		a.chkPassword(0, "pw");
		try {
			// A wrong controller password is refused by chkPassword with EIException, and by lock
			// with AgentException 345.
			a.chkPassword(0, "bad");
			fail();
		} catch (EIException e) {
		}
		try {
			a.lock("bad", 0);
			fail();
		} catch (AgentException e) {
			assertEquals(345, e.status);
		}
		a.lock("pw", 0);
		d.forceLock("pw", 0); // another session takes it: a is told (op 59)
		// The latch shows that a's handler received op 59.
		assertTrue(lost.await(5, TimeUnit.SECONDS));
		assertFalse(a.getAgent().HASLOCK);
		a.setRs232Baudrate(0, 3); // checkLockStatus takes it back with the password last used
		try {
			// a holds the lock again, so d is refused with status 346 until a unlocks.
			d.lock("pw", 0);
			fail();
		} catch (AgentException e) {
			assertEquals(346, e.status);
		}
		a.unLock();
		d.lock("pw", 0);
		a.close();
	}

	@Test
	public void identityAndPages() throws Exception {
		// Loads every page the getters below read, and each must be non-null.
		d.initControllerPagesData();
		for (Object p : new Object[] { d.getPage00(), d.getPage18(), d.getPage19(), d.getPage110(), d.getPage21(),
				d.getPage24(), d.getPage31(), d.getPage41(), d.getPage51(), d.getPage52(), d.getPage61(),
				d.getPage62(), d.getPage69() })
			assertNotNull(p);
		assertEquals("Model 100", d.getModelName());
		assertEquals("Controller 1", d.getControllerName());
		assertEquals("3.48A.01", d.getFWVersion());
		assertEquals(8001, d.getSerialNum());
	}

	@Test
	public void changeParameters() throws Exception {
		d.initControllerPagesData();
		SetPageData p = new SetPageData(6, 1);
		p.addDataBlock(0, 0, 16); // line 0 of page61.def: LUNs per host SCSI ID
		// Page 61 shows the write without a refresh, while page 41 below is refreshed before the
		// RS-232 settings are read.
		d.setPageData(p);
		assertEquals(16, d.getPage61().getCurrentLuns());
		d.setRs232Baudrate(1, 5);
		d.setRs232Termination(1, 1);
		d.getPage41().refreshData();
		assertEquals(5, d.getPage41().getIntValue("RS-232 Port 1 Baud Rate Index"));
		assertEquals(1, d.getPage41().getIntValue("RS-232 Port 1 Termination"));
		// The time is seconds since Device.BASETIME, one hour ahead of now; setDateTime takes it
		// as four bytes at offset 0 plus one timezone byte.
		long t = System.currentTimeMillis() / 1000 - Device.BASETIME + 3600;
		byte[] b = new byte[5];
		Tool.setValue(b, t, 0, 4);
		// With -8 meaning two hours behind UTC, the byte counts quarter hours: -8 × 15 minutes =
		// -120 minutes.
		b[4] = -8; // UTC-2
		d.setDateTime(b);
		Vector now = d.getTime();
		// getTime returns seconds and the timezone byte, and the 5-second delta covers the time
		// between set and read.
		assertEquals(t, ((Long) now.get(0)).longValue(), 5);
		assertEquals(-8, now.get(1));
	}

	@Test
	public void channels() throws Exception {
		d.initControllerPagesData();
		// The stub has one host channel and one drive channel; the drive one is SAS on physical
		// channel 1.
		d.initAllChannels();
		Channel h = d.getHostChannel()[0], v = d.getDriveChannel()[0];
		assertEquals(1, d.getHostChannel().length);
		assertEquals(1, d.getDriveChannel().length);
		assertEquals(Channel.FIBER, h.getChannelType());
		assertEquals(Channel.SAS, v.getChannelType());
		assertEquals(1, v.getPhysicalChannelNumber());
		assertArrayEquals(new int[] { 0 }, h.getHostIdList(true));
		assertEquals(7, v.getDriveId(true));
		assertEquals("1Gb, half-duplex", h.getCurrentTransferSpeed());
		h.setChannelParameter(16, 0, 12); // line 16 of channel.def: current sync. transfer period
		// setScsiId takes primary then secondary id lists; after the reload, true selects the
		// primary ones, giving 0 and 1 for the host and 5 for the drive.
		h.setScsiId(new int[] { 0, 1 }, new int[] { 2 });
		v.setScsiId(new int[] { 5 }, new int[] { 4 });
		d.initAllChannels();
		// The channel objects are fetched again after the reload instead of reusing h and v.
		h = d.getChannelObject(0, Channel.HOST);
		v = d.getChannelObject(0, Channel.DRIVE);
		assertEquals(12, h.getCurrentXferClock());
		assertArrayEquals(new int[] { 0, 1 }, h.getHostIdList(true));
		assertArrayEquals(new int[] { 2 }, h.getHostIdList(false));
		assertEquals(5, v.getDriveId(true));
		assertEquals(4, v.getDriveId(false));
	}

	@Test
	public void disks() throws Exception {
		d.initControllerPagesData();
		d.initAllChannels();
		// Loaded in the order pages, channels, disks.
		d.initAllDisks();
		for (int i = 1; i <= 4; i++) { // the stand-in's disks: IDs 1-4 on the drive channel (physical 1)
			Disk k = d.getDiskObject(0, i);
			assertEquals(i, k.getScsiID());
			assertEquals(i, k.getSlotNumber());
			assertEquals(1, k.getPhysicalChannelNumber());
			assertEquals(0x100000L, k.getDiskSize());
			assertEquals("New Drive", k.getDriveStatusString());
		}
		// All four disks are free because no logical drive exists yet.
		assertEquals(4, d.getFreeDiskList().size());
	}

	@Test
	public void fullLoad() throws Exception {
		d.initAllData();
		// Data manager key 11 is expected to hold four objects after the full load.
		assertEquals(4, d.dataManager.getEIObjects(11).size());
		assertEquals(2, d.getHostChannel().length + d.getDriveChannel().length);
	}

	@Test
	public void lockLostAndUnknownDevice() throws Exception {
		// d locks, then a second session on the same controller forces the lock away before d
		// sends again.
		d.lock("", 0);
		Device b = open(1, false);
		b.forceLock("", 0);
		d.setRs232Baudrate(0, 7); // status 360: d takes the lock back and sends again
		try {
			b.lock("", 0);
			fail();
		} catch (AgentException e) {
			assertEquals(346, e.status);
		}
		b.close();
		try {
			// An unknown controller id fails in the constructor with status 349.
			open(9, false);
			fail();
		} catch (AgentException e) {
			assertEquals(349, e.status);
		}
	}
}
