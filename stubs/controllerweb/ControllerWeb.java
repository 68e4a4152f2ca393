// Stand-in for the storage controller's web and FTP server: serves one folder over HTTP (port 80)
// and FTP (port 21, user root, home = that folder), as configure's http:// mode expects.
package controllerweb;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class ControllerWeb {

  // args: <folder> <root password>
  public static void main(String[] args) throws Exception {
    final File root = new File(args[0]).getCanonicalFile();

    HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
    http.createContext("/", ex -> {
      File f = new File(root, ex.getRequestURI().getPath());
      byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
      ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
      if (body != null) {
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
      }
      ex.close();
    });
    http.start();

    BaseUser user = new BaseUser();
    user.setName("root");
    user.setPassword(args[1]);
    user.setHomeDirectory(root.getPath());
    user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    users.save(user);

    FtpServerFactory ftp = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setPort(21);
    ftp.addListener("default", listener.createListener());
    ftp.setUserManager(users);
    ftp.createServer().start();
  }
}
