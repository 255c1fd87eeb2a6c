/*
 * Keeps one client per remote object resolver, cached by binding table, and tracks the remote
 * exporters whose objects this process references there. Ping sets (RemObjectExporter) are kept
 * per exporter timestamp and are created by getPingSet, by createPingSet, or by remoteActivate,
 * which activates a class remotely and ties the returned reference to a resolver client for its
 * bindings. When auto-ping is on, the executor runs execute every 10 seconds. Each run flushes
 * batched work on the ping sets and, at most once per two minutes, reports the current reference
 * set to the resolver. shutdownAll releases the ping sets of the cached clients.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class OxidResolverClient implements Executable
{
  BindingTable getAddress()
  {
    return address;
  }

  public String toString()
  {
    String s = ErrorMessages.translate(ErrorMessages.REM_OXID_RESOLVER_TO_STRING, address);
    
    return s;
  }

  /**
   * New clients start from the shared defaultMinorVersion, which remoteActivate may have lowered.
   */
  private OxidResolverClient(BindingTable address)
  {
    Log.log(3, decryptString("") + address);

    this.address = address;

    minorVersion = defaultMinorVersion;
  }

  /**
   * Returns the cached client for this binding, or creates, schedules and caches a new one; the
   * class lock keeps two threads from creating clients for the same key at once. The binding
   * passed in has its port set and is itself used as the cache key.
   */
  static synchronized OxidResolverClient getInstance(BindingTable address, AuthInfo authInfo)
    throws IOException
  {
    // A binding that names no endpoint reaches the resolver at its well-known one; setPort keeps a named one
    address.setPort(RESOLVER_PORT);
    OxidResolverClient result = (OxidResolverClient)instances.get(address);
    if (result == null)
    {
      result = new OxidResolverClient(address);

      if (autoPingEnabled)
        Dispatch.getExecutor().executeRepeatedly(result, pingIntervalMs);
      instances.put(address, result);
    }

    return result;
  }

  /**
   * Works like getInstance but builds the binding from a host string. No port is set on this
   * binding, and a failed address lookup leaves the host string as given.
   */
  static synchronized OxidResolverClient getInstanceForHost(String host)
    throws IOException
  {
	if (host.indexOf("") == -1)
	  {
	    try{ host = InetAddress.getByName(host).getHostAddress(); } catch(Throwable e){ }
	    	host += decryptString("");
	  }
	
    BindingTable newAddress = new BindingTable();
    newAddress.addStringBinding(BindingTable.TAG_STRING_BINDING, host);

    OxidResolverClient result = (OxidResolverClient)instances.get(newAddress);
    if (result == null)
    {
      result = new OxidResolverClient(newAddress);

      if (autoPingEnabled)
        Dispatch.getExecutor().executeRepeatedly(result, pingIntervalMs);
      instances.put(newAddress, result);
    }

    return result;
  }

  /**
   * Prints how many resolver clients are cached and, for each one, the number of ping sets it
   * holds.
   */
  static void dumpState(PrintStream ps)
  {
    ps.println(decryptString("") + instances.size());
    // while the control flag is set, the first pass skips the hasMoreElements check
    Enumeration i = instances.elements();int j = 0; boolean flag1 = Dispatch.controlFlag; do
    {
      if (!flag1 && !i.hasMoreElements())
        return;
      flag1 = false;
      OxidResolverClient resolver = (OxidResolverClient)i.nextElement();
      ps.println(decryptString("") + j++ + decryptString("") + resolver.pingSetsById.size());
    }
    while (true);
  }

  /**
   * Get-or-create by exporter timestamp; a new ping set is constructed with this client.
   */
  synchronized RemObjectExporter getPingSet(long ipidTimestamp)
    throws IOException
  {
    RemObjectExporter result = (RemObjectExporter)pingSetsById.get(new Long(ipidTimestamp));
    if (result != null)
      return result;

    result = new RemObjectExporter(ipidTimestamp, this);
    pingSetsById.put(new Long(ipidTimestamp), result);
    return result;
  }

  /**
   * Removes the ping set for the timestamp and logs it; an unknown timestamp removes nothing and
   * logs null.
   */
  synchronized void removePingSet(long ipidTimestamp)
  {
    RemObjectExporter o = (RemObjectExporter)pingSetsById.get(new Long(ipidTimestamp));
    pingSetsById.remove(new Long(ipidTimestamp));
    Log.logError(decryptString("") + o);
  }

  /**
   * Asks the resolver at this client's address for the exporter's endpoint, then stores the
   * returned RemUnknown IPID and bindings in the ping set.
   */
  void resolveOxid(RemObjectExporter ref, AuthInfo authInfo)
    throws IOException
  {
    ResolveRequest request = new ResolveRequest(ref.getExporterId());
    ChannelFactory channel = ChannelFactory.getChannel(address, InterfaceIds.IID_IOXID_RESOLVER, authInfo);

    request.invoke(channel, null, 0L, InterfaceIds.IID_IOXID_RESOLVER);

    ref.updateEndpoint(request.getRemUnknownIpid(), request.getBindings());
  }

  /**
   * Works like getPingSet but for an exporter whose id and address are already known; if a set
   * already exists for the timestamp, it is returned and the other arguments are ignored.
   */
  synchronized RemObjectExporter createPingSet(long ipidTimestamp, Uuid oxid, BindingTable oxidAddress)
  {
    RemObjectExporter result = (RemObjectExporter)pingSetsById.get(new Long(ipidTimestamp));
    if (result != null)
    {
      return result;
    }
    result = new RemObjectExporter(ipidTimestamp, oxid, oxidAddress);
    pingSetsById.put(new Long(ipidTimestamp), result);

    return result;
  }

  int getMajorVersion()
  {
    return majorVersion;
  }

  int getMinorVersion()
  {
    return minorVersion;
  }

  /**
   * Activates the class on the remote host and returns the object reference, already bound to the
   * ping set of its exporter.
   */
  StdObjRef remoteActivate(Uuid clsid, Uuid iid, AuthInfo authInfo) throws IOException, AutomationException
  {
    ChannelFactory channel = ChannelFactory.getChannel(address, InterfaceIds.IID_IOXID_RESOLVER, authInfo);

    Log.log(2, decryptString("") + address + decryptString("") + clsid + "" + iid);

    RemoteActivationRequest rpcrequest = new RemoteActivationRequest(clsid, iid);

    // The request is sent at minor version 1; the minor version the server reports back is what
    // the code below acts on.
    rpcrequest.setVersion(majorVersion, 1);
    rpcrequest.invoke(channel, null, 0L, InterfaceIds.IID_IREMOTE_ACTIVATION);

    // A server reporting a lower minor version lowers both this client's version and the static
    // default, so clients created later start at it. For example, a reply of 1 against 4 sets both
    // to 1, while a higher reply changes nothing.
    if (rpcrequest.serverMinorVersion < minorVersion)
    {
      minorVersion = rpcrequest.serverMinorVersion;
      defaultMinorVersion = minorVersion;
      Log.logError(decryptString("") + minorVersion);
    }

    // The object may be reached through different bindings than the activation endpoint. So a
    // resolver client is looked up for those bindings and given this client's versions before the
    // reference is bound.
    BindingTable newAddress = rpcrequest.getObjRef().getBindings();

    ChannelFactory.associate(newAddress, address);

    OxidResolverClient oxidClient = getInstance(newAddress, authInfo);

    oxidClient.address = newAddress;
    oxidClient.majorVersion = majorVersion;
    oxidClient.minorVersion = minorVersion;

    RemObjectExporter ol = oxidClient.getPingSet(rpcrequest.getExporterId());
    ol.updateEndpoint(rpcrequest.getRemUnknownIpid(), rpcrequest.getBindings());
    rpcrequest.getObjRef().bind(newAddress, ol, null);

    return rpcrequest.getObjRef();
  }

  /**
   * Sets the shutdown flag and shuts down each cached client in turn.
   */
  static void shutdownAll()
  {
    Log.log(3, decryptString(""));

    shuttingDown = true;
    Enumeration i = instances.elements(); boolean flag2 = Dispatch.controlFlag; do
    {
      if (!flag2 && !i.hasMoreElements())
        return;
      flag2 = false;
      OxidResolverClient resolver = (OxidResolverClient)i.nextElement();
      resolver.shutdown();
    }
    while (true);
  }

  private void shutdown()
  {
    shuttingDown = true;
    Enumeration i = pingSetsById.elements(); boolean flag2 = Dispatch.controlFlag; do
    {
      if (!flag2 && !i.hasMoreElements())
        return;
      flag2 = false;
      RemObjectExporter ol = (RemObjectExporter)i.nextElement();
      ol.releaseAll();
    }
    while (true);
  }

  /**
   * Run repeatedly by the executor. Every run flushes batched work on the ping sets, and a ping
   * pass happens only when at least two minutes have passed since the last one. lastCleanupMillis
   * starts at 0, so the first run pings; at the 10-second interval, later passes come about every
   * twelfth run.
   */
  public void execute()
  {
    Enumeration i = pingSetsById.elements(); boolean flag2 = Dispatch.controlFlag; do
    {
      if (!flag2 && !i.hasMoreElements())
        break;
      flag2 = false;
      RemObjectExporter ol = (RemObjectExporter)i.nextElement();
      ol.flushBatched();
    }
    while (true);

    long now = System.currentTimeMillis();
    if (now - lastCleanupMillis >= CLEANUP_INTERVAL_MS)
    {
      lastCleanupMillis = now;
      pingOxids();
    }
  }

  /**
   * Collects the references of all ping sets and reports them to the resolver. With no ping id
   * yet, one complex ping sends the full list; on success it records that list as pendingRefs,
   * along with the returned ping id. Later passes send only the difference from pendingRefs, or a
   * simple ping when nothing has changed. A failed simple or change-set ping resets the ping id to
   * 0, so the next pass starts over with a full complex ping.
   */
  private void pingOxids()
  {
    boolean flag2 = Dispatch.controlFlag;
    Vector allRefs = new Vector();

    Enumeration i = pingSetsById.elements(); boolean flag3 = flag2; do
    {
      if (!flag3 && !i.hasMoreElements())
        break;
      flag3 = false;
      RemObjectExporter ol = (RemObjectExporter)i.nextElement();
      ol.addMissingKeys(allRefs);
    }
    while (true);

    if (pingId == 0L)
    {
      // Nothing is referenced yet, so no ping is started.
      if (allRefs.size() == 0)
      {
        return;
      }

      ReferenceChangeSet rcsr = new ReferenceChangeSet(allRefs, new Vector(), pingId, sequenceNumber++);

      try
      {
        Log.log(2, "" + this + decryptString("") + allRefs);

        rcsr.invoke(ChannelFactory.getChannel(address, InterfaceIds.IID_IOXID_RESOLVER, null), null, 0L, InterfaceIds.IID_IOXID_RESOLVER);
        // A nonzero timestamp in the reply is raised as an AutomationException before pendingRefs
        // or the ping id are recorded.
        if (rcsr.timestamp != 0L)
        {
          throw new AutomationException(rcsr.timestamp);
        }

        pendingRefs = allRefs;

        pingId = rcsr.getOid();

        Log.log(2, "" + this + decryptString("") + pingId);
      }
      catch (IOException ex)
      {
        Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_INITIAL_COMPLEX_PING, this, ex));
      }
    }
    else
    {
      Vector addList = new Vector();
      Vector deleteList = new Vector();

      // Example: pendingRefs {A, B} and current references {B, C} give addList [C] and deleteList
      // [A].
      Enumeration u = allRefs.elements();Enumeration pi = pendingRefs.elements(); boolean flag1 = flag2; do
      {
        if (!flag1 && !u.hasMoreElements())
          break;
        flag1 = false;
        Object newObject = u.nextElement();

        if (!pendingRefs.contains(newObject))
          addList.addElement(newObject);
      }
      while (true);

      Object e = null;
      flag1 = flag2; do
      {
        if (!flag1 && !pi.hasMoreElements())
          break;
        flag1 = false;

        e = pi.nextElement();

        if (!allRefs.contains(e))
        deleteList.addElement(e);
      }
      while (true);

      int addListSize = addList.size();
      int deleteListSize = deleteList.size();

      if ((addListSize == 0) && (deleteListSize == 0))
      {
        // When the set is unchanged, the ping id is kept alive with a simple ping, unless nothing
        // is tracked.
        if (pendingRefs.size() != 0)
        {
          Rpc pingOxid = new SimplePingRequest(pingId);
          try
          {
            Log.log(2, "" + this + decryptString("") + pingId);

            pingOxid.invoke(ChannelFactory.getChannel(address, InterfaceIds.IID_IOXID_RESOLVER, null), null, 0L, InterfaceIds.IID_IOXID_RESOLVER);
          }
          catch (IOException ex)
          {
            pingId = 0L;
            Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_SIMPLE_PING, this, ex));
          }
        }
        return;
      }
      ReferenceChangeSet rcsr = new ReferenceChangeSet(addList, deleteList, pingId, sequenceNumber++);
      try
      {
        // pendingRefs is updated before the change set is sent. If sending fails, the ping id is
        // reset, and the next pass sends the whole current set again.
        Enumeration add = addList.elements(); boolean f = flag2; do
        {
          if (!f && !add.hasMoreElements())
            break;
          f = false;
          Object newObject = add.nextElement();
          pendingRefs.addElement(newObject);
        }
        while (true);
        Enumeration del = deleteList.elements(); f = flag2; do
        {
          if (!f && !del.hasMoreElements())
            break;
          f = false;
          Object delObject = del.nextElement();
          pendingRefs.removeElement(delObject);
        }
        while (true);

        Log.log(2, "" + this + decryptString("") + pingId + decryptString("") + addList + decryptString("") + deleteList);

        rcsr.invoke(ChannelFactory.getChannel(address, InterfaceIds.IID_IOXID_RESOLVER, null), null, 0L, InterfaceIds.IID_IOXID_RESOLVER);
        if (rcsr.timestamp != 0L)
        {
          pingId = 0L;
          throw new AutomationException(rcsr.timestamp);
        }
      }
      catch (IOException ex)
      {
        pingId = 0L;
        Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING, this, ex));
      }
    }
  }

  private BindingTable address = null;

  private static Hashtable instances = new Hashtable();

  private Object lock = new Object();

  private Hashtable pingSetsById = new Hashtable();

  /**
   * Versions used for activation; minorVersion may be lowered by a server's reply.
   */
  int majorVersion = 5;
  int minorVersion = 4;

  /**
   * References last reported to the resolver; set by the first successful complex ping and kept in
   * step by later change sets.
   */
  private Vector pendingRefs;

  /**
   * Incremented for each change set that is built.
   */
  private int sequenceNumber;

  /**
   * 0 means no ping is established, so the next pass starts with a full complex ping.
   */
  private long pingId = 0L;

  private static final int pingIntervalMs = 10000;

  /** The object resolver's well-known TCP endpoint */
  private static final int RESOLVER_PORT = 135;

  /**
   * Shared starting minor version for new clients; remoteActivate lowers it when a server reports
   * less.
   */
  static int defaultMinorVersion = 4;
  /**
   * Read once when the class loads; when it is off, new clients are not scheduled with the
   * executor.
   */
  static boolean autoPingEnabled = Dispatch.isAutoPingEnabled();

  private static boolean shuttingDown = false;

  /**
   * Time of the last ping pass in milliseconds; starting at 0 lets the first run ping at once.
   */
  long lastCleanupMillis = 0L;

  private static final long CLEANUP_INTERVAL_MS = 120000L;
  /**
   * Returns a new string in which each character is XORed with a value chosen by its index modulo
   * 5; the input string is left unchanged.
   */
  private static String decryptString(String target) {
    char[] chars = target.toCharArray();
    for (int i = 0, len = chars.length; i < len; ++i) {
      char c = chars[i];
      char xor;
      switch (i % 5) {
        case 0:
          xor = 36;
          break;
        case 1:
          xor = 79;
          break;
        case 2:
          xor = 103;
          break;
        case 3:
          xor = 105;
          break;
        default:
          xor = 93;
          break;
      }
      chars[i] = (char) (c ^ xor);
    }
    return new String(chars);
  }
}
