/*
 * Keeps the process-wide export state for COM interop: two tables map object ids and interface ids
 * to ComProxy entries, and exportedObjects maps each exported Java object to its proxy.
 * marshalObject turns a Java object into a StdObjRef, creating or reusing a ComProxy under the
 * exportedObjects lock. The remote QueryInterface, AddRef and Release handlers decode a
 * PacketReader request, find the proxy by interface id and answer through a PacketWriter.
 * ageEntries and checkZeroCountTimeouts walk exportedObjects to age or expire proxies. All state
 * is static, so every instance shares it, and the constructor only records the owner.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.Container;
import com.dorrotor.license.LicenseException;
import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executor;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

class ObjectExportRegistry {
	/**
	 * Keys are boxed Long values, so registerOid, unregisterOid and findByOid must all use Long
	 * keys for lookups to match.
	 */
	private static Hashtable entriesByOid = new Hashtable();
	private static Hashtable entriesByIpid = new Hashtable();
	/**
	 * One default-constructed Uuid shared by every caller of getEmptyUuid and appended to the
	 * AddRef trace line.
	 */
	private static Uuid emptyUuid = new Uuid();
	/**
	 * Captured once at class load, so it is the same value for every instance and every call to
	 * getStartTime.
	 */
	private static long startTime = System.currentTimeMillis();
	private int instanceCounter;
	private static volatile int exportCounter;
	private static Executor executor;
	/**
	 * Stays false until checkLicense accepts a class; while false, createEntry applies the
	 * client-limit check.
	 */
	private static boolean licensed;
	/**
	 * Optional veto consulted by createEntry before each new export; null means every object may
	 * be exported.
	 */
	private static ObjectExportChecker exportChecker;
	private static BindingTable owner;
	/**
	 * Guards its own lookups and is also the lock that marshalObject and handleRemoteRelease
	 * synchronise on.
	 */
	static JHashtable exportedObjects;

	static {
		executor = Dispatch.getExecutor();
		licensed = false;
		exportChecker = null;
		ObjectExportRegistry.exportedObjects = new JHashtable();
	}

	/**
	 * Builds a one-line summary holding the current sizes of the OID table and the IPID table.
	 */
	static String describe() {
        return (new StringBuffer()).append(xorDecode("")).append(ObjectExportRegistry.entriesByOid.size()).append(xorDecode(""))
                .append(ObjectExportRegistry.entriesByIpid.size()).toString();
	}

	/**
	 * Only accepts a class whose name starts with a fixed prefix; anything else throws
	 * LicenseException and leaves licensed unchanged. Once set, the flag is never cleared here.
	 */
	protected static synchronized void checkLicense(final Class clazz) {
		if (!clazz.getName().startsWith(xorDecode(""))) {
			throw new LicenseException(xorDecode(""));
		}
		ObjectExportRegistry.licensed = true;
	}

	static void dumpStats(final PrintStream printStream) {
        printStream.println((new StringBuffer()).append(xorDecode("")).append(ObjectExportRegistry.entriesByOid.size())
                .toString());
        printStream.println((new StringBuffer()).append(xorDecode("")).append(ObjectExportRegistry.entriesByIpid.size())
                .toString());
	}

	/**
	 * The checker can be installed once only; a second call throws SecurityException even with the
	 * same checker. Passing null leaves the field null, so a later call may still install one.
	 */
	static synchronized void setExportChecker(
			final ObjectExportChecker exportChecker) throws SecurityException {
		if (ObjectExportRegistry.exportChecker != null) {
			throw new SecurityException(
					ErrorMessages.OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED);
		}
		ObjectExportRegistry.exportChecker = exportChecker;
	}

	static void logTables() {
        Log.log(3, (new StringBuffer()).append(xorDecode("")).append(ObjectExportRegistry.entriesByOid).toString());
        Log.log(3, (new StringBuffer()).append(xorDecode("")).append(ObjectExportRegistry.entriesByIpid)
                .toString());
	}

	/**
	 * Null-safe unwrap: a null reference yields null instead of calling getObject.
	 */
	static Object resolve(final StdObjRef stdObjRef) {
		return (stdObjRef == null) ? null : stdObjRef.getObject();
	}

	static long getStartTime() {
		return ObjectExportRegistry.startTime;
	}

	static void registerIpid(final Uuid key, final ComProxy value) {
		ObjectExportRegistry.entriesByIpid.put(key, value);
	}

	static void registerOid(final long oid, final ComProxy value) {
		ObjectExportRegistry.entriesByOid.put(new Long(oid), value);
	}

	static void unregisterIpid(final Uuid key) {
		ObjectExportRegistry.entriesByIpid.remove(key);
	}

	static void unregisterOid(final long oid) {
		ObjectExportRegistry.entriesByOid.remove(new Long(oid));
	}

	static Uuid getEmptyUuid() {
		return ObjectExportRegistry.emptyUuid;
	}

	static ComProxy findByIpid(final Uuid key) {
		return (ComProxy) ObjectExportRegistry.entriesByIpid.get(key);
	}

	static ComProxy findByOid(final Long key) {
		return (ComProxy) ObjectExportRegistry.entriesByOid.get(key);
	}

	static BindingTable getOwner() {
		return ObjectExportRegistry.owner;
	}

	/**
	 * Writes the static owner, so getOwner returns the owner of the most recently constructed
	 * registry.
	 */
	ObjectExportRegistry(final BindingTable owner) {
		ObjectExportRegistry.owner = owner;
        Log.log(2, (new StringBuffer()).append(xorDecode("")).append(owner).append(xorDecode(""))
                .append(ObjectExportRegistry.startTime).toString());
	}

	/**
	 * Only prepares the work: the reply writer has alignment enabled, and the call is packed into
	 * an IncomingRequestTask and queued. The reply is produced later by that task, not by this
	 * method.
	 */
	void scheduleCall(final ServerConnection serverConnection,
			final PacketReader xdrRequest, final int opnum, final long callId,
			final int contextId, final Uuid ipid, final Uuid activityUuid, final int extraLength,
			final CallerCredentials callerCredentials,
			final PrintStream printStream) {
        final PacketWriter xdrReply = new PacketWriter(true, printStream);
		xdrReply.setAlignmentEnabled(true);
		IncomingRequestTask.scheduleRequest(new IncomingRequestTask(this,
				serverConnection, xdrRequest, xdrReply, opnum, callId, contextId, ipid,
				activityUuid, extraLength, callerCredentials));
	}

	void handleRemoteQI(final PacketReader xdrRequest,
			final PacketWriter xdrReply) throws IOException {
        // The request must be fully read, including every requested interface id, before
        // finishRead and before any reply bytes are written.
        xdrRequest.expectLabel(xorDecode(""));
        final Uuid uuid = xdrRequest.readUuid(xorDecode(""), xorDecode(""));
		xdrRequest.readUnsignedInt(xorDecode(""), xorDecode(""));
		final int count = xdrRequest.readUnsignedShort(xorDecode(""),
                xorDecode(""));
        xdrRequest.readUnsignedInt(xorDecode(""), xorDecode(""));
		final Uuid[] array = new Uuid[count];
		for (int n = 0; n < count; ++n) {
            array[n] = xdrRequest.readUuid(xorDecode(""), (new StringBuffer()).append(xorDecode("")).append(n).append("").toString());
		}
		xdrRequest.finishRead();
        xdrReply.writeLabel(xorDecode(""));
        xdrReply.writeLabel(xorDecode(""));
		// An unknown IPID skips the per-interface loop and takes the short reply at the end of the
		// method.
		final ComProxy proxy = findByIpid(uuid);
		if (proxy != null) {
            Log.log(2, (new StringBuffer()).append(xorDecode(""))
                    .append(proxy).toString());
            xdrReply.writeInt((int) xdrReply.nextCallId(), xorDecode(""), xorDecode(""));
            xdrReply.writeUnsignedInt(count, xorDecode(""), xorDecode(""));
			boolean noneFound = true;
			boolean allFound = true;
			for (int i = 0; i < count; ++i) {
				// Each requested interface yields either an empty reference with E_NOINTERFACE or
				// a success status of zero followed by the serialised reference.
				final StdObjRef objRef = proxy.queryInterface(array[i]);
				if (objRef == null) {
                    final Object[] args = {uuid, proxy, array[i]};
                    Log.log(1, ErrorMessages.translate(
                            ErrorMessages.IREM_UNKNOWN_IID_NOT_SUPPORTED,
                            args));
                    // E_NOINTERFACE entry followed by an empty object reference
                    xdrReply.writeUnsignedInt(StdObjRef.E_NOINTERFACE, xorDecode(""), xorDecode(""));
                    xdrReply.writePadding(8);
                    xdrReply.writeUnsignedInt(0L, xorDecode(""), xorDecode(""));
                    xdrReply.writeUnsignedInt(0L, xorDecode(""), xorDecode(""));
                    xdrReply.writeLongTraced(0L, xorDecode(""), xorDecode(""));
                    xdrReply.writeLongTraced(0L, xorDecode(""), xorDecode(""));
                    xdrReply.writeUuid(InterfaceIds.NULL_UUID, xorDecode(""));
					allFound = false;
				} else {
                    Log.log(3, (new StringBuffer()).append(xorDecode(""))
                            .append(objRef.getInterfaceId()).toString());
                    xdrReply.writeUnsignedInt(0L, xorDecode(""), xorDecode(""));
                    xdrReply.writeInt((int) xdrReply.nextCallId(), xorDecode(""), xorDecode(""));
                    objRef.write(xdrReply);
					noneFound = false;
				}
			}
			// S_FALSE when only some of the requested interfaces were found
			long result = 1L;
			if (allFound) {
				result = 0L;
			} else if (noneFound) {
				result = StdObjRef.E_NOINTERFACE;
			}
            xdrReply.writeUnsignedInt(result, xorDecode(""), xorDecode(""));
            xdrReply.finishWrite();
            xdrReply.finishWrite();
            return;
		}

        // With no proxy for the IPID, the reply carries a zero followed by a fixed status code
        // instead of per-interface results.
        Log.log(1, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID,
                xorDecode(""), uuid));
		xdrReply.writeUnsignedInt(0L, xorDecode(""), xorDecode(""));
        xdrReply.writeUnsignedInt(2147549460L, xorDecode(""), xorDecode(""));
		xdrReply.finishWrite();
		xdrReply.finishWrite();
	}

	/**
	 * Each entry carries an IPID and a reference count. Its result slot is 0 when the proxy exists
	 * and the count was added, or 1 when the IPID is unknown, so one bad entry does not fail the
	 * others.
	 */
	void handleRemoteAddRef(final PacketReader xdrRequest,
			final PacketWriter xdrReply) throws IOException {
        xdrRequest.expectLabel(xorDecode(""));
		final int count = xdrRequest.readUnsignedShort(xorDecode(""),
                xorDecode(""));
        xdrRequest.readUnsignedInt(xorDecode(""), xorDecode(""));
		final long[] array = new long[count];
        Log.log(2, (new StringBuffer()).append(xorDecode("")).append(count).append(xorDecode(""))
                .toString());
		for (int i = 0; i < count; ++i) {
            // Each entry sits in its own labelled section that is closed by the finishRead inside
            // the loop. The outer finishRead after the loop closes the request.
            xdrRequest.expectLabel((new StringBuffer()).append(xorDecode("")).append(i).append(
                    "").toString());
            final Uuid uuid = xdrRequest.readUuid(xorDecode(""), xorDecode(""));
            final long refs = xdrRequest.readUnsignedInt(xorDecode(""), xorDecode(""));
			xdrRequest.readUnsignedInt(xorDecode(""), xorDecode(""));
			final ComProxy proxy = findByIpid(uuid);
			if (proxy != null) {
                Log.log(3, (new StringBuffer()).append(xorDecode("")).append(refs)
                        .append(xorDecode("")).append(ObjectExportRegistry.emptyUuid).append(xorDecode(""))
                        .append(proxy).append("").toString());
				array[i] = 0L;
				// The count is read as unsigned and cast to int, so values above Integer.MAX_VALUE
				// become negative here.
				proxy.addRefs((int) refs);
			} else {
                Log.log(1, ErrorMessages.translate(
                        ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
                        xorDecode(""), uuid));
                array[i] = 1L;
			}
			xdrRequest.finishRead();
		}
		xdrRequest.finishRead();
        xdrReply.writeLabel(xorDecode(""));
        // The reply gives the number of results, then one status per entry in request order, then
        // a trailing zero.
        xdrReply.writeUnsignedInt(array.length, xorDecode(""), xorDecode(""));
		for (int i = 0; i < array.length; ++i) {
            xdrReply.writeUnsignedInt(array[i], xorDecode(""), (new StringBuffer()).append(xorDecode(""))
                    .append(i).append("").toString());
		}
        xdrReply.writeUnsignedInt(0L, xorDecode(""), xorDecode(""));
        xdrReply.finishWrite();
	}

	/**
	 * Mirrors handleRemoteAddRef entry by entry: the slot is 0 for a known IPID whose references
	 * were released and 1 for an unknown IPID.
	 */
	void handleRemoteRelease(final PacketReader xdrRequest,
			final PacketWriter xdrReply) throws IOException {
        xdrRequest.expectLabel(xorDecode(""));
		final int count = xdrRequest.readUnsignedShort(xorDecode(""),
                xorDecode(""));
        xdrRequest.readUnsignedInt(xorDecode(""), xorDecode(""));
		final long[] array = new long[count];
        Log.log(2, (new StringBuffer()).append(xorDecode("")).append(count).append(xorDecode(""))
                .toString());
		for (int i = 0; i < count; ++i) {
            xdrRequest.expectLabel((new StringBuffer()).append(xorDecode("")).append(i).append(
                    "").toString());
            final Uuid uuid = xdrRequest.readUuid(xorDecode(""), xorDecode(""));
            final long refs = xdrRequest.readUnsignedInt(xorDecode(""), xorDecode(""));
			xdrRequest.readUnsignedInt(xorDecode(""), xorDecode(""));
			final ComProxy proxy = findByIpid(uuid);
			if (proxy != null) {
                Log.log(3, (new StringBuffer()).append(xorDecode("")).append(refs)
                        .append(xorDecode("")).append(uuid).append(xorDecode(""))
                        .append(proxy).append("").toString());
				array[i] = 0L;
				// Releasing under the exportedObjects lock serialises it with the lookup-or-create
				// step in marshalObject, so a proxy cannot be dropped while it is being reused.
				synchronized (ObjectExportRegistry.exportedObjects) {
					proxy.release((int) refs);
				}
			} else {
                Log.log(1, ErrorMessages.translate(
                        ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
                        xorDecode(""), uuid));
                array[i] = 1L;
			}
			xdrRequest.finishRead();
		}
		xdrRequest.finishRead();
        xdrReply.writeLabel(xorDecode(""));
		for (int i = 0; i < array.length; ++i) {
            xdrReply.writeUnsignedInt(array[i], xorDecode(""), (new StringBuffer()).append(xorDecode(""))
                    .append(i).append("").toString());
		}
        xdrReply.writeUnsignedInt(0L, xorDecode(""), xorDecode(""));
        xdrReply.finishWrite();
	}

	/**
	 * The object leaves the export table before Cleaner is told it is unreferenced.
	 */
	static void removeExported(final Object obj) {
		ObjectExportRegistry.exportedObjects.remove(obj);
		Cleaner.fireUnreferenced(obj);
	}

	/**
	 * In native mode the lookup goes to NativeObjectProxy and the table is not consulted;
	 * otherwise the result is null for an object that was never exported.
	 */
	static ObjectProxy findProxy(final Object o) {
		if (Dispatch.isNativeMode()) {
			return NativeObjectProxy.proxyFor(o);
		}
		return (ObjectProxy) ObjectExportRegistry.exportedObjects.get(o);
	}

	static void registerExported(final Object key, final ComProxy value) {
		ObjectExportRegistry.exportedObjects.put(key, value);
	}

	/**
	 * Objects that already wrap a StdObjRef are only narrowed with forInterface. In native mode a
	 * thunk is made instead, using IDispatch when uuid is null. Only other objects get a ComProxy
	 * entry.
	 */
	static StdObjRef marshalObject(final Object obj, final Uuid uuid,
			final AuthInfo authInfo) throws IOException {
		StdObjRef objRef = null;
		if (obj instanceof RemoteObjRef) {
			objRef = ((RemoteObjRef) obj).getJintegraDispatch().getObjRef();
		} else if (obj instanceof Dispatch) {
			objRef = ((Dispatch) obj).getObjRef();
		} else if (obj instanceof StdObjRef) {
			objRef = (StdObjRef) obj;
		}
		if (objRef != null) {
			return objRef.forInterface(uuid, authInfo);
		}
		if (Dispatch.isNativeMode()) {
			String string = null;
			if (uuid == null) {
				string = InterfaceIds.IID_IDISPATCH.toString();
			} else {
				string = uuid.toString();
			}
			final long thunkFor = NativeObjectProxy.thunkFor(obj, string);
			// A zero thunk means no native reference could be made, and the caller receives null.
			if (thunkFor == 0L) {
				return null;
			}
			return new NativeObjRef(string, 0, thunkFor);
		}
		ComProxy createEntry = null;
		try {
			synchronized (ObjectExportRegistry.exportedObjects) {
				Log.log(3,
						new StringBuffer().append(xorDecode(""))
								.append(obj).toString());
				// Lookup and creation happen under one lock, so two threads exporting the same
				// object end up with one proxy; a reused proxy gains one reference first.
				createEntry = (ComProxy) ObjectExportRegistry.exportedObjects.get(obj);
				if (createEntry == null) {
					createEntry = createEntry(obj);
				} else {
					createEntry.addRefs(1);
					Log.log(3, xorDecode(""));
				}
			}
			if (uuid == null) {
				return createEntry.createObjRef();
			}
			return createEntry.queryInterface(uuid);
		} finally {
			if (createEntry != null) {
				createEntry.release(1L);
			}
		}
	}

	/**
	 * Called only while marshalObject holds the exportedObjects lock. The new proxy is put into
	 * exportedObjects here, so the caller must not insert it again.
	 */
	private static ComProxy createEntry(final Object o) throws ComIOException {
		if (ObjectExportRegistry.exportChecker != null
				&& !ObjectExportRegistry.exportChecker.exportAllowed(o)) {
            Log.log(3, new StringBuffer().append(xorDecode(""))
                    .append(o).append(xorDecode("")).toString());
			throw new ComIOException(2147549467L);
		}
		boolean checkClientLimit = true;
		// A non-null value under this key turns off the client-limit check entirely.
		if (Container.getValue(xorDecode("")) != null) {
			checkClientLimit = false;
		}
		final Object currentThreadContext = ObjectExportRegistry.executor
				.getCurrentThreadContext();
		// The proxy is tagged with the executor's thread context when there is one, otherwise with
		// the current causality UUID.
		Object causalityUuid = currentThreadContext;
		if (currentThreadContext == null) {
			causalityUuid = CausalityContext.currentUuid();
		}
		if (!ObjectExportRegistry.licensed && checkClientLimit) {
			// Unboxing throws NullPointerException if the container holds no value for this key.
			final int intValue = (Integer) Container.getValue(xorDecode(""));
			// When the limit is exceeded, the error is logged and a report is started, but the
			// export still goes ahead below.
			if (!ConnectionCounter.canIAllowClient(intValue)) {
                Log.logError(new StringBuffer()
                        .append(xorDecode(""))
                        .append(intValue).append(xorDecode("")).toString());
                spawnCallbackThread(intValue);
			}
		}
		final ComProxy comProxy = new ComProxy(o, causalityUuid);
		ObjectExportRegistry.exportedObjects.put(o, comProxy);
		return comProxy;
	}

	/**
	 * Takes a single timestamp, so every entry in one pass is aged against the same moment.
	 */
	static void ageEntries() {
		final long currentTimeMillis = System.currentTimeMillis();
        Log.log(3, xorDecode(""));
		final Enumeration elements = ObjectExportRegistry.exportedObjects
				.elements();
		while (elements.hasMoreElements()) {
			final ComProxy comProxy = (ComProxy) elements.nextElement();
			// entries whose context is a Jvm are not aged
			if (!(comProxy.getThreadContext() instanceof Jvm)) {
				comProxy.timeoutRemaining(currentTimeMillis);
			}
		}
        Log.log(3, xorDecode(""));
	}

	static void checkZeroCountTimeouts() {
		final long currentTimeMillis = System.currentTimeMillis();
        Log.log(3, xorDecode(""));
		final Enumeration elements = ObjectExportRegistry.exportedObjects
				.elements();
		while (elements.hasMoreElements()) {
			final ObjectProxy objectProxy = (ObjectProxy) elements.nextElement();
			synchronized (objectProxy) {
				// Both -1 and 0 mean no zero-count deadline is pending; only a deadline already in
				// the past triggers expiry.
				if (objectProxy.countZeroTime != -1L
						&& objectProxy.countZeroTime != 0L
						&& objectProxy.countZeroTime < currentTimeMillis) {
                    Log.log(3, (new StringBuffer())
                            .append(xorDecode(""))
                            .append(objectProxy).toString());
                    // The deadline is reset to -1 before expire, so later passes skip this proxy
                    // and it expires only once.
                    objectProxy.countZeroTime = -1L;
                    objectProxy.expire();
				}
			}
		}
        Log.log(3, xorDecode(""));
	}

	/**
	 * Does nothing when the configured string is null or empty. Otherwise it hands the string, the
	 * limit and the current active-object count to a ClientInfoReporter.
	 */
	private static void spawnCallbackThread(final int n) {
		final String s = (String) Container.getValue(xorDecode(""));
        if (s == null || s.equals("")) {
            return;
        }
        final ClientInfoReporter clientInfoReporter = new ClientInfoReporter();
        clientInfoReporter.clientInfo = s;
        clientInfoReporter.clientMajor = n;
        clientInfoReporter.clientMinor = ConnectionCounter
                .getCurrenyActiveObjects();
        try {
            final Thread thread = new Thread(clientInfoReporter);
            // A daemon thread does not keep the JVM running. If starting the thread throws, the
            // report runs on the calling thread instead.
            thread.setDaemon(true);
            thread.start();
        } catch (Throwable t) {
            clientInfoReporter.run();
        }
	}

	/**
	 * Each character is XORed with one of five fixed keys chosen by index mod 5; index 7 gives 7 %
	 * 5 = 2 and key 0x7f. Because XOR is its own inverse, applying the method twice gives back the
	 * input.
	 */
	private static String xorDecode(String s) {
		char[] arr = s.toCharArray();
		int i = arr.length;
		char k = ' ';
		for (int j = 0; j < i; j++) {
			k = arr[j];
			switch (j % 5) {
			case 0:
				k ^= 0x4b;
				break;
			case 1:
				k ^= 0x25;
				break;
			case 2:
				k ^= 0x7f;
				break;
			case 3:
				k ^= 0x55;
				break;
			default:
				k ^= 0x18;
				break;
			}
			arr[j] = k;
		}
		return new String(arr);
	}
}
