/*
 * Checks that a router set on a client messenger finds a destination for addresses it cannot
 * resolve on its own, once through a routing rule and once through a translate-address listener,
 * using two in-process nodes from LocalNodes. The results asserted tell which queue answered: 10
 * and 15 are the param 5 times the last argument given to each queue, 2 and 3. An address that
 * neither route matches fails with BadDestinationName.
 */
package org.quarolio.MsgConnect.MCBase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test runs on a separate thread and fails after 20 seconds, so a send that never returns
 * ends the test instead of hanging the run.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class MCRouterTest {

    private final LocalNodes nodes = new LocalNodes();

    @AfterEach
    public void cleanUp() throws Exception {
        nodes.close();
    }

    @Test
    public void routingRuleAndTranslateAddressEventRouteToTheirQueue() throws Exception {
        MCDirectTransport client = nodes.node(false);
        MCDirectTransport server = nodes.node(true);
        nodes.queue(server.getMessenger(), "Rule", 1, 1, 2);
        nodes.queue(server.getMessenger(), "Event", 1, 1, 3);
        MCRouter router = new MCRouter();
        router.setMessenger(client.getMessenger());
        // The rule is written as lowercase "ruled" while the send uses "Ruled", so the test also
        // checks that rule matching ignores case.
        router.SetRoutingRule("LOCAL:ruled", "LOCAL:" + server.getTransportID());
        router.addTranslateAddessListener(e -> {
            // Only LOCAL:evented, compared without case, is routed by the listener; it returns
            // false for any other address, which leaves LOCAL:nowhere unrouted.
            if (!e.getAddress().equalsIgnoreCase("LOCAL:evented"))
                return false;
            e.setRouteTo("LOCAL:" + server.getTransportID());
            e.setUseDefaultRoutingTable(false);
            return true;
        });
        MCMessenger c = client.getMessenger();

        assertEquals(10, c.sendMessage("LOCAL:Ruled|Rule", MCMessenger.createMessageSimple(1, 5, 0), null));
        assertEquals(15, c.sendMessage("LOCAL:evented|Event", MCMessenger.createMessageSimple(1, 5, 0), null));
        // "nowhere" matches neither the rule nor the listener, so the send throws instead of
        // returning a result.
        EMCError unrouted = assertThrows(EMCError.class,
            () -> c.sendMessage("LOCAL:nowhere|Rule", MCMessenger.createMessageSimple(1, 5, 0), null));
        assertEquals(EMCError.BadDestinationName, unrouted.getErrorCode());
    }
}
