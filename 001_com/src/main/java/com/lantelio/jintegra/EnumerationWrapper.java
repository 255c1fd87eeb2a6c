package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Serves a java.util.Enumeration as IEnumVARIANT (Next, Skip, Reset, Clone at
 * opnums 3 to 6). The elements read are kept, so that Reset and Clone can go
 * over them again; clones share them and keep their own position.
 */
public class EnumerationWrapper implements Enumeration
{
   private Enumeration source;
   private Vector seen;
   private int position;

   public EnumerationWrapper(Enumeration source)
   {
      this(source, new Vector(), 0);
   }

   private EnumerationWrapper(Enumeration source, Vector seen, int position)
   {
      this.source = source;
      this.seen = seen;
      this.position = position;
   }

   public boolean hasMoreElements()
   {
      synchronized(seen)
      {
         return position < seen.size() || source.hasMoreElements();
      }
   }

   public Object nextElement()
   {
      synchronized(seen)
      {
         if(position == seen.size())
         {
            if(!source.hasMoreElements())
               throw new NoSuchElementException();
            seen.addElement(source.nextElement());
         }
         return seen.elementAt(position++);
      }
   }

   // rgVar[0] receives an array of celt with the next elements (fewer at the end,
   // then nulls), pCeltFetched[0] their count.
   public void Next(int celt, Object[] rgVar, int[] pCeltFetched)
   {
      Object[] elements = new Object[celt];
      int n = 0;
      while(n < celt && hasMoreElements())
         elements[n++] = nextElement();
      rgVar[0] = elements;
      pCeltFetched[0] = n;
   }

   public void Skip(int celt)
   {
      for(int i = 0; i < celt && hasMoreElements(); i++)
         nextElement();
   }

   public void Reset()
   {
      position = 0;
   }

   public void Clone(Object[] ppEnum)
   {
      ppEnum[0] = new EnumerationWrapper(source, seen, position);
   }
}
