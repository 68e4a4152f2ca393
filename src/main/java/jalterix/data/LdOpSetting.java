package jalterix.data;

import java.util.Properties;

import tool.Tool;

/**
 * Logical-drive operations the firmware allows, as "operation=LD states" lines read from a def file
 * next to this class. The no-argument form (firmware before 3.47) has no entries. Without LD migration
 * support the "migrate" entry is dropped.
 */
public class LdOpSetting extends Properties {

	public LdOpSetting() {
	}

	public LdOpSetting(String defFile, boolean isSupportLDMigration) {
		try {
			// A missing or unreadable file leaves the entries read so far, possibly none; only a
			// debug message is printed.
			load(LdOpSetting.class.getResourceAsStream(defFile));
		} catch (Exception e) {
			Tool.printDebugMsg("cannot load " + defFile, e);
		}
		// Removed after loading, so the file's "migrate" line never survives without migration
		// support.
		if (!isSupportLDMigration)
			remove("migrate");
	}
}
