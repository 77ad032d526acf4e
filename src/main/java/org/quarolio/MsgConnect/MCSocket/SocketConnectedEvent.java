package org.quarolio.MsgConnect.MCSocket;

import java.util.EventObject;

/**
 * SocketConnectedEvent class
 */
public class SocketConnectedEvent extends EventObject {
    /**
     * RemoteHost field
     */
    private String RemoteHost;

    /**
     * RemotePort field
     */
    private int RemotePort;

    /**
     * Direction field
     */
    private int Direction;

    /**
     * AllowConnection field
     */
    private boolean AllowConnection;

    /**
     * Constructor
     *
     * @param source Object
     * @param direction int
     * @param remoteHost String
     * @param remotePort int
     * @param allowConnection boolean
     */
    public SocketConnectedEvent(Object source, int direction, String remoteHost, int remotePort, boolean allowConnection) {
        // Direction, host and port are fixed here. allowConnection is the only value that can
        // change after construction, through setAllowConnection.
        super(source);
        this.Direction = direction;
        this.RemoteHost = remoteHost;
        this.RemotePort = remotePort;
        this.AllowConnection = allowConnection;
    }

    /**
     * getDirection
     *
     * @return int
     */
    public int getDirection() {
        return this.Direction;
    }

    /**
     * getRemoteHost
     *
     * @return String
     */
    public String getRemoteHost() {
        return this.RemoteHost;
    }

    /**
     * getRemotePort
     *
     * @return int
     */
    public int getRemotePort() {
        return this.RemotePort;
    }

    /**
     * setAllowConnection
     *
     * @param value boolean
     */
    public void setAllowConnection(boolean value) {
        // Overrides the allowConnection value given to the constructor, so a listener can change
        // the decision this event carries.
        this.AllowConnection = value;
    }

    /**
     * getAllowConnection
     *
     * @return boolean
     */
    public boolean getAllowConnection() {
        return this.AllowConnection;
    }
}
