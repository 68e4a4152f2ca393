// Stands in for the management agent and the storage controllers behind it: a TCP server on the
// loopback address that answers the agent protocol (packets of a 40-byte header, a body and a CRC-32
// trailer) from the state of the emulated controllers it serves (Controller).
package agentstub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import tool.Tool;

public class AgentStub {

	// agent status words; LOCKED (another session holds the lock) and REFUSED (bad packet, or an
	// op the stand-in does not serve) are the stand-in's own
	static final int WRONG_PASSWORD = 345, LOCKED = 346, NO_DEVICE = 349, NO_FILE = 358, LOCK_LOST = 360, REFUSED = 0xFFFF;

	public final List<Controller> controllers = new ArrayList<>();
	// the host: its name, a folder of it listed to the clients (none by default), its snapshot service's login
	public String hostName = "stand-in-host", hostDir, snapUser = "admin", snapPassword = "";
	final Host host = new Host(this); // its disks and LUNs, snapshot service, multipath driver
	String agentPassword;
	// the agent's settings (ops 102, 103): SSL, its port (0: the one it listens on), the auto-connect
	// address and port, the event pull period in seconds
	boolean ssl;
	int listenPort, autoPort, pull = 30;
	byte[] autoIP = new byte[4];
	private ServerSocket server;
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private int lastSession;

	/** Serves n controllers (device ids 1..n, uids 0x10001..) reporting EI spec version ei, e.g. "03.02". */
	public AgentStub(int n, String agentPassword, String ei) {
		this(n, agentPassword, ei, 0);
	}

	/** As above; an id other than 0 is the first controller's device id and uid, the next ones follow it. */
	public AgentStub(int n, String agentPassword, String ei, int id) {
		this(n, agentPassword, ei, id, false);
	}

	/** As above; with iscsi the controllers have iSCSI host ports instead of a Fibre host channel. */
	public AgentStub(int n, String agentPassword, String ei, int id, boolean iscsi) {
		this.agentPassword = agentPassword;
		List<DataServices.Assignment> assigned = new ArrayList<>(); // partitions one controller assigned to another
		for (int i = 1; i <= n; i++) {
			controllers.add(new Controller(i, id == 0 ? i : id + i - 1, id == 0 ? 0x10000 + i : id + i - 1, ei, iscsi));
			controllers.get(i - 1).data.assigned = assigned;
			controllers.get(i - 1).data.agent = controllers;
		}
	}

	/** Gives each controller a pool of mb on a RAID 0 drive of its first two disks and, with sets > 0, a virtual volume with that many snapshot sets. */
	public void seed(long mb, int sets) {
		for (Controller c : controllers)
			synchronized (c) {
				c.data.seed(mb, sets);
			}
	}

	/** Listens on 127.0.0.1:port (0 = a free port) and returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true)
					new Session(server.accept());
			} catch (IOException e) {
			}
		}, "agent stand-in");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		for (Session s : sessions)
			s.sock.close();
	}

	/**
	 * Arguments: [port] [controllers=n] [agentpw=password] [ei=NN.NN] [id=first device id and uid]
	 * [host=fibre|iscsi] [pool=MB [vsets=n]] [pair] [hostname=name] [hostdir=folder] [snapuser=user]
	 * [snappw=password]; defaults 58632, 1, "", 03.02, 0, fibre, no pool, single controllers (pair: each is
	 * the primary of a redundant pair), and for the host: stand-in-host, no folder, admin, "".
	 */
	public static void main(String[] args) throws Exception {
		int port = 58632, n = 1, id = 0, sets = 0;
		long pool = 0;
		boolean paired = false;
		String pw = "", ei = "03.02", host = "fibre";
		List<String> hostArgs = new ArrayList<>();
		for (String a : args)
			if (a.matches("(hostname|hostdir|snapuser|snappw)=.*"))
				hostArgs.add(a);
			else if (a.startsWith("host="))
				host = a.substring(5);
			else if (a.equals("pair"))
				paired = true;
			else if (a.startsWith("pool="))
				pool = Long.parseLong(a.substring(5));
			else if (a.startsWith("vsets="))
				sets = Integer.parseInt(a.substring(6));
			else if (a.startsWith("controllers="))
				n = Integer.parseInt(a.substring(12));
			else if (a.startsWith("id="))
				id = Integer.parseInt(a.substring(3));
			else if (a.startsWith("agentpw="))
				pw = a.substring(8);
			else if (a.startsWith("ei="))
				ei = a.substring(3);
			else
				port = Integer.parseInt(a);
		AgentStub stub = new AgentStub(n, pw, ei, id, host.equals("iscsi"));
		if (pool > 0)
			stub.seed(pool, sets);
		for (Controller c : paired ? stub.controllers : new ArrayList<Controller>())
			c.pair();
		for (String a : hostArgs) {
			String v = a.substring(a.indexOf('=') + 1);
			if (a.startsWith("hostname="))
				stub.hostName = v;
			else if (a.startsWith("hostdir="))
				stub.hostDir = v;
			else if (a.startsWith("snapuser="))
				stub.snapUser = v;
			else
				stub.snapPassword = v;
		}
		stub.start(port);
		System.out.println("agent stand-in listening on 127.0.0.1:" + port + ", " + n + " controller(s)");
		Thread.currentThread().join();
	}

	/** One client connection. */
	class Session implements Runnable {
		final Socket sock;
		final int id;
		int proMaj = 4, proMin;
		boolean agentAuthenticated;
		boolean snapshotLoggedIn; // to the host's snapshot service
		final Set<Integer> authenticated = new HashSet<>(); // devices whose controller password it gave
		final Set<Integer> registered = new HashSet<>(); // devices whose events and notifications it gets

		Session(Socket sock) {
			this.sock = sock;
			synchronized (AgentStub.this) {
				id = ++lastSession;
			}
			sessions.add(this);
			Thread t = new Thread(this, "agent stand-in session " + id);
			t.setDaemon(true);
			t.start();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(sock.getInputStream());
				while (true) {
					byte[] p = new byte[40];
					in.readFully(p);
					p = Arrays.copyOf(p, 44 + Rec.u(p, 20, 4));
					in.readFully(p, 40, p.length - 40);
					byte[] r = handle(this, p);
					if (r != null)
						send(r);
					deliver();
				}
			} catch (IOException e) {
			} finally {
				sessions.remove(this);
				for (Controller c : controllers)
					synchronized (c) {
						if (c.lockHolder == this)
							c.lockHolder = null;
					}
				try {
					sock.close();
				} catch (IOException e) {
				}
			}
		}

		synchronized void send(byte[] pack) throws IOException {
			OutputStream out = sock.getOutputStream();
			out.write(pack);
			out.flush();
		}
	}

	/** Sends the notifications the controllers queued to the sessions registered for them. */
	private void deliver() {
		for (Controller c : controllers) {
			List<byte[]> l;
			synchronized (c) {
				l = new ArrayList<>(c.notes);
				c.notes.clear();
			}
			for (byte[] n : l)
				for (Session s : sessions)
					if (s.registered.contains(c.deviceID))
						try {
							s.send(n);
						} catch (IOException e) {
						}
		}
	}

	/** Header FA AE, 40, op, status, request id, output size echo, body length; body; CRC-32 LSB first. */
	static byte[] packet(int op, int status, int id, int outSize, byte[] body) {
		byte[] p = new byte[44 + body.length];
		p[0] = (byte) 0xFA;
		p[1] = (byte) 0xAE;
		p[2] = 40;
		Tool.setValue(p, op, 4, 2);
		Tool.setValue(p, status, 6, 2);
		Tool.setValue(p, id, 12, 4);
		Tool.setValue(p, outSize, 16, 4);
		Tool.setValue(p, body.length, 20, 4);
		System.arraycopy(body, 0, p, 40, body.length);
		Tool.setValue(p, crc(p), p.length - 4, 4);
		return p;
	}

	static long crc(byte[] p) {
		CRC32 c = new CRC32();
		c.update(p, 0, p.length - 4);
		return c.getValue();
	}

	private Controller device(int deviceID) {
		for (Controller c : controllers)
			if (c.deviceID == deviceID)
				return c;
		return null;
	}

	/** The reply to one request packet, or null for none (keep-alive). */
	byte[] handle(Session s, byte[] p) {
		int op = Rec.u(p, 4, 2), id = Rec.u(p, 12, 4), outSize = Rec.u(p, 16, 4), dev = Rec.u(p, 40, 4);
		long sum = Rec.get(p, p.length - 4, 4);
		if (sum != 0 && sum != crc(p))
			return packet(op, REFUSED, id, outSize, new byte[0]);
		Controller c = device(dev);
		byte[] body = new byte[0];
		int status = 0;
		if ((op == 3 || op == 4) && dev == 0 && Rec.get(p, 48, 4) == 0xFDFA0000L) { // a frame to the host's snapshot service
			body = host.snapshot(s, Arrays.copyOfRange(p, 48, 48 + Rec.u(p, 44, 2)));
			return packet(op, 0, id, outSize, outSize > 0 && body.length > outSize ? Arrays.copyOf(body, outSize) : body);
		}
		if (c == null && (Arrays.asList(3, 4, 8, 9, 11, 54, 55, 58, 71, 72, 73, 75, 78, 101, 2008).contains(op)
				|| op == 2004 && p[48] != 2 || op == 2009 && dev != 0))
			return packet(op, NO_DEVICE, id, outSize, body);
		switch (op) {
		case 53: // keep-alive: no reply
			return null;
		case 129: // the host's SCSI devices, one's INQUIRY data, its name, a folder's entries, its multipath driver
		case 130:
		case 131:
		case 118:
		case 3000:
			return host.agent(p);
		case 50: // login: [42] protocol major, [43] minor; answer protocol 4.0, agent 4.0.0, out-of-band
			s.proMaj = p[42];
			s.proMin = p[43];
			body = new byte[12];
			body[0] = 4;
			body[4] = 4;
			break;
		case 51: // logout
			for (Controller x : controllers)
				synchronized (x) {
					if (x.lockHolder == s)
						x.lockHolder = null;
				}
			break;
		case 2004: // misc info, type [48]: 0 channel mode changeable, 1 assign by slot, 2 in-band check; all no
			body = new byte[16];
			break;
		case 5: { // all controllers: 64-byte entries at protocol 4.0, else 48; device id at +4, uid at +52 / +36
			int n = s.proMaj == 4 && s.proMin == 0 ? 64 : 48;
			body = new byte[n * controllers.size()];
			for (int i = 0; i < controllers.size(); i++) {
				Tool.setValue(body, controllers.get(i).deviceID, n * i + 4, 4);
				Tool.setValue(body, controllers.get(i).uid, n * i + n - 12, 4);
			}
			break;
		}
		case 80: { // devices: 16-byte entries {device id, uid, IPv4, port, ssl}
			body = new byte[16 * controllers.size()];
			for (int i = 0; i < controllers.size(); i++) {
				Tool.setValue(body, controllers.get(i).deviceID, 16 * i, 4);
				Tool.setValue(body, controllers.get(i).uid, 16 * i + 4, 4);
				System.arraycopy(s.sock.getLocalAddress().getAddress(), 0, body, 16 * i + 8, 4);
				Tool.setValue(body, server.getLocalPort(), 16 * i + 12, 2);
			}
			break;
		}
		case 87: { // a page of the controller with uid [40..43]: [44] page, [45] subpage; page from body 8
			Controller x = null;
			for (Controller y : controllers)
				if (y.uid == dev)
					x = y;
			if (x == null)
				return packet(op, NO_DEVICE, id, outSize, body);
			byte[] r = x.ei(new byte[] { 0, 1, 1, 0, 0, 0, p[44], p[45] });
			if (Rec.u(r, 4, 2) != 0)
				return packet(op, REFUSED, id, outSize, body);
			body = Arrays.copyOfRange(r, 4, r.length);
			System.arraycopy(p, 40, body, 0, 8);
			break;
		}
		case 54: // lock / force lock: [44..47] password index, [48] length, password from 52
		case 58:
			synchronized (c) {
				if (!new String(p, 52, p[48] & 0xFF).equals(c.password(Rec.u(p, 44, 4))))
					status = WRONG_PASSWORD;
				else if (op == 54 && c.lockHolder != null && c.lockHolder != s)
					status = LOCKED;
				else
					lock(c, s);
			}
			break;
		case 75: // lock anyway: for a session that gave the controller password (op 72), or with none set
			synchronized (c) {
				if (c.password(0).isEmpty() || s.authenticated.contains(dev))
					lock(c, s);
				else
					status = WRONG_PASSWORD;
			}
			break;
		case 55:
			synchronized (c) {
				if (c.lockHolder == s)
					c.lockHolder = null;
			}
			break;
		case 72: // controller password: [48] length, password from 52
			if (new String(p, 52, p[48] & 0xFF).equals(c.password(0)))
				s.authenticated.add(dev);
			else
				status = WRONG_PASSWORD;
			break;
		case 104: // agent password: [40] length, password from 41
			if (new String(p, 41, p[40] & 0xFF).equals(agentPassword))
				s.agentAuthenticated = true;
			else
				status = WRONG_PASSWORD;
			break;
		case 105: // new agent password, for a session that gave the current one
			if (s.agentAuthenticated || agentPassword.isEmpty())
				agentPassword = new String(p, 41, p[40] & 0xFF);
			else
				status = WRONG_PASSWORD;
			break;
		case 8: // register for events / event indexes: [44..47] next event index, [56..59] earliest
		case 78:
		case 71:
			if (op != 71)
				s.registered.add(dev);
			body = new byte[20];
			synchronized (c) {
				Tool.setValue(body, c.events.size(), 4, 4);
				Tool.setValue(body, c.earliest, 16, 4);
			}
			break;
		case 73: // clear the event log up to index [44..47] (0: all); [44..47] the earliest left
			synchronized (c) {
				int to = Rec.u(p, 44, 4);
				c.earliest = to == 0 ? c.events.size() : Math.min(Math.max(to, c.earliest), c.events.size());
				body = new byte[8];
				Tool.setValue(body, dev, 0, 4);
				Tool.setValue(body, c.earliest, 4, 4);
				c.internal.add(c.record(127, 0, 0, false, "Event log cleared to index " + c.earliest));
				c.update(8, c.earliest, 0, 0);
			}
			break;
		case 11: // unregister
			s.registered.remove(dev);
			break;
		case 9: // events from index [44..47] (2008: the internal log): [44..47] the first one's index, records from 48, as many as outSize takes
		case 2008: {
			int size = s.proMaj == 3 && s.proMin == 2 ? 60 : 152;
			synchronized (c) {
				List<byte[]> log = op == 9 ? c.events : c.internal;
				int from = Math.max(Rec.u(p, 44, 4), op == 9 ? c.earliest : 0);
				int n = Math.max(0, Math.min(log.size() - from, (outSize - 8) / size));
				body = new byte[8 + n * size];
				Tool.setValue(body, dev, 0, 4);
				Tool.setValue(body, from, 4, 4);
				for (int i = 0; i < n; i++)
					System.arraycopy(log.get(from + i), 0, body, 8 + i * size, size);
			}
			break;
		}
		case 102: // the agent's settings (for a session that gave the agent password): [0] SSL, [2..3] port,
		case 103: // [4..7] auto-connect address, [8..9] its port, [10..11] pull period; per controller {device id, pull period} from 12
		case 101: // a controller's pull period: [44..45]
			if (!s.agentAuthenticated && !agentPassword.isEmpty())
				status = WRONG_PASSWORD;
			else if (op == 101)
				c.pullPeriod = Rec.u(p, 44, 2);
			else if (op == 103) {
				ssl = p[40] == 1;
				listenPort = Rec.u(p, 42, 2);
				autoIP = Arrays.copyOfRange(p, 44, 48);
				autoPort = Rec.u(p, 48, 2);
				pull = Rec.u(p, 50, 2);
			} else {
				body = new byte[12 + 8 * controllers.size()];
				body[0] = (byte) (ssl ? 1 : 0);
				Tool.setValue(body, listenPort == 0 ? server.getLocalPort() : listenPort, 2, 2);
				System.arraycopy(autoIP, 0, body, 4, 4);
				Tool.setValue(body, autoPort, 8, 2);
				Tool.setValue(body, pull, 10, 2);
				for (int i = 0; i < controllers.size(); i++) {
					Tool.setValue(body, controllers.get(i).deviceID, 12 + 8 * i, 4);
					Tool.setValue(body, controllers.get(i).pullPeriod, 16 + 8 * i, 2);
				}
			}
			break;
		case 74: // misc request [40] (3: the SNTP settings changed): nothing to do
			break;
		case 56: // read a file of the first controller: name at [40..51], [52..55] position, [56..59] length
		case 301: // of the controller [32..35] when [39] bit 7 is set, else the first: [40..41] name length, [42..43] its offset, [44..47] position, [48..51] length
		case 57: // write: name at [40..51], [52..55] position, [56..59] length, [60] 1 new content, data from 64
		case 302: { // [40..41] name length, [42..43] its offset, [44..47] position, [48..51] length, [52..53] data offset, [54] 1 new content
			Controller x = op == 56 || op == 57 || (p[39] & 0x80) == 0 ? controllers.get(0) : device(Rec.u(p, 32, 4));
			if (x == null)
				return packet(op, NO_DEVICE, id, outSize, body);
			boolean ext = op > 100;
			int e = 40;
			while (!ext && e < 52 && p[e] != 0)
				e++;
			String name = path(ext ? new String(p, Rec.u(p, 42, 2), Rec.u(p, 40, 2)) : new String(p, 40, e - 40));
			int pos = Rec.u(p, ext ? 44 : 52, 4), len = Rec.u(p, ext ? 48 : 56, 4);
			synchronized (x) {
				byte[] f = x.files.get(name);
				if (op == 57 || op == 302) {
					int at = ext ? Rec.u(p, 52, 2) : 64;
					byte[] old = f == null ? new byte[0] : f;
					if (pos < 0 || pos > old.length || len < 0 || at + len > p.length - 4)
						status = REFUSED;
					else {
						f = Arrays.copyOf(old, p[ext ? 54 : 60] == 1 ? pos + len : Math.max(old.length, pos + len));
						System.arraycopy(p, at, f, pos, len);
						x.files.put(name, f);
					}
				} else if (f == null)
					status = NO_FILE;
				else { // [0..3] the file's size, [4..7] the bytes read, data from 12
					pos = Math.min(Math.max(pos, 0), f.length);
					int n = Math.max(0, Math.min(Math.min(len, f.length - pos), outSize > 12 ? outSize - 12 : len));
					body = new byte[12 + n];
					Tool.setValue(body, f.length, 0, 4);
					Tool.setValue(body, n, 4, 4);
					System.arraycopy(f, pos, body, 12, n);
				}
			}
			break;
		}
		case 2009: { // the files and folders in folder [48..] ([44..47] its length) of controller [40..43] (0: the first):
			Controller x = dev == 0 ? controllers.get(0) : c; // [6..7] count, entries from 8: {u16 entry length,
			String dir = path(new String(p, 48, Rec.u(p, 44, 4)) + "/"); // u16 name length, u16 1 folder, full name}
			TreeMap<String, Boolean> l = new TreeMap<>();
			synchronized (x) {
				for (String f : x.files.keySet())
					if (f.startsWith(dir)) {
						int end = f.indexOf('/', dir.length());
						l.merge(end < 0 ? f : f.substring(0, end), end >= 0, Boolean::logicalOr);
					}
			}
			if (l.isEmpty() && !dir.equals("/"))
				return packet(op, NO_FILE, id, outSize, body);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.writeBytes(new byte[8]);
			int n = 0;
			for (Map.Entry<String, Boolean> f : l.entrySet()) {
				byte[] name = f.getKey().getBytes(), entry = new byte[6 + name.length];
				if (b.size() + entry.length > outSize)
					break;
				Tool.setValue(entry, entry.length, 0, 2);
				Tool.setValue(entry, name.length, 2, 2);
				entry[4] = (byte) (f.getValue() ? 1 : 0);
				System.arraycopy(name, 0, entry, 6, name.length);
				b.writeBytes(entry);
				n++;
			}
			body = b.toByteArray();
			Tool.setValue(body, x.deviceID, 0, 4);
			Tool.setValue(body, n, 6, 2);
			break;
		}
		case 3: // pass-through (3: the sender holds the lock): [44..45] IPB length, IPB from 48
		case 4:
			synchronized (c) {
				if (op == 3 && c.lockHolder != s)
					return packet(op, LOCK_LOST, id, outSize, body);
			}
			Controller t = (p[46] & 0xFF) == 2 && c.partner != null ? c.partner : c; // selector 2: the partner
			synchronized (t) {
				body = t.ei(Arrays.copyOfRange(p, 48, 48 + Rec.u(p, 44, 2)));
				if (t.agentStatus != 0) { // the agent's own answer (355: erasing the flash, send again)
					status = t.agentStatus;
					t.agentStatus = 0;
					body = new byte[0];
				}
			}
			if (outSize > 0 && body.length > outSize)
				body = Arrays.copyOf(body, outSize);
			break;
		default:
			status = REFUSED;
		}
		return packet(op, status, id, outSize, body);
	}

	/** A file's full name: from the root, "//" as "/". */
	static String path(String name) {
		return ("/" + name).replaceAll("/+", "/");
	}

	/** Gives s the lock of c; a session that loses it gets op 59 (device id, holder width 4, holder session id). */
	private void lock(Controller c, Session s) {
		Session old = c.lockHolder;
		c.lockHolder = s;
		if (old == null || old == s)
			return;
		byte[] b = new byte[old.proMaj >= 4 ? 12 : 8];
		Tool.setValue(b, c.deviceID, 0, 4);
		if (old.proMaj >= 4) {
			b[4] = 4;
			Tool.setValue(b, s.id, 8, 4);
		} else
			Tool.setValue(b, s.id, 4, 4);
		try {
			old.send(packet(59, 0, 0, 0, b));
		} catch (IOException e) {
		}
	}
}
