package jalterix.data;

import jalterix.Device;

import tool.Tool;

/**
 * One 12-byte host WWN descriptor: [0] flags (bit 3 another descriptor follows), then the WWN
 * (first descriptor, "08 00 FF 00" + u64) or eight name bytes (later ones) at [4..11].
 */
public class WWNLabel {

	public byte[] source;

	public WWNLabel(byte[] source, Device device) {
		this.source = source;
	}

	public byte[] getHostIdBytes() {
		return Tool.getByte(source, 4, 8);
	}

	public byte[] getNameBytes() {
		// Same bytes as the host id: later descriptors carry name bytes where the first carries
		// the WWN.
		return getHostIdBytes();
	}

	public boolean hasMoreDescriptor() {
		// Bit 3 of byte 0 set means another descriptor follows.
		return (source[0] & 0x08) != 0;
	}
}
