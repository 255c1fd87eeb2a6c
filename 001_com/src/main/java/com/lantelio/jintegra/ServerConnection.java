/*
 * Serves one inbound RPC connection. newPDU reads each PDU, checks its declared length and
 * branches on its type code to bind, alter-context, credential or request handling; request
 * fragments are collected per sequence number until the final one arrives. A bind records the
 * peer's maximum receive fragment size and writes a BindAck, and the credential and request
 * branches use that ack's authenticator, so they expect a bind to have come first. Requests
 * carrying an object UUID are scheduled on OxidResolver.oxidManager. Other requests go to
 * OxidResolver.instance after the static listener list is told once of the new connection. Replies
 * go out through sendResponse or sendFragments, both synchronized on this connection and writing
 * to the same output stream.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.PDUFeedable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Server side of an RPC connection: handles bind, alter context, auth3 and request PDUs.
*/
class ServerConnection implements PDUFeedable, PduConnection
{

    private OutputStream output;
    private String[] bindings;
    private int localPort;
    private InetAddress remoteAddress;
    private int remotePort;
    /**
     * Passed to each BindAck and then incremented, so successive acks on this connection get 1, 2,
     * 3 and so on.
     */
    private int callCounter = 1;
    private PrintStream traceStream;
    /**
     * Prefix for log and error messages; it is replaced with the product name plus a suffix once a
     * request is handled.
     */
    private String productName = decode("");
    /**
     * Stays true until the first request without an object UUID arrives. It guards the one-time
     * open notification and decides whether connectionClosed reports the close.
     */
    private boolean connectionPending = true;
    /**
     * Taken from the bind request; sendFragments splits replies by it, so it is zero until a bind
     * has been read.
     */
    private int fragmentSize;
    private CallerCredentials callerCredentials;
    private Uuid activityUuid;
    /**
     * Ack from the latest bind. The credential step uses its ntlmAuth, and the first request PDU
     * closes and clears it.
     */
    private BindAck currentRequest;
    /**
     * Static, so every connection in the JVM shares the same listeners; Vector synchronizes each
     * single call.
     */
    private static Vector listeners = new Vector();
    /**
     * Partial requests, keyed by the Long sequence number from the header. An entry exists only
     * between a call's first and final fragment.
     */
    private Hashtable fragmentBuffers = new Hashtable();
    /**
     * Number of PDUs seen so far, used only in log and error text.
     */
    private int pduCount;


    ServerConnection(OutputStream output, String[] bindings, int localPort, InetAddress remoteAddress, int remotePort)
    {
        this.bindings = bindings;
        this.localPort = localPort;
        this.output = output;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
    }


    /**
    * Reads a bind request packet and send an acknowledgement.
    */
    private final void readBindRequest(PacketReader s) throws java.io.IOException
    {
        BindRequest request = new BindRequest(s);
        // The fragment size is stored before the ack is written, and the object id is recorded
        // only after the ack has gone out.
        fragmentSize = request.getMaxRecvFrag();
        sendBindAck(request);
        activityUuid = request.getObjectId();
    }


    private final BindAck sendBindAck(BindRequest request) throws java.io.IOException
    {
        PacketWriter writer = new PacketWriter(true, traceStream);
        // The local port is passed as its decimal string.
        currentRequest = new BindAck(request, callCounter++, localPort + "");
        currentRequest.writeResponse(writer);
        byte[] stream = writer.getBytes();
        // Lengths are patched into the finished bytes because the total size is known only after
        // the whole body is written; the auth length comes from the ack.
        PduHeader.writeLengths(stream, stream.length, currentRequest.getAuthLength(), true);
        writer.logPacket(stream);
        output.write(stream);
        return currentRequest;
    }


    private final void readAuthCredentials(PacketReader s) throws java.io.IOException
    {
        PduHeader header = new PduHeader(s);
        SpduMessage spduMessage = new SpduMessage(s, header);
        // The caller is checked only when the bind set up an NTLM authenticator and the message
        // carries an NT response. Otherwise the named domain and user are still recorded, but
        // marked unauthenticated.
        if (currentRequest.ntlmAuth != null && spduMessage.ntResponse != null)
        {
            boolean isAuthenticated = currentRequest.ntlmAuth.authenticate(
                spduMessage.domainName, spduMessage.userName, spduMessage.ntResponse,
                spduMessage.lmResponse);

            Log.log(3, decode("") + spduMessage.domainName + "" + spduMessage.userName
                + decode(""));
            callerCredentials = new CallerCredentialsImpl(spduMessage.domainName,
                spduMessage.userName, isAuthenticated);
        }
        else
        {
            Log.log(3, decode("") + spduMessage.domainName + "" + spduMessage.userName
                + decode(""));
            callerCredentials = new CallerCredentialsImpl(spduMessage.domainName,
                spduMessage.userName, false);
        }
    }


    private final void handleAlterContext(PacketReader s) throws java.io.IOException
    {
        PduHeader header = new PduHeader(s);
        Auth3Request request = new Auth3Request(s, header);
        activityUuid = request.getObjectId();
        // The reply reuses the request's association group, and unlike the bind ack it is written
        // with an auth length of 0.
        BindAck ack = new AlterContextAck(request, request.getAssocGroup(), localPort + "");
        PacketWriter writer = new PacketWriter(true, traceStream);
        ack.writeResponse(writer);
        byte[] stream = writer.getBytes();
        PduHeader.writeLengths(stream, stream.length, 0, true);
        writer.logPacket(stream);
        output.write(stream);
    }


    static void printListenerCount(PrintStream out)
    {
        // Prints a prefix followed by the number of registered connection listeners.
        out.println(decode("") + listeners.size());
    }


    static void addListener(ConnectionListener l)
    {
        listeners.addElement(l);
    }


    static void removeListener(ConnectionListener l)
    {
        listeners.removeElement(l);
    }


    /**
    * Informs the connection listeners of a connection being made or dropped.
    */
    private final void notifyConnectionListeners(boolean isOpen) throws java.io.IOException
    {
        // The first listener that returns false stops the loop with an IOException, so later
        // listeners are not asked. Without credentials, the domain and user passed are null and
        // authenticated is false.
        Enumeration e = listeners.elements();
        while (e.hasMoreElements())
        {
            ConnectionListener l = (ConnectionListener) e.nextElement();
            if (isOpen)
            {
                String callerDomain = callerCredentials == null ? null :
                    callerCredentials.getCallerDomain();
                String callerUser = callerCredentials == null ? null :
                    callerCredentials.getCallerUser();
                boolean authenticated = callerCredentials == null ? false :
                    callerCredentials.isCallerAuthenticated();
                if (!l.newConnection(remoteAddress, callerDomain, callerUser, authenticated))
                {
                    throw new IOException(ErrorMessages.CONNECTION_LISTENER_REJECTED_CONNECTION);
                }
            }
            else
            {
                l.connectionClosed(remoteAddress);
            }
        }
    }


    /**
    * Reads a request PDU and dispatches it.
    */
    private final void handleRequest(PacketReader s) throws java.io.IOException
    {
        PduHeader header = new PduHeader(s);
        s.readUnsignedInt(decode(""), decode(""));
        int contextId = s.readUnsignedShort(decode(""), decode(""));
        int opcode = s.readUnsignedShort(decode(""), decode(""));
        Uuid objectId = null;
        Uuid activityUuid = null;
        // Only a header flagged with an object UUID carries the object id and the extra fields
        // that readActivityUuid parses.
        if (header.hasObjectUuid())
        {
            objectId = s.readUuid(decode(""), decode(""));
            s.setAlignmentEnabled(true);
            activityUuid = readActivityUuid(s);
        }
        s.setAlignmentEnabled(true);
        // Object-bound calls go to oxidManager and return early, so they neither notify listeners
        // nor clear connectionPending.
        if (objectId != null)
        {
            productName = ErrorMessages.PRODUCT_NAME + decode("");
            OxidResolver.oxidManager.scheduleCall(this, s, opcode, header
                .getCallId(), contextId, objectId, activityUuid, header.getAuthLength(), callerCredentials,
                traceStream);
            return;
        }
        // Listeners hear of the open only once. A rejecting listener throws before dispatch, with
        // connectionPending already false.
        if (connectionPending)
        {
            productName = ErrorMessages.PRODUCT_NAME + decode("");
            connectionPending = false;
            notifyConnectionListeners(true);
        }
        OxidResolver.instance.dispatch(this, s, opcode, header.getCallId(), contextId,
                      objectId, activityUuid, header.getAuthLength(), traceStream);
    }


    private final Uuid readActivityUuid(PacketReader s) throws java.io.IOException
    {
        // Skips and reads leading fields, then returns the UUID read after two ints. If the int
        // after that UUID is non-zero, an extension array follows; each entry's body is read and
        // discarded using its own size field, and the stream is then aligned to 8.
        s.skipField(decode(""));
        s.skipField(decode(""));
        s.readUnsignedShort(decode(""), decode(""));
        s.readUnsignedShort(decode(""), decode(""));
        s.finishRead();
        s.readUnsignedInt(decode(""), decode(""));
        s.readUnsignedInt(decode(""), decode(""));
        Uuid pduActivityUuid = s.readUuid(decode(""), decode(""));
        if ((s.readUnsignedInt(decode(""), decode("")) != 0))
        {
            s.skipField(decode(""));
            long numberOfActivities = s.readUnsignedInt(decode(""), decode(""));
            s.readUnsignedInt(decode(""), decode(""));
            // the following buffer is not used in our implementation
            for (int i = 0; i < numberOfActivities; i++)
            {
                s.skipField(decode(""));
                s.readUuid(decode(""), decode(""));
                long sizeOfExtension = s.readUnsignedInt(decode(""), decode(""));
                s.readUuid(decode(""), decode(""));
                s.readUnsignedInt(decode(""), decode(""));
                readExtension(s, sizeOfExtension, decode(""));
            }
            s.align(8);
            s.finishRead();
        }
        s.finishRead();
        return pduActivityUuid;
    }


    private static void readExtension(PacketReader s, long length, String name) throws java.io.IOException
    {
        // Reads and discards length bytes in chunks of at most 4096. For 10000 it reads 4096,
        // 4096, then a new 1808-byte chunk. For 0 the chunk is empty and the do loop still calls
        // readBytes once with zero bytes.
        byte[] chunk = new byte[(int) Math.min(length, 4096)];
        long remaining = length;
        do
        {
            if (remaining < chunk.length)
            {
                chunk = new byte[(int) remaining];
            }
            s.readBytes(chunk, name);
            remaining -= chunk.length;
        }
        while (remaining > 0);
    }


    /**
    * The connection has been closed.
    * @see com.lantelio.spi.PDUFeedable
    */
    public void connectionClosed()
    {
        // A close is reported only if the open was reported; an IOException from the listeners is
        // swallowed.
        if (!connectionPending)
        {
            try
            {
                notifyConnectionListeners(false);
            }
            catch (IOException e)
            {
            }
        }
    }


    /**
    * Handles a PDU received on the connection, reassembling fragmented requests.
    * @see com.lantelio.spi.PDUFeedable
    */
    public void newPDU(InputStream stream) throws IOException
    {
        // The header length and the type and flag codes used below are all read from this object
        // through getValue.
        IRpcCommonHeader ic = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        pduCount++;
        PacketReader r = new PacketReader(true, stream, traceStream);

        byte[] headerBuffer = new byte[ic.getValue(21)];
        // The fixed-size header is read first because it holds the length of the whole PDU.
        r.readFully(headerBuffer, 0, headerBuffer.length, null);
        int bodyLength = PduHeader.readLength(headerBuffer, true);
        byte[] packet = new byte[bodyLength];
        // A declared length shorter than the header is logged and the PDU is dropped; nothing more
        // is read for it.
        if (bodyLength < headerBuffer.length)
        {
            Object[] strings = new Object[]
            {
                productName, Integer.toString(pduCount),
                Integer.toString(headerBuffer.length), Integer.toString(bodyLength)
            };
            Log.logError(ErrorMessages.translate(
                ErrorMessages.PDU_HEADER_LARGER_THAN_BODY, strings));
            r.logPacket(headerBuffer);
            return;
        }
        // The header bytes are copied to the front so that packet holds the complete PDU.
        System.arraycopy(headerBuffer, 0, packet, 0, headerBuffer.length);
        r.readFully(packet, headerBuffer.length, bodyLength - headerBuffer.length, null);

        byte packetType = PduHeader.getMessageCode(packet);
        if (packetType == ic.getValue(3))
        {
            r.logPacket(packet);
            readBindRequest(new PacketReader(true, new ByteArrayInputStream(packet), traceStream));
        }
        else if (packetType == ic.getValue(6))
        {
            handleAlterContext(new PacketReader(true, new ByteArrayInputStream(packet), traceStream));
        }
        else if (packetType == ic.getValue(8))
        {
            readAuthCredentials(new PacketReader(true, new ByteArrayInputStream(packet), traceStream));
        }
        else if (packetType == ic.getValue(0))
        {
            // The first request PDU closes the bind's authenticator and clears it, so later
            // requests skip this step.
            if (currentRequest.ntlmAuth != null)
            {
                currentRequest.ntlmAuth.close();
                currentRequest.ntlmAuth = null;
            }
            // Fragments of one call share a sequence number, wrapped in a Long so it can serve as
            // the map key.
            Long sequence = new Long(PduHeader.readSequence(packet, true));
            ByteArrayOutputStream fragmentBuffer = (ByteArrayOutputStream) fragmentBuffers
                .get(sequence);
            if (fragmentBuffer == null)
            {
                // A final PDU with no pending buffer is a whole request and is handled at once.
                if (PduHeader.isFinal(packet))
                {
                    Log.log(3, productName + pduCount + decode("")
                        + sequence);
                    r.logPacket(packet);
                    handleRequest(new PacketReader(true, new ByteArrayInputStream(
                        packet), traceStream));
                    return;
                }
                else
                {
                    // this is a new multi-packet request
                    PacketReader header = r.createFromBytes(packet);
                    PduHeader pduHeader = new PduHeader(header);
                    // A non-zero auth length gets 8 more bytes for the trailer that precedes the
                    // auth data; for example, an auth length of 16 makes 24 bytes to cut from the
                    // fragment's end.
                    int offset = pduHeader.getAuthLength();
                    if (offset != 0)
                    {
                        offset += 8;
                    }
                    Log.log(3, productName + pduCount + decode("")
                        + sequence);
                    int bufferSize = 24 + (pduHeader.hasObjectUuid() ? 16 : 0);
                    header.readUnsignedInt(decode(""), decode(""));
                    // the buffer grows as further fragments arrive
                    fragmentBuffer = new ByteArrayOutputStream(packet.length);
                    fragmentBuffers.put(sequence, fragmentBuffer);
                    // The first fragment is stored with its header but without the trailing auth
                    // bytes, so the assembled request starts with this header. For example, a
                    // 1024-byte fragment with 16 auth bytes stores 1000 bytes.
                    fragmentBuffer.write(packet, 0, packet.length - offset);
                }
            }
            else if (PduHeader.isFinal(packet))
            {
                // this is the last fragment in a multi-packet request
                PacketReader header = r.createFromBytes(packet);
                PduHeader pduHeader = new PduHeader(header);
                int offset = pduHeader.getAuthLength();
                if (offset != 0)
                {
                    offset += 8;
                }
                Log.log(3, productName + pduCount + decode("")
                    + sequence);
                // Header bytes skipped in later fragments: 24, or 40 when the header has an object
                // UUID.
                int bufferSize = 24 + (pduHeader.hasObjectUuid() ? 16 : 0);
                // The final fragment is appended from bufferSize to its end. The entry is then
                // removed and the assembled bytes are handled as one request.
                fragmentBuffer.write(packet, bufferSize, packet.length - bufferSize);
                fragmentBuffers.remove(sequence);
                byte[] finalRequest = fragmentBuffer.toByteArray();
                header.logPacket(finalRequest);
                handleRequest(new PacketReader(true, new ByteArrayInputStream(
                    finalRequest), traceStream));
            }
            else
            {
                // this is a middle fragment in a multi-packet request
                PacketReader header = r.createFromBytes(packet);
                PduHeader pduHeader = new PduHeader(header);
                int offset = pduHeader.getAuthLength();
                if (offset != 0)
                {
                    offset += 8;
                }
                Log.log(3, productName + pduCount + decode("")
                    + sequence);
                int bufferSize = 24 + (pduHeader.hasObjectUuid() ? 16 : 0);
                // Middle fragments drop both the header and the auth bytes. For example, 1024
                // bytes with auth length 16 and no object UUID append 1024 - 24 - 24 = 976 bytes.
                fragmentBuffer.write(packet, bufferSize, packet.length - offset - bufferSize);
            }
        }
        else
        {
            // Any other type is logged and then raised as a RuntimeException, which leaves newPDU
            // unchecked.
            r.logPacket(packet);
            Object[] strings = new Object[]
            {
                productName, Integer.toString(pduCount), Integer.toString(packetType)
            };
            Log.logError(ErrorMessages.translate(
                ErrorMessages.NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER,
                strings));
            throw new RuntimeException(ErrorMessages.translate(
                ErrorMessages.EXPECTED_REQUEST_BUT_GOT, Integer.toString(packetType)));
        }
    }


    /**
    * Writes a response as a single PDU. Write failures are ignored.
    */
    final synchronized void sendResponse(ComIOException response, long callId, int contextId)
    {
        IRpcCommonHeader ic = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        try
        {
            PacketWriter writer = new PacketWriter(true, traceStream);
            response.write(writer);
            byte[] responseStream = writer.getBytes();

            PacketWriter packetWriter = new PacketWriter(true, traceStream);
            // The header's type and flags come from ic, and callId links the response to its
            // request; contextId is not written.
            PduHeader header = new PduHeader(ic.getValue(2), ic.getValue(26), callId);
            header.write(packetWriter);
            packetWriter.writeBytes(responseStream, 0, responseStream.length, null); // remainder of pdu
            byte[] stream = packetWriter.getBytes();
            // Lengths are patched in after the body is known, with an auth length of 0.
            PduHeader.writeLengths(stream, stream.length, 0, true);
            packetWriter.logPacket(stream);
            output.write(stream);
            output.flush();
        }
        catch (IOException e)
        {
        }
    }


    /**
    * Writes the error information for the given exception, or a null reference if there is none.
    */
    static final void writeFault(PacketWriter writer, AutomationException t) throws java.io.IOException
    {
        // Writes a zero int, then a zero pointer when there is no exception. Otherwise it writes a
        // referent id from nextCallId, two counts, a UUID and a length-prefixed custom object
        // reference.
        writer.begin(decode(""));
        writer.writeUnsignedInt(0, decode(""), decode(""));
        // if null then write a null ref pointer
        if (t == null)
        {
            writer.writeUnsignedInt(0, decode(""), decode(""));
            writer.finish();
            return;
        }
        writer.writeUnsignedInt(writer.nextCallId(), decode(""), decode(""));
        writer.begin(decode(""));
        writer.writeUnsignedInt(1L, decode(""), decode(""));
        writer.writeUnsignedInt(0, decode(""), decode(""));
        writer.begin(decode(""));
        writer.writeUuid(new Uuid(decode("")), decode(""));
        // the object reference is written once to measure its length
        PacketWriter valueStream = new PacketWriter(true, null);
        StdObjRef.writeErrorCustomObjRef(valueStream, t);
        // The reference is first written to a scratch writer to learn its size: length minus 4,
        // padded up to a multiple of 8. For example, 54 bytes give 50, padded by 6 to 56; 52 bytes
        // give 48, with no padding.
        int bytesLen = valueStream.getBytes().length - 4;
        int alignBytes = 8 - (bytesLen % 8);
        int fillerSize = (alignBytes == 8 ? 0 : alignBytes);
        writer.writeUnsignedInt(bytesLen + fillerSize, decode(""), decode(""));
        writer.writeUuid(new Uuid(decode("")), decode(""));
        // The real copy is written through a cloned writer and appended as raw bytes.
        PacketWriter newWriter = writer.cloneStreamFlagged(true);
        StdObjRef.writeErrorCustomObjRef(newWriter, t);
        byte[] bytes = newWriter.getBytes();
        writer.writeBytes(bytes, 0, bytes.length, null);
    }


    /**
    * Sends the response bytes in fragments no larger than the fragment size given in the
    * bind request. Write failures are ignored.
    */
    final synchronized void sendFragments(PacketWriter responseWriter, long callId, int contextId, long authContextId)
    {
        IRpcCommonHeader ic = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        // With auth the body is padded to 16 bytes and followed by the 8 byte sec_trailer and the
        // 16 byte verifier: a full fragment's header and body end on that boundary, with room for them.
        int blockLen = authContextId == 0 ? fragmentSize - 24 : ((fragmentSize - 24) & ~15) - 24;
        try
        {
            byte[] bytes = responseWriter.getBytes();
            int offset = 0;
            // An empty response never enters the loop, so no PDU is written for it.
            while (offset < bytes.length)
            {
                int nextBlockLen = bytes.length - offset;
                if (nextBlockLen > blockLen)
                {
                    nextBlockLen = blockLen;
                }

                int flags = 0;
                // The first fragment gets the first flag and the fragment whose remainder fits
                // gets the last flag, so a reply that fits in one block gets both.
                if (offset == 0)
                {
                    flags |= ic.getValue(24);
                }
                if (nextBlockLen == bytes.length - offset)
                {
                    flags |= ic.getValue(25);
                }

                PacketWriter fragmentWriter = new PacketWriter(true, traceStream);
                PduHeader header = new PduHeader(ic.getValue(1), flags, callId);
                header.write(fragmentWriter);
                // Every fragment carries the total byte count of the whole response, not just its
                // own share.
                fragmentWriter.writeUnsignedInt(bytes.length, decode(""), decode(""));

                fragmentWriter.writeShortAligned(contextId, decode(""), decode(""));
                fragmentWriter.writeByteAligned(0, decode(""), decode(""));
                fragmentWriter.writeByteAligned(0, decode(""), decode(""));

                fragmentWriter.writeBytes(bytes, offset, nextBlockLen, null); // remainder of pdu

                // Pads to 16 bytes, writes four bytes ending with the pad length and a zero, then
                // the auth context id and a 16-byte verifier whose first byte is 1.
                if (authContextId != 0)
                {
                    fragmentWriter.begin(decode(""));
                    int verStart = fragmentWriter.position();
                    fragmentWriter.setAlignmentEnabled(true);
                    fragmentWriter.writePadding(16);
                    int verLen = fragmentWriter.position() - verStart;
                    fragmentWriter.writeByteAligned(10, decode(""), decode(""));
                    fragmentWriter.writeByteAligned(2, decode(""), decode(""));
                    fragmentWriter.writeByteAligned(verLen, decode(""), decode(""));
                    fragmentWriter.writeByteAligned(0, decode(""), decode(""));
                    fragmentWriter.writeUnsignedInt(authContextId, decode(""), decode(""));
                    byte[] verifier = new byte[16];
                    verifier[0] = 1;
                    fragmentWriter.writeBytes(verifier, 0, 16, decode(""));

                    fragmentWriter.finish();
                }

                byte[] stream = fragmentWriter.getBytes();
                // The auth length is set to 16 for the verifier when authenticated, and 0
                // otherwise.
                PduHeader.writeLengths(stream, stream.length, authContextId == 0 ? 0 : 16, true);
                fragmentWriter.logPacket(stream);
                output.write(stream);
                output.flush();
                offset += nextBlockLen;
            }
        }
        catch (IOException e)
        {
        }
    }


    /**
    * Decodes a string scrambled with this class's XOR key.
    */
    private static String decode(String s)
    {
        // Each char is XORed with one of five keys, picked by its index modulo 5; applying decode
        // twice gives back the input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
