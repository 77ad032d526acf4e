/*
 * Runs the handshake that follows a socket connection and moves the framed bytes it needs. The
 * side whose transporter direction is 0 sends a header offering its compressor, encryptor and
 * sealer IDs and then waits for a reply. The direction-1 side waits for that request and answers
 * with the IDs it also supports, and both sides record the agreed IDs on the connection entry.
 * performHandshake drives the exchange, calling sendData and receiveData one chunk at a time and
 * testing completion with hsPacketSent, hsRequestReceived and hsReplyReceived. The entry streams,
 * msgSize and the isSending and isReceiving flags are shared by these methods and changed under
 * the entry's critical section.
 */
package org.quarolio.MsgConnect.MCSocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.quarolio.MsgConnect.MCDataInputStream;
import org.quarolio.MsgConnect.MCFileStream;
import org.quarolio.MsgConnect.MCMemStream;
import org.quarolio.MsgConnect.MCRemoteAddress;
import org.quarolio.MsgConnect.MCStream;

/**
 * Job for Socket transport (see handshake).
 *
 */
public class MCSocketTransportJob extends MCInetTransportJob
{

    /**
     * Set once the initiator's request has been fully sent, so performHandshake stops building new
     * requests and only waits for the reply; resetTransfer clears it.
     */
    protected boolean handshakeWaitingReply = false;
    /**
     * True only while PostConnectionStep is running performHandshake, and readable from outside
     * through getInHandshake.
     */
    protected boolean inHandshake = false;

    protected boolean needClose()
    {
        return false;
    }

    public boolean getInHandshake()
    {
        return inHandshake;
    }

    public void setInHandshake(boolean newValue)
    {
        inHandshake = newValue;
    }

    protected void setTransporterAddress() throws Exception
    {
        MCRemoteAddress res = new MCRemoteAddress();
        // MCInetTransport.parseRemoteAddr splits the entry's remote address string into an IP and
        // a port, and both are copied onto the transporter.
        MCInetTransport.parseRemoteAddr(this.entry.getRemoteAddress(), res);
        transporter.setRemoteAddress(res.getIP());
        transporter.setRemotePort(res.getPort());
    }

    protected void updateConnectionContext()
    {
    }

    /**
     * Runs the handshake without touching inHandshake; PostConnectionStep is the variant that sets
     * that flag around the same call.
     */
    protected boolean postConnectionStep()
    {
        return performHandshake();
    }

    /**
     * Returns true only once the whole request is buffered: the incoming stream exists, msgSize is
     * positive and the stream length equals msgSize. Anything shorter returns false so that
     * performHandshake keeps reading.
     */
    protected boolean hsRequestReceived() throws Exception
    {
        MCInetHeader header = new MCInetHeader();
        boolean res = false;
        int streamLen = 0;

        entry.getCS().enter();
        try
        {
            if (entry.getIncomingStream() != null)
                streamLen = entry.getIncomingStream().getLength();
        }
        catch (IOException e)
        {
            entry.getCS().leave();
            throw e;
        }
        // For example, with msgSize 100 and only 40 bytes stored, the request is still partial and
        // nothing is parsed.
        if ((entry.getIncomingStream() != null) && (entry.getMsgSize() > 0) && (streamLen == entry.getMsgSize()))
        {
            try
            {
                // Rewinds and parses from the start, because receiveData stored the 8 prefix bytes
                // in the stream ahead of the body.
                entry.getIncomingStream().setPosition(0);
                header.readFromStream(entry.getIncomingStream());

                readString(entry.getIncomingStream());
            }
            catch (Exception e)
            {
                entry.getCS().leave();
                throw e;
            }

            // Clearing msgSize and the stream and resetting isReceiving lets the next receiveData
            // call start a new frame by reading a fresh 8-byte prefix.
            entry.setMsgSize(0);
            // Queues the reply and sets isSending, so the next pass of performHandshake sends it.
            prepareReplyForHandshake(header);
            if (entry.getIncomingStream() != null)
                entry.getIncomingStream().close();
            entry.setIncomingStream(null);
            isReceiving = false;
            entry.getCS().leave();
            res = true;
        }
        else
            entry.getCS().leave();

        return res;
    }

    // Link direction 0 starts the handshake, direction 1 answers it
    protected boolean performHandshake()
    {
        // Each pass does at most one step: build the request, send one chunk, or wait for input
        // and receive one chunk. A failed step or termination sets res to false and ends the
        // handshake as failed.
        boolean res = true;
        while (true)
        {
            // Only the initiator builds a request, and only when nothing is being sent and no
            // reply is awaited yet.
            if ((!isSending) && (transporter.getDirection() == 0) && (!handshakeWaitingReply))
            {
                res = prepareMessageForHandshake();
                if (!res)
                    break;
                isSending = true;
                continue;
            }
            else if (isSending)
            {
                res = sendData();
                if (!res)
                    break;
                // The answering side is finished once its reply has fully gone out, whereas the
                // initiator switches to waiting for the reply.
                if (transporter.getDirection() == 1)
                {
                    if (hsPacketSent())
                    {
                        break;
                    }
                }
                else if (transporter.getDirection() == 0)
                {
                    if (hsPacketSent())
                    {
                        handshakeWaitingReply = true;
                        continue;
                    }
                }
            }

            // inactTime counts down by 10 ms per poll. With an inactivity time of 0 there is no
            // limit, and the wait ends only on data, an exception or termination; for example,
            // 3000 allows about 300 polls before giving up.
            long inactTime = owner.getInactivityTime();
            int a = -1;
            while (!terminated)
            {
                try
                {
                    if (transporter.available())
                    {
                        a = 1;
                        break;
                    }
                    Thread.currentThread().sleep(10);
                    if (inactTime != 0)
                        inactTime -= 10;
                    if ((owner.getInactivityTime() != 0) && (inactTime <= 0))
                        break;
                }
                catch (Exception e)
                {
                    res = false;
                    break;
                }
            }
            if (!res)
                break;
            // a is still -1 after a timeout or termination, so the handshake fails.
            if (a == -1)
            {
                res = false;
                break;
            }
            if (a == 1)
            {
                try
                {
                    res = receiveData();
                    if (!res)
                        break;
                    // The answering side checks for a complete request after every chunk; once it
                    // is complete a reply is queued and the next pass sends it.
                    if (transporter.getDirection() == 1)
                    {
                        hsRequestReceived();
                        continue;
                    }
                    // The initiator finishes once the full reply has arrived and its IDs are
                    // stored on the entry.
                    if ((transporter.getDirection() == 0) && (hsReplyReceived()))
                    {
                        break;
                    }
                }
                catch(Exception e)
                {
                    res = false;
                    break;
                }
            }

            if (terminated)
            {
                res = false;
                break;
            }
        }

        return res;
    }

    /**
     * For each of compression, encryption and sealing, the reply keeps the requester's ID only
     * when this side has a component with the same ID, and answers 0 otherwise. For example, a
     * request with compress ID 3 gets 3 back if the local compressor's ID is 3, and 0 if it is 5
     * or no compressor is set.
     */
    protected boolean prepareReplyForHandshake(MCInetHeader theRequester)
    {
        MCInetHeader header = new MCInetHeader();
        // The owner's link mutex guards its compressor, encryptor and sealer while their IDs are
        // read, and it is released before the entry lock is taken.
        owner.getLinkMCMutex().enter();

        if ((owner.getCompressor() != null) && (owner.getCompressor().getID() == theRequester.getCompressID()))
            header.setCompressID(theRequester.getCompressID());
        else
            header.setCompressID(0);

        if ((owner.getEncryptor() != null) && (owner.getEncryptor().getID() == theRequester.getEncryptID()))
            header.setEncryptID(theRequester.getEncryptID());
        else
            header.setEncryptID(0);

        if ((owner.getSealer() != null) && (owner.getSealer().getID() == theRequester.getSealID()))
            header.setSealID(theRequester.getSealID());
        else
            header.setSealID(0);

        owner.getLinkMCMutex().leave();

        entry.getCS().enter();

        // The answering side records the negotiated IDs right away, before its reply is sent.
        entry.setCompressID(header.getCompressID());
        entry.setEncryptID(header.getEncryptID());
        entry.setSealID(header.getSealID());
        header.setDataSize(24);
        MCMemStream stream = new MCMemStream();
        entry.setOutgoingStream(stream);

        try
        {
            header.writeToStream(stream);
            stream.write(0);
            // Rewinding lets sendData read the reply from its first byte.
            stream.setPosition(0);
        }
        catch(Exception e)
        {
            entry.getCS().leave();
            return false;
        }

        isSending = true;
        entry.getCS().leave();

        return true;
    }

    /**
     * Sets inHandshake around the same handshake that postConnectionStep runs, so getInHandshake
     * reports true for its duration.
     */
    protected boolean PostConnectionStep()
    {
        inHandshake = true;
        boolean res = performHandshake();
        inHandshake = false;

        return res;
    }

    /**
     * Offers every local component's ID, or 0 where the owner has none, and queues the request on
     * the entry's outgoing stream with isSending set.
     */
    protected boolean prepareMessageForHandshake()
    {
        MCStream stream = new MCMemStream();
        boolean res = true;
        MCInetHeader header = new MCInetHeader();

        owner.getLinkMCMutex().enter();

        if (owner.getCompressor() != null)
            header.setCompressID(owner.getCompressor().getID());
        else
            header.setCompressID(0);

        if (owner.getEncryptor() != null)
            header.setEncryptID(owner.getEncryptor().getID());
        else
            header.setEncryptID(0);

        if (owner.getSealer() != null)
            header.setSealID(owner.getSealer().getID());
        else
            header.setSealID(0);

        owner.getLinkMCMutex().leave();

        stream = new MCMemStream();
        entry.getCS().enter();

        StringBuffer tmpBuffer = new StringBuffer();
        tmpBuffer.append(entry.getClientID());
        tmpBuffer.append(":");
        tmpBuffer.append(transporter.getLocalAddress());
        tmpBuffer.append(":");
        tmpBuffer.append(owner.getMessengerPort());

        header.setDataSize(24);
        entry.setOutgoingStream(stream);

        try
        {
            header.writeToStream(stream);
            stream.write(0);
            // msgSize takes the header's data size while the request is outgoing; hsPacketSent
            // clears it when sending ends.
            entry.setMsgSize(header.getDataSize());
            stream.setPosition(0);
            isSending = true;
        }
        catch (Exception e)
        {
            // On failure the partial stream is closed and isSending is cleared, and the false
            // result ends performHandshake.
            res = false;
            isSending = false;
            try
            {
                stream.close();
            }
            catch(Exception ignore)
            {
            }
        }
        finally
        {
            entry.getCS().leave();
        }

        return res;
    }

    /**
     * Clearing this flag is what lets a later performHandshake run send a new request; while it
     * stays set, the initiator skips straight to waiting.
     */
    protected void resetTransfer()
    {
        handshakeWaitingReply = false;
    }

    /**
     * Sends at most one buffer of the outgoing stream per call, continuing from the stream
     * position. For example, with 5000 bytes left and a 4096-byte buffer it sends 4096 now and 904
     * on the next call. An empty stream sends nothing and still reports success.
     */
    protected boolean sendData()
    {
        boolean done = true;
        int bytesToSend = 0;
        MCStream stm;

        if (isSending)
        {
            entry.getCS().enter();

            stm = entry.getOutgoingStream();

            // Fill the buffer
            try
            {
                if (stm.getLength() > 0)
                {
                    if ((stm.getLength() - stm.getPosition()) < outgoingBuffer.length)
                        bytesToSend = stm.getLength() - stm.getPosition();
                    else
                        bytesToSend = outgoingBuffer.length;
                    stm.read(outgoingBuffer, 0, bytesToSend);
                    transporter.send(outgoingBuffer, 0, bytesToSend);
                }
            }
            catch (Exception e)
            {
                // A read or send error releases the entry lock and returns false, leaving the
                // stream on the entry.
                done = false;
                entry.getCS().leave();
                return done;
            }

            entry.getCS().leave();
        }
        return done;
    }


    /**
     * Returns false while unread bytes remain. Once the position reaches the length, it closes and
     * drops the outgoing stream, clears isSending and msgSize, and returns true.
     */
    protected boolean hsPacketSent()
    {
        entry.getCS().enter();
        try
        {
            if ((entry.getOutgoingStream() != null) && (entry.getOutgoingStream().getLength() != entry.getOutgoingStream().getPosition()))
            {
                entry.getCS().leave();
                return false;
            }
        }
        catch (IOException e)
        {
        }

        isSending = false;
        entry.setMsgSize(0);
        try
        {
            if (entry.getOutgoingStream() != null)
                entry.getOutgoingStream().close();
        }
        catch(Exception ignored)
        {
        }
        entry.setOutgoingStream(null);
        entry.getCS().leave();

        return true;
    }


    /**
     * Uses the same completeness test as hsRequestReceived. On a complete reply the initiator
     * adopts the reply's encrypt, compress and seal IDs, so the answering side's choice decides
     * what the entry uses.
     */
    protected boolean hsReplyReceived() throws Exception
    {
        MCInetHeader header = new MCInetHeader();
        boolean res = false;
        int streamLen = 0;

        entry.getCS().enter();
        try
        {
            if (entry.getIncomingStream() != null)
                streamLen = entry.getIncomingStream().getLength();
        }
        catch (IOException e)
        {
            entry.getCS().leave();
            throw e;
        }
        if ((entry.getIncomingStream() != null) && (entry.getMsgSize() > 0) && (streamLen == entry.getMsgSize()))
        {
            try
            {
                MCStream stm = entry.getIncomingStream();
                stm.setPosition(0);
                header.readFromStream(stm);
                readString(stm);
            }
            catch (Exception e)
            {
                entry.getCS().leave();
                throw e;
            }

            entry.setEncryptID(header.getEncryptID());
            entry.setCompressID(header.getCompressID());
            entry.setSealID(header.getSealID());
            entry.setMsgSize(0);
            try
            {
                if (entry.getIncomingStream() != null)
                    entry.getIncomingStream().close();
            }
            catch(Exception ignored)
            {
            }

            entry.setIncomingStream(null);
            isReceiving = false;
            entry.getCS().leave();
            res = true;
        }
        else
            entry.getCS().leave();

        return res;
    }

    /**
     * Reads one chunk per call, in two phases. While isReceiving is false it collects the 8-byte
     * prefix, keeping the number of bytes received as a negative msgSize. Once all 8 arrive it
     * checks the signature, replaces msgSize with the size carried in the prefix and creates the
     * incoming stream. After that, each call appends up to one buffer of the body until the stream
     * length reaches msgSize.
     */
    protected boolean receiveData()
    {
        boolean success = true;
        int n = 0;
        int bytesToProcess = 0;
        MCStream stm = null;

        // Receive data to buffer
        try
        {
            // When no data is waiting, the call does nothing and still reports success.
            if (!transporter.available())
                return success;
        }
        catch (Exception e)
        {
            success = false;
            transporter.close(false);
            entry.setMsgSize(0);

            return success;
        }

        entry.getCS().enter();
        if (!isReceiving)
        {
            try
            {
                // Offset and count come from the negative msgSize: after 5 of the 8 prefix bytes
                // msgSize is -5, so this call reads at offset 5 and takes up to 3 bytes.
                n = transporter.receive(incomingBuffer, -entry.getMsgSize(), 8 + entry.getMsgSize());
                if (n > 0)
                {
                    entry.setMsgSize(entry.getMsgSize() - n);
                    // The prefix is still incomplete, so the call returns and the rest is read on
                    // a later call.
                    if ((-entry.getMsgSize()) < 8)
                    {
                        entry.getCS().leave();
                        return success;
                    }

                    ByteArrayInputStream bais = new ByteArrayInputStream(incomingBuffer);
                    MCDataInputStream dis = new MCDataInputStream(bais);
                    // Stream signature
                    if (dis.readInt() != MCInetHeader.HEADER_SIGNATURE)
                        throw new Exception();
                    // From here on msgSize is the frame size read after the signature. The
                    // completion checks compare it with the stream length, which includes the 8
                    // prefix bytes.
                    entry.setMsgSize(dis.readInt());
                    dis.close();
                    bais.close();

                    entry.getCS().leave();
                }
                else
                    entry.getCS().leave();
            }
            catch (Exception e)
            {
                success = false;
                transporter.close(false);
                entry.setMsgSize(0);
                entry.getCS().leave();

                return success;
            }

            try
            {
                // The owner lock is taken before the entry lock here, and they are released in
                // reverse order.
                owner.criticalSection.enter();
                entry.getCS().enter();
                // Sizes below 24 or above the owner's maximum are rejected by closing the
                // connection and clearing msgSize.
                if ((entry.getMsgSize() < 24) || (entry.getMsgSize() > owner.getMaxMsgSize()))
                    throw new Exception();
                // When the owner enables temp files, frames larger than the incoming memory
                // threshold go to a temp file; if that file cannot be created, the code falls back
                // to memory.
                if (owner.getUseTempFilesForIncoming() && (entry.getMsgSize() > owner.getIncomingMemoryThreshold()))
                {
                    try
                    {
                        fileForReceiving = createTempFile();
                        MCFileStream stmTmp = new MCFileStream(fileForReceiving);
                        // The 8 prefix bytes are copied in first so that the stream holds the
                        // whole frame from offset 0, which hsRequestReceived and hsReplyReceived
                        // rely on when they rewind and parse the header.
                        stmTmp.write(incomingBuffer, 0, 8);
                        entry.setIncomingStream(stmTmp);
                        useMem = false;
                    }
                    catch (IOException e)
                    {
                        useMem = true;
                    }
                }
                else
                    useMem = true;
                if (useMem)
                {
                    stm = new MCMemStream();
                    stm.write(incomingBuffer, 0, 8);
                    entry.setIncomingStream(stm);
                }

                isReceiving = true;
                entry.getCS().leave();
                owner.criticalSection.leave();

                return success;
            }
            catch (Exception e)
            {
                success = false;
                transporter.close(false);
                entry.setMsgSize(0);
                entry.getCS().leave();
                owner.criticalSection.leave();

                try
                {
                    if (entry.getIncomingStream() != null)
                    {
                        entry.getIncomingStream().close();
                        entry.setIncomingStream(null);
                    }
                }
                catch (Exception ignore)
                {
                }

                return success;
            }
        }

        try
        {
            // Reads no more than the bytes still missing, capped at the buffer size, so bytes of
            // the next frame are not consumed. For example, with msgSize 1000, 8 bytes stored and
            // a 512-byte buffer, it reads up to 512.
            bytesToProcess = entry.getMsgSize() - entry.getIncomingStream().getLength();
            if (bytesToProcess > incomingBuffer.length)
                n = transporter.receive(incomingBuffer, 0, incomingBuffer.length);
            else
                n = transporter.receive(incomingBuffer, 0, bytesToProcess);
            entry.getIncomingStream().write(incomingBuffer, 0, n);
        }
        catch(Exception e)
        {
            success = false;
            transporter.close(false);
            entry.setMsgSize(0);
            entry.getCS().leave();
            return success;
        }

        entry.getCS().leave();
        return success;
    }

}
