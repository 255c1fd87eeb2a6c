/*
 * Runs one remote call on a channel and owns its full round trip. Subclasses supply the name,
 * opnum, body writer and body reader. invoke marshals the body into requestBuffer and cuts it into
 * fragments, each with a header, an optional object id, padding and a security trailer. It then
 * collects the reply fragments for the same call id, strips their per-fragment overhead into
 * responseBuffer and hands that to readBody. setVersion must give a nonzero major version before
 * invoke, because writeHeader rejects zero; the connection must already be marked in use.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Support class representing a operation invocation.
 *
 */
abstract class Rpc implements PduCodec {
  /**
   * Fixed per-fragment header length: a value from the header constant table plus 8, used whenever
   * invoke sizes fragments and packets.
   */
  private static int headerSize =
      ((IRpcCommonHeader) InternalInstanciator.getObj(new RpcHeaderFactory())).getValue(21) + 8;
  /**
   * Boundary that the header, object id and fragment body are padded to whenever a security
   * trailer follows; writeAuth aligns to the same value.
   */
  private static int alignment = 16;
  ChannelFactory connection;
  long objectHandle;
  Uuid objectUuid = null;
  int majorVersion = 0;
  int minorVersion = 0;
  /**
   * Left null unless readFault finds a fault extent in the response; invoke does not throw it, so
   * callers read it through getException.
   */
  AutomationException exception;
  /**
   * Whole marshalled body of the last invoke, before fragmentation.
   */
  private byte[] requestBuffer;
  /**
   * Reassembled reply body; checkedLength bounds extent sizes against it.
   */
  private byte[] responseBuffer;

  abstract String getName();

  abstract int getOpnum();

  AutomationException getException() {
    return exception;
  }

  void setObjectUuid(Uuid objectUuid) {
    this.objectUuid = objectUuid;
  }

  void setVersion(int majorVersion, int minorVersion) {
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
  }

  /**
   * The causality id acquired here for objectHandle and the call name replaces any objectUuid
   * given through setObjectUuid, and invoke's finally block releases it.
   */
  final void writeHeader(PacketWriter writer) throws IOException {
    if (majorVersion == 0)
      throw new RuntimeException(ErrorMessages.COM_VERSION_NOT_INITIALIZED_IN_RPC);
    writer.beginStruct(decodeText(""));
    writer.beginStruct(decodeText(""));
    writer.writeShort(majorVersion, decodeText(""), decodeText(""));
    writer.writeShort(minorVersion, decodeText(""), decodeText(""));
    writer.endStruct();
    writer.writeUnsignedInt(0L, decodeText(""), decodeText(""));
    writer.writeUnsignedInt(0L, decodeText(""), decodeText(""));
    objectUuid = CausalityContext.acquire(objectHandle, getName());
    writer.writeUuid(objectUuid, decodeText(""));
    writer.writeUnsignedInt(0L, decodeText(""), decodeText(""));
    writer.endStruct();
  }

  // Appends the security trailer; unauthenticated connections get none.
  private final void writeAuth(ChannelFactory connection, PacketWriter writer) throws IOException {
    if (connection.getAuthentication() instanceof NullAuth)
      return;
    writer.setAlignmentEnabled(true);
    writer.beginStruct(decodeText(""));
    long authId = connection.getAuthContextId();
    // The padding length is measured as the bytes align() adds from here. For example, position 37
    // aligned to 16 moves to 48, so 11 is written in the trailer below.
    int start = writer.getPosition();

    writer.align(alignment);
    int paddingLength = writer.getPosition() - start;

    writer.writeByte(10, decodeText(""), decodeText(""));
    writer.writeByte(2, decodeText(""), decodeText(""));
    writer.writeByte(paddingLength, decodeText(""), decodeText(""));
    writer.writeByte(0, decodeText(""), decodeText(""));
    writer.writeUnsignedInt(authId, decodeText(""), decodeText(""));
    // Eight trailer bytes plus this 16-byte verifier make the 24 bytes that invoke reserves per
    // fragment; 16 is also the auth length in the header.
    byte[] verifier = new byte[16];
    verifier[0] = 1;
    writer.writeBytes(verifier, 0, 16, decodeText(""));
    writer.endStruct();
  }

  /**
   * Reads two leading uints; the second is a presence marker. When it is nonzero, an extent array
   * follows with a count, a skipped uint and the entries. A count of zero skips the loop.
   */
  void readResponse(PacketReader reader) throws IOException {
    reader.beginStruct(decodeText(""));
    reader.readUnsignedInt(decodeText(""), decodeText(""));
    if (reader.readUnsignedInt(decodeText(""), decodeText("")) != 0L) {
      reader.beginStruct(decodeText(""));
      long count = reader.readUnsignedInt(decodeText(""), decodeText(""));
      reader.readUnsignedInt(decodeText(""), decodeText(""));
      for (int i = 0; i < count; i++) {
        reader.beginStruct(decodeText(""));
        reader.align(8);
        // Only the first entry carries its own identifier
        Uuid uuid = i == 0 ? reader.readUuid(decodeText(""), decodeText("")) : InterfaceIds.NULL_UUID;
        long size = reader.readUnsignedInt(decodeText(""), decodeText(""));
        Uuid uuid1 = reader.readUuid(decodeText(""), decodeText(""));
        Log.log(3, decodeText("") + uuid + decodeText("") + uuid1);
        // Entries whose ids match the error pairs are parsed by readFault. Any other entry has a
        // uint and then its bytes skipped.
        if ((uuid.equals(InterfaceIds.ERR_UUID1) || uuid.equals(InterfaceIds.ERR_UUID2)
            || uuid.equals(InterfaceIds.NULL_UUID))
            && uuid1.equals(InterfaceIds.ERR_UUID3)) {
          byte[] data = new byte[checkedLength(reader, size)];
          reader.readBytes(data, null);
          readFault(reader, data);
        } else {
          reader.readUnsignedInt(decodeText(""), decodeText(""));
          reader.readBytes(new byte[checkedLength(reader, size)], decodeText(""));
        }
        reader.endStruct();
      }
      reader.align(8);
      reader.endStruct();
    }
    reader.endStruct();
  }

  /**
   * Before responseBuffer is set the limit is Integer.MAX_VALUE; after that it is the bytes left
   * past the reader position. With 200 bytes and position 150, a size of 60 exceeds 50 and throws
   * IOException instead of allocating.
   */
  private int checkedLength(PacketReader reader, long size) throws IOException {
    long available = responseBuffer == null ? Integer.MAX_VALUE : (long) responseBuffer.length - reader.getPosition();
    if (size < 0 || size > available)
      throw new IOException("Extent size " + size + " exceeds the " + available + " bytes remaining in the response");
    return (int) size;
  }

  /**
   * Parses the fault bytes with a separate reader, consumes whatever StdObjRef leaves and stores
   * its AutomationException without throwing.
   */
  void readFault(PacketReader reader, byte[] ex) throws IOException {
    reader = reader.createReader(ex);
    reader.setAlignmentEnabled(true);
    StdObjRef stdObjRef = new StdObjRef(false, false, reader);
    reader.readBytes(new byte[ex.length - reader.getPosition()], decodeText(""));
    exception = stdObjRef.getAutomationException();
  }

  /**
   * When true, invoke sends the fragments, discards the reply through ignoreResponse and never
   * calls readBody.
   */
  boolean isFragmentable() {
    return false;
  }

  abstract void writeBody(PacketWriter ifSpecificWriter) throws IOException;

  abstract void readBody(PacketReader ifSpecificReader) throws IOException;

  byte[] getRequestBuffer() {
    return requestBuffer;
  }

  byte[] getResponseBuffer() {
    return responseBuffer;
  }

  void invoke(ChannelFactory connection, Uuid ipid, long handle, Uuid iid) throws IOException {
    if (!connection.inUse)
      throw new RuntimeException(ErrorMessages.ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE);
    try {
      this.connection = connection;
      this.objectHandle = handle;
      connection.bind(iid);
      PacketWriter writer = connection.newWriter();
      //Add Marshalled Header

      writer.setAlignmentEnabled(true);
      writer.reserve(ipid == null ? 24 : 40);
      writeBody(writer);
      requestBuffer = writer.toByteArray();
      int position = 0;
      int maxPacketLength = connection.getMaxFragmentSize();
      boolean hasObjectUuid = ipid != null;
      // Fixed bytes before each fragment body: the header, plus 16 when an object id is sent.
      int pduHeaderAndUuidLength = headerSize + ((hasObjectUuid) ? 16 : 0);
      int securityVerifierLength = connection.getAuthentication() instanceof NullAuth ? 0 : 24;
      int maxFragmentLength = maxPacketLength - pduHeaderAndUuidLength - securityVerifierLength;
      // With a trailer, the limit shrinks by the gap from header plus body to the next multiple of
      // 16. For example, a 1000-byte maximum with 40 fixed bytes gives 936, and 976 is already a
      // multiple, so nothing is removed.
      if (securityVerifierLength != 0) {
        int padding = alignment -
            (maxFragmentLength + pduHeaderAndUuidLength) % alignment;
        if (padding == alignment) {
          padding = 0;
        }
        maxFragmentLength -= padding;
      }
      boolean isFirst = true;
      long callId = connection.nextCallId();
      Log.log(2, decodeText("") + getName()
          + decodeText("") + callId + decodeText("") + ipid);
      while (position < requestBuffer.length) {
        int remainingSize = requestBuffer.length - position;
        int fragmentLength = (remainingSize > maxFragmentLength) ? maxFragmentLength : remainingSize;
        int objectUuidLength = (hasObjectUuid) ? 16 : 0;
        int paddingLength = 0;
        // For example, a 100-byte fragment with 40 fixed bytes has 140 % 16 = 12, so 4 bytes of
        // padding bring it to 144 before the 24-byte trailer.
        int packetLength = headerSize + fragmentLength + objectUuidLength + securityVerifierLength;
        if (securityVerifierLength != 0) {
          paddingLength = alignment -
              (fragmentLength + pduHeaderAndUuidLength) % alignment;
          if (paddingLength == alignment) {
            paddingLength = 0;
          }
          packetLength += paddingLength;
        }
        // A fragment is last once the remainder fits; a body that fits in one fragment is sent
        // with both the first and last flags.
        boolean isLast = (remainingSize <= maxFragmentLength);
        if (isFirst && isLast) {
          // Don't log info
        } else {
          if (isFirst)
            Log.log(3, decodeText("") + getName()
                + decodeText("") + callId);
          else if (isLast)
            Log.log(3, decodeText("") + getName()
                + decodeText("") + callId);
          else
            Log.log(3, decodeText("") + getName()
                + decodeText("") + callId);
        }

        int eFlags = 0;
        // Flag bits come from the header constant table: first fragment, last fragment and object
        // id present.
        IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(this);

        eFlags |= (isFirst ? constants.getValue(24) : 0);
        eFlags |= (isLast ? constants.getValue(25) : 0);
        //Insert Object Uuid Present Flag
        eFlags |= (hasObjectUuid ? constants.getValue(27) : 0);
        isFirst = false;
        //Add RPC Header
        PduHeader header = new PduHeader(constants.getValue(0), eFlags, callId, packetLength, connection.getAuthentication() instanceof NullAuth ? 0 : 16);
        writer = connection.newWriter();
        header.write(writer);

        // Every fragment repeats the full body length, the presentation context for iid and the
        // opnum before its slice of requestBuffer.
        writer.writeUnsignedInt(requestBuffer.length, decodeText(""), decodeText(""));
        writer.writeShort(connection.getContextId(iid), decodeText(""), decodeText(""));
        writer.writeShort(getOpnum(), decodeText(""), decodeText(""));
        if (hasObjectUuid)
          writer.writeUuid(ipid, decodeText(""));
        writer.writeBytes(requestBuffer, position, fragmentLength, null);
        position += fragmentLength;
        writer.setAlignmentEnabled(true);
        writeAuth(connection, writer);
        connection.send(writer.toByteArray());
        writer.logPacket(writer.toByteArray());
      }
      if (isFragmentable()) {
        connection.ignoreResponse(new Long(callId));
        return;
      }
      // All reply fragments for callId arrive together; the first supplies the packet type, the
      // allocation hint and the byte order.
      Vector buffers = connection.receive(new Long(callId));
      byte[] receivePiece = (byte[]) buffers.firstElement();
      PacketReader responseReader = connection.newReader(receivePiece);
      boolean littleEndian = responseReader.isLittleEndian();
      PduHeader fragmentHdr = new PduHeader(responseReader);

      IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(this);

      // Only the response type is accepted. A fault type becomes an AutomationException carrying
      // its code; any other type raises a RuntimeException.
      if (fragmentHdr.getPType() != constants.getValue(1)) {
        if (fragmentHdr.getPType() == constants.getValue(2)) {
          ComIOException i = new ComIOException(responseReader);
          writer.logPacket(receivePiece);
          Log.logError(ErrorMessages.translate(ErrorMessages.RPC_FAULT_RECEIVED, new Object[]{Long.toString(i.getCode()), getName(), Long.toString(callId)}));
          throw new AutomationException(i.getCode(), ErrorMessages.INVOKE);
        }
        Log.logError(ErrorMessages.translate(ErrorMessages.RPC_PROTOCOL_ERROR, new Object[]{getName(), Long.toString(callId), Integer.toString(fragmentHdr.getPType())}));
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_RESPONSE_BUT_GOT,
            Integer.toString(fragmentHdr.getPType())));
      }
      Log.log(2, decodeText("") + getName() +
          decodeText("") + callId);
      // After the hint, a short and two bytes are skipped so the reader ends past the reply
      // header.
      int allocationHint = (int) responseReader.readUnsignedInt(decodeText(""), decodeText(""));
      responseReader.readUnsignedShort(decodeText(""), decodeText(""));
      responseReader.readByte(decodeText(""), decodeText(""));
      responseReader.readByte(decodeText(""), decodeText(""));
      // Bytes of each fragment that are not body: the 24 byte header plus the security trailer
      int overheadLength = fragmentHdr.getAuthLength();
      // A nonzero auth length adds the 8-byte trailer prefix. For example, 16 + 8 + 24 = 48, so a
      // 148-byte fragment contributes 100 body bytes, starting at offset 24.
      if (overheadLength != 0) {
        overheadLength += 8;
      }
      overheadLength += 24;
      long receivedLength = 0;
      for (Enumeration e = buffers.elements(); e.hasMoreElements(); ) {
        receivedLength += ((byte[]) e.nextElement()).length;
      }
      // The hint sizes the buffer unless it is negative or larger than the bytes received. For
      // example, a hint of 10000 with 3000 bytes received starts at 3000.
      int initialCapacity = (allocationHint < 0 || allocationHint > receivedLength) ? (int) Math.min(receivedLength, Integer.MAX_VALUE) : allocationHint;
      ByteArrayOutputStream baos = new ByteArrayOutputStream(initialCapacity);
      for (Enumeration e = buffers.elements(); e.hasMoreElements(); ) {
        byte[] fragmentData = (byte[]) e.nextElement();
        baos.write(fragmentData, 24, fragmentData.length - overheadLength);
      }
      responseBuffer = baos.toByteArray();
      writer.logPacket(responseBuffer);

      // The reader uses the byte order read from the first fragment.
      PacketReader reader = connection.newReader(responseBuffer, littleEndian);
      reader.setAlignmentEnabled(true);

      readBody(reader);
    } finally {
      // The causality id is released only when a handle was set and an id was acquired. The
      // connection is released on every path, including faults and exceptions.
      if (objectHandle != 0 && objectUuid != null) {
        CausalityContext.releaseCausalityId(objectHandle, getName(), objectUuid);
      }
      ChannelFactory.release(connection);
    }
  }

  /**
   * XORs each char with one of five keys picked by its index mod 5, keeping the length.
   */
  private static String decodeText(String eW) {
    char[] ret = eW.toCharArray();
    for (int i = 0, l = ret.length; i < l; i++) {
      char toFix = ret[i];
      int key;
      switch (i % 5) {
        case 0:
          key = 0x69;
          break;
        case 1:
          key = 0x5d;
          break;
        case 2:
          key = 0x51;
          break;
        case 3:
          key = 0x60;
          break;
        default:
          key = 0x3f;
      }
      ret[i] = (char) (toFix ^ key);
    }
    return new String(ret);


  }


}
