/*
 * Holds a configuration page; its only constructor sets dataIndex and passes no definition name.
 */
package jalterix.data;

/** Configuration page 6/9. */
public class PAGE69 extends EIObject {

	public PAGE69() {
		dataIndex = PAGE69;
	}
}
