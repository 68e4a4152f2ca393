/*
 * Command codes that SnapshotCmd.initCmd writes into the last 2-byte field of each request header,
 * grouped as disk and volume commands, lock and cluster commands, VSS snapshot commands (0x50 to
 * 0x53) and database-set commands (from 0x100).
 */
package jalterix.snapshot;

public interface SnapshotCode {
	public static final short CMD_LOGIN = 1;
	public static final short CMD_GETALLVOLS = 2;
	public static final short CMD_GETPARTS = 3;
	public static final short CMD_SETPARTS = 4;
	public static final short CMD_FORMATPART = 5;
	public static final short CMD_RESCANBUS = 6;
	public static final short CMD_ASSIGNDRV = 7;
	public static final short CMD_REMOVEPATH = 8;
	public static final short CMD_DISMOUNT = 9;
	public static final short CMD_LOCKVOL = 0x10;
	public static final short CMD_UNLOCKVOL = 0x11;
	public static final short CMD_CHKCLUSTER = 0x12;
	public static final short CMD_TRIGDBG = 0x13;
	public static final short CMD_ADDDBSET = 0x100;
	public static final short CMD_REMOVEDBSET = 0x101;
	public static final short CMD_GETDBSET = 0x102;

	/* VSS commands */
	public static final short CMD_VSSCREATESNAP = 0x50;
	public static final short CMD_VSSDELSNAP = 0x51;
	public static final short CMD_VSSDELALLSNAP = 0x52;
	public static final short CMD_VSSGETALLSNAP = 0x53;
}
