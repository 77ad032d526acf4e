/*
 * Holds one outgoing message as it passes from the sender thread's prepare step to its send step:
 * the queued message info, the finished packet bytes, and the info's state saved before it was
 * marked waiting.
 */
package org.quarolio.MsgConnect.MCUDPSocket;

import org.quarolio.MsgConnect.MCBase.MCMessageInfo;


public class MCUDPMsgData {
    public MCUDPMsgData() {
	infoState = (byte) 0xFF;
    }

    public void setInfo(MCMessageInfo aInfo) {
	info = aInfo;
    }

    public MCMessageInfo getInfo() {
	return info;
    }

    public void setData(byte[] aData) {
	data = aData;
    }

    public byte[] getData() {
	return data;
    }

    public void setInfoState(byte aState) {
	infoState = aState;
    }

    public byte getInfoState() {
	return infoState;
    }

    protected MCMessageInfo info;
    protected byte infoState;
    protected byte[] data;
}
