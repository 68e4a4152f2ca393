/*
 * Runs a WaitDialog over a worker thread that sleeps a minute unless interrupted, and checks three
 * ways the dialog ends: the shared WaitFlag's close set, Cancel chosen, or the window closed. Each
 * test waits for the dialog to show, joins the dialog's thread, then checks that its window is
 * disposed. Only the flag path leaves the worker running.
 */
package tool;

import static org.junit.Assert.*;

import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class WaitDialogTest {

  WaitFlag flag = new WaitFlag();
  SwingWorker worker = new SwingWorker() {
    public void run() {
      try {
        sleep(60000);
      }
      catch (InterruptedException e) {}
    }
  };

  WaitDialog show() throws Exception {
    worker.start();
    WaitDialog d = new WaitDialog("Working", worker, null, flag);
    d.start();
    // Polls until the window is on screen, so the close actions below reach a live dialog.
    while (!d.wait.isShowing()) {
      Thread.sleep(50);
    }
    return d;
  }

  @Test(timeout = 20000)
  public void closesWhenWorkerSetsFlag() throws Exception {
    WaitDialog d = show();
    flag.close = true;
    d.join();
    assertFalse(d.wait.isDisplayable());
    assertTrue(worker.isAlive()); // not interrupted
    worker.interrupt();
  }

  @Test(timeout = 20000)
  public void cancelInterruptsWorker() throws Exception {
    WaitDialog d = show();
    SwingUtilities.invokeAndWait(() -> d.pane.setValue("Cancel"));
    d.join();
    worker.join(); // ends only when interrupted
    assertFalse(d.wait.isDisplayable());
  }

  @Test(timeout = 20000)
  public void closingTheWindowInterruptsWorker() throws Exception {
    WaitDialog d = show();
    SwingUtilities.invokeAndWait(() -> d.wait.dispatchEvent(new WindowEvent(d.wait, WindowEvent.WINDOW_CLOSING)));
    d.join();
    worker.join(); // ends only when interrupted
    assertFalse(d.wait.isDisplayable());
  }
}
