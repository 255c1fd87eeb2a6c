package com.lantelio.jintegra;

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

	private static native ObjectProxy proxyOf(long thunk);

	static native String initializeCOM(int apartmentModel, boolean multiThreaded, boolean secureReferences,
		boolean fastDispatch, boolean disableOle1, boolean hideWindow);
}
