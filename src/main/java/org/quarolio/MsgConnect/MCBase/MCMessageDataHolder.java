package org.quarolio.MsgConnect.MCBase;

import java.io.Serializable;

/**
 * keeps data information in the encrypted/compressed/signed form
 */
public class MCMessageDataHolder implements Serializable, Cloneable {

    protected byte[] data = null; // encrypted data
    
    protected int encryptID = 0;  // used encryption algorithm
    protected int compressID = 0; // used compression algorithm 
    protected int sealID = 0; // used signature algorithm

    /**
     * data is never null: the constructor and setData reject null, so getDataSize and clone need
     * no check. The array itself is stored, not a copy.
     */
    public MCMessageDataHolder(byte[] data) {

        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
    }

    /**
     * returns current data from message
     * @return message data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * sets message data
     * @param data message data
     */
    public void setData(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
    }

    /**
     * returns data length of this message
     * @return data length
     */
    public int getDataSize() {
        return data.length;
    }

    /**
     * returns used encryption algorithm
     * @return 0 - does't encrypt
     */
    public int getEncryptID() {
        return encryptID;
    }
    
    public void setEncryptID(int id) {
    	encryptID = id;
    }
    
    /**
     * returns used compression algorithm
     * @return 0 - does't compress
     */
    public int getCompressID() {
        return compressID;
    }
    
    public void setCompressID(int id) {
    	compressID = id;
    }
    
    /**
     * returns used message signature algorithm
     * @return 0 - does't seal (signature)
     */
    public int getSealID() {
        return sealID;
    }
    
    public void setSealID(int id) {
    	sealID = id;
    }
    
    /**
     * Copies the data array, so changes to one holder's bytes do not reach the other.
     */
    public Object clone() {
        MCMessageDataHolder ret;

        try {
            ret = (MCMessageDataHolder) super.clone();
            ret.data = data.clone();
            return ret;
        } catch (Exception e) {
            return null;
        }
    }
}
