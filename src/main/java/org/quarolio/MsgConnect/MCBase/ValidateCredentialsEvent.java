/*
 * Event that pairs a message with the credentials sent with it, so a listener can inspect both;
 * neither can be replaced after construction.
 */
package org.quarolio.MsgConnect.MCBase;

import java.util.EventObject;

public class ValidateCredentialsEvent extends EventObject {
  private MCMessage message;
  private MCMessageCredentials credentials;

  public ValidateCredentialsEvent(Object source, MCMessage aMessage, MCMessageCredentials aCredentials) {
    super(source);

    message = aMessage;
    credentials = aCredentials;
  }

  public MCMessage getMessage() {
    return (message);
  }

  public MCMessageCredentials getCredentials() {
    return (credentials);
  }
}
