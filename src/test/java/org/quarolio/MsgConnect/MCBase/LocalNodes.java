package org.quarolio.MsgConnect.MCBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Test wiring: messengers on MCDirectTransports, optionally pumped by a thread of their own, all
 * stopped and destroyed by close().
 */
public class LocalNodes implements AutoCloseable {

    final List<MCMessenger> messengers = new ArrayList<>();
    final List<Thread> pumps = new ArrayList<>();
    /** The param1 of every message the queues made by queue() have handled. */
    final List<Integer> seen = new Vector<>();

    /** A messenger with one direct transport; pumped by a new thread when pumped is true. */
    MCDirectTransport node(boolean pumped) {
        MCMessenger m = new MCMessenger();
        MCDirectTransport t = new MCDirectTransport();
        t.setMessenger(m);
        messengers.add(m);
        if (pumped) {
            pumps.add(startPump(m));
        }
        return t;
    }

    /** Starts a thread that pumps m, as its owner thread would, until it is interrupted. */
    public static Thread startPump(MCMessenger m) {
        Thread pump = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    m.waitMessageEx(20);
                    m.dispatchMessages();
                }
            }
            catch (Exception e) {
            }
        });
        pump.start();
        return pump;
    }

    /** A queue whose handler for codes low..high answers param1 * factor. */
    MCQueue queue(MCMessenger m, String name, int low, int high, int factor) throws Exception {
        MCQueue q = new MCQueue(name);
        q.setMessenger(m);
        MCMessageHandler h = q.getHandlers().add();
        h.setMsgCodeLow(low);
        h.setMsgCodeHigh(high);
        h.addMessageListener(e -> {
            seen.add(e.getMessage().getParam1());
            e.getMessage().setResult(e.getMessage().getParam1() * factor);
            return true;
        });
        return q;
    }

    static String addr(MCDirectTransport t, String queue) {
        return "LOCAL:" + t.getTransportID() + "|" + queue;
    }

    /** Pumps m on the calling thread until done holds or ms pass; returns done's last value. */
    public static boolean pump(MCMessenger m, long ms, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            m.waitMessageEx(10);
            m.dispatchMessages();
        }
        return done.getAsBoolean();
    }

    public void close() throws Exception {
        for (Thread t : pumps) {
            t.interrupt();
            t.join(5000);
        }
        for (MCMessenger m : messengers) {
            m.destroy();
        }
    }
}
