/*
 * Checks the HTTP transport between messengers on loopback: a client sends and posts to a server,
 * and a message the server addresses to one of two polling clients is delivered to that client
 * only. The node helper makes every transport poll every 50 ms, so replies and queued messages
 * come back well inside the 10-second limit.
 */
package org.quarolio.MsgConnect.MCHttpSocket;

import static org.junit.jupiter.api.Assertions.*;
import static org.quarolio.MsgConnect.MCSocket.Peers.freePort;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quarolio.MsgConnect.MCBase.MCMessage;
import org.quarolio.MsgConnect.MCBase.MCMessenger;
import org.quarolio.MsgConnect.MCSocket.MCInetTransport;
import org.quarolio.MsgConnect.MCSocket.Peers;

public class MCHttpTransportTest {

    static final Duration LIMIT = Duration.ofSeconds(10);
    final Peers peers = new Peers();
    final MCMessenger server = new MCMessenger();
    final BlockingQueue<MCMessage> seen = new ArrayBlockingQueue<>(10);

    @AfterEach
    void tearDown() throws Exception {
        peers.close();
    }

    /** An active HTTP transport on m that polls every 50 ms. */
    void node(MCMessenger m, byte mode, int port, BlockingQueue<MCMessage> seen) throws Exception {
        MCHttpTransport t = peers.node(m, new MCHttpTransport(), mode, port, seen);
        t.setRequestTime(50);
        t.setActive(true);
    }

    @Test
    public void clientSendsAndPostsToTheServer() {
        assertTimeoutPreemptively(LIMIT, () -> {
            MCMessenger client = new MCMessenger();
            int port = freePort();
            node(server, MCInetTransport.stmServer, port, seen);
            node(client, MCInetTransport.stmClient, freePort(), null);
            peers.pump(server);
            String to = "HTTP:127.0.0.1:" + port + "|Q";
            // 42 is 21 doubled, the result the test expects back from the server for param 21.
            assertEquals(42, client.sendMessage(to, MCMessenger.createMessageSimple(1, 21, 0), null));
            // Cleared after the send, so only the posted message, not the sent one, can be polled
            // next.
            seen.clear();
            // postMessage does not wait for a result, so arrival is checked by polling seen for up
            // to five seconds.
            client.postMessage(to, MCMessenger.createMessageSimple(2, 5, 0), null);
            assertEquals(2, seen.poll(5, TimeUnit.SECONDS).getMsgCode());
        });
    }

    @Test
    public void aMessageForOneOfTwoPollingClientsReachesThatClientOnly() {
        assertTimeoutPreemptively(LIMIT, () -> {
            MCMessenger a = new MCMessenger(), b = new MCMessenger();
            BlockingQueue<MCMessage> seenB = new ArrayBlockingQueue<>(10);
            int port = freePort(), pa = freePort();
            // The server gets no seen queue here; only the two clients' queues are watched.
            node(server, MCInetTransport.stmServer, port, null);
            node(a, MCInetTransport.stmClient, pa, seen);
            node(b, MCInetTransport.stmClient, freePort(), seenB);
            peers.pump(server);
            // queued on the server for a, before any client polls
            server.postMessage("HTTP:127.0.0.1:" + pa + "|Q", MCMessenger.createMessageSimple(4, 0, 0), null);
            String to = "HTTP:127.0.0.1:" + port + "|Q";
            // b contacts the server first and so is polling while the message for a waits; the 300
            // ms sleep gives b several 50 ms polls in which it could wrongly pick that message up.
            assertEquals(2, b.sendMessage(to, MCMessenger.createMessageSimple(1, 1, 0), null));
            peers.pump(b);
            Thread.sleep(300);
            // a makes its first contact only now, after b has had its chance, and pumpFor then
            // waits up to 5000 ms for the message on a's side.
            assertEquals(2, a.sendMessage(to, MCMessenger.createMessageSimple(1, 1, 0), null));
            assertEquals(4, Peers.pumpFor(a, 5000, seen).getMsgCode());
            // seenB staying empty shows the message went only to a's address.
            assertTrue(seenB.isEmpty());
        });
    }
}
