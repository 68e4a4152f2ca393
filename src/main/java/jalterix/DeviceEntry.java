/*
 * Plain record of one controller entry from the agent's device list; the constructor puts each
 * argument into the same-named public field without checks, and callers can change any field
 * afterwards, including the selected and enabled flags.
 */
package jalterix;

/**
 * One controller the agent reports in Agent.getAllDevices.
 */
public class DeviceEntry {

	public String ip;
	public int port;
	public int deviceID;
	public int uid;
	public boolean ssl;
	public String modelName;
	public String controllerName;
	public String firmware;
	public boolean selected;
	public boolean enabled;

	public DeviceEntry(String ip, int port, int deviceID, int uid, boolean ssl,
			String modelName, String controllerName, String firmware,
			boolean selected, boolean enabled) {
		this.ip = ip;
		this.port = port;
		this.deviceID = deviceID;
		this.uid = uid;
		this.ssl = ssl;
		this.modelName = modelName;
		this.controllerName = controllerName;
		this.firmware = firmware;
		this.selected = selected;
		this.enabled = enabled;
	}
}
