/*
 * Exposes the redundant controller configuration value of its page as a raw integer.
 */
package jalterix.data;

/** Configuration page 5/1: redundant controller configuration. */
public class PAGE51 extends EIObject {

	public PAGE51() {
		super(null, PAGE51, "page51.def", null);
	}

	public int getRControllerConfig() {
		return getIntValue("RedundantControllerConfiguration");
	}
}
