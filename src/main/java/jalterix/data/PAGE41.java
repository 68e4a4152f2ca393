package jalterix.data;

/** Configuration page 4/1. */
public class PAGE41 extends EIObject {

	public PAGE41() {
		dataIndex = PAGE41;
	}
}
