package jalterix.data;

import jalterix.Agent;

/** A multipath device of the host multipath driver (96-byte record). */
public class EonPathMultipathDev {

	public byte[] source;
	public int index;

	/**
	 * agent is not kept.
	 */
	public EonPathMultipathDev(byte[] source, Agent agent) {
		this.source = source;
	}
}
