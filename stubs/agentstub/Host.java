// Stands in for the host the agent runs on (see AgentStub): its name and a folder of it, the disks and
// LUNs the controllers' LUN maps give it (one partition each, drive letters, lock handles), its host
// snapshot service (login, database settings, shadow copies) and its multipath driver's devices.
package agentstub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tool.Tool;

class Host {

	// snapshot service statuses: 1 login refused, 2 not logged in, 3 invalid parameter, 4 conflict
	static final int DENIED = 1, NO_LOGIN = 2, INVALID = 3, CONFLICT = 4;
	static final int PAGE = 1024, SNAPS = 2048; // reply buffers of a settings page and of the shadow copy list
	// \\.\PhysicalDrive<n>, Harddisk<n>Partition1 (the one partition of disk n), or the drive letter X: / X:\
	static final Pattern VOLUME = Pattern.compile("\\\\\\\\\\.\\\\PhysicalDrive(\\d{1,9})|Harddisk(\\d{1,9})Partition1|([A-Za-z]):\\\\?");

	/** A host disk: a mapped drive or volume partition (type 1), or a data-service volume (type 2). */
	static class Disk {
		long uid, mb;
		int number, type, ldLvId, tag;
		Controller c;
	}

	/** A LUN the host sees: path 8 × controller index + host channel, id, lun, and its disk. */
	static class Lun {
		int path, id, lun;
		Disk disk;

		long uid() {
			return 0x1000000L | path << 16 | id << 8 | lun;
		}
	}

	/** A multipath device: its volume (disk uid), load-balance policy and paths (LUN uid -> enabled) in order. */
	static class Md {
		long uid, volume;
		int policy;
		final Map<Long, Boolean> paths = new LinkedHashMap<>();
	}

	final AgentStub stub;
	private final List<Lun> luns = new ArrayList<>(); // as of the last scan
	private final TreeMap<Integer, Disk> disks = new TreeMap<>(); // by number, as of the last scan
	private final Map<Long, Integer> numbers = new HashMap<>(); // disk uid -> number, from 1, kept
	private final Map<Character, Integer> letters = new TreeMap<>(); // drive letter -> disk number
	private final Map<Integer, Integer> locks = new HashMap<>(); // disk number -> lock handle
	private final List<String> settings = new ArrayList<>(); // database settings, one char per byte
	private final List<byte[]> snaps = new ArrayList<>(); // shadow copy records, in creation order
	private final Map<Long, Md> mds = new LinkedHashMap<>();
	private int nextHandle = 0x100;
	private long nextSnap = 1, nextMd = 1;

	Host(AgentStub stub) {
		this.stub = stub;
	}

	/** Reads the LUNs and disks from every controller's maps, in controller and LUN order. */
	private void scan() {
		luns.clear();
		disks.clear();
		for (int i = 0; i < stub.controllers.size(); i++) {
			Controller c = stub.controllers.get(i);
			synchronized (c) {
				TreeSet<Integer> keys = new TreeSet<>(c.host.plain.keySet());
				c.host.filters.forEach((k, l) -> {
					if (!l.isEmpty())
						keys.add(k);
				});
				for (int key : keys) {
					Lun l = new Lun();
					l.path = 8 * i + (key >> 16);
					l.id = key >> 8 & 0xFF;
					l.lun = key & 0xFF;
					l.disk = disk(c, key);
					if (l.disk == null)
						continue;
					l.disk.number = numbers.computeIfAbsent(l.disk.uid, u -> numbers.size() + 1);
					disks.putIfAbsent(l.disk.number, l.disk);
					luns.add(l);
				}
			}
		}
	}

	/** The disk a LUN of c shows: the target of its plain map or of its first filter chain's first descriptor. */
	private static Disk disk(Controller c, int key) {
		Disk d = new Disk();
		d.c = c;
		byte[] b = c.host.plain.get(key);
		if (b == null) {
			b = c.host.filters.get(key).get(0);
			if ((Rec.u(b, 2, 2) & 0x8000) != 0) { // a data-service volume's uid
				d.type = 2;
				d.uid = Rec.get(b, 4, 8);
				return d;
			}
			b = Arrays.copyOfRange(b, 4, 9);
		}
		Logical.Vol v = c.logical.vol(Rec.u(b, 0, 4), c.logical.vols);
		if (v == null || Rec.u(b, 4, 1) >= v.parts.size())
			return null;
		Logical.Part p = v.parts.get(Rec.u(b, 4, 1));
		d.type = 1;
		d.ldLvId = v.id;
		d.tag = p.tag;
		d.mb = p.size;
		d.uid = (long) c.uid << 40 | (long) p.tag << 32 | v.id & 0xFFFFFFFFL;
		return d;
	}

	/** n bytes from o (zeros past the end), up to the first NUL. */
	private static String text(byte[] b, int o, int n) {
		String t = new String(Arrays.copyOfRange(b, Math.min(o, b.length), o + n), StandardCharsets.ISO_8859_1);
		return t.indexOf(0) < 0 ? t : t.substring(0, t.indexOf(0));
	}

	/** The disk a volume name means, or null. */
	private Disk volume(String name) {
		// Only partition 1 of a disk is matched, because every disk here has exactly one
		// partition. Windows also names any further partitions Harddisk<n>Partition<m>.
		Matcher m = VOLUME.matcher(name);
		if (!m.matches())
			return null;
		Integer n = m.group(3) == null ? Integer.valueOf(m.group(m.group(1) != null ? 1 : 2))
				: letters.get(Character.toUpperCase(m.group(3).charAt(0)));
		return n == null ? null : disks.get(n);
	}

	/** The drive letter of d's partition, or null. */
	private Character letter(Disk d) {
		for (Map.Entry<Character, Integer> e : letters.entrySet())
			if (e.getValue() == d.number)
				return e.getKey();
		return null;
	}

	/** A snapshot service reply: the request's head code and command, status, n data bytes from 12. */
	private static byte[] frame(byte[] q, int status, int n) {
		byte[] r = new byte[12 + n];
		Tool.setValue(r, 0xFDFA0000L, 0, 4);
		Tool.setValue(r, Rec.u(q, 6, 2), 6, 2);
		Tool.setValue(r, status, 8, 2);
		return r;
	}

	/** A snapshot service reply with status 0, 4 bytes for counts at 12 and the records of page (one char per byte) from 16. */
	private static byte[] page(byte[] q, String page) {
		byte[] r = frame(q, 0, 4 + page.length());
		System.arraycopy(page.getBytes(StandardCharsets.ISO_8859_1), 0, r, 16, page.length());
		return r;
	}

	/**
	 * A host snapshot service frame of session s: [0..3] 00 00 FA FD, [6..7] command, parameters from 8,
	 * a volume name in [8..57]; the reply echoes the head and command, [8..9] status, [10..11] the
	 * database flush status, data from 12. Commands other than login need the session logged in.
	 */
	synchronized byte[] snapshot(AgentStub.Session s, byte[] q) {
		int cmd = Rec.u(q, 6, 2);
		if (cmd == 1) { // login: [8..9] user length U, [12..13] password length, user from 16, password from 16 + U
			int u = Rec.u(q, 8, 2);
			s.snapshotLoggedIn = text(q, 16, u).equals(stub.snapUser) && text(q, 16 + u, Rec.u(q, 12, 2)).equals(stub.snapPassword);
			if (!s.snapshotLoggedIn)
				return frame(q, DENIED, 0);
			byte[] os = "Stand-in host".getBytes(), r = frame(q, 0, 8 + os.length); // version 1.0, [16..17] OS length, OS from 20
			r[12] = 1;
			Tool.setValue(r, os.length, 16, 2);
			System.arraycopy(os, 0, r, 20, os.length);
			return r;
		}
		if (!s.snapshotLoggedIn)
			return frame(q, NO_LOGIN, 0);
		scan();
		Disk d = volume(text(q, 8, 50));
		if (d == null && Arrays.asList(7, 8, 9, 0x10, 0x11, 0x50, 0x52, 0x53).contains(cmd))
			return frame(q, INVALID, 0);
		switch (cmd) {
		case 2: { // the disks: [12..13] count, 32-byte records from 16 (number, [4] type, [8..15] uid, [16..19] LD/LV id, [20..23] tag, [24..27] MB)
			byte[] r = frame(q, 0, 4 + 32 * disks.size());
			Tool.setValue(r, disks.size(), 12, 2);
			int o = 16;
			for (Disk x : disks.values()) {
				Tool.setValue(r, x.number, o, 4);
				r[o + 4] = (byte) x.type;
				Tool.setValue(r, x.uid, o + 8, 8);
				Tool.setValue(r, x.ldLvId, o + 16, 4);
				Tool.setValue(r, x.tag, o + 20, 4);
				Tool.setValue(r, x.mb, o + 24, 4);
				o += 32;
			}
			return r;
		}
		case 3: { // [8..11] disk number, [16..23] its uid: [12..13] 1, its partition from 16 (number 1, disk, [8..15] start, [16..23] length, [24] letter, name from 28)
			Disk x = disks.get(Rec.u(q, 8, 4));
			if (x == null || x.uid != Rec.get(q, 16, 8))
				return frame(q, INVALID, 0);
			byte[] r = frame(q, 0, 64), name = ("Harddisk" + x.number + "Partition1").getBytes();
			r[12] = r[16] = 1;
			Tool.setValue(r, x.number, 20, 4);
			Tool.setValue(r, 1L << 20, 24, 8);
			Tool.setValue(r, Math.max(0, x.mb - 1) << 20, 32, 8);
			r[40] = (byte) (letter(x) == null ? 0 : letter(x));
			System.arraycopy(name, 0, r, 44, name.length);
			return r;
		}
		case 6: // rescan the buses
			return frame(q, 0, 0);
		case 7: { // [58] 1: the first free letter from D, else the letter [59] (C-Z, free or the volume's own): [12] the letter
			char l = Rec.u(q, 58, 1) == 1 ? 'D' : Character.toUpperCase((char) Rec.u(q, 59, 1));
			while (Rec.u(q, 58, 1) == 1 && letters.containsKey(l))
				l++;
			if (l < 'C' || l > 'Z')
				return frame(q, INVALID, 0);
			if (letters.getOrDefault(l, d.number) != d.number)
				return frame(q, CONFLICT, 0);
			letters.values().remove(d.number);
			letters.put(l, d.number);
			byte[] r = frame(q, 0, 4);
			r[12] = (byte) l;
			return r;
		}
		case 8: { // [58..59] length, path from 60: the volume's letter as X, X: or X:\ (none: whatever it has) is removed
			String path = text(q, 60, Rec.u(q, 58, 2)).toUpperCase();
			if (!path.isEmpty() && (letter(d) == null || !path.matches(letter(d) + ":?\\\\?")))
				return frame(q, INVALID, 0);
			letters.values().remove(d.number);
			return frame(q, 0, 0);
		}
		case 9: // dismount: [58..61] 0 or the volume's lock handle
			return frame(q, Rec.u(q, 58, 4) == 0 || Objects.equals(locks.get(d.number), Rec.u(q, 58, 4)) ? 0 : INVALID, 0);
		case 0x12: // check the cluster of / debug disk [8..11]
		case 0x13:
			return frame(q, disks.containsKey(Rec.u(q, 8, 4)) ? 0 : INVALID, 0);
		case 0x10: { // lock: [58..61] flush 0 or 1, [62..65] LD/LV id (0 = any) and [66..69] tag of it: [12..15] 1, the handle at 16
			int ld = Rec.u(q, 62, 4);
			if (ld != 0 && (ld != d.ldLvId || Rec.u(q, 66, 4) != d.tag))
				return frame(q, INVALID, 0);
			if (locks.containsKey(d.number))
				return frame(q, CONFLICT, 0);
			byte[] r = frame(q, 0, 8);
			if (Rec.get(q, 58, 4) > 1) {
				r[10] = 2; // the settings were not flushed: invalid parameter
				return r;
			}
			locks.put(d.number, nextHandle);
			r[12] = 1;
			Tool.setValue(r, nextHandle++, 16, 4);
			return r;
		}
		case 0x11: // unlock: [60..63] 1 handle, the volume's, at 64
			if (Rec.u(q, 60, 4) != 1 || !Objects.equals(locks.get(d.number), Rec.u(q, 64, 4)))
				return frame(q, INVALID, 0);
			locks.remove(d.number);
			return frame(q, 0, 0);
		case 0x100: // add / remove database settings: [8..9] n, each from 10 on with its u16 length (2 to 1008) first
		case 0x101: {
			List<String> l = new ArrayList<>();
			for (int i = Rec.u(q, 8, 2), o = 10, n; i > 0; i--, o += n) {
				n = Rec.u(q, o, 2);
				String b = n < 2 || n > PAGE - 16 || o + n > q.length ? null : new String(q, o, n, StandardCharsets.ISO_8859_1);
				if (b == null || cmd == 0x101 && !settings.contains(b))
					return frame(q, INVALID, 0);
				l.add(b);
			}
			for (String b : l)
				if (cmd == 0x101)
					settings.remove(b);
				else if (!settings.contains(b))
					settings.add(b);
			return frame(q, 0, 0);
		}
		case 0x102: { // [8..9] settings already read: [12..13] all, [14..15] n, n settings from 16 (one at least while any are left)
			int start = Rec.u(q, 8, 2), n = 0;
			if (start > settings.size())
				return frame(q, INVALID, 0);
			String page = "";
			while (start + n < settings.size() && page.length() + settings.get(start + n).length() <= PAGE - 16)
				page += settings.get(start + n++);
			byte[] r = page(q, page);
			Tool.setValue(r, settings.size(), 12, 2);
			Tool.setValue(r, n, 14, 2);
			return r;
		}
		case 0x50: { // shadow copy: [58..59] name length (0: one is made up, at most 56), name from 60: its record from 12
			int n = Rec.u(q, 58, 2);
			if (n > 56)
				return frame(q, INVALID, 0);
			byte[] name = (n == 0 ? "ShadowCopy" + nextSnap : text(q, 60, n)).getBytes(StandardCharsets.ISO_8859_1);
			byte[] v = new byte[56 + name.length]; // id {counter, disk uid}, [16..23] ms, [24..27] disk, [28..31] partition, [48..49] name length, name from 56
			Tool.setValue(v, nextSnap++, 0, 8);
			Tool.setValue(v, d.uid, 8, 8);
			Tool.setValue(v, System.currentTimeMillis(), 16, 8);
			Tool.setValue(v, d.number, 24, 4);
			v[28] = 1;
			Tool.setValue(v, name.length, 48, 2);
			System.arraycopy(name, 0, v, 56, name.length);
			snaps.add(v);
			byte[] r = frame(q, 0, v.length);
			System.arraycopy(v, 0, r, 12, v.length);
			return r;
		}
		case 0x51: // delete the shadow copy of id [8..23]
			return frame(q, snaps.removeIf(v -> Arrays.equals(v, 0, 16, q, 8, 24)) ? 0 : INVALID, 0);
		case 0x52: // delete the volume's shadow copies
			snaps.removeIf(v -> Rec.get(v, 8, 8) == d.uid);
			return frame(q, 0, 0);
		case 0x53: { // the volume's shadow copies: [12..15] count, records from 16 (as many as the reply takes)
			String page = "";
			int n = 0;
			for (byte[] v : snaps)
				if (Rec.get(v, 8, 8) == d.uid && page.length() + v.length <= SNAPS - 16) {
					page += new String(v, StandardCharsets.ISO_8859_1);
					n++;
				}
			byte[] r = page(q, page);
			Tool.setValue(r, n, 12, 4);
			return r;
		}
		}
		return frame(q, 0xFFFF, 0); // not served (4 set partitions, 5 format)
	}

	/**
	 * The host's own agent ops: 131 its name ([0..1] length, name from 2); 129 its SCSI devices, one per
	 * mapped LUN ([0..1] count, {path, id, lun, 0} from 4); 130 one's INQUIRY data ([40] path, [41] id,
	 * [42] lun); 118 a folder of the host folder ([40..41] length, [42] 1 folders / 2 files / else both,
	 * path from 44: [0..3] count, {u16 length, name} sorted); 3000 the multipath driver.
	 */
	synchronized byte[] agent(byte[] p) {
		int op = Rec.u(p, 4, 2), status = 0;
		byte[] b = new byte[0];
		scan();
		switch (op) {
		case 131:
			b = new byte[2 + stub.hostName.length()];
			Tool.setValue(b, stub.hostName.length(), 0, 2);
			System.arraycopy(stub.hostName.getBytes(), 0, b, 2, b.length - 2);
			break;
		case 129:
			b = new byte[4 + 4 * luns.size()];
			Tool.setValue(b, luns.size(), 0, 2);
			for (int i = 0; i < luns.size(); i++) {
				b[4 + 4 * i] = (byte) luns.get(i).path;
				b[5 + 4 * i] = (byte) luns.get(i).id;
				b[6 + 4 * i] = (byte) luns.get(i).lun;
			}
			break;
		case 130:
			status = AgentStub.NO_DEVICE;
			for (Lun l : luns)
				if (l.path == Rec.u(p, 40, 1) && l.id == Rec.u(p, 41, 1) && l.lun == Rec.u(p, 42, 1)) {
					status = 0;
					b = inquiry(l.disk);
				}
			break;
		case 118: { // no host folder or not a folder: NO_FILE; a path out of the host folder: REFUSED
			if (stub.hostDir == null) {
				status = AgentStub.NO_FILE;
				break;
			}
			Path base = Paths.get(stub.hostDir).toAbsolutePath().normalize();
			Path dir = base.resolve(text(p, 44, Rec.u(p, 40, 2)).replaceFirst("^/+", "")).normalize();
			File[] l = dir.startsWith(base) ? dir.toFile().listFiles(f -> p[42] != (f.isDirectory() ? 2 : 1)) : null;
			if (l == null) {
				status = dir.startsWith(base) ? AgentStub.NO_FILE : AgentStub.REFUSED;
				break;
			}
			Arrays.sort(l);
			int size = 4;
			for (File f : l)
				size += 2 + f.getName().getBytes().length;
			b = new byte[size];
			Tool.setValue(b, l.length, 0, 4);
			int o = 4;
			for (File f : l) {
				byte[] n = f.getName().getBytes();
				Tool.setValue(b, n.length, o, 2);
				System.arraycopy(n, 0, b, o + 2, n.length);
				o += 2 + n.length;
			}
			break;
		}
		case 3000:
			b = multipath(p);
			if (b == null) {
				status = AgentStub.REFUSED;
				b = new byte[0];
			}
		}
		return AgentStub.packet(op, status, Rec.u(p, 12, 4), Rec.u(p, 16, 4), b);
	}

	/**
	 * 256 bytes of standard INQUIRY data (a disk, SPC-3) of the disk's controller: vendor, product and
	 * firmware revision; [36..39] its LD/LV id, [48..55] its uid.
	 */
	private static byte[] inquiry(Disk d) {
		byte[] b = new byte[256];
		b[2] = 5;
		b[3] = 2;
		b[4] = 31;
		synchronized (d.c) {
			Rec id = d.c.page(1, 8, 0), fw = d.c.page(1, 9, 0);
			String s = String.format("%-8.8s%-16.16s%-4.4s", text(id.getByteValue("Vendor Name"), 0, 16), text(id.getByteValue("Model Name"), 0, 32),
					fw.get("Firmware Major Version") + "." + fw.get("Firmware Minor Version"));
			System.arraycopy(s.getBytes(), 0, b, 8, 28);
		}
		Tool.setValue(b, d.ldLvId, 36, 4);
		Tool.setValue(b, d.uid, 48, 8);
		return b;
	}

	/** The multipath device holding LUN uid lun, or null. */
	private Md holder(long lun) {
		for (Md m : mds.values())
			if (m.paths.containsKey(lun))
				return m;
		return null;
	}

	/**
	 * Op 3000, [40..41] sub-command, parameters from 44; the reply echoes it in [0..1], data from 4:
	 * 0x0F01 ping, 0x0F02 the LUNs and 0x0F03 the multipath devices ([4..7] count, 96-byte records from
	 * 8), 0x0F04 make, 0x0F05 delete a device, 0x0F06 add, 0x0F07 remove, 0x0F08 enable or disable a
	 * path, 0x0F09 set the load-balance policy ([4..7] the driver's status: 1 unknown device or LUN, 2
	 * conflict, 3 bad value), 0x0F0A statistics, 0x0F0B the driver version (NUL-ended, in 48 bytes).
	 * Null for another sub-command. Paths whose LUN went, and devices left without any, are dropped.
	 */
	private byte[] multipath(byte[] p) {
		int sub = Rec.u(p, 40, 2), status = 0;
		Map<Long, Lun> all = new HashMap<>();
		for (Lun l : luns)
			all.put(l.uid(), l);
		for (Md m : mds.values())
			m.paths.keySet().retainAll(all.keySet());
		mds.values().removeIf(m -> m.paths.isEmpty());
		Md m = mds.get(Rec.get(p, 44, 8));
		Lun l = all.get(Rec.get(p, sub == 0x0F04 ? 44 : 52, 8));
		byte[] b = new byte[8];
		switch (sub) {
		case 0x0F01:
			b = new byte[4];
			break;
		case 0x0F02: // LUN: [0..7] uid, [8..15] its disk's uid, [16] path, [17] id, [18] lun, [32..39] its device's uid, [40..43] 1 enabled
			b = new byte[8 + 96 * luns.size()];
			Tool.setValue(b, luns.size(), 4, 4);
			for (int i = 0, o = 8; i < luns.size(); i++, o += 96) {
				Lun x = luns.get(i);
				Md h = holder(x.uid());
				Tool.setValue(b, x.uid(), o, 8);
				Tool.setValue(b, x.disk.uid, o + 8, 8);
				b[o + 16] = (byte) x.path;
				b[o + 17] = (byte) x.id;
				b[o + 18] = (byte) x.lun;
				Tool.setValue(b, h == null ? 0 : h.uid, o + 32, 8);
				b[o + 40] = (byte) (h == null || h.paths.get(x.uid()) ? 1 : 0);
			}
			break;
		case 0x0F03: { // device: [0..7] uid, [8..15] volume, [16..19] policy, [20..23] n paths, [24..27] bit i path i enabled, LUN uids from 32
			b = new byte[8 + 96 * mds.size()];
			Tool.setValue(b, mds.size(), 4, 4);
			int o = 8;
			for (Md x : mds.values()) {
				Tool.setValue(b, x.uid, o, 8);
				Tool.setValue(b, x.volume, o + 8, 8);
				Tool.setValue(b, x.policy, o + 16, 4);
				Tool.setValue(b, x.paths.size(), o + 20, 4);
				int i = 0;
				for (Map.Entry<Long, Boolean> e : x.paths.entrySet()) {
					b[o + 24 + i / 8] |= (byte) (e.getValue() ? 1 << i % 8 : 0);
					Tool.setValue(b, e.getKey(), o + 32 + 8 * i++, 8);
				}
				o += 96;
			}
			break;
		}
		case 0x0F0A: { // per device: [0..7] uid, [8..11] n paths, [12..15] policy; per path 32 bytes: [0..7] LUN uid, I/O counts 0, [24..27] 1 enabled
			int size = 8;
			for (Md x : mds.values())
				size += 16 + 32 * x.paths.size();
			b = new byte[size];
			Tool.setValue(b, mds.size(), 4, 4);
			int o = 8;
			for (Md x : mds.values()) {
				Tool.setValue(b, x.uid, o, 8);
				Tool.setValue(b, x.paths.size(), o + 8, 4);
				Tool.setValue(b, x.policy, o + 12, 4);
				o += 16;
				for (Map.Entry<Long, Boolean> e : x.paths.entrySet()) {
					Tool.setValue(b, e.getKey(), o, 8);
					b[o + 24] = (byte) (e.getValue() ? 1 : 0);
					o += 32;
				}
			}
			break;
		}
		case 0x0F0B:
			b = new byte[52];
			System.arraycopy("Stand-in multipath 1.0".getBytes(), 0, b, 4, 22);
			break;
		case 0x0F04: // a new device of a LUN in none
			status = l == null ? 1 : holder(l.uid()) != null ? 2 : 0;
			if (status == 0) {
				Md x = new Md();
				x.uid = nextMd++;
				x.volume = l.disk.uid;
				x.paths.put(l.uid(), true);
				mds.put(x.uid, x);
			}
			break;
		case 0x0F05:
			status = mds.remove(Rec.get(p, 44, 8)) == null ? 1 : 0;
			break;
		case 0x0F06: // [52..59] a LUN in none, of the device's volume; 8 paths at most
			status = m == null || l == null ? 1 : holder(l.uid()) != null || l.disk.uid != m.volume || m.paths.size() == 8 ? 2 : 0;
			if (status == 0)
				m.paths.put(l.uid(), true);
			break;
		case 0x0F07: // [52..59] one of its paths, not the last
			status = m == null || l == null ? 1 : !m.paths.containsKey(l.uid()) || m.paths.size() == 1 ? 2 : 0;
			if (status == 0)
				m.paths.remove(l.uid());
			break;
		case 0x0F08: // [52..59] one of its paths, [60..63] 1 enable, 0 disable
			status = m == null || l == null || !m.paths.containsKey(l.uid()) ? 1 : Rec.get(p, 60, 4) > 1 ? 3 : 0;
			if (status == 0)
				m.paths.put(l.uid(), p[60] == 1);
			break;
		case 0x0F09: // [52..55] 0 fail-over, 1 round-robin, 2 least queue, 3 weighted
			status = m == null ? 1 : Rec.get(p, 52, 4) > 3 ? 3 : 0;
			if (status == 0)
				m.policy = p[52];
			break;
		default:
			return null;
		}
		Tool.setValue(b, sub, 0, 2);
		if (sub >= 0x0F04 && sub <= 0x0F09)
			Tool.setValue(b, status, 4, 4);
		return b;
	}
}
