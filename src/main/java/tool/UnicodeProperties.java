package tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * <p>Title: UnicodeProperties</p>
 * <p>Description: key=value properties read in a given encoding (e.g. UTF-16 files)</p>
 */

public class UnicodeProperties extends Properties {

  public void load(InputStream in, String encoding) throws IOException {
    // Decodes with the given charset instead of the ISO-8859-1 of load(InputStream). An unknown
    // name throws UnsupportedEncodingException.
    load(new InputStreamReader(in, encoding));
  }

}
