/*
 * Loads a whole resource text into one string and answers lookups by plain text search for entries
 * written as { "key", "value" },. The text comes from the named file when it exists on disk, and
 * otherwise from the classpath relative to Frame1. It is served through the ResourceBundle
 * interface, where handleGetObject and getKeys both search that same string.
 */
package configure;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class Resource extends java.util.ResourceBundle {
  String value;
  String strPool;
  StringBuffer valueBuf;
  String file = null;
  /**
   * Set to true when any Resource loads from a disk file; it is never reset in this class.
   */
  public static boolean usecustom = false;
  public Resource(String resFile) {
    try {
      file = resFile;
      jbInit();
    }
    catch (Exception exp) {
      exp.printStackTrace();
    }

  }

  /**
   * read the resource file.
   *
   */
  private void jbInit() {
    InputStream in = null;
    URL inputURL;
    BufferedInputStream read;
    int count = 0;
    byte[] buf = new byte[512];
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    FileInputStream fin = null;
    try {
      if (new File(file).isFile()) {
        fin = new FileInputStream(file);
        read = new BufferedInputStream(fin);
        usecustom = true;
      }

      else {
        // An unfound resource gives a null URL. The resulting NullPointerException is not among
        // the handlers below, so it reaches the constructor, which prints it and leaves strPool
        // null.
        inputURL = (Frame1.class.getResource(file));
        in = inputURL.openStream();
        read = new BufferedInputStream(in);
      }

      while ( (count = read.read(buf, 0, buf.length)) != -1) {
        bytes.write(buf, 0, count);
      }
      // Decodes the bytes with the platform default charset.
      strPool = bytes.toString();
      read.close();
    }
    catch (MalformedURLException e1) {
      e1.printStackTrace();
    }
    catch (IOException e2) {
      e2.printStackTrace();
    }
    catch (IndexOutOfBoundsException e3) {
      e3.printStackTrace();
    }
  }

  /**
   * get a string from resource file.
   *
   */
  public String grmGetString(String key) {
    // value is a field, so when the lookup throws (for example with strPool null) the value from
    // the previous call is returned, or null before any successful call.
    try {
      value = getSimpleString(key);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  /**
   * string match.
   *
   */
  private String getSimpleString(String key) {
    // The spacing must match exactly. For the text { "title", "Setup" }, and key "title", the
    // second search finds the ", " separator, and the substring from 4 characters after it up to
    // "" }," gives Setup. Any mismatch yields "error!" rather than an exception.
    int strIndex = strPool.indexOf("{ \"" + key + "\", \"");
    if (strIndex == -1) {
      return "error!";
    }
    strIndex = strPool.indexOf("\", \"", strIndex);
    if (strIndex == -1) {
      return "error!";
    }
    int endIndex = strPool.indexOf("\" },", strIndex);
    if (endIndex == -1) {
      return "error!";
    }
    return strPool.substring(strIndex + 4, endIndex);
  }

  /**
   * override the parent's method.
   *
   */
  protected Object handleGetObject(String key) throws MissingResourceException {
    return grmGetString(key);
  }

  /**
   * Collects the text between each { " and the following ", "; an entry counts even without its
   * closing " },. The enumeration is empty when nothing was loaded.
   */
  public Enumeration getKeys() {
    Vector keys = new Vector();
    if (strPool != null) {
      int start = strPool.indexOf("{ \"");
      while (start != -1) {
        int end = strPool.indexOf("\", \"", start + 3);
        if (end == -1) {
          break;
        }
        keys.add(strPool.substring(start + 3, end));
        start = strPool.indexOf("{ \"", end);
      }
    }
    return keys.elements();
  }
}
