/*
 * Declares an EventListener callback that takes an MCTranslateAddressEvent and returns a boolean.
 */
package org.quarolio.MsgConnect.MCBase;

import java.util.EventListener;

public interface MCTranslateAddressListener extends EventListener {
    boolean translateAddress(MCTranslateAddressEvent e);
}
