/*
 * Declares the paired encrypt and decrypt hooks an encryption transformer implements, each
 * returning a boolean.
 */
package org.quarolio.MsgConnect.MCBase;

public abstract class MCBaseEncryption extends MCBaseTransformer {
  protected abstract boolean encrypt(String destAddress, MCMessageDataHolder msgData);
  protected abstract boolean decrypt(String senderAddress, MCMessageDataHolder msgData);
}
