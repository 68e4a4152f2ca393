/*
 * Writes shorts, ints and longs least significant byte first by splitting each value in halves:
 * writeLong writes two ints, writeInt writes two shorts, and writeShort writes two bytes, low
 * before high.
 */
package tool;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>Title: LittleEndianDataOutputStream</p>
 * <p>Description: writes numbers least significant byte first</p>
 */

public class LittleEndianDataOutputStream extends FilterOutputStream {

  public LittleEndianDataOutputStream(OutputStream out) {
    super(out);
  }

  public void writeByte(int v) throws IOException {
    out.write(v);
  }

  public void writeShort(int v) throws IOException {
    // OutputStream.write keeps only the low 8 bits, so 0x1234 is written as 0x34 then 0x12.
    out.write(v);
    out.write(v >> 8);
  }

  public void writeInt(int v) throws IOException {
    writeShort(v);
    writeShort(v >> 16);
  }

  public void writeLong(long v) throws IOException {
    writeInt( (int) v);
    writeInt( (int) (v >> 32));
  }

}
