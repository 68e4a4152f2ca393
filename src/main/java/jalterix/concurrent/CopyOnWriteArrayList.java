/*
 * Thin subclass exposing the library list's empty and collection-copying constructors.
 */
package jalterix.concurrent;

import java.util.Collection;

public class CopyOnWriteArrayList extends java.util.concurrent.CopyOnWriteArrayList {

	public CopyOnWriteArrayList() {
	}

	public CopyOnWriteArrayList(Collection c) {
		super(c);
	}
}
