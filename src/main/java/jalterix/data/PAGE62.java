/*
 * Holds a configuration page with no accessors; construction passes only index and definition
 * name.
 */
package jalterix.data;

/** Configuration page 6/2. */
public class PAGE62 extends EIObject {

	public PAGE62() {
		super(null, PAGE62, "page62.def", null);
	}
}
