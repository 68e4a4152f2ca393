package jalterix.data;

import jalterix.Device;

/**
 * One iSCSI host attribute set (dataIndex 410): the attribute reply from its byte 28, a list of
 * {u8 code, u8 0, u16 length, value} entries. The set's id is the number in its code 1 attribute.
 */
public class IscsiIQN extends EIObject {

	int attributeCount;

	public IscsiIQN(byte[] source, Device device, int attributeCount) {
		// No def file; the override below keeps initKeys from loading one.
		super(source, 410, null, device);
		this.attributeCount = attributeCount;
	}

	// no def file: the record is a list of attributes
	protected void initKeys() {
	}

	public int getId() {
		// Each entry is a 4-byte head plus its length: code 3 of length 4 at 0 puts the next entry
		// at 8. Without code 1 the id is 0.
		for (int i = 0, off = 0; i < attributeCount; i++, off += 4 + getIntValue(off + 2, 2))
			if (getIntValue(off, 1) == 1)
				return getIntValue(off + 4, getIntValue(off + 2, 2));
		return 0;
	}
}
