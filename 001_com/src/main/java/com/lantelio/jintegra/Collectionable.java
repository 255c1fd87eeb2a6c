package com.lantelio.jintegra;

import java.util.Enumeration;

//
// Serves a Java collection as a VB Collection (Item, Add, Count, Remove,
// _NewEnum). A handler keeps the object it accepted in canHandle.
// By-reference VARIANT arguments arrive as one element arrays.
//
interface Collectionable
{
   boolean canHandle(Object o);

   Object Item(Object[] index);

   void Add(Object[] item, Object[] key, Object[] before, Object[] after);

   int Count();

   void Remove(Object[] index);

   Enumeration _NewEnum();
}
