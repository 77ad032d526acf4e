package org.quarolio.MsgConnect.MCSocket;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.MCMessage;
import org.quarolio.MsgConnect.MCBase.MCMessageCredentials;
import org.quarolio.MsgConnect.MCBase.MCMessageHandler;
import org.quarolio.MsgConnect.MCBase.MCMessenger;
import org.quarolio.MsgConnect.MCBase.MCQueue;

public class MCSocketTransportTest {

    static final Duration LIMIT = Duration.ofSeconds(10);
    final List<Runnable> cleanup = new ArrayList<>();

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A socket transport on m and a queue "Q" whose handler answers with param1 * 2, passes
     * every message to seen, and answers code 3 by posting code 4 back to the message's source. */
    MCSocketTransport node(MCMessenger m, byte mode, int port, BlockingQueue<MCMessage> seen) throws Exception {
        MCSocketTransport t = new MCSocketTransport();
        t.setMessenger(m);
        t.setMessengerAddress("127.0.0.1");
        t.setMessengerPort(port);
        t.setTransportMode(mode);
        t.setAttemptsInterval(50);
        MCQueue q = new MCQueue("Q");
        q.setMessenger(m);
        MCMessageHandler h = q.getHandlers().add();
        h.setMsgCodeLow(1);
        h.setMsgCodeHigh(9);
        h.addMessageListener(e -> {
            e.getMessage().setResult(e.getMessage().getParam1() * 2);
            if (seen != null) seen.add(e.getMessage());
            if (e.getMessage().getMsgCode() == 3) {
                try {
                    m.postMessage(m.getMessageSource(e.getMessage()) + "|Q", MCMessenger.createMessageSimple(4, 0, 0), null);
                }
                catch (EMCError err) {
                    fail(err);
                }
            }
            return true;
        });
        cleanup.add(0, () -> { t.setActive(false); m.destroy(); });
        return t;
    }

    /** Pumps m on a thread of its own until the test ends. */
    void pump(MCMessenger m) {
        Thread th = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    m.waitMessageEx(20);
                    m.dispatchMessages();
                }
            }
            catch (Exception e) {
            }
        });
        th.start();
        cleanup.add(0, () -> {
            th.interrupt();
            try { th.join(5000); } catch (InterruptedException e) { }
        });
    }

    @AfterEach
    void tearDown() {
        cleanup.forEach(Runnable::run);
    }

    @Test
    public void serverAndClientExchangeSendPostAndCallback() {
        assertTimeoutPreemptively(LIMIT, () -> {
            MCMessenger server = new MCMessenger(), client = new MCMessenger();
            BlockingQueue<MCMessage> seen = new ArrayBlockingQueue<>(10);
            int port = freePort();
            MCSocketTransport st = node(server, MCInetTransport.stmServer, port, seen);
            MCSocketTransport ct = node(client, MCInetTransport.stmClient, freePort(), null);
            st.setActive(true);
            ct.setActive(true);
            assertEquals(port, st.getMessengerPortBound());
            pump(server);
            String to = "SOCKET:127.0.0.1:" + port + "|Q";
            assertEquals(42, client.sendMessage(to, MCMessenger.createMessageSimple(1, 21, 0), null));
            seen.clear();
            client.postMessage(to, MCMessenger.createMessageSimple(2, 5, 0), null);
            assertEquals(2, seen.poll(5, TimeUnit.SECONDS).getMsgCode());
            BlockingQueue<Integer> results = new ArrayBlockingQueue<>(1);
            client.sendMessageCallback(to, MCMessenger.createMessageSimple(1, 7, 0),
                (sender, msg) -> results.add(msg.getResult()), null, null);
            Integer r = null;
            while (r == null) {
                client.waitMessageEx(20);
                client.dispatchMessages();
                r = results.poll();
            }
            assertEquals(14, r);
        });
    }

    @Test
    public void peersExchangeBothWaysAndAgainAfterRestart() {
        assertTimeoutPreemptively(LIMIT, () -> {
            MCMessenger a = new MCMessenger(), b = new MCMessenger();
            int pa = freePort(), pb = freePort();
            MCSocketTransport ta = node(a, MCInetTransport.stmP2P, pa, null);
            MCSocketTransport tb = node(b, MCInetTransport.stmP2P, pb, null);
            ta.setActive(true);
            tb.setActive(true);
            pump(b);
            assertEquals(6, a.sendMessage("SOCKET:127.0.0.1:" + pb + "|Q", MCMessenger.createMessageSimple(1, 3, 0), null));
            tb.setActive(false);
            tb.setActive(true);
            assertEquals(pb, tb.getMessengerPortBound());
            assertEquals(8, a.sendMessage("SOCKET:127.0.0.1:" + pb + "|Q", MCMessenger.createMessageSimple(1, 4, 0), null));
        });
    }

    @Test
    public void serverPushesToTheConnectedClientThroughItsSource() {
        assertTimeoutPreemptively(LIMIT, () -> {
            MCMessenger server = new MCMessenger(), client = new MCMessenger();
            BlockingQueue<MCMessage> seen = new ArrayBlockingQueue<>(10);
            int port = freePort();
            node(server, MCInetTransport.stmServer, port, null).setActive(true);
            node(client, MCInetTransport.stmClient, freePort(), seen).setActive(true);
            pump(server);
            client.sendMessage("SOCKET:127.0.0.1:" + port + "|Q", MCMessenger.createMessageSimple(3, 1, 0), null);
            MCMessage pushed = null;
            while (pushed == null) {
                client.waitMessageEx(20);
                client.dispatchMessages();
                pushed = seen.poll();
            }
            assertEquals(4, pushed.getMsgCode());
        });
    }

    @Test
    public void connectAndDisconnectEventsAndARefusedConnection() {
        assertTimeoutPreemptively(LIMIT, () -> {
            MCMessenger server = new MCMessenger(), client = new MCMessenger();
            BlockingQueue<MCMessage> seen = new ArrayBlockingQueue<>(10);
            BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
            int port = freePort();
            MCSocketTransport st = node(server, MCInetTransport.stmServer, port, seen);
            MCSocketTransport ct = node(client, MCInetTransport.stmClient, freePort(), null);
            boolean[] allow = {true};
            st.addSocketConnectedListener(e -> {
                events.add("connected " + e.getDirection());
                e.setAllowConnection(allow[0]);
                return allow[0];
            });
            st.addSocketDisconnectedListener(e -> events.add("disconnected " + e.getDirection()));
            st.setActive(true);
            ct.setActive(true);
            pump(server);
            String to = "SOCKET:127.0.0.1:" + port + "|Q";
            assertEquals(2, client.sendMessage(to, MCMessenger.createMessageSimple(1, 1, 0), null));
            assertEquals("connected 1", events.poll(5, TimeUnit.SECONDS));
            ct.setActive(false);
            assertEquals("disconnected 1", events.poll(5, TimeUnit.SECONDS));

            allow[0] = false;
            seen.clear();
            ct.setActive(true);
            ct.setAttemptsToConnect(1);
            assertThrows(EMCError.class, () -> client.sendMessage(to, MCMessenger.createMessageSimple(1, 1, 0), null));
            assertEquals("connected 1", events.poll(5, TimeUnit.SECONDS));
            assertTrue(seen.isEmpty());
        });
    }

    @Test
    public void credentialsAreCheckedByTheReceiver() {
        assertTimeoutPreemptively(LIMIT, () -> {
            MCMessenger server = new MCMessenger(), client = new MCMessenger();
            int port = freePort();
            node(server, MCInetTransport.stmServer, port, null).setActive(true);
            node(client, MCInetTransport.stmClient, freePort(), null).setActive(true);
            server.addValidateCredentialsListener(e -> e.getCredentials() != null
                && "user".equals(e.getCredentials().getUserName()) && "secret".equals(e.getCredentials().getPassword()));
            pump(server);
            String to = "SOCKET:127.0.0.1:" + port + "|Q";
            assertEquals(10, client.sendMessage(to, MCMessenger.createMessageSimple(1, 5, 0), new MCMessageCredentials("user", "secret")));
            EMCError err = assertThrows(EMCError.class,
                () -> client.sendMessage(to, MCMessenger.createMessageSimple(1, 5, 0), new MCMessageCredentials("user", "wrong")));
            assertEquals(EMCError.WrongCredentials, err.getErrorCode());
        });
    }

    @Test
    public void senderGivesUpAfterTheAttemptsLimit() {
        assertTimeoutPreemptively(LIMIT, () -> {
            MCMessenger client = new MCMessenger();
            MCSocketTransport ct = node(client, MCInetTransport.stmClient, freePort(), null);
            ct.setAttemptsToConnect(2);
            ct.setActive(true);
            EMCError err = assertThrows(EMCError.class,
                () -> client.sendMessage("SOCKET:127.0.0.1:" + freePort() + "|Q", MCMessenger.createMessageSimple(1, 1, 0), null));
            assertNotEquals(EMCError.TransportTimeout, err.getErrorCode());
        });
    }

    @Test
    public void largeMessagesTravelThroughTempFiles() {
        assertTimeoutPreemptively(LIMIT, () -> {
            MCMessenger server = new MCMessenger(), client = new MCMessenger();
            BlockingQueue<MCMessage> seen = new ArrayBlockingQueue<>(10);
            int port = freePort();
            MCSocketTransport st = node(server, MCInetTransport.stmServer, port, seen);
            MCSocketTransport ct = node(client, MCInetTransport.stmClient, freePort(), null);
            for (MCSocketTransport t : new MCSocketTransport[] {st, ct}) {
                t.setUseTempFilesForIncoming(true);
                t.setUseTempFilesForOutgoing(true);
                t.setIncomingMemoryThreshold(1024);
                t.setOutgoingMemoryThreshold(1024);
                t.setActive(true);
            }
            pump(server);
            byte[] data = new byte[1 << 20];
            new java.util.Random(1).nextBytes(data);
            assertEquals(2, client.sendMessage("SOCKET:127.0.0.1:" + port + "|Q",
                MCMessenger.createMessageFromBinary(1, 1, 0, data, true), null));
            assertArrayEquals(data, seen.poll(5, TimeUnit.SECONDS).getData());
        });
    }
}
