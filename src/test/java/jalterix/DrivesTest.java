/*
 * Exercises disk maintenance (spares, media scan, reserved space, copy-and-replace, clones), drive
 * diagnostics (scan, add and clear, low-level format, read/write test) and SCSI pass-through
 * through Device, against a one-controller AgentStub with no agent password. disk reloads all
 * disks before returning one, so every check sees the controller's current status. raid5 builds a
 * logical drive from chosen disk ids, refused expects an EIException, and poll follows a progress
 * counter up to 100.
 */
package jalterix;

import static org.junit.Assert.*;

import agentstub.AgentStub;
import jalterix.data.Disk;
import jalterix.data.LogicalDrive;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tool.Tool;

/** Disk maintenance, drive diagnostics and SCSI pass-through through Device, against the agent stand-in. */
public class DrivesTest {

	AgentStub stub = new AgentStub(1, "", "03.02");
	Device d;

	@Before
	public void start() throws Exception {
		d = Loaded.device(stub.start(0), false);
	}

	@After
	public void stop() throws Exception {
		d.close();
		stub.stop();
	}

	/**
	 * Returns null for an id with no disk, which diagnostics relies on before and after scanning
	 * id 5.
	 */
	Disk disk(int id) throws Exception {
		d.initAllDisks();
		return d.getDiskObject(0, id);
	}

	/**
	 * Uses the Disk objects already loaded on d, without reloading them.
	 */
	LogicalDrive raid5(int... ids) throws Exception {
		ArrayList l = new ArrayList();
		for (int id : ids)
			l.add(d.getDiskObject(0, id));
		return d.createAndGetLogicalDrive347(5, 0, 0, 7, false, false, false, true, 0, 0, 0, l, 0, 0, 0);
	}

	/**
	 * Passes only on EIException: a normal return fails the test, and any other exception
	 * propagates.
	 */
	static void refused(Callable<?> job) throws Exception {
		try {
			job.call();
			fail();
		} catch (EIException e) {
		}
	}

	/** Polls until the task reports 100; each poll advances it a quarter. */
	static void poll(Callable<Integer> progress) throws Exception {
		// Starting at -1 lets a first reading of 0 count as progress, and the loop ends at the
		// first reading of 100 or more.
		int last = -1;
		for (int p; (p = progress.call()) < 100; last = p)
			assertTrue(p > last);
		// At least one reading above 0 must come before 100: readings 25, 50, 75 then 100 leave
		// last at 75.
		assertTrue(last > 0);
	}

	@Test
	public void maintenance() throws Exception {
		LogicalDrive ld = raid5(1, 2, 3);
		// Disk 4 becomes a local spare of the new drive and reports that drive's id.
		disk(4).setLocalSpareDrive(ld.getId());
		assertEquals("Local Spare Drive", disk(4).getDriveStatusString());
		assertEquals(ld.getId(), disk(4).getLogicalDriveID());
		// The local spare is removed before disk 4 is made global, and disk 1, a member, is
		// refused.
		disk(4).deleteSpare();
		disk(4).setGlobalSpare();
		assertEquals("Global Spare Drive", disk(4).getDriveStatusString());
		refused(() -> {
			disk(1).setGlobalSpare(); // a member
			return null;
		});
		disk(4).deleteGlobalSpare();
		assertEquals("New Drive", disk(4).getDriveStatusString());
		// A media scan on disk 1 gives drive state 1; the status pair is 0, 25 while it runs and
		// -1, -1 after the abort.
		disk(1).setMediaScan(0, 0);
		assertEquals(1, disk(1).getDriveState());
		assertArrayEquals(new int[] { 0, 25 }, d.getLogicalMediaScanCompletedStatus(0, 1, 0));
		disk(1).setMediaScanAbort();
		assertArrayEquals(new int[] { -1, -1 }, d.getLogicalMediaScanCompletedStatus(0, 1, 0));
		// After setReservedSpace(false), disk 4 reports 256 of reserved space, and the value list
		// holds 2 in the four bytes at offset 12.
		disk(4).setReservedSpace(false);
		assertEquals(256, disk(4).getReservedSpaceSize());
		assertEquals(2, Tool.getInt(d.getDiskReserveSpaceValueList(0, 4, 0), 12, 4));
		disk(4).setReservedSpace(true);
		// Copies member disk 3 onto disk 4; after the clone finishes and the drives reload, disk 4
		// is on-line in the drive and disk 3 is left used.
		disk(4).setCopyAndReplace(0, 3, 0);
		assertEquals(3, disk(4).getScsiIDOfCloned());
		poll(() -> d.getLogicalDriveCloneCompletedStatus(0, 4, 0));
		d.initAllLogicalDrives();
		assertEquals("On-Line Drive", disk(4).getDriveStatusString());
		assertEquals("Used Drive", disk(3).getDriveStatusString());
		assertTrue(d.getLogicalDriveObject(ld.getId()).containsDisk(1, 4));
		disk(3).setGlobalSpare();
		// Cloning member 1 onto spare 3 shows status 0x11 while it runs; after the replace, disk 3
		// is on-line and disk 1 is used.
		disk(3).setClone(false, 0, 1, 0); // the controller takes the spare
		assertEquals(0x11, disk(3).getDriveStatus());
		poll(() -> d.getLogicalDriveCloneCompletedStatus(0, 3, 0));
		assertEquals(0x12, disk(3).getDriveStatus()); // a valid clone
		disk(3).setReplaceClone();
		assertEquals("On-Line Drive", disk(3).getDriveStatusString());
		assertEquals("Used Drive", disk(1).getDriveStatusString());
	}

	@Test
	public void diagnostics() throws Exception {
		assertNull(disk(5));
		// A scan at id 5 brings the disk in; addClearScsiDevice with a last argument of 0 removes
		// it and with 1 adds it back.
		d.scanScsiDevice(0, 5, 0, 9);
		assertNotNull(disk(5));
		d.addClearScsiDevice(0, 5, 0, 9, 0);
		assertNull(disk(5));
		d.addClearScsiDevice(0, 5, 0, 9, 1);
		assertNotNull(disk(5));
		refused(() -> {
			d.scanScsiDevice(0, 9, 0, 9); // nothing there
			return null;
		});
		// A format with mode 0x11 marks disk 4 with status 0x19 and reports the pair 1, 0x11 while
		// running.
		d.lowLevelFormatDrive(0, 4, 0, 9, 0x11);
		assertEquals(0x19, disk(4).getDriveStatus());
		assertArrayEquals(new int[] { 1, 0x11 }, d.getFormatReadWriteStatus(0, 4, 0, 9, 0));
		int last = 0;
		// Readings rise until -1 ends the format; the last one is 75, after which the status pair
		// is 0, 0x11.
		for (int[] p; (p = d.getFormatReadWriteProgress(0, 4, 0, 9, 0))[0] != -1; last = p[0])
			assertTrue(p[0] > last);
		assertEquals(75, last);
		assertArrayEquals(new int[] { 0, 0x11 }, d.getFormatReadWriteStatus(0, 4, 0, 9, 0));
		d.readWriteTestDrive(0, 4, 0, 9, 0x17, 0);
		assertArrayEquals(new int[] { 1, 0x17 }, d.getFormatReadWriteStatus(0, 4, 0, 9, 0));
		// Op 0x01 stops the read/write test started with 0x17, and disk 4 returns to New Drive.
		d.driveFormatReadWriteOp(0, 4, 0, 9, 0x01); // abort
		assertEquals("New Drive", disk(4).getDriveStatusString());
		raid5(1, 2, 3);
		refused(() -> {
			d.lowLevelFormatDrive(0, 1, 0, 9, 0x11); // a member
			return null;
		});
	}

	@Test
	public void passThrough() throws Exception {
		// issueSimpleCmd returns a tag that the receive, response and free calls then use; the
		// INQUIRY CDB asks for 36 bytes.
		long tag = d.issueSimpleCmd(0, 1, 0, 0, 32, 36, 10, new byte[] { 0x12, 0, 0, 0, 36, 0 }); // INQUIRY
		assertArrayEquals(new int[] { 0, 36 }, d.issueScsiCmdRecv(tag, 0, 36));
		byte[] inquiry = d.getIssueRecvData();
		// Standard INQUIRY layout: vendor at bytes 8-15 and product at bytes 16-31.
		assertEquals("STANDIN", new String(inquiry, 8, 8).trim());
		assertEquals("DISK-1024G", new String(inquiry, 16, 16).trim());
		d.issueScsiCmdGetResp(tag, 0, 32);
		d.issueScsiCmdFreeResource(tag);
		tag = d.issueSimpleCmd(0, 2, 0, 0, 32, 8, 10, new byte[] { 0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0 }); // READ CAPACITY
		// READ CAPACITY(10) returns the last block address and the block length, each 4 bytes
		// big-endian.
		d.issueScsiCmdSend(tag, 0, 0, new byte[0], 0);
		d.issueScsiCmdRecv(tag, 0, 8);
		assertEquals(0x7FFFFFFF, Tool.getIntInBig(d.getIssueRecvData(), 0, 4)); // the last block of 1 TB
		assertEquals(512, Tool.getIntInBig(d.getIssueRecvData(), 4, 4));
		d.issueScsiCmdGetResp(tag, 0, 32);
		// A command to id 9, where there is no disk, is accepted when issued and fails when its
		// response is fetched.
		long none = d.issueSimpleCmd(0, 9, 0, 0, 32, 36, 10, new byte[] { 0x12, 0, 0, 0, 36, 0 });
		try {
			d.issueScsiCmdGetResp(none, 0, 32);
			fail();
		} catch (IssueScsiCmdException e) {
			assertEquals(1, e.ioOpStatus); // select timeout
		}
		// resetJBOD answers true for id 15 and false for id 9.
		assertTrue(d.resetJBOD(0, 15, 0, false)); // through the enclosure's SES processor
		assertFalse(d.resetJBOD(0, 9, 0, false));
		byte[] writeBuffer = { 0x3B, (byte) 0x81, 0, 0, 0, 0, (byte) 0x80, 0, 0, 0 };
		assertEquals(-2, d.SendCommandtoTarget(1, 0, 15, 0, writeBuffer, new byte[128], 0)); // no 0xFACE mark: CHECK CONDITION
		byte[] out = new byte[32];
		// The call with first argument 1 starts the test with 10 as its long argument; the call
		// with 2 reads results into out, where the 8 bytes at offset 12 equal 10.
		d.ioChannelDiagnostics(1, 1, 1, 0, 1, 0, 1, 0, 10L, 512, 0x55AA55AAL, out); // shuts the controller down first
		d.ioChannelDiagnostics(2, 1, 1, 0, 0, 0, 0, 0, 0L, 0, 0L, out);
		assertEquals(10, Tool.getLong(out, 12, 8));
		refused(() -> {
			d.ioChannelDiagnostics(1, 1, 0, 0, 1, 0, 0, 0, 1L, 0, 0L, new byte[32]); // the host channel
			return null;
		});
	}
}
