package configure;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the real Frame1 in-process: start it through the launcher, click, and answer its dialogs. */
class FrameDriver {

    /** Starts the program as Application1 does with args {arg}; returns the Frame1 it shows. */
    static Frame1 start(String arg) throws Exception {
        // Run on the EDT and waited for, so the frame exists when this returns.
        SwingUtilities.invokeAndWait(() -> Application1.main(new String[] {arg}));
        Frame[] frames = Frame.getFrames();
        // Newest first, since frames from earlier tests stay in getFrames. A Frame1 must be
        // showing by now, or the index runs below 0 and throws.
        for (int i = frames.length - 1; ; i--)
            if (frames[i] instanceof Frame1 && frames[i].isShowing())
                return (Frame1) frames[i];
    }

    /** A mouse click (press, release, click) on c, queued on the EDT so a modal dialog it opens does not block. */
    static void click(Component c) {
        SwingUtilities.invokeLater(() -> {
            // All three events go straight to c, so listeners on any of pressed, released or
            // clicked fire.
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
                        5, 5, 1, false, MouseEvent.BUTTON1));
        });
    }

    /**
     * Waits (up to 10 s) for a showing dialog with this title owned by owner (Frame1's own dialogs:
     * the frame; dialogs opened with a null parent: JOptionPane.getRootFrame()).
     */
    static Dialog dialog(Window owner, String title) throws InterruptedException {
        // Up to 200 × 50 ms = 10 s. The sleep sits in the update, so the first check is immediate.
        for (int t = 0; t < 200; t++, Thread.sleep(50))
            for (Window w : owner.getOwnedWindows())
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
                    return (Dialog) w;
        fail("no dialog " + title);
        // Never reached, as fail throws.
        return null;
    }

    /** The message of the JOptionPane inside c. */
    static Object message(Container c) {
        // Depth-first, and the first JOptionPane found wins.
        for (Component k : c.getComponents()) {
            Object m = k instanceof JOptionPane ? ((JOptionPane) k).getMessage()
                    : k instanceof Container ? message((Container) k) : null;
            if (m != null)
                return m;
        }
        return null;
    }

    /** Presses the button labelled text inside c (e.g. "Yes", "No", "OK" of a JOptionPane). */
    static boolean press(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
                // Queued on the EDT so a modal dialog the button opens does not block the test
                // thread. The first match, depth-first, is pressed.
                SwingUtilities.invokeLater(((AbstractButton) k)::doClick);
                return true;
            }
            if (k instanceof Container && press((Container) k, text))
                return true;
        }
        return false;
    }
}
