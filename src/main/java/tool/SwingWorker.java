package tool;

/**
 * <p>Title: SwingWorker</p>
 * <p>Description: the background work a WaitDialog waits on; the dialog interrupts it on Cancel.
 * Subclasses put the work in run() and start() it.</p>
 */

public class SwingWorker extends Thread {
}
