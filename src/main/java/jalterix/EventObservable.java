package jalterix;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Collects the events NotifyHandleThread pulls; notifyEvtReady hands them to the observers and
 * empties the buffer for the next pull.
 */
public class EventObservable extends Observable {

	public List eventBuf = new ArrayList();

	public void notifyEvtReady() {
		// Copy, then clear, so observers get this batch while new events go into an empty buffer.
		List evts = new ArrayList(eventBuf);
		eventBuf.clear();
		// Without setChanged, notifyObservers tells no one.
		setChanged();
		notifyObservers(evts);
	}
}
