package configure;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpModeTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // http:// mode: read cfg/agent.ini over HTTP, Apply saves it over FTP as root after the password dialog
  @Test(timeout = 60000)
  public void loadsOverHttpAndSavesOverFtpWithPassword() throws Exception {
    File ini = new File(tmp.newFolder("cfg"), "agent.ini");
    Files.write(ini.toPath(), "[EMAIL]\nSMTP_SERVER=old.example\n".getBytes());
    controllerweb.ControllerWeb.main(new String[] {tmp.getRoot().getPath(), "secret"});

    Frame1 f = new Frame1(new String[] {"http://127.0.0.1/"});
    f.setVisible(true);
    assertEquals("old.example", f.jTextField17.getText());
    f.jTextField17.setText("new.example");
    SwingUtilities.invokeLater(() -> f.jButton14.dispatchEvent(
        new MouseEvent(f.jButton14, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));

    // Polls all windows every 100 ms until the password panel shows; the test timeout bounds this
    // wait.
    IniFile.JPasswordPanel pwd = null;   // the empty password is refused
    while (pwd == null) {
      Thread.sleep(100);
      for (Window w : Window.getWindows())
        if (w instanceof IniFile.JPasswordPanel && w.isShowing()) pwd = (IniFile.JPasswordPanel) w;
    }
    IniFile.JPasswordPanel p = pwd;
    // Typing the password the server was started with and clicking OK on the EDT lets the save go
    // through.
    SwingUtilities.invokeAndWait(() -> { p.txtPassword.setText("secret"); p.butOk.doClick(); });

    while (f.jButton14.isEnabled()) Thread.sleep(100);   // disabled once save() has returned
    assertTrue(new String(Files.readAllBytes(ini.toPath())).contains("SMTP_SERVER=new.example"));
  }
}
