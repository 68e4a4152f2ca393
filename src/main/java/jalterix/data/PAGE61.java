package jalterix.data;

/** Configuration page 6/1: host-side parameters. */
public class PAGE61 extends EIObject {

	public PAGE61() {
		// Built with no source bytes and no device.
		super(null, PAGE61, "page61.def", null);
	}

	/** LUNs per host SCSI ID currently set. */
	public int getCurrentLuns() {
		return getIntValue("LUNsPerHostSCSIID");
	}
}
