/*
 * Runs the handshake that follows a socket connection, and moves the framed bytes that carry it.
 * After connecting, postConnectionStep runs performHandshake. The outgoing side first writes a
 * header with its compressor, encryptor and sealer IDs. The incoming side reads that header
 * through receiveData and hsRequestReceived, then answers with the IDs that
 * prepareReplyForHandshake accepts, and the outgoing side judges the answer in hsReplyReceived.
 * receiveData and sendData move bytes between the transporter and the entry's incoming and
 * outgoing streams, under the entry's lock. The sending, receiving and handshakeWaitingReply flags
 * carry the handshake's progress from one loop pass to the next.
 */
package org.quarolio.MsgConnect.MCSocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.quarolio.MsgConnect.BooleanHolder;
import org.quarolio.MsgConnect.MCDataInputStream;
import org.quarolio.MsgConnect.MCFileStream;
import org.quarolio.MsgConnect.MCGlobals;
import org.quarolio.MsgConnect.MCMemStream;
import org.quarolio.MsgConnect.MCRemoteAddress;
import org.quarolio.MsgConnect.MCSock.MCSocket;
import org.quarolio.MsgConnect.MCStream;

/**
 * MCSocketTransportJob class
 */
public class MCSocketTransportJob
        extends MCInetTransportJob {

    /**
     * handshakeWaitingReply field
     */
    protected boolean handshakeWaitingReply = false;

    /**
     * inHandshake field
     */
    protected boolean inHandshake = false;

    /**
     * needClose
     *
     * @return boolean
     */
    protected boolean needClose() {
        // Always reports that this job needs no close.
        return false;
    }

    /**
     * getInHandshake
     *
     * @return boolean
     */
    public boolean getInHandshake() {
        return this.inHandshake;
    }

    /**
     * setInHandshake
     *
     * @param handshake boolean
     */
    public void setInHandshake(boolean handshake) {
        this.inHandshake = handshake;
    }

    @Override
    protected void setTransporterAddress() throws Exception {
        // Parse remote address
        MCRemoteAddress remAddr = new MCRemoteAddress();
        // The entry holds the remote address as one string; it is split into IP and port because
        // the transporter takes them separately.
        MCInetTransport.parseRemoteAddr(this.entry.getRemoteAddress(), remAddr);
        this.transporter.setRemoteAddress(remAddr.getIP());
        this.transporter.setRemotePort(remAddr.getPort());
    }

    @Override
    protected void updateConnectionContext() {

    }

    @Override
    protected boolean postConnectionStep() {
        // The flag is raised only while performHandshake runs, so getInHandshake reports true
        // during the loop, and it is lowered again whatever result the loop returns.
        this.inHandshake = true;

        boolean res = false;

        res = this.performHandshake();
        this.inHandshake = false;
        return res;
    }

    /**
     * hsRequestReceived
     *
     * @throws Exception
     * @return boolean
     */
    protected boolean hsRequestReceived() throws Exception {
        // Runs on the incoming side: it checks whether the whole request has arrived and, if so,
        // consumes it and queues the reply. The entry lock is taken by hand rather than with
        // finally, so each return and throw below releases it explicitly; any new exit path must
        // do the same.
        MCInetHeader header = new MCInetHeader();
        int inStream = 0;
        this.entry.getCS().enter();
        try {
            if (this.entry.getIncomingStream() != null) {
                inStream = this.entry.getIncomingStream().getLength();
            }
        } catch (IOException e) {
            this.entry.getCS().leave();
            throw e;
        }

        // Received all data
        if ((this.entry.getIncomingStream() != null) &&
            (this.entry.getMsgSize() > 0) &&
            (inStream == this.entry.getMsgSize())) {
            // The message is complete only when the stream length equals msgSize, which also
            // counts the 8 prefix bytes that receiveData stores first; e.g. msgSize 25 needs 25
            // bytes in the stream. Reading restarts at position 0; readString consumes what
            // follows the header, and its value is not kept.
            try {
                this.entry.getIncomingStream().setPosition(0);
                header.readFromStream(this.entry.getIncomingStream());
                readString(this.entry.getIncomingStream());
            } catch (Exception e) {
                this.entry.getCS().leave();
                throw e;
            }

            // Ready for next receive
            this.setReceiving(false);
            // Clearing receiving, closing and dropping the stream, and zeroing msgSize send
            // receiveData back to its prefix phase for the next message.
            if (this.entry.getIncomingStream() != null) {
                this.entry.getIncomingStream().close();
            }
            this.entry.setIncomingStream(null);
            this.entry.setMsgSize(0);
            // The reply is built while the entry lock is still held, so its outgoing stream is
            // installed before the lock is released.
            this.prepareReplyForHandshake(header);

            this.entry.getCS().leave();
            return true;
        }
        this.entry.getCS().leave();
        // False means more bytes are still expected; the caller keeps looping.
        return false;
    }

    /**
     * performHandshake
     *
     * @return boolean
     */
    protected boolean performHandshake() {
        // The result holder collects the verdict of hsReplyReceived. The method returns true when
        // the incoming side has pushed out its whole reply, or when the outgoing side has read a
        // reply it accepts. Errors, termination and an inactivity timeout end it with false.
        BooleanHolder result = new BooleanHolder();
        long time;
        byte s;
        boolean b = false;

        do {
            // Prepare data to send
            if (!this.getSending() && (this.transporter.getDirection() == MCSocket.isdOutgoing) &&
                !this.handshakeWaitingReply) {
                // Only the outgoing side starts the exchange, and only once, because
                // handshakeWaitingReply stays set after its request is sent. The continue restarts
                // the loop, where the sending flag now skips this block.
                if (!this.prepareMessageForHandshake()) {
                    // Error occured ...
                    return false;
                }

                this.setSending(true);
                continue;
            }

            // Check if there is some data in incoming buffer
            try {
                // Data already waiting is handled before anything is sent: on the incoming side it
                // is the request, on the outgoing side the reply.
                b = this.transporter.available();
            } catch (Exception err) {
                return false;
            }
            if (b) {
                // There are some data to read ...
                if (this.receiveData()) {
                    if (this.transporter.getDirection() == MCSocket.isdIncoming) {
                        // new message from client
                        try {
                            // The return value is ignored. Until the request is complete nothing
                            // changes; once it is complete, the reply is queued and the send step
                            // picks it up on a later pass.
                            this.hsRequestReceived();
                        } catch (Exception E) {
                            result.setB(false);
                            return result.getB();
                        }

                        continue;
                    } else if (this.transporter.getDirection() != MCSocket.isdOutgoing) {
                        // Bad direction

                        continue;
                    } else {
                        // This will be reply !!!
                        try {
                            // True once the whole reply has been read, with the verdict placed in
                            // result; false means the reply is still partial.
                            if (this.hsReplyReceived(result)) {
                                return result.getB();
                            }
                        } catch (Exception err) {
                            result.setB(false);
                            return result.getB();
                        }

                        continue;
                    }
                }
                // error ?
                return result.getB();
            } // no more data to read ...

            // if there are buffered outgoing data or data to send, send them
            if (this.transporter.hasBufferedOutgoingData() ||
                (this.getSending() && this.sendData())) {
                // postprocessOutgoingData must succeed and a handshake packet must be in flight
                // before completion is checked. hsPacketSent stays false while the outgoing stream
                // still has unsent bytes.
                if (this.transporter.postprocessOutgoingData() && this.getSending()) {
                    if (this.transporter.getDirection() == MCSocket.isdIncoming) {
                        // The incoming side has finished once its reply has left both the stream
                        // and the transporter's buffer.
                        if (this.hsPacketSent() && ! (this.transporter.hasBufferedOutgoingData())) {
                            // All handshake data is sent
                            return true;
                        }
                    } else if (this.transporter.getDirection() == MCSocket.isdOutgoing) {
                        if (this.hsPacketSent()) {
                            // From here the outgoing side only waits for the reply; the flag keeps
                            // the request from being prepared again.
                            this.handshakeWaitingReply = true;
                            continue;
                        }
                    }
                }
            } else if (this.getSending()) {
                // Sending failed
                return false;
            }

            // The wait loop polls every 10 ms, and time counts down the remaining inactivity
            // budget. E.g. 1000 ms allows about 100 polls before a timeout. An inactivity time of
            // 0 means waiting with no limit until data arrives or the job is terminated. s stays
            // -1 on termination or timeout, which ends the handshake with false.
            time = this.owner.getInactivityTime();
            s = -1;
            while (true) {
                // Check if connection is terminated
                if (getTerminated()) {
                    break;
                }

                try {
                    // Check for new data in incoming buffer
                    if (this.transporter.available()) {
                        s = 1;
                        break;
                    }
                    // Sleep a little bit
                    Thread.currentThread().sleep(10);

                    // subtract waiting time
                    if (time != 0) {
                        time -= 10;
                    }

                    // check if inactivity period is past
                    if ((this.owner.getInactivityTime() == 0) ||
                        (time > 0)) {
                        continue;
                    }
                    break;
                } catch (Exception err) {
                    return false;
                }
            }
            if (s == -1) {
                // Error occured
                return false;
            }

            try {
                if (s == 1) {
                    // preprocessIncomingData must succeed before any bytes are read. If it returns
                    // false, the pass falls through to the termination check and loops again.
                    if (this.transporter.preprocessIncomingData()) {
                        // there is some incoming buffer data
                        if (!this.receiveData()) {
                            // there was some problem with receiving
                            return false;
                        }

                        if (this.transporter.getDirection() == MCSocket.isdIncoming) {
                            // new message from client
                            this.hsRequestReceived();
                            continue;
                        } else if (this.transporter.getDirection() == MCSocket.isdOutgoing) {
                            // A separate holder is used here; its verdict is returned directly
                            // once the full reply has been read.
                            BooleanHolder Success = new BooleanHolder();

                            // This will be reply !!!
                            if (this.hsReplyReceived(Success)) {
                                return Success.getB();
                            }
                        }
                    }
                }
            } catch (Exception err) {
                return false;
            }

            // Check if connection is terminated
            if (getTerminated()) {
                // Termination is checked again so that a job stopped while data was being handled
                // does not start another pass.
                return false;
            }
        } while (true);
    }

    /**
     * prepareReplyForHandshake
     *
     * @param rqHeader MCInetHeader
     * @return boolean
     */
    protected boolean prepareReplyForHandshake(MCInetHeader rqHeader) {
        // Each of the three transformers is settled the same way, under the owner's link lock. The
        // requested ID is echoed when the owner's transformer has it; -1 is returned when
        // no-fallback is set and the owner's transformer differs; otherwise 0. E.g. owner
        // compressor ID 3: a request of 3 gives 3, and a request of 5 gives -1 with no-fallback or
        // 0 without it. With no owner compressor the answer is always 0.
        MCInetHeader header = new MCInetHeader();

        this.owner.getLinkCriticalSection().enter();

        try {
            if ((this.owner.getCompressor() != null) &&
                (this.owner.getCompressor().getID() == rqHeader.getCompressID())) {
                header.setCompressID(rqHeader.getCompressID());
            } else if ((this.owner.getNoTransformerFallback()) &&
                       (this.owner.getCompressor() != null) &&
                       (this.owner.getCompressor().getID() !=
                        rqHeader.getCompressID())) {
                header.setCompressID( -1);
            } else {
                header.setCompressID(0);
            }

            if ((this.owner.getEncryptor() != null) &&
                (this.owner.getEncryptor().getID() == rqHeader.getEncryptID())) {
                header.setEncryptID(rqHeader.getEncryptID());
            } else if ((this.owner.getNoTransformerFallback()) &&
                       (this.owner.getEncryptor() != null) &&
                       (this.owner.getEncryptor().getID() !=
                        rqHeader.getEncryptID())) {
                header.setEncryptID( -1);
            } else {
                header.setEncryptID(0);
            }

            if ((this.owner.getSealer() != null) &&
                (this.owner.getSealer().getID() == rqHeader.getSealID())) {
                header.setSealID(rqHeader.getSealID());
            } else if ((this.owner.getNoTransformerFallback()) &&
                       (this.owner.getSealer() != null) &&
                       (this.owner.getSealer().getID() != rqHeader.getSealID())) {
                header.setSealID( -1);
            } else {
                header.setSealID(0);
            }
        } finally {
            this.owner.getLinkCriticalSection().leave();
        }

        // The entry adopts the negotiated IDs before the reply goes out, so this side's settings
        // match what the reply announces.
        this.entry.setCompressID(header.getCompressID());
        this.entry.setEncryptID(header.getEncryptID());
        this.entry.setSealID(header.getSealID());

        // The declared size 24 equals the smallest size receiveData accepts. One zero byte follows
        // the header, and the stream is rewound so sendData starts from its first byte.
        header.setDataSize(24);

        MCMemStream outStream = new MCMemStream();
        this.entry.setOutgoingStream(outStream);

        // Write header
        try {
            header.writeToStream(outStream);
            outStream.write(0);
            outStream.setPosition(0);
        } // Return error
        catch (Exception E) {
            return false;
        }

        // Setting sending lets the send step in performHandshake push this stream out.
        this.setSending(true);

        return true;
    }

    /**
     * prepareMessageForHandshake do not use prepareDataToSend, but rather do
     * preparation directly ...
     *
     * @return boolean
     */
    protected boolean prepareMessageForHandshake() {
        // Builds the outgoing side's request. Each transformer field carries the owner's
        // transformer ID, or 0 when none is configured; these are read under the owner's link
        // lock.
        MCStream outStream = new MCMemStream();
        boolean ret = true;
        MCInetHeader header = new MCInetHeader();

        this.owner.getLinkCriticalSection().enter();
        try {
            if (this.owner.getCompressor() != null) {
                header.setCompressID(this.owner.getCompressor().getID());
            } else {
                header.setCompressID(0);
            }

            if (this.owner.getEncryptor() != null) {
                header.setEncryptID(this.owner.getEncryptor().getID());
            } else {
                header.setEncryptID(0);
            }

            if (this.owner.getSealer() != null) {
                header.setSealID(this.owner.getSealer().getID());
            } else {
                header.setSealID(0);
            }
        } finally {
            this.owner.getLinkCriticalSection().leave();
        }

        outStream = new MCMemStream();
        // The entry lock covers installing the outgoing stream and setting the sending flag, so
        // sendData and hsPacketSent, which take the same lock, see both change together.
        this.entry.getCS().enter();
        try {
            String sMessenger = this.entry.getClientID() + ":" +
                                this.transporter.getLocalAddress() + ":" +
                                this.owner.getMessengerPort();

            // Same layout as the reply: size 24, the header, one zero byte, then a rewind to
            // position 0.
            header.setDataSize(24);

            this.entry.setOutgoingStream(outStream);

            // Write header
            try {
                header.writeToStream(outStream);
                outStream.write(0);
                outStream.setPosition(0);
                this.setSending(true);
            } // Return error
            catch (Exception E) {
                // On a write failure, sending is cleared and the stream closed, so the false
                // return leaves no packet marked as pending.
                ret = false;
                this.setSending(false);
                try {
                    outStream.close();
                } catch (Exception e) {
                }
            }
        } finally {
            this.entry.getCS().leave();
        }

        return ret;
    }

    /**
     * ResetTransfer
     */
    protected void resetTransfer() {
        // Clearing the flag lets the outgoing side send a new request on its next handshake pass.
        this.handshakeWaitingReply = false;
    }

    @Override
    protected boolean sendData() {
        // Sends at most blToSend bytes per call. The read advances the stream position; the
        // position is then set to the old position plus what the transporter actually took. E.g.
        // position 0, 25 bytes queued, send returns 10: the position ends at 10 and the other 15
        // bytes go out on a later call.
        MCStream is;
        int toSend = 0;
        int sent = 0;

        if (this.getSending()) {
            this.entry.getCS().enter();
            try {
                is = this.entry.getOutgoingStream();
                try {
                    if (is.getLength() > 0) {
                        if ( (is.getLength() - is.getPosition()) <
                            this.blToSend) {
                            toSend = is.getLength() - is.getPosition();
                        } else {
                            toSend = this.blToSend;
                        }

                        is.read(this.outgoingBuffer, 0, toSend);
                        sent = this.transporter.send(this.outgoingBuffer, 0,
                                toSend);
                        // flush outgoing buffer
                        this.transporter.flush();
                        // All three counters grow by the bytes actually sent, not by the bytes
                        // read from the stream.
                        this.blOutSessionTransferred += sent;
                        this.blOutMsgTransferred += sent;
                        this.blOutSecTransferred += sent;
                        is.setPosition(this.entry.getOutgoingStream().getPosition() -
                                       toSend + sent);
                    }
                } catch (Exception err) {
                    // Report the error
                    return false;
                }
            } finally {
                this.entry.getCS().leave();
            }
        }

        // Also returns true when nothing was being sent or the stream was empty; only an exception
        // during read, send or flush yields false.
        return true;
    }

    /**
     * hsPacketSent
     *
     * @return boolean
     */
    protected boolean hsPacketSent() {
        // A packet counts as sent once the stream position reaches its length. The stream is then
        // closed and dropped and sending is cleared, so the next packet starts fresh. An
        // IOException during the check, or having no stream at all, is also treated as sent.
        this.entry.getCS().enter();
        try {
            try {
                if ((this.entry.getOutgoingStream() != null) &&
                    (this.entry.getOutgoingStream().getLength() !=
                     this.entry.getOutgoingStream().getPosition())) {
                    return false;
                }
            }
            catch (IOException Err) {
            }

            this.setSending(false);
            try {
                if (this.entry.getOutgoingStream() != null) {
                    this.entry.getOutgoingStream().close();
                }
            } catch (Exception e) {
            }
            this.entry.setOutgoingStream(null);
            return true;
        } finally {
            this.entry.getCS().leave();
        }
    }

    /**
     * hsReplyReceived
     *
     * @param Success BooleanHolder
     * @return boolean
     */
    protected boolean hsReplyReceived(BooleanHolder Success) throws Exception {
        // Returns true once the whole reply has been read, whatever its verdict, and false while
        // it is still partial; the verdict goes into Success in both cases.
        MCInetHeader header = new MCInetHeader();
        int inStream = 0;

        boolean success = false;

        this.entry.getCS().enter();
        try {
            if (this.entry.getIncomingStream() != null) {
                inStream = this.entry.getIncomingStream().getLength();
            }

            if ((this.entry.getIncomingStream() != null) &&
                (this.entry.getMsgSize() > 0) &&
                (inStream == this.entry.getMsgSize())) {
                MCStream is = this.entry.getIncomingStream();

                is.setPosition(0);
                header.readFromStream(is);
                readString(is);

                // Any -1 from the peer fails the handshake. Otherwise each transformer passes if
                // the reply's ID equals the owner's transformer ID, or if it is 0 and either
                // fallback is allowed or the owner has no such transformer. E.g. owner encryptor
                // ID 2 with no-fallback set: a reply of 2 passes, a reply of 0 fails.
                success = ( (header.getEncryptID() != -1) &&
                            (header.getCompressID() != -1) &&
                            (header.getSealID() != -1));

                if (success) {
                    success = success &&
                              ( ( (header.getEncryptID() == 0) &&
                                 ( (!this.owner.getNoTransformerFallback()) ||
                                  (this.owner.getEncryptor() == null))) ||
                               ( (this.owner.getEncryptor() != null) &&
                                (this.owner.getEncryptor().getID() ==
                                 header.getEncryptID())));
                    success = success &&
                              ( ( (header.getCompressID() == 0) &&
                                 ( (!this.owner.getNoTransformerFallback()) ||
                                  (this.owner.getCompressor() == null))) ||
                               ( (this.owner.getCompressor() != null) &&
                                (this.owner.getCompressor().getID() ==
                                 header.getCompressID())));
                    success = success &&
                              ( ( (header.getSealID() == 0) &&
                                 ( (!this.owner.getNoTransformerFallback()) ||
                                  (this.owner.getSealer() == null))) ||
                               ( (this.owner.getSealer() != null) &&
                                (this.owner.getSealer().getID() ==
                                 header.getSealID())));
                }

                // The entry takes the reply's IDs even when the verdict is false.
                this.entry.setEncryptID(header.getEncryptID());
                this.entry.setCompressID(header.getCompressID());
                this.entry.setSealID(header.getSealID());

                // As after a request, clearing the size, the stream and the receiving flag resets
                // receiveData for the next message.
                this.entry.setMsgSize(0);
                try {
                    if (this.entry.getIncomingStream() != null) {
                        this.entry.getIncomingStream().close();
                    }
                }
                catch (Exception Err) {
                }
                this.entry.setIncomingStream(null);
                this.setReceiving(false);

                // this side only processes reply for handshake, so break
                // the loop and return true
                Success.setB(success);
                return true;
            }
        } finally {
            this.entry.getCS().leave();
        }

        Success.setB(success);
        return false;
    }

    @Override
    protected boolean receiveData() {
        // Works in two phases under the entry lock. Before receiving is set, it collects the
        // 8-byte prefix and uses msgSize as the negative count of prefix bytes read so far. At
        // msgSize 0 it asks for 8 bytes at offset 0; after 3 bytes msgSize is -3 and it asks for 5
        // bytes at offset 3. Once all 8 are in, msgSize becomes the size read from the prefix, and
        // later calls append the body.
        int received = 0;
        int size = 0;

        // check if there is available data
        try {
            if (!this.transporter.available()) {
                // Having no data is not an error; the caller simply finds nothing new.
                return true;
            }
        } catch (Exception ex) {
            this.transporter.close(false);
            this.entry.setMsgSize(0);
            return false;
        }

        // Lock the entry
        this.entry.getCS().enter();

        if (!this.getReceiving()) {
            try {
                received = this.transporter.receive(this.incomingBuffer,
                                                    - (this.entry.getMsgSize()),
                                                    8 + this.entry.getMsgSize());
                if (received > 0) {
                    this.blInSessionTransferred += received;
                    this.blInMsgTransferred += received;
                    this.blInSecTransferred += received;

                    this.entry.setMsgSize(this.entry.getMsgSize() -
                                          received);

                    // Fewer than 8 prefix bytes so far, so it waits for more; the finally below
                    // releases the lock.
                    if (-this.entry.getMsgSize() < 8) {
                        return true;
                    }

                    ByteArrayInputStream bais = new ByteArrayInputStream(this.
                            incomingBuffer);
                    MCDataInputStream dis = new MCDataInputStream(bais);

                    // Read signature and check it
                    int sig = dis.readInt();
                    // The prefix holds the signature and then the whole message size. A wrong
                    // signature drops into the catch, which zeroes msgSize and reports failure.
                    if (sig != MCInetHeader.HEADER_SIGNATURE) {
                        throw new Exception();
                    }

                    // Read message size
                    this.entry.setMsgSize(dis.readInt());

                    // Check if message is too big
                    if ( (this.owner.getMaxMsgSize() != 0) &&
                        (this.entry.getMsgSize() > this.owner.getMaxMsgSize())) {
                        // A message over the owner's limit (0 means no limit) is refused before
                        // any stream is allocated.
                        this.entry.setMsgSize(0);
                        return false;
                    }
                    dis.close();
                    bais.close();
                }

            } // Some error occured
            catch (Exception err) {
                this.entry.setMsgSize(0);
                return false;
            } finally {
                this.entry.getCS().leave();
            }

            try {
                // The two locks are taken in this order: the owner's first, then the entry's.
                this.owner.enterCriticalSection();
                try {
                    // Prealocate memory stream for incoming message
                    this.entry.getCS().enter();
                    try {
                        // Check minimum message size
                        if ( (this.entry.getMsgSize() < 24)
                            || ((this.owner.getMaxMsgSize() != 0) &&
                                (this.entry.getMsgSize() >
                                 this.owner.getMaxMsgSize()))) {
                            // Sizes below 24 or above the limit go to the catch below, which
                            // closes the transporter and clears the entry's stream.
                            throw new Exception();
                        }

                        useMem = true;
                        // Large messages go to a temporary file when the owner allows it. If the
                        // file cannot be created, the error is only logged and a memory stream is
                        // used instead.
                        if (this.owner.getUseTempFilesForIncoming() &&
                            (this.entry.getMsgSize() >
                             this.owner.getIncomingMemoryThreshold())) {
                            try {
                                this.entry.
                                        setIncomingStream(new MCFileStream(this.
                                        createTempFile()));
                                useMem = false;
                            } catch (IOException E) {
                                MCGlobals.
                                        DEBUG_STACKTRACE(E);
                            }
                        }

                        if (useMem) {
                            this.entry.setIncomingStream(new MCMemStream());
                        }

                        // The 8 prefix bytes are written first, so the stream length and msgSize
                        // both count the whole message, and the message is complete when they are
                        // equal.
                        this.entry.getIncomingStream().write(this.incomingBuffer, 0, 8);
                        this.setReceiving(true);
                    } finally {
                        this.entry.getCS().leave();
                    }
                } finally {
                    this.owner.leaveCriticalSection();
                }
            } // Some error occured
            catch (Exception err) {
                this.transporter.close(false);
                this.entry.getCS().enter();
                try {
                    this.entry.setMsgSize(0);
                    if (this.entry.getIncomingStream() != null) {
                        this.entry.getIncomingStream().close();
                        this.entry.setIncomingStream(null);
                    }
                }
                catch (Exception Err) {
                    return false;
                } finally {
                    this.entry.getCS().leave();
                }

                return false;
            }
        } // We are already trying to get data
        else {
            try {
                // Check how much data we will read
                size = (this.entry.getMsgSize() -
                        (this.entry.getIncomingStream().getLength()));
                if (size > this.blToRecv) {
                    received = this.transporter.receive(this.incomingBuffer, 0,
                            this.blToRecv);
                } else {
                    received = this.transporter.receive(this.incomingBuffer, 0,
                            size);
                }

                if (received > 0) {
                    this.blInSessionTransferred += received;
                    this.blInMsgTransferred += received;
                    this.blInSecTransferred += received;
                }
                this.entry.getIncomingStream().write(this.incomingBuffer, 0,
                        received);
            } catch (Exception err) {
                this.transporter.close(false);
                this.entry.setMsgSize(0);
                return false;
            } finally {
                this.entry.getCS().leave();
            }
        }

        return true;
    }

    /**
     * initializeConnection
     *
     * @return boolean
     */
    @Override
    protected boolean initializeConnection() {
        // handshakeWaitingReply is cleared only when base initialization succeeds, so a new
        // connection starts by sending the request again.
        if (super.initializeConnection()) {
            this.handshakeWaitingReply = false;
            return true;
        }
        return false;
    }
}
