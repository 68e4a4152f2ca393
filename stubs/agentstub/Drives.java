// Stands in for the storage controller's drive side (see AgentStub): spares, media scans, reserved
// space, copy-and-replace and clones (each a task a progress query advances by a quarter), drive
// diagnostics (scan, add and clear a device, low-level format, read/write tests), SCSI pass-through to
// the devices on the drive channel (the disks and the enclosure's SES processor), and the drive
// channel diagnostics run while the controller is shut down.
package agentstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tool.Tool;

class Drives {

	static final int SCAN = -1, COPY = 3, CLONE = 0, CLONE_REPLACE = 1; // task kinds (copies as the request's op)
	static final int FORMAT = 0x11, READ_TEST = 0x14, WRITE_READ_TEST = 0x17;

	/** A task on a disk: a media scan, or a copy or clone from src to dst; or a diagnostic (code). */
	static class Task {
		int kind, done, code, passes;
		boolean continuous, clone;
		Rec src, dst;
		int before; // the target's status and logical drive before
		long beforeLd;
	}

	/** A SCSI command by tag: its target (null: none there), CDB, the data in or out. */
	static class Command {
		Rec target;
		boolean ses, executed;
		byte[] cdb, in = new byte[0], out;
		int outFill, status, senseLen;
		byte[] sense = new byte[0];
	}

	final Controller c;
	final List<Rec> unlisted = new ArrayList<>(); // on the bus but not in the drive list until scanned
	final Map<Rec, Task> tasks = new HashMap<>();
	final Map<Rec, Integer> lastTest = new HashMap<>(); // the code of the diagnostic that last ran
	final Map<Rec, Integer> beforeSpare = new HashMap<>(); // a spare's status before it became one
	final Map<Rec, Task> clones = new HashMap<>(); // valid clones and their sources
	final List<Integer> identify = new ArrayList<>(); // SCSI ids whose identify light is on
	final Map<Long, Command> commands = new HashMap<>();
	long nextTag = 1;
	long[] diagnostics; // the last channel diagnostics: type, channel, target, iterations

	Drives(Controller c) {
		this.c = c;
	}

	private static byte[] bad(byte[] q) {
		return Controller.reply(q, Controller.INVALID, 8);
	}

	/** The disk at (logical drive channel, id, lun) from o; listed ones only unless all. */
	private Rec disk(byte[] q, int o, boolean all) {
		List<Rec> l = new ArrayList<>(c.disks);
		if (all)
			l.addAll(unlisted);
		for (Rec d : l)
			if (d.get("Logical Channel Number") == Rec.u(q, o, 1) && d.get("SCSI ID") == Rec.u(q, o + 1, 1)
					&& d.get("SCSI LUN") == Rec.u(q, o + 2, 1))
				return d;
		return null;
	}

	/** The disk with this SCSI id on the drive channel, listed or not. */
	Rec present(int id) {
		for (Rec d : c.disks)
			if (d.get("SCSI ID") == id)
				return d;
		for (Rec d : unlisted)
			if (d.get("SCSI ID") == id)
				return d;
		return null;
	}

	boolean identified(int id) {
		return identify.contains(id);
	}

	private boolean free(Rec d) {
		return d != null && d.get("Logical Drive ID") == 0 && (d.get("Drive Status") == 0 || d.get("Drive Status") == 2)
				&& !tasks.containsKey(d) && (d.get("Drive State") & 1) == 0;
	}

	private void drive(Rec d, String what) {
		c.event(17, 0, (int) d.get("Logical Drive ID"), false, "Drive " + d.get("SCSI ID") + " " + what);
		c.update(5, (int) (d.get("Logical Channel Number") | d.get("SCSI ID") << 8), 0, 0x34);
	}

	// ---- spares, media scan, reserved space, copies (fc 0x34 subs 0x0B-0x0E, 0x14, 0x37)

	/**
	 * fc 0x34 sub 0x0B: [8..11] LD id, disk at [12..14], [15] mode: 1 = spare (LD id 0 global, else
	 * local to that drive), 3 = enclosure spare (LD id 1, from EI 03.17), 0 / 2 = remove the global or
	 * local / enclosure spare, 0xFF = remove whichever it is.
	 */
	byte[] spare(byte[] q) {
		Rec d = disk(q, 12, false);
		int ld = Rec.u(q, 8, 4), mode = Rec.u(q, 15, 1);
		Logical.Vol v = c.logical.vol(ld, c.logical.vols);
		if (d == null)
			return bad(q);
		boolean spare = d.get("Drive Status") == 9 && !tasks.containsKey(d);
		long was = d.get("Logical Drive ID");
		if (mode == 1 || mode == 3) {
			if (!free(d) || mode == 3 && (ld != 1 || c.ei() < 317) || mode == 1 && ld != 0 && (v == null || v.lv))
				return bad(q);
			if (mode == 1 && ld != 0) {
				v.disks.add(d);
				v.spares++;
			}
			beforeSpare.put(d, (int) d.get("Drive Status"));
			d.set("Drive Status", 9).set("Logical Drive ID", ld);
		} else if (mode == 0 || mode == 2 || mode == 0xFF) {
			if (!spare || mode != 0xFF && was != ld || mode == 2 && ld != 1)
				return bad(q);
			Logical.Vol of = c.logical.vol((int) was, c.logical.vols);
			if (of != null && of.disks.remove(d))
				of.spares--;
			d.set("Drive Status", beforeSpare.getOrDefault(d, 2)).set("Logical Drive ID", 0);
			beforeSpare.remove(d);
		} else
			return bad(q);
		drive(d, mode == 1 || mode == 3 ? "made a spare" : "no longer a spare");
		return Controller.reply(q, Controller.OK, 8);
	}

	/** fc 0x34 sub 0x0C: a media scan of the disk at [8..10], [12] 1 continuous; sub 0x0D aborts it. Drive State bit 0 while it runs. */
	byte[] scan(byte[] q, boolean start) {
		Rec d = disk(q, 8, false);
		Task t = d == null ? null : tasks.get(d);
		if (d == null || (start ? t != null || (d.get("Drive State") & 1) != 0 || d.get("Drive Status") > 9
				: t == null || t.kind != SCAN))
			return bad(q);
		if (start) {
			t = new Task();
			t.kind = SCAN;
			t.continuous = Rec.u(q, 12, 1) == 1;
			tasks.put(d, t);
		} else
			tasks.remove(d);
		d.set("Drive State", d.get("Drive State") & ~1 | (start ? 1 : 0));
		drive(d, start ? "media scan started" : "media scan aborted");
		return Controller.reply(q, Controller.OK, 8);
	}

	/**
	 * fc 0x14, the disk at [8..10]: the progress of its scan or copy ({u32 total 100, u32 done} from
	 * 8, passes done at 16), a quarter more at each query; status 1 when it runs none.
	 */
	byte[] progress(byte[] q) {
		Rec d = disk(q, 8, false);
		Task t = null;
		for (Map.Entry<Rec, Task> e : tasks.entrySet())
			if (e.getKey() == d || e.getValue().kind != SCAN && e.getValue().src == d)
				t = e.getValue();
		if (d == null || t == null || t.code != 0)
			return Controller.reply(q, d == null ? Controller.INVALID : 1, 32);
		byte[] r = Controller.reply(q, Controller.OK, 32);
		t.done += 25;
		Tool.setValue(r, 100, 8, 4);
		Tool.setValue(r, t.done, 12, 4);
		Tool.setValue(r, t.passes, 16, 4);
		if (t.done >= 100)
			finish(d, t);
		return r;
	}

	private void finish(Rec d, Task t) {
		if (t.kind == SCAN) {
			if (t.continuous) {
				t.done = 0;
				t.passes++;
			} else {
				tasks.remove(d);
				d.set("Drive State", d.get("Drive State") & ~1);
			}
			return;
		}
		tasks.remove(t.dst);
		if (t.kind == CLONE) {
			t.dst.set("Drive Status", 0x12); // a valid clone
			t.done = 100;
		} else
			replace(t.src, t.dst);
		drive(t.dst, "copy completed");
	}

	/** The target takes the source's place in its logical drive; the source is freed. */
	private void replace(Rec src, Rec dst) {
		Logical.Vol v = c.logical.vol((int) src.get("Logical Drive ID"), c.logical.vols);
		if (v.disks.remove(dst))
			v.spares--;
		v.disks.set(v.disks.indexOf(src), dst);
		dst.set("Drive Status", 1).set("Logical Drive ID", v.id).set("Logical Drive Channel number of drive being cloned", 0)
				.set("SCSI ID of drive being cloned", 0).set("SCSI LUN of drive being cloned", 0);
		src.set("Drive Status", 2).set("Logical Drive ID", 0);
		c.event(33, 3, v.id, false, "Logical drive member replaced");
		c.update(2, v.id, 1, 0x34);
	}

	/**
	 * fc 0x34 sub 0x0E, block from 8: [0] op (3 copy and replace, 0 clone, 1 clone and replace, 0x80
	 * replace by the valid clone, 0x81 abort), source at [4..6], target at [8..10] (channel 0xFF: the
	 * controller takes a spare of the source's drive, local first, then global).
	 */
	byte[] copy(byte[] q) {
		int op = Rec.u(q, 8, 1);
		Rec src = disk(q, 12, false), dst = Rec.u(q, 16, 1) == 0xFF ? null : disk(q, 16, false);
		Logical.Vol v = src == null ? null : c.logical.vol((int) src.get("Logical Drive ID"), c.logical.vols);
		if (op == 0x81 || op == 0x80) { // abort / replace: the target's task must be on that source
			Task t = dst == null ? null : tasks.getOrDefault(dst, dst.get("Drive Status") == 0x12 ? clones.get(dst) : null);
			if (t == null || t.src != src || op == 0x80 && dst.get("Drive Status") != 0x12)
				return bad(q);
			tasks.remove(dst);
			clones.remove(dst);
			if (op == 0x80)
				replace(src, dst);
			else
				dst.set("Drive Status", t.before).set("Logical Drive ID", t.beforeLd).set("Logical Drive Channel number of drive being cloned", 0)
						.set("SCSI ID of drive being cloned", 0).set("SCSI LUN of drive being cloned", 0);
			drive(dst, op == 0x80 ? "replaced its source" : "copy aborted");
			return Controller.reply(q, Controller.OK, 8);
		}
		if (v == null || src.get("Drive Status") != 1 || tasks.containsKey(src) || op != COPY && op != CLONE && op != CLONE_REPLACE)
			return bad(q);
		List<Rec> spares = new ArrayList<>(v.disks); // a local spare of the source's drive first, then a global one
		spares.addAll(c.disks);
		for (Rec s : spares)
			if (op != COPY && dst == null && s.get("Drive Status") == 9 && !tasks.containsKey(s)
					&& (s.get("Logical Drive ID") == v.id || s.get("Logical Drive ID") == 0))
				dst = s;
		if (dst == null || dst == src || (op == COPY ? !free(dst) : dst.get("Drive Status") != 9)
				|| dst.get("Drive Size") < src.get("Drive Size"))
			return bad(q);
		Task t = new Task();
		t.kind = op;
		t.src = src;
		t.dst = dst;
		t.before = (int) dst.get("Drive Status");
		t.beforeLd = dst.get("Logical Drive ID");
		tasks.put(dst, t);
		if (op == CLONE)
			clones.put(dst, t);
		dst.set("Drive Status", op == COPY ? 0x13 : 0x11).set("Logical Drive ID", v.id)
				.set("Logical Drive Channel number of drive being cloned", src.get("Logical Channel Number"))
				.set("SCSI ID of drive being cloned", src.get("SCSI ID")).set("SCSI LUN of drive being cloned", src.get("SCSI LUN"));
		drive(dst, "copy started");
		return Controller.reply(q, Controller.OK, 8);
	}

	/** fc 0x37, the disk at [8..10]: the reserved-space value list ([12..15] 0x12 alone; current 2 reserved / 0xFF not), or item 18 = 2 reserve 256 MB / 0xFF remove. */
	byte[] reserve(byte[] q) {
		Rec d = disk(q, 8, false);
		if (d == null)
			return bad(q);
		boolean reserved = d.get("Drive Reserved Space Size") > 0;
		if (q.length <= 16)
			return Controller.values(q, 8, reserved ? 2 : 0xFF, new int[] { 2, 0xFF });
		int v = Rec.u(q, 20, 4);
		if (Rec.u(q, 12, 4) != 18 || !free(d) || v != 2 && v != 0xFF)
			return bad(q);
		d.set("Drive Reserved Space Size", v == 2 ? 256 : 0);
		drive(d, v == 2 ? "space reserved" : "reserved space removed");
		return Controller.reply(q, Controller.OK, 8);
	}

	// ---- drive diagnostics (fc 0x23)

	/**
	 * fc 0x23, [4] method, u16 [8] operation, [10] action, the device at [12..14]: 1 identify (action
	 * 1 on), 2 scan (an unlisted device joins the list), 3 add (action 1) or clear (0: a free disk
	 * leaves it), 4 low-level format (0x11), 5 read (0x14) or write/read (0x17) test, 4-6 with action 1
	 * abort; 6 with action 0 queries: [6..7] 1 while a test runs, [8] its code (or the last one's),
	 * [14..15] its percent (a quarter more each query).
	 */
	byte[] diagnose(byte[] q) {
		int method = Rec.u(q, 4, 1), action = Rec.u(q, 10, 1);
		Rec d = disk(q, 12, method <= 3), listed = disk(q, 12, false);
		Task t = d == null ? null : tasks.get(d);
		boolean testing = t != null && t.code != 0;
		if (d == null)
			return bad(q);
		if (method == 1) {
			identify.remove((Object) (int) d.get("SCSI ID"));
			if (action != 0)
				identify.add((int) d.get("SCSI ID"));
		} else if (method == 2 || method == 3 && action == 1) {
			if (listed == null) {
				unlisted.remove(d);
				c.disks.add(d);
				drive(d, "scanned in");
			}
		} else if (method == 3 && action == 0) {
			if (!free(listed) || d.get("Drive Status") == 9)
				return bad(q);
			c.disks.remove(d);
			unlisted.add(d);
			drive(d, "cleared");
		} else if (method >= 4 && action == 1) {
			if (!testing)
				return bad(q);
			end(d, t);
		} else if (method == 4 || method == 5) {
			int code = method == 4 ? FORMAT : action;
			if (method == 4 && action != 0 && action != FORMAT || method == 5 && action != READ_TEST && action != WRITE_READ_TEST
					|| !free(d) || d.get("Drive Reserved Space Size") != 0)
				return bad(q);
			t = new Task();
			t.code = code;
			t.before = (int) d.get("Drive Status");
			tasks.put(d, t);
			d.set("Drive Status", 0x19);
			drive(d, code == FORMAT ? "low-level format started" : "read/write test started");
		} else if (method == 6 && action == 0) {
			byte[] r = Controller.reply(q, Controller.OK, 16);
			if (testing && (t.done += 25) >= 100)
				end(d, t);
			else if (testing)
				r[6] = 1;
			r[8] = (byte) (testing ? t.code : lastTest.getOrDefault(d, 0));
			Tool.setValue(r, testing ? t.done : 100, 14, 2);
			return r;
		} else
			return bad(q);
		return Controller.reply(q, Controller.OK, 8);
	}

	/** A deleted logical drive's copies end: their targets go back as they were. */
	void cancel(List<Rec> members) {
		for (Task t : new ArrayList<>(tasks.values()))
			if (members.contains(t.src)) {
				tasks.remove(t.dst);
				t.dst.set("Drive Status", t.before).set("Logical Drive ID", t.beforeLd);
			}
		clones.values().removeIf(t -> members.contains(t.src));
	}

	private void end(Rec d, Task t) {
		tasks.remove(d);
		lastTest.put(d, t.code);
		d.set("Drive Status", t.before);
		drive(d, "test ended");
	}

	// ---- SCSI pass-through (fc 0x19) and channel diagnostics (fc 0x18)

	/**
	 * fc 0x19, [4] op, the reply's [8] echoing it: 1 issue (device at [8..10] on the drive channel,
	 * [14] CDB length, [15] sense length, [16..19] transfer length, CDB from 24) or 10 issue on a posted
	 * tag ([8..15], device at [20..22], CDB length [26], sense [27], transfer [28..31], CDB from 36):
	 * the tag at [12..19]; 9 post a data buffer ([8..11] length); 2 send ([8..15] tag, [16..19] offset,
	 * [20..23] length, data from 24); 3 receive (tag, offset, [20..23] max: [20..23] offset, [24..27]
	 * copied, data from 28); 4 response ([20..21] I/O status, 1 = no device; [22] target status, sense
	 * from 24); 11 free.
	 */
	byte[] scsi(byte[] q) {
		int op = Rec.u(q, 4, 1);
		Command cmd = commands.get(Rec.get(q, 8, 8));
		byte[] r;
		if (op == 1 || op == 9 || op == 10) {
			if (op == 10 && cmd == null || op != 9 && (Rec.u(q, op == 1 ? 14 : 26, 1) == 0 || Rec.u(q, op == 1 ? 14 : 26, 1) > 16))
				return scsiStatus(q, op, 0xFFFF, op == 10 ? 1 : 3);
			if (op != 10) {
				cmd = new Command();
				commands.put(nextTag, cmd);
			}
			if (op != 9) {
				int a = op == 1 ? 8 : 20, o = op == 1 ? 24 : 36;
				cmd.ses = Rec.u(q, a + 1, 1) == Enclosure.SES && Rec.u(q, a + 2, 1) == 0;
				cmd.target = Rec.u(q, a, 1) == c.channel(0, 1).get("Logical Channel Number") && Rec.u(q, a + 2, 1) == 0
						? present(Rec.u(q, a + 1, 1)) : null;
				cmd.cdb = Arrays.copyOfRange(q, o, o + Rec.u(q, op == 1 ? 14 : 26, 1));
				cmd.senseLen = Rec.u(q, op == 1 ? 15 : 27, 1);
				cmd.out = new byte[Rec.u(q, op == 1 ? 16 : 28, 4)];
				if (!writes(cmd))
					execute(cmd);
			}
			r = scsiStatus(q, op, 0, 0);
			if (op != 10)
				Tool.setValue(r, nextTag++, 12, 8);
			return r;
		}
		if (cmd == null)
			return scsiStatus(q, op, 0xFFFF, 1);
		int off = Rec.u(q, 16, 4), len = Rec.u(q, 20, 4);
		switch (op) {
		case 2:
			int n = Math.max(0, Math.min(len, Math.min(cmd.out.length - off, q.length - 24)));
			if (n > 0)
				System.arraycopy(q, 24, cmd.out, off, n);
			cmd.outFill += n;
			if (len == 0 && writes(cmd) && !cmd.executed)
				execute(cmd);
			r = scsiStatus(q, op, 0, 0);
			r = Arrays.copyOf(r, 28);
			Tool.setValue(r, off, 20, 4);
			Tool.setValue(r, n, 24, 4);
			return r;
		case 3:
			n = Math.max(0, Math.min(len, cmd.in.length - off));
			r = Arrays.copyOf(scsiStatus(q, op, 0, 0), 28 + n);
			Tool.setValue(r, off, 20, 4);
			Tool.setValue(r, n, 24, 4);
			System.arraycopy(cmd.in, Math.min(off, cmd.in.length), r, 28, n);
			return r;
		case 4:
			if (!cmd.executed)
				execute(cmd);
			r = Arrays.copyOf(scsiStatus(q, op, 0, 0), 24 + cmd.senseLen);
			r[20] = (byte) (cmd.target == null && !cmd.ses ? 1 : 0); // select timeout
			r[22] = (byte) (cmd.target == null && !cmd.ses ? 0xFF : cmd.status);
			System.arraycopy(cmd.sense, 0, r, 24, Math.min(cmd.sense.length, cmd.senseLen));
			return r;
		case 11:
			commands.remove(Rec.get(q, 8, 8));
			return scsiStatus(q, op, 0, 0);
		}
		return scsiStatus(q, op, 0xFFFF, 0);
	}

	private static byte[] scsiStatus(byte[] q, int op, int status, int add) {
		byte[] r = Controller.reply(q, status, 20);
		Tool.setValue(r, add, 6, 2);
		r[8] = (byte) op;
		return r;
	}

	private static boolean writes(Command cmd) {
		return cmd.cdb.length > 0 && (cmd.cdb[0] & 0xFF) == 0x3B; // WRITE BUFFER
	}

	/**
	 * Runs the command: INQUIRY (36 bytes: a disk, or the SES processor), READ CAPACITY (10) and (16)
	 * of a disk, TEST UNIT READY, WRITE BUFFER (to the SES processor a JBOD reset: data marked 0xFACE);
	 * others end with CHECK CONDITION, ILLEGAL REQUEST.
	 */
	private void execute(Command cmd) {
		cmd.executed = true;
		if (cmd.target == null && !cmd.ses)
			return;
		int code = cmd.cdb[0] & 0xFF;
		long last = cmd.ses ? 0 : Math.min(cmd.target.get("Drive Size") - 1, 0xFFFFFFFFL);
		if (code == 0x12) {
			byte[] b = new byte[36];
			b[0] = (byte) (cmd.ses ? 0x0D : 0);
			b[2] = 5;
			b[3] = 2;
			b[4] = 31;
			b[6] = (byte) (cmd.ses ? 0x40 : 0);
			String model = cmd.ses ? "STANDIN SES ENCLOSURE   " : new String(cmd.target.b, 60, 24);
			System.arraycopy(String.format("%-24s%-4s", model, "1.0").getBytes(), 0, b, 8, 28);
			cmd.in = Arrays.copyOf(b, Math.min(36, Math.min(Tool.getIntInBig(cmd.cdb, 3, 2), cmd.out.length)));
		} else if (code == 0x25 && !cmd.ses || code == 0x9E && !cmd.ses && (cmd.cdb[1] & 0x1F) == 0x10) {
			cmd.in = new byte[code == 0x25 ? 8 : 32]; // the last block (big-endian, 4 or 8 bytes), the block size
			for (int i = 0, n = code == 0x25 ? 4 : 8; i < n; i++)
				cmd.in[n - 1 - i] = (byte) ((code == 0x25 ? last : cmd.target.get("Drive Size") - 1) >> 8 * i);
			// The block size is always 512 here, whatever the disk. A real SCSI disk reports its
			// own logical block length in these bytes.
			Tool.setValueInBig(cmd.in, 512, code == 0x25 ? 4 : 8, 4);
		} else if (code == 0x3B ? cmd.ses && Rec.u(cmd.out, 0, 2) != 0xFACE : code != 0x00)
			check(cmd, cmd.ses && code == 0x3B ? 0x26 : 0x20); // invalid field in the parameter list / invalid command
		else if (code == 0x3B && cmd.ses)
			c.event(63, 0, 0, false, "JBOD reset");
	}

	/** CHECK CONDITION, fixed sense: ILLEGAL REQUEST, the given code. */
	private static void check(Command cmd, int asc) {
		cmd.status = 2;
		cmd.sense = new byte[18];
		cmd.sense[0] = 0x70;
		cmd.sense[2] = 5;
		cmd.sense[7] = 10;
		cmd.sense[12] = (byte) asc;
	}

	/**
	 * fc 0x18, [4] 0x41, [5] op (1 run, 2 result), [6] type (1 loopback, 9 multiple), [8] physical
	 * drive channel, [9] target, iterations at [16..23] (type 9: u32 at 16); only while the controller
	 * is shut down. The result: [8..11] op, type, channel, target, [12..19] iterations done, [20..23] errors.
	 */
	byte[] channelTest(byte[] q) {
		int op = Rec.u(q, 5, 1), type = Rec.u(q, 6, 1), chl = Rec.u(q, 8, 1);
		Rec ch = c.channel(chl, 0);
		if (Rec.u(q, 4, 1) != 0x41 || c.state != 3 || op == 2 && diagnostics == null)
			return bad(q);
		if (op == 1) {
			if (ch == null || (ch.get("Channel Mode Flags") & 1) != 0 || type != 1 && type != 9)
				return bad(q);
			diagnostics = new long[] { type, chl, Rec.u(q, 9, 1), type == 9 ? Rec.get(q, 16, 4) : Rec.get(q, 16, 8) };
			byte[] r = Controller.reply(q, Controller.OK, 12);
			System.arraycopy(q, 8, r, 8, 4);
			return r;
		}
		if (op != 2)
			return bad(q);
		byte[] r = Controller.reply(q, Controller.OK, 28);
		r[8] = 2;
		for (int i = 0; i < 3; i++)
			r[9 + i] = (byte) diagnostics[i];
		Tool.setValue(r, diagnostics[3], 12, 8);
		return r;
	}
}
