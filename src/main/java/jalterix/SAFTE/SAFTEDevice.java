package jalterix.SAFTE;

import jalterix.Device;
import jalterix.data.SafteFruId;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import tool.Tool;

/**
 * A device (element) of an enclosure unit. rawData is the device configuration reply from its byte
 * 12, its data from byte 8: [0] type (11 FRU-ID holder, 12 e.g. "Service LED", 17 slot), [1] index
 * among the unit's devices of that type, [2]/[3] data format revision major/minor, [4]/[5] physical
 * channel and SCSI id (slots), from [8] the NUL-terminated description ("Slot 3").
 */
public class SAFTEDevice {

	public int descriptor, typeCode, index, dataFormatRevMaj, dataFormatRevMin;
	public String deviceString;
	public byte[] rawData;
	public byte[] status;
	public SAFTEUnit safteUnit;
	public SafteFruId safteFruId;
	Device device;
	private byte[] fruId = new byte[0];

	public SAFTEDevice(Device device, byte[] rawData, int descriptor, SAFTEUnit unit) {
		this.device = device;
		this.rawData = rawData;
		this.descriptor = descriptor;
		safteUnit = unit;
		// parseFields is overridable: Slot's version runs here, before Slot's constructor body, so
		// Slot's fields must have no initializers or they would be reset.
		parseFields();
	}

	public void parseFields() {
		// Data byte n is rawData[8 + n]; the description at data [8] is rawData[16].
		typeCode = Tool.getInt(rawData, 8, 1);
		index = Tool.getInt(rawData, 9, 1);
		dataFormatRevMaj = Tool.getInt(rawData, 10, 1);
		dataFormatRevMin = Tool.getInt(rawData, 11, 1);
		// Up to the end of rawData, cut at the first NUL.
		deviceString = text(rawData, 16, rawData.length - 16);
	}

	// this device, or a Slot for a slot
	public SAFTEDevice getDevice() {
		// Builds a new Slot on every call, parsing rawData again; it is not this object.
		return typeCode == 17 ? new Slot(device, rawData, descriptor, safteUnit) : this;
	}

	// the device status reply from its byte 12
	public void parseStatus(byte[] status) {
		this.status = status;
	}

	// FRU-ID replies from their byte 12, data from byte 8: [8..11] total FRU-ID length, [12..15] bytes
	// returned, the bytes from [20]
	public int getFruIdTotalLength(byte[] reply) {
		// Total length at data [8..11], reply bytes 16..19.
		return Tool.getInt(reply, 16, 4);
	}

	// what is still to be read
	public int getFruIdTotalLength_OEM(byte[] reply) {
		// Total less what is held: total 256 with 200 bytes read gives 56.
		return getFruIdTotalLength(reply) - fruId.length;
	}

	public void parseFruId(byte[] reply, int offset) {
		int n = Tool.getInt(reply, 20, 4);
		// Grows to offset + n, zero-filling any gap; it never shrinks.
		if (fruId.length < offset + n)
			fruId = Arrays.copyOf(fruId, offset + n);
		// Count at data [12..15] (reply 20); bytes from data [20] (reply 28).
		System.arraycopy(reply, 28, fruId, offset, n);
	}

	public void parseFruId_OEM(byte[] reply, int offset) {
		parseFruId(reply, offset);
	}

	public byte[] getFruIdByteArray() {
		return fruId;
	}

	// len bytes of text at off, cut at the first NUL
	static String text(byte[] b, int off, int len) {
		int end = off;
		// With no NUL the whole len bytes are taken.
		while (end < off + len && b[end] != 0)
			end++;
		// ISO-8859-1 turns each byte into exactly one char.
		return new String(b, off, end - off, StandardCharsets.ISO_8859_1);
	}
}
