// Stands in for the storage controller's enclosure (see AgentStub): the SES processor on the drive
// channel, reached through the general-target protocol of page 1/1, with its elements (power supplies,
// fans, a temperature sensor, the backplane, the service LED and twelve drive slots), their settings,
// status, FRU and plane ids; and the peripheral status record (fc 0x0F) computed from them.
package agentstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tool.Tool;

class Enclosure {

	static final int UNIT = 1, SES = 15; // the unit's descriptor; the processor's SCSI id on the drive channel
	static final int PSU = 2, FAN = 3, SENSOR = 4, FRU = 11, LED = 12, SLOT = 17; // element types

	/** An element: descriptor 0x101 + its position; cfg[i - 1] is setting i. */
	static class Element {
		final int type, index;
		final String name;
		final int[] cfg;
		boolean failed;
		byte[] fru = new byte[0], plane = new byte[0];

		Element(int type, int index, String name, int... cfg) {
			this.type = type;
			this.index = index;
			this.name = name;
			this.cfg = cfg;
		}
	}

	final Controller c;
	final List<Element> elements = new ArrayList<>();
	int seq = 1, temperature = 30, battery = 1, charge = 100;
	byte[] pending; // a FRU or plane id being written, and how much of it arrived
	int pendingArea, pendingFill;
	Element pendingTo;

	Enclosure(Controller c, int serial) {
		this.c = c;
		for (int i = 0; i < 2; i++)
			elements.add(new Element(PSU, i, "Power Supply " + i, 1)); // on
		for (int i = 0; i < 2; i++)
			elements.add(new Element(FAN, i, "Fan " + i, 3)); // speed level 1-7
		elements.add(new Element(SENSOR, 0, "Temperature Sensor 0", 55)); // high threshold
		Element bp = new Element(FRU, 0, "Backplane");
		bp.fru = Arrays.copyOf(("FRU-BP-" + serial).getBytes(), 64);
		bp.plane = ("BP-" + serial).getBytes();
		elements.add(bp);
		elements.add(new Element(LED, 0, "Service LED", 0));
		for (int k = 0; k < 12; k++) // slot k holds SCSI id k of the drive channel
			elements.add(new Element(SLOT, k, "Slot " + k, 0, 0)); // identify, fault
	}

	private Element element(int descriptor) {
		int i = descriptor - 0x101;
		return i >= 0 && i < elements.size() ? elements.get(i) : null;
	}

	/** The element's status code (1 OK, 2 critical, 3 non-critical, 5 not installed) and its reading. */
	int[] status(Element e) {
		switch (e.type) {
		case PSU:
			return e.failed || e.cfg[0] == 0 ? new int[] { 2, 0 } : new int[] { 1, 400 };
		case FAN:
			return e.failed ? new int[] { 2, 0 } : new int[] { 1, 1000 * e.cfg[0] };
		case SENSOR:
			return new int[] { e.failed ? 2 : temperature >= e.cfg[0] ? 3 : 1, temperature };
		case LED:
			return new int[] { 1, e.cfg[0] };
		case SLOT:
			boolean present = c.drives.present(e.index) != null;
			return new int[] { present ? 1 : 5, (present ? 1 : 0) | (e.cfg[0] | (c.drives.identified(e.index) ? 1 : 0)) << 1 | e.cfg[1] << 2 };
		}
		return new int[] { 1, 0 };
	}

	/**
	 * Page 1/1: the block at 8 ([3] op, [4..7] descriptor, [8] type, [9] area of a write, [12..15]
	 * length or index, [16..19] offset or mask, [20..27] value, data from 28). Reply: [12..15] the
	 * block's head, [16..17] the general-target status (0xFFFF refused), data from 20.
	 */
	byte[] target(byte[] q) {
		int op = Rec.u(q, 11, 1), len = Rec.u(q, 20, 4), off = Rec.u(q, 24, 4);
		Element e = element(Rec.u(q, 12, 4));
		byte[] d = null; // the data, or null when refused
		switch (op) {
		case 0x01: // capabilities: bit 0 = logical-unit descriptors
			d = new byte[14];
			d[12] = 1;
			break;
		case 0x02: // the units: [10..11] count, {u32 descriptor, u8 type} from 12
			d = new byte[20];
			d[10] = 1;
			d[12] = UNIT;
			d[16] = 4; // SES
			break;
		case 0x03: // a unit's elements: [0..3] unit, [14..15] count, {u32 descriptor, u8 type, u8 index} from 16
			boolean unit = Rec.u(q, 12, 4) == UNIT;
			d = new byte[16 + (unit ? 8 * elements.size() : 0)];
			d[0] = (byte) Rec.u(q, 12, 4);
			for (int i = 0; unit && i < elements.size(); i++) {
				d[14] = (byte) elements.size();
				Tool.setValue(d, 0x101 + i, 16 + 8 * i, 4);
				d[20 + 8 * i] = (byte) elements.get(i).type;
				d[21 + 8 * i] = (byte) elements.get(i).index;
			}
			break;
		case 0x04: // the unit: type 4, channel, SCSI id, enclosure 0, state 0, logical unit id and serial text
			if (Rec.u(q, 12, 4) != UNIT)
				break;
			d = new byte[40];
			d[0] = 4;
			d[1] = (byte) c.channel(0, 1).get("Physical Channel Number");
			d[2] = SES;
			System.arraycopy("Standin Encl 12".getBytes(), 0, d, 8, 15);
			System.arraycopy(("ENC" + c.uid).getBytes(), 0, d, 24, ("ENC" + c.uid).length());
			break;
		case 0x05: // an element: [0] type, [1] index, [2..3] format 1.0, slots [4] channel [5] SCSI id, [8..39] name, settings from 40
			if (e == null)
				break;
			d = new byte[40 + 4 * e.cfg.length];
			d[0] = (byte) e.type;
			d[1] = (byte) e.index;
			d[2] = 1;
			if (e.type == SLOT) {
				d[4] = (byte) c.channel(0, 1).get("Physical Channel Number");
				d[5] = (byte) e.index;
			}
			System.arraycopy(e.name.getBytes(), 0, d, 8, e.name.length());
			for (int i = 0; i < e.cfg.length; i++)
				Tool.setValue(d, e.cfg[i], 40 + 4 * i, 4);
			break;
		case 0x06: // status: [0] type, [1] index, [2] code, [4..7] reading
			if (e == null)
				break;
			d = new byte[8];
			d[0] = (byte) e.type;
			d[1] = (byte) e.index;
			d[2] = (byte) status(e)[0];
			Tool.setValue(d, status(e)[1], 4, 4);
			break;
		case 0x07: // the general update sequence number
			d = new byte[4];
			Tool.setValue(d, seq, 0, 4);
			break;
		case 0x08: // FRU id, 0x0A plane id: [0..3] descriptor, [4..7] offset, [8..11] total, [12..15] returned, bytes from 20
		case 0x09:
		case 0x0A:
			if (e == null)
				break;
			byte[] b = op == 0x0A ? e.plane : e.fru;
			int n = Math.max(0, Math.min(Math.min(len, 512), b.length - off));
			d = new byte[20 + n];
			Tool.setValue(d, Rec.u(q, 12, 4), 0, 4);
			Tool.setValue(d, off, 4, 4);
			Tool.setValue(d, b.length, 8, 4);
			Tool.setValue(d, n, 12, 4);
			System.arraycopy(b, Math.min(off, b.length), d, 20, n);
			break;
		case 0x2B: // a setting: index, mask, value
			if (e == null || len < 1 || len > e.cfg.length)
				break;
			int v = (int) ((e.cfg[len - 1] & ~off) | (Rec.get(q, 28, 8) & off));
			int[] range = e.type == PSU || e.type == LED || e.type == SLOT ? new int[] { 0, 1 } : e.type == FAN ? new int[] { 1, 7 } : new int[] { 0, 125 };
			if (v < range[0] || v > range[1])
				break;
			e.cfg[len - 1] = v;
			d = changed();
			break;
		case 0x2D: // a FRU id ([9] 0) or plane id ([9] 1) written: length 0 starts (total = offset) or, offset 0 too, ends; else a chunk
			d = write(e, Rec.u(q, 17, 1), len, off, q);
			break;
		default:
			return Controller.reply(q, Controller.UNSUPPORTED, 8);
		}
		byte[] r = Controller.reply(q, Controller.OK, 20 + (d == null ? 0 : d.length));
		System.arraycopy(q, 8, r, 12, 4);
		if (d == null)
			Tool.setValue(r, 0xFFFF, 16, 2);
		else
			System.arraycopy(d, 0, r, 20, d.length);
		return r;
	}

	private byte[] write(Element e, int area, int len, int off, byte[] q) {
		if (e == null)
			return null;
		if (len == 0 && off > 0) { // start; a plane id holds 120 bytes
			if (area == 1 && off > 120)
				return null;
			pending = new byte[off];
			pendingArea = area;
			pendingFill = 0;
			pendingTo = e;
			return new byte[0];
		}
		if (pending == null || pendingTo != e || pendingArea != area || off + len > pending.length || 36 + len > q.length)
			return null;
		if (len > 0) {
			System.arraycopy(q, 36, pending, off, len);
			pendingFill += len;
		}
		if (area == 1 ? pendingFill < pending.length : len > 0)
			return new byte[0]; // a plane id is in when all of it arrived; a FRU id at its finish
		if (area == 1)
			e.plane = pending;
		else
			e.fru = pending;
		pending = null;
		return changed();
	}

	/** A change: the update sequence number grows; sessions re-read the enclosure (data update 0, page 1/1). */
	byte[] changed() {
		seq++;
		c.update(0, 0x0101, 0, 0x01);
		return new byte[0];
	}

	/** The peripheral status (peripheral.def): redundancy, elements failed, battery, temperatures. */
	Rec peripheral() {
		int psu = 0, fan = 0, hot = 0;
		for (Element e : elements)
			if (status(e)[0] != 1 && e.type == PSU)
				psu |= 1 << e.index;
			else if (status(e)[0] != 1 && e.type == FAN)
				fan |= 1 << e.index;
			else if (status(e)[0] != 1 && e.type == SENSOR)
				hot |= 1 << e.index;
		return c.peripheral.set("Power Supply Count", 2).set("Power Supply Failed Bitmap", psu).set("Fan Count", 2)
				.set("Fan Failed Bitmap", fan).set("Temperature Sensor Count", 1).set("Temperature Over Threshold Bitmap", hot)
				.set("Battery Status", battery).set("Battery Charge", charge).set("CPU Temperature", 45)
				.set("Board Temperature", temperature);
	}
}
