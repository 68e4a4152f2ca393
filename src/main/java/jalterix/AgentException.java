package jalterix;

/**
 * An agent request that failed: status is the agent status of the reply (or one the client sets
 * itself, e.g. 901 for a cancelled password dialog), opcode the agent op code it answered.
 */
public class AgentException extends Exception {

	public int status;
	public int opcode;

	public AgentException(int status, int opcode) {
		super("agent status " + status + " (op " + opcode + ")");
		this.status = status;
		this.opcode = opcode;
	}

	/**
	 * This form leaves opcode at 0; the message is used as given.
	 */
	public AgentException(int status, String msg) {
		super(msg);
		this.status = status;
	}
}
