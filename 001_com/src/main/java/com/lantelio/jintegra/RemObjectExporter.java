/*
 * Tracks, for one remote object exporter, how many references the process holds, and sends the
 * DCOM RemUnknown calls that add, query and release them. Local counts live in two tables, one
 * keyed by object id and one by reference key, both updated under this object's lock. Releases can
 * instead gather in batchedRefs until flushBatched sends them in one BatchRpc. Each remote call
 * first runs ensureConnected, which resolves a missing endpoint through the connection, and then
 * builds a channel for that endpoint. After releaseAll sends its RPC, queryInterface and
 * invokeWith throw.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An RemObjectExporter object encapsulates an exported object hosted by a
 * particular DCOM object exporter.
 */
final class RemObjectExporter
{
	private long exporterId;
	private Uuid objectId;
	private BindingTable endpoint;
	private OxidResolverClient connection;
	AuthInfo authInfo;

    /**
     * Set by releaseAll even when its RPC failed; read by checkNotReleased.
     */
    private boolean released = false;
	private Hashtable refsByObjectId = new Hashtable();	// object id => RefCount
	private Hashtable refsByKey = new Hashtable();  	// remote ref id => RefCount
	/**
	 * Object id mapped to the RefCount of releases waiting for flushBatched.
	 */
	private Hashtable batchedRefs = new Hashtable();
    
    /**
     * Read once at class initialization. When set, releaseReference drops the ping set once both
     * count tables are empty.
     */
    static private boolean batchRelease = JIntegraSettings.isBatchReleaseEnabled();

	// async dispatching
	static boolean useAsyncExecutor = Dispatch.isAsyncDispatch();

    /** Generates the string version of this object. */
    public String toString()
    {
		return ErrorMessages.translate(ErrorMessages.REM_OBJECT_EXPORTER_TO_STRING,
			                            Long.toHexString(exporterId), endpoint);
    }

    long getExporterId()
    {
    	return exporterId;
    }

    /** Returns the DCE comm. protocol major version number. */
    int getMajorVersion()
    {
    	return connection.getMajorVersion();
    }

    /** Returns the DCE comm. protocol minor version number. */
    int getMinorVersion()
    {
    	return connection.getMinorVersion();
    }


    /** 
     * Adds local reference counts for an object id and for a reference key.
     */
    void addReference(Uuid oid, long refId, int refCount)
    {
    	boolean reference = Dispatch.controlFlag;

		Log.log(2, decodeKey("") + refCount + decodeKey("") + oid + decodeKey("") + refId);

        // Find (or create) the reference counts.
		//
		boolean wasNewObjRef = false;
		boolean wasNewKeyRef = false;
		String message= "";
        Long key   = new Long(refId);
	    // Both RefCount objects are built outside the lock; each is stored only if its table has
	    // no entry yet.
	    RefCount objRef = new RefCount(refCount);
	    RefCount keyRef = new RefCount(refCount);
		int objRefCount, keyRefCount;

		synchronized (this) {
			// The first sight of an id stores a fresh count, and later calls add to it, so adding
			// 2 then 3 for one oid leaves 5.
			RefCount existingObjRef = (RefCount)refsByObjectId.get(oid);
			Log.log(3, decodeKey("") + existingObjRef);

			if (existingObjRef == null) {
				wasNewObjRef = true;
			}
			
			if (wasNewObjRef) {
				refsByObjectId.put(oid, objRef);

				if (reference) {
					existingObjRef.addRefs(refCount);
				}
			}
			else {
				existingObjRef.addRefs(refCount);
			}
			
			// Count reported in the trace message below
			objRefCount = (wasNewObjRef) ? refCount : existingObjRef.count;
			
			// Same merge for the reference key, boxed as Long so equal keys hash alike.
			RefCount existingKeyRef = (RefCount) refsByKey.get(key);
			
			Log.log(3, decodeKey("") + existingKeyRef);

			if (existingKeyRef == null)
				wasNewKeyRef = true;
				
			if (wasNewKeyRef) {
				refsByKey.put(key, keyRef);
				if (reference) {
					existingKeyRef.addRefs(refCount);
				}
			}
			else {
				existingKeyRef.addRefs(refCount);
			}			

			keyRefCount = (wasNewKeyRef) ? refCount : existingKeyRef.count;
        }

		// Logging runs after the lock is released, using the counts captured inside it.
		message = decodeKey("") + oid + decodeKey("") + objRefCount;
		Log.log(3, message + decodeKey("") + key + decodeKey("") + keyRefCount);
    }  

    /** Decrement a DCOM object reference. */
    void releaseReference(Uuid oid, long key, int refCount)
    {
    	boolean release = Dispatch.controlFlag;

		Log.log(3, decodeKey("") + refCount + decodeKey("") + oid + decodeKey("") + key);        

		String result = "";           
        Long refId = new Long(key);

		RefCount remoteRef;
		int remoteRefCount;

		RefCount keyRef;
		int keyRefCount;
		
		synchronized (this) {
	        // Look up the count of local references to this object.
    
	        remoteRefCount = 0;

			// An entry is removed only when it reaches exactly zero: 5 minus 5 removes it, while 2
			// minus 3 leaves -1 in the table, which is logged below.
			remoteRef = (RefCount)refsByObjectId.get(oid);

			if (remoteRef != null) {
				remoteRef.releaseRefs(refCount);
				remoteRefCount = remoteRef.count;	
				
				if (remoteRefCount == 0) {
					refsByObjectId.remove(oid);
				}			
			}

			keyRefCount = 0;
			keyRef = (RefCount)refsByKey.get(refId);

			if (keyRef != null) {
				keyRef.releaseRefs(refCount);
				keyRefCount = keyRef.count;	
				if (keyRefCount == 0) {
					refsByKey.remove(refId);
				}			
			}
			
        		/* If we have processed all References remove this PingSet from the Ping Set Repository */     
			if(batchRelease) {
				// The exporter's ping set is dropped only when no object counts and no key counts
				// remain.
				if(refsByObjectId.size() == 0 && refsByKey.size() == 0) {
					connection.removePingSet(exporterId);
				}
			}
		}

		// sanity check to see whether we have already removed this oid entirely
		if (remoteRef == null) {
			Log.logError(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT,
				decodeKey(""), oid));
		}
		if (remoteRef != null || release) {
			result += decodeKey("") + oid + decodeKey("") + remoteRefCount;			
		}

		// this should never really happen
		if (remoteRefCount < 0) {
			Log.logError(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES,
				decodeKey(""), oid));
		}
		if (keyRef == null) {
			Log.logError(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT, 
			decodeKey(""), Long.toString(key)));
		}
		if (keyRef != null || release) {
			result += decodeKey("") + refId + decodeKey("") + keyRefCount;			
		}

		if (keyRefCount < 0) {
			Log.logError(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES,
				decodeKey(""), Long.toString(key)));
		}
		Log.log(3, result);
    }

    /**
     * Release all local references held to all exported
     * objects.
     */
    synchronized void releaseAll()
    {
		// Stop queued release tasks, then flush the batched releases
		ReleaseTask.setShutdown(true);
		// Releases already batched go out first; the remaining counts follow in one BatchRpc.
		flushBatched();

    	// With nothing held, no RPC is sent and released stays false.
    	if (refsByObjectId.size() == 0) {
    		return;
    	}

		Log.log(3, decodeKey("") + refsByObjectId.size() + decodeKey(""));
        Rpc rpc = new BatchRpc(refsByObjectId);
        rpc.setVersion(getMajorVersion(), getMinorVersion());
        try {
        	ensureConnected();
			ChannelFactory cf = ChannelFactory.create(endpoint, InterfaceIds.IID_IREM_UNKNOWN, null);
		    rpc.invoke(cf, objectId, exporterId, InterfaceIds.IID_IREM_UNKNOWN);
		}
		catch (IOException e) {
			Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_RELEASING_ALL_OBJ_REFS, e));
		}
		// Set even when the RPC failed, so later calls are refused either way.
		released = true;
    }
    
    void addMissingKeys(Vector values)
    {
    	boolean release = Dispatch.controlFlag;
    	// Walks a clone of the key table, so concurrent add or release calls cannot change it
    	// mid-walk. With the control flag clear, each key not already in values is appended.
    	Enumeration myEnum= ((Hashtable) refsByKey.clone()).keys();
    	boolean checkNext = !release;
    	while (true) {
    		if (checkNext && !myEnum.hasMoreElements()) {
    			return;
    		}
    		Object value = myEnum.nextElement();
    		while (!values.contains(value)) {
    			if (!release) {
    				values.addElement(value);
    				break;
    			}
    		}
    		checkNext = true;
    	} 	
    }


    /** Creates an exporter bound to a known object id and endpoint. */
    RemObjectExporter(long id, Uuid oid, BindingTable endpoint)
    {
		Log.log(2, decodeKey("") + id + decodeKey("") + oid + decodeKey("") + endpoint);

        this.exporterId = id;
        this.objectId = oid;
        this.endpoint = endpoint;
    }

    /**
     * Starts without an endpoint; ensureConnected resolves it through conn on the first remote
     * call.
     */
    RemObjectExporter(long exportId, OxidResolverClient conn)
    {
		Log.log(2, decodeKey("") + exportId + decodeKey("") + conn);
        this.exporterId = exportId;
        this.connection = conn;
    }



    void updateEndpoint(Uuid aObjectId, BindingTable address)
    {
		Log.log(2, decodeKey("") + exporterId + decodeKey("") + aObjectId + decodeKey("") + address.getAddress());        
        this.objectId = aObjectId;
        this.endpoint = address;
    }
    
    private void ensureConnected() throws IOException
    {
    	if (endpoint == null) {    		
			Log.log(3, decodeKey("") + this);
    		
    		/* Endpoint not set then send ping to set endpoint */
        // Guard against pinging twice.
        synchronized(this) {
          // Checked again under the lock, so two threads that both saw null resolve only once;
          // once an endpoint is set the method does nothing.
          if (endpoint == null) {
            connection.resolveOxid(this, authInfo);
          }
        }
    	}
    }

    /**
	 * Sends a RemAddRef request for the object and records the added
	 * references locally.
	 */
    void sendAddRef(Uuid objectId, long key, int count, AuthInfo authInfo_)throws IOException
	{
        Log.log(3, decodeKey("") + objectId);        

        Rpc rpc = new RemAddRefRequest(objectId, count);
        rpc.setVersion(getMajorVersion(), getMinorVersion());
        ensureConnected();
        ChannelFactory cf = ChannelFactory.create(endpoint, InterfaceIds.IID_IREM_UNKNOWN, authInfo_);
	    // The RPC targets this exporter's objectId, while the objectId parameter goes into the
	    // request. Local counts are added only after invoke returns, so a thrown IOException
	    // leaves them unchanged.
	    rpc.invoke(cf, this.objectId, exporterId, InterfaceIds.IID_IREM_UNKNOWN);
	    addReference(objectId, key, count);
	}


    void addBatchedRef(Uuid objectId, long refId, int count)
    {
	RefCount refCount = new RefCount(count);

	synchronized(this) {
	    RefCount existing = (RefCount)batchedRefs.get(objectId);
	    if (existing == null) {
		    // The first release for an id stores its count, and later ones add to it, so releasing
		    // 1 then 2 batches 3.
		    batchedRefs.put(objectId, refCount);
		    if (Dispatch.controlFlag) {
			    existing.addRefs(count);
		    }
	    }
	    else {
		    existing.addRefs(count);
	    }
	}
    }

    /**
     *  Flushes outstanding batched releases.
     */
    void flushBatched()
    {
    	Log.log(3, decodeKey(""));

    	Hashtable batch;
    	// An empty table is swapped in under the lock, so releases batched while the RPC runs wait
    	// for the next flush.
    	synchronized (this) {
    		batch = batchedRefs;
    		batchedRefs = new Hashtable();
    	}

		if (batch.size() == 0) {
			Log.log(3, decodeKey(""));
            return;
		}

		Log.log(2, "" + this + decodeKey("") + batch.size() + decodeKey(""));
		Rpc rpc = new BatchRpc(batch);
		rpc.setVersion(getMajorVersion(), getMinorVersion());
		try {
			Log.log(3, this + decodeKey(""));
			ensureConnected();
			Log.log(3, this + decodeKey(""));
			ChannelFactory cf = ChannelFactory.create(endpoint, InterfaceIds.IID_IREM_UNKNOWN, null);
			Log.log(3, this + decodeKey(""));
			rpc.invoke(cf, objectId, exporterId, InterfaceIds.IID_IREM_UNKNOWN);
			Log.log(3, decodeKey(""));
		}
		catch (IOException e) {
			// A failed batch is logged and not queued again.
			Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_RELEASING_BATCHED_OBJ_REFS, batch, e));
		}
	}

    /** Releases a persistent remote reference. */
    void releaseRemote(Uuid objectId, long refId, int count, boolean jniThread, AuthInfo authInfo_)
	throws IOException
	{
		// Queue the release asynchronously unless called from a JNI thread
		if (useAsyncExecutor && jniThread == false) {
			// The task does the local decrement and batching later; no RPC is sent from here.
			Dispatch.getExecutor().executeOnce(new ReleaseTask(this, objectId, refId, count), null, null);
		}
		else {
			// Local counts drop before the RPC, so a failure below still leaves them decremented,
			// and the IOException goes to the caller.
			releaseReference(objectId, refId, count);
			Rpc rpc = new BatchRpc(objectId, count);
			rpc.setVersion(getMajorVersion(), getMinorVersion());
			try {
				ensureConnected();
				ChannelFactory cf = ChannelFactory.create(endpoint, InterfaceIds.IID_IREM_UNKNOWN, authInfo_);
			    rpc.invoke(cf, this.objectId, exporterId, InterfaceIds.IID_IREM_UNKNOWN);
			}
			catch (IOException e) {
				throw e;
			}
	    }
	}

    /** Obtain a reference to another interface for this object. */
    StdObjRef queryInterface(Uuid newInterfaceId, Uuid existingInterfaceId, AuthInfo authInfo_)
        throws IOException
    {
    	checkNotReleased();

		Log.log(3, decodeKey("") + existingInterfaceId + decodeKey("") + newInterfaceId);        

		// Checked after checkNotReleased and before any RPC is built.
		if (existingInterfaceId == null) {
		    throw new NullPointerException();
		}
		QueryInterfaceRpc rpc =
			new QueryInterfaceRpc(newInterfaceId, existingInterfaceId);
		rpc.setVersion(getMajorVersion(), getMinorVersion());
		ensureConnected();
	    ChannelFactory cf= ChannelFactory.create(endpoint, InterfaceIds.IID_IREM_UNKNOWN, authInfo_);
	    rpc.invoke(cf, objectId, exporterId, InterfaceIds.IID_IREM_UNKNOWN);

        // Check the result.
	    if (rpc.getResult() == null) {
			Log.logError(
			 ErrorMessages.translate(ErrorMessages.RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID,
					 existingInterfaceId, newInterfaceId));
	    	// A missing result is logged and returned as null rather than thrown.
	    	return null;
	    	
        }
		else {
		// Save the binding info. in the RemObjectExporter object.
			StdObjRef result = rpc.getResult();
		
			// Binds the new reference to this exporter and to the connection's address.
			result.bind(connection.getAddress(), this, existingInterfaceId);
		
			return result;
        }
    }

    /** Invoke a method using a specified interface id. */
    void invokeWith(Uuid objectId, Rpc rpc, Uuid interfaceId, AuthInfo authInfo_) throws IOException
    {
    	checkNotReleased();

    	ensureConnected();
        // Unlike the other calls, the channel uses the caller's interfaceId rather than
        // IRemUnknown.
        ChannelFactory cf = ChannelFactory.create(endpoint, interfaceId, authInfo_);
        rpc.setVersion(getMajorVersion(), getMinorVersion());
	    rpc.invoke(cf, objectId, exporterId, interfaceId);
	}


	private void checkNotReleased()
	{
		if (released) {
			String error = ErrorMessages.translate(ErrorMessages.CANNOT_USE_COM_OBJS, decodeKey(""));
			Log.logError(error);
			throw new RuntimeException(error);
		}
	}
	/**
	 * The same XOR scheme as the settings class, with its own five-entry table.
	 */
	private static String decodeKey(String v) {
		char[] cArray = v.toCharArray();
		final int l = cArray.length;
		for (int i=0; i<l; ++i) {
			cArray[i] ^= (new char[]{28,122,74,10,64})[i%5];
		}
		return new String(cArray);
	}
}
