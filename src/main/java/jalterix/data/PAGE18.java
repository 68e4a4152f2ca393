/*
 * Reads the controller's identity text and its unique id from a configuration page; every name
 * getter goes through text.
 */
package jalterix.data;

/** Configuration page 1/8: controller unique id and names. */
public class PAGE18 extends EIObject {

	public PAGE18() {
		super(null, PAGE18, "page18.def", null);
	}

	/**
	 * new String uses the platform default charset, and trim drops chars up to U+0020, NUL
	 * included, at both ends.
	 */
	private String text(String key) {
		return new String(getByteValue(key)).trim();
	}

	public String getModelName() {
		return text("ModelName");
	}

	public String getControllerName() {
		return text("ControllerName");
	}

	public String getLogoName() {
		return text("LogoName");
	}

	public String getUIDName() {
		return text("UIDName");
	}

	public String getVendorName() {
		return text("VendorName");
	}

	public long getUID() {
		return getLongValue("ControllerUniqueID");
	}
}
