/*
 * Exercises the event log, change notifications, and the agent's settings and file services
 * against an AgentStub server that is started on demand. Each test opens devices through open,
 * which starts one stub per test on a free port and records every device so stop can close them
 * before shutting the stub down. The events test makes channel parameter changes that become log
 * entries, the notifications test watches one session while another creates a logical drive, and
 * the files test changes SNMP, SNTP and agent settings and reads them back.
 */
package jalterix;

import static org.junit.Assert.*;

import agentstub.AgentStub;
import jalterix.data.Channel;
import jalterix.data.LogicalDrive;
import jalterix.event.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** The event log, notifications, and the agent's files and settings, against the agent stand-in. */
public class AgentServicesTest {

	AgentStub stub;
	int port;
	List<Device> open = new ArrayList<>();

	/**
	 * The stub starts only on the first call, so all devices in one test share its port and the
	 * agent password given first; agentpw on later calls is ignored.
	 */
	Device open(String agentpw, boolean notify) throws Exception {
		if (stub == null) {
			stub = new AgentStub(1, agentpw, "03.02");
			port = stub.start(0);
		}
		Device d = Loaded.device(port, notify);
		// Recording each device lets stop close it even when an assertion fails partway through.
		open.add(d);
		return d;
	}

	@After
	public void stop() throws Exception {
		for (Device d : open)
			d.close();
		// Each test calls open at least once, which sets stub before this runs.
		stub.stop();
	}

	@Test
	public void events() throws Exception {
		Device d = open("", true);
		// The observer gets a List per notification, and the test expects its first element to be
		// the Event raised.
		BlockingQueue<List> told = new LinkedBlockingQueue<>();
		Observer o = (obs, arg) -> told.add((List) arg);
		d.addEvtListener(o);
		d.register();
		Channel h = d.getHostChannel()[0];
		// Changing a host channel parameter makes the agent log an event of type 18 with the text
		// checked below.
		h.setChannelParameter(16, 0, 12);
		Event e = (Event) told.poll(10, TimeUnit.SECONDS).get(0);
		assertEquals(18, e.evtType);
		assertEquals("Host channel 0: parameter changed", e.evtString);
		assertEquals(1, d.getAgent().curEvtIndex);
		List all = d.getAllEvents();
		assertEquals(1, all.size());
		assertEquals(e.evtString, d.getAnEvent(0).evtString);
		assertNull(d.getAnEvent(1));
		// Index 0 exists and is read without error, while index 5 was never reached and is refused
		// with EIException.
		d.readEvent(0, 0, 0);
		try {
			d.readEvent(0, 0, 5);
			fail();
		} catch (EIException x) {
		}
		// A second change puts another event in the log, so clearing below has something to keep.
		h.setChannelParameter(16, 0, 13);
		assertNotNull(told.poll(10, TimeUnit.SECONDS));
		// Clearing up to index 1 is expected to return 1 and leave only the event whose index is
		// 1.
		assertEquals(1, d.clearAgentEventLog(1));
		assertEquals(1, d.getAgent().getEventIndex(1)[3]);
		all = d.getAllEvents();
		assertEquals(1, all.size());
		assertEquals(1, ((Event) all.get(0)).index);
		d.readEvent(0, 0, 1);
		try {
			d.readEvent(0, 0, 0); // cleared
			fail();
		} catch (EIException x) {
		}
		List both = new ArrayList();
		// getAllEvent fills the list passed in, starting from index 1.
		d.getAgent().getAllEvent(1, both, true);
		assertEquals(2, both.size()); // the event left and the internal one of the clearing
		// Listener and registration are undone in the reverse order of setup.
		d.removeEvtListener(o);
		d.unRegister();
	}

	@Test
	public void notifications() throws Exception {
		// a makes the change without notifications; b is registered, so b is the session that gets
		// told about it.
		Device a = open("", false), b = open("", true);
		b.register();
		BlockingQueue<long[]> told = new LinkedBlockingQueue<>();
		b.setNotifyHandler(new NotifyHandler() {
			public void notifyCall(int op, int type, int uid, int cmdCode) {
			}

			public void notifyCall(int op, int type, int uid, int x, int y, long c, int z, int cmdCode) {
				// Only op 114 with type 2 is recorded, with x, y and cmdCode widened to longs for
				// the array comparison.
				if (op == 114 && type == 2)
					told.add(new long[] { x, y, cmdCode });
			}
		});
		ArrayList disks = new ArrayList();
		for (int id = 1; id <= 3; id++)
			disks.add(a.getDiskObject(0, id));
		LogicalDrive ld = a.createAndGetLogicalDrive347(5, 0, 0, 7, false, false, false, true, 0, 0, 0, disks, 0, 0, 0);
		// The handler is expected to get the new drive's id as x, 1 as y and 0x12 as cmdCode.
		assertArrayEquals(new long[] { ld.getId(), 1, 0x12 }, told.poll(10, TimeUnit.SECONDS));
		assertNotNull(b.getLogicalDriveObject(ld.getId())); // reloaded before the handler was told
	}

	@Test
	public void filesAndSettings() throws Exception {
		Device d = open("agentpw", false);
		Agent g = d.getAgent();
		// initSNMPConfig reloads agentConfig from the agent, so each setter below is followed by a
		// reload before the check.
		d.initSNMPConfig();
		assertEquals("public", d.agentConfig.snmpCommunity);
		assertTrue(d.setSNMPCfg("private"));
		d.initSNMPConfig();
		assertEquals("private", d.agentConfig.snmpCommunity);
		assertTrue(d.setSNTPCfg(new String[] { "127.0.0.2", "127.0.0.3" }, 30));
		d.initSNTPConfig();
		assertEquals(Arrays.asList("127.0.0.2", "127.0.0.3"), d.agentConfig.sntpIPs);
		assertEquals(30, d.agentConfig.sntpPollTime);
		// Section 3 of the agent configuration gets PollTime as a string, read back after
		// initAgentCfg.
		d.setAgentCfgProperties(3, "PollTime", "60");
		d.initAgentCfg();
		assertEquals("60", d.getAgentCfgProperties(3, "PollTime"));
		g.writeFile("/a.txt", "hello".getBytes(), 0);
		// Five bytes were written; reading from offset 2 gives the last three, "llo".
		assertEquals("llo", new String(g.readFile(64, "/a.txt", 2, 5)));
		List<String> names = new ArrayList<>();
		// Each entry is joined as type letter plus path, F for files and D for the cfg directory.
		for (String[] f : g.getFileList(1, "/"))
			names.add(f[0] + f[1]);
		assertEquals(Arrays.asList("F/a.txt", "D/cfg", "F/snmpmib2.cfg"), names);
		// readWriteTest leaves its data in /test.txt, which readFileExt3 reads back whole.
		d.readWriteTest("abcdefgh");
		assertArrayEquals("abcdefgh".getBytes(), g.readFileExt3("/test.txt"));
		try {
			g.readFileExt3("/none");
			fail();
		} catch (AgentException e) {
			assertEquals(358, e.status);
		}
		// The repeated address is stored once, so the file holds two 4-byte addresses in the order
		// they were first registered.
		d.registerDiscovery("127.0.0.10");
		d.registerDiscovery("127.0.0.11");
		d.registerDiscovery("127.0.0.10");
		assertArrayEquals(new byte[] { 127, 0, 0, 10, 127, 0, 0, 11 }, g.readFileExt3("pro_address.cfg"));
		d.unRegisterDiscovery("127.0.0.10");
		d.unRegisterDiscovery("127.0.0.11");
		// After both removals the file still reads, with zero bytes.
		assertEquals(0, g.readFileExt3("pro_address.cfg").length);
		try {
			// Without agentAuthenticate, reading the agent config is refused with status 345.
			g.getAgentConfig();
			fail();
		} catch (AgentException e) {
			assertEquals(345, e.status);
		}
		g.agentAuthenticate("agentpw");
		g.getAgentConfig();
		assertEquals(port, g.configInfor.listenPort);
		// Saves a config with autoPort one above the listen port and pull 20; getAgentConfig reads
		// both back.
		g.saveAgentConfig(new AgentConfigInfor(false, port, new byte[] { 127, 0, 0, 1 }, port + 1, 20));
		g.getAgentConfig();
		assertEquals(20, g.configInfor.pull);
		assertEquals(port + 1, g.configInfor.autoPort);
		g.setPullPeriod(1, 15);
		int[] v = new int[1];
		// The period comes back through a one-element array.
		g.getDevicePullPeriod(1, v);
		assertEquals(15, v[0]);
	}
}
