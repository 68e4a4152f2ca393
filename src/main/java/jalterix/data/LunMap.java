package jalterix.data;

import jalterix.Device;

import tool.Tool;

/**
 * One 20-byte host LUN-map descriptor. The first one of an entry: [0] mode (bit 1 filter type,
 * bit 2 write mode, bit 3 another descriptor follows), [1] priority, [2..3] flag (low byte the actual
 * host LUN, bit 15 a data-service volume), [4..7] LD/LV id, or [4..11] the snapshot volume uid of a
 * data-service volume, [8] partition index, [12..19] host id template. A continuation descriptor has
 * an id mask at [12..19], or eight name bytes when its mode bit 0 is set.
 */
public class LunMap {

	public byte[] source;

	public LunMap(byte[] source, Device device) {
		this.source = source;
	}

	public int getMode() {
		return Tool.getInt(source, 0, 1);
	}

	public boolean hasMoreDescriptor() {
		// Bit 3; when set, the next descriptor continues this entry.
		return (getMode() & 0x08) != 0;
	}

	public int getPriority() {
		return Tool.getInt(source, 1, 1);
	}

	public int getFlag() {
		// The host LUN is getFlag() & 0xFF.
		return Tool.getInt(source, 2, 2);
	}

	public boolean isDataServiceAlloc() {
		return (getFlag() & 0x8000) != 0;
	}

	public int getLogicalVolumeID() {
		return Tool.getInt(source, 4, 4);
	}

	public long getSnapShotLogicalVolID() {
		// Overlaps the LD/LV id and the partition byte at [8]; isDataServiceAlloc tells which
		// reading applies.
		return Tool.getLong(source, 4, 8);
	}

	public int getPartitionIndex() {
		return Tool.getInt(source, 8, 1);
	}

	public byte[] getIdTemplateBytes() {
		return Tool.getByte(source, 12, 8);
	}

	public byte[] getIDMaskBytes() {
		// The same bytes 12..19; which meaning applies depends on the descriptor and its mode bit
		// 0.
		return getIdTemplateBytes();
	}

	public byte[] getNameBytes() {
		return getIdTemplateBytes();
	}
}
