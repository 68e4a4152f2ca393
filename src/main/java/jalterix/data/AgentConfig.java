package jalterix.data;

import java.util.ArrayList;

/** Agent-side settings of a device, read from its SNMP and SNTP configuration files. */
public class AgentConfig {

	public String snmpCommunity;
	public ArrayList sntpIPs = new ArrayList();
	public int sntpPollTime = -1;

	public void setSNMPCommunity(String community) {
		snmpCommunity = community;
	}

	/**
	 * Duplicates are kept in order; clear first when reloading.
	 */
	public void addSNTPIP(String ip) {
		sntpIPs.add(ip);
	}

	public void clearSNTPIP() {
		sntpIPs.clear();
	}

	// seconds, -1 = not set
	public void setSNTPPollTime(int seconds) {
		sntpPollTime = seconds;
	}
}
