/*
 * Defines a checked exception that carries an integer error code alongside its message. The codes
 * are public int constants in bands: 1 to 52 for messenger-level failures, 201 to 208 for socket
 * errors, 301 for HTTP responses, 501 to 510 for SOCKS proxy replies and 550 to 552 for web
 * tunnelling. The int constructor turns a code into text through getMessageFromErrorCode and
 * stores the code for getErrorCode. The String constructor takes free text and leaves the code at
 * -1.
 */
package org.quarolio.MsgConnect.MCBase;

public class EMCError extends Exception {
	// MsgConnect messages
	public static final int WrongReceiverThread = 1; // AMC_WRONG_RECEIVER_THREAD

	public static final int WrongSenderThread = 2; // AMC_WRONG_SENDER_THREAD

	public static final int NoQueueName = 3; // AMC_NO_QUEUE_NAME

	public static final int BadTransport = 4; // AMC_BAD_TRANSPORT

	public static final int BadDestinationName = 5; // AMC_BAD_DESTINATION_NAME

	public static final int SecurityInitFailed = 6; // AMC_SECURITY_INIT_FAILED

	public static final int GenTransportFailure = 8; // AMC_TRANSPORT_FAILURE

	public static final int NoDecryptor = 9; // AMC_NO_DECRYPTOR_AVAIL

	public static final int NoDecompressor = 10; // AMC_NO_DECOMPRESSOR_AVAIL

	public static final int NoSignatureHandler = 11; // AMC_NO_SIGNATURE_HANDLER

	public static final int InvalidSignature = 12; // AMC_INVALID_SIGNATURE

	public static final int TransportTimeout = 13; // AMC_TRANSPORT_TIMEOUT

	public static final int InvalidEncryptionKey = 14; // AMC_INVALID_ENCRYPTION_KEY

	public static final int NotEnoughMemory = 15; // AMC_NOT_ENOUGH_MEMORY

	public static final int WrongCredentials = 16; // AMC_WRONG_CREDENTIALS

	public static final int MessageTimeExpired = 17; // AMC_MESSAGE_TIME_EXPIRED

	public static final int NoTransformer = 26; // AMC_NO_TRANSFORMER

	public static final int RoutingNotAllowed = 27; // AMC_ROUTING_NOT_ALLOWED

	public static final int TransportInactive = 28; // AMC_TRANSPORT_INACTIVE

	public static final int Cancelled = 50; // AMC_CANCELLED

	public static final int Shutdown = 51; // AMC_SHUTDOWN

	public static final int PacketTooLarge = 52; // AMC_PACKET_TOO_LARGE

	// MCE_SOCKET_ERROR codes
	public static final int NotASocket = 201; // IP_NOT_A_SOCKET

	public static final int WrongSocketState = 202; // IP_WRONG_SOCKET_STATE

	public static final int SockInitFailed = 203; // IP_SOCK_INIT_FAILED

	public static final int InvalidAddress = 204; // IP_INVALID_ADDRESS

	public static final int ConnectionFailed = 205; // IP_CONNECTION_FAILED

	public static final int ConnectionLost = 206; // IP_CONNECTION_LOST

	public static final int WrongSocketResult = 207; // IP_WRONG_SOCKET_RESULT

	public static final int WrongSocketType = 208; // IP_WRONG_SOCKET_TYPE

	// MCE_HTTP_PROTOCOL_ERROR/MCE_PROXY_ERROR codes
	public static final int InvalidHTTP = 301; // HTTP_INVALID_RESPONSE

	/**
	 * Like the other SOCKS codes, this one has no case in getMessageFromErrorCode, so its message
	 * reports only the number.
	 */
	public static final int SocksNoAcceptableAuthMethods = 501; // SOCKS_NO_ACCEPTABLE_AUTH_METHODS

	public static final int SocksAuthFailure = 502; // SOCKS_AUTH_FAILURE

	public static final int SocksGenFailure = 503; // SOCKS_GEN_FAILURE

	public static final int SocksNotAllowed = 504; // SOCKS_NOT_ALLOWED

	public static final int SocksNetUnreachable = 505; // SOCKS_NET_UNREACHABLE

	public static final int SocksHostUnreachable = 506; // SOCKS_HOST_UNREACHABLE

	public static final int SocksConnectionRefused = 507; // SOCKS_CONNECTION_REFUSED

	public static final int SocksTTLExpired = 508; // SOCKS_TTL_EXPIRED

	public static final int SocksCmdNotSupported = 509; // SOCKS_CMD_NOT_SUPPORTED

	public static final int SocksAddrTypeNotSupported = 510; // SOCKS_ADDR_TYPE_NOT_SUPPORTED

	/**
	 * The web tunnel codes also fall to the default branch of the lookup, so 551, for example,
	 * gives "Unspecified error - 551".
	 */
	public static final int WebTunnelConnectionFailed = 550;

	public static final int WebTunnelAuthRequired = 551;

	public static final int WebTunnelFailure = 552;

	/**
	 * Stays -1 when the exception is built from a message string. No defined code is -1, so -1
	 * marks an error that carries no code.
	 */
	protected int errorCode = -1;

	public EMCError(int errorCode) {
		// The message comes from the static lookup because the superclass constructor call must
		// run first, before this instance can store the code.
		super(EMCError.getMessageFromErrorCode(errorCode));
		this.errorCode = errorCode;
	}

	/**
	 * Leaves errorCode at -1, so getErrorCode cannot be used to classify errors built this way.
	 */
	public EMCError(String errorMsg) {
		super(errorMsg);
	}

	/**
	 *  Returns the error code.
	 *
	 * @returns One of the error codes defined.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Maps a code to fixed English text with a switch. Only some constants have a case, and any
	 * other value, defined or not, takes the default branch. Every branch assigns result, so the
	 * method never returns null.
	 */
	protected static String getMessageFromErrorCode(int errorCode) {
		String result = null;
		switch (errorCode) {
			case WrongReceiverThread:
				result = "This method should be called within Messenger creator thread.";
				break;
			case WrongSenderThread:
				result = "Use destination messenger's thread context.";
				break;
			case NoQueueName:
				result = "Messenger Queue name must be specified.";
				break;
			case BadTransport:
				result = "No suitable transport found.";
				break;
			case BadDestinationName:
				result = "Bad destination address format";
				break;
			case SecurityInitFailed:
				result = "Security descriptor initialization failed.";
				break;
			case GenTransportFailure:
				result = "Transport failure due to unexpected error";
				break;
			case NoDecryptor:
				result = "Decryptor is not found";
				break;
			case NoDecompressor:
				result = "Decompressor is not found";
				break;
			case InvalidSignature:
				result = "Invalid signature in data stream";
				break;
			case TransportInactive:
				result = "Transport is inactive";
				break;
			case TransportTimeout:
				result = "Transport timeout.";
				break;
			case InvalidEncryptionKey:
				result = "Invalid key specified for encryption component.";
				break;
			case NotEnoughMemory:
				result = "Not enough memory to perform operation.";
				break;
			case WrongCredentials:
				result = "Sender presented invalid credentials.";
				break;

			case NotASocket:
				result = "Operation called on invalid socket.";
				break;
			case WrongSocketState:
				result = "Socket is in state that is not acceptable for current operation.";
				break;
			case SockInitFailed:
				result = "Failed to initialize socket.";
				break;
			case InvalidAddress:
				result = "Invalid address specified.";
				break;
			case ConnectionFailed:
				result = "Connection failed.";
				break;
			case ConnectionLost:
				result = "Connection to remote host was lost.";
				break;
			case WrongSocketType:
				result = "Wrong socket type.";
				break;
			default:
				// Appends the raw code. For example, Cancelled (50) gives "Unspecified error - 50"
				// and PacketTooLarge (52) gives "Unspecified error - 52".
				result = "Unspecified error - " + errorCode;
				break;
		}
		return result;
	}

}
