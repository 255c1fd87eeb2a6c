package com.lantelio.jintegra;

//
// Serves a Java object to in-process COM clients through the native library:
// the library's thunk for the object calls back into this proxy's
// getIdOfName, performIDispatchInvoke and invokeMember.
//
class NativeObjectProxy extends ObjectProxy
{
   private static JHashtable proxies = new JHashtable();

   // The class the licence check admitted, read by the native library.
   static Class permittedClass;

   private NativeObjectProxy(Object target, Object ctx)
   {
      super(target, ctx);
   }

   static ObjectProxy proxyFor(Object o)
   {
      return (ObjectProxy)proxies.get(o);
   }

   // Returns the native thunk for the object's interface iid, 0 if none.
   static long thunkFor(Object o, String iid)
   {
      NativeObjectProxy proxy;
      synchronized(proxies)
      {
         proxy = (NativeObjectProxy)proxies.get(o);
         if(proxy == null)
         {
            proxy = new NativeObjectProxy(o, Jvm.handle());
            proxies.put(o, proxy);
         }
      }
      return createThunk(proxy, iid);
   }

   static void permitClass(Class c)
   {
      permittedClass = c;
   }

   // Called when the native library releases the object's last thunk.
   void release()
   {
      proxies.remove(target);
      Cleaner.fireUnreferenced(target);
   }

   private static native long createThunk(NativeObjectProxy proxy, String iid);
}
