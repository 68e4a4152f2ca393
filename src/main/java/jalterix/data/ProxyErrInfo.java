package jalterix.data;

import jalterix.Agent;

/** Error information of a device behind a proxy agent (reply body from byte 40). */
public class ProxyErrInfo {

	public byte[] source;

	public ProxyErrInfo(byte[] source, Agent agent) {
		// Keeps the array as given, without copying; agent is not kept.
		this.source = source;
	}
}
