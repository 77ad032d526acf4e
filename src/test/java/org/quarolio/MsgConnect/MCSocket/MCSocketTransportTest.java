/*
 * Runs the TCP socket transport end to end on loopback. Each test builds messengers through Peers,
 * which gives each one a transport and a queue "Q" whose handler doubles param1, records the
 * message in an optional queue and records its source. The tests then send, post, push back or
 * relay messages and check results, error codes and connection events. Peers registers every node
 * and pump thread, so tearDown can stop and destroy them. The receiving side is usually pumped on
 * a background thread. Replies reach the sender either as the return value of its blocking call or
 * through Peers.pumpFor on the test thread.
 */
package org.quarolio.MsgConnect.MCSocket;

import static org.junit.jupiter.api.Assertions.*;
import static org.quarolio.MsgConnect.MCSocket.Peers.freePort;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quarolio.MsgConnect.IntegerHolder;
import org.quarolio.MsgConnect.MCRemoteAddress;
import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.MCMessage;
import org.quarolio.MsgConnect.MCBase.MCMessageCredentials;
import org.quarolio.MsgConnect.MCBase.MCMessageHandler;
import org.quarolio.MsgConnect.MCBase.MCMessageInfo;
import org.quarolio.MsgConnect.MCBase.MCMessenger;
import org.quarolio.MsgConnect.MCBase.MCQueue;
import org.quarolio.MsgConnect.MCCompression.MCZLibCompression;

public class MCSocketTransportTest {

    /**
     * Preemptive per-test limit, so a transport that hangs fails its test instead of blocking the
     * run.
     */
    static final Duration LIMIT = Duration.ofSeconds(10);
    final Peers peers = new Peers();
    /**
     * In the P2P tests these names only tell the two messengers apart; neither acts as a server.
     */
    final MCMessenger server = new MCMessenger(), client = new MCMessenger();
    /**
     * Capacity ten: the handler uses add, which throws once the queue is full, so tests clear it
     * between rounds that fill it.
     */
    final BlockingQueue<MCMessage> seen = new ArrayBlockingQueue<>(10);

    @AfterEach
    void tearDown() throws Exception {
        // Cleanup actions were inserted at the front, so they run newest first: pumps stop before
        // their transports are deactivated and their messengers destroyed.
        peers.close();
    }

    MCSocketTransport node(MCMessenger m, byte mode, int port, BlockingQueue<MCMessage> seen) throws Exception {
        return peers.node(m, new MCSocketTransport(), mode, port, seen);
    }

    @Test
    public void serverAndClientExchangeSendPostAndCallback() {
        assertTimeoutPreemptively(LIMIT, () -> {
            int port = freePort();
            // The server transport is activated after the client's; nothing is sent until the
            // server is both active and pumped.
            MCSocketTransport st = node(server, MCInetTransport.stmServer, port, seen);
            node(client, MCInetTransport.stmClient, freePort(), null).setActive(true);
            st.setActive(true);
            assertEquals(port, st.getMessengerPortBound());
            // The server's handler must run on its own thread while the client blocks inside
            // sendMessage.
            peers.pump(server);
            String to = "SOCKET:127.0.0.1:" + port + "|Q";
            // The Q handler answers param1 * 2, so 21 gives 42.
            assertEquals(42, client.sendMessage(to, MCMessenger.createMessageSimple(1, 21, 0), null));
            // The send above already put its message in seen; clearing it leaves only the post to
            // be checked.
            seen.clear();
            client.postMessage(to, MCMessenger.createMessageSimple(2, 5, 0), null);
            // A post returns no result, so the test waits for the handler to record code 2; poll
            // gives null after 5 s, and the test then fails.
            assertEquals(2, seen.poll(5, TimeUnit.SECONDS).getMsgCode());
            BlockingQueue<MCMessage> results = new ArrayBlockingQueue<>(1);
            // The callback runs during the client's dispatch, so pumpFor pumps the client on this
            // thread until results holds the reply, 7 * 2 = 14.
            client.sendMessageCallback(to, MCMessenger.createMessageSimple(1, 7, 0),
                (sender, msg) -> results.add(msg), null, null);
            assertEquals(14, Peers.pumpFor(client, 5000, results).getResult());
        });
    }

    @Test
    public void anUnresolvableAddressLeavesTheServerRunning() {
        assertTimeoutPreemptively(LIMIT, () -> {
            int port = freePort();
            MCSocketTransport st = node(server, MCInetTransport.stmServer, port, null);
            st.setActive(true);
            node(client, MCInetTransport.stmClient, freePort(), null).setActive(true);
            peers.pump(server);
            // An "ip:port" string is rejected as an address while the transport is active; the
            // next lines check that it keeps listening and answering, 1 * 2 = 2.
            EMCError err = assertThrows(EMCError.class, () -> st.setMessengerAddress("127.0.0.1:" + port));
            assertEquals(EMCError.InvalidAddress, err.getErrorCode());
            assertTrue(st.getActive());
            assertEquals(2, client.sendMessage("SOCKET:127.0.0.1:" + port + "|Q", MCMessenger.createMessageSimple(1, 1, 0), null));
        });
    }

    @Test
    public void peersExchangeBothWaysAndAgainAfterRestart() {
        assertTimeoutPreemptively(LIMIT, () -> {
            int pa = freePort(), pb = freePort();
            // Both P2P nodes listen. Only the receiving messenger, client, is pumped; server just
            // sends and blocks for the result, 3 * 2 = 6.
            node(server, MCInetTransport.stmP2P, pa, null).setActive(true);
            MCSocketTransport tb = node(client, MCInetTransport.stmP2P, pb, null);
            tb.setActive(true);
            peers.pump(client);
            assertEquals(6, server.sendMessage("SOCKET:127.0.0.1:" + pb + "|Q", MCMessenger.createMessageSimple(1, 3, 0), null));
            // Deactivating and reactivating must bind pb again, and a later send to that port
            // still gets 4 * 2 = 8.
            tb.setActive(false);
            tb.setActive(true);
            assertEquals(pb, tb.getMessengerPortBound());
            assertEquals(8, server.sendMessage("SOCKET:127.0.0.1:" + pb + "|Q", MCMessenger.createMessageSimple(1, 4, 0), null));
        });
    }

    @Test
    public void serverPushesToTheConnectedClientThroughItsSource() {
        assertTimeoutPreemptively(LIMIT, () -> {
            int port = freePort();
            node(server, MCInetTransport.stmServer, port, null).setActive(true);
            node(client, MCInetTransport.stmClient, freePort(), seen).setActive(true);
            peers.pump(server);
            client.sendMessage("SOCKET:127.0.0.1:" + port + "|Q", MCMessenger.createMessageSimple(1, 1, 0), null);
            // The first source the server's handler recorded is the client's address as seen over
            // this connection; appending "|Q" posts back down it to the client's queue.
            server.postMessage(peers.sources.poll() + "|Q", MCMessenger.createMessageSimple(4, 0, 0), null);
            assertEquals(4, Peers.pumpFor(client, 5000, seen).getMsgCode());
        });
    }

    @Test
    public void connectAndDisconnectEventsAndARefusedConnection() {
        assertTimeoutPreemptively(LIMIT, () -> {
            BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
            int port = freePort();
            MCSocketTransport st = node(server, MCInetTransport.stmServer, port, seen);
            MCSocketTransport ct = node(client, MCInetTransport.stmClient, freePort(), null);
            // A one-element array so the listener lambda reads the value as it is changed later in
            // the test.
            boolean[] allow = {true};
            // The listener both sets the event's flag and returns the same value, so the
            // connection is allowed or refused consistently.
            st.addSocketConnectedListener(e -> {
                events.add("connected " + e.getDirection());
                e.setAllowConnection(allow[0]);
                return allow[0];
            });
            st.addSocketDisconnectedListener(e -> events.add("disconnected " + e.getDirection()));
            st.setActive(true);
            ct.setActive(true);
            peers.pump(server);
            String to = "SOCKET:127.0.0.1:" + port + "|Q";
            assertEquals(2, client.sendMessage(to, MCMessenger.createMessageSimple(1, 1, 0), null));
            // The connect and disconnect events arrive with direction 1 in this setup.
            assertEquals("connected 1", events.poll(5, TimeUnit.SECONDS));
            ct.setActive(false);
            assertEquals("disconnected 1", events.poll(5, TimeUnit.SECONDS));

            // Second round: the server refuses the connection, and with one connect attempt the
            // send fails at once.
            allow[0] = false;
            seen.clear();
            ct.setActive(true);
            ct.setAttemptsToConnect(1);
            assertThrows(EMCError.class, () -> client.sendMessage(to, MCMessenger.createMessageSimple(1, 1, 0), null));
            // The listener still fires for the refused connection, but seen stays empty because
            // the handler never runs.
            assertEquals("connected 1", events.poll(5, TimeUnit.SECONDS));
            assertTrue(seen.isEmpty());
        });
    }

    @Test
    public void credentialsAreCheckedByTheReceiver() {
        assertTimeoutPreemptively(LIMIT, () -> {
            int port = freePort();
            node(server, MCInetTransport.stmServer, port, null).setActive(true);
            node(client, MCInetTransport.stmClient, freePort(), null).setActive(true);
            // Only the pair user/secret is accepted; a null credentials object is also refused.
            server.addValidateCredentialsListener(e -> e.getCredentials() != null
                && "user".equals(e.getCredentials().getUserName()) && "secret".equals(e.getCredentials().getPassword()));
            peers.pump(server);
            String to = "SOCKET:127.0.0.1:" + port + "|Q";
            // Accepted credentials let the handler answer 5 * 2 = 10.
            assertEquals(10, client.sendMessage(to, MCMessenger.createMessageSimple(1, 5, 0), new MCMessageCredentials("user", "secret")));
            EMCError err = assertThrows(EMCError.class,
                () -> client.sendMessage(to, MCMessenger.createMessageSimple(1, 5, 0), new MCMessageCredentials("user", "wrong")));
            assertEquals(EMCError.WrongCredentials, err.getErrorCode());
        });
    }

    @Test
    public void senderGivesUpAfterTheAttemptsLimit() {
        assertTimeoutPreemptively(LIMIT, () -> {
            // No one listens on the fresh free port, so both attempts fail. Peers set the interval
            // to 50 ms, which keeps the test short.
            MCSocketTransport ct = node(client, MCInetTransport.stmClient, freePort(), null);
            ct.setAttemptsToConnect(2);
            ct.setActive(true);
            EMCError err = assertThrows(EMCError.class,
                () -> client.sendMessage("SOCKET:127.0.0.1:" + freePort() + "|Q", MCMessenger.createMessageSimple(1, 1, 0), null));
            assertEquals(EMCError.ConnectionFailed, err.getErrorCode());
        });
    }

    @Test
    public void largeMessagesTravelThroughTempFiles() {
        assertTimeoutPreemptively(LIMIT, () -> {
            int port = freePort();
            MCSocketTransport st = node(server, MCInetTransport.stmServer, port, seen);
            MCSocketTransport ct = node(client, MCInetTransport.stmClient, freePort(), null);
            // Both ends spill to temp files above 1024 bytes, so the message passes through files
            // on each side.
            for (MCSocketTransport t : new MCSocketTransport[] {st, ct}) {
                t.setUseTempFilesForIncoming(true);
                t.setUseTempFilesForOutgoing(true);
                t.setIncomingMemoryThreshold(1024);
                t.setOutgoingMemoryThreshold(1024);
                t.setActive(true);
            }
            peers.pump(server);
            // 1 << 20 = 1,048,576 bytes, seeded with 1 so the content is the same on every run.
            byte[] data = new byte[1 << 20];
            new java.util.Random(1).nextBytes(data);
            assertEquals(2, client.sendMessage("SOCKET:127.0.0.1:" + port + "|Q",
                MCMessenger.createMessageFromBinary(1, 1, 0, data, true), null));
            assertArrayEquals(data, seen.poll(5, TimeUnit.SECONDS).getData());
        });
    }

    @Test
    public void anOversizedMessageIsRefusedWithoutRunningTheHandler() {
        assertTimeoutPreemptively(LIMIT, () -> {
            int port = freePort();
            MCSocketTransport st = node(server, MCInetTransport.stmServer, port, seen);
            MCSocketTransport ct = node(client, MCInetTransport.stmClient, freePort(), null);
            // Only the receiver has the 2000-byte limit. The sender compresses the 10000 zero
            // bytes, so the receiver refuses the message while the handler stays unrun.
            st.setMaxMsgSize(2000);
            for (MCSocketTransport t : new MCSocketTransport[] {st, ct}) {
                t.setCompressor(new MCZLibCompression(9));
                t.setActive(true);
            }
            peers.pump(server);
            EMCError err = assertThrows(EMCError.class, () -> client.sendMessage("SOCKET:127.0.0.1:" + port + "|Q",
                MCMessenger.createMessageFromBinary(1, 1, 0, new byte[10000], true), null));
            assertEquals(EMCError.GenTransportFailure, err.getErrorCode());
            assertTrue(seen.isEmpty());
        });
    }

    @Test
    public void aRelayAddressGoesThroughAHopThatAllowsRouting() {
        assertTimeoutPreemptively(LIMIT, () -> {
            MCMessenger hop = new MCMessenger();
            BlockingQueue<MCMessage> hopSeen = new ArrayBlockingQueue<>(10);
            int ph = freePort(), pd = freePort();
            // Three P2P nodes: client sends, hop forwards, and server hosts the queue "T" next to
            // its Q.
            node(client, MCInetTransport.stmP2P, freePort(), null).setActive(true);
            MCSocketTransport th = node(hop, MCInetTransport.stmP2P, ph, hopSeen);
            th.setRoutingAllowed(true);
            th.setActive(true);
            node(server, MCInetTransport.stmP2P, pd, null).setActive(true);
            MCQueue triple = new MCQueue("T");
            triple.setMessenger(server);
            MCMessageHandler h = triple.getHandlers().add();
            h.setMsgCodeLow(1);
            h.setMsgCodeHigh(1);
            // T triples param1, so a result of 15 = 5 * 3 shows the message was handled at server
            // rather than at hop, where Q would double it.
            h.addMessageListener(e -> { e.getMessage().setResult(e.getMessage().getParam1() * 3); return true; });
            peers.pump(hop);
            peers.pump(server);
            String via = "SOCKET:127.0.0.1:" + ph + "|SOCKET:127.0.0.1:" + pd + "|";
            assertEquals(15, client.sendMessage(via + "T", MCMessenger.createMessageSimple(1, 5, 0), null));
            // With routing off, the hop does not forward. The timed send returns false after 2000
            // ms, and hop's own Q handler never sees the message.
            th.setRoutingAllowed(false);
            assertFalse(client.sendMessageTimeout(via + "Q", MCMessenger.createMessageSimple(1, 5, 0), 2000, false, null, new IntegerHolder()));
            assertTrue(hopSeen.isEmpty());
        });
    }

    @Test
    public void deactivatingReturnsWhileAPeerNeverAnswersTheHandshake() {
        assertTimeoutPreemptively(LIMIT, () -> {
            // This socket accepts but never writes, so the transport's handshake with it never
            // completes.
            try (ServerSocket silent = new ServerSocket(0)) {
                MCSocketTransport ct = node(client, MCInetTransport.stmClient, freePort(), null);
                ct.setActive(true);
                client.postMessage("SOCKET:127.0.0.1:" + silent.getLocalPort() + "|Q", MCMessenger.createMessageSimple(1, 1, 0), null);
                // Deactivating while that connection waits on the handshake must return within
                // LIMIT for the test to pass.
                try (Socket peer = silent.accept()) {
                    ct.setActive(false);
                }
            }
        });
    }

    @Test
    public void messagesArriveWhenTheBytesComeOneAtATime() {
        assertTimeoutPreemptively(LIMIT, () -> {
            int port = freePort();
            node(server, MCInetTransport.stmServer, port, null).setActive(true);
            node(client, MCInetTransport.stmClient, freePort(), null).setActive(true);
            peers.pump(server);
            // The message goes through a relay that passes one byte per millisecond each way; the
            // result is still 21 * 2 = 42.
            assertEquals(42, client.sendMessage("SOCKET:127.0.0.1:" + slowRelayTo(port) + "|Q",
                MCMessenger.createMessageSimple(1, 21, 0), null));
        });
    }

    @Test
    public void cleanupOfAnExpiredMessageAndAPostOnTheSameConnectionBothFinish() {
        assertTimeoutPreemptively(LIMIT, () -> {
            try (ServerSocket silent = new ServerSocket(0)) {
                String to = "SOCKET:127.0.0.1:" + silent.getLocalPort() + "|Q";
                Thread[] post = new Thread[1];
                MCSocketTransport ct = peers.node(client, new MCSocketTransport() {
                    // Cleanup holds the connection's locks when it cancels the expired message; a
                    // post is made to wait for them first.
                    @Override
                    protected void cancelMessage(List queue, MCMessageInfo info) {
                        // Only the first cancellation that has a queue starts the competing post.
                        // The spin makes sure the post thread is blocked before the cancellation
                        // goes on.
                        if (queue != null && post[0] == null) {
                            post[0] = new Thread(() -> {
                                try { client.postMessage(to, MCMessenger.createMessageSimple(1, 2, 0), null); }
                                catch (EMCError e) { }
                            });
                            post[0].start();
                            while (post[0].getState() != Thread.State.WAITING) Thread.onSpinWait();
                        }
                        super.cancelMessage(queue, info);
                    }
                }, MCInetTransport.stmClient, freePort(), null);
                ct.setActive(true);
                // A 1 ms timeout, and the silent peer never answers, so the message has expired by
                // the time cleanup runs after the 20 ms sleep.
                client.sendMessageTimeoutCallback(to, MCMessenger.createMessageSimple(1, 1, 0), 1, null, null, null, null, null);
                Thread.sleep(20);
                // Both the cleanup thread and the post it set off must end within 3 s each.
                Thread cleanup = new Thread(ct::cleanupMessages);
                cleanup.start();
                cleanup.join(3000);
                assertFalse(cleanup.isAlive());
                post[0].join(3000);
                assertFalse(post[0].isAlive());
            }
        });
    }

    @Test
    public void aClientIDAloneBeforeTheAddressGivesNoConnectionID() {
        MCRemoteAddress r = new MCRemoteAddress();
        // The leading 5 is taken as the client ID. The connection ID stays 0, and the IP and port
        // are parsed from the rest.
        assertTrue(MCInetTransport.parseRemoteAddr("5:127.0.0.1:1458", r));
        assertEquals(5, r.getClientID());
        assertEquals(0, r.getConnID());
        assertEquals("127.0.0.1", r.getIP());
        assertEquals(1458, r.getPort());
    }

    /** Relays one connection from a free port to port, a byte at a time each way. */
    int slowRelayTo(int port) throws Exception {
        // A listener on an ephemeral port that takes exactly one connection.
        ServerSocket relay = new ServerSocket(0);
        Thread th = new Thread(() -> {
            try (Socket a = relay.accept(); Socket b = new Socket("127.0.0.1", port)) {
                // A second thread copies the reverse direction, so both ways run at the same time.
                new Thread(() -> copy(b, a)).start();
                copy(a, b);
            }
            catch (IOException e) {
            }
        });
        th.start();
        // Closing the relay unblocks accept if no one connected; join waits at most 5 s.
        peers.cleanup.add(() -> {
            try { relay.close(); th.join(5000); } catch (Exception e) { }
        });
        return relay.getLocalPort();
    }

    static void copy(Socket from, Socket to) {
        try {
            // Without Nagle's algorithm each byte goes out in its own segment, so the receiver
            // really sees them one at a time.
            to.setTcpNoDelay(true);
            // Copies one byte, then sleeps 1 ms, until end of stream; an exception from either
            // socket ends the copy silently.
            for (int c; (c = from.getInputStream().read()) != -1; Thread.sleep(1)) to.getOutputStream().write(c);
        }
        catch (Exception e) {
        }
    }
}
