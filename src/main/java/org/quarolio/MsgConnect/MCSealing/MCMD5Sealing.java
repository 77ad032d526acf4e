/*
 * Seals a message by putting the 16-byte MD5 digest of its bytes in front. Unsealing recomputes
 * the digest over everything after the first 16 bytes and compares it with the stored one. Both
 * methods replace the holder's data only on success; otherwise they return false and leave it
 * untouched. For a 10-byte message, seal produces 26 bytes: the digest at 0..15 and the payload at
 * 16..25.
 */
package org.quarolio.MsgConnect.MCSealing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.quarolio.MsgConnect.MCBase.MCBaseSealing;
import org.quarolio.MsgConnect.MCBase.MCMessageDataHolder;

/**
 * MD5 sealing — message checking using MD5 message digest.
 */
public class MCMD5Sealing extends MCBaseSealing {
  /** Sealing signature size */
  private static final int MD5_SIZE = 16;

  /**
   * @see org.quarolio.MsgConnect.MCBase.MCBaseSealing#getID()
   */
  public int getID() {
    // Identifier of this sealing; the Adler and CRC32 sealings return 1 and 3.
    return 2;
  }

  /**
   * @see org.quarolio.MsgConnect.MCBase.MCBaseSealing#seal(java.lang.String, org.quarolio.MsgConnect.MCBase.MCMessageDataHolder)
   */
  protected boolean seal(String remote, MCMessageDataHolder data) {
    // if get empty message, we will not seal it
    if (data.getDataSize() == 0)
      return false;

    byte[] inData = data.getData();

    MessageDigest md = null;

    try {
      // A fresh MessageDigest is obtained on each call, so no digest state is shared between calls
      // or threads.
      md = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException ex) {
    }

    md.update(inData);
    byte[] result = md.digest();

    byte[] outData = new byte[data.getDataSize() + MD5_SIZE];

    for (int i = 0; i < MD5_SIZE; i++)
      outData[i] = result[i];
    for (int i = 0; i < data.getDataSize(); i++)
      outData[i + MD5_SIZE] = inData[i];

    data.setData(outData);
    return true;
  }

  /**
   * @see org.quarolio.MsgConnect.MCBase.MCBaseSealing#unseal(java.lang.String, org.quarolio.MsgConnect.MCBase.MCMessageDataHolder)
   */
  protected boolean unseal(String remote, MCMessageDataHolder data) {
    // At least one payload byte must follow the digest, which mirrors seal's refusal of empty
    // messages.
    if (data.getDataSize() < MD5_SIZE + 1)
      return false;

    byte[] inData = data.getData();

    byte[] md5in = new byte[MD5_SIZE];
    for (int i = 0; i < MD5_SIZE; i++)
      md5in[i] = inData[i];

    MessageDigest md = null;

    try {
      md = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException ex) {
    }

    // Only the payload after the stored digest is hashed, matching what seal hashed.
    md.update(inData, MD5_SIZE, inData.length - MD5_SIZE);
    byte[] md5res = md.digest();

    // check md5 for coincidence
    for (int i = 0; i < MD5_SIZE; i++)
      if (md5in[i] != md5res[i])
        return false;

    // md5 was ok, strip it off
    byte[] outData = new byte[inData.length - MD5_SIZE];
    for (int i = 0; i < inData.length - MD5_SIZE; i++)
      outData[i] = inData[i + MD5_SIZE];
    data.setData(outData);
    return true;
  }

};
