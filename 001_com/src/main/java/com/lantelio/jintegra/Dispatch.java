package com.lantelio.jintegra;

import com.dorrotor.license.LicenseException;
import com.dorrotor.license.LicenseFactory;
import com.lantelio.spi.Executor;
import com.lantelio.spi.License;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * A reference to a COM object, and the base of the generated proxies: creates the object
 * (by CLSID on a host) or wraps an existing reference, and calls its members by name or
 * DISPID through IDispatch, or through its vtable. COM errors arrive as AutomationException.
 * <p>
 * Loading this class starts the runtime: licence check, thread manager, shutdown hook and,
 * in native mode, the native COM library.
 */
public class Dispatch
{
    // Opaque flags: always false
    static final boolean controlFlag = false;
    static final boolean flowFlag = false;
    static final boolean obfuscationFlag = false;
    static final boolean dispatchEnabled = false;
    static final boolean debugSwitch = false;

    /** IDispatch::Invoke flags */
    public static final int DISPATCH_METHOD = 1;
    public static final int DISPATCH_PROPERTYGET = 2;
    public static final int DISPATCH_PROPERTYPUT = 4;
    public static final int DISPATCH_PROPERTYPUTREF = 8;

    static final int DISPID_PROPERTYPUT = -3;
    static final int LOCALE_USER_DEFAULT = 0x400;
    static final long DISP_E_UNKNOWNNAME = 2147614726L;
    static final long DISP_E_EXCEPTION = 2147614729L;
    static final long E_NOINTERFACE = 2147500034L;

    /** The native library's description once it is initialised; written at the head of the log. */
    static String headerInfo = "";

    private static Executor executor;
    private static boolean nativeMode;

    static
    {
        AccessController.doPrivileged(new SpiInitAction());
    }

    StdObjRef objRef;
    Uuid iid = InterfaceIds.IID_IDISPATCH;
    AuthInfo authInfo;
    ConnectionPointContainer connectionPoints;    // once a listener is added; released with the object
    private Hashtable cookies = new Hashtable();  // [event iid, listener] => the cookie of its Advise

    static Executor getExecutor()
    {
        return executor;
    }

    static void setExecutor(Executor executor)
    {
        Dispatch.executor = executor;
    }

    /** First step of the start: the licence, then the mode. A refusal stops the runtime. */
    static void prepare()
    {
        License license = LicenseFactory.getLicense(Dispatch.class);
        if (license == null)
            throw new LicenseException(ErrorMessages.NO_LICENSE);
        license.check(true, new StringBuffer(), new StringBuffer());
        nativeMode = NativeInitInproc.initRequested || JIntegraSettings.isLocalOnly();
    }

    /** Last step of the start, once the thread manager is there. */
    static void completeInit()
    {
        Runtime.getRuntime().addShutdownHook(new ShutdownThread());
        if (nativeMode)
        {
            String description = null;
            try
            {
                description = NativeInitThread.initialize(0, false);
            }
            catch (InterruptedException e)
            {
            }
            if (description == null)
            {
                Log.logError(ErrorMessages.FAILED_TO_INITIALIZE_NATIVE_CODE_INVOCATION);
                nativeMode = false;
            }
            else
            {
                headerInfo = description;
            }
        }
    }

    public static boolean isNativeMode()
    {
        return nativeMode;
    }

    /** Whether the native library is in use; if not and asked to, says so in the log. */
    static boolean isNativeAvailable(boolean report)
    {
        if (!nativeMode && report)
            Log.logError(ErrorMessages.ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE);
        return nativeMode;
    }

    static boolean isAsyncDispatch()
    {
        return JIntegraSettings.isAsyncDispatchEnabled();
    }

    /** Pure-Java references are kept alive by pinging their exporters; in native mode COM does it. */
    static boolean isAutoPingEnabled()
    {
        return !nativeMode;
    }

    private static void checkNativeMode()
    {
        if (!nativeMode)
            throw new RuntimeException(ErrorMessages.METHOD_CANNOT_USE_IN_DCOM_MODE);
    }

    /** The running object registered under a ProgID or CLSID (native mode only). */
    public static Object getActiveObject(String progId) throws AutomationException, IOException
    {
        checkNativeMode();
        return new NativeObjRef(InterfaceIds.IID_IDISPATCH.toString(), 0, activeObject(progId));
    }

    /** The object that a moniker's display name names (native mode only). */
    public static Object bindUsingMoniker(String displayName) throws AutomationException, IOException
    {
        checkNativeMode();
        return new NativeObjRef(InterfaceIds.IID_IDISPATCH.toString(), 0, bindToMoniker(displayName));
    }

    // In the native library: each gives an IDispatch pointer, or throws AutomationException
    private static native long activeObject(String progId) throws AutomationException;

    private static native long bindToMoniker(String displayName) throws AutomationException;

    private static native long createInstance(String clsid, String host, String iid, AuthInfo authInfo)
        throws AutomationException;

    protected Dispatch()
    {
    }

    /** Creates an object by CLSID on a host, calling it with the given credentials (null: none). */
    public Dispatch(String clsid, String host, AuthInfo authInfo) throws IOException, UnknownHostException
    {
        this.authInfo = authInfo;
        if (nativeMode)
            objRef = new NativeObjRef(iid.toString(), 0, createInstance(clsid, host, iid.toString(), authInfo));
        else
            objRef = OxidResolverClient.getInstanceForHost(host).remoteActivate(new Uuid(clsid), iid, authInfo);
    }

    /** Wraps an existing reference: a Dispatch, a RemoteObjRef or an object reference. */
    public Dispatch(Object obj) throws IOException
    {
        this(obj, InterfaceIds.IID_IDISPATCH);
    }

    // A Dispatch or RemoteObjRef is queried for iid; an object reference is taken as it is
    private Dispatch(Object obj, Uuid iid) throws IOException
    {
        this.iid = iid;
        if (obj instanceof RemoteObjRef)
            obj = ((RemoteObjRef) obj).getJintegraDispatch();
        if (obj instanceof Dispatch)
        {
            authInfo = ((Dispatch) obj).authInfo;
            objRef = ((Dispatch) obj).getObjRef().forInterface(iid, authInfo);
            if (objRef == null)
                throw new AutomationException(E_NOINTERFACE);
        }
        else if (obj instanceof StdObjRef)
        {
            objRef = (StdObjRef) obj;
            authInfo = objRef.authInfo;
        }
        else
        {
            throw new IllegalArgumentException(ErrorMessages.translate(ErrorMessages.ARGUMENT_NOT_COM_OBJECT, obj));
        }
    }

    /** Wraps an existing reference, for the interface with the given IID. */
    public Dispatch(Object obj, String iid) throws IOException
    {
        this(obj, new Uuid(iid));
        queryInterface();
    }

    public StdObjRef getObjRef()
    {
        return objRef;
    }

    protected String getJintegraVersion()
    {
        return ErrorMessages.CONFIG_VERSION;
    }

    /** Binds this reference to the interface of its class, if it is not bound to it yet. */
    public void queryInterface() throws IOException
    {
        if (iid.equals(objRef.iid))
            return;
        StdObjRef ref = objRef.queryInterface(iid, authInfo);
        if (ref == null)
            throw new AutomationException(E_NOINTERFACE);
        StdObjRef replaced = objRef;
        objRef = ref;
        replaced.release(authInfo);
    }

    public boolean equals(Object o)
    {
        if (o instanceof RemoteObjRef)
            o = ((RemoteObjRef) o).getJintegraDispatch();
        return o instanceof Dispatch && objRef.equals(((Dispatch) o).objRef);
    }

    public int hashCode()
    {
        return objRef.hashCode();
    }

    //
    // Calls through IDispatch
    //

    /** The DISPID of a member; NoSuchMethodException if the object does not know the name. */
    int getIdOfName(String name) throws NoSuchMethodException, IOException
    {
        GetIDsOfNamesRpc rpc = new GetIDsOfNamesRpc(name, LOCALE_USER_DEFAULT);
        objRef.invoke(rpc, objRef.iid, authInfo);
        if (rpc.hresult == DISP_E_UNKNOWNNAME)
            throw new NoSuchMethodException(ErrorMessages.translate(ErrorMessages.NO_SUCH_METHOD, name));
        if (rpc.hresult != 0)
            throw new AutomationException(rpc.hresult);
        return rpc.dispId;
    }

    private int getIdOfProperty(String name) throws NoSuchFieldException, IOException
    {
        try
        {
            return getIdOfName(name);
        }
        catch (NoSuchMethodException e)
        {
            throw new NoSuchFieldException(ErrorMessages.translate(ErrorMessages.NO_SUCH_PROPERTY, name));
        }
    }

    public Object invokeMethodByName(String name, Object[] args) throws NoSuchMethodException, IOException, AutomationException
    {
        return invoke(getIdOfName(name), DISPATCH_METHOD, args);
    }

    public Object getPropertyByName(String name) throws NoSuchFieldException, IOException, AutomationException
    {
        return invoke(getIdOfProperty(name), DISPATCH_PROPERTYGET, null);
    }

    public Object getPropertyByName(String name, Object arg) throws NoSuchFieldException, IOException, AutomationException
    {
        return invoke(getIdOfProperty(name), DISPATCH_PROPERTYGET, new Object[] { arg });
    }

    public void setPropertyByName(String name, Object value) throws NoSuchFieldException, IOException, AutomationException
    {
        invoke(getIdOfProperty(name), DISPATCH_PROPERTYPUT, new Object[] { value });
    }

    /**
     * Calls a member by DISPID; flags are DISPATCH_METHOD, _PROPERTYGET, _PROPERTYPUT or
     * _PROPERTYPUTREF. An argument that is a 1-element array is passed by reference, and
     * receives the value the member left in it.
     */
    public Object invoke(int dispId, int flags, Object[] args) throws IOException, AutomationException
    {
        if (args == null)
            args = new Object[0];
        int n = args.length;
        int refs = 0;
        for (int i = 0; i < n; i++)
            if (isByRef(args[i]))
                refs++;

        Variant[] rgvarg = new Variant[n];
        int[] refIndexes = new int[refs];
        Variant[] refArgs = new Variant[refs];
        for (int i = 0, k = 0; i < n; i++)
        {
            int j = n - 1 - i;
            if (isByRef(args[i]))
            {
                Object value = Array.get(args[i], 0);
                int vt = value == null ? 12 : Variant.vtOf(value);
                rgvarg[j] = new Variant("", null);
                refIndexes[k] = j;
                refArgs[k++] = new Variant("", vt | 0x4000, value);
            }
            else
            {
                rgvarg[j] = new Variant("", args[i]);
            }
        }
        int[] named = (flags & (DISPATCH_PROPERTYPUT | DISPATCH_PROPERTYPUTREF)) != 0
            ? new int[] { DISPID_PROPERTYPUT } : new int[0];

        InvokeRpc rpc = new InvokeRpc(dispId, LOCALE_USER_DEFAULT, flags, rgvarg, named, refIndexes, refArgs);
        objRef.invoke(rpc, objRef.iid, authInfo);

        if (rpc.hresult != 0)
        {
            long code = rpc.hresult == DISP_E_EXCEPTION ? rpc.scode : rpc.hresult;
            AutomationException error = rpc.getException();
            if (error == null)
                throw rpc.hresult == DISP_E_EXCEPTION ? new AutomationException(code, rpc.source, rpc.description) : new AutomationException(code);
            error.setCode(code);
            throw error;
        }
        for (int i = 0, k = 0; i < n; i++)
            if (isByRef(args[i]))
            {
                Variant v = rpc.refArgs[k++];
                Array.set(args[i], 0, v == null ? null : v.getVARIANT());
            }
        return rpc.result == null ? null : rpc.result.getVARIANT();
    }

    private static boolean isByRef(Object arg)
    {
        return arg != null && arg.getClass().isArray() && Array.getLength(arg) == 1;
    }

    //
    // Events
    //

    /** Advises the object's connection point for the event interface iid: the listener receives its events. */
    public void addListener(String iid, Object listener) throws IOException
    {
        if (connectionPoints == null)
            connectionPoints = new ConnectionPointContainer(objRef, authInfo);
        Uuid eventIid = new Uuid(iid);
        Long cookie = connectionPoints.getConnectionPoint(eventIid, authInfo).subscribe(listener, listener, authInfo);
        cookies.put(Arrays.asList(new Object[] { eventIid, listener }), cookie);
    }

    /** Unadvises a listener added for the event interface iid. */
    public void removeListener(String iid, Object listener) throws IOException
    {
        Uuid eventIid = new Uuid(iid);
        Long cookie = (Long) cookies.remove(Arrays.asList(new Object[] { eventIid, listener }));
        if (cookie != null)
            connectionPoints.getConnectionPoint(eventIid, authInfo).unsubscribe(cookie, listener, authInfo);
    }

    //
    // Calls through the vtable
    //

    /**
     * Calls the member at the opnum of this object's interface. By-reference arguments are
     * 1-element arrays; the last argument receives the return value.
     */
    public void vtblInvoke(String name, int opnum, Object[] args) throws IOException
    {
        Marshaller marshaller = new Marshaller(iid, opnum, args);
        objRef.invoke(new VtblInvokeRpc(name, opnum, marshaller), iid, authInfo);
    }
}
