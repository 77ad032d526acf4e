/*
 * Holds one message: its ID, code, transaction command and ID, priority, result, two user
 * parameters, and an optional byte payload with its data type. writeToStream and readFromStream
 * carry the ID, code, result, parameters, data type and payload, but not the transaction fields or
 * priority. readFromStream reports failure by a return code rather than by throwing. Each new
 * message takes its ID from a static counter.
 */
package org.quarolio.MsgConnect.MCBase;

import java.io.IOException;
import java.io.Serializable;

import org.quarolio.MsgConnect.MCGlobals;
import org.quarolio.MsgConnect.MCStream;

/**
 * Represents a message that flow into MsgConnect network.
 *
 * @see MCQueue
 */
public class MCMessage implements Serializable, Cloneable {

    // transaction types

	public static final byte itcNormal = 0;        // message is in not transaction
	public static final byte itcTransactionPart = 1; // message from transaction
	public static final byte itcTransactionStart = 2; // message from transaction, start command
	public static final byte itcTransactionCommit = 3; // message from transaction, commit command
	public static final byte itcTransactionRollback = 4; // message from transaction, rollback command

    /**
     * setDataType accepts only these two values.
     */
    public static final byte bdtConst = 0;  // constant length
    public static final byte bdtVar = 1;   // variable lenth

    /**
     * Starts at 1, so the first ID handed out is 1; each getUniqueID call increments it.
     */
    private static int uniqueLong = 1;

    // --- field members ---
    /** 
     * unique ID of message
     */
    private long msgID;


    /**
     * message code
     * */
    private int msgCode;

    /** 
     * 0 - itcNormal = message is in not transaction
     * 1 - itcTransactionPart = message from transaction
     * 2 - itcTransactionStart = message from transaction, start command
     * 3 - itcTransactionCommit = message from transaction, commit command
     * 4 - itcTransactionRollback = message from transaction, rollback command
     */
    private byte transactCmd;

    private short transactID;

    private byte priority; // priority

    private int result;
    private int param1; // user defined

    private int param2; // user defined

    private byte[] data;
    private byte dataType;


    /**
     * A new message draws a fresh ID; every other number is zero, the type is bdtConst and data is
     * null.
     */
    public MCMessage() {
        msgID = getUniqueID();
        msgCode = 0;
        transactCmd = 0;
        transactID = 0;
        priority = 0;
        result = 0;
        param1 = 0;
        param2 = 0;
        dataType = bdtConst;
        data = null;
    }

    /**
     * A null payload writes only a zero length. Since a zero length read back gives data = null,
     * an empty array and null both come back as null.
     */
    public void writeToStream(MCStream outStream) throws IOException {
    	
        outStream.writeLong(msgID);
        outStream.write(msgCode);
        outStream.write(result);
        outStream.write(param1);
        outStream.write(param2);
        outStream.write((int) dataType);
      
        if (data == null) {
            outStream.write(0);
        } else {
            outStream.write(data.length);
            outStream.write(data, 0, data.length);
        }
    }

    /**
     * Writes 32 zero bytes where a message would go.
     */
    public static void writeNullToStream(MCStream outStream) throws IOException {
        byte b[] = new byte[32];
        outStream.write(b, 0, b.length);
    }

    /**
     * Returns 0 on success, 2 if any header field fails to read, and 1 if the payload size is
     * negative or above maxDataSize or the payload read throws. For example, with maxDataSize 1024
     * a size of 2000 returns 1, and by then the header fields have already been overwritten.
     */
    public int readFromStream(MCStream inStream, int maxDataSize) {
        int dataSize = 0;
        int wasRead;

        try {
            msgID = inStream.readLong();
            msgCode = inStream.readInt();
            result = inStream.readInt();
            param1 = inStream.readInt();
            param2 = inStream.readInt();
            dataType = (byte) inStream.readInt();
            dataSize = inStream.readInt();
        }
        catch (IOException e) {
            return 2;
        }
        try {
            if (dataSize == 0) {
                data = null;
            } else {
                if (dataSize > maxDataSize || dataSize < 0) {
                    return 1;
                }

                data = new byte[dataSize];
                // A short read only logs: the unread tail of data stays zero and 0 is still
                // returned.
                wasRead = inStream.read(data, 0, dataSize);
                if (wasRead < dataSize)
                    MCGlobals.DEBUG_PRINTLN("Message's data wasn't read.");

            }
        } catch (IOException e) {
            return 1;
        }
        return 0;
    }

    /**
     * The payload is copied into a new array so the clone and the original do not share bytes; the
     * other fields come from Object.clone. Returns null if cloning fails.
     */
    public Object clone() {
        MCMessage cl;

        try {
            cl = (MCMessage) super.clone();

            if (data != null) {
                cl.data = new byte[data.length];
                System.arraycopy(data, 0, cl.data, 0, data.length);
            }
            return cl;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * returns data length of this message
     * @return data length
     */
    public int getDataSize() {
        if (data == null) {
            return 0;
        } else {
            return data.length;
        }
    }

    /**
     * returns unique value started from one
     * @return unique value
     */
    public static int getUniqueID() {
        return uniqueLong++;
    }

    /**
     * Any other value throws and leaves the current type unchanged.
     */
    public void setDataType(byte dataType) throws UnknownDataTypeException {
        if ((dataType != bdtConst) && (dataType != bdtVar)) {
            throw new UnknownDataTypeException();
        }
        this.dataType = dataType;
    }

    public byte getDataType() {
        return dataType;
    }

    public void setUniqMsgID() {
        this.msgID = getUniqueID();
    }

    public void setMsgID(long msgID) {
        this.msgID = msgID;
    }

    public long getMsgID() {
        return msgID;
    }

    public void setMsgCode(int msgCode) {
        this.msgCode = msgCode;
    }

    public int getMsgCode() {
        return msgCode;
    }

    public void setTransactCmd(byte transactCmd) {
    	this.transactCmd = transactCmd; 
    }
    
    public byte getTransactCmd() {
    	return transactCmd;
    }
    
	public void setTransactID(short transactID) {
		this.transactID = transactID;
	}

	public short getTransactID() {
		return transactID;
	}    
    
    public void setPriority(byte priority) {
		this.priority = priority;
	}

	public byte getPriority() {
		return priority;
	}	

    public void setResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    public void setParam1(int param) {
        this.param1 = param;
    }

    public int getParam1() {
        return param1;
    }

    public void setParam2(int param) {
        this.param2 = param;
    }

    public int getParam2() {
        return param2;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Copies every field into dest, ID included. The data array reference is handed over, not
     * copied as clone does, so both messages see later changes to the bytes.
     */
    public void copy(MCMessage dest) {
        dest.setMsgID(msgID);
        dest.setMsgCode(msgCode);
        dest.setTransactCmd(transactCmd);
        dest.setTransactID(transactID);
        dest.setPriority(priority);
        dest.setResult(result);
        dest.setParam1(param1);
        dest.setParam2(param2);
        dest.setDataType(dataType);
        dest.setData(data);
    }
}
