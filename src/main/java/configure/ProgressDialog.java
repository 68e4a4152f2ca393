package configure;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Non-modal dialog with a message, an optional note and a progress bar from min to max. It must not
 * be modal: savedata shows it and only then starts the timer that moves the bar and closes it.
 */
class ProgressDialog extends JDialog {
    JProgressBar jProgressBar1;

    ProgressDialog(Frame owner, String title, Object message, String note, int min, int max) {
        // false makes it non-modal, so setVisible returns at once and the caller can go on to
        // start its timer.
        super(owner, title, false);
        jProgressBar1 = new JProgressBar(min, max);
        // The empty options array leaves the pane without buttons, so only code closes the dialog.
        setContentPane(new JOptionPane(new Object[] {message, note, jProgressBar1}, JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, new Object[0]));
        pack();
        // After pack, so it is centred on the packed size.
        setLocationRelativeTo(owner);
    }

    void setProgress(int value) {
        jProgressBar1.setValue(value);
    }
}
