/*
 * Starts real proxy processes on loopback, sends a message from a client messenger through a
 * socket or HTTP transport set up for that proxy to a server messenger, and checks the reply; a
 * refused login shows as the send timing out while the handler count stays unchanged. Every
 * process, transport, messenger and pump thread a helper creates is added to a list, and stopAll
 * tears them down after each test in order: pumps, transports, messengers, then proxies with their
 * child processes. A plain stream socket that cannot finish connecting is also checked to fail
 * with EMCError.
 */
package org.quarolio.MsgConnect.MCSock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quarolio.MsgConnect.IntegerHolder;
import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.LocalNodes;
import org.quarolio.MsgConnect.MCBase.MCMessageHandler;
import org.quarolio.MsgConnect.MCBase.MCMessenger;
import org.quarolio.MsgConnect.MCBase.MCQueue;
import org.quarolio.MsgConnect.MCHttpSocket.MCHttpTransport;
import org.quarolio.MsgConnect.MCSocket.MCInetTransport;
import org.quarolio.MsgConnect.MCSocket.MCSocketTransport;

/**
 * Socket transports through Debian's proxies started on loopback: microsocks (SOCKS5), danted
 * (SOCKS4) and tinyproxy (HTTP CONNECT and forward proxy); and the socket factory's events.
 */
public class ProxyTest {

    @TempDir
    Path dir;
    private final List<Process> proxies = new ArrayList<>();
    private final List<MCInetTransport> transports = new ArrayList<>();
    private final List<MCMessenger> messengers = new ArrayList<>();
    private final List<Thread> pumps = new ArrayList<>();
    /**
     * Shared by every queue in a test, server and client alike, so later checks compare against a
     * count read before sending.
     */
    private final AtomicInteger handled = new AtomicInteger();

    /**
     * Binding port 0 lets the system choose a free port, which is released at once: free when
     * returned but not reserved.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a proxy listening on port and waits until the port accepts connections. */
    private void startProxy(int port, String... cmd) throws Exception {
        // Proxy output, errors included, goes to proxy.log in the temporary directory, which the
        // tests search to confirm traffic went through the proxy; each test starts one proxy, so
        // one log name is enough.
        proxies.add(new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(dir.resolve("proxy.log").toFile()).start());
        // Tries to connect every 50 ms for up to 10 seconds; past the deadline the last connect
        // error is thrown, so a proxy that never starts fails the test with that error.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The probe socket is closed at once by try-with-resources; it only shows that the
            // port is open.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            }
            catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    private String proxyLog() throws IOException {
        return Files.readString(dir.resolve("proxy.log"));
    }

    /**
     * Returns the written file's path as a string, ready for the proxy's command line.
     */
    private String writeConf(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    /** A queue "Q" on m whose handler counts each message of code 1, takes param2 ms and doubles
     * its param1. */
    private void addQueue(MCMessenger m) throws Exception {
        MCQueue queue = new MCQueue("Q");
        queue.setMessenger(m);
        // The handler takes only message code 1, the code every message in this class is created
        // with.
        MCMessageHandler handler = queue.getHandlers().add();
        handler.setMsgCodeLow(1);
        handler.setMsgCodeHigh(1);
        handler.addMessageListener(e -> {
            handled.incrementAndGet();
            // parkNanos takes nanoseconds, so param2 in ms is multiplied by 1,000,000: param2 300
            // parks for 300 ms.
            LockSupport.parkNanos(e.getMessage().getParam2() * 1000000L);
            // The result is what the sender gets back: param1 21 gives 42.
            e.getMessage().setResult(e.getMessage().getParam1() * 2);
            return true;
        });
    }

    /** A server messenger whose handler doubles param1; returns its port. */
    private int startServer(MCInetTransport t) throws Exception {
        MCMessenger server = new MCMessenger();
        messengers.add(server);
        // Added to the lists before activation, so stopAll still deactivates the transport and
        // destroys the messenger if setActive throws.
        transports.add(t);
        t.setMessenger(server);
        addQueue(server);
        int port = freePort();
        t.setTransportMode(MCInetTransport.stmServer);
        t.setMessengerPort(port);
        t.setActive(true);
        // Callers that need the server messenger take it from messengers, where it was added
        // first.
        pumps.add(LocalNodes.startPump(server));
        return port;
    }

    /** Sends 21 from a client messenger through t; true when the result 42 came back in time. */
    private boolean send(MCInetTransport t, String address, long timeout) throws Exception {
        // Each call makes a new client messenger, so every transport passed in serves one send.
        MCMessenger client = new MCMessenger();
        messengers.add(client);
        transports.add(t);
        t.setMessenger(client);
        t.setTransportMode(MCInetTransport.stmClient);
        t.setActive(true);
        IntegerHolder result = new IntegerHolder();
        // The timeout is in ms; the tests pass 10000 where the send should get through and 3000
        // where the proxy should refuse it, keeping the failing cases short.
        boolean done = client.sendMessageTimeout(address, MCMessenger.createMessageSimple(1, 21, 0),
            timeout, false, null, result);
        // A send that completes must carry 42; one that timed out returns false and its result is
        // not checked.
        assertTrue(!done || result.getI() == 42);
        return done;
    }

    /**
     * A null password leaves authentication unset, as the SOCKS4 test uses it; otherwise user and
     * password authentication is set with the fixed user "user".
     */
    private MCSocketTransport socksClient(int proxyPort, byte version, String password) {
        MCSocketTransport t = new MCSocketTransport();
        t.setUseSocks(true);
        t.setSocksServer("127.0.0.1");
        t.setSocksPort(proxyPort);
        t.setSocksVersion(version);
        if (password != null) {
            t.setSocksAuthentication(MCSocket.saUsercode);
            t.setSocksUserCode("user");
            t.setSocksPassword(password);
        }
        return t;
    }

    /**
     * Authentication is always requested for the tunnel, with the fixed user id "user"; only the
     * password decides whether the proxy lets the client through.
     */
    private MCSocketTransport tunnelClient(int proxyPort, String password) {
        MCSocketTransport t = new MCSocketTransport();
        t.setUseWebTunneling(true);
        t.setWebTunnelAddress("127.0.0.1");
        t.setWebTunnelPort(proxyPort);
        t.setWebTunnelAuthentication(MCSocket.wtaRequiresAuthentication);
        t.setWebTunnelUserId("user");
        t.setWebTunnelPassword(password);
        return t;
    }

    @AfterEach
    void stopAll() throws Exception {
        // Pump threads are interrupted and joined first, so none is still dispatching while its
        // messenger is destroyed.
        for (Thread pump : pumps) {
            pump.interrupt();
            pump.join(5000);
        }
        for (MCInetTransport t : transports) t.setActive(false);
        for (MCMessenger m : messengers) m.destroy();
        for (Process p : proxies) {
            // Descendants are collected before destroy, because once the parent exits they can no
            // longer be reached through it; this also stops proxies that start worker processes.
            List<ProcessHandle> children = p.descendants().toList();
            p.destroy();
            // Five seconds for a clean exit, then a forced kill.
            if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly();
            children.forEach(ProcessHandle::destroy);
        }
    }

    @Test
    public void socks5WithUserAndPassword() {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            int port = startServer(new MCSocketTransport());
            int proxyPort = freePort();
            startProxy(proxyPort, "microsocks", "-i", "127.0.0.1", "-p", "" + proxyPort,
                "-u", "user", "-P", "pass");
            String to = "SOCKET:127.0.0.1:" + port + "|Q";
            // The right password gets the reply within 10 s and the wrong one does not; the
            // handler count staying at one shows the second message never reached the server.
            assertTrue(send(socksClient(proxyPort, MCSocket.mcSocksV5, "pass"), to, 10000));
            assertFalse(send(socksClient(proxyPort, MCSocket.mcSocksV5, "wrong"), to, 3000));
            assertEquals(1, handled.get());
        });
    }

    @Test
    public void socks4() {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            int port = startServer(new MCSocketTransport());
            int proxyPort = freePort();
            // The config lets loopback clients in without authentication, allows connections only
            // to loopback, and logs each connect so the log can be searched.
            String conf = writeConf("danted.conf", "logoutput: stderr\n"
                + "internal: 127.0.0.1 port = " + proxyPort + "\nexternal: 127.0.0.1\n"
                + "socksmethod: none\nclientmethod: none\n"
                + "client pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\n"
                + "socks pass { from: 127.0.0.0/8 to: 127.0.0.0/8 log: connect }\n");
            startProxy(proxyPort, "danted", "-f", conf, "-N", "1", "-p", dir + "/danted.pid");
            String to = "SOCKET:127.0.0.1:" + port + "|Q";
            assertTrue(send(socksClient(proxyPort, MCSocket.mcSocksV4, null), to, 10000));
            // The server's address and port, joined by a dot, are looked for at the end of a log
            // line as proof the proxy made the connection.
            assertTrue(proxyLog().contains(" 127.0.0.1." + port + "\n"));
        });
    }

    @Test
    public void httpConnectWithBasicAuth() {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            int port = startServer(new MCSocketTransport());
            int proxyPort = freePort();
            // Basic authentication with user and pass, matching the fixed user id in tunnelClient.
            String conf = writeConf("tinyproxy.conf", "Port " + proxyPort
                + "\nListen 127.0.0.1\nAllow 127.0.0.1\nBasicAuth user pass\n");
            startProxy(proxyPort, "tinyproxy", "-d", "-c", conf);
            String to = "SOCKET:127.0.0.1:" + port + "|Q";
            assertTrue(send(tunnelClient(proxyPort, "pass"), to, 10000));
            assertFalse(send(tunnelClient(proxyPort, "wrong"), to, 3000));
            assertEquals(1, handled.get());
        });
    }

    @Test
    public void httpTransportThroughForwardProxy() {
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            MCHttpTransport st = new MCHttpTransport();
            st.setRequestTime(100);
            int port = startServer(st);
            int proxyPort = freePort(), clientPort = freePort();
            // No authentication here; the log is checked for a POST with an absolute URL to the
            // server, the request form a forward proxy receives.
            String conf = writeConf("tinyproxy.conf", "Port " + proxyPort
                + "\nListen 127.0.0.1\nAllow 127.0.0.1\n");
            startProxy(proxyPort, "tinyproxy", "-d", "-c", conf);
            MCHttpTransport t = new MCHttpTransport();
            t.setProxyAddress("127.0.0.1");
            t.setProxyPort(proxyPort);
            t.setUseProxy(true);
            t.setMessengerPort(clientPort);
            t.setAttemptsInterval(200);     // a poll queued on reconnecting waits, and posts land behind it
            String to = "HTTP:127.0.0.1:" + port + "|Q";
            assertTrue(send(t, to, 10000));
            assertTrue(proxyLog().contains("POST http://127.0.0.1:" + port));
            // Both ways, twice: the server sends to the polling client, which polls again while its
            // handler takes 300 ms, and gets the result; the client sends again, and five posts of
            // the client all arrive.
            MCMessenger server = messengers.get(0), client = messengers.get(1);
            // A queue and a pump thread on the client let the server's messages be handled there,
            // as on the server.
            addQueue(client);
            pumps.add(LocalNodes.startPump(client));
            IntegerHolder result = new IntegerHolder();
            for (int round = 0; round < 2; round++) {
                // 15 doubled is 30, and param2 300 holds the client's handler for 300 ms.
                assertTrue(server.sendMessageTimeout("HTTP:127.0.0.1:" + clientPort + "|Q",
                    MCMessenger.createMessageSimple(1, 15, 300), 10000, false, null, result));
                assertEquals(30, result.getI());
                assertTrue(client.sendMessageTimeout(to, MCMessenger.createMessageSimple(1, 50, 0),
                    10000, false, null, result));
                assertEquals(100, result.getI());
                // expected is taken before posting, because handled also counts the two sends
                // above; the loop then waits up to 10 s in 20 ms steps.
                int expected = handled.get() + 5;
                for (int i = 0; i < 5; i++) client.postMessage(to, MCMessenger.createMessageSimple(1, i, 0), null);
                for (long end = System.currentTimeMillis() + 10000; handled.get() < expected && System.currentTimeMillis() < end; )
                    Thread.sleep(20);
                assertEquals(expected, handled.get());
            }
        });
    }

    @Test
    public void socketFactoryTellsOfCreatedSockets() {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // A Vector, being synchronized, can take events added from other threads while the
            // test reads it.
            Vector sides = new Vector();
            MCStdSocketFactory factory = new MCStdSocketFactory();
            factory.addSocketCreationListener(e -> {
                if (e.getSender() == factory && e.getSocket() instanceof MCStdSocket)
                    sides.add(e.getSocketSide());
            });
            MCSocketTransport server = new MCSocketTransport();
            server.setSocketFactory(factory);
            int port = startServer(server);
            // Activating the server creates exactly one socket seen by the listener, recorded as
            // the server side.
            assertEquals(List.of(MCSocket.issServer), sides);
            MCSocketTransport client = new MCSocketTransport();
            client.setSocketFactory(factory);
            assertTrue(send(client, "SOCKET:127.0.0.1:" + port + "|Q", 10000));
            // The client side is checked with contains, so entries from other sockets created
            // during the exchange do not matter.
            assertTrue(sides.contains(MCSocket.issClient));
        });
    }

    @Test
    public void connectNotCompletedInTimeFails() {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // A listener that never accepts: once its queue is full, loopback drops further SYNs.
            List<Socket> queued = new ArrayList<>();
            try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                try {
                    // Each connect waits at most 300 ms; the first one to time out ends the loop,
                    // and the empty catch takes that as the queue being full.
                    for (int i = 0; i < 20; i++) {
                        queued.add(new Socket());
                        queued.get(i).connect(listener.getLocalSocketAddress(), 300);
                    }
                }
                catch (SocketTimeoutException e) {
                }
                MCStdSocket s = new MCStdSocket();
                s.init(MCSocket.istStream, false);
                s.setRemoteAddress("127.0.0.1");
                s.setRemotePort(listener.getLocalPort());
                // Connecting to the full listener is expected to throw EMCError rather than block
                // until the test's time limit.
                assertThrows(EMCError.class, () -> s.connect(500));
                s.close(true);
            }
            finally {
                // The filler sockets are closed in finally, even when a connect threw.
                for (Socket q : queued) q.close();
            }
        });
    }
}
