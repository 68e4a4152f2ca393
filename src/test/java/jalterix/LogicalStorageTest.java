/*
 * Tests Device's calls for logical drives, volumes, partitions and value lists. Each test starts
 * its own AgentStub through start, which also loads a Device by way of Loaded.device. Every Device
 * from start or open is tracked in open so that stop can close them all before stopping the stub.
 * logicalDrives calls stop itself partway through to restart on an older EI version. The helpers
 * build disk lists on channel 0, create drives with the 347 call, read trimmed names, poll task
 * progress and expect EIException refusals.
 */
package jalterix;

import static org.junit.Assert.*;

import agentstub.AgentStub;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.ValidValueList;
import jalterix.message.SetPageData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import tool.Tool;

/** Logical drives, volumes, partitions and value lists through Device, against the agent stand-in. */
public class LogicalStorageTest {

	/**
	 * With disks of TB each, three disks at RAID 5 give 2 * TB, which several tests check.
	 */
	static final long TB = 0x100000; // the stand-in's disks, in MB
	static final int RAID5 = 5, RAID0 = 2; // RAID level codes as tool.Tool.caculateLdSize reads them

	AgentStub stub;
	int port;
	/**
	 * Every Device opened for the current stub, so that stop can close all of them.
	 */
	ArrayList<Device> open = new ArrayList<>();

	/** A device on a new stand-in reporting EI version ei, with its pages, channels, disks and drives loaded. */
	Device start(String ei) throws Exception {
		stub = new AgentStub(1, "", ei);
		port = stub.start(0);
		return open(false);
	}

	Device open(boolean notify) throws Exception {
		Device d = Loaded.device(port, notify);
		open.add(d);
		return d;
	}

	@After
	public void stop() throws Exception {
		for (Device d : open)
			d.close();
		stub.stop();
	}

	ArrayList disks(Device d, int... ids) {
		ArrayList l = new ArrayList();
		for (int id : ids)
			l.add(d.getDiskObject(0, id));
		return l;
	}

	LogicalDrive create(Device d, int raid, long mb, int... ids) throws Exception {
		// An mb of 0 takes the full capacity of the disks, as logicalDrives shows by getting 2 *
		// TB from three disks.
		return d.createAndGetLogicalDrive347(raid, 0, 0, 7, false, false, false, true, 0, 0, mb, disks(d, ids), 0, 0, 0);
	}

	static String name(jalterix.data.EIObject o) {
		// trim strips the padding around the stored name.
		return new String(o.getByteValue("LogicalDriveName")).trim();
	}

	/** Polls a progress call until the task is done; the stand-in advances it a quarter per call. */
	static void poll(Callable<Integer> progress) throws Exception {
		// last starts at -1 so that a first reading of 0 still counts as progress.
		int last = -1;
		// Every reading below 100 must be higher than the one before. With steps of a quarter, the
		// loop sees 25, 50 and 75, then stops at 100 with last equal to 75.
		for (int p; (p = progress.call()) < 100; last = p)
			assertTrue(p > last);
		// At least one reading below 100 must have been seen, so a task that reports done on the
		// very first poll fails the test.
		assertTrue(last >= 0);
	}

	/**
	 * Any EIException passes, whatever its status.
	 */
	static void refused(Callable<?> job) throws Exception {
		try {
			job.call();
			fail();
		} catch (EIException e) {
		}
	}

	@Test
	public void logicalDrives() throws Exception {
		// other opens with notify true and registers, so it receives the stub's change notices
		// without reloading by hand.
		Device d = start("03.02"), other = open(true);
		other.register();
		LogicalDrive ld = create(d, RAID5, 0, 1, 2, 3);
		d.setLogicalDriveName(ld, "data");
		// Disks and drives are reloaded so the lists below include the new drive.
		d.initAllDisks();
		d.initAllLogicalDrives();
		long[] ids = d.getLogicalDriveList(0);
		assertArrayEquals(new long[] { ld.getId() }, ids);
		ld = d.getLogicalDriveObject(ld.getId());
		assertEquals(RAID5, ld.getIntValue("RAIDLevel"));
		assertEquals(2 * TB, ld.getSizeToBeSize()); // three disks at RAID 5
		assertEquals("data", name(ld));
		assertEquals(3, ld.getIntValue("NumberOfMemberDrives"));
		assertTrue(ld.containsDisk(1, 3) && !ld.containsDisk(1, 4));
		assertEquals(Arrays.asList(d.getDiskObject(0, 4)), d.getFreeDiskList());
		refused(() -> create(d, RAID0, 0, 3, 4)); // disk 3 is taken
		// Waits at most 50 times 100 ms, 5 s in all, for other to reload.
		for (int i = 0; i < 50 && other.getLogicalDriveObject(ld.getId()) == null; i++)
			Thread.sleep(100); // told by the stand-in, the other session reloads its drives
		assertEquals("data", name(other.getLogicalDriveObject(ld.getId())));
		d.deleteLogicalDrive(ld);
		d.initAllDisks();
		assertEquals(4, d.getFreeDiskList().size());
		assertEquals(0, d.getLogicalDriveList(0).length);

		// Closes both devices and the stub. Clearing open keeps the @After stop from closing them
		// a second time; that stop then shuts the stub started next.
		stop();
		open.clear();
		Device old = start("02.30"); // before 02.31: the 342 commands and records
		// On this version the 342 call takes an explicit size of 100000 MB, and the drive comes
		// back with exactly that size.
		LogicalDrive o = old.createAndGetLogicalDrive342(RAID5, 7, false, false, false, true, 0, 0, 100000,
				disks(old, 1, 2, 3), 0, 0);
		old.setLogicalDriveName(o, "old");
		old.initAllLogicalDrives();
		o = old.getLogicalDriveObject(o.getId());
		assertEquals(RAID5, o.getIntValue("RAIDLevel"));
		assertEquals(100000, o.getSizeToBeSize());
		assertEquals("old", name(o));
		assertTrue(o.containsDisk(1, 1));
	}

	@Test
	public void maintenance() throws Exception {
		Device d = start("03.02");
		// Starts at TB so that an expansion to 2 * TB is possible and 3 * TB is not.
		LogicalDrive ld = create(d, RAID5, TB, 1, 2, 3);
		d.setLogicalDriveWritePolicy(ld, 1);
		d.setLogicalDriveAssignController(ld, 1);
		refused(() -> {
			d.setLogicalDriveExpand(ld, 3 * TB, true); // more than three disks hold at RAID 5
			return null;
		});
		d.setLogicalDriveExpand(ld, 2 * TB, true);
		poll(() -> d.getLogicalDriveExpandCompletedStatus(ld));
		d.setLogicalDriveAddDisks(ld, disks(d, 4));
		poll(() -> d.getLogicalDriveAddDisksCompletedStatus(ld));
		d.setLogicalDriveMigrate(ld, 7, 7, 1, 2, 0, new ArrayList()); // to RAID 6 on the four disks
		// The migration's progress is read through the add-disks status.
		poll(() -> d.getLogicalDriveAddDisksCompletedStatus(ld));
		d.setLogicalDriveRebuild(ld);
		poll(() -> d.getLogicalDriveRebuildingCompletedStatus(ld));
		d.setLogicalDriveRegenerateParity(ld, 0);
		// Parity regeneration stays at 25 until it is aborted, after which it reports 100.
		assertEquals(25, d.getLogicalDriveRegenerateParityCompletedStatus(ld));
		d.setLogicalDriveRegenerateParityAbort(ld);
		assertEquals(100, d.getLogicalDriveRegenerateParityCompletedStatus(ld));
		d.setLogicalDriveName(ld, "renamed");
		ld.refreshData();
		assertEquals("renamed", name(ld));
		assertEquals(1, ld.getIntValue("WritePolicy"));
		assertEquals(1, ld.getIntValue("AssignedController"));
		assertEquals(7, ld.getIntValue("RAIDLevel"));
		assertEquals(4, ld.getIntValue("NumberOfMemberDrives"));
		// Adding the fourth disk and migrating leave the size at the expanded 2 * TB.
		assertEquals(2 * TB, ld.getSizeToBeSize());
		assertEquals(0, ld.getIntValue("LogicalDriveStatus"));
	}

	@Test
	public void stateAndUndelete() throws Exception {
		Device d = start("03.21"); // deleted drives are listed from 03.21 on
		LogicalDrive ld = create(d, RAID5, 0, 1, 2, 3);
		// Taking the drive offline makes its LogicalDriveState 2.
		d.setLogicalDriveOffline(ld.getId());
		ld.refreshData();
		assertEquals(2, ld.getIntValue("LogicalDriveState"));
		d.deleteLogicalDrive(ld);
		d.initAllDisks();
		d.initAllLogicalDrives();
		LogicalDrive gone = d.getDeletedLDObject(ld.getId());
		assertEquals(3, d.dataManager.getEIObjects(16).size()); // its former members
		// A return of 0 means the undelete succeeded; afterwards the drive is listed again and
		// only disk 4 is free.
		assertEquals(0, d.undeleteLogicalDrive(gone));
		d.initAllDisks();
		d.initAllLogicalDrives();
		assertNotNull(d.getLogicalDriveObject(ld.getId()));
		assertEquals(1, d.getFreeDiskList().size());
	}

	@Test
	public void logicalVolumes() throws Exception {
		Device d = start("03.02");
		// Two single-disk RAID 0 drives, each TB in size.
		LogicalDrive a = create(d, RAID0, 0, 1), b = create(d, RAID0, 0, 2);
		LogicalVolume lv = d.createAndGetLogicalVolume347(new ArrayList(Arrays.asList(a, b)), 1, 0, 0, 0);
		// The volume's size is the sum of its members: TB plus TB.
		assertEquals(2 * TB, lv.getSize());
		d.setLogicalVolumeWritePolicy(lv, 2);
		d.initAllLogicalDrives();
		d.initAllLogicalVolumes();
		lv = d.getLogicalVolumeObject(lv.getId());
		assertEquals(2, lv.getIntValue("WritePolicy"));
		assertArrayEquals(new int[] { a.getId(), b.getId() }, lv.getLdsId());
		assertTrue(d.isLvMember(a.getId()));
		refused(() -> {
			d.deleteLogicalDrive(a); // still in the volume
			return null;
		});
		d.deleteLogicalVolume(lv);
		d.initAllLogicalVolumes();
		assertFalse(d.isLvMember(a.getId()));

		// The 349 call starts the volume at TB over both drives, and the expansion below takes it
		// to 2 * TB.
		LogicalVolume v = d.createAndGetLogicalVolume349(0, 0, 0, 7, false, false, false, true, 0, 0, TB,
				new ArrayList(Arrays.asList(a, b)), 0, 0, 0);
		d.setLogicalVolumeExpandSize(v, 9, 2 * TB, true); // size index 9: MB
		poll(() -> d.getLogicalVolumeAddLDCompletedStatus(v));
		d.initAllLogicalVolumes();
		assertEquals(2 * TB, d.getLogicalVolumeObject(v.getId()).getSize());
		assertTrue(d.isLvMember(b.getId()));
		d.deleteLogicalVolume(v);
		d.initAllLogicalVolumes();
		assertEquals(0, d.getLogicalVolumeList().length);
	}

	@Test
	public void partitions() throws Exception {
		Device d = start("03.02");
		LogicalDrive ld = create(d, RAID5, 0, 1, 2, 3);
		ArrayList parts = new ArrayList();
		// Each entry is a start and a size: 0 + 1000 ends where the second starts at 1000, and
		// 1000 + 2000 ends at 3000, where the third starts.
		for (long[] p : new long[][] { { 0, 1000 }, { 1000, 2000 }, { 3000, 5000 } })
			parts.add(new Vector(Arrays.asList(p[0], p[1])));
		d.setPartition(ld.getId(), parts);
		for (int i = 0; i < 3; i++)
			d.setPartition(ld.getId(), i, "part" + i);
		ArrayList all = d.getPartitionAllList(ld.getId());
		assertEquals(3, all.size());
		assertEquals(Arrays.asList(3000L, 5000L), ((Vector) all.get(2)).subList(0, 2));
		// getPartitionData adds the name to the start and size.
		assertEquals(new Vector(Arrays.asList(1000L, 2000L, "part1")), d.getPartitionData(ld.getId(), 1));
		assertEquals(0, d.getPartitionTag(ld.getId(), 0)); // the first partition keeps its start, so its tag
		assertEquals(2, d.getPartitionTag(ld.getId(), 2));
		ld.refreshData();
		assertEquals("part2", ld.partitionName[2]);
		// Starting at 8000 with a size of 2 * TB ends beyond a 2 * TB drive, so the whole list is
		// refused.
		parts.add(new Vector(Arrays.asList(8000L, 2 * TB)));
		refused(() -> {
			d.setPartition(ld.getId(), parts); // ends beyond the drive
			return null;
		});
		// The refused call leaves the three partitions already set.
		assertEquals(3, d.getPartitionAllList(ld.getId()).size());
	}

	/**
	 * Reads a value list. The count is in the first 2 bytes, the current value at offset 4, and
	 * the items every 4 bytes from offset 8. A count of 2 gives an array of 3, read from offsets
	 * 4, 8 and 12.
	 */
	static int[] list(byte[] b) {
		int[] v = new int[Tool.getInt(b, 0, 2) + 1];
		v[0] = Tool.getInt(b, 4, 4); // the current value first
		for (int i = 1; i < v.length; i++)
			v[i] = Tool.getInt(b, 4 + 4 * i, 4);
		return v;
	}

	@Test
	public void valueLists() throws Exception {
		Device d = start("03.02");
		d.preLoadHostSideValueList();
		d.preLoadPageDataValueList();
		// link speeds: 0 auto, then those the host channel supports
		assertArrayEquals(new int[] { 0, 0, 2, 3, 4, 8, 9, 10 }, list(d.getHostSideValidValueList(6, 1, 5).source));
		assertArrayEquals(new int[] { 0, 0, 1 }, list(d.getPageDataValueList(6, 2, 4).source));
		assertEquals(17, list(d.getPageDataValueList(6, 2, 6).source).length); // current 0, drive channel IDs 0-15
		SetPageData p = new SetPageData(6, 2);
		p.addDataBlock(4, 0, 1); // write-back cache on
		d.setPageData(p);
		// Reading the descriptor again shows the current value changed from 0 to 1.
		assertEquals(1, list(d.getAvOptDescriptor(6, 2, 4).source)[0]);
		ValidValueList[] stripes = d.getLogicalDriveStripeValueList();
		assertEquals(6, stripes.length);
		// The sixth stripe list has current value 7 and the values 4 to 11.
		assertArrayEquals(new int[] { 7, 4, 5, 6, 7, 8, 9, 10, 11 }, list(stripes[5].source));
		refused(() -> d.getPageDataValueList(6, 2, 0)); // an item without a list
	}

	@Test
	public void fullLoad() throws Exception {
		Device d = start("03.02");
		LogicalDrive a = create(d, RAID0, 0, 1), b = create(d, RAID0, 0, 2);
		create(d, RAID0, 0, 3);
		LogicalVolume lv = d.createAndGetLogicalVolume347(new ArrayList(Arrays.asList(a, b)), 0, 0, 0, 0);
		ArrayList parts = new ArrayList();
		parts.add(new Vector(Arrays.asList(0L, 100L)));
		parts.add(new Vector(Arrays.asList(100L, 100L)));
		d.setPartition(lv.getId(), parts);
		// Collects the hex function number from each error line that initAllData prints.
		Matcher m = Pattern.compile("function 0x(\\w+)").matcher(Loaded.fullLoadErrors(d));
		while (m.find()) // none of the logical-storage functions fails
			assertFalse(m.group(1), m.group(1).matches("[679a-e]|1[0-3]|3[45]"));
		// Object kind 12 holds the three drives and kind 13 the volume, whose partitions the full
		// load also read.
		assertEquals(3, d.dataManager.getEIObjects(12).size());
		lv = (LogicalVolume) d.dataManager.getEIObjects(13).get(0);
		assertEquals(2, lv.partitionData.length);
		// The second partition starts at 100, as set above.
		assertEquals(100, lv.partitionData[1][0]);
	}
}
