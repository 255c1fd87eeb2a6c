/*
 * Serves one exported Java object (target) to remote COM clients. Each request is routed by the
 * IPID it arrived on and by its opnum to a handler, which reads the request from a PacketReader
 * and writes the reply to a PacketWriter. The constructors create fixed IPIDs for the dispatch,
 * connection-point-container, error-info, handleUnknownCall and connection-enumeration paths,
 * while queryInterface and handleFindConnectionPoint add more on demand. References handed out
 * through createObjRef raise refCount; release, or timeoutRemaining after a long idle period,
 * lowers it. Reaching zero runs dispose, which unregisters every IPID and the OID and drops the
 * target.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

//
// This class represents a COM Object that has been exported to 
// a remote COM client via an activated or unmarshalled proxy. 
//
final class ComProxy extends ObjectProxy 
{
   /**
    * Maps each IPID created by queryInterface or registerInterface to the InterfaceDesc that
    * invoke uses to find and marshal members; every key is also registered with
    * ObjectExportRegistry and unregistered by dispose.
    */
   private Hashtable ipidDescs;
   /**
    * Maps each connection-point stub IPID to its DispatchRegistry; handleRequest checks these keys
    * to route calls to handleConnectionPointCall, and the same registry is also kept in
    * connectionPoints under the interface id.
    */
   private Hashtable ipidStubs;
   /**
    * Object id registered with ObjectExportRegistry and embedded in every StdObjRef this proxy
    * creates; it comes from idCounter or from the caller, depending on the constructor.
    */
   private long objectId;
   /**
    * Fixed per-proxy IPIDs, each a fresh Uuid made in the constructor; handleRequest compares the
    * incoming IPID against them to pick a handler, and queryInterface hands them out for the
    * matching interfaces.
    */
   private Uuid dispatchIpid;
   private Uuid cpContainerIpid;
   private Uuid errorInfoIpid;
   private Uuid connPointIpid;
   private Uuid spareIpid;
   private Uuid enumConnIpid;
   /**
    * Shared source of object ids, starting at the clock value when the class loads and incremented
    * once for each proxy made by the first constructor.
    */
   private static long idCounter = System.currentTimeMillis();
   /**
    * Guards idCounter across all instances, since the instance monitor would not serialize
    * increments made by different proxies.
    */
   private static Object lock = new Object();
   /**
    * Outstanding references; changed inside synchronized addRefs and release, and reaching exactly
    * zero disposes the proxy.
    */
   long refCount;
   /**
    * Wall-clock time of the last touch, or of construction; timeoutRemaining measures idleness
    * from it.
    */
   private long lastAccessTime;
   /**
    * Sequence number taken from instanceCount at construction.
    */
   int serial;
   static volatile int instanceCount = 0;
   Throwable lastError;
   
   /**
    * Adds i references under the instance monitor. Any countZeroTime other than -1 is reset to 0,
    * so a deadline set by release is cleared when references are added; a value of -1 is left
    * untouched.
    */
   synchronized void addRefs(int i)
   {
      refCount += i;
      if(countZeroTime != -1) countZeroTime = 0;
      Log.log(3, decodeString("") + refCount + decodeString("") + this);
   }
   
   /**
    * Removes i references and checks the count afterwards, so release(refCount) always reaches
    * zero and disposes. When the count drops to exactly 1 and countZeroDelay is non-zero,
    * countZeroTime is set to now plus that delay; this matches the extra reference the
    * constructors take when countZeroDelay is non-zero.
    */
   synchronized void release(long i)
   {
      refCount -= i;
      Log.log(3, decodeString("") + refCount + decodeString("") + this);
      if(refCount == 0)
      {
         Log.log(3, this + decodeString(""));
         dispose();
      }
      // Example: with countZeroDelay 5000, the first constructor leaves refCount at 2; release(1)
      // brings it to 1 and sets countZeroTime to the current time plus 5000 ms, unless
      // countZeroTime is -1.
      if(countZeroTime != -1 && refCount == 1 && countZeroDelay != 0)
      {
         countZeroTime = System.currentTimeMillis() + countZeroDelay;
      }
   }
   
   /**
    * Returns how many milliseconds remain before this proxy counts as orphaned, for a caller that
    * polls it; a proxy with no references just reports PONG_SLEEP_INTERVAL_MILLIS.
    */
   synchronized long timeoutRemaining(long now)
   {
      // Don't time out if it has no references.
      if(refCount == 0) return InterfaceIds.PONG_SLEEP_INTERVAL_MILLIS;
      Log.log(3, this + decodeString("") + ((now - lastAccessTime) / 1000) + decodeString(""));
      // Example: a last access 10 s ago returns ORPHAN_TIMEOUT_MILLIS minus 10000 from the last
      // line. Once the last access is older than ORPHAN_TIMEOUT_MILLIS, all references are dropped
      // here, which disposes the proxy, and the sleep interval is returned.
      if(lastAccessTime < now - InterfaceIds.ORPHAN_TIMEOUT_MILLIS)
      {
         Log.log(2, this + decodeString("") + InterfaceIds.ORPHAN_TIMEOUT_MINUTES + decodeString(""));
         release(refCount);
         return InterfaceIds.PONG_SLEEP_INTERVAL_MILLIS;
      }
      return lastAccessTime + InterfaceIds.ORPHAN_TIMEOUT_MILLIS - now;
   }
      
   /**
    * Undoes the registrations made by the constructors, queryInterface, registerInterface and
    * handleFindConnectionPoint, then clears target and threadContext; it is called from release
    * when the count reaches zero, while the instance monitor is held.
    */
   private void dispose()
   {
      if(dispatchIpid != null)
         ObjectExportRegistry.unregisterIpid(dispatchIpid);
      if(cpContainerIpid != null)
         ObjectExportRegistry.unregisterIpid(cpContainerIpid);
      if(errorInfoIpid != null)
         ObjectExportRegistry.unregisterIpid(errorInfoIpid);
      if(connPointIpid != null)
         ObjectExportRegistry.unregisterIpid(connPointIpid);
      if(spareIpid != null)
         ObjectExportRegistry.unregisterIpid(spareIpid);
      if(enumConnIpid != null)
      {
         ObjectExportRegistry.unregisterIpid(enumConnIpid);
         // An enumerator target is also told which IPID it was exposed through.
         if(target instanceof ConnectionEnumerator)
            ((ConnectionEnumerator)target).releaseEnumerator(enumConnIpid);
      }
      if(ipidDescs != null)
      {
         // The dummy flag alternates two passes: a true pass checks hasMoreElements and sets ids
         // to null when the keys run out, and a false pass consumes one key. With two keys the
         // order is check, unregister, check, unregister, check; the loop then ends because dummy
         // is false and ids is null.
         Enumeration ids = ipidDescs.keys();
         for(boolean dummy = true; dummy || ids != null; )
         {
            if(dummy)
            {
               dummy = false;
               ids = ids.hasMoreElements() ? ids : null;
            }
            else
            {
               dummy = true;
               ObjectExportRegistry.unregisterIpid((Uuid)ids.nextElement());
            }
         }
      }
      if(ipidStubs != null)
      {
         // Same loop, but each stub entry is also removed from ipidStubs as its IPID is
         // unregistered.
         Enumeration ids = ipidStubs.keys();
         for(boolean dummy = true; dummy || ids != null; )
         {
            if(dummy)
            {
               dummy = false;
               ids = ids.hasMoreElements() ? ids : null;
            }
            else
            {
               dummy = true;
               Uuid ipid = (Uuid)ids.nextElement();
               ipidStubs.remove(ipid);
               ObjectExportRegistry.unregisterIpid(ipid);
            }
         }
      }
      if(connectionPoints != null)
      {
         // Same loop over the inherited connectionPoints table, removing each entry and
         // unregistering its key.
         Enumeration ids = connectionPoints.keys();
         for(boolean dummy = true; dummy || ids != null; )
         {
            if(dummy)
            {
               dummy = false;
               ids = ids.hasMoreElements() ? ids : null;
            }
            else
            {
               dummy = true;
               Uuid ipid = (Uuid)ids.nextElement();
               connectionPoints.remove(ipid);
               ObjectExportRegistry.unregisterIpid(ipid);
            }
         }
      }
      // Removes the object id and the exported-object entry for target, and releases the causality
      // id tied to threadContext, before both references are cleared.
      ObjectExportRegistry.unregisterOid(objectId);
      ObjectExportRegistry.removeExported(target);
      CausalityContext.releaseCausalityId(threadContext);
      target = null;
      threadContext = null;
   }
   
   long getLastAccessTime()
   {
      return lastAccessTime;
   }

   /**
    * Refreshes lastAccessTime so the orphan countdown in timeoutRemaining starts over.
    */
   void touch()
   {
      lastAccessTime = System.currentTimeMillis();
   }

   /**
    * Creates a proxy with a new object id drawn from idCounter. The initial reference is taken
    * before registration, so the count is already 1 when the IPIDs and the OID become reachable
    * through ObjectExportRegistry.
    */
   ComProxy(Object obj, Object threadContext)
   {
      super(obj, threadContext);
      ipidDescs = new Hashtable();
      ipidStubs = new Hashtable();
      dispatchIpid = new Uuid();
      cpContainerIpid = new Uuid();
      errorInfoIpid = new Uuid();
      connPointIpid = new Uuid();
      spareIpid = new Uuid();
      enumConnIpid = new Uuid();
      refCount = 0;
      lastAccessTime = System.currentTimeMillis();
      serial = instanceCount++;
      addRefs(1);
      synchronized(lock)
      {
         objectId = idCounter++;
      }
      // Registers five fixed IPIDs and then the object id with ObjectExportRegistry, so incoming
      // calls can be routed back to this proxy.
      ObjectExportRegistry.registerIpid(dispatchIpid, this);
      ObjectExportRegistry.registerIpid(cpContainerIpid, this);
      ObjectExportRegistry.registerIpid(errorInfoIpid, this);
      ObjectExportRegistry.registerIpid(connPointIpid, this);
      ObjectExportRegistry.registerIpid(enumConnIpid, this);
      ObjectExportRegistry.registerOid(objectId, this);
      // A non-zero countZeroDelay adds one extra reference, which keeps the count above zero until
      // it too is released; release uses a count of 1 to arm countZeroTime.
      if(countZeroDelay != 0) addRefs(1);
   }
      
   /**
    * Creates a proxy for a caller-supplied object id. Unlike the other constructor it takes no
    * initial reference, so refCount starts at 0, or at 1 when countZeroDelay is non-zero.
    */
   ComProxy(Object obj, long oid, Object threadContext)
   {
      super(obj, threadContext);
      ipidDescs = new Hashtable();
      ipidStubs = new Hashtable();
      dispatchIpid = new Uuid();
      cpContainerIpid = new Uuid();
      errorInfoIpid = new Uuid();
      connPointIpid = new Uuid();
      spareIpid = new Uuid();
      enumConnIpid = new Uuid();
      refCount = 0;
      lastAccessTime = System.currentTimeMillis();
      serial = instanceCount++;
      objectId = oid;
      ObjectExportRegistry.registerIpid(dispatchIpid, this);
      ObjectExportRegistry.registerIpid(cpContainerIpid, this);
      ObjectExportRegistry.registerIpid(errorInfoIpid, this);
      ObjectExportRegistry.registerIpid(connPointIpid, this);
      ObjectExportRegistry.registerIpid(enumConnIpid, this);
      ObjectExportRegistry.registerOid(oid, this);
      if(countZeroDelay != 0) addRefs(1);
   }
   
   /**
    * Builds an object reference to the dispatch IPID and adds the number of public references it
    * carries to refCount, so each reference handed to a client must later be balanced by release.
    */
   StdObjRef createObjRef()
   {
      StdObjRef objRef = new StdObjRef(objectId, ObjectExportRegistry.getStartTime(), 
         OxidResolver.getBindings(), dispatchIpid);
      addRefs(objRef.getCPublicRefs());
      return objRef;
   }

   /**
    * Same as createObjRef() but for a chosen IPID; the callers in this class pass IPIDs already
    * registered to this proxy.
    */
   StdObjRef createObjRef(Uuid ipid)
   {
      StdObjRef objRef = new StdObjRef(objectId, ObjectExportRegistry.getStartTime(), 
         OxidResolver.getBindings(), ipid);
      addRefs(objRef.getCPublicRefs());
      return objRef;
   }

   //============================================================================
   //
   // Handle calls to this interface and any implemented interfaces	
   //
   AutomationException handleRequest(PacketReader reader, PacketWriter writer, 
      Uuid ipid, int opnum) throws IOException
   {
      // Routes by IPID. The fixed IPIDs and the stub IPIDs in ipidStubs each go to their handler,
      // which writes the whole reply and yields null. Any other IPID is treated as an interface
      // from ipidDescs and handled by invoke, which may return an AutomationException.
      if(ipid.equals(cpContainerIpid))
      {
         handleConnectionPointContainerCall(reader, writer, opnum);
         return null;
      }
      if(ipidStubs.containsKey(ipid))
      {
         handleConnectionPointCall(reader, writer, opnum, ipid);
         return null;
      }
      if(ipid.equals(dispatchIpid)) 
      {
         handleDispatchCall(reader, writer, opnum);
         return null;
      }
      if(ipid.equals(errorInfoIpid)) 
      {
         handleErrorInfoCall(reader, writer, opnum);
         return null;
      }
      if(ipid.equals(connPointIpid))
      {
         handleUnknownCall(reader, writer, opnum);
         return null;
      }
      if(ipid.equals(enumConnIpid))
      {
         handleConnectionPointsCall(reader, writer, opnum, ipid);
         return null;
      }
      return invoke(reader, writer, ipid, opnum);
   }

   /**
    * Answers opnums 3 and 5 on connPointIpid with three fixed unsigned ints each (1,1,1 and 1,1,0)
    * without reading the request; any other opnum is logged and rejected with
    * ComIOException(1745).
    */
   private void handleUnknownCall( PacketReader reader, PacketWriter writer, 
      int opnum ) throws IOException
   {
      switch(opnum)
      {
      case 3: 
         Log.log(2, decodeString("") + 
            this + decodeString("") );
         writer.writeUnsignedInt( 1L, decodeString(""), decodeString("") );
         writer.writeUnsignedInt( 1L, decodeString(""), decodeString("") );
         writer.writeUnsignedInt( 1L, decodeString(""), decodeString("") );
         return;
      case 5: 
         Log.log(2, decodeString("") + 
            this + decodeString(""));
         writer.writeUnsignedInt( 1L, decodeString(""), decodeString("") );
         writer.writeUnsignedInt( 1L, decodeString(""), decodeString("") );
         writer.writeUnsignedInt( 0L, decodeString(""), decodeString("") );
         return;
      default:
         Log.log(1, ErrorMessages.translate( ErrorMessages.ITYPE_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString( opnum )) );
         throw new ComIOException( 1745L );
      }     
   }


   /**
    * Opnum 3 reads one interface id and answers 0 for every id, which is only logged; other opnums
    * are rejected with ComIOException(1745).
    */
   private void handleErrorInfoCall( PacketReader reader, PacketWriter writer, 
      int opnum ) throws IOException
   {
      switch(opnum)
      {
      case 3:
         reader.begin( decodeString("") );
         Uuid iid = reader.readUuid( decodeString(""), decodeString("") );
         reader.end();
         
         Log.log(2, 
            decodeString("") + this);
         Log.log(3, 
            decodeString("") + this + decodeString("") + iid);
         
         writer.begin( decodeString("") );
         writer.writeUnsignedInt( 0L, decodeString(""), decodeString("") );
         writer.end();
         return;

      default:
         Log.log(1, ErrorMessages.translate( ErrorMessages.ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString( opnum )) );
         throw new ComIOException( 1745L );
      }     
   }

   /**
    * The ipid here is a stub IPID found in ipidStubs; the handlers below receive it under the
    * parameter name iid and use it to look up the DispatchRegistry.
    */
   private void handleConnectionPointCall(PacketReader reader, PacketWriter writer, 
      int opnum, Uuid ipid) throws IOException
   {
      switch(opnum)
      {
      case 5: 
         handleAdvise(reader, writer, ipid); 
         return;
      case 6: 
         handleUnadvise(reader, writer, ipid); 
         return;
      case 7: 
         handleEnumConnections(reader, writer, ipid); 
         return;
      default:
         Log.log(1, ErrorMessages.translate( ErrorMessages.ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED, Integer.toString( opnum )) );
         throw new ComIOException( 1745L );
      }     
   }

   /**
    * Reads the sink's object reference from the request, hands it to this stub's DispatchRegistry,
    * and replies with the returned cookie followed by 0. Any failure is logged and rethrown as
    * RuntimeException, so no reply is written.
    */
   private void handleAdvise( PacketReader reader, PacketWriter writer, Uuid iid ) throws IOException
   {
      Log.log(2, decodeString("") + this + decodeString(""));
      reader.begin( decodeString("") );
      // The leading unsigned int is read only to advance past it.
      reader.readUnsignedInt( decodeString(""), decodeString("") );
      StdObjRef sinkRef = new StdObjRef( false, reader );
      reader.end();

      try
      {
         // ipidStubs has an entry for iid, because handleRequest routes here only after
         // containsKey succeeds.
         long cookie = ((DispatchRegistry)ipidStubs.get(iid)).exportObject(sinkRef);
         writer.begin( decodeString("") );
         writer.writeUnsignedInt( cookie, decodeString(""), decodeString("") );
         writer.writeUnsignedInt( 0L, decodeString(""), decodeString("") );
         writer.end();
      }
      catch( InvocationTargetException ite )
      {
         // For reflective failures, the wrapped target exception rather than the wrapper is
         // printed and put into the message.
         Log.logError( ErrorMessages.translate( ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, ite ));
         ite.getTargetException().printStackTrace();
         throw new RuntimeException( ErrorMessages.translate( ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, 
            ite.getTargetException()));
      }
      catch( Exception e )
      {
         Log.logError( ErrorMessages.translate( ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e ));
         e.printStackTrace();
         throw new RuntimeException( ErrorMessages.translate( ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e ));
      }      
   }

   /**
    * Reads the cookie from the request and asks the stub's DispatchRegistry to release it.
    */
   private void handleUnadvise( PacketReader reader, PacketWriter writer, Uuid iid ) 
      throws IOException
   {
      Log.log(2, decodeString("") + this + decodeString(""));
      reader.begin( decodeString("") );
      long cookie = reader.readUnsignedInt( decodeString(""), decodeString("") );
      reader.end();

      // Starts as DISP_E_EXCEPTION and becomes 0 only after releaseObject returns. If
      // releaseObject throws, the finally block writes the failure reply before the
      // RuntimeException propagates.
      long hresult = Dispatch.DISP_E_EXCEPTION;
      try
      {
        ((DispatchRegistry)ipidStubs.get(iid)).releaseObject(cookie);
        hresult = 0L;
      }
      catch( IllegalAccessException e )
      {
         Log.logError( ErrorMessages.translate( ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e ));
         throw new RuntimeException( ErrorMessages.translate( ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e ));
      }
      catch( InvocationTargetException e )
      {
         Log.logError( ErrorMessages.translate( ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e ));
         throw new RuntimeException( ErrorMessages.translate( ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, 
            e.getTargetException()));
      }
      finally
      {
         writer.begin( decodeString("") );
         writer.writeUnsignedInt( hresult, decodeString(""), decodeString("") );
         writer.end();
      }
   }

   /**
    * Replies with a new ConnectionEnumerator over this stub's DispatchRegistry, marshalled through
    * ObjectExportRegistry as IID_IENUM_CONNECTIONS; a fresh enumerator is made on every call, and
    * nothing is read from the request body.
    */
   private void handleEnumConnections( PacketReader reader, PacketWriter writer, Uuid iid )
      throws IOException
   {
      Log.log(2, decodeString("") + this + decodeString(""));
      reader.begin( decodeString("") );
      reader.end();

      writer.begin( decodeString("") );
      // A fresh pointer id precedes the marshalled reference, and a 0 follows it.
      writer.writeUnsignedInt( writer.newPointerId(), decodeString(""), decodeString("") );
      DispatchRegistry dispatchRegistry = ((DispatchRegistry)ipidStubs.get(iid));
      ObjectExportRegistry.marshalObject(new ConnectionEnumerator(dispatchRegistry), 
         InterfaceIds.IID_IENUM_CONNECTIONS, null).writeTo( writer, InterfaceIds.IID_IENUM_CONNECTIONS, false );

      Log.logDebug(decodeString("") + enumConnIpid);
      writer.writeUnsignedInt( 0L, decodeString(""), decodeString("") );
      writer.end();
   }

   /**
    * Calls on enumConnIpid: only opnum 3 is served, by handleGetConnections with the enum IPID
    * itself; other opnums are rejected with ComIOException(1745).
    */
   private void handleConnectionPointsCall( PacketReader reader, PacketWriter writer,
      int opnum, Uuid iid ) throws IOException
   {
      switch(opnum)
      {
      case 3: 
         handleGetConnections(reader, writer, iid); 
         return;
      default:
         Log.log(1, ErrorMessages.translate( ErrorMessages.IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED, Integer.toString( opnum )) );
         throw new ComIOException( 1745L );
      }     
   }

   /**
    * Fetches up to the requested number of connections from the target enumerator, then writes
    * each cookie twice followed by the non-null sink references. The final flag is 0 only when
    * every requested connection was fetched.
    */
   private void handleGetConnections( PacketReader reader, PacketWriter writer, Uuid iid ) 
      throws IOException
   {
      Log.log(2, decodeString(""));
      reader.begin( decodeString("") );
      long numRequested = reader.readUnsignedInt( decodeString(""), decodeString("") );

      // The target is cast to ConnectionEnumerator; a target of any other type fails with
      // ClassCastException, which leaves this method unreported.
      ConnectionEnumerator connEnum = (ConnectionEnumerator)target;
      reader.end();

      // room for no more connections than there are
      int room = (int)Math.min(numRequested, connEnum.size());
      // Example: 10 requested with 3 available gives room 3, so both arrays hold 3 entries;
      // fillRefs reports how many it filled.
      long[] cookies = new long[room];
      StdObjRef[] sinkRefs = new StdObjRef[room];
      int numFetched = connEnum.fillRefs(iid, cookies, sinkRefs);

      writer.begin( decodeString("") );
      writer.writeUnsignedInt( numRequested, decodeString(""), decodeString("") );
      writer.writeUnsignedInt( 0L, decodeString(""), decodeString("") );
      writer.writeUnsignedInt( numFetched, decodeString(""), decodeString("") );               // Actual number fetched

      // Each fetched cookie is written twice, and all cookies come before any sink reference.
      for(int i = 0; i < numFetched; i++)
      {
         writer.writeUnsignedInt( cookies[i], decodeString(""), decodeString("") );
         writer.writeUnsignedInt( cookies[i], decodeString(""), decodeString("") );
      }

      for(int i = 0; i < numFetched; i++)
      {
         // Null sinks are skipped without a placeholder, so fewer references than numFetched can
         // be written.
         if(sinkRefs[i] != null)
         {
            sinkRefs[i].forInterface( InterfaceIds.IID_IUNKNOWN, null )
               .writeTo( writer, InterfaceIds.IID_IUNKNOWN, false );
         }
      }

      writer.writeUnsignedInt( numFetched, decodeString(""), decodeString("") );
      // Example: 10 requested and 3 fetched writes 1; 3 requested and 3 fetched writes 0.
      writer.writeUnsignedInt( numFetched == numRequested ? 0L : 1L, decodeString(""), decodeString("") );

      writer.end();
   }

   /**
    * Only opnum 4 is served, by handleFindConnectionPoint. For any other opnum, the current stack
    * is printed through a thrown and caught Exception before ComIOException(1745) is thrown.
    */
   private void handleConnectionPointContainerCall( PacketReader reader, PacketWriter writer, int opnum ) 
      throws IOException
   {
      switch(opnum)
      {
      case 4:  
         handleFindConnectionPoint( reader, writer ); 
         return;
      default:
         Log.log(1, ErrorMessages.translate( ErrorMessages.ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED, Integer.toString( opnum )) );
         try
         {
            throw new Exception();
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
         throw new ComIOException( 1745L );
      }
   }

   /**
    * Returns a connection point for the requested interface id. It reuses the DispatchRegistry
    * cached in connectionPoints or builds one from the target's advise and unadvise methods.
    * Success writes a reference to the registry's stub IPID; otherwise the reply is 0 plus an
    * error code.
    */
   private void handleFindConnectionPoint( PacketReader reader, PacketWriter writer )
      throws IOException
   {
      reader.begin( decodeString("") );
      Uuid iid = reader.readUuid( decodeString(""), decodeString("") );
      reader.end();

      Log.log(3, decodeString("") + iid + decodeString("") + this);

      // Reuse an existing connection point for this interface
      Object dispatchRegistryObj = connectionPoints.get(iid);
      DispatchRegistry dispatchRegistry = null;
      if(dispatchRegistryObj != null)
         dispatchRegistry = (DispatchRegistry)dispatchRegistryObj;
      
      // None yet, try to create one using the event class
      if(dispatchRegistry == null)
      {
         // The interface name, the optional stub class and its event type decide which advise
         // method is looked up; the unadvise method is then derived from the advise method.
         String sBinName = ObjectProxy.interfaceNameOf(iid);
         Class dispatchEventStubClass = findStubClass(sBinName); 
         
         Method adviseMethod = findAdviseMethod(sBinName, eventTypeOf(dispatchEventStubClass));
         Method unadviseMethod = findUnadviseMethod(adviseMethod);

         // Both methods are required; if either is missing, no registry is made and the failure
         // reply is written.
         if(adviseMethod != null && unadviseMethod != null)
         {         
            Uuid stubIpid = new Uuid();
            // The stub IPID is registered before the registry is built, because the
            // DispatchRegistry constructor takes it; the catch blocks unregister it again when
            // construction fails.
            ObjectExportRegistry.registerIpid(stubIpid, this);
            Log.log(3, decodeString(""));

            try
            {
               // Use the stub class if there is one, else the event interface
               // named by the first parameter of adviseMethod.
               if(dispatchEventStubClass != null)
               {
                  dispatchRegistry = new DispatchRegistry(target, adviseMethod, 
                     unadviseMethod, dispatchEventStubClass, stubIpid, iid);
               }
               else
               {
                  Class[] eventInterface = adviseMethod.getParameterTypes();
                  dispatchRegistry = new DispatchRegistry(target, adviseMethod, 
                     unadviseMethod, eventInterface[0].getName(), stubIpid, iid);
               }
               // Stored twice: by stub IPID, so handleRequest routes later Advise, Unadvise and
               // EnumConnections calls, and by interface id, so the next FindConnectionPoint for
               // it is reused.
               ipidStubs.put(stubIpid, dispatchRegistry);
               connectionPoints.put(iid, dispatchRegistry);
            }
            catch(ClassNotFoundException e)
            {
               // Can't provide connection point
               ObjectExportRegistry.unregisterIpid(stubIpid);
               dispatchRegistry = null;                  
            }
            catch(NoSuchMethodException e)
            {
               // Can't provide connection point
               ObjectExportRegistry.unregisterIpid(stubIpid);
               dispatchRegistry = null;                              
            }
         }            
      }
      
      if(dispatchRegistry != null)
      {
         // The reply references the registry's stub IPID through createObjRef, which also raises
         // refCount.
         Uuid stubIpid = (Uuid)dispatchRegistry.getStubIpid();
         writer.begin( decodeString("") );
         writer.writeUnsignedInt( writer.newPointerId(), decodeString(""), decodeString("") );
         createObjRef(stubIpid).writeTo( writer, InterfaceIds.IID_ICONNECTION_POINT, false );
         writer.writeUnsignedInt( 0L, decodeString(""), decodeString("") );
         writer.end();
      }
      else
      {
         // On failure the error is logged, and a null pointer and a fixed error code are written.
         Log.logError( ErrorMessages.translate( ErrorMessages.ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED, this ));
         writer.begin( decodeString("") );
         writer.writeUnsignedInt( 0L, decodeString(""), decodeString("") );
         writer.writeUnsignedInt( -2147220992L, decodeString(""), decodeString("") );
         writer.end();
      }
   }

   //===================================================================
   //
   // 	Handle QueryInterface to this interface and its dispatch interface
   //   			
   StdObjRef queryInterface(Uuid iid)
   {
      // Returns an object reference for the requested interface id, or null if it is unsupported.
      // Interfaces with fixed IPIDs reuse them on every query. The collection, enumeration and
      // general cases register a new IPID and ipidDescs entry on each query. Every returned
      // reference raises refCount through createObjRef.
      Uuid ipid;
      
      // Connection enumerator
      if(iid.equals(InterfaceIds.IID_IENUM_CONNECTIONS) && target instanceof ConnectionEnumerator)
      {
         Log.log(3, decodeString("") + this);
         // Only a ConnectionEnumerator target exposes enumConnIpid; for other targets this id
         // falls through to the general interface lookup below.
         return createObjRef(enumConnIpid);
      
      }
      else
      {
         if(iid.equals(InterfaceIds.IID_ICONNECTION_POINT_CONTAINER))
         {
            // _ConnectionPointContainer.
            Log.log(3, decodeString("") + this);
            return createObjRef(cpContainerIpid);
         }
         else if(iid.equals(InterfaceIds.IID_IDISPATCH))
         {
            // _Dispatch.
            Log.log(3, decodeString("") + this);
            return createObjRef(dispatchIpid);
         }
         else if(iid.equals(InterfaceIds.IID_IUNKNOWN))
         {
            // _Unknown.
            Log.log(3, decodeString("") + this);
            // IUnknown and IDispatch share dispatchIpid, so both queries yield references to the
            // same IPID.
            return createObjRef(dispatchIpid);
         }
         else if(iid.equals(InterfaceIds.IID_ISUPPORT_ERROR_INFO))
         {
            // Support error info.
            Log.log(3, decodeString("") + this);
            return createObjRef(errorInfoIpid);
         }
         else if(iid.equals(InterfaceIds.IID_VB_COLLECTION))
         {
            // _Collections.
            Collectionable collectionable = _CollectionProxy.findCollectionable(target);
            // A collection view exists only when findCollectionable returns one for the target.
            // Its IPID is described by _CollectionProxy.interfaceDesc, and the collectionable is
            // recorded with addIntermediary under this iid.
            if(collectionable != null)
            {
               ipid = new Uuid();
               ObjectExportRegistry.registerIpid(ipid, this); 
               ipidDescs.put(ipid, _CollectionProxy.interfaceDesc);
               addIntermediary(iid, collectionable);
               Log.log(3, decodeString("") + this);
               return createObjRef(ipid);
            }
            Log.log(3, decodeString("") + this);
            return null;
         }
         else if(iid.equals(InterfaceIds.IID_IENUM_VARIANT))
         {
            // Enumerations.
            if(target instanceof EnumerationWrapper)
            {
               // Reached only for an EnumerationWrapper target; each query registers a fresh IPID
               // described by the IEnumVARIANT description.
               ipid = new Uuid();
               ObjectExportRegistry.registerIpid(ipid, this); 
               ipidDescs.put(ipid, InterfaceDesc.forIid(InterfaceIds.IID_IENUM_VARIANT));
               Log.log(3, decodeString("") + this);
               return createObjRef(ipid);
            }
            Log.log(3, decodeString("") + this);
            return null;
         } 
         else
         {
            // General case: the interface is loaded and its description found, and a new IPID is
            // granted only when the target is an instance of the described class; otherwise an
            // error is logged and null is returned.
            loadInterface(iid);
               
            // Find the interface description
            InterfaceDesc id = InterfaceDesc.forIid(iid);      
            if(id != null)
            {
               if(id.targetClass.isInstance(target))
               {
                  // Create the IPID and StubRef
                  ipid = new Uuid(); 

                  ObjectExportRegistry.registerIpid(ipid, this); 
                  ipidDescs.put(ipid, id);
                  StdObjRef objRef = createObjRef(ipid);
                  Log.log(3, decodeString("") + InterfaceIds.nameOf(iid) + decodeString("") +  this + decodeString("") + objRef);
                  return objRef;
               }
               else
               {
                  Log.logError( ErrorMessages.translate( ErrorMessages.TARGET_NOT_INTERFACE_DESC_TARGET_CLASS, target, id.targetClass ));
                  if(Dispatch.flowFlag)
                     Log.logError( ErrorMessages.translate( ErrorMessages.INTERFACE_IS_NULL, iid )); 
               }
            }
            else
               Log.logError( ErrorMessages.translate( ErrorMessages.INTERFACE_IS_NULL, iid )); 
         }
      }
      
      // Reached only by the general path's failure branches; every other case has already
      // returned.
      Log.log(3, decodeString("")
         + InterfaceIds.nameOf(iid) + decodeString("") + this);

      // Interface not supported
      return null; 
   }
        
   /**
    * Binds a caller-chosen IPID to this proxy with the description for iid, so invoke can serve
    * it; Hashtable rejects null values, so iid must have a known InterfaceDesc.
    */
   void registerInterface(Uuid ipid, Uuid iid)
   {
      ObjectExportRegistry.registerIpid(ipid, this); 
      ipidDescs.put(ipid, InterfaceDesc.forIid(iid));
   }
     
   /**
    * Serves a call on an IPID from ipidDescs, either by marshalling and invoking a described
    * member or by passing the call to the IDispatch handlers. An AutomationException from the
    * member is written into the reply and also returned; any other failure becomes a
    * ComIOException.
    */
   private AutomationException invoke(PacketReader reader, PacketWriter writer, Uuid ipid, 
      int opnum) throws IOException
   {
      MemberDesc mbrDesc = null;
      try
      {
         // Find the interface description for this member
         InterfaceDesc idesc = (InterfaceDesc)ipidDescs.get(ipid);
         if(idesc == null)
         {
            Object[] args = {Integer.toString( opnum ), ipid, this};
            Log.log(1, ErrorMessages.translate( ErrorMessages.CALL_METHOD_ON_NONEXISTANT_IPID, args )); 
            throw new ComIOException( 1745L );
         }
         // The member path is taken when the description has vtable members, when opnum is above
         // 6, or when the type kind is not 7 and dispatch members exist; otherwise the call, with
         // opnum at most 6, goes to handleDispatchCall.
         if(idesc.vtableMembers != null || opnum > 6 || (idesc.typeKind != 7 && idesc.dispatchMembers != null))
         {
            mbrDesc = idesc.getMember(opnum);
            
            // Read parameters using a marshaller
            Marshaller marshaller = new Marshaller(mbrDesc);
            // Arguments are read as the member description dictates, so the marshaller must be
            // built from the same MemberDesc that is invoked.
            Object[] args = marshaller.readArguments(reader);
         
            // Invoke the method on an object
            Object returnValue = null;
            AutomationException ae = null;
            try
            {
               returnValue = invokeMember(idesc, opnum, args);
            }
            catch(AutomationException e)
            {
               ae = e;
            }
            // Write the response
            marshaller.writeOutParams(writer, returnValue);
            // Out parameters are written before the status word, even when the member threw.
            if(ae == null)
            {
               // A member that returns VT_HRESULT answers with its own success code, such as S_FALSE
               long hresult = mbrDesc.params[mbrDesc.params.length - 1].vt == 25 ? ((Number)returnValue).longValue() : 0L;
               // Example: a member whose last parameter has vt 25 and returns 1 writes 1 here; a
               // member with any other vt writes 0.
               writer.writeUnsignedInt(hresult, decodeString(""), decodeString(""));
               return null;
            }
            else
            {
               if(ae instanceof AutomationException)
               {
                  // The exception's own code becomes the status word, and fromThrowable builds the
                  // AutomationException returned to the caller.
                  writer.writeUnsignedInt(ae.getCode(), decodeString(""), decodeString(""));
                  return AutomationException.fromThrowable(ae);
               }
               else
               {
                  writer.writeUnsignedInt(2147549445L, decodeString(""), decodeString(""));
                  return AutomationException.fromThrowable(ae);
               }
            }
         }
         else
         {
            handleDispatchCall(reader, writer, opnum);
            return null;
         }
      }
      catch(ComIOException e)
      {
         // ComIOException is rethrown unchanged so its code survives; this catch must stay before
         // the Throwable catch, which would replace the code with 2147614719.
         throw e;
      }
      catch(Throwable e)
      {
         // Any other failure, including unchecked ones from marshalling, is logged with the member
         // description and turned into ComIOException(2147614719); the description is null if the
         // failure came before getMember.
         Log.logError( ErrorMessages.translate( ErrorMessages.UNEXPECTED_ERROR_INVOKING, e, mbrDesc )); 
         Log.printStackTrace(e);
         e.printStackTrace();
         throw new ComIOException(2147614719L);
      }
   }	

   /**
    * Opnums 3 to 6 map to the four handlers below; anything else is logged and rejected with
    * ComIOException(1745).
    */
   private void handleDispatchCall( PacketReader reader, PacketWriter writer, int opnum ) 
      throws IOException
   {
      switch(opnum)
      {
      case 3: 
         handleGetTypeInfoCount( reader, writer ); 
         return;
      case 4: 
         handleGetTypeInfo( reader, writer ); 
         return;
      case 5: 
         handleGetIdsOfNames( reader, writer ); 
         return;
      case 6:  
         handleInvoke( reader, writer );  
         return;
      default:
         Log.log(1, ErrorMessages.translate( ErrorMessages.ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD, Integer.toString( opnum ), this )); 
         throw new ComIOException( 1745L );
      }
   }
 
   /**
    * Reads nothing and replies with 0 followed by a fixed error code, so no type information is
    * offered.
    */
   private void handleGetTypeInfoCount( PacketReader reader, PacketWriter writer ) throws IOException
   {
      Log.log(2, decodeString("") + this + decodeString("")); 
      reader.begin( decodeString("") ); 
      reader.end();
      writer.begin( decodeString("") ); 
      writer.writeUnsignedInt( 0L, decodeString(""), decodeString("") );
      writer.writeUnsignedInt( 2147500033L, decodeString(""), decodeString("") );
      writer.end(); 
   }
   
   /**
    * Skips the two request ints and replies with 0 and a fixed error code.
    */
   private void handleGetTypeInfo( PacketReader reader, PacketWriter writer ) throws IOException
   {
      Log.log(2, decodeString("") + this + decodeString("")); 
      reader.begin( decodeString("") ); 
      reader.readUnsignedInt( decodeString(""), decodeString("") );
      reader.readUnsignedInt( decodeString(""), decodeString("") );
      reader.end();
      writer.begin( decodeString("") ); 
      writer.writeUnsignedInt( 0L, decodeString(""), decodeString("") );
      writer.writeUnsignedInt( 2147614731L, decodeString(""), decodeString("") );
      writer.end(); 
   }
 
   /**
    * Resolves exactly one name per request to a dispatch id through getIdOfName; the reply always
    * holds a count of 1, the id and a status.
    */
   private void handleGetIdsOfNames( PacketReader reader, PacketWriter writer ) throws IOException
   {
      int dispId = -1;
      long hresult = Dispatch.DISP_E_UNKNOWNNAME;
      reader.begin( decodeString("") );
      reader.readUuid( decodeString(""), decodeString("") );
      long rgsize = reader.readUnsignedInt( decodeString(""), decodeString("") );

      // A request naming more or fewer than one name gets dispId 0 and an error code, and its
      // remaining fields are not read.
      if(rgsize != 1)
      {
         dispId = 0;
         hresult = 2147614727L;
         Log.log(1, ErrorMessages.translate( ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED, this )); 
      }
      else
      {
         // Four unsigned ints before the name and two after it are read only to advance the
         // reader.
         reader.readUnsignedInt( decodeString(""), decodeString("") );
         reader.readUnsignedInt( decodeString(""), decodeString("") );
         reader.readUnsignedInt( decodeString(""), decodeString("") );
         reader.readUnsignedInt( decodeString(""), decodeString("") );

         // Names are looked up in upper case
         String name = reader.readString( decodeString("") ).toUpperCase(); 
         
         reader.readUnsignedInt( decodeString(""), decodeString("") );
         reader.readUnsignedInt( decodeString(""), decodeString("") );
         reader.end();

         // getIdOfName returns -1 for an unknown name, which keeps DISP_E_UNKNOWNNAME as the
         // status; for example "getValue" is looked up as "GETVALUE".
         dispId = getIdOfName(name); 
         if(dispId != -1)
         {
            hresult = 0L;
            Log.log(2, 
               decodeString("") + 
               this + decodeString("") + name +
               decodeString("") + 
               dispId);      
            if(Dispatch.flowFlag)
               Log.log(1, ErrorMessages.translate( ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER, this, name )); 
         }
         else
             Log.log(1, ErrorMessages.translate( ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER, this, name )); 
      }
      writer.begin( decodeString("") );
      writer.writeUnsignedInt( 1L, decodeString(""), decodeString("") );
      writer.writeUnsignedInt( dispId, decodeString(""), decodeString("") );
      writer.writeUnsignedInt( hresult, decodeString(""), decodeString("") );
      writer.end();
   }
 
   //
   // Handles IDispatch::Invoke: reads the arguments, invokes the member
   // on the target and writes the result with the by-reference arguments.
   //
   private void handleInvoke( PacketReader reader, PacketWriter writer ) throws IOException
   {
      // args keeps the by-reference Variants to write back. It stays null if reading fails before
      // readRefArgs returns, which matters for the error reply below.
      Variant[] args = null;
      Variant returnValue = null;
      AutomationException error = null;
      int[] paramIndexes = null;
      int paramsLeft;
      
      try
      {
         reader.begin( decodeString("") );
         // The dispatch id is read signed and the interface id and the following int are skipped;
         // flags are passed on to reordering and invocation.
         int dispId = reader.readInt( decodeString(""), decodeString("") );
         reader.readUuid( decodeString(""), decodeString("") );
         reader.readUnsignedInt( decodeString(""), decodeString("") );
         long flags = reader.readUnsignedInt( decodeString(""), decodeString("") );

         // Read the method arguments
         int[] argsLeftRef = new int[1]; // Used to return a reference to the number of args left.
         Variant values[] = readArguments(reader, flags, argsLeftRef);
         paramsLeft = argsLeftRef[0];
         // Both counts are checked against the argument count, so a malformed request cannot index
         // past values; out-of-range counts become a ComIOException.
         if(paramsLeft < 0 || paramsLeft > values.length)
            throw new ComIOException( 2147614719L );
         
         // Map and expand
         paramIndexes = readParamIndexes(reader, paramsLeft); 
         // The variable now holds the number of by-reference arguments, which sizes refIndexes.
         paramsLeft = (int)reader.readUnsignedInt( decodeString(""), decodeString("") ); 
         if(paramsLeft < 0 || paramsLeft > values.length)
            throw new ComIOException( 2147614719L );
         int[] refIndexes = new int[paramsLeft];
         // readRefArgs fills refIndexes and replaces the matching values entries with the
         // by-reference Variants it reads, returning the same objects in args.
         args = readRefArgs(reader, values, refIndexes);
         
         // Reorder the arguments by their parameter indexes
         reorderArgs(values, paramIndexes, flags);

         // Invoke the method; arguments cleared by the call are not written back
         returnValue = performIDispatchInvoke(dispId, flags, values); 
         // refIndexes holds wire indexes counted from the end: with 3 values, index 0 maps to
         // values[2].
         for(int i = 0; i < paramsLeft; i++)
            if(values[values.length - refIndexes[i] - 1] == null)
               args[i] = null;
         // The return value and the surviving by-reference arguments go into one reply with no
         // exception.
         writeResult( writer, null, returnValue, args );
         return;
      }
      catch (AutomationException e)
      {
         error = e;
      }
      catch (Throwable e)
      {
         Log.logError( ErrorMessages.translate( ErrorMessages.UNEXPECTED_ERROR_AT_STAGE,
            Integer.toString( -1 ), e )); 
         e.printStackTrace();
         throw new ComIOException( 2147614719L );
      }

      // Write the error, with or without the by-reference arguments
      if(decodeString("").equals(System.getProperty(decodeString(""))))  
      {
         // The error reply includes by-reference arguments only when the system property test
         // above matches; args may still be null here, which writes an empty list.
         writeResult( writer, error, null, args ); 
      }
      else
      {
         writeResult( writer, error, null, null ); 
      }
   }
   
   //
   // Reads the positional arguments of an Invoke request. The argument
   // count is stored at the end of the array in reverse order.
   // argsLeftRef[0] receives the number of parameter indexes that follow.
   //
   private Variant[] readArguments(PacketReader reader, long flags, int[] argsLeftRef)
      throws IOException
   {
      // Reads the header fields and keeps only the argument count and the parameter-index count;
      // an argument count above Integer.MAX_VALUE turns negative in the cast and is rejected
      // below.
      reader.begin( decodeString("") );
      reader.readUnsignedInt( decodeString(""), decodeString("") );
      reader.readUnsignedInt( decodeString(""), decodeString("") );
      int cArgs = (int)reader.readUnsignedInt( decodeString(""), decodeString("") );
      argsLeftRef[0] = (int)reader.readUnsignedInt( decodeString(""), decodeString("") );
      reader.readUnsignedInt( decodeString(""), decodeString("") );
      if(cArgs < 0)
         throw new ComIOException( 2147614719L );
      
      // One 4-byte pointer per argument precedes the Variant bodies.
      for(int i = 0; i < cArgs; i++)
         reader.readPointer( 4, decodeString("") );
      Variant[] allArgs = new Variant[cArgs]; // Allocate
      
      // Bodies fill the array from its end, each aligned to 8 bytes: with 3 arguments the first
      // body read goes to allArgs[2] and the last to allArgs[0].
      for(int i = cArgs - 1; i >= 0; i--)
      {
         reader.align(8); // Align to 8 byte offset
         allArgs[i] = new Variant( decodeString( "" ) + i);
         allArgs[i].readFrom( reader );
      }
      
      // Trailing alignment: when at least four padding bytes remain before the next 8-byte
      // boundary, only 4-byte alignment is applied; otherwise the reader moves to the 8-byte
      // boundary.
      if(reader.paddingTo( 8 ) >= 4)
      {
         reader.align(4);
         if(Dispatch.flowFlag)
            reader.align(8);
      }
      else
         reader.align(8); // Align to 8 byte offset
      reader.end();
      return allArgs;
   }

   // Reads the given number of parameter indexes, or returns null if there are none.
   int[] readParamIndexes(PacketReader reader, int paramsLeft)
      throws IOException 
   {
      // No indexes means null, which makes reorderArgs leave values untouched.
      if(paramsLeft == 0) return null;

      int[] paramIndexes = new int[paramsLeft];
      // The array size prefix is skipped, since paramsLeft, already read by the caller, decides
      // how many indexes follow.
      reader.readUnsignedInt( decodeString(""), decodeString("") ); // size for array
      
      for(int i = 0; i < paramsLeft; i++)
         paramIndexes[i] = (int)reader.readUnsignedInt( decodeString(""), decodeString("") );
      return paramIndexes;
   }
   
   //
   // Moves the values to the positions given by the parameter indexes,
   // taking them from the end of the array.
   //
   void reorderArgs( Variant[] values, int[] paramIndexes, long flags )
   {
      // Entries no index points at end up null, and every index must lie within values or the
      // assignment throws ArrayIndexOutOfBoundsException.
      if(paramIndexes == null) return;
      Variant[] temp = new Variant[values.length];
      for(int i = 0; i < values.length; i++)
      {
         temp[i] = values[i];
         values[i] = null;
      }

      // When any bit of 12 is set in flags and exactly one index was sent, that index is forced to
      // 0.
      if(((flags & 12L) != 0) && (paramIndexes.length == 1))
         paramIndexes[0] = 0;
      // Example: values [x, y, z] with indexes [2, 0] becomes values[2] = z, values[0] = y and
      // values[1] = null.
      for(int i = 0; i < paramIndexes.length; i++)
         values[paramIndexes[i]] = temp[(temp.length) - i - 1];
   }
  
  
   // Reads the by-reference arguments and replaces the matching entries in values.
   private Variant[] readRefArgs(PacketReader reader, Variant[] values, int[] paramIndexes)
      throws IOException
   {
      // Reads the by-reference block in order: a size, one wire index per entry into the caller's
      // array, a count, the pointers, then the Variant bodies.
      reader.readUnsignedInt( decodeString(""), decodeString("") ); // size
      Variant[] result = new Variant[paramIndexes.length];
      for(int i = 0, n = paramIndexes.length; i < n; i++)
         paramIndexes[i] = (int)reader.readUnsignedInt( decodeString(""), decodeString("") + i + "" ); // unadjusted paramIndex
      
      reader.readUnsignedInt( decodeString(""), decodeString("") );
      if(paramIndexes.length > 0)
      {
         // Each entry after the first adds one pointer to skip, while the first adds one or two
         // depending on the comparison.
         if(!reader.readPointer( 4, decodeString("") ).equals( decodeString( "" ) ))
            reader.readPointer( 4, decodeString("") );
         for(int i = 1; i < paramIndexes.length; i++)
            reader.readPointer( 4, decodeString("") );
      }
      for(int i = 0; i < paramIndexes.length; i++)
      {
         reader.align(8);
         Variant val;
         // The values array holds the arguments in reverse order.
         int adjustedIndex = (values.length) - paramIndexes[i] - 1;
         // Wire indexes count from the end, so index 0 of 4 values maps to slot 3; any result
         // outside 0 to length-1 is rejected as a ComIOException.
         if(adjustedIndex < 0 || adjustedIndex >= values.length)
            throw new ComIOException( 2147614719L );

         // The same new Variant is stored in both values and result, so the argument passed to the
         // call and the one written back are one object.
         result[i] = val = values[adjustedIndex] = new Variant( decodeString( "" ) + 
            adjustedIndex );
         val.readFrom( reader );
      }
      return result;
   }
   
   /**
    * Writes an Invoke reply: the return Variant, exception info built from ae, the by-reference
    * arguments and the final status, which is ae's code or 0.
    */
   void writeResult(PacketWriter writer, AutomationException ae, 
      Variant returnValue, Variant[] args) throws IOException
   {
      // Return Value
      writer.begin( decodeString("") );
      writer.writePointer( decodeString(""), decodeString("") );
      writer.writeUnsignedInt( 1L, decodeString(""), decodeString("") );
      // A null return value is written as an empty Variant.
      if(returnValue == null)
      {
         Variant.writeEmpty(writer);
         if(Dispatch.flowFlag)
            returnValue.writeTo(writer);
      }
      else
         returnValue.writeTo(writer);
      writer.writeUnsignedInt( 0L, decodeString(""), decodeString("") );

      // Exception info
      writer.writePointer(decodeString(""), decodeString(""));
      long hresult = 0L;
      String descr = null;
      String msg = null;
      String err = null;

      // Without an error, all three strings stay null and the code stays 0.
      if(ae != null)
      {
         hresult = ae.getCode();
         msg = ae.getDescription();
         err = ae.getSource();
         descr = decodeString( "" );
      }

      writer.begin( decodeString("") );
      writer.writeInt(0, decodeString(""), decodeString(""));
      writer.writeInt(0, decodeString(""), decodeString(""));
      writer.writeUnsignedInt(0L, decodeString(""), decodeString(""));
      writer.writeUnsignedInt(0L, decodeString(""), decodeString(""));
      writer.writeUnsignedInt(hresult, decodeString(""), decodeString(""));
      writer.writeBstr(err, decodeString(""));
      writer.writeBstr(msg, decodeString("")); 
      writer.writeBstr(descr, decodeString(""));
      writer.end(); 

      writer.writeUnsignedInt(0L, decodeString(""), decodeString(""));
      
      // By-reference arguments; null and empty object references are skipped.
      if(args != null && args.length > 0) 
      {
         // A first pass writes 0 or a pointer marker for each by-reference slot; after 8-byte
         // alignment, a second pass writes the bodies.
         writer.writeUnsignedInt(args.length, decodeString(""), decodeString("")); 
         for(int i = 0; i < args.length; i++) 
            if((args[i] == null) || 
               (((args[i].getVT() == 9) || 
                (args[i].getVT() == 13)) 
                 && args[i].getVARIANT() == null))
               writer.writeUnsignedInt( 0L, decodeString(""), decodeString("") );
            else
            {
               writer.writePointer( decodeString(""), decodeString("") );
               if(Dispatch.flowFlag)
                  writer.writeUnsignedInt( 0L, decodeString(""), decodeString("") );
            }
         writer.align(8);
         // This test must stay the inverse of the one above, or the bodies written would not match
         // the pointers.
         for(int i = 0; i < args.length; i++)
         {
            if(args[i] != null && 
               !(((args[i].getVT() == 9) || 
                  (args[i].getVT() == 13)) 
                     && args[i].getVARIANT() == null))
            {
               args[i].writeTo(writer);
            }
         }
      }
      else
      {
         writer.writeUnsignedInt(0L, decodeString(""), decodeString("")); 
      }
      // The status appears both in the exception info and as the last word of the reply.
      writer.writeUnsignedInt(hresult, decodeString(""), decodeString("")); // Write final hresult
      writer.end();
   }

   /**
    * Drops a single reference; see release(long).
    */
   void release()
   {
      release(1);
   }
    
   private byte[] createObjRefBytes(long cPublicRefs) throws IOException
   {
      PacketWriter writer = new PacketWriter(true, null);
      writer.writeLong(cPublicRefs, null, null); 
      return writer.toByteArray();
   }
   
   /**
    * Clears target when the proxy is collected.
    */
   protected void finalize()
   {
      target = null;
   }

   /**
    * Replaces each character with itself XOR a key chosen from five fixed values by its position
    * modulo 5; the result has the input's length, and applying it twice returns the input.
    */
   private static String decodeString(String p)
   {
      char t[]=p.toCharArray();
      int l = t.length;
      for(int i=0;i<l;i++)
      {
         int key;
         switch(i % 5)
         {
         case 0: key = 0x30; break;
         case 1: key = 0x49; break;
         case 2: key = 0x4E; break;
         case 3: key = 0x31; break;
         default: key = 0x2D; break;
         }
         t[i]=(char)(t[i] ^ key);
      }
      return new String(t);
   }
}
