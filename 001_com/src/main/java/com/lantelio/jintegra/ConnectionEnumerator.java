package com.lantelio.jintegra;

import java.io.IOException;

//
// The exported IEnumConnections of a connection point: hands out the
// advised sinks of its DispatchRegistry, page by page for each caller.
//
class ConnectionEnumerator
{
   private DispatchRegistry registry;

   ConnectionEnumerator(DispatchRegistry registry)
   {
      this.registry = registry;
   }

   int fillRefs(Object caller, long[] cookies, StdObjRef[] sinkRefs) throws IOException
   {
      return registry.fillRefs(caller, cookies, sinkRefs);
   }

   int size()
   {
      return registry.dispatchesById.size();
   }

   void releaseEnumerator(Uuid ipid)
   {
      registry.removeEnumerator(ipid);
   }
}
