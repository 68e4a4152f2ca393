package jalterix.data;

/** Configuration page 5/2: current redundant configuration (1, 2 = redundancy on) and assignment rule. */
public class PAGE52 extends EIObject {

	public PAGE52() {
		super(null, PAGE52, "page52.def", null);
	}

	public int getCurrentRedundantConCfg() {
		// Values 1 and 2 mean redundancy is on.
		return getIntValue("CurrentRedundantControllerConfiguration");
	}

	public boolean isAssignByCtlrRole() {
		// Any non-zero value counts as true.
		return getIntValue("AssignByControllerRole") != 0;
	}
}
