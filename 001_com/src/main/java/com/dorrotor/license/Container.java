package com.dorrotor.license;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The global store of the values a loaded licence sets (licence list, provider, markers, limits).
 */
public class Container
{
   private static final Map values = Collections.synchronizedMap(new HashMap());

   private Container()
   {
   }

   public static Object getValue(String key)
   {
      return values.get(key);
   }

   static void put(String key, Object value)
   {
      values.put(key, value);
   }

   static void setValue(String key, Object value)
   {
      put(key, value);
   }
}
