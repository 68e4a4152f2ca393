package jalterix;

import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.message.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

import tool.Tool;

/**
 * The TCP session with the agent. Requests come framed from CreateAgentCmd (40-byte header,
 * body, CRC) and go out as they are. A reader thread frames the packets coming back: 40 bytes of
 * header, then the body length at 20 plus the 4-byte trailer. A packet with request id 0 is an
 * unsolicited notification and goes to NotifyHandleThread; any other is the reply to the request
 * with that id, and is dropped when nobody waits for it.
 */
public class IOService {

	// reply timeouts in milliseconds, one per kind of utility (Agent.setIOTimeout)
	public static final int NoTimeout = 0;
	public static final int DefaultManageTimeout = 60000;
	public static final int RAIDWatchMiscTimeout = 90000;
	public static final int SANWatchTimeout = 120000;
	public static final int CentralManageTimeout = 150000;
	public static final int EonPathTimeout = 180000;

	static final int SESPollPeriod = 10000;

	public int Timeout = DefaultManageTimeout;
	public int funcCode; // EI function code of the pass-through being sent

	Agent agent;
	Socket sock;
	DataInputStream in;
	OutputStream out;
	volatile boolean down = false;
	/**
	 * A key present with a null value means a caller waits for that id; read stores replies only
	 * for present keys.
	 */
	HashMap replies = new HashMap(); // request id -> reply, null while waited for
	CopyOnWriteArrayList notifyBuf;
	Thread notifyThread, sesThread;
	volatile boolean pollSafte = true;

	public IOService(Agent agent, String ip, int port) throws IOException {
		this(agent, ip, port, false, true);
	}

	// a VDS connection is an ordinary session: notifications on, no SES poll
	public IOService(Agent agent, String ip, int port, boolean isVDSConnection)
			throws IOException {
		this(agent, ip, port, false, true);
	}

	public IOService(Agent agent, String ip, int port, boolean sesPoll,
			boolean notify) throws IOException {
		this.agent = agent;
		// agent.useSSL decides whether the session is TLS or a plain socket.
		sock = agent.useSSL ? SSLSocketFactory.getDefault().createSocket(ip,
				port) : new Socket(ip, port);
		in = new DataInputStream(sock.getInputStream());
		out = sock.getOutputStream();
		// notifyBuf is set before the reader starts, so read sees it; without notify, id-0 packets
		// are dropped.
		if (notify) {
			notifyBuf = new CopyOnWriteArrayList();
			notifyThread = new Thread(new NotifyHandleThread(agent, notifyBuf,
					agent.evtObservable), "NotifyHandleThread");
			notifyThread.setDaemon(true);
			notifyThread.start();
		}
		if (sesPoll) {
			sesThread = new Thread(new Runnable() {
				public void run() {
					pollSES();
				}
			}, "SES poll");
			sesThread.setDaemon(true);
			sesThread.start();
		}
		Thread reader = new Thread(new Runnable() {
			public void run() {
				read();
			}
		}, "IOService reader");
		// Daemon threads, so an open session does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	public Socket getSockInfo() {
		return sock;
	}

	public void onlySend(byte[] pack) throws AgentException {
		try {
			// Locking out keeps packets from concurrent senders from interleaving on the stream.
			synchronized (out) {
				out.write(pack);
				out.flush();
			}
		} catch (IOException e) {
			// A failed write marks the session down and wakes every waiting caller.
			setDown();
			throw new AgentException(-1, e.toString());
		}
	}

	public Message sendAndReceive(byte[] pack) throws AgentException {
		// The request id is header bytes 12..15.
		Integer id = Integer.valueOf(Tool.getInt(pack, 12, 4));
		synchronized (this) {
			// Registered before sending; otherwise a fast reply would arrive with no key and be
			// dropped.
			replies.put(id, null);
		}
		try {
			onlySend(pack);
			long end = System.currentTimeMillis() + Timeout;
			synchronized (this) {
				while (replies.get(id) == null) {
					long left = end - System.currentTimeMillis();
					if (down)
						throw new AgentException(-1, "connection to the agent is down");
					if (Timeout != NoTimeout && left <= 0)
						throw new AgentException(-1, "no reply from the agent (op "
								+ Tool.getInt(pack, 4, 2) + ", function code 0x"
								+ Integer.toHexString(funcCode) + ")");
					// wait(0) waits with no limit, so with NoTimeout only a reply or setDown ends
					// it.
					wait(Timeout == NoTimeout ? 0 : left);
				}
				return (Message) replies.get(id);
			}
		} catch (InterruptedException e) {
			throw new AgentException(-1, e.toString());
		} finally {
			// Removed on every path, so a reply that comes after a timeout is dropped.
			synchronized (this) {
				replies.remove(id);
			}
		}
	}

	void read() {
		try {
			while (true) {
				byte[] head = new byte[40];
				in.readFully(head);
				// The body length is at 20; a 100-byte body gives 40 + 100 + 4 = 144 bytes.
				byte[] pack = new byte[44 + Tool.getInt(head, 20, 4)];
				System.arraycopy(head, 0, pack, 0, 40);
				in.readFully(pack, 40, pack.length - 40);
				Integer id = Integer.valueOf(Tool.getInt(pack, 12, 4));
				if (id.intValue() == 0) {
					if (notifyBuf != null)
						notifyBuf.add(pack);
				} else
					synchronized (this) {
						if (replies.containsKey(id)) {
							replies.put(id, new Message(pack));
							notifyAll();
						}
					}
			}
		} catch (IOException e) {
			// A closed socket or end of stream ends here too, so every waiter learns the session
			// is down.
			setDown();
		}
	}

	synchronized void setDown() {
		down = true;
		agent.IO_DOWN = true;
		notifyAll();
	}

	// refreshes the enclosure (SAF-TE/SES) devices every SESPollPeriod while polling is allowed
	void pollSES() {
		try {
			while (!down) {
				// Sleeps first, so the first refresh comes after 10 s; an interrupt from close
				// ends the poll.
				Thread.sleep(SESPollPeriod);
				if (pollSafte && agent.device != null)
					agent.device.refreshAllSAFTEDevices();
			}
		} catch (InterruptedException e) {
		}
	}

	// lets a caller stop and restart the SES poll, e.g. around its own enclosure commands; the
	// tag it passes is not needed with one poller per session
	public void setSESPollThreadUpdateSafteDeviceStatus(long magicNo,
			boolean canDoPollSafteDevs) {
		pollSafte = canDoPollSafteDevs;
	}

	public void close() {
		try {
			// Closing the socket makes the reader fail and call setDown.
			sock.close();
		} catch (IOException e) {
		}
		if (notifyThread != null)
			notifyThread.interrupt();
		if (sesThread != null)
			sesThread.interrupt();
	}
}
