/*
 * Declares a connection entry type that adds no members and inherits all state and behaviour from
 * MCInetConnectionEntry.
 */
package org.quarolio.MsgConnect.MCSocket;

public class MCSocketConnectionEntry extends MCInetConnectionEntry {
}
