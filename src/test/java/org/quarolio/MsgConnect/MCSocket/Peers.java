package org.quarolio.MsgConnect.MCSocket;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.quarolio.MsgConnect.MCBase.LocalNodes;
import org.quarolio.MsgConnect.MCBase.MCMessage;
import org.quarolio.MsgConnect.MCBase.MCMessageHandler;
import org.quarolio.MsgConnect.MCBase.MCMessenger;
import org.quarolio.MsgConnect.MCBase.MCQueue;

/** Wires messengers and inet transports on loopback for the tests; close() undoes it all. */
public class Peers implements AutoCloseable {

    /** The source address of every message a node's handler took, in order. */
    public final BlockingQueue<String> sources = new ArrayBlockingQueue<>(100);
    final List<Runnable> cleanup = new ArrayList<>();

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Puts t on m at 127.0.0.1:port in the given mode, with a queue "Q" whose handler answers
     * with param1 * 2 and passes each message to seen (if any) and its source to sources. */
    public <T extends MCInetTransport> T node(MCMessenger m, T t, byte mode, int port, BlockingQueue<MCMessage> seen) throws Exception {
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
            sources.add(m.getMessageSource(e.getMessage()));
            return true;
        });
        cleanup.add(0, () -> { t.setActive(false); m.destroy(); });
        return t;
    }

    /** Pumps m on a thread of its own until close. */
    public void pump(MCMessenger m) {
        Thread th = LocalNodes.startPump(m);
        cleanup.add(0, () -> {
            th.interrupt();
            try { th.join(5000); } catch (InterruptedException e) { }
        });
    }

    /** Pumps m on this thread for ms milliseconds and returns the first message seen got. */
    public static MCMessage pumpFor(MCMessenger m, long ms, BlockingQueue<MCMessage> seen) throws Exception {
        MCMessage first = null;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && first == null; ) {
            m.waitMessageEx(20);
            m.dispatchMessages();
            first = seen.poll();
        }
        return first;
    }

    /** Undoes the wiring; gives up after 10 s, so a transport that hangs fails one test only. */
    public void close() throws InterruptedException {
        Thread th = new Thread(() -> cleanup.forEach(Runnable::run));
        th.setDaemon(true);
        th.start();
        th.join(10000);
    }
}
