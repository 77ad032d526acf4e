/*
 * Configures the HTTP variant of the inet transport. It builds HTTP transport jobs with the
 * transport's buffer sizes and speed limits. It builds HTTP connection entries that carry a copy
 * of its proxy port, resolved proxy address and use-proxy flag. The proxy host name is resolved to
 * an address when the transport becomes active with the proxy on, or when the proxy is switched
 * from off to on, and a failed lookup is only logged. reqTime is used both as the delivery
 * interval and as the request time a server announces in its responses.
 */
package org.quarolio.MsgConnect.MCHttpSocket;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.quarolio.MsgConnect.MCGlobals;
import org.quarolio.MsgConnect.MCSocket.MCInetConnectionEntry;
import org.quarolio.MsgConnect.MCSocket.MCInetTransport;
import org.quarolio.MsgConnect.MCSocket.MCInetTransportJob;

public class MCHttpTransport extends MCInetTransport {
    protected boolean fUseProxy = false;
    protected int fProxyPort = 3128;
    protected String fProxyAddress = null;
    protected InetAddress fProxyIP = null;
    protected long reqTime = 1000;

    public MCHttpTransport() {
        super();
        defaultTransportName = "HTTP";
    }

    protected MCInetTransportJob createTransportJob() {
        MCInetTransportJob trans = new MCHttpTransportJob();
        trans.adjustBufferSize(incomingBufferSize, outgoingBufferSize);
        trans.adjustSpeedLimits(incomingSpeedLimit, outgoingSpeedLimit);
        return trans;
    }

    protected boolean needLiveConnectionForDelivery() {return false;}


    /**
     * The proxy values are copied at creation, so later changes to the transport's proxy settings
     * do not reach entries that already exist.
     */
    protected MCInetConnectionEntry createConnectionEntry() {
        MCHttpConnectionEntry httpEntry = new MCHttpConnectionEntry();
        httpEntry.setProxyIP(fProxyIP);
        httpEntry.setProxyPort(fProxyPort);
        httpEntry.setUseProxy(fUseProxy);
        return httpEntry;
    }

    public void doSetActive() {
        super.doSetActive();

        if (getActive()) {
            try {
                if (fUseProxy) {
                    if (fProxyAddress != null)
                        fProxyIP = InetAddress.getByName(fProxyAddress);
                }
            }
            catch(UnknownHostException e) {
                MCGlobals.DEBUG_PRINTLN(e.toString());
            }
        }
    }

    public boolean getUseProxy() { return fUseProxy; }

    /**
     * Resolves only on the off-to-on transition; an address set while the proxy is already on
     * leaves fProxyIP unchanged until the next activation.
     */
    public void setUseProxy(boolean value) {
        if (value && (!fUseProxy))
            try {
                if (value) {
                    if (fProxyAddress != null)
                        fProxyIP = InetAddress.getByName(fProxyAddress);
                }
            }
            catch(UnknownHostException e) {
                MCGlobals.DEBUG_PRINTLN(e.toString());
            }
        fUseProxy = value;
    }

    protected long getDeliveryInterval() {
        return reqTime;
    }

    public long getRequestTime() {
        return reqTime;
    }

    public void setRequestTime(long reqTime) {
        this.reqTime = reqTime;
    }

    public int getProxyPort() {
        return fProxyPort;
    }

    public void setProxyPort(int proxyPort) {
        fProxyPort = proxyPort;
    }

    public String getProxyAddress() {
        return fProxyAddress;
    }

    public void setProxyAddress(String proxyAddress) {
        fProxyAddress = proxyAddress;
    }
}
