/*
 * Socket error exception whose codes 201 to 209 map to fixed English messages, while any other
 * code falls back to the base EMCError lookup. The int constructor stores the code and derives the
 * message from it. The String constructor carries free text and leaves errorCode as the base class
 * sets it.
 */
package org.quarolio.MsgConnect.MCSock;

import org.quarolio.MsgConnect.MCBase.EMCError;

public class EMCSockError extends EMCError {
	public static final int	MCError_NotASocket			= 201;
	public static final int	MCError_WrongSocketState	= 202;
	public static final int	MCError_SockInitFailed		= 203;
	public static final int	MCError_InvalidAddress		= 204;
	public static final int	MCError_ConnectionFailed	= 205;
	public static final int	MCError_ConnectionLost		= 206;
	public static final int	MCError_InvalidLocalPort	= 207;
	public static final int	MCError_InvalidRemotePort	= 208;
	public static final int	MCError_WrongSocketType		= 209;

	public EMCSockError(int errorCode) {
		// The message is looked up statically before the code is stored, because super() has to
		// run first and the lookup needs no instance state.
		super(getMessageFromErrorCode(errorCode));
		this.errorCode = errorCode;
	}
	public EMCSockError(String msg) {
		super(msg);
	}

	/**
	 * Hides the base class's static lookup of the same name, so calling it on EMCSockError covers
	 * both the socket codes and the base codes.
	 */
	protected static String getMessageFromErrorCode(int errorCode) {
	    String result = null;
	    switch (errorCode) {
			// MCSock errors
			case EMCSockError.MCError_NotASocket:
			    result = "Operation called on invalid socket.";
			    break;
			case EMCSockError.MCError_WrongSocketState:
			    result = "Socket is in state that is not acceptable for current operation.";
			    break;
			case EMCSockError.MCError_SockInitFailed:
			    result = "Failed to initialize socket.";
			    break;
			case EMCSockError.MCError_InvalidAddress:
			    result = "Invalid address specified.";
			    break;
			case EMCSockError.MCError_ConnectionFailed:
			    result = "Connection failed.";
			    break;
		    case EMCSockError.MCError_ConnectionLost:
			    result = "Connection to remote host was lost.";
			    break;
		    case EMCSockError.MCError_InvalidLocalPort:
			    result = "Invalid local port specified.";
			    break;
		    case EMCSockError.MCError_InvalidRemotePort:
			    result = "Invalid remote port specified.";
			    break;
		    case EMCSockError.MCError_WrongSocketType:
				result = "Wrong socket type.";
			    break;
	    	default:
		    	// Any code outside the socket range is delegated, so a base-library code passed to
		    	// the int constructor still gets its base message.
		    	result = EMCError.getMessageFromErrorCode(errorCode);
	    }
		return result;
	}
}
