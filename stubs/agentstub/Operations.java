// Stands in for the storage controller's operations (see AgentStub): the beeper, the cache flush, the
// factory defaults, the service status, the firmware image being received, the configuration image
// (uploaded and downloaded in records, saved and restored), the raw-data dump, the host and drive
// statistics, the scheduled tasks (media scans and drive power saving), and the serial number,
// manufacturing code and FRU id record.
package agentstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import tool.Tool;

class Operations {

	static final int ERASING = 355; // agent status: the flash is being erased, send the record again
	static final int MAGIC = 0x53434647; // "SCFG": the configuration image is the stand-in's own format
	static final String DIRTY = "Number Of Dirty Cache Blocks";
	// pages neither the factory defaults nor a configuration change: identity, firmware, features, cache state
	static final List<Integer> KEEP = Arrays.asList(0x000000, 0x010900, 0x010A00, 0x030100);
	// the I/O each statistics read stands for: read / write commands, read / write sectors
	static final long[] HOST_IO = { 100, 50, 800, 400 }, DRIVE_IO = { 120, 60, 960, 480 };
	// schedule value lists: media-scan priorities, periods in hours (0 once), power-saving minutes (0 off)
	static final int[] PRIORITIES = { 0, 1, 2, 3 }, PERIODS = { 0, 1, 2, 4, 6, 12, 24, 48, 168, 336, 720 },
			MINUTES = { 0, 1, 5, 10, 20, 30, 60 };
	static final int TASKS = 16;

	final Controller c;
	final Map<Integer, byte[]> factory = new HashMap<>(); // the pages as built
	boolean beeper = true;
	int service;
	byte[] firmware; // the installed image
	private byte[] image; // the one being received: boot record, firmware, BIOS
	private boolean erased;
	private byte[] upload, download, saved; // configuration images; saved is the controller's own copy
	private final BitSet have = new BitSet(), got = new BitSet(), idsGot = new BitSet(); // bytes received of image, download, ids
	byte[] mc = {}, fruId = {}; // the manufacturing code and the FRU id
	private byte[] ids; // an SN / MC / FRU-id record being downloaded
	private int polls; // polls a save or restore stays in progress
	boolean stats;
	final long[] host = new long[4], drive = new long[4];
	private int seq = 1, nextTask = 1; // the task table's sequence number, the next task id
	private final List<byte[]> tasks = new ArrayList<>(); // task records, as listed

	Operations(Controller c) {
		this.c = c;
	}

	private static byte[] bad(byte[] q) {
		return Controller.reply(q, Controller.INVALID, 8);
	}

	private static byte[] ok(byte[] q) {
		return Controller.reply(q, Controller.OK, 8);
	}

	/** A reset or an engage: the controller starts again with its configuration, statistics off, the beeper on. */
	void restart() {
		c.state = 0;
		c.bootTime = System.currentTimeMillis();
		c.page(3, 1, 0).set(DIRTY, 0);
		stats = false;
		Arrays.fill(host, 0);
		Arrays.fill(drive, 0);
		beeper = true;
		service = 0;
		image = upload = download = null;
		c.event(1, 0, 0, false, "Controller reset");
		c.update(11, 3, 0, 0x08); // statistics stopped: registered sessions turn them on again
	}

	/** The image received is whole, so it can be engaged. */
	boolean complete() {
		return image != null && have.cardinality() == image.length;
	}

	/** Installs the image received (its internal version one up) and restarts. */
	void engage() {
		firmware = image;
		Rec p = c.page(1, 9, 0);
		p.set("Firmware Internal Version", p.get("Firmware Internal Version") + 1);
		c.event(1, 0, 0, false, "Firmware engaged");
		restart();
	}

	/** fc 8 sub-operations but the clock, passwords, RS-232, licences and reset. */
	byte[] misc(byte[] q, int sub) {
		switch (sub) {
		case 0x04: // mute the beeper
			beeper = false;
			c.event(1, 0, 0, false, "Beeper muted");
			return ok(q);
		case 0x05: // flush the cache, [8] any operation
			c.page(3, 1, 0).set(DIRTY, 0);
			return ok(q);
		case 0x06: // factory defaults, [8] any mode
			factory.forEach((k, b) -> {
				if (!KEEP.contains(k))
					System.arraycopy(b, 0, c.pages.get(k).b, 0, b.length);
			});
			c.event(1, 0, 0, false, "Factory defaults restored");
			return ok(q);
		case 0x10: { // service status, [8] 0 read (the additional status), 1 toggle
			if (q[8] != 0 && q[8] != 1)
				return bad(q);
			service ^= q[8];
			byte[] r = ok(q);
			Tool.setValue(r, service, 6, 2);
			return r;
		}
		case 0x07: { // a new firmware image: [12..15] boot record, [16..19] firmware, [20..23] BIOS lengths
			long total = Rec.get(q, 12, 4) + Rec.get(q, 16, 4) + Rec.get(q, 20, 4);
			if (total <= 0 || total > 64 << 20 || c.state != 0)
				return bad(q);
			image = new byte[(int) total];
			have.clear();
			erased = false;
			return ok(q);
		}
		case 0x08: // a firmware record; the first one comes back after the flash is erased
			if (image != null && !erased) {
				erased = true;
				c.agentStatus = ERASING;
				return ok(q);
			}
			return put(q, image, have, false) ? ok(q) : bad(q);
		case 0x03: { // upload the configuration: [12..15] its length
			upload = configuration();
			byte[] r = Controller.reply(q, Controller.OK, 16);
			Tool.setValue(r, upload.length, 12, 4);
			return r;
		}
		case 0x13: // an upload record
			return upload == null ? bad(q) : record(q, upload);
		case 0x09: { // download a configuration of [12..15] bytes
			long len = Rec.get(q, 12, 4);
			if (len < 1 || len > 16 << 20)
				return bad(q);
			download = new byte[(int) len];
			got.clear();
			return ok(q);
		}
		case 0x0A: { // a download record; the whole image, checked, becomes the saved configuration
			if (!put(q, download, got, false))
				return bad(q);
			if (got.cardinality() < download.length)
				return ok(q);
			byte[] img = download;
			download = null;
			if (!valid(img))
				return bad(q);
			saved = img;
			return ok(q);
		}
		case 0x0B: // [8] 1 save the configuration, 2 restore the saved one ([9] 1: passwords too); then polled
			if (q[8] == 1)
				saved = configuration();
			else if (q[8] != 2 || saved == null || !restore(saved, q[9] == 1))
				return bad(q);
			polls = 1;
			return ok(q);
		case 0x82: { // save / restore state: additional status 1 while in progress
			byte[] r = ok(q);
			r[6] = (byte) (polls > 0 ? 1 : 0);
			polls = Math.max(polls - 1, 0);
			return r;
		}
		case 0x02: // raw data: [12..15] the bytes wanted; [16..19] the whole length, bytes from 20
			return part(q, dump(), 0, Rec.u(q, 12, 4));
		case 0x8E: // core dump [8] 0 (the raw data) from [12..15], at most [16..19] bytes
			return q[8] != 0 ? bad(q) : part(q, dump(), Rec.u(q, 12, 4), Rec.u(q, 16, 4));
		case 0x14:
			return schedule(q);
		case 0x87:
			return snMcFru(q);
		}
		return bad(q);
	}

	/** From [12..15] at most [16..19] bytes of data: [10..11] their length, [12..15] the offset, the bytes from 16. */
	private static byte[] record(byte[] q, byte[] data) {
		int off = Rec.u(q, 12, 4);
		if (off > data.length)
			return bad(q);
		int n = Math.min(Math.min(Rec.u(q, 16, 4), data.length - off), 0xFFFF);
		byte[] r = Controller.reply(q, Controller.OK, 16 + n);
		Tool.setValue(r, n, 10, 2);
		Tool.setValue(r, off, 12, 4);
		System.arraycopy(data, off, r, 16, n);
		return r;
	}

	// ---- the SN / MC / FRU-id record (sub 0x87), its parts by the bits of [9]: 1 the serial number (u32,
	// page 0/0's), 2 the manufacturing code (u8 length, bytes), 4 the FRU id (u32 length, bytes), in that order

	/**
	 * [8] 1 the record's length at [12..15]; 2 a part of it, as an upload record; 4 a download of [12..15]
	 * bytes, then its records ([12..15] offset, [16..19] length, the whole record from 20), set once whole.
	 */
	private byte[] snMcFru(byte[] q) {
		int parts = q[9] & 7;
		if (q[8] == 1 || q[8] == 2) {
			byte[] rec = snMcFru(parts);
			if (q[8] == 2)
				return record(q, rec);
			byte[] r = Controller.reply(q, Controller.OK, 16);
			Tool.setValue(r, rec.length, 12, 4);
			return r;
		}
		if (q[8] != 4 || parts == 0)
			return bad(q);
		if (q.length <= 16) { // the download starts
			long len = Rec.get(q, 12, 4);
			if (len < 1 || len > 0x10000)
				return bad(q);
			ids = new byte[(int) len];
			idsGot.clear();
			return ok(q);
		}
		if (!put(q, ids, idsGot, true))
			return bad(q);
		if (idsGot.cardinality() < ids.length)
			return ok(q);
		ByteBuffer b = ByteBuffer.wrap(ids).order(ByteOrder.LITTLE_ENDIAN);
		ids = null;
		try {
			long sn = (parts & 1) != 0 ? b.getInt() & 0xFFFFFFFFL : c.page(0, 0, 0).get("Serial Number");
			byte[] m = (parts & 2) != 0 ? take(b, b.get() & 0xFF) : mc;
			byte[] f = (parts & 4) != 0 ? take(b, b.getInt()) : fruId;
			if (b.hasRemaining())
				return bad(q);
			c.page(0, 0, 0).set("Serial Number", sn);
			mc = m;
			fruId = f;
			return ok(q);
		} catch (BufferUnderflowException e) {
			return bad(q);
		}
	}

	/** The record of the parts given. */
	private byte[] snMcFru(int parts) {
		ByteBuffer b = ByteBuffer.allocate(9 + mc.length + fruId.length).order(ByteOrder.LITTLE_ENDIAN);
		if ((parts & 1) != 0)
			b.putInt((int) c.page(0, 0, 0).get("Serial Number"));
		if ((parts & 2) != 0)
			b.put((byte) mc.length).put(mc);
		if ((parts & 4) != 0)
			b.putInt(fruId.length).put(fruId);
		return Arrays.copyOf(b.array(), b.position());
	}

	/** The next n bytes of b. */
	private static byte[] take(ByteBuffer b, int n) {
		if (n < 0 || n > b.remaining())
			throw new BufferUnderflowException();
		byte[] a = new byte[n];
		b.get(a);
		return a;
	}

	/**
	 * Copies a record ([12..15] offset, [16..19] length, the bytes from 20, or with whole the whole image from
	 * 20 and the bytes at the offset in it) into an image; false when it does not fit.
	 */
	private static boolean put(byte[] q, byte[] to, BitSet bits, boolean whole) {
		long off = Rec.get(q, 12, 4), len = Rec.get(q, 16, 4), from = whole ? 20 + off : 20;
		if (to == null || len < 1 || off + len > to.length || from + len > q.length)
			return false;
		System.arraycopy(q, (int) from, to, (int) off, (int) len);
		bits.set((int) off, (int) (off + len));
		return true;
	}

	/** From off, at most max bytes of data: [12..15] echoed, [16..19] the whole length, the bytes from 20. */
	private static byte[] part(byte[] q, byte[] data, int off, int max) {
		int n = Math.max(0, Math.min(max, data.length - off));
		byte[] r = Controller.reply(q, Controller.OK, 20 + n);
		Tool.setValue(r, Rec.u(q, 12, 4), 12, 4);
		Tool.setValue(r, data.length, 16, 4);
		if (n > 0)
			System.arraycopy(data, off, r, 20, n);
		return r;
	}

	/** The raw data: "DUMP", uid, length, 0, then every page (in page order), channel and disk record. */
	private byte[] dump() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[16]);
		for (Rec p : new TreeMap<>(c.pages).values())
			b.writeBytes(p.b);
		for (Rec r : c.channels)
			b.writeBytes(r.b);
		for (Rec r : c.disks)
			b.writeBytes(r.b);
		byte[] d = b.toByteArray();
		System.arraycopy("DUMP".getBytes(), 0, d, 0, 4);
		Tool.setValue(d, c.uid, 4, 4);
		Tool.setValue(d, d.length, 8, 4);
		return d;
	}

	// ---- the configuration image: magic and the page, channel and disk counts; pages (in page order),
	// channels, disks, drives and volumes, LUN maps, passwords; a CRC-32 of all that last

	private byte[] configuration() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		try {
			for (int i : new int[] { MAGIC, c.pages.size(), c.channels.size(), c.disks.size() })
				o.writeInt(i);
			for (Map.Entry<Integer, Rec> e : new TreeMap<>(c.pages).entrySet()) {
				o.writeInt(e.getKey());
				o.write(e.getValue().b);
			}
			for (Rec r : c.channels)
				o.write(r.b);
			for (Rec r : c.disks)
				o.write(r.b);
			c.logical.save(o);
			c.host.save(o);
			o.writeInt(c.passwords.size());
			for (Map.Entry<Integer, String> e : c.passwords.entrySet()) {
				o.writeInt(e.getKey());
				o.writeUTF(e.getValue());
			}
			o.writeInt(0); // room for the CRC
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		byte[] img = b.toByteArray();
		Tool.setValue(img, crc(img), img.length - 4, 4);
		return img;
	}

	private static long crc(byte[] img) {
		CRC32 crc = new CRC32();
		crc.update(img, 0, img.length - 4);
		return crc.getValue();
	}

	/** An image of this controller's shape, whole. */
	private boolean valid(byte[] img) {
		ByteBuffer h = ByteBuffer.wrap(img);
		return img.length >= 20 && crc(img) == Rec.get(img, img.length - 4, 4) && h.getInt(0) == MAGIC
				&& h.getInt(4) == c.pages.size() && h.getInt(8) == c.channels.size() && h.getInt(12) == c.disks.size();
	}

	/** Puts a valid image's configuration in place (pages but those kept); the passwords only with passwords. */
	private boolean restore(byte[] img, boolean passwords) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(img, 16, img.length - 16));
			for (int i = 0; i < c.pages.size(); i++) {
				int key = in.readInt();
				byte[] b = in.readNBytes(c.pages.get(key).b.length);
				if (!KEEP.contains(key))
					System.arraycopy(b, 0, c.pages.get(key).b, 0, b.length);
			}
			for (Rec r : c.channels)
				in.readFully(r.b);
			for (Rec r : c.disks)
				in.readFully(r.b);
			c.logical.load(in);
			c.host.load(in);
			Map<Integer, String> pw = new HashMap<>();
			for (int n = in.readInt(); n > 0; n--)
				pw.put(in.readInt(), in.readUTF());
			if (passwords) {
				c.passwords.clear();
				c.passwords.putAll(pw);
			}
		} catch (IOException e) {
			return false;
		}
		c.event(1, 137, 0, false, "Configuration restored"); // 137: sessions reload the controller's data
		return true;
	}

	// ---- scheduled tasks (sub 0x14, [8] operation: 0 list, 1 set, 2 value list, 3 delete; [12..15] the
	// table's sequence number, [16..19] the task id, or the count to list from [20..23])

	private byte[] schedule(byte[] q) {
		int op = q[8], id = Rec.u(q, 16, 4);
		if (op == 2)
			return scheduleValues(q);
		if (op == 0 && id == 0) { // the header: [8..11] sequence number, [12..15] the number of tasks
			byte[] r = Controller.reply(q, Controller.OK, 16);
			Tool.setValue(r, seq, 8, 4);
			Tool.setValue(r, tasks.size(), 12, 4);
			return r;
		}
		if (Rec.u(q, 12, 4) != seq || op > 3) // the table changed since it was read
			return bad(q);
		if (op == 0)
			return listTasks(q, Rec.u(q, 20, 4), id);
		byte[] t = null;
		for (byte[] x : tasks)
			if (Rec.u(x, 4, 4) == id)
				t = x;
		if (op == 3 && t == null)
			return bad(q);
		if (op == 3)
			tasks.remove(t);
		else if (!setTask(q, id, t))
			return bad(q);
		seq++;
		return ok(q);
	}

	/** From pos, count records: [8..11] sequence number, [12..15] all tasks, [16..19] the records sent, records from 20. */
	private byte[] listTasks(byte[] q, int pos, int count) {
		List<byte[]> l = tasks.subList(Math.min(pos, tasks.size()), Math.min(pos + count, tasks.size()));
		int len = 20;
		for (byte[] t : l)
			len += t.length;
		byte[] r = Controller.reply(q, Controller.OK, len);
		Tool.setValue(r, seq, 8, 4);
		Tool.setValue(r, tasks.size(), 12, 4);
		Tool.setValue(r, l.size(), 16, 4);
		int o = 20;
		for (byte[] t : l) {
			System.arraycopy(t, 0, r, o, t.length);
			o += t.length;
		}
		return r;
	}

	private static String name(byte[] t) {
		return new String(t, 32, Rec.u(t, 22, 2));
	}

	/** A task's payload. */
	private static byte[] payload(byte[] t) {
		return Arrays.copyOfRange(t, Rec.u(t, 28, 2), t.length);
	}

	private boolean drive(long id) {
		Logical.Vol v = c.logical.vol((int) id, c.logical.vols);
		return v != null && !v.lv;
	}

	/**
	 * op 1, [9] 0 a media scan: [20] on start-up, [24..31] start, [32..35] period (hours), from 36
	 * priority, id type, concurrent, n and n u32 ids (type 17 drives); [9] 1 drive power saving, its
	 * block from 20: [5] 2 sleep / 3 idle, [6] time index, [7] 17 a drive's (its id at [8..11]) / 18
	 * global. Id 0 or -1 is a new task; a power saving of the same state and drive takes the old one's place.
	 * The record: [0] 1, [1] on start-up, [2] length, [4..7] id, [8..15] start, [16..19] period,
	 * [22..23] the name's length, [24..25] its offset, [26..27] the payload's length, [28..29] its offset.
	 */
	private boolean setTask(byte[] q, int id, byte[] old) {
		boolean power = q[9] == 1;
		byte[] p = Arrays.copyOfRange(q, power ? 20 : 36, q.length);
		if (power ? p.length < 8 || p[5] != 2 && p[5] != 3 || p[6] < 0 || p[6] >= MINUTES.length
				|| p[7] != 17 && p[7] != 18 || p[7] == 17 && (p.length < 12 || !drive(Rec.get(p, 8, 4)))
				: p.length < 4 || p[0] < 0 || p[0] >= PRIORITIES.length
						|| Arrays.stream(PERIODS).noneMatch(h -> h == Rec.get(q, 32, 4)) || p.length < 4 + 4 * p[3])
			return false;
		for (int i = 0; !power && p[1] == 17 && i < p[3]; i++)
			if (!drive(Rec.get(p, 4 + 4 * i, 4)))
				return false;
		String name = power ? "DrivePowerSave" : "MediaScan";
		if (id == 0 || id == -1) {
			for (byte[] t : tasks)
				if (power && name(t).equals(name) && payload(t)[5] == p[5] && payload(t)[7] == p[7]
						&& (p[7] == 18 || Rec.get(payload(t), 8, 4) == Rec.get(p, 8, 4)))
					old = t;
			if (old == null && tasks.size() >= TASKS)
				return false;
			id = old == null ? nextTask++ : Rec.u(old, 4, 4);
		} else if (old == null || !name(old).equals(name))
			return false;
		int at = 32 + (name.length() + 3) / 4 * 4;
		byte[] t = new byte[at + p.length];
		if (t.length > 255)
			return false;
		t[0] = 1;
		t[1] = (byte) (power ? 0 : q[20] & 1);
		t[2] = (byte) t.length;
		Tool.setValue(t, id, 4, 4);
		if (!power) {
			System.arraycopy(q, 24, t, 8, 8);
			System.arraycopy(q, 32, t, 16, 4);
		}
		Tool.setValue(t, name.length(), 22, 2);
		t[24] = 32;
		Tool.setValue(t, p.length, 26, 2);
		Tool.setValue(t, at, 28, 2);
		System.arraycopy(name.getBytes(), 0, t, 32, name.length());
		System.arraycopy(p, 0, t, at, p.length);
		if (old != null)
			tasks.set(tasks.indexOf(old), t);
		else
			tasks.add(t);
		return true;
	}

	/**
	 * op 2: [12..13] the task type name's length, [14..15] its offset in the block, [16] field, [20]
	 * (DrivePowerSave) 2 sleep / 3 idle. MediaScan 0: the most tasks, 12: priorities; no name, 20:
	 * periods; DrivePowerSave 15: times, 0: the global task's time index.
	 */
	private byte[] scheduleValues(byte[] q) {
		int field = q[16], mode = q.length > 20 ? q[20] : 0;
		String name = new String(q, Rec.u(q, 14, 2), Rec.u(q, 12, 2));
		boolean power = name.equals("DrivePowerSave") && (mode == 2 || mode == 3);
		if (name.equals("MediaScan") && field == 12)
			return values(q, 20, 1, 1, PRIORITIES);
		if (name.isEmpty() && field == 20) {
			byte[] r = values(q, 24, 4, 0, PERIODS);
			r[18] = 1; // hours
			return r;
		}
		if (power && field == 15)
			return values(q, 20, 2, 0, MINUTES);
		if (!power && !(name.equals("MediaScan") && field == 0))
			return bad(q);
		byte[] r = Controller.reply(q, Controller.OK, 16);
		r[12] = (byte) (power ? 0 : TASKS);
		for (byte[] t : tasks)
			if (power && name(t).equals(name) && payload(t)[7] == 18 && payload(t)[5] == mode)
				r[12] = payload(t)[6];
		return r;
	}

	/** A value list: [12..13] count, [14] entry width, [16] the default index, entries from off. */
	private static byte[] values(byte[] q, int off, int width, int first, int[] v) {
		byte[] r = Controller.reply(q, Controller.OK, off + width * v.length);
		Tool.setValue(r, v.length, 12, 2);
		r[14] = (byte) width;
		r[16] = (byte) first;
		for (int i = 0; i < v.length; i++)
			Tool.setValue(r, v[i], off + width * i, width);
		return r;
	}

	// ---- statistics

	/** fc 0x42: [6] page (0 both, 2 host, 3 drive), [7] mode: bit 6 turns them on (bit 7 set) or off, bit 0 zeroes the counters. */
	byte[] setStatistics(byte[] q) {
		int page = q[6], mode = q[7] & 0xFF;
		if (page != 0 && page != 2 && page != 3)
			return bad(q);
		if ((mode & 0x40) != 0) {
			if ((mode & 0x80) != 0 && !stats)
				mode |= 1; // counting starts from 0
			stats = (mode & 0x80) != 0;
		}
		if ((mode & 1) != 0 && page != 3)
			Arrays.fill(host, 0);
		if ((mode & 1) != 0 && page != 2)
			Arrays.fill(drive, 0);
		return ok(q);
	}

	/**
	 * fc 0x15: [6] page 2 host / 3 drive, [7] mode 8 (read / write counts), [8] qualifier, [12..19]
	 * the target, [20..27] the counters asked (bits 5-8 host, 4-7 drive). Reply: [8] page, [9] mode,
	 * [10] qualifier, [12..15] the number of counters, [20..27] the target, [28..35] the counters
	 * sent, their u32 values from 36 in bit order. While on, each read stands for a burst of I/O.
	 */
	byte[] statistics(byte[] q) {
		int page = q[6];
		if (page != 2 && page != 3 || q[7] != 8)
			return bad(q);
		long[] v = page == 2 ? host : drive;
		int first = page == 2 ? 5 : 4;
		long sent = Rec.get(q, 20, 8) & 0xFL << first;
		byte[] r = Controller.reply(q, Controller.OK, 36 + 4 * Long.bitCount(sent));
		r[8] = (byte) page;
		r[9] = 8;
		r[10] = q[8];
		Tool.setValue(r, Long.bitCount(sent), 12, 4);
		System.arraycopy(q, 12, r, 20, 8);
		Tool.setValue(r, sent, 28, 8);
		for (int i = 0, o = 36; i < 4; i++)
			if ((sent >> first + i & 1) != 0) {
				Tool.setValue(r, v[i], o, 4);
				o += 4;
			}
		for (int i = 0; stats && i < 4; i++)
			v[i] += (page == 2 ? HOST_IO : DRIVE_IO)[i];
		if (stats && page == 2)
			c.page(3, 1, 0).set(DIRTY, c.page(3, 1, 0).get(DIRTY) + 50);
		return r;
	}
}
