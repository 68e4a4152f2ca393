package jalterix.event;

import jalterix.Device;

/** The agent's handler for the events of a device; init takes its settings (null: the defaults). */
public class EventHandler {

	Device device;

	public EventHandler(Device device) {
		this.device = device;
	}

	/**
	 * Nothing is stored, for any settings, null included.
	 */
	public void init(Object settings) {
	}
}
