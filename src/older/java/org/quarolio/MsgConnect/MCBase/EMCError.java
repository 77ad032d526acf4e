package org.quarolio.MsgConnect.MCBase;

/**
* Messenger exception class. It carries an error code and the message text
* associated with that code.
*/
public class EMCError extends Exception {

/**
 * This method should be called within the Messenger creator thread.
 */
  public static final int MCError_WrongReceiverThread	= 1;

/**
 * Destination messenger's thread context should be used.
 */
  public static final int MCError_WrongSenderThread 	 = 2;

/**
 * Messenger queue name must be specified.
 */
  public static final int MCError_NoQueueName 	 		 = 3;

/**
 * No suitable <code>MCBaseTransport</code> component for message destination was found.
 * Check if transport name correctly specified through <code>setName</code>.
 */
  public static final int MCError_BadTransport	 	  	= 4;

/**
 * The destination address format is wrong.
 */
  public static final int MCError_BadDestinationName = 5;

/**
 * Security initialization returned error.
 */
  public static final int MCError_SecurityInitFailed = 6;

/**
 * Transport reported error during operation processing.
 */
  public static final int MCError_GenTransportFailure = 8;

/**
 * Received message couldn't be decrypted.
 */
  public static final int MCError_NoDecryptor = 9;

/**
 * Received message couldn't be decompressed.
 */
  public static final int MCError_NoDecompressor = 10;

/**
 * No handler was available to check the message signature.
 */
  public static final int MCError_NoSignatureHandler = 11;

/**
 * Received message's signature is invalid.
 */
  public static final int MCError_InvalidSignature = 12;

/**
 * Transport timeout.
 */
  public static final int MCError_TransportTimeout = 13;

/**
 * Encryption or decryption key is invalid.
 */
  public static final int MCError_InvalidEncryptionKey = 14;

/**
 * Not enough memory.
 */
  public static final int MCError_NotEnoughMemory = 15;

/**
 * Message sender presented wrong authentification credentials (user name and password).
 */
  public static final int MCError_WrongCredentials = 16;

/**
 * Message expired before it was processed.
 */
  public static final int MCError_MessageTimeExpired = 17;


  protected int errorCode = -1;

/**
* Constructor to create <code>MCBase</code> (<code>EMCError</code>) exception with specified error code.
* The message text is taken from the error code.
* @see org.quarolio.MsgConnect.MCBase
* @param errorCode indicates type of error condition.
*/
  public EMCError(int errorCode){
    super(getMessageFromErrorCode(errorCode));
    this.errorCode = errorCode;
  }

/**
* Constructor to create <code>MCBase</code> (<code>EMCError</code>) exception with specified error text.
* @see org.quarolio.MsgConnect.MCBase
* @param s Specified error text.
*/
  public EMCError(String s){
    super(s);
  }

/**
* This function returns error code set when this exception was thrown.
* @see org.quarolio.MsgConnect.MCBase
* @return Error code.
*/
  public int getErrorCode(){
    return errorCode;
  }

/*
  message text for an error code.
*/

  protected static String getMessageFromErrorCode(int errorCod){
    String locError = null;
    switch(errorCod){
      case(MCError_WrongReceiverThread):
        locError = "This method should be called within Messenger creator thread.";
      break;

      case(MCError_WrongSenderThread):
        locError = "Use destination messenger's thread context.";
      break;

      case(MCError_NoQueueName):
        locError = "Messenger Queue name must be specified.";
      break;

      case(MCError_BadTransport):
        locError = "No suitable transport found.";
      break;

      case(MCError_BadDestinationName):
        locError = "Bad destination address format";
      break;

      case(MCError_SecurityInitFailed):
        locError = "Security descriptor initialization failed.";
      break;

      case(MCError_TransportTimeout):
        locError = "Transport timeout.";
      break;

      case(MCError_InvalidEncryptionKey):
        locError = "Invalid key specified for encryption component.";
      break;

      case(MCError_NotEnoughMemory):
        locError = "Not enough memory to perform operation.";
      break;

      case(MCError_WrongCredentials):
        locError = "Sender presented invalid credentials.";
      break;

      default:
        locError = "Unspecified error - " + errorCod;
      break;
    } // switch

    return locError;
  } // getMessageFromErrorCode();

}
