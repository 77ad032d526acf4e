package org.quarolio.MsgConnect.MCBase;

/**
 * Callback that receives the user data, the message concerned and the error code.
 */
public interface MCErrorProc {
    void errorProc(Object userData, MCMessage msg, int errorCode);
}
