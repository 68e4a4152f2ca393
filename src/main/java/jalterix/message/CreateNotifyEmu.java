package jalterix.message;

import tool.Tool;

/**
 * Builds data-update notifications (op 114) locally, laid out like the ones the agent sends:
 * uid at 40, update type at 44, type fields from 46, command code at 56. -1 means "all": it
 * becomes 0xFF in a one-byte field and 0 as command code.
 */
public class CreateNotifyEmu {

	/**
	 * Stays 0 until setUid. Every notification built afterwards carries it at 40.
	 */
	int uid;

	public void setUid(int uid) {
		this.uid = uid;
	}

	private byte[] notify(int type, int cmdCode) {
		byte[] rc = new byte[64];
		rc[0] = (byte) 0xFA;
		rc[1] = (byte) 0xAE;
		Tool.setValue(rc, 40, 2, 2);
		Tool.setValue(rc, 114, 4, 2);
		// By the layout in Message this is the body length: 40 header + 20 body + 4 trailer = 64
		// bytes.
		Tool.setValue(rc, 20, 20, 4);
		Tool.setValue(rc, uid, 40, 4);
		rc[44] = (byte) type;
		// Any negative code, not just -1, becomes 0.
		Tool.setValue(rc, cmdCode < 0 ? 0 : cmdCode, 56, 2);
		return rc;
	}

	public byte[] pageNotifyEmu(int page, int subpage, int cmdCode) {
		byte[] rc = notify(0, cmdCode);
		rc[46] = (byte) page;
		rc[47] = (byte) subpage;
		return rc;
	}

	public byte[] channelNotifyEmu(int chl, int chlType, int cmdCode) {
		byte[] rc = notify(1, cmdCode);
		// The byte cast turns -1 into 0xFF.
		rc[46] = (byte) chl;
		rc[47] = (byte) chlType;
		return rc;
	}

	// kind 1 = logical drive, 2 = logical volume
	public byte[] ldNotifyEmu(int id, int kind, int cmdCode) {
		byte[] rc = notify(2, cmdCode);
		Tool.setValue(rc, id, 46, 4);
		rc[50] = (byte) kind;
		return rc;
	}

	public byte[] mappingNotifyEmu(int chl, int id, int lun, int format) {
		byte[] rc = notify(4, 0);
		rc[46] = (byte) chl;
		rc[47] = (byte) id;
		rc[48] = (byte) lun;
		rc[49] = (byte) format;
		return rc;
	}

	public byte[] driveNotifyEmu(int chl, int id, int code) {
		byte[] rc = notify(5, 0);
		rc[46] = (byte) chl;
		rc[47] = (byte) id;
		rc[48] = (byte) code;
		return rc;
	}

	public byte[] ctlrDownNotifyEmu(int cmdCode) {
		return notify(6, cmdCode);
	}

	public byte[] redundantNotifyEmu(int evtType, int cmdCode) {
		byte[] rc = notify(9, cmdCode);
		rc[46] = (byte) evtType;
		return rc;
	}

	public byte[] dataServiceNotifyEmu(int opKind, int objType, long objId,
			int cmdCode) {
		byte[] rc = notify(10, cmdCode);
		rc[46] = (byte) opKind;
		rc[47] = (byte) objType;
		// Unlike mediaExtentNotifyEmu, this goes through setValue, not setValueInBig.
		Tool.setValue(rc, objId, 48, 8);
		return rc;
	}

	// the id goes in big-endian, as the handler reads it
	public byte[] mediaExtentNotifyEmu(int cmd, int op, long id, int cmdCode) {
		byte[] rc = notify(14, cmdCode);
		rc[46] = (byte) cmd;
		rc[47] = (byte) op;
		// The high word goes at 48 and the low word at 52. For id 0x100000002 that is 00 00 00 01
		// then 00 00 00 02.
		Tool.setValueInBig(rc, (int) (id >> 32), 48, 4);
		Tool.setValueInBig(rc, (int) id, 52, 4);
		return rc;
	}
}
