/*
 * Runs a server and a client socket transport on loopback through the Peers helper and checks that
 * the sealing, zlib compression and AES encryption set on both ends let a message through
 * unchanged and are recorded on the client's connection entry. pair builds fresh inactive ends,
 * the tests then set the transforms, and exchange activates both ends and sends one message, so
 * every transform is in place before activation. A wrong decryption key and corrupted zlib blocks
 * are both expected to be refused rather than passed on.
 */
package org.quarolio.MsgConnect.MCEncryption;

import static org.junit.jupiter.api.Assertions.*;
import static org.quarolio.MsgConnect.MCSocket.Peers.freePort;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quarolio.MsgConnect.IntegerHolder;
import org.quarolio.MsgConnect.MCBase.MCBaseSealing;
import org.quarolio.MsgConnect.MCBase.MCMessage;
import org.quarolio.MsgConnect.MCBase.MCMessageDataHolder;
import org.quarolio.MsgConnect.MCBase.MCMessenger;
import org.quarolio.MsgConnect.MCCompression.MCZLibCompression;
import org.quarolio.MsgConnect.MCSealing.MCAdlerSealing;
import org.quarolio.MsgConnect.MCSealing.MCCRC32Sealing;
import org.quarolio.MsgConnect.MCSealing.MCMD5Sealing;
import org.quarolio.MsgConnect.MCSocket.MCInetConnectionEntry;
import org.quarolio.MsgConnect.MCSocket.MCInetTransport;
import org.quarolio.MsgConnect.MCSocket.MCSocketTransport;
import org.quarolio.MsgConnect.MCSocket.Peers;

/** Sealing, compression and encryption on both ends of a socket transport. */
public class TransformsTest {

    static final Duration LIMIT = Duration.ofSeconds(15);
    /**
     * Both keys are 16 bytes, the AES-128 key length; OTHER_KEY is KEY's characters reversed, so
     * the two differ at every position.
     */
    static final byte[] KEY = "0123456789abcdef".getBytes(), OTHER_KEY = "fedcba9876543210".getBytes();
    final Peers peers = new Peers();
    /**
     * The text repeats itself so that compression has something to remove.
     */
    final byte[] data = "a text that compresses, a text that compresses, a text that compresses".getBytes();
    /**
     * seen is handed to the server's node, and the tests take the messages that arrived from it.
     */
    final BlockingQueue<MCMessage> seen = new ArrayBlockingQueue<>(10);
    MCSocketTransport st, ct;
    MCMessenger client;
    int port, clientPort;

    @AfterEach
    void tearDown() throws Exception {
        peers.close();
    }

    /** A server and a client on fresh ports, neither active yet. */
    void pair() throws Exception {
        MCMessenger server = new MCMessenger();
        client = new MCMessenger();
        // Each pair takes fresh ports, since earlier pairs in the same test are only closed in
        // tearDown.
        port = freePort();
        clientPort = freePort();
        st = peers.node(server, new MCSocketTransport(), MCInetTransport.stmServer, port, seen);
        ct = peers.node(client, new MCSocketTransport(), MCInetTransport.stmClient, clientPort, null);
        peers.pump(server);
    }

    /** Activates both ends and sends the data; true if the reply came within a second. */
    boolean exchange() throws Exception {
        st.setActive(true);
        ct.setActive(true);
        // Cleared right before the send, so only this exchange's message can be polled.
        seen.clear();
        // The reply is awaited for 1000 ms; callers check only the returned boolean, not the
        // result holder.
        return client.sendMessageTimeout("SOCKET:127.0.0.1:" + port + "|Q",
            MCMessenger.createMessageFromBinary(1, 2, 0, data, true), 1000, false, null, new IntegerHolder());
    }

    /** Exchanges the data and checks it arrived; returns the client's connection entry. */
    MCInetConnectionEntry sentIntact() throws Exception {
        assertTrue(exchange());
        assertArrayEquals(data, seen.poll(5, TimeUnit.SECONDS).getData());
        // The client transport is new in each pair, so its first connection is the one this
        // exchange opened.
        return (MCInetConnectionEntry) ct.getConnections().get(0);
    }

    @Test
    public void sealersAndCompressionCarryTheMessageIntact() {
        assertTimeoutPreemptively(LIMIT, () -> {
            // Each sealer gets a fresh pair, both ends get a new instance of the same sealer, and
            // the ID recorded on the client's connection must equal the server sealer's ID.
            for (Supplier<MCBaseSealing> sealer : List.<Supplier<MCBaseSealing>>of(MCCRC32Sealing::new, MCAdlerSealing::new, MCMD5Sealing::new)) {
                pair();
                st.setSealer(sealer.get());
                ct.setSealer(sealer.get());
                assertEquals(st.getSealer().getID(), sentIntact().getSealID());
            }
            pair();
            st.setCompressor(new MCZLibCompression());
            ct.setCompressor(new MCZLibCompression());
            assertEquals(st.getCompressor().getID(), sentIntact().getCompressID());
        });
    }

    @Test
    public void aesWithADefaultKeyAndWithAPerRemoteKey() {
        assertTimeoutPreemptively(LIMIT, () -> {
            pair();
            MCAESEncryption se = new MCAESEncryption(), ce = new MCAESEncryption();
            // With null as the remote, one key serves both directions, and the exchange is
            // expected to succeed.
            se.setKey(null, KEY);
            ce.setKey(null, KEY);
            st.setEncryptor(se);
            ct.setEncryptor(ce);
            assertEquals(se.getID(), sentIntact().getEncryptID());

            pair();
            se = new MCAESEncryption();
            ce = new MCAESEncryption();
            // Keys are bound to "address:port" of the other end: the server keys by the client's
            // port and the client by the server's.
            se.setKey("127.0.0.1:" + clientPort, OTHER_KEY);
            ce.setKey("127.0.0.1:" + port, OTHER_KEY);
            st.setEncryptor(se);
            ct.setEncryptor(ce);
            assertEquals(se.getID(), sentIntact().getEncryptID());
        });
    }

    @Test
    public void aReceiverWithAnotherKeyRefusesTheMessage() {
        assertTimeoutPreemptively(LIMIT, () -> {
            pair();
            MCAESEncryption se = new MCAESEncryption(), ce = new MCAESEncryption();
            se.setKey(null, OTHER_KEY);
            ce.setKey(null, KEY);
            st.setEncryptor(se);
            ct.setEncryptor(ce);
            // With MD5 sealing on both ends, a message under the wrong key is expected to be
            // refused: no reply within the second and nothing in seen.
            st.setSealer(new MCMD5Sealing());
            ct.setSealer(new MCMD5Sealing());
            assertFalse(exchange());
            assertTrue(seen.isEmpty());
        });
    }

    /** Runs block through t's unprepareDataBlock as a received zlib block; returns its result. */
    static boolean decompressed(MCSocketTransport t, byte[] block) {
        MCMessageDataHolder h = new MCMessageDataHolder(block);
        // The compress ID is set to 1 here, as before compressing in the test below, so this
        // transport treats the block as compressed.
        h.setCompressID(1);
        return t.unprepareDataBlock("127.0.0.1:1", h);
    }

    @Test
    public void damagedOrTruncatedCompressedDataIsRefused() {
        MCSocketTransport t = new MCSocketTransport();
        t.setCompressor(new MCZLibCompression());
        // The clone keeps the data field untouched whatever prepareDataBlock does with the
        // holder's array.
        MCMessageDataHolder h = new MCMessageDataHolder(data.clone());
        h.setCompressID(1);
        t.prepareDataBlock("127.0.0.1:1", h);
        byte[] block = h.getData();
        byte[] damaged = block.clone();
        // Flipping bit 0x20 of the middle byte corrupts the stream, and cutting three bytes off
        // the end truncates it; for each, unprepareDataBlock is expected to return false rather
        // than throw or pass the data on.
        damaged[damaged.length / 2] ^= 0x20;
        assertFalse(decompressed(t, damaged));
        assertFalse(decompressed(t, Arrays.copyOf(block, block.length - 3)));
    }
}
