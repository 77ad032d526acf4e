/*
 * Sets up the inherited inet transport with the name SOCKET, socket transport jobs, plain
 * connection entries, no need for a live connection to deliver, and a delivery interval equal to
 * the attempts interval.
 */
package org.quarolio.MsgConnect.MCSocket;

/**
 * Socket transport class.
 *
 */
public class MCSocketTransport extends MCInetTransport
{
    public MCSocketTransport()
    {
        defaultTransportName = "SOCKET";
    }

    public void destroy()
    {
    }

    protected boolean needLiveConnectionForDelivery()
    {
        return false;
    }

    protected MCInetTransportJob createTransportJob()
    {
        return new MCSocketTransportJob();
    }

    protected MCInetConnectionEntry createConnectionEntry()
    {
        return new MCInetConnectionEntry();
    }

    protected long getDeliveryInterval()
    {
        return getAttemptsInterval();
    }

}
