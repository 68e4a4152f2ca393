/*
 * Exposes the feature flags of a configuration page as booleans. Each getter reads one named
 * integer field through the inherited getIntValue and goes through flag, so all of them share one
 * test for "set".
 */
package jalterix.data;

/** Configuration page 1/10: feature flags, one byte each (non-zero = set). */
public class PAGE110 extends EIObject {

	/**
	 * Built with no source bytes and no device; only the page index and the definition name go to
	 * the superclass.
	 */
	public PAGE110() {
		super(null, PAGE110, "page110.def", null);
	}

	/**
	 * Zero means unsupported and any other value means supported, so a stored 2 or 255 also
	 * returns true.
	 */
	private boolean flag(String key) {
		return getIntValue(key) != 0;
	}

	public boolean isSupportExtendLun() {
		return flag("SupportExtendLun");
	}

	public boolean isSupportAdaptiveWritePolicy() {
		return flag("SupportAdaptiveWritePolicy");
	}

	public boolean isSupportRAID6() {
		return flag("SupportRAID6");
	}

	public boolean isSupportLDMigration() {
		return flag("SupportLDMigration");
	}

	public boolean isSupportRaid1LV() {
		return flag("SupportRAID1LV");
	}

	public boolean isSupportRollingFirmawreUpgrade() {
		return flag("SupportRollingFirmwareUpgrade");
	}

	public boolean disallowMixedDriveTypeLD() {
		return flag("DisallowMixedDriveTypeLD");
	}

	public boolean isSupportCrossCtlrLdMapLun() {
		return flag("SupportCrossControllerLDMapLUN");
	}

	public boolean isSupportSlotBasesResourceAssignment() {
		return flag("SupportSlotBasedResourceAssignment");
	}
}
