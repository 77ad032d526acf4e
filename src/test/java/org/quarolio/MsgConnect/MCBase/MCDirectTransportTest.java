/*
 * Tests MCMessenger traffic over MCDirectTransport, using a LocalNodes fixture that is closed
 * after each test. Nodes built with node(true) answer on their own pump thread. The client is
 * built with node(false) and the test pumps it through LocalNodes.pump, so its callbacks run on
 * the test thread. "Silent" nodes are also unpumped and never pumped, so their messages are never
 * answered. Addresses take the form "LOCAL:" + transport id + "|" + queue. The tests cover
 * synchronous sends, posts, callbacks, handler code ranges, timeouts and cleanup, cancelling,
 * queue status, forwarding and what destroy does to pending sends.
 */
package org.quarolio.MsgConnect.MCBase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quarolio.MsgConnect.MCBase.LocalNodes.addr;
import static org.quarolio.MsgConnect.MCBase.LocalNodes.pump;

import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.quarolio.MsgConnect.IntegerHolder;

/**
 * Running each test in a separate thread lets the 20 s limit stop a send that blocks for good.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class MCDirectTransportTest {

    private final LocalNodes nodes = new LocalNodes();

    @AfterEach
    public void cleanUp() throws Exception {
        nodes.close();
    }

    @Test
    public void sendMessageReturnsTheHandlersResult() throws Exception {
        MCMessenger client = nodes.node(false).getMessenger();
        MCDirectTransport server = nodes.node(true);
        nodes.queue(server.getMessenger(), "Q", 1, 1, 2);
        // The handler multiplies param1 by 2, so 21 comes back as 42.
        assertEquals(42, client.sendMessage(addr(server, "Q"), MCMessenger.createMessageSimple(1, 21, 0), null));
    }

    @Test
    public void postCallbackAndSendToOwnQueue() throws Exception {
        MCDirectTransport client = nodes.node(false);
        MCDirectTransport server = nodes.node(true);
        MCMessenger c = client.getMessenger();
        nodes.queue(server.getMessenger(), "Q", 1, 1, 2);

        c.postMessage(addr(server, "Q"), MCMessenger.createMessageSimple(1, 7, 0), null);
        // The post returns at once; the client is pumped until the server's handler has recorded
        // param1 7.
        assertTrue(pump(c, 5000, () -> nodes.seen.contains(7)));

        List<Object> notified = new Vector<>();
        List<Thread> threads = new Vector<>();
        c.sendMessageCallback(addr(server, "Q"), MCMessenger.createMessageSimple(1, 5, 0), (data, msg) -> {
            notified.add(data + "=" + msg.getResult());
            threads.add(Thread.currentThread());
        }, "five", null);
        assertTrue(pump(c, 5000, () -> !notified.isEmpty()));
        // The callback data is "five", and the result is 5 * 2, so the single entry is "five=10".
        assertEquals(List.of("five=10"), notified);
        // The callback runs on the thread that pumped c, here the test thread inside pump.
        assertSame(Thread.currentThread(), threads.get(0));

        // An idle messenger's timed wait returns; a send to its own queue is dispatched by itself.
        assertFalse(c.waitMessageEx(20));
        nodes.queue(c, "Own", 1, 1, 3);
        // Own multiplies by 3, so param1 4 gives 12.
        assertEquals(12, c.sendMessage(addr(client, "Own"), MCMessenger.createMessageSimple(1, 4, 0), null));
    }

    @Test
    public void handlersTakeTheirCodesAndTheRestReachesUnhandledListeners() throws Exception {
        MCDirectTransport client = nodes.node(false);
        MCDirectTransport server = nodes.node(true);
        MCQueue q = nodes.queue(server.getMessenger(), "Q", 1, 1, 2);
        MCMessageHandler h = q.getHandlers().add();
        h.setMsgCodeLow(2);
        h.setMsgCodeHigh(5);
        h.addMessageListener(e -> {
            e.getMessage().setResult(e.getMessage().getMsgCode() * 100);
            return true;
        });
        q.addUnhandledMessageListener(e -> {
            e.getMessage().setResult(-e.getMessage().getMsgCode());
            return true;
        });
        MCMessenger c = client.getMessenger();
        // Code 1 goes to the first handler, so 3 * 2 = 6; code 4 falls in 2..5, so 400; code 9
        // matches no handler and reaches the unhandled listener, so -9.
        assertEquals(6, c.sendMessage(addr(server, "Q"), MCMessenger.createMessageSimple(1, 3, 0), null));
        assertEquals(400, c.sendMessage(addr(server, "Q"), MCMessenger.createMessageSimple(4, 3, 0), null));
        assertEquals(-9, c.sendMessage(addr(server, "Q"), MCMessenger.createMessageSimple(9, 3, 0), null));
    }

    @Test
    public void sendMessageTimeoutGivesTheResultOrFalseWhenNobodyAnswers() throws Exception {
        MCDirectTransport client = nodes.node(false);
        MCDirectTransport server = nodes.node(true);
        MCDirectTransport silent = nodes.node(false);
        nodes.queue(server.getMessenger(), "Q", 1, 1, 2);
        nodes.queue(silent.getMessenger(), "Q", 1, 1, 2);
        MCMessenger c = client.getMessenger();
        IntegerHolder result = new IntegerHolder();

        assertTrue(c.sendMessageTimeout(addr(server, "Q"), MCMessenger.createMessageSimple(1, 8, 0), 5000, false, null, result));
        assertEquals(16, result.getI());

        long start = System.currentTimeMillis();
        // No one pumps silent, so the call returns false only after the 200 ms timeout; 190 allows
        // for timer granularity.
        assertFalse(c.sendMessageTimeout(addr(silent, "Q"), MCMessenger.createMessageSimple(1, 8, 0), 200, false, null, result));
        assertTrue(System.currentTimeMillis() - start >= 190);
        // The timed-out message is gone from the client's outgoing list.
        assertEquals(0, client.getOutgoingMessagesCount());
    }

    @Test
    public void timeoutCallbackRunsExactlyOneProcAndTimeoutsWaitForTheCleanupInterval() throws Exception {
        MCDirectTransport client = nodes.node(false);
        MCDirectTransport server = nodes.node(true);
        MCDirectTransport silent = nodes.node(false);
        nodes.queue(server.getMessenger(), "Q", 1, 1, 2);
        nodes.queue(silent.getMessenger(), "Q", 1, 1, 2);
        MCMessenger c = client.getMessenger();
        List<String> calls = new Vector<>();
        c.setCleanupInterval(0);
        // The three targets answer, never answer and lack the queue; each call's data is the queue
        // name after '|'.
        for (String to : new String[] { addr(server, "Q"), addr(silent, "Q"), addr(server, "NoSuchQueue") }) {
            c.sendMessageTimeoutCallback(to, MCMessenger.createMessageSimple(1, 4, 0), 100,
                (data, msg) -> calls.add(data + " notify " + msg.getResult()),
                (data, msg) -> calls.add(data + " timeout"),
                (data, msg, code) -> calls.add(data + " error " + code), to.substring(to.indexOf('|') + 1), null);
        }
        // With cleanup off, the silent peer's message does not expire.
        assertTrue(pump(c, 5000, () -> calls.size() == 2));
        // For 300 ms after the answered and failed sends, the silent one gets no third call.
        assertFalse(pump(c, 300, () -> calls.size() == 3));
        // The reply gives 4 * 2 = 8, and the missing queue reports error code 5.
        assertEquals(Set.of("Q notify 8", "NoSuchQueue error 5"), Set.copyOf(calls));
        // A 20 ms cleanup interval lets the silent message expire, so its timeout proc runs third.
        c.setCleanupInterval(20);
        assertTrue(pump(c, 5000, () -> calls.size() == 3));
        assertEquals("Q timeout", calls.get(2));
        // A further 200 ms of pumping adds no call, so no message got a second proc.
        pump(c, 200, () -> false);
        assertEquals(3, calls.size());
    }

    @Test
    public void cancelledMessageGetsNoCallback() throws Exception {
        MCDirectTransport client = nodes.node(false);
        MCDirectTransport silent = nodes.node(false);
        MCMessenger c = client.getMessenger();
        nodes.queue(silent.getMessenger(), "Q", 1, 1, 2);
        List<MCMessage> notified = new Vector<>();
        MCMessage msg = MCMessenger.createMessageSimple(1, 4, 0);
        c.sendMessageCallback(addr(silent, "Q"), msg, (data, m) -> notified.add(m), null, null);

        // The first cancel removes the pending message; the second finds nothing and returns
        // false.
        assertTrue(c.cancelMessage(msg.getMsgID()));
        assertFalse(c.cancelMessage(msg.getMsgID()));
        // The message already queued on silent is still handled when dispatched by hand;
        // cancelling only drops the client's callback.
        silent.getMessenger().dispatchMessages();
        assertEquals(List.of(4), nodes.seen);
        assertFalse(pump(c, 300, () -> !notified.isEmpty()));
    }

    @Test
    public void queueStatusCountsAndSizesWaitingMessages() throws Exception {
        MCDirectTransport client = nodes.node(false);
        MCDirectTransport silent = nodes.node(false);
        MCMessenger c = client.getMessenger();
        // Payload sizes 3, 5, 7 and 11 make count, total and maximum easy to tell apart.
        c.postMessage(addr(silent, "Q"), MCMessenger.createMessageFromBinary(1, 0, 0, new byte[3], true), null);
        c.postMessage(addr(silent, "Q"), MCMessenger.createMessageFromBinary(1, 0, 0, new byte[5], true), null);
        c.postMessage(addr(silent, "Q"), MCMessenger.createMessageFromBinary(2, 0, 0, new byte[7], true), null);
        c.postMessage(addr(silent, "Other"), MCMessenger.createMessageFromBinary(1, 0, 0, new byte[11], true), null);
        IntegerHolder count = new IntegerHolder(), total = new IntegerHolder(), max = new IntegerHolder();

        // Lowercase "q" matches queue Q, and codes 0..0 match every code: 3 messages, 3+5+7 = 15
        // bytes, largest 7.
        silent.getMessenger().GetQueueStatus("q", 0, 0, count, total, max);
        assertEquals(List.of(3, 15, 7), List.of(count.getI(), total.getI(), max.getI()));
        // Codes 1..1 leave out the code-2 message: 2 messages, 3+5 = 8 bytes, largest 5.
        silent.getMessenger().GetQueueStatus("Q", 1, 1, count, total, max);
        assertEquals(List.of(2, 8, 5), List.of(count.getI(), total.getI(), max.getI()));
        // A null name counts every queue: 4 messages, 15+11 = 26 bytes, largest 11.
        silent.getMessenger().GetQueueStatus(null, 0, 0, count, total, max);
        assertEquals(List.of(4, 26, 11), List.of(count.getI(), total.getI(), max.getI()));
    }

    @Test
    public void forwardedMessageRepliesToTheFirstSender() throws Exception {
        MCDirectTransport client = nodes.node(false);
        MCDirectTransport middle = nodes.node(true);
        MCDirectTransport last = nodes.node(true);
        MCDirectTransport silent = nodes.node(false);
        nodes.queue(last.getMessenger(), "Final", 1, 1, 3);
        nodes.queue(middle.getMessenger(), "Own", 1, 1, 100);
        // The middle node needs cleanup running so that its 200 ms forward to silent can expire.
        middle.getMessenger().setCleanupInterval(20);
        // param2 picks the forward: to another messenger, to the same messenger's queue, to a
        // silent peer with 200 ms, to the silent peer with INFINITE.
        String[] to = { addr(last, "Final"), addr(middle, "Own"), addr(silent, "Q"), addr(silent, "Q") };
        long[] timeouts = { 5000, 5000, 200, MCMessenger.INFINITE };
        MCQueue q = new MCQueue("Front");
        q.setMessenger(middle.getMessenger());
        MCMessageHandler h = q.getHandlers().add();
        h.setMsgCodeLow(1);
        h.setMsgCodeHigh(1);
        h.addMessageListener(e -> {
            try {
                int i = e.getMessage().getParam2();
                return middle.getMessenger().forwardMessage(to[i], e.getMessage(), timeouts[i], null);
            }
            catch (EMCError ex) {
                // A forward that throws makes the handler report the message as not handled.
                return false;
            }
        });
        MCMessenger c = client.getMessenger();
        // param2 0 forwards to Final, which multiplies by 3, so 7 gives 21; param2 1 goes to Own,
        // so 7 * 100 = 700.
        assertEquals(21, c.sendMessage(addr(middle, "Front"), MCMessenger.createMessageSimple(1, 7, 0), null));
        assertEquals(700, c.sendMessage(addr(middle, "Front"), MCMessenger.createMessageSimple(1, 7, 1), null));
        // An expired forward fails as a timed-out send does; an INFINITE one is still waiting.
        EMCError expired = assertThrows(EMCError.class,
            () -> c.sendMessage(addr(middle, "Front"), MCMessenger.createMessageSimple(1, 7, 2), null));
        assertEquals(13, expired.getErrorCode());
        // The INFINITE forward never answers, so the client's 500 ms send returns false.
        assertFalse(c.sendMessageTimeout(addr(middle, "Front"), MCMessenger.createMessageSimple(1, 7, 3), 500, false, null, new IntegerHolder()));
    }

    @Test
    public void destroyFailsPendingSendsBackToTheirSenders() throws Exception {
        MCDirectTransport client = nodes.node(false);
        MCDirectTransport doomed = nodes.node(false);
        MCMessenger c = client.getMessenger();
        List<String> calls = new Vector<>();
        nodes.queue(doomed.getMessenger(), "Q", 1, 1, 2);
        c.sendMessageTimeoutCallback(addr(doomed, "Q"), MCMessenger.createMessageSimple(1, 4, 0), 60000,
            (data, msg) -> calls.add("notify"), (data, msg) -> calls.add("timeout"),
            (data, msg, code) -> calls.add("error"), null, null);

        // Taking doomed off the list keeps close from destroying it a second time.
        nodes.messengers.remove(doomed.getMessenger());
        doomed.getMessenger().destroy();
        // The send had a 60 s timeout, yet destroy makes it end well before then, through the
        // error proc and not the timeout proc.
        assertTrue(pump(c, 5000, () -> !calls.isEmpty()));
        assertEquals(List.of("error"), calls);
    }
}
