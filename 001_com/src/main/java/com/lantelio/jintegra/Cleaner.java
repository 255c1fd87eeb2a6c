package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.util.Vector;

/**
 * Releases references to COM objects, and ages the Java objects exported to COM clients.
 */
public class Cleaner
{
   private static Vector listeners = new Vector();
   private static boolean started = false;

   private Cleaner()
   {
   }

   /**
    * Releases the COM object referenced by a proxy, a RemoteObjRef or an object reference.
    */
   public static void release(Object o)
   {
      AuthInfo auth = null;
      if(o instanceof RemoteObjRef)
         o = ((RemoteObjRef)o).getJintegraDispatch();
      if(o instanceof Dispatch)
      {
         Dispatch dispatch = (Dispatch)o;
         auth = dispatch.authInfo;
         if(dispatch.connectionPoints != null)
            dispatch.connectionPoints.release(auth);
         dispatch.connectionPoints = null;
         o = dispatch.getObjRef();
      }
      if(o instanceof StdObjRef)
         ((StdObjRef)o).release(auth);
   }

   /**
    * Releases all references to remote COM objects; run at shutdown.
    */
   public static void releaseAll()
   {
      OxidResolverClient.shutdownAll();
   }

   /**
    * Adds a listener told of each exported object that COM clients no longer reference.
    */
   public static void addUnreferencedListener(Unreferenced listener)
   {
      listeners.addElement(listener);
   }

   static void fireUnreferenced(Object obj)
   {
      for(int i = 0; i < listeners.size(); i++)
         ((Unreferenced)listeners.elementAt(i)).objectUnreferenced(obj);
   }

   // Started with the listener: releases the exported objects that no client
   // pinged for the orphan timeout, and those whose zero count delay has passed.
   static synchronized void start()
   {
      if(started) return;
      started = true;
      Dispatch.getExecutor().executeRepeatedly(new Executable()
      {
         public void execute()
         {
            ObjectExportRegistry.ageEntries();
            ObjectExportRegistry.checkZeroCountTimeouts();
         }
      }, InterfaceIds.PONG_SLEEP_INTERVAL_MILLIS);
   }
}
