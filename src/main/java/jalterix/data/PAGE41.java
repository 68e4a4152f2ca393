package jalterix.data;

/** Configuration page 4/1: the RS-232 ports. */
public class PAGE41 extends EIObject {

	public PAGE41() {
		// Built with no source bytes and no device.
		super(null, PAGE41, "page41.def", null);
	}
}
