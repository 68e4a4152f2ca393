package jalterix;

/**
 * A controller (EI) command that failed: status and additional status of the EI reply, or a
 * status the library sets itself.
 */
public class EIException extends Exception {

	public int status;
	public int addStatus;

	/**
	 * The message reads "EI status N"; addStatus stays 0.
	 */
	public EIException(int status) {
		this(status, "EI status " + status);
	}

	public EIException(int status, String msg) {
		super(msg);
		this.status = status;
	}

	/**
	 * op only goes into the message, in hex (31 gives 0x1f); it is not stored.
	 */
	public EIException(int status, int addStatus, int op) {
		super("EI status " + status + "," + addStatus + " (function 0x"
				+ Integer.toHexString(op) + ")");
		this.status = status;
		this.addStatus = addStatus;
	}
}
