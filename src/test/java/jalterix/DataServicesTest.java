/*
 * Exercises a controller's data-service operations end to end against an agent that each test
 * starts on a free port. Each test builds an AgentStub and starts it, then opens Device
 * connections through load, which records them in open so that stop can close every one before
 * shutting the agent. Most tests call start, which splits a logical drive into three partitions so
 * that pools, sets and replication volumes have partitions 0, 1 and 2 to claim. Tests pair each
 * change with a refresh or init call and then read back the device's data manager lists, while
 * refused asserts that a call throws EIException.
 */
package jalterix;

import static org.junit.Assert.*;

import agentstub.AgentStub;
import jalterix.data.LogicalDrive;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.dataService.SpaceThresholdDes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** Data services (pools, sets, images, replication, remote media) and licences through Device, against the agent stand-in. */
public class DataServicesTest {

	AgentStub stub;
	int port;
	/**
	 * Every Device opened through load or by example, including a second connection to the same
	 * controller, so that stop closes them all.
	 */
	ArrayList<Device> open = new ArrayList<>();
	Device d;
	/**
	 * Reassigned at the end of start to the object reloaded after partitioning, so later partition
	 * calls use the drive as the controller now reports it.
	 */
	LogicalDrive ld;

	/** Controller 1 of a new stand-in, loaded with its data services and a drive (disk 1) of three 1000 MB partitions. */
	void start(String ei, int controllers) throws Exception {
		stub = new AgentStub(controllers, "", ei);
		// start(0) returns the port actually bound, which every later load call connects to.
		port = stub.start(0);
		d = load(1);
		// Wrapped in a mutable ArrayList because createAndGetLogicalDrive347 takes an ArrayList of
		// disks.
		ArrayList disk = new ArrayList(Arrays.asList(d.getDiskObject(0, 1)));
		ld = d.createAndGetLogicalDrive347(2, 0, 0, 7, false, false, false, true, 0, 0, 0, disk, 0, 0, 0);
		ArrayList parts = new ArrayList();
		// Each partition is a Vector of start and size: p = 0, 1, 2 gives (0, 1000), (1000, 1000)
		// and (2000, 1000), so the three partitions are contiguous.
		for (long p = 0; p < 3; p++)
			parts.add(new Vector(Arrays.asList(1000 * p, 1000L)));
		d.setPartition(ld.getId(), parts);
		// Drives are reloaded after setPartition, and ld is fetched again by id below so that it
		// carries the new partitions.
		d.initAllLogicalDrives();
		ld = d.getLogicalDriveObject(ld.getId());
	}

	/** Controller id, loaded (its data services before its maps, as initAllData has them). */
	Device load(int id) throws Exception {
		Device x = Loaded.device(port, id, false);
		open.add(x);
		x.initObjInterfaceIdentifierCode();
		x.initAllSASAndBASAndBAT();
		x.initAllHostLuns();
		return x;
	}

	@After
	public void stop() throws Exception {
		// Devices are closed before the agent stops, while their connections still have a peer.
		for (Device x : open)
			x.close();
		stub.stop();
	}

	/**
	 * fail() throws an AssertionError, which this catch does not take, so a call that succeeds
	 * fails the test, and any exception other than EIException propagates.
	 */
	static void refused(Callable<?> job) throws Exception {
		try {
			job.call();
			fail();
		} catch (EIException e) {
		}
	}

	/**
	 * Reads only d's data manager; another Device's lists are read through its own dataManager, as
	 * remoteMedia does.
	 */
	ArrayList list(int key) {
		return d.dataManager.getEIObjects(key);
	}

	@Test
	public void loadAndRefresh() throws Exception {
		stub = new AgentStub(1, "", "03.02");
		stub.seed(4096, 2); // a pool, a virtual volume in its container set, two sets for its snapshots
		port = stub.start(0);
		d = load(1);
		assertTrue(d.supportSnapshot);
		assertEquals(1, d.getSASCount());
		assertEquals(3, d.getBASCount());
		assertEquals(1, d.getBATCount());
		assertEquals(1, list(33).size()); // the pool
		assertEquals(1, list(35).size()); // the virtual volume
		assertEquals(2, list(39).size()); // its snapshot sets
		assertEquals("Pool 1", ((SAS) list(20).get(0)).getName());
		assertEquals(64, d.getMaxBATPerBAS());
		assertEquals(128, d.getMaxBATcanMap());
		assertEquals(64, d.getMaxVolumeInAPool());
		assertEquals(0, d.getSnapshotProductLevel()); // no licence key
		// A second connection to the same controller adds two images; d does not see them until
		// refreshAllBATs, which takes its count from 1 to 3.
		Device other = load(1);
		BAS set = (BAS) list(39).get(0);
		other.createAndGetBAT(set.getBASUid(), 0);
		other.createAndGetBAT(set.getBASUid(), 0);
		d.refreshAllBATs();
		assertEquals(3, d.getBATCount());
		assertEquals(2, list(36).size()); // virtual snapshots
		d.refreshAllSASs();
		d.refreahAllMediaExtents();
		d.refreshAllBASs();
		assertEquals(1, d.getSASCount());
		assertEquals(3, d.getBASCount());
		assertEquals(1, d.updateSAS((SAS) list(20).get(0)).getActualMECount());
	}

	@Test
	public void pools() throws Exception {
		start("03.02", 1);
		// Pool on partition 0 of size 1000, so any later use of that partition is refused.
		SAS sas = d.createAndGetSAS(0, ld.getId(), 0, 0, 0, 1000);
		assertEquals(1000, sas.getPoolSize());
		refused(() -> d.createAndGetSAS(0, ld.getId(), 0, 0, 0, 500)); // the partition carries an extent
		sas.setName("pool");
		sas.setComment("first");
		// Extends the pool onto partition 1; after updateSAS the size is 1000 + 1000 = 2000 and
		// there are two extents.
		SASMediaExtent second = d.setSASExtend(sas.getSASUid(), ld.getId(), 1, 0, 1000);
		assertEquals(sas.getSASUid(), second.getSASUid());
		// The name and comment set on the local object above are still present in the object that
		// updateSAS returns.
		sas = d.updateSAS(sas);
		assertEquals("pool", sas.getName());
		assertEquals("first", sas.getComment());
		assertEquals(2, sas.getActualMECount());
		assertEquals(2000, sas.getPoolSize());
		// The used size follows the allocated share of sections: a quarter of 2000 gives 500.
		sas.DASAllocCount = sas.DASCount / 4; // a quarter of the sections allocated, no virtual volumes
		assertEquals(500, sas.getPoolUsedSize());
		// Returns null while no threshold has been written for the pool.
		assertNull(d.getSpaceThreadHold(sas));
		sas.spaceThres = new SpaceThresholdDes(0);
		// Two levels, 70 and 90. The readback checks the count, the second level and its policy
		// code 3.
		sas.spaceThres.createNew(70, 1, 2, 0);
		sas.spaceThres.createNew(90, 1, 3, 1);
		d.setSpaceThreadHold(sas);
		SpaceThresholdDes t = d.getSpaceThreadHold(sas);
		assertEquals(2, t.getThresholdCount());
		assertEquals(90, t.levValue[1]);
		assertEquals(3, t.getPolicyCode(1));
		// After the second extent is removed and refreshMediaExtents runs, list 21 holds only the
		// extent on partition 0.
		d.deleteSASMediaExtent(second);
		d.refreshMediaExtents(sas.getSASUid());
		assertEquals(1, list(21).size());
		SASMediaExtent last = (SASMediaExtent) list(21).get(0);
		refused(() -> {
			d.deleteSASMediaExtent(last); // a pool keeps one extent
			return null;
		});
		refused(() -> {
			d.deleteLogicalDrive(ld); // the pool stands on it
			return null;
		});
		// With one extent left, the pool itself can be deleted.
		d.deleteSAS(sas);
		d.refreshAllSASs();
		assertEquals(0, d.getSASCount());
	}

	@Test
	public void setsAndImages() throws Exception {
		start("03.02", 1);
		long pool = d.createAndGetSAS(0, ld.getId(), 0, 0, 0, 1000).getSASUid();
		// Set on partition 1. Its partition tag must match the one the drive reports for that
		// partition.
		BAS set = d.createAndGetBAS(pool, ld.getId(), 1, 0, 0);
		assertEquals(ld.getId(), set.getLdLvId());
		assertEquals(d.getPartitionTag(ld.getId(), 1), set.getPartitionTag());
		refused(() -> d.createAndGetBAS(pool, ld.getId(), 0, 0, 0)); // the pool's partition
		BAT image = d.createAndGetBAT(set.getBASUid(), 0);
		assertTrue(image.getCreateTime() > 0);
		assertEquals(0, image.getActActualTime());
		BAS box = d.createAndGetBAS(pool, 0, 0, 0, 0); // a container for virtual volumes
		BAT volume = d.createAndGetBAT(box.getBASUid(), 0, 100);
		assertEquals(100, volume.getSize());
		// Returns the uid of the image made active. Its actual time goes from 0 to a positive
		// value.
		long taken = d.setBASActive(pool, set.getBASUid(), 0, 0);
		assertEquals(image.getBATUid(), taken);
		assertEquals(taken, d.updateBAS(set).getCurrentlyActiveBATUid());
		assertTrue(d.updateBAT(image).getActActualTime() > 0);
		BackupSchedule s = BackupSchedule.createEmpty();
		s.setPruneOnly(3600, 5);
		set.backups.add(s);
		// The controller gives the schedule a nonzero uid, which getBackupSchedule then reads
		// back.
		d.setBackupSchedule(set);
		ArrayList schedules = d.getBackupSchedule(set);
		assertEquals(1, schedules.size());
		assertNotEquals(0, ((BackupSchedule) schedules.get(0)).uid);
		d.setBASorBATLabel(set, true, "set1");
		assertEquals("set1", d.getBASorBATLabel(set, true));
		image.setName("i1");
		assertEquals("i1", image.getName());
		d.setBATGroupLabel(image, "g");
		assertEquals("g", d.getBATGroupLabel(image));
		// Maps the image; after initAllHostLuns the image reports isMapped, and isFilterMapped(0,
		// 0, 3) later shows the map gone.
		d.addSnapshotLunFilter(0, 0, 3, 0, 0, image.getBATUid(), "FFFFFFFFFFFFFFFF", "0000000000000001", "");
		d.initAllHostLuns();
		assertTrue(image.isMapped());
		refused(() -> {
			d.deleteBAS(set); // it holds an image
			return null;
		});
		d.deleteBAT(image);
		// After refreshBATs the deleted image is no longer found by uid.
		d.refreshBATs(pool, set.getBASUid());
		assertNull(d.getBATObject(image.getBATUid()));
		d.initAllHostLuns();
		assertEquals(0, d.isFilterMapped(0, 0, 3)); // the image's map went with it
		d.deleteBAS(set);
		d.refreshBASs(pool);
		// Only the container set made for the virtual volume remains.
		assertEquals(1, d.getBASCount());
	}

	@Test
	public void replication() throws Exception {
		start("03.21", 1);
		long s = d.createAndGetSAS(0, ld.getId(), 0, 0, 0, 0).getSASUid();
		// Source on partition 1 and destination on partition 2. A second volume on partition 1 is
		// refused.
		SMS src = d.createAndGetSMS(s, ld.getId(), 1, 9, 0, 16), dst = d.createAndGetSMS(s, ld.getId(), 2, 9, 0, 16);
		refused(() -> d.createAndGetSMS(s, ld.getId(), 1, 9, 0, 16)); // in use
		SMP p = d.createAndGetSMP(src.getSMSUid(), dst.getSMSUid(), "pair1");
		assertTrue(p.notInit());
		assertEquals("pair1", p.getName());
		assertEquals("", p.getPriorityString()); // no priority label
		long id = p.getSMPUid(), from = src.getSMSUid();
		d.startSyncSMP(s, from, id, true);
		// Sync progress is read per refresh: 25 after the first, unchanged while paused, and
		// complete after three more refreshes once continued.
		d.refreshSMPs(from);
		assertTrue(d.getSMPObject(id).syncIsInProgress());
		assertEquals(25, d.getSMPObject(id).getSyncCompletePercentage());
		d.pauseSyncSMP(s, from, id);
		d.refreshSMPs(from);
		assertTrue(d.getSMPObject(id).syncIsPaused());
		assertEquals(25, d.getSMPObject(id).getSyncCompletePercentage());
		d.continueSyncSMP(s, from, id);
		for (int i = 0; i < 3; i++)
			d.refreshSMPs(from);
		assertTrue(d.getSMPObject(id).syncComplete());
		refused(() -> {
			// A pair whose sync is complete but not yet split off cannot switch roles.
			d.switchSMP(s, from, id, dst.getSMSUid()); // not split yet
			return null;
		});
		d.splitOffSMP(s, from, id);
		d.refreshSMPs(from);
		assertTrue(d.getSMPObject(id).isVolSplit());
		d.switchSMP(s, from, id, dst.getSMSUid());
		// After the switch, the pair is listed under the destination, which is now its source, so
		// both lists are refreshed.
		d.refreshSMPs(from); // the pair leaves the old source's list
		d.refreshSMPs(dst.getSMSUid());
		assertEquals(dst.getSMSUid(), d.getSMPObject(id).getSrcSMSUid());
		// Deletion names the new source, dst.
		d.deleteSMP(s, dst.getSMSUid(), id);
		d.initAllSMSAndSMP();
		assertEquals(0, d.getSMPCount());
		assertEquals(2, d.getSMSCount());
	}

	@Test
	public void remoteMedia() throws Exception {
		start("03.21", 2);
		Device two = load(2);
		assertTrue(d.supportMediaExtentAccess);
		d.initAllMediaExtentId();
		assertEquals(3, list(42).size()); // the drive's partitions
		int tag = d.getPartitionTag(ld.getId(), 0);
		assertFalse(d.isLDAssignedRemote(ld.getId()));
		// Hands the drive to controller two by its uid. The tag of partition 0 then resolves to
		// that uid.
		d.setAssignLDToController(ld.getId(), (String) null, two.uid);
		assertTrue(d.isLDAssignedRemote(ld.getId()));
		assertEquals(two.uid, d.getLDAssignedCtlrUid(ld.getId(), tag));
		two.initRemoteMediaExtents();
		// Controller two sees one remote extent per partition, three in all, each reporting d as
		// its owning device.
		assertEquals(3, two.dataManager.getEIObjects(41).size());
		assertEquals(d.uid, two.getRemoteMeByLd(ld.getId(), tag).getDeviceUid());
		refused(() -> d.createAndGetSAS(0, ld.getId(), 0, 0, 0, 0)); // assigned away
		d.setUnassignLDFromController(ld.getId());
		assertFalse(d.isLDAssignedRemote(ld.getId()));
		two.initRemoteMediaExtents();
		// After unassigning, controller two sees no remote extents.
		assertEquals(0, two.dataManager.getEIObjects(41).size());
	}

	@Test
	public void noLicenceKey() throws Exception {
		start("03.21", 1);
		assertEquals(0, d.dummyKeyType);
		assertEquals(-1, d.scaleOut);
		assertArrayEquals(new int[] { 0, 0 }, d.miscGetDataServiceLicenseRemainingDays());
		assertArrayEquals(new int[] { 0, 0 }, d.miscGetVolCopyLicenseRemainingDays());
		assertArrayEquals(new int[] { 0, 0 }, d.miscGetMPIOLicenseInfo());
		assertArrayEquals(new int[5], d.miscGetOfficialLicenseInfo());
		assertArrayEquals(new int[4], d.miscGetTrialLicenseInfo());
		assertArrayEquals(new int[] { 0, 0 }, d.getDataServiceStatusByLicenseType("DataServicesSupportLevel"));
		assertFalse(d.isVolCopySupported_GlobalAttribute());
		// Each download or activation attempt returns a nonzero first element, and the official
		// licence info stays all zeros afterwards.
		assertNotEquals(0, d.miscDownloadLicense(64)[0]);
		assertNotEquals(0, d.miscDownloadLicense(new byte[64], 0)[0]);
		assertNotEquals(0, d.miscActivateLicense()[0]);
		assertNotEquals(0, d.miscActivateLTrail()[0]);
		assertArrayEquals(new int[5], d.miscGetOfficialLicenseInfo()); // still none
		assertNotNull(d.createAndGetSAS(0, ld.getId(), 0, 0, 0, 0)); // data services run as the library lets them
	}

	@Test
	public void example() throws Exception {
		stub = new AgentStub(1, "", "03.02", 524340);
		stub.seed(4096, 1);
		port = stub.start(0);
		// Device.main runs on its own thread so the test can bound it with join(60000) and assert
		// that it finished.
		Thread main = new Thread(() -> {
			try {
				Device.main(new String[] { "127.0.0.1", "" + port });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		main.start();
		main.join(60000);
		assertFalse(main.isAlive());
		// A separate Device is opened and loaded without host LUNs, so only the data-service lists
		// are checked.
		d = new Device("127.0.0.1", port, 524340, 524340, (byte) 2, false, false, false);
		open.add(d);
		d.initControllerPagesData();
		d.initObjInterfaceIdentifierCode();
		d.initAllSASAndBASAndBAT();
		assertEquals(128, list(36).size()); // images of the set for virtual snapshots
	}
}
