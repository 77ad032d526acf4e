/*
 * Declares the paired seal and unseal hooks a sealing transformer implements, each returning a
 * boolean.
 */
package org.quarolio.MsgConnect.MCBase;

public abstract class MCBaseSealing extends MCBaseTransformer {
  protected abstract boolean seal(String destAddress, MCMessageDataHolder msgData);
  protected abstract boolean unseal(String senderAddress, MCMessageDataHolder msgData);
}
