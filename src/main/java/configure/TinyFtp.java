/*
 * Minimal FTP client over raw sockets that uploads one file in active mode. connect opens the
 * control connection on port 21, logs in and switches to binary type. uploadfile enters or creates
 * each directory of the target path, returns to the root, then sends PORT and STOR. The caller
 * then writes the bytes to the socket from getdatasocksrv, calls closedata, reads the completion
 * reply with checkfinished and finally calls close. Every command goes through sendCmd, every
 * response through readReply, and each step checks only the reply's leading code.
 */
package configure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TinyFtp {
  String ip;
  String port;
  String username;
  String passwd;

  Socket ftpsock = null;
  BufferedReader reader = null;
  OutputStreamWriter writer = null;
  String filename;

  /**
   * Listening socket opened by doUploadFile for the active-mode data channel; acceptsock is the
   * server's incoming connection on it.
   */
  ServerSocket socket = null;
  Socket acceptsock = null;

  public TinyFtp(String ip, String username, String passwd) {
    this.ip = ip;
    this.port = port;
    this.username = username;
    this.passwd = passwd;
  }

  //connect to the server
  public boolean connect() {
    try {
      ftpsock = new Socket(ip, 21);
      // Every control-channel read waits at most 120 seconds; readReply turns a timeout into an
      // IOException with its own message.
      ftpsock.setSoTimeout(120000);
      reader = new BufferedReader(new
                                  InputStreamReader(ftpsock.getInputStream()));
      writer = new OutputStreamWriter(ftpsock.getOutputStream());

      //check the ftp server is ready or not
      String res = readReply();
      // Standard FTP reply codes: 220 means service ready, 331 password required, 230 logged in,
      // and 200 command accepted.
      if (!res.startsWith("220 ")) {
        return false;
      }

      //send user command to the server
      sendCmd("user " + username);
      res = readReply();
      if (!res.startsWith("331 ")) {
        return false;
      } //end send user command

      //send password command to the server
      if (passwd.length() == 0) {
        sendCmd("pass ");
      }
      else {
        sendCmd("pass " + passwd);
      }
      res = readReply();
      if (!res.startsWith("230 ")) {
        return false;
      } //end send passwd command

      //*****************send the file by binary type mode********************
      sendCmd("type i");
      res = readReply();
      if (!res.startsWith("200 ")) {
        return false;
      } //end send type command

      return true;

    } //end try

    catch (Exception ex) {
      System.out.println(ex.toString());
      return false; //connected failed or error occured
    }
  } //end connect()

  public boolean mkdir(String pathname) {
    try {
      sendCmd("mkd " + pathname);
      String res = readReply();
      // 257 means the directory was created; an already existing directory normally gets an error
      // reply and returns false.
      if (!res.startsWith("257 ")) {
        return false;
      }
      return true;
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    return false;
  }

  public boolean cwdir(String pathname) {
    try {
      sendCmd("cwd " + pathname);
      String res = readReply();
      if (!res.startsWith("250 ")) {
        return false;
      }
      return true;
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * Recursively walks pathname[level] up to the second-to-last element, treating the last element
   * as the file name; each directory is entered with cwd, or created with mkd and then entered. It
   * stops at the first directory it can neither enter nor create. For ["cfg","agent.ini"], level 0
   * handles "cfg" and level 1 returns because the length 2 is not above 2.
   */
  public void checkandmakepath(String[] pathname, int level) {

    if (pathname.length <= level + 1) {
      return;
    }

    if (cwdir(pathname[level]) == false) { //not exist
      if (mkdir(pathname[level]) == false) { //mkdir failed
        return;
      }

      //make dir finished
      if (cwdir(pathname[level]) == false) {
        return;
      }
    }
    level = level + 1;
    checkandmakepath(pathname, level);
    return;
  }

  public boolean uploadfile(String filename) {
    // Backslashes become slashes so Windows-style paths split into the same segments.
    String uploadfilename = filename.replace('\\', '/');
    String[] pathnamelist = uploadfilename.split("/");
    // String.split drops trailing empty strings, so only a name made of slashes, such as "/",
    // gives an empty array here.
    if (pathnamelist.length == 0) {
      return false;
    }

    //first cwd the directory,if failed, create directory
    if (pathnamelist.length > 1) {
      checkandmakepath(pathnamelist, 0);
    }

    //now set the position to the root directory
    cwdir("/");

    return doUploadFile(uploadfilename);
  }

  /**
   * Opens a listening socket on any free port, then announces it with PORT as the four bytes of
   * the control connection's local address followed by the port's high and low bytes. Port 50000
   * is sent as 195,80, since 195*256+80 = 50000. Returns true once the server answers STOR with
   * 150; the bytes themselves are sent by the caller.
   */
  public boolean doUploadFile(String filename) {

    try {
      socket = new ServerSocket(0);
      socket.setSoTimeout(120000);
      byte[] hostBytes = ftpsock.getLocalAddress().getAddress();
      byte[] portBytes = toByteArray( (short) socket.getLocalPort());
      StringBuffer stringPort = new StringBuffer("port ");
      stringPort.append(toUnsignedShort(hostBytes[0]))
          .append(",")
          .append(toUnsignedShort(hostBytes[1]))
          .append(",")
          .append(toUnsignedShort(hostBytes[2]))
          .append(",")
          .append(toUnsignedShort(hostBytes[3]))
          .append(",")
          .append(toUnsignedShort(portBytes[0]))
          .append(",")
          .append(toUnsignedShort(portBytes[1]));
      sendCmd(stringPort.toString());
      String res = readReply();
      if (!res.startsWith("200 ")) {
        return false;
      }

      sendCmd("stor " + filename);
      res = readReply();
      if (!res.startsWith("150 ")) {
        return false;
      }
    }

    catch (IOException ex) {
      return false;
    }

    return true;
  }

  //return the data socket server
  public Socket getdatasocksrv() {
    try {
      // Blocks until the server connects back; a timeout or other failure returns null. The
      // accepted socket is kept for closedata.
      return acceptsock = socket.accept();
    }
    catch (IOException ex1) {}
    return null;
  }

  /**
   * Closing the accepted data socket tells the server the file is complete; errors are ignored.
   */
  public void closedata() {
    try {
      acceptsock.close();
      socket.close();
    }
    catch (Exception e) {
    }
  }

  /**
   * Sends QUIT, reads its reply and closes the control socket, ignoring every error along the way.
   */
  public void close() {
    try {
      sendCmd("quit");
      readReply();
      ftpsock.close();
    }
    catch (Exception e) {
    }
  }

  /**
   * Reads the reply that follows the data transfer; only 226 (transfer complete) or 250 (action
   * done) count as success, and any error counts as failure.
   */
  public boolean checkfinished() {
    try {
      String res = readReply();
      if (res.startsWith("226 ") || res.startsWith("250 ")) {
        return true;
      }
    }
    catch (Exception e) {
    }
    return false;
  }

  /**
   * Maps a signed byte to 0..255; for example, -61 becomes 195.
   */
  private short toUnsignedShort(byte value) {
    return (value < 0
            ? (short) (value + 256)
            : (short) value);
  }

  /**
   * High byte first; 50000 as a short is -15536, which gives the bytes -61 and 80, later sent as
   * 195 and 80.
   */
  protected byte[] toByteArray(short value) {
    byte[] bytes = new byte[2];
    bytes[0] = (byte) (value >> 8);
    bytes[1] = (byte) (value & 0x00FF);
    return bytes;
  }

  //ftp protocol helper methods
  private void sendCmd(String cmd) throws IOException {
    writer.write(cmd + "\r\n");
    writer.flush();
  }

  /**
   * Reads one FTP reply. When the fourth character is '-', it keeps reading until a line starting
   * with the same code and a space, joining the lines with spaces. For example, "230-Hi" followed
   * by "230 Ok" returns "230-Hi Ok".
   */
  private String readReply() throws IOException {
    String firstLine = null;
    try {
      firstLine = reader.readLine();
    }
    catch (SocketTimeoutException ioEx) {
      ioEx.printStackTrace();
      throw new IOException(
          "Time-out for reply from sub-system, install will be closed and Sub-system should be reset!"
          );
    }
    // End of stream or an empty first line is reported as an IOException rather than returned.
    if (firstLine != null && firstLine.length() != 0) {
      StringBuffer reply = new StringBuffer(firstLine);

      String replyCode = reply.toString().substring(0, 3);
      // Looking for separator at position [3]. If it is '-'
      // it is a multi line reply
      if (reply.charAt(3) == '-') {

        boolean complete = false;
        while (!complete) {
          // Get new line in reply
          String line = reader.readLine();
          if (line == null) {
            throw new IOException("Unexpected null reply received");
          }
          else if ( (line.length() > 3)
                   && (line.substring(0, 3).equals(replyCode))
                   && (line.charAt(3) == ' ')) {
            // Last line in reply which starts with same code
            // and space
            reply.append(line.substring(3));
            complete = true;
          }
          else {
            reply.append(" ");
            reply.append(line);
          }
        }
      }
      String ret = reply.toString();
      return ret;
    }

    else {
      throw new IOException("Unexpected null reply received");
    }
  }
}
