/*
 * AES-based MCBaseEncryption. setKey expands a raw key into separate encryption and decryption
 * schedules and stores them per remote id or as defaults. encrypt pads data to 16-byte blocks,
 * prepends an 8-byte little-endian header holding the total size and the original length, and
 * encrypts each block independently through AESEncryptor. decrypt validates that header and
 * reverses the process. Both fall back to the default key when a remote has none.
 */
package org.quarolio.MsgConnect.MCEncryption;

import java.security.InvalidKeyException;
import java.util.Hashtable;

import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.MCBaseEncryption;
import org.quarolio.MsgConnect.MCBase.MCMessageDataHolder;

public class MCAESEncryption
	extends MCBaseEncryption{
//private
    private static final int DATA_BLOCK = 16;

    /**
     * Keyed by remote id; the values are the opaque expanded-key objects from AESEncryptor, and
     * both tables are always updated together.
     */
    private Hashtable enckeys;
    private Hashtable deckeys;
    private Object defaultEncKey;
    private Object defaultDecKey;
    
//methods
//MCBaseEncryption
    public int getID() {
	    return 1;
	}
/**
    *Remove all keys
    */
	public void clearKeys() {
	    // The default keys are not cleared here.
	    this.enckeys.clear();
	    this.deckeys.clear();
	}
	
	Object findEncKeyRecord(String remote) {
	    return this.enckeys.get(remote);
	}
	
	Object findDecKeyRecord(String remote) {
	    return this.deckeys.get(remote);
	}
	    
/**
    * Set AES encryption keys. 
    * If remote is an empty string, the keys will be used as default keys.
    * @param remote Unique identifier of the remote side
    * @param value Encryption key. 16 byte length for 128 bit AES, 24 byte length for 192 bit AES and 32 byte length for 256 bit AES.
    * @throws EMCError if key length is not 16, 24 or 32 bytes or the key cannot be expanded.
    */
	public void setKey(String remote, byte[] value) throws EMCError  {
	    Object enckey = null, deckey = null;
	    if (value == null || !(value.length == 16 || value.length == 24 || value.length == 32))
			throw new EMCError(14);
	    try {
		    enckey = AESEncryptor.expandKeyForEncryption(value);
	        deckey = AESEncryptor.expandKeyForDecryption(value);
	    } catch (InvalidKeyException e) {
	        throw new EMCError(14);
	    }
	    // A null or empty remote sets the default keys instead of a per-remote entry.
	    boolean emptyRemote = (null != remote) ? (remote.length()==0) : true;
	    if (!emptyRemote) {
		    enckeys.remove(remote);
		    enckeys.put(remote, enckey);
		    deckeys.remove(remote);
		    deckeys.put(remote, deckey);
	    } else {
	        defaultEncKey = enckey;
	        defaultDecKey = deckey;
	    }
	}
	
	public boolean encrypt(String remote, MCMessageDataHolder data) {
		
	    // Empty data is refused and left unchanged.
	    if (data.getDataSize() == 0) return false;
	    Object enckey = findEncKeyRecord(remote);
	    if (enckey == null) enckey = defaultEncKey; 
	    if (enckey == null) return false;
	  
	    byte inData[] = data.getData();
	    // Rounds up to whole blocks and adds the header. For 20 bytes: 20 & ~15 = 16, the
	    // remainder is 4 so the size becomes 32, then 40 with the header.
	    int outDataSize = (inData.length & (~(DATA_BLOCK - 1)));
	    if ((inData.length & (DATA_BLOCK - 1)) != 0)
	        outDataSize += DATA_BLOCK;
	    outDataSize += 8; // header: total size and original data length
	    
	    byte[] outData = new byte[outDataSize];
	    byte[] inBuf = new byte[DATA_BLOCK];
	    
	    // Bytes 0-3 hold the total size and bytes 4-7 the original length, least significant byte
	    // first.
	    for (int i = 0; i < 4; i++)
	        outData[i] = (byte)(outDataSize >>> (i * 8));
	
	    for (int i = 0; i < 4; i++)
		    outData[i + 4] = (byte)(inData.length >>> (i * 8));
	
	    // The index of the last block; for a total of 40 it is 40/16 - 1 = 1, giving blocks 0 and
	    // 1.
	    int framesCount = outDataSize / DATA_BLOCK - 1;
	
	    byte[] outBuf = new byte[DATA_BLOCK];
	
	    for (int i = 0; i <= framesCount; i++) {
	        if (i == framesCount) {
	            // Only the real tail bytes are copied. The rest of the reused inBuf keeps the
	            // previous block's bytes (zeros for a single block), and decrypt drops them using
	            // the stored length.
	            int lastData = inData.length & (DATA_BLOCK - 1);
	            if (lastData == 0)
	                lastData = DATA_BLOCK;
	            for (int j = 0; j < lastData; j++)
					inBuf[j] = inData[i * DATA_BLOCK + j]; 
	        } else {
	            for (int j = 0; j < DATA_BLOCK; j++) {
		                inBuf[j] = inData[i * DATA_BLOCK + j];
	            }
	        }
	
	        AESEncryptor.Encrypt(inBuf, enckey, outBuf);
		
	        for (int j = 0; j < DATA_BLOCK; j++) {
	            outData[8 + i * DATA_BLOCK + j] = outBuf[j];
	        }
	    }
	    
	    data.setData(outData);
	
	    return true;
	}
	
	public boolean decrypt(String remote, MCMessageDataHolder data) {
		
	    // Ciphertext must be 8 header bytes plus whole blocks, for example 40 % 16 = 8.
	    if ((data.getDataSize() % DATA_BLOCK) != 8) return false;
	
	    Object deckey = findDecKeyRecord(remote);
	    if (deckey == null) deckey = defaultDecKey;
	    if (deckey == null) return false;
	
	    byte inData[] = data.getData();
	    int inDataSize = 0;
	    for (int i = 0; i < 4; i++) {
	        int t = ((int)inData[i]) & 0xFF;
	        inDataSize |= t << (i * 8);
	    }
	
	    if (inDataSize != inData.length)
	        return false;
	
	    int outDataSize = 0;
	    for (int i = 0; i < 4; i++) {
	        int t = ((int)inData[i + 4]) & 0xFF;
	        outDataSize |= t << (i * 8);
	    }
	    // The original length must fall inside the last block. For a 40-byte input the body is 32
	    // bytes, so only 17 to 32 is accepted.
	    if (outDataSize < 0 || outDataSize > inDataSize - 8 || outDataSize <= inDataSize - 8 - DATA_BLOCK)
	        return false;
	    byte[] outData = new byte[outDataSize];
	
	    // Integer division drops the 8 header bytes: 40/16 - 1 = 1.
	    int framesCount = inDataSize / DATA_BLOCK - 1;
	
	    byte[] outBuf = new byte[DATA_BLOCK];
	    byte[] inBuf = new byte[DATA_BLOCK];
	
	    for (int i = 0; i <= framesCount; i++) {
	        for (int j = 0; j < DATA_BLOCK; j++)
	            inBuf[j] = inData[ 8 + i * DATA_BLOCK + j];
	
	        AESEncryptor.Decrypt(inBuf, deckey, outBuf);
	
	        if (i == framesCount) {
	            // The last block is cut to the stored length, dropping the padding.
	            int lastData = outDataSize & (DATA_BLOCK - 1);
	            if (lastData == 0)
	                lastData = DATA_BLOCK;
	            for (int j = 0; j < lastData; j++)
	                outData[i * DATA_BLOCK + j] = outBuf[j];
	        } else {
	            for (int j = 0; j < DATA_BLOCK; j++)
	                outData[i * DATA_BLOCK + j] = outBuf[j];
	        }
	    }
	
	    data.setData(outData);
	    
	    return true;
	}
	/**
	 * With no keys set, encrypt and decrypt return false until setKey is called.
	 */
	public MCAESEncryption() {
	    this.defaultEncKey = null;
	    this.defaultDecKey = null;
	    this.enckeys = new Hashtable();
	    this.deckeys = new Hashtable();
	}
}
