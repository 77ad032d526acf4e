package org.quarolio.MsgConnect.MCSealing;

import org.quarolio.MsgConnect.MCBase.MCBaseSealing;
import org.quarolio.MsgConnect.MCBase.MCMessageDataHolder;

/**
 * Adler sealing (checksum algorithm).
 */
public class MCAdlerSealing extends MCBaseSealing {

  /**
   * @see org.quarolio.MsgConnect.MCBase.MCBaseSealing#getID()
   */
  public int getID() {
    return 1;
  }

  /**
   * @see org.quarolio.MsgConnect.MCBase.MCBaseSealing#seal(java.lang.String, org.quarolio.MsgConnect.MCBase.MCMessageDataHolder)
   */
  protected boolean seal(String remote, MCMessageDataHolder data) {
    // if get empty message, we will not seal it
    if (data.getDataSize() == 0)
      return false;
    byte[] inData = data.getData();
    byte[] outData = new byte[data.getDataSize() + 4];
    int adler = adlerBuffer(1, inData, 0, inData.length);

    for (int i = 0; i < 4; i++)
      outData[i] = (byte)(adler >>> (i * 8));
    for (int i = 0; i < data.getDataSize(); i++)
      outData[i+4] = inData[i];

    data.setData(outData);
    return true;
  }

  /**
   * @see org.quarolio.MsgConnect.MCBase.MCBaseSealing#unseal(java.lang.String, org.quarolio.MsgConnect.MCBase.MCMessageDataHolder)
   */
  protected boolean unseal(String remote, MCMessageDataHolder data) {
    if (data.getDataSize() < 5)
      return false;
    byte[] inData = data.getData();
    // calculate adler for data
    int adler = adlerBuffer(1, inData, 4, inData.length - 4);
    // read adler given
    int t, firstInt = 0;
    for (int i = 0; i < 4; i++) {
      t = inData[i] & 0xff;
      firstInt |= (t << (i * 8));
    }
    if (firstInt != adler)
      return false;
    // чек-сумма совпала, убираем ее
    byte[] outData = new byte[inData.length - 4];
    for (int i = 0; i < inData.length - 4; i++)
      outData[i] = inData[i + 4];
    data.setData(outData);
    return true;
  }

  //----------------------------------Adler things----------------------------------

  /** A simple ratio for Adler checksum. */
  private static final int ADLER_PRIME = 65521; //largest prime smaller than 65536

  /**
   * Updates 32-bit Adler checksum by one byte.
   *
   * @param adler current Adler's value.
   * @param b     byte supposed for calculating.
   *
   * @return      new Adler's value.
   */
  private int adler(int adler, byte b) {
    int intByte = b & 0x000000FF;
    int s1 = ((adler & 0x0000FFFF) + intByte) % ADLER_PRIME;
    int s2 = (((adler >>> 16) & 0x0000FFFF) + s1) % ADLER_PRIME;
    return (s2 << 16) + s1;
  }

  /**
   * Updates 32-bit Adler checksum by piece of bytes in buffer.
   *
   * @param adler   current Adler's value.
   * @param buffer  byte buffer supposed for calculating.
   * @param offset  byte buffer offset.
   * @param length  byte buffer size.
   *
   * @return        new Adler's value.
   */
  private int adlerBuffer(int adler, byte[] buffer, int offset, int length) {
    for (int i = 0; i < length; i++)
      adler = adler(adler, buffer[i + offset]);
    return adler;
  }

};
