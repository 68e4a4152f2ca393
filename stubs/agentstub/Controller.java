// Stands in for the management agent and the storage controllers behind it (see AgentStub): one
// emulated controller, its state and the controller (EI) command blocks it answers.
package agentstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntFunction;

import tool.Tool;

public class Controller {

	// EI reply status words; INVALID and BAD_PASSWORD are the stand-in's own (any non-zero status is an error)
	static final int OK = 0, INVALID = 2, BAD_PASSWORD = 3, UNSUPPORTED = 0xFFFF;
	static final long BASETIME = 946598400L; // controller clock epoch, seconds (Device.BASETIME)

	// pages the controller has: page, subpage, size (page 2/1 in two halves)
	static final int[][] PAGES = { { 0, 0, 0x60 }, { 1, 8, 0x100 }, { 1, 9, 0x10 }, { 1, 10, 0x18 }, { 2, 1, 0x18 },
			{ 2, 4, 0x1C2 }, { 3, 1, 0x18 }, { 4, 1, 0x14 }, { 5, 1, 0x18 }, { 5, 2, 0x40 }, { 6, 1, 0x18 },
			{ 6, 2, 0x38 }, { 6, 9, 0x100 } };

	public final int deviceID, uid;
	final int n;
	final Map<Integer, Rec> pages = new HashMap<>(); // key page<<16 | subpage<<8 | half
	final List<Rec> channels = new ArrayList<>(); // channel.def records, 284 bytes
	final List<Rec> disks = new ArrayList<>(); // disk.def records, 144 bytes
	final Map<Integer, String> passwords = new HashMap<>(); // password index -> password ("" when unset)
	final Rec peripheral = new Rec("peripheral.def", 20); // redundancy status, slot
	final Logical logical = new Logical(this); // logical drives and volumes
	final HostAccess host = new HostAccess(this); // LUN maps, WWN names, iSCSI ports and initiators
	final DataServices data; // pools, snapshot sets and images, replication, media-extent access
	final Drives drives = new Drives(this); // spares, media scans, copies, diagnostics, SCSI pass-through
	final Enclosure enclosure; // the SES processor's elements, and the peripheral status
	final Operations ops = new Operations(this); // maintenance, firmware, configuration, statistics, schedules
	Controller partner, primary; // a redundant pair: the partner answers pages and peripheral status
	int state; // reset / shutdown / engage (fc 8 sub 1): 0 idle, 1 shutting down, 2 engaging, 3 shut down
	int agentStatus; // when not 0, the agent answers the command with this status (and no body)
	final List<byte[]> events = new ArrayList<>(); // the event log, 152-byte records; index = position
	int earliest; // the first index not cleared
	final List<byte[]> internal = new ArrayList<>(); // the agent's internal log, records as above
	final Map<String, byte[]> files = new TreeMap<>(); // the agent's files for this controller, by full name
	int pullPeriod = 30; // seconds between the agent's event pulls
	final List<byte[]> notes = new ArrayList<>(); // notifications for the registered sessions, sent after the reply
	AgentStub.Session lockHolder;
	long clockOffset; // ms between the controller clock and the host clock
	int zone; // quarter hours
	long bootTime = System.currentTimeMillis();

	/**
	 * Controller n (1, 2, ...) reporting EI spec version ei ("NN.NN"): a Fibre host channel (or, with
	 * iscsi, four iSCSI host ports on physical channels 0, 2, 3 and 4), a drive channel, four disks.
	 */
	Controller(int n, int deviceID, int uid, String ei, boolean iscsi) {
		this.deviceID = deviceID;
		this.uid = uid;
		this.n = n;
		data = new DataServices(this);
		enclosure = new Enclosure(this, 8000 + n);
		for (int[] p : PAGES)
			for (int h = 0; h < (p[0] == 2 && p[1] == 1 ? 2 : 1); h++)
				pages.put(p[0] << 16 | p[1] << 8 | h, new Rec("page" + p[0] + p[1] + ".def", p[2]));
		String[] v = ei.split("\\.");
		page(0, 0, 0).set("Board ID", 0x10).set("EI Spec Version Major", Integer.parseInt(v[0]))
				.set("EI Spec Version Minor", Integer.parseInt(v[1])).set("Boot Record Version Major", 1)
				.set("Cache Size", 1024).set("Max Supported Partition Count Per Logical Volume", 64)
				.set("Memory Type", 1).set("POST Support", 1).set("Serial Number", 8000 + n).set("CPU Type", "PPC");
		page(1, 8, 0).set("Controller Unique ID", uid).set("Vendor Name", "Stand-in").set("Model Name", "Model 100")
				.set("Controller Name", "Controller " + n).set("Logo Name", "Stand-in").set("UID Name", "UID " + uid);
		page(1, 9, 0).set("Firmware Major Version", 3).set("Firmware Minor Version", 48)
				.set("Firmware Engineering Version", 'A').set("Firmware Internal Version", 1);
		page(6, 1, 0).set("LUNs Per Host SCSI ID", 8);
		page(6, 2, 0).set("Default Stripe Size Index", 7);
		addChannel(0, iscsi ? 17 : 2, 1); // host: network (iSCSI) or fibre
		addChannel(1, 5, 0); // drive, SAS
		for (int phy = 2; iscsi && phy <= 4; phy++)
			addChannel(phy, 17, 1);
		for (int i = 0; i < 5; i++)
			addDisk(1, i + 1, 0x100000L); // SCSI IDs 1-5: without enclosure data the library takes the slot from the ID
		drives.unlisted.add(disks.remove(4)); // ID 5 is behind the channel, listed once scanned
		page(3, 1, 0).set(Operations.DIRTY, 128);
		byte[] snmp = new byte[640]; // the SNMP community at 512
		System.arraycopy("public".getBytes(), 0, snmp, 512, 6);
		files.put("/snmpmib2.cfg", snmp);
		files.put("/cfg/sntp.cfg", "Server=\nPollTime=-1\n".getBytes());
		pages.forEach((k, p) -> ops.factory.put(k, p.b.clone()));
	}

	/**
	 * Makes this controller the primary of a redundant pair (page 5/1 1, page 5/2 1, peripheral 0x11,
	 * slot A); its partner (serial 9000 + n, slot B) answers the requests sent with selector 2.
	 */
	public void pair() {
		partner = new Controller(n, deviceID, uid, String.format("%02d.%02d", ei() / 100, ei() % 100),
				channel(0, 2).get("Channel Type") == 17);
		partner.primary = this;
		partner.page(0, 0, 0).set("Serial Number", 9000 + n);
		for (Controller c : new Controller[] { this, partner }) {
			c.page(5, 1, 0).set("Redundant Controller Configuration", c == this ? 1 : 2);
			c.page(5, 2, 0).set("Current Redundant Controller Configuration", 1);
			c.peripheral.set("Redundant Controller Status", c == this ? 0x11 : 0x12).set("Controller Slot", c == this ? 0 : 1);
		}
	}

	/** Fails (or mends) an enclosure element of a type (2 power supply, 3 fan, 4 temperature sensor ...) by its index. */
	public synchronized void failElement(int type, int index, boolean failed) {
		for (Enclosure.Element e : enclosure.elements)
			if (e.type == type && e.index == index)
				e.failed = failed;
		enclosure.changed();
	}

	/** The firmware image the last engage installed, or null. */
	public synchronized byte[] firmware() {
		return ops.firmware;
	}

	/** Whether the beeper sounds (until muted; a restart turns it on). */
	public synchronized boolean beeping() {
		return ops.beeper;
	}

	Rec page(int page, int sub, int half) {
		return pages.get(page << 16 | sub << 8 | half);
	}

	/**
	 * Adds a channel: physical number, type (2 fibre, 5 SAS, 17 network ...), mode flags (bit 0 host).
	 * An iSCSI host port, its iSCSI group its logical number, also gets its network face (mode 0).
	 */
	void addChannel(int phy, int type, int mode) {
		int logical = 0; // numbered from 0 among the host channels and among the drive channels
		for (Rec c : channels)
			if ((c.get("Channel Mode Flags") & 1) == (mode & 1))
				logical++;
		Rec c = new Rec("channel.def", 284).set("Logical Channel Number", logical).set("Physical Channel Number", phy)
				.set("Channel Type", type).set("Channel Mode Flags", mode).set("Max Supported SCSI ID", 15)
				.set("Max Supported SCSI LUN per ID", 32).set("Current Negotiated Transfer Speed", 4)
				.set("Supported Transfer Speed", 0x71C) // bit n: speed n (10Mb-1Gb, half and full duplex)
				.set("Channel Interface Chip Attribute Strings List Offset", 64 / 4); // empty list at 64
		if ((mode & 1) == 1)
			c.set("Channel SCSI ID Bitmap", 1); // primary ID 0
		else
			c.set("Primary Controller Drive-side Channel SCSI ID", 7).set("Secondary Controller Drive-side SCSI ID", 6);
		channels.add(c);
		if (type == 17 && mode == 1) {
			c.set("Fibre Host Channel ID Base", logical << 5);
			host.ports.put(phy, new HostAccess.Port(new Rec("channel.def", 284).set("Logical Channel Number", logical)
					.set("Physical Channel Number", phy).set("Channel Type", 17).set("Current Negotiated Transfer Speed", 10)
					.set("Channel Interface Chip Attribute Strings List Offset", 64 / 4)));
		}
	}

	/** Adds a disk (status 0 = new drive, in no logical drive) on a physical channel, sized in MB. */
	void addDisk(int phy, int id, long mb) {
		Rec ch = channel(phy, 0);
		int n = disks.size();
		Rec d = new Rec("disk.def", 144).set("Logical Channel Number", ch.get("Logical Channel Number"))
				.set("SCSI ID", id).set("Physical Channel Number", phy).set("Slot Number", n + 1)
				.set("Block Size Index", 9).set("Drive Size", mb << 11).set("Unformatted Capacity of Drive", mb << 11)
				.set("Current Drive Speed", 4);
		text(d, "Drive Model String", 60, String.format("%-8s%-16s", "STANDIN", "DISK-" + mb / 1024 + "G")); // vendor, product
		text(d, "Serial Number String", 88, "SN" + deviceID + "-" + n);
		text(d, "FW Rev String", 112, "1.0");
		disks.add(d);
	}

	private static void text(Rec d, String name, int off, String s) {
		d.text(new int[] { off, s.length() }, s.getBytes());
		d.set(name + " Starting Offset", off).set(name + " Length", s.length());
	}

	/** type 0: by physical number; 1 drive / 2 host: by logical number among those channels. */
	Rec channel(int chl, int type) {
		for (Rec c : channels)
			if (type == 0 ? c.get("Physical Channel Number") == chl
					: c.get("Logical Channel Number") == chl && (c.get("Channel Mode Flags") & 1) == type - 1)
				return c;
		return null;
	}

	String password(int idx) {
		return passwords.getOrDefault(idx, "");
	}

	/** The EI spec version page 0/0 reports, in hundredths (302 for 03.02). */
	int ei() {
		return (int) (page(0, 0, 0).get("EI Spec Version Major") * 100 + page(0, 0, 0).get("EI Spec Version Minor"));
	}

	/** An event record (§4.1: [0] type, [2..3] code, [8..11] time, [15] bit 0 volume, [16..19] LD/LV id, text from 32). */
	byte[] record(int type, int code, int id, boolean lv, String text) {
		byte[] e = new byte[152];
		e[0] = (byte) type;
		e[1] = 1;
		Tool.setValue(e, code, 2, 2);
		Tool.setValue(e, now() / 1000 - BASETIME, 8, 4);
		e[15] = (byte) (lv ? 1 : 0);
		Tool.setValue(e, id, 16, 4);
		System.arraycopy(text.getBytes(), 0, e, 32, Math.min(text.length(), 119));
		return e;
	}

	/** Logs an event and queues its notification (op 52: device id, next index); returns the record. */
	byte[] event(int type, int code, int id, boolean lv, String text) {
		byte[] e = record(type, code, id, lv, text);
		events.add(e);
		byte[] b = new byte[8];
		Tool.setValue(b, deviceID, 0, 4);
		Tool.setValue(b, events.size(), 4, 4);
		notes.add(AgentStub.packet(52, 0, 0, 0, b));
		return e;
	}

	/** Queues a data update (op 114: uid, [4] type, its detail at [6..9] and [10], [16..17] the function code). */
	void update(int type, int detail, int kind, int fc) {
		byte[] b = new byte[20];
		Tool.setValue(b, uid, 0, 4);
		b[4] = (byte) type;
		Tool.setValue(b, detail, 6, 4);
		b[10] = (byte) kind;
		Tool.setValue(b, fc, 16, 2);
		notes.add(AgentStub.packet(114, 0, 0, 0, b));
	}

	long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	// ---- controller (EI) command blocks: [2..3] function code, [4] sub-operation, parameters from 8

	synchronized byte[] ei(byte[] q) {
		int fc = Rec.u(q, 2, 2), sub = q[4] & 0xFF;
		if (primary != null && fc != 0x0F && !(fc == 0x01 && q[6] != 1)) // a partner's own: pages (not 1/1, 1/2), peripheral
			return primary.ei(q);
		switch (fc) {
		case 0x01:
			return getPage(q);
		case 0x02:
			return setPage(q);
		case 0x03: { // by physical number an iSCSI port reads as its network face
			Rec c = q[9] == 0 && host.net(q[8] & 0xFF) != null ? host.net(q[8] & 0xFF) : channel(q[8] & 0xFF, q[9]);
			return c == null ? reply(q, INVALID, 8) : record(q, c);
		}
		case 0x33: {
			Rec c = channel(q[8] & 0xFF, q[9]);
			if (sub >= 2 && sub <= 7)
				return host.network(q, sub);
			if (sub != 1 || c == null)
				return reply(q, INVALID, 8);
			boolean host = (c.get("Channel Mode Flags") & 1) == 1;
			// indices 3-5 as Device.setChannelScsiIds/setChannelIscsiGroup send them, others = channel.def line
			int status = items(c, q, 16, 16 + Rec.u(q, 12, 2), i -> i == 3 ? c.field("Fibre Host Channel ID Base")
					: i == 4 ? c.field(host ? "Channel SCSI ID Bitmap" : "Primary Controller Drive-side Channel SCSI ID")
					: i == 5 ? c.field("Secondary Controller Drive-side SCSI ID") : c.row(i));
			int chl = (int) c.get("Logical Channel Number");
			if (status == OK) { // type 18: a channel's parameter, [12] its logical number; data update type 1: [6] the number, [7] 1 drive / 2 host
				event(18, 0, 0, false, (host ? "Host" : "Drive") + " channel " + chl + ": parameter changed")[12] = (byte) chl;
				update(1, chl | (host ? 2 : 1) << 8, 0, 0x33);
			}
			return reply(q, status, 8);
		}
		case 0x17: { // read an event: [8] 0 the event log / 1 the internal log, [9] severity, [12..15] index; the record from 16
			List<byte[]> log = q[8] == 0 ? events : internal;
			int i = Rec.u(q, 12, 4);
			if (q[8] != 0 && q[8] != 1 || i < (q[8] == 0 ? earliest : 0) || i >= log.size())
				return reply(q, INVALID, 8);
			byte[] r = reply(q, OK, 168);
			System.arraycopy(q, 8, r, 8, 8);
			System.arraycopy(log.get(i), 0, r, 16, 152);
			return r;
		}
		case 0x04:
			return driveList(q);
		case 0x05: {
			int chl = q[8] & 0xFF;
			Rec m = (chl & 0x9F) == 0x9F ? data.remoteRecord(q[9] & 0xFF) : null; // physical 31: remote media
			if (m != null)
				return record(q, m);
			for (Rec d : disks)
				if (d.get((chl & 0x80) != 0 ? "Physical Channel Number" : "Logical Channel Number") == (chl & 0x1F)
						&& d.get("SCSI ID") == (q[9] & 0xFF) && d.get("SCSI LUN") == (q[10] & 0xFF))
					return record(q, d);
			return reply(q, INVALID, 8);
		}
		case 0x06:
		case 0x0A:
			return logical.list(q, fc == 0x0A);
		case 0x07:
			return logical.record(q, "ld342.def");
		case 0x09:
			return logical.record(q, "ld347.def");
		case 0x0B:
			return logical.record(q, "lv347.def");
		case 0x0C:
			return logical.partitions(q, -1);
		case 0x0D:
			return logical.partitions(q, Rec.u(q, 16, 2));
		case 0x0E:
			return logical.partitionTag(q);
		case 0x13:
			return logical.progress(q);
		case 0x12:
			return sub == 1 || sub == 2 || sub == 7 ? logical.create(q, sub)
					: sub == 3 || sub == 6 || sub == 8 ? logical.params(q, sub)
					: sub == 4 || sub == 5 || sub == 0x0A ? logical.delete(q) : sub == 9 ? logical.maintain(q, 1) : reply(q, INVALID, 8);
		case 0x34:
			return sub >= 1 && sub <= 0x0A ? logical.maintain(q, sub) : sub == 0x0B ? drives.spare(q)
					: sub == 0x0C || sub == 0x0D ? drives.scan(q, sub == 0x0C) : sub == 0x0E ? drives.copy(q) : reply(q, INVALID, 8);
		case 0x35:
			return sub == 1 ? logical.setPartitions(q) : sub == 2 ? logical.namePartition(q) : reply(q, INVALID, 8);
		case 0x10:
			return valueList(q);
		case 0x16:
			return host.lunQuery(q);
		case 0x52:
			return sub >= 1 && sub <= 4 ? host.lunWrite(q, sub) : reply(q, INVALID, 8);
		case 0x59:
			return host.hostIds(q);
		case 0x11: { // stripe sizes for RAID level [8] (2..7), the default from page 6/2
			int level = Rec.u(q, 8, 1);
			return level < 2 || level > 7 ? reply(q, INVALID, 8)
					: values(q, 8, page(6, 2, 0).get("Default Stripe Size Index"), STRIPES);
		}
		case 0x0F:
			return record(q, enclosure.peripheral());
		case 0x14:
			return drives.progress(q);
		case 0x18:
			return drives.channelTest(q);
		case 0x19:
			return drives.scsi(q);
		case 0x23:
			return drives.diagnose(q);
		case 0x37:
			return drives.reserve(q);
		case 0x08:
			return misc(q, sub);
		case 0x15:
			return ops.statistics(q);
		case 0x42:
			return ops.setStatistics(q);
		}
		return reply(q, INVALID, 8);
	}

	static byte[] reply(byte[] q, int status, int len) {
		byte[] r = new byte[len];
		System.arraycopy(q, 0, r, 0, 4);
		Tool.setValue(r, status, 4, 2);
		return r;
	}

	/** Status 0 and a record from 8. */
	static byte[] record(byte[] q, Rec rec) {
		byte[] r = reply(q, OK, 8 + rec.b.length);
		System.arraycopy(rec.b, 0, r, 8, rec.b.length);
		return r;
	}

	// valid values of page items {page, subpage, item line, values...}; 6/1/4, 6/1/5 and 6/2/6 come from the channels
	private static final int[][] VALUES = { { 6, 1, 7, 0, 1, 2 }, { 6, 1, 8, 0, 1, 2, 5, 10, 30, 60 }, { 6, 2, 4, 0, 1 },
			{ 6, 2, 5, 0, 1, 2, 3 }, { 6, 2, 7, 0, 1, 2 }, { 6, 2, 8, 0, 1, 5, 10, 30, 60 } };
	private static final int[] STRIPES = { 4, 5, 6, 7, 8, 9, 10, 11 };

	/**
	 * fc 0x10: [6] page, [7] subpage, the item (a line of the page's def) at [8..11]; or, in a block of
	 * 16 bytes and more, a spec length at [8..9], the item at [12..15] and the spec from 16, echoed in
	 * the reply. The list follows from 16 (after the spec).
	 */
	private byte[] valueList(byte[] q) {
		int page = q[6] & 0xFF, sub = q[7] & 0xFF, spec = q.length > 12 ? q.length - 16 : 0;
		int item = Rec.u(q, q.length > 12 ? 12 : 8, 4);
		Rec p = page(page, sub, 0);
		int[] f = p == null ? null : p.row(item);
		List<Integer> l = new ArrayList<>();
		for (int[] v : VALUES)
			if (v[0] == page && v[1] == sub && v[2] == item)
				for (int i = 3; i < v.length; i++)
					l.add(v[i]);
		int key = page << 16 | sub << 8 | item;
		if (key == 0x060105)
			l.add(0); // auto
		for (Rec c : channels) {
			boolean host = (c.get("Channel Mode Flags") & 1) == 1;
			for (int i = 0; i < 32; i++)
				if (key == 0x060104 && host && i == c.get("Channel Type")
						|| key == 0x060105 && host && (c.get("Supported Transfer Speed") >> i & 1) != 0
						|| key == 0x060206 && !host && i <= c.get("Max Supported SCSI ID"))
					if (!l.contains(i))
						l.add(i);
		}
		if (f == null || l.isEmpty())
			return reply(q, INVALID, 8);
		int[] v = new int[l.size()];
		for (int i = 0; i < v.length; i++)
			v[i] = l.get(i);
		byte[] r = values(q, 16 + spec, Rec.get(p.b, f[0], f[1]), v);
		System.arraycopy(q, q.length - spec, r, 16, spec);
		Tool.setValue(r, item, 8, 4);
		return r;
	}

	/** A value list at off: u16 count, u32 current value at off+4, u32 values from off+8. */
	static byte[] values(byte[] q, int off, long current, int[] v) {
		byte[] r = reply(q, OK, off + 8 + 4 * v.length);
		Tool.setValue(r, v.length, off, 2);
		Tool.setValue(r, current, off + 4, 4);
		for (int i = 0; i < v.length; i++)
			Tool.setValue(r, v[i], off + 8 + 4 * i, 4);
		return r;
	}

	/** fc 1: [6] page, [7] subpage; page 2/1 takes the half in the in-block [8]. Page 1/1 is the enclosure protocol, 1/2 the object interfaces. */
	private byte[] getPage(byte[] q) {
		int page = q[6] & 0xFF, sub = q[7] & 0xFF;
		if (page == 1 && sub == 1)
			return q.length < 12 ? reply(q, UNSUPPORTED, 8) : enclosure.target(q);
		if (page == 1 && sub == 2) // object interfaces
			return data.page(q);
		Rec p = page(page, sub, page == 2 && sub == 1 && q.length > 8 ? q[8] : 0);
		if (p == null)
			return reply(q, INVALID, 8);
		if (page == 0 && sub == 0) {
			int host = 0;
			for (Rec c : channels)
				host += c.get("Channel Mode Flags") & 1;
			p.set("Total Channel Count", channels.size()).set("Host Channel Count", host)
					.set("Drive Channel Count", channels.size() - host);
		}
		byte[] r = reply(q, OK, 12 + p.b.length);
		r[8] = (byte) page;
		r[9] = (byte) sub;
		Tool.setValue(r, p.b.length, 10, 2);
		System.arraycopy(p.b, 0, r, 12, p.b.length);
		return r;
	}

	/** fc 2 (SetPageData): [6] page, [7] subpage, specific block from 8, u16 item length, items from 12 + its size. */
	private byte[] setPage(byte[] q) {
		int s = 0; // the specific block length is the one that makes the item length fit the block
		while (8 + s + 2 <= q.length && Rec.u(q, 8 + s, 2) + 12 + s != q.length)
			s += 4;
		int page = q[6] & 0xFF, sub = q[7] & 0xFF;
		Rec p = page(page, sub, page == 2 && sub == 1 && s > 0 ? q[8] : 0);
		if (p == null || 8 + s + 2 > q.length)
			return reply(q, INVALID, 8);
		return reply(q, items(p, q, 12 + s, q.length, p::row), 12 + s); // item index = line of the page's def file
	}

	/**
	 * Applies {u32 index, u32 mask, value} items from o to end. The value is a u32 for a field of up
	 * to 4 bytes, else a u32 byte count and the bytes (a string).
	 */
	private static int items(Rec r, byte[] q, int o, int end, IntFunction<int[]> field) {
		while (o + 12 <= end) {
			int[] f = field.apply(Rec.u(q, o, 4));
			if (f == null)
				return INVALID;
			if (f[1] <= 4) {
				r.apply(f, Rec.get(q, o + 4, 4), Rec.get(q, o + 8, 4));
				o += 12;
			} else {
				int n = Rec.u(q, o + 8, 4);
				r.text(f, Arrays.copyOfRange(q, o + 12, o + 12 + n));
				o += 12 + n;
			}
		}
		return OK;
	}

	/**
	 * fc 4: [8] logical channel (255 all), [9] type (255 all drives; 63 remote media, the partitions
	 * other controllers assigned here, as IDs on pseudo channel 31), [12..15] LD id (0 any; a deleted
	 * one's former members).
	 */
	private byte[] driveList(byte[] q) {
		int chl = q[8] & 0xFF, ld = Rec.u(q, 12, 4);
		if ((q[9] & 0xFF) == 63) {
			int n = data.remote().size();
			byte[] r = reply(q, OK, 12 + 4 * n);
			Tool.setValue(r, n, 8, 2);
			for (int i = 0; i < n; i++) {
				r[12 + 4 * i] = 31;
				r[13 + 4 * i] = (byte) i;
			}
			return r;
		}
		List<Rec> l = new ArrayList<>();
		for (Rec d : disks)
			if ((chl == 255 || d.get("Logical Channel Number") == chl)
					&& (ld == 0 || logical.members(ld).contains(d)))
				l.add(d);
		byte[] r = reply(q, OK, 12 + 4 * l.size());
		Tool.setValue(r, l.size(), 8, 2);
		for (int i = 0; i < l.size(); i++) {
			Rec d = l.get(i);
			r[12 + 4 * i] = (byte) d.get("Logical Channel Number");
			r[13 + 4 * i] = (byte) d.get("SCSI ID");
			r[14 + 4 * i] = (byte) d.get("SCSI LUN");
			r[15 + 4 * i] = (byte) (d.get("Drive State") >> 7); // 1 = offline
		}
		return r;
	}

	/** fc 8, sub-operation in [4], parameter in [8]. */
	private byte[] misc(byte[] q, int sub) {
		switch (sub) {
		case 0x01: { // [8]: 4 query (the state is the reply's status; a shutdown or engage is done on the next query),
			int s = state, op = q[8]; // 3 shut down, 2 engage the firmware received, 1 reset
			if (op == 4 && state == 1)
				state = 3;
			else if (op == 4 && state == 2) {
				ops.engage();
				s = 3;
			} else if (op == 3 && state == 0) {
				state = 1;
				page(3, 1, 0).set(Operations.DIRTY, 0);
				event(1, 0, 0, false, "Controller shutdown");
			} else if (op == 2 && state == 0 && ops.complete())
				state = 2;
			else if (op == 1)
				ops.restart();
			else if (op != 4)
				return reply(q, INVALID, 8);
			return reply(q, op == 4 ? s : OK, 8);
		}
		case 0x21: { // date and time: [8..11] boot, [16..19] now (seconds since BASETIME), [20] zone
			byte[] r = reply(q, OK, 28);
			Tool.setValue(r, bootTime / 1000 - BASETIME, 8, 4);
			Tool.setValue(r, now() / 1000 - BASETIME, 16, 4);
			r[20] = (byte) zone;
			return r;
		}
		case 0x0D: // set date and time: block from 8 = u32 seconds since BASETIME, s8 zone in quarter hours
			clockOffset = (Rec.get(q, 8, 4) + BASETIME) * 1000 - System.currentTimeMillis();
			zone = q[12];
			return reply(q, OK, 8);
		case 0x0C: { // password: [8..11] bit 0 set (else check), index from bit 4; [12..13] length, bytes from 16
			int op = Rec.u(q, 8, 4);
			String pw = new String(q, 16, Rec.u(q, 12, 2));
			if ((op & 1) != 0)
				passwords.put(op >> 4, pw);
			return reply(q, (op & 1) != 0 || password(op >> 4).equals(pw) ? OK : BAD_PASSWORD, 16);
		}
		case 0x0E: // RS-232 port [8]: baud rate index [9] / termination [9], kept in page 4/1
		case 0x0F: {
			int[] f = page(4, 1, 0).field("RS-232 Port " + q[8] + (sub == 0x0E ? " Baud Rate Index" : " Termination"));
			if (f == null)
				return reply(q, INVALID, 12);
			Tool.setValue(page(4, 1, 0).b, q[9], f[0], f[1]);
			byte[] r = reply(q, OK, 12);
			r[8] = q[8];
			r[9] = q[9];
			return r;
		}
		case 0x84: // licences: no key installed, none can be; a query ([8] 0x21, number at [12..13]) reads 0 days,
			if (q[8] == 0x21) { // the dummy-key and scale-out ones (0x1109, 0x110A) additional status 0xFFFF
				byte[] r = reply(q, OK, 32);
				Tool.setValue(r, Rec.u(q, 12, 2) == 0x1109 || Rec.u(q, 12, 2) == 0x110A ? 0xFFFF : 0, 6, 2);
				return r;
			}
		}
		return ops.misc(q, sub);
	}
}
