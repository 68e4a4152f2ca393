package jalterix.message;

import tool.Tool;

/**
 * Builds general-target (enclosure) blocks, sent as the in-block of configuration page 1/1:
 * [0]=0, [1]=1, [2]=0, [3] op, [4..7] descriptor, [8] type, [9]/[10] data format revision,
 * [12..15] length or index, [16..19] offset or mask, [20..27] value, data from 28.
 * Ops 0x2B and 0x2D are the writes.
 */
public class CreateGeneralTargetCmd {

	/**
	 * Zero-filled, so [0], [2] and every field a caller leaves unset are 0. The array is 28 +
	 * dataLength bytes, with the data area from 28.
	 */
	private byte[] block(int op, int type, int descriptor, int dataLength) {
		byte[] rc = new byte[28 + dataLength];
		rc[1] = 0x01;
		rc[3] = (byte) op;
		Tool.setValue(rc, descriptor, 4, 4);
		rc[8] = (byte) type;
		return rc;
	}

	private byte[] block(int op, int type, int descriptor, int length, int offset) {
		// The data area is empty here. Length and offset go only into the [12..15] and [16..19]
		// header slots.
		byte[] rc = block(op, type, descriptor, 0);
		Tool.setValue(rc, length, 12, 4);
		Tool.setValue(rc, offset, 16, 4);
		return rc;
	}

	public byte[] getTargetConfiguration(int type) {
		return block(0x01, type, 0, 0);
	}

	// the class qualifier goes to the index slot
	public byte[] getLogicalUnitDescriptor(int type, int classQualifier) {
		return block(0x02, type, 0, classQualifier, 0);
	}

	public byte[] getDeviceDescriptor(int type, int unitDescriptor) {
		return block(0x03, type, unitDescriptor, 0);
	}

	public byte[] getLogicalUnitConfiguration(int type, int descriptor) {
		return block(0x04, type, descriptor, 0);
	}

	public byte[] getDeviceConfiguration(int type, int descriptor) {
		return block(0x05, type, descriptor, 0);
	}

	// the revision values come from SAFTEDevice fields of open numeric type
	public byte[] getDeviceStatus(int descriptor, Object fmtMaj, Object fmtMin) {
		byte[] rc = block(0x06, 0, descriptor, 0);
		// Throws ClassCastException if a value is not a Number. Only the low 8 bits are kept, e.g.
		// 258 becomes 2.
		rc[9] = (byte) ((Number) fmtMaj).intValue();
		rc[10] = (byte) ((Number) fmtMin).intValue();
		return rc;
	}

	public byte[] getGeneralUpdateSeqNum() {
		return block(0x07, 0, 0, 0);
	}

	public byte[] getDeviceConfigurationFruId(int type, int descriptor, int length, int offset) {
		return block(0x08, type, descriptor, length, offset);
	}

	// the FRU-ID type goes to the value slot
	public byte[] getDeviceConfigurationFruId_OEM(int type, int descriptor, int length, int fruIdType, int offset) {
		byte[] rc = block(0x09, type, descriptor, length, offset);
		Tool.setValue(rc, fruIdType, 20, 8);
		return rc;
	}

	public byte[] getDeviceConfigurationOEM(int type, int descriptor, int length, int offset) {
		return block(0x0A, type, descriptor, length, offset);
	}

	public byte[] setDeviceConfiguration(int type, int descriptor, int index, long value) {
		// 0xFFFFFFFF is the int -1, an all-ones mask, so the whole value is set.
		return setDeviceConfigurationModeValue(type, descriptor, index, 0xFFFFFFFF, value);
	}

	public byte[] setDeviceConfigurationModeValue(int type, int descriptor, int index, int mask, long value) {
		byte[] rc = block(0x2B, type, descriptor, index, mask);
		Tool.setValue(rc, value, 20, 8);
		return rc;
	}

	/*
	 * 0x2D writes: length > 0 is a chunk of that many bytes at offset; length 0 starts a write of
	 * total = offset bytes, or finishes it when offset is 0 too. [9] = 1 marks the OEM (plane id)
	 * area, 0 the FRU-ID area.
	 */
	public byte[] setDeviceConfigurationOEM(int type, int descriptor, int length, int offset, byte[] data) {
		// dataLength = length leaves room for the chunk. With length 0 the block is just the
		// 28-byte header and data is not read.
		byte[] rc = block(0x2D, type, descriptor, length);
		rc[9] = 1;
		Tool.setValue(rc, length, 12, 4);
		Tool.setValue(rc, offset, 16, 4);
		// data is the whole area; the chunk is its slice at offset
		if (length > 0)
			System.arraycopy(data, offset, rc, 28, length);
		return rc;
	}

	public byte[] setDeviceConfigurationFruId(int type, int descriptor, byte[] data) {
		// The whole area goes as one chunk at offset 0, and [9] stays 0 for the FRU-ID area. Empty
		// data gives length 0 and offset 0, which is the finish form.
		byte[] rc = block(0x2D, type, descriptor, data.length);
		Tool.setValue(rc, data.length, 12, 4);
		Tool.setValue(rc, data, 28, data.length);
		return rc;
	}

	// total length to start, 0 to finish
	public byte[] setDeviceConfigurationFruId(int type, int descriptor, int totalLength) {
		// Length 0 with the total in the offset slot. A total of 0 finishes the write.
		return block(0x2D, type, descriptor, 0, totalLength);
	}
}
