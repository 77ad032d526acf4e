package org.quarolio.MsgConnect.MCBase;

import org.quarolio.MsgConnect.MCStream;

/**
* The <code>MCMessage</code> class stores message parameters passed to the destination queue.
*/
public class MCMessage implements java.io.Serializable, Cloneable{


/**
* Byte data type constant.
*/
	public final static byte   bdtConst 			  	= 0;

/**
* Any data type constant.
*/
	public final static byte   bdtVar 				  	= 1;


    private static long  mncUniqueLong 		  = 100;					// counter for generated message IDs

    private long 	msgID 			= 0;
    private int  	msgCode			= 0;
    private int  	result 			= 0;

    private int  	param1 			= 0;
    private int  	param2 			= 0;


    private byte 	dataType   		= bdtConst;

    private byte[]  data       		= null;

/**
* Class constructor. While creating <code>MCMessage</code> object sets its
* <code>MsgID</code> to a generated unique value.
* Other properties take their default value.
*
* @see org.quarolio.MsgConnect.MCBase
*
*/
	public MCMessage(){
		msgID = getUniqueID();
		// all ohter value by default are set to 0
	} 	// end_MCMessage

/**
* Writes message data to a stream.
* @see org.quarolio.MsgConnect.MCBase
*
* @param outStream stream used by <i>MsgConnect</i> components to process message transfers.
* @exception java.io.IOException if writing to outStream fails.
*
*/
	public void writeToStream(MCStream outStream)
		throws java.io.IOException{

		outStream.writeLong(msgID);
		outStream.write(msgCode);
		outStream.write(result);

		outStream.write(param1);
		outStream.write(param2);
		outStream.write(dataType);

		if (data == null)
			outStream.write(0);
		else{
			outStream.write(data.length);
			outStream.write(data, 0, data.length);
		}

	}	// end_writeToStream

/**
* Writes 32 null bytes to a stream.
*
*/
public static void writeNullToStream(MCStream outStream) throws java.io.IOException{

		byte[] buffer = new byte[32];

		outStream.write(buffer, 0, buffer.length);

	}	// end_writeNullToStream


/**
* Retrieves message data from stream.
*
* @param inStream stream where retrieve data.
* @return Data reading status: <code>0</code> on success (data is <code>null</code> when
* data length is 0), <code>2</code> when reading the message header fails,
* <code>1</code> when reading the message data fails.
* @see org.quarolio.MsgConnect.MCBase
*
*/
	public int readFromStream(MCStream inStream){

		int bytesRead = 0;

		try{	// Transport level failure
			msgID = inStream.readLong();
			msgCode = inStream.readInt();
			result = inStream.readInt();
			param1 = inStream.readInt();
			param2 = inStream.readInt();
			dataType = (byte) inStream.readInt();
			bytesRead = inStream.readInt();
		}
		catch(java.io.IOException e){
			return 2;
		}

		try{
			if ( bytesRead == 0 ) {
				data = null;	// there is chance to be unused reference before
				return 0;
			}

			if ( bytesRead < 0 ) {
				data = null;
				return 1;
			}

			byte[] buffer = new byte[Math.min(bytesRead, 8192)];
			int total = 0;

			while ( total < bytesRead ) {
				if ( total == buffer.length ) {
					byte[] grown = new byte[(int) Math.min(bytesRead, 2L * buffer.length)];
					System.arraycopy(buffer, 0, grown, 0, total);
					buffer = grown;
				}
				int n = inStream.read(buffer, total, buffer.length - total);
				if ( n <= 0 ) break;
				total += n;
			}

			if ( total < bytesRead ) {
				byte[] partial = new byte[total];
				System.arraycopy(buffer, 0, partial, 0, total);
				buffer = partial;
				System.out.println("Message's data wasn't read.");
			}

			data = buffer;
			return ( total < bytesRead ) ? 1 : 0;
		}
		catch(java.io.IOException e){
			return 1;
		}

	}	// end_readFromStream


/**
* Returns a copy of the message with its own copy of the data buffer.
*
* @see org.quarolio.MsgConnect.MCBase
*
*/
	public Object clone(){
		MCMessage clonedObj = null;

		try{
			clonedObj = (MCMessage) super.clone();

			if ( data != null ){
				clonedObj.data = new byte[data.length];
				System.arraycopy(data, 0, clonedObj.data, 0, data.length);
			}
		}
		catch(Exception e){
			clonedObj = null;
		}

		return clonedObj;

	}	// end_clone

/**
* Property method used to obtain size of a data buffer, 0 when there is no data.
*
* @see org.quarolio.MsgConnect.MCBase
*
*/
	public int getDataSize(){
		if ( data == null ) return 0;
		else
			return data.length;
	}

/**
* Returns the next generated unique message ID.
* Method is invoked by MsgConnect.
* @see org.quarolio.MsgConnect.MCBase
* @return unique message ID
*/
	public static long getUniqueID(){
		return (mncUniqueLong++ > 0)? mncUniqueLong: -(mncUniqueLong);
	}

	/**
* Invoke this method to set the dataType to a bdtConst or bdtVar.
* Retain this value at default of bdtConst when data will be treated as constants; change this value to bdtVar when data will be treated as variables.
* @see org.quarolio.MsgConnect.MCBase
* @param newValue Constant that specifies data type of a value of a data buffer.
* @exception UnknownDataTypeException When value is out-of-range.
*
*/
	public void setDataType(byte newValue)
												throws UnknownDataTypeException {
		if ( (newValue != bdtConst) && (newValue != bdtVar) ) throw new UnknownDataTypeException();
		else dataType = newValue;
	} // end_setDataType

/**
* Property method to get the current data type of the message.
* @see org.quarolio.MsgConnect.MCBase
* @return Type of Data message contains
*
*/
	public byte getDataType(){
		return dataType;
	} // end_getDataType

/**
* This is the function implementing the procedure of setting
* unique ID. It is supplied for easier user interface with
* <code>MCMessage</code> and improving code clarity.
*
* @see org.quarolio.MsgConnect.MCBase
*/
    public void setUniqMsgID(){
       msgID = getUniqueID();
    } // end_setUniqMsgID

/**
* Property write method to set the message ID.
*
* @see org.quarolio.MsgConnect.MCBase
* @param newMsgID New message ID.
*/

    public void setMsgID(long newMsgID){
       msgID = newMsgID;
    } // end_setMsgID

/**
* Property read method returns the message ID.
* @see org.quarolio.MsgConnect.MCBase
* @return ID of the message
*/

    public long getMsgID(){
        return msgID;

    } // end_getMsgID

/**
* Property write method used to set code of a message.
*
* @see org.quarolio.MsgConnect.MCBase
* @param newMsgCode New code to assign to message.
*/
    public void setMsgCode(int newMsgCode){
        msgCode = newMsgCode;
    } // end_setMsgCode



/**
* Property read method used to get message code from message sent or received.
*
* @see org.quarolio.MsgConnect.MCBase
* @return Type of the message
*/
    public int getMsgCode(){
        return msgCode;
    } // end_getMsgCode

/**
* Property read method returns the <code>result</code> code of the message.
*
* @see org.quarolio.MsgConnect.MCBase
* @return Result code of the message.
*
*/

    public int getResult(){
     return result;
  } // end_getResult

/**
* Property write method used to set the <code>result</code> code of the message.
*
* @see org.quarolio.MsgConnect.MCBase
* @param newValue Result code of the message.
*
*/
    public void setResult(int newValue){
     result = newValue;
  } // end_setResult

/**
* Property write method used to set a value of the first parameter passed to queue.
*
* @see org.quarolio.MsgConnect.MCBase
* @param newValue Parameter value to write to data buffer.
*/
    public void setParam1(int newValue){
        param1 = newValue;
    } // end_setParam1


/**
* Property read method used to get value of the first parameter passed to queue.
*
* @see org.quarolio.MsgConnect.MCBase
* @return Value of the first parameter.
*/
    public int getParam1(){
        return param1;
    } // end_getParam1

/**
* Property write method used to set a value of the second parameter passed to queue.
* @see org.quarolio.MsgConnect.MCBase
* @param newValue Parameter value to write to data buffer.
*/
    public void setParam2(int newValue){
      param2 = newValue;
    } // end_setParam2

/**
* Property read method used to get value of the second parameter passed to queue.
*
* @see org.quarolio.MsgConnect.MCBase
* @return Value of the second parameter.
*/
    public int getParam2(){
        return param2;
    } // end_getParam2


/**
* Property write method used to set the <code>MCMessage</code>'s data buffer.
* The array is stored by reference, not copied.
* If newValue is null, the <code>data</code> buffer becomes null.
*
*
* @see org.quarolio.MsgConnect.MCBase
* @param newValue Memory data to be included in data buffer.
*/
  public void setData(byte[] newValue){
     data = newValue;
  } // end_setData

/**
* Property read method used to access the content of the entry stored in the <code>MCMessage</code>'s data buffer.
*
* @see org.quarolio.MsgConnect.MCBase
* @return Memory data contained in data buffer.
*/

  public byte[] getData(){
     return data;
  } // end_getData


/**
* Copies the fields of this message into <VAL>dest</VAL>.
* The data buffer is shared, not copied.
*
*
* @see org.quarolio.MsgConnect.MCBase
* @param dest - message to insert the contents to.
*/
   public void copy(MCMessage dest){
      dest.setMsgID(msgID);
      dest.setMsgCode(msgCode);
      dest.setResult(result);
      dest.setParam1(param1);
      dest.setParam2(param2);
      dest.setDataType(dataType);
      dest.setData(data);

   } // end_copy

} // end_MCMessages
