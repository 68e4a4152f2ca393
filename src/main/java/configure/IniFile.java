package configure;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class IniFile {

  String fileName = null;
  /**
   * Maps each upper-cased section name to a Hashtable of upper-cased keyword to value string;
   * parsing, lookup, writing and saving all share this one structure.
   */
  Hashtable sectionTables = new Hashtable();
  /**
   * Owner frame for the password dialog; save reads and writes its agent_ip and passwd fields.
   */
  Frame1 parent;
  public static String agentPath = null;
  /**
   * Written after every section header and keyword line in saveCache, so a saved file uses the
   * local platform's line ending.
   */
  static String EOL = System.getProperty("line.separator");
  JPasswordPanel pwd;

  public IniFile(String fileName, Frame1 parent) {
    setFileName(fileName);
    this.parent = parent;
    URL url = null;
    // A plain path such as the one in main has no handled URL protocol, so new URL throws
    // MalformedURLException and the name is read as a local file instead.
    try {
      url = new URL(fileName);
      String protocol = url.getProtocol().toUpperCase();
      // The protocol is compared upper-cased, so "http" and "HTTP" both match; a valid URL with
      // any other protocol is never read and leaves the cache empty.
      if (protocol.equals("HTTP") || protocol.equals("FILE")) {
        DataInputStream dis = new DataInputStream(url.openStream());
        parseIniFile(dis);
      }
    } catch (MalformedURLException e1) {
      // not a URL: read it as a local file
      initialize();
    } catch (IOException e2) {
      // A read failure is only logged; sections parsed before the failure stay in the cache.
      System.err.println("IniFile(constructor)-URL " + url.toString());
      e2.printStackTrace();
    }
  } //IniFile

  /**
   * Strips the brackets and surrounding blanks, so "[ Primary ]" is stored under "PRIMARY". A
   * header that appears twice gets a fresh table that replaces the earlier one, so only keywords
   * after its last occurrence survive. "[]" yields null, which makes parseIniFile reject the
   * following keyword lines until the next valid header.
   */
  private Hashtable getSectionTable(String trimmedLine) {
    String sectionName = trimmedLine.substring(1,
        trimmedLine.length() - 1).trim();
    Hashtable current = null;
    if (sectionName == null || sectionName.length() == 0) {
      System.err.println("Empty section Name");;
    }
    else {
      current = new Hashtable();
      sectionTables.put(sectionName.toUpperCase(), current);
    }
    return current;
  }

  /**
   * Splits at the first '=' only, so "url=a=b" stores URL with value "a=b". Only the whole line
   * was trimmed, so blanks around '=' stay: "port = 21" stores keyword "PORT " with value " 21". A
   * repeated keyword overwrites the earlier value. Returns the keyword in its original case, or
   * null when the line is rejected; parseIniFile ignores the result.
   */
  private String getKeywordValuePair(String trimmedLine, Hashtable sectionTable) {
    String keyword = null;
    String value;
    int index = trimmedLine.indexOf('=');
    if (index == -1) {
      System.err.println("Bad keyword value pair. \"=\" is required");
    }
    else if (index == 0) {
      System.err.println("Keyword is required");
    }
    else {
      keyword = trimmedLine.substring(0, index);
      value = trimmedLine.substring(index + 1, trimmedLine.length());
      sectionTable.put(keyword.toUpperCase(), value);
    }
    return keyword;
  }

  /**
   * DataInput.readLine turns each byte into one char, so multi-byte encodings are not decoded.
   * Blank lines and lines starting with '#' are skipped. A line counts as a header only if it both
   * starts with '[' and ends with ']'; anything else, including "[abc", is treated as a keyword
   * line. Keyword lines before the first valid header are reported and dropped.
   */
  private void parseIniFile(DataInput file) throws IOException {
    String line = null;
    String trimmedLine = null;
    String sectionName = null;
    String keyword = null;
    String value = null;
    char target;
    Hashtable current = null;
    for (line = file.readLine(); line != null; line = file.readLine()) {
      trimmedLine = line.trim();
      if (trimmedLine == null || trimmedLine.length() == 0) { //see if it is an blank line or Null line
        continue;
      }
      target = trimmedLine.charAt(0);
      if (target == '#') { //see if it is an comment
        continue;
      }
      else if (target == '[' && trimmedLine.endsWith("]")) { //see we got a Section name
        current = getSectionTable(trimmedLine);
      }
      else if (current != null) { //All the other lines should be keyword value pair
        getKeywordValuePair(trimmedLine, current);
      }
      else {
        System.err.println("Bad Keyword Value pair. Section is required");
      }
    }
  } //parseIniFile

  /**
   * Reads fileName as a local file; a missing or unreadable file is ignored silently, leaving the
   * cache as it was.
   */
  public void initialize() {
    try {
      RandomAccessFile file = new RandomAccessFile(fileName, "r");
      parseIniFile(file);
      file.close();
    }
    catch (IOException e1) {
    }
  } //initialize

  /**
   * Section and keyword are matched case-insensitively by upper-casing both. The default is
   * returned when either one is absent, and a found value is returned untrimmed, exactly as
   * stored.
   */
  public String GetPrivateProfileString(String section, String keyword, String DefaultValues) {
    String source = DefaultValues;
    Hashtable sectionTable;
    String value;
    sectionTable = (Hashtable) sectionTables.get(section.toUpperCase());
    if (sectionTable != null) {
      value = (String) sectionTable.get(keyword.toUpperCase());
      if (value != null) {
        source = value;
      }
    }
    return source;
  }

  public String GetPrivateProfileString(String section, String keyword) {
    return GetPrivateProfileString(section, keyword, null);
  }

  /**
   * Empties the given section table and always returns 1, which WritePrivateProfileString passes
   * on as its result.
   */
  private int removeAllKeyword(Hashtable hash) {
    Enumeration e = hash.keys();
    Object obj;
    while (e.hasMoreElements()) {
      obj = e.nextElement();
      obj = hash.remove(obj);
    }
    return 1;
  }

  /**
   * Three cases, each returning 1 when something changed and 0 otherwise. A null keyword drops the
   * whole section. A keyword with null Values deletes just that keyword. A keyword with a value
   * sets it, creating the section if needed. For example, ("SECONDARY", "item1", "12") on a
   * missing section creates it and stores ITEM1=12, returning 1.
   */
  public int WritePrivateProfileString(String section, String keyword, String Values) {
    Hashtable sessionTable;
    int rc = 0;
    String value;
    section = section.toUpperCase();
    if (keyword != null) {
      keyword = keyword.toUpperCase();
    }
    sessionTable = (Hashtable) sectionTables.get(section);
    // A missing section is created only when there is a value to store; deleting from a section
    // that does not exist returns 0 without changing anything.
    if (sessionTable == null) {
      if (keyword != null && Values != null) {
        sessionTable = new Hashtable();
        sectionTables.put(section, sessionTable);
      }
      else {
        return 0;
      }
    }
    if (keyword == null) {
      rc = removeAllKeyword(sessionTable);
      sectionTables.remove(section);
    }
    else {
      // When the keyword already exists it is removed first, and then either left removed (null
      // Values) or replaced; both outcomes report 1.
      value = (String) sessionTable.get(keyword);
      if (value != null) {
        value = (String) sessionTable.remove(keyword);
        rc = 1;
        if (Values != null) {
          value = (String) sessionTable.put(keyword, Values);
          rc = 1;
        }
      }
      else {
        if (Values != null) {
          value = (String) sessionTable.put(keyword, Values);
          rc = 1;
        }
      }
    }
    return rc;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getFileName() {
    return fileName;
  }

  public String toString() {
    return fileName;
  }

  /**
   * Writes each section as "[NAME]" followed by its "KEY=value" lines, in Hashtable enumeration
   * order. Section and keyword order from the source is therefore not kept, names come out
   * upper-cased, and comments and blank lines are not written. writeBytes keeps only the low byte
   * of each char. A write failure silently ends the output.
   */
  private void saveCache(RandomAccessFile file) {
    String sectionName;
    Enumeration sections = sectionTables.keys();
    Hashtable sectionTable;
    Enumeration keywords;
    String keyword;
    String value;
    try {
      while (sections.hasMoreElements()) {
        sectionName = (String) sections.nextElement();
        sectionTable = (Hashtable) sectionTables.get(sectionName);
        keywords = sectionTable.keys();
        sectionName = "[" + sectionName + "]" + EOL;
        file.writeBytes(sectionName);
        while (keywords.hasMoreElements()) {
          keyword = (String) keywords.nextElement();
          value = (String) sectionTable.get(keyword);
          file.writeBytes(keyword + "=" + value + EOL);
        }
      } //while
    }
    catch (IOException e1) {}

  }

  public void dump() {
    String sectionName;
    Enumeration sections = sectionTables.keys();
    Hashtable sectionTable;
    Enumeration keywords;
    String keyword;
    String value;
    while (sections.hasMoreElements()) {
      sectionName = (String) sections.nextElement();
      sectionTable = (Hashtable) sectionTables.get(sectionName);
      keywords = sectionTable.keys();
      while (keywords.hasMoreElements()) {
        keyword = (String) keywords.nextElement();
        value = (String) sectionTable.get(keyword);
      }
    }
  }

  public void save() {
    String urlpath;
    RandomAccessFile file;
    if (fileName.startsWith("http://")) { //save to remote machine(controller agent)
      // The temporary file is deleted first because opening an existing file with "rw" keeps its
      // length, which would leave old bytes past the new content.
      if (new File("agent.ini").exists()) { //delete the file if it exists
        new File("agent.ini").delete();
      }
      try {
        file = new RandomAccessFile("agent.ini", "rw");
        saveCache(file); //first save the memory data to the agent.ini
        file.close();
      }
      catch (IOException ex) {}

      urlpath = fileName.substring(7);
      urlpath = urlpath.substring(0, urlpath.indexOf("/"));
      // Nothing is uploaded, and the server is never contacted, when the temporary file is missing
      // or empty.
      if (!(new File("agent.ini").exists() &&
          new File("agent.ini").length() != 0)) {
        return;
      }

      //first input the controller password
      pwd = new JPasswordPanel(parent);

      //check the ftp login status
      TinyFtp tinyftp = null;
      boolean pass = false;
      // Tries the root login with parent.passwd. After each failure it shows the modal dialog and
      // retries with the entered password. The loop ends only on a successful login or when the
      // dialog returns null (Cancel or close).
      do {
        parent.agent_ip = urlpath;
        tinyftp = new TinyFtp(urlpath, "root", parent.passwd);
        if (!tinyftp.connect()) { //ftp login failed
          tinyftp.close();
          pwd.show();
          parent.passwd = pwd.password;
          if (parent.passwd == null) {
            pass = true;
          }
        }
        else {
          pass = true;
        }
      }
      while (pass != true);

      // connect opens a new control connection and logs in again; that connection carries the rest
      // of the transfer. Answering Yes on the prompt ends the whole process, while No closes the
      // connection and returns without uploading.
      if (tinyftp == null || !tinyftp.connect()) { //ftp server connected failed
        if (JOptionPane.showConfirmDialog(null,
            "Ftp server connected  failed!, would you terminate this installation or retry ageint?",
            "Warning Message Dialog",
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
          tinyftp.close();
          System.exit(0);
        }

        tinyftp.close(); //close the tinyftp
        return;
      }

      // The mkd reply is ignored, so an already existing cfg directory does not stop the upload.
      tinyftp.mkdir("cfg"); //if the folder exist, this will not effect the function

      //**************************upload files ********************************//
      //first check the file agent.ini is exist or not, open it for transfer
      if (tinyftp.uploadfile("cfg/agent.ini") == false) { //ftp file open failed
        // uploadfile has already sent PORT and STOR; when either reply is unexpected, Yes on this
        // prompt ends the whole process.
        if (JOptionPane.showConfirmDialog(null,
            "Ftp file agent.ini upload  failed!, would you terminate this installation or retry ageint?",
            "Warning Message Dialog",
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
          tinyftp.close();
          System.exit(0);
        }
        tinyftp.close(); //close the tinyftp
      }

      //open the agent.ini and give to the tinyftp method that will send to the remote controller
      try {
        // getdatasocksrv blocks until the server connects back to the port announced by PORT, for
        // at most the 120-second timeout on the listening socket. The file is then copied in
        // 2048-byte chunks, and a write failure closes the data channel and exits the process.
        OutputStream fos = tinyftp.getdatasocksrv().getOutputStream();
        FileInputStream ios = new FileInputStream("agent.ini");
        byte[] buffer = new byte[2048];
        int size;
        while ( (size = ios.read(buffer)) != -1) {
          try {
            fos.write(buffer, 0, size);
            fos.flush();
          }
          catch (IOException e2) {
            fos.close();
            fos = null;
            buffer = null;
            tinyftp.closedata();
            System.exit(0);
          }
        }
        fos.close();
        ios.close();
      }
      catch (IOException ex2) {}

      //the above code is to transfer the agent.ini to the remote controller,now close the data connection
      tinyftp.closedata();

      //check the total file has been transferred to the remote controller
      if (tinyftp.checkfinished() == false) {
        // checkfinished reads the server's reply after the data socket has closed; only 226 or 250
        // count as success, and Yes on the prompt exits the process.
        if (JOptionPane.showConfirmDialog(null,
            "Ftp file agent.ini failed!, would you terminate this installation or retry again ?",
            "Warning Message Dialog",
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
          tinyftp.close();
          System.exit(0);
        }
      }
      tinyftp.close();
      // The temporary copy is removed once the upload attempt is over.
      if (new File("agent.ini").exists()) { //delete the file if it exists
        new File("agent.ini").delete();
      }
    }
    else {
      // Local save: an existing file is deleted so the rewrite leaves no stale trailing bytes.
      // When the file is absent, its parent directories are created; mkdirs returns false when
      // they already exist, and that is only logged before writing goes ahead.
      boolean setPermissionOk = true;
      try {
        File file1 = new File(fileName);
        if (file1.exists()) {
          file1.delete();
        }
        else {
          File path = file1.getAbsoluteFile().getParentFile();
          if (!path.mkdirs()) {
            System.err.println("IniFile::save-makedirs " + path.getAbsolutePath() + " fails");
          }
        }
        file = new RandomAccessFile(fileName, "rw");
        saveCache(file);
        file.close();
      }
      catch (IOException e3) {
        System.err.println("IniFile:save-exception err");
      }
    }
    return;
  } //save

  /**
   * Sample run: loads a fixed local path, sets SECONDARY/ITEM1 to 12, removes the whole PRIMARY
   * section and rewrites the file. The null parent is never used because the path is local.
   */
  public static void main(String[] args) {
    IniFile Ini = new IniFile("c:\\usr\\hybrid\\cfg\\agent.ini", null);
    Ini.dump();
    Ini.WritePrivateProfileString("SECONDARY", "item1", "12");
    Ini.WritePrivateProfileString("PRIMARY", null, null);
    Ini.save();
  }

  /**
   * Modal prompt shown after a failed FTP login. password holds the typed text after OK, and null
   * after Cancel or when the window is closed.
   */
  public class JPasswordPanel
      extends JDialog {
    JLabel labPassword = new JLabel();
    JLabel labMsg = new JLabel();
    JPasswordField txtPassword = new JPasswordField();
    JPanel panUpper = new JPanel();
    JPanel panPassword = new JPanel();
    JButton butOk = new JButton();
    JButton butCancel = new JButton();
    String password = null;
    Frame1 parent = null;

    public JPasswordPanel(Frame1 parent) {
      // true makes the dialog modal, so show blocks until OK or Cancel disposes it; save relies on
      // this to read password right after show returns.
      super(parent, true);
      this.parent = parent;
      try {
        jbInit();
        pack();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    private void jbInit() throws Exception {
      labMsg.setText("Connect failed! Maybe the password is wrong, input the password again, please.");
      labPassword.setText("Controller Password:");
      txtPassword.setText("");
      txtPassword.setPreferredSize(new Dimension(100, 25));
      this.getContentPane().setLayout(new BorderLayout());
      butOk.setText("OK");
      butOk.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          butOk_actionPerformed(e);
        }
      });
      butCancel.setText("Cancel");
      butCancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          butCancel_actionPerformed(e);
        }
      });
      panUpper.add(labMsg, null);
      panPassword.add(labPassword, null);
      panPassword.add(txtPassword, null);
      panPassword.add(butOk, null);
      panPassword.add(butCancel, null);
      this.getContentPane().add("North", panUpper);
      this.getContentPane().add("South", panPassword);
      this.getRootPane().setDefaultButton(butOk);
    }

    /**
     * Clears the previous answer, then centers the dialog over the parent frame, clamping the
     * dialog size to the parent's only for this offset calculation. For example, a 400x100 dialog
     * over an 800x600 parent at (100,50) is placed at (300,300).
     */
    public void show() {
      password = null;
      txtPassword.requestFocus(true);
      Dimension screenSize = parent.getSize();
      Dimension frameSize = getSize();
      if (frameSize.height > screenSize.height) {
        frameSize.height = screenSize.height;
      }
      if (frameSize.width > screenSize.width) {
        frameSize.width = screenSize.width;
      }
      setLocation(parent.getX() + (screenSize.width - frameSize.width) / 2,
                  parent.getY() + (screenSize.height - frameSize.height) / 2);
      super.show();
    }

    /**
     * An empty field gives "" rather than null, so save can tell an empty password from a
     * cancelled prompt.
     */
    void butOk_actionPerformed(ActionEvent e) {
      password = txtPassword.getText();
      if (password == null) {
        password = "";
      }
      dispose();
    }

    /**
     * Returning null makes the login loop in save stop retrying.
     */
    void butCancel_actionPerformed(ActionEvent e) {
      password = null;
      dispose();
    }

  }

}
