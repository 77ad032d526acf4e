package org.quarolio.MsgConnect;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MCDataInputStream extends FilterInputStream {
  /**
   * Creates new MCDataInputStream
   * @param in
   */
  public MCDataInputStream(InputStream in) {
    super(in);
  }

  /**
   * ReadInt - read integer from stream
   * @throws IOException
   * @throws EOFException
   * @return
   */
  final public int readInt() throws IOException, EOFException {
    // Little-endian: byte i fills bits 8*i to 8*i+7, so bytes 01 02 00 00 give 513. read() yields
    // 0..255 or -1, so no sign bits leak in.
    int result = 0, b;
    for (int i = 0; i < 4; i++) {
      // A short stream throws EOFException, and the bytes already consumed are not pushed back.
      if (-1 != (b = read()))
        result |= b << (i * 8);
      else
        throw new EOFException();
    }
    return result;
  }
  
  /**
   * readLong - read long from stream
   * @throws IOException
   * @throws EOFException
   * @return
   */
  final public long readLong() throws IOException, EOFException {
    // b is a long, so b << 56 is computed in 64 bits. With an int the shift count would wrap at
    // 32.
    long result = 0, b;
    for (int i = 0; i < 8; i++) {
      if (-1 != (b = read()))
        result |= b << (i * 8);
      else
        throw new EOFException();
    }
    return result;
  }
  
  /**
   * readDouble - read double from stream
   * @throws IOException
   * @throws EOFException
   * @return
   */
  final public double readDouble() throws IOException, EOFException {
    // Expects the IEEE 754 bit pattern low byte first, as MCDataOutputStream.writeDouble writes
    // it.
    return Double.longBitsToDouble(readLong());
  }

}
