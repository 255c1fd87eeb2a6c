/*
 * Answers a server-side resolver interface. dispatch picks a handler by operation number; each
 * handler reads its request from a PacketReader and writes its reply into a fresh PacketWriter,
 * which dispatch then sends back or replaces with a fault. Ping sets live in the shared static
 * sets table, keyed by a Long id and holding object keys, and pings and set updates touch the
 * proxies that ObjectExportRegistry finds for those keys. OXID lookups reply with the static
 * binding table, which the static block builds from the connection manager's string bindings plus
 * two security bindings before handing it to the export registry.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class OxidResolver
{
   private final static Uuid resolverIid = new Uuid (decryptString (""));
   /**
    * One of the two OXID values that writeOxidResponse accepts without logging a warning; the
    * other is the registry start time.
    */
   final static long localOxid = 7021788454466775370L;
   int counter = 117669;
   
   static boolean registered = false;
   static boolean closed = false;
   static OxidResolver instance = new OxidResolver ();
   static ObjectExportRegistry oxidManager;
   private static BindingTable bindings;
   /**
    * Maps a Long set id to a Vector of member keys; it is read and changed by the ping handlers
    * for every connection.
    */
   private static Hashtable sets;
   static Uuid localUuid;
   /**
    * Only its size is read here, by printStatistics.
    */
   private static Hashtable pendingOxids;
   
   static 
   {
      // Runs before getStringBindings below, so ConnectionManager is set up before its bindings
      // are read.
      ConnectionManager.initSpi (-1);
      bindings = new BindingTable ();
      String [] strings = ConnectionManager.getStringBindings ();
      for (int c = 0; c < strings.length; c++)
         bindings.addStringBinding (BindingTable.TAG_STRING_BINDING, strings [c]);
      bindings.addSecurityBinding (10,
                                   65535,
                                   "");
      bindings.addSecurityBinding (0, 0, "");
      
      // The registry is created only after every string and security binding has been added to the
      // table.
      oxidManager = new ObjectExportRegistry (bindings);
      sets = new Hashtable ();
      localUuid = new Uuid ();
      pendingOxids = new Hashtable ();
   }
   
   static BindingTable getBindings ()
   {
      return bindings;
   }
   
   void dispatch (ServerConnection connection,
                  PacketReader reader,
                  int opnum,
                  long callId,
                  int contextId,
                  Uuid object,
                  Uuid activityUuid,
                  int authLength,
                  PrintStream trace)
   {
      try
      {
         // Each call gets its own writer, so concurrent calls never share a reply buffer.
         PacketWriter writer = new PacketWriter (true, trace);
         writer.setAlignmentEnabled (true);
         
         // Opnums 0 and 4 resolve an OXID, with 4 adding an extra section. Opnum 1 pings a set, 2
         // updates and then pings a set, and 3 replies with a single zero value. Any other number
         // is logged and answered as a fault.
         switch (opnum)
         {
            case 0 :
               writeOxidResponse (reader, writer, false);
               break;
            case 1 :
               handleSimplePing (reader, writer);
               break;
            case 2 :
               updateSet (reader, writer);
               break;
            case 3 :
               Log.log (2,
                        decryptString (""));
               reader.readMarker (decryptString (""));
               reader.endSection ();
               writer.writeMarker (decryptString (""));
               writer.writeUnsignedInt (0L, decryptString (""),
                                        decryptString (""));
               writer.flushSection ();
               break;
            case 4 :
               writeOxidResponse (reader, writer, true);
               break;
            default : 
               Log.log (3,
                        ErrorMessages.translate (ErrorMessages.IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED,
                                                 Integer.toString (opnum)));
               throw new ComIOException (1745L);
         }
         // Reached only when a handler finished without throwing; the reply is tagged with the
         // caller's call id and context id.
         connection.sendFragments (writer, callId, contextId, 0L);
      }
      catch (ComIOException e)
      {
         // A ComIOException, including the one thrown for an unknown opnum, goes back as a fault
         // response in place of the reply.
         connection.sendResponse (e, callId, contextId);
      }
      catch (IOException e)
      {
      }
      
   }

   /**
    * Writes the number of ping sets and pending OXIDs to the trace stream.
    */
   static void printStatistics (PrintStream trace)
   {
      trace.println (decryptString ("") + sets.size ());
      trace.println (decryptString ("") +
                     pendingOxids.size ());
   }
    
   private void handleSimplePing (PacketReader reader, PacketWriter writer) throws IOException
   {
      reader.readMarker (decryptString (""));
      long oid = reader.readAlignedLong (decryptString (""), decryptString (""));
      reader.endSection ();
      Log.log (2,
               decryptString ("") + oid);

      Vector set = (Vector) sets.get (new Long (oid));
      writer.writeMarker (decryptString (""));
      // For an unknown set id the reply status is 1 and nothing is touched. For a known id every
      // member is touched and the status is 0.
      if (set == null)
      {
         Log.log (1,
                  ErrorMessages.translate (ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET,
                                           decryptString (""),
                                           Long.toString (oid)));
         writer.writeUnsignedInt (1L,
                                  decryptString (""),
                                  decryptString (""));
         writer.flushSection ();
      }
      else 
      {
         touchEntries (oid, set);
         writer.writeUnsignedInt (0L,
                                  decryptString (""),
                                  decryptString (""));
         writer.flushSection ();
      }
   }

   /**
    * Looks up each key in the export registry and touches its proxy. Keys with no exported proxy
    * are skipped, and the set itself is not changed.
    */
   private void touchEntries (long oid, Vector set)
   {
      for (Enumeration e = set.elements (); e.hasMoreElements ();)
      {
         Long key = (Long) e.nextElement ();
         ComProxy proxy = ObjectExportRegistry.findByOid (key);
         if (proxy != null)
         {
            Log.log (3,
                     decryptString ("") + key + decryptString ("") + proxy + "");
            proxy.touch ();
         }
      }
   }
   
   private void updateSet (PacketReader reader, PacketWriter writer) throws IOException
   {
      ReferenceChangeSet changes = new ReferenceChangeSet ();
      changes.readReferenceLists (reader);

      long oid = changes.getOid ();
      Log.log (2,
               decryptString ("")
                  + oid);
      Vector set = null;
      // Id 0 asks for a new set. Its id starts at the current time in milliseconds and counts up
      // to the first free value while holding the sets lock. For example, at time 1000 with 1000
      // and 1001 taken, the set gets 1002.
      if (oid == 0)
      {
         set =  new Vector ();
         synchronized (sets)
         {
            // a set made in the same millisecond as another takes the next free id
            for (oid = System.currentTimeMillis (); sets.containsKey (new Long (oid)); oid++);
            sets.put (new Long (oid), set);
         }
         Log.log (2,
                  decryptString ("") + oid);
      }
      else
      {
         set = (Vector) sets.get (new Long (oid));
         // An unknown non-zero id is not refused: a new empty set is stored under the id the
         // client sent.
         if (set == null)
         {
            Log.log (1,
                     ErrorMessages.translate 
                     (ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT,
                      decryptString (""),
                      Long.toString (oid)));
            set =  new Vector ();
            Log.log (2,
                     decryptString ("") + oid);
            sets.put (new Long (oid), set);
         }
      }
      Vector add = changes.getAdd ();
      Vector del = changes.getDel ();
      // Vector keeps duplicates, and removeElement drops only one occurrence, so a key added twice
      // stays until it has been deleted twice.
      for (Enumeration e = add.elements (); e.hasMoreElements ();)
      {
         Object key = e.nextElement ();
         Log.log (3,
                  decryptString ("") + key + decryptString ("") + oid);
         set.addElement (key);
      }
      // Touching happens after the additions and before the deletions, so both the new keys and
      // the keys about to be removed are touched by this call.
      touchEntries (oid, set);

      for (Enumeration e = del.elements (); e.hasMoreElements ();)
      {
         Object key = e.nextElement ();
         Log.log (3,
                  decryptString ("") + key + decryptString ("") + oid);
         set.removeElement (key);
      }

      // The reply carries the set id, which for a new set is the one assigned above.
      changes.setOid (oid);
      changes.writeRelease (writer, 0L);
   }
   
   private void writeOxidResponse (PacketReader reader, 
                                   PacketWriter writer, 
                                   boolean extended) throws IOException
   {
      String section = decryptString ("") + 
         (extended ? "" : "") +
         decryptString ("");
      reader.readMarker (section + decryptString (""));

      long requestOxid = reader.readAlignedLong (decryptString (""), decryptString (""));
      int protCount = reader.readUnsignedShort (decryptString (""), decryptString (""));
      reader.readUnsignedInt (decryptString (""), decryptString (""));
      // The protocol ids are read only to consume them from the request; they do not change the
      // reply.
      for (int c = 0; c < protCount; c++)
         reader.readUnsignedShort (decryptString (""), decryptString ("") + c + "");
      reader.endSection ();
      writer.writeMarker (section + decryptString (""));
      
      int status = 0;
      long startTime = ObjectExportRegistry.getStartTime ();
      // A mismatch is only logged: the reply is still built from the local bindings, and the
      // status stays 0.
      if (requestOxid != startTime && 
          requestOxid != localOxid)
         Log.log (1,
                  ErrorMessages.translate (ErrorMessages.REQUEST_RECEIVED_FOR_UNKNOWN_OXID,
                                           section,
                                           Long.toHexString (requestOxid)));
      Log.log (2,
               section + decryptString ("") + requestOxid);
      
      BindingTable bindingTable = ObjectExportRegistry.getOwner ();
      Log.log (3,
               section + decryptString ("") + bindingTable);
      writer.writeUnsignedInt (writer.nextCallId (), decryptString (""), decryptString (""));
      // The length field written ahead of the table is computeLength minus 2.
      writer.writeUnsignedInt (bindingTable.computeLength () - 2, decryptString (""), decryptString (""));
      bindingTable.writeTo (writer);
      writer.writeUuid (ObjectExportRegistry.getEmptyUuid (), decryptString (""));
      writer.writeUnsignedInt (1L, decryptString (""), decryptString (""));

      // Only the extended form, opnum 4, adds this separate section of two shorts before the
      // status.
      if (extended)
      {
         writer.writeMarker (decryptString (""));
         writer.writeShortAligned (5, decryptString (""), decryptString (""));
         writer.writeShortAligned (2, decryptString (""), decryptString (""));
         writer.flushSection ();
      }
      
      writer.writeUnsignedInt (status, decryptString (""), decryptString (""));
      writer.flushSection ();
   }
    
   /**
    * XORs each char with a key picked by its index mod 5 (23, 35, 55, 88, 71). For example, index
    * 7 gives 7 % 5 = 2, so that char is XORed with 55. Applying it twice returns the input.
    */
   private static String decryptString (String value)
   {
      char[] data = value.toCharArray ();
      for (int c = 0; c < data.length; c++)
      {
         int cc = c % 5;
         switch (cc)
         {
            case (0) : data [c] ^= 23;
            break;
            case (1) : data [c] ^= 35;
            break;
            case (2) : data [c] ^= 55;
            break;
            case (3) : data [c] ^= 88;
            break;
            default: data [c] ^= 71;    
         }
      }
      return new String (data);
   }
}
