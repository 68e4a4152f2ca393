package jalterix.data;

import jalterix.Device;

/** Configuration page 2/1, read in two halves: selector 0 in source, selector 1 in source2. */
public class PAGE21 extends EIObject {

	byte[] source2;

	public PAGE21() {
		// Sets only the page index; no .def file is given, and source stays null.
		dataIndex = PAGE21;
	}

	public PAGE21(byte[] source, Device device) {
		this();
		this.source = source;
		this.device = device;
	}

	public void setSource2(byte[] source2) {
		// The second half is kept beside source, not merged into it.
		this.source2 = source2;
	}
}
