package org.quarolio.MsgConnect;

/**
 * Holder for a client ID, port and IP string. Setters store values unchecked; the defaults are 0,
 * 0 and null.
 */
public class MCRemoteAddress {
  
  //Clients ID
  protected int fClientID = 0;
  //ID of the connection the client uses
  protected int fConnID = 0;
  //Port on the Internet that is used by client to
  //connect to the server
  protected int fPort = 0;
  //IP address that is used by client to
  //connect to the server
  protected String fIP = null;
  
  public void setClientID(int nClientID)
  {
    fClientID = nClientID;
  }
  
  public int getClientID()
  {
    return fClientID;
  }
  
  public void setConnID(int nConnID)
  {
    fConnID = nConnID;
  }
  
  public int getConnID()
  {
    return fConnID;
  }
  
  public void setPort(int nPort)
  {
    fPort = nPort;
  }
  
  public int getPort()
  {
    return fPort;
  }
  
  public void setIP(String sIP)
  {
    fIP = sIP;
  }
  
  public String getIP()
  {
    return fIP;
  }

}
