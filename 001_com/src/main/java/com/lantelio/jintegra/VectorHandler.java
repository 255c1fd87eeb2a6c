/*
 * Adapts a Vector to the Collectionable calls with 1-based indexes. canHandle keeps the Vector it
 * accepts, and every other method acts on that stored Vector, so canHandle must have returned true
 * first. indexOf turns each index argument into an int.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.Vector;

//
// A java.util.Vector as a VB Collection; indexes start at 1.
//
class VectorHandler implements Collectionable
{
   private Vector vector;

   /**
    * Has a side effect: a successful check replaces the Vector the other methods use.
    */
   public boolean canHandle(Object o)
   {
      if(!(o instanceof Vector)) return false;
      vector = (Vector)o;
      return true;
   }

   public Object Item(Object[] index)
   {
      return vector.elementAt(indexOf(index) - 1);
   }

   // The key is not kept: a Vector has none. Before and after are indexes.
   public void Add(Object[] item, Object[] key, Object[] before, Object[] after)
   {
      // The indexes are 1-based. "Before b" inserts at b - 1, ahead of item b; "after a" inserts
      // at a, behind item a. So after 2 inserts at 0-based 2 and the item becomes the third.
      if(before != null && before[0] != null)
         vector.insertElementAt(item[0], indexOf(before) - 1);
      else if(after != null && after[0] != null)
         vector.insertElementAt(item[0], indexOf(after));
      else
         vector.addElement(item[0]);
   }

   public int Count()
   {
      return vector.size();
   }

   public void Remove(Object[] index)
   {
      vector.removeElementAt(indexOf(index) - 1);
   }

   public Enumeration _NewEnum()
   {
      return new EnumerationWrapper(vector.elements());
   }

   static int indexOf(Object[] index)
   {
      // ObjectProxy.convert returns null when the value cannot become an int, and the value is
      // then named in an IllegalArgumentException.
      Object[] i = ObjectProxy.convert(index[0], Integer.TYPE);
      if(i == null)
         throw new IllegalArgumentException(String.valueOf(index[0]));
      return ((Integer)i[0]).intValue();
   }
}
