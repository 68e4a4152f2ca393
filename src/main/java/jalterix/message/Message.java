package jalterix.message;

import jalterix.AgentException;
import jalterix.EonPath.EonPathException;
import tool.Tool;

/**
 * A reply from the agent: data is the whole packet, the 40-byte header (op code echo at 4, agent
 * status at 6, request id at 12, body length at 20), the body from 40 and a 4-byte trailer.
 */
public class Message {

	public byte[] data;

	public Message(byte[] data) {
		this.data = data;
	}

	/**
	 * The body length from the header, not data.length.
	 */
	public int getInputSize() {
		return Tool.getInt(data, 20, 4);
	}

	public void chkStatus() throws AgentException {
		int status = Tool.getInt(data, 6, 2);
		// Any non-zero status throws, carrying the echoed op code.
		if (status != 0)
			throw new AgentException(status, Tool.getInt(data, 4, 2));
	}

	// multipath driver replies carry their own status in the first body word after the sub-command
	public void chkEonPathStatus() throws EonPathException {
		// The body starts at 40 with the sub-command, so its status word is at 44.
		if (Tool.getInt(data, 44, 4) != 0)
			throw new EonPathException();
	}
}
