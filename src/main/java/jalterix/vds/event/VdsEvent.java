package jalterix.vds.event;

import jalterix.event.Event;

/** An event of the agent's own (virtual disk service) log, in the controller event record layout. */
public class VdsEvent extends Event {

	/**
	 * Package-private, so outside code gets instances only through getEvent.
	 */
	VdsEvent(byte[] data, long index) {
		super(data, index);
	}

	public static Object getEvent(byte[] data, long index) {
		return new VdsEvent(data, index);
	}
}
