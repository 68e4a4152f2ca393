package jalterix;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Devices on the agent stand-in, loaded as the library's callers load them. */
class Loaded {

	/** Controller 1 (uid 0x10001) of the stand-in on port: its pages, channels, disks, drives, volumes and maps. */
	static Device device(int port, boolean notify) throws Exception {
		return device(port, 1, notify);
	}

	/** Controller id (uid 0x10000 + id) of the stand-in on port, loaded as above. */
	static Device device(int port, int id, boolean notify) throws Exception {
		// The uid is 0x10000 + id, so id 1 gives 0x10001.
		Device d = new Device("127.0.0.1", port, 0x10000 + id, id, (byte) 2, false, false, notify);
		d.initControllerPagesData();
		d.initAllChannels();
		d.initAllDisks();
		d.initAllLogicalDrives();
		d.initAllLogicalVolumes();
		d.initAllHostLuns();
		return d;
	}

	/** What initAllData prints to System.err: the errors it catches. */
	static String fullLoadErrors(Device d) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.err is swapped only for this call. The finally restores it even if initAllData
		// throws.
		System.setErr(new PrintStream(printed));
		try {
			d.initAllData();
		} finally {
			System.setErr(err);
		}
		return printed.toString();
	}
}
