/*
 * Formats the firmware version from four numeric fields of a configuration page.
 */
package jalterix.data;

/** Configuration page 1/9: firmware version, e.g. "3.47A" and internal revision ".05". */
public class PAGE19 extends EIObject {

	public PAGE19() {
		super(null, PAGE19, "page19.def", null);
	}

	public String getExFwWithNoInter() {
		// The engineering value is cast to a char: 3, 47 and 65 give "3.47A".
		return String.format("%d.%02d%c", getIntValue("FirmwareMajorVersion"), getIntValue("FirmwareMinorVersion"),
				(char) getIntValue("FirmwareEngineeringVersion"));
	}

	public String getExFwVersion() {
		// An internal version of 5 appends ".05".
		return getExFwWithNoInter() + String.format(".%02d", getIntValue("FirmwareInternalVersion"));
	}
}
