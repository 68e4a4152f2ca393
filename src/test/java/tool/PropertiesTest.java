/*
 * Loads short property texts from byte streams and checks lookups: UnicodeProperties decodes a
 * UTF-16 stream by the charset it is given, and CaseInsensitiveProperties finds keys whatever
 * their case.
 */
package tool;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PropertiesTest {

  @Test
  public void unicodePropertiesLoadsUtf16() throws Exception {
    UnicodeProperties p = new UnicodeProperties();
    p.load(new ByteArrayInputStream("maximumBATMap=64\nsupport_X=03.04+\n".getBytes("UTF-16")), "UTF-16");
    assertEquals("64", p.get("maximumBATMap"));
    assertEquals("03.04+", p.getProperty("support_X", "not-defined"));
    String def = "not-defined";
    // assertSame checks that the very default object comes back, not just an equal string.
    assertSame(def, p.getProperty("absent", def)); // Device compares the default with ==
  }

  @Test
  public void caseInsensitiveLookup() throws Exception {
    CaseInsensitiveProperties p = new CaseInsensitiveProperties();
    p.load(new ByteArrayInputStream("0x7A=2x4:0,1\n".getBytes("ISO-8859-1")));
    // The key is stored as "0x7A" and is still found by "0x7a".
    assertEquals("2x4:0,1", p.getProperty("0x7a", "not-defined"));
  }
}
