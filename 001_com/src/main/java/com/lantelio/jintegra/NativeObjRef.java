package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A reference to a COM interface pointer of this process, held by the native library as a
 * thunk (native mode only).
 */
class NativeObjRef extends StdObjRef
{
	long thunk;

	NativeObjRef(String iid, int flags, long thunk)
	{
		this.iid = new Uuid(iid);
		this.flags = flags;
		this.thunk = thunk;
	}

	/** The proxy of the Java object that the thunk serves, or null if it serves none. */
	ObjectProxy getProxy()
	{
		return proxyOf(thunk);
	}

	Object getObject()
	{
		ObjectProxy proxy = getProxy();
		return proxy == null ? null : proxy.target;
	}

	/** Calls through the native library, which takes the request's NDR body and gives the reply's. */
	void invoke(Rpc rpc, Uuid iid, AuthInfo authInfo) throws IOException
	{
		PacketWriter pw = new PacketWriter(true, null);
		pw.setAlignmentEnabled(true);
		rpc.setVersion(5, OxidResolverClient.defaultMinorVersion);
		rpc.writeBody(pw);
		byte[] reply = sendReceive(thunk, iid.toString(), rpc.getOpnum(), pw.toByteArray());
		PacketReader pr = new PacketReader(true, new ByteArrayInputStream(reply), null);
		pr.setAlignmentEnabled(true);
		rpc.readBody(pr);
	}

	StdObjRef queryInterface(Uuid iid, AuthInfo authInfo) throws IOException
	{
		long other = queryThunk(thunk, iid.toString());
		return other == 0 ? null : new NativeObjRef(iid.toString(), 0, other);
	}

	/** Releases the thunk, once. */
	void release(AuthInfo authInfo)
	{
		long released;
		synchronized (this)
		{
			released = thunk;
			thunk = 0;
		}
		if (released != 0)
			releaseThunk(released);
	}

	private static native ObjectProxy proxyOf(long thunk);

	// In the native library, as Dispatch's: the reply to an NDR request, another interface's thunk (0: none), a release
	private static native byte[] sendReceive(long thunk, String iid, int opnum, byte[] request) throws AutomationException;

	private static native long queryThunk(long thunk, String iid) throws AutomationException;

	private static native void releaseThunk(long thunk);

	static native String initializeCOM(int apartmentModel, boolean multiThreaded, boolean secureReferences,
		boolean fastDispatch, boolean disableOle1, boolean hideWindow);
}
