package org.quarolio.MsgConnect;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MCDataOutputStream extends FilterOutputStream {
  /**
     * Creates new MCDataOutputStream
     * @param out
     */
  public MCDataOutputStream(OutputStream out) {
    super(out);
  }

  /**
   * Writes integer into stream 
   * @param i Integer
   * @throws IOException
   */
  final public void writeInt(int i) throws IOException {
    // Low byte first, matching MCDataInputStream.readInt: 513 is written as 01 02 00 00.
    for (int index = 0; index < 4; index++) {
      write(0xff & (i >>> (index * 8)));
    }
  }
  
  /**
   * Writes long integer into stream 
   * @param i long
   * @throws IOException
   */
  final public void writeLong(long i) throws IOException {
    for (int index = 0; index < 8; index++) {
      // Same little-endian order over eight bytes. The mask keeps one byte before the cast to int.
      write((int) (0xff & (i >>> (index * 8))));
    }
  }
  
  /**
   * writeDouble - write floating point double into stream
   *
   */
  final public void writeDouble(double d) throws IOException {
    // Writes the raw IEEE 754 bits, so NaN and infinities round-trip through readDouble.
    writeLong(Double.doubleToLongBits(d));
  }
}
