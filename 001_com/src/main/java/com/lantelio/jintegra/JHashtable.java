/*
 * A chained hash table that matches keys by == and hashes them with System.identityHashCode. It
 * starts at 101 buckets and grows once count reaches three quarters of them. get, put and remove
 * lock the table, and elements hands a snapshot of it to a BucketEnumerator.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

//
// A hash table keyed by object identity, so that exported objects which are
// equal() stay apart. Callers synchronize on the table where they need to.
//
class JHashtable
{
   /**
    * Each rehash turns n buckets into 2n+1, so 101 becomes 203, then 407.
    */
   private HashEntry[] buckets = new HashEntry[101];
   private int count;

   synchronized Object get(Object key)
   {
      for(HashEntry e = buckets[indexOf(key, buckets.length)]; e != null; e = e.next)
         if(e.key == key)
            return e.value;
      return null;
   }

   synchronized Object put(Object key, Object value)
   {
      int index = indexOf(key, buckets.length);
      for(HashEntry e = buckets[index]; e != null; e = e.next)
         if(e.key == key)
         {
            Object old = e.value;
            e.value = value;
            return old;
         }
      // Grows before adding a new key once count reaches three quarters of the buckets. With 101
      // buckets, 101*3/4 is 75, so adding the 76th key triggers it.
      if(count >= buckets.length * 3 / 4)
      {
         rehash();
         // The index is recomputed because it is the identity hash modulo the bucket count, which
         // has just changed.
         index = indexOf(key, buckets.length);
      }
      HashEntry e = new HashEntry();
      e.key = key;
      e.value = value;
      e.next = buckets[index];
      buckets[index] = e;
      count++;
      return null;
   }

   synchronized Object remove(Object key)
   {
      int index = indexOf(key, buckets.length);
      for(HashEntry e = buckets[index], prev = null; e != null; prev = e, e = e.next)
         if(e.key == key)
         {
            // Removing the head of a chain rewrites the bucket; otherwise the predecessor is
            // linked past the entry.
            if(prev == null)
               buckets[index] = e.next;
            else
               prev.next = e.next;
            count--;
            return e.value;
         }
      return null;
   }

   // The values; walks a copy of the chains, so removing while enumerating is safe.
   synchronized Enumeration elements()
   {
      HashEntry[] copy = new HashEntry[buckets.length];
      for(int i = 0; i < buckets.length; i++)
         for(HashEntry e = buckets[i]; e != null; e = e.next)
         {
            // The copies are new entries, so later puts, removes or rehashes leave the snapshot's
            // chains unchanged. The keys and values themselves are shared.
            HashEntry c = new HashEntry();
            c.key = e.key;
            c.value = e.value;
            c.next = copy[i];
            copy[i] = c;
         }
      return new BucketEnumerator(copy, false);
   }

   private void rehash()
   {
      HashEntry[] old = buckets;
      buckets = new HashEntry[old.length * 2 + 1];
      // Relinks the existing entries instead of copying them. Only put calls this, and it already
      // holds the lock.
      for(int i = 0; i < old.length; i++)
         for(HashEntry e = old[i]; e != null; )
         {
            HashEntry next = e.next;
            int index = indexOf(e.key, buckets.length);
            e.next = buckets[index];
            buckets[index] = e;
            e = next;
         }
   }

   private static int indexOf(Object key, int length)
   {
      // Masking the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643 before
      // the modulo.
      return (System.identityHashCode(key) & 0x7FFFFFFF) % length;
   }
}
