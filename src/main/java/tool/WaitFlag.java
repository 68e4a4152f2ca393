package tool;

/**
 * <p>Title: WaitFlag</p>
 * <p>Description: set close to true when the work is done, to close the WaitDialog</p>
 */

public class WaitFlag {

  /**
   * volatile, so a write from the worker thread is seen by the thread that reads it.
   */
  public volatile boolean close;

}
