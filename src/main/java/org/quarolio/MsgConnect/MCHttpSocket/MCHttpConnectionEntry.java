/*
 * Holds the per-connection HTTP state on top of the inet connection entry. It keeps the body
 * length to announce in the next header, the URL part and host, and a count of header bytes
 * buffered so far. It also keeps proxy settings, which the transport copies in when it creates the
 * entry. reset() returns every field to its starting value after the base reset, including proxy
 * port 3128.
 */
package org.quarolio.MsgConnect.MCHttpSocket;

import java.net.InetAddress;

import org.quarolio.MsgConnect.MCSocket.MCInetConnectionEntry;

public class MCHttpConnectionEntry extends MCInetConnectionEntry {
    protected int contentLength = 0;
    protected String URL = null;
    protected String hostName = null;
    protected int headerRead = 0;

    protected boolean useProxy = false;
    protected InetAddress proxyIP = null;
    protected int proxyPort = 3128;

    /**
     * Clears the proxy settings too, so after a reset the entry connects directly until
     * setUseProxy and setProxyIP are called again.
     */
    public void reset() {
        super.reset();

        contentLength = 0;
        URL = null;
        hostName = null;
        headerRead = 0;

        useProxy = false;
        proxyIP = null;
        proxyPort = 3128;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int newValue) {
        contentLength = newValue;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int newValue) {
        proxyPort = newValue;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String newURL) {
        URL = newURL;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String value) {
        hostName = value;
    }

    public int getHeaderRead() {
        return headerRead;
    }

    public void setHeaderRead(int value) {
        headerRead = value;
    }

    public boolean getUseProxy() {
        return useProxy;
    }

    public void setUseProxy(boolean value) {
        useProxy = value;
    }

    public InetAddress getProxyIP() {
        return proxyIP;
    }

    public void setProxyIP(InetAddress value) {
        proxyIP = value;
    }
}
