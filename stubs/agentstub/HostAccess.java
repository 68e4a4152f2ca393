// Stands in for the storage controller's host access (see AgentStub): its host LUN maps (plain maps
// and filter chains, kept as received), the host WWN names, the IP settings of its iSCSI ports (a
// network face of each port, read by physical channel number) and its iSCSI initiator records.
package agentstub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tool.Tool;

class HostAccess {

	// iSCSI initiator attribute codes: 1 id, 2 IQN, 3 IPv4 address, 4 netmask, 5 alias, 0x11-0x14 CHAP
	static final int[] CODES = { 1, 2, 3, 4, 5, 0x11, 0x12, 0x13, 0x14 };

	/** The IP side of an iSCSI port: static IPv4 {ip, mask, gateway} and IPv6 of this controller [0] and its partner [1]. */
	static class Port {
		final Rec net;
		final byte[][] v4 = new byte[2][], v6 = new byte[2][];
		int mech4, mech6; // 0 static, 1-3 DHCP / BOOTP / RARP; IPv6 1 = auto

		Port(Rec net) {
			this.net = net;
		}
	}

	final Controller c;
	final Map<Integer, byte[]> plain = new HashMap<>(); // chl << 16 | id << 8 | lun -> {u32 LD/LV id, u8 partition}
	final Map<Integer, List<byte[]>> filters = new HashMap<>(); // the same key -> chains of 20-byte descriptors
	final List<byte[]> wwns = new ArrayList<>(); // chains of 12-byte descriptors
	final Map<Integer, Port> ports = new HashMap<>(); // physical channel -> iSCSI port
	final TreeMap<Integer, Map<Integer, byte[]>> initiators = new TreeMap<>(); // id -> code -> value
	private int nextInitiator = 1;

	HostAccess(Controller c) {
		this.c = c;
	}

	private byte[] bad(byte[] q) {
		return Controller.reply(q, Controller.INVALID, 8);
	}

	private void mapChanged(int key, int volume) {
		c.event(33, 129, volume, volume < 0, "LUN map changed");
		c.update(4, key >> 16 & 0xFF | (key >> 8 & 0xFF) << 8 | (key & 0xFF) << 16, 0, 0x52);
	}

	/** A map's target exists: a drive or volume and its partition (a data-service volume, flag bit 15, is taken as it is). */
	private boolean target(byte[] b) {
		Logical.Vol v = c.logical.vol(Rec.u(b, 0, 4), c.logical.vols);
		return v != null && Rec.u(b, 4, 1) < v.parts.size();
	}

	// ---- LUN maps (fc 0x16 read, 0x52 write)

	/**
	 * fc 0x16: [8] chl, [9] id, [10] lun, [12..13] start, [14..15] count. Count 0: [8..9] maps,
	 * [10..11] descriptors (0 for a plain map, whose volume is at [12..15] and partition at [16]);
	 * else the chains from start that fit count, [10..11] their number, descriptors from 12. Channel
	 * 0xFF, id 0: lun 0xFF lists the host WWN names (12-byte descriptors); another lun is an internal
	 * LUN whose host LUN pages follow, [10..11] their number and u16 host LUNs from 16 (page p gives
	 * lun + p * the LUNs per ID of page 6/1, up to 255).
	 */
	byte[] lunQuery(byte[] q) {
		int chl = Rec.u(q, 8, 1), id = Rec.u(q, 9, 1), lun = Rec.u(q, 10, 1), key = chl << 16 | id << 8 | lun;
		int start = Rec.u(q, 12, 2), count = Rec.u(q, 14, 2);
		if (chl == 0xFF && id == 0 && lun != 0xFF) {
			int luns = (int) c.page(6, 1, 0).get("LUNs Per Host SCSI ID"), pages = 256 / Math.max(luns, 1);
			byte[] r = Controller.reply(q, Controller.OK, 16 + 2 * Math.min(count, pages));
			Tool.setValue(r, pages, 10, 2);
			for (int p = 0; p < Math.min(count, pages); p++)
				Tool.setValue(r, lun + p * luns, 16 + 2 * p, 2);
			return r;
		}
		boolean names = chl == 0xFF && lun == 0xFF;
		List<byte[]> chains = names ? wwns : filters.getOrDefault(key, new ArrayList<>());
		int size = names ? 12 : 20, all = 0;
		for (byte[] ch : chains)
			all += ch.length / size;
		if (count == 0) {
			byte[] r = Controller.reply(q, Controller.OK, 24);
			Tool.setValue(r, plain.containsKey(key) ? 1 : chains.size(), 8, 2);
			Tool.setValue(r, all, 10, 2);
			if (plain.containsKey(key))
				System.arraycopy(plain.get(key), 0, r, 12, 5);
			return r;
		}
		List<byte[]> l = new ArrayList<>();
		int n = 0;
		for (int i = start; i < chains.size() && n + chains.get(i).length / size <= count; i++) {
			l.add(chains.get(i));
			n += chains.get(i).length / size;
		}
		byte[] r = Controller.reply(q, Controller.OK, 12 + n * size);
		Tool.setValue(r, l.size(), 10, 2);
		n = 12;
		for (byte[] ch : l) {
			System.arraycopy(ch, 0, r, n, ch.length);
			n += ch.length;
		}
		return r;
	}

	/**
	 * fc 0x52: sub 1 map ([12..13] start, [14..15] count, block from 16: start 0xFFFF appends a filter
	 * chain of count descriptors, count 0xFFFF deletes chain start, else a plain map {u32 LD/LV id, u8
	 * partition} on a free LUN), 2 unmap the LUN, 3 add a host WWN chain ([14..15] descriptors), 4
	 * delete WWN entry [12..13].
	 */
	byte[] lunWrite(byte[] q, int sub) {
		int chl = Rec.u(q, 8, 1), key = chl << 16 | Rec.u(q, 9, 1) << 8 | Rec.u(q, 10, 1);
		int start = Rec.u(q, 12, 2), count = Rec.u(q, 14, 2);
		byte[] b = q.length > 16 ? Arrays.copyOfRange(q, 16, q.length) : new byte[8];
		if (sub == 3 || sub == 4) {
			if (sub == 3 ? count == 0 || b.length != 12 * count : start >= wwns.size())
				return bad(q);
			if (sub == 3)
				wwns.add(b);
			else
				wwns.remove(start);
			mapChanged(0xFF00FF, 0);
			return Controller.reply(q, Controller.OK, 8);
		}
		int volume = Rec.u(b, start == 0xFFFF ? 4 : 0, 4);
		List<byte[]> chains = filters.computeIfAbsent(key, k -> new ArrayList<>());
		if (sub == 2) {
			if (plain.remove(key) == null && chains.isEmpty())
				return bad(q);
			chains.clear();
		} else if (start == 0xFFFF) { // a filter chain, to a drive or volume or (flag bit 15) an image's uid
			if (c.channel(chl, 2) == null || plain.containsKey(key) || count == 0 || b.length != 20 * count
					|| ((Rec.u(b, 2, 2) & 0x8000) == 0 ? !target(Arrays.copyOfRange(b, 4, 9)) : !c.data.isImage(Rec.get(b, 4, 8))))
				return bad(q);
			chains.add(b);
		} else if (count == 0xFFFF) {
			if (start >= chains.size())
				return bad(q);
			chains.remove(start);
		} else if (c.channel(chl, 2) == null || plain.containsKey(key) || !chains.isEmpty() || !target(b))
			return bad(q); // a LUN in use is refused
		else
			plain.put(key, Arrays.copyOf(b, 5));
		mapChanged(key, volume);
		return Controller.reply(q, Controller.OK, 8);
	}

	/** Drops the maps of a deleted logical drive or volume, or of a deleted image (a uid above 32 bits). */
	void dropVolume(long id) {
		boolean dropped = plain.values().removeIf(b -> Rec.u(b, 0, 4) == id);
		for (List<byte[]> l : filters.values())
			dropped |= l.removeIf(b -> (Rec.u(b, 2, 2) & 0x8000) == 0 ? Rec.u(b, 4, 4) == id : Rec.get(b, 4, 8) == id);
		if (dropped)
			mapChanged(0xFFFFFF, (int) id);
	}

	// ---- iSCSI ports (fc 0x33 subs 2-7 on the port's physical channel number)

	/** The port's network face, its IP lists written from 68: mechanisms (1 byte each), static entries, no dynamic ones. */
	Rec net(int phy) {
		Port p = ports.get(phy);
		if (p == null)
			return null;
		Rec r = p.net;
		Arrays.fill(r.b, 64, r.b.length, (byte) 0);
		int o = 68, n = 0;
		for (int m : new int[] { p.mech4, p.mech6 > 0 ? 4 : 0 })
			if (m > 0)
				r.b[o + n++] = (byte) m;
		r.set("Dynamic IP Assignment Mechanism List Length", n).set("Dynamic IP Assignment Mechanism List Offset", o);
		o += 8; // room for the mechanisms
		int s = o;
		for (int i = 0; i < 4; i++) { // entry: u16 0, u16 flags (bits 0-3 words after the header, 0x700 IPv6, 0x8000 partner), body
			byte[] a = i < 2 ? p.v4[i] : p.v6[i - 2];
			if (a == null)
				continue;
			Tool.setValue(r.b, a.length / 4 | (i < 2 ? 0 : 0x700) | i % 2 << 15, o + 2, 2);
			System.arraycopy(a, 0, r.b, o + 4, a.length);
			o += 4 + a.length;
		}
		return r.set("Static IP Address Entry List Length", o - s).set("Static IP Address Entry List Offset", s);
	}

	/** An address block of n bytes at o, or null when it is all zero (not given). */
	private static byte[] addr(byte[] q, int o, int n) {
		byte[] a = Arrays.copyOfRange(q, o, o + n);
		for (byte x : a)
			if (x != 0)
				return a;
		return null;
	}

	/**
	 * fc 0x33, [8] physical channel: 2 address or mechanism ([9] type, IPv4 from 12), 3 mechanisms
	 * ([9] IPv4, [11] IPv6), 4 IPv4, 5 IPv6, 6 both (six addresses each: ip, mask, gateway, then the
	 * partner's), 7 clear.
	 */
	byte[] network(byte[] q, int sub) {
		Port p = ports.get(Rec.u(q, 8, 1));
		if (p == null || q.length < new int[] { 0, 0, 24, 13, 36, 108, 132, 12 }[sub])
			return Controller.reply(q, Controller.INVALID, 12);
		switch (sub) {
		case 2:
			p.mech4 = Rec.u(q, 9, 1);
			p.v4[0] = p.mech4 == 0 ? Arrays.copyOfRange(q, 12, 24) : null;
			break;
		case 3:
			p.mech4 = Rec.u(q, 9, 1);
			p.mech6 = Rec.u(q, 11, 1);
			break;
		case 7:
			p.mech4 = p.mech6 = 0;
			p.v4[0] = p.v4[1] = p.v6[0] = p.v6[1] = null;
			break;
		default:
			int o = 12;
			for (int i = 0; i < 2 && sub != 5; i++, o += 12)
				p.v4[i] = addr(q, o, 12);
			for (int i = 0; i < 2 && sub != 4; i++, o += 48)
				p.v6[i] = addr(q, o, 48);
		}
		c.update(1, (int) p.net.get("Logical Channel Number"), 0, 0x33); // type 0: every channel of that number
		return Controller.reply(q, Controller.OK, 12);
	}

	// ---- host identifiers and iSCSI initiators (fc 0x59, op at [6])

	/**
	 * fc 0x59 op 0 ([8] host channel, [9] node, [16..19] count): [8..11] sequence 1, [12..15] one
	 * entry, at 20: type 1, node and port name (big-endian, from the uid). Ops 3 (counts: [12..15]
	 * sets, [16..19] attributes), 1 and 0x81 (the set with the first id from [8..11]; 0x81 its IQN
	 * only), 2 (create with id 0, edit, or delete without attributes) are served by iSCSI controllers.
	 */
	byte[] hostIds(byte[] q) {
		int op = Rec.u(q, 6, 1);
		if (op == 0) {
			Rec ch = c.channel(Rec.u(q, 8, 1), 2);
			if (ch == null)
				return bad(q);
			byte[] r = Controller.reply(q, Controller.OK, Rec.u(q, 16, 4) == 0 ? 20 : 40);
			r[8] = r[12] = 1;
			if (r.length > 20) {
				r[23] = 1;
				long node = (long) c.uid << 16 | Rec.u(q, 9, 1) << 8;
				for (int i = 0; i < 8; i++) {
					r[24 + i] = (byte) ((0x20L << 56 | node) >> 56 - 8 * i);
					r[32 + i] = (byte) ((0x21L << 56 | node | ch.get("Physical Channel Number")) >> 56 - 8 * i);
				}
			}
			return r;
		}
		if (ports.isEmpty())
			return Controller.reply(q, Controller.UNSUPPORTED, 24);
		int id = Rec.u(q, 8, 4);
		if (op == 3) {
			byte[] r = Controller.reply(q, Controller.OK, 24);
			Tool.setValue(r, initiators.size(), 12, 4);
			Tool.setValue(r, initiators.size() * CODES.length, 16, 4);
			return r;
		}
		if (op == 2) {
			int len = Rec.u(q, 16, 4);
			Map<Integer, byte[]> set = id == 0 ? new HashMap<>() : initiators.get(id);
			if (set == null || 20 + len > q.length || id == 0 && len == 0)
				return bad(q);
			if (len == 0) {
				initiators.remove(id);
				return Controller.reply(q, Controller.OK, 20);
			}
			for (int o = 20; o + 4 <= 20 + len; o += 4 + Rec.u(q, o + 2, 2))
				set.put(Rec.u(q, o, 1), Arrays.copyOfRange(q, o + 4, o + 4 + Rec.u(q, o + 2, 2)));
			if (id == 0 && set.getOrDefault(2, new byte[0]).length == 0)
				return bad(q); // a new initiator needs its IQN
			if (id == 0)
				initiators.put(id = nextInitiator++, set);
			byte[] v = new byte[4];
			Tool.setValue(v, id, 0, 4);
			set.put(1, v);
		} else if (op != 1 && op != 0x81)
			return bad(q);
		Map.Entry<Integer, Map<Integer, byte[]>> e = initiators.ceilingEntry(id);
		byte[] r = Controller.reply(q, Controller.OK, 512);
		if (e == null) {
			r[6] = 1; // the last
			return r;
		}
		Integer after = initiators.higherKey(e.getKey());
		r[6] = (byte) (after == null ? 1 : 0);
		Tool.setValue(r, after == null ? 0 : after, 12, 4);
		int o = 28;
		for (int code : op == 0x81 ? new int[] { 2 } : CODES) {
			byte[] v = e.getValue().getOrDefault(code, new byte[0]);
			r[o] = (byte) code;
			Tool.setValue(r, v.length, o + 2, 2);
			System.arraycopy(v, 0, r, o + 4, v.length);
			o += 4 + v.length;
		}
		return r;
	}

	// ---- the configuration image (Operations): the LUN maps

	void save(DataOutputStream o) throws IOException {
		o.writeInt(plain.size());
		for (Map.Entry<Integer, byte[]> e : plain.entrySet()) {
			o.writeInt(e.getKey());
			o.write(e.getValue());
		}
		o.writeInt(filters.size());
		for (Map.Entry<Integer, List<byte[]>> e : filters.entrySet()) {
			o.writeInt(e.getKey());
			o.writeInt(e.getValue().size());
			for (byte[] b : e.getValue()) {
				o.writeInt(b.length);
				o.write(b);
			}
		}
	}

	void load(DataInputStream in) throws IOException {
		plain.clear();
		for (int n = in.readInt(); n > 0; n--)
			plain.put(in.readInt(), in.readNBytes(5));
		filters.clear();
		for (int n = in.readInt(); n > 0; n--) {
			List<byte[]> l = new ArrayList<>();
			filters.put(in.readInt(), l);
			for (int m = in.readInt(); m > 0; m--)
				l.add(in.readNBytes(in.readInt()));
		}
	}
}
