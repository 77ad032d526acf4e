/*
 * Drives the UDP transport between messengers on loopback. Each Node binds a P2P transport to a
 * port and has a queue "Q" that records param1, doubles it and echoes data with a "re:" prefix.
 * The tests send, post, call back, relay, refuse oversized data and fail on bad targets. Receivers
 * are pumped by their own thread; senders are pumped only inside their blocking sends or through
 * pump. The multicast test runs main in a child JVM in an isolated network namespace and matches
 * the one line it prints.
 */
package org.quarolio.MsgConnect.MCUDPSocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.quarolio.MsgConnect.IntegerHolder;
import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.LocalNodes;
import org.quarolio.MsgConnect.MCBase.MCMessage;
import org.quarolio.MsgConnect.MCBase.MCMessageHandler;
import org.quarolio.MsgConnect.MCBase.MCMessenger;
import org.quarolio.MsgConnect.MCBase.MCQueue;
import org.quarolio.MsgConnect.MCCompression.MCZLibCompression;

public class MCUDPTransportTest {

    /** A messenger with a P2P UDP transport and a queue "Q" whose handler records param1, returns it doubled
     *  and answers data d with "re:d"; pumped by its own thread unless it is the sending side. */
    static class Node implements AutoCloseable {
        final MCMessenger m = new MCMessenger();
        final MCUDPTransport t = new MCUDPTransport();
        /**
         * A synchronized list, since the handler adds from the pump thread while the test thread
         * reads it.
         */
        final Vector<Integer> got = new Vector<>();
        final int port;
        /**
         * Stays null for an unpumped node, and close then skips the interrupt.
         */
        Thread pump;

        Node(int port, boolean pumped) throws Exception {
            this.port = port;
            t.setMessenger(m);
            t.setMessengerPort(port);
            // The transport is active before the queue exists. Two nodes may be given the same
            // port, as main does.
            t.setActive(true);
            MCQueue q = new MCQueue("Q");
            q.setMessenger(m);
            MCMessageHandler h = q.getHandlers().add();
            h.setMsgCodeLow(1);
            h.setMsgCodeHigh(1);
            h.addMessageListener(e -> {
                MCMessage msg = e.getMessage();
                got.add(msg.getParam1());
                msg.setResult(msg.getParam1() * 2);
                // Messages without data keep none; those with data get the prefix in front of
                // their own bytes.
                if (msg.getData() != null)
                    msg.setData(("re:" + new String(msg.getData())).getBytes());
                return true;
            });
            if (pumped)
                pump = LocalNodes.startPump(m);
        }

        String addr() {
            return "UDP:127.0.0.1:" + port;
        }

        public void close() throws Exception {
            // The pump stops before the messenger is destroyed, so it is not left dispatching on a
            // destroyed messenger.
            if (pump != null) {
                pump.interrupt();
                pump.join(5000);
            }
            m.destroy();
        }
    }

    static int freePort() throws Exception {
        // The probe socket is closed before returning, so the port is only likely to be free when
        // the node binds it.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Polls every 10 ms for up to 5 s and returns quietly on timeout; callers assert the outcome
     * themselves.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(10);
    }

    /** Pumps the sending messenger until done holds or 5 s pass. */
    static void pump(MCMessenger m, BooleanSupplier done) throws Exception {
        LocalNodes.pump(m, 5000, done);
    }

    @Test
    public void sendPostCallbackAndRepeatedSends() throws Exception {
        try (Node client = new Node(freePort(), false); Node server = new Node(freePort(), true)) {
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                // Each round expects result 2 * i and data "re:m" + i, so i = 3 gives 6 and
                // "re:m3".
                for (int i = 1; i <= 3; i++) {
                    MCMessage msg = MCMessenger.createMessageFromBinary(1, i, 0, ("m" + i).getBytes(), true);
                    IntegerHolder result = new IntegerHolder();
                    assertTrue(client.m.sendMessageTimeout(server.addr() + "|Q", msg, 5000, false, null, result));
                    assertEquals(2 * i, result.i);
                    assertEquals("re:m" + i, new String(msg.getData()));
                }
                client.m.postMessage(server.addr() + "|Q", MCMessenger.createMessageSimple(1, 4, 0), null);
                await(() -> server.got.contains(4));
                Vector<Integer> replies = new Vector<>();
                // The callback fires during the client's dispatch, so pump runs it until a reply
                // arrives: 5 * 2 = 10.
                client.m.sendMessageCallback(server.addr() + "|Q", MCMessenger.createMessageSimple(1, 5, 0),
                    (data, msg) -> replies.add(msg.getResult()), null, null);
                pump(client.m, () -> !replies.isEmpty());
                // The server saw the three sends, the post and the callback send, in that order.
                assertEquals(List.of(1, 2, 3, 4, 5), server.got);
                assertEquals(List.of(10), replies);
                // a cleanup every 1 ms must not drop a reply still waiting to be sent
                server.m.setCleanupInterval(1);
                // A hundred sends with a cleanup every millisecond on the server; each must still
                // get its reply within 5 s.
                for (int i = 0; i < 100; i++)
                    assertTrue(client.m.sendMessageTimeout(server.addr() + "|Q", MCMessenger.createMessageSimple(1, 6, 0),
                        5000, false, null, new IntegerHolder()), "reply " + i);
            });
        }
    }

    @Test
    public void failedSendReachesTheSenderAsItsErrorCode() throws Exception {
        try (Node client = new Node(freePort(), false); Node server = new Node(freePort(), true)) {
            assertTimeoutPreemptively(Duration.ofSeconds(15), () -> {
                // an unknown host, then data over the 512-byte datagram limit; each would time out after 10 s
                String[] to = {"UDP:no.such.host.invalid:" + server.port + "|Q", server.addr() + "|Q"};
                // One byte to the unknown host, then 600 bytes to the real server, over the
                // 512-byte limit.
                int[] size = {1, 600};
                for (int i = 0; i < 2; i++) {
                    MCMessage msg = MCMessenger.createMessageFromBinary(1, 1, 0, new byte[size[i]], true);
                    String dest = to[i];
                    EMCError e = assertThrows(EMCError.class,
                        () -> client.m.sendMessageTimeout(dest, msg, 10000, false, null, new IntegerHolder()));
                    // Both failures must come back as WrongSocketResult, and the server handler
                    // never runs.
                    assertEquals(EMCError.WrongSocketResult, e.getErrorCode());
                }
                assertTrue(server.got.isEmpty());
            });
        }
    }

    @Test
    public void anOversizedMessageIsRefusedWithoutRunningTheHandler() throws Exception {
        try (Node client = new Node(freePort(), false); Node server = new Node(freePort(), true)) {
            // Only the server has the limit; both sides compress, so the data fits one datagram on
            // the way in.
            server.t.setMaxMsgSize(2000);
            client.t.setCompressor(new MCZLibCompression(9));
            server.t.setCompressor(new MCZLibCompression(9));
            assertTimeoutPreemptively(Duration.ofSeconds(15), () -> {
                // 10000 zero bytes pack into one datagram but unpack to more than the server takes
                EMCError e = assertThrows(EMCError.class, () -> client.m.sendMessageTimeout(server.addr() + "|Q",
                    MCMessenger.createMessageFromBinary(1, 1, 0, new byte[10000], true), 10000, false, null, new IntegerHolder()));
                assertEquals(EMCError.GenTransportFailure, e.getErrorCode());
                assertTrue(server.got.isEmpty());
            });
        }
    }

    @Test
    public void relayThroughAMiddleMessenger() throws Exception {
        try (Node client = new Node(freePort(), false); Node hop = new Node(freePort(), true);
             Node dest = new Node(freePort(), true)) {
            // Only the hop routes. The destination answers 7 * 2 = 14, and the hop's own handler
            // stays idle.
            hop.t.setRoutingAllowed(true);
            assertTimeoutPreemptively(Duration.ofSeconds(15), () -> {
                IntegerHolder result = new IntegerHolder();
                assertTrue(client.m.sendMessageTimeout(hop.addr() + "|" + dest.addr() + "|Q",
                    MCMessenger.createMessageSimple(1, 7, 0), 10000, false, null, result));
                assertEquals(14, result.i);
                assertEquals(List.of(7), dest.got);
                assertTrue(hop.got.isEmpty());
            });
        }
    }

    /** Runs main below in a child JVM in a network namespace of its own, where only lo carries multicast. */
    @Test
    public void multicastJoinAndLeave() throws Exception {
        // The same Java executable as this JVM, falling back to "java" on the path.
        String java = ProcessHandle.current().info().command().orElse("java");
        String script = "ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo"
            + " && exec \"$0\" -cp \"$1\" " + MCUDPTransportTest.class.getName();
        // Merging stderr into stdout puts any stack trace in the assertion message.
        Process p = new ProcessBuilder("unshare", "-n", "sh", "-c", script, java, System.getProperty("java.class.path"))
            .redirectErrorStream(true).start();
        try {
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            String out = new String(p.getInputStream().readAllBytes());
            assertTrue(out.contains("a=[1, 2] b=[1, 3] c answered 10, 12 UDP threads 0, ports free"), out);
        }
        finally {
            // Kills the child even if it has not exited in time.
            p.destroyForcibly();
        }
    }

    /** Two messengers on one port; b joins 239.1.2.30, both join 239.1.2.3, a posts there; b leaves 239.1.2.3,
     *  a posts there and to 239.1.2.30. A third, c, answers d's sends after it joins and after it leaves, then
     *  fails to join a non-group address. Prints what each received, then the UDP threads alive and whether
     *  the ports are free 2 s after all are destroyed. */
    public static void main(String[] args) throws Exception {
        // a and b share this port, so both receive datagrams sent to a group on it.
        int port = freePort();
        String g = "UDP:239.1.2.3:" + port + "|Q";
        // c is created outside the resource list but closed by it, so c.port can still be read
        // after the block ends.
        Node c = new Node(freePort(), true);
        try (Node a = new Node(port, false); Node b = new Node(port, true); c; Node d = new Node(freePort(), false)) {
            b.t.joinMulticastGroup("239.1.2.30", null, 1, true);
            b.t.joinMulticastGroup("239.1.2.3", null, 1, true);
            a.t.joinMulticastGroup("239.1.2.3", null, 1, true);
            // a has joined the group too, so it receives its own post; both sides must record 1.
            a.m.postMessage(g, MCMessenger.createMessageSimple(1, 1, 0), null);
            pump(a.m, () -> a.got.contains(1) && b.got.contains(1));
            b.t.leaveMulticastGroup("239.1.2.3");
            a.m.postMessage(g, MCMessenger.createMessageSimple(1, 2, 0), null);
            a.m.postMessage(g.replace(".3:", ".30:"), MCMessenger.createMessageSimple(1, 3, 0), null);
            pump(a.m, () -> a.got.contains(2) && b.got.contains(3));
            // One more wait and dispatch, so a late datagram shows up in a.got before it is
            // printed.
            Thread.sleep(200);
            a.m.waitMessageEx(0);
            a.m.dispatchMessages();
            IntegerHolder joined = new IntegerHolder(), left = new IntegerHolder();
            c.t.joinMulticastGroup("239.1.2.3", null, 1, true);
            // c answers unicast both while joined and after leaving: 5 * 2 = 10, then 6 * 2 = 12.
            d.m.sendMessageTimeout(c.addr() + "|Q", MCMessenger.createMessageSimple(1, 5, 0), 5000, false, null, joined);
            c.t.leaveMulticastGroup("239.1.2.3");
            d.m.sendMessageTimeout(c.addr() + "|Q", MCMessenger.createMessageSimple(1, 6, 0), 5000, false, null, left);
            // This call must not throw: the expected output needs the print on the next line, and
            // the catch would skip it.
            c.t.joinMulticastGroup("10.9.8.7", null, 1, true);
            System.out.print("a=" + a.got + " b=" + b.got + " c answered " + joined.i + ", " + left.i);
        }
        catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        // Two seconds after all nodes are destroyed, no MCUDPThread may still be alive.
        Thread.sleep(2000);
        System.out.print(" UDP threads " + Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MCUDPThread).count());
        // Binding both ports again shows the transports released them; the expected output ends
        // with ", ports free".
        try (DatagramSocket s1 = new DatagramSocket(port); DatagramSocket s2 = new DatagramSocket(c.port)) {
            System.out.println(", ports free");
        }
        catch (Exception e) {
            System.out.println(", " + e);
        }
        // Ends the child even if non-daemon threads linger.
        System.exit(0);
    }
}
