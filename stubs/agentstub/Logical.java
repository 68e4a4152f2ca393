// Stands in for the storage controller's logical storage (see AgentStub): its logical drives and
// volumes, their partitions and maintenance tasks, and the deleted drives. Records are laid out by the
// library's def files (ld342.def, ld347.def, lv347.def). Sizes are kept in MB and sent as sectors
// (MB << 11).
package agentstub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tool.Tool;

class Logical {

	// maintenance tasks; each progress query (function 0x13) advances the running one by a quarter
	static final int EXPAND = 1, ADD = 2, MIGRATE = 3, REBUILD = 4, PARITY = 5;
	// event codes: 3 = the member drives changed (the library then re-reads every disk), 0 = other
	static final int DRIVES = 3, OTHER = 0;
	static final int NAME_MAX = 15;

	/** A logical drive, or a logical volume of logical drives. */
	static class Vol {
		int id, raid, variation, raidN, stripe, wp, assign, status, spares;
		int state; // bits 0-1: 0 on-line, 2 off-line, 3 cleared; bit 2 deleted
		boolean lv;
		long mb;
		String name = "";
		List<Rec> disks = new ArrayList<>(); // drive members, spares last
		List<Vol> lds = new ArrayList<>(); // volume members
		Vol parent; // the volume a drive belongs to
		final List<Part> parts = new ArrayList<>();
		int task, done; // running task and its percentage
		long taskMB; // size when the task ends (0 = keep)
		int[] taskRaid; // migrate: stripe, RAID level, variation, N
		List<Rec> taskDisks = new ArrayList<>();
		List<Vol> taskLds = new ArrayList<>();
	}

	static class Part {
		long start, size;
		int tag;
		String name = "";

		Part(long start, long size, int tag) {
			this.start = start;
			this.size = size;
			this.tag = tag;
		}
	}

	final Controller c;
	final List<Vol> vols = new ArrayList<>(), deleted = new ArrayList<>();
	private int next = 0x100;

	Logical(Controller c) {
		this.c = c;
	}

	Vol vol(int id, List<Vol> from) {
		for (Vol v : from)
			if (v.id == id)
				return v;
		return null;
	}

	/** The disks of a drive, deleted or not (none for an unknown id). */
	List<Rec> members(int id) {
		Vol v = vol(id, vols) != null ? vol(id, vols) : vol(id, deleted);
		return v == null ? new ArrayList<>() : v.disks;
	}

	private byte[] bad(byte[] q) {
		return Controller.reply(q, Controller.INVALID, 8);
	}

	private byte[] ok(byte[] q) {
		return Controller.reply(q, Controller.OK, 8);
	}

	// ---- reads

	/** fc 6: [8..11] 0 = the drives, -1 = the deleted ones, else the drives of that volume; [8] count, ids from 12. */
	byte[] list(byte[] q, boolean volumes) {
		int which = volumes ? 0 : Rec.u(q, 8, 4);
		List<Vol> l = new ArrayList<>();
		Vol lv = vol(which, vols);
		if (which == -1)
			l.addAll(deleted);
		else if (lv != null)
			l.addAll(lv.lds);
		else if (which == 0)
			for (Vol v : vols)
				if (v.lv == volumes)
					l.add(v);
		byte[] r = Controller.reply(q, Controller.OK, 12 + 4 * l.size());
		r[8] = (byte) l.size();
		for (int i = 0; i < l.size(); i++)
			Tool.setValue(r, l.get(i).id, 12 + 4 * i, 4);
		return r;
	}

	/** A record by def: ld342.def (fc 7), ld347.def (fc 9, drives and volumes) or lv347.def (fc 0x0B). */
	byte[] record(byte[] q, String def) {
		Vol v = vol(Rec.u(q, 8, 4), vols);
		if (v == null && def.equals("ld347.def"))
			v = vol(Rec.u(q, 8, 4), deleted);
		if (v == null || def.equals("ld342.def") && v.lv || def.equals("lv347.def") && !v.lv)
			return bad(q);
		Rec r = new Rec(def, def.equals("ld342.def") ? 124 : def.equals("lv347.def") ? 100 : 248);
		int list = r.end(), n = v.lv ? v.lds.size() : v.disks.size();
		r.set("Logical Drive ID", v.id).set("RAID Level", v.raid).set("Stripe Size Index", v.stripe)
				.set("Logical Drive Size", v.mb << 11).set("Logical Drive Status", v.status)
				.set("Logical Drive State", v.state).set("Write Policy", v.wp).set("Assigned Controller", v.assign)
				.set("Logical Volume ID", v.parent == null ? 0 : v.parent.id)
				.set("Logical Drive Name Maximum Length", NAME_MAX).set("Logical Drive Name", v.name)
				.set("Number Of Member Drives", n).set("Member List Offset", list);
		for (int i = 0; i < n; i++)
			if (v.lv)
				Tool.setValue(r.b, v.lds.get(i).id, list + 4 * i, 4);
			else {
				Rec d = v.disks.get(i);
				r.b[list + 4 * i] = (byte) d.get("Logical Channel Number");
				r.b[list + 4 * i + 1] = (byte) d.get("SCSI ID");
				r.b[list + 4 * i + 2] = (byte) d.get("SCSI LUN");
			}
		return Controller.record(q, r);
	}

	/**
	 * fc 0x0C (part -1: [7] 1 = table at 16; 2 = table at [18..19], the first partition's name at
	 * [22..23], length [20..21]) and 0x0D (one partition, named form); [8] and [10] the count.
	 */
	byte[] partitions(byte[] q, int part) {
		Vol v = vol(Rec.u(q, 8, 4), vols);
		if (v == null || part >= v.parts.size())
			return bad(q);
		int n = part < 0 ? v.parts.size() : 1, first = Math.max(part, 0);
		boolean named = part >= 0 || q[7] == 2;
		byte[] name = v.parts.get(first).name.getBytes();
		int table = named ? 24 : 16;
		byte[] r = Controller.reply(q, Controller.OK, table + 16 * n + (named ? name.length : 0));
		r[8] = r[10] = (byte) v.parts.size();
		for (int i = 0; i < n; i++) {
			Tool.setValue(r, v.parts.get(first + i).start << 11, table + 16 * i, 8);
			Tool.setValue(r, v.parts.get(first + i).size << 11, table + 16 * i + 8, 8);
		}
		if (named) {
			Tool.setValue(r, table, 18, 2);
			Tool.setValue(r, name.length, 20, 2);
			Tool.setValue(r, table + 16 * n, 22, 2);
			System.arraycopy(name, 0, r, table + 16 * n, name.length);
		}
		return r;
	}

	/** fc 0x0E: [16..17] partition; [12] attribute flags (none), [14] tag. */
	byte[] partitionTag(byte[] q) {
		Vol v = vol(Rec.u(q, 8, 4), vols);
		int i = Rec.u(q, 16, 2);
		if (v == null || i >= v.parts.size())
			return bad(q);
		byte[] r = Controller.reply(q, Controller.OK, 16);
		r[14] = (byte) v.parts.get(i).tag;
		return r;
	}

	/** fc 0x13: [7] task flags (bit 1 parity), {u32 total, u32 done} at 8; a finished task reads 100 of 100. */
	byte[] progress(byte[] q) {
		Vol v = vol(Rec.u(q, 8, 4), vols);
		if (v == null)
			return bad(q);
		byte[] r = Controller.reply(q, Controller.OK, 32);
		r[7] = (byte) (v.task == PARITY ? 2 : 0);
		if (v.task != 0 && (v.done += 25) >= 100)
			finish(v);
		Tool.setValue(r, 100, 8, 4);
		Tool.setValue(r, v.task == 0 ? 100 : v.done, 12, 4);
		return r;
	}

	// ---- writes

	private static boolean free(Rec d) {
		return d != null && d.get("Logical Drive ID") == 0 && (d.get("Drive Status") == 0 || d.get("Drive Status") == 2);
	}

	private Rec disk(byte[] q, int o) {
		for (Rec d : c.disks)
			if (d.get("Logical Channel Number") == Rec.u(q, o, 1) && d.get("SCSI ID") == Rec.u(q, o + 1, 1)
					&& d.get("SCSI LUN") == Rec.u(q, o + 2, 1))
				return d;
		return null;
	}

	/** n free disks ({chl, id, lun, 0} from o), or null if one is not free or given twice. */
	private List<Rec> freeDisks(byte[] q, int o, int n) {
		List<Rec> l = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Rec d = disk(q, o + 4 * i);
			if (!free(d) || l.contains(d))
				return null;
			l.add(d);
		}
		return l;
	}

	/** n logical drives in no volume (u32 ids from o), or null. */
	private List<Vol> freeDrives(byte[] q, int o, int n) {
		List<Vol> l = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Vol v = vol(Rec.u(q, o + 4 * i, 4), vols);
			if (v == null || v.lv || v.parent != null || l.contains(v))
				return null;
			l.add(v);
		}
		return l;
	}

	private static long minMB(List<Rec> disks) {
		long mb = Long.MAX_VALUE;
		for (Rec d : disks)
			mb = Math.min(mb, d.get("Drive Size") >> 11);
		return mb;
	}

	/** The most a drive of these disks holds at this RAID level (Tool's rule), or the sum of a volume's drives. */
	private static long capacity(Vol v, int raid, int variation, int raidN, List<Rec> disks, List<Vol> lds) {
		if (v.lv) {
			long mb = 0;
			for (Vol d : lds)
				mb += d.mb;
			return mb;
		}
		return disks.isEmpty() ? 0 : Tool.caculateLdSize(raid, variation, raidN, disks.size(), v.spares, minMB(disks));
	}

	private void mark(Vol v, List<Rec> disks, int status) {
		for (Rec d : disks)
			d.set("Logical Drive ID", v == null ? 0 : v.id).set("Drive Status", status);
	}

	/** Marks the disks of v as its members, and the last ones as its local spares. */
	private void claim(Vol v) {
		mark(v, v.disks.subList(0, v.disks.size() - v.spares), 1);
		mark(v, v.disks.subList(v.disks.size() - v.spares, v.disks.size()), 9);
	}

	/** Logs an event of type 33 (logical drive / volume) and tells the sessions (data update 2). */
	private void changed(Vol v, int code, String what) {
		c.event(33, code, v.id, v.lv, (v.lv ? "Logical volume " : "Logical drive ") + what);
		c.update(2, v.id, v.lv ? 2 : 1, 0x12);
	}

	/** The same for a partition change (data update 3). */
	private void partitionsChanged(Vol v, String what) {
		c.event(33, OTHER, v.id, v.lv, what);
		c.update(3, v.id, 0, 0x35);
	}

	/**
	 * fc 0x12 sub 1 (342 block: [4] RAID, [5] stripe, [6..7] bits 5-6 write policy / bit 7 assign,
	 * [8..11] size, [12] disks, [13] spares, entries from 16) and sub 2 (347 block, a volume when [3]
	 * bit 7: [8] stripe, [10..11] members, [12] RAID, [13] variation, [14..15] N, [16..23] size,
	 * [28..31] write policy | 8, +4 for the secondary, [36..37] spares, list at [58..59]); size 0 = all.
	 * The new id at [8].
	 */
	byte[] create(byte[] q, int sub) {
		Vol v = new Vol();
		int n, list;
		long mb;
		if (sub == 1) {
			if (Rec.u(q, 8, 4) != 0) // associating a drive with an existing one is not served
				return bad(q);
			v.raid = Rec.u(q, 12, 1);
			v.stripe = Rec.u(q, 13, 1);
			v.wp = Rec.u(q, 14, 1) >> 5 & 3;
			v.assign = Rec.u(q, 14, 1) >> 7;
			mb = Rec.get(q, 16, 4) >> 11;
			n = Rec.u(q, 20, 1);
			v.spares = Rec.u(q, 21, 1);
			list = 24;
		} else if (sub == 2) {
			v.lv = (Rec.u(q, 11, 1) & 0x80) != 0;
			v.stripe = Rec.u(q, 16, 1);
			v.raid = Rec.u(q, 20, 1);
			v.variation = Rec.u(q, 21, 1);
			v.raidN = Rec.u(q, 22, 2);
			mb = Rec.get(q, 24, 8) >> 11;
			v.wp = Rec.u(q, 36, 4) & 3;
			v.assign = Rec.u(q, 36, 4) >> 2 & 1;
			v.spares = v.lv ? 0 : Rec.u(q, 44, 2);
			n = Rec.u(q, 18, 2) + v.spares;
			list = 8 + Rec.u(q, 66, 2);
		} else { // sub 7, a volume: [12] drives, [13] RAID, [14] bits 5-6 write policy / bit 7 assign, ids from 16
			v.lv = true;
			n = Rec.u(q, 12, 1);
			v.raid = Rec.u(q, 13, 1);
			v.wp = Rec.u(q, 14, 1) >> 5 & 3;
			v.assign = Rec.u(q, 14, 1) >> 7;
			mb = 0;
			list = 16;
		}
		List<Rec> disks = v.lv ? new ArrayList<>() : freeDisks(q, list, n);
		List<Vol> lds = v.lv ? freeDrives(q, list, n) : new ArrayList<>();
		if (disks == null || lds == null || n == 0)
			return bad(q);
		long max = capacity(v, v.raid, v.variation, v.raidN, disks, lds);
		if (max <= 0 || mb > max)
			return bad(q);
		v.mb = mb == 0 ? max : mb;
		v.id = (v.lv ? 0x80000000 : 0) | next++;
		v.disks = disks;
		v.lds = lds;
		claim(v);
		for (Vol d : lds)
			d.parent = v;
		v.parts.add(new Part(0, v.mb, 0));
		vols.add(v);
		changed(v, DRIVES, "created");
		byte[] r = Controller.reply(q, Controller.OK, 12);
		Tool.setValue(r, v.id, 8, 4);
		return r;
	}

	/** fc 0x12 sub 4 / 0x0A (delete) and 5 (abort the creation): the disks are freed; a drive in a volume stays. */
	byte[] delete(byte[] q) {
		Vol v = vol(Rec.u(q, 8, 4), vols);
		if (v == null || v.parent != null || c.data.uses(v.id, -1)) // a drive data services stand on stays
			return bad(q);
		vols.remove(v);
		c.drives.cancel(v.disks);
		mark(null, v.disks, 2);
		mark(null, v.taskDisks, 2);
		for (Vol d : v.lds)
			d.parent = null;
		for (Vol d : v.taskLds)
			d.parent = null;
		v.state |= 4;
		c.host.dropVolume(v.id);
		if (!v.lv && c.ei() >= 321) // deleted drives are kept where the EI version lists them
			deleted.add(v);
		changed(v, DRIVES, "deleted");
		return ok(q);
	}

	/**
	 * fc 0x12 sub 3 / 6 (drive) and 8 (volume): {u32 index, u32 mask, u32 value} from 12. Index 8 =
	 * name (value = length, the bytes follow), 4 = bits 5-6 write policy / bit 7 assign (a volume's
	 * index 8 with sub 8), 0x0B = bits 0-1 write policy / bit 2 assign, 5 = status, 0x11 = state (a
	 * deleted drive takes only this, and comes back when bit 2 is cleared while its disks are free).
	 */
	byte[] params(byte[] q, int sub) {
		Vol v = vol(Rec.u(q, 8, 4), vols), gone = vol(Rec.u(q, 8, 4), deleted);
		for (int o = 12; o + 12 <= q.length; o += 12) {
			int index = Rec.u(q, o, 4), mask = Rec.u(q, o + 4, 4), value = Rec.u(q, o + 8, 4);
			if (v == null && (gone == null || index != 0x11))
				return bad(q);
			if (index == 8 && sub == 8)
				index = 4;
			if (index == 8 && (value > NAME_MAX || o + 12 + value > q.length))
				return bad(q);
			switch (index) {
			case 8:
				v.name = new String(q, o + 12, value);
				o += value;
				break;
			case 4: {
				int f = apply(v.wp << 5 | v.assign << 7, mask, value);
				v.wp = f >> 5 & 3;
				v.assign = f >> 7 & 1;
				break;
			}
			case 0x0B: {
				int f = apply(v.wp | (v.assign == 0 ? 8 : 12), mask, value);
				v.wp = f & 3;
				v.assign = f >> 2 & 1;
				break;
			}
			case 5:
				v.status = apply(v.status, mask, value);
				break;
			case 0x11:
				if (v != null) {
					v.state = apply(v.state, mask, value) & 3;
					break;
				}
				if ((apply(gone.state, mask, value) & 4) != 0)
					return bad(q);
				for (Rec d : gone.disks)
					if (!free(d))
						return bad(q);
				gone.state = apply(gone.state, mask, value);
				deleted.remove(gone);
				vols.add(v = gone);
				claim(v);
				changed(v, DRIVES, "undeleted");
				return ok(q);
			default:
				return bad(q);
			}
		}
		changed(v, OTHER, "parameters changed");
		return ok(q);
	}

	private static int apply(int old, int mask, int value) {
		return mask == 0 ? value : (old & ~mask) | (value & mask);
	}

	/** fc 0x35 sub 1: [16..17] n, {u64 start, u64 size} from 20, in order, within the drive. Unchanged starts keep tag and name. */
	byte[] setPartitions(byte[] q) {
		Vol v = vol(Rec.u(q, 8, 4), vols);
		int n = Rec.u(q, 16, 2);
		if (v == null || n == 0 || n > c.page(0, 0, 0).get("Max Supported Partition Count Per Logical Volume"))
			return bad(q);
		List<Part> l = new ArrayList<>();
		long end = 0;
		for (int i = 0; i < n; i++) {
			long start = Rec.get(q, 20 + 16 * i, 8) >> 11, size = Rec.get(q, 28 + 16 * i, 8) >> 11;
			if (start < end || size <= 0 || (end = start + size) > v.mb)
				return bad(q);
			Part p = new Part(start, size, -1);
			for (Part o : v.parts)
				if (o.start == start) {
					p.tag = o.tag;
					p.name = o.name;
				}
			l.add(p);
		}
		for (Part p : l)
			for (int t = 0; p.tag < 0; t++) {
				boolean used = false;
				for (Part o : l)
					used |= o.tag == t;
				if (!used)
					p.tag = t;
			}
		for (Part o : v.parts) // a partition data services stand on keeps its place
			if (c.data.uses(v.id, o.tag) && !l.stream().anyMatch(p -> p.tag == o.tag && p.size == o.size))
				return bad(q);
		v.parts.clear();
		v.parts.addAll(l);
		partitionsChanged(v, "Partitions changed");
		return ok(q);
	}

	/** fc 0x35 sub 2: [16..17] partition, [18..19] name length, the name from 20. */
	byte[] namePartition(byte[] q) {
		Vol v = vol(Rec.u(q, 8, 4), vols);
		int i = Rec.u(q, 16, 2), len = Rec.u(q, 18, 2);
		if (v == null || i >= v.parts.size() || 20 + len > q.length)
			return bad(q);
		v.parts.get(i).name = new String(q, 20, len);
		partitionsChanged(v, "Partition named");
		return ok(q);
	}

	/**
	 * fc 0x34: 1 expand ([12..19] new size), 2 abort it, 3 add disks ([12..13] n, from 16), 4 / 5
	 * migrate a drive / volume ([12] stripe, [13] RAID, [14] variation, [15] N, [16..23] size, [24..25]
	 * n, disks or drive ids from 28), 6 rebuild, 7 / 8 continue, 9 regenerate parity, 0x0A abort the
	 * rebuild or the parity check; fc 0x12 sub 9 expands a volume too.
	 */
	byte[] maintain(byte[] q, int sub) {
		Vol v = vol(Rec.u(q, 8, 4), vols);
		if (v == null || (sub == 2 ? v.task != EXPAND : sub == 0x0A ? v.task != REBUILD && v.task != PARITY
				: sub == 7 || sub == 8 ? v.task == 0 : v.task != 0)) // one task at a time; continue / abort a running one
			return bad(q);
		switch (sub) {
		case 1: {
			long mb = Rec.get(q, 12, 8) >> 11;
			if (mb <= v.mb || mb > capacity(v, v.raid, v.variation, v.raidN, v.disks, v.lds))
				return bad(q);
			v.taskMB = mb;
			return start(q, v, EXPAND);
		}
		case 3: {
			List<Rec> add = v.lv ? null : freeDisks(q, 16, Rec.u(q, 12, 2));
			if (add == null || add.isEmpty())
				return bad(q);
			mark(v, v.taskDisks = add, 6);
			return start(q, v, ADD);
		}
		case 4:
		case 5: {
			int n = Rec.u(q, 24, 2);
			List<Rec> disks = new ArrayList<>(v.disks);
			List<Vol> lds = new ArrayList<>(v.lds);
			List<Rec> newDisks = v.lv ? new ArrayList<>() : freeDisks(q, 28, n);
			List<Vol> newLds = v.lv ? freeDrives(q, 28, n) : new ArrayList<>();
			if (newDisks == null || newLds == null || v.lv != (sub == 5))
				return bad(q);
			disks.addAll(disks.size() - v.spares, newDisks);
			lds.addAll(newLds);
			long mb = Rec.get(q, 16, 8) >> 11;
			long max = capacity(v, Rec.u(q, 13, 1), Rec.u(q, 14, 1), Rec.u(q, 15, 1), disks, lds);
			if (mb == 0)
				mb = max;
			if (mb < v.mb || mb > max)
				return bad(q);
			v.taskMB = mb;
			v.taskRaid = new int[] { Rec.u(q, 12, 1), Rec.u(q, 13, 1), Rec.u(q, 14, 1), Rec.u(q, 15, 1) };
			v.taskDisks = newDisks;
			v.taskLds = newLds;
			mark(v, newDisks, 7);
			for (Vol d : newLds)
				d.parent = v;
			return start(q, v, MIGRATE);
		}
		case 6:
			v.status = v.status & ~7 | 1; // rebuilding
			return start(q, v, REBUILD);
		case 9:
			return start(q, v, PARITY);
		case 2:
		case 0x0A:
			v.status &= ~7;
			v.task = 0;
			changed(v, OTHER, "task aborted");
		}
		return ok(q);
	}

	private byte[] start(byte[] q, Vol v, int task) {
		v.task = task;
		v.done = 0;
		changed(v, OTHER, "task started");
		return ok(q);
	}

	private void finish(Vol v) {
		int code = v.task == ADD || v.task == MIGRATE ? DRIVES : OTHER;
		if (code == DRIVES) {
			v.disks.addAll(v.disks.size() - v.spares, v.taskDisks);
			v.lds.addAll(v.taskLds);
			mark(v, v.taskDisks, 1);
		}
		if (v.task == MIGRATE) {
			v.stripe = v.taskRaid[0];
			v.raid = v.taskRaid[1];
			v.variation = v.taskRaid[2];
			v.raidN = v.taskRaid[3];
		}
		if (v.task == EXPAND || v.task == MIGRATE)
			v.mb = v.taskMB;
		v.status &= ~7;
		v.task = 0;
		v.taskDisks = new ArrayList<>();
		v.taskLds = new ArrayList<>();
		changed(v, code, "task completed");
	}

	// ---- the configuration image (Operations): drives before the volumes made of them, disks by index

	void save(DataOutputStream o) throws IOException {
		o.writeInt(next);
		o.writeInt(vols.size());
		for (Vol v : vols) {
			for (int i : new int[] { v.id, v.raid, v.variation, v.raidN, v.stripe, v.wp, v.assign, v.status, v.spares,
					v.state, v.lv ? 1 : 0, v.disks.size(), v.lds.size(), v.parts.size() })
				o.writeInt(i);
			o.writeLong(v.mb);
			o.writeUTF(v.name);
			for (Rec d : v.disks)
				o.writeInt(c.disks.indexOf(d));
			for (Vol d : v.lds)
				o.writeInt(d.id);
			for (Part p : v.parts) {
				o.writeLong(p.start);
				o.writeLong(p.size);
				o.writeInt(p.tag);
				o.writeUTF(p.name);
			}
		}
	}

	/** Replaces the drives and volumes (with no task running) by those of an image. */
	void load(DataInputStream in) throws IOException {
		next = Math.max(next, in.readInt());
		vols.clear();
		for (int n = in.readInt(); n > 0; n--) {
			Vol v = new Vol();
			v.id = in.readInt();
			v.raid = in.readInt();
			v.variation = in.readInt();
			v.raidN = in.readInt();
			v.stripe = in.readInt();
			v.wp = in.readInt();
			v.assign = in.readInt();
			v.status = in.readInt();
			v.spares = in.readInt();
			v.state = in.readInt();
			v.lv = in.readInt() == 1;
			int disks = in.readInt(), lds = in.readInt(), parts = in.readInt();
			v.mb = in.readLong();
			v.name = in.readUTF();
			for (int i = 0; i < disks; i++)
				v.disks.add(c.disks.get(in.readInt()));
			for (int i = 0; i < lds; i++) {
				v.lds.add(vol(in.readInt(), vols));
				v.lds.get(i).parent = v;
			}
			for (int i = 0; i < parts; i++) {
				v.parts.add(new Part(in.readLong(), in.readLong(), in.readInt()));
				v.parts.get(i).name = in.readUTF();
			}
			deleted.remove(vol(v.id, deleted));
			vols.add(v);
		}
	}
}
