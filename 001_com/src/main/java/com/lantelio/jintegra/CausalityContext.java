package com.lantelio.jintegra;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Associates received causality ids with the UUIDs bound to the
 * threads that handle the corresponding requests
 */
final class CausalityContext
{
    /**
     * A map of thread UUIDs indexed by the thread
     */
    private static Hashtable threadUuids = new Hashtable();
    /**
     * A map of causalityIds lists indexed by thread UUIDs
     */
    private static Hashtable causalityIds = new Hashtable();

    /**
     * Write the counts of various objects to the given stream.  These can be
     * used to detect leaks.
     */
    static void dumpCounts(PrintStream dst)
    {
        dst.println
            (xorDecode("")
             +threadUuids.size());
        dst.println
            (xorDecode("")
             +causalityIds.size());
    }

    /**
     * Adds a causalityId to the UUID bound to the current thread.<br/>
     * If the current thread has no UUID, or the causalityId is 0, a new
     * UUID is created and returned
     */
    static synchronized Uuid acquire(long causalityId, String operationName)
    {
        if (causalityId == 0L)
        { // if we want to send this causality id none has been received
            return new Uuid(); // so initiate a new causality
        }
        Thread key = Thread.currentThread();
        Uuid uuid = (Uuid)threadUuids.get(key);
        if (uuid == null)
        {
            uuid = new Uuid();
            Vector ids = new Vector();
            ids.addElement(new Long(causalityId));
            causalityIds.put(uuid, ids);
            Log.log(3, xorDecode("")+uuid
                    + xorDecode("") + key + xorDecode("") + causalityId
                    + xorDecode("")+ operationName);
        }
        else
        {
            Vector ids = (Vector)causalityIds.get(uuid);
            if (ids == null)
            {
                ids = new Vector();
                causalityIds.put(uuid, ids);
            }
            ids.addElement(new Long(causalityId));
            Log.log(3, xorDecode("") + uuid + xorDecode("") + key
                    + xorDecode("") + causalityId + xorDecode("") + ids.size()
                    + xorDecode("") + operationName);
        }
        return uuid;
    }

    /**
     * Clears the causality id from the thread associated with UUID
     * @param causalityId the id to be associated with release
     * @param operationName used for logging
     */
    static synchronized void releaseCausalityId (long causalityId,
                                                 String operationName,
                                                 Uuid uuid)
    {
        if ( causalityId == 0L )
            return;
        Vector ids = (Vector)causalityIds.get(uuid);
        if (ids == null)
        {
            Log.logError
                (ErrorMessages
                 .
                 translate(ErrorMessages.CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO,
                            Long.toString(causalityId),
                            operationName
                           )
                 );
        } else {
            ids.removeElement(new Long(causalityId));
            if (ids.size() == 0)
                causalityIds.remove(uuid);
        }
        Log.log(3, xorDecode("") + uuid + xorDecode("")
                + Thread.currentThread() + xorDecode("") + causalityId
                + xorDecode("") + (ids == null ? 0 : ids.size())
                + xorDecode("") + operationName);
    }

    /**
     * Forgets the causality ids kept under a causality UUID, when the object exported under it goes away
     */
    static synchronized void releaseCausalityId(Object key)
    {
        causalityIds.remove(key);
    }

    /**
     * @return the UUID bound to the currentThread
     */
    static Uuid currentUuid()
    {
        return (Uuid)threadUuids.get(Thread.currentThread());
    }

    /**
     * @return true if Causality id has been associated with causality
     * context for the current thread_
     */
    static synchronized boolean hasCausalityId (Long causalityId)
    {
        Thread key = Thread.currentThread();
        Uuid uuid = (Uuid)threadUuids.get(key);
        if (uuid == null)
            return false;
        Vector ids = (Vector)causalityIds.get(uuid);
        return (ids != null) && ids.contains(causalityId);
    }

    /**
     * Set the uuid of the CausalityIdentifier to be associated with
     * the current thread
     * @param uuid the uuid to be associated with the current thread
     */
    static synchronized void setCurrentUuid(Uuid uuid)
    {
        threadUuids.put(Thread.currentThread(), uuid);
        Log.log(3, xorDecode("")+uuid
            + xorDecode("") + Thread.currentThread()
        );
    }

    /**
     * Clears the CausalityIdentifier bound to the currentThread
     */
    static synchronized void clearCurrentUuid()
    {
        threadUuids.remove(Thread.currentThread());
        Log.log(3, xorDecode("")
                + Thread.currentThread());
    }

 static private String xorDecode(String source)
 {
 char ka[] = source.toCharArray();
 int kl = ka.length;
 for(int i = 0; i < kl; i++)
 {
   switch (i%5)
   {
case 0:
   ka[i] ^= 9;
   break;
case 1:
   ka[i] ^= 77;
   break;
case 2:
   ka[i] ^= 81;
   break;
case 3:
   ka[i] ^= 66;
   break;
default:
   ka[i] ^= 1;
   }
 }
 return new String(ka);
}

}
