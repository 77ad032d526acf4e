/*
 * Base class for the UDP sender and receiver threads. It holds the owning transport, a terminated
 * flag whose accessors are synchronized on the thread object so the loops and setTerminated see
 * the same value, and a parser for "ip:port" strings.
 */
package org.quarolio.MsgConnect.MCUDPSocket;

import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCRemoteAddress;
import org.quarolio.MsgConnect.MCSock.EMCSockError;


public class MCUDPThread extends Thread {

    public synchronized void setTerminated() {
	this.terminated = true;
    }

    public synchronized boolean getTerminated() {
	return this.terminated;
    }

    public void run() {
    }

    /**
     * Splits at the last ':', so "::1:5000" gives IP "::1" and port 5000. It returns false only
     * for null or for a string with no colon; a port that is not a number leaves the port at 0.
     */
    protected static boolean parseRemoteAddr(String addr, MCRemoteAddress ra) {
	if (null == addr)
	    return false;

	ra.setIP("");
	ra.setPort(0);

	int index;
	String ip;
	int port;
	try {
	    index = addr.lastIndexOf(':');
	    if (index < 0)
		return false;

	    ip = addr.substring(0, index);
	    ra.setIP(ip);
	    port = Integer.parseInt(addr.substring(index + 1));
	    ra.setPort(port);

	} catch (Exception aa) {
	}

	return true;
    }


    public void initialize(MCUDPTransport Owner) throws EMCSockError,
	    EMCError {
	owner = Owner;
    }

    public MCUDPThread() {
	terminated = false;
	timeout = false;
	errorFlag = false;
    }

    protected boolean terminated;
    protected MCUDPTransport owner;
    protected boolean errorFlag;
    protected boolean timeout;

}
