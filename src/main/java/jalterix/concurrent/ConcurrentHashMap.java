/*
 * Thin subclass whose only constructor copies an existing map's entries.
 */
package jalterix.concurrent;

import java.util.Map;

public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap {

	public ConcurrentHashMap(Map m) {
		super(m);
	}
}
