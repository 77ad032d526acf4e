package org.quarolio.MsgConnect.MCSealing;

import org.quarolio.MsgConnect.MCBase.MCBaseSealing;
import org.quarolio.MsgConnect.MCBase.MCMessageDataHolder;

/**
 * CRC32 (32-bit Cyclic Redundancy Check) sealing.
 */
public class MCCRC32Sealing extends MCBaseSealing {

  private static int CRC32_POLYNOM = 0;
  private static int CRC32_POLYNOM_INIT = 0xEDB88320;
  public static int CRC32_POLYNOMIAL = CRC32_POLYNOM; // set up at constructor
  private static boolean CRCTableBuilt = false;
  private static int ccitt32Table[] = new int[256];

  public MCCRC32Sealing() {
    CRCTableBuilt = false;
    CRC32_POLYNOMIAL = CRC32_POLYNOM;
    CRC32_POLYNOMIAL = CRC32_POLYNOM_INIT;
  }

  /**
   * Builds table for CRC32 calculating.
   */
  private static void buildCRCTable() {

    int value = 0;

    for (int i = 0; i < 256; i++) {
      value = i;
      for (int j = 8; j > 0; j--) {
        if ( (value & 1) != 0)
          value = (value >>> 1) ^ CRC32_POLYNOMIAL;
        else
          value >>>= 1;
      }
      ccitt32Table[i] = value;
    }

    // table has been built
    CRCTableBuilt = true;
  }

  /**
   * Updates 32-bit CRC checksum by one byte.
   *
   * @param crc current CRC's value.
   * @param b   byte supposed for calculating.
   *
   * @return    new CRC's value.
   */
  private static int crc32(int crc, byte b) {
    int intByte = b & 0x000000FF;
    return ( (crc >>> 8) & 0x00FFFFFF) ^ ccitt32Table[ (crc ^ intByte) & 0xFF];
  }

  /**
   * Updates 32-bit CRC checksum by piece of bytes in buffer.
   *
   * @param crc     current CRC's value.
   * @param buffer  byte buffer supposed for calculating.
   * @param offset  byte buffer offset.
   * @param length  byte buffer size.
   *
   * @return        new CRC's value.
   */
  public static int crcBuffer(int crc, byte[] buffer, int offset, int length) {
    // check if CRC table is built
    if (false == CRCTableBuilt)
      buildCRCTable();

    for (int i = 0; i < length; i++)
      crc = crc32(crc, buffer[i + offset]);
    return crc;
  }

  /**
   * @see org.quarolio.MsgConnect.MCBase.MCBaseSealing#getID()
   */
  public int getID() {
    return 3;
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
    int crc = crcBuffer(1, inData, 0, inData.length);

    for (int i = 0; i < 4; i++)
      outData[i] = (byte)(crc >>> (i * 8));
    for (int i = 0; i < data.getDataSize(); i++)
      outData[i + 4] = inData[i];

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
    // calculate crc for data
    int crc = crcBuffer(1, inData, 4, inData.length - 4);
    // read CRC given
    int t, firstInt = 0;
    for (int i = 0; i < 4; i++) {
      t = inData[i] & 0xff;
      firstInt |= (t << (i * 8));
    }
    if (firstInt != crc)
      return false;
    // чек-сумма совпала, убираем ее
    byte[] outData = new byte[inData.length - 4];
    for (int i = 0; i < inData.length - 4; i++)
      outData[i] = inData[i + 4];
    data.setData(outData);
    return true;
  }

};
