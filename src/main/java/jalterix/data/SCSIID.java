package jalterix.data;

/** A SCSI id a channel presents (primary or secondary controller). */
public class SCSIID {

	public int channel;
	public int scsiid;

	public SCSIID(int channel, int scsiid) {
		this.channel = channel;
		// Stores the pair as given, with no range check.
		this.scsiid = scsiid;
	}
}
