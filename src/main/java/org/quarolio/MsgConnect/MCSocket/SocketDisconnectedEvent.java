package org.quarolio.MsgConnect.MCSocket;

import java.util.EventObject;

/**
 * SocketDisconnectedEvent class
 */
public class SocketDisconnectedEvent extends EventObject {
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
     * Constructor
     *
     * @param source Object
     * @param direction int
     * @param remoteHost String
     * @param remotePort int
     */
    public SocketDisconnectedEvent(Object source, int direction, String remoteHost, int remotePort) {
        // Holds the same direction, host and port as SocketConnectedEvent, all fixed at
        // construction, with no value a listener can change.
        super (source);
        this.Direction = direction;
        this.RemoteHost = remoteHost;
        this.RemotePort = remotePort;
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
}
