/*
 * Growable in-memory byte stream: write and read both start at one shared position and advance it.
 * Written data must be rewound with setPosition before it can be read back.
 */
package org.quarolio.MsgConnect;

public class MCMemStream extends MCStream {

  byte[] m_Stream = null;
  //Start position
  int m_Position = 0;
  
  public MCMemStream() {
    
  }
  
  /**
   * Builds a new array of m_Position plus nLength bytes, so any bytes past the position are
   * dropped; e.g. 10 bytes at position 4 plus a 3-byte write leaves 7 bytes.
   */
  public void write(byte[] b, int nOffset, int nLength) {
    byte[] tmpData = null;
    if (null != m_Stream) {
      tmpData = new byte[m_Position + nLength];
      System.arraycopy(m_Stream, 0, tmpData, 0, m_Position);
      System.arraycopy(b, nOffset, tmpData, m_Position, nLength);
      m_Stream = null;
      m_Stream = tmpData;
      tmpData = null;
    }
    else {
      m_Stream = new byte[nLength];
      System.arraycopy(b, nOffset, m_Stream, 0, nLength);
    }
    m_Position += nLength;
  }

  public int read(byte[] b, int nOffset, int nLength) {
    // Returns fewer than nLength near the end, and 0 at the end or on an empty stream.
    if (null == m_Stream) return 0;
    int bytesLeft = m_Stream.length - m_Position;
    int bytesToRead = (bytesLeft > nLength)?nLength: bytesLeft;
    System.arraycopy(m_Stream, m_Position, b, nOffset, bytesToRead);
    m_Position += bytesToRead;
    return bytesToRead;
  }

  public void setPosition(int nPosition) {
    m_Position = nPosition;
  }

  public int getPosition() {
    return m_Position;
  }

  public int getLength() {
    return (null == m_Stream) ? 0 : m_Stream.length;
  }

  public void close() {
    m_Position = 0;
    m_Stream = null;
  }
  
  /**
   * Returns the internal array itself, or null before any write.
   */
  public byte[] toByteArray() {
    return m_Stream;
  }

}
