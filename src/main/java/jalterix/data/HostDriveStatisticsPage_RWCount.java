package jalterix.data;

/** Read/write counts of the host side (statistics page 2) or the drive side (page 3). */
public class HostDriveStatisticsPage_RWCount extends StatisticsObj {

	public HostDriveStatisticsPage_RWCount(byte[] source, boolean isHost) {
		// dataIndex 0 and no device: this record is not tied to a Device.
		super(source, 0, isHost ? "statHostRW.def" : "statDriveRW.def", null);
	}
}
