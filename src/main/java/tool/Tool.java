package tool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 *
 * <p>標題: Tool</p>
 * <p>描述: treat byte[] as int and string operation</p>
 */

public class Tool {

  static Logger log;

  static {
    try {
     
      // Exposes the start time as system properties so the log4j config can use them, for example
      // in a file name; must run before configure.
      Date now = new Date();
      System.setProperty("log4j.year", String.valueOf(now.getYear() + 1900));
      System.setProperty("log4j.month", String.valueOf(now.getMonth()+1));
      System.setProperty("log4j.date", String.valueOf(now.getDate()));

      System.setProperty("log4j.hours", String.valueOf(now.getHours()));
      System.setProperty("log4j.minutes", String.valueOf(now.getMinutes()));
      System.setProperty("log4j.seconds", String.valueOf(now.getSeconds()));
	  PropertyConfigurator.configure("watch_log.properties");
    } catch (Exception e) {}
	log = Logger.getLogger("watch_log");
  }

  /**
   *
   * @param r1 byte[] array 1
   * @param r2 byte[] array 2
   * @return int if two array not the same length , return -2; else if there are all the same , return -1; else return the difference index of start
   */
  public static int compareData(byte[] r1, byte[] r2) {
    // -2 for a length mismatch, -1 when equal, otherwise the first differing index; e.g. {1,2} vs
    // {1,3} gives 1.
    if (r1.length != r2.length) {
      return -2;
    }
    for (int i = 0; i < r1.length; i++) {
      if ((r1[i] ^ r2[i]) != 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   *
   * @param b byte value
   * @return change byte value to 8 bit value as unsigned
   */
  public static int getInt(byte b) {
    return b & 0x00FF;
  }

  /**
   *
   * @param b byte array
   * @param offset offset byte
   * @param len get a value with len
   * @return int (up to 4 bytes, little endian)
   */
  public static int getInt(byte[] b, int offset, int len) {
    // Little endian, at most 4 bytes used; e.g. {0x34,0x12} with len 2 gives 0x1234. Null or too
    // short input gives 0.
    int v = 0;
    if (b == null) {
      v = 0;
    }
    else if (b.length < len || b.length < offset + len) {
      v = 0;
    }
    else {
      int i = 0;
      for (i = 0; i < 4 && i < len; i++) {
        v |= ( (b[offset + i] & 0x000000FF)) << (8 * i);
      }
    }
    return v;
  }

  /**
   * Reverses length bytes starting at offset in place and returns the same array; null if the
   * range runs past the end.
   */
  public static byte[] offsetbytereverse(byte[] input, int offset, int length) {
    if (offset + length > input.length) {
      return null;
    }
    for (int i = offset + 1; i <= offset + length / 2; i++) {
      byte temp = input[offset + length - (i - offset)];
      input[offset + length - (i - offset)] = input[i - 1];
      input[i - 1] = temp;
    }
    return input;
  }

  /**
   *
   * @param array byte array
   * @param offset offset byte
   * @return int (unsigned 2 bytes, little endian)
   */
  public static int getShort(byte[] array, int offset) {
    // Unsigned little endian 16-bit value; e.g. {0x34,0x12} gives 0x1234.
    int result = array[offset + 1] & 0x00ff;
    result = result <<= 8;
    result |= array[offset] & 0x00ff;

    return result;
  }

  /**
   * getIntInBig
   *
   * @param b byte[]
   * @param offset int
   * @param len int
   * @return int
   */
  public static int getIntInBig(byte[] b, int offset, int len) {
    // Big endian, at most 4 bytes used; e.g. {0x12,0x34} gives 0x1234. Null or too short input
    // gives 0.
    int v = 0;
    if (b == null) {
      v = 0;
    }
    else if (b.length < len || b.length < offset + len) {
      v = 0;
    }
    else {
      int i = 0;
      for (i = 0; i < 4 && i < len; i++) {
        v = (v << 8) | (b[offset + i] & 0x000000FF);
      }
    }
    return v;
  }

  /**
   * 
   * @param b byte[]
   * @param offset int
   * @param len int
   * @return long
   */
  public static long getLong(byte[] b, int offset, int len) {
    // Little endian, at most 8 bytes used; 0 for null or too short input.
    long v = 0;
    if (b == null) {
      v = 0;
    }
    else if (b.length < len || b.length < offset + len) {
      v = 0;
    }
    else {
      int i = 0;
      for (i = 0; i < 8 && i < len; i++) {
        v |= ( (long) (b[offset + i] & 0x000000FF)) << (8 * i);
      }
    }
    return v;
  }

  /**
   * getLongInBig
   *
   * @param b byte[]
   * @param offset int
   * @param len int
   * @return long
   */
  public static long getLongInBig(byte[] b, int offset, int len) {
    // Big endian counterpart of getLong; e.g. {0x01,0x00} gives 256.
    long v = 0;
    if (b == null) {
      v = 0;
    }
    else if (b.length < len || b.length < offset + len) {
      v = 0;
    }
    else {
      int i = 0;
      for (i = 0; i < 8 && i < len; i++) {
        v = (v << 8) | (b[offset + i] & 0x000000FF);
      }
    }
    return v;
  }

  /**
   *
   * @param b byte array
   * @param offset offset byte
   * @param len number of bytes to copy
   * @return byte[] copy of the requested range
   */
  public static byte[] getByte(byte[] b, int offset, int len) {
    byte[] rc = new byte[len];
    System.arraycopy(b, offset, rc, 0, len);
    return rc;
  }

  /**
   *
   * @param buf input byte
   * @param value input int value
   * @param offset buffer offset
   * @param len len
   */
  public static void setValue(byte[] buf, int value, int offset, int len) {
    // Least significant byte first; bits above len*8 are dropped, e.g. 0x1234 with len 1 writes
    // only 0x34.
    for (int i = 0; i < len; i++) {
      buf[offset + i] = (byte) (value & 0x000000FF);
      value >>= 8;
    }
  }

  // writes value into buf in big endian order
  public static void setValueInBig(byte[] buf, int value, int offset, int len) {
    // Writes the last byte first, so 0x1234 with len 2 becomes {0x12,0x34}.
    for (int i = 1; i <= len; i++) {
      buf[offset + len - i] = (byte) (value & 0x000000FF);
      value >>= 8;
    }
  }

  /**
   * setValue
   *
   * @param buf byte[]
   * @param value long
   * @param offset int
   * @param len int
   */
  public static void setValue(byte[] buf, long value, int offset, int len) {
    for (int i = 0; i < len; i++) {
      buf[offset + i] = (byte) (value & 0x00000000000000FF);
      value >>= 8;
    }
  }

  /**
   * setValue
   *
   * @param buf byte[]
   * @param value byte[]
   * @param offset int
   * @param len int
   */
  public static void setValue(byte[] buf, byte[] value, int offset, int len) {
    try {
      System.arraycopy(value, 0, buf, offset, len);
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw e;
    }
  }

  /**
   * getBytesString
   *
   * @param b byte[]
   * @return String
   */
  public static String getBytesString(byte[] b) {
    // The low nibble is written before the high nibble and the whole string is reversed at the
    // end, giving normal order; {0x1A,0x2B} gives "1A2B".
    if (b == null) {
      return "null";
    }
    StringBuffer sb = new StringBuffer();
    for (int i = b.length - 1; i >= 0; i--) {
      sb.append(Integer.toHexString(b[i] & 0x000F));
      sb.append(Integer.toHexString( (b[i] & 0x00F0) >> 4));
    }
    return sb.reverse().toString().toUpperCase();
  }

  public static String getHexBytesString(byte[] b) {
    StringBuffer sb = new StringBuffer();
    for (int i = b.length - 1; i >= 0; i--) {
      sb.append(Integer.toHexString(b[i] & 0x000F));
      sb.append(Integer.toHexString( (b[i] & 0x00F0) >> 4));
    }
    return sb.reverse().toString().toUpperCase();
  }

  /**
   * Builds the hex in forward order with high nibble first, so no reverse is needed.
   */
  public static String getHexBytesString(byte[] b, int offset, int len) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < len; i++) {
      sb.append(Integer.toHexString( (b[offset + i] & 0x00F0) >> 4));
      sb.append(Integer.toHexString(b[offset + i] & 0x000F));
    }
    return sb.toString().toUpperCase();
  }

  public static void printHexBytesStringForDebug(byte[] b, int offset,
      int len) {
    for (int i = 0; i < len; i++) {
      if (i % 16 == 0) {
        System.out.println();
      }
      System.out.print(" " + getHexBytesString(b, offset + i, 1));
    }
    System.out.println();
  }

  /**
   * Emits bytes from last to first, e.g. {0x34,0x12} gives "1234", the little endian value read as
   * a number.
   */
  public static String getHexBytesStringInLittle(byte[] b, int offset,
      int len) {
    if (len == 0) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for (int i = len - 1; i >= 0; i--) {
      sb.append(Integer.toHexString( (b[offset + i] & 0x00F0) >> 4));
      sb.append(Integer.toHexString(b[offset + i] & 0x000F));
    }
    return sb.toString().toUpperCase();
  }

  public static void printHexBytes(byte[] b) {
    printHexBytes(b, "");
  }

  public static void printHexBytes(byte[] b, String description) {
    StringBuffer sb = new StringBuffer();
    for (int i = b.length - 1; i >= 0; i--) {
      sb.append(Integer.toHexString(b[i] & 0x000F));
      sb.append(Integer.toHexString( (b[i] & 0x00F0) >> 4));
  	      // After the reverse, a space follows every 16th byte.
  	      if ((i%16) == 0)
		sb.append(' ');
	      if ((i%32) == 0)
		sb.append("\n\r");

    }
    log.debug(description + " " + sb.reverse().toString().toUpperCase());
  }

  public static void printHexBytes_trace(byte[] b, String description) {
    StringBuffer sb = new StringBuffer();
    for (int i = b.length - 1; i >= 0; i--) {
      sb.append(Integer.toHexString(b[i] & 0x000F));
      sb.append(Integer.toHexString( (b[i] & 0x00F0) >> 4));
  	      if ((i%16) == 0)
		sb.append(' ');
	      if ((i%32) == 0)
		sb.append("\n\r");
    }
    log.trace(description + " " + sb.reverse().toString().toUpperCase());
  }

  public static void printDebugMsg(Object msg) {
    log.debug(msg);
  }

  public static void printDebugMsg(Object msg, Throwable e) {
    log.debug(msg, e);
  }

  public static void printInfoMsg(Object msg) {
    log.info(msg);
  }

  public static void printInfoMsg(Object msg, Throwable e) {
    log.info(msg, e);
  }

  public static void printWarnMsg(Object msg) {
    log.warn(msg);
  }

  public static void printWarnMsg(Object msg, Throwable e) {
    log.warn(msg, e);
  }

  /**
   * Result is built and reversed but never logged or returned.
   */
  public static void printHexBytes(byte[] b, int length) {
    StringBuffer sb = new StringBuffer();
    for (int i = length - 1; i >= 0; i--) {
      sb.append(Integer.toHexString(b[i] & 0x000F));
      sb.append(Integer.toHexString( (b[i] & 0x00F0) >> 4));
      sb.append(' ');
      if (i % 16 == 0) {
        sb.append('\n');
      }
    }
    sb.reverse();
  }

  /**
   * shiftByte
   *
   * @param source byte[]
   * @param shift int
   * @return byte[]
   */
  public static byte[] shiftByte(byte[] source, int shift) {
    // Drops the first shift bytes; shift greater than the length makes the new array size
    // negative, which throws.
    byte[] rc = new byte[source.length - shift];
    System.arraycopy(source, shift, rc, 0, rc.length);
    return rc;
  }

  /**
   * getIpByte
   *
   * @param ip String
   * @return byte[]
   */
  public static byte[] getIpByte(String ip) {
    // Returns null unless the string has exactly three dots; a non-numeric part throws
    // NumberFormatException.
    byte[] ipByte = new byte[4];
    String[] ipStr = {
        "", "", "", ""};
    int count = 0;
    for (int i = 0; i < ip.length(); i++) {
      if (ip.charAt(i) != '.') {
        ipStr[count] += ip.charAt(i);
      }
      else {
        count++;
        if (count > 3) {
          return null;
        }
      }
    }
    if (count != 3) {
      return null;
    }

    for (int i = 0; i < 4; i++) {
      int ipInt = Integer.parseInt(ipStr[i]);
      ipByte[i] = ipInt > 0x7f ? (byte) (ipInt) : (byte) (ipInt - 0x100);
    }
    return ipByte;
  }

  /**
   * Parse IP string according to IP byte array
   * <p>If byte array is contains IPv6 Compatible Address, return IPv4 string.
   * Otherwise, return IPv6 string</p>
   *
   * @param data A byte array
   * @return IP address
   * @throws UnknownHostException
   *
   */
  public static String getIPStringV6Compatible(byte[] data) throws
      UnknownHostException {
    // toString gives "host/address"; when the host part is empty the leading '/' is stripped off.
    String r = InetAddress.getByAddress(data).toString();
    if ( (r.charAt(0) < '0') || (r.charAt(0) > '9')) {
      r = r.substring(1);
    }
    return r;
  }

  /**
   * getIPString
   *
   * @param data byte[]
   * @param offset int
   * @return String
   */
  public static String getIPString(byte[] data, int offset) {
    String rc = null;
    StringBuffer buf = new StringBuffer();
    // Returns null when fewer than 4 bytes remain after offset.
    if (data.length - offset >= 4) {
      for (int i = 0; i < 4; i++) {
        if (i != 3) {
          buf.append( (data[i + offset] & 0x000000FF) + ".");
        }
        else {
          buf.append(data[i + offset] & 0x000000FF);
        }
      }
      rc = buf.toString();
    }
    return rc;
  }

  /**
   * Get the ASCII representation in HEX
   * The IP format should be XXX.XXX.XXX.XXX
   * @param IP String
   * @return String that is the representation of HEX format in ASCII
   */
  public static String getIPInHex(String IP) {
    StringBuffer hex = new StringBuffer();
    String tmpHex;

    hex.setLength(0);
    for (int e, i = 0; i < IP.length() - 1; i = e + 1) {
      e = IP.indexOf('.', i);
      if (e == -1) {
        tmpHex = Integer.toHexString(Integer.valueOf(IP.substring(i,
            IP.length())));
      }
      else {
        tmpHex = Integer.toHexString(Integer.valueOf(IP.substring(i, e)));
      }
      hex.insert(0, tmpHex);
      if (tmpHex.length() == 1) {
        hex.insert(0, "0");
      }
      if (e == -1) {
        break;
      }
    }
    return hex.toString();

  }

  /**
   * reverse
   *
   * @param source byte[]
   * @return byte[]
   */
  public static byte[] reverse(byte[] source) {
    byte[] rc = new byte[source.length];
    for (int i = 0; i < rc.length; i++) {
      rc[i] = source[rc.length - i - 1];
    }
    return rc;
  }

  /**
     *  get the int value from the input value between startbit and endbit
     *
     * @param val int value from the source
     * @param startbit int
     * @param endbit int
     * @return int one of the bits value in val
     */
  public static int getBitValue(int val, int startbit, int endbit) {
    // Bits startbit..endbit inclusive; e.g. val 0b1101, bits 2 to 3 gives 0b11.
    int nv = val >> startbit;
    int b = 0x00000001;
    int mask = 0x00000001;
    for (int i = 1; i <= (endbit - startbit) && i < 32; i++) {
      mask = mask | (b << i);
    }
    return nv & mask;
  }

  /**
   *
   * @param tz the value of timezone defined in RFC
   * @return String timezone string
   */
  public static String getTimeZoneString(int tz) {
    String timeZone;
    if (tz < 0) {
      timeZone = "-";
      tz *= -1;
    }
    else {
      timeZone = "+";
    }

    // tz counts quarter hours; e.g. -22 gives "GMT-05:30".
    timeZone += (tz / 4 < 10 ? "0" : "") + Integer.toString(tz / 4) + ":" +
        (tz % 4 == 0 ? "00" : Integer.toString(tz % 4 * 15));
    return "GMT" + timeZone;
  }

  public static String stripInvalidCharacters(String in) {
    StringBuffer out = new StringBuffer();
    if (in == null || "".equals(in)) {
      return "";
    }
    char current;

    for (int i = 0; i < in.length(); i++) {
      current = in.charAt(i);
      // Keeps the character ranges allowed by XML 1.0. A Java char never exceeds 0xFFFF, so the
      // last range never matches and surrogate halves are dropped.
      if ( (current == 0x9) ||
          (current == 0xA) ||
          (current == 0xD) ||
          ( (current >= 0x20) && (current <= 0xD7FF)) ||
          ( (current >= 0xE000) && (current <= 0xFFFD)) ||
          ( (current >= 0x10000) && (current <= 0x10FFFF))) {
        out.append(current);
      }
    }
    return out.toString();
  }

  public static long caculateLdSize(int raidLevel, int raidLvVar, int raidN,
                                    int driveCount, int spareCnt, long
                                    eachDriveSize) {
    // -1 for an unknown level, or for level 7 with any other variant.
    long availableSize = -1;

    if (raidLevel == 1) {
      availableSize = eachDriveSize * (driveCount - spareCnt);
    }
    else if (raidLevel == 2) {
      availableSize = eachDriveSize * (driveCount - spareCnt);
    }
    else if (raidLevel == 3) {
      availableSize = (eachDriveSize * (driveCount - spareCnt)) / 2;
    }
    else if (raidLevel == 4) {
      availableSize = eachDriveSize * (driveCount - spareCnt - 1);
    }
    else if (raidLevel == 5) {
      availableSize = eachDriveSize * (driveCount - spareCnt - 1);
    }
    else if (raidLevel == 6) {
      availableSize = eachDriveSize * (driveCount - spareCnt - 1);
    }
    else if (raidLevel == 7) {
      if ( (raidLvVar == 1) && (raidN == 2)) {
        availableSize = eachDriveSize * (driveCount - spareCnt - 2);
      }
    }

    return availableSize;
  }

  /**
   * transform megabyte to string with unit
   *
   * @param megabyte megabyte size
   * @return return a string, like "4 MB"
   */
  public static String getSizeUnitString(long megabyte) {
    return getSizeUnitString( (double) megabyte);
  }

  public static String[] getSizeUnitStringArray(double size) {
    String[] ret = new String[2];
    long megabyte = (long) size;
    int lv = 0;
    String[] unit = {
        "MB", "GB", "TB", "PB"};
    // The whole number and the double are divided together; when they are still equal, the size is
    // exact in that unit and is shown without decimals. e.g. 2048 gives "2 GB".
    while (size > 1024 && lv < 3) {
      megabyte >>= 10;
      size /= 1024;
      lv++;
    }

    if (size == megabyte) {
      ret[0] = String.valueOf(megabyte);
      ret[1] = String.valueOf(unit[lv]);
    }
    else {
      ret[0] = String.valueOf(roundDecimalAfter(2, size));
      ret[1] = String.valueOf(unit[lv]);
    }
    return ret;
  }

  /**
   * transform megabyte to comprehensive string like PB,TB,GB,MB
   *
   * @param size double
   * @return String
   */
  public static String getSizeUnitString(double size) {
    long megabyte = (long) size;
    int lv = 0;
    String[] unit = {
        " MB", " GB", " TB", " PB"};
    while (size > 1024 && lv < 3) {
      megabyte >>= 10;
      size /= 1024;
      lv++;
    }
    if (size == megabyte) {
      return megabyte + unit[lv];
    }
    else {
      return roundDecimalAfter(2, size) + unit[lv];
    }
  }

  /**
   * cut off the value after the given number of decimal places
   *
   * @param decimal decimal=2 turns 0.129 into 0.12
   * @param value input decimal value
   * @return the truncated value, without trailing zeros
   */
  public static String roundDecimalAfter(int decimal, double value) {
    // Truncates rather than rounds; e.g. 1.999 with 2 decimals gives "1.99".
    long base = (long) Math.pow(10, decimal);
    value = Math.floor(value * base) / base;
    String pattern = "#.";
    for (int i = 0; i < decimal; i++) {
      pattern += "#";
    }
    NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
    DecimalFormat df = (DecimalFormat) nf;
    df.applyPattern(pattern);
    return (df.format(value));
  }

  /**
   * transform size unit string to megabyte
   * @param unitString String
   * @return long megabyte size, or -1 if the string cannot be parsed
   */
  public static long getUnitStringSize(String unitString) {
    String[] unit = {
        " MB", " GB", " TB", " PB"};
    // Matched on the suffix with its leading space, so "2GB" returns -1; "1.5 GB" gives 1536.
    double[] unitMultiply = {
        1, 1024, 1024 * 1024, 1024 * 1024 * 1024};
    for (int i = 0; i < unit.length; i++) {
      if (unitString.endsWith(unit[i])) {
        String numPart = unitString.substring(0,
            unitString.indexOf(unit[i]));
        double num = -1;
        try {
          num = Double.parseDouble(numPart);
        }
        catch (Exception e) {
          return -1;
        }
        return Math.round(num * unitMultiply[i]);
      }

    }
    return -1;
  }

}
