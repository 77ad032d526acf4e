package org.quarolio.MsgConnect.MCEncryption;

import java.security.InvalidKeyException;
import java.util.Hashtable;

import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.MCBaseEncryption;
import org.quarolio.MsgConnect.MCBase.MCMessageDataHolder;

public class MCAESEncryption extends MCBaseEncryption {
  private static final int DATA_BLOCK = 16;
  private Hashtable enckeys;
  private Hashtable deckeys;
  private Object defaultEncKey;
  private Object defaultDecKey;
  
  
  /**
  * Get encryption system ID for internal use
  * @return EncryptionID
  */
  public int getID()
  {
    return 1;
  }
  
  public MCAESEncryption() {
    enckeys = new Hashtable();
    deckeys = new Hashtable();
    defaultEncKey = null;
    defaultDecKey = null;
  }
  
  /**
  * Removes all keys
  */
  public void clearKeys()
  {
    enckeys.clear();
    deckeys.clear();
  }
  
  /**
  * For internal use
  * @param remote Remote id
  * @return Record
  */
  Object findEncKeyRecord(String remote) {
    return enckeys.get(remote);
  }
  
  /**
  * For internal use
  * @param remote Remote id
  * @return Record
  */
  Object findDecKeyRecord(String remote) {
    return deckeys.get(remote);
  }
  
  /**
  * Sets secret key for encrypted communication with remote id
  * @param remote Remote id
  * @param value Key value
  * @throws EMCError Something goes wrong
  */
  public void setKey(String remote, byte[] value) throws EMCError{
	Object enckey = null;
    Object deckey = null;
    boolean emptyRemote;
    
    if (value == null)
      throw new EMCError(14);
    
    if (value.length != 16 && value.length != 24 && value.length != 32)
      throw new EMCError(14);
    
    try {
      enckey = AESEncryptor.expandKeyForEncryption(value);
      deckey = AESEncryptor.expandKeyForDecryption(value);
    }
    catch (InvalidKeyException e) {
      throw new EMCError(14);
    }
    // delete old keys
    
    if (null!= remote)
      emptyRemote = remote.length() == 0;
    else
      emptyRemote = true;
    
    if (false == emptyRemote) // add to hash table
    {
      enckeys.remove(remote);
      enckeys.put(remote, enckey);
      
      deckeys.remove(remote);
      deckeys.put(remote, deckey);
    }
    else // default key
    {
      defaultEncKey = enckey;
      defaultDecKey = deckey;
    }
  }
  
  /**
  * Encrypts outgoing data
  * @param remote Remote id
  * @param data Data to encrypt
  * @return True if data was encrypted, false otherwise
  */
  public boolean encrypt(String remote, MCMessageDataHolder data)
  {
    Object enckey;
    byte[] inData, outData;
    byte[] inBuf, outBuf;
    int outDataSize;
    int i, j;
    int framesCount;
    
    if (data.getDataSize() == 0)
      return false;
    
    enckey = findEncKeyRecord(remote);
    if (enckey == null)
      enckey = defaultEncKey;
    
    if (enckey == null)
      return false; // there are no precomputed keys for this remote
    
    inData = data.getData();
    
    // prepare output data array
    outDataSize = inData.length & ~(DATA_BLOCK - 1); // (DATA_BLOCK - 1) == 0x0F
    if ((inData.length & (DATA_BLOCK - 1)) != 0)
      outDataSize += DATA_BLOCK; // the last block
    outDataSize += 8; // DataSize + EncryptedDataSize
    
    outData = new byte[outDataSize];
    inBuf = new byte[DATA_BLOCK];
    
    // write sizes
    for (i = 0; i < 4; i++)
      outData[i] = (byte)(outDataSize >>> (i * 8));
    for (i = 0; i < 4; i++)
      outData[i + 4] = (byte)(inData.length >>> (i * 8));
    
    
    framesCount = (outDataSize/DATA_BLOCK) - 1;
    
    outBuf = new byte[DATA_BLOCK];
    
    for (i = 0; i <= framesCount; i++)
    {
      if (i == framesCount)
      {
        int lastData = inData.length & (DATA_BLOCK-1);
        if (lastData == 0)
          lastData = DATA_BLOCK;
        
        for (j = 0; j < lastData; j++) {
          inBuf[j] = inData[i*DATA_BLOCK + j];
        }
      }
      else {
        for (j = 0; j < DATA_BLOCK; j++) {
          inBuf[j] = inData[i*DATA_BLOCK + j];
        }
      }
      
      AESEncryptor.Encrypt(inBuf, enckey, outBuf);
      
      for (j = 0; j < DATA_BLOCK; j++) {
        outData[8 + i*DATA_BLOCK + j] = outBuf[j];
      }
    }
    
    data.setData(outData);
    return true;
  }
  
  /**
  * Decrypts incoming data
  * @param remote Remote id
  * @param data Data to decrypt
  * @return True if data was decrypted, false otherwise
  */
  public boolean decrypt(String remote, MCMessageDataHolder data)
  {
    Object deckey;
    byte[] inData, outData;
    byte[] inBuf, outBuf;
    int inDataSize, outDataSize;
    int i, j;
    int framesCount;
    
    if ((data.getDataSize() % DATA_BLOCK) != 8)
      return false;
    
    deckey = findDecKeyRecord(remote);
    if (deckey == null)
      deckey = defaultDecKey;
    
    if (deckey == null)
      return false; // there are no precomputed keys for this remote
    
    inData = data.getData();
    
    inDataSize = 0;
    for (i = 0; i < 4; i++)
    {
      int t = inData[i] & 0xFF;
      inDataSize |= (t << (i * 8));
    }
    
    if (inDataSize != inData.length)
      return false; // the data is corrupted
    
    outDataSize = 0;
    for (i = 0; i < 4; i++)
    {
      int t = inData[i + 4] & 0xFF;
      outDataSize |= (t << (i * 8));
    }
    
    outData = new byte[outDataSize];
    
    framesCount = (inDataSize/DATA_BLOCK) - 1;
    
    outBuf = new byte[DATA_BLOCK];
    inBuf = new byte[DATA_BLOCK];
    
    for (i = 0; i <= framesCount; i++)
    {
      int j1;
      
      for (j1 = 0; j1 < DATA_BLOCK; j1++)
        inBuf[j1] = inData[8 + i*DATA_BLOCK + j1];
      
      AESEncryptor.Decrypt(inBuf, deckey, outBuf);
      
      if (i == framesCount)
      {
        int lastData = outDataSize & (DATA_BLOCK-1);
        if (lastData == 0)
          lastData = DATA_BLOCK;
        
        for (j1 = 0; j1 < lastData; j1++)
          outData[i*DATA_BLOCK + j1] = outBuf[j1];
      }
      else {
        for (j = 0; j < DATA_BLOCK; j++) {
          outData[i*DATA_BLOCK + j] = outBuf[j];
        }
      }
    }
    
    data.setData(outData);
    return true;
  }
  
} // class MCAESEncryption
