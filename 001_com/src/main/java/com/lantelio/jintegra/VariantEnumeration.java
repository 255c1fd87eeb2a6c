/*
 * Adapts an enumerator reached through Dispatch into java.util.Enumeration, fetching one element
 * per vtable call. A setting chooses one of two modes. In native mode the constructor prefetches
 * and each nextElement returns the held element while fetching the following one. Otherwise
 * hasMoreElements looks one element ahead on demand. A fetch that yields null ends the
 * enumeration.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class VariantEnumeration extends Dispatch implements Enumeration {

   private boolean hasNext = true;
   private Object pendingElement = null;

   /**
    * Set in the static block from settings and fixed for all instances.
    */
   static boolean useNativeEnum = false;

   static {
      // Any failure while loading the class is swallowed so that initialisation still reaches the
      // settings read.
      try {
         Class.forName(decodeString(""));
      } catch (Throwable t) {

      }
      useNativeEnum = JIntegraSettings.isNativeEnumEnabled();
   }

   protected String getJintegraVersion() {
            return ErrorMessages.INTERNAL_VERSION;
   }
   
   /**
    * In native mode an element is prefetched here, so an empty enumerator reports no elements from
    * the start.
    */
   public VariantEnumeration(Object dispatchObject) throws IOException {
      super(dispatchObject, decodeString(""));
      if (useNativeEnum) {
         pendingElement = fetchNext();
         hasNext = (pendingElement != null);
      }
      
   }
   
   /* (non-Javadoc)
    * @see java.util.Enumeration#hasMoreElements()
    */
   public boolean hasMoreElements() {
      // Fetches ahead only if nothing is held yet, so repeated calls do not consume elements.
      if (hasNext && !useNativeEnum && pendingElement == null) {
         // without prefetch, look one element ahead
         pendingElement = fetchNext();
         hasNext = (pendingElement != null);
      }
      return hasNext;
   }
   /* (non-Javadoc)
    * @see java.util.Enumeration#nextElement()
    */
   public Object nextElement() throws NoSuchElementException {
      if (!hasNext) {
         //Mopup
         throw new NoSuchElementException();
      
      }
      // In native mode the held element is returned and the new fetch is stored, e.g. for A,B: the
      // constructor holds A, the first call fetches B and returns A, the second fetches null,
      // clears hasNext and still returns B.
      Object o = useNativeEnum || pendingElement == null ? fetchNext() : pendingElement;
      if (useNativeEnum) {
         Object tmp = pendingElement;
         pendingElement = o;
         if (o == null) {
            hasNext = false;
         }
         return tmp;
      } else if (o == null) {
         hasNext = false;
         throw new NoSuchElementException();
      }
      pendingElement = null;
      return o;
   } 
   
   /**
    * Requests one element through vtable slot 3, with the arrays acting as out-parameters; a zero
    * count, or an IOException, yields null, and an array result is unwrapped to its first entry.
    */
   private Object fetchNext() {
   	Object[] elements = new Object[] { null };
   	Object[] fetched = new Object[] { null };
   	int[] result = new int[] { 0 };
   	Object[] args = new Object[] {
   			new Integer(1),
   			elements,
   			result,
   			fetched
   	};
      try{
      	vtblInvoke(decodeString(""), 3, args);
   		if (result[0] == 0) return null;
   		if (elements[0] instanceof Object[])
               return ((Object[]) elements[0])[0];
   		return elements[0];
      } catch (IOException e) {
         //Mopup
      	return null;
      }

	}
	/**
	 * Same five-key XOR scheme as the other classes, with different keys.
	 */
	private static String decodeString(String s) {char[] c = s.toCharArray();
    	for (int i = 0, l = c.length; i < l; i++) {
    		switch (i % 5) {
    			case 0: c[i] = (char) (c[i] ^ 't'); break;
    			case 1: c[i] = (char) (c[i] ^ 12); break;
    			case 2: c[i] = (char) (c[i] ^ 94); break;
    			case 3 : c[i] = (char) (c[i] ^ 23); break;
    			default : c[i] = (char) (c[i] ^ 105); break;
    		}
    	}
    	return new String(c);

   }
   
}
