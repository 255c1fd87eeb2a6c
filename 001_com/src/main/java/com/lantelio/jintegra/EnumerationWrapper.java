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

   // rgVar[0] receives an array of the next elements, at most celt, pCeltFetched[0]
   // their count; S_FALSE (1) when fewer than celt remained ([MS-OAUT] 3.3.4.1).
   public int Next(int celt, Object[] rgVar, int[] pCeltFetched)
   {
      Vector elements = new Vector();
      while(elements.size() < celt && hasMoreElements())
         elements.addElement(nextElement());
      rgVar[0] = elements.toArray();
      pCeltFetched[0] = elements.size();
      return elements.size() == celt ? 0 : 1;
   }

   // S_FALSE (1) when fewer than celt elements remained to skip ([MS-OAUT] 3.3.4.2).
   public int Skip(int celt)
   {
      int i = 0;
      for(; i < celt && hasMoreElements(); i++)
         nextElement();
      return i == celt ? 0 : 1;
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
