/*
 * Tests host access setup through Device: LUN maps, LUN filters, WWN names, iSCSI port addresses,
 * trunk groups and iSCSI initiators. Each test starts its own AgentStub with a version string and
 * either a Fibre host channel or iSCSI ports, then opens a loaded device, and stop closes both.
 * Tests that map LUNs first build a partitioned RAID 5 drive with drive. Most changes are checked
 * only after the matching init call reloads the data manager lists that list reads.
 */
package jalterix;

import static org.junit.Assert.*;

import agentstub.AgentStub;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.IscsiIQN;
import jalterix.data.LogicalDrive;
import jalterix.data.LunPackage;
import jalterix.data.filterObject;
import jalterix.data.wwnObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** LUN maps, filters, WWN names, iSCSI ports, trunk groups and initiators through Device, against the agent stand-in. */
public class HostAccessTest {

	AgentStub stub;
	Device d;

	/** A device on a new stand-in with iSCSI host ports or a Fibre host channel. */
	Device start(String ei, boolean iscsi) throws Exception {
		// The tests use 03.31 with iSCSI ports and 03.02 with the Fibre host channel.
		stub = new AgentStub(1, "", ei, 0, iscsi);
		return d = Loaded.device(stub.start(0), false);
	}

	@After
	public void stop() throws Exception {
		d.close();
		stub.stop();
	}

	/** A RAID 5 drive of disks 1-3 in two partitions, loaded. */
	LogicalDrive drive() throws Exception {
		ArrayList disks = new ArrayList(Arrays.asList(d.getDiskObject(0, 1), d.getDiskObject(0, 2), d.getDiskObject(0, 3)));
		LogicalDrive ld = d.createAndGetLogicalDrive347(5, 0, 0, 7, false, false, false, true, 0, 0, 0, disks, 0, 0, 0);
		ArrayList parts = new ArrayList();
		parts.add(new Vector(Arrays.asList(0L, 1000L)));
		parts.add(new Vector(Arrays.asList(1000L, 1000L)));
		// Each partition entry is a Vector of two longs; drives and volumes are then reloaded so
		// the returned object carries the partitions.
		d.setPartition(ld.getId(), parts);
		d.initAllLogicalDrives();
		d.initAllLogicalVolumes();
		return d.getLogicalDriveObject(ld.getId());
	}

	ArrayList list(int key) {
		// Reads one data manager list by key, as the last init call filled it.
		return d.dataManager.getEIObjects(key);
	}

	@Test
	public void lunMaps() throws Exception {
		start("03.02", false);
		LogicalDrive ld = drive();
		// Maps partition 0 to LUN 0 and partition 1 to LUN 1 on channel 0, id 0.
		d.setHostLun(0, 0, 0, 0, 0, ld.getId(), 0);
		d.setHostLun(0, 0, 1, 0, 0, ld.getId(), 1);
		try {
			d.setHostLun(0, 0, 1, 0, 0, ld.getId(), 0); // LUN 1 is in use
			fail();
		} catch (EIException e) {
		}
		d.initAllHostLuns();
		assertEquals(2, list(DataManager.HOST_LUN_MAP).size());
		LunPackage p = (LunPackage) d.getHostLun(0, 0, 1).get(0);
		assertEquals(ld.getId(), p.lvId);
		assertEquals(1, p.partNo);
		assertEquals(1, d.isSimpleMapped(0, 0, 1));
		assertEquals(0, d.isHLunMapped(0, 0, 1, 1)); // no filter gives LUN 1 to a host
		assertTrue(d.IsLdLvMapped(ld.getId(), 1));
		// getHLunValueList returns 0 and fills hLunList, whose entry 2 starts 2, 10, 18, 26, steps
		// of 8.
		assertEquals(0, d.getHLunValueList());
		assertEquals(Arrays.asList(2, 10, 18, 26), d.hLunList[2].subList(0, 4)); // host LUN pages of LUN 2
		// Maps can be removed by channel, id and LUN, or by drive and partition.
		d.deleteHostLun(0, 0, 0);
		d.unMapLD(ld.getId(), 1);
		d.initAllHostLuns();
		assertEquals(0, list(DataManager.HOST_LUN_MAP).size());
		d.setHostLun(0, 0, 0, 0, 0, ld.getId(), 0);
		d.deleteLogicalDrive(ld); // drops its maps
		d.initAllHostLuns();
		assertEquals(0, list(DataManager.HOST_LUN_MAP).size());
	}

	@Test
	public void filtersAndNames() throws Exception {
		start("03.02", false);
		LogicalDrive ld = drive();
		// WWNs go in as upper-case hex and come back lower-case; the name is trimmed because it
		// may be padded.
		d.addWwn("0011223344556677", "hostA");
		d.addWwn("8899AABBCCDDEEFF", "host B name");
		d.initWWNs();
		ArrayList<wwnObject> wwns = list(DataManager.WWN);
		assertEquals("8899aabbccddeeff", wwns.get(1).hostId);
		assertEquals("host B name", wwns.get(1).name.trim());
		// Deleting entry 0 leaves the second WWN as the only one.
		d.deleteWwn(0);
		d.initWWNs();
		assertEquals(Arrays.asList("8899aabbccddeeff"), Arrays.asList(((wwnObject) list(DataManager.WWN).get(0)).hostId));
		d.addHostLunFilter(0, 0, 2, 1, 0, ld.getId(), 1, "FFFFFFFF00000000", "0011223344556677", "hostA");
		// This form passes null for both the mask and the name.
		d.addHostLunFilterNew(0, 0, 3, 35, 0, 0, ld.getId(), 0, null, "8899AABBCCDDEEFF", null);
		d.initAllHostLuns();
		ArrayList<filterObject> filters = list(DataManager.LUN_FILTER);
		assertEquals(2, filters.size());
		filterObject f = filters.get(0);
		assertEquals("0011223344556677", f.getHostId());
		assertEquals("FFFFFFFF00000000", f.getIdMask());
		assertEquals("hostA", f.getName());
		assertEquals(1, f.getIncludeMode());
		assertEquals(1, f.getPartitionNo());
		assertEquals(1, d.isFilterMapped(0, 0, 2));
		assertEquals(1, d.isHLunMapped(0, 0, 3, 35));
		// delMe removes a filter through its own object; after the reload only the other filter
		// remains.
		f.delMe();
		d.initAllHostLuns();
		assertEquals(0, d.isFilterMapped(0, 0, 2));
		assertEquals(1, list(DataManager.LUN_FILTER).size());
	}

	@Test
	public void iscsiPorts() throws Exception {
		start("03.31", true);
		assertEquals(4, d.getNetworkChannel().length);
		// Port 2 gets an address here and port 3 through setNetworkChannelOnce; the all-null call
		// on port 4 with flags 1, 1 gives the DHCP and IPv6-auto type checked below.
		d.setNetworkChannel("10.1.0.5", "255.255.0.0", "10.1.0.1", null, null, null, null, null, null, null, null,
				null, 2, 0, 0);
		d.setNetworkChannelOnce("10.2.0.7", "255.255.255.0", "10.2.0.1", null, null, null, null, null, null, null,
				null, null, 3, 0, 2);
		d.setNetworkChannel(null, null, null, null, null, null, null, null, null, null, null, null, 4, 1, 1);
		d.initAllChannels();
		assertArrayEquals(new int[] { 1, 1 }, d.getChannelObjectByPhy(4, 0).getV6ChannelType()); // DHCP, IPv6 auto
		ArrayList<String> ips = new ArrayList<>();
		// Configured host addresses come back as raw bytes in port order and are converted to text
		// for comparison.
		for (byte[] a : d.getHostChlIpAddress())
			ips.add(java.net.InetAddress.getByAddress(a).getHostAddress());
		assertEquals(Arrays.asList("10.1.0.5", "10.2.0.7"), ips);
		Channel port = d.getChannelObjectByPhy(3, 0);
		// Entry 1 of getV6IPEntry holds the mask and gateway read for port 3.
		byte[] entries = port.getV6IPEntry(new ArrayList())[1];
		assertEquals("255.255.255.0", port.getIPMaskStringArray(entries)[0]);
		assertEquals("10.2.0.1", port.getIPGateStringArray(entries)[0]);
	}

	static int[] phys(ArrayList<Channel> group) {
		int[] p = new int[group.size()];
		for (int i = 0; i < p.length; i++)
			p[i] = group.get(i).getPhysicalChannelNumber();
		// Sorting lets group members be compared in any order.
		Arrays.sort(p);
		return p;
	}

	@Test
	public void trunkGroups() throws Exception {
		start("03.31", true);
		assertTrue(d.isSupportTrunkGroup());
		d.setNetworkChannel("10.1.0.5", "255.255.0.0", "10.1.0.1", null, null, null, null, null, null, null, null,
				null, 0, 0, 0);
		d.initAllChannels();
		// Groups are given as physical channel numbers, and each change is checked after
		// initAllChannels.
		assertTrue(d.createTrunkGroup(new int[] { 0, 2 }));
		d.initAllChannels();
		assertArrayEquals(new int[] { 0, 2 }, phys(d.getAllTrunkGroups().get(0)));
		assertTrue(d.expandTrunkGroup(new int[] { 0, 2 }, new int[] { 3 }));
		d.initAllChannels();
		assertArrayEquals(new int[] { 0, 2, 3 }, phys(d.getTrunkGroupByChNum(3)));
		assertTrue(d.shrinkTrunkGroup(new int[] { 0, 2, 3 }, new int[] { 3 }));
		d.initAllChannels();
		assertArrayEquals(new int[] { 0, 2 }, phys(d.getTrunkGroupByChNum(0)));
		// After the shrink, channel 3 is in no group; after the delete, the group list is null
		// rather than empty.
		assertNull(d.getTrunkGroupByChNum(3));
		assertTrue(d.deleteTrunkGroup(new int[] { 0, 2 }));
		d.initAllChannels();
		assertNull(d.getAllTrunkGroups());
	}

	static String attribute(IscsiIQN iqn, int code) {
		byte[] b = iqn.source;
		// Walks the attribute entries in the raw bytes: byte 0 is the code, bytes 2-3 the length,
		// data starts at byte 4, and a zero code ends the walk; an entry of length 5 spans 9
		// bytes.
		for (int o = 0; o + 4 <= b.length && b[o] != 0; o += 4 + tool.Tool.getInt(b, o + 2, 2))
			if (b[o] == code)
				return new String(b, o + 4, tool.Tool.getInt(b, o + 2, 2));
		return null;
	}

	@Test
	public void initiators() throws Exception {
		start("03.31", true);
		LinkedHashMap m = new LinkedHashMap();
		m.put(2, "iqn.2026-12.test:host1");
		m.put(5, "host1");
		m.put(0x11, "user");
		m.put(0x12, "secret123456");
		// Id 0 creates a new initiator; editing with its id changes code 5 and keeps the other
		// codes, such as 0x11.
		d.createOrEditISCSIHostAttribute(0, m);
		d.getAllISCSIHostAttribute();
		IscsiIQN iqn = (IscsiIQN) list(30).get(0);
		assertEquals(1, iqn.getId());
		assertEquals("host1", attribute(iqn, 5));
		m.clear();
		m.put(5, "renamed");
		d.createOrEditISCSIHostAttribute(iqn.getId(), m);
		d.getAllISCSIHostAttribute();
		iqn = (IscsiIQN) list(30).get(0);
		assertEquals("renamed", attribute(iqn, 5));
		assertEquals("user", attribute(iqn, 0x11));
		// The discovery list holds the name given as code 2.
		assertEquals(Arrays.asList("iqn.2026-12.test:host1"), d.getCurrentDiscoveryList());
		assertArrayEquals(new String[] { "1", "2000000100010000", "2100000100010002" }, d.getHostIdentifier(1, 0)[0]);
		d.deleteIscsiIQN(iqn);
		assertEquals(0, list(30).size());
		try {
			// With the last initiator deleted, reading attributes fails with status 89.
			d.getAllISCSIHostAttribute(); // none left
			fail();
		} catch (EIException e) {
			assertEquals(89, e.status);
		}
	}

	@Test
	public void fullLoad() throws Exception {
		start("03.02", false);
		LogicalDrive ld = drive();
		d.setHostLun(0, 0, 0, 0, 0, ld.getId(), 0);
		d.addHostLunFilter(0, 0, 1, 0, 0, ld.getId(), 1, "FFFFFFFFFFFFFFFF", "0011223344556677", "");
		// With one map and one filter in place, a full load must not report function 0x16 errors,
		// and each list holds one entry.
		assertFalse(Loaded.fullLoadErrors(d).contains("function 0x16"));
		assertEquals(1, list(DataManager.HOST_LUN_MAP).size());
		assertEquals(1, list(DataManager.LUN_FILTER).size());
	}
}
