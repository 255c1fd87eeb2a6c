package com.dorrotor.license;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Secure vector class :-)
 */

class SecureVector 
{
   private Vector vector = null;

   protected SecureVector()
   {
      vector = new Vector();
   }

   protected SecureVector(int initialCapacity)
   {
      vector = new Vector(initialCapacity);
   }

   protected SecureVector(int initialCapacity, int capacityIncrement)
   {
      vector = new Vector(initialCapacity, capacityIncrement);
   }

   /**
    * Returns the number of components in this vector.
    */
   protected int size(Object caller)
   {
      checkType(caller);
      return vector.size();
   }

   /**
    * Tests if this vector has no components.
    */
   protected boolean isEmpty(Object caller)
   {
      checkType(caller);
      return vector.isEmpty();
   }

   /**
    * Returns an enumeration of the components of this vector.
    */
   protected Enumeration elements(Object caller)
   {
      checkType(caller);
      return vector.elements();
   }

   /**
    * Returns the component at the specified index. 
    */
   protected Object elementAt(Object caller, int pos)
   {
      checkType(caller);
      return vector.elementAt(pos);
   }

   /**
    * Adds the specified component to the end of this vector.
    */
   protected void addElement(Object caller, Object obj)
   {
      checkType(caller);
      vector.addElement(obj);
   }

   /**
    * Adds the specified component to the end of this vector.
    */
   protected void secureAdd(Object caller, Object obj)
   {
      addElement(caller, obj);
   }

   private void checkType(Object o)
   {
      if (!(o instanceof LicenseToolContract))
         throw new RuntimeException(decodeXor("") );
   }

   // Helper constant decoder
	private static String decodeXor(String message) {
		String newMsg = "";
		char[] charArray = message.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			switch (i % 5) {
				case 0:
					newMsg += (char) (charArray[i] ^ 'T');
					break;
				case 1:
					newMsg += (char) (charArray[i] ^ 'r');
					break;
				case 2:
					newMsg += (char) (charArray[i] ^ '1');
					break;
				case 3:
					newMsg += (char) (charArray[i] ^ 'A');
					break;
				case 4:
					newMsg += (char) (charArray[i] ^ 't');
					break;
			}
		}
		return newMsg;
	}
}
