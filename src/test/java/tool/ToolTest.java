/*
 * Checks Tool's byte helpers: little-endian reads and writes of 2, 4 and 8 bytes, reversing a
 * whole array and a subrange, and conversion between MB counts and GB size strings.
 */
package tool;

import static org.junit.Assert.*;

import org.junit.Test;

public class ToolTest {

  @Test
  public void littleEndianGetAndSet() {
    byte[] b = new byte[8];
    Tool.setValue(b, 0xF1E2D3C4, 0, 4);
    assertArrayEquals(new byte[] {(byte) 0xC4, (byte) 0xD3, (byte) 0xE2, (byte) 0xF1, 0, 0, 0, 0}, b);
    assertEquals(0xF1E2D3C4, Tool.getInt(b, 0, 4));
    assertEquals(0xF1E2D3C4L, Tool.getLong(b, 0, 4)); // high byte not sign-extended
    // Reads D3 at offset 1 then E2 at offset 2, low byte first, giving 0xE2D3.
    assertEquals(0xE2D3, Tool.getShort(b, 1));
    assertEquals(0, Tool.getInt(b, 6, 4)); // runs past the end
    Tool.setValue(b, 0x8877665544332211L, 0, 8);
    assertEquals(0x8877665544332211L, Tool.getLong(b, 0, 8));
  }

  @Test
  public void reverse() {
    byte[] src = {1, 2, 3};
    assertArrayEquals(new byte[] {3, 2, 1}, Tool.reverse(src));
    assertArrayEquals(new byte[] {1, 2, 3}, src);
    // Reverses the 4 bytes from index 1, so 1,2,3,4 become 4,3,2,1, and leaves 0 and 5 in place.
    assertArrayEquals(new byte[] {0, 4, 3, 2, 1, 5}, Tool.offsetbytereverse(new byte[] {0, 1, 2, 3, 4, 5}, 1, 4));
  }

  @Test
  public void sizeFormatting() {
    assertEquals("2 GB", Tool.getSizeUnitString(2048L));
    assertEquals("1.99 GB", Tool.getSizeUnitString(2047L)); // truncated, not rounded
    // 1.5 × 1024 gives 1536 MB; without a space before the unit the parse gives -1.
    assertEquals(1536, Tool.getUnitStringSize("1.5 GB"));
    assertEquals(-1, Tool.getUnitStringSize("2GB"));
  }
}
