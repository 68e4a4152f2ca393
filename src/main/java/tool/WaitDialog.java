/*
 * Shows a non-modal "Please Wait" box with one Cancel button on its own thread and polls it once a
 * second. The loop ends when the user cancels, the box is closed without a choice, or the caller
 * sets flag.close. The worker is interrupted only when the flag did not end the wait.
 */
package tool;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * <p>標題: WaitDialog</p>
 * <p>描述: pop up the wait <code>Dialog</code></p>
 * 
 */

public class WaitDialog extends Thread {

  String[] op = {
      "Cancel"
  };

  JOptionPane pane;
  JDialog wait;
  SwingWorker worker;
  WaitFlag flag;

  public WaitDialog(String title, SwingWorker worker, Component owner,WaitFlag flag) {

    this.worker = worker;
    this.flag = flag; 
    pane = new JOptionPane(title, JOptionPane.INFORMATION_MESSAGE,
                           JOptionPane.OK_CANCEL_OPTION, new ImageIcon(WaitDialog.class.getResource("rolling.gif")),op);

    wait = pane.createDialog(owner, "Please Wait");
    // Non-modal, so setVisible in run returns and the polling loop can run.
    wait.setModal(false);

  }

  /**
   * init
   *
   * @param title String
   * @param worker SwingWorker
   * @param owner Component
   * @param flag WaitFlag
   */
  public static void init(String title, SwingWorker worker, Component owner,WaitFlag flag) {
    new WaitDialog(title, worker, owner,flag).start();
  }

  public void run() {
    wait.setVisible(true);
    Object os = "";
    // getValue gives null when the box is closed without a choice, which also ends the loop.
    while (os != null && !os.toString().equalsIgnoreCase("cancel") && !flag.close) {
      os = pane.getValue();
      try {
        Thread.sleep(1000);
      }
      catch (Exception e) {}
    }

    if(!flag.close)
    	worker.interrupt();
    wait.dispose();

  }

}
