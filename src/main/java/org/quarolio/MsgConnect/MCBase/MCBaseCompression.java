/*
 * Declares the paired compress and decompress hooks a compression transformer implements, each
 * returning a boolean.
 */
package org.quarolio.MsgConnect.MCBase;

public abstract class MCBaseCompression extends MCBaseTransformer {
  protected abstract boolean compress(String destAddress, MCMessageDataHolder msgData);
  protected abstract boolean decompress(String senderAddress, MCMessageDataHolder msgData);
}
