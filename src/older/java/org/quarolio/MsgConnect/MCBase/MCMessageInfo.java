/*
 * Holds one message in transit together with its routing and delivery state: origin ID and
 * timestamp, destination queue name, credentials, error code, state byte, reply event, transport
 * and callback. writeToStream and readFromStream walk a fixed field order (time, origID, send
 * flag, a 32-byte queue name, credentials, error, state, a spare field, then the message), so the
 * two must change together. equals rests on origID plus time alone.
 */
package org.quarolio.MsgConnect.MCBase;

import java.io.IOException;
import java.io.Serializable;

import org.quarolio.MsgConnect.MCEvent;
import org.quarolio.MsgConnect.MCStream;
import org.quarolio.MsgConnect.TDateTime;

public class MCMessageInfo implements Serializable, Cloneable
{

	/**
	 * Lifecycle states kept in state; a new info starts as imsFailed.
	 */
	public  static final byte imsQueued = 0;
	public  static final byte imsDispatching = 1;
	public  static final byte imsWaiting = 2;
	public  static final byte imsProcessing = 3;
	public  static final byte imsComplete = 4;
	public  static final byte imsFailed = 5;
	public  static final byte imsEmpty = 6;

	public  static final byte itcNormal = 0;
	public  static final byte itcTransactionPart = 1;
	/**
	 * Transaction codes reuse the values of the state constants: start is 2, commit 3, rollback 4.
	 */
	public  static final byte itcTransactionStart = imsWaiting;
	public  static final byte itcTransactionCommit = imsProcessing;
	public  static final byte itcTransactionRollback = imsComplete;

    private TDateTime time = null;
    private long origID = 0;
    private boolean isSendMsg = false;
    private String dQueue = null;
	private MCMessageCredentials credentials = null;
    private int mcError = 0;
    private byte state = imsFailed;
    private MCMessage message = null;
    private MCEvent replyFlag = null;
    private MCBaseTransport transport = null;
    private long userData = 0; // this field inits and stores by senders
    private MCNotifyProc notifyProc = null;
	private String sMessenger = null;
	private String dMessenger = null;
	private String urlPart = null;
	private Object track = null;


    public MCMessageInfo()
    {
	    super();
		// Timestamp taken at construction; it is the time half of equals.
		time = new TDateTime();
    }

    public void writeToStream(MCStream stream) throws IOException
    {
	    stream.writeDouble(time.getDateTimeVal());
	    stream.writeLong(origID);
	    // The send flag goes out as a single byte, 0xff for true and 0 for false.
	    stream.write( isSendMsg?(byte)0xff:(byte)0);
		// The queue name is written into a zero-filled 32-byte field: longer names are cut to
		// their first 32 bytes, shorter ones are padded with zeros.
		byte[] tmpBuf = new byte[32];
		if(dQueue!=null)
		{
			byte[] tmpName = dQueue.getBytes();
			for(int i = 0;i < tmpName.length && i<=31;i++)
				tmpBuf[i]=tmpName[i];
		}
		stream.write(tmpBuf,0,32);
		if(credentials!=null)
			credentials.writeToStream(stream);
		else
			MCMessageCredentials.writeNullToStream(stream);
		stream.write(getMCError());
		stream.write(getState());
		stream.write(0); //for false
	    if (message == null)
        	// object is not defined
        	MCMessage.writeNullToStream(stream);
	    else
			message.writeToStream(stream);
    }

    public int readFromStream(MCStream stream)
    {
    	 try
		 {
    		  time.setDateTimeVal(stream.readDouble());
    		  origID=stream.readLong();
				isSendMsg = stream.readInt()==0?false:true;
	    	  byte[] tmpBuf = new byte[32];
				stream.read(tmpBuf,0,32);
				int i;
				// The name ends at the first zero byte; if there is none, i reaches 32 and all 32
				// bytes form the name.
				for(i=0;i<tmpBuf.length;i++)
				{
					if(tmpBuf[i]==0)
					{
						break;
					}
				}
				dQueue=new String(tmpBuf,0,i);

			// A fresh credentials object replaces any existing one before reading its own fields.
			credentials = new MCMessageCredentials(null,null);
			credentials.readFromStream(stream);

			setMCError( stream.readInt());
			setState((byte)stream.readInt());
			// Consumes the spare field that follows the state.
			stream.readInt();
		 }
		 catch(IOException e)
		 {
			 // Returns 2 when any header field fails to read; otherwise the result of the
			 // message's own read is returned.
			 return 2;
		 }

	    return message.readFromStream(stream);
    }

    public void setMessage(MCMessage value)
    {
		// Stores the result of value.clone() rather than value itself.
		message = (MCMessage)value.clone();
    }


    public MCMessage getMessage()
    {
		return message;
    }


    public void setMsgID()
    {
		message.setUniqMsgID();
    }


    public void setState(byte value) throws UnknownDataTypeException
    {
		state = value;
    }


    public byte getState()
    {
	    		return state;
    }



    public MCEvent getReplyFlag()
    {
	    		return replyFlag;
    }


    public void setReplyFlag(MCEvent value)
    {
	    		replyFlag = value;
    }


    public MCNotifyProc getNotifyProc()
    {
	    		return notifyProc;
    }

    public void setNotifyProc(MCNotifyProc value)
    {
	    		notifyProc = value;
    }


    public long getUserData()
    {
	    		return userData;
    }


    public void setUserData(long value)
    {
	    		userData = value;
    }


	public MCMessageCredentials getCredentials()
	{
		return credentials;
	}


	public void setCredentials(MCMessageCredentials value)
	{
		credentials = value;
	}

    public boolean isSendMsg()
    {
	    		return isSendMsg;
    }

    public void setSendMsg(boolean value)
    {
	    		isSendMsg = value;
    }


    public MCBaseTransport getTransport()
    {
	    		return transport;
    }


    public void setTransport(MCBaseTransport value)
    {
	    		transport = value;
    }


    public void setDQueue(String value)
    {
	    		dQueue = value;
    }


    public String getDQueue()
    {
	    		return dQueue;
    }

	public int getMCError()
    {
		return mcError;
    }


	public void setMCError(int value)
    {
		mcError = value;
    }


    public long getOrigID()
    {
	    		return origID;
    }


    public void setOrigID(long value)
    {
	    		origID = value;
    }

	public String getSMessenger()
	{
		return sMessenger;
	}

	public void setSMessenger(String value)
	{
		sMessenger = value;
	}

	public String getDMessenger()
	{
		return dMessenger;
	}

	public void setDMessenger(String value)
	{
		dMessenger = value;
	}

	public TDateTime getTime()
	{
		// Hands out a clone rather than the internal timestamp.
		return (TDateTime)time.clone();
	}

	/**
	 * Two infos are equal when origID and timestamp match; state, message and all other fields are
	 * ignored.
	 */
	public boolean equals(Object O)
	{

		if (O instanceof MCMessageInfo)
			return (((MCMessageInfo) O).getOrigID() == origID) && (time.equals(((MCMessageInfo) O).getTime()));

		return false;
	}

	/**
	 * Equal infos share origID, so they hash alike.
	 */
	public int hashCode()
	{
		return (int)(origID ^ (origID >>> 32));
	}

	public String getUrlPart()
	{
		return urlPart;
	}

	public void setUrlPart(String value)
	{
		urlPart = value;
	}

	public Object getTrack()
	{
		return track;
	}

	public void setTrack(Object value)
	{
		track = value;
	}

 }
