/*
 * Holds the fixed-size header that comes before a message. It has five int fields: a signature,
 * the data size, and the ids of the compression, encryption and seal applied. writeToStream and
 * readFromStream use the same field order, so a header written on one side reads back field for
 * field on the other.
 */
package org.quarolio.MsgConnect.MCSocket;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;

import org.quarolio.MsgConnect.MCStream;

public class MCInetHeader implements Serializable
{
  /**
   * Equals the five int fields at four bytes each.
   */
  public static final int HEADER_SIZE = 20;
  public static final int HEADER_SIGNATURE = 1346652485;
  /**
   * Defaults to HEADER_SIGNATURE, and only readFromStream can replace it. The value read is stored
   * without being compared against that constant.
   */
  private int dwSignature = HEADER_SIGNATURE;
  private int dwDataSize = 0;
  private int dwCompressID = 0;
  private int dwEncryptID = 0;
  private int dwSealID = 0;

  public void writeToStream(MCStream stream)
    throws IOException
  {
    stream.write(getSignature());
    stream.write(getDataSize());
    stream.write(getCompressID());
    stream.write(getEncryptID());
    stream.write(getSealID());
  }

  public void readFromStream(MCStream stream)
    throws IOException, EOFException
  {
    setSignature(stream.readInt());
    setDataSize(stream.readInt());
    setCompressID(stream.readInt());
    setEncryptID(stream.readInt());
    setSealID(stream.readInt());
  }

  private void setSignature(int signature)
  {
    this.dwSignature = signature;
  }

  public int getSignature()
  {
    return this.dwSignature;
  }

  public void setDataSize(int dataSize)
  {
    this.dwDataSize = dataSize;
  }

  public int getDataSize()
  {
    return this.dwDataSize;
  }

  public void setCompressID(int compressID)
  {
    this.dwCompressID = compressID;
  }

  public int getCompressID()
  {
    return this.dwCompressID;
  }

  public void setEncryptID(int encryptID)
  {
    this.dwEncryptID = encryptID;
  }

  public int getEncryptID()
  {
    return this.dwEncryptID;
  }

  public void setSealID(int sealID)
  {
    this.dwSealID = sealID;
  }

  public int getSealID()
  {
    return this.dwSealID;
  }
}
