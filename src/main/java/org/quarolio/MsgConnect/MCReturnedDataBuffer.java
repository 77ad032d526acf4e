package org.quarolio.MsgConnect;

/**
 * Bytes given back to a socket, to be read again before anything new from the connection.
 * First in, first out.
 */
public class MCReturnedDataBuffer {

  private byte[] data = new byte[0];

  public synchronized int length() {
    return data.length;
  }

  public synchronized void returnData(byte[] b, int offset, int length) {
    byte[] newData = new byte[data.length + length];
    System.arraycopy(data, 0, newData, 0, data.length);
    System.arraycopy(b, offset, newData, data.length, length);
    data = newData;
  }

  public synchronized int getData(byte[] b, int offset, int length) {
    int count = Math.min(length, data.length);
    System.arraycopy(data, 0, b, offset, count);
    byte[] rest = new byte[data.length - count];
    System.arraycopy(data, count, rest, 0, rest.length);
    data = rest;
    return count;
  }
}
