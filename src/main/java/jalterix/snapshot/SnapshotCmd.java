/*
 * Builds binary request packets for a snapshot service, sends each through the agent's
 * ndPassThrough call, and decodes the reply at fixed offsets. Each command method starts with
 * initCmd, which clears the shared in_bs buffer and writes an 8-byte header: the head code, the
 * protocol major and minor bytes, and the command code. The method then appends its arguments
 * through IPB, sends the bytes and checks the reply status at offset 8 with checkStatus. Lock and
 * unlock also check a second status at offset 10. The ByBAS helpers first call getVols to map a
 * logical-drive id and partition tag to a physical disk number, then lock or unlock that disk by
 * its device path.
 */
package jalterix.snapshot;

import jalterix.Agent;
import jalterix.AgentException;
import jalterix.data.SnapPart;
import jalterix.data.SnapVol;
import jalterix.data.SnapVss;
import jalterix.dataService.BAS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tool.LittleEndianDataOutputStream;

public class SnapshotCmd {
	/**
	 * First four bytes of every request header.
	 */
	public static int HEAD_CODE = 0xfdfa0000;
	static final int HEAD_LEN = 4;
	/**
	 * Protocol version sent in every header; the server's own version is read separately by login.
	 */
	public static byte PRO_MAJ = 0;
	public static byte PRO_MIN = 0;
	/**
	 * Stay -1 until login succeeds.
	 */
	public int server_ver_maj = -1, server_ver_min = -1;
	public String server_os;
	/**
	 * All commands share this buffer and initCmd clears it, so each request is built and sent
	 * before the next begins.
	 */
	ByteArrayOutputStream in_bs = new ByteArrayOutputStream();
	LittleEndianDataOutputStream IPB = new LittleEndianDataOutputStream(in_bs);
	Agent agent;


	public SnapshotCmd(Agent agent) {
		this.agent = agent;
	}


	/**
	 * Header layout is 4-byte code, major byte, minor byte, 2-byte command: 8 bytes, so arguments
	 * always start at offset 8.
	 */
	public void initCmd(short cmd) throws IOException {
		in_bs.reset();
		IPB.writeInt(HEAD_CODE);
		IPB.writeByte((byte) PRO_MAJ);
		IPB.writeByte((byte) PRO_MIN);
		IPB.writeShort(cmd);
	}


	/**
	 * The reply echoes the operation at offset 6 and carries status at offset 8; any non-zero
	 * status becomes a SnapshotException holding both.
	 */
	public void checkStatus(byte b[]) throws SnapshotException {
		int op = tool.Tool.getInt(b, 6, 2);
		int sts = tool.Tool.getInt(b, 8, 2);
		if (sts != 0) {
			throw new SnapshotException(op, sts);
		}
	}


	/**
	 * Same as checkStatus but reads the status at offset 10 and throws DBFlushException; lockVol
	 * and unlockVol call it only after checkStatus passes.
	 */
	public void checkAddStatus(byte b[]) throws DBFlushException {
		int op = tool.Tool.getInt(b, 6, 2);
		int sts = tool.Tool.getInt(b, 10, 2);
		if (sts != 0) {
			throw new DBFlushException(op, sts);
		}
	}


	public void login(String user, String pwd) throws AgentException, SnapshotException, IOException {
		initCmd(SnapshotCode.CMD_LOGIN);
		// Four shorts follow the header: user length, 12, password length, and 12 plus user
		// length, so the password is placed right after the user name. The lengths are character
		// counts, which equal the written byte counts only when each character encodes to one
		// byte.
		IPB.writeShort(user.length());
		IPB.writeShort(12);
		IPB.writeShort(pwd.length());
		IPB.writeShort(user.length() + 12);
		IPB.write(user.getBytes());
		IPB.write(pwd.getBytes());
		in_bs.flush();
		byte out[] = new byte[512];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, out.length,
		    0);
		checkStatus(out);
		// Reply carries the server version at 12 and 14, the OS name length at 16 and the name
		// from 20.
		server_ver_maj = tool.Tool.getInt(out, 12, 2);
		server_ver_min = tool.Tool.getInt(out, 14, 2);
		int len = tool.Tool.getInt(out, 16, 2);
		// The name must fit in the 512-byte reply after offset 20, so at most 492 bytes.
		if (len < 0 || len > out.length - 20) {
			throw new IOException("Invalid server OS length: " + len);
		}
		server_os = new String(tool.Tool.getByte(out, 20, len));
	}


	public ArrayList getVols() throws AgentException, SnapshotException, IOException {
		ArrayList rc = new ArrayList();
		initCmd(SnapshotCode.CMD_GETALLVOLS);
		in_bs.flush();
		byte out[] = new byte[10 * 1024];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 1024, 0);
		checkStatus(out);
		// Volume records are 32 bytes each, starting at offset 16.
		int count = tool.Tool.getInt(out, 12, 2);
		// The loop stops at the reported count or when the next record would pass the buffer end;
		// with 10240 bytes the last index that fits is 318, so at most 319 records.
		for (int i = 0; i < count && 16 + 32 * i <= out.length - 32; i++) {
			rc.add(new SnapVol(tool.Tool.getByte(out, 16 + 32 * i, 32), agent));
		}
		return rc;
	}


	public ArrayList getParts(SnapVol vol) throws AgentException, SnapshotException, IOException {
		ArrayList rc = new ArrayList();
		initCmd(SnapshotCode.CMD_GETPARTS);
		// Request identifies the volume by disk number, type, two padding fields and its 64-bit
		// id.
		IPB.writeInt(vol.getPhysicalDiskNum());
		IPB.write(vol.getVolType());
		IPB.writeShort(0);
		IPB.write(0);
		IPB.writeLong(vol.getUId());
		in_bs.flush();
		byte out[] = new byte[1024];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 1024, 0);
		checkStatus(out);
		int count = tool.Tool.getInt(out, 12, 2);
		// Partition records are 60 bytes from offset 16; in 1024 bytes, 16 + 60 * 15 = 916 is the
		// last start that fits, so at most 16 records.
		for (int i = 0; i < count && 16 + 60 * i <= out.length - 60; i++) {
			rc.add(new SnapPart(tool.Tool.getByte(out, 16 + 60 * i, 60), agent));
		}
		return rc;
	}


	public void rescanbus(int ability) throws AgentException, SnapshotException, IOException {
		initCmd(SnapshotCode.CMD_RESCANBUS);
		// One ability byte padded with three zeros to a 4-byte field.
		IPB.writeByte(ability);
		IPB.writeByte(0);
		IPB.writeByte(0);
		IPB.writeByte(0);
		in_bs.flush();
		byte out[] = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}


	public void addDBSet(List dbs) throws AgentException, SnapshotException, IOException {
		initCmd(SnapshotCode.CMD_ADDDBSET);
		// A 2-byte count precedes the serialized settings; an empty list sends count 0 and no
		// records.
		IPB.writeShort(dbs.size());
		for (Iterator i = dbs.iterator(); i.hasNext();) {
			DBSetting db = (DBSetting) i.next();
			IPB.write(db.toByte());
		}
		in_bs.flush();
		byte b[] = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), b, 12, 0);
		checkStatus(b);
	}


	public void addDBSet(DBSetting db) throws AgentException, SnapshotException, IOException {
		initCmd(SnapshotCode.CMD_ADDDBSET);
		// Single-setting form of the list overload, with the count fixed at 1.
		IPB.writeShort(1);
		IPB.write(db.toByte());
		in_bs.flush();
		byte b[] = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), b, 12, 0);
		checkStatus(b);
	}


	public void removeDBSet(List dbs) throws AgentException, SnapshotException, IOException {
		initCmd(SnapshotCode.CMD_REMOVEDBSET);
		IPB.writeShort(dbs.size());
		for (Iterator i = dbs.iterator(); i.hasNext();) {
			DBSetting db = (DBSetting) i.next();
			IPB.write(db.toByte());
		}
		in_bs.flush();
		byte b[] = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), b, 12, 0);
		checkStatus(b);
	}


	public void removeDBSet(DBSetting db) throws AgentException, SnapshotException, IOException {
		initCmd(SnapshotCode.CMD_REMOVEDBSET);
		IPB.writeShort(1);
		IPB.write(db.toByte());
		in_bs.flush();
		byte b[] = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), b, 12, 0);
		checkStatus(b);
	}


	public ArrayList getAllDBSet() throws AgentException, SnapshotException, IOException {
		// tol is the server's total and count is how many have been received so far.
		int tol = 0;
		int count = 0;
		ArrayList rc = new ArrayList();
		do {
			initCmd(SnapshotCode.CMD_GETDBSET);
			// count is sent as the start index, so each round asks for the next page.
			IPB.writeShort(count);
			IPB.writeShort(0);
			in_bs.flush();
			byte b[] = new byte[1024];
			agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), b, 1024,
			    0);
			checkStatus(b);
			// Reply holds the total at 12, this page's record count at 14 and records from 16.
			// Example: total 25 and pages of 10, 10 and 5 take three rounds, asking from 0, 10 and
			// 20.
			tol = tool.Tool.getInt(b, 12, 2);
			int r_count = tool.Tool.getInt(b, 14, 2);
			count += r_count;
			if (r_count > 0) {
				rc.addAll(DBSetting.read2Objs(b, 16));
			}
		} while (tol > count);
		return rc;
	}


	public char assignDrv(char drvLetter, String volName) throws AgentException, SnapshotException, IOException {
		// Volume names are sent zero-padded in a fixed 50-byte field; a name longer than 50 bytes
		// makes arraycopy throw IndexOutOfBoundsException.
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		initCmd(SnapshotCode.CMD_ASSIGNDRV);
		IPB.write(volbyte);
		// A zero letter sends flag 0x01, any other letter sends 0x00 together with the letter.
		if (drvLetter == 0) {
			IPB.writeByte(0x01);
		} else {
			IPB.writeByte(0x00);
		}
		// writeByte keeps only the low 8 bits of the char.
		IPB.writeByte(drvLetter);
		in_bs.flush();
		byte out[] = new byte[16];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 16, 0);
		checkStatus(out);
		// The letter in effect is returned from byte 12 of the reply.
		return (char) tool.Tool.getInt(out, 12, 1);
	}


	public void removePath(String volName, String path) throws AgentException, SnapshotException, IOException {
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		initCmd(SnapshotCode.CMD_REMOVEPATH);
		IPB.write(volbyte);
		// A null path is sent as length 0 with no bytes.
		if (path == null) {
			IPB.writeShort(0);
		} else {
			byte[] dd = path.getBytes();
			IPB.writeShort(dd.length);
			IPB.write(dd);
		}

		in_bs.flush();
		byte out[] = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}


	public void dismount(String volName, int handle) throws AgentException, SnapshotException, IOException {
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		initCmd(SnapshotCode.CMD_DISMOUNT);
		IPB.write(volbyte);
		IPB.writeInt(handle);
		in_bs.flush();
		byte out[] = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}


	public void checkCluster(int diskNo) throws AgentException, SnapshotException, IOException {
		initCmd(SnapshotCode.CMD_CHKCLUSTER);
		IPB.writeInt(diskNo);
		in_bs.flush();
		byte out[] = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}


	public void triggerDbg(int diskNo) throws AgentException, SnapshotException, IOException {
		initCmd(SnapshotCode.CMD_TRIGDBG);
		IPB.writeInt(diskNo);
		in_bs.flush();
		byte out[] = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}


	/**
	 * Locks the volume and returns the lock handles, or null when the
	 * server answers with status 0xffff.
	 */
	public byte[] lockVol(String volName, int ldid, int partTag, int flushflag) throws AgentException, DBFlushException, SnapshotException, IOException {
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		initCmd(SnapshotCode.CMD_LOCKVOL);
		IPB.write(volbyte);
		IPB.writeInt(flushflag);
		IPB.writeInt(ldid);
		IPB.writeInt(partTag);
		in_bs.flush();
		byte b[] = new byte[96];
		tool.Tool.printHexBytes(in_bs.toByteArray(), " lockVol ");
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), b, 96, 0);
		try {
			checkStatus(b);
		} catch (SnapshotException e) {
			// Status -1 or a low 16-bit value of 0xffff is reported as a null result instead of an
			// exception; other statuses are rethrown.
			if (e.status == -1 || (e.status & 0xffff) == 0xffff) {
				return null;
			} else {
				throw e;
			}
		}
		checkAddStatus(b);
		tool.Tool.printHexBytes(b, "lockvol out:");
		// Handle count at 12, then 4 bytes per handle from 16; a 96-byte reply holds at most (96 -
		// 16) / 4 = 20 handles.
		int hc = tool.Tool.getInt(b, 12, 4);
		if (hc < 0 || hc > (b.length - 16) / 4) {
			throw new IOException("Invalid lock handle count: " + hc);
		}
		byte rc[] = tool.Tool.getByte(b, 16, hc * 4);
		return rc;

	}


	public void unlockVol(String volName, int ldid, int partTag, byte handles[]) throws AgentException, DBFlushException, SnapshotException, IOException {
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		initCmd(SnapshotCode.CMD_UNLOCKVOL);
		IPB.write(volbyte);
		IPB.writeShort(0);
		// handles is the byte array lockVol returned; its length is read here, so a null result
		// from lockVol cannot be passed.
		IPB.writeInt(handles.length / 4);
		IPB.write(handles);
		IPB.writeInt(ldid);
		IPB.writeInt(partTag);
		in_bs.flush();
		tool.Tool.printDebugMsg("unlockvol in: " + in_bs.toByteArray());
		tool.Tool.printHexBytes(in_bs.toByteArray(), "unlockvol in:");
		byte b[] = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), b, 12, 0);
		tool.Tool.printHexBytes(b, "unlockvol out:");
		checkStatus(b);
		checkAddStatus(b);
	}

	/**
	 * check if the target map is on host
	 * @param BATUid
	 * @return
	 * @throws AgentException
	 * @throws SnapshotException
	 * @throws IOException
	 */
	public boolean isBATMapOnHost(long BATUid) throws AgentException, SnapshotException, IOException {
		// Id 0 means no map, so no volume query is made.
		if (BATUid == 0)
			return false;
		// Each call asks the server for the volume list anew.
		for (Iterator i = this.getVols().iterator(); i.hasNext();) {
			SnapVol disk = (SnapVol) i.next();
			if (disk.getUId() == BATUid) {
				return true;
			}
		}
		return false;
	}


	public byte[] lockHostLunByBAS(BAS bas, int flushflag) throws AgentException, DBFlushException, SnapshotException, IOException {
		SnapVol disk_bas = null; 
		// Picks the first volume whose logical-drive id and partition tag both match the BAS.
		for (Iterator i = this.getVols().iterator(); i.hasNext();) {
			SnapVol disk = (SnapVol) i.next();
			tool.Tool.printDebugMsg("bas ldlvId "+ bas.getLdLvId() +",part "+bas.getPartitionTag());
			if (disk.getLdLvId() == bas.getLdLvId() && disk.getPartTag() == bas.getPartitionTag()) {
				disk_bas = disk;
				break;
			}
		}
		if (disk_bas == null) {
			throw new IOException("Can't find BAS disk on host");
		}
		// Builds a Windows device path; disk number 3 gives \\.\PhysicalDrive3.
		String bas_disk_name = "\\\\.\\PhysicalDrive" + disk_bas.getPhysicalDiskNum();
		return lockVol(bas_disk_name, bas.getLdLvId(), bas.getPartitionTag(), flushflag);
	}

	public byte[] lockHostLunByBAS(long basId ,int ldlvId ,int ldTag, int flushflag) throws AgentException, DBFlushException, SnapshotException, IOException {
		SnapVol disk_bas = null; 

		System.err.println("lock disk0:"+ldlvId+","+ldTag);

		// Id 0 is rejected before any volume query.
		if(ldlvId ==0){
			throw new IOException("Can't find BAS disk on host");

		}
		for (Iterator i = this.getVols().iterator(); i.hasNext();) {
			SnapVol disk = (SnapVol) i.next();
			System.err.println("lock disk:"+disk.getLdLvId()+","+disk.getPartTag());
			if (disk.getLdLvId() == ldlvId && disk.getPartTag() == ldTag) {
				disk_bas = disk;
				break;
			}
		}
		
		
		
		if (disk_bas == null) {
			throw new IOException("Can't find BAS disk on host");
		}
		String bas_disk_name = "\\\\.\\PhysicalDrive" + disk_bas.getPhysicalDiskNum();
		return lockVol(bas_disk_name, ldlvId, ldTag, flushflag);
	}
	/**
	 * Skips the volume lookup and locks the given disk number directly.
	 */
	public byte[] lockHostLunByDisk(int ldId, int partTag,int diskNo, int flushflag) throws AgentException, DBFlushException, SnapshotException, IOException {
		SnapVol disk_bas = null; 
		String bas_disk_name = "\\\\.\\PhysicalDrive" + diskNo;
		return lockVol(bas_disk_name, ldId, partTag, flushflag);
	}
	
	/**
	 * Mirror of lockHostLunByBAS, releasing the handles it returned.
	 */
	public void unLockHostLunByBAS(BAS bas, byte[] handles)  throws AgentException, DBFlushException, SnapshotException, IOException {
		SnapVol disk_bas = null; 
		for (Iterator i = this.getVols().iterator(); i.hasNext();) {
			SnapVol disk = (SnapVol) i.next();
			if (disk.getLdLvId() == bas.getLdLvId() && disk.getPartTag() == bas.getPartitionTag()) {
				disk_bas = disk;
				break;
			}
		}
		if (disk_bas == null) {
			throw new IOException("Can't find BAS disk on host");
		}
		String bas_disk_name = "\\\\.\\PhysicalDrive" + disk_bas.getPhysicalDiskNum();
		unlockVol(bas_disk_name,bas.getLdLvId(), bas.getPartitionTag(), handles);
	}
	
	public void unLockHostLunByBAS(long bas_id, int ldlvId, int ld_tag , byte[] handles)  throws AgentException, DBFlushException, SnapshotException, IOException {
		SnapVol disk_bas = null; 
		// As in the locking overload, id 0 is rejected before querying volumes.
		if(ldlvId ==0){
			throw new IOException("Can't find BAS disk on host");
		}
		for (Iterator i = this.getVols().iterator(); i.hasNext();) {
			SnapVol disk = (SnapVol) i.next();
			if (disk.getLdLvId() ==ldlvId  && disk.getPartTag() == ld_tag) {
				disk_bas = disk;
				break;
			}
		}
		if (disk_bas == null) {
			throw new IOException("Can't find BAS disk on host");
		}
		String bas_disk_name = "\\\\.\\PhysicalDrive" + disk_bas.getPhysicalDiskNum();
		unlockVol(bas_disk_name,ldlvId, ld_tag, handles);
	}
	/**
	 * Unlocks by disk number directly, without a volume lookup.
	 */
	public void unLockHostLunByDisk(int ldlvId, int ld_tag , int diskNo, byte[] handles)  throws AgentException, DBFlushException, SnapshotException, IOException {
		String bas_disk_name = "\\\\.\\PhysicalDrive" + diskNo;
		unlockVol(bas_disk_name,ldlvId, ld_tag, handles);
	}

	/*
	 * VSS commands
	 */
	public SnapVss vssCreateSnap(String volName, String exposeName) throws AgentException, SnapshotException, IOException {
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		initCmd(SnapshotCode.CMD_VSSCREATESNAP);
		IPB.write(volbyte);
		// A null or empty expose name is sent as length 0.
		if (exposeName != null && exposeName.length() > 0) {
			byte[] data = exposeName.getBytes();
			IPB.writeShort(data.length);
			IPB.write(data);
		} else {
			IPB.writeShort(0);
		}
		in_bs.flush();
		byte out[] = new byte[124];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 124, 0);
		checkStatus(out);
		// The reply record starts at 12 with a 56-byte fixed part; its variable length sits at
		// offset 48 within the record, so at 60 in the reply.
		int len = tool.Tool.getInt(out, 60, 2);
		// The variable part must fit the 124-byte reply: at most 124 - 12 - 56 = 56 bytes.
		if (len < 0 || len > out.length - 12 - 56) {
			throw new IOException("Invalid snapshot length: " + len);
		}
		return new SnapVss(tool.Tool.getByte(out, 12, 56 + len), agent);
	}


	public void vssDelSnap(SnapVss vsssnap) throws AgentException, SnapshotException, IOException {
		initCmd(SnapshotCode.CMD_VSSDELSNAP);
		IPB.write(vsssnap.getSnapshotID());
		in_bs.flush();
		byte out[] = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}


	public void vssDelAllSnap(String volName) throws AgentException, SnapshotException, IOException {
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		initCmd(SnapshotCode.CMD_VSSDELALLSNAP);
		IPB.write(volbyte);
		in_bs.flush();
		byte out[] = new byte[12];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 12, 0);
		checkStatus(out);
	}


	public ArrayList vssGetAllSnap(String volName) throws AgentException,
	    SnapshotException, IOException {
		ArrayList rc = new ArrayList();
		byte[] volbyte = new byte[50];
		byte[] volbyteName = volName.getBytes();
		System.arraycopy(volbyteName, 0, volbyte, 0, volbyteName.length);
		initCmd(SnapshotCode.CMD_VSSGETALLSNAP);
		IPB.write(volbyte);
		in_bs.flush();
		byte out[] = new byte[2048];
		agent.ndPassThrough(in_bs.toByteArray(), in_bs.size(), out, 2048, 0);
		checkStatus(out);
		// Snapshot records vary in size, so offset advances by 56 plus each record's length.
		// Example: a first record with length 10 takes 66 bytes and the next starts at 82.
		int count = tool.Tool.getInt(out, 12, 4);
		int offset = 16;
		for (int i = 0; i < count && offset <= out.length - 56; i++) {
			int len = tool.Tool.getInt(out, offset + 48, 2);
			// Rejects a record whose variable part would run past the 2048-byte reply.
			if (len < 0 || len > out.length - offset - 56) {
				throw new IOException("Invalid snapshot length: " + len);
			}
			SnapVss snap = new SnapVss(tool.Tool.getByte(out, offset,
			    56 + len), agent);
			rc.add(snap);
			offset += 56 + len;
		}
		return rc;
	}

}
