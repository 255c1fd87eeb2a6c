package com.lantelio.jintegra;

// An entry of a JHashtable bucket chain.
class HashEntry
{
   Object key;
   Object value;
   HashEntry next;
}
