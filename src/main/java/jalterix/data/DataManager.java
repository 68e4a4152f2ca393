package jalterix.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Device's store of what it read from the controller, by int key: single page objects, ArrayLists of
 * records and HashMaps of attributes. Stores and returns the references themselves; an absent key gives null.
 */
public class DataManager {

	/**
	 * These keys share one map with other key sets, such as the EIObject page keys, so values must
	 * stay distinct.
	 */
	public static final int HOST_LUN_MAP = 25, LUN_FILTER = 26, WWN = 27, JBOD = 28;

	private HashMap data = new HashMap();

	/**
	 * The same key replaces the earlier value.
	 */
	public synchronized void addData(int key, Object value) {
		data.put(Integer.valueOf(key), value);
	}

	public synchronized ArrayList getEIObjects(int key) {
		// A key holding another type throws ClassCastException.
		return (ArrayList) data.get(Integer.valueOf(key));
	}

	public synchronized EIObject getEIObject(int key) {
		return (EIObject) data.get(Integer.valueOf(key));
	}

	public synchronized HashMap getEIObjectsInMap(int key) {
		return (HashMap) data.get(Integer.valueOf(key));
	}
}
