/*
 * Exercises the host-facing calls of SnapshotCmd and Agent against an AgentStub started on a free
 * port for each test. Before each test, start loads a Device through Loaded.device and maps one
 * RAID 5 drive twice on channel 0, so the host reaches one disk through two LUNs. The snapshot
 * tests first go through login, which also checks the refusals before and during login. The
 * multipath test opens its own Agent on the same port. Tests set the stub's snapPassword and
 * hostDir fields to shape what it answers.
 */
package jalterix;

import static org.junit.Assert.*;

import agentstub.AgentStub;
import jalterix.EonPath.EonPathException;
import jalterix.data.EonPathDevStats;
import jalterix.data.EonPathLun;
import jalterix.data.EonPathMultipathDev;
import jalterix.data.LogicalDrive;
import jalterix.data.SnapVol;
import jalterix.data.SnapVss;
import jalterix.dataService.BAT;
import jalterix.snapshot.DBFlushException;
import jalterix.snapshot.DBSetting;
import jalterix.snapshot.SnapshotCmd;
import jalterix.snapshot.SnapshotException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tool.Tool;

/** The host side through SnapshotCmd and Agent: snapshot service, shadow copies, host information and multipath driver, against the agent stand-in. */
public class HostServicesTest {

	/**
	 * Gives hostInformation a fresh directory for each test, removed afterwards, for the stub to
	 * serve as the host folder.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * A new stub reporting EI version 03.02 is built for each test instance, so no state carries
	 * over between tests.
	 */
	AgentStub stub = new AgentStub(1, "", "03.02");
	int port;
	Device d;
	LogicalDrive ld;

	/** A RAID 5 drive of disks 1-3 mapped on LUNs 0 and 1 of host channel 0: one host disk on two LUNs. */
	@Before
	public void start() throws Exception {
		// The port is kept because multipath opens a second Agent on it.
		port = stub.start(0);
		d = Loaded.device(port, false);
		ArrayList disks = new ArrayList(Arrays.asList(d.getDiskObject(0, 1), d.getDiskObject(0, 2), d.getDiskObject(0, 3)));
		ld = d.createAndGetLogicalDrive347(5, 0, 0, 7, false, false, false, true, 0, 0, 0, disks, 0, 0, 0);
		// The drive is mapped on LUN 0 here and on LUN 1 below, on the same channel and id.
		// getHostSCSIDeviceList therefore reports two entries and EonPathGetLuns two LUNs, while
		// getVols still finds one volume.
		d.setHostLun(0, 0, 0, 0, 0, ld.getId(), 0);
		d.setHostLun(0, 0, 1, 0, 0, ld.getId(), 0);
	}

	@After
	public void stop() throws Exception {
		d.close();
		stub.stop();
	}

	/** Runs job, which the snapshot service must refuse with status. */
	static void refused(int status, Callable<?> job) throws Exception {
		// Passes only when the call throws SnapshotException with the given status. A normal
		// return reaches fail, and any other exception type propagates and fails the test.
		try {
			job.call();
			fail();
		} catch (SnapshotException e) {
			assertEquals(status, e.status);
		}
	}

	SnapshotCmd login() throws Exception {
		// Set before login so that only this password is accepted; "bad" is then refused with
		// status 1.
		stub.snapPassword = "snappw";
		SnapshotCmd s = new SnapshotCmd(d.getAgent());
		// Status 2 comes back for a call made before logging in.
		refused(2, () -> s.getVols()); // not logged in
		refused(1, () -> {
			s.login("admin", "bad");
			return null;
		});
		s.login("admin", "snappw");
		return s;
	}

	@Test
	public void snapshotService() throws Exception {
		SnapshotCmd s = login();
		assertEquals("Stand-in host", s.server_os);
		ArrayList vols = s.getVols();
		assertEquals(1, vols.size());
		SnapVol v = (SnapVol) vols.get(0);
		assertEquals(ld.getId(), v.getLdLvId());
		assertEquals(0, v.getPartTag());
		assertEquals(1, v.getPhysicalDiskNum());
		assertEquals(1, s.getParts(v).size());
		s.rescanbus(1);
		s.checkCluster(1);
		s.triggerDbg(1);
		String part = "Harddisk1Partition1";
		// A letter of (char) 0 lets the stub choose, and it hands out D; an explicit E is returned
		// as asked.
		assertEquals('D', s.assignDrv((char) 0, part));
		assertEquals('E', s.assignDrv('E', part));
		s.removePath(part, "E:\\");
		// Removing the same mount path a second time gives status 3, the status these tests get
		// for an object that is not there.
		refused(3, () -> {
			s.removePath(part, "E:\\");
			return null;
		});
		// Locks the LUN seen as physical disk 1 and returns a 4-byte handle. dismount takes the
		// handle read as an int, while unLockHostLunByBAS takes the raw bytes.
		byte[] h = s.lockHostLunByBAS(0L, ld.getId(), 0, 1);
		assertEquals(4, h.length);
		s.dismount("\\\\.\\PhysicalDrive1", Tool.getInt(h, 0, 4));
		refused(4, () -> s.lockHostLunByDisk(ld.getId(), 0, 1, 1)); // already locked
		s.unLockHostLunByBAS(0L, ld.getId(), 0, h);
		refused(3, () -> {
			s.unLockHostLunByBAS(0L, ld.getId(), 0, h); // no longer locked
			return null;
		});
		// The drive is mapped only as disk 1, so a request for disk 2 is refused with status 3.
		refused(3, () -> s.lockHostLunByDisk(ld.getId(), 0, 2, 1)); // no disk 2
		// A last argument of 7 fails in a different way: the error is a DBFlushException carrying
		// DBF_ERROR_PARM_INVALID, not a SnapshotException.
		try {
			s.lockHostLunByDisk(ld.getId(), 0, 1, 7);
			fail();
		} catch (DBFlushException e) {
			assertEquals(DBFlushException.DBF_ERROR_PARM_INVALID, e.status);
		}
		d.initObjInterfaceIdentifierCode(); // a data-service volume mapped on LUN 2
		d.initAllSASAndBASAndBAT();
		// Builds a SAS of 1000 on the drive, a BAS inside it and a BAT of 100 inside that. The
		// BAT's uid is then checked for host mapping.
		long pool = d.createAndGetSAS(0, ld.getId(), 0, 0, 0, 1000).getSASUid();
		BAT volume = d.createAndGetBAT(d.createAndGetBAS(pool, 0, 0, 0, 0).getBASUid(), 0, 100);
		assertFalse(s.isBATMapOnHost(volume.getBATUid()));
		// Mapping the BAT on LUN 2 of channel 0 is what turns isBATMapOnHost from false to true.
		d.addSnapshotLunFilter(0, 0, 2, 0, 0, volume.getBATUid(), "FFFFFFFFFFFFFFFF", "0000000000000001", "");
		assertTrue(s.isBATMapOnHost(volume.getBATUid()));
		// The two records differ only in their last byte, so the toByte comparison below shows
		// which one is left.
		DBSetting a = (DBSetting) DBSetting.read2Objs(new byte[] { 8, 0, 1, 0, 'd', 'b', '0', '1' }, 0).iterator().next();
		DBSetting b = (DBSetting) DBSetting.read2Objs(new byte[] { 8, 0, 1, 0, 'd', 'b', '0', '2' }, 0).iterator().next();
		s.addDBSet(Arrays.asList(a, b));
		assertEquals(2, s.getAllDBSet().size());
		s.removeDBSet(a);
		ArrayList left = s.getAllDBSet();
		assertEquals(1, left.size());
		// The comparison is made with toByte, so the remaining entry must match b's record byte
		// for byte.
		assertArrayEquals(b.toByte(), ((DBSetting) left.get(0)).toByte());
		refused(3, () -> {
			s.removeDBSet(a);
			return null;
		});
	}

	@Test
	public void shadowCopies() throws Exception {
		SnapshotCmd s = login();
		String vol = "Harddisk1Partition1";
		// One shadow copy is made without a name and one named Backup1, both of the same
		// partition.
		SnapVss a = s.vssCreateSnap(vol, null), b = s.vssCreateSnap(vol, "Backup1");
		// The raw record keeps the name at offset 56 and its length in the 2 bytes at offset 48.
		assertEquals("Backup1", new String(b.source, 56, Tool.getInt(b.source, 48, 2)));
		assertEquals(2, s.vssGetAllSnap(vol).size());
		s.vssDelSnap(a);
		assertEquals(1, s.vssGetAllSnap(vol).size());
		refused(3, () -> {
			s.vssDelSnap(a);
			return null;
		});
		// Takes the physical drive path rather than the partition name, and removes the copy the
		// partition still has.
		s.vssDelAllSnap("\\\\.\\PhysicalDrive1");
		assertEquals(0, s.vssGetAllSnap(vol).size());
		// An unknown volume is refused with status 3.
		refused(3, () -> s.vssGetAllSnap("Z:"));
	}

	@Test
	public void hostInformation() throws Exception {
		Agent g = d.getAgent();
		// Until stub.hostDir is set, listing the host folder fails with status 358.
		try {
			g.getHostDirView("/", 0);
			fail();
		} catch (AgentException e) {
			assertEquals(358, e.status); // no host folder
		}
		folder.newFile("a.txt");
		folder.newFolder("sub");
		stub.hostDir = folder.getRoot().getPath();
		assertEquals("stand-in-host", g.getHostName());
		int[][] l = g.getHostSCSIDeviceList();
		assertEquals(2, l.length);
		// The second entry matches the LUN 1 mapping made in start.
		assertArrayEquals(new int[] { 0, 0, 1 }, l[1]);
		byte[] q = g.getHostSCSIDeviceQueryData(0, 0, 1);
		// The query data holds 8 bytes of text at offset 8 and the drive id in the 4 bytes at
		// offset 36.
		assertEquals("Stand-in", new String(q, 8, 8));
		assertEquals(ld.getId(), Tool.getInt(q, 36, 4));
		try {
			// No mapping exists on LUN 7, so the query fails with status 349.
			g.getHostSCSIDeviceQueryData(0, 0, 7);
			fail();
		} catch (AgentException e) {
			assertEquals(349, e.status);
		}
		assertEquals(Arrays.asList("a.txt", "sub"), new ArrayList<>(g.getHostDirView("/", 0)));
		// Mode 0 lists both the file and the folder, while mode 1 leaves only the folder.
		assertEquals(Arrays.asList("sub"), new ArrayList<>(g.getHostDirView("/", 1)));
		try {
			// A path that climbs above the root is refused with status 0xFFFF.
			g.getHostDirView("/../", 0);
			fail();
		} catch (AgentException e) {
			assertEquals(0xFFFF, e.status);
		}
	}

	@Test
	public void multipath() throws Exception {
		// A second connection to the same port, logged in on its own and closed at the end of the
		// test.
		Agent m = new Agent("127.0.0.1", port, (byte) 2, false, false, true);
		m.login();
		m.EonPathPing();
		assertTrue(m.EonPathGetVersion().startsWith("Stand-in"));
		ArrayList luns = m.EonPathGetLuns();
		assertEquals(2, luns.size());
		// Each of the two LUNs comes from one of the host mappings made in start.
		long l0 = ((EonPathLun) luns.get(0)).getUniqueId(), l1 = ((EonPathLun) luns.get(1)).getUniqueId();
		m.EonPathMakeMD(l0);
		// The multipath device made from l0 is identified by the 8-byte value at the start of its
		// record.
		long md = Tool.getLong(((EonPathMultipathDev) m.EonPathGetMDs().get(0)).source, 0, 8);
		m.EonPathAddPath(md, l1);
		m.EonPathSetDisk(md, l1, 0);
		m.EonPathSetLB(md, 1);
		byte[] r = ((EonPathMultipathDev) m.EonPathGetMDs().get(0)).source;
		// The record reflects the calls above. Offset 20 holds 2 once the second path is added,
		// and offset 16 holds 1, the value given to EonPathSetLB.
		assertEquals(2, Tool.getInt(r, 20, 4));
		assertEquals(1, Tool.getInt(r, 16, 4));
		assertEquals(1, Tool.getInt(r, 24, 4)); // path 0 enabled, path 1 not
		assertEquals(2, ((EonPathDevStats) m.EonPathGetStats().get(0)).getMemberDeviceCount());
		m.EonPathRemovePath(md, l1);
		m.EonPathDelMD(md);
		assertEquals(0, m.EonPathGetMDs().size());
		try {
			// The device has already been deleted, so a second delete must throw EonPathException;
			// the empty catch is the passing case.
			m.EonPathDelMD(md); // gone
			fail();
		} catch (EonPathException e) {
		}
		m.close();
	}
}
