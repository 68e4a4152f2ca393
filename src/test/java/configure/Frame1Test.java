/*
 * Runs the configuration frame against an agent.ini in a temporary folder and checks what it loads
 * and what it saves. Each test writes the same ini, starts the program through FrameDriver and
 * reads fields and tables directly. The save test clicks buttons, waits for the Progress dialog
 * and then the Message dialog, and re-reads the file with IniFile after each save.
 */
package configure;

import static org.junit.Assert.*;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Frame1Test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    File ini() throws Exception {
        File ini = new File(tmp.newFolder("cfg"), "agent.ini");
        // The ini has PRIMARY, EMAIL, SNMP_TRAP and BROADCAST sections, with the last three
        // enabled and one receiver line each.
        Files.write(ini.toPath(), ("[PRIMARY]\nENABLE_SSL=1\n"
                + "[EMAIL]\nSMTP_SERVER=smtp.example.com\nSENDER_MAIL_BOX=raid@example.com\nSUBJECT=Disk alert\nENABLED=1\nRECEIVER1=ops@example.com, 2\n"
                + "[SNMP_TRAP]\nENABLED=1\nCOMMUNITY=private\nRECEIVER1=192.0.2.7, 3\n"
                + "[BROADCAST]\nENABLED=1\nRECEIVER1=192.0.2.9, 1\n").getBytes());
        return ini;
    }

    static String row(JTable t) {
        // Joins the two cells of the first row with ", " so the result compares directly with the
        // RECEIVER1 value as it is written in the ini.
        return t.getValueAt(0, 0) + ", " + t.getValueAt(0, 1);
    }

    // Job A: started on an install folder, the tabs show its cfg/agent.ini
    @Test(timeout = 30000)
    public void showsAgentIni() throws Exception {
        ini();
        Frame1 f = FrameDriver.start(tmp.getRoot().getPath());
        assertEquals("Configure", f.getTitle());
        assertEquals(2, f.jTabbedPane1.getTabCount());
        assertFalse(f.jCheckBox8.isSelected());   // SSL loads unchecked outside http mode
        assertTrue(f.jCheckBox5.isSelected() && f.jCheckBox6.isSelected() && f.jCheckBox7.isSelected());
        // The expected values line up pairwise with the actual list: the three EMAIL fields, the
        // EMAIL receiver row, the SNMP community, then the SNMP and BROADCAST receiver rows.
        assertEquals(Arrays.asList("smtp.example.com", "raid@example.com", "Disk alert", "ops@example.com, 2",
                "private", "192.0.2.7, 3", "192.0.2.9, 1"),
                Arrays.asList(f.jTextField17.getText(), f.jTextField18.getText(), f.jTextField19.getText(), row(f.jTable4),
                f.jTextField111.getText(), row(f.jTable5), row(f.jTable6)));
        f.dispose();
    }

    // Job B: edit, save with Apply, then edit and save with OK (answering Yes to the prompt)
    @Test(timeout = 60000)
    public void savesWithApplyAndWithOk() throws Exception {
        File ini = ini();
        Frame1 f = FrameDriver.start(tmp.getRoot().getPath());
        f.timer.setDelay(20);   // the progress takes 2 s instead of 25 s
        SwingUtilities.invokeAndWait(() -> {
            f.jTextField19.setText("Weekly");
            f.jTextField111.setText("secret");
            f.jTextField112.setText("192.0.2.50");
        });
        FrameDriver.click(f.jButton12);   // Broadcast: Add
        FrameDriver.click(f.jButton14);   // Apply
        FrameDriver.dialog(f, "Progress");
        IniFile saved = new IniFile(ini.getPath(), null);
        assertEquals("Weekly", saved.GetPrivateProfileString("EMAIL", "SUBJECT"));
        assertEquals("secret", saved.GetPrivateProfileString("SNMP_TRAP", "COMMUNITY"));
        // The added broadcast row follows the loaded RECEIVER1, so it is saved as RECEIVER2, with
        // ", 1" after the typed address.
        assertEquals("192.0.2.50, 1", saved.GetPrivateProfileString("BROADCAST", "RECEIVER2"));
        assertEquals("0", saved.GetPrivateProfileString("PRIMARY", "ENABLE_SSL"));   // saved as it loaded
        Dialog msg = FrameDriver.dialog(f, "Message Dialog");
        assertTrue(FrameDriver.message(msg).toString().startsWith("You had saved the configuration data successfully."));
        FrameDriver.press(msg, "OK");

        SwingUtilities.invokeAndWait(f.jCheckBox5::doClick);   // EMAIL off, marks the form changed
        FrameDriver.click(f.jButton1);   // OK
        // Answering Yes to the warning lets OK go on to save before closing.
        FrameDriver.press(FrameDriver.dialog(f, "Warning Message Dialog"), "Yes");
        FrameDriver.dialog(f, "Progress");
        assertEquals("0", new IniFile(ini.getPath(), null).GetPrivateProfileString("EMAIL", "ENABLED"));
        msg = FrameDriver.dialog(f, "Message Dialog");
        assertTrue(f.sys_close);   // the program exits once this message is closed
        // Cleared before pressing OK, so closing the message does not end the test process.
        f.sys_close = false;
        FrameDriver.press(msg, "OK");
        f.dispose();
    }
}
