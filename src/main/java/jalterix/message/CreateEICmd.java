/*
 * Turns method arguments into command byte arrays, one new array per call; the builder keeps no
 * fields, so calls may come in any order and from any thread. Public builders start from ei and
 * add their parameters at fixed offsets. The shared helpers cover the common tails: withId for a
 * 4-byte id, withBlock for a caller block appended at the end, drive for a channel/id/lun address,
 * and putAddrs and putDisks for runs of equal-width entries.
 */
package jalterix.message;

import jalterix.data.Disk;
import jalterix.data.LogicalDrive;

import java.util.ArrayList;

import tool.Tool;

/**
 * Builds controller (EI) command blocks, sent as the IPB of an agent pass-through. Every block
 * starts 00 01, then the 2-byte function code, the sub-operation at 4, and at 6/7 a qualifier pair
 * (page/subpage for the configuration functions). Parameters start at 8, little-endian.
 */
public class CreateEICmd {

	/**
	 * Java zero-fills new arrays, so byte 0 and every byte no caller writes stay 0; len must be at
	 * least 5 or the write to rc[4] throws ArrayIndexOutOfBoundsException.
	 */
	private byte[] ei(int fc, int sub, int len) {
		byte[] rc = new byte[len];
		rc[1] = 0x01;
		Tool.setValue(rc, fc, 2, 2);
		rc[4] = (byte) sub;
		return rc;
	}

	// 4-byte LD/LV id at 8
	private byte[] withId(int fc, int sub, long id, int len) {
		// len must be at least 12 for the id field to fit.
		byte[] rc = ei(fc, sub, len);
		Tool.setValue(rc, id, 8, 4);
		return rc;
	}

	// the caller's block copied verbatim at off
	private byte[] withBlock(int fc, int sub, int off, byte[] block) {
		// The size is exactly off + block.length, so the block always ends the command, e.g. off
		// 16 with a 40-byte block gives 56 bytes, with bytes 8..15 left for the caller to fill.
		byte[] rc = ei(fc, sub, off + block.length);
		Tool.setValue(rc, block, off, block.length);
		return rc;
	}

	// channel, id and lun at 8, 9, 10
	private byte[] drive(int fc, int sub, int chl, int id, int lun, int len) {
		// The byte casts keep only the low 8 bits, e.g. channel 258 is sent as 2.
		byte[] rc = ei(fc, sub, len);
		rc[8] = (byte) chl;
		rc[9] = (byte) id;
		rc[10] = (byte) lun;
		return rc;
	}

	// addresses of width bytes from off, one after another; a null address stays zero
	private static byte[] putAddrs(byte[] rc, int off, int width, byte[][] a) {
		// Each address copies at most width bytes, so a longer array is cut and a shorter one
		// leaves the rest of its slot zero, e.g. width 4 with a 6-byte input keeps its first 4
		// bytes.
		for (int i = 0; i < a.length; i++)
			if (a[i] != null)
				System.arraycopy(a[i], 0, rc, off + i * width, Math.min(a[i].length, width));
		return rc;
	}

	// n x {chl, id, lun, 0} from off
	private static void putDisks(byte[] rc, int off, ArrayList disks) {
		// Byte 3 of each 4-byte entry is never written and stays 0; rc must hold off + 4 *
		// disks.size() bytes, and an element that is not a Disk throws ClassCastException.
		for (int i = 0; i < disks.size(); i++) {
			Disk d = (Disk) disks.get(i);
			rc[off + 4 * i] = (byte) d.getLogicalChannelNumber();
			rc[off + 4 * i + 1] = (byte) d.getScsiID();
			rc[off + 4 * i + 2] = (byte) d.getScsiLun();
		}
	}

	// ---- configuration pages (fc 0x01)

	public byte[] getControllerConfig(int page, int subpage) {
		byte[] rc = ei(0x01, 0, 8);
		// Byte 5 is set to 1 only for page 0/0 and page 5/2; every other page leaves it 0.
		if ((page == 0x00 && subpage == 0x00) || (page == 0x05 && subpage == 0x02))
			rc[5] = 1;
		rc[6] = (byte) page;
		rc[7] = (byte) subpage;
		return rc;
	}

	public byte[] getControllerConfig(int page, int subpage, byte[] in) {
		// Copies the 8-byte header built by the other overload, so the same byte-5 rule holds,
		// then appends in at 8; an empty in gives the plain 8-byte form.
		byte[] rc = new byte[8 + in.length];
		Tool.setValue(rc, getControllerConfig(page, subpage), 0, 8);
		Tool.setValue(rc, in, 8, in.length);
		return rc;
	}

	// ---- channels (fc 0x03 read, 0x33 write)

	public byte[] getChannelData(int chl, int type, int fmtMaj, int fmtMin) {
		byte[] rc = ei(0x03, 0, 12);
		rc[8] = (byte) chl;
		rc[9] = (byte) type;
		rc[10] = (byte) fmtMaj;
		rc[11] = (byte) fmtMin;
		return rc;
	}

	public byte[] setChannelData(int chl, int type, int maj, int min, byte[] block) {
		// The block starts at 16, bytes 8..11 address it as getChannelData does, and 12..13 carry
		// its length, e.g. a 32-byte block gives a 48-byte command with 32 at 12.
		byte[] rc = withBlock(0x33, 0x01, 16, block);
		rc[8] = (byte) chl;
		rc[9] = (byte) type;
		rc[10] = (byte) maj;
		rc[11] = (byte) min;
		Tool.setValue(rc, block.length, 12, 2);
		return rc;
	}

	public byte[] setNetChannel(byte[] ip, byte[] mask, byte[] gw, int phyCh, int ipType, int curType) {
		byte[] rc = ei(0x33, 0x02, 24);
		rc[8] = (byte) phyCh;
		rc[9] = (byte) ipType;
		rc[10] = (byte) curType;
		// Three 4-byte slots from 12 (ip at 12, mask at 16, gateway at 20) fill the 24-byte block
		// exactly; a null one leaves its slot zero.
		return putAddrs(rc, 12, 4, new byte[][] { ip, mask, gw });
	}

	// subs 0x03-0x07: format version at 6/7
	private byte[] net(int sub, int maj, int min, int phyCh, int len) {
		// Shared by setNetChannelMode, setIPV4, setIPV6, setIPV4V6 and clearIP; each caller picks
		// len to fit its own fields.
		byte[] rc = ei(0x33, sub, len);
		rc[6] = (byte) maj;
		rc[7] = (byte) min;
		rc[8] = (byte) phyCh;
		return rc;
	}

	public byte[] setNetChannelMode(int maj, int min, int phyCh, int ipType, int curType, int v6Type, int curV6Type) {
		// The IPv4 type and current type go at 9/10, the IPv6 pair at 11/12.
		byte[] rc = net(0x03, maj, min, phyCh, 16);
		rc[9] = (byte) ipType;
		rc[10] = (byte) curType;
		rc[11] = (byte) v6Type;
		rc[12] = (byte) curV6Type;
		return rc;
	}

	public byte[] setIPV4(int maj, int min, byte[] ip, byte[] mask, byte[] gw, byte[] ipR, byte[] maskR, byte[] gwR,
			int phyCh) {
		// Six 4-byte slots from 12 end at 36, the block size: 12 + 6 * 4 = 36.
		return putAddrs(net(0x04, maj, min, phyCh, 36), 12, 4, new byte[][] { ip, mask, gw, ipR, maskR, gwR });
	}

	public byte[] setIPV6(int maj, int min, byte[] ip, byte[] mask, byte[] gw, byte[] ipR, byte[] maskR, byte[] gwR,
			int phyCh) {
		// Six 16-byte slots from 12 end at 108, the block size: 12 + 6 * 16 = 108.
		return putAddrs(net(0x05, maj, min, phyCh, 108), 12, 16, new byte[][] { ip, mask, gw, ipR, maskR, gwR });
	}

	public byte[] setIPV4V6(int maj, int min, byte[] ip, byte[] mask, byte[] gw, byte[] ipR, byte[] maskR, byte[] gwR,
			byte[] v6ip, byte[] v6mask, byte[] v6gw, byte[] v6ipR, byte[] v6maskR, byte[] v6gwR, int phyCh) {
		byte[] rc = putAddrs(net(0x06, maj, min, phyCh, 132), 12, 4, new byte[][] { ip, mask, gw, ipR, maskR, gwR });
		// The IPv4 slots take 12..35 and the IPv6 slots start at 36, ending at 36 + 6 * 16 = 132,
		// the block size, so the two groups neither overlap nor leave a gap.
		return putAddrs(rc, 36, 16, new byte[][] { v6ip, v6mask, v6gw, v6ipR, v6maskR, v6gwR });
	}

	public byte[] clearIP(int maj, int min, int phyCh) {
		// Only the header, the format version and the channel; no address data follows.
		return net(0x07, maj, min, phyCh, 12);
	}

	// ---- disks and drives

	public byte[] getSCSIDriveDeviceList(int chl, int type, int ldId) {
		byte[] rc = ei(0x04, 0, 16);
		rc[8] = (byte) chl;
		rc[9] = (byte) type;
		// ldId is a 4-byte field at 12; bytes 10..11 stay zero.
		Tool.setValue(rc, ldId, 12, 4);
		return rc;
	}

	public byte[] getSCSIDriveDevice(int chl, int id, int lun) {
		return drive(0x05, 0, chl, id, lun, 12);
	}

	public byte[] setDisk(int chl, int id, int lun, byte[] block) {
		// The block follows the address at 12, so byte 11 stays zero.
		byte[] rc = drive(0x37, 0, chl, id, lun, 12 + block.length);
		Tool.setValue(rc, block, 12, block.length);
		return rc;
	}

	// fc 0x23: [4] method, u16 [8] operation (0 = no lock), [10] action, [11] mode, [12..14] chl/id/lun
	private byte[] driveOp(int method, int chl, int id, int lun, int op, int action, int mode) {
		// The public drive operations below differ only in the method code 1..6 and in which of
		// action and mode they pass; those passing no action send 0.
		byte[] rc = ei(0x23, method, 16);
		Tool.setValue(rc, op, 8, 2);
		rc[10] = (byte) action;
		rc[11] = (byte) mode;
		rc[12] = (byte) chl;
		rc[13] = (byte) id;
		rc[14] = (byte) lun;
		return rc;
	}

	public byte[] identifyScsiDevice(int chl, int id, int lun, int op, int action) {
		return driveOp(1, chl, id, lun, op, action, 0);
	}

	public byte[] scanScsiDevice(int chl, int id, int lun, int op) {
		return driveOp(2, chl, id, lun, op, 0, 0);
	}

	public byte[] addClearScsiDevice(int chl, int id, int lun, int op, int action) {
		return driveOp(3, chl, id, lun, op, action, 0);
	}

	public byte[] lowLevelFormatDrive(int chl, int id, int lun, int op, int action) {
		return driveOp(4, chl, id, lun, op, action, 0);
	}

	public byte[] readWriteTestDrive(int chl, int id, int lun, int op, int action, int modeFlag) {
		// The only operation that sends a mode; the others leave byte 11 zero.
		return driveOp(5, chl, id, lun, op, action, modeFlag);
	}

	public byte[] getFormatReadWriteTestStatus(int chl, int id, int lun, int op, int action) {
		return driveOp(6, chl, id, lun, op, action, 0);
	}

	public byte[] AddSpareDisk(boolean is347, int ldId, int chl, int id, int lun, int mode) {
		// The LD id goes at 8 through withId, the spare's address at 12..14 and the mode at 15;
		// byte 6 is 1 only when is347 is true.
		byte[] rc = withId(0x34, 0x0B, ldId, 16);
		rc[6] = (byte) (is347 ? 1 : 0);
		rc[12] = (byte) chl;
		rc[13] = (byte) id;
		rc[14] = (byte) lun;
		rc[15] = (byte) mode;
		return rc;
	}

	public byte[] DiskMediaScan(int mode, int priority, int chl, int id, int lun) {
		// The address goes at 8..10 as in drive, then the scan mode at 12 and the priority at 13.
		byte[] rc = drive(0x34, 0x0C, chl, id, lun, 16);
		rc[12] = (byte) mode;
		rc[13] = (byte) priority;
		return rc;
	}

	public byte[] DiskMediaScanAbort(int chl, int id, int lun) {
		// Same address layout, with sub 0x0D and no scan parameters.
		return drive(0x34, 0x0D, chl, id, lun, 12);
	}

	public byte[] completedDiskMediaScan(int chl, int id, int lun) {
		// A 12-byte read under function 0x14 that carries only the drive address.
		return drive(0x14, 0, chl, id, lun, 12);
	}

	// the first argument (0 from every caller) goes to 6
	public byte[] setLogicalDiskRebuild(int maj, byte[] block) {
		// The block starts at 8, so writing maj at 6 afterwards does not overlap it.
		byte[] rc = withBlock(0x34, 0x0E, 8, block);
		rc[6] = (byte) maj;
		return rc;
	}

	// ---- logical drives and volumes

	public byte[] getLogicalDriveList(int lvId) {
		// Takes an int, but the id field is the same 4-byte slot the long ids use.
		return withId(0x06, 0, lvId, 12);
	}

	public byte[] getLogicalDrive342(long id) {
		// Same layout as getLogicalDrive347; only the function code differs, 0x07 here and 0x09
		// there.
		return withId(0x07, 0, id, 12);
	}

	public byte[] getLogicalDrive347(long id) {
		return withId(0x09, 0, id, 12);
	}

	public byte[] getLogicalVolumeList() {
		// Header only: the list request takes no parameters.
		return ei(0x0A, 0, 8);
	}

	public byte[] getLogicalVolume(long id) {
		return withId(0x0B, 0, id, 12);
	}

	public byte[] getLogicalDriveStripValueList(int idx) {
		byte[] rc = ei(0x11, 0, 12);
		// The index is a single byte, so values above 255 wrap.
		rc[8] = (byte) idx;
		return rc;
	}

	public byte[] completedLogicalDrive(long id) {
		return withId(0x13, 0, id, 12);
	}

	public byte[] setNewLogicalDrive(byte[] block) {
		// The two create forms differ only in the sub-operation, 0x01 here and 0x02 in
		// setNewLogicalDrive347; the caller supplies the whole definition block from 8.
		return withBlock(0x12, 0x01, 8, block);
	}

	public byte[] setNewLogicalDrive347(byte[] block) {
		return withBlock(0x12, 0x02, 8, block);
	}

	public byte[] setLogicalDrive(int maj, int min, long id, byte[] block) {
		// The block starts at 12 to leave 8..11 for the id written afterwards; the format version
		// goes at 6/7.
		byte[] rc = withBlock(0x12, 0x03, 12, block);
		rc[6] = (byte) maj;
		rc[7] = (byte) min;
		Tool.setValue(rc, id, 8, 4);
		return rc;
	}

	public byte[] deleteLogicalDrive(long id) {
		return withId(0x12, 0x04, id, 12);
	}

	public byte[] abortLogicalDrive(long id) {
		return withId(0x12, 0x05, id, 12);
	}

	public byte[] shutdownLogicalDrive(int id, byte[] block) {
		// Same shape as setLogicalDrive without the version bytes: id at 8, block from 12.
		byte[] rc = withBlock(0x12, 0x06, 12, block);
		Tool.setValue(rc, id, 8, 4);
		return rc;
	}

	public byte[] setLogicalVolume(byte[] block) {
		return withBlock(0x12, 0x07, 8, block);
	}

	public byte[] setLogicalVolume(int id, byte[] block) {
		byte[] rc = withBlock(0x12, 0x08, 12, block);
		Tool.setValue(rc, id, 8, 4);
		return rc;
	}

	public byte[] setLogicalVolume(int id, long size) {
		// 20 bytes: the 4-byte id at 8, then an 8-byte size at 12..19.
		byte[] rc = withId(0x12, 0x09, id, 20);
		Tool.setValue(rc, size, 12, 8);
		return rc;
	}

	public byte[] deleteLogicalVolume(int id) {
		return withId(0x12, 0x0A, id, 12);
	}

	public byte[] expandLogicalDrive(boolean isLd, int id, long size, boolean online) {
		// Byte 6 is 1 for isLd and 0 otherwise, byte 7 is 1 for online; the size is 8 bytes at 12.
		byte[] rc = withId(0x34, 0x01, id, 20);
		rc[6] = (byte) (isLd ? 1 : 0);
		rc[7] = (byte) (online ? 1 : 0);
		Tool.setValue(rc, size, 12, 8);
		return rc;
	}

	public byte[] LogicalDriveExpandAbort(long id) {
		return withId(0x34, 0x02, id, 12);
	}

	public byte[] LogicalDriveAddDisks(long id, ArrayList disks) {
		// The count goes at 12..13 with one 4-byte entry per disk from 16, e.g. 3 disks give 16 +
		// 12 = 28 bytes; an empty list gives 16 bytes with count 0.
		byte[] rc = withId(0x34, 0x03, id, 16 + 4 * disks.size());
		Tool.setValue(rc, disks.size(), 12, 2);
		putDisks(rc, 16, disks);
		return rc;
	}

	// [12] stripe, [13] raid, [14] variation, [15] raidN, [16..23] MB<<11, [24..25] n, members from 28
	private byte[] migrate(int sub, long id, int stripe, int raid, int variation, int raidN, long mb, int n) {
		byte[] rc = withId(0x34, sub, id, 28 + 4 * n);
		rc[12] = (byte) stripe;
		rc[13] = (byte) raid;
		rc[14] = (byte) variation;
		rc[15] = (byte) raidN;
		// Shifting left by 11 multiplies by 2048, e.g. 1024 MB is written as 2097152, the opposite
		// shift to RemoteMediaExtent.getCapacity.
		Tool.setValue(rc, mb << 11, 16, 8);
		Tool.setValue(rc, n, 24, 2);
		return rc;
	}

	public byte[] LogicalDriveMigrate(long id, int stripe, int raid, int variation, int raidN, long mb, ArrayList disks) {
		byte[] rc = migrate(0x04, id, stripe, raid, variation, raidN, mb, disks.size());
		// Members are the 4-byte disk entries from putDisks, placed at 28 right after the count
		// field.
		putDisks(rc, 28, disks);
		return rc;
	}

	// stripe, raid and size come from LogicalVolume getters of open type
	public byte[] LogicalVolumeMigrate(int id, Object stripe, Object raid, int variation, int raidN, Object size,
			ArrayList lds) {
		// The Number casts accept any boxed numeric type; a non-Number argument, or a list element
		// that is not a LogicalDrive, throws ClassCastException.
		byte[] rc = migrate(0x05, id, ((Number) stripe).intValue(), ((Number) raid).intValue(), variation, raidN,
				((Number) size).longValue(), lds.size());
		// Each member is its LD id as a 4-byte value from 28.
		for (int i = 0; i < lds.size(); i++)
			Tool.setValue(rc, ((LogicalDrive) lds.get(i)).getLogicalDriveID(), 28 + 4 * i, 4);
		return rc;
	}

	public byte[] LogicalDriveRebuild(long id) {
		// The three rebuild forms differ only in the sub-operation, 0x06, 0x07 and 0x08, and each
		// carries only the id.
		return withId(0x34, 0x06, id, 12);
	}

	public byte[] LogicalDriveRebuildAddConti(long id) {
		return withId(0x34, 0x07, id, 12);
	}

	public byte[] LogicalDriveRebuildMigrateConti(long id) {
		return withId(0x34, 0x08, id, 12);
	}

	public byte[] LogicalDriveRegenerateParity(boolean isLd, long id, int flag) {
		// Byte 6 is 1 for an LD and 0 otherwise; flag is a 4-byte value at 12.
		byte[] rc = withId(0x34, 0x09, id, 16);
		rc[6] = (byte) (isLd ? 1 : 0);
		Tool.setValue(rc, flag, 12, 4);
		return rc;
	}

	public byte[] LogicalDriveRegenerateParityAbort(long id) {
		return withId(0x34, 0x0A, id, 12);
	}

	// ---- partitions (u64 id at 8)

	public byte[] getPartitionAllData(long id) {
		// Defaults the format version to major 0, minor 1.
		return getPartitionAllData(0, 1, id);
	}

	public byte[] getPartitionAllData(int maj, int min, long id) {
		byte[] rc = ei(0x0C, 0, 16);
		rc[6] = (byte) maj;
		rc[7] = (byte) min;
		// Partition ids are 8 bytes at 8..15, unlike the 4-byte ids of withId.
		Tool.setValue(rc, id, 8, 8);
		return rc;
	}

	// maj/min at 6/7 as in getPartitionAllData
	public byte[] getPartitionData(int maj, int min, long id, int part) {
		byte[] rc = ei(0x0D, 0, 18);
		rc[6] = (byte) maj;
		rc[7] = (byte) min;
		Tool.setValue(rc, id, 8, 8);
		// Adds a 2-byte partition index at 16 after the 8-byte id, giving 18 bytes.
		Tool.setValue(rc, part, 16, 2);
		return rc;
	}

	public byte[] getDataServicePartitionIdx(long id, int idx) {
		// Same 18-byte layout as getPartitionData, under function 0x0E with bytes 6/7 left zero.
		byte[] rc = ei(0x0E, 0, 18);
		Tool.setValue(rc, id, 8, 8);
		Tool.setValue(rc, idx, 16, 2);
		return rc;
	}

	public byte[] setPartitionData(long id, byte[] table) {
		byte[] rc = withBlock(0x35, 0x01, 20, table);
		Tool.setValue(rc, id, 8, 8);
		// The count is table.length / 16, so the table is taken as 16-byte entries, e.g. 64 bytes
		// gives 4; a length that is not a multiple of 16 rounds down.
		Tool.setValue(rc, table.length / 16, 16, 2);
		return rc;
	}

	public byte[] setPartitionData(long id, int part, String name) {
		// getBytes uses the platform default charset, so the byte count at 18, not name.length(),
		// gives the length that is sent.
		byte[] b = name.getBytes();
		byte[] rc = withBlock(0x35, 0x02, 20, b);
		Tool.setValue(rc, id, 8, 8);
		Tool.setValue(rc, part, 16, 2);
		Tool.setValue(rc, b.length, 18, 2);
		return rc;
	}

	// ---- host LUN maps and WWNs (fc 0x16 read, 0x52 write)

	private byte[] lunQuery(int variant, int chl, int id, int lun, int start, int count) {
		// All three LUN reads share this layout; the variant, 0, 1 or 2, fills the sub-operation
		// byte.
		byte[] rc = drive(0x16, variant, chl, id, lun, 16);
		Tool.setValue(rc, start, 12, 2);
		Tool.setValue(rc, count, 14, 2);
		return rc;
	}

	public byte[] getScsiLunDef(int chl, int id, int lun, int start, int count) {
		return lunQuery(0, chl, id, lun, start, count);
	}

	public byte[] getScsiLunDefNew(int chl, int id, int lun, int start, int count) {
		return lunQuery(1, chl, id, lun, start, count);
	}

	public byte[] getScsiLunDefMinor2(int chl, int id, int lun, int start, int count, boolean all) {
		byte[] rc = lunQuery(2, chl, id, lun, start, count);
		// Only this variant sets byte 5: 1 when all is true, otherwise 0.
		rc[5] = (byte) (all ? 1 : 0);
		return rc;
	}

	public byte[] setScsiLunDef(int chl, int id, int lun, int start, int count, int minor, byte[] block) {
		// minor goes at 6, and the block starts at 16 after the start and count fields.
		byte[] rc = drive(0x52, 0x01, chl, id, lun, 16 + block.length);
		rc[6] = (byte) minor;
		Tool.setValue(rc, start, 12, 2);
		Tool.setValue(rc, count, 14, 2);
		Tool.setValue(rc, block, 16, block.length);
		return rc;
	}

	public byte[] deleteScsiLun(int chl, int id, int lun) {
		byte[] rc = drive(0x52, 0x02, chl, id, lun, 12);
		// The two deletes differ only in byte 6: 1 here and 2 in deleteScsiLunMinor2.
		rc[6] = 1;
		return rc;
	}

	public byte[] deleteScsiLunMinor2(int chl, int id, int lun) {
		byte[] rc = drive(0x52, 0x02, chl, id, lun, 12);
		rc[6] = 2;
		return rc;
	}

	public byte[] addWwn(int count, int minor, byte[] block) {
		// The block starts at 16 and the count sits at 14..15; bytes 8..13 stay zero.
		byte[] rc = withBlock(0x52, 0x03, 16, block);
		rc[6] = (byte) minor;
		Tool.setValue(rc, count, 14, 2);
		return rc;
	}

	public byte[] deleteWwn(int entryIndex, int minor) {
		// Carries no address: only the minor at 6 and the 2-byte entry index at 12.
		byte[] rc = ei(0x52, 0x04, 16);
		rc[6] = (byte) minor;
		Tool.setValue(rc, entryIndex, 12, 2);
		return rc;
	}

	// ---- host identifiers / iSCSI (fc 0x59, op at 6)

	public byte[] getHostIdList(int chl, int nodeType, int seq, int count, int x) {
		// 24 bytes: the channel at 8, the node type at 9, then three 4-byte values at 12, 16 and
		// 20.
		byte[] rc = ei(0x59, 0, 24);
		rc[8] = (byte) chl;
		rc[9] = (byte) nodeType;
		Tool.setValue(rc, seq, 12, 4);
		Tool.setValue(rc, count, 16, 4);
		Tool.setValue(rc, x, 20, 4);
		return rc;
	}

	public byte[] getHostIdList_OverallAttributeCnt() {
		byte[] rc = ei(0x59, 0, 8);
		// Operation 3 goes in byte 6; there are no other parameters.
		rc[6] = 0x03;
		return rc;
	}

	public byte[] getHostIdList_iscsiHostAttribute(int op, int id, int code, int a, int b, int len, byte[] data) {
		// data starts at 20, and len at 16 is the caller's value, written independently of
		// data.length.
		byte[] rc = withBlock(0x59, 0, 20, data);
		rc[6] = (byte) op;
		Tool.setValue(rc, id, 8, 4);
		rc[12] = (byte) code;
		rc[13] = (byte) a;
		rc[14] = (byte) b;
		Tool.setValue(rc, len, 16, 4);
		return rc;
	}

	// ---- statistics, value lists, peripheral, events

	public byte[] getPeripheralDevice() {
		return ei(0x0F, 0, 8);
	}

	public byte[] getPageValidValueList(int page, int subpage, int idx) {
		// The index is a 4-byte value at 8 in a 12-byte block.
		byte[] rc = ei(0x10, 0, 12);
		rc[6] = (byte) page;
		rc[7] = (byte) subpage;
		Tool.setValue(rc, idx, 8, 4);
		return rc;
	}

	// told from the 3-argument form by its length: 16 + spec bytes instead of 12
	public byte[] getPageValidValueList(int page, int subpage, byte[] spec, int idx, int bit) {
		// A null spec becomes an empty block, giving 16 bytes; the spec length is then recovered
		// as rc.length - 16, e.g. a 6-byte spec gives 22 bytes with 6 at 8.
		byte[] rc = withBlock(0x10, 0, 16, spec == null ? new byte[0] : spec);
		rc[6] = (byte) page;
		rc[7] = (byte) subpage;
		Tool.setValue(rc, rc.length - 16, 8, 2);
		rc[10] = (byte) bit;
		Tool.setValue(rc, idx, 12, 4);
		return rc;
	}

	public byte[] getStatistic(int page, int mode, int pageQual, byte[] ptq, byte[] dq) {
		byte[] rc = ei(0x15, 0, 28);
		rc[6] = (byte) page;
		rc[7] = (byte) mode;
		rc[8] = (byte) pageQual;
		// The two 8-byte qualifiers fill 12..27; a null one stays zero, and a longer one is cut to
		// 8 bytes.
		return putAddrs(rc, 12, 8, new byte[][] { ptq, dq });
	}

	public byte[] setResetStatistic(int page, int mode) {
		byte[] rc = ei(0x42, 0, 8);
		rc[6] = (byte) page;
		rc[7] = (byte) mode;
		return rc;
	}

	public byte[] readEvent(int source, int severity, int index) {
		// The source and severity go at 8/9, and the start index as 4 bytes at 12.
		byte[] rc = ei(0x17, 0, 16);
		rc[8] = (byte) source;
		rc[9] = (byte) severity;
		Tool.setValue(rc, index, 12, 4);
		return rc;
	}

	// the caller leaves 0..7 free; the header goes into a copy
	public byte[] setIssueSCSICmd(int op, byte[] block) {
		// Bytes 5..7 of the caller's block pass through unchanged; the block must be at least 5
		// bytes long.
		byte[] rc = (byte[]) block.clone();
		rc[0] = 0x00;
		rc[1] = 0x01;
		Tool.setValue(rc, 0x19, 2, 2);
		rc[4] = (byte) op;
		return rc;
	}

	// ---- misc (fc 0x08, sub-op at 4, parameter at 8)

	private byte[] misc(int sub, int param, int len) {
		// Every misc builder sends a single parameter byte at 8; the ones with none use ei
		// directly with 8 bytes.
		byte[] rc = ei(0x08, sub, len);
		rc[8] = (byte) param;
		return rc;
	}

	// [12..15] offset, [16..19] length, the block from 20
	private byte[] record(int sub, int param, byte[] block, int offset, int length) {
		// The length at 16 is the caller's value; only miscDownloadLicenseKeyRecord passes
		// block.length itself.
		byte[] rc = ei(0x08, sub, 20 + block.length);
		rc[8] = (byte) param;
		Tool.setValue(rc, offset, 12, 4);
		Tool.setValue(rc, length, 16, 4);
		Tool.setValue(rc, block, 20, block.length);
		return rc;
	}

	// u32 values at 12 and 16
	private byte[] miscWords(int sub, int param, int v12, int v16) {
		// A 20-byte block: the parameter byte at 8 from misc, then the two words.
		byte[] rc = misc(sub, param, 20);
		Tool.setValue(rc, v12, 12, 4);
		Tool.setValue(rc, v16, 16, 4);
		return rc;
	}

	public byte[] miscResetCtlrOrEngageFirmware(int op) {
		return misc(0x01, op, 12);
	}

	public byte[] miscGetControllerRawData(int len) {
		// The requested length goes at 12, and 16..19 stays 0.
		return miscWords(0x02, 0, len, 0);
	}

	public byte[] miscInitUploadCfgData() {
		return ei(0x08, 0x03, 8);
	}

	public byte[] miscMuteBeeper() {
		return ei(0x08, 0x04, 8);
	}

	public byte[] miscFlushCache(int op) {
		return misc(0x05, op, 12);
	}

	public byte[] miscRestoreFactoryDefault(int mode) {
		return misc(0x06, mode, 12);
	}

	public byte[] miscDownloadFirmwareFirstRecord(int bootLength, int firmwareLength, int biosLength) {
		// Three 4-byte lengths at 12, 16 and 20; bytes 8..11 stay zero.
		byte[] rc = ei(0x08, 0x07, 24);
		Tool.setValue(rc, bootLength, 12, 4);
		Tool.setValue(rc, firmwareLength, 16, 4);
		Tool.setValue(rc, biosLength, 20, 4);
		return rc;
	}

	public byte[] miscDownloadFirmwareSubsequentRecord(byte[] block, int offset, int length) {
		// Firmware records use sub 0x08 with parameter 0; the caller gives the offset and length.
		return record(0x08, 0, block, offset, length);
	}

	public byte[] miscInitDownloadCfgData(int length) {
		// The total length goes at 12; the parameter byte and 16..19 stay 0.
		return miscWords(0x09, 0, length, 0);
	}

	public byte[] miscDownloadCfgDataRecord(byte[] block, int offset, int length) {
		return record(0x0A, 0, block, offset, length);
	}

	public byte[] miscSaveRestoreCfgData(int op, boolean restorePassword, int modifier) {
		// Byte 9 is 1 when restorePassword is true, and byte 10 holds the modifier.
		byte[] rc = misc(0x0B, op, 12);
		rc[9] = (byte) (restorePassword ? 1 : 0);
		rc[10] = (byte) modifier;
		return rc;
	}

	public byte[] miscCheckOrSetPassword(int op, String password) {
		byte[] b = password.getBytes();
		// Unlike misc's single byte, op here is 4 bytes at 8, the password byte count goes at
		// 12..13, and the password bytes start at 16.
		byte[] rc = withBlock(0x08, 0x0C, 16, b);
		Tool.setValue(rc, op, 8, 4);
		Tool.setValue(rc, b.length, 12, 2);
		return rc;
	}

	public byte[] getDateTime() {
		// The read uses sub 0x21 with no data; setDateTime uses sub 0x0D with the caller's block
		// from 8.
		return ei(0x08, 0x21, 8);
	}

	public byte[] setDateTime(byte[] block) {
		return withBlock(0x08, 0x0D, 8, block);
	}

	public byte[] setRs232Baudrate(int port, int baudrateIndex) {
		// The port goes at 8 and the baud-rate index at 9; setRs232Termination uses the same pair
		// of bytes.
		byte[] rc = misc(0x0E, port, 12);
		rc[9] = (byte) baudrateIndex;
		return rc;
	}

	public byte[] setRs232Termination(int port, int enable) {
		byte[] rc = misc(0x0F, port, 12);
		rc[9] = (byte) enable;
		return rc;
	}

	public byte[] miscGetService(int op) {
		return misc(0x10, op, 12);
	}

	public byte[] miscGetUploadCfgDataRecord(int maxRecordLength, int offset) {
		// The argument order is swapped in the block: offset at 12, maximum record length at 16.
		return miscWords(0x13, 0, offset, maxRecordLength);
	}

	public byte[] miscSaveRestoreCfgDataPollStatus() {
		return ei(0x08, 0x82, 8);
	}

	// request: [8] object type, [12..15] offset, [16..19] max
	public byte[] miscUploadSimpleCoreDumpData(int objTypeCode, int maxRecordLength, int offset) {
		// The object type code rides in miscWords' parameter byte at 8, with the offset at 12 and
		// the maximum at 16.
		return miscWords(0x8E, objTypeCode, offset, maxRecordLength);
	}

	// license (sub 0x84, [8] operation)

	public byte[] miscGetLicenseKeyInfo(int licenseNumber) {
		byte[] rc = misc(0x84, 0x21, 16);
		// Operation 0x21 goes at 8, and the 2-byte license number at 12.
		Tool.setValue(rc, licenseNumber, 12, 2);
		return rc;
	}

	public byte[] miscDownloadLicenseKey(int totalLength) {
		return miscWords(0x84, 0x02, totalLength, 0);
	}

	public byte[] miscDownloadLicenseKeyRecord(byte[] block, int offset) {
		// The length field is block.length, so each record is described by its own size.
		return record(0x84, 0x11, block, offset, block.length);
	}

	public byte[] miscActivateLicenseKey() {
		// Activate, trial activate and trial remove differ only in the operation byte: 0x12, 0x22,
		// 0x23.
		return misc(0x84, 0x12, 12);
	}

	public byte[] miscActivateTrialKey() {
		return misc(0x84, 0x22, 12);
	}

	public byte[] miscRemoveTrialKey() {
		return misc(0x84, 0x23, 12);
	}

	// SN / MC / FRU-ID (sub 0x87, [8] operation, [9] record type bits 1 SN, 2 MC, 4 FRU)

	public byte[] miscGetSnOrMcOrFruId(int recordType, int op) {
		byte[] rc = misc(0x87, op, 12);
		rc[9] = (byte) recordType;
		return rc;
	}

	// [12..15] offset, [16..19] max, as for the config upload
	public byte[] miscUploadSnOrMcOrFruId(int recordType, int op, int maxRecordLength, int offset) {
		// The operation goes at 8 through miscWords, then the record type bits at 9.
		byte[] rc = miscWords(0x87, op, offset, maxRecordLength);
		rc[9] = (byte) recordType;
		return rc;
	}

	// download start: 16 bytes, [12..15] total length (the record form is longer)
	public byte[] miscDownloadSnOrMcOrFruId(int totalDataLength, int recordType) {
		// Operation 4 is shared with the record form; this start form is 16 bytes, while the
		// record form is 20 plus its data.
		byte[] rc = misc(0x87, 4, 16);
		rc[9] = (byte) recordType;
		Tool.setValue(rc, totalDataLength, 12, 4);
		return rc;
	}

	// download record: data = SN u32, MC {u8 len, bytes}, FRU {u32 len, bytes}, by type bit
	public byte[] miscDownloadSnOrMcOrFruId(int recordType, int recordOffset, int recordLength, int controllerSn,
			byte[] mc, byte[] fruId) {
		// mc is read only when bit 2 is set and fruId only when bit 4 is set, so an unused one may
		// be null.
		int mcLen = (recordType & 2) != 0 ? 1 + mc.length : 0;
		// The size sums the selected parts, e.g. type 7 with a 3-byte MC and a 10-byte FRU gives 4
		// + 4 + 14 = 22.
		byte[] data = new byte[((recordType & 1) != 0 ? 4 : 0) + mcLen + ((recordType & 4) != 0 ? 4 + fruId.length : 0)];
		// off marks where the next part starts, so the parts follow in the order SN, MC, FRU with
		// no gaps.
		int off = 0;
		if ((recordType & 1) != 0) {
			Tool.setValue(data, controllerSn, 0, 4);
			off = 4;
		}
		if (mcLen > 0) {
			// The cast keeps only the low 8 bits of the MC length.
			data[off] = (byte) mc.length;
			Tool.setValue(data, mc, off + 1, mc.length);
			off += mcLen;
		}
		if ((recordType & 4) != 0) {
			Tool.setValue(data, fruId.length, off, 4);
			Tool.setValue(data, fruId, off + 4, fruId.length);
		}
		// recordOffset and recordLength are written as given, not derived from data.
		byte[] rc = record(0x87, 4, data, recordOffset, recordLength);
		rc[9] = (byte) recordType;
		return rc;
	}

	// ---- scheduled tasks (sub 0x14, [8] operation: 0 list, 1 set, 2 value list, 3 delete)

	public byte[] getScheduledTask(int op, byte[] block) {
		// The block starts at 12, so the operation byte written at 8 afterwards does not overlap
		// it.
		byte[] rc = withBlock(0x08, 0x14, 12, block);
		rc[8] = (byte) op;
		return rc;
	}

	public byte[] setScheduledTask(int seq, int id, boolean onInit, long startDate, int period, byte[] payload) {
		// The payload starts at 36, after seq, id, the on-init byte, the 8-byte start date at 24
		// and the period at 32.
		byte[] rc = withBlock(0x08, 0x14, 36, payload);
		rc[8] = 1;
		Tool.setValue(rc, seq, 12, 4);
		Tool.setValue(rc, id, 16, 4);
		rc[20] = (byte) (onInit ? 1 : 0);
		Tool.setValue(rc, startDate, 24, 8);
		Tool.setValue(rc, period, 32, 4);
		return rc;
	}

	public byte[] setPowerSavingTask(int seq, int id, byte[] payload) {
		// Operation 1 as in setScheduledTask, plus byte 9 set to 1; the payload starts at 20.
		byte[] rc = withBlock(0x08, 0x14, 20, payload);
		rc[8] = 1;
		rc[9] = 1;
		Tool.setValue(rc, seq, 12, 4);
		Tool.setValue(rc, id, 16, 4);
		return rc;
	}

	// task payload (not a command): [0] priority, [1] id type, [2] concurrent, [3] n, n x u32 from 4
	public byte[] setMediaScanSchedule(int priority, int idType, boolean concurrent, int[] argv) {
		// The argument count is stored in one byte at 3, e.g. 2 arguments give a 12-byte payload.
		byte[] rc = new byte[4 + 4 * argv.length];
		rc[0] = (byte) priority;
		rc[1] = (byte) idType;
		rc[2] = (byte) (concurrent ? 1 : 0);
		rc[3] = (byte) argv.length;
		for (int i = 0; i < argv.length; i++)
			Tool.setValue(rc, argv[i], 4 + 4 * i, 4);
		return rc;
	}

	// task payload laid out as the power-save block read back at TPDO: [5] state (mode), [6] time
	// index, [7] module (id type), u32 arguments (LD id) from 8
	public byte[] setPowerSaving(int modeIndex, int time, int idType, int[] argv) {
		// Bytes 0..4 stay zero, e.g. one LD id gives a 12-byte payload with the id at 8.
		byte[] rc = new byte[8 + 4 * argv.length];
		rc[5] = (byte) modeIndex;
		rc[6] = (byte) time;
		rc[7] = (byte) idType;
		for (int i = 0; i < argv.length; i++)
			Tool.setValue(rc, argv[i], 8 + 4 * i, 4);
		return rc;
	}
}
