/*
 * Exercises maintenance, firmware, configuration, statistics, schedule and power-saving calls
 * through SystemFunction and Device against an AgentStub. The tests also inspect the stub's first
 * Controller directly, for beeper state and received firmware. start loads a Device on the newly
 * started stub and wraps it in a SystemFunction, and stop closes the Device before stopping the
 * stub. The helpers return the status of an expected EIException, create a RAID 5 drive on disks 1
 * to 3, and move configuration images record by record in both directions.
 */
package jalterix;

import static org.junit.Assert.*;

import agentstub.AgentStub;
import agentstub.Controller;
import jalterix.data.HostDriveStatisticsPage_RWCount;
import jalterix.data.LogicalDrive;
import jalterix.data.ScheduleDescriptor;
import jalterix.message.SetPageData;
import jalterix.message.SystemFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tool.Tool;

/** Maintenance, firmware, configuration, statistics and schedules through SystemFunction and Device, against the agent stand-in. */
public class OperationsTest {

	AgentStub stub = new AgentStub(1, "", "03.02");
	/**
	 * Taken from the stub before start runs, so the test and the stub share this controller's
	 * state.
	 */
	Controller c = stub.controllers.get(0);
	Device d;
	SystemFunction f;

	@Before
	public void start() throws Exception {
		d = Loaded.device(stub.start(0), false);
		f = new SystemFunction(d);
	}

	@After
	public void stop() throws Exception {
		d.close();
		stub.stop();
	}

	/**
	 * Returns the status of the expected EIException; a call that completes reaches fail.
	 */
	static int refused(Callable<?> job) throws Exception {
		try {
			job.call();
		} catch (EIException e) {
			return e.status;
		}
		fail();
		return 0;
	}

	LogicalDrive raid5() throws Exception {
		ArrayList l = new ArrayList();
		for (int id = 1; id <= 3; id++)
			l.add(d.getDiskObject(0, id));
		return d.createAndGetLogicalDrive347(5, 0, 0, 7, false, false, false, true, 0, 0, 0, l, 0, 0, 0);
	}

	@Test
	public void maintenance() throws Exception {
		assertTrue(c.beeping());
		f.MuteBeeper();
		assertFalse(c.beeping());
		// The controller starts with 128 dirty cache blocks, and FlushCache brings them to 0.
		assertEquals(128, d.getDirtyCacheBlock());
		f.FlushCache(0);
		assertEquals(0, d.getDirtyCacheBlock());
		assertEquals(0, d.getServiceStatus());
		d.setServiceStatus();
		assertEquals(1, d.getServiceStatus());
		// Sets item 0 of page 6/1 to 16 and changes a baud rate. RestoreFactoryDefault then undoes
		// both, bringing current LUNs back to 8 and the baud index back to 0.
		SetPageData p = new SetPageData(6, 1);
		p.addDataBlock(0, 0, 16);
		d.setPageData(p);
		d.setRs232Baudrate(1, 5);
		f.RestoreFactoryDefault(0);
		d.getPage61().refreshData();
		assertEquals(8, d.getPage61().getCurrentLuns());
		d.getPage41().refreshData();
		assertEquals(0, d.getPage41().getIntValue("RS-232 Port 1 Baud Rate Index"));
	}

	@Test
	public void resetAndShutdown() throws Exception {
		assertEquals(0, f.ResetShutDownEngageController(4));
		// Once a shutdown has started, calls return 3, both while it is running and after the
		// controller is down.
		assertEquals(3, f.ResetShutDownEngageController(3)); // polled while shutting down
		assertEquals(3, f.ResetShutDownEngageController(4));
		assertEquals(3, f.ResetShutDownEngageController(3)); // already down
		f.MuteBeeper();
		// Code 1 followed by code 4 brings the controller back: the beeper sounds again and the
		// pages load.
		assertEquals(0, f.ResetShutDownEngageController(1));
		assertEquals(0, f.ResetShutDownEngageController(4));
		assertTrue(c.beeping());
		d.initControllerPagesData();
		assertEquals("Controller 1", d.getControllerName());
		assertEquals(2, refused(() -> f.ResetShutDownEngageController(2))); // no firmware received
	}

	@Test
	public void firmware() throws Exception {
		byte[] img = new byte[3000];
		new Random(7).nextBytes(img);
		// The first record gives the sizes; only the data records that follow carry image bytes.
		assertArrayEquals(new int[] { 0, 0 }, f.DownloadFirmwareBootRecordFirstRecord(512, 2048, 440));
		for (int off = 0; off < 2000; off += 1000) // the first record comes back once, as the flash is erased
			assertArrayEquals(new int[] { 0, 0 },
					f.DownloadFirmwareBootRecordSubsequentRecord(Arrays.copyOfRange(img, off, off + 1000), off, 1000));
		// Only 2000 of the 3000 bytes have arrived, so code 2 is refused with status 2.
		assertEquals(2, refused(() -> f.ResetShutDownEngageController(2))); // not whole yet
		f.DownloadFirmwareBootRecordSubsequentRecord(Arrays.copyOfRange(img, 2000, 3000), 2000, 1000);
		// A record past the end, sent after the image is complete, is answered with {2, 0}.
		assertArrayEquals(new int[] { 2, 0 }, f.DownloadFirmwareBootRecordSubsequentRecord(img, 2500, 1000));
		// Code 2 now returns 3, and the controller holds the exact image. Code 4 then brings it
		// back with the new firmware version.
		assertEquals(3, f.ResetShutDownEngageController(2));
		assertArrayEquals(img, c.firmware());
		assertEquals(0, f.ResetShutDownEngageController(4));
		d.initControllerPagesData();
		assertEquals("3.48A.02", d.getFWVersion());
	}

	byte[] upload() throws Exception {
		// The image length comes from InitUploadCfgData. The offset moves forward by the size of
		// each record received, so shorter records are placed correctly.
		byte[] img = new byte[f.InitUploadCfgData()];
		for (int off = 0; off < img.length;) {
			byte[] r = f.GetUploadCfgDataRecord(1024, off);
			System.arraycopy(r, 0, img, off, r.length);
			off += r.length;
		}
		return img;
	}

	void download(byte[] img) throws Exception {
		f.InitDownloadCfgData(img.length);
		// Sends records of 1000 bytes with a shorter last one; 2500 bytes go as 1000, 1000 and
		// 500. Every record must be answered with {0, 0}.
		for (int off = 0; off < img.length; off += 1000) {
			byte[] r = Arrays.copyOfRange(img, off, Math.min(off + 1000, img.length));
			assertArrayEquals(new int[] { 0, 0 }, f.DownloadCfgDataRecord(r, off, r.length));
		}
	}

	@Test
	public void configuration() throws Exception {
		// Restoring before anything has been saved gives {2, 0}.
		assertArrayEquals(new int[] { 2, 0 }, f.SaveRestoreCfgData(2, false, 0)); // nothing saved yet
		byte[] img = upload();
		SetPageData p = new SetPageData(6, 1);
		p.addDataBlock(0, 0, 16);
		d.setPageData(p);
		// The page change and the drive are made after the upload, so restoring the downloaded
		// image removes both.
		raid5();
		download(img);
		assertArrayEquals(new int[] { 0, 0 }, f.SaveRestoreCfgData(2, false, 0));
		d.getPage61().refreshData();
		assertEquals(8, d.getPage61().getCurrentLuns());
		assertEquals(0, d.getLogicalDriveList(0).length);
		// Flipping one bit of the last byte makes the next download fail with status 2.
		img[img.length - 1] ^= 1;
		assertEquals(2, refused(() -> {
			download(img);
			return null;
		}));
		int t = f.GetControllerRawDataLength(0);
		byte[] dump = f.GetControllerRawData(t);
		assertEquals(t, dump.length);
		assertEquals("DUMP", new String(dump, 0, 4));
		// Reading 50 bytes at offset 100 of the core dump must match the same slice of the raw
		// data.
		assertArrayEquals(Arrays.copyOfRange(dump, 100, 150), d.miscUploadSimpleCoreDumpData(0, 50, 100));
	}

	@Test
	public void serialNumberRecord() throws Exception {
		byte[] mc = "MC-0042".getBytes(), fru = "FRU-CONTROLLER-A".getBytes();
		// The record is a 4-byte value, 1 more byte, the MC text, 4 more bytes, then the FRU text:
		// 4 + 1 + 7 + 4 + 16 = 32 bytes.
		int total = 4 + 1 + mc.length + 4 + fru.length;
		d.miscDownloadSnOrMcOrFruId(total, 7);
		// The record is sent in two pieces, the first 10 bytes and then the remaining 22.
		d.miscDownloadSnOrMcOrFruId(7, 0, 10, 0x12345678, mc, fru);
		d.miscDownloadSnOrMcOrFruId(7, 10, total - 10, 0x12345678, mc, fru);
		assertEquals(total, d.miscGetSnOrMcOrFruId(7, 1));
		HashMap back = d.miscUploadSnOrMcOrFruId(7, 2, total, 0, total);
		assertEquals(0x12345678, back.get(0));
		assertArrayEquals(mc, (byte[]) back.get(1));
		assertArrayEquals(fru, (byte[]) back.get(2));
	}

	@Test
	public void statistics() throws Exception {
		d.setStatistics(true);
		for (boolean host : new boolean[] { true, false }) {
			// The first read after enabling gives 0. The next gives 100 reads and 400 write
			// sectors for the host, and 120 and 480 for the drive side.
			assertEquals(0, d.getHostDriveStatisticPages_RWCount(host).getQualifierVarIntValue("Read Command Count"));
			HostDriveStatisticsPage_RWCount s = d.getHostDriveStatisticPages_RWCount(host);
			assertEquals(host ? 100 : 120, s.getQualifierVarIntValue("Read Command Count"));
			assertEquals(host ? 400 : 480, s.getQualifierVarIntValue("Write Sector Count"));
		}
		// Each of the two reads that returned counts adds 50 dirty blocks to the starting 128.
		assertEquals(128 + 2 * 50, d.getDirtyCacheBlock());
		d.setResetStatistics(2, 0x01);
		// The reset clears the host write count, while the drive read count keeps growing,
		// reaching 240 after its second interval.
		assertEquals(0, d.getHostDriveStatisticPages_RWCount(true).getQualifierVarIntValue("Write Command Count"));
		assertEquals(120 * 2, d.getHostDriveStatisticPages_RWCount(false).getQualifierVarIntValue("Read Command Count"));
		d.setStatistics(false);
		// After disabling, one read is thrown away, and the next one reports 50 writes.
		d.getHostDriveStatisticPages_RWCount(true);
		assertEquals(50, d.getHostDriveStatisticPages_RWCount(true).getQualifierVarIntValue("Write Command Count"));
	}

	@Test
	public void schedules() throws Exception {
		int s = d.getScheduledTaskSeqNumber();
		d.setMediaScanSchedule(s, 0, false, 0L, 24, false, 1, 18, new int[0]);
		Vector v = d.getScheduledTaskList();
		// The list begins with the next sequence number, s + 1, followed by one descriptor whose
		// id is at offset 4.
		assertEquals(s + 1, v.get(0));
		assertEquals(2, v.size());
		int id = Tool.getInt(((ScheduleDescriptor) v.get(1)).source, 4, 4);
		// Reusing s after it has been consumed is refused with status 2.
		assertEquals(2, refused(() -> { // a stale sequence number
			d.setMediaScanSchedule(s, 0, false, 0L, 24, false, 1, 18, new int[0]);
			return null;
		}));
		assertEquals(2, refused(() -> { // a period not in the list
			d.setMediaScanSchedule(s + 1, 0, false, 0L, 5, false, 1, 18, new int[0]);
			return null;
		}));
		d.clearScheduledTask(id);
		assertEquals(1, d.getScheduledTaskList().size());
		// The value list for item 12, and the entry at index 11 of item 20's list, which is the 24
		// used above.
		assertArrayEquals(new int[] { 4, 1, 1, 0, 1, 2, 3 }, d.getScheduleValueList(12));
		assertEquals(24, d.getScheduleValueList(20)[5 + 6]);
	}

	@Test
	public void powerSaving() throws Exception {
		assertTrue(d.isSupportPowerSaving());
		assertEquals(7, d.getPowerSavingValueList(15, 2)[0]);
		// Updates the global sleep task. getPowerSavingTaskParameter reloads it before its index
		// is read.
		d.setPowerSaving(d.powerSavingGlobalSleepIdentifier, 2, 3, 18, new int[0]);
		d.getPowerSavingTaskParameter(0, null);
		assertEquals(3, d.getPowerSavingGlobalSleepIdx());
		int id = d.powerSavingGlobalSleepIdentifier;
		d.setPowerSaving(-1, 2, 5, 18, new int[0]); // a new global sleep task takes the old one's place
		d.getPowerSavingTaskParameter(0, null);
		assertEquals(5, d.getPowerSavingGlobalSleepIdx());
		assertEquals(id, d.powerSavingGlobalSleepIdentifier);
		assertEquals(5, d.getPowerSavingValueList(0, 2)[0]);
		LogicalDrive ld = raid5();
		// A task for the drive that is deleted next, which leaves the task pointing at a missing
		// drive.
		d.setPowerSaving(0, 3, 2, 17, new int[] { ld.getId() });
		d.deleteLogicalDrive(ld);
		d.initAllLogicalDrives();
		// The first call removes the drive's task and returns false; the second finds nothing left
		// to remove and returns true.
		assertFalse(d.clearInvalidPowerSavingScheduledTask()); // the drive's task goes
		assertTrue(d.clearInvalidPowerSavingScheduledTask());
	}
}
