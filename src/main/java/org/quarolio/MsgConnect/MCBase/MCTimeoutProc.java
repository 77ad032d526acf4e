/*
 * Declares a one-method callback that receives a sender object and an MCMessage.
 */
package org.quarolio.MsgConnect.MCBase;

public interface MCTimeoutProc {
    void timeoutProc(Object sender, MCMessage message);
}
