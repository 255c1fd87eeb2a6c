package com.lantelio.jintegra;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

//
// A java.util.Collection as a VB Collection; indexes start at 1 and follow
// the collection's iteration order.
//
class CollectionHandler implements Collectionable
{
   private Collection collection;

   public boolean canHandle(Object o)
   {
      if(!(o instanceof Collection)) return false;
      collection = (Collection)o;
      return true;
   }

   public Object Item(Object[] index)
   {
      return iteratorAt(VectorHandler.indexOf(index)).next();
   }

   // The key is not kept: a Collection has none. Before and after are indexes into a List.
   public void Add(Object[] item, Object[] key, Object[] before, Object[] after)
   {
      if(collection instanceof List && before != null && before[0] != null)
         ((List)collection).add(VectorHandler.indexOf(before) - 1, item[0]);
      else if(collection instanceof List && after != null && after[0] != null)
         ((List)collection).add(VectorHandler.indexOf(after), item[0]);
      else
         collection.add(item[0]);
   }

   public int Count()
   {
      return collection.size();
   }

   public void Remove(Object[] index)
   {
      Iterator i = iteratorAt(VectorHandler.indexOf(index));
      i.next();
      i.remove();
   }

   public Enumeration _NewEnum()
   {
      final Iterator i = collection.iterator();
      return new EnumerationWrapper(new Enumeration()
      {
         public boolean hasMoreElements()
         {
            return i.hasNext();
         }

         public Object nextElement()
         {
            return i.next();
         }
      });
   }

   // An iterator whose next() returns the element at the 1-based index.
   private Iterator iteratorAt(int index)
   {
      if(index < 1 || index > collection.size())
         throw new IndexOutOfBoundsException(String.valueOf(index));
      Iterator i = collection.iterator();
      for(int n = 1; n < index; n++)
         i.next();
      return i;
   }
}
