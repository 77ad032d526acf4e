package org.quarolio.MsgConnect.MCBase;

import java.io.IOException;
import java.io.Serializable;

import org.quarolio.MsgConnect.MCEvent;
import org.quarolio.MsgConnect.MCStream;
import org.quarolio.MsgConnect.TDateTime;

/**
 * Holds one message together with its delivery bookkeeping: target queue, credentials, state,
 * callbacks and transport. Two instances are equal when origID and time match.
 */
public class MCMessageInfo implements Serializable, Cloneable {
    public final static byte imsQueued = 0;
    public final static byte imsDispatching = 1;
    public final static byte imsWaiting = 2;
    public final static byte imsProcessing = 3;
    public final static byte imsComplete = 4;
    public final static byte imsFailed = 5;
    public final static byte imsEmptyRequest = 6;
    public final static byte imsEmptyReply = 7;
    public final static byte imsExpired = 8;
    public final static byte imsNone = 9;

    private TDateTime time = null;
    private long origID = 0;
    private boolean isSendMsg = false;
    private String dQueue = null;
    private MCMessageCredentials credentials = null;
    private int mcError = 0;
    /**
     * A new info starts as imsFailed, while oldState starts as imsNone.
     */
    private byte state = imsFailed;
    private MCMessage message = null;
    private MCEvent replyFlag = null;
    private MCBaseTransport transport = null; //Transport with which MCMessenger is connected to the destination Messenger
    private Object userData = null;
    private MCNotifyProc notifyProc = null;
    private MCTimeoutProc timeoutProc = null;
    private MCErrorProc errorProc = null;
    private String sMessenger = null;
    private String dMessenger = null;
    private String urlPart = null;
    private long startTime = 0;
    private int timeout = 0;
    private Object track = null;
    private boolean sent = false;
    private byte oldState = imsNone;
    private long connID = 0;
    private long clientID = 0;
    private byte transactCmd = 0;
    private int transactID = 0;
    private String recvPath = null;
    private String routeTo = null;
    private boolean intermed = false;
    private byte[] encodedMsg = null;
    private int encodedLen = 0;
    private int encryptID = 0;
    private int compressID = 0;
    private int sealID = 0;
    /**
     * MCMessageInfo Constructor
     */
    public MCMessageInfo() {
        // time is created here so readFromStream can set its value in place, and so equals and
        // getTime never meet a null time.
        time = new TDateTime();

        // recvPath and routeTo start as empty strings rather than null.
        recvPath = "";
        routeTo = "";
    }

    /**
     * Writes MCMassageInfo to specific IO Stream
     * @param outStream MCStream
     * @throws IOException
     */
    public void writeToStream(MCStream outStream) throws IOException {

        // The header is written in this order: time, origID, send flag, 32-byte queue name,
        // credentials, error, state, transaction command, transaction ID, priority, then the
        // message body. readFromStream consumes the same order, so both methods must change
        // together.
        outStream.writeDouble(time.getDateTimeVal());
        outStream.writeLong(origID);
        outStream.write(isSendMsg ? -1 : 0);
        // The queue name always takes exactly 32 bytes. Longer names are cut to 32 bytes and
        // shorter ones are zero-padded; for example "orders" gives 6 bytes followed by 26 zeros.
        // getBytes() uses the platform default charset.
        byte buf[] = new byte[32];
        if (dQueue != null) {
            byte[] b = dQueue.getBytes();
            for (int i = 0; i < b.length && i <= 31; i++)
                buf[i] = b[i];
        }
        outStream.write(buf,0,32);
        // Null credentials are still written, as a null marker, so the fields that follow stay in
        // place.
        if (credentials != null)
            credentials.writeToStream(outStream);
        else
            MCMessageCredentials.writeNullToStream(outStream);
        outStream.write(getMCError());
        outStream.write((int) getState());
        // Without a message, zero placeholders take the place of the transaction command, ID and
        // priority.
        if (null != message) {
            outStream.write(message.getTransactCmd());
            outStream.write(message.getTransactID());
            outStream.write(message.getPriority());
        }
        else {
            outStream.write((byte)0);
            outStream.write((short)0);
            outStream.write((byte)0);
        }
        // The message body comes last and is also written as a null marker when absent.
        if (message == null)
            MCMessage.writeNullToStream(outStream);
        else
            message.writeToStream(outStream);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                                     //
    //                                         Public Methods                                                              //
    //                                                                                                                     //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Read MCMessageInfo from specific IO Stream
     * @param inStream MCStream
     * @param maxDataSize int
     * @return int
     */
    public int readFromStream(MCStream inStream,int maxDataSize) {

        // Precondition: message must already be set, because the header values and the body are
        // read into that existing instance. Returns 2 if the header cannot be read; otherwise
        // returns the result of message.readFromStream.
        try {
            time.setDateTimeVal(inStream.readDouble());
            origID = inStream.readLong();
            isSendMsg = (inStream.readInt() != 0);
            byte[] buf = new byte[32];
            inStream.read(buf,0,32);
            // The queue name ends at the first zero byte, or after all 32 bytes if there is none.
            int i = 0;
            while (i < buf.length && buf[i] != 0)
                i++;
            dQueue = new String(buf,0,i);
            // Credentials are always replaced by a fresh object filled from the stream.
            credentials = new MCMessageCredentials(null, null);
            credentials.readFromStream(inStream);
            setMCError(inStream.readInt());
            setState((byte)inStream.readInt());
            message.setTransactCmd(inStream.readByte());
            message.setTransactID(inStream.readShort());
            message.setPriority(inStream.readByte());
        }
        catch (IOException ex) {
            return 2;
        }
        return message.readFromStream(inStream,maxDataSize);
    }

    /**
     * Sets specific value to message field.
     * @param message MCMessage
     */
    public void setMessage(MCMessage message) {
        // Stores the result of clone(), not the caller's instance. A null argument throws
        // NullPointerException.
        this.message = (MCMessage)message.clone();
    }

    /**
     * Returns the stored instance itself, so changes made through it affect this info.
     */
    public MCMessage getMessage() {
        return message;
    }

    /**
     * Generates MessageID
     */
    public void setMsgID() {
        // Requires a message to be set first.
        message.setUniqMsgID();
    }

    /**
     * Sets specific state
     * @param state byte
     * @throws UnknownDataTypeException
     */
    public void setState(byte state) throws UnknownDataTypeException {
        // No range check is made, so any byte is stored as the state.
        this.state=state;
    }

    /**
     * @return byte
     */
    public byte getState() {
        return state;
    }

    /**
     * @return MCEvent
     */
    public MCEvent getReplyFlag() {
        return replyFlag;
    }

    /**
     * Sets specific MCEvent to this reply flag.
     * @param flag MCEvent
     */
    public void setReplyFlag(MCEvent flag) {
        this.replyFlag = flag;
    }

    /**

     * @return MCNotifyProc
     */
    public MCNotifyProc getNotifyProc() {
        return notifyProc;
    }

    /**
     * Sets specific MCNotifyProc to this notification precedure.
     * @param proc MCNotifyProc
     */
    public void setNotifyProc(MCNotifyProc proc) {
        this.notifyProc = proc;

    }

    /**
     * @return MCTimeoutProc
     */
    public MCTimeoutProc getTimeoutProc() {
        return timeoutProc;
    }

    /**
     * Sets specific MCTimeoutProc to this timeout procedure.
     * @param proc MCTimeoutProc
     */
    public void setTimeoutProc(MCTimeoutProc proc) {
        this.timeoutProc = proc;
    }

    /**
     * @return MCErrorProc
     */
    public MCErrorProc getErrorProc() {
        return errorProc;
    }

    /**
     * Sets specific MCErrorProc to this error procedure.
     * @param proc MCErrorProc
     */
    public void setErrorProc(MCErrorProc proc) {
        this.errorProc = proc;
    }

    /**
     * @return Object
     */
    public Object getUserData() {
        return userData;
    }

    /**
     * Sets specific Object to user data
     * @param userData Object
     */
    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * @return MCMessageCredentials
     */
    public MCMessageCredentials getCredentials() {
        return credentials;
    }

    /**
     * Sets specific MCMessageCredentials to credentials
     * @param cred MCMessageCredentials
     */
    public void setCredentials(MCMessageCredentials cred) {
        this.credentials = cred;
    }

    /**
     * @return boolean - indicates if message should be sent to destination or received by it
     */
    public boolean isSendMsg() {
        return isSendMsg;
    }

    /**
     *
     * @param b boolean
     */
    public void setSendMsg(boolean b) {
        isSendMsg = b;
    }

    /**
     * Defines transport
     * @param transport MCBaseTransport
     */
    public void setTransport(MCBaseTransport transport) {
        this.transport = transport;
    }

    /**
     * Returns used transport
     * @return MCBaseTransport
     */
    public MCBaseTransport getTransport() {
        return transport;
    }

    /**
     * Defines message destination queue name
     * @param str
     */
    public void setDQueue(String str) {
        dQueue = str;
    }

    /**
     * Returns message destination queue name
     * @return str
     */
    public String getDQueue() {
        return dQueue;
    }

    /**
     * Specifies MCErrorCode error
     * @param err MCErrorCode error
     */
    public void setMCError(int err) {
        mcError = err;
    }

    /**
     * @return MCErrorCode error
     */
    public int getMCError() {
        return mcError;
    }

    /**
     * @return long - id of source message
     */
    public long getOrigID() {
        return origID;
    }

    /**
     * Sets id of source message
     */
    public void setOrigID(long origID) {
        this.origID = origID;
    }

    /**
     * @return source messenger from which message was sent
     */
    public String getSMessenger() {
        return sMessenger;
    }

    /**
     * Defines name of source messenger from which message was sent
     * @param s String
     */
    public void setSMessenger(String s) {
        this.sMessenger = s;
    }

    /**
     * @return destination messenger to which message should be sent
     */
    public String getDMessenger() {
        return dMessenger;
    }

    /**
     * Defines name of destination messenger to which message should be sent
     * @param s String
     */
    public void setDMessenger(String s) {
        this.dMessenger = s;
    }

    /**
     * @return Messaging time
     */
    public TDateTime getTime() {
        // Returns a clone, so callers cannot change the stored time.
        return(TDateTime)time.clone();
    }

    /**
     * Compares specified MCMessageInfo obj with this obj
     * @param other Object
     * @return boolean
     */
    public boolean equals(Object other) {
        if (other instanceof MCMessageInfo)
        return origID == ((MCMessageInfo)other).getOrigID() && time.equals(((MCMessageInfo)other).getTime());
        else
        return false;
    }

    /**
     * Equal infos share origID, so they hash alike.
     */
    public int hashCode() {
        return Long.hashCode(origID);
    }

    public String getUrlPart() {
        return urlPart;
    }

    public void setUrlPart(String urlPart) {
        this.urlPart = urlPart;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int value) {
        this.timeout = value;
    }

    /**
     * @return long
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Defines start time
     * @param value long
     */
    public void setStartTime(long value) {
        this.startTime = value;
    }

    /**
     * @return Object
     */
    public Object getTrack() {
        return track;
    }

    /**
     * @param v
     */
    public void setTrack(Object v) {
        track = v;
    }

    /**
     * @return boolean
     */
    public boolean getSent() {
        return sent;
    }

    public void setSent(boolean x) {
        sent = x;
    }

    public byte getOldState() {
        return oldState;
    }

    public void setOldState(byte state) {
        oldState = state;
    }

    public long getClientID() {
        return clientID;
    }

    public void setClientID(long id) {
        clientID = id;
    }

    public long getConnID() {
        return connID;
    }

    public void setConnID(long id) {
        this.connID = id;
    }

    public byte getTransactCmd()
    {
      return transactCmd;
    }

  public void setTransactCmd(byte value)
  {
      transactCmd=value;
  }

    /**
     *
     * @return String
     */
    public String getRecvPath() {
        return recvPath;
    }

    /**
     *
     * @param value String
     */
    public void setRecvPath(String value) {
        this.recvPath = value;
    }

    public String getRouteTo() {
        return routeTo;
    }

    public void setRouteTo(String value) {
        this.routeTo = value;
    }

    public boolean getIntermed() {
        return intermed;
    }

    public void setIntermed(boolean value) {
        intermed = value;
    }

    public byte[] getEncodedMsg() {
        return encodedMsg;
    }

    public void setEncodedMsg(byte[] value) {
        encodedMsg = value;
    }

    public int getEncodedLen() {
        return encodedLen;
    }

    public void setEncodedLen(int value) {
        encodedLen = value;
    }

    public int getEncryptID() {
        return encryptID;
    }

    public void setEncryptID(int value) {
        encryptID = value;
    }

    public int getCompressID() {
        return compressID;
    }

    public void setCompressID(int value) {
        compressID = value;
    }

    public int getSealID() {
        return sealID;
    }

    public void setSealID(int value) {
        sealID = value;
    }
}
