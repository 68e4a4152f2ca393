/*
 * Serves property lookups that ignore key case: load stores each key lower-cased in the English
 * locale, and getProperty lower-cases the requested key the same way before looking it up.
 */
package tool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * <p>Title: CaseInsensitiveProperties</p>
 * <p>Description: properties whose keys are looked up ignoring case</p>
 */

public class CaseInsensitiveProperties {

  Properties props = new Properties();

  public void load(InputStream in) throws IOException {
    Properties p = new Properties();
    p.load(in);
    for (Iterator i = p.stringPropertyNames().iterator(); i.hasNext(); ) {
      String key = (String) i.next();
      // Keys that differ only in case collapse into one entry, and the value kept depends on
      // iteration order.
      props.setProperty(key.toLowerCase(Locale.ENGLISH), p.getProperty(key));
    }
  }

  public String getProperty(String key, String defaultValue) {
    return props.getProperty(key.toLowerCase(Locale.ENGLISH), defaultValue);
  }

}
