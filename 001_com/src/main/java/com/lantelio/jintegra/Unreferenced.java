package com.lantelio.jintegra;

/**
 * Told when an exported Java object is no longer referenced by any COM client.
 * Register with {@link Cleaner#addUnreferencedListener}.
 */
public interface Unreferenced
{
   void objectUnreferenced(Object obj);
}
