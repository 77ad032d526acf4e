package org.quarolio.MsgConnect.MCBase;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

public class MCMessengerTest {

    @Test
    public void setLicenseKeyRefusesKeysOfTheWrongLength() {
        assertFalse(MCMessenger.setLicenseKey(""));
        assertFalse(MCMessenger.setLicenseKey("0123456789"));
        assertFalse(MCMessenger.setLicenseKey("0123456789ABCDEF0123456789ABCDEF"));
    }
}
