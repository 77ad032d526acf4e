/*
 * Carries one address lookup from a router to its listeners. The sender and address are fixed at
 * construction, while a listener writes back a route with setRouteTo or sets the flag for the
 * default routing table.
 */
package org.quarolio.MsgConnect.MCBase;

import java.util.EventObject;

public class MCTranslateAddressEvent extends EventObject {
  private MCBaseRouter sender;
  private String address;
  private String routeTo;
  private boolean useDefaultRoutingTable;

  public MCTranslateAddressEvent(MCBaseRouter aSender, String anAddress) {
    super(aSender);

    // Starts with an empty route and the flag off, so these are what the sender reads back if no
    // listener changes them.
    routeTo = "";
    useDefaultRoutingTable = false;

    sender = aSender;
    address = anAddress;
  }

  public MCBaseRouter getSender() {
    return (sender);
  }

  public String getAddress() {
    return (address);
  }

  public String getRouteTo() {
    return (routeTo);
  }

  public void setRouteTo(String aRouteTo) {
    routeTo = aRouteTo;
  }

  public boolean getUseDefaultRoutingTable() {
    return (useDefaultRoutingTable);
  }

  public void setUseDefaultRoutingTable(boolean aUseDefaultRoutingTable) {
    useDefaultRoutingTable = aUseDefaultRoutingTable;
  }
}
