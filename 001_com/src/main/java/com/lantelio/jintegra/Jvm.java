package com.lantelio.jintegra;

import java.util.Hashtable;

//
// A JVM registered by name with the native in-process bridge. The registered
// Jvm is the object whose thunk the native library gets, and the context of
// the objects exported through it (ObjectExportRegistry does not age those).
//
final class Jvm
{
   private static Hashtable jvms = new Hashtable();
   private static Jvm current;
   private String name;

   private Jvm(String name)
   {
      this.name = name;
   }

   // The named JVM, which handle() then gives, or null
   static Jvm find(String name)
   {
      synchronized(jvms)
      {
         Jvm jvm = (Jvm)jvms.get(name);
         if(jvm != null)
            current = jvm;
         return jvm;
      }
   }

   // Registers the named JVM and wakes the threads waiting for it.
   static void register(String name)
   {
      synchronized(jvms)
      {
         current = new Jvm(name);
         jvms.put(name, current);
      }
      NativeInitInproc.notifyWaiters();
   }

   // The JVM found or registered last
   static Object handle()
   {
      return current;
   }

   public String toString()
   {
      return name;
   }
}
