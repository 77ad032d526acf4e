/*
 * Abstract byte stream that builds typed reads and writes on two abstract block methods. Numbers
 * are stored low byte first. The write methods split a value into bytes and pass one block to
 * write(byte[], int, int). The read methods fetch a fixed count through read and treat a short
 * count as end of stream. Position, length and close are left to subclasses such as the memory and
 * file streams.
 */
package org.quarolio.MsgConnect;

import java.io.EOFException;
import java.io.IOException;

public abstract class MCStream {

  
  public abstract void write(byte[] b, int nOffset, int nLength) throws IOException;

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }
  
  /**
   * Example: 0x12345678 is written as the bytes 78 56 34 12.
   */
  public void write(int i) throws IOException {
    byte[] numberInBytes = new byte[4];
    numberInBytes[0] = (byte) (0xff & i);
    numberInBytes[1] = (byte) (0xff & (i >>> 8));
    numberInBytes[2] = (byte) (0xff & (i >>> 16));
    numberInBytes[3] = (byte) (0xff & (i >>> 24));
    write(numberInBytes, 0, 4);
  }
  
  /**
   * One byte.
   */
  public void write(byte b) throws IOException {
    write(new byte[] {b}, 0, 1);
  }

  /**
   * Two bytes, low byte first, like write(int).
   */
  public void write(short s) throws IOException {
    write(new byte[] {(byte) (0xff & s), (byte) (0xff & (s >>> 8))}, 0, 2);
  }

  /**
   * writeLong - writes long (8-bytes) to stream .
   *
   */
  public void writeLong(long i) throws IOException {
    // Low byte first, as in write(int); e.g. 1L becomes 01 followed by seven zero bytes.
    byte[] numberInBytes = new byte[8];
    for (int index = 0; index < 8; index++) {
      numberInBytes[index] = (byte) (0xff & (i >>> (index * 8)));
    }
    write(numberInBytes, 0, 8);
  }
  
  /**
   * writeDouble - write double to the stream
   *
   */
  public void writeDouble(double d) throws IOException {
    writeLong(Double.doubleToLongBits(d));
  }
  
  public abstract int read(byte[] b, int nOffset, int nLength) throws IOException;

  public int readInt() throws IOException, EOFException {
    byte[] numberInBytes = new byte[4];
    // read may return fewer bytes than asked near the end, so anything short of 4 throws instead
    // of giving a partial value.
    if (read(numberInBytes, 0, 4) < 4)
      throw new EOFException();
    // Masking with 0xff stops sign extension; the bytes 78 56 34 12 give 0x12345678.
    return 
        (numberInBytes[0] & 0xff) |
        ((numberInBytes[1] & 0xff) << 8) |
        ((numberInBytes[2] & 0xff) << 16) |
        ((numberInBytes[3] & 0xff) << 24);
  }
  
  public byte readByte() throws IOException, EOFException {
    byte[] b = readBytes(1);
    return b[0];
  }

  /**
   * Two bytes, low byte first, like readInt.
   */
  public short readShort() throws IOException, EOFException {
    byte[] b = readBytes(2);
    return (short) ((b[0] & 0xff) | ((b[1] & 0xff) << 8));
  }

  /**
   * Reads exactly n bytes; a short read throws.
   */
  public byte[] readBytes(int n) throws IOException, EOFException {
    byte[] b = new byte[n];
    if (read(b, 0, n) < n)
      throw new EOFException();
    return b;
  }

  /**
   * Maps a value from 0 to 15 to its uppercase hex digit; any other value gives '0'.
   */
  protected char quad2hex(byte quad) {
    char c;
    switch(quad) {
    case 10:
      c  =  'A';
      break;
    
    case 11:
      c  =  'B';
      break;
      
    case 12:
      c  =  'C';
      break;
    
    case 13:
      c  =  'D';
      break;
    
    case 14:
      c  =  'E';
      break;
    
    case 15:
      c  =  'F';
      break;
    
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
        c  =   (char) ('0' + quad);
        break;
    
    default:
      c   =  '0';
      
    }
    return c;

  }
  
  /**
   * Appends the low digit before the high one, so a reversed buffer reads high digit first; e.g.
   * 0x1F appends "F1".
   */
  protected void byte2hex(byte b, StringBuffer sb) {
    char hi, lo;
    lo = quad2hex((byte) (0xf & b));
    hi = quad2hex((byte) (0xf & (b >>> 4)));
    sb.append(lo);
    sb.append(hi);
  }
  
  public long readLong() throws IOException, EOFException {
    byte[] numberInBytes = new byte[8];
    int bytesRead = read(numberInBytes, 0, 8);
    if (bytesRead < 8)
      throw new EOFException();
    // Each byte adds its digits in reverse, and reversing the whole buffer puts the last byte
    // first; e.g. 01 followed by seven zeros gives "1000000000000000", reversed to
    // "0000000000000001", which parses as 1.
    StringBuffer strHex = new StringBuffer();
    for (int index = 0; index < 8; index++) {
      byte2hex(numberInBytes[index], strHex);
    }
    // unsigned parse, so values with the top bit set do not overflow
    return Long.parseUnsignedLong(strHex.reverse().toString(), 16);
  }
  
  /**
   * readDouble - read double value from stream
   * @throws IOException
   * @throws EOFException
   * @return
   */
  public double readDouble() throws IOException, EOFException {
    return Double.longBitsToDouble(readLong());
  }
  
  public abstract void setPosition(int nPosition) throws IOException;

  public abstract int getPosition() throws IOException;
  
  public abstract int getLength() throws IOException;
  
  public abstract void close();
}
