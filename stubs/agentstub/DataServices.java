// Stands in for the storage controller's data services (see AgentStub): the object interface behind
// page 1/2 with snapshot pools (SAS) and their media extents on logical-drive partitions, snapshot sets
// (BAS) and images (BAT), replication volumes (SMS) and pairs (SMP), object and global attributes; and
// the media-extent access service, through which a partition is assigned to another controller behind
// the same agent. Records are laid out by the library's ds*.def files; uids are 64-bit, non-zero.
package agentstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tool.Tool;

class DataServices {

	static final int DS = 1, ME = 2; // interface codes of the two services
	static final int SAS = 1, EXT = 2, BAS = 0x11, BAT = 0x12, SMS = 0x21, SMP = 0x22;
	static final int INVALID = Controller.INVALID;
	static final String[] NAMES = { "Infortrend Data Services", "Media Extent Access Services" };
	// global attributes; the licensed levels are those of a controller with no licence key
	static final Object[] GLOBAL = { "DataServicesSupportLevel", 0, "MaxBlkAssocTablesPerSystem", 4096,
			"MaxSourceVolumes", 16, "SnapshotSchedulingSupport", 1, "BlkAssocTablePruningSupport", 1,
			"BlkAssocTablePurgingSupport", 1, "RCRoutingMode", 0, "SectAllocSysExtendSupport", 1,
			"VolumeCopySplitMirrorSupportLevel", 0, "RemoteReplicationSupport", 0, "VirtualVolumeSupportLevel", 0 };

	/** An object: its record, its attributes and where it sits in the tree. */
	static class Obj {
		final int type;
		final Rec rec;
		final Obj parent; // SAS of an extent, set or volume; set of an image
		Map<String, byte[]> attrs = new HashMap<>();
		int ld, tag; // the partition an extent, set or volume stands on (ld 0: none)
		Obj src, dst; // a pair's volumes
		Map<String, byte[]> dstAttrs = new HashMap<>(); // a pair's attributes as its destination sees them
		boolean splitWhenDone;
		int activations;

		Obj(int type, Rec rec, Obj parent) {
			this.type = type;
			this.rec = rec;
			this.parent = parent;
		}

		long uid() {
			return rec.get(idKey(type));
		}

		long sas() {
			return type == SAS ? uid() : rec.get(type == SMP ? "SAS Unique ID" : "Section Allocation System Unique ID");
		}
	}

	static String idKey(int type) {
		return type == SAS ? "Section Allocation System Unique ID" : type == EXT ? "Media Extent Unique ID"
				: type == BAS ? "Block Association System Unique ID" : type == BAT ? "Block Association Table Unique ID"
				: type == SMS ? "SMS Unique ID" : "SMP Unique ID";
	}

	/** A partition of one controller assigned to another; shared by the controllers of one agent. */
	static class Assignment {
		int owner, target, ld, tag;
		long mb;
		byte[] block;
	}

	final Controller c;
	final List<Obj> objs = new ArrayList<>(); // creation order
	List<Assignment> assigned = new ArrayList<>(); // the agent's list, shared by its controllers
	List<Controller> agent = new ArrayList<>(); // the agent's controllers
	private long next;
	private int listSN = 1, hostSN = 1;

	DataServices(Controller c) {
		this.c = c;
		next = (long) c.uid << 32 | 0x100000; // positive, per controller; the low word is no logical drive id
	}

	// ---- helpers

	private Obj find(int type, long uid) {
		for (Obj o : objs)
			if (o.type == type && o.uid() == uid)
				return o;
		return null;
	}

	private List<Obj> children(int type, Obj parent) {
		List<Obj> l = new ArrayList<>();
		for (Obj o : objs)
			if (o.type == type && (parent == null || o.parent == parent))
				l.add(o);
		return l;
	}

	/** The partition (LD/LV id, tag) of this controller, or null. */
	private Logical.Part part(int ld, int tag) {
		Logical.Vol v = c.logical.vol(ld, c.logical.vols);
		if (v != null && v.parent == null)
			for (Logical.Part p : v.parts)
				if (p.tag == tag)
					return p;
		return null;
	}

	/** A data-service object stands on the partition (tag -1: any of the drive), or it is assigned away. */
	boolean uses(int ld, int tag) {
		for (Obj o : objs)
			if (o.ld == ld && o.ld != 0 && (tag < 0 || o.tag == tag))
				return true;
		synchronized (assigned) {
			for (Assignment a : assigned)
				if (a.owner == c.uid && a.ld == ld && (tag < 0 || a.tag == tag))
					return true;
		}
		return false;
	}

	boolean isImage(long uid) {
		return find(BAT, uid) != null;
	}

	/** A new object with a new uid under parent (a pool, or an image's set), its id block filled in. */
	private Obj add(int type, String def, int size, Obj parent) {
		Obj o = new Obj(type, new Rec(def, size), parent);
		if (parent != null)
			o.rec.set("Section Allocation System Unique ID", parent.sas()).set("SAS Unique ID", parent.sas());
		if (type == BAT)
			o.rec.set("Block Association System Unique ID", parent.uid());
		o.rec.set(idKey(type), next++);
		objs.add(o);
		return o;
	}

	private static long seconds() {
		return System.currentTimeMillis() / 1000 - Controller.BASETIME;
	}

	/** Reply: [12..15] the frame's head, R = reply[16..]: [2..3] function, [4..5] status, [6..7] additional, data from R[8]. */
	private static byte[] reply(byte[] q, int status, int add, int data) {
		byte[] r = Controller.reply(q, Controller.OK, 24 + data);
		System.arraycopy(q, 8, r, 12, 4);
		System.arraycopy(q, 14, r, 18, 2);
		Tool.setValue(r, status, 20, 2);
		Tool.setValue(r, add, 22, 2);
		return r;
	}

	/** Success, with an id block from R[8]. */
	private static byte[] ids(byte[] q, long... uids) {
		byte[] r = reply(q, 0, 0, 8 * uids.length);
		for (int i = 0; i < uids.length; i++)
			Tool.setValue(r, uids[i], 24 + 8 * i, 8);
		return r;
	}

	private static byte[] refuse(byte[] q) {
		return reply(q, INVALID, 0, 0);
	}

	/** Queues a data-service update (op 114 type 10: [6] operation, [7] object type, [8..15] uid). */
	private void changed(int op, int type, long uid) {
		byte[] b = new byte[20];
		Tool.setValue(b, c.uid, 0, 4);
		b[4] = 10;
		b[6] = (byte) op;
		b[7] = (byte) type;
		Tool.setValue(b, uid, 8, 8);
		b[16] = 1;
		c.notes.add(AgentStub.packet(114, 0, 0, 0, b));
	}

	// ---- page 1/2: discovery and dispatch

	/** fc 1 page 1/2: [8..9] interface code, 0 for the discovery of the name at [24..]. */
	byte[] page(byte[] q) {
		int code = Rec.u(q, 8, 2), fn = Rec.u(q, 14, 2);
		if (code == 0) { // R[4..5] list length 8, R[6..7] its offset 8: {0, 4, code, 0}
			String name = new String(q, 24, Math.max(0, Math.min(Rec.u(q, 22, 2), q.length - 24)));
			byte[] r = reply(q, 8, 8, 8);
			r[26] = 4;
			r[28] = (byte) (name.equals(NAMES[0]) ? DS : name.equals(NAMES[1]) ? ME : 0);
			return r;
		}
		if (code == ME)
			return fn == 1 ? idList(q) : fn == 2 ? parameters(q) : fn == 3 ? hostInfo(q) : refuse(q);
		if (code != DS || fn != 1)
			return Controller.reply(q, Controller.UNSUPPORTED, 8);
		int op = q[16] & 0xFF, type = q[17] & 0xFF;
		if ((type == SMS || type == SMP) && c.ei() < 321)
			return reply(q, Controller.UNSUPPORTED, 0, 0); // replication from 03.21 on
		switch (op) {
		case 0x01:
		case 0x11:
			return get(q, op == 1, type);
		case 0x13:
		case 0x14:
			return attribute(q, op == 0x14, type);
		case 0x21:
		case 0xA1:
			return type == SAS ? pool(q, null) : type == BAS ? set(q) : type == BAT ? image(q) : type == SMS ? volume(q)
					: type == SMP ? pair(q) : refuse(q);
		case 0x22:
		case 0xA2:
			return delete(q, type);
		case 0x23:
		case 0xA3: {
			Obj sas = find(SAS, Rec.get(q, 28, 8));
			return type != SAS ? refuse(q) : q.length <= 68 ? maxSize(q) : sas == null ? refuse(q) : pool(q, sas);
		}
		case 0x25:
			return type == BAT ? activate(q) : refuse(q);
		case 0x12:
			return type == SMP ? syncParams(q) : refuse(q);
		}
		return refuse(q);
	}

	// ---- reading

	/** GET_NEXT (id block with the previous uid last, 0 = first; additional status 1 = no more) and GET by id block. */
	private byte[] get(byte[] q, boolean next, int type) {
		int n = type == SAS ? 1 : type == BAT || type == SMP ? 3 : 2;
		long last = Rec.get(q, 20 + 8 * (n - 1), 8), up = Rec.get(q, 20 + 8 * Math.max(0, n - 2), 8);
		List<Obj> l = new ArrayList<>(); // in scope: under the pool, or the set of images; pairs by their source
		for (Obj o : objs)
			if (o.type == type && (type == SAS || (type == SMP ? o.src.uid() == up || !next && o.dst.uid() == up
					: o.parent.uid() == up)))
				l.add(o);
		Obj o = null;
		for (int i = 0; i < l.size() && o == null; i++)
			if (next ? last == 0 || i > 0 && l.get(i - 1).uid() == last : l.get(i).uid() == last)
				o = l.get(i);
		if (o == null)
			return next ? reply(q, 0, 1, 0) : refuse(q);
		if (o.type == SMP && (o.rec.get("Operational State Flags") & 6) == 2)
			progress(o);
		byte[] r = reply(q, 0, 0, o.rec.b.length);
		System.arraycopy(record(o).b, 0, r, 24, o.rec.b.length);
		return r;
	}

	/** The record with its counts brought up to date. */
	private Rec record(Obj o) {
		if (o.type == SAS) {
			long sectors = 0;
			for (Obj e : children(EXT, o))
				sectors += e.rec.get("Media Extent Size");
			int v = (int) o.rec.get("Data Area Section Size");
			o.rec.set("Actual Media Extent Count", children(EXT, o).size())
					.set("Total Number Of Data Area Sections", sectors >> v).set("Total Number Of Inodes", sectors >> v);
		} else if (o.type == BAS)
			o.rec.set("Actual Number Of BATs", children(BAT, o).size());
		return o.rec;
	}

	/** An attribute (GET 0x13, SET 0x14): rc [8..9] id length, [10..11] its offset, [12..13] key length, [14..15] its offset, [16..17] value length, [18..19] its offset. */
	private byte[] attribute(byte[] q, boolean set, int type) {
		int idLen = Rec.u(q, 20, 2), id = 12 + Rec.u(q, 22, 2), keyLen = Rec.u(q, 24, 2), len = Rec.u(q, 28, 2);
		String key = new String(q, 12 + Rec.u(q, 26, 2), keyLen);
		Map<String, byte[]> attrs = null;
		if (type == 0) {
			for (int i = 0; i < GLOBAL.length; i += 2)
				if (GLOBAL[i].equals(key)) {
					attrs = new HashMap<>();
					attrs.put(key, new byte[4]);
					Tool.setValue(attrs.get(key), (int) GLOBAL[i + 1], 0, 4);
				}
		} else {
			Obj o = find(type, Rec.get(q, id + idLen - 8, 8));
			if (o != null && type == SMP && o.dst.uid() == Rec.get(q, id + 8, 8))
				attrs = o.dstAttrs;
			else if (o != null && (type != SMP || o.src.uid() == Rec.get(q, id + 8, 8)))
				attrs = o.attrs;
		}
		if (attrs == null || set && type == 0)
			return refuse(q);
		if (set) {
			byte[] v = Arrays.copyOfRange(q, 12 + Rec.u(q, 30, 2), 12 + Rec.u(q, 30, 2) + len);
			if (len > 1024 || !schedule(key, v))
				return refuse(q);
			if (len == 0)
				attrs.remove(key);
			else
				attrs.put(key, v);
			changed(0x14, type, Rec.get(q, id + idLen - 8, 8));
			return reply(q, 0, 0, 0);
		}
		byte[] v = attrs.getOrDefault(key, new byte[0]);
		byte[] r = reply(q, 0, 0, 12 + idLen + keyLen + v.length);
		System.arraycopy(q, 20, r, 24, 8);
		Tool.setValue(r, v.length, 32, 2);
		Tool.setValue(r, 20 + idLen + keyLen, 34, 2);
		System.arraycopy(v, 0, r, 36 + idLen + keyLen, v.length);
		return r;
	}

	/**
	 * Schedules and prune groups must chain exactly (descriptors of u16 flags, u16 length >= 16, u32
	 * uid, ...); a descriptor without a uid gets one. Thresholds must hold their count of u32 entries.
	 */
	private boolean schedule(String key, byte[] v) {
		if (key.equals("BASBackupSchedule") || key.equals("BATPruneGroup")) {
			int o = 0;
			for (int l; o + 4 <= v.length && (l = Rec.u(v, o + 2, 2)) >= 16; o += l)
				if (Rec.u(v, o + 4, 4) == 0)
					Tool.setValue(v, next++ & 0x7FFFFFFF, o + 4, 4);
			return o == v.length;
		}
		return !key.endsWith("Thresholds") || v.length == 0 || Rec.u(v, 10, 2) + 4 * Rec.u(v, 8, 2) <= v.length;
	}

	// ---- pools, sets, images

	/**
	 * Creates a pool (extend == null) or extends one by an extent: the block's mode 0 form (d[24..27]
	 * LD, [28..31] tag, [32..39] offset, [40..47] size in sectors, 0 = to the end, [48] section size
	 * exponent, name from [100] with its length at [96..97]), or the 52-byte form (LD at [20], tag [24],
	 * offset [28], size [36]). R[8..23] = {pool, extent}.
	 */
	private byte[] pool(byte[] q, Obj extend) {
		boolean fixed = q.length == 72;
		if (!fixed && (Rec.u(q, 24, 1) & 3) != 0 || extend == null && Rec.get(q, 28, 8) != 0 && find(SAS, Rec.get(q, 28, 8)) != null)
			return refuse(q); // extents by file id are not served; an id given for a new pool must be free
		int ld = Rec.u(q, fixed ? 40 : 44, 4), tag = Rec.u(q, fixed ? 44 : 48, 4), v = fixed ? 9 : Rec.u(q, 68, 1);
		long off = Rec.get(q, fixed ? 48 : 52, 8) >> 11, mb = Rec.get(q, fixed ? 56 : 60, 8) >> 11;
		Logical.Part p = part(ld, tag);
		if (p == null || uses(ld, tag) || off >= p.size || off + mb > p.size
				|| extend != null && children(EXT, extend).size() >= extend.rec.get("Maximum Media Extent Count"))
			return refuse(q);
		Obj sas = extend;
		if (sas == null) {
			sas = add(SAS, "dsSAS.def", 80, null);
			sas.rec.set("SAS Status Flags", 0x10).set("Maximum Media Extent Count", 32)
					.set("Data Area Section Size", v == 0 ? 11 : v).set("Inode Table Entry Size", 7);
			if (!fixed && Rec.u(q, 116, 2) > 0)
				sas.attrs.put("SASName", Arrays.copyOfRange(q, 120, 120 + Rec.u(q, 116, 2)));
		}
		long base = 0;
		for (Obj e : children(EXT, sas))
			base += e.rec.get("Media Extent Size");
		Obj e = add(EXT, "dsSASMediaExtent.def", 120, sas);
		e.ld = ld;
		e.tag = tag;
		mb = mb == 0 ? p.size - off : mb;
		e.rec.set("Media Extent Status Flags", 0x10).set("Media Extent Index In SAS", children(EXT, sas).size() - 1)
				.set("Logical Offset Of Base Of Media Extent", base).set("Logical Media ID", ld & 0xFFFFFFFFL | (long) tag << 32)
				.set("Media Extend Base Offset", off << 11).set("Media Extent Size", mb << 11)
				.set("Data Area Section Size", sas.rec.get("Data Area Section Size")).set("Inode Table Entry Size", 7)
				.set("Total Number Of Data Area Sections In Media Extent", (mb << 11) >> sas.rec.get("Data Area Section Size"));
		changed(extend == null ? 0xA1 : 0xA3, SAS, sas.uid());
		return ids(q, sas.uid(), e.uid());
	}

	/** Size query (op 0x23, 48-byte block as the pool's mode 0 form up to the offset): R[8..15] sectors from the offset to the partition's end. */
	private byte[] maxSize(byte[] q) {
		Logical.Part p = part(Rec.u(q, 44, 4), Rec.u(q, 48, 4));
		long off = Rec.get(q, 52, 8) >> 11;
		if (p == null || off >= p.size)
			return refuse(q);
		byte[] r = reply(q, 0, 0, 8);
		Tool.setValue(r, (p.size - off) << 11, 24, 8);
		return r;
	}

	/**
	 * A set: d[4..11] pool, [28..31] LD, [32..35] tag, [36] data block size exponent. Its source is a
	 * partition no extent stands on and no other set has, a virtual volume's uid (LD and tag words
	 * together: a set for virtual snapshots), or 0 (a container for virtual volumes). R[8..23] = {pool, set}.
	 */
	private byte[] set(byte[] q) {
		Obj sas = find(SAS, Rec.get(q, 24, 8));
		int ld = Rec.u(q, 48, 4), tag = Rec.u(q, 52, 4);
		long aff = Rec.get(q, 48, 8);
		boolean drive = part(ld, tag) != null;
		if (sas == null || (drive ? uses(ld, tag) : aff != 0 && find(BAT, aff) == null))
			return refuse(q);
		Obj b = add(BAS, "dsBAS.def", 120, sas);
		if (drive) {
			b.ld = ld;
			b.tag = tag;
		}
		b.rec.set("BAS Status Flags", 0x10).set("Data Block Size", Rec.u(q, 56, 1))
				.set("Maximum Number Of Block Association Tables", 1024).set("Affiliated Logical Media ID", aff);
		changed(0xA1, BAS, sas.uid());
		return ids(q, sas.uid(), b.uid());
	}

	/** An image: d[12..19] set, [28..35] capacity in sectors (> 0: a virtual volume), name at [68] with its length at [64..65]. R[8..31] = {pool, set, image}. */
	private byte[] image(byte[] q) {
		Obj bas = find(BAS, Rec.get(q, 32, 8));
		long cap = Rec.get(q, 48, 8);
		if (bas == null || children(BAT, bas).size() >= bas.rec.get("Maximum Number Of Block Association Tables")
				|| cap > 0 && cap > poolSectors(bas.parent))
			return refuse(q);
		List<Long> used = new ArrayList<>();
		for (Obj o : children(BAT, bas))
			used.add(o.rec.get("Index Of BAT In Set Of BATs"));
		long index = 0;
		while (used.contains(index))
			index++;
		Obj t = add(BAT, "dsBAT.def", 96, bas);
		long now = seconds();
		if (cap == 0) { // the size of its source
			Logical.Part p = part(bas.ld, bas.tag);
			Obj vv = find(BAT, bas.rec.get("Affiliated Logical Media ID"));
			cap = p != null ? p.size << 11 : vv != null ? vv.rec.get("Total Volume Capacity") : 0;
		} else
			t.rec.set("BAT Activation Actual Time", now);
		t.rec.set("Index Of BAT In Set Of BATs", index).set("BAT Creation Time", now).set("BAT Last Modification Time", now)
				.set("Total Volume Capacity", cap).set("Total Volume Capacity After OP", cap);
		if (Rec.u(q, 84, 2) > 0)
			t.attrs.put("BATName", Arrays.copyOfRange(q, 88, 88 + Rec.u(q, 84, 2)));
		changed(0xA1, BAT, bas.uid());
		return ids(q, bas.parent.uid(), bas.uid(), t.uid());
	}

	private long poolSectors(Obj sas) {
		long s = 0;
		for (Obj e : children(EXT, sas))
			s += e.rec.get("Media Extent Size");
		return s;
	}

	/**
	 * Activates an image of a set (takes it): d[12..19] set, [20..27] image (0: the next image never
	 * taken), [28..31] purge id. R[8..31] = {pool, set, image}; image 0 when refused.
	 */
	private byte[] activate(byte[] q) {
		Obj bas = find(BAS, Rec.get(q, 32, 8)), t = null;
		long uid = Rec.get(q, 40, 8);
		for (Obj o : bas == null ? new ArrayList<Obj>() : children(BAT, bas))
			if (o.rec.get("BAT Activation Actual Time") == 0 && (uid == 0 ? t == null : o.uid() == uid))
				t = o;
		if (t == null || bas.activations >= 64)
			return refuse(q);
		long now = seconds();
		t.rec.set("BAT Activation Actual Time", now).set("BAT Last Modification Time", now)
				.set("Activation Sequence Number", ++bas.activations);
		bas.rec.set("Currently Active Block Association Table Unique ID", t.uid());
		changed(0x25, BAT, bas.uid());
		return ids(q, bas.parent.uid(), bas.uid(), t.uid());
	}

	/** Deletes by id block: a pool without sets or volumes, an extent other than its pool's last, an empty set, an image no set stands on, a volume in no pair, a pair. */
	private byte[] delete(byte[] q, int type) {
		int n = type == SAS ? 1 : type == BAT || type == SMP ? 3 : 2;
		Obj o = find(type, Rec.get(q, 20 + 8 * (n - 1), 8));
		if (o == null || type == EXT && children(EXT, o.parent).size() == 1)
			return refuse(q);
		for (Obj x : objs)
			if (x.parent == o && x.type != EXT || type == BAT && x.type == BAS && x.rec.get("Affiliated Logical Media ID") == o.uid()
					|| type == SMS && x.type == SMP && (x.src == o || x.dst == o))
				return refuse(q);
		objs.remove(o);
		objs.removeIf(x -> x.parent == o);
		if (type == EXT) { // the extents after it move up
			long base = 0;
			for (Obj e : children(EXT, o.parent)) {
				e.rec.set("Media Extent Index In SAS", children(EXT, o.parent).indexOf(e)).set("Logical Offset Of Base Of Media Extent", base);
				base += e.rec.get("Media Extent Size");
			}
		}
		if (type == BAT) {
			c.host.dropVolume(o.uid());
			if (o.parent.rec.get("Currently Active Block Association Table Unique ID") == o.uid())
				o.parent.rec.set("Currently Active Block Association Table Unique ID", 0);
		}
		changed(q[16] & 0xFF, type, type == SMP ? o.src.uid() : type == SAS || type == SMS ? o.uid() : type == BAT ? o.parent.uid() : o.sas());
		return reply(q, 0, 0, 0);
	}

	// ---- replication

	/** A replication volume: d[4..11] pool, [28..31] LD, [32..35] tag, [36] block size exponent (512-byte units), [44..45] max VLT. R[8..23] = {pool, volume}. */
	private byte[] volume(byte[] q) {
		Obj sas = find(SAS, Rec.get(q, 24, 8));
		int ld = Rec.u(q, 48, 4), tag = Rec.u(q, 52, 4), blk = Rec.u(q, 56, 1);
		Logical.Part p = part(ld, tag);
		if (sas == null || p == null || uses(ld, tag) || blk > 15)
			return refuse(q);
		Obj v = add(SMS, "dsSMS.def", 120, sas);
		v.ld = ld;
		v.tag = tag;
		v.rec.set("SMS Status Flags", 0x10).set("Affiliated Logical Media ID", ld & 0xFFFFFFFFL | (long) tag << 32)
				.set("Data Block Size", 1 << blk).set("Maximum number of VLT", Rec.u(q, 64, 2))
				.set("Total number of data blocks", (p.size << 11) >> blk);
		changed(0xA1, SMS, v.uid());
		return ids(q, sas.uid(), v.uid());
	}

	/** A pair: d[12..19] source volume, [20..27] destination (in no pair, not smaller), name at [68]. R[8..31] = {pool, source, pair}. */
	private byte[] pair(byte[] q) {
		Obj s = find(SMS, Rec.get(q, 32, 8)), d = find(SMS, Rec.get(q, 40, 8));
		boolean busy = s == null || d == null || s == d
				|| d.rec.get("Total number of data blocks") * d.rec.get("Data Block Size") < s.rec.get("Total number of data blocks") * s.rec.get("Data Block Size");
		for (Obj x : children(SMP, null))
			busy |= x.src == d || x.dst == d || x.dst == s;
		if (busy)
			return refuse(q);
		Obj p = new Obj(SMP, new Rec("dsSMP.def", 100), s.parent);
		p.rec.set("SAS Unique ID", s.sas()).set("SMP Unique ID", next++).set("SMP Creation Time", seconds())
				.set("Total number of data blocks to sync", s.rec.get("Total number of data blocks"));
		objs.add(p);
		p.src = s;
		p.dst = d;
		place(p);
		if (Rec.u(q, 84, 2) > 0) {
			p.attrs.put("SMPName", Arrays.copyOfRange(q, 88, 88 + Rec.u(q, 84, 2)));
			p.dstAttrs.putAll(p.attrs);
		}
		changed(0xA1, SMP, p.uid());
		return ids(q, s.sas(), s.uid(), p.uid());
	}

	private static void place(Obj p) {
		p.rec.set("Source SMS Unique ID", p.src.uid()).set("Destination SMS Unique ID", p.dst.uid());
	}

	/**
	 * A pair's SET_PARAM items ({u32 index, u32 mask, u32 value} from d[28], the id block {pool,
	 * source, pair} first): index 7 = operational state, bits 0 split, 1 syncing, 2 paused, 3 tracking
	 * off, 4 skip the initial copy; index 2 = switch to the new source whose 8-byte uid follows.
	 */
	private byte[] syncParams(byte[] q) {
		Obj p = find(SMP, Rec.get(q, 36, 8));
		if (p == null || p.src.uid() != Rec.get(q, 28, 8))
			return refuse(q);
		int st = (int) p.rec.get("Operational State Flags");
		for (int o = 48; o + 12 <= q.length; o += 12) {
			int index = Rec.u(q, o, 4), m = Rec.u(q, o + 4, 4), v = Rec.u(q, o + 8, 4) & m;
			if (index == 2) { // switch: a split pair whose copy is complete
				if (Rec.get(q, o + 12, 8) != p.dst.uid() || (st & 1) == 0 || p.rec.get("SMP Sync Completion Time") == 0)
					return refuse(q);
				Obj s = p.src;
				p.src = p.dst;
				p.dst = s;
				Map<String, byte[]> a = p.attrs;
				p.attrs = p.dstAttrs;
				p.dstAttrs = a;
				place(p);
				o += 8;
			} else if (index != 7)
				return refuse(q);
			else if ((m & 2) != 0 && (v & 2) != 0) { // start
				if ((st & 2) != 0 && (st & 4) == 0 || (st & 4) != 0 && (m & 4) == 0)
					return refuse(q);
				st = ((m & 8) != 0 ? v & 8 : st & 8) | 2;
				p.splitWhenDone = (m & v & 1) != 0;
				p.rec.set("Number of data blocks already sync", (m & v & 16) != 0 ? p.rec.get("Total number of data blocks to sync") : 0)
						.set("SMP Sync Commence Time", seconds()).set("SMP Sync Completion Time", 0).set("SMP Split Time", 0);
			} else if (m == 4) { // pause / continue
				if (v == 4 ? (st & 5) != 0 || p.rec.get("SMP Sync Commence Time") == 0 : (st & 4) == 0)
					return refuse(q);
				st ^= 4;
			} else if ((m & v & 1) != 0 && (st & 1) == 0) { // split
				st = st & 8 | 1;
				p.rec.set("SMP Split Time", seconds());
			} else
				return refuse(q);
		}
		p.rec.set("Operational State Flags", st);
		changed(0x12, SMP, p.uid());
		return reply(q, 0, 0, 0);
	}

	/** A syncing pair advances a quarter each time it is read; at the end it is complete (and split when asked). */
	private void progress(Obj p) {
		long total = p.rec.get("Total number of data blocks to sync");
		long done = Math.min(total, p.rec.get("Number of data blocks already sync") + (total + 3) / 4);
		p.rec.set("Number of data blocks already sync", done);
		if (done == total) {
			long st = p.rec.get("Operational State Flags") & ~2;
			p.rec.set("SMP Sync Completion Time", seconds()).set("Operational State Flags", p.splitWhenDone ? st | 1 : st);
			if (p.splitWhenDone)
				p.rec.set("SMP Split Time", seconds());
		}
	}

	// ---- media-extent access service: every partition of this controller, numbered from 3

	private List<int[]> extents() {
		List<int[]> l = new ArrayList<>();
		for (Logical.Vol v : c.logical.vols)
			if (v.parent == null)
				for (Logical.Part p : v.parts)
					l.add(new int[] { v.id, p.tag, (int) p.size });
		return l;
	}

	/** Extent id (16 bytes, big-endian): flags (NAA 6, format 1), this controller's uid, LD/LV id, partition tag. */
	private byte[] extentId(int[] e) {
		byte[] b = new byte[16];
		Tool.setValueInBig(b, 0x60000001, 0, 4);
		Tool.setValueInBig(b, c.uid & 0xFFFFF, 4, 4);
		Tool.setValueInBig(b, e[0], 8, 4);
		Tool.setValueInBig(b, e[1], 12, 4);
		return b;
	}

	private int[] extent(byte[] q, int o) {
		for (int[] e : extents())
			if (Arrays.equals(extentId(e), Arrays.copyOfRange(q, o, o + 16)))
				return e;
		return null;
	}

	/** fn 1: [20..23] first index (3 = the first), [24..27] max. R[8..11] SN, [12..15] index, [16..19] total, [20..21] count, ids from R[24]. */
	private byte[] idList(byte[] q) {
		List<int[]> l = extents();
		int from = Math.max(0, Rec.u(q, 20, 4) - 3), n = Math.max(0, Math.min(Rec.u(q, 24, 4), l.size() - from));
		byte[] r = reply(q, 0, 0, 16 + 16 * n);
		Tool.setValue(r, listSN, 24, 4);
		Tool.setValue(r, from + 3, 28, 4);
		Tool.setValue(r, l.size(), 32, 4);
		Tool.setValue(r, n, 36, 2);
		Tool.setValue(r, 24, 38, 2);
		for (int i = 0; i < n; i++)
			System.arraycopy(extentId(l.get(from + i)), 0, r, 40 + 16 * i, 16);
		return r;
	}

	/** fn 2, extent id at [24]: R[12..13] 16, [14..15] 28, the parameter block from R[16] (UPDO 20, permits 0x15 at +4). */
	private byte[] parameters(byte[] q) {
		if (extent(q, 24) == null)
			return refuse(q);
		byte[] r = reply(q, 0, 0, 36);
		r[28] = 16;
		r[30] = 28;
		r[48] = 20;
		r[56] = 0x15;
		return r;
	}

	/**
	 * fn 3, extent id at [36]: op 1 ([16]) lists its host info (R[12..15] SN, [16..19] index, [20..23]
	 * total, [24..25] count, [26..27] offset 28); op 2 adds the block at [52..] (HI section: tag 00 00 00
	 * 00 50 0D 02 31, then the target controller's uid in the low 20 bits of a big-endian word) or, when
	 * its sections are all empty, removes the entry at [28..31].
	 */
	private byte[] hostInfo(byte[] q) {
		int[] e = extent(q, 36);
		if (e == null)
			return refuse(q);
		Assignment a = null;
		boolean remove;
		synchronized (assigned) {
			for (Assignment x : assigned)
				if (x.owner == c.uid && x.ld == e[0] && x.tag == e[1])
					a = x;
			if (q[16] == 1) {
				byte[] r = reply(q, 0, 0, 20 + (a == null ? 0 : a.block.length));
				Tool.setValue(r, hostSN, 28, 4);
				r[36] = r[40] = (byte) (a == null ? 0 : 1);
				r[42] = 28;
				if (a != null)
					System.arraycopy(a.block, 0, r, 44, a.block.length);
				return r;
			}
			byte[] b = Arrays.copyOfRange(q, 52, q.length);
			remove = Rec.u(b, 6, 2) + Rec.u(b, 10, 2) + Rec.u(b, 14, 2) == 0;
			int hi = Rec.u(b, 4, 2), target = (int) Tool.getLongInBig(b, hi + 8, 4) & 0xFFFFF;
			boolean peer = false;
			for (Controller x : agent)
				peer |= x != c && (x.uid & 0xFFFFF) == target;
			if (remove ? a == null : a != null || Rec.u(b, 6, 2) < 12 || Tool.getLongInBig(b, hi, 8) != 0x500D0231L
					|| !peer || uses(e[0], e[1]))
				return refuse(q);
			if (remove)
				assigned.remove(a);
			else {
				a = new Assignment();
				a.owner = c.uid;
				a.target = target;
				a.ld = e[0];
				a.tag = e[1];
				a.mb = e[2];
				a.block = b;
				assigned.add(a);
			}
			hostSN++;
		}
		byte[] u = new byte[20]; // data update 14: reload, [7] 1 assigned / 2 unassigned, LD and tag big-endian
		Tool.setValue(u, c.uid, 0, 4);
		u[4] = 14;
		u[6] = 3;
		u[7] = (byte) (remove ? 2 : 1);
		Tool.setValueInBig(u, e[0], 8, 4);
		Tool.setValueInBig(u, e[1], 12, 4);
		u[16] = 1;
		c.notes.add(AgentStub.packet(114, 0, 0, 0, u));
		return reply(q, 0, 0, 0);
	}

	/** The partitions other controllers assigned to this one: the remote-media drives on pseudo channel 31. */
	List<Assignment> remote() {
		List<Assignment> l = new ArrayList<>();
		synchronized (assigned) {
			for (Assignment a : assigned)
				if (a.target == (c.uid & 0xFFFFF))
					l.add(a);
		}
		return l;
	}

	/** The 144-byte drive record of remote medium k (disk.def and remoteMediaExtent.def fields). */
	Rec remoteRecord(int k) {
		List<Assignment> l = remote();
		if (k >= l.size())
			return null;
		Assignment a = l.get(k);
		Rec r = new Rec("remoteMediaExtent.def", 144).set("Subsystem UID", a.owner).set("Logical Volume ID", a.ld)
				.set("Partition Index", a.tag).set("Capacity", a.mb << 11);
		r.b[0] = r.b[3] = 31; // channel (logical and physical), SCSI id k, LUN 0, 512-byte blocks, the size (disk.def)
		r.b[1] = (byte) k;
		r.b[11] = 9;
		Tool.setValue(r.b, a.mb << 11, 20, 8);
		return r;
	}

	/** The seed of the README's example: a pool of mb on a RAID 0 drive of disks 1 and 2 and, with sets, a virtual volume with that many sets for its snapshots. */
	void seed(long mb, int sets) {
		byte[] ld = new byte[32]; // a 342-form create block for fc 0x12 sub 1
		ld[1] = 1;
		ld[2] = 0x12;
		ld[4] = 1;
		ld[12] = 2;
		ld[20] = 2;
		for (int i = 0; i < 2; i++) {
			ld[24 + 4 * i] = (byte) c.disks.get(i).get("Logical Channel Number");
			ld[25 + 4 * i] = (byte) c.disks.get(i).get("SCSI ID");
		}
		int id = Rec.u(c.logical.create(ld, 1), 8, 4);
		byte[] p = new byte[72]; // the 52-byte pool block: LD, tag 0, offset 0, size
		Tool.setValue(p, id, 40, 4);
		Tool.setValue(p, mb << 11, 56, 8);
		Obj sas = find(SAS, Rec.get(pool(p, null), 24, 8));
		sas.attrs.put("VirtualSAS", "1".getBytes());
		sas.attrs.put("SASName", "Pool 1".getBytes());
		if (sets == 0)
			return;
		Obj box = add(BAS, "dsBAS.def", 120, sas);
		box.rec.set("BAS Status Flags", 0x10).set("Maximum Number Of Block Association Tables", 1024);
		box.attrs.put("BASForVirtualVolume", "1".getBytes());
		byte[] t = new byte[88]; // a virtual volume of 1024 MB in the container
		Tool.setValue(t, box.uid(), 32, 8);
		Tool.setValue(t, 1024L << 11, 48, 8);
		Obj vv = find(BAT, Rec.get(image(t), 40, 8));
		vv.attrs.put("VirtualVolumeBAT", "1".getBytes());
		box.rec.set("Currently Active Block Association Table Unique ID", vv.uid());
		for (int i = 1; i <= sets; i++) {
			Obj b = add(BAS, "dsBAS.def", 120, sas);
			b.rec.set("BAS Status Flags", 0x10).set("Maximum Number Of Block Association Tables", 1024)
					.set("Affiliated Logical Media ID", vv.uid());
			b.attrs.put("BASForVirtualSnapshot", Long.toHexString(vv.uid()).getBytes());
			b.attrs.put("BASName", ("Snapshots " + i).getBytes());
		}
	}
}
