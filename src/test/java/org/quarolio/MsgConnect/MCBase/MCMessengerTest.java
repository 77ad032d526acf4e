/*
 * Checks two static helpers of the messenger: that the license key setter returns false for keys
 * of lengths 0, 10 and 32 characters, and that a message built from text carries the encoder's
 * bytes of that text and nothing else.
 */
package org.quarolio.MsgConnect.MCBase;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class MCMessengerTest {

    @Test
    public void setLicenseKeyRefusesKeysOfTheWrongLength() {
        assertFalse(MCMessenger.setLicenseKey(""));
        assertFalse(MCMessenger.setLicenseKey("0123456789"));
        assertFalse(MCMessenger.setLicenseKey("0123456789ABCDEF0123456789ABCDEF"));
    }

    @Test
    public void createMessageFromTextCarriesExactlyTheEncodedText() {
        // UTF-8 sizes its output at 1.1 bytes a character, so ten ASCII characters leave room to spare.
        String text = "0123456789";
        MCMessage msg = MCMessenger.createMessageFromText(1, 0, 0, text, StandardCharsets.UTF_8.newEncoder(), false);
        // The data must equal the encoded bytes exactly, so any spare room the encoder set aside
        // must not show up as trailing bytes.
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), msg.getData());
    }
}
