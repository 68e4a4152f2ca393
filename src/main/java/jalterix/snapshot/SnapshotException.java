package jalterix.snapshot;

/** A host snapshot agent command that failed: opCode is the command, status the reply status. */
public class SnapshotException extends Exception {

	public int status;
	public int opCode;

	public SnapshotException(int opCode, int status) {
		// Status shows in hex and opCode in decimal, e.g. status 255 prints as "ff".
		super("Snapshot Command Exception on Cmd:" + opCode + " ,Status:" + Integer.toHexString(status));
		this.status = status;
		this.opCode = opCode;
	}
}
