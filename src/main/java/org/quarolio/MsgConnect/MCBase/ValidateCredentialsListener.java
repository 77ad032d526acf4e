package org.quarolio.MsgConnect.MCBase;

import java.util.EventListener;

/**
 * MCMessenger asks it whether an incoming message's credentials are valid: true accepts.
 */
public interface ValidateCredentialsListener extends EventListener {
    boolean ValidateCredentials(ValidateCredentialsEvent e);
}
