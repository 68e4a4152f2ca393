package jalterix;

/**
 * A SCSI pass-through step that failed; the fields are those of the controller reply.
 */
public class IssueScsiCmdException extends Exception {

	public int status;
	public int addStatus;
	public int ioOpStatus;
	public int targetStatus;

	/**
	 * Only the message is set; the status fields stay 0 until assigned.
	 */
	public IssueScsiCmdException(String msg) {
		super(msg);
	}
}
