/*
 * Wraps a reference to a remote connection point and sends its requests through the one shared
 * objRef. subscribe sends an Advise request, finds the proxy of the advised sink, marks it with
 * the listener and returns the cookie. unsubscribe finds the sink's proxy, sends an UnAdvise
 * request for the cookie and then clears the listener. Both paths pick their proxy lookup by
 * Dispatch.isNativeMode.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ConnectionPoint
{
    private StdObjRef objRef;


    void release(AuthInfo auth)
    {
        objRef.release(auth);
    }


private static boolean initialized = true;
/**
 * Runs on every construction, but the static flag is cleared only after allowClass returns
 * normally, so a failed attempt is retried by the next constructor and any Exception it throws is
 * ignored.
 */
protected synchronized static void init4() { if (initialized) { try { PDUManagerImpl.allowClass(
  pduManagerImplClass == null ? (pduManagerImplClass = loadClass(xorDecode("")))
  : pduManagerImplClass); initialized = false; } catch (Exception e) {/* ignore */} }} static Class pduManagerImplClass;

    ConnectionPoint(StdObjRef objRef)
    throws IOException
    {
        this.init4();
        this.objRef = objRef;
    }

    /**
     * Advises the remote connection point of the sink and returns the cookie
     */
    Long subscribe(Object sink, Object listener, AuthInfo auth)
    throws IOException
    {
        Advise request = new Advise(sink);
        objRef.invoke(request,
                     InterfaceIds.IID_ICONNECTION_POINT,
                     auth);
        Log.log(3,
            xorDecode("")
            + request.getCookie()
            + xorDecode("")
            + request.errorCode);

        // find the proxy of the advised sink

        ObjectProxy proxy =
            com.lantelio.jintegra.Dispatch.isNativeMode() ?
                        ((NativeObjRef)request.getObjRef()).getProxy() :
                        ObjectExportRegistry.findProxy(request.getObjRef().getObject());
        // A missing proxy is only logged; the cookie from the remote side is still returned, but
        // no listener gets flagged.
        if (proxy == null)
        {
            Log.logError(ErrorMessages
                .
                translate(ErrorMessages.CANNOT_FIND_OBJECT_PROXY,
                    request.getObjRef()
                )
            );
        }

        // .. and flag that the listener is implementing this
        // connection point

        if (proxy != null)
            proxy.setListener(listener);

        return new Long(request.getCookie());
    }


    /**
     * Unadvises the sink registered under the given cookie
     */
    void unsubscribe(Long cookie, Object sink, AuthInfo auth)
    throws IOException
    {
        ObjectProxy proxy =
            com.lantelio.jintegra.Dispatch.isNativeMode() ?
                        NativeObjectProxy.proxyFor(sink) :
                        ObjectExportRegistry.findProxy(sink);
        // Without a known proxy the method returns before any remote call, so no UnAdvise is sent
        // for this cookie.
        if (proxy == null)
        {
            Log.logError(ErrorMessages
                .
                translate(ErrorMessages.ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER,
                    sink
                )
            );
            return;
        }
        UnAdvise request = new UnAdvise(cookie);

        objRef.invoke(request,
                     InterfaceIds.IID_ICONNECTION_POINT,
                     auth);

        // Reached only after invoke returns; if invoke throws IOException the proxy keeps its
        // listener.
        proxy.setListener(null);
    }


    ConnectionPointRef getConnectionPointRef(AuthInfo auth)
    throws IOException
    {
        EnumConnectionPointsResponse response =
        new EnumConnectionPointsResponse();

        // The response object is filled in by invoke and then wrapped in a ConnectionPointRef with
        // the same auth.
        objRef.invoke(response,
                     InterfaceIds.IID_ICONNECTION_POINT,
                     auth);
        return new ConnectionPointRef(response.getObjRef(), auth);
    }

    /**
     * Load the class for the specified classname
     * @param classname The name of the class to load
     * @return The loaded class
     */
    static Class loadClass(String classname)
    {
        try
        {
            return Class.forName(classname);
        }
        catch(ClassNotFoundException e)
        {
            // NoClassDefFoundError is an Error, not an Exception, so the catch in init4 does not
            // stop it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

 static private String xorDecode(String source)
 {
 char ka[] = source.toCharArray();
 int kl = ka.length;
 // Each char is XORed with one of five fixed keys chosen by its index mod 5, so the key pattern
 // repeats every five chars, for example at indexes 0 and 5.
 for(int i = 0; i < kl; i++)
 {
   switch (i%5)
   {
case 0:
   ka[i] ^= 67;
   break;
case 1:
   ka[i] ^= 9;
   break;
case 2:
   ka[i] ^= 126;
   break;
case 3:
   ka[i] ^= 98;
   break;
default:
   ka[i] ^= 121;
   }
 }
 return new String(ka);
}
}
