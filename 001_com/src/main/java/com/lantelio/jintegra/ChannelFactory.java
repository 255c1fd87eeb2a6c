package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The client end of one DCE-RPC connection to a COM host. It opens the socket, binds each
 * interface once (bind, then alter_context for the next ones, auth3 where authenticated),
 * sends the PDUs of a call and hands each caller the PDUs that answer its call id.
 * Connections are pooled by address; one serves one call at a time (inUse).
 */
final class ChannelFactory implements PDUFeedable, PduCodec
{
  /** address => Vector of connections to it */
  private static Hashtable pools = new Hashtable();

  boolean inUse = false;

  private BindingTable address;
  private AuthInfo authInfo;
  private AuthBase authentication;
  private OutputStream output;
  private boolean closed = false;

  /** interface id => presentation context id */
  private Hashtable contextIds = new Hashtable();
  private long callCounter = 0;
  private long bindCallId;
  private long assocGroup = 0;
  private int maxFragmentSize;
  private long authContextId = 0;

  /** call id => the PDUs of a response still arriving, and of the complete ones */
  private Hashtable partial = new Hashtable();
  private Hashtable complete = new Hashtable();
  private Vector ignored = new Vector();

  ChannelFactory(BindingTable address, AuthInfo authInfo)
  {
    this.address = address;
    this.authInfo = authInfo;
    this.authentication = authInfo == null ? (AuthBase) new NullAuth() : new NTLMClientAuth(authInfo);
  }

  static ChannelFactory getChannel(BindingTable address, Uuid iid, AuthInfo authInfo) throws IOException
  {
    return create(address, iid, authInfo);
  }

  /** Returns a free pooled connection to the address, or opens one; it is marked in use. */
  static ChannelFactory create(BindingTable address, Uuid iid, AuthInfo authInfo) throws IOException
  {
    Vector pool;
    synchronized (pools)
    {
      pool = (Vector) pools.get(address);
      if (pool == null)
      {
        pool = new Vector();
        pools.put(address, pool);
      }
      for (Enumeration e = pool.elements(); e.hasMoreElements();)
      {
        ChannelFactory channel = (ChannelFactory) e.nextElement();
        if (!channel.inUse && channel.authInfo == authInfo)
        {
          channel.inUse = true;
          return channel;
        }
      }
    }
    ChannelFactory channel = new ChannelFactory(address, authInfo);
    channel.connect();
    channel.inUse = true;
    synchronized (pools)
    {
      pool.addElement(channel);
    }
    return channel;
  }

  /** A host reached through the resolver at resolverAddress listens on the resolver's port. */
  static void associate(BindingTable newAddress, BindingTable resolverAddress)
  {
    newAddress.setPort(resolverAddress.getPort());
  }

  static void release(ChannelFactory channel)
  {
    synchronized (pools)
    {
      channel.inUse = false;
    }
  }

  /** Opens the socket to the first host of the address that answers. */
  private void connect() throws IOException
  {
    // A call without user and password authenticates as the local user, where the native library is there
    if (authInfo == null && NativeAuth.ensureLibraryLoaded())
      authentication = new NativeAuth();
    PDUManager manager = (PDUManager) Manager.get(PDUManager.class, PDUManagerImpl.class);
    if (manager == null)
      throw new IOException(ErrorMessages.NO_SPI_SOCKET_MANAGER);
    int port = address.getPort();
    IOException failure = null;
    synchronized (address)
    {
      address.resetCursor();
      for (String host = address.nextString(); host != null; host = address.nextString())
      {
        try
        {
          output = manager.openConnection(host, port, -1, JIntegraSettings.getSoTimeout(), this);
          return;
        }
        catch (IOException e)
        {
          failure = e;
        }
      }
    }
    throw new IOException(ErrorMessages.translate(ErrorMessages.FAILED_TO_CONNECT_TO_HOST, address, failure));
  }

  /** Binds the interface on this connection unless it already is: bind first, alter_context after. */
  synchronized void bind(Uuid iid) throws IOException
  {
    if (contextIds.get(iid) != null)
      return;
    boolean first = contextIds.isEmpty();
    contextIds.put(iid, new Integer(contextIds.size()));
    boolean bound = false;
    try
    {
      bindCallId = nextCallId();
      BindRequest request = first ? new BindRequest(iid, 0, this, authentication) : new Auth3Request(iid, 0, this);
      PacketWriter writer = newWriter();
      request.writeBody(writer);
      byte[] pdu = writer.toByteArray();
      PduHeader.writeLengths(pdu, pdu.length, request.getAuthLength(), true);
      send(pdu);

      byte[] ack = (byte[]) receive(new Long(bindCallId)).firstElement();
      PacketReader reader = newReader(ack);
      PduHeader header = new PduHeader(reader);
      IRpcCommonHeader types = (IRpcCommonHeader) InternalInstanciator.getObj(this);
      if (first)
      {
        if (header.getPType() != types.getValue(4))
          throw new IOException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_ACK_BUT_GOT, Integer.toString(header.getPType())));
        BindAck bindAck = new BindAck(reader, header, authentication);
        maxFragmentSize = bindAck.maxRecvFrag;
        assocGroup = bindAck.getAssocGroup();
        if (!(authentication instanceof NullAuth))
        {
          SpduMessage message = new SpduMessage(authentication, authContextId);
          writer = newWriter();
          message.write(writer);
          pdu = writer.toByteArray();
          PduHeader.writeLengths(pdu, pdu.length, message.getEncodedLength(), true);
          send(pdu);
        }
      }
      else
      {
        if (header.getPType() != types.getValue(7))
          throw new IOException(ErrorMessages.translate(ErrorMessages.EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT, Integer.toString(header.getPType())));
        new AlterContextAck(reader, header);
      }
      bound = true;
    }
    finally
    {
      if (!bound)
        contextIds.remove(iid);
    }
  }

  PacketWriter newWriter()
  {
    return new PacketWriter(true, null);
  }

  /** A reader in the byte order that the PDU's data representation gives. */
  PacketReader newReader(byte[] pdu)
  {
    return newReader(pdu, (pdu[4] & 0x10) != 0);
  }

  PacketReader newReader(byte[] bytes, boolean littleEndian)
  {
    PacketReader reader = new PacketReader(littleEndian, new ByteArrayInputStream(bytes), null);
    reader.context = authInfo; // the references in a reply carry the call's credentials
    return reader;
  }

  int getMaxFragmentSize()
  {
    return maxFragmentSize;
  }

  AuthBase getAuthentication()
  {
    return authentication;
  }

  long getAuthContextId()
  {
    return authContextId;
  }

  long getSecurityContext()
  {
    return authContextId;
  }

  synchronized long nextCallId()
  {
    return ++callCounter;
  }

  /** The call id of the bind or alter_context being sent. */
  long getCallId()
  {
    return bindCallId;
  }

  long getAssocGroup()
  {
    return assocGroup;
  }

  int getContextId(Uuid iid)
  {
    Integer contextId = (Integer) contextIds.get(iid);
    if (contextId == null)
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_FIND_CONTEXT_FOR_IID, iid));
    return contextId.intValue();
  }

  void send(byte[] pdu) throws IOException
  {
    try
    {
      synchronized (output)
      {
        output.write(pdu);
        output.flush();
      }
    }
    catch (IOException e)
    {
      connectionClosed();
      throw new IOException(ErrorMessages.translate(ErrorMessages.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_SEND, address, e));
    }
  }

  /** Waits for the last fragment of the response to the call and returns all its PDUs in order. */
  Vector receive(Long callId) throws IOException
  {
    synchronized (complete)
    {
      Vector pdus;
      while ((pdus = (Vector) complete.remove(callId)) == null)
      {
        if (closed)
          throw new IOException(ErrorMessages.translate(ErrorMessages.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE, address));
        try
        {
          complete.wait();
        }
        catch (InterruptedException e)
        {
          throw new InterruptedIOException();
        }
      }
      return pdus;
    }
  }

  /** The response to the call, when it comes, is dropped. */
  void ignoreResponse(Long callId)
  {
    synchronized (complete)
    {
      if (complete.remove(callId) == null)
        ignored.addElement(callId);
    }
  }

  /** Takes one PDU from the connection's reader thread and files it under its call id. */
  public void newPDU(InputStream stream) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    for (int n; (n = stream.read(chunk)) > 0;)
      bytes.write(chunk, 0, n);
    byte[] pdu = bytes.toByteArray();
    Long callId = new Long(PduHeader.readSequence(pdu, (pdu[4] & 0x10) != 0));
    synchronized (complete)
    {
      Vector pdus = (Vector) partial.get(callId);
      if (pdus == null)
      {
        pdus = new Vector();
        partial.put(callId, pdus);
      }
      pdus.addElement(pdu);
      if (PduHeader.isFinal(pdu))
      {
        partial.remove(callId);
        if (!ignored.removeElement(callId))
        {
          complete.put(callId, pdus);
          complete.notifyAll();
        }
      }
    }
  }

  /** The socket is gone: release the authentication, wake the callers that wait and take the connection out of the pool. */
  public void connectionClosed()
  {
    synchronized (complete)
    {
      if (!closed)
        authentication.release();
      closed = true;
      complete.notifyAll();
    }
    synchronized (pools)
    {
      Vector pool = (Vector) pools.get(address);
      if (pool != null)
        pool.removeElement(this);
    }
  }
}
